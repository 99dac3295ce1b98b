/*
 * Shows the detail card of one drug, read from the app's content provider by the id in the idFar
 * extra. onCreate binds the views, and then fillData reads the row, fills the text fields, hides
 * the characteristic section when it is empty, builds the note line and picks a form icon by
 * matching keywords in the form text. fillData also stores the monograph and molecule codes. The
 * button listeners set up afterwards send those codes to MonografiaActivity and
 * ProntuarioActivity.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.util.Locale;

public class FarmacoActivity extends Activity{
	TextView txtFarmaco;
	TextView txtClasse;
	TextView txtATC;
	TextView txtPrezzo;
	TextView txtPrincipio;
	TextView txtCaratt;
	TextView txtCaratteristica;
	View dividerCaratteristica; 
	TextView txtTipoProdotto;
	TextView txtNotaCuf;
	TextView txtForma;
	ImageView imgForma;
	ImageView imgDaBanco;
	Button btnMonografia;
	Button btnEquivalenti;
	Long idFar;
	
	/**
	 * Set by fillData from cod_monografia and cod_principio. Both stay empty if the query returns
	 * no cursor, and the listeners then send empty codes.
	 */
	String idMonografia = "";
	String codiceMolecola = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.farmaco);

		txtFarmaco = (TextView) findViewById(R.id.txtFarmaco);
		txtClasse = (TextView) findViewById(R.id.txtClasse);
		txtATC = (TextView) findViewById(R.id.txtATC);
		txtPrezzo = (TextView) findViewById(R.id.txtPrezzo);
		txtPrincipio = (TextView) findViewById(R.id.txtPrincipioAtt);
		txtCaratt = (TextView) findViewById(R.id.txtCaratt);
		txtCaratteristica = (TextView) findViewById(R.id.txtCaratteristica);
		dividerCaratteristica = findViewById(R.id.dividerCaratteristica);
		txtTipoProdotto = (TextView) findViewById(R.id.txtTipoProdotto);
		txtNotaCuf = (TextView) findViewById(R.id.txtNotaCuf);
		txtForma = (TextView) findViewById(R.id.txtForma);
		imgForma = (ImageView) findViewById(R.id.imgForma);
		imgDaBanco = (ImageView) findViewById(R.id.imgDaBanco);
		btnMonografia = (Button) findViewById(R.id.monografia);
		btnEquivalenti = (Button) findViewById(R.id.equivalenti);
		
		// Bundle.getLong returns 0 when idFar is absent.
		idFar = getIntent().getExtras().getLong("idFar");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle("Scheda farmaco");
		
		fillData();
		setListener();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	private void setListener() {
		// Opens ProntuarioActivity in consultation mode for this drug's molecule code. It then
		// finishes this card, so Back does not return to it.
		btnEquivalenti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intn = new Intent(getApplicationContext(), ProntuarioActivity.class);
				intn.putExtra("Molecola", "" + codiceMolecola);
				intn.putExtra("consultazione", "SI");
				startActivity(intn);
				finish();
			}
		});
		
		btnMonografia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the displayed drug name together with the monograph code, using request
				// code 1.
				Intent intn = new Intent(getApplicationContext(), MonografiaActivity.class);
				intn.putExtra("farmaco", txtFarmaco.getText().toString());
				intn.putExtra("codMonografia", "" + idMonografia);
				startActivityForResult(intn, 1);
			}
		});
	}

	private void fillData() {
		// The id becomes the last path segment; for example, id 42 gives FARMACI_URI followed by
		// /42.
		Uri farmUri = Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_URI, "" + idFar);
		Cursor cursorFar = getContentResolver().query(farmUri, null, null, null, null);
		if (cursorFar != null){
			// Only the first row is read, so the lookup by id is expected to match a row.
			cursorFar.moveToFirst();
			txtFarmaco.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("farmaco")));
			txtATC.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("atc")));
			txtCaratteristica.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("caratteristica")));
			// The label, the value and the divider are all hidden together when the characteristic
			// is empty.
			if (txtCaratteristica.getText().toString().isEmpty()){
				txtCaratt.setVisibility(View.GONE);
				txtCaratteristica.setVisibility(View.GONE);
				dividerCaratteristica.setVisibility(View.GONE);
			}
			txtClasse.setText("Classe " + cursorFar.getString(cursorFar.getColumnIndexOrThrow("classe")));
			
			String dato = cursorFar.getString(cursorFar.getColumnIndexOrThrow("nota"));
			// Examples: nota 13 with piano_terapeutico 1 gives " - Nota 13 - PIANO TERAPEUTICO".
			// An empty nota with 1 gives " - PIANO TERAPEUTICO". An empty nota with any other
			// value leaves the line blank.
			if (!dato.equalsIgnoreCase("")) dato = " - Nota " + dato; 
			if (cursorFar.getString(cursorFar.getColumnIndexOrThrow("piano_terapeutico")).equalsIgnoreCase("1"))
				dato += " - PIANO TERAPEUTICO";
			txtNotaCuf.setText(dato);
			
			txtPrezzo.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("prezzo")));
			txtPrincipio.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("principio")));
			txtTipoProdotto.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("tipo_prodotto")));
			txtForma.setText(cursorFar.getString(cursorFar.getColumnIndexOrThrow("forma")));
			idMonografia = cursorFar.getString(cursorFar.getColumnIndexOrThrow("cod_monografia"));
			codiceMolecola  = cursorFar.getString(cursorFar.getColumnIndexOrThrow("cod_principio"));
			// Lower-cased with the Italian locale, so the keyword tests below ignore case.
			String forma = cursorFar.getString(cursorFar.getColumnIndexOrThrow("forma")).toLowerCase(Locale.ITALY);
		
			// imgDaBanco stays visible only when tipo_prodotto equals farmaco da banco, ignoring
			// case. Otherwise it is hidden.
			if (cursorFar.getString(cursorFar.getColumnIndexOrThrow("tipo_prodotto")).toLowerCase(Locale.ITALY).equals("farmaco da banco") ){
				// nulla da fare per ora
			} else {
				imgDaBanco.setVisibility(View.GONE);
			}
			
			// Forms containing compresse, capsu or pastigl get ic_compresse. For all other forms,
			// the tests below run in order and the first match wins. Some tests compare the whole
			// text and others look for a substring, so gel matches only exactly, while any form
			// containing gocce matches. Order matters: gocce oftalmiche hits the oftalm test and
			// gets ic_collirio, not ic_gocce. Anything unmatched gets ic_flacone.
			if (forma.indexOf("compresse") < 0 && forma.indexOf("capsu") < 0 && forma.indexOf("pastigl") < 0 ){
				if (forma.equals("sospensione os") || forma.equals("granulato")){
					imgForma.setImageResource(R.drawable.ic_bustine);
				} else {
					if (forma.equals("crema") || forma.equals("pomata") || forma.equals("gel")) {
						imgForma.setImageResource(R.drawable.ic_tubetto);
					} else {
						// The substring tests catch forms such as soluzione iniettabile.
						if (forma.indexOf("iniett") >= 0 || forma.indexOf("fiale") >= 0 ){
							imgForma.setImageResource(R.drawable.ic_siringa);
						} else {
							if (forma.equals("gas")) {
								imgForma.setImageResource(R.drawable.ic_bombola);
							} else {
								if (forma.equals("cerotti")) {
									imgForma.setImageResource(R.drawable.ic_cerotti);
								} else {
									if (forma.indexOf("collirio") >= 0 || forma.indexOf("oftalm") >= 0) {
										imgForma.setImageResource(R.drawable.ic_collirio);
									} else {
										if (forma.indexOf("spray") >= 0 || forma.indexOf("aerosol") >= 0) {
											imgForma.setImageResource(R.drawable.ic_inalatore);
										} else { 
											if (forma.indexOf("gocce") >= 0)
												imgForma.setImageResource(R.drawable.ic_gocce);
											else {
												if (forma.indexOf("clism") >= 0) {
													imgForma.setImageResource(R.drawable.ic_clisma);
												} else { 
													if (forma.indexOf("suppost") >= 0) {
														imgForma.setImageResource(R.drawable.ic_supposta);
													} else {
														imgForma.setImageResource(R.drawable.ic_flacone);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				imgForma.setImageResource(R.drawable.ic_compresse);
			}
		
			// Closed only after every column has been read into the fields.
			cursorFar.close();
		}
	}
	
}
