/*
 * Creates and seeds the app's SQLite database and imports semicolon-separated text into its
 * tables. onCreate has each table class create its schema, then fills patients, the drug list,
 * exemption codes and municipalities from bundled assets and adds a few fixed sample rows.
 * onUpgrade hands the version change to each table class in turn. The fill methods share one
 * pattern: open a reader on a ParcelFileDescriptor or an asset, begin a transaction, split each
 * line on ';', bind the fields through a DatabaseUtils.InsertHelper, run one insert per accepted
 * line, then end the transaction. Every fill method expects its target table to exist already, so
 * the table classes' onCreate must run before them.
 */
package it.obsatro.mdb2000.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * SQLiteOpenHelper subclass that also owns the import routines, so a caller needs one instance for
 * both opening the database and reloading data.
 */
public class MDB2000DatabaseHelperOLD extends SQLiteOpenHelper {
	  private static final String DATABASE_NAME = "mdb2000.db";

	// Database version number. Value should be incremented if onCreate code
	// changes.
	  private static final int DATABASE_VERSION = 2;

    /**
     * Kept only for getAssets(), used by the fill methods that read a bundled file.
     */
    private Context context;

    public MDB2000DatabaseHelperOLD(Context context)
    {
        // A null cursor factory selects the default; SQLiteOpenHelper compares DATABASE_VERSION
        // with the stored version to choose between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      PazientiTable.onCreate(db);
      ProblemiTable.onCreate(db);
      EsenzioniTable.onCreate(db);
      TerapieTable.onCreate(db);
      ProntuarioTable.onCreate(db);
      CodiciEsenzioniTable.onCreate(db);
      InterazioniTable.onCreate(db);
      VisiteDomicTable.onCreate(db);
      CertificatiTable.onCreate(db);
      ComuniItalianiTable.onCreate(db);
      // A null descriptor makes each fill read its bundled asset; a null tipo also makes
      // riempiPazientiSISS empty pazienti and esenzioni first, which changes nothing on freshly
      // created tables. interazioni is created above but not filled here.
      riempiPazientiSISS(db,null,null);
      riempiProntuario(db,null);
      riempiCodiciEsenzioni(db);
      riempiComuniItaliani(db);
      // Fixed sample rows for ssn_id '000AA555'; the terapie and visite_domiciliari inserts give
      // values by position, so they must match those tables' column count and order.
      db.execSQL("INSERT INTO problemi (ssn_id,problema,dtinizio)values ('000AA555','Ipertensione arteriosa','20080126')");
      db.execSQL("INSERT INTO problemi (ssn_id,problema,dtinizio)values ('000AA555','Insonnia','20121114')");
      db.execSQL("INSERT INTO terapie VALUES(1,'000AA555','ADALAT CRONO*14CPR 30MG RM',27980010,'',1,'A','nessuna','N','N',20121215,'',NULL)");
      db.execSQL("INSERT INTO visite_domiciliari VALUES(1,'000AA555','20121215','ADP',NULL,NULL,0)");      

    }
    
    /**
     * Imports patients and their exemptions from the descriptor's text, or from asset
     * elencopaz.txt when pfdInput is null. Each non-header line becomes one pazienti row plus up
     * to seven esenzioni rows keyed by field 8. Afterwards esReddito is set to 1 for patients with
     * certain exemption codes or a stored -1. All deletes, inserts and updates share one
     * transaction.
     */
    public void riempiPazientiSISS(SQLiteDatabase database,ParcelFileDescriptor pfdInput,String tipo){
    //campo AGGIUNTIVO	tipo:	null -->	azero il database
    //						!=null --> non azero il database
      String    line;
      String [] RowData;
      InputStreamReader inputreader=null;
      BufferedReader buffreader=null;
      int ssnColumn;
      int cognomeColumn;
      int nomeColumn;
      int sexColumn;
      int cfColumn;
      int dtnColumn;
      int conColumn;
      int isnColumn;
      int indColumn;
      int cidColumn;
      int cpdColumn;
      int codColumn;
      int isdColumn;
      int regColumn;
      int aslColumn;
      int telColumn;
      int mailColumn;
      int esReddColumn;

      // Column indices are looked up by name once, so the binds below do not depend on the table's
      // physical column order.
      DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"pazienti");
      ssnColumn=ih.getColumnIndex("ssn_id");
      cognomeColumn=ih.getColumnIndex("cognome");
      nomeColumn=ih.getColumnIndex("nome");
      sexColumn=ih.getColumnIndex("sesso");
      cfColumn=ih.getColumnIndex("codfiscale");
      dtnColumn=ih.getColumnIndex("nascitaData");
      conColumn=ih.getColumnIndex("nascitaComune");
      isnColumn=ih.getColumnIndex("nascitaIstat");
      indColumn=ih.getColumnIndex("domicIndirizzo");
      cidColumn=ih.getColumnIndex("domicCivico");
      cpdColumn=ih.getColumnIndex("domicCap");
      codColumn=ih.getColumnIndex("domicComune");
      isdColumn=ih.getColumnIndex("domicIstat");
      regColumn=ih.getColumnIndex("regione");
      aslColumn=ih.getColumnIndex("asl");
      telColumn=ih.getColumnIndex("telefono");
      mailColumn=ih.getColumnIndex("email");
      esReddColumn=ih.getColumnIndex("esReddito");

