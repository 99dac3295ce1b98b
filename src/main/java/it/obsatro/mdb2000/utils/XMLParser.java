/*
 * Loads a raw resource as a single text template and fills $name$ placeholders in it; openXml must
 * run before ins_dato, which rewrites the stored string.
 */
package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class XMLParser {
	
	   public String contenutoXML;
	   private Context context;
	   
	   
	    public XMLParser(Context context) {
	      this.context = context;
	
	    }
	    
		static void vDebug(String debugString){
		  Log.v("DomParsing", debugString + "\n" );      
		}
		
		public void openXml(int xmlID) {
		  	    
	        InputStream fileXml   = this.context.getApplicationContext().getResources().openRawResource(xmlID);
	        InputStreamReader inputreader = new InputStreamReader(fileXml);
	        BufferedReader in = new BufferedReader(inputreader);
	        String reader = "";
	        // Reset so a second call replaces the previous content instead of appending to it.
	        contenutoXML = "";
	        
	        try {
	            // readLine strips line terminators, so the lines are joined with no separator
	            // between them.
	            while (( reader = in.readLine()) != null) {
	            	if (reader != null)
	            		contenutoXML += reader;
	            }
	            in.close();

	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		
		}

	    public void ins_dato(String variabile, String dato) {
	    	if (dato == null) dato="";
	    		// Replaces every occurrence: ins_dato("cod","A1") turns <x>$cod$</x> into
	    		// <x>A1</x>; a null value removes the placeholder.
	    		contenutoXML = contenutoXML.replace("$"+variabile+"$", dato);	    	
	    }
}
