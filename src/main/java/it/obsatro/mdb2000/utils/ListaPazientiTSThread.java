/*
 * On a background thread, POSTs a SOAP envelope with HTTP Basic authorization, reads the XML reply
 * and inserts one patient row per ElencoAssistitiRecord element into the content provider at
 * PAZIENTI_URI. The outcome goes to the caller's Handler as a Bundle with tipo "listaAssistiti"
 * and esito "OK" or "KO". run gets its client from getThreadSafeHttpClient, which registers http
 * on port 80 and https on port 443 with a socket factory built from the bundled PKCS12 keystore,
 * and which installs the retry policy from provideHttpRequestRetryHandler2.
 */
package it.obsatro.mdb2000.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.obsatro.mdb2000.R;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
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

public class ListaPazientiTSThread extends Thread {

	/**
	 * Holds the raw body of the last reply; run overwrites it before parsing.
	 */
	private String rispostaTS = "";
	private Handler handler;
	private Context mContext;
	/**
	 * soap is sent unchanged as the request body; authString goes after "Basic " and must already
	 * be in Base64 credential form.
	 */
	private String soap, url, authString;

	public ListaPazientiTSThread(Context c, Handler handler, String url, String authString,
			String soap) {
		this.handler = handler;
		this.soap = soap;
		this.url = url;
		this.authString = authString;
		mContext = c;

	}

	public void run() {
		
		// The looper is quit before Looper.loop() at the end, so this thread ends once the result
		// has been posted.
		Looper.prepare();

		HttpClient cl = getThreadSafeHttpClient();

		// Sets only the connection timeout of 10 seconds; no socket read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(cl.getParams(), 10000);

		try {
			HttpPost post = new HttpPost(url);
			// The header is added before execute, so retries send the same credentials.
			post.setHeader("Authorization", "Basic " + authString) ;

			StringEntity se = new StringEntity(soap);

			// The body is declared as text/xml; the UTF-8 content charset comes from the params
			// set in getThreadSafeHttpClient.
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "text/xml"));

			post.setEntity(se);

			HttpResponse response = cl.execute(post);
			

			if (response != null) {
				
				// EntityUtils.toString decodes with the charset the server declares and falls back
				// to ISO-8859-1 when none is given.
				rispostaTS = EntityUtils.toString(response.getEntity());
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        // With namespace awareness on, getName returns local names, so element prefixes in
		        // the SOAP reply do not affect the matches below.
		        factory.setNamespaceAware(true);
		        XmlPullParser xpp = factory.newPullParser();
		        
		       
		        xpp.setInput( new StringReader ( rispostaTS ) );
		        int eventType = xpp.getEventType();
			    ContentValues valori = null; 
		 	    
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		          if (eventType == XmlPullParser.START_TAG) {
		        	String tagName = xpp.getName();
		        	// Tag names are matched case-insensitively, and each record start replaces
		        	// valori with an empty set of values, so fields never carry over from the
		        	// previous record.
		        	if (tagName.equalsIgnoreCase("ElencoAssistitiRecord")) {
		        		valori = new ContentValues();
		        	} else
		        	if (tagName.equalsIgnoreCase("codFiscAss")) {
		        		// nextText returns the element's text and moves the parser to its END_TAG,
		        		// so the next() at the bottom continues after the field.
		        		String CFpaz = xpp.nextText().trim();
		        		// If a field tag comes before any ElencoAssistitiRecord, valori is still
		        		// null; the NullPointerException is caught below and the handler receives
		        		// KO.
		        		valori.put("codfiscale", CFpaz);
		        		// The fiscal code is stored as both codfiscale and ssn_id, the key other
		        		// tables use to refer to a patient.
		        		valori.put("ssn_id", CFpaz);
		        	} else
	        		if (tagName.equalsIgnoreCase("cognome")) {
		        		valori.put("cognome", xpp.nextText().trim());
		        	} else
		        	if (tagName.equalsIgnoreCase("nome")) {
		        		valori.put("nome", xpp.nextText().trim());	
		        	} else	
	        		if (tagName.equalsIgnoreCase("codAsl")) {
		        		valori.put("asl", xpp.nextText().trim());	
		        	} else	
	        		if (tagName.equalsIgnoreCase("codReg")) {
		        		valori.put("regione", xpp.nextText().trim());	
		        	}
		          } else if(eventType == XmlPullParser.END_TAG) {
		              // A record is inserted only when its closing tag is reached; a record
		              // missing some fields is inserted without those keys.
		              if (xpp.getName().equalsIgnoreCase("ElencoAssistitiRecord")) {
		            	 // devo fare l'inserimento 
		            	 mContext.getContentResolver().insert(MDB2000ContentProvider.PAZIENTI_URI, valori);
		            	
		              }
		          }
		          eventType = xpp.next();
		        }
				