      try {
    	  if (pfdInput==null){//se non è passato un file leggo dagli asset
              inputreader = new InputStreamReader(this.context.getAssets().open("elencopaz.txt"));  
          }
          else {
      	   // AutoCloseInputStream closes the descriptor when the stream is closed, so closing
      	   // buffreader releases it too.
      	   FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfdInput);
           inputreader=new InputStreamReader(fileInputStream);
          }       
    	  buffreader = new BufferedReader(inputreader);
      }
      catch  ( IOException e) {
       e.printStackTrace();
      }
      try {
    //Apro transaction
      database.beginTransaction();       
    //prima di caricare pulisco tutti i pazienti
      if (tipo==null){
    	  // The delete runs inside the transaction, so a load that fails rolls it back.
    	  database.execSQL("DELETE FROM pazienti");
      }
    //prima di caricare pulisco tutti le esenzioni
      if (tipo==null){
    	  database.execSQL("DELETE FROM esenzioni");
      }
      try {
        while (( line = buffreader.readLine()) != null) {
         // split drops trailing empty strings, so RowData.length ends at the last non-empty field
         // rather than at the file's column count; the exemption branches below depend on this.
         RowData = line.split(";");
         // Any line whose first field equals "cognome", ignoring case, is skipped, wherever it
         // appears.
         if (RowData[0].equalsIgnoreCase("cognome")) continue; //Salta l'intestazione
         //il 28 il telefono
         //il 29 la mail
         //il 31 lo stato di indigenza.
         //il 32 il codice, il 33 la data inizio e il 34 la data fine della prima esenzione
         //le esenzioni successive seguono ogni 3 campi (codice, data inizio, data fine)

         ih.prepareForInsert();
         ih.bind(cognomeColumn, RowData[0]);
         ih.bind(nomeColumn,RowData[1]);
         ih.bind(sexColumn,RowData[2]);
         ih.bind(dtnColumn,RowData[3]);
         ih.bind(isnColumn,RowData[4]);
         ih.bind(conColumn,RowData[5]);
         ih.bind(cfColumn,RowData[6]);
         // Field 7 is never read; field 8 is the ssn_id that also keys every esenzioni row
         // inserted for this line.
         ih.bind(ssnColumn,RowData[8]);
         ih.bind(indColumn,RowData[9]);
         ih.bind(cidColumn,RowData[10]);
         ih.bind(isdColumn,RowData[11]);
         ih.bind(codColumn,RowData[12]);
         ih.bind(cpdColumn,RowData[13]);
         // Field 15 needs at least 6 characters: characters 3-5 go to asl and 0-2 to regione. A
         // shorter value makes substring throw, the exception leaves the method, and
         // endTransaction rolls back the whole import.
         ih.bind(aslColumn,RowData[15].substring(3, 6));//ASL
         ih.bind(regColumn,RowData[15].substring(0, 3));//REGIONE
         // Optional fields are bound only when the split reached them; any column left unbound
         // after prepareForInsert is inserted as NULL.
         if (RowData.length>28){
          ih.bind(telColumn,RowData[28]);
         }
         if (RowData.length>29){
          ih.bind(mailColumn,RowData[29]);
         }
         if (RowData.length>31){
          ih.bind(esReddColumn,RowData[31]);
         }
         ih.execute();
         // Exemption k (0-based) occupies fields 32+3k to 34+3k. Because trailing empties are
         // dropped, length exactly 34+3k means that triple is last and has no end date, and length
         // above 34+3k means its end-date field exists. Example: a line ending "E01;20120101;"
         // splits to length 34 and takes the == 34 branch with end date "". With
         // "E01;20120101;20121231" it splits to 35 and the > 34 branch binds RowData[34]. Fields
         // beyond index 52 are ignored.
         if (RowData.length>33){
          //carico se è presente 1 esenzione senza data fine
          if (RowData.length==34){
            	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
            			  		  new Object[]{RowData[8], RowData[32], RowData[33], ""});	            	
          }
          //prima esenzione con data fine
          if (RowData.length>34){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[32], RowData[33], RowData[34]});              	              	  
          }
          //seconda esenzione
          if (RowData.length==37){
        	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
        			  		  new Object[]{RowData[8], RowData[35], RowData[36], ""});	            	
          }
          //seconda esenzione con data fine
          if (RowData.length>37){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[35], RowData[36], RowData[37]});              	              	  
          }
          //terza esenzione
          if (RowData.length==40){
        	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
        			  		  new Object[]{RowData[8], RowData[38], RowData[39], ""});	            	
          }
          //terza esenzione con data fine
          if (RowData.length>40){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[38], RowData[39], RowData[40]});              	              	  
          }
          //quarta esenzione
          if (RowData.length==43){
        	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
        			  		  new Object[]{RowData[8], RowData[41], RowData[42], ""});	            	
          }        
          //quarta esenzione con data fine
          if (RowData.length>43){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[41], RowData[42], RowData[43]});              	              	  
          }
          //quinta esenzione
          if (RowData.length==46){
        	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
        			  		  new Object[]{RowData[8], RowData[44], RowData[45], ""});	            	
          }         
          //quinta esenzione con data fine
          if (RowData.length>46){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[44], RowData[45], RowData[46]});              	              	  
          }
          //sesta esenzione
          if (RowData.length==49){
        	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
        			  		  new Object[]{RowData[8], RowData[47], RowData[48], ""});	            	
          }
          //sesta esenzione con data fine
          if (RowData.length>49){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[47], RowData[48], RowData[49]});              	              	  
          }
          //settima esenzione
          if (RowData.length==52){
        	   database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
        			  		  new Object[]{RowData[8], RowData[50], RowData[51], ""});	            	
          }        
          //settima esenzione con data fine
          if (RowData.length>52){
              database.execSQL("INSERT INTO esenzioni (ssn_id,codice,dtinizio,dtfine) VALUES (?,?,?,?)",
      			  		  new Object[]{RowData[8], RowData[50], RowData[51], RowData[52]});              	              	  
          }
         }
        }
        buffreader.close();
        // Runs after every line is inserted, so it sees all exemptions just loaded. 'E0_' matches
        // E0 followed by exactly one character, and 'IC1%' matches any code starting with IC1.
        // With a non-null tipo the table was not emptied, so older patients are updated as well.
        database.execSQL("UPDATE pazienti SET esReddito=1 WHERE ssn_id IN "+
        				 "(SELECT ssn_id FROM esenzioni WHERE CODICE LIKE 'E0_' OR " +
        				 "codice LIKE 'IC1%')");
        //esReddito=-1 viene trattato come esente
        database.execSQL("UPDATE pazienti SET esReddito=1 WHERE esReddito=-1");
        // Not reached after an IOException, so a partial load is rolled back.
        database.setTransactionSuccessful();       
       } 
      catch  ( IOException e) {
       e.printStackTrace();
      }
      } 
      finally {
      // Commits only when setTransactionSuccessful was reached; otherwise the DELETEs and every
      // insert made so far are undone together.
      database.endTransaction();       
      // Closing an already closed BufferedReader has no effect; this call matters when reading
      // stopped on an exception before the earlier close.
      try { buffreader.close(); } catch (IOException e) {}
    }
      
    }
    
    
    
    
    /**
     * Appends rows to terapie from the descriptor's text without clearing the table first. There
     * is no asset fallback, so pfdInput must be a readable descriptor. Lines whose first field is
     * "cognome", ignoring case, are skipped as headers.
     */
    public void riempiTerapia(SQLiteDatabase database,ParcelFileDescriptor pfdInput){
    String    line;
    String [] RowData;
    InputStreamReader inputreader;
    BufferedReader buffreader;
    int ssnColumn;
    int farmacoColumn;
    int qtaColumn;
    int notaColumn;
    int codiceColumn;
    int nsColumn;
    int cronicoColumn;
    int classeColumn;
    int esenzColumn;
    
    DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"terapie");
    ssnColumn=ih.getColumnIndex("ssn_id");
    farmacoColumn=ih.getColumnIndex("farmaco");
    classeColumn=ih.getColumnIndex("classe");
    codiceColumn=ih.getColumnIndex("codice");
    cronicoColumn=ih.getColumnIndex("cronico");
    qtaColumn=ih.getColumnIndex("quantita");
    esenzColumn=ih.getColumnIndex("ese");
    notaColumn=ih.getColumnIndex("nota");
    nsColumn=ih.getColumnIndex("nonsost");
    FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfdInput);
    inputreader=new InputStreamReader(fileInputStream);

    buffreader = new BufferedReader(inputreader);
    
    try {
    //Apro transaction
    database.beginTransaction();
    try {
      while (( line = buffreader.readLine()) != null) {
       // The extra space keeps trailing empty fields from being dropped by split: "A;B;;" splits
       // to 2 fields, but "A;B;; " splits to 4 ("A","B",""," "). The last field therefore always
       // carries a trailing space into the database.
       line = line + " ";   
       RowData = line.split(";");
       if (RowData[0].equalsIgnoreCase("cognome")) continue; //Salta l'intestazione
       ih.prepareForInsert();
       // Fields map by position to ssn_id, farmaco, quantita, nota, codice, nonsost, cronico,
       // classe and ese; the length checks let short lines insert with the missing columns left
       // NULL.
       if (RowData.length>0) ih.bind(ssnColumn, RowData[0]);
       if (RowData.length>1) ih.bind(farmacoColumn,RowData[1]);
       if (RowData.length>2) ih.bind(qtaColumn,RowData[2]);
       if (RowData.length>3) ih.bind(notaColumn,RowData[3]);
       if (RowData.length>4) ih.bind(codiceColumn,RowData[4]);
       if (RowData.length>5) ih.bind(nsColumn,RowData[5]);
       if (RowData.length>6) ih.bind(cronicoColumn,RowData[6]);
       if (RowData.length>7) ih.bind(classeColumn,RowData[7]);
       if (RowData.length>8) ih.bind(esenzColumn,RowData[8]);
       ih.execute();
      }
      buffreader.close();
     } 
    catch  ( IOException e) {
     e.printStackTrace();
    }
    
  // Sits outside the IOException catch, so after a read error the rows inserted before it are
  // still committed.
  database.setTransactionSuccessful();       
    } 
    finally {
    database.endTransaction();       
  }

    }

    
    /**
     * Appends rows to problemi from the descriptor's text, with no asset fallback and no prior
     * delete. A first field of "ssn_ID", ignoring case, marks the header. Fields 0-3 map to
     * ssn_id, problema, dtinizio and codice.
     */
    public void riempiProblemi(SQLiteDatabase database,ParcelFileDescriptor pfdInput){
    String    line;
    String [] RowData;
    InputStreamReader inputreader;
    BufferedReader buffreader;
    int ssnColumn;
    int problemaColumn;
    int dtInizioColumn;
    int codProblColumn;
    
    DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"problemi");
    ssnColumn=ih.getColumnIndex("ssn_id");
    problemaColumn=ih.getColumnIndex("problema");
    dtInizioColumn=ih.getColumnIndex("dtinizio");
    codProblColumn=ih.getColumnIndex("codice");
    FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfdInput);
    inputreader=new InputStreamReader(fileInputStream);

    buffreader = new BufferedReader(inputreader);
    
    try {
    //Apro transaction
    database.beginTransaction();
    try {
      while (( line = buffreader.readLine()) != null) {
       // Same trailing-space padding as in riempiTerapia, so codice is still bound as " " when it
       // is empty, and the last field keeps the extra space.
       line = line + " ";   
       RowData = line.split(";");
       if (RowData[0].equalsIgnoreCase("ssn_ID")) continue; //Salta l'intestazione
       ih.prepareForInsert();
       if (RowData.length>0) ih.bind(ssnColumn, RowData[0]);
       if (RowData.length>1) ih.bind(problemaColumn,RowData[1]);
       if (RowData.length>2) ih.bind(dtInizioColumn,RowData[2]);
       if (RowData.length>3) ih.bind(codProblColumn,RowData[3]);
       ih.execute();
      }
      buffreader.close();
     } 
    catch  ( IOException e) {
     e.printStackTrace();
    }
    
  // As in riempiTerapia, a read error is printed and the rows read before it are committed.
  database.setTransactionSuccessful();       
    } 
    finally {
    database.endTransaction();       
  }

    }    
    
    
    
    /**
     * Replaces the contents of prontuario with the descriptor's text, or with asset farmaci.csv
     * when pfdInput is null.
     */
    public void riempiProntuario(SQLiteDatabase database,ParcelFileDescriptor pfdInput){
    	String    line;
    	String [] RowData;
    	InputStreamReader inputreader=null;
    	BufferedReader buffreader=null;
    	
    	DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"prontuario");
    	// Runs before beginTransaction below, so this delete is not part of that transaction.
    	database.execSQL("DELETE FROM  prontuario");//cancello prontuario prima di ricaricarlo
    	try {
    		if (pfdInput==null){//se non è passato un file leggo dagli asset
    			inputreader = new InputStreamReader(this.context.getAssets().open("farmaci.csv"));  
    		}
    		else {
    			FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfdInput);
    			inputreader=new InputStreamReader(fileInputStream);
    		}       
    		buffreader = new BufferedReader(inputreader);
    	}
    	catch  ( IOException e) {
    		e.printStackTrace();
    	}

    	try {
    	//Apro transaction
    	database.beginTransaction();
    	try {
    		while (( line = buffreader.readLine()) != null) {
    			RowData = line.split(";");
    			// Only lines that split to exactly 14 fields are inserted. A header, a malformed
    			// line, or a line whose last fields are empty (split drops them) is skipped
    			// without notice.
    			if (RowData.length==14){//se è un file prontuario valido
    				ih.prepareForInsert();
    				// Positional indices 2-15 take fields 0-13, so the file's field order must
    				// match the table's column order; column 1 is never bound.
    				ih.bind(2,RowData[0]);//id bloccato
    				ih.bind(3,RowData[1]);//id
    				ih.bind(4,RowData[2]);//farmaco
    				ih.bind(5,RowData[3]);//spa
    				ih.bind(6,RowData[4]);//pm
    				ih.bind(7,RowData[5]);//psicoattive
    				ih.bind(8,RowData[6]);//cronico
    				ih.bind(9,RowData[7]);//griglia
    				ih.bind(10,RowData[8]);//risposta
    				ih.bind(11,RowData[9]);//allergico
    				ih.bind(12,RowData[10]);//insufficienza renale
    				ih.bind(13,RowData[11]);//controindicazioni
    				ih.bind(14,RowData[12]);//interazioni
    				ih.bind(15,RowData[13]);//sesso
    				
    				ih.execute();
    			}
    		}
    		buffreader.close();

    	} 
    	catch  ( IOException e) {
    		e.printStackTrace();
    	}

    	database.setTransactionSuccessful();       
    	} 
    	finally {
    		database.endTransaction();       
    	}
    }
    
    
    
    /**
     * Reads interazioni.csv into the interazioni table, keeping only lines with exactly 3 fields.
     */
    public void riempiInterazioni(SQLiteDatabase database){
    	String    line;
    	String [] RowData;
    	InputStreamReader inputreader=null;
    	BufferedReader buffreader;
    	
    	// onCreate does not call this method, so interazioni stays empty until some caller runs
    	// it.
    	DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"interazioni");
    	try {
    		inputreader = new InputStreamReader(this.context.getAssets().open("interazioni.csv"));
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}       

    	buffreader = new BufferedReader(inputreader);
    	
    	try {
    	//Apro transaction
    	database.beginTransaction();
    	try {
    		while (( line = buffreader.readLine()) != null) {
    			RowData = line.split(";");
    			if (RowData.length==3){//se la riga è valida
    				ih.prepareForInsert();

    				// Fields 0-2 go to columns 2-4.
    				ih.bind(2,RowData[0]);//farmaco1
    				ih.bind(3,RowData[1]);//farmaco2
    				ih.bind(4,RowData[2]);//livello di interazione
    				
    				ih.execute();
    			}
    		}
    		buffreader.close();    		

    	} 
    	catch  ( IOException e) {
    		e.printStackTrace();
    	}

    	database.setTransactionSuccessful();       
    	} 
    	finally {
    		database.endTransaction();       
    	}
    }

    
    /**
     * Appends rows from asset codici_esenzioni.csv to cod_esenzioni without clearing the table
     * first. Only lines that split to exactly 4 fields are kept.
     */
    public void riempiCodiciEsenzioni(SQLiteDatabase database){
    	String    line;
    	String [] RowData;
    	InputStreamReader inputreader=null;
    	BufferedReader buffreader;
    	
    	DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"cod_esenzioni");
    	try {
    		inputreader = new InputStreamReader(this.context.getAssets().open("codici_esenzioni.csv"));
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}       

    	buffreader = new BufferedReader(inputreader);
    	
    	try {
    	//Apro transaction
    	database.beginTransaction();
    	try {
    		while (( line = buffreader.readLine()) != null) {
    			RowData = line.split(";");
    			if (RowData.length==4){//se è un file di codici valido
    				ih.prepareForInsert();
    				// Field 0 is read but never stored; fields 1-3 go to positional columns 2-4.
    				ih.bind(2,RowData[1]);//codice
    				ih.bind(3,RowData[2]);//descrizione
    				ih.bind(4,RowData[3]);//sintesi
    				ih.execute();
    			}
    		}
    		buffreader.close();    		

    	} 
    	catch  ( IOException e) {
    		e.printStackTrace();
    	}

    	database.setTransactionSuccessful();       
    	} 
    	finally {
    		database.endTransaction();       
    	}
    }
     
    
    
    /**
     * Appends rows from asset lista_comuni.csv to comuni_italiani, keeping only lines that split
     * to exactly 5 fields. Those fields go unchanged to positional columns 2-6.
     */
    public void riempiComuniItaliani(SQLiteDatabase database){
    	String    line;
    	String [] RowData;
    	InputStreamReader inputreader=null;
    	BufferedReader buffreader;
    	
    	DatabaseUtils.InsertHelper ih=new DatabaseUtils.InsertHelper(database,"comuni_italiani");
    	try {
    		inputreader = new InputStreamReader(this.context.getAssets().open("lista_comuni.csv"));
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}       

    	buffreader = new BufferedReader(inputreader);
    	
    	try {
    	//Apro transaction
    	database.beginTransaction();
    	try {
    		while (( line = buffreader.readLine()) != null) {
    			RowData = line.split(";");
    			if (RowData.length==5){//se la riga è valida
    				ih.prepareForInsert();
    				ih.bind(2,RowData[0]);
    				ih.bind(3,RowData[1]);
    				ih.bind(4,RowData[2]);
    				ih.bind(5,RowData[3]);
    				ih.bind(6,RowData[4]);
    				ih.execute();
    			}
    		}
    		buffreader.close();    		

    	} 
    	catch  ( IOException e) {
    		e.printStackTrace();
    	}

    	database.setTransactionSuccessful();       
    	} 
    	finally {
    		database.endTransaction();       
    	}
    }
     
    /**
     * Unlike onCreate, no fill method runs here. Any table its class drops and recreates, such as
     * pazienti, comes back empty after an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      PazientiTable.onUpgrade(db, oldVersion, newVersion);
      ProblemiTable.onUpgrade(db, oldVersion, newVersion);
      EsenzioniTable.onUpgrade(db, oldVersion, newVersion);
      TerapieTable.onUpgrade(db, oldVersion, newVersion);
      ProntuarioTable.onUpgrade(db, oldVersion, newVersion);
      CodiciEsenzioniTable.onUpgrade(db, oldVersion, newVersion);
      InterazioniTable.onUpgrade(db,oldVersion,newVersion);
      VisiteDomicTable.onUpgrade(db, oldVersion, newVersion);      
      CertificatiTable.onUpgrade(db, oldVersion, newVersion);      
      ComuniItalianiTable.onUpgrade(db, oldVersion, newVersion);
    }
    
}
