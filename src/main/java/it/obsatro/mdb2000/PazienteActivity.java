/*
 * Shows one patient's record and launches the related screens. The record is read through
 * MDB2000ContentProvider using the id passed in the "idPaz" extra. onCreate binds the views, then
 * fillData loads demographics first, because the SSN id it writes into txtSSNID is the key for the
 * exemption, therapy and problem queries that follow. inflateElement appends every list entry as
 * text views plus an optional divider, and gives therapy entries a tap handler that resolves the
 * drug. Drugs picked on other screens come back through onActivityResult, which inserts a new
 * therapy row, appends it and sets haTerapia, the flag that decides where the prescription button
 * goes.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PazienteActivity extends Activity {

	/**
	 * Request code shared by btnRicetta and txtAddTerapia; onActivityResult handles only this
	 * code, so the certificate request started with code 3 returns unhandled.
	 */
	final public static int REQUEST_FARMACO_CODE = 413543;

	/**
	 * Produces eight digits, year then month then day, used as the therapy start date; fillData
	 * reverses this same layout for problem dates.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);

	String idPaz;
	/**
	 * Filled from domicCap in fillData and passed to the certificate screens as "cap".
	 */
	String capResidenza = "";
	String cognNome = "";
	/**
	 * In this class haTerapia is only ever set to true, by fillData finding a therapy or by a
	 * successful insert; haCertificati is recomputed on every certificate click.
	 */
	boolean haTerapia = false, haCertificati = false;

	LinearLayout listaEse, listaTer, listaProb;
	CheckBox chkEsReddito;
	Button btnRicetta, btnVisita;
	View dividerMail;
	private Button btnCert;
	TextView txtAddTerapia, txtSSNID, txtCF, txtTelefono, txtEmail;
	private TextView txtPaz, txtIndirizzo;
	TextView txtIndirizzo2;
	private TableRow rowIndirizzo, rowTel, rowEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paziente);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		dividerMail = findViewById(R.id.dividerEmail);

		rowIndirizzo = (TableRow) findViewById(R.id.rowIndirizzo);
		rowTel = (TableRow) findViewById(R.id.rowTelefono);
		rowEmail = (TableRow) findViewById(R.id.rowMail);

		txtPaz = (TextView) findViewById(R.id.txtPaziente);
		txtIndirizzo = (TextView) findViewById(R.id.indirizzo);
		txtIndirizzo2 = (TextView) findViewById(R.id.indirizzo2);
		txtEmail = (TextView) findViewById(R.id.email);
		txtTelefono = (TextView) findViewById(R.id.telefono);
		txtCF = (TextView) findViewById(R.id.codicefiscale);
		txtSSNID = (TextView) findViewById(R.id.tessera);
		txtAddTerapia = (TextView) findViewById(R.id.AddTerapia);
		chkEsReddito = (CheckBox) findViewById(R.id.chkReddito);
		btnRicetta = (Button) findViewById(R.id.ricetta);
		btnCert = (Button) findViewById(R.id.certificato);
		btnVisita = (Button) findViewById(R.id.visita);

		listaEse = (LinearLayout) findViewById(R.id.elencoEsenzioni);
		listaTer = (LinearLayout) findViewById(R.id.elencoTerapie);
		listaProb = (LinearLayout) findViewById(R.id.elencoProblemi);

		Bundle extras = getIntent().getExtras();
		// Must be set before fillData, which builds the patient URI from it.
		idPaz = extras.getString("idPaz");

		fillData();

		setListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		// back button
		case android.R.id.home:
			Intent intent = new Intent(this, MDB2000Activity.class);
			// CLEAR_TOP returns to an existing MDB2000Activity and drops the activities above it,
			// instead of stacking a new instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		// help option
		case R.id.menu_help:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.app-help.example/help/Android/3.html"));
			startActivity(browserIntent);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void setListener() {

		rowIndirizzo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Query text is street and house number, a comma, then postcode and town;
				// "geo:0,0?q=" asks a map app to search that text.
				Intent mapIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q=" + txtIndirizzo.getText().toString()
								+ "," + txtIndirizzo2.getText().toString()));
				startActivity(mapIntent);
			}
		});

		rowEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Compose an email message here
				if (!txtEmail.getText().toString().trim().isEmpty()) {

					// Runs only when the address is not blank; fillData already hides the row when
					// the email is empty, but a whitespace-only address still reaches this check.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					// Set destination to field
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { txtEmail.getText().toString() });

					startActivity(Intent.createChooser(emailIntent,
							"Invia email..."));
				}
			}
		});

		rowTel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ACTION_DIAL only opens the dialer with the number filled in; nothing happens on
				// devices without telephony or when no number is shown.
				boolean isPhone = getApplicationContext()
						.getPackageManager()
						.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

				if (isPhone && txtTelefono.getText().length() > 0) {
					Uri number = Uri.parse("tel:"
							+ txtTelefono.getText().toString());
					Intent callIntent = new Intent(
							Intent.ACTION_DIAL, number);
					startActivity(callIntent);
				}
			}
		});

		btnCert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Uri certUri = Uri.withAppendedPath(
						MDB2000ContentProvider.CERTIFICATI_FILTER_URI,
						Uri.encode(txtSSNID.getText().toString()));

				// Any row for this SSN id opens the certificate list; with none, the
				// new-certificate screen opens directly.
				Cursor cursorCert = getContentResolver().query(certUri,
						null, null, null, null);

				// Closed right after moveToFirst because only the existence of a row is used.
				haCertificati = cursorCert.moveToFirst();
				cursorCert.close();

				Intent intn;

				if (haCertificati) {
					intn = new Intent(getApplicationContext(),
							CertificatiActivity.class);
				} else {
					intn = new Intent(getApplicationContext(),
							CertificatoActivity.class);
				}
				intn.putExtra("idPaz", idPaz + "");
				intn.putExtra("cap", capResidenza );
				intn.putExtra("cognNome", txtPaz.getText().toString());
				intn.putExtra("ssnID", txtSSNID.getText().toString());
				intn.putExtra("codFisc", txtCF.getText().toString());
				startActivityForResult(intn, 3);
			}
		});

		btnRicetta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// se c'è una terapia in corso vai su TerapieActivity.java
				// altrimenti vai a ProntuarioActivity.java
				Intent intn;
				// haTerapia reflects the rows loaded in fillData plus any insert made since in
				// onActivityResult.
				if (haTerapia) {
					intn = new Intent(getApplicationContext(),
							TerapieActivity.class);
				} else {
					intn = new Intent(getApplicationContext(),
							ProntuarioActivity.class);
				}

				intn.putExtra("ssnID", txtSSNID.getText().toString());
				intn.putExtra("idPaz", idPaz + "");
				// "esRedd" is added only when the box is checked, so receivers find the extra
				// absent, not 0, otherwise.
				if (chkEsReddito.isChecked()) {
					intn.putExtra("esRedd", 1);
				}
				startActivityForResult(intn, REQUEST_FARMACO_CODE);
			}
		});

		txtAddTerapia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// vai a ProntuarioActivity.java
				Intent intn = new Intent(getApplicationContext(),
						ProntuarioActivity.class);

				intn.putExtra("idPaz", idPaz + "");
				startActivityForResult(intn, REQUEST_FARMACO_CODE);
			}
		});

		btnVisita.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// vai a VisiteDomicActivity.java
				Intent intn = new Intent(getApplicationContext(),
						VisiteDomicActivity.class);

				intn.putExtra("idPaz", idPaz + "");
				intn.putExtra("ssnID", txtSSNID.getText().toString());
				intn.putExtra("cognNome", txtPaz.getText().toString());

				startActivity(intn);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		switch (requestCode) {

		case REQUEST_FARMACO_CODE:

			// Any code other than RESULT_CANCELED, RESULT_OK included, goes on and reads the
			// returned intent.
			if (resultCode != RESULT_CANCELED) {

				long idF = data.getLongExtra("idFar", -1);

				// -1 is the default above, meaning the result carried no drug id.
				if (idF != -1) {

					Uri farUri = Uri.withAppendedPath(
							MDB2000ContentProvider.FARMACI_URI,
							idF + "");

					Cursor cursorTer = getContentResolver().query(farUri,
							null, null, null, null);

					if (cursorTer != null) {

						cursorTer.moveToFirst();
						// Copies code, name, class and note from the drug row; the rest are fixed
						// defaults: quantity 1, "N" for non-substitutable and chronic, "nessuna"
						// exemption, today as start and an empty end date.
						ContentValues valori = new ContentValues();
						valori.put("ssn_id", txtSSNID.getText().toString());
						valori.put("codice", cursorTer.getString(cursorTer
								.getColumnIndexOrThrow("cod_aic")));
						valori.put("farmaco", cursorTer.getString(cursorTer
								.getColumnIndexOrThrow("farmaco")));
						valori.put("quantita", "1");
						valori.put("nonsost", "N");
						valori.put("cronico", "N");
						valori.put("ese", "nessuna");
						valori.put("classe", cursorTer
								.getString(cursorTer
										.getColumnIndexOrThrow("classe")));
						valori.put("nota", cursorTer
								.getString(cursorTer
										.getColumnIndexOrThrow("nota")));
						valori.put("dtinizio", sdf.format(new Date()));
						valori.put("dtfine", "");

						Uri UriTer = getContentResolver().insert(
								MDB2000ContentProvider.TERAPIE_URI,
								valori);

						if (UriTer != null) {

							// Passing ultimo false puts a divider after the new entry, and the
							// empty farmCronico keeps it in the default colour.
							inflateElement(
									listaTer,
									cursorTer.getString(cursorTer
											.getColumnIndexOrThrow("farmaco")),
									"", false, idF + "","");
						}

						if (UriTer != null) {
							this.haTerapia = true;
						}
						cursorTer.close();
					}
				}
			}
			
			break;

		default:
			break;
		}
	}

	private void fillData() {

		// dati demografici

		Uri pazUri = Uri.withAppendedPath(
				MDB2000ContentProvider.PAZIENTI_URI,
				Uri.encode(idPaz));

		// A single patient row is expected; only the first is read.
		Cursor cursorPz = getContentResolver().query(pazUri, null, null,
				null, null);

		if (cursorPz != null) {

			cursorPz.moveToFirst();
			txtPaz.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("cognome"))
					+ " "
					+ cursorPz.getString(cursorPz
							.getColumnIndexOrThrow("nome")));

			txtIndirizzo.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("domicIndirizzo"))
					+ ", "
					+ cursorPz.getString(cursorPz
							.getColumnIndexOrThrow("domicCivico")));

			txtIndirizzo2.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("domicCap"))
					+ " "
					+ cursorPz.getString(cursorPz
							.getColumnIndexOrThrow("domicComune")));

			txtCF.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("codfiscale")));

			txtSSNID.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("ssn_id")));

			capResidenza = cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("domicCap"));

			Integer reddito = cursorPz.getInt(cursorPz
					.getColumnIndexOrThrow("esReddito"));

			if (reddito == 1) {
				chkEsReddito.setChecked(true);
			}

			txtEmail.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("email")));
			// Row and its divider are hidden together so no stray line is left under the telephone
			// row.
			if (txtEmail.getText().toString().isEmpty()) {
				rowEmail.setVisibility(View.GONE);
				dividerMail.setVisibility(View.GONE);
			}
			txtTelefono.setText(cursorPz.getString(cursorPz
					.getColumnIndexOrThrow("telefono")));

		}

		cursorPz.close();

		// esenzioni

		Uri eseUri = Uri.withAppendedPath(
				MDB2000ContentProvider.ESENZIONI_FILTER_URI,
				Uri.encode(txtSSNID.getText().toString()));

		// getString(1) and getString(2) below follow this order: exemption code as main text,
		// description as sub text.
		String[] projection = new String[] { "esenzioni._id",
				"esenzioni.codice", "cod_esenzioni.descrizione" };

		Cursor cursorEse = getContentResolver().query(eseUri, projection,
				null, null, null);

		boolean ultimo = false;

		while (cursorEse.moveToNext()) {

			// rendi visibile il divider delle esenzioni
			View divider = findViewById(R.id.dividerEsenzione);
			divider.setVisibility(View.VISIBLE);

			// Marks the last row so it gets no trailing divider; with 3 rows, position 2 gives 2 +
			// 1 == 3.
			if (cursorEse.getCount() == cursorEse.getPosition() + 1) {
				ultimo = true;
			}

			inflateElement(listaEse, cursorEse.getString(1),
					cursorEse.getString(2), ultimo, "","");
		}

		cursorEse.close();

		// terapie

		Uri terUri = Uri.withAppendedPath(
				MDB2000ContentProvider.TERAPIE_FILTER_URI,
				Uri.encode(txtSSNID.getText().toString()));

		// Sorting cronico descending puts "S" before "N", so chronic drugs come first, then newest
		// start date, then name.
		Cursor cursorTer = getContentResolver().query(terUri, null, null,
				null, "cronico desc,dtinizio desc,farmaco asc");

		ultimo = false;

		while (cursorTer.moveToNext()) {

			this.haTerapia = true;

			if (cursorTer.getCount() == cursorTer.getPosition() + 1) {
				ultimo = true;
			}

			// With a null projection, column 2 is shown as the drug name and column 9 is passed as
			// the chronic flag, so these positions depend on the provider's column order.
			inflateElement(
					listaTer,
					cursorTer.getString(2),
					"",
					ultimo, "", cursorTer.getString(9));
		}

		cursorTer.close();

		// problemi clinici

		Uri probUri = Uri.withAppendedPath(
				MDB2000ContentProvider.PROBLEMI_FILTER_URI,
				Uri.encode(txtSSNID.getText().toString()));

		Cursor cursorProb = getContentResolver().query(probUri, null, null,
				null, "dtinizio desc");

		ultimo = false;

		while (cursorProb.moveToNext()) {

			if (cursorProb.getCount() == cursorProb.getPosition() + 1) {
				ultimo = true;
			}

			// Column 4 holds the start date and column 2 the problem text; a row missing either is
			// not shown.
			String dtUS = cursorProb.getString(4);
			if (dtUS != null) {

				if (cursorProb.getString(2) != null) {

					// yyyyMMdd -> dd/MM/yyyy
					if (dtUS.length() == 8) {
						// "12345678" becomes "78/56/1234"; strings of any other length are shown
						// unchanged.
						dtUS = dtUS.substring(6) + "/" + dtUS.substring(4, 6)
								+ "/" + dtUS.substring(0, 4);
					}

					inflateElement(listaProb, cursorProb.getString(2), dtUS,
							ultimo, "","");
				}
			}
		}

		cursorProb.close();
	}

	/**
	 * Appends one entry to ly: the styled main text, an optional lower-cased sub text, then a
	 * divider unless ultimo is set; farmCronico is read only for the therapy list.
	 */
	private void inflateElement(LinearLayout ly, String mainText,
			String subText, boolean ultimo, String idF, String farmCronico) {

		TextView mainTv = new TextView(this);
		mainTv.setText(mainText);
		mainTv.setTextAppearance(getApplicationContext(),
				R.style.list_item_wh);
		mainTv.setPadding(0, 5, 0, 0);

		if (ly.getId() == R.id.elencoTerapie) {
			
			// Chronic therapies, flagged "S", are drawn in dark green.
			if (farmCronico.equalsIgnoreCase("S")) {
				mainTv.setTextColor(getResources().getColor(R.color.verde_scuro));
			}
			
			mainTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					TextView tv = (TextView) v;

					// recupera il nome del farmaco
					String farmaco = tv.getText().toString();

					// trova il codice del farmaco
					Cursor cursorTer = getContentResolver().query(
							MDB2000ContentProvider.TERAPIE_URI, null,
							"farmaco=?", new String[] { farmaco }, null);

					String codFarmaco = "111";

					if (cursorTer.moveToNext()) {
						codFarmaco = cursorTer.getString(3);
					}

					if (!cursorTer.isClosed()) {
						cursorTer.close();
					}

					// rimuovi lo zero davanti se necessario e confronta in
					// entrambi i modi
					if (codFarmaco.startsWith("0")) {
						codFarmaco = codFarmaco.substring(1);
					}

					Cursor cursorFar = getContentResolver().query(
							MDB2000ContentProvider.FARMACI_URI, null,
							"cod_aic=? OR cod_aic=?",
							new String[] { codFarmaco, "0" + codFarmaco }, null);

					// Column 0 is taken as the drug id; it stays 0 when nothing matches, and then
					// no screen opens.
					long idFarmaco = 0;
					if (cursorFar.moveToNext()) {
						idFarmaco = cursorFar.getLong(0);
					}

					if (!cursorFar.isClosed()) {
						cursorFar.close();
					}

					if (idFarmaco > 0) {

						Intent intn = new Intent(getApplicationContext(),
								FarmacoActivity.class);
						intn.putExtra("idFar", idFarmaco);
						startActivity(intn);
					}
				}
			});
		}

		ly.addView(mainTv);

		// Exemptions pass a description here; therapies pass "", so only the main line is added.
		if (subText != null && !subText.isEmpty()) {
			TextView subTv = new TextView(this);
			subTv.setText(subText.toLowerCase(Locale.ITALIAN));
			ly.addView(subTv);
		}

		if (!ultimo) {
			// One-pixel-high, full-width separator between consecutive entries.
			View divider = new View(this);
			divider.setMinimumHeight(1);
			divider.setBackgroundResource(R.drawable.list_divider_wh);
			divider.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ly.addView(divider);
		}
	}
}
