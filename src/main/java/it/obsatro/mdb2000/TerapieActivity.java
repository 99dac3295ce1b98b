/*
 * Shows the drugs in therapy for one patient, identified by the ssnID extra, in a checkable list
 * loaded through a CursorLoader. New therapy rows are added from the result of a drug picker, and
 * long-pressing a row opens it for editing, after which the list is reloaded. The print button
 * packs the checked rows, the patient's personal data read in onCreate and the doctor's settings
 * into one JSON object, then hands it to SendRicetteThread. IncomingHandler receives the outcome,
 * clears the send flag on success and closes the activity. ssnID must be set before fillData,
 * because onCreateLoader builds its URI from it.
 */
package it.obsatro.mdb2000;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.SendRicetteThread;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerapieActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request codes that let onActivityResult tell a returning drug picker from a returning edit
	 * screen.
	 */
	public static final int ADD_FARMACO_CODE = 44575865;
	public static final int MODIF_RICETTA_CODE = 78654265;
	
	Menu myMenu;
	Button btnStampa;

	private TerapieAdapter adapter;
	String ssnID;
	String idPaz;
	int esReddito;
	MenuItem addItem;
	String cognNome = "";
	String cfPaz = "";
	String indirizzo = "";

	/**
	 * Produces an eight-digit year-month-day string, stored as the start date of new therapy rows.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.ITALY);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terapie);
		
		btnStampa = (Button) findViewById(R.id.btnPrint);
		btnStampa.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				inviaJSON();
			}

		});
		
        // getExtras() must not be null here, so the launching intent has to carry these extras;
        // esRedd falls back to 0 when absent.
        ssnID = getIntent().getExtras().getString("ssnID");
        idPaz = getIntent().getExtras().getString("idPaz");
        esReddito = getIntent().getExtras().getInt("esRedd", 0);
        
        // recupero i dati anagrafici del paziente
        Cursor curPaz = getContentResolver().query(MDB2000ContentProvider.PAZIENTI_URI, null, "ssn_ID=?", new String[] { String.valueOf(ssnID) }, null);
        
        // Only the first matching patient row is read; if none matches, name, tax code and address
        // stay "" and are sent that way in the JSON.
        if (curPaz.moveToFirst()) {
        	cognNome = curPaz.getString(curPaz.getColumnIndexOrThrow("cognome")) + " " + curPaz.getString(curPaz.getColumnIndexOrThrow("nome"));
		}
        if (curPaz.moveToFirst()) {
        	cfPaz = curPaz.getString(curPaz.getColumnIndexOrThrow("codfiscale"));
		}
        if (curPaz.moveToFirst()) {
        	indirizzo = curPaz.getString(curPaz.getColumnIndexOrThrow("domicComune")) + " - " + curPaz.getString(curPaz.getColumnIndexOrThrow("domicIndirizzo"));
		}
        if(!curPaz.isClosed()) curPaz.close();
        
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Farmaci in terapia");

		getListView().setDividerHeight(2);
		getListView().setLongClickable(true);
        // The id passed by the list is the therapy row's _id, because the adapter is cursor based;
        // it travels to RicettaActivity as idPrescr.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intn = new Intent(getApplicationContext(),RicettaActivity.class);
        		intn.putExtra("idPrescr", id);
				intn.putExtra("ssnPaz", ssnID);
				startActivityForResult(intn,MODIF_RICETTA_CODE);
				return true;
			}
		});
		
		// Must come after ssnID is read, since the loader's URI is built from it.
		fillData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.terapie, menu);
		myMenu = menu;
		addItem = menu.findItem(R.id.menu_add_terapia);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_help:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.helpdesk.example/help/Android/5.html"));
			startActivity(browserIntent);
			break;
		case R.id.menu_add_terapia:
			// The action-bar view with the menu item's id serves as the popup's anchor.
			View menuItemView = findViewById(R.id.menu_add_terapia); // SAME ID AS MENU ID
			PopupMenu popup = new PopupMenu(this, menuItemView);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.ricette, popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The choice is made on the title text, ignoring case: "farmaceutica" opens
					// the formulary with idPaz, and any other entry opens the free prescription
					// screen with ssnID and the name. Both reply under ADD_FARMACO_CODE, so
					// onActivityResult handles them the same way.
					if (item.getTitle().toString().equalsIgnoreCase("farmaceutica")) {
						Intent intn = new Intent(getApplicationContext(),ProntuarioActivity.class);
						intn.putExtra("idPaz", "" + idPaz);
						startActivityForResult(intn,ADD_FARMACO_CODE);
					} else {
						Intent intn = new Intent(getApplicationContext(),RicettaLiberaActivity.class);
						intn.putExtra("ssnIDPaz", "" + ssnID);
						intn.putExtra("nomePaz",""+cognNome);
						startActivityForResult(intn,ADD_FARMACO_CODE);
					}
					return true;
				}
			});
			
			popup.show();
			
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_FARMACO_CODE:
			// Nothing is inserted when the picker is cancelled or returns no idFar.
			if (resultCode==RESULT_CANCELED) return;
			long idF =data.getLongExtra("idFar",-1);
			if (idF==-1) return;
			
			Uri farUri = Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_URI,""+idF);
			Cursor cursorTer = getContentResolver().query(farUri, null, null, null,null);
			if (cursorTer!=null) {
				cursorTer.moveToFirst();
				
				// A new therapy copies code, name, class and note from the drug row. It takes
				// defaults for the rest: quantity 1, substitutable, not chronic, no exemption,
				// starting today with an empty end date.
				ContentValues valori = new ContentValues();
				valori.put("ssn_id", ssnID);
				valori.put("codice", cursorTer.getString(cursorTer.getColumnIndexOrThrow("cod_aic")));
				valori.put("farmaco", cursorTer.getString(cursorTer.getColumnIndexOrThrow("farmaco")));
				valori.put("quantita", "1");
				valori.put("nonsost", "N");
				valori.put("cronico","N");
				valori.put("ese", "nessuna");
				valori.put("classe", cursorTer.getString(cursorTer.getColumnIndexOrThrow("classe")));
				valori.put("nota", cursorTer.getString(cursorTer.getColumnIndexOrThrow("nota")));
				valori.put("dtinizio", sdf.format(new Date()));
				valori.put("dtfine", "");
				
				getContentResolver().insert(MDB2000ContentProvider.TERAPIE_URI, valori); // restituisce un uri
				cursorTer.close();
				
				// fillData binds a fresh adapter; initLoader with id 0 reuses the existing loader
				// rather than building a new one.
				fillData();
			}
			break;
		case MODIF_RICETTA_CODE: // richiamo il refresh della lista
			// restartLoader drops the old loader and runs the query again, so edits made in
			// RicettaActivity show up.
			getLoaderManager().restartLoader(0, null, this);
			break;
		default:
			break;
		}
	}

	private void fillData() {

		// "info" is the computed column defined in onCreateLoader's projection; each name maps to
		// the view at the same index in "to".
		String[] from = new String[] { "farmaco", "info" };
		int[] to = new int[] { R.id.farmaco, R.id.dettagli };

		// The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loaded
		// cursor.
		getLoaderManager().initLoader(0, null, this);
		adapter = new TerapieAdapter(this, R.layout.listitem_prescrizione2, null, from, to);
		setListAdapter(adapter);
	}
	
	/**
	 * Invio le ricette selezionate in formato JSON
	 */
	private void inviaJSON() {

		JSONObject jRoot = new JSONObject();
		JSONObject jObj = null;
		JSONArray jArr = new JSONArray();

		// recupero il medico curante dalle preferenze
		SharedPreferences appSettings = getSharedPreferences("MyPreferences",MODE_PRIVATE);
		String cReg = appSettings.getString("CodReg", "");

		// Ids of the checked rows; when nothing is checked, an empty "ricette" array is still sent
		// with a count of 0.
		long[] selected = getListView().getCheckedItemIds();

		try {
			for (int i = 0; i < selected.length; i++) {
				// Each selected row is marked dainviare=1 before it is read back and serialized.
				// The flag is cleared only by IncomingHandler when the result is OK.
				Uri terUri = Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI, Uri.encode(""+selected[i]));
				ContentValues values = new ContentValues();
				values.put("dainviare", 1);
				getContentResolver().update(terUri, values, null, null);
				Cursor curTer = getContentResolver().query(terUri, null,null, null, null);
				// A row that no longer exists is skipped in the array but is still counted in
				// selected.length, which goes to the thread.
				if (curTer.moveToFirst()) {
					jObj = new JSONObject();
					jObj.put("ssnID",curTer.getString(curTer.getColumnIndex("ssn_id")));
					jObj.put("idCell",""+curTer.getLong(curTer.getColumnIndex("_id")));
					jObj.put("esenzione",curTer.getString(curTer.getColumnIndex("ese")));
					jObj.put("codFarmaco", curTer.getString(curTer.getColumnIndex("codice")));
					jObj.put("farmaco", curTer.getString(curTer.getColumnIndex("farmaco")));
					jObj.put("quantita", curTer.getString(curTer.getColumnIndex("quantita")));
					jObj.put("classe",curTer.getString(curTer.getColumnIndex("classe")));
					jObj.put("notaCuf",curTer.getString(curTer.getColumnIndex("nota")));
					jObj.put("nonSostituibile",curTer.getString(curTer.getColumnIndex("nonsost")));
					// The patient fields loaded in onCreate are repeated in every prescription
					// object.
					jObj.put("esReddito", esReddito);
					jObj.put("cognome_nome", cognNome);
					jObj.put("cfpaz", cfPaz);
					jObj.put("indirizzo", indirizzo);
					jArr.put(jObj);
				}
				curTer.close();
			}

			// Every root field comes from the shared preferences, each defaulting to "" when
			// unset.
			jRoot.put("codMedico", cReg);
			jRoot.put("ricette", jArr);
			jRoot.put("pinTS", appSettings.getString("PINcode", ""));
			jRoot.put("pswTS", appSettings.getString("pswTS", ""));
			jRoot.put("regione", appSettings.getString("codRegione", ""));
			jRoot.put("asl", appSettings.getString("codASL", ""));
			jRoot.put("cfmed", appSettings.getString("CodFisc", ""));
			
			IncomingHandler handler = new IncomingHandler(this);
			// The endpoint is the "server" preference, or the default shown, with the page path
			// appended; the thread also gets the handler used to report back.
			SendRicetteThread thr = new SendRicetteThread(this, handler,appSettings.getString("server", "https://203.0.113.5") + "/mdbMobile/insRicetteDEM.aspx", jRoot,selected.length);
			thr.start();


		} catch (JSONException e) {
			// If JSON building fails, it is only logged and no thread is started; rows marked
			// before the failure keep dainviare=1.
			e.printStackTrace();
		}
	}// inviaJSON
	
	/**
	 * Static, holding the activity only through a WeakReference, so a message still pending does
	 * not keep a closed activity alive.
	 */
	static class IncomingHandler extends Handler {

		WeakReference<TerapieActivity> act;

		IncomingHandler(TerapieActivity activity) {
			this.act =  new WeakReference<TerapieActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();

			TerapieActivity tAct = act.get();
			// l'attività chiusa e già raccolta non ha più lista da aggiornare
			if (tAct == null) return;

			// Only an "esito" equal to OK, ignoring case, clears the flags. Any other outcome, or
			// no "esito" at all, goes straight to finish().
			if (bundle.containsKey("esito")) {
				if (bundle.getString("esito").equalsIgnoreCase("OK")) {
					// deseleziono tutti gli elementi della listview
					for (int i=0;i<tAct.getListAdapter().getCount();i++) {
						// le ricette inviate non sono più da inviare
						if (tAct.getListView().isItemChecked(i)) {
							ContentValues values = new ContentValues();
							values.put("dainviare", 0);
							tAct.getContentResolver().update(Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI, Uri.encode("" + tAct.getListView().getItemIdAtPosition(i))), values, null, null);
						}
						tAct.getListView().setItemChecked(i, false);
					}
					Toast.makeText(tAct.getApplicationContext(), "Ricette inviate!", Toast.LENGTH_LONG).show();
				}
			}
			// The activity closes whatever the outcome of the send.
			tAct.finish();
	
		}
	}

	/**
	 * super.getView moves the shared cursor to the row's position, so getCursor() below reads that
	 * same row.
	 */
	private class TerapieAdapter extends SimpleCursorAdapter {
		public TerapieAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	        super(context, layout, c, from, to, 0);
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			
			TextView far = (TextView) row.findViewById(R.id.farmaco);
			
			Cursor cur = getCursor();
			
			// i farmaci cronici sono evidenziati in verde
			if (cur.getString(cur.getColumnIndex("cronico")).equalsIgnoreCase("S")) far.setTextColor(getResources().getColor(R.color.verde_scuro));
			else far.setTextAppearance(getApplicationContext(), R.style.list_item_wh);
			
			return row;
		}
	}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri;
		
        // ssnID is URI-encoded and appended, so the provider filters therapies by patient.
        baseUri = Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_FILTER_URI, Uri.encode(ssnID));

		// SQLite builds the second line of each row; with classe A, quantita 1 and ese null it
		// gives "Classe A - Quant. 1 - Esenz. nessuna".
		String[] projection = new String[]{"_id", "farmaco", "'Classe ' || classe || ' - Quant. ' || quantita || ' - Esenz. ' || ifnull(ese,'nessuna') as info", "cronico"};

		// Sorting by cronico descending puts "S" rows before "N" rows, then newest start date
		// first, then drug name.
		CursorLoader cursorLoader = new CursorLoader(this, baseUri, projection, null, null, "cronico desc,dtinizio desc,farmaco asc");
        return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
	
}
