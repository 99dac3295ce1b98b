/*
 * Pushes locally pending medical records to remote endpoints each time the service is started,
 * then pulls certificate updates back. onStartCommand reads its settings from the "MyPreferences"
 * shared preferences. It walks the pending certificates, pending prescriptions and home visits,
 * builds a payload per record or batch, and starts a worker thread for each send. Replies reach
 * IncomingHandler on the starting thread, and a success clears the row's "dainviare" flag, so a
 * failed row is sent again on the next start. Patient details looked up per row are held in
 * instance fields that are reset at the top of each row.
 */
package it.obsatro.mdb2000.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import it.obsatro.mdb2000.R;
import it.obsatro.mdb2000.RicetteDaInviareActivity;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients get the running instance through MyBinder; started clients trigger one full
 * send-and-update pass per onStartCommand.
 */
public class UpdateService extends Service {
	private NotificationManager mNM;
	private String codiceMedico;
	private final IBinder mBinder = new MyBinder();
    /**
     * Recounted at the end of each onStartCommand; the notification is shown only when their sum
     * is above zero.
     */
    private int numCertificati = 0; 
    private int numRicette = 0;
    
    /**
     * The string resource id doubles as the notification id, so showNotification, the cancel in
     * onStartCommand and onDestroy all address the same notification.
     */
    private int NOTIFICATION = R.string.local_service_started;
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		String idCert;
        String ssnID = "";
		SharedPreferences appSettings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		
		String cReg = appSettings.getString("CodReg", "");
        String regione = appSettings.getString("descRegione","");
        
		String pswTS = appSettings.getString("pswTS", "");
		String cFisc = appSettings.getString("CodFisc", "");
		// Builds "fiscalCode:password" and Base64-encodes it in the user:password form that HTTP
		// Basic authentication uses; NO_WRAP keeps the result on one line. Only the certificate
		// web-service branch uses it.
		String auth = cFisc + ":" + pswTS;
		byte[] creds = auth.getBytes();
		auth = Base64.encodeToString(creds, Base64.NO_WRAP);
		
		// Kept in a field because the update thread started at the end of this method builds its
		// query string from it.
		codiceMedico = cReg; 
		
