/*
 * Edits the doctor's settings kept in the "MyPreferences" shared preferences: identity fields, TS
 * password, PIN, region and ASL choices, the ask-pattern flag and the unlock pattern. onCreate
 * binds the views, fills the region spinner from a resource array, and attaches a listener that
 * reloads the ASL spinner from the content provider; loadPrefs then restores the saved values. The
 * save button writes and closes only after validaCampi passes, while a pattern returned by
 * LockPatternActivity is written at once. Back is swallowed, so leaving happens through save or
 * the Home icon.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.util.Locale;

public class SettingsActivity extends Activity {
	// identificativo
	private static final int _ReqCreatePattern = 0;
	// elementi presenti sullla View
	EditText txtCognome, txtCodReg, txtCodFisc, txtPswTS, txtPINCode;
	CheckBox chkTraccia;
	Spinner spnRegione, spnASL;
	LinearLayout boxSistemaTS;
	/**
	 * Empty until loadPrefs reads a stored pattern or one comes back from LockPatternActivity;
	 * validaCampi blocks saving while it is still empty.
	 */
	String pattern = "";
	/**
	 * Counts calls to loadSpinnerASLdata; the region listener uses it to tell the first, automatic
	 * selection apart from later changes by the user.
	 */
	int regioneModificata = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// inizializzo i campi
		txtCognome = (EditText) findViewById(R.id.txtCognome);
		txtCodReg = (EditText) findViewById(R.id.txtCodReg);
		txtCodFisc = (EditText) findViewById(R.id.txtCodFisc);
		txtPswTS = (EditText) findViewById(R.id.txtPswTS);
		txtPINCode = (EditText) findViewById(R.id.txtPINcode);
		boxSistemaTS = (LinearLayout) findViewById(R.id.boxTS);
		chkTraccia = (CheckBox) findViewById(R.id.chkTraccia);
		// inizializza la combo delle regioni
		spnRegione = (Spinner) findViewById(R.id.spnRegione);
		spnASL = (Spinner) findViewById(R.id.spnASL);
		@SuppressWarnings("deprecation")
		ArrayAdapter<CharSequence> regioneAdapter = ArrayAdapter.createFromResource(this, R.array.regioni_array,
				R.layout.spinner);
		regioneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnRegione.setAdapter(regioneAdapter);

		// abilita icona Home
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Impostazioni MDB mobile");
		// listener combo regione
		spnRegione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// inizializza il textView
				((TextView) parentView.getChildAt(0)).setTextAppearance(getApplicationContext(), R.style.list_item_wh);

				// legge la posizione della regione dal registro
				int posPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE).getInt("spnRegione", -1);
				// se regione è cambiata riconfigura l'ASL con la nuova regione
				if (position != posPrefs || regioneModificata > 1) // evita che
																	// viene
																	// chiamata
																	// due volte
				{
					// After loadPrefs the counter is 1. The first automatic selection of the saved
					// position is therefore skipped, which keeps the saved ASL position. Any other
					// position, or any selection once the counter is above 1, reloads the list and
					// leaves the first ASL selected. With nothing saved, posPrefs is -1, so
					// position 0 differs and the list reloads.
					loadSpinnerASLdata(spnRegione.getSelectedItem().toString(), 0);
				}
				// nasconde/mostra il box del Sistema TS
				// (nascosto per la regione in posizione 8)
				if (position == 8) {
					boxSistemaTS.setVisibility(View.GONE);
				} else {
					boxSistemaTS.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// An empty region adds an empty filter segment to the ASL query.
				loadSpinnerASLdata("", 0);
			}
		});

		// legge le impostazioni presenti nel registro
		loadPrefs();

		// listener PATTERN
		Button btnPattern = (Button) findViewById(R.id.btnPattern);
		btnPattern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Create the lock pattern activity
				Intent intent = new Intent(SettingsActivity.this, LockPatternActivity.class);
				// We want to create a new pattern
				intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern);
				// We want to use our own theme
				intent.putExtra(LockPatternActivity._Theme, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
				// let the library save the new pattern
				intent.putExtra(LockPatternActivity._AutoSave, true);
				// With auto-save on, the library stores the pattern itself; onActivityResult
				// receives it in the _Pattern extra under request code 0.
				startActivityForResult(intent, _ReqCreatePattern);
			}
		});

		// bottone salva
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//validazione dei dati
				if (validaCampi())
					{savePrefs();
					finish();
					}
				
			}
		});

	}

	// eventi da gestire
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home returns to MDB2000Activity with CLEAR_TOP, clearing activities above it,
			// without running validaCampi or savePrefs.
			Intent intent = new Intent(this, MDB2000Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		// clicco help
		case R.id.menu_help:
			// apro il browser sulla pagina di riferimento
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.docs-portal.example/help/Android/1.html"));
			startActivity(browserIntent);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case _ReqCreatePattern: {
			if (resultCode == RESULT_OK) {
				// savePrefs writes every form field along with the pattern, so current edits are
				// stored even if they would fail validaCampi.
				pattern = data.getStringExtra(LockPatternActivity._Pattern);

				// Tracciato salvato con successo
				savePrefs();
			}
			break;
		}
		}
	}

	public boolean validaCampi() {
		boolean risposta = true;
		Button btnPattern = (Button) findViewById(R.id.btnPattern);
		// All checks run without stopping at the first failure, so every invalid field gets its
		// error. The fiscal code needs at least 16 characters, so 15 fails.
		if (txtCognome.getText().toString().isEmpty()) {
			txtCognome.setError("campo obbligatorio");
			risposta = false;
		}
		if (txtCodReg.getText().toString().isEmpty()) {
			txtCodReg.setError("campo obbligatorio");
			risposta = false;
		}
		if (txtCodFisc.getText().toString().length() < 16)
		{
			txtCodFisc.setError("campo obbligatorio");
			risposta = false;
		}
			
		if (pattern.isEmpty())
		{
			btnPattern.setError("è necessario impostare la traccia di sblocco");
			Toast.makeText(this, "è necessario impostare la traccia di sblocco", Toast.LENGTH_SHORT).show();
			risposta = false;
		}
		
		return risposta;

	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the screen.
		Toast.makeText(this, "uscire premendo il tasto salva dopo aver compilato i dati", Toast.LENGTH_SHORT).show();
	}

	private void savePrefs() {
		SharedPreferences appSettings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = appSettings.edit();
		// campi del form
		prefEditor.putString("CodReg", txtCodReg.getText().toString());
		prefEditor.putString("CognomeMedico", txtCognome.getText().toString());
		// The fiscal code is upper-cased with Italian locale rules before being stored.
		prefEditor.putString("CodFisc", txtCodFisc.getText().toString().toUpperCase(Locale.ITALIAN));
		prefEditor.putString("pswTS", txtPswTS.getText().toString());
		prefEditor.putString("PINcode", txtPINCode.getText().toString());
		// spinner regione (descrizione)
		prefEditor.putString("descRegione", spnRegione.getSelectedItem().toString());
		// spinner ASL (cod_regione + cod_asl + descr_asl

		if (spnASL.getSelectedItem() != null) {
			TextView selectedView = (TextView) spnASL.getSelectedView();
			String descASL = selectedView.getText().toString();
			prefEditor.putString("descASL", descASL);
			// The shown ASL description is matched case-insensitively to fetch cod_regione and
			// cod_asl. Quotes are doubled so a name with an apostrophe stays inside the SQL
			// literal. If no row matches, the stored codes keep their previous values.
			Cursor cursorASL = getContentResolver().query(MDB2000ContentProvider.ASL_URI, null,
					"Upper(descr_asl)=Upper('" + descASL.replace("'", "''") +"')", null,	null);
			if (cursorASL.moveToNext()) {
				prefEditor.putString("codRegione", cursorASL.getString(cursorASL.getColumnIndexOrThrow("cod_regione")));
				prefEditor.putString("codASL", cursorASL.getString(cursorASL.getColumnIndexOrThrow("cod_asl")));
			}
			cursorASL.close();
		}
		// altro
		prefEditor.putInt("spnRegione", spnRegione.getSelectedItemPosition());
		if (spnASL.getSelectedItem() != null) {
			prefEditor.putInt("spnASL", spnASL.getSelectedItemPosition());
		}
		prefEditor.putBoolean("ChiediTraccia", chkTraccia.isChecked());
		prefEditor.putString("Pattern", pattern);
		// commit writes synchronously before finish runs.
		prefEditor.commit();
	}

	private void loadPrefs() {
		SharedPreferences appSettings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		txtCognome.setText(appSettings.getString("CognomeMedico", ""));
		txtCodReg.setText(appSettings.getString("CodReg", ""));
		txtCodFisc.setText(appSettings.getString("CodFisc", ""));
		txtPswTS.setText(appSettings.getString("pswTS", ""));
		txtPINCode.setText(appSettings.getString("PINcode", ""));
		// impostazioni dal registro, regione di default = Abruzzo
		txtCodReg.setText(appSettings.getString("CodReg", ""));
		spnRegione.setSelection(appSettings.getInt("spnRegione", 0));
		// carica Asl della regione specifica
		int posASL = appSettings.getInt("spnASL", 0);
		// Loads the ASL list for the saved region description, "Abruzzo" when none is stored, and
		// raises the counter to 1 before the region listener first fires.
		loadSpinnerASLdata(appSettings.getString("descRegione", "Abruzzo"), posASL);

		if (appSettings.getBoolean("ChiediTraccia", false))
			chkTraccia.setChecked(true);
		// prende il valore dal registro e lo inserisce nella variabile pattern
		pattern = appSettings.getString("Pattern", "");
	}

	/**
	 * Queries the ASL rows filtered by the region in the URI path, sorted by descr_asl, and binds
	 * descr_asl to the spinner rows. posizione is applied only when it lies between 1 and count
	 * minus 1; for example, 5 with four entries leaves the first entry selected.
	 */
	private void loadSpinnerASLdata(String reg, int posizione) {
		try {
			// The counter is raised before the query, so a call that fails still counts toward the
			// region listener's check.
			regioneModificata++;
			// select filtrata per regione
			Uri aslUri = Uri.withAppendedPath(MDB2000ContentProvider.ASL_FILTER_URI, reg);
			Cursor cursorASL = getContentResolver().query(aslUri, null, null, null, "descr_asl");

			String[] columns = new String[] { "descr_asl" };
			int[] to = new int[] { android.R.id.text1 };

			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, cursorASL, columns, to,
					0);
			mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			if (spnASL.getAdapter() != null) ((SimpleCursorAdapter) spnASL.getAdapter()).getCursor().close();
			spnASL.setAdapter(mAdapter);
			if (posizione >0 && posizione<mAdapter.getCount() )
				spnASL.setSelection(posizione);
		} catch (Exception e) {
		}

	}
}
