/*
 * Shows the recorded home visits, newest first, with the patient's name as each row's title and a
 * date, type and note line as its subtitle. onCreate calls fillData, which starts loader 0 and
 * installs an adapter that has no cursor yet. onCreateLoader builds the query, and onLoadFinished
 * and onLoaderReset swap cursors into that adapter. The refresh action starts UpdateService and,
 * after a fixed delay, restarts loader 0 and clears the progress indicator. The indicator only
 * changes once the options menu exists, because setRefreshActionItemState does nothing while
 * myMenu is null.
 */
package it.obsatro.mdb2000;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.UpdateService;

public class RiepilogoVisiteActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	SimpleCursorAdapter adapter;
	/**
	 * Set in onCreateOptionsMenu and null before it; setRefreshActionItemState reads it to find
	 * the refresh item later.
	 */
	Menu myMenu;
	MenuItem refreshItem;
	/**
	 * Inflated on the first refresh only and reused on later refreshes.
	 */
	private View mRefreshIndeterminateProgressView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pazienti);

		// abilita l'icona Home
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Riepilogo visite");

		TextView tv = (TextView) findViewById(android.R.id.empty);
		tv.setText("Nessuna visita registrata");

		registerForContextMenu(getListView());
		fillData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.certificati, menu);
		myMenu = menu;
		refreshItem = menu.findItem(R.id.menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// clicco Refresh
		case R.id.menu_refresh:
			// mostra l'indicatore di avanzamento
			setRefreshActionItemState(true);

			// lancia in background il servizio che effettua l'aggiornamento
			Intent intent = new Intent(this, UpdateService.class);
			startService(intent);

			// dopo 4 secondi ricarica la lista e toglie l'indicatore
			Handler handler = new Handler();
			// The reload is timed, not signalled: the list is requeried after 4000 ms whatever the
			// state of UpdateService, and the indicator is removed at the same moment.
			handler.postDelayed(new Runnable() {
				public void run() {
					// Restarting loader 0 drops the old query and runs onCreateLoader again, so
					// rows written by the update show up.
					getLoaderManager().restartLoader(0, null, RiepilogoVisiteActivity.this);
					setRefreshActionItemState(false);
				}
			}, 4000);
			break;

		// clicco help
		case R.id.menu_help:
			// apro il browser sulla pagina di riferimento
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.docs-portal.example/help/Android/0.html"));
			startActivity(browserIntent);
			break;
		
		case android.R.id.home:
			// clicco sull'icona dell'app per tornare indietro
			finish();
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void setRefreshActionItemState(boolean refreshing) {
		if (myMenu == null)
			return;

		// The item is looked up again from the saved menu each time, so a menu that was rebuilt is
		// still handled.
		MenuItem refreshItem = myMenu.findItem(R.id.menu_refresh);
		if (refreshItem != null) {
			if (refreshing) {
				if (mRefreshIndeterminateProgressView == null) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress,
							null);
				}

				// While refreshing, the progress view replaces the refresh icon; passing null in
				// the else branch restores the icon.
				refreshItem.setActionView(mRefreshIndeterminateProgressView);
			} else {
				refreshItem.setActionView(null);
			}
		}
	}

	private void fillData() {
		// Fields on the UI to which we map
		String[] from = new String[] { "pz", "dt" };
		int[] to = new int[] { R.id.item_title, R.id.item_subtitle };

		// Create a new Cursor Loader
		getLoaderManager().initLoader(0, null, this);

		// Now create an array adapter and set it to display using our row
		// 0=gestione manuale
		adapter = new SimpleCursorAdapter(this, R.layout.listitem_paziente, // LAYOUT
																			// PERSONALIZZATO
				null, from, to, 0);
		// The adapter starts with a null cursor and flag 0, so it does not watch for changes
		// itself; rows appear only when onLoadFinished swaps in the loader's cursor.
		setListAdapter(adapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The aliases pz and dt must match the from array in fillData. dtvisita is read as
		// yyyymmdd, e.g. 20140305 becomes "05/03/2014". ifnull keeps a missing note from turning
		// the whole SQLite concatenation into NULL.
		Uri baseUri = MDB2000ContentProvider.VISITEDOMIC_URI;
		// query elenco ordinato
		String[] projection = {
				"visite_domiciliari._id",
				"substr(dtvisita,7,2) ||'/'|| substr(dtvisita,5,2) ||'/'|| substr(dtvisita,1,4) || ' ' || tipo || ' ' ||  ifnull(note,'')  as dt",
				"cognome || ' ' || nome  as pz" };
		// Sorting the yyyymmdd text in descending order puts the most recent visit first.
		CursorLoader cursorLoader = new CursorLoader(this, baseUri, projection, null, null,
				"dtvisita DESC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the previous cursor without closing it; the loader owns and closes
		// its cursors.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// data is not available anymore, delete reference
		adapter.swapCursor(null);
	}
}
