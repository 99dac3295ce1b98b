/*
 * Lets the user issue an illness certificate for one patient. It loads the patient's domicile and
 * phone from the content provider, then collects dates, reason, visit and certificate type, CAP
 * and an optional availability address, and validates them. It then saves a certificate row
 * flagged as pending and sends it on a background thread. When the stored region description is
 * Lombardia, the data goes as JSON to the configured server; otherwise a filled XML template with
 * an encrypted PIN and fiscal code is sent. IncomingHandler receives the outcome, marks the row
 * sent or deletes it, and closes the screen.
 */
package it.obsatro.mdb2000;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.CrittografiaTS;
import it.obsatro.mdb2000.utils.SendCertificatoTSThread;
import it.obsatro.mdb2000.utils.SendCertificatoThread;
import it.obsatro.mdb2000.utils.XMLParser;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields so the picker listeners, validaCampi, onActivityResult and the send
 * listener can all read and update it across callbacks.
 */
public class CertificatoActivity extends FragmentActivity {
	Spinner spnTipo;
	Spinner spnVisita;
	TextView txtPaz;
	TextView txtInizio;
	TextView txtFine;
	EditText txtMotivazione;
	EditText txtCAPresidenza;
	EditText txtCellulare;
	CheckBox chkSMS;
	CheckBox chkReperib;
	
	Button btnVerificaResidenza;
	
	/**
	 * Replaced on every tap of a date field; each listener dismisses whichever instance is
	 * current.
	 */
	private CaldroidFragment dialogCaldroidFragment;
	/**
	 * Both dates start at the current moment, so a fresh form shows today as start and end until a
	 * picker or onActivityResult replaces them.
	 */
	private Calendar startDate = Calendar.getInstance();
	private Calendar endDate = Calendar.getInstance();
	
