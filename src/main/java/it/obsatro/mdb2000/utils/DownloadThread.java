package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL as a string and reports the result to the handler, with arg1 set to the caller's
 * ID.
 */
public class DownloadThread extends Thread {
	
	volatile InputStream inputStream = null;
	URL url;
	URLConnection urlConnection;
	Handler handler;
	int ID; // identificativo x capire di quale controllo si tratta tra quelli che invocano la procedura
	
	boolean wifiConnected = false;
    boolean mobileConnected = false;
    
    Context mContext;

	public DownloadThread(Context c, Handler handler, String indirizzo, int ID) {
		this.handler = handler;
		mContext = c;
		this.ID = ID;
		
		try {
			url = new URL(indirizzo);
		} catch (MalformedURLException ex) {
	             ex.printStackTrace();

		}		

	}

	public void run() {
		Message message = new Message();
		
		updateConnectedFlags();
	      	 // When there is no wifi or mobile connection, the handler receives what=1 with arg1=-1
	      	 // and an empty body.
	      	 if (!wifiConnected && !mobileConnected) {
			    message.what = 1;
		        message.obj = "";
		        message.arg1 = -1; // negativo: nessuna connessione
		      }

		else {
		 Log.i("LVUpdate/DOWNLOAD Thread", " *** Avvio della procedura di download ***  ");

		byte[] buffer = new byte[1024];

		String temp = "";
		ByteArrayOutputStream letti = new ByteArrayOutputStream();
		int current;
	
		try {
			// If the URL was malformed, url is null here; the resulting NullPointerException is
			// not an IOException, so this catch does not handle it.
			urlConnection = url.openConnection();
			
			inputStream = urlConnection.getInputStream();

			while (true) {
				// fanno tutti parte di uno stesso flusso dal quale prendo porzioni
				// variabili di caratteri e memorizzo la quantità di caratteri letti
				current = inputStream.read(buffer);
				if (current == -1) {
					// finito, devo completare la verifica
					inputStream.close();
					break;
				}
				// raccolgo i byte e li decodifico alla fine, così un carattere multibyte diviso tra
				// due letture resta intero.
				letti.write(buffer, 0, current);
			}
			temp = letti.toString();
			
		} catch (IOException e) {
			// errore di rete o HTTP: il chiamante riceve arg1=-1, non un corpo vuoto o parziale
			try { if (inputStream != null) inputStream.close(); } catch (IOException e2) {}
			message.what = 1;
			message.arg1 = -1;
			handler.sendMessage(message);
			return;
		}

		try {
			message.what = 1;
			message.arg1 = ID; // questo è uguale a quello che viene passato in input e sarve x capire chi ha richiesto l'aggiornamento
			// This check finds "annullaC" only at an index of 2 or more, not at the very start of
			// the URL.
			if (url.toString().indexOf("annullaC")>1) // questo termine deve stare nell'indirizzo
				message.what = 5; // identifica il messaggio di ritorno dopo un annullamento fatto in background
			message.obj = temp;
		} catch (Exception e) {
			message.arg1 = -1;
		}
	    }	
		
		
		handler.sendMessage(message);
	}
	
	/**
	 * Before the stream is open there is nothing to close, and the thread is only interrupted.
	 */
	public void cancel() { // usato dal activityhandler per interrompere il thread
		try {
			if (inputStream != null)
				inputStream.close();
			interrupt();
		} catch (IOException e) {
		}
	}
	
	

    /**
     * Controllo se siamo connessi o sto usando una connessione mobile o wifi 
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr = 
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
       
    }

}
