/*
 * Describes the certificati table. Each row is one certificate tied to an ssn_id and holds dates,
 * type fields, processing status, protocol numbers, a pdf field, and contact and whereabouts
 * details. Column names are exposed as constants. onCreate builds the full current schema in one
 * statement. onUpgrade brings an older table to the same shape by adding columns in place, so
 * existing rows are kept. The two methods must stay in step: any column added to CREATE_TABLE also
 * needs a matching ALTER in onUpgrade.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;

public class CertificatiTable {

	public static final String TABLE_CERTIFICATI = "certificati";
	public static final String COLUMN_ID = "_id";
	/**
	 * Declared not null, so an insert that omits ssn_id fails.
	 */
	public static final String COLUMN_SSN_ID = "ssn_id";
	public static final String COLUMN_DTEMISSIONE = "dtemissione";
	public static final String COLUMN_DTINIZIO = "dtinizio";
	public static final String COLUMN_DTFINE = "dtfine";
	public static final String COLUMN_TIPO_OPERAZIONE = "tipo_operazione";
	public static final String COLUMN_TIPO_CERT = "tipo_certificato";
	public static final String COLUMN_TIPO_VISITA = "tipo_visita";
	public static final String COLUMN_MOTIVAZIONE = "motivazione";
	public static final String COLUMN_CAP_RESID = "cap_residenza";
	public static final String COLUMN_PROCESSATA = "processata";
	public static final String COLUMN_DTPROCESSO = "dtprocesso";
	public static final String COLUMN_PROTOCOLLO = "protocollo";
	public static final String COLUMN_ERRORE = "errore";
	public static final String COLUMN_DTRETTIFICA = "dtrettifica";
	public static final String COLUMN_PROTOCOLLO_RETTIFICA = "protocollo_rettifica";
	public static final String COLUMN_DTANNULLAMENTO = "dtannullamento";
	public static final String COLUMN_PROTOCOLLO_ANNULLAMENTO = "protocollo_annullamento";
	public static final String COLUMN_PDF = "pdf";
	public static final String COLUMN_DAINVIARE = "dainviare";
	public static final String COLUMN_CELLULARE = "cellulare";
	/**
	 * Both the create path and the upgrade path declare this column as integer default 0. Rows
	 * that existed before the column was added therefore read 0.
	 */
	public static final String COLUMN_SMS = "invia_sms";
	public static final String COLUMN_REPER_CITOFONO = "reperib_citofono";
	public static final String COLUMN_REPER_INDIRIZZO = "reperib_indirizzo";
	public static final String COLUMN_REPER_PROV = "reperib_prov";
	public static final String COLUMN_REPER_COMUNE = "reperib_comune";
	public static final String COLUMN_REPER_CAP = "reperib_cap";
	public static final String COLUMN_REPER_ISTAT = "reperib_istat";

	

	// Database creation sql statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_CERTIFICATI + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SSN_ID
			+ " text not null, " + COLUMN_DTEMISSIONE + " text, "
			+ COLUMN_DTINIZIO + " text, " + COLUMN_DTFINE + " text, "
			+ COLUMN_TIPO_OPERAZIONE + " text, " + COLUMN_TIPO_CERT
			+ " text, " + COLUMN_TIPO_VISITA + " text, " + COLUMN_MOTIVAZIONE
			+ " text, " + COLUMN_CAP_RESID + " text, " + COLUMN_PROCESSATA
			+ " integer, " + COLUMN_DTPROCESSO + " text, "
			+ COLUMN_PROTOCOLLO + " text, " + COLUMN_ERRORE + " text, "
			+ COLUMN_DTRETTIFICA + " text, " + COLUMN_PROTOCOLLO_RETTIFICA
			+ " text, " + COLUMN_DTANNULLAMENTO + " text, "
			+ COLUMN_PROTOCOLLO_ANNULLAMENTO + " text, " + COLUMN_PDF
			+ " text, " + COLUMN_DAINVIARE + " integer, " 
			+ COLUMN_CELLULARE + " text, " 
			+ COLUMN_SMS + " integer default 0, "
			+ COLUMN_REPER_CITOFONO + " text, "
			+ COLUMN_REPER_INDIRIZZO + " text, " 
			+ COLUMN_REPER_COMUNE + " text, "
			+ COLUMN_REPER_ISTAT + " text, " 
			+ COLUMN_REPER_PROV + " text, "
			+ COLUMN_REPER_CAP + " text );";

	/**
	 * Builds the latest schema directly. Running onUpgrade on this table afterwards with a version
	 * below 8 would fail, because SQLite rejects a duplicate column name.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// The steps are cumulative rather than else-if. From version 4, both blocks run: cellulare
		// and invia_sms are added, then the six reperib columns. From versions 5 to 7, only the
		// second block runs. From 8 onward, nothing changes.
		if (oldVersion < 5) {
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_CELLULARE + " text");
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_SMS + " INTEGER DEFAULT 0");
		}
		// ADD COLUMN appends at the end of the table, and the order here matches CREATE_TABLE, so
		// upgraded and new tables get the same column order. Existing rows get NULL in these text
		// columns.
		if (oldVersion < 8) {
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_REPER_CITOFONO + " text" );
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_REPER_INDIRIZZO + " text" );
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_REPER_COMUNE + " text" );
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_REPER_ISTAT + " text" );
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_REPER_PROV + " text" );
			database.execSQL("ALTER TABLE " + TABLE_CERTIFICATI + " ADD COLUMN " + COLUMN_REPER_CAP + " text" );
		}
		

	}
}
