/*
 * Creates a new free-text prescription for the patient given by the ssnIDPaz extra. The typed text
 * is stored in the farmaco column of a new therapy row, together with the chosen exemption, a
 * class taken from the prescription-pad spinner and today's date as the start date. The other
 * columns get fixed defaults. The exemption list is built from the patient's codes with "nessuna"
 * first.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RicettaLiberaActivity extends Activity {
	
	
	Spinner spnEsenzione;
	Spinner spnRicettario;
	TextView txtPaz;
	EditText txtTestoRicetta;
	Long idPrescr;
	String ssnPaz;
	/**
	 * Formats the start date as year, month and day digits with no separators, for dtinizio.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ricetta_libera);
		
		idPrescr = getIntent().getExtras().getLong("idPrescr");
		ssnPaz = getIntent().getExtras().getString("ssnIDPaz");
		
		txtPaz = (TextView) findViewById(R.id.txtPazCert);
		txtTestoRicetta = (EditText) findViewById(R.id.txtTesto);
		spnEsenzione = (Spinner) findViewById(R.id.spinEsenzione);
		spnRicettario = (Spinner) findViewById(R.id.spinRicettario);
		
		Button btnSave = (Button) findViewById(R.id.btnSalva);
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
		
		// The patient name is shown from the nomePaz extra, not looked up.
		txtPaz.setText(getIntent().getExtras().getString("nomePaz"));
		ArrayAdapter<CharSequence> ricettarioAdapter = ArrayAdapter
				.createFromResource(this, R.array.ricettario_array,
						R.layout.spinner);
		ricettarioAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnRicettario.setAdapter(ricettarioAdapter);
		fillSpinner();
	}
	
	
	private void fillSpinner(){
		 // Exemptions are filtered by the encoded patient id appended to the filter URI; column 1
		 // of each result row is the exemption code.
		 Uri eseUri = Uri.withAppendedPath(MDB2000ContentProvider.ESENZIONI_FILTER_URI,Uri.encode(ssnPaz));
		 String[] projection = new String[]{"esenzioni._id","esenzioni.codice","cod_esenzioni.descrizione"};
		 Cursor cursorEse = getContentResolver().query(eseUri, projection,null,null,null);
	     ArrayAdapter<String> adapter  = new ArrayAdapter<>(this,R.layout.spinner_item);
	     adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	     // The placeholder at index 0 is written literally to "ese" if it is left selected.
	     adapter.add("nessuna");
	     cursorEse.moveToFirst();
	     for (int i=0;i<cursorEse.getCount();i++){
	    	 adapter.add(cursorEse.getString(1)); //aggiungo la colonna codice esenzione
	    	 cursorEse.moveToNext();
	     }
	     cursorEse.close();
	     spnEsenzione.setAdapter(adapter);
	}
	
	

	
	private void save(){
		ContentValues valori = new ContentValues();
		valori.put("ssn_id", ssnPaz);
		// Free text has no drug code, so quantity is "0", both flags are "N", and the note and end
		// date are empty.
		valori.put("codice", "");
		valori.put("farmaco", txtTestoRicetta.getText().toString());
		valori.put("quantita", "0");
		valori.put("nonsost", "N");
		valori.put("cronico", "N");
		valori.put("ese", spnEsenzione.getSelectedItem().toString());
		// The first pad entry maps to class "A"; any other position maps to "C".
		if (spnRicettario.getSelectedItemPosition() == 0){
			valori.put("classe", "A");
		} else {
			valori.put("classe", "C");
		}
		valori.put("nota","");
		valori.put("dtinizio", sdf.format(new Date()));
		valori.put("dtfine","");
		
		
		// Each save inserts a new row into the therapy table.
		getContentResolver().insert(MDB2000ContentProvider.TERAPIE_URI,valori);
	}
	
}
