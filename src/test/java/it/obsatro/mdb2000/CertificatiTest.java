/*
 * Robolectric tests of sick-leave certificates, driven from the patient sheet against the
 * simulated server. Helpers seed preferences, a patient with one problem, and certificate rows
 * through the content provider. Other helpers read single columns back and pick dates by clicking
 * the calendar dialog's month arrows and day. Tests cover a Sistema TS send with SMS, a send to
 * the studio server, a rejected PIN, form validation, the certificate list with PDFs and
 * cancellations, and the background update service.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.database.MDB2000DatabaseHelper;
import it.obsatro.mdb2000.utils.ListaPazientiTSThread;
import it.obsatro.mdb2000.utils.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Certificati di malattia: Sistema TS, INPS e gateway SMS simulati; regole di CrittografiaTS e XMLParser. */
@RunWith(RobolectricTestRunner.class)
public class CertificatiTest extends ConServerSimulato {

	/**
	 * Patient tax code that is seeded here and then expected in what the servers receive.
	 */
	static final String CF = "VRDLCU80A01H501Z";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Day/month/year format shown by the form's date fields; it is used both to read the current
	 * date and to check the picked one.
	 */
	private final SimpleDateFormat ita = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);

	@Before
	public void avvia() throws Exception {
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
	}

	/** Medico del Lazio: i certificati vanno al Sistema TS. */
	static void medicoTS(String pin) {
		// Writes the Lazio region and ASL codes, the password and the PIN into the preferences the
		// app reads. An empty PIN is how one test obtains a rejection.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("descRegione", "Lazio").putString("codRegione", "120")
				.putString("codASL", "201").putString("pswTS", "segreta").putString("PINcode", pin).commit();
	}

	/**
	 * Inserts patient VERDI LUCA with SSN id "SSN1" and returns the row id taken from the insert
	 * URI's last path segment. A null comune leaves the whole address null; otherwise the province
	 * is its first two letters in upper case, so "Roma" gives "RO". An "Influenza" problem is also
	 * written for "SSN1", and the motivation chooser later offers it.
	 */
	static long paziente(String comune, String cap) {
		Context ctx = RuntimeEnvironment.getApplication();
		ContentValues v = new ContentValues();
		v.put("ssn_id", "SSN1");
		v.put("cognome", "VERDI");
		v.put("nome", "LUCA");
		v.put("codfiscale", CF);
		v.put("domicIndirizzo", comune == null ? null : "Via Appia");
		v.put("domicCivico", comune == null ? null : "10");
		v.put("domicComune", comune);
		v.put("domicProv", comune == null ? null : comune.substring(0, 2).toUpperCase());
		v.put("domicCap", cap);
		v.put("telefono", "333 1234567");
		long id = Long.parseLong(ctx.getContentResolver().insert(MDB2000ContentProvider.PAZIENTI_URI, v).getLastPathSegment());
		new MDB2000DatabaseHelper(ctx).getWritableDatabase().execSQL(
				"insert into problemi (ssn_id, problema, dtinizio) values ('SSN1', 'Influenza', '20240101')");
		return id;
	}

	/**
	 * Inserts a certificate for "SSN1", using dtinizio as the emission, start and end date, and
	 * returns its row id. Tests vary dainviare, the protocols and the pdf path to reach each list
	 * state.
	 */
	private long certificato(String dtinizio, Integer dainviare, String protocollo, String annullo, String pdf) {
		ContentValues v = new ContentValues();
		v.put("ssn_id", "SSN1");
		v.put("dtemissione", dtinizio);
		v.put("dtinizio", dtinizio);
		v.put("dtfine", dtinizio);
		v.put("motivazione", "Lombalgia");
		v.put("tipo_certificato", "I");
		v.put("tipo_visita", "A");
		v.put("cap_residenza", "00118");
		v.put("dainviare", dainviare);
		v.put("protocollo", protocollo);
		v.put("protocollo_annullamento", annullo);
		v.put("pdf", pdf);
		return Long.parseLong(ctx.getContentResolver().insert(MDB2000ContentProvider.CERTIFICATI_URI, v).getLastPathSegment());
	}

	/**
	 * Reads one column of a certificate by id through the provider and closes the cursor. A
	 * missing row yields "(nessuna riga)", which tests compare against to prove a row was deleted
	 * or never written.
	 */
	private String riga(long id, String colonna) {
		Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(MDB2000ContentProvider.CERTIFICATI_URI, "" + id), null, null, null, null);
		String s = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(colonna)) : "(nessuna riga)";
		c.close();
		return s;
	}

	/** Dalla scheda del paziente, il bottone "certificato" come lo tocca l'utente. */
	static <T extends Activity> T apri(long idPaz, Class<T> attesa) {
		PazienteActivity scheda = Supporto.scheda(idPaz);
		scheda.findViewById(R.id.certificato).performClick();
		return Supporto.avviata(scheda, attesa);
	}

	/** Tocca il giorno nel calendario (stand-in Caldroid) aperto dal campo data. */
	private void scegli(CertificatoActivity act, TextView campo, Calendar giorno) throws Exception {
		// The field's current date tells which month the calendar opens on.
		Calendar mostrato = Calendar.getInstance();
		mostrato.setTime(ita.parse(campo.getText().toString()));
		campo.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View cal = act.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT").getView();
		// The months to move are the difference of year*12+month. For example, from March to
		// January of the same year the result is (0)-(2) = -2, so "<" is clicked twice.
		int mesi = giorno.get(Calendar.YEAR) * 12 + giorno.get(Calendar.MONTH) - mostrato.get(Calendar.YEAR) * 12 - mostrato.get(Calendar.MONTH);
		for (; mesi != 0; mesi -= Integer.signum(mesi)) cerca(cal, mesi > 0 ? ">" : "<").performClick();
		// The day is clicked by its number text. The assertion then requires the field to show
		// exactly the chosen date.
		cerca(cal, "" + giorno.get(Calendar.DAY_OF_MONTH)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ita.format(giorno.getTime()), campo.getText().toString());
	}

	/**
	 * Depth-first search for the first TextView whose text equals the string exactly, or null when
	 * there is none.
	 */
	private static View cerca(View v, String testo) {
		if (v instanceof TextView && testo.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = cerca(((ViewGroup) v).getChildAt(i), testo);
			if (t != null) return t;
		}
		return null;
	}

	private static Calendar oggiPiu(int giorni) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, giorni);
		return c;
	}

	/**
	 * Full Sistema TS path: the form starts prefilled with the patient and today's date, the end
	 * moves to three days later, the motivation comes from the chooser, and SMS is enabled. The
	 * server record must carry the tax code, the PIN and the end date as yyyy-MM-dd. Local row 1
	 * must hold the returned protocol and reception date with dainviare 0. One SMS with the
	 * protocol must reach the phone number with its space removed.
	 */
	@Test
	public void sistemaTS_protocolloSalvatoESms() throws Exception {
		medicoTS("1234567890");
		CertificatoActivity act = apri(paziente("Roma", "00118"), CertificatoActivity.class);
		assertEquals("VERDI LUCA", ((TextView) act.findViewById(R.id.txtPazCert)).getText().toString());
		assertEquals(ita.format(oggiPiu(0).getTime()), ((TextView) act.findViewById(R.id.txtInizio)).getText().toString());
		scegli(act, act.findViewById(R.id.txtFine), oggiPiu(3));
		act.findViewById(R.id.btnChoose).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals("Influenza", ((EditText) act.findViewById(R.id.txtMotivazione)).getText().toString());
		((CheckBox) act.findViewById(R.id.chkSMS)).setChecked(true);
		act.findViewById(R.id.btnSend).performClick();
		Supporto.attendi(act::isFinishing);

		assertEquals("Certificato inviato.", ShadowToast.getTextOfLatestToast());
		// The server holds only this certificate, so the first entry is the one just sent.
		Map<String, String> ts = server.certificati.certificati.values().iterator().next();
		assertEquals(CF, ts.get("lavoratore/codiceFiscale"));
		assertEquals("1234567890", ts.get("pinCode"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(oggiPiu(3).getTime()), ts.get("certificato/dataFine"));
		assertEquals(ts.get("protocollo"), riga(1, "protocollo"));
		assertEquals(ts.get("dataRicezione"), riga(1, "dtprocesso"));
		assertEquals("0", riga(1, "dainviare"));
		// The SMS arrives separately from the certificate, so it gets its own wait.
		Supporto.attendi(() -> server.certificati.sms.size() == 1);
		assertEquals("3331234567", server.certificati.sms.get(0)[0]);
		assertTrue(server.certificati.sms.get(0)[1].contains(ts.get("protocollo")));
	}

	@Test
	public void lombardia_inviatoAlServerDiStudio() throws Exception {
		// Without medicoTS the certificate goes to the studio server, which stores it under the
		// region code and the local id "1".
		CertificatoActivity act = apri(paziente("Milano", "20121"), CertificatoActivity.class);
		((EditText) act.findViewById(R.id.txtMotivazione)).setText("Lombalgia");
		act.findViewById(R.id.btnSend).performClick();
		Supporto.attendi(act::isFinishing);
		assertEquals("Certificato inviato.", ShadowToast.getTextOfLatestToast());
		JSONObject ricevuto = server.certificatiLombardia.get(Supporto.COD_REG).get("1");
		assertEquals(CF, ricevuto.getString("cfpaz"));
		assertEquals("Lombalgia", ricevuto.getString("motivazione"));
		assertEquals("0", riga(1, "dainviare"));
		// l'esito che arriva a modulo chiuso e già raccolto aggiorna lo stesso il record
		long altro = certificato("20250110", 1, null, "", null);
		// The handler's activity reference is cleared before an OK result for another row is
		// delivered. The row must still end with dainviare 0, so saving the result does not need
		// the form to be open.
		CertificatoActivity.IncomingHandler h = new CertificatoActivity.IncomingHandler(act);
		h.act.clear();
		Message m = Message.obtain();
		m.getData().putString("esito", "OK");
		m.getData().putString("idC", "" + altro);
		h.handleMessage(m);
		assertEquals("0", riga(altro, "dainviare"));
	}

	@Test
	public void rifiutoSistemaTS_cancellaLaRiga() throws Exception {
		// With an empty PIN the server refuses. The toast carries its reason, the local row is
		// removed and the server stores nothing.
		medicoTS("");
		CertificatoActivity act = apri(paziente("Roma", "00118"), CertificatoActivity.class);
		((EditText) act.findViewById(R.id.txtMotivazione)).setText("Lombalgia");
		act.findViewById(R.id.btnSend).performClick();
		Supporto.attendi(act::isFinishing);
		assertEquals("Certificato NON inviato. Prego riprovare\nPIN code non valido", ShadowToast.getTextOfLatestToast());
		assertEquals("(nessuna riga)", riga(1, "dainviare"));
		assertTrue(server.certificati.certificati.isEmpty());
	}

	@Test
	public void validazione() throws Exception {
		medicoTS("1234567890");
		CertificatoActivity act = apri(paziente(null, null), CertificatoActivity.class);
		// Two sends: the first triggers errors on start date, motivation and CAP. The second fixes
		// those and triggers errors on end date, mobile number and residence. Neither send may
		// save a row or reach the server.
		TextView inizio = act.findViewById(R.id.txtInizio), fine = act.findViewById(R.id.txtFine);
		EditText motivo = act.findViewById(R.id.txtMotivazione), cap = act.findViewById(R.id.txtCapResidenza), cell = act.findViewById(R.id.txtCellulare);
		TextView residenza = act.findViewById(R.id.btnVerificaResidenza);
		// "Inizio" prima di ieri, motivazione vuota, CAP corto ("null" del paziente senza CAP)
		scegli(act, inizio, oggiPiu(-3));
		act.findViewById(R.id.btnSend).performClick();
		assertNotNull(inizio.getError());
		assertNotNull(motivo.getError());
		assertEquals("campo obbligatorio", cap.getError().toString());
		// fine prima dell'inizio, SMS a un fisso, residenza mancante fuori Lombardia
		scegli(act, inizio, oggiPiu(0));
		scegli(act, fine, oggiPiu(-1));
		motivo.setText("Influenza");
		cap.setText("00118");
		((CheckBox) act.findViewById(R.id.chkSMS)).setChecked(true);
		cell.setText("0612345678");
		act.findViewById(R.id.btnSend).performClick();
		assertNull(inizio.getError());
		assertEquals("non può essere minore della data inizio", fine.getError().toString());
		assertEquals("dato non valido", cell.getError().toString());
		assertEquals("dati mancanti", residenza.getError().toString());
		assertEquals("(nessuna riga)", riga(1, "dainviare"));
		assertTrue(server.certificati.certificati.isEmpty());
	}

	/**
	 * A menu item whose context info points at list position posizione, so onContextItemSelected
	 * can be called directly, as after a long press on that row.
	 */
	private static MenuItem voce(int id, int posizione) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, posizione, 0);
			}
		};
	}

	@Test
	public void elencoPdfEAnnullo() throws Exception {
		medicoTS("1234567890");
		long idPaz = paziente("Roma", "00118");
		// Four rows, newest start date first: one still to send, one with a TS protocol, one
		// cancelled, and one with a studio-server protocol and PDF. The servers already know the
		// second and the fourth.
		long daInviare = certificato("20250110", 1, null, "", null);
		long ts = certificato("20250105", 0, "900000555", null, null);
		certificato("20250101", 0, "900000777", "900000778", null);
		long lomb = certificato("20241201", 0, "20150099", "", "pdf/20150099.pdf");
		server.certificati.certificati.put("900000555", new HashMap<>(Map.of("protocollo", "900000555", "lavoratore/codiceFiscale", CF,
				"medico/codiceFiscale", Supporto.CF_MEDICO, "certificato/dataInizio", "2025-01-05", "certificato/dataFine", "2025-01-05")));
		server.certificatiLombardia.put(Supporto.COD_REG, new HashMap<>(Map.of("99", new JSONObject().put("protocollo", "20150099"))));
		CertificatiActivity act = apri(idPaz, CertificatiActivity.class);
		ListView lista = act.getListView();
		Supporto.attendi(() -> lista.getAdapter().getCount() == 4);
		// Expected title colours by row: blue for the one to send, green for protocolled, red for
		// the cancelled one.
		int[] colori = { R.color.transparent_blue, R.color.verde_scuro, R.color.rosso_scuro, R.color.verde_scuro };
		for (int i = 0; i < 4; i++) {
			View r = lista.getAdapter().getView(i, null, lista);
			assertEquals(act.getResources().getColor(colori[i]), ((TextView) r.findViewById(android.R.id.text1)).getCurrentTextColor());
			assertEquals(i == 2, ((TextView) r.findViewById(R.id.txtAnnullo)).getText().toString().startsWith("annullato"));
		}
		// Stored yyyyMMdd dates are shown as dd/MM/yyyy, so "20250105" becomes "05/01/2025".
		assertEquals("05/01/2025 - 05/01/2025", ((TextView) lista.getAdapter().getView(1, null, lista).findViewById(android.R.id.text1)).getText().toString());

		// Mostra PDF: fuori Lombardia il PDF dell'INPS salvato e il visualizzatore
		act.onContextItemSelected(voce(0, 1));
		Supporto.attendi(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(act).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		assertTrue(viewer.getData().getPath().startsWith(act.getExternalFilesDir(null).getPath()));
		// Read as ISO-8859-1 so that every byte maps to one character and the text checks work on
		// binary PDF content.
		String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("900000555") && pdf.contains(CF));
		// in Lombardia il PDF del server di studio
		ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("descRegione", "Lombardia").commit();
		act.onContextItemSelected(voce(0, 3));
		// The file is opened from the server address, plus "/mdbMobile/", plus the stored pdf
		// path.
		assertEquals(server.indirizzo() + "/mdbMobile/pdf/20150099.pdf", shadowOf(act).getNextStartedActivity().getDataString());

		// Annulla in Lombardia, poi senza protocollo, poi al Sistema TS
		act.onContextItemSelected(voce(2, 3));
		Supporto.attendi(() -> "Richiesta di annullamento inviata.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.certificatiLombardia.get(Supporto.COD_REG).get("99").has("protocolloannullamento"));
		// la stessa risposta a elenco chiuso e già raccolto aggiorna lo stesso il record
		CertificatiActivity.IncomingHandler h = new CertificatiActivity.IncomingHandler(act);
		h.act.clear();
		// The reply arrives with the activity reference already cleared, and it must still set the
		// row's dainviare to 0.
		h.handleMessage(h.obtainMessage(5, (int) daInviare, 0, "1"));
		assertEquals("0", riga(daInviare, "dainviare"));
		act.onContextItemSelected(voce(2, 0));
		// Row 0 has no protocol, so cancelling it stops at this toast.
		assertEquals("certificato non protocollato, impossibile annullare.", ShadowToast.getTextOfLatestToast());
		// The region is set back to Lazio because the PDF step switched it to Lombardia.
		medicoTS("1234567890");
		act.onContextItemSelected(voce(2, 1));
		Supporto.attendi(() -> "Certificato annullato!".equals(ShadowToast.getTextOfLatestToast()));
		// The cancellation id returned by the server is saved locally, while the studio-server row
		// keeps its protocol.
		assertEquals(server.certificati.certificati.get("900000555").get("idAnnullamento"), riga(ts, "protocollo_annullamento"));
		assertEquals("20150099", riga(lomb, "protocollo"));
	}

	@Test
	public void updateServiceInviaAlSistemaTS() throws Exception {
		medicoTS("1234567890");
		paziente("Roma", "00118");
		String oggi = new SimpleDateFormat("yyyyMMdd").format(oggiPiu(0).getTime());
		// A row with null dates stays pending and must not stop the dated row from being sent.
		certificato(null, 1, null, "", null); // riga senza date: resta in sospeso, le altre partono
		long id = certificato(oggi, 1, null, "", null);
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		Supporto.attendi(() -> riga(id, "protocollo") != null);
		Map<String, String> ts = server.certificati.certificati.get(riga(id, "protocollo"));
		assertEquals(CF, ts.get("lavoratore/codiceFiscale"));
		assertEquals("Via Appia 10", ts.get("lavoratore/residenza/indirizzo"));
		assertEquals("0", riga(id, "dainviare"));
		// finito il lavoro, nessun thread di utils resta vivo nel suo looper
		new ListaPazientiTSThread(ctx, new Handler(Looper.getMainLooper()), server.indirizzo() + "/nessuno", "", "").start();
		Supporto.attendi(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("it.obsatro.mdb2000.utils.")));
	}
}
