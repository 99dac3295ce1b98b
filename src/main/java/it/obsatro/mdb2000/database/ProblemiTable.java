/*
 * Defines the schema of the problemi table as column-name constants and builds its CREATE
 * statement from them. onCreate runs that statement; onUpgrade drops the table and then calls
 * onCreate, so every stored row is lost on any version change, whatever the two version numbers
 * are.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProblemiTable {

	// Database table
	public static final String TABLE_PROBLEMI = "problemi";
	
	public static final String COLUMN_ID = "_id";
	/**
	 * Declared not null, so an insert that lacks ssn_id fails with a constraint error instead of
	 * storing an orphan row.
	 */
	public static final String COLUMN_SSN_ID = "ssn_id";

	// colonne problemi
	public static final String COLUMN_PROBLEMA = "problema";
	public static final String COLUMN_CODICE = "codice";
	/**
	 * Stored as text, so ordering or comparing dates in SQL follows string order and depends on
	 * the format the writer uses.
	 */
	public static final String COLUMN_DTINIZIO = "dtinizio";


	// Database creation SQL statement
	private static final String CREATE_TABLE =
		"create table " 
			+ TABLE_PROBLEMI + "("
            + COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_SSN_ID + " text not null, " 
			+ COLUMN_PROBLEMA + " text, " 
			+ COLUMN_CODICE + " text, "
			+ COLUMN_DTINIZIO + " text "
            + ");";

	public static void onCreate(SQLiteDatabase database) {
		// The statement has no "if not exists", so running it on a database that already holds the
		// table throws.
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// IF EXISTS lets the upgrade also run on a database where the table was never created.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PROBLEMI);
		onCreate(database);
	}

}