		try {
			ContentResolver myCR = getContentResolver();
			
			Uri certUri = MDB2000ContentProvider.CERTIFICATI_DAINVIARE_URI;
			Cursor mCursor = myCR.query(certUri, null, null, null, null);
			// una riga malformata (es. una data nulla) si salta e resta da inviare; le altre partono
			while (mCursor.moveToNext()) try {
				// Cleared per row so that a certificate whose patient is not found is not sent
				// with the previous row's name, address or fiscal code.
				cognNome = "";
				codFiscPaz = "";
				residCap = residComune = residIndirizzo = residProv = "";
				// The region name, compared ignoring case, picks the route: "Lombardia" posts JSON
				// to the practice server, and any other value, including an empty one, fills an
				// XML template for the certificate web service.
				if (regione.equalsIgnoreCase("Lombardia")) {
					JSONObject jObj = new JSONObject();
	
					idCert = Long.valueOf(mCursor.getLong(mCursor
							.getColumnIndex("_id")))
							.toString();
					ssnID = mCursor.getString(mCursor
							.getColumnIndex("ssn_id"));
	
					// Only the first patient row matching the ssn_ID is used; with no match, the
					// fields keep the empty values set above.
					Cursor curPaz = myCR.query(MDB2000ContentProvider.PAZIENTI_URI,
							null, "ssn_ID='" + ssnID
									+ "'", null, null);
					if (curPaz.moveToFirst()) {
	
						cognNome = curPaz.getString(curPaz
								.getColumnIndexOrThrow("cognome"))
								+ " "
								+ curPaz.getString(curPaz.getColumnIndexOrThrow("nome"));
						residCap = curPaz.getString(curPaz.getColumnIndexOrThrow("domicCap"));
						residComune = curPaz.getString(curPaz.getColumnIndexOrThrow("domicComune"));
						residIndirizzo = curPaz.getString(curPaz.getColumnIndexOrThrow("domicIndirizzo")) + " " +
						 curPaz.getString(curPaz.getColumnIndexOrThrow("domicCivico"));
						residProv = curPaz.getString(curPaz.getColumnIndexOrThrow("domicProv"));
						codFiscPaz = curPaz.getString(curPaz.getColumnIndexOrThrow("codfiscale"));
					}
	
					if (!curPaz.isClosed()) {
						curPaz.close();
					}
	
					// A JSONException is only printed, so a partly filled object is still handed
					// to the send thread.
					try {
						jObj.put("codMedico", cReg);
						jObj.put("idCell", mCursor.getLong(mCursor
								.getColumnIndex("_id")));
						jObj.put("ssnID", mCursor.getString(mCursor
								.getColumnIndex("ssn_id")));
						jObj.put("dataEmissione", mCursor.getString(mCursor
								.getColumnIndex("dtemissione")));
						jObj.put("dataInizio", mCursor.getString(mCursor
								.getColumnIndex("dtinizio")));
						jObj.put("dataFine", mCursor.getString(mCursor
								.getColumnIndex("dtfine")));
						jObj.put("motivazione", mCursor.getString(mCursor
								.getColumnIndex("motivazione")));
						jObj.put("tipoVisita", mCursor.getString(mCursor
								.getColumnIndex("tipo_visita")));
						jObj.put("tipoCertificato", mCursor.getString(mCursor
								.getColumnIndex("tipo_certificato")));
						jObj.put("capResidenza", mCursor.getString(mCursor
								.getColumnIndex("cap_residenza")));
						
						// The whole availability group is included or left out based on the
						// intercom column alone.
						if (mCursor.isNull(mCursor.getColumnIndex("reperib_citofono")) == false) {
							jObj.put("repCitofono", mCursor.getString(mCursor
									.getColumnIndex("reperib_citofono")));
							jObj.put("repIndirizzo", mCursor.getString(mCursor
									.getColumnIndex("reperib_indirizzo")));
							jObj.put("repComune", mCursor.getString(mCursor
									.getColumnIndex("reperib_comune")));
							jObj.put("repIstat", mCursor.getString(mCursor
									.getColumnIndex("reperib_istat")));
							jObj.put("repProv", mCursor.getString(mCursor
									.getColumnIndex("reperib_prov")));
							jObj.put("repCap", mCursor.getString(mCursor
									.getColumnIndex("reperib_cap")));
						}
						
						jObj.put("SMS", mCursor.getInt(mCursor
								.getColumnIndex("invia_sms")));
						jObj.put("cellulare", mCursor.getString(mCursor
								.getColumnIndex("cellulare")));
	
						jObj.put("cognome_nome", cognNome);
						jObj.put("cfpaz", codFiscPaz);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A new handler for each record, created on the thread running onStartCommand,
					// so the send thread's reply is handled there and clears only its own row.
					IncomingHandler handler = new IncomingHandler(this);
					SendCertificatoThread thr = new SendCertificatoThread(
							handler, appSettings.getString("server", "https://203.0.113.10") + "/mdbMobile/insCertificato.aspx", jObj,
							idCert);
					thr.start();
				} else {
					idCert = Long.valueOf(mCursor.getLong(mCursor.getColumnIndex("_id"))).toString();
					ssnID = mCursor.getString(mCursor.getColumnIndex("ssn_id"));
					Cursor curPaz = myCR.query(MDB2000ContentProvider.PAZIENTI_URI, null,
							"ssn_ID='" + ssnID + "'", null, null);
					if (curPaz.moveToNext()) {
						cognNome = curPaz.getString(curPaz.getColumnIndexOrThrow("cognome")) + " " + curPaz.getString(curPaz.getColumnIndexOrThrow("nome"));
						residCap = curPaz.getString(curPaz.getColumnIndexOrThrow("domicCap"));
						residComune = curPaz.getString(curPaz.getColumnIndexOrThrow("domicComune"));
						residIndirizzo = curPaz.getString(curPaz.getColumnIndexOrThrow("domicIndirizzo")) + " " +
						 curPaz.getString(curPaz.getColumnIndexOrThrow("domicCivico")) ;
						residProv = curPaz.getString(curPaz.getColumnIndexOrThrow("domicProv"));
						codFiscPaz = curPaz.getString(curPaz.getColumnIndexOrThrow("codfiscale"));
					}
					if (!curPaz.isClosed()) {
						curPaz.close();
					}
					// The PIN and the patient's fiscal code are encoded before insertion; the
					// other template values go in as stored.
					String PINcodeCifrato = CrittografiaTS.encode(this, appSettings.getString("PINcode", ""), "sanitelcf");
					String CodFiscCifrato = CrittografiaTS.encode(this, codFiscPaz, "sanitelcf");


					// Stays empty unless the row's invia_sms flag is exactly 1.
					String cellulare = "";

					XMLParser xp = new XMLParser(this);
					
					// the template with the availability address is used only when one was entered
					if (mCursor.isNull(mCursor.getColumnIndex("reperib_citofono"))) {
						xp.openXml(R.raw.invio_cert_ts_2015);
					} else {
						xp.openXml(R.raw.invio_cert_ts_rep_2015);
						xp.ins_dato("citofono", mCursor.getString(mCursor.getColumnIndexOrThrow("reperib_citofono")));
						xp.ins_dato("viaReperibilita", mCursor.getString(mCursor.getColumnIndexOrThrow("reperib_indirizzo")));
						xp.ins_dato("comuneReperibilita", mCursor.getString(mCursor.getColumnIndexOrThrow("reperib_comune")));
						xp.ins_dato("provinciaReperibilita", mCursor.getString(mCursor.getColumnIndexOrThrow("reperib_prov")));
						xp.ins_dato("capReperibilita", mCursor.getString(mCursor.getColumnIndexOrThrow("reperib_cap")));
					}
					
					// The values below fill the placeholders of whichever template was opened
					// above, so they apply to both variants.
					xp.ins_dato("pincode", PINcodeCifrato);
					xp.ins_dato("codiceRegione", appSettings.getString("codRegione", ""));
					xp.ins_dato("codiceASL", appSettings.getString("codASL", ""));
					xp.ins_dato("codFiscaleLav", CodFiscCifrato);

					xp.ins_dato("viaAbituale", residIndirizzo);
					// The CAP comes from the certificate row, while street, town and province come
					// from the patient's domicile columns.
					xp.ins_dato("capAbituale", mCursor.getString(mCursor.getColumnIndexOrThrow("cap_residenza")));
					xp.ins_dato("comuneAbituale", residComune);
					xp.ins_dato("provinciaAbituale", residProv);

					// Dates are stored as yyyyMMdd and converted here, e.g. "20150312" becomes
					// "2015-03-12".
					xp.ins_dato("dataRilascio", dataTS(mCursor.getString(
							mCursor.getColumnIndex("dtemissione"))));
					xp.ins_dato("dataInizio", dataTS(mCursor.getString(mCursor
							.getColumnIndex("dtinizio"))));
					xp.ins_dato("dataFine", dataTS(mCursor.getString(mCursor
							.getColumnIndex("dtfine"))));
					xp.ins_dato("tipoVisita", mCursor.getString(mCursor
							.getColumnIndex("tipo_visita")));
					xp.ins_dato("tipoCertificato", mCursor.getString(mCursor
							.getColumnIndex("tipo_certificato")));
					xp.ins_dato("motivazione", mCursor.getString(mCursor
							.getColumnIndex("motivazione")));

					if (mCursor.getInt(mCursor.getColumnIndex("invia_sms")) == 1) {
						cellulare = mCursor.getString(mCursor
								.getColumnIndex("cellulare"));
					}

					IncomingHandler handler = new IncomingHandler(this);
					SendCertificatoTSThread thr = new SendCertificatoTSThread(
							this, handler,
							appSettings.getString("server", "https://certservice.sanita.finanze.it") + "/CertServiceWeb/CertificatiMedici",
							auth, xp.contenutoXML, idCert, cellulare,
							dataITA(mCursor.getString(mCursor.getColumnIndex("dtfine"))));
					thr.start();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			mCursor.close();
		
		
		
			// Prescriptions are sent one request per row: each root holds codMedico and a
			// "ricette" array with a single element.
			Uri ricetteUri = MDB2000ContentProvider.TERAPIE_DAINVIARE_URI;
			Cursor mCursor2 = myCR.query(ricetteUri, null, null, null, null);
			
			while (mCursor2.moveToNext()) {
				
				cognNome = "";
				// esRedd is reset together with the patient fields so that a missing patient sends
				// 0.
				esRedd = 0;
				codFiscPaz = "";

				Cursor curPaz = myCR.query(
						MDB2000ContentProvider.PAZIENTI_URI,
						null,
						"ssn_ID='"
								+ mCursor2.getString(mCursor2.getColumnIndex("ssn_id"))
								+ "'", null, null);
				if (curPaz.moveToNext()) {
					cognNome = curPaz.getString(curPaz
							.getColumnIndexOrThrow("cognome"))
							+ " "
							+ curPaz.getString(curPaz
									.getColumnIndexOrThrow("nome"));
					codFiscPaz = curPaz.getString(curPaz
							.getColumnIndexOrThrow("codfiscale"));
					esRedd = curPaz.getInt(curPaz.getColumnIndexOrThrow("esReddito")); 
				}
				
				if (!curPaz.isClosed()) {
					curPaz.close();
				}
				
				JSONObject jRoot = new JSONObject();
				try {
					
					JSONArray jArr = new JSONArray();	
					
					JSONObject jObj = new JSONObject();
					
					jObj.put("ssnID", mCursor2.getString(mCursor2.getColumnIndex("ssn_id")));
					// idCell is sent as a string here, while the certificate JSON sends it as a
					// number.
					jObj.put("idCell", "" + mCursor2.getLong(mCursor2.getColumnIndex("_id")));
					jObj.put("esenzione", mCursor2.getString(mCursor2.getColumnIndex("ese")));
					jObj.put("codFarmaco", mCursor2.getString(mCursor2.getColumnIndex("codice")));
					jObj.put("farmaco", mCursor2.getString(mCursor2.getColumnIndex("farmaco")));
					jObj.put("quantita", mCursor2.getString(mCursor2.getColumnIndex("quantita")));
					jObj.put("classe", mCursor2.getString(mCursor2.getColumnIndex("classe")));
					jObj.put("notaCuf", mCursor2.getString(mCursor2.getColumnIndex("nota")));
					jObj.put("nonSostituibile", mCursor2.getString(mCursor2.getColumnIndex("nonsost")));
					jObj.put("esReddito", esRedd);
					jObj.put("cognome_nome", cognNome);
					jObj.put("cfpaz", codFiscPaz);
			
					jArr.put(jObj);
					
					
					jRoot.put("codMedico", cReg);
					jRoot.put("ricette", jArr);

					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				IncomingHandler handler = new IncomingHandler(this);
				// The row's _id goes to the thread alongside the payload so that the reply can
				// point back at the row whose flag must be cleared.
				SendRicetteThread thr = new SendRicetteThread(this, handler, appSettings.getString("server", "https://203.0.113.10") + "/mdbMobile/insRicette.aspx", jRoot, 1, mCursor2.getLong(mCursor2.getColumnIndex("_id")));
				thr.start();				
			}
			
			mCursor2.close();

			
			// Unlike the other two sections, visits are gathered into one shared array inside the
			// loop and sent only after it ends.
			Cursor curVisite = myCR.query(MDB2000ContentProvider.VISITEDOMIC_URI, new String[] { "visite_domiciliari.*" }, null, null, null);

			JSONObject jRoot = new JSONObject();
			JSONArray jArr = new JSONArray();			
			while (curVisite.moveToNext()) {

				cognNome = "";				
				codFiscPaz = "";

				Cursor curPaz = myCR.query(
						MDB2000ContentProvider.PAZIENTI_URI,
						null,
						"ssn_ID='"
								+ curVisite.getString(curVisite
										.getColumnIndex("ssn_id"))
								+ "'", null, null);
				if (curPaz.moveToNext()) {
					cognNome = curPaz.getString(curPaz
							.getColumnIndexOrThrow("cognome"))
							+ " "
							+ curPaz.getString(curPaz
									.getColumnIndexOrThrow("nome"));
					codFiscPaz = curPaz.getString(curPaz
							.getColumnIndexOrThrow("codfiscale"));
				}
				
				if (!curPaz.isClosed()) {
					curPaz.close();
				}

				try {
					JSONObject jObj = new JSONObject();
					jObj.put("ssnID", curVisite.getString(curVisite
							.getColumnIndex("ssn_id")));
					jObj.put("idCell", "" + curVisite.getLong(curVisite
							.getColumnIndex("_id")));
					jObj.put("tipoVisita", curVisite.getString(curVisite
							.getColumnIndex("tipo")));
					jObj.put("dataVisita", curVisite.getString(curVisite
							.getColumnIndex("dtvisita")));
					jObj.put("commento", curVisite.getString(curVisite
							.getColumnIndex("note")));
					jObj.put("cognome_nome", cognNome);
					jObj.put("cfpaz", codFiscPaz);
	
					jArr.put(jObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			// The root is filled even when there are no visits, but the send below is skipped in
			// that case.
			try {
				jRoot.put("codMedico", cReg);
				jRoot.put("visite", jArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// all home visits are sent together in a single request
			if (curVisite.moveToFirst()) {

				IncomingHandler handler = new IncomingHandler(this);
				// The cursor's row count is passed alongside the batch.
				SendVisiteThread thr = new SendVisiteThread(this, handler, appSettings.getString("server", "https://203.0.113.10") + "/mdbMobile/insVisite.aspx", jRoot, curVisite.getCount());
				thr.start();
			
			}

			curVisite.close();
			

			
			// The counts are reset, then read again by re-querying the pending URIs right after
			// the threads start, so rows whose send has not yet answered may still be counted.
			numRicette = 0;
			numCertificati = 0;
			mCursor = myCR.query(certUri, null, null, null, null);
			// On an empty cursor moveToFirst fails and the count stays 0.
			if (mCursor.moveToFirst()) {
				numCertificati = mCursor.getCount();
			}
			mCursor.close();

			mCursor2 = myCR.query(ricetteUri, null, null, null, null);
			if (mCursor2.moveToFirst()) {
				numRicette = mCursor2.getCount();
			}
			mCursor2.close();
			
			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// With, for example, 2 certificates and 0 prescriptions still pending, the sum is 2
			// and the notification is shown; with a sum of 0, any earlier notification is
			// cancelled.
			if ( (numCertificati+numRicette)>0 ) {								
				showNotification();
			} else {
				mNM.cancel(NOTIFICATION);
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Runs whether or not the send pass above threw, because it is outside that try block.
		new Thread() {
			public void run() {
				String urlPath = appSettings.getString("server", "https://203.0.113.10") + "/mdbMobile/updateCertificati.aspx?codMedico=" + codiceMedico;
				// The no-argument Handler below binds to the current thread's Looper and throws if
				// the thread has none, so one is prepared here.
				Looper.prepare();
	        	HttpClient client = new DefaultHttpClient();
		        // Ten-second connection timeout; the read timeout is left at the client default.
		        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		        HttpResponse response;

		        try {
		        	HttpGet get = new HttpGet(urlPath);
					response = client.execute(get);
					if(response!=null) {
						Handler handlerD = new Handler();
			        	
			        	// The whole response body is read into one string and parsed on a separate
			        	// ParsingThread, which receives this thread's handler.
			        	String arrayCertificati = EntityUtils.toString(response.getEntity());
			        	new ParsingThread(UpdateService.this, arrayCertificati, handlerD).start();	        	
					}
					
				} catch (Exception e) { 							
					e.printStackTrace();
				}
		        
		        // nessuno attende il messaggio di ParsingThread: il looper si chiude e il thread termina
		        Looper.myLooper().quit();
		        Looper.loop();
			}
		}.start();
                
        // If the process is killed, the system does not restart the service on its own; the next
        // explicit start runs a new pass.
        return START_NOT_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		// Fetched again here because mNM is set only late in onStartCommand, and is null if the
		// service was only bound or failed before that point.
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNM.cancel(NOTIFICATION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	/**
	 * Lets a component bound through onBind call the service's methods directly.
	 */
	public class MyBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}
	
    /**
     * Tapping the notification opens the list of prescriptions still to be sent.
     */
    private void showNotification() {
        CharSequence text = getText(R.string.local_service_started);

        Notification notification = new Notification(R.drawable.ic_stat_refresh, text,
                System.currentTimeMillis());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, RicetteDaInviareActivity.class), 0);

        notification.setLatestEventInfo(this, getText(R.string.app_name),
                       text, contentIntent);
       
        mNM.notify(NOTIFICATION, notification);
    }
    

    /**
     * Static, holding the service only through a WeakReference, so queued reply messages do not
     * keep a destroyed service reachable.
     */
    static class IncomingHandler extends Handler {
		WeakReference<UpdateService> serv;

		IncomingHandler(UpdateService s) {
			serv = new WeakReference<UpdateService>(s);
		}
	
		@Override
		public void handleMessage(Message msg) {
			
			
			Bundle bundle = msg.getData();
			
			// A certificate reply carries "esito" and "idC". Only "OK", ignoring case, clears the
			// flag on that row; any other outcome leaves it pending for the next start.
			if (bundle.containsKey("esito") && bundle.containsKey("idC")) {
				
				String idCert = bundle.getString("idC");
				
				if (bundle.getString("esito").equalsIgnoreCase("OK")) {
					UpdateService updServ = serv.get();
					Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, Uri.encode(idCert));
					ContentValues values = new ContentValues();
	    			values.put("dainviare", 0);
	    			updServ.getContentResolver().update(certUri, values, null, null);
	    			
				}
				
				
			}
			
			// A prescription reply is recognised by the "numR" key, while the row id is read from
			// "idR" and appended to the therapies URI.
			if (bundle.containsKey("esito") && bundle.containsKey("numR")) {
				String esito = bundle.getString("esito");
				String idRic = bundle.getString("idR");

				if (esito.equalsIgnoreCase("OK")) {
					UpdateService updServ = serv.get();
					Uri ricetteUri = Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI, Uri.encode(idRic));
					ContentValues values = new ContentValues();
				    values.put("dainviare", 0);
				    updServ.getContentResolver().update(ricetteUri, values, null, null);
				}
				
			}

		}
	

	}
    
    
    
    // yyyyMMdd -> yyyy-MM-dd
    private String dataTS(String dataSISS) {

    	// Expects at least eight characters in yyyyMMdd form; substring(6) takes everything after
    	// the month, so any extra characters stay in the day part.
    	String anno = dataSISS.substring(0,4);
		String mese = dataSISS.substring(4,6);
		String giorno = dataSISS.substring(6);
		
		return anno+"-"+mese+"-"+giorno; 
    }    
    
    // yyyyMMdd -> dd/MM
    private String dataITA(String dataSISS) {
    	
    	// The year is dropped, e.g. "20151231" gives "31/12".
    	String mese = dataSISS.substring(4,6);
    	String giorno = dataSISS.substring(6);
    	
    	return giorno+"/"+mese;    	
    }
    
    
    /**
     * Scratch state for the row being processed, written by the cursor loops in onStartCommand and
     * read when each payload is built.
     */
    String cognNome;
    String residCap, residComune, residIndirizzo, residProv;    
    String ssnID = "";
    String codFiscPaz ="";
    /**
     * Income exemption code read from the patient's esReddito column, sent as esReddito in each
     * prescription.
     */
    Integer esRedd = 0;

}
