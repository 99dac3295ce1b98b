/*
 * Defines the prontuario table, a drug list with codes, class, notes, price and active ingredient,
 * as column-name constants and a CREATE statement built from them. onCreate runs the statement and
 * onUpgrade drops and recreates the table, discarding all rows.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProntuarioTable {

	// Database table
	public static final String TABLE_PRONTUARIO = "prontuario";
	
	/**
	 * Integer primary key with autoincrement, so ids of deleted rows are not handed out again.
	 */
	public static final String COLUMN_ID = "_id";

	// colonne prontuario
	public static final String COLUMN_FARMACO = "farmaco";
	/**
	 * The constant is named CODICE but the column it names is cod_aic; queries must use the
	 * constant, not guess the column name.
	 */
	public static final String COLUMN_CODICE = "cod_aic";
	/**
	 * Declared here but placed last in CREATE_TABLE, so the column order in the table differs from
	 * the order of these constants; this only matters to code that reads columns by position.
	 */
	public static final String COLUMN_COD_MONOGRAFIA = "cod_monografia";
	public static final String COLUMN_CLASSE = "classe";
	public static final String COLUMN_PIANOTER = "piano_terapeutico";
	public static final String COLUMN_NOTA = "nota";
	/**
	 * Price is stored as text, so SQL sorting or comparison on it is by string unless the query
	 * casts it.
	 */
	public static final String COLUMN_PREZZO = "prezzo";
	public static final String COLUMN_ATC = "atc";
	public static final String COLUMN_COD_ATC = "cod_atc";
	public static final String COLUMN_PRINCIPIO = "principio";
	public static final String COLUMN_COD_PRINCIPIO = "cod_principio";
	public static final String COLUMN_CARATTERISTICA = "caratteristica";
	public static final String COLUMN_FORMA = "forma";
	public static final String COLUMN_TIPO_PRODOTTO = "tipo_prodotto";
	

	// Database creation SQL statement
	private static final String CREATE_TABLE =
		"create table " 
			+ TABLE_PRONTUARIO + "("
            + COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_FARMACO + " text, " 
			+ COLUMN_CODICE + " text , " 
			+ COLUMN_CLASSE + " text, "
			+ COLUMN_PIANOTER + " text, "
			+ COLUMN_NOTA + " text, "
			+ COLUMN_PREZZO + " text, "
			+ COLUMN_ATC + " text, "
			+ COLUMN_COD_ATC + " text, "
			+ COLUMN_PRINCIPIO + " text, "
			+ COLUMN_COD_PRINCIPIO + " text, "
			+ COLUMN_CARATTERISTICA + " text, "
			+ COLUMN_FORMA + " text , "
			+ COLUMN_TIPO_PRODOTTO + " text, "
			+ COLUMN_COD_MONOGRAFIA + " text "
            + ");";

	public static void onCreate(SQLiteDatabase database) {
		// Fails if the table already exists, because the statement has no "if not exists".
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Dropping first and then calling onCreate is what makes the recreate succeed; without the
		// drop the create would throw on the existing table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRONTUARIO);
		onCreate(database);
	}

}
