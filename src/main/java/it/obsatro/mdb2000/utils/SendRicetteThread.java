/*
 * Posts a JSON object to a server URL and reports the outcome to a Handler as a Bundle whose
 * "esito" is "OK" or "KO". The Bundle also carries any fields the caller put in. The static invia
 * method does the work for this thread and for the other sender threads, each of which passes its
 * own Bundle.
 */
package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Invia le ricette in JSON al server e restituisce all'handler un messaggio
 * con "esito", "numR" e, per la singola ricetta, "idR".
 */
public class SendRicetteThread extends Thread {

	private Handler handler;
	private String url;
	private JSONObject jRoot;
	private Bundle b = new Bundle();

	public SendRicetteThread(Context c, Handler h, String url, JSONObject jRoot, int num) {
		handler = h;
		this.url = url;
		this.jRoot = jRoot;
		b.putInt("numR", num);
	}

	public SendRicetteThread(Context c, Handler h, String url, JSONObject jRoot, int num, long idRicetta) {
		this(c, h, url, jRoot, num);
		// The prescription id goes into the result as a string under "idR", next to "numR".
		b.putString("idR", "" + idRicetta);
	}

	@Override
	public void run() {
		invia(handler, url, jRoot, b);
	}

	// POST del JSON: esito "OK" solo se il server risponde 200 con esito OK, altrimenti "KO"
	static void invia(Handler handler, String url, JSONObject jRoot, Bundle b) {
		String esito = "KO";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(jRoot.toString(), HTTP.UTF_8);
			se.setContentType("application/json; charset=UTF-8");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			String risposta = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			// Both conditions must hold. A status other than 200, an "esito" other than OK, or a
			// body that is not JSON or has no "esito" all leave "KO"; a failed parse ends in the
			// catch.
			if (response.getStatusLine().getStatusCode() == 200
					&& new JSONObject(risposta).getString("esito").equalsIgnoreCase("OK"))
				esito = "OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message is sent even after a failure, so the handler gets an answer for every call.
		// The caller's Bundle is filled in place and attached to the message.
		Message msg = handler.obtainMessage();
		b.putString("esito", esito);
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
