/*
 * Downloads the prescription outcomes for the doctor code saved in shared preferences and shows
 * them as a coloured list. onCreate opens a progress dialog and starts a DownloadThread on a URL
 * built from the saved server address and that code, passing it an IncomingHandler. The handler
 * hands the response text to jsonprocessing, which fills mylist and installs a SpecialAdapter, and
 * then it dismisses the dialog. The pd field is shared by onCreate and the handler, so the dialog
 * is created before the thread starts.
 */
package it.obsatro.mdb2000;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.obsatro.mdb2000.utils.DownloadThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsitiRicetteActivity extends ListActivity {

	private ProgressDialog pd;
	/**
	 * One map per prescription, keyed by the adapter's from names. jsonprocessing only appends, so
	 * a second call would add rows after the first set.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String,String>>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pazienti);

		SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String cReg = pref.getString("CodReg", "");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		getActionBar().setTitle("Esiti ricette");
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("Nessuna ricetta emessa");
		
		// The last argument makes the dialog cancelable, so the user can close it while the
		// download continues.
		pd = ProgressDialog.show(this, "Ricette emesse", "Aggiornamento esiti in corso...", true, true);

		IncomingHandler handler = new IncomingHandler(this);
		DownloadThread t = new DownloadThread(this, handler,pref.getString("server", "https://203.0.113.5") + "/mdbMobile/getEsitiRicette.aspx?codMedico="+cReg , 0);
		t.start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Turns each element of the ricette array into a display row. A JSONException shows a toast
	 * but keeps the rows already added. The adapter is still installed, so the list shows either
	 * the partial rows or the empty text.
	 */
	public void jsonprocessing(String jsonString) {

		try {
			JSONObject jObject=new JSONObject(jsonString);
			JSONArray jArr=jObject.getJSONArray("ricette");

			for(int i=0;i<jArr.length();i++){

				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject json=jArr.getJSONObject(i);
				// replace removes every occurrence of the text null, so a JSON null gives an empty
				// name and ssn_id is shown instead.
				String paziente = json.getString("cognome_nome").replace("null", "");
				if (paziente.isEmpty()) paziente = json.getString("ssn_id");
				
				String giornoMese = json.getString("dataemissione");
				// Takes the characters from index 6 onward, then a slash, then indices 4–5. For an
				// eight-character value abcdefgh this gives gh/ef. The value needs at least six
				// characters.
				giornoMese = giornoMese.substring(6)+ "/"+giornoMese.substring(4, 6);
				String err = json.getString("errore").replace("null", "");
				
				map.put("id",  String.valueOf(i));
				map.put("paziente", paziente);
				map.put("farmaco", json.getString("farmaco")+" ("+json.getInt("quantita")+")");
				map.put("esenzione", json.getString("esenzione").replace("nessuna", ""));
				// Upper-casing and then removing KO turns an outcome of ko into an empty string
				// and ok into OK, which SpecialAdapter tests to pick the colour.
				map.put("ok", json.getString("esito").toUpperCase(Locale.ITALIAN).replace("KO", ""));
				map.put("giornoMese", giornoMese);
				map.put("errore", err);
				
				mylist.add(map);
			}

		} catch (JSONException e) {
			Toast.makeText(this, "Esiti non disponibili, prego riprovare.", Toast.LENGTH_LONG).show();
		}
		ListAdapter adapter = new SpecialAdapter(this, mylist,
				R.layout.listitem_esito_ricetta, new String[] { "paziente", 
				"farmaco", "esenzione", "ok", "errore", "giornoMese" }, 
				new int[] { R.id.item_title, R.id.txtPrescrizione, R.id.txtEsenzione, R.id.txtOK, R.id.txtErrore, R.id.item_date});
		setListAdapter(adapter);

	}

	/**
	 * Static, and holding the activity only weakly, so a pending message does not keep a closed
	 * screen alive.
	 */
	static class IncomingHandler extends Handler
	{
		WeakReference<EsitiRicetteActivity> act;

		IncomingHandler(EsitiRicetteActivity activity) {
			act = new WeakReference<EsitiRicetteActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Object obj = msg.obj;
			switch (msg.what)
			{
			case 1:
				EsitiRicetteActivity mAct = act.get();
				// schermata lasciata prima della fine dello scaricamento
				if (mAct == null) break;
				String result = (String) obj;
				// arg1 -1 only closes the dialog. With 0, obj carries the response, which is
				// parsed before the dialog closes. Other values do nothing.
				switch (msg.arg1) {
				case -1:
					mAct.pd.dismiss();
					break;
				case 0:
					mAct.jsonprocessing(result);
					mAct.pd.dismiss();
					break;
				default:
					break;
				}
			default:
				break;
			}
		}
	}

	public class SpecialAdapter extends SimpleAdapter {
		public SpecialAdapter(Context context,List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView must run first, because it fills the text views that the tests below
			// read back.
			View view = super.getView(position, convertView, parent);
			TextView farmaco = (TextView) view.findViewById(R.id.txtPrescrizione);
			TextView data = (TextView) view.findViewById(R.id.item_date);
			TextView paziente = (TextView) view.findViewById(R.id.item_title);
			TextView esito= (TextView) view.findViewById(R.id.txtOK);
			TextView errore = (TextView) view.findViewById(R.id.txtErrore);
			
			// Row views are recycled, so each branch sets colours and visibility explicitly. OK
			// rows turn dark green with the status and error hidden. Rows with an error message
			// turn dark red with the error shown. All others turn blue with both hidden.
			if (esito.getText().toString().equalsIgnoreCase("OK")){
				paziente.setTextColor(getResources().getColor(R.color.verde_scuro));
				data.setTextColor(getResources().getColor(R.color.verde_scuro));
				farmaco.setTextColor(getResources().getColor(R.color.verde_scuro));
				esito.setVisibility(View.GONE);
				errore.setVisibility(View.GONE);
			} else {
				if (!errore.getText().toString().isEmpty()){
					paziente.setTextColor(getResources().getColor(R.color.rosso_scuro));
					data.setTextColor(getResources().getColor(R.color.rosso_scuro));
					farmaco.setTextColor(getResources().getColor(R.color.rosso_scuro));
					errore.setVisibility(View.VISIBLE);
				} else {
					paziente.setTextColor(getResources().getColor(R.color.transparent_blue));
					data.setTextColor(getResources().getColor(R.color.transparent_blue));
					farmaco.setTextColor(getResources().getColor(R.color.transparent_blue));
					esito.setVisibility(View.GONE);
					errore.setVisibility(View.GONE);
				}
			}
			
			return view;
		}
	}

}
