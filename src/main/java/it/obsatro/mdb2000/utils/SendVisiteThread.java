package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Invia tutte le visite domiciliari in JSON al server e restituisce all'handler
 * un messaggio con "esito".
 */
public class SendVisiteThread extends Thread {

	private Handler handler;
	private String url;
	private JSONObject jRoot;

	public SendVisiteThread(Context c, Handler h, String url, JSONObject jRoot, int num) {
		handler = h;
		this.url = url;
		this.jRoot = jRoot;
	}

	@Override
	public void run() {
		SendRicetteThread.invia(handler, url, jRoot, new Bundle());
	}
}
