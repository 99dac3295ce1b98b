/*
 * Defines the asl_italiane lookup table, which pairs region codes and names with ASL codes and
 * names, as public column-name constants plus one create statement. onCreate builds the table, and
 * onUpgrade rebuilds it empty only when the stored schema is older than version 3.
 */
package it.obsatro.mdb2000.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AslItalianeTable {

	public static final String TABLE_ASL_ITALIANE = "asl_italiane";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COD_REGIONE = "cod_regione";
	public static final String COLUMN_DESCR_REGIONE = "descr_regione";
	public static final String COLUMN_COD_ASL = "cod_asl";
	public static final String COLUMN_DESCR_ASL = "descr_asl";

	// Database creation sql statement
	private static final String CREATE_TABLE = "create table "
			+ TABLE_ASL_ITALIANE + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_COD_REGIONE
			+ " text , " + COLUMN_DESCR_REGIONE + " text , "+COLUMN_COD_ASL+" text , "
			+ COLUMN_DESCR_ASL + " text);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(EsenzioniTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// With oldVersion 2 the table is dropped and recreated, losing its rows. With oldVersion 3
		// or later the table and its data stay as they are. The warning above is logged in both
		// cases.
		if (oldVersion < 3) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_ASL_ITALIANE);
			onCreate(database);
		}
	}
}
