/*
 * Lists the home visits recorded for one patient, newest first, and lets the user add, retype,
 * edit or delete them. The patient's ssnID comes from the launching intent and drives both the
 * loader's filter URI and new inserts. Adding and editing go through VisitaDomicActivity via
 * startActivityForResult. onActivityResult then writes the returned date and note to the content
 * provider, flags the row with dainviare = 1 and starts UpdateService. Loader 0 feeds the list and
 * is restarted after each update or delete made here.
 */
package it.obsatro.mdb2000;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.UpdateService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VisiteDomicActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request codes that onActivityResult uses to tell an edit of an existing visit from the
	 * creation of a new one.
	 */
	public static final	int		MODIFY_DATA_VISITA	 = 215748;
	public static final	int		REQUEST_DATA_VISITA	 = 215749;

	SimpleCursorAdapter adapter;
	String				ssnID;
	String				idPaz;
	String				nomePaziente;
	/**
	 * Matches the yyyyMMdd text stored in dtvisita, which case 1 slices back into a Calendar and
	 * onCreateLoader reformats for display.
	 */
	SimpleDateFormat	sdf	= new SimpleDateFormat("yyyyMMdd", Locale.ITALY);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visite);
		// The extras must be present: a launch without them fails here with a null dereference.
		ssnID = getIntent().getExtras().getString("ssnID");
		idPaz = getIntent().getExtras().getString("idPaz");
		nomePaziente = getIntent().getExtras().getString("cognNome");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Visite effettuate");

		getListView().setDividerHeight(2);
		registerForContextMenu(getListView());
		// fillData runs before the buttons are wired, so the loader is started even if the layout
		// lookups below fail.
		fillData();

		Button adi = (Button) findViewById(R.id.btnADI);
		adi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The "tipo" extra tells VisitaDomicActivity which kind of visit to create, and
				// onActivityResult reads it back from the returned data.
				Intent intn = new Intent(getApplicationContext(), VisitaDomicActivity.class);
				intn.putExtra("tipo", "ADI");
				startActivityForResult(intn, REQUEST_DATA_VISITA);
			}
		});
		Button adp = (Button) findViewById(R.id.btnADP);
		adp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intn = new Intent(getApplicationContext(), VisitaDomicActivity.class);
				intn.putExtra("tipo", "ADP");
				startActivityForResult(intn, REQUEST_DATA_VISITA);
			}
		});
		Button ext = (Button) findViewById(R.id.btnEXT);
		ext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intn = new Intent(getApplicationContext(), VisitaDomicActivity.class);
				intn.putExtra("tipo", "EXT");
				startActivityForResult(intn, REQUEST_DATA_VISITA);
			}
		});
		Button agenda = (Button) findViewById(R.id.btnNext);
		agenda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// opens the calendar to schedule the next visit one week from now
				Calendar cal = Calendar.getInstance();
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				// The product 7 * 86400 * 1000 is 604800000, which still fits in int before it is
				// added to the long time.
				intent.putExtra("beginTime", cal.getTimeInMillis() + 7 * 86400 * 1000);
				intent.putExtra("allDay", false);
				intent.putExtra("endTime", cal.getTimeInMillis() + 606009600L);
				intent.putExtra("title", "visita " + nomePaziente);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// The up arrow simply finishes, returning to whichever activity launched this one.
			case android.R.id.home :
				finish();
				break;
			case R.id.menu_help :
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.help-portal.example/help/Android/6.html"));
				startActivity(browserIntent);
				break;
			// Returning false lets the framework handle items this menu does not know.
			default :
				ret = false;
				break;
		}
		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids 0, 1 and 2 are the values that onContextItemSelected switches on.
		menu.add(0, 0, 0, "Cambia tipo");
		menu.add(0, 1, 0, "Modifica");
		menu.add(1, 2, 0, "Elimina visita");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		Cursor c;
		try {
			// Only list long-presses carry AdapterContextMenuInfo, so any other source makes the
			// handler return false.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		long id = getListAdapter().getItemId(info.position);
		Uri visUri = Uri.withAppendedPath(MDB2000ContentProvider.VISITEDOMIC_URI, Uri.encode(id + ""));

		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
			case 0 : // cambia tipo
			{
				String[] proj = new String[] {"_id", "tipo"};

				c = getContentResolver().query(visUri, proj, "_id=" + id, null, null);
				String tipo = "";
				if (c.moveToFirst())
					tipo = c.getString(1);
				if (!c.isClosed())
					c.close();

				ContentValues values = new ContentValues();
				// Cycles the type ADP to ADI to EXT to ADP. Any other value, including the empty
				// string left when no row is found, leaves the type as it is.
				if (tipo.equalsIgnoreCase("ADP"))
					values.put("tipo", "ADI");
				else if (tipo.equalsIgnoreCase("ADI"))
					values.put("tipo", "EXT");
				else if (tipo.equalsIgnoreCase("EXT"))
					values.put("tipo", "ADP");
				values.put("dainviare", 1); // da inviare

				getContentResolver().update(visUri, values, null, null);
				getLoaderManager().restartLoader(0, null, this);
				startService(new Intent(this, UpdateService.class));
				break;
			}
			case 1 : // modifica
			{
				String commento = "";

				String[] proj = new String[] {"_id", "note", "dtvisita"};
				c = getContentResolver().query(visUri, proj, "_id=" + id, null, null);

				String dataVis;
				Calendar dtV = Calendar.getInstance();
				if (c.moveToFirst()) {
					commento = c.getString(1);
					dataVis = c.getString(2);
					// Reads characters 0 to 3 as the year, 4 to 5 as the month and 6 onward as the
					// day. One is subtracted from the month because Calendar months start at zero.
					// The time of day stays at now.
					dtV.set(Integer.parseInt(dataVis.substring(0, 4)), Integer.parseInt(dataVis.substring(4, 6)) - 1,
							Integer.parseInt(dataVis.substring(6)));
				}
				if (!c.isClosed())
					c.close();

				// If no row matched, the editor receives an empty comment and the current date.
				Intent intn = new Intent(getApplicationContext(), VisitaDomicActivity.class);
				intn.putExtra("idVisita", id);
				intn.putExtra("commento", commento);
				intn.putExtra("date", dtV);
				startActivityForResult(intn, MODIFY_DATA_VISITA);
				break;
			}
			case 2 : // elimina
			{
				getContentResolver().delete(visUri, null, null);
				getLoaderManager().restartLoader(0, null, this);
				break;
			}
		}
		return true;
	}

	private void fillData() {
		String[] from = new String[] {"dt", "desc"};

		// The adapter starts with a null cursor and only receives rows when onLoadFinished swaps
		// in the loader's result.
		getLoaderManager().initLoader(0, null, this);
		// The keys "dt" and "desc" must match the column aliases built in onCreateLoader, or text1
		// and text2 stay unbound.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, from, new int[] {
				android.R.id.text1, android.R.id.text2}, 0);
		setListAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Calendar dtVisita;

		switch (requestCode) {
			case MODIFY_DATA_VISITA :
				if (resultCode != RESULT_CANCELED) {
					dtVisita = (Calendar) data.getExtras().get("date");
					// If the extra is missing, the id defaults to 0 and the update targets row 0
					// of the visit URI.
					Long idVis = data.getLongExtra("idVisita", 0);

					ContentValues values = new ContentValues();
					values.put("dtvisita", sdf.format(dtVisita.getTime()));
					values.put("note", data.getStringExtra("commento"));
					// Setting dainviare to 1 marks the row as pending, and UpdateService is
					// started right after the write.
					values.put("dainviare", 1); // da inviare

					Uri visUri = Uri.withAppendedPath(MDB2000ContentProvider.VISITEDOMIC_URI, Uri.encode(idVis + ""));

					getContentResolver().update(visUri, values, null, null);
					getLoaderManager().restartLoader(0, null, this);

					Intent intent = new Intent(this, UpdateService.class);
					startService(intent);
				}
				break;
			case REQUEST_DATA_VISITA :
				if (resultCode != RESULT_CANCELED) {
					dtVisita = (Calendar) data.getExtras().get("date");

					ContentValues valori = new ContentValues();
					// A new visit is tied to the patient only through ssnID. The list is not
					// restarted here, unlike after edits and deletes.
					valori.put("ssn_id", ssnID);
					valori.put("note", data.getStringExtra("commento"));
					valori.put("tipo", data.getStringExtra("tipo"));
					valori.put("dtvisita", sdf.format(dtVisita.getTime()));
					valori.put("dainviare", 1);

					getContentResolver().insert(MDB2000ContentProvider.VISITEDOMIC_URI, valori);

					Intent intent = new Intent(this, UpdateService.class);
					startService(intent);
				}
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri tmpUri = Uri.withAppendedPath(MDB2000ContentProvider.VISITEDOMIC_FILTER_URI, Uri.encode(ssnID));
		// SQLite substr is 1-based, so it turns yyyyMMdd into dd/MM/yyyy for the dt column.
		// Because || yields NULL if either side is NULL, a null note blanks the whole desc line.
		String[] proj = new String[] {"_id",
				"substr(dtvisita,7,2) ||'/'|| substr(dtvisita,5,2) ||'/'|| substr(dtvisita,1,4) as dt",
				"tipo|| ' ' || note AS desc"};
		// Sorting on the raw yyyyMMdd text gives chronological order, so the newest visit comes
		// first.
		CursorLoader cursorLoader = new CursorLoader(this, tmpUri, proj, null, null, "dtvisita DESC");
		return cursorLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the old cursor so the adapter holds no reference once the loader resets.
		adapter.swapCursor(null);
	}
}
