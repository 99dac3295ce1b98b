/*
 * Manages the app's SQLite database. On first construction it copies a prebuilt database file from
 * the assets to the path the helper opens, and onUpgrade adds or refills tables depending on the
 * stored version. The riempi methods load semicolon-separated text into pazienti, esenzioni,
 * terapie, problemi, comuni_italiani, asl_italiane and prontuario, each inside a transaction on
 * the database the caller passes in. The input comes from an asset or from a passed file
 * descriptor. riempiPazientiSISS wipes problemi and terapie, so a therapy or problem load done
 * before it is lost. Its final updates read provinces from comuni_italiani, which riempiComuni
 * fills.
 */
package it.obsatro.mdb2000.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Classe per il DB:
 * 
 * Gestisce le operazioni con il database personalizzandole con i nostri
 * riempimenti, copia del DB dalla directory assets al filesystem del device
 * se non ancora presente
 */
public class MDB2000DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used both as the asset file name copied at first start and as the local database name, so
	 * the two must stay the same.
	 */
	private static final String DATABASE_NAME = "mdb2000.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion on
	 * the next open.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Kept for asset access and getDatabasePath in the copy and load methods.
	 */
	private Context context;

	private final static String DATABASE_PATH = "/data/data/it.obsatro.mdb2000/databases/";

	public MDB2000DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;
		// The database is copied from assets only when it cannot be opened at the path the helper
		// itself opens (context.getDatabasePath), so an existing file is never overwritten.
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			try {
				// Opening through the helper first creates the databases directory and an empty
				// file, so the FileOutputStream in copyDataBase has a place to write. onCreate
				// does nothing, so that empty file is then fully overwritten.
				this.getReadableDatabase();
				copyDataBase();
				// Closing releases the helper's handle on the empty file. The next open reads the
				// copied file, and that file's own stored version decides whether onUpgrade runs.
				this.close();
			} catch (IOException e) {
				// Turning the IOException into an Error makes construction itself fail, so no
				// helper exists over a half-copied file.
				throw new Error("Error copying database");
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
			// Read-only is enough to test that a valid database exists. A missing or unreadable
			// file raises SQLiteException, which is swallowed here and shows up as a false result.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	private void copyDataBase() throws IOException {
		InputStream myInput = context.getAssets().open(DATABASE_NAME);
		String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;

		// Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void riempiPazientiSISS(SQLiteDatabase database,
			ParcelFileDescriptor f, String modalita) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database,
				"pazienti");

		BufferedReader in = null;

		// InsertHelper column indexes are looked up once by name, so each row's bind calls below
		// do not depend on the table's column order.
		int ssnColumn = ih.getColumnIndex("ssn_id");
		int cognomeColumn = ih
				.getColumnIndex("cognome");
		int nomeColumn = ih.getColumnIndex("nome");
		int sexColumn = ih.getColumnIndex("sesso");
		int cfColumn = ih.getColumnIndex("codfiscale");
		int dtnColumn = ih.getColumnIndex("nascitaData");
		int conColumn = ih
				.getColumnIndex("nascitaComune");
		int isnColumn = ih
				.getColumnIndex("nascitaIstat");
		int indColumn = ih
				.getColumnIndex("domicIndirizzo");
		int cidColumn = ih
				.getColumnIndex("domicCivico");
		int cpdColumn = ih.getColumnIndex("domicCap");
		int codColumn = ih
				.getColumnIndex("domicComune");
		int isdColumn = ih
				.getColumnIndex("domicIstat");
		int prdColumn = ih
				.getColumnIndex("domicProv");
		int regColumn = ih.getColumnIndex("regione");
		int aslColumn = ih.getColumnIndex("asl");
		int telColumn = ih.getColumnIndex("telefono");
		int mailColumn = ih.getColumnIndex("email");
		int esReddColumn = ih
				.getColumnIndex("esReddito");

		String reader;

		try {
			
			if (f == null) {
				InputStreamReader inputreader = new InputStreamReader(
						context.getAssets().open("elencopaz.txt"));
				in = new BufferedReader(inputreader);
			} else {
				FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(
						f);
				in = new BufferedReader(new InputStreamReader(fis));
			}

		} catch (IOException e) {
			// If opening fails, in stays null and readLine below throws NullPointerException, which
			// rolls the deletes back with the rest of the transaction.
			e.printStackTrace();
		}

		try {
			database.beginTransaction();
			// modalita null means a full reload: patients and exemptions are wiped. Otherwise existing
			// patients stay and new rows are appended with prepareForInsert, which can fail on
			// duplicate keys. Problems and therapies are always wiped. The deletes run inside the
			// transaction, so a load that fails leaves the tables as they were.
			if (modalita == null)
				database.execSQL("DELETE FROM pazienti");

			if (modalita == null)
				database.execSQL("DELETE FROM esenzioni");
			database.execSQL("DELETE FROM problemi");
			database.execSQL("DELETE FROM terapie");

			try {

				while ((reader = in.readLine()) != null) {
					// String.split drops trailing empty fields, so RowData.length counts only up
					// to the last non-empty field. The optional bindings and the exemption groups
					// below test against that length. A row must still reach field 26, or the
					// array access throws and the whole load is rolled back.
					String[] RowData = reader.split(";");
					if (!RowData[0].equalsIgnoreCase("cognome")) {
						ih.prepareForInsert();
						ih.bind(cognomeColumn, RowData[0]);
						ih.bind(nomeColumn, RowData[1]);
						ih.bind(sexColumn, RowData[2]);
						ih.bind(dtnColumn, RowData[3]);
						ih.bind(isnColumn, RowData[4]);
						ih.bind(conColumn, RowData[5]);
						ih.bind(cfColumn, RowData[6]);
						// Field 7 is not read, and field 8 is the key that also links each
						// esenzioni row to its patient.
						ih.bind(ssnColumn, RowData[8]);
						ih.bind(indColumn, RowData[9]);
						ih.bind(cidColumn, RowData[10]);
						ih.bind(isdColumn, RowData[11]);
						ih.bind(codColumn, RowData[12]);
						ih.bind(cpdColumn, RowData[13]);

						// Field 15 holds the region code in its first three characters and the asl
						// code in the next three. For example, "030308" binds regione "030" and
						// asl "308". A shorter value binds only what it covers.
						if (RowData[15].length() > 5) {
							ih.bind(aslColumn, RowData[15].substring(3, 6));
						}

						if (RowData[15].length() > 2) {
							ih.bind(regColumn, RowData[15].substring(0, 3));
						}

						if (RowData[26].length() > 1) {
							ih.bind(prdColumn, RowData[26]);
						}

						if (RowData.length > 28) {
							ih.bind(telColumn, RowData[28]);
						}
						if (RowData.length > 29) {
							ih.bind(mailColumn, RowData[29]);
						}

						if (RowData.length > 31) {
							ih.bind(esReddColumn, RowData[31]);
						}

						ih.execute();

						// esenzioni: gruppi codice;dtinizio;dtfine a partire dalla colonna 32
						if (RowData.length > 33) {
							// Exemptions come in groups of code, start date and end date starting
							// at fields 32, 35, 38, 41, 44, 47 and 50. For a group starting at k,
							// a length of exactly k+2 means the end date was a dropped trailing
							// empty, so '' is stored. A length greater than k+2 binds field k+2 as
							// the end date. For example, with 37 fields, the group at 32 gets its
							// end from field 34 and the group at 35 gets ''. Fields after 52 are
							// ignored.
							if (RowData.length == 34)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[32], RowData[33] });
							if (RowData.length > 34)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[32], RowData[33],
										RowData[34] });

							if (RowData.length == 37)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[35], RowData[36] });
							if (RowData.length > 37)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[35], RowData[36],
										RowData[37] });

							if (RowData.length == 40)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[38], RowData[39] });
							if (RowData.length > 40)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[38], RowData[39],
										RowData[40] });

							if (RowData.length == 43)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[41], RowData[42] });
							if (RowData.length > 43)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[41], RowData[42],
										RowData[43] });

							if (RowData.length == 46)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[44], RowData[45] });
							if (RowData.length > 46)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[44], RowData[45],
										RowData[46] });

							if (RowData.length == 49)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[47], RowData[48] });
							if (RowData.length > 49)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[47], RowData[48],
										RowData[49] });

							if (RowData.length == 52)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,'')", new Object[] {
										RowData[8], RowData[50], RowData[51] });
							if (RowData.length > 52)
								database.execSQL("INSERT INTO esenzioni"
										+ " (ssn_id,codice,dtinizio,dtfine) "
										+ "VALUES (?,?,?,?)", new Object[] {
										RowData[8], RowData[50], RowData[51],
										RowData[52] });
						}

					}
				}
				in.close();
				// In SQLite LIKE, '_' matches exactly one character, so 'E0_' matches E0 followed
				// by any single character. 'IC1%' matches any code starting with IC1. Matching
				// patients get esReddito=1, and rows holding -1 are set to 1 afterwards.
				database.execSQL("UPDATE pazienti SET esReddito=1 "
						+ "WHERE ssn_id IN (SELECT ssn_id FROM esenzioni"
						+ " WHERE CODICE LIKE 'E0_' OR codice LIKE 'IC1%')");

				database.execSQL("UPDATE pazienti SET esReddito=1 "
						+ "WHERE esReddito=-1");
				// Birth province is always recomputed from the ISTAT code and becomes NULL when no
				// municipality matches. The following updates first fill domicProv from the ISTAT
				// code, then fill any still-empty province by a case-insensitive match on the
				// municipality name. Because of this order, a name match never overrides an ISTAT
				// match.
				database.execSQL("UPDATE pazienti SET nascitaProv=(SELECT provincia FROM comuni_italiani WHERE comuni_italiani.codice_istat=pazienti.nascitaIstat )");
				database.execSQL("UPDATE pazienti SET domicProv=(SELECT provincia FROM comuni_italiani WHERE comuni_italiani.codice_istat=pazienti.domicIstat ) WHERE domicProv='' OR domicProv IS NULL");
				database.execSQL("UPDATE pazienti SET nascitaProv=(SELECT provincia FROM comuni_italiani WHERE UPPER(comuni_italiani.comune)=UPPER(pazienti.nascitaComune) ) WHERE nascitaProv='' OR nascitaProv IS NULL");
				database.execSQL("UPDATE pazienti SET domicProv=(SELECT provincia FROM comuni_italiani WHERE UPPER(comuni_italiani.comune)=UPPER(pazienti.domicComune) ) WHERE domicProv='' OR domicProv IS NULL");
				// Skipped after an IOException, so a partial read is rolled back.
				database.setTransactionSuccessful();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			database.endTransaction();
		}

		
	}

	/**
	 * Reads the whole descriptor, skipping a header whose first field is "cognome", and writes
	 * each row to terapie with INSERT OR REPLACE, so a row colliding on a unique key replaces the
	 * old one. The table is not cleared here.
	 */
	public void riempiTerapia(SQLiteDatabase database, ParcelFileDescriptor f) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database,
				"terapie");

		int ssnColumn = ih.getColumnIndex("ssn_id");
		int farmacoColumn = ih.getColumnIndex("farmaco");
		int classeColumn = ih.getColumnIndex("classe");
		int codiceColumn = ih.getColumnIndex("codice");
		int cronicoColumn = ih.getColumnIndex("cronico");
		int qtaColumn = ih.getColumnIndex("quantita");
		int esenzColumn = ih.getColumnIndex("ese");
		int notaColumn = ih.getColumnIndex("nota");
		int nsColumn = ih.getColumnIndex("nonsost");
		int dtColumn = ih.getColumnIndex("dtinizio");

		FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(f);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));

		String reader;

		try {
			database.beginTransaction();
			try {
				while ((reader = in.readLine()) != null) {
					// The appended space makes the last field non-empty, so split keeps every
					// empty field before it. For example, "123;aspirina;;" becomes four fields
					// instead of two, and the positions stay aligned.
					reader += " ";
					String[] RowData = reader.split(";");

					if (!RowData[0].equalsIgnoreCase("cognome")) {
						ih.prepareForReplace();
						if (RowData.length > 0)
							ih.bind(ssnColumn, RowData[0]); // ssnid
						if (RowData.length > 1)
							ih.bind(farmacoColumn, RowData[1]); // farmaco
						if (RowData.length > 2)
							ih.bind(qtaColumn, RowData[2]); // qta
						if (RowData.length > 3)
							ih.bind(notaColumn, RowData[3]); // nota
						if (RowData.length > 4)
							ih.bind(codiceColumn, RowData[4]); // codice
						if (RowData.length > 5)
							ih.bind(nsColumn, RowData[5]); // nonsost
						if (RowData.length > 6)
							ih.bind(cronicoColumn, RowData[6]); // cronico
						if (RowData.length > 7)
							ih.bind(classeColumn, RowData[7]); // classe
						if (RowData.length > 8)
							ih.bind(esenzColumn, RowData[8]); // esenzione
						if (RowData.length > 9)
							ih.bind(dtColumn, RowData[9]); // dtinizio
						ih.execute();
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached even after an IOException, so rows read before the failure are committed.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Same pattern as riempiTerapia for problemi. Here the header row is recognised by a first
	 * field of "ssn_ID", in any case.
	 */
	public void riempiProblemi(SQLiteDatabase database, ParcelFileDescriptor f) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database,
				"problemi");

		int ssnColumn = ih.getColumnIndex("ssn_id");
		int problemaColumn = ih.getColumnIndex("problema");
		int dtInizioColumn = ih
				.getColumnIndex("dtinizio");
		int codProblColumn = ih
				.getColumnIndex("codice");

		FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(f);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));

		String reader;

		try {
			database.beginTransaction();
			try {
				while ((reader = in.readLine()) != null) {
					reader += " ";
					String[] RowData = reader.split(";");

					// Positions are fixed: 0 ssn_id, 1 problema, 2 dtinizio, 3 codice. Fields
					// missing at the end of a line are simply not bound.
					if (!RowData[0].equalsIgnoreCase("ssn_ID")) {
						ih.prepareForReplace();
						if (RowData.length > 0)
							ih.bind(ssnColumn, RowData[0]); // ssnid
						if (RowData.length > 1)
							ih.bind(problemaColumn, RowData[1]); // problema
						if (RowData.length > 2)
							ih.bind(dtInizioColumn, RowData[2]); // dtinizio
						if (RowData.length > 3)
							ih.bind(codProblColumn, RowData[3]); // codice
						ih.execute();
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Loads the comuni.csv asset into comuni_italiani with INSERT OR REPLACE and no prior delete,
	 * so rerunning it updates rows by key rather than duplicating them, as far as the table has a
	 * unique key.
	 */
	public void riempiComuni(SQLiteDatabase database) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database,
				"comuni_italiani");
		InputStreamReader inputreader = null;
		int istatColumn = ih
				.getColumnIndex("codice_istat");
		int comuneColumn = ih.getColumnIndex("comune");
		int provColumn = ih
				.getColumnIndex("provincia");
		int regioneColumn = ih
				.getColumnIndex("regione");
		int capColumn = ih.getColumnIndex("cap");

		String reader;
		try {
			inputreader = new InputStreamReader(context.getAssets().open(
					"comuni.csv"));

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		BufferedReader in = new BufferedReader(inputreader);

		try {
			database.beginTransaction();
			try {
				while ((reader = in.readLine()) != null) {
					reader += " ";
					String[] RowData = reader.split(";");

					// The header line is detected by its second field being "istat", not its
					// first.
					if (!RowData[1].equalsIgnoreCase("istat")) {
						ih.prepareForReplace();
						if (RowData.length > 0)
							ih.bind(istatColumn, RowData[0]);
						if (RowData.length > 1)
							ih.bind(comuneColumn, RowData[1]);
						if (RowData.length > 2)
							ih.bind(provColumn, RowData[2]);
						if (RowData.length > 3)
							ih.bind(regioneColumn, RowData[3]);
						if (RowData.length > 4)
							ih.bind(capColumn, RowData[4]);
						ih.execute();
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Rebuilds asl_italiane from the asl.csv asset. The delete runs outside the transaction, so it
	 * stays committed even if the load that follows fails.
	 */
	public void riempiASL(SQLiteDatabase database) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database,
				"asl_italiane");
		InputStreamReader inputreader = null;
		int codASLColumn = ih
				.getColumnIndex("cod_asl");
		int descASLColumn = ih.getColumnIndex("descr_asl");
		int codRegioneColumn = ih
				.getColumnIndex("cod_regione");
		int descRegioneColumn = ih
				.getColumnIndex("descr_regione");
		

		String reader;
		try {
			inputreader = new InputStreamReader(context.getAssets().open(
					"asl.csv"));

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		BufferedReader in = new BufferedReader(inputreader);
		database.execSQL("DELETE FROM  asl_italiane");
		try {
			database.beginTransaction();
			try {
				while ((reader = in.readLine()) != null) {
					reader += " ";
					String[] RowData = reader.split(";");

					// The header is detected by its second field being "codiceASL". Data columns
					// are regione code, regione description, asl code and asl description, in that
					// order.
					if (!RowData[1].equalsIgnoreCase("codiceASL")) {
						ih.prepareForReplace();
						if (RowData.length > 0)
							ih.bind(codRegioneColumn, RowData[0]);
						if (RowData.length > 1)
							ih.bind(descRegioneColumn, RowData[1]);
						if (RowData.length > 2)
							ih.bind(codASLColumn, RowData[2]);
						if (RowData.length > 3)
							ih.bind(descASLColumn, RowData[3]);
						
						ih.execute();
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	
	/**
	 * Replaces the whole prontuario table with farmaci.csv from the assets when f is null, or with
	 * the given file otherwise. The delete runs before the transaction begins.
	 */
	public void riempiProntuario(SQLiteDatabase database,ParcelFileDescriptor f) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database,
				"prontuario");
		
		BufferedReader in = null;
        database.execSQL("DELETE FROM  prontuario");
		try {
			
			if (f == null) {
				InputStreamReader inputreader = new InputStreamReader(
						context.getAssets().open("farmaci.csv"));
				in = new BufferedReader(inputreader);
			} else {
				FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(
						f);
				in = new BufferedReader(new InputStreamReader(fis));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		String reader;
		try {
			database.beginTransaction();
			try {
				while ((reader = in.readLine()) != null) {
					String[] RowData = reader.split(";");
					// solo righe con 13 o 14 campi
					if (RowData.length !=13 && RowData.length !=14 )
					{
						continue;
					}
					ih.prepareForInsert();
					// Binds by fixed column positions 2 to 15 rather than by name, so CSV field i
					// goes to table column i+2. The file's field order must match the table's
					// column order from its second column on, and the first column is never bound
					// here.
					ih.bind(2, RowData[0]);
					ih.bind(3, RowData[1]);
					ih.bind(4, RowData[2]);
					ih.bind(5, RowData[3]);
					ih.bind(6, RowData[4]);
					ih.bind(7, RowData[5]);
					ih.bind(8, RowData[6]);
					ih.bind(9, RowData[7]);
					ih.bind(10, RowData[8]);
					
					ih.bind(11, RowData[9]);
					ih.bind(12, RowData[10]);
					ih.bind(13, RowData[11]);
					ih.bind(14, RowData[12]);
					if ( RowData.length > 13)
							ih.bind(15, RowData[13]);
					ih.execute();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// The version checks are cumulative and not exclusive. A database stored at version 3 runs
		// all three blocks in order, version 5 runs the certificati upgrade and the asl reload,
		// and version 8 runs only the asl reload.
		if (oldVersion < 4) {
			AslItalianeTable.onUpgrade(database, oldVersion, newVersion);
			ComuniItalianiTable.onUpgrade(database, oldVersion, newVersion);

			// Runs after ComuniItalianiTable.onUpgrade, so the table is already in its upgraded
			// form when it is filled from comuni.csv.
			this.riempiComuni(database);
		}

		if (oldVersion < 8){
			CertificatiTable.onUpgrade(database, oldVersion, newVersion);
		}
		
		if (oldVersion < 9){
			// riempiASL deletes all rows before loading, so running it after the version-4 block
			// as well never doubles the asl rows.
			this.riempiASL(database);
		}
		
		
	}
}
