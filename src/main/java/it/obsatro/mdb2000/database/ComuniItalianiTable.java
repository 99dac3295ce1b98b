/*
 * Defines the comuni_italiani table of municipalities. Each row stores an ISTAT code, name,
 * province, region and postal code, all as text. onCreate builds the table. onUpgrade drops and
 * recreates it on every call, leaving it empty.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ComuniItalianiTable {

	public static final String TABLE_COMUNI_ITALIANI = "comuni_italiani";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ISTAT = "codice_istat";
	public static final String COLUMN_COMUNE = "comune";
	public static final String COLUMN_PROVINCIA = "provincia";
	public static final String COLUMN_REGIONE = "regione";
	public static final String COLUMN_CAP = "cap";

	// Database creation sql statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_COMUNI_ITALIANI + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_ISTAT
			+ " text, " + COLUMN_COMUNE + " text , "+COLUMN_PROVINCIA+" text , "
			+ COLUMN_REGIONE + " text , " + COLUMN_CAP + " text" + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// IF EXISTS lets the rebuild run even if the table was never created. The drop must come
		// before onCreate, because a plain create table fails on an existing table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_COMUNI_ITALIANI);
		onCreate(database);
	}
}
