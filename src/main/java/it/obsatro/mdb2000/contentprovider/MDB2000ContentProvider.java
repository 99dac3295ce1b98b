/*
 * Serves the app's SQLite tables to other components through content URIs: patients, exemptions,
 * therapies, medical problems, home visits, certificates, the drug formulary, interactions,
 * municipalities and health authorities. A static UriMatcher turns each path pattern into an
 * integer code. query, insert, delete and update each match the incoming URI and switch on that
 * code. The switch picks the table and, where the path carries a value, a WHERE clause built from
 * the last segment, then runs it on the writable database from the helper. onCreate builds that
 * helper and must run before any other method, since all of them use it. Cursors returned by query
 * watch the URI they were asked for, and writes call notifyChange on the URI they received, so
 * open cursors on that URI learn of the change.
 */
package it.obsatro.mdb2000.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import it.obsatro.mdb2000.database.MDB2000DatabaseHelper;

/**
 * Every URI constant below is the authority followed by a table path, optionally with a filter
 * keyword; callers append the filter value as one extra path segment before querying.
 */
public class MDB2000ContentProvider extends ContentProvider {
	
	// Dichiarazione dell'authority
	private static final String AUTHORITY = "it.medinfo.mdb2000.contentprovider";
	
	// Creazione dell'URI per il contentprovider PAZIENTI
	private static final String PAZIENTI_PATH = "pazienti";
	/**
	 * With a segment appended, e.g. PAZIENTI_FILTER_URI plus "/ROSSI", the URI matches the
	 * surname-prefix query; without one it matches the plain PAZIENTI code and returns every
	 * patient.
	 */
	public static final Uri PAZIENTI_URI = Uri.parse("content://" + AUTHORITY + "/" + PAZIENTI_PATH);
	public static final Uri PAZIENTI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + PAZIENTI_PATH + "/COGNOME");
	
	/**
	 * MIME strings made by appending a subtype to the platform's cursor base types, giving for
	 * example vnd.android.cursor.dir/pazienti for a list and vnd.android.cursor.item/paziente for
	 * one row.
	 */
	public static final String PAZIENTI_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/pazienti";
	public static final String PAZIENTI_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/paziente";
	
	
	// Creazione dell'URI per dati econtentprovider ESENZIONI
	private static final String ESENZIONI_PATH = "esenzioni";
	public static final Uri ESENZIONI_URI = Uri.parse("content://" + AUTHORITY + "/" + ESENZIONI_PATH);
	/**
	 * The matcher has no entry for the bare exemptions path, so ESENZIONI_URI and this filter URI
	 * work only with a patient identifier appended, e.g. ".../esenzioni/SSNID/ABC123"; otherwise
	 * query throws IllegalArgumentException.
	 */
	public static final Uri ESENZIONI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + ESENZIONI_PATH + "/SSNID");
	
	public static final String ESENZIONI_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/esenzioni";
	public static final String ESENZIONI_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/esenzione";
	
	// Creazione dell'URI per dati econtentprovider TERAPIE
	private static final String TERAPIE_PATH = "terapie";
	public static final Uri TERAPIE_URI = Uri.parse("content://" + AUTHORITY + "/" + TERAPIE_PATH);
	/**
	 * Selects the therapies whose dainviare column equals 1; this is a query-only view, since
	 * insert, delete and update have no branch for its code.
	 */
	public static final Uri TERAPIE_DAINVIARE_URI = Uri.parse("content://" + AUTHORITY + "/" + TERAPIE_PATH + "/DAINVIARE");
	public static final Uri TERAPIE_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + TERAPIE_PATH + "/SSNID");
	
	public static final String TERAPIE_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/terapie";
	public static final String TERAPIE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/terapia";
		
	// Creazione dell'URI per dati econtentprovider PROBLEMI
	private static final String PROBLEMI_PATH = "problemi";
	public static final Uri PROBLEMI_URI = Uri.parse("content://" + AUTHORITY + "/" + PROBLEMI_PATH);
	public static final Uri PROBLEMI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + PROBLEMI_PATH + "/SSNID");
	
	public static final String PROBLEMA_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/problemi";
	public static final String PROBLEMA_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/problema";
	
	// Creazione dell'URI per dati econtentprovider VISITE DOMICILIARI
	private static final String VISITEDOMIC_PATH = "visite_domiciliari";
	public static final Uri VISITEDOMIC_URI = Uri.parse("content://" + AUTHORITY + "/" + VISITEDOMIC_PATH);
	public static final Uri VISITEDOMIC_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + VISITEDOMIC_PATH + "/SSNID");
	
	public static final String VISITEDOMIC_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/visitedomic";
	public static final String VISITEDOMIC_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/visitadomic";
	
	// Creazione dell'URI per dati econtentprovider CERTIFICATI
	private static final String CERTIFICATI_PATH = "certificati";
	public static final Uri CERTIFICATI_URI = Uri.parse("content://" + AUTHORITY + "/" + CERTIFICATI_PATH);
	/**
	 * Same pattern as the therapy view: the certificates whose dainviare column equals 1, readable
	 * only through query.
	 */
	public static final Uri CERTIFICATI_DAINVIARE_URI = Uri.parse("content://" + AUTHORITY + "/" + CERTIFICATI_PATH + "/DAINVIARE");
	public static final Uri CERTIFICATI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + CERTIFICATI_PATH + "/SSNID");
	
	public static final String CERTIFICATI_PATH_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/certificati";
	public static final String CERTIFICATI_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/certificato";

	// Creazione dell'URI per dati della tabella PRONTUARIO
	private static final String FARMACI_PATH = "prontuario";
	public static final Uri FARMACI_URI = Uri.parse("content://" + AUTHORITY + "/" + FARMACI_PATH);
	/**
	 * The three formulary filters differ in how the appended text is compared: NOME prefix-matches
	 * either the drug name or the active ingredient, PRINCIPIO prefix-matches only the ingredient,
	 * and COD_PRINCIPIO requires an exact ingredient code.
	 */
	public static final Uri FARMACI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + FARMACI_PATH + "/NOME");
	public static final Uri FARMACI_PRINCIPIO_URI = Uri.parse("content://" + AUTHORITY + "/" + FARMACI_PATH + "/PRINCIPIO");
	public static final Uri FARMACI_COD_PRINCIPIO_URI = Uri.parse("content://" + AUTHORITY + "/" + FARMACI_PATH + "/COD_PRINCIPIO");

	public static final String FARMACI_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/farmaci";
	public static final String FARMACI_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/farmaco";

	// Creazione dell'URI per dati della tabella INTERAZIONI
	private static final String INTERAZIONI_PATH = "interazioni";
	public static final Uri INTERAZIONI_URI = Uri.parse("content://" + AUTHORITY + "/" + INTERAZIONI_PATH);
	/**
	 * Needs a molecule code appended; query compares it for equality with the cod_molecola column
	 * of the interactions table.
	 */
	public static final Uri INTERAZIONI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + INTERAZIONI_PATH + "/MOLECOLA");

	public static final String INTERAZIONI_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/interazioni";
	public static final String INTERAZIONE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/interazione";

	// Creazione dell'URI per dati della tabella COMUNI
	private static final String COMUNI_PATH = "comuni_italiani";
	public static final Uri COMUNI_URI = Uri.parse("content://" + AUTHORITY + "/" + COMUNI_PATH);
	/**
	 * The appended province text is uppercased and used as a prefix, so ".../PROV/rm" finds
	 * provinces starting with RM.
	 */
	public static final Uri COMUNI_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + COMUNI_PATH + "/PROV");
	
	public static final String COMUNI_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/comuni";
	public static final String COMUNI_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/comune";
	
	// Creazione dell'URI per dati della tabella ASL
	private static final String ASL_PATH = "asl";
	public static final Uri ASL_URI = Uri.parse("content://" + AUTHORITY + "/" + ASL_PATH);
	/**
	 * The appended region name is uppercased and compared for exact equality with descr_regione,
	 * so "lazio" matches only a stored "LAZIO".
	 */
	public static final Uri ASL_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + ASL_PATH + "/REGIONE");
	
	public static final String ASL_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/listaASL";
	public static final String ASL_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/ASL";
	
	
	// Creazione più comuni url per differenziare 
	private static final int PAZIENTI           	= 1;
	/**
	 * Codes handed out by the matcher. They only need to differ from one another and from
	 * UriMatcher.NO_MATCH (-1); the gaps in the numbering have no effect. Every switch in this
	 * class branches on them.
	 */
	private static final int PAZIENTE_COGN      	= 2;
	private static final int PAZIENTE_ID        	= 3;
	
	private static final int ESENZIONI_SSN			= 7;
	private static final int ESENZIONE_ID			= 8;
	
	private static final int TERAPIE				= 21;
	private static final int TERAPIE_SSN			= 22;
	private static final int TERAPIA_ID				= 23;
	private static final int TERAPIE_DAINVIARE		= 24;
	
	private static final int VISITEDOMIC			= 26;
	private static final int VISITEDOMIC_SSN		= 27;
	private static final int VISITADOMIC_ID			= 28;
	
	private static final int CERTIFICATI			= 31;
	private static final int CERTIFICATI_SSN		= 32;
	private static final int CERTIFICATO_ID			= 33;
	private static final int CERTIFICATI_DAINVIARE	= 34;
	
	private static final int PROBLEMI				= 41;
	private static final int PROBLEMI_SSN			= 42;
	private static final int PROBLEMA_ID			= 43;

	private static final int ASL          			= 47;
	private static final int ASL_REG        		= 48;
	private static final int ASL_ID		    		= 49;
	
	private static final int COMUNI          		= 51;
	private static final int COMUNI_PROV        	= 52;
	private static final int COMUNE_ID		    	= 53;
					
	private static final int INTERAZIONE_MOLECOLA	= 17;
	private static final int INTERAZIONE_ID			= 18;

	private static final int FARMACI          		= 11;
	private static final int FARMACO_NOME        	= 12;
	private static final int FARMACO_PRINCIPIO		= 13;
	private static final int FARMACO_COD_PRINCIPIO	= 14;
	private static final int FARMACO_ID		    	= 15;

	/**
	 * The root carries NO_MATCH, so any URI not registered below matches as -1 and reaches the
	 * default branch of each switch, which throws.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	 static {
		// PAZIENTI URI
		sURIMatcher.addURI(AUTHORITY, PAZIENTI_PATH, PAZIENTI);
		// The bare COGNOME path reuses the PAZIENTI code, so it behaves exactly like the table URI
		// in query, insert, delete and update.
		sURIMatcher.addURI(AUTHORITY, PAZIENTI_PATH + "/COGNOME", PAZIENTI);
		sURIMatcher.addURI(AUTHORITY, PAZIENTI_PATH + "/COGNOME/*", PAZIENTE_COGN);
		// "#" matches a single all-digit segment and "*" any single segment. So "/pazienti/12"
		// gives PAZIENTE_ID, while "/pazienti/abc" matches nothing and is rejected.
		sURIMatcher.addURI(AUTHORITY, PAZIENTI_PATH + "/#", PAZIENTE_ID);
		// ESENZIONI URI
		sURIMatcher.addURI(AUTHORITY, ESENZIONI_PATH + "/SSNID/*", ESENZIONI_SSN);
		sURIMatcher.addURI(AUTHORITY, ESENZIONI_PATH + "/#", ESENZIONE_ID);
		// TERAPIE URI
		sURIMatcher.addURI(AUTHORITY, TERAPIE_PATH, TERAPIE);
		sURIMatcher.addURI(AUTHORITY, TERAPIE_PATH + "/SSNID/*", TERAPIE_SSN);
		// Because "#" accepts digits only, the literal DAINVIARE segment registered next can never
		// be taken for a row id, whatever the registration order.
		sURIMatcher.addURI(AUTHORITY, TERAPIE_PATH + "/#", TERAPIA_ID);
		// TERAPIE DA INVIARE URI
		sURIMatcher.addURI(AUTHORITY, TERAPIE_PATH + "/DAINVIARE", TERAPIE_DAINVIARE);		
		// PROBLEMI URI
		sURIMatcher.addURI(AUTHORITY, PROBLEMI_PATH, PROBLEMI);
		sURIMatcher.addURI(AUTHORITY, PROBLEMI_PATH + "/SSNID/*", PROBLEMI_SSN);
		sURIMatcher.addURI(AUTHORITY, PROBLEMI_PATH + "/#", PROBLEMA_ID);
		// VISITE DOMICILIARI URI
		sURIMatcher.addURI(AUTHORITY, VISITEDOMIC_PATH, VISITEDOMIC);
		sURIMatcher.addURI(AUTHORITY, VISITEDOMIC_PATH + "/SSNID/*", VISITEDOMIC_SSN);
		sURIMatcher.addURI(AUTHORITY, VISITEDOMIC_PATH + "/#", VISITADOMIC_ID);
		// CERTIFICATI URI
		sURIMatcher.addURI(AUTHORITY, CERTIFICATI_PATH, CERTIFICATI);
		sURIMatcher.addURI(AUTHORITY, CERTIFICATI_PATH + "/SSNID/*", CERTIFICATI_SSN);
		sURIMatcher.addURI(AUTHORITY, CERTIFICATI_PATH + "/#", CERTIFICATO_ID);
		sURIMatcher.addURI(AUTHORITY, CERTIFICATI_PATH + "/DAINVIARE", CERTIFICATI_DAINVIARE);		
		
		// INTERAZIONI URI
		sURIMatcher.addURI(AUTHORITY, INTERAZIONI_PATH + "/MOLECOLA/*", INTERAZIONE_MOLECOLA);
		sURIMatcher.addURI(AUTHORITY, INTERAZIONI_PATH + "/#", INTERAZIONE_ID);
		
		// FARMACI URI
		sURIMatcher.addURI(AUTHORITY, FARMACI_PATH, FARMACI);
		// As with patients, the bare NOME path maps to the whole-table code and returns the full
		// formulary.
		sURIMatcher.addURI(AUTHORITY, FARMACI_PATH + "/NOME", FARMACI);
		sURIMatcher.addURI(AUTHORITY, FARMACI_PATH + "/NOME/*", FARMACO_NOME);
		sURIMatcher.addURI(AUTHORITY, FARMACI_PATH + "/PRINCIPIO/*", FARMACO_PRINCIPIO);
		sURIMatcher.addURI(AUTHORITY, FARMACI_PATH + "/COD_PRINCIPIO/*", FARMACO_COD_PRINCIPIO);
		sURIMatcher.addURI(AUTHORITY, FARMACI_PATH + "/#", FARMACO_ID);

		// ASL URI
		sURIMatcher.addURI(AUTHORITY, ASL_PATH, ASL);
		sURIMatcher.addURI(AUTHORITY, ASL_PATH + "/REGIONE/*", ASL_REG);		
		sURIMatcher.addURI(AUTHORITY, ASL_PATH + "/#", ASL_ID);
		
		// COMUNI URI
		sURIMatcher.addURI(AUTHORITY, COMUNI_PATH, COMUNI);
		sURIMatcher.addURI(AUTHORITY, COMUNI_PATH + "/PROV/*", COMUNI_PROV);		
		sURIMatcher.addURI(AUTHORITY, COMUNI_PATH + "/#", COMUNE_ID);
		
	}
	  
	// instance of DataBase
	private MDB2000DatabaseHelper database;
	
	/**
	 * Creates the helper that every other method relies on; the database itself is fetched per
	 * call through getWritableDatabase.
	 */
	@Override
	public boolean onCreate() {
		// instance of DataBase
		database = new MDB2000DatabaseHelper(getContext());
		return false;
	}

	/**
	 * Gives code outside the URI interface direct access to the same writable database the
	 * provider uses.
	 */
	public SQLiteDatabase getDatabase(){
		// ontain DataBase
		return database.getWritableDatabase();
		
	}
	
	/**
	 * Each case sets the table and may call appendWhere. SQLiteQueryBuilder wraps the appended
	 * text in parentheses and ANDs it with the caller's selection, so a caller's filter can only
	 * narrow the rows chosen by the URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		// query to receive a database
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Check if the request is to return a specific raw
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case PAZIENTI:
			// qeury to return all the patients
			queryBuilder.setTables("pazienti");
			break;
		case PAZIENTE_COGN:
			// query to return the patients whose full name starts with the given text
			queryBuilder.setTables("pazienti");
			// Prefix search over surname and first name joined by a space. For ".../COGNOME/ROSSI
			// M" the clause is cognome || ' ' || nome LIKE 'ROSSI M%', which matches "ROSSI
			// MARIO". sqlEscapeString quotes the text and doubles embedded single quotes, so
			// D'ANGELO becomes 'D''ANGELO%'.
			queryBuilder.appendWhere("cognome || ' ' ||nome LIKE " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
			break;
		case PAZIENTE_ID:
			// query to return a patient
			queryBuilder.setTables("pazienti");
			// The segment is concatenated unquoted; the "#" pattern that produced this code
			// guarantees it is all digits.
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case ESENZIONI_SSN:
			// query to return tables join all the exemption of a patient
			queryBuilder.setTables("esenzioni LEFT OUTER JOIN cod_esenzioni ON (esenzioni.codice = cod_esenzioni.codice_esenzione)");
			queryBuilder.appendWhere("ssn_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case ESENZIONE_ID:
			// query to return Exemption of patient
			queryBuilder.setTables("esenzioni");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case TERAPIE:
			// query to return all therapy
			queryBuilder.setTables("terapie");
			break;
		case TERAPIE_SSN:
			// query to return all the Therapy of a patient
			queryBuilder.setTables("terapie");
			queryBuilder.appendWhere("ssn_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case TERAPIA_ID:
			// query to return Therapy of patient
			queryBuilder.setTables("terapie");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case TERAPIE_DAINVIARE:
			// query to return all therapy still to be sent
			queryBuilder.setTables("terapie");
			// No segment to read here; the fixed flag condition is the whole filter.
			queryBuilder.appendWhere("dainviare=1");
			break;
		case PROBLEMI:
			// query to return all medical problems
			queryBuilder.setTables("problemi");
			break;
		case PROBLEMI_SSN:
			// query to return all medical problems of a patient
			queryBuilder.setTables("problemi");
			queryBuilder.appendWhere("ssn_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case PROBLEMA_ID:
			// query to return medical problem of a patient
			queryBuilder.setTables("problemi");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case VISITEDOMIC:
			// Query to return tables join all of the patient visit at home
			queryBuilder.setTables("visite_domiciliari INNER JOIN pazienti ON (visite_domiciliari.ssn_id = pazienti.ssn_id)");
			break;
		case VISITEDOMIC_SSN:
			// query to return all home visits of a patient
			queryBuilder.setTables("visite_domiciliari");
			queryBuilder.appendWhere("ssn_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case VISITADOMIC_ID:
			// query to return a home visit
			queryBuilder.setTables("visite_domiciliari");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case CERTIFICATI:
			// query to return all certificati
			queryBuilder.setTables("certificati");
			break;
		case CERTIFICATI_SSN:
			// query to return all patient certificati
			queryBuilder.setTables("certificati");
			queryBuilder.appendWhere("ssn_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case CERTIFICATO_ID:
			// query to return a certificato of patient
			queryBuilder.setTables("certificati");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case CERTIFICATI_DAINVIARE:
			// query to return all certificati daninviare
			queryBuilder.setTables("certificati");
			queryBuilder.appendWhere("dainviare=1");
			break;
		case FARMACI:
			// query to return all farmaci
			queryBuilder.setTables("prontuario");
			break;
		case FARMACO_NOME:
			// query to return the farmaci whose name or principio starts with the given text
			queryBuilder.setTables("prontuario");
			// The two prefix tests are ORed, and the builder's parentheses keep them grouped, so a
			// caller's selection restricts both alternatives. ".../NOME/asp" finds drugs whose
			// name or active ingredient starts with "asp".
			queryBuilder.appendWhere("farmaco LIKE " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%")
										+ " OR principio LIKE " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
			break;
		case FARMACO_PRINCIPIO:
			// query to return the farmaci whose principio starts with the given text
			queryBuilder.setTables("prontuario");
			queryBuilder.appendWhere("principio LIKE " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
			break;
		case FARMACO_COD_PRINCIPIO:
			// query to return the farmaci with the given principio code
			queryBuilder.setTables("prontuario");
			queryBuilder.appendWhere("cod_principio=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case FARMACO_ID:
			// query to return a farmaco
			queryBuilder.setTables("prontuario");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case INTERAZIONE_MOLECOLA:
			// query to return all interazioni of a molecola
			queryBuilder.setTables("interazioni");
			queryBuilder.appendWhere("cod_molecola=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case INTERAZIONE_ID:
			// query to return an interazione
			queryBuilder.setTables("interazioni");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case ASL:
			// query to return all the ASL
			queryBuilder.setTables("asl_italiane");
			break;
		case ASL_REG:
			// query to return all the ASL of a region
			queryBuilder.setTables("asl_italiane");
			// upper() is applied to the argument only, so the stored region names must already be
			// uppercase to match.
			queryBuilder.appendWhere("descr_regione=upper(" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")");
			break;
		case ASL_ID:
			// query to return an ASL
			queryBuilder.setTables("asl_italiane");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case COMUNI:
			// query to return all the comuni
			queryBuilder.setTables("comuni_italiani");
			break;
		case COMUNI_PROV:
			// query to return the comuni whose provincia starts with the given text
			queryBuilder.setTables("comuni_italiani");
			// The "%" is appended before upper() and escaping, so ".../PROV/rm" becomes provincia
			// like upper('rm%'), i.e. 'RM%'.
			queryBuilder.appendWhere("provincia like upper(" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%") + ")");
			break;
		case COMUNE_ID:
			// query to return a comune
			queryBuilder.setTables("comuni_italiani");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;

		default:
			// Reached by any URI the matcher returned -1 for.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The same writable handle serves reads and writes. sortOrder passes straight through, and
		// grouping and having are always null.
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the PAZIENTI, TERAPIE, VISITEDOMIC and CERTIFICATI codes are handled. Any other
		// URI, including row-id and filter URIs, reaches the throwing default.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		long id = 0;
		Uri _uri = null;
		switch (uriType) {
		case PAZIENTI:
			// SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be inserted.
			id = sqlDB.insert("pazienti", null, values);
			// The returned Uri is a relative path of table name and row id, e.g. "pazienti/57",
			// with no scheme or authority.
			_uri = Uri.parse("pazienti" + "/" + id);
			break;
		case TERAPIE:
			id = sqlDB.insert("terapie", null, values);
			_uri = Uri.parse("terapie" + "/" + id);
			break;
		case VISITEDOMIC:
			id = sqlDB.insert("visite_domiciliari", null, values);
			_uri = Uri.parse("visite_domiciliari" + "/" + id);
			break;
		case CERTIFICATI:
			id = sqlDB.insert("certificati", null, values);
			_uri = Uri.parse("certificati" + "/" + id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies on the URI that was passed in, e.g. the table URI, and not on the returned row
		// path.
		getContext().getContentResolver().notifyChange(uri, null);
		return _uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsDeleted = 0;
		String id;
		switch (uriType) {
		// Deletes with the caller's selection as given; a null selection makes
		// SQLiteDatabase.delete remove every row of the table.
		case PAZIENTI:
			rowsDeleted = sqlDB.delete("pazienti", selection,
					selectionArgs);
			break;
		case PAZIENTE_ID:
			id = uri.getLastPathSegment();
			// With no caller selection, only the row named in the URI is removed. Otherwise the
			// selection is ANDed after the id test and its selectionArgs are bound.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("pazienti",
						"_id=" + id,
						null);
			} else {
				rowsDeleted = sqlDB.delete("pazienti",
						"_id=" + id
								+ " and " + selection,
						selectionArgs);
			}
			break;		
		case VISITADOMIC_ID:
			id = uri.getLastPathSegment();
			// Ignores the caller's selection and selectionArgs; the row id from the URI alone
			// decides what is deleted.
			rowsDeleted = sqlDB.delete("visite_domiciliari", "_id=" + id, null);
			break;
		case CERTIFICATO_ID:
			id = uri.getLastPathSegment();
			rowsDeleted = sqlDB.delete("certificati", "_id=" + id, null);
			break;
		// Table URIs for therapies, visits and certificates are not handled here, nor is any
		// therapy row, so deleting through them throws.
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The returned count is the number of rows SQLite reported deleted, 0 when the id matched
		// nothing.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = 0;
		String id;
		switch (uriType) {
		// Whole-table update with the caller's selection; a null selection updates every patient
		// row.
		case PAZIENTI:
			rowsUpdated = sqlDB.update("pazienti", 
					values, selection, selectionArgs);
			break;
		case PAZIENTE_ID:
			id = uri.getLastPathSegment();
			// Same rule as delete: the id alone when there is no selection, otherwise the id ANDed
			// with the selection, with selectionArgs passed only in that case.
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("pazienti", 
						values,
						"_id=" + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("pazienti", 
						values,
						"_id=" + id 
						+ " and " 
						+ selection,
						selectionArgs);
			}
			break;
		case TERAPIA_ID:
			id = uri.getLastPathSegment();
			// Therapy rows follow the same id-plus-optional-selection rule as patients.
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("terapie", 
						values,
						"_id=" + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("terapie", 
						values,
						"_id=" + id 
						+ " and " 
						+ selection,
						selectionArgs);
			}
			break;
		case VISITADOMIC_ID:
			id = uri.getLastPathSegment();
			// Selection and selectionArgs are ignored here and for certificates; only the row id
			// from the URI is used.
			rowsUpdated = sqlDB.update("visite_domiciliari", values, "_id=" + id, null);
			break;
		case CERTIFICATO_ID:
			id = uri.getLastPathSegment();
			rowsUpdated = sqlDB.update("certificati", values, "_id=" + id, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified even when rowsUpdated is 0, since the notification does not
		// depend on the count.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	
}
