/*
 * Shows the certificates of one patient, chosen by the ssnID extra, through a CursorLoader on the
 * content provider and a SimpleCursorAdapter that colours each row by its send and cancellation
 * state. A long press offers two actions, showing the PDF or cancelling the certificate, and the
 * "descRegione" preference picks the path for each. Cancellation either inserts a local
 * cancellation row and starts DownloadThread, or fills an XML template and starts
 * SendCertificatoTSThread. Both threads report to IncomingHandler, which writes the outcome to the
 * provider or shows it and may reload loader 0. The refresh item restarts UpdateService and
 * reloads the list after a fixed delay.
 */
package it.obsatro.mdb2000;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.CrittografiaTS;
import it.obsatro.mdb2000.utils.DownloadThread;
import it.obsatro.mdb2000.utils.SendCertificatoTSThread;
import it.obsatro.mdb2000.utils.UpdateService;
import it.obsatro.mdb2000.utils.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class CertificatiActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Matches the yyyyMMdd text kept in dtinizio and dtfine, which onCreateLoader slices with
	 * substr and onActivityResult writes back.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
	/**
	 * Request code that onActivityResult matches to handle a new end date for a certificate.
	 */
	final static public int MODIFY_DATA_FINE = 293138;
	/**
	 * Filled from the launching intent's extras in onCreate; ssnID keys the list query and
	 * cancellation rows, and all of them are passed on to CertificatoActivity.
	 */
	String ssnID, codFisc, idPaz, cap, nomePaziente;
	private CertificatiAdapter adapter;
	ProgressDialog pd;
	/**
	 * Stays null until onCreateOptionsMenu runs, and setRefreshActionItemState does nothing before
	 * then.
	 */
	Menu myMenu;
	MenuItem refreshItem;	
	/**
	 * Spinner view, inflated on first use and then reused for every refresh.
	 */
	private View mRefreshIndeterminateProgressView = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificati);
		// getExtras() is null for an intent with no extras, so the launching intent must carry
		// these keys.
		ssnID = this.getIntent().getExtras().getString("ssnID");
		codFisc = this.getIntent().getExtras().getString("codFisc");
		idPaz = this.getIntent().getExtras().getString("idPaz");
		nomePaziente = this.getIntent().getExtras().getString("cognNome");
		cap = this.getIntent().getExtras().getString("cap");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Certificati INPS emessi");

		getListView().setDividerHeight(2);
		registerForContextMenu(getListView());		
		
		// Starts the background update on every creation, before the loader queries local data.
		Intent intent = new Intent(CertificatiActivity.this, UpdateService.class);
		startService(intent);
		
		fillData();

		Button btnNuovoCert = (Button) findViewById(R.id.btnNuovoCert);
		btnNuovoCert.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intn = new Intent(getApplicationContext(),
						CertificatoActivity.class);
				intn.putExtra("idPaz", idPaz + "");
				intn.putExtra("cap", cap);
				intn.putExtra("cognNome", nomePaziente);
				intn.putExtra("ssnID", ssnID);
				intn.putExtra("codFisc", codFisc);
				startActivity(intn);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.certificati, menu);
	    myMenu = menu;
	    refreshItem = menu.findItem(R.id.menu_refresh);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_refresh:
			// The reload does not wait for the service to finish: it runs after a fixed 4000 ms,
			// then hides the spinner.
			setRefreshActionItemState(true);
			Intent intent = new Intent(CertificatiActivity.this, UpdateService.class);
			startService(intent);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	getLoaderManager().restartLoader(0, null, CertificatiActivity.this);
			    	setRefreshActionItemState(false);
			    }
			}, 4000);			
						
			break;
		case R.id.menu_help:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.support-site.example/help/Android/4.html"));
			startActivity(browserIntent);
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
	
	/**
	 * Swaps the refresh item's action view between the spinner and its normal icon.
	 */
	public void setRefreshActionItemState(boolean refreshing) {
	    if (myMenu == null) {
	      return;
	    }
	 
	    // This local variable hides the refreshItem field, so the item is looked up again in
	    // myMenu.
	    MenuItem refreshItem = myMenu.findItem(R.id.menu_refresh);
	    if (refreshItem != null) {
	      if (refreshing) {
	        if (mRefreshIndeterminateProgressView == null) {
	          LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
	        }
	 
	        refreshItem.setActionView(mRefreshIndeterminateProgressView);
	      } else {
	        refreshItem.setActionView(null);
	      }
	    }
	}	

	/**
	 * Item ids that onContextItemSelected switches on.
	 */
	private static final int MENU_SHOW = 0;
	private static final int MENU_ANNULLA = 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_SHOW, 0, "Mostra PDF");
		menu.add(0, MENU_ANNULLA, 0, "Annulla");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// The menu info is an AdapterContextMenuInfo only for menus opened from the list, and
			// returning false leaves other menus to their own handlers.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		// The adapter's item id is the row's _id, which becomes the path segment of the
		// single-certificate URI.
		long id = getListAdapter().getItemId(info.position);
		switch (item.getItemId()) {
		case MENU_SHOW:
			Uri certUriPDF = Uri.withAppendedPath(
        			MDB2000ContentProvider.CERTIFICATI_URI, 
                    Uri.encode(id + ""));
        	Cursor c = getContentResolver().query(certUriPDF, null, null, null, null);
			if (c != null) {
				// Outside "Lombardia", including when the preference is unset, the PDF is fetched
				// by protocol number through DownloadFilesTask; inside it, the stored pdf path is
				// opened on the configured server.
				SharedPreferences appSettings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				String regione = appSettings.getString("descRegione", "");
				if (!regione.equalsIgnoreCase("Lombardia")) {
					c.moveToFirst();
					String protoc = c.getString(c.getColumnIndexOrThrow("protocollo"));
					if (protoc != null)
						new DownloadFilesTask().execute(protoc,						
								null, null);					
				} else {
					c.moveToFirst();
					String filePDF = c.getString(c.getColumnIndexOrThrow("pdf"));
					// The name must hold ".pdf" or ".PDF" at index 2 or later: "a.pdf" gives index
					// 1 and is rejected, while "ab.pdf" gives 2 and is opened.
					if (filePDF != null && (filePDF.indexOf(".pdf")>1 || filePDF.indexOf(".PDF")>1)) {		
						final Intent intnPDF = new Intent(Intent.ACTION_VIEW, Uri.parse(appSettings.getString("server", "https://203.0.113.5") + "/mdbMobile/" + filePDF));
						startActivity(intnPDF);					
					}
				}
				c.close();

			} else
				Toast.makeText(getApplicationContext(), "PDF non disponibile", Toast.LENGTH_LONG).show();

			return true;
		case MENU_ANNULLA:
			Uri certUriAnnulla = Uri.withAppendedPath(
        			MDB2000ContentProvider.CERTIFICATI_URI, 
                    Uri.encode(id + ""));
        	Cursor cur = getContentResolver().query(certUriAnnulla, null, null, null, null);
			if (cur != null) {
				cur.moveToFirst();		
				String protocollo = cur.getString(cur.getColumnIndexOrThrow("protocollo"));			
				String protocolloAnnullamento = cur.getString(cur.getColumnIndexOrThrow("protocollo_annullamento"));
				cur.close();
				if (protocollo != null) {
					// && binds tighter than ||, so the request is refused if a non-empty
					// cancellation protocol already exists, or the protocol has one character or
					// none, or it reads "ERRORE"; for example "X" is refused.
					if (protocolloAnnullamento != null && !protocolloAnnullamento.isEmpty() || protocollo.length()<=1 || protocollo.equalsIgnoreCase("ERRORE")){
						Toast.makeText(getApplicationContext(), "certificato non protocollato, impossibile annullare.", Toast.LENGTH_LONG).show();
						return true;
					}
					SharedPreferences appSettings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
					String cReg = appSettings.getString("CodReg", "");
					// Here an unset descRegione defaults to "Lombardia", so cancellation takes the
					// first branch while the PDF action above takes the other.
					String regione = appSettings.getString("descRegione", "Lombardia");
					String pswTS = appSettings.getString("pswTS", "");
					String cFisc = appSettings.getString("CodFisc", "");	
					// Base64 of "CodFisc:pswTS" without line breaks, handed only to
					// SendCertificatoTSThread in the else branch.
					String auth = Base64.encodeToString((cFisc + ":" + pswTS).getBytes(), Base64.NO_WRAP);
					if (regione.equalsIgnoreCase("Lombardia")) {
						// The new row has type "A", which the loader's selection hides; its id,
						// read from the last segment of the returned URI, is sent as id, and the
						// cancelled certificate's id is sent as idPadre.
						ContentValues valori = new ContentValues();
						valori.put("ssn_id", ssnID);
						valori.put("protocollo", protocollo);
						valori.put("tipo_certificato", "A");
						valori.put("tipo_operazione", "ANNULLAMENTO");
						Uri certUri = getContentResolver().insert(MDB2000ContentProvider.CERTIFICATI_URI, valori);
						String idAnnullamento = certUri.getLastPathSegment();
						IncomingHandler handler = new IncomingHandler(CertificatiActivity.this);
						// The long row id is cast to int for the thread.
						DownloadThread dt = new DownloadThread(this, handler, 
								appSettings.getString("server", "https://203.0.113.5") + "/mdbMobile/annullaCertificato.aspx?codMedico=" + cReg + 
								"&protocollo=" + protocollo + "&id=" + idAnnullamento + "&idPadre=" + id + "&ssnid=" + ssnID, 
								(int) id);
						dt.start();	
					} else {
						// The PIN and the patient's fiscal code are encrypted with CrittografiaTS
						// before they go into the XML.
						String PINcodeCifrato = CrittografiaTS.encode(this, appSettings.getString("PINcode", ""), "sanitelcf");
						String CodFiscCifrato = CrittografiaTS.encode(this, codFisc, "sanitelcf");

						// Opens the raw template, sets each named field in turn, and passes the
						// finished text in contenutoXML as the request body.
						XMLParser xp = new XMLParser(this);
						xp.openXml(R.raw.annullo_sistema_ts_2015);
						xp.ins_dato("pincode", PINcodeCifrato);
						xp.ins_dato("codiceRegione", appSettings.getString("codRegione", ""));
						xp.ins_dato("codiceASL", appSettings.getString("codASL", ""));
						xp.ins_dato("codFiscaleLav", CodFiscCifrato);
						xp.ins_dato("protocollo", protocollo);
						
						IncomingHandler handler = new IncomingHandler(CertificatiActivity.this);
						SendCertificatoTSThread dt = new SendCertificatoTSThread(this, handler, 
								appSettings.getString("server", "https://certservice.sanita.finanze.it") + "/CertServiceWeb/CertificatiMedici",
								auth, xp.contenutoXML, id + "", 
								"", "");
						dt.start();	
					}
				}
				else
					Toast.makeText(getApplicationContext(), "certificato non protocollato, impossibile annullare.", Toast.LENGTH_LONG).show();
			
				}
			return true;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (MODIFY_DATA_FINE): {
			// The result must carry a Calendar under "date"; a missing "idCertif" becomes 0 and
			// the update then targets row 0.
			if (resultCode != RESULT_CANCELED) {
				Calendar dtFine = (Calendar) data.getExtras().get("date");
				Long idCertif = data.getLongExtra("idCertif", 0);
				ContentValues values = new ContentValues();
				values.put("dtfine", sdf.format(dtFine.getTime()));
				Uri certUri = Uri.withAppendedPath(
				        MDB2000ContentProvider.CERTIFICATI_URI, 
				        Uri.encode("" + idCertif));
				getContentResolver().update(certUri, values, null, null);
				// Reloads so the list shows the new end date.
				getLoaderManager().restartLoader(0, null, CertificatiActivity.this);
			}
			break;
		}
		default:
			break;
		}
	}

	private void fillData() {
		// Fields from the database (projection)
		// Must include the _id column for the adapter to work
		String[] from = new String[] { "dt", "txt", "protocollo_annullamento" };
		// Fields on the UI to which we map
		int[] to = new int[] { android.R.id.text1, android.R.id.text2, R.id.txtAnnullo };

		// The adapter starts with no cursor and gets one in onLoadFinished; onCreateLoader reads
		// ssnID, which onCreate has already set.
		getLoaderManager().initLoader(0, null, this);
		adapter = new CertificatiAdapter(this,
				R.layout.listitem_certificato, null, from,
				to);
		setListAdapter(adapter);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		Uri baseUri = Uri.withAppendedPath(
		        MDB2000ContentProvider.CERTIFICATI_FILTER_URI, 
		        Uri.encode(ssnID));

		// substr picks characters 7-8, 5-6 and 1-4, so the text "12345678" shows as "78/56/1234";
		// ifnull turns a missing protocol into an empty string so txt is not null.
		String[] projection = {"_id", "substr(dtinizio,7,2) ||'/'|| substr(dtinizio,5,2) ||'/'|| substr(dtinizio,1,4) || ' - ' || substr(dtfine,7,2) ||'/'|| substr(dtfine,5,2) ||'/'|| substr(dtfine,1,4)  as dt",
				"motivazione || ' ' || ifnull(protocollo,'') as txt", "dainviare", "protocollo", "protocollo_annullamento"};
		
		// Cancellation rows (type 'A') are left out, and sorting the yyyyMMdd text in descending
		// order lists the latest start date first.
		return new CursorLoader(this, baseUri, projection,
				"tipo_certificato <> 'A'", null, "dtinizio DESC");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open; the loader closes the cursors it owns.
		adapter.swapCursor(data);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * urls[0] is the certificate's protocol number; mLock and mCookie let both HTTP clients in one
	 * task share cookies.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Void, String> {
		private Object mLock = new Object();
		private CookieStore mCookie = null;

		@Override
		protected String doInBackground(String... urls) {			
			File file = null;
			try {
				HttpClient httpClient = getHttpClient();
				int timeoutConnection = 12000;
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
				
				HttpPost httppost = new HttpPost(
						getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://serviziweb2.inps.it") + "/AttestatiCittadinoWeb/attivaMain?cmd=immessoCertificato");

				HttpPost httppost2 = new HttpPost(
						getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://serviziweb2.inps.it") + "/AttestatiCittadinoWeb/attivaMain?cmd=stampaCertificato");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("codicefisc", codFisc));
				nameValuePairs.add(new BasicNameValuePair("numerocert", urls[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// The second request runs with the cookies of the first, because getHttpClient
				// gives the second client the cookie store saved from the first one.
				HttpResponse response = httpClient.execute(httppost);
				if (response != null) {
					HttpClient httpClient2 = getHttpClient();
					httppost2.setEntity(new UrlEncodedFormEntity(
							nameValuePairs));
					response = httpClient2.execute(httppost2);
					String root = getExternalFilesDir(null)
							.toString();
					File myDir = new File(root + "/saved_pdf");
					myDir.mkdirs();
					// A fixed name, so each download replaces the PDF saved before it.
					String fname = "certif.pdf";
					file = new File(myDir, fname);
					if (file.exists())
						file.delete();
					FileOutputStream fos = new FileOutputStream(file);
					HttpEntity entity = response.getEntity();
					entity.writeTo(fos);
					entity.consumeContent();
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// file scritto a metà o vecchio: non va aperto
				file = null;
			}
			// an empty path tells onPostExecute that no file was saved
			return file != null ? file.getPath() : "";
		}

		protected void onProgressUpdate(Void... values) {
		}

		protected void onPostExecute(String result) {
			// When the result is empty no file was saved, and nothing is shown.
			if (result.length() > 0) {
				File fPath = new File(result);
				Uri path = Uri.fromFile(fPath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					// With no app able to open application/pdf, startActivity throws
					// ActivityNotFoundException, and a toast is shown instead.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(CertificatiActivity.this,
							"Nessun lettore di file PDF installato.",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		/**
		 * The first call keeps the new client's cookie store and later calls install that same
		 * store; the lock guards the check and the assignment.
		 */
		private HttpClient getHttpClient() {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			synchronized (mLock) {
				if (mCookie == null) {
					mCookie = httpClient.getCookieStore();
				} else {
					httpClient.setCookieStore(mCookie);
				}
				return httpClient;
			}
		}
	}	
	
	static class IncomingHandler extends Handler {
		WeakReference<CertificatiActivity> act;
		Context ctx;
		IncomingHandler(CertificatiActivity activity) { 
			act = new WeakReference<CertificatiActivity>(activity); // we make the link between the handler and the calling activity weak
			ctx = activity.getApplicationContext(); // per avvisi e database anche ad attività chiusa
		}

		@Override
		public void handleMessage(Message message) {
			CertificatiActivity tAct = act.get();
			String oggetto = "";
			Bundle bundle = message.getData();
			if (message.obj != null)
				oggetto = message.obj.toString();
			// A message with what 5 and obj "1" clears dainviare on the row whose id is in arg1;
			// this branch does not reload the list.
			if (message.what == 5 && oggetto.equalsIgnoreCase("1")) {

				Toast.makeText(ctx, "Richiesta di annullamento inviata.",
						Toast.LENGTH_LONG).show();
				ContentValues values = new ContentValues();
				values.put("dainviare", 0);

				Uri certUri = Uri.withAppendedPath(
				        MDB2000ContentProvider.CERTIFICATI_URI, 
				        Uri.encode("" + message.arg1));
				ctx.getContentResolver().update(certUri, values, null,
						null);
			} else
				if (bundle.containsKey("rispostaTS")) {
				String err = bundle.getString("descrErrore") + "";
				// An empty descrErrore means the cancellation was accepted.
				if (err.isEmpty())
					Toast.makeText(ctx, "Certificato annullato!",
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(
							ctx,
							"ERRORE: " + err,
							Toast.LENGTH_LONG).show();
					// This line is outside the if/else, so it runs for both outcomes, and it is
					// skipped once the activity has been collected.
					if (tAct != null) tAct.getLoaderManager().restartLoader(0, null,tAct);
				} else
					Toast.makeText(ctx,"ERRORE, prego riprovare.", Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Adds state colours and a cancellation label on top of the plain column binding.
	 */
	private class CertificatiAdapter extends SimpleCursorAdapter {

		public CertificatiAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to,0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView moves the cursor to this position, so getCursor() below reads this
			// row.
			View row = super.getView(position, convertView, parent);
			TextView date = (TextView) row.findViewById(android.R.id.text1);
			TextView annullo = (TextView) row.findViewById(R.id.txtAnnullo);
			Cursor cur = this.getCursor();
			if (cur.getInt(cur.getColumnIndex("dainviare")) == 1) {
				date.setTextColor(getResources()
						.getColor(R.color.transparent_blue));
			}
			if (!cur.isNull(cur.getColumnIndex("protocollo")) 
					&& !cur.getString(cur.getColumnIndex("protocollo")).isEmpty()){
				// The checks run in order and each one can override the colour before it: a row
				// that is to be sent, has a protocol, and has a cancellation protocol ends up dark
				// red.
				date.setTextColor(getResources()
						.getColor(R.color.verde_scuro));
			}				
			if (!cur.isNull(cur.getColumnIndex("protocollo_annullamento")) 
					&& !cur.getString(cur.getColumnIndex("protocollo_annullamento")).isEmpty()){
				date.setTextColor(getResources()
						.getColor(R.color.rosso_scuro));
			}		
			if (!cur.isNull(cur.getColumnIndex("protocollo_annullamento")) 
					&& !cur.getString(cur.getColumnIndex("protocollo_annullamento")).isEmpty()){
				// super.getView has already put protocollo_annullamento in this view, so the text
				// becomes "annullato " followed by that protocol.
				annullo.setText("annullato " + annullo.getText().toString());
			}			
				
			return row;
		}
	}
}
