/*
 * Lists the prescriptions waiting to be sent and posts the ticked ones to a server. A CursorLoader
 * fills the adapter from the to-send URI, and every row is ticked after each load. The send button
 * sets dainviare to 1 on each ticked row, copies its fields into a JSON array under the doctor
 * code, and starts SendRicetteThread with the server address from preferences. The thread replies
 * through IncomingHandler, which on "OK" unticks the rows and sets dainviare back to 0.
 */
package it.obsatro.mdb2000;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.SendRicetteThread;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RicetteDaInviareActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	Button btnStampa;

	/**
	 * Created in fillData with no cursor; the loader swaps one in.
	 */
	private TerapieAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.terapie);

		btnStampa = (Button) findViewById(R.id.btnPrint);

		btnStampa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviaJSON();

			}

		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Ricette da Inviare");

		getListView().setDividerHeight(2);

		fillData();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			handled = true;
			break;

		default: {

			handled = false;
		}
		}
		return handled;
	}

	/**
	 * The farmaco column fills the drug name and the computed info column fills the detail line;
	 * the list shows nothing until the loader delivers a cursor.
	 */
	private void fillData() {

		// Campi dal DB
		String[] from = new String[] { "farmaco", "info" };

		// Preparo LoaderManager
		getLoaderManager().initLoader(0, null, this);

		// Adapter. null Cursor; il Loader popola.
		adapter = new TerapieAdapter(this, R.layout.listitem_prescrizione2,
				null, from, new int[] { R.id.farmaco, R.id.dettagli });

		// imposto l'adapter sulla listview
		setListAdapter(adapter);

	}

	private void inviaJSON() {

		JSONObject jRoot = new JSONObject();
		JSONArray jArr = new JSONArray();
		// Doctor code for the request root, or empty if the preference is unset.
		String cReg = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
				.getString("CodReg", "");
		// The ids of the ticked rows are the _id values from the loader cursor.
		long[] checkedIds = getListView().getCheckedItemIds();
		try {

			for (int i = 0; i < checkedIds.length; i++) {

				Uri terUri = Uri.withAppendedPath(
						MDB2000ContentProvider.TERAPIE_URI,
						Uri.encode("" + checkedIds[i]));
				ContentValues values = new ContentValues();
				// The flag is set to 1 before sending; IncomingHandler resets it to 0 only on an
				// "OK" reply.
				values.put("dainviare", 1);

				getContentResolver().update(terUri, values, null, null);
				// Reads the full row again, because the list cursor holds only four columns.
				Cursor curTer = getContentResolver().query(terUri, null, null,
						null, null);
				if (curTer.moveToFirst()) {

					JSONObject jObj = new JSONObject();
					jObj.put("ssnID",
							curTer.getString(curTer.getColumnIndex("ssn_id")));
					// The local row id is sent as text under idCell.
					jObj.put("idCell", "" + curTer.getLong(curTer.getColumnIndex("_id")));
					jObj.put("esenzione",
							curTer.getString(curTer.getColumnIndex("ese")));
					jObj.put("codFarmaco",
							curTer.getString(curTer.getColumnIndex("codice")));
					jObj.put("farmaco",
							curTer.getString(curTer.getColumnIndex("farmaco")));
					jObj.put("quantita", curTer.getString(curTer
							.getColumnIndex("quantita")));
					jObj.put("classe",
							curTer.getString(curTer.getColumnIndex("classe")));
					jObj.put("notaCuf",
							curTer.getString(curTer.getColumnIndex("nota")));
					jObj.put(
							"nonSostituibile",
							curTer.getString(curTer.getColumnIndex("nonsost")));
					jArr.put(jObj);
				}
				curTer.close();

			}
			jRoot.put("codMedico", cReg);
			jRoot.put("ricette", jArr);

			// Created on the UI thread inside the click, so its messages are handled there and can
			// change the list.
			IncomingHandler handler = new IncomingHandler(this);
			// The server base from preferences is joined to a fixed page path, and the number of
			// ticked rows is passed along with the JSON.
			SendRicetteThread thr = new SendRicetteThread(
					this,
					handler,
					getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://203.0.113.5") + "/mdbMobile/insRicette.aspx",
					jRoot,checkedIds.length);
			thr.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = MDB2000ContentProvider.TERAPIE_DAINVIARE_URI;
		// info is built in SQL as "Pz. " followed by the patient id; cronico is loaded only for
		// the colouring in getView.
		String[] projection = new String[] { "_id", "farmaco",
				"'Pz. ' || ssn_id as info", "cronico" };
		CursorLoader cursorLoader = new CursorLoader(this, baseUri, projection,
				null, null, "farmaco");

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Every row is ticked after each load, so by default all pending prescriptions are sent.
		for (int i = 0; i < getListAdapter().getCount(); i++) {

			getListView().setItemChecked(i, true);
		}
		if (getListAdapter().getCount() == 0) {
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops using it once the loader releases it.
		adapter.swapCursor(null);
	}

	private class TerapieAdapter extends SimpleCursorAdapter {

		// layout = row xml
		// from = nomi colonne
		// to = elementi sulla view
		public TerapieAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			// 0 = nessun flag per onChange
			super(context, layout, c, from, to, 0);
		}

		// colors the drug name of chronic therapies
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			TextView far = (TextView) row.findViewById(R.id.farmaco);

			// super.getView has already moved the adapter cursor to this position, so cronico is
			// read for this row.
			Cursor cur = getCursor();

			if (cur.getString(cur.getColumnIndex("cronico"))
					.equalsIgnoreCase("S")) {
				far.setTextColor(getResources().getColor(R.color.verde_scuro));
			} else {
				// Recycled rows may still carry the green colour, so non-chronic rows restore the
				// default style.
				far.setTextAppearance(getApplicationContext(), R.style.list_item_wh);
			}

			return row;
		}
	}

	static class IncomingHandler extends Handler {

		/**
		 * Weak so that a pending reply does not keep a closed activity in memory.
		 */
		WeakReference<RicetteDaInviareActivity> act;

		IncomingHandler(RicetteDaInviareActivity activity) {
			act = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Replies without esito, or with any value other than "OK", change nothing.
			if (bundle.containsKey("esito")) {
				if (bundle.getString("esito").equalsIgnoreCase("OK")) {
					RicetteDaInviareActivity tAct = act.get();
					// l'attività chiusa e già raccolta non ha più lista da aggiornare
					if (tAct == null) return;
					// Walks the current list positions; each ticked row is unticked and its flag
					// is cleared by its item id.
					for (int i = 0; i < tAct.getListAdapter().getCount(); i++) {
						// solo le ricette spuntate sono state inviate
						if (!tAct.getListView().isItemChecked(i)) continue;
						tAct.getListView().setItemChecked(i, false);
						Uri terUri = Uri
								.withAppendedPath(
										MDB2000ContentProvider.TERAPIE_URI,
										Uri.encode(""
												+ tAct.getListView()
														.getItemIdAtPosition(i)));
						ContentValues values = new ContentValues();
						values.put("dainviare", 0);

						tAct.getContentResolver().update(terUri, values, null,
								null);
					}
					Toast.makeText(tAct.getApplicationContext(), "Ricette inviate!", Toast.LENGTH_LONG).show();
				}
			}
		}

	}
}
