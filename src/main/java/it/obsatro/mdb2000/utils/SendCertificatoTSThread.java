/*
 * Sends one SOAP certificate request to a remote service on its own thread and reports the outcome
 * to a Handler. run() gets a client from getThreadSafeHttpClient, posts the XML with Basic
 * authorization and a SOAPAction chosen from the request type, then pulls receipt fields out of
 * the reply with a pull parser. Depending on which fields came back, it marks the certificate row
 * as processed through the content provider. After a new certificate protocol arrives and the
 * phone number is not empty, it starts DoPostRequestAsync to text the patient. notifyMessage
 * carries the parsed instance fields back to the caller.
 */
package it.obsatro.mdb2000.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.obsatro.mdb2000.R;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SendCertificatoTSThread extends Thread {

	private String url;
	private String authString;
	private String certificato;
	private String idC;
	private Handler handler;
	private Context mContext;
	/**
	 * These result fields start empty, so the isEmpty checks and notifyMessage still work when the
	 * reply lacks a tag or the send fails before parsing.
	 */
	private String protocolloTS="";
	private String rispostaTS="";
	private String descrErrore="";
	private String codErrore="";
	private String cell;
	private String dtFine;

	/**
	 * authString is put after "Basic " unchanged. cell may be empty to skip the SMS, but it must
	 * not be null, because isEmpty is called on it once a protocol arrives.
	 */
	public SendCertificatoTSThread(Context c, Handler h , String url, String authString, 
			String certificato, String id, String cell, String dtFine) {
		handler=h;
		this.certificato=certificato;
		this.idC=id;
		this.url=url;
		this.authString=authString;
		this.cell=cell;
		this.dtFine=dtFine;
		this.mContext=c;
	}
	
	@Override
	public void run() {
		// Gives this worker thread a Looper, which the quit and loop calls at the end of run rely
		// on.
		Looper.prepare();

		HttpClient mHttpClient = getThreadSafeHttpClient();
		// 10000 ms (10 s) limits only opening the connection, not waiting for the reply.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(),	timeoutConnection);
		HttpResponse response;

		try {
			HttpPost httppost = new HttpPost(url);
				httppost.setHeader("Authorization", "Basic "	+ authString);
			
	        // Checking for > 1 needs the element name at index 2 or later, so a match at 0 or 1,
	        // or no match (-1), sets no SOAPAction; if several names match, the last check wins.
	        if(certificato.indexOf("invioMalattiaRequest") >1){
	        	httppost.setHeader("SOAPAction", "http://ws.cert.sanita.finanze.it/InviaMalattia");
	        }
	        if(certificato.indexOf("annullamentoMalattiaRequest") >1){
	        	httppost.setHeader("SOAPAction", "http://ws.cert.sanita.finanze.it/AnnullaMalattia");
	        }
	        if(certificato.indexOf("rettificaMalattiaRequest") >1){
	        	httppost.setHeader("SOAPAction", "http://ws.cert.sanita.finanze.it/RettificaMalattia");
	        }
			
			StringEntity se = new StringEntity(certificato);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"text/xml"));
			httppost.setEntity(se);
			// execute does not throw on an error status, so a SOAP fault body is read and parsed
			// like a normal reply.
			if((response = mHttpClient.execute(httppost)) != null){
				rispostaTS=EntityUtils.toString(response.getEntity());
				
				String esito="";
				String protocolloAnnullamentoTS="";
				String dataRicezione="";
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// With namespaces on, getName returns the local name, so a prefixed element such
				// as ns2:idCertificato still matches "idCertificato".
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(rispostaTS));
				int eventType = xpp.getEventType();
				// nextText consumes an element's text and its end tag, so the loop then continues
				// after that element.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						String nomeTag=xpp.getName();
						// Only these two tags set esito; a reply with neither leaves it "".
						if(nomeTag.equalsIgnoreCase("ricevutaOkInvioMalattia")){
							esito="OK";
						}else if(nomeTag.equalsIgnoreCase("ricevutaNonOk")){
							esito="KO";
						}else if(nomeTag.equalsIgnoreCase("idCertificato")){
							protocolloTS=xpp.nextText();
						}else if(nomeTag.equalsIgnoreCase("idAnnullamento")){
							protocolloAnnullamentoTS=xpp.nextText();
						}else if(nomeTag.equalsIgnoreCase("dataRicezione")){
							dataRicezione=xpp.nextText();
						}else if(nomeTag.equalsIgnoreCase("tipoErrore")){
							codErrore=xpp.nextText();
						}else if(nomeTag.equalsIgnoreCase("descrizione")){
							descrErrore=xpp.nextText();
						}
					}
					eventType = xpp.next();
				}

				// The annulment id wins over the certificate id, which wins over error 105; a
				// reply with none of these leaves the row unchanged.
				if(!protocolloAnnullamentoTS.isEmpty()){
					// The row is addressed by appending the encoded certificate id to
					// CERTIFICATI_URI.
					Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, Uri.encode(idC+""));
					ContentValues values =  new ContentValues();
					values.put("dainviare", 0);
					values.put("processata", 1);
					values.put("protocollo_annullamento", protocolloAnnullamentoTS);
					values.put("dtannullamento", dataRicezione);
					mContext.getContentResolver().update(certUri, values, null, null);
				}else if(!protocolloTS.isEmpty()){
					// se abbiamo il protocollo aggiorno la tabella degli invii
					Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, Uri.encode(idC+""));
					ContentValues values =  new ContentValues();
					values.put("dainviare", 0);
					values.put("processata", 1);
					values.put("protocollo", protocolloTS);
					values.put("dtprocesso", dataRicezione);
					mContext.getContentResolver().update(certUri, values, null, null);
					
					// The SMS goes out only for a newly received certificate protocol, never for
					// an annulment or error 105.
					if(!cell.isEmpty()){
						inviaSMS();
					}
				}else if(codErrore.equalsIgnoreCase("105")){
					// errore 105: forzo una stringa nel protocollo annullamento
					// per segnare l'operazione come completata
					Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, Uri.encode(idC+""));
					ContentValues values =  new ContentValues();
					values.put("dainviare", 0);
					values.put("processata", 1);
					// Unlike the annulment branch, this one writes no dtannullamento.
					values.put("protocollo_annullamento", "XXXX");
					mContext.getContentResolver().update(certUri, values, null, null);
				}
			
				// Sent after any database update, so the caller sees the row already changed.
				notifyMessage(esito);
				
			}
		} catch (Exception e) {
			// Any failure, whether network, XML parsing or provider update, is reported as KO;
			// fields parsed before the failure still travel in the message.
			e.printStackTrace();
			notifyMessage("KO");
		}
		// l'esito è già inviato e l'SMS parte da un AsyncTask: il looper si chiude e il thread termina
		Looper.myLooper().quit();
		Looper.loop();
	}
	
	/**
	 * Runs asynchronously; its result never reaches the Handler.
	 */
	public void inviaSMS() {
		DoPostRequestAsync task = new DoPostRequestAsync();
		task.execute( );
	}

	/**
	 * The receiver tells this message apart by tipo "certificatoTS" and reads the rest of the
	 * fields by key.
	 */
	private void notifyMessage(String esito){
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("tipo","certificatoTS");
		b.putString("esito",esito);
		b.putString("descrErrore",descrErrore);
		b.putString("rispostaTS",rispostaTS);
		b.putString("protocolloTS",protocolloTS);
		b.putString("idC", ""+idC);

		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Registers http on port 80 and https on port 443, using a trust store from a raw resource. If
	 * loading it throws, the catch leaves only http registered, so an https url then fails in
	 * execute and run reports KO.
	 */
	private DefaultHttpClient getThreadSafeHttpClient() 
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory sf;

		registry
		.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		try
		{
			// The PKCS12 store is used as the set of trusted certificates for the TLS connection.
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			InputStream inS = mContext.getResources().openRawResource(R.raw.ks);
			trustStore.load(inS, "1234".toCharArray());

			sf = new MySSLSocketFactory(trustStore);
			// The strict verifier requires the server host name to match its certificate.
			sf.setHostnameVerifier(MySSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			registry.register(new Scheme("https", sf, 443));
		}catch (Exception e)
		{
		}

		// A thread-safe manager lets one client be shared across threads.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				registry);

		DefaultHttpClient httpclient = new DefaultHttpClient(ccm, params);
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

			// executionCount counts the attempts already made, so returning false at 5 caps the
			// total at five attempts.
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context)
			{
				if (executionCount >= 5)
				{
					return false;
				}
				if (exception instanceof NoHttpResponseException)
				{
					return true;
				}
				else if (exception instanceof SSLHandshakeException)
				{
					return false;
				}
				// A POST encloses an entity, so for the certificate request only
				// NoHttpResponseException leads to a retry; any other IOException ends it.
				HttpRequest request = (HttpRequest) context
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean entityEnclosing = (request instanceof HttpEntityEnclosingRequest);
				if (!entityEnclosing)
				{
					return true;
				}
				return false;
			}

		};
		httpclient.setHttpRequestRetryHandler(myRetryHandler);

		return httpclient;
	}	
	
	/**
	 * The AsyncTask parameters are unused, and onPostExecute ignores the reply.
	 */
	private class DoPostRequestAsync extends AsyncTask<String, String, String>
	{
		protected void onPostExecute(String result2) {
		}

		@Override
		protected String doInBackground(String... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			// The base address comes from the "server" preference, with a default, and the path is
			// appended to it.
			HttpPost httppost = new HttpPost(mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://203.0.113.10") + "/moby/sendAPP.asp");

			try
			{
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				
				
				nameValuePairs.add(new BasicNameValuePair("login", "SMS_LOGIN_PLACEHOLDER"));
				nameValuePairs.add(new BasicNameValuePair("password", "SMS_PASSWORD_PLACEHOLDER"));
				nameValuePairs.add(new BasicNameValuePair("number", cell));
				nameValuePairs.add(new BasicNameValuePair("sender", "MDB mobile")); 
				// protocolloTS already holds the received protocol here, because the task starts
				// only after that branch has stored it.
				nameValuePairs.add(new BasicNameValuePair("testo", "Il Suo Medico ha inviato per Lei il certificato INPS fino al "
						+ dtFine +". Numero di protocollo: "+protocolloTS+"\n \nSMS offerto da Acmesoft - MDB mobile" ));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws a ClientProtocolException subclass for a status of
				// 300 or above, which the first catch logs.
				String responseBody = httpclient.execute(httppost, responseHandler);
				return responseBody.trim();

			}catch (ClientProtocolException e)
			{
				Log.e("Error", e.toString());
			}catch (IOException e)
			{
				Log.e("Error", e.toString());
			}
			// Reached only after a logged failure.
			return null;
		}
	}
}
