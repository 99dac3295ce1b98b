/*
 * Collects every row of the home-visit table into one JSON document, adding to each the matching
 * patient's name and fiscal code. If Wi-Fi or mobile data is active, it then POSTs that document
 * to the URL given at construction and hands the response text to the caller's Handler. The fields
 * jRoot and jArr build up across the loop in run. The field inputStream is shared with cancel,
 * which may be called from another thread.
 */
package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background worker that walks the home-visit rows, checks connectivity, posts them as JSON to the
 * configured URL, reads the response and reports back through exactly one Message to the handler.
 */
public class UploadVisiteThread extends Thread
{
	// Variables
	Handler handler;
	Context mContext;
	URL url;
	URLConnection urlConnection;
	JSONObject jRoot = new JSONObject();
	JSONArray jArr = new JSONArray();
	/**
	 * Volatile so that cancel, called from another thread, sees the stream that run assigned.
	 */
	volatile InputStream inputStream = null;
	boolean wifiConnected = false;
	boolean mobileConnected = false;
	String ssnID = "";
	String cognNome;
	String residIndirizzo;
	String residComune;
	String residProv;
	String residCap;
	String codFiscPaz = "";
	
	/**
    * Thread costruttore.<br><br>
    * 
    * Viene passato un <code>Handler</code> per l'invio di messaggi al thread chiamante.<br>
    * Viene anche passato un context per l'accesso alle preferenze.
    */
	public UploadVisiteThread(Context context, Handler h, String INDIRIZZO)
	{
		handler = h;
		mContext = context;
		
		try
		{
			url = new URL(INDIRIZZO);
		}
		catch (MalformedURLException ex)
		{
			ex.printStackTrace();
		}
		
	}

	@Override
	public void run()
	{
		Message message = new Message();
		
		String cReg = this.mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("CodReg","");
		
		Cursor curVisite = mContext.getContentResolver().query(MDB2000ContentProvider.VISITEDOMIC_URI,new String[] { "visite_domiciliari.*" },null,null,null);

		
		while (curVisite.moveToNext()) {
			
			// Reset for each visit so that a visit whose patient is not found sends empty strings
			// instead of the previous patient's data.
			cognNome = "";
			codFiscPaz = "";
			
			Cursor cursorPaz  = mContext.getContentResolver().query(MDB2000ContentProvider.PAZIENTI_URI,null,"ssn_ID=?",new String[] { curVisite.getString(curVisite.getColumnIndex("ssn_id")) },null);
			// Only the first patient row matching ssn_ID is used; cognNome becomes surname, a
			// space, then first name.
			if (cursorPaz.moveToNext()) {
				cognNome = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("cognome"))+" "+cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("nome"));		
				codFiscPaz = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("codfiscale"));
			}
			if (!cursorPaz.isClosed())
				cursorPaz.close();
		
			// jRoot e jArr sono i campi: le visite si sommano in un solo invio
			try {
				
				JSONObject jObj = new JSONObject();
				
				jObj.put("ssnID",curVisite.getString(curVisite.getColumnIndex("ssn_id")));
				jObj.put("idCell",""+curVisite.getLong(curVisite.getColumnIndex("_id")));
				jObj.put("tipoVisita", curVisite.getString(curVisite.getColumnIndex("tipo")));
				jObj.put("dataVisita",curVisite.getString(curVisite.getColumnIndex("dtvisita")));				
				jObj.put("commento",curVisite.getString(curVisite.getColumnIndex("note")));
				jObj.put("cognome_nome",cognNome);
				jObj.put("cfpaz",codFiscPaz);

				jArr.put(jObj);
				
				
				// Rewritten on each pass with the same values; with no visit rows neither key is
				// set and the body posted is {}.
				jRoot.put("codMedico",cReg);
				
				jRoot.put("visite", jArr);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		
		}
		curVisite.close();
		
		// Connectivity is checked only after the payload is built, so the table is read even when
		// offline.
		updateConnectedFlags();
		
		// Without an active connection the message carries what=1 and arg1=-1, with an empty
		// string as obj.
		if (!wifiConnected && !mobileConnected) {
			message.what=1;
			message.obj= "";
			message.arg1 = -1;
		}
		else
		{
			Log.i("LVUpdate/DOWNLOAD Thread"," *** Avvio della procedura di upload ***  ");
			
			byte[] buffer = new byte[1024];
			int current;
			String read=""; 
			ByteArrayOutputStream letti = new ByteArrayOutputStream();
			
			try
			{
				urlConnection = url.openConnection();
				// Enabling output makes an HTTP connection send a POST; the body is encoded as
				// UTF-8 to match the declared charset.
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream os = urlConnection.getOutputStream();
				os.write(jRoot.toString().getBytes("UTF-8"));
				os.close();
				// Reading the response completes the request; over HTTP an error status surfaces
				// as an IOException here, which the catch below turns into arg1=-1.
				inputStream = urlConnection.getInputStream();
				
				// Copies the response in chunks of up to 1024 bytes until read returns -1 at end
				// of stream.
				while(true)
				{
					
					if((current = inputStream.read(buffer))==-1)
						break;
					
					letti.write(buffer,0,current);
				}
				read = letti.toString(); // decodificato intero: un carattere multibyte non si spezza
				
				inputStream.close();
				
			}	
			catch (IOException e)
			{
				// errore di rete o del server: arg1=-1, senza la risposta parziale
				try { if (inputStream != null) inputStream.close(); } catch (IOException e2) {}
				message.what=1;
				message.arg1 = -1;
				handler.sendMessage(message);
				return;
			}
			
			try
			{	
				// what is 1 in every outcome, so callers tell results apart by arg1: 0 here, with
				// the response text in obj, and -1 on failure.
				message.what=1;
				message.obj= read;
				message.arg1 = 0;
			}
			catch(Exception e)
			{
				message.arg1 = -1;
			}
			
		}
		
		handler.sendMessage(message);
	}
	
	/**
	 * Closing the stream can make a read blocked in run fail with IOException, which then reports
	 * arg1=-1; before the response stream exists, only interrupt is called.
	 */
	public void cancel()
	{
		try
		{
			if (inputStream != null)
				inputStream.close();
			interrupt();
		}
		catch (IOException e) {}
	}
	
	/**
	 * Sets at most one flag, from the type of the active network; any other type, or no connected
	 * network, leaves both false, and run treats that as offline.
	 */
	private void updateConnectedFlags()
	{
	    ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
	    if (activeInfo != null && activeInfo.isConnected())
	    {
	        wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
	        mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	    }
	    else
	    {
	        wifiConnected = false;
	        mobileConnected = false;
		}
	}

}
