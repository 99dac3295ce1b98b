/*
 * Defines the cod_esenzioni table, a list of exemption codes, each with a description and a type,
 * as column-name constants plus its create statement. onCreate builds the table. onUpgrade drops
 * and rebuilds it on every call, whatever the versions passed, so the table is left empty
 * afterwards.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CodiciEsenzioniTable {

	public static final String TABLE_CODICI_ESENZIONI = "cod_esenzioni";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CODICE = "codice_esenzione";
	public static final String COLUMN_DESCRIZIONE = "descrizione";
	public static final String COLUMN_TIPO = "tipo";

	// Database creation sql statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_CODICI_ESENZIONI + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_CODICE
			+ " text, " + COLUMN_DESCRIZIONE + " text , "+ COLUMN_TIPO+ " text" + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CODICI_ESENZIONI);
		onCreate(database);
	}
}
