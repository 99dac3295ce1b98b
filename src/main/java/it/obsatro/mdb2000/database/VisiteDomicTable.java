/*
 * Defines the visite_domiciliari table of home visits, each tied to a patient by a required
 * ssn_id, as column-name constants and a CREATE statement. onUpgrade drops the table and calls
 * onCreate, so all visits are lost on a version change.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VisiteDomicTable {

	// Database table
	public static final String TABLE_VISITE_DOMIC = "visite_domiciliari";
	
	public static final String COLUMN_ID = "_id";
	
	
	/**
	 * Not null in the schema, so every visit row must name its patient.
	 */
	public static final String COLUMN_SSN_ID = "ssn_id"; 
	public static final String COLUMN_DTVISITA = "dtvisita";
	public static final String COLUMN_TIPO = "tipo";
	public static final String COLUMN_NOTE = "note";
	/**
	 * Kept as text, unlike dainviare, so any value check on it is a string comparison.
	 */
	public static final String COLUMN_PROCESSATA = "processata";
	/**
	 * Declared integer, the only non-key numeric column of this table.
	 */
	public static final String COLUMN_DAINVIARE = "dainviare";


	// Database creation SQL statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_VISITE_DOMIC + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SSN_ID
			+ " text not null, " + COLUMN_DTVISITA + " text, "
			+ COLUMN_TIPO + " text, " + COLUMN_NOTE + " text, "
			+ COLUMN_PROCESSATA + " text, " + COLUMN_DAINVIARE + " integer);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// The drop must precede onCreate, whose plain create would throw on the existing table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_VISITE_DOMIC);
		onCreate(database);
	}

}
