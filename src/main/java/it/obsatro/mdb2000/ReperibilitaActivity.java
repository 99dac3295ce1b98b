/*
 * Collects a contact address (intercom name, street, postcode, province and municipality) and
 * hands it back to the calling activity as a result. The fields start from the intent extras. A
 * two-letter province loads that province's municipalities from the content provider into the
 * spinner. Picking one fills the postcode, the province and the istat and name fields from the
 * matching row. The OK button returns the values only after validaCampi passes, and the
 * municipality cursor is closed on pause or finish and queried again on resume.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

public class ReperibilitaActivity extends Activity {
	EditText txtCitofono;
	EditText txtIndirizzo;
	EditText txtCap;
	EditText txtProv;
	Spinner spnComune;
	/**
	 * Cursor behind the spinner adapter; loadSpinnerComuni closes and replaces it on each reload.
	 */
	Cursor cursorComuni;
	/**
	 * Set only from a selected municipality row, so it stays empty until the user or a
	 * preselection picks one, and the OK button returns it as it is.
	 */
	String istat="";
	String comune ="";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reperibilita);
	
		spnComune = (Spinner) findViewById(R.id.spnComune);
		txtCitofono = (EditText) findViewById(R.id.txtCitofono);
		txtIndirizzo = (EditText) findViewById(R.id.txtIndirizzo);
		txtCap = (EditText) findViewById(R.id.txtCap);
		txtProv= (EditText) findViewById(R.id.txtProvincia);
		
		txtCitofono.setText(getIntent().getExtras().getString("cognome"));
		txtIndirizzo.setText(getIntent().getExtras().getString("residVia"));
		// A literal "null" text in the province extra is blanked before it is shown.
		txtProv.setText(getIntent().getExtras().getString("residProv").replace("null", ""));
		// Concatenating with "" turns a null extra into the four-letter text "null", so only a
		// real two-letter code starts the load and preselects the stored municipality.
		if (( "" + getIntent().getExtras().getString("residProv")).length()==2){
			loadSpinnerComuni(txtProv.getText().toString(),""+getIntent().getExtras().getString("residComune"));
		}
		// An empty surname marks a residence entry: the title changes, the intercom row is hidden,
		// and validaCampi stops requiring the intercom field.
		if (getIntent().getExtras().getString("cognome").isEmpty()){
			((TextView) findViewById(R.id.txtReperib)).setText("Residenza");
			findViewById(R.id.tableRow0).setVisibility(View.GONE);
		}
		txtCap.setText(getIntent().getExtras().getString("residCAP"));
		txtProv.addTextChangedListener(new TextWatcher() {
			String old;

			@Override
			public void afterTextChanged(Editable s) {
				// The comparison is against the text saved in beforeTextChanged, ignoring case. It
				// skips the reload when the spinner's own selection writes back the same province,
				// which would otherwise rebuild the list and lose the chosen municipality.
				if (!old.equalsIgnoreCase(s.toString())) {
					if (s.length() == 2) {
						// An empty name is passed because a newly typed province has no
						// municipality to preselect.
						loadSpinnerComuni( s.toString(),"");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				old = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (validaCampi()) {

					Intent intnReturn = new Intent();
					intnReturn.putExtra("citofono",txtCitofono.getText().toString());
					intnReturn.putExtra("indirizzo",txtIndirizzo.getText().toString());
					intnReturn.putExtra("comune", comune);
					intnReturn.putExtra("prov", txtProv.getText().toString());
					intnReturn.putExtra("cap",txtCap.getText().toString());
					intnReturn.putExtra("istat",istat);
					setResult(RESULT_OK,intnReturn);

					// The cursor is closed here, before finish, as well as in onPause, so it is
					// released before the adapter is dropped.
					if (cursorComuni != null && !cursorComuni.isClosed())
						cursorComuni.close();
					finish();

				}
			} 

		});

		spnComune.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {

				 ((TextView) parentView.getChildAt(0)).setTextAppearance(getApplicationContext(),
				 R.style.list_item_wh);

				if (spnComune.getSelectedItem()!= null) {
					// With a SimpleCursorAdapter the id is the _id of the selected municipality
					// row, which is used to fetch that single row.
					Uri comuneUri = Uri.withAppendedPath(MDB2000ContentProvider.COMUNI_URI,""+id);
					Cursor cursorComune = getContentResolver().query(comuneUri,null, null, null, null);
					if (cursorComune.moveToFirst()) {
						txtCap.setText(cursorComune.getString(cursorComune.getColumnIndexOrThrow("cap")));
						txtProv.setText(cursorComune.getString(cursorComune.getColumnIndexOrThrow("provincia")));
						istat = cursorComune.getString(cursorComune.getColumnIndexOrThrow("codice_istat"));
						comune = cursorComune.getString(cursorComune.getColumnIndexOrThrow("comune"));
					}
					cursorComune.close();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// Hides the keyboard left open by the province field when the spinner is touched;
		// returning false lets the spinner still open its list.
		spnComune.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(txtProv.getWindowToken(), 0); 
				return false;
			} 
		});
	}

	/**
	 * Marks each invalid field with an error message and returns true only when none failed; most
	 * checks keep going so that several errors show at once.
	 */
	private boolean validaCampi() {

		String codRegione = getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("codRegione", "");

		boolean risposta = true;
		// The intercom is required only when a non-empty surname was passed in.
		if (txtCitofono.getText().toString().isEmpty() && !getIntent().getExtras().getString("cognome").isEmpty()) {
			txtCitofono.setError("campo obbligatorio");
			risposta = false;
		}
		if (txtIndirizzo.getText().toString().length() < 3) {
			txtIndirizzo.setError("campo obbligatorio");
			risposta = false;
		}
		// A postcode shorter than five characters returns at once, so the later postcode and
		// province checks are skipped; the substring calls below need at least five characters.
		if (txtCap.getText().toString().length() < 5) {
			txtCap.setError("campo obbligatorio");
			return false;

		} else {
			// Positions 3 and 4 are the last two digits: "24100" gives "00", a generic code, which
			// is refused only when the stored region code is "030".
			if (txtCap.getText().toString().substring(3, 5).equalsIgnoreCase("00") && codRegione.equalsIgnoreCase("030")) {
				txtCap.setError("non sono accettati cap generici. Es.24100");
				risposta = false;
			}

			if (txtCap.getText().toString().substring(3, 5).equalsIgnoreCase("xx")) {
				txtCap.setError("dato non valido");
				risposta = false;
			}
			if (txtProv.getText().toString().length() < 2) {
				txtProv.setError("campo obbligatorio");
				risposta = false;
			}

		}

		return risposta;
	}

	/**
	 * Queries the municipalities of the province, sorted by name, and binds the "comune" column to
	 * the spinner. The parameter hides the field of the same name; when it is not empty, the first
	 * case-insensitive match is selected.
	 */
	private void loadSpinnerComuni(String prov, String comune) {
		try {
			Uri comuniUri = Uri.withAppendedPath(MDB2000ContentProvider.COMUNI_FILTER_URI,
					"" + prov);
			// The previous cursor is closed before it is replaced, so only one list cursor is open
			// at a time.
			if (cursorComuni != null) cursorComuni.close();
			cursorComuni = getContentResolver().query(comuniUri, null, null,
					null, "comune");

			// Define columns to retrieve
			String[] columns = new String[] { "comune" };
			// Crea l'adapter utilizzando il cursore inizializzato con la
			// query
			int[] to = new int[] { android.R.id.text1 };
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, cursorComuni, columns,
					to, 0);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnComune.setAdapter(mAdapter);

			if (!comune.isEmpty()) {
				for (int i = 0; i < mAdapter.getCount(); i++) {
					cursorComuni.moveToPosition(i);
					String temp = cursorComuni.getString(cursorComuni
							.getColumnIndex("comune"));
					if (temp.equalsIgnoreCase(comune)) {
						spnComune.setSelection(i);
						return;
					}
				}

			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// The spinner's adapter still refers to this closed cursor; onResume rebuilds it.
		if (cursorComuni != null && !cursorComuni.isClosed()) {
			cursorComuni.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A cursor that exists but is closed means a list was loaded before the pause; the field
		// comune carries the last selected municipality into the reload.
		if (cursorComuni != null && cursorComuni.isClosed() && txtProv.getText().toString().length()==2) {
			// riseleziona il comune scelto prima della pausa
			loadSpinnerComuni(txtProv.getText().toString(), comune);
		}
	}

}
