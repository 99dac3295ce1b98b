/*
 * Holds the pazienti table's name, column names and CREATE statement, and builds or rebuilds that
 * table when the database helper asks. onUpgrade logs a warning, drops the table and creates it
 * again empty, so stored patients are lost on a version change.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PazientiTable {
  public static final String TABLE_PAZIENTI = "pazienti";
  // The index (key) column name for use in where clauses.
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_SSN_ID = "ssn_id";
  public static final String COLUMN_COGNOME = "cognome";
  public static final String COLUMN_NOME = "nome";
  public static final String COLUMN_SESSO = "sesso";
  public static final String COLUMN_CODFISCALE = "codfiscale";
  public static final String COLUMN_NASCITA_DATA = "nascitaData";
  public static final String COLUMN_NASCITA_ISTAT = "nascitaIstat";
  public static final String COLUMN_NASCITA_COMUNE = "nascitaComune";
  /**
   * riempiPazientiSISS never binds the *Prov or resid* columns, so imported rows leave them NULL.
   */
  public static final String COLUMN_NASCITA_PROV = "nascitaProv";
  public static final String COLUMN_DOMIC_INDIRIZZO = "domicIndirizzo";
  public static final String COLUMN_DOMIC_CIVICO = "domicCivico";
  public static final String COLUMN_DOMIC_CAP = "domicCap";
  public static final String COLUMN_DOMIC_ISTAT = "domicIstat";
  public static final String COLUMN_DOMIC_COMUNE = "domicComune";
  public static final String COLUMN_DOMIC_PROV = "domicProv";
  public static final String COLUMN_RESID_INDIRIZZO = "residIndirizzo";
  public static final String COLUMN_RESID_CIVICO = "residCivico";
  public static final String COLUMN_RESID_CAP = "residCap";
  public static final String COLUMN_RESID_ISTAT = "residIstat";
  public static final String COLUMN_RESID_COMUNE = "residComune";
  public static final String COLUMN_RESID_PROV = "residProv";
  public static final String COLUMN_TELEFONO = "telefono";
  public static final String COLUMN_EMAIL = "email";
  public static final String COLUMN_REGIONE = "regione";
  public static final String COLUMN_ASL = "asl";
  /**
   * Holds 1 for patients the import marks as exempt; riempiPazientiSISS also turns any imported -1
   * into 1.
   */
  public static final String COLUMN_ES_REDDITO = "esReddito";



  /**
   * Besides the autoincrement key, only ssn_id and cognome are NOT NULL, so an insert that leaves
   * either unbound fails.
   */
  private static final String CREATE_TABLE = "create table " 
	    + TABLE_PAZIENTI + "(" 
	    + COLUMN_ID + " integer primary key autoincrement, "
	    + COLUMN_SSN_ID + " text not null, "
	    + COLUMN_COGNOME + " text not null, " 
	    + COLUMN_NOME + " text, "
	    + COLUMN_SESSO + " text, "	      
	    + COLUMN_CODFISCALE + " text, "
	    + COLUMN_NASCITA_DATA + " text, "
	    + COLUMN_NASCITA_ISTAT + " text, "
	    + COLUMN_NASCITA_COMUNE + " text, "
	    + COLUMN_NASCITA_PROV + " text, "
	    + COLUMN_DOMIC_INDIRIZZO + " text, "
	    + COLUMN_DOMIC_CIVICO + " text, "
	    + COLUMN_DOMIC_CAP + " text, "
	    + COLUMN_DOMIC_ISTAT + " text, "
	    + COLUMN_DOMIC_COMUNE + " text, "
	    + COLUMN_DOMIC_PROV + " text, "
	    + COLUMN_RESID_INDIRIZZO + " text, "
	    + COLUMN_RESID_CIVICO + " text, "
	    + COLUMN_RESID_CAP + " text, "
	    + COLUMN_RESID_ISTAT + " text, "
	    + COLUMN_RESID_COMUNE + " text, "
	    + COLUMN_RESID_PROV + " text, "
	    + COLUMN_TELEFONO + " text, "
	    + COLUMN_EMAIL + " text, "
	    + COLUMN_REGIONE + " text, "
	    + COLUMN_ASL + " text, "
	    + COLUMN_ES_REDDITO + " integer "
	    + ");";
  
  public static void onCreate(SQLiteDatabase database) {
   // Plain CREATE TABLE without IF NOT EXISTS, so calling this while the table exists throws;
   // onUpgrade drops the table before calling it.
   database.execSQL(CREATE_TABLE);
  }
  
  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(PazientiTable.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    // IF EXISTS lets this run even when the table is missing. The version numbers are only
	    // logged, so every upgrade path ends with an empty table.
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_PAZIENTI);
	    onCreate(database);
	  }
}
