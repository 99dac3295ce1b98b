/*
 * Defines the esenzioni table, which links an ssn_id (never null) to an exemption code with start
 * and end dates. The date columns get SQLite's numeric type affinity rather than a real date type,
 * so values are stored as given. onUpgrade drops and recreates the table on any call, discarding
 * its rows.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class EsenzioniTable {

	public static final String TABLE_ESENZIONI = "esenzioni";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SSN_ID = "ssn_id";
	public static final String COLUMN_CODICE = "codice";
	public static final String COLUMN_DTINIZIO = "dtinizio";
	public static final String COLUMN_DTFINE = "dtfine";

	// Database creation sql statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_ESENZIONI + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SSN_ID
			+ " text not null, " + COLUMN_CODICE + " text, "
			+ COLUMN_DTINIZIO + " date, " + COLUMN_DTFINE + " date );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ESENZIONI);
		onCreate(database);
	}
}
