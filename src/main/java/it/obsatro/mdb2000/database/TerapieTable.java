/*
 * Defines the terapie table, a therapy row per drug for a patient keyed by ssn_id, as column-name
 * constants and a CREATE statement. onCreate creates the table and onUpgrade drops and recreates
 * it, so upgrading empties it.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TerapieTable {

	// Database table
	public static final String TABLE_TERAPIE = "terapie";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SSN_ID = "ssn_id";

	// colonne terapie
	public static final String COLUMN_FARMACO = "farmaco";
	/**
	 * The Java name says CODICE_FARMACO but the column is plain codice.
	 */
	public static final String COLUMN_CODICE_FARMACO = "codice";
	public static final String COLUMN_NOTA = "nota";
	public static final String COLUMN_QUANTITA = "quantita";
	public static final String COLUMN_CLASSE = "classe";
	/**
	 * The constant reads ESENZIONE while the stored column name is ese.
	 */
	public static final String COLUMN_ESENZIONE = "ese";
	public static final String COLUMN_NON_SOST = "nonsost";
	public static final String COLUMN_CRONICO = "cronico";
	public static final String COLUMN_DTINIZIO = "dtinizio";
	public static final String COLUMN_DTFINE = "dtfine";
	/**
	 * Besides _id this is the only integer column; every other one, including the dates and
	 * cronico, is text.
	 */
	public static final String COLUMN_DAINVIARE = "dainviare";

	// Database creation SQL statement
	private static final String CREATE_TABLE = "create table " + TABLE_TERAPIE
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_SSN_ID + " text not null, " + COLUMN_FARMACO + " text, "
					+ COLUMN_CODICE_FARMACO + " text, " + COLUMN_NOTA
					+ " text, " + COLUMN_QUANTITA + " text, " + COLUMN_CLASSE
					+ " text, " + COLUMN_ESENZIONE + " text, "
					+ COLUMN_NON_SOST + " text, " + COLUMN_CRONICO + " text, "
					+ COLUMN_DTINIZIO + " text, " + COLUMN_DTFINE + " text ,"
					+ COLUMN_DAINVIARE + " integer " + ");";

	public static void onCreate(SQLiteDatabase database) {
		// Throws if terapie already exists, as the statement has no "if not exists".
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// IF EXISTS keeps the upgrade from failing when the table is missing, and the following
		// onCreate leaves an empty table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TERAPIE);
		onCreate(database);
	}

}
