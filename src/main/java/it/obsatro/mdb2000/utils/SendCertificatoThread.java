package it.obsatro.mdb2000.utils;

import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Invia il certificato (Lombardia) in JSON al server e restituisce all'handler
 * un messaggio con "esito" e "idC".
 */
public class SendCertificatoThread extends Thread {

	private Handler handler;
	private String url;
	private JSONObject jObj;
	private Bundle b = new Bundle();

	public SendCertificatoThread(Handler h, String url, JSONObject jObj, String idCertificato) {
		handler = h;
		this.url = url;
		this.jObj = jObj;
		b.putString("idC", idCertificato);
	}

	@Override
	public void run() {
		SendRicetteThread.invia(handler, url, jObj, b);
	}
}
