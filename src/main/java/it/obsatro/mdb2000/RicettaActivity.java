/*
 * Edits one stored prescription row, identified by the idPrescr extra. It shows the drug name,
 * quantity, chronic and non-substitutable flags and the exemption, and writes changes back with an
 * update. fillSpinner sets the quantity range and loads the patient's exemption codes before
 * fillData reads the row, because fillData picks the picker value and the spinner item from those.
 * The save button updates the row and closes the screen.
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
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

public class RicettaActivity extends Activity {
	
	Spinner spnEsenzione;
	NumberPicker nPicker;
	TextView txtPaz;
	Long idPrescr;
	String ssnPaz;
	CheckBox chkCronico;
	CheckBox chkNS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ricetta_farm);
		
		idPrescr = getIntent().getExtras().getLong("idPrescr");
		ssnPaz = getIntent().getExtras().getString("ssnPaz");
		nPicker = (NumberPicker) findViewById(R.id.numberPicker1);
		txtPaz = (TextView) findViewById(R.id.txtPazCert);
		chkCronico = (CheckBox) findViewById(R.id.chkCronico);
		chkNS = (CheckBox) findViewById(R.id.chkNonSost);
		
		spnEsenzione = (Spinner) findViewById(R.id.spinEsenzione);
		Button btnSave = (Button) findViewById(R.id.btnSalva);
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
		fillSpinner();
		fillData();
	}
	
	private void fillData(){
		// The row is addressed by appending the encoded id to the therapy URI.
		Uri terUri = Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI,Uri.encode(""+idPrescr));
		Cursor cursorPrescr = getContentResolver().query(terUri, null, null, null, null);
		if (cursorPrescr != null){
			cursorPrescr.moveToFirst();
			txtPaz.setText(cursorPrescr.getString(cursorPrescr.getColumnIndexOrThrow("farmaco")));
			// Quantity is stored as text and parsed here; a non-numeric or null value throws
			// NumberFormatException.
			nPicker.setValue(Integer.valueOf(cursorPrescr.getString(cursorPrescr.getColumnIndexOrThrow("quantita"))));
			String cronico = cursorPrescr.getString(cursorPrescr.getColumnIndexOrThrow("cronico"));
			String nonSost = cursorPrescr.getString(cursorPrescr.getColumnIndexOrThrow("nonsost"));
			// Flags are stored as "S" or "N"; any other value leaves the box unchecked.
			if (cronico.equalsIgnoreCase("S")){
				chkCronico.setChecked(true);
			}
			if (nonSost.equalsIgnoreCase("S")){
				chkNS.setChecked(true);
			}
			String esenzione = cursorPrescr.getString(cursorPrescr.getColumnIndexOrThrow("ese"));
			if (esenzione != null){
				// The loop has no break, so with duplicate codes the last match is selected; with
				// no match the spinner stays on "nessuna" at index 0.
				for (int i = 0; i< spnEsenzione.getCount();i++){
					if (spnEsenzione.getItemAtPosition(i).toString().equalsIgnoreCase(esenzione)){
						spnEsenzione.setSelection(i);
					}
				}
				
			}
			cursorPrescr.close();
		}
	}
	private void fillSpinner(){
		 // The 1 to 6 range must exist before fillData sets the stored quantity.
		 nPicker.setMaxValue(6);
		 nPicker.setMinValue(1);
		 // Keeps the picker's inner text field from taking focus, so the value changes only by
		 // scrolling and no keyboard opens.
		 nPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		 Uri eseUri = Uri.withAppendedPath(MDB2000ContentProvider.ESENZIONI_FILTER_URI,Uri.encode(ssnPaz));
		 String[] projection = new String[]{"esenzioni._id","esenzioni.codice","cod_esenzioni.descrizione"};
		 Cursor cursorEse = getContentResolver().query(eseUri, projection,null,null,null);
	     ArrayAdapter<String> adapter  = new ArrayAdapter<>(this,R.layout.spinner_item);
	     adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	     // "nessuna" sits at index 0 as the default when there is no exemption, and save writes
	     // this text as it is into "ese".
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
		ContentValues values = new ContentValues();
		values.put("ese", spnEsenzione.getSelectedItem().toString());
		values.put("quantita", nPicker.getValue());
		// Booleans go back as "S" or "N", the same form that fillData reads.
		if (chkCronico.isChecked()){
			values.put("cronico", "S");
		} else {
			values.put("cronico", "N");
		}
		if (chkNS.isChecked()){
			values.put("nonsost", "S");
		} else {
			values.put("nonsost", "N");
		}
		
		
		Uri terUri = Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI,Uri.encode(""+idPrescr));
		getContentResolver().update(terUri, values, null, null);
	}
	
}
