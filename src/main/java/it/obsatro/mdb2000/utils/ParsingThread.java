package it.obsatro.mdb2000.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies server updates to existing certificates and then posts what=2 to the handler, or
 * arg1=-1 when the JSON cannot be read.
 */
public class ParsingThread extends Thread  {

	private String json; // stringa in formato Json
	private Context mContext;
	private Handler handler;

	public ParsingThread(Context c, String json, Handler handler) {

		// This replaces every occurrence of true and false, including those inside string values
		// such as error text.
		this.json = json.replaceAll("true", "1"); //sostituisco i falso e true;
		this.json = this.json.replaceAll("false", "0");
		
		this.handler = handler;
		mContext = c;
	}

	public void run() {
		Message message = new Message();
		try {
			parseJSON();
			message.what = 2; // certificati
		    message.arg1 = 0; // positivo
		} catch (JSONException e) {
			// A malformed root, or one without the certificate array, reports failure here.
			message.arg1 = -1; // negativo
		}
		
	    handler.sendMessage(message);
	}

	private void parseJSON() throws JSONException {

		try {
				
			JSONObject jsonRoot = new JSONObject( json );
			if ( jsonRoot != null ) {
				JSONArray jsonElements = jsonRoot.getJSONArray("certificati");
				int recordsNumbers = jsonElements.length();
				for (int i=0;i< recordsNumbers;i++){
				      JSONObject jso = jsonElements.getJSONObject(i); // contiene un solo certificato
					  
					try {
				        ContentValues values = new ContentValues(); // memorizzo i dati della riga in linea transitoria

					    String idCertif = jso.getString("idcell");

						// colonne processate
						values.put("processata", jso.getString("processata").replace("null", ""));
						values.put("dtprocesso", jso.getString("dtprocesso").replace("null", ""));
						values.put("protocollo", jso.getString("protocollo").replace("null", ""));
						values.put("protocollo_annullamento", jso.getString("protocolloannullamento").replace("null", ""));
						values.put("dtannullamento", jso.getString("dtannullamento").replace("null", ""));
						values.put("errore", jso.getString("errore").replace("null", ""));	
						values.put("pdf", jso.getString("pdf").replace("null", ""));

						long idC = -1;
						try {    
						   idC = Long.parseLong(idCertif);
						  } catch(NumberFormatException ex) { 
							 ex.printStackTrace();
						  }	
						
						Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI,
								Uri.encode("" + idC));
		
						// An idcell that is not a number leaves idC at -1, and that record is
						// skipped.
						if (idC>-1) {									
							 mContext.getContentResolver().update(certUri, values, null, null);
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			}
		   } catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