	/**
	 * Used for the stored row, the JSON body and validation, because a yyyyMMdd string parsed as a
	 * number sorts like the calendar.
	 */
	private SimpleDateFormat dfSISS = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
	/**
	 * Day format written into the XML template date fields.
	 */
	private SimpleDateFormat dfSistTS = new SimpleDateFormat("yyyy-MM-dd",Locale.ITALY);
	/**
	 * Day/month/year text shown to the user, also passed to the TS send thread as the end date.
	 */
	private SimpleDateFormat tfITA= new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);

	/**
	 * Request codes for the two address lookups, matched in onActivityResult.
	 */
	public static final int REQUEST_RESIDENZA = 15680;
	public static final int REQUEST_REPERIBILITA = 15681;
	String ssnID = "";
	String cognNome;
	String telefono;
	String residIndirizzo;
	String residComune;
	String residProv;
	String residCap;
	String codFiscPaz = "";
	/**
	 * Empty defaults let the availability values be trimmed and sent even if the lookup never
	 * filled them.
	 */
	String reperibCitofono = "";
	String reperibIndirizzo = "";
	String reperibComune = "";
	String reperibProv = "";
	String reperibCap = "";
	String reperibIstat= "";
	String cognome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.certificato);
      
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setDisplayShowHomeEnabled(true);
      getActionBar().setTitle("Emissione Certificato");
      
      // The caller must supply the ssnID extra; it keys the patient query, the problem list and
      // the saved certificate row.
      ssnID = getIntent().getExtras().getString("ssnID");
	  Cursor cursorPaz = getContentResolver().query(MDB2000ContentProvider.PAZIENTI_URI, null, "ssn_ID=?", new String[] { ssnID }, null);
	  // Only the first matching patient row is read; without one, the patient fields keep their
	  // initial values.
	  if (cursorPaz.moveToNext()){
		  cognNome = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("cognome")) + " " + cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("nome"));
		  cognome = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("cognome"));
		  
	  	  residCap = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("domicCap"));

	  	  telefono = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("telefono")) + "";
	  	  // Separators are stripped so the length and leading-digit test below sees only the
	  	  // digits, e.g. "3.45/6" becomes "3456".
	  	  telefono = telefono.replace("/", "").replace(" ", "").replace("-", "").replace(".", "").replace("\\", "");
	  	  // Concatenating "" turns a null column into the text "null", which replace then empties,
	  	  // so a missing comune becomes ""; validaCampi tests for that empty string.
	  	  residComune = (cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("domicComune")) + "").replace("null", "");
	  	  // Street and house number are joined by a space, then trimmed with any "null" text
	  	  // removed.
	  	  residIndirizzo = cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("domicIndirizzo")) + " " +cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("domicCivico"));
	  	  residIndirizzo = residIndirizzo.trim().replace("null", "");

	  	  residProv = (cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("domicProv"))  + "").replace("null", "");
	  	  codFiscPaz= cursorPaz.getString(cursorPaz.getColumnIndexOrThrow("codfiscale"));
	  }
	  if(!cursorPaz.isClosed()) cursorPaz.close();

      
      txtPaz = (TextView) findViewById(R.id.txtPazCert);
      txtInizio = (TextView) findViewById(R.id.txtInizio);
      txtFine= (TextView) findViewById(R.id.txtFine);
      txtMotivazione= (EditText) findViewById(R.id.txtMotivazione);
      txtCAPresidenza = (EditText) findViewById(R.id.txtCapResidenza) ;
      txtCellulare= (EditText) findViewById(R.id.txtCellulare);
      chkSMS = (CheckBox) findViewById(R.id.chkSMS);
      chkReperib = (CheckBox) findViewById(R.id.chkReperib);
      
      spnTipo = (Spinner) findViewById(R.id.spinTipo);
      spnVisita = (Spinner) findViewById(R.id.spinVisita);
      
      ImageButton buttonChoose= (ImageButton) findViewById(R.id.btnChoose);
      final Button buttonSend = (Button) findViewById(R.id.btnSend);
      btnVerificaResidenza = (Button) findViewById(R.id.btnVerificaResidenza);
      
      // IMPOSTA LE LISTENER CALDROID
      final CaldroidListener listenerStart = new CaldroidListener() {
	        @Override
	        public void onSelectDate(Date date, View view) {
	        	startDate.setTime(date);
	        	txtInizio.setText(tfITA.format(startDate.getTime()));
	        	dialogCaldroidFragment.dismiss();
	        	// A start later than the present moment shows in dark red; anything else reverts
	        	// to black.
	        	if (startDate.after(Calendar.getInstance())){
	        		txtInizio.setTextColor(getResources().getColor(R.color.rosso_scuro));
	        	}
	        	else{
	        		txtInizio.setTextColor(Color.BLACK);
	        	}
	        }
	    };
	
	    final CaldroidListener listenerEnd = new CaldroidListener() {
	        @Override
	        public void onSelectDate(Date date, View view) {
	        	endDate.setTime(date);
	        	txtFine.setText(tfITA.format(endDate.getTime()));
	        	dialogCaldroidFragment.dismiss();
	        }
	    };

        // Spinner entries come from resources; only the first character of the chosen label is
        // later stored and sent as the code.
        ArrayAdapter<CharSequence> tipoadapter = ArrayAdapter.createFromResource(this, R.array.certif_array, R.layout.spinner);
        tipoadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnTipo.setAdapter(tipoadapter);
		
		ArrayAdapter<CharSequence> visitaAdapter= ArrayAdapter.createFromResource(this, R.array.visita_array, R.layout.spinner);
		visitaAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnVisita.setAdapter(visitaAdapter);
		
		txtPaz.setText(cognNome);
		txtInizio.setText(tfITA.format(startDate.getTime()));
		txtFine.setText(tfITA.format(endDate.getTime()));
		txtCAPresidenza.setText(residCap +"");
		
		  // Only a 9- or 10-character number starting with 3 prefills the mobile field; a 7-digit
		  // number is left out.
		  if(telefono.length()>8 && telefono.length()<11 && telefono.substring(0,1).equalsIgnoreCase("3")){
			  txtCellulare.setText(telefono);
		  }
		
		// ADDDATE LISTENER
		txtInizio.setOnClickListener(new OnClickListener(){ // visualizza il fragment (scegli inizio)
        	@Override
			public void onClick(View v) {
					// Each tap builds a new fragment wired to the start listener, opened on the
					// current start month and year with that day preselected.
					dialogCaldroidFragment= new CaldroidFragment();
					dialogCaldroidFragment.setCaldroidListener(listenerStart);
			        
					Bundle bundle = new Bundle();
	
				    bundle.putString("dialogTitle", "Inizio malattia");
				    bundle.putInt("startDayOfWeek", CaldroidFragment.SUNDAY);
				    bundle.putBoolean("fitAllMonths", false);
				    bundle.putInt("month", startDate.get(Calendar.MONTH) + 1); //perchè in questa sede i mesi vanno da 1 a 12 anziché da 0 a 11
				    bundle.putInt("year", startDate.get(Calendar.YEAR));
		
				    dialogCaldroidFragment.setArguments(bundle);
					dialogCaldroidFragment.setSelectedDates( startDate.getTime(),  startDate.getTime());
		
				    dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
				    // textColor is a static field of the calendar library's weekday adapter, so
				    // each dialog sets its own colour: green here, red in the end picker.
				    WeekdayArrayAdapter.textColor = getResources().getColor(R.color.verde_scuro);
			}});
        txtFine.setOnClickListener(new OnClickListener(){ // visualizza il fragment (scegli fine)
        	@Override
			public void onClick(View v) {
					dialogCaldroidFragment= new CaldroidFragment();
					dialogCaldroidFragment.setCaldroidListener(listenerEnd);
			        
					Bundle bundle = new Bundle();
	
				    bundle.putString("dialogTitle", "Fine malattia");
				    bundle.putInt("startDayOfWeek", CaldroidFragment.SUNDAY);
				    bundle.putBoolean("fitAllMonths", false);
				    bundle.putInt("month", endDate.get(Calendar.MONTH) + 1); //perchè in questa sede i mesi vanno da 1 a 12 anziché da 0 a 11
				    bundle.putInt("year", endDate.get(Calendar.YEAR));
		
				    dialogCaldroidFragment.setArguments(bundle);
					    // cal is yesterday at the current time of day, the earliest end the picker
					    // offers.
					    Calendar cal = Calendar.getInstance();
					    cal.add(Calendar.DATE,-1); // ieri
					    Date minDate = cal.getTime();
					dialogCaldroidFragment.setMinDate(minDate);
					    // imposta la data precedentemente selezionata
					dialogCaldroidFragment.setSelectedDates( endDate.getTime(),  endDate.getTime());
		
				    dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
				    WeekdayArrayAdapter.textColor = getResources().getColor(R.color.rosso_scuro);
			}}); 
        
        // motivazione !
        
        Uri probUri = Uri.withAppendedPath(MDB2000ContentProvider.PROBLEMI_FILTER_URI,Uri.encode(ssnID));	
	     // Problems for this patient, newest start date first; the cursor stays open because the
	     // choice dialog reads it later.
	     final Cursor cursorProb = getContentResolver().query(probUri, null, null, null, "dtinizio desc");
	     // With no recorded problems the picker button is hidden and the reason must be typed.
	     if(!cursorProb.moveToFirst()) buttonChoose.setVisibility(View.GONE);
	     
	     buttonChoose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 AlertDialog.Builder builder = new AlertDialog.Builder(CertificatoActivity.this);
					 builder.setTitle("Scelta della motivazione");
					 // The dialog lists the cursor's "problema" column; the tapped row's value at
					 // column index 2 is copied into the reason field.
					 builder.setCursor(cursorProb, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cursorProb.moveToPosition(which);
				            String scelta = cursorProb.getString(2);
				            dialog.dismiss();
				            txtMotivazione.setText(scelta);
						}}, "problema");
					 AlertDialog alert = builder.create();
					 alert.show();
				}
			});
	     
	     btnVerificaResidenza.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// richiama la residenza, fa comparire la view di ricerca
				Intent intn = new Intent(CertificatoActivity.this.getApplicationContext(), ReperibilitaActivity.class);
				intn.putExtra("cognome", "");
				intn.putExtra("residVia", residIndirizzo +"");
				intn.putExtra("residCAP", residCap +"");
				intn.putExtra("residComune", residComune +"");
				intn.putExtra("residProv", residProv +"");
				startActivityForResult(intn, REQUEST_RESIDENZA);
			}
		});
	     
	     chkReperib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only checking the box starts a lookup; unchecking keeps earlier values, but they
				// are sent only while the box is checked.
				if(chkReperib.isChecked()){
					// Passes only province and surname with empty address fields; a cancelled
					// result unchecks the box again in onActivityResult.
					Intent intn = new Intent(CertificatoActivity.this.getApplicationContext(), ReperibilitaActivity.class);
					intn.putExtra("residProv", residProv  +"");
					intn.putExtra("cognome", cognome  +"");
					intn.putExtra("residVia","");
					intn.putExtra("residCAP", "");
					intn.putExtra("residComune", "");
					startActivityForResult(intn, REQUEST_REPERIBILITA);
				}
			}
		});
	     
	     buttonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {  
				if(validaCampi()){
					// The button stays disabled for the rest of this screen; the handler closes
					// the activity when the send thread replies.
					buttonSend.setEnabled(false);
					IncomingHandler handler;
					SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
					String cR = settings.getString("codRegione", "");
					String cA = settings.getString("codASL","");
					// For region code "190", an ASL code starting with 1 is stored with that digit
					// replaced by 2, e.g. "105" becomes "205"; the XML branch reads codASL back
					// after this commit, so it sends the new value.
					if(cR.equalsIgnoreCase("190") && cA.substring(0, 1).equalsIgnoreCase("1") ){
						SharedPreferences.Editor prefEditor = settings.edit();
						prefEditor.putString("codASL", "2" + cA.substring(1));
						prefEditor.commit();
					}
					
					String cReg = settings.getString("CodReg","");
					String regione = settings.getString("descRegione", "");
					
					String pswTS = settings.getString("pswTS", "");
					String cFisc= settings.getString("CodFisc", "");
					// Basic credentials "CodFisc:pswTS" are Base64 encoded without line breaks;
					// only the TS thread receives them.
					String auth= cFisc + ":" + pswTS;
					auth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
			
					try{
			      	  // The row is inserted with dainviare 1 before sending, so it exists whatever
			      	  // the outcome; its id goes with the request and returns to the handler as
			      	  // idC.
			      	  ContentValues valori = new ContentValues();
			      	  valori.put("ssn_id", ssnID);
			      	  valori.put("dtemissione", dfSISS.format(Calendar.getInstance().getTime()));
			      	  valori.put("dtinizio", dfSISS.format(startDate.getTime()));
			      	  valori.put("dtfine", dfSISS.format(endDate.getTime()));
			      	  valori.put("motivazione", txtMotivazione.getText().toString());
			      	  // Visit and certificate types are the first character of the selected
			      	  // spinner label.
			      	  valori.put("tipo_visita", spnVisita.getSelectedItem().toString().substring(0, 1));
			      	  valori.put("tipo_certificato", spnTipo.getSelectedItem().toString().substring(0, 1));
				      	valori.put("tipo_operazione", "EMISSIONE");
				      	valori.put("cap_residenza", txtCAPresidenza.getText().toString());
				      	// Availability columns are written only when the box is checked, and
				      	// invia_sms only when SMS is checked.
				      	if(chkReperib.isChecked()){
				      		valori.put("reperib_citofono", reperibCitofono.trim());
				      		valori.put("reperib_indirizzo", reperibIndirizzo.trim());
				      		valori.put("reperib_comune", reperibComune.trim());
				      		valori.put("reperib_istat", reperibIstat + "");
				      		valori.put("reperib_prov", reperibProv.trim());
				      		valori.put("reperib_cap", reperibCap.trim());
				      	}
				      	valori.put("protocollo_annullamento", "");
				      	valori.put("dainviare",1);
				      	valori.put("cellulare", txtCellulare.getText().toString());
				      	if(chkSMS.isChecked()){
				      		valori.put("invia_sms", 1);
				      	}
				      	
			      	 Uri uriCertificato = getContentResolver().insert(MDB2000ContentProvider.CERTIFICATI_URI, valori);
			      	 String idCertificato = uriCertificato.getLastPathSegment();
					
					 	
					// Routing compares the stored region description ignoring case; any other
					// value, including empty, takes the XML path.
					if(regione.equalsIgnoreCase("Lombardia")){
					  // prepara il JSON per la Lombardia
					  JSONObject jObj = new JSONObject();
					  jObj.put("codMedico",cReg);			      
					  jObj.put("idCell", idCertificato);
					  jObj.put("ssnID",ssnID);
					  jObj.put("dataEmissione", dfSISS.format(Calendar.getInstance().getTime()));
					  jObj.put("dataInizio", dfSISS.format(startDate.getTime()));
					  jObj.put("dataFine", dfSISS.format(endDate.getTime()));
					  jObj.put("motivazione", txtMotivazione.getText().toString());
					  jObj.put("tipoVisita", spnVisita.getSelectedItem().toString().substring(0, 1));
					  jObj.put("tipoCertificato", spnTipo.getSelectedItem().toString().substring(0, 1));
					  jObj.put("capResidenza", txtCAPresidenza.getText().toString());
					  if(chkReperib.isChecked()){
						  jObj.put("repCitofono", reperibCitofono.trim());
						  jObj.put("repIndirizzo", reperibIndirizzo.trim());
						  jObj.put("repComune", reperibComune.trim());
						  jObj.put("repIstat", reperibIstat + "");
						  jObj.put("repProv", reperibProv.trim());
						  jObj.put("repCap", reperibCap.trim());
					  }
					  jObj.put("cellulare", txtCellulare.getText().toString());
					  jObj.put("cfpaz", codFiscPaz);
					  jObj.put("cognome_nome",cognNome);
					  // SMS is sent as the text "1" or "0".
					  if(chkSMS.isChecked()) jObj.put("SMS","1");
					  else jObj.put("SMS","0");
					  
					  
					  // invia il JSON al web service Lombardia
					  handler = new IncomingHandler(CertificatoActivity.this);
					 // The base address comes from the "server" preference, falling back to a
					 // built-in default, with the service path appended.
					 SendCertificatoThread thr = new SendCertificatoThread(handler,settings.getString("server", "https://203.0.113.5") + "/mdbMobile/insCertificato.aspx", jObj, idCertificato);
					 thr.start();
				}
				  else{
					  // altre regioni: invio al Sistema TS
					  String PINcodeCifrato;
					  String CodFiscCifrato;
					  	// The PIN and the patient's fiscal code are both encrypted with
					  	// CrittografiaTS before they go into the XML.
					  	PINcodeCifrato = CrittografiaTS.encode(CertificatoActivity.this, settings.getString("PINcode", ""), "sanitelcf");
					  	CodFiscCifrato = CrittografiaTS.encode(CertificatoActivity.this, codFiscPaz, "sanitelcf");
					  	XMLParser xp = new XMLParser(CertificatoActivity.this);
					  	if(chkReperib.isChecked()){
					  		// certificato con reperibilità
					  		xp.openXml(R.raw.invio_cert_ts_rep_2015);
					  		xp.ins_dato("citofono", reperibCitofono.trim());
					  		xp.ins_dato("viaReperibilita", reperibIndirizzo.trim());
					  		xp.ins_dato("comuneReperibilita", reperibComune.trim());
					  		xp.ins_dato("provinciaReperibilita", reperibProv.trim());
					  		xp.ins_dato("capReperibilita", reperibCap.trim());
					  	}
					  	else{
					  		// certificato senza reperibilità
					  		xp.openXml(R.raw.invio_cert_ts_2015);
					  	}
					  	
				        
					  	xp.ins_dato("pincode", PINcodeCifrato);
					  	xp.ins_dato("codiceRegione", settings.getString("codRegione", ""));
					  	xp.ins_dato("codiceASL", settings.getString("codASL", ""));
					  	xp.ins_dato("codFiscaleLav", CodFiscCifrato);
					  	xp.ins_dato("viaAbituale", residIndirizzo);
					  	// The CAP comes from the edited field, while street, comune and province
					  	// come from the patient record or the residence lookup.
					  	xp.ins_dato("capAbituale", txtCAPresidenza.getText().toString().trim());
					  	xp.ins_dato("comuneAbituale", residComune);
					  	xp.ins_dato("provinciaAbituale", residProv);
					  	xp.ins_dato("dataRilascio", dfSistTS.format(Calendar.getInstance().getTime()));
					  	xp.ins_dato("dataInizio", dfSistTS.format(startDate.getTime()));
					  	xp.ins_dato("dataFine", dfSistTS.format(endDate.getTime()));
					  	xp.ins_dato("tipoVisita",spnVisita.getSelectedItem().toString().substring(0, 1));
					  	xp.ins_dato("tipoCertificato",spnTipo.getSelectedItem().toString().substring(0, 1));
					  	xp.ins_dato("motivazione",txtMotivazione.getText().toString().trim()); 
					  	
					  	String cell ="";
					  	
					  	// The mobile number reaches the thread only when SMS is requested;
					  	// otherwise it is an empty string.
					  	if(chkSMS.isChecked()) cell = txtCellulare.getText().toString();
					  	
					  	handler = new IncomingHandler(CertificatoActivity.this);
					 // Hands over the auth string, the filled XML, the row id, the mobile number
					 // and the end date in display format.
					 SendCertificatoTSThread thr = new SendCertificatoTSThread(CertificatoActivity.this, handler, settings.getString("server", "https://certservice.sanita.finanze.it") + "/CertServiceWeb/CertificatiMedici", auth, xp.contenutoXML, idCertificato, cell, tfITA.format(endDate.getTime()));
					  thr.start();
					  }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
			}});
    }
    
    
    
    /**
     * Runs every check without stopping at the first failure, so each bad field shows its own
     * error and fixed fields have theirs cleared; returns true only when all pass.
     */
    public boolean validaCampi(){
    	String cR = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("codRegione", "");
    	boolean risposta = true;
    	String inizio = dfSISS.format(startDate.getTime());
		String fine = dfSISS.format(endDate.getTime());
		Calendar ieri = Calendar.getInstance();
		ieri.add(Calendar.DATE, -1);
		String numero = txtCellulare.getText().toString();
		// Dates compare as yyyyMMdd numbers. A start before yesterday is rejected only when the
		// certificate type label starts with "I".
		if(Long.parseLong(inizio) < Long.parseLong(dfSISS.format(ieri.getTime()))  && spnTipo.getSelectedItem().toString().substring(0, 1).equalsIgnoreCase("I")){
			txtInizio.setError("non può essere precedente a ieri");
			risposta = false;
		}
		else{
			txtInizio.setError(null);
		}
		// An equal start and end pass; only an end before the start fails.
		if(Long.parseLong(inizio) > Long.parseLong(fine) ){
			txtFine.setError("non può essere minore della data inizio");
			risposta = false;
		}
		else{
			txtFine.setError(null);
		}
		if(txtMotivazione.getText().toString().isEmpty()){
			txtMotivazione.setError("campo obbligatorio");
			risposta = false;
		}
		else{
			txtMotivazione.setError(null);
		}
		// Fewer than five characters fails; the generic-CAP, SMS and residence checks run only
		// inside this else branch.
		if(txtCAPresidenza.getText().toString().length() < 5 ){
			txtCAPresidenza.setError("campo obbligatorio");
			risposta = false;
		}
		else{
			txtCAPresidenza.setError(null);
			// For region code "030", a CAP whose fourth and fifth characters are "00" counts as
			// generic: "24100" fails, "24121" passes.
			if (txtCAPresidenza.getText().toString().substring(3, 5).equalsIgnoreCase("00") && cR.equalsIgnoreCase("030")){
				txtCAPresidenza.setError("non sono accettati cap generici. Es.24100");
		    	risposta = false;
			}
			// With SMS on, the number needs at least 9 characters and must start with 3 or +393.
			if(chkSMS.isChecked() && numero.length() <9){
				txtCellulare.setError("campo obbligatorio");
				risposta = false;
			}
			else if(chkSMS.isChecked() && ( !numero.substring(0, 1).equalsIgnoreCase("3") && !numero.substring(0, 4).equalsIgnoreCase("+393"))){
				txtCellulare.setError("dato non valido");
				risposta = false;
			}
			else{
				txtCellulare.setError(null);
			}
			// Outside region "030", an empty comune, street or province blocks sending; the error
			// sits on the lookup button and is cleared when the residence lookup returns all three
			// filled.
			if (!cR.equalsIgnoreCase("030") && (residComune.isEmpty() || residIndirizzo.isEmpty() || residProv.isEmpty()) ) {
				btnVerificaResidenza.setError("dati mancanti");
				risposta = false;
			}	
    	}
		
		return risposta;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // The action bar Up button just closes the screen.
		 switch (item.getItemId()) {
	     case android.R.id.home:
	         finish();
	         return true;
	     }
	     return false;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 carry Calendar extras that replace both dates; code 1 also recolours the
		// start field the same way as the start picker.
		switch (requestCode) {
		case 1:
			if(resultCode != RESULT_CANCELED){	
			    
				startDate = (Calendar) data.getExtras().get("date");
				endDate = (Calendar) data.getExtras().get("endDate");
				txtInizio.setText(tfITA.format(startDate.getTime()));
				txtFine.setText(tfITA.format(endDate.getTime()));
				if (startDate.after(Calendar.getInstance())){
		        	txtInizio.setTextColor(getResources().getColor(R.color.rosso_scuro));
		        }
		        else{
		        	txtInizio.setTextColor(Color.BLACK);
		        }
			}	
			break;
		case 2:
			if(resultCode != RESULT_CANCELED){	
			    
				startDate = (Calendar) data.getExtras().get("startDate");
				endDate = (Calendar) data.getExtras().get("date");
				txtInizio.setText(tfITA.format(startDate.getTime()));
				txtFine.setText(tfITA.format(endDate.getTime()));
			} 
			break;
			// The residence lookup replaces the street, comune, province and CAP, and rewrites the
			// CAP field.
			case REQUEST_RESIDENZA :
				if(resultCode != RESULT_CANCELED){	
					
					residIndirizzo = data.getStringExtra("indirizzo");
					residComune = data.getStringExtra("comune");
					residProv = data.getStringExtra("prov");
					residCap = data.getStringExtra("cap");
					txtCAPresidenza.setText(residCap);
					if(!residComune.isEmpty() &&  !residIndirizzo.isEmpty() &&!residProv.isEmpty()){
						btnVerificaResidenza.setError(null);
					}
				} 
				break;
				
			// Cancelling the availability lookup unchecks the box, so no empty availability data
			// goes with the certificate.
			case REQUEST_REPERIBILITA :
				if(resultCode != RESULT_CANCELED){	
					reperibCitofono = data.getStringExtra("citofono");
					reperibIndirizzo = data.getStringExtra("indirizzo");
					reperibComune = data.getStringExtra("comune");
					reperibProv = data.getStringExtra("prov");
					reperibCap = data.getStringExtra("cap");
					reperibIstat = data.getStringExtra("istat");
				}
				else{
					chkReperib.setChecked(false);
				}
				break;
		}	
		
	}
    
    /**
     * Static with a weak reference so a pending reply does not keep a closed activity alive.
     */
    static class IncomingHandler extends Handler {
    	WeakReference<CertificatoActivity> act;
    	Context ctx;
    	
        IncomingHandler(CertificatoActivity activity) {
            act = new WeakReference<CertificatoActivity>(activity);
            ctx = activity.getApplicationContext(); // per aggiornare il record anche ad attività chiusa
        }
        
        @Override
		public void handleMessage(Message msg) {
        	Bundle bundle= msg.getData();
        	// Replies lacking esito or idC are ignored and leave the activity open.
        	if(bundle.containsKey("esito") && bundle.containsKey("idC")){
        		String idCert = bundle.getString("idC");
        		  String esito = bundle.getString("esito");
        		  CertificatoActivity cAct = act.get();
        		  // "OK", ignoring case, clears dainviare on the row saved before sending and
        		  // shows a confirmation.
        		  if(esito.equalsIgnoreCase("OK")){
        			  // update del record su database
        			  Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, Uri.encode(idCert));
        			  ContentValues values = new ContentValues();
					  values.put("dainviare", 0);
					  ctx.getContentResolver().update(certUri, values, null, null);
					  Toast.makeText(ctx, "Certificato inviato." , Toast.LENGTH_LONG).show();
        		  }
        		  else{
        			  // A failed reply deletes the saved row and shows the error description only
        			  // when it carries protocolloTS; otherwise the row stays with dainviare 1.
        			  if(bundle.containsKey("protocolloTS")){
        				  // cancella il certificato 
        				  Uri certUri = Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, Uri.encode(idCert));
           			  	  ctx.getContentResolver().delete(certUri, null, null);

        				  String errore ="\n" + bundle.getString("descrErrore");
        			 
        				  Toast.makeText(ctx, "Certificato NON inviato. Prego riprovare" + errore, Toast.LENGTH_LONG).show();
        			  }
        		  }
        		  // The activity closes after any reply carrying both keys, if it still exists.
        		  if (cAct != null) cAct.finish();
        	}
        }
	}     
}
