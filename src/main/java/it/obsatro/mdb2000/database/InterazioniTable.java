/*
 * Defines the interazioni table, where each row pairs two molecule codes with a text describing
 * their interaction. onCreate builds the table. onUpgrade drops and recreates it on every call,
 * clearing its contents.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class InterazioniTable {

	public static final String TABLE_INTERAZIONI = "interazioni";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MOLECOLA = "cod_molecola";
	public static final String COLUMN_MOLECOLA_INT = "cod_molecola_int";
	/**
	 * There is no unique constraint, so the same pair can be stored twice or in both orders.
	 */
	public static final String COLUMN_INTERAZIONE = "interazione";
	

	// Database creation sql statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_INTERAZIONI + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_MOLECOLA
			+ " text, " + COLUMN_MOLECOLA_INT + " text , "+COLUMN_INTERAZIONE+" text" + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_INTERAZIONI);
		onCreate(database);
	}
}