		        // Sent only after the whole document is parsed; rows inserted before a later
		        // failure stay in place while the handler gets KO.
		        notifyMessage("OK");
		        
				
			}

			

		} catch (Exception e) {
			e.printStackTrace();
			// Network, HTTP, parse and insert errors all end here and give the same KO result.
			notifyMessage("KO");
		}
		// Quitting before loop() makes loop() return at once, so run ends right after the result
		// is posted.
		Looper.myLooper().quit();
		Looper.loop();
	}
	
	private void notifyMessage(String esito) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		// The tipo key lets a Handler shared by several workers tell this result apart from other
		// messages.
		bundle.putString("tipo", "listaAssistiti"); // tipo di messaggio =>
														// in questo caso è la
														// lista di assistiti
		bundle.putString("esito", esito);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Builds a client on a ThreadSafeClientConnManager with UTF-8 content charset and the scheme
	 * registry below.
	 */
	private DefaultHttpClient getThreadSafeHttpClient() {
		
		HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	    SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory
	      .getSocketFactory(), 80));

	    try {
	    	// If loading the keystore or building the factory throws, the exception is ignored and
	    	// https is left unregistered, so an https url then fails at execute and run reports
	    	// KO.
	    	KeyStore trustStore = KeyStore.getInstance("PKCS12");
			final	InputStream ksIs = mContext.getResources().openRawResource(R.raw.ks); 
		    trustStore.load(ksIs, "1234".toCharArray());
			MySSLSocketFactory factory = new MySSLSocketFactory(trustStore);
	        factory
	          .setHostnameVerifier(MySSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	        registry.register(new Scheme("https", factory, 443));

	    } catch (Exception e) {
	    }

	    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
	      registry);
	   
	    DefaultHttpClient httpclient = new DefaultHttpClient(ccm, params);
	    
	    HttpRequestRetryHandler myRetryHandler = provideHttpRequestRetryHandler2();
	    httpclient.setHttpRequestRetryHandler(myRetryHandler);
	    
		
	    return httpclient;
	}
	
	private HttpRequestRetryHandler provideHttpRequestRetryHandler2() {
	    HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

	        @Override
	        public boolean retryRequest(
	                IOException exception, int executionCount, HttpContext context) {
	            // executionCount counts attempts so far, so at 5 the request is not tried again:
	            // at most 5 attempts in all.
	            if(executionCount >= 5){
	                // Do not retry if over max retry count,
	                return false;
	            }
	            // A server that closed the connection without answering is retried even for a
	            // POST, because this check comes before the idempotency check.
	            if(exception instanceof NoHttpResponseException){
	                // Retry if the server dropped connection on us
	                return true;
	            }
	            if(exception instanceof SSLHandshakeException){
	                // Do not retry on SSL handshake exception
	                return false;
	            }
	            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
	            // HttpPost carries an entity, so for this thread's request every other IOException
	            // ends with no retry.
	            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
	            if(idempotent){
	                // Retry if the request is considered idempotent
	                return true;
	            }
	            return false;
	        }
	    };
	    return myRetryHandler;
	 }

}
