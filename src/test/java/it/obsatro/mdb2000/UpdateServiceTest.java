/*
 * Tests UpdateService against the simulated server. Pending prescriptions, home visits and
 * Lombardy certificates are inserted through the content provider; a start command uploads them,
 * and their rows must leave the pending views. Certificate data returned by updateCertificati must
 * then be written back to the local row. A later start with nothing pending removes the service
 * notification, while a rejected prescription keeps it. UploadVisiteThread is also run directly to
 * check the result code it posts to a handler.
 */
package it.obsatro.mdb2000;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.SendRicetteThread;
import it.obsatro.mdb2000.utils.UpdateService;
import it.obsatro.mdb2000.utils.UploadVisiteThread;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** UpdateService invia ricette, visite e certificato lombardo in sospeso e applica updateCertificati. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends ConServerSimulato {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	private final ShadowNotificationManager notifiche = shadowOf((NotificationManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void avvia() throws Exception {
		// Sets up a Lombardy doctor pointing at the simulated server, with patient 1234567 present
		// for every test.
		Supporto.medico(server.indirizzo(), true);
		PazienteTest.paziente("1234567", null);
	}

	private void ricetta(String quantita) {
		ContentValues ter = new ContentValues();
		ter.put("ssn_id", "1234567");
		ter.put("farmaco", "TORVAST*30CPR RIV 20MG");
		ter.put("codice", "035604021");
		ter.put("quantita", quantita);
		ter.put("ese", "031");
		// dainviare = 1 marks the prescription as still to be sent.
		ter.put("dainviare", 1);
		cr.insert(MDB2000ContentProvider.TERAPIE_URI, ter);
	}

	/**
	 * Returns the row count of a URI; on the *_DAINVIARE_URI views this is the number of rows
	 * still to send.
	 */
	private int inSospeso(Uri uri) {
		return cr.query(uri, null, null, null, null).getCount();
	}

	/**
	 * The service notification is looked up by the id R.string.local_service_started.
	 */
	private Notification notifica() {
		return notifiche.getNotification(R.string.local_service_started);
	}

	@Test
	public void inviaTuttoInSospesoEAggiornaICertificati() throws Exception {
		ricetta("2");
		ContentValues vis = new ContentValues();
		vis.put("ssn_id", "1234567");
		vis.put("dtvisita", "20250310");
		vis.put("tipo", "ADI");
		vis.put("note", "Controllo pressione");
		cr.insert(MDB2000ContentProvider.VISITEDOMIC_URI, vis);
		vis.put("dtvisita", "20250317");
		cr.insert(MDB2000ContentProvider.VISITEDOMIC_URI, vis);
		ContentValues cert = new ContentValues();
		cert.put("ssn_id", "1234567");
		cert.put("dtemissione", "20250310");
		cert.put("dtinizio", "20250310");
		cert.put("dtfine", "20250314");
		cert.put("tipo_certificato", "I");
		cert.put("tipo_visita", "A");
		cert.put("motivazione", "Influenza");
		cert.put("cap_residenza", "20121");
		cert.put("dainviare", 1);
		cr.insert(MDB2000ContentProvider.CERTIFICATI_URI, cert);
		cert.put("ssn_id", "7654321"); // nessun paziente con questo ssn_id
		cr.insert(MDB2000ContentProvider.CERTIFICATI_URI, cert);

		// Start id 1; the notification this start shows must open RicetteDaInviareActivity.
		ServiceController<UpdateService> servizio = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		assertEquals(RicetteDaInviareActivity.class.getName(),
				shadowOf(notifica().contentIntent).getSavedIntent().getComponent().getClassName());
		// The uploads finish after startCommand returns, so the test waits until both pending
		// views are empty and the visits have reached the server.
		Supporto.attendi(() -> inSospeso(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI) == 0
				&& inSospeso(MDB2000ContentProvider.CERTIFICATI_DAINVIARE_URI) == 0 && server.visite.containsKey("123456"));
		JSONObject r = server.ricette.get("123456").get(0);
		// Quantity 2 is accepted: the server answers esito OK, and the record carries the
		// patient's name.
		assertEquals("TORVAST*30CPR RIV 20MG 2 031 OK ROSSI MARIO", r.getString("farmaco") + " " + r.getInt("quantita") + " "
				+ r.getString("esenzione") + " " + r.getString("esito") + " " + r.getString("cognome_nome"));
		JSONObject v = server.visite.get("123456").getJSONObject(0);
		assertEquals("ADI 20250310 Controllo pressione ROSSI MARIO", v.getString("tipoVisita") + " " + v.getString("dataVisita") + " "
				+ v.getString("commento") + " " + v.getString("cognome_nome"));
		// ogni visita col suo _id, non con quello del paziente
		assertEquals("1 2", v.getString("idCell") + " " + server.visite.get("123456").getJSONObject(1).getString("idCell"));
		// The first certificate is entry "1" under the doctor's regional code, and it carries the
		// patient's fiscal code.
		JSONObject c = server.certificatiLombardia.get("123456").get("1");
		assertEquals("Influenza 20250310 20250314 RSSMRA50A01F205X", c.getString("motivazione") + " " + c.getString("dataInizio") + " "
				+ c.getString("dataFine") + " " + c.getString("cfpaz"));
		// il secondo non prende i dati del paziente del primo
		assertEquals("", server.certificatiLombardia.get("123456").get("2").getString("cfpaz"));

		// seconda passata: niente in sospeso, la notifica sparisce; lo stato del certificato arriva da updateCertificati
		servizio.startCommand(0, 2);
		assertNull(notifica());
		// protocollo is assigned by the simulated server. updateCertificati must copy it into
		// local row _id=1 together with pdf = "pdf/<protocollo>.pdf", so a protocol P1 gives
		// pdf/P1.pdf.
		String protocollo = c.getString("protocollo");
		Supporto.attendi(() -> {
			Cursor riga = cr.query(MDB2000ContentProvider.CERTIFICATI_URI, null, "_id=1", null, null);
			riga.moveToFirst();
			return protocollo.equals(riga.getString(riga.getColumnIndex("protocollo")))
					&& ("pdf/" + protocollo + ".pdf").equals(riga.getString(riga.getColumnIndex("pdf")));
		});
	}

	@Test
	public void ricettaRifiutataRestaInSospesoConLaNotifica() throws Exception {
		// Quantity 9 is outside the 1-6 range the server accepts, so the send is rejected.
		ricetta("9");
		ServiceController<UpdateService> servizio = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		// Joins every live SendRicetteThread so the rejection has been handled; the idle then runs
		// whatever the thread posted to the main looper.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SendRicetteThread)
				t.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Quantità non valida (1-6)", server.ricette.get("123456").get(0).getString("errore"));
		assertEquals(1, inSospeso(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI));
		// A second start still finds the prescription pending, so it keeps the notification with
		// its ticker text.
		servizio.startCommand(0, 2);
		assertEquals(RuntimeEnvironment.getApplication().getText(R.string.local_service_started), notifica().tickerText);
	}

	@Test
	public void uploadVisiteInviaLeVisiteOSegnalaLErrore() throws Exception {
		ContentValues vis = new ContentValues();
		vis.put("ssn_id", "1234567");
		vis.put("dtvisita", "20250310");
		cr.insert(MDB2000ContentProvider.VISITEDOMIC_URI, vis);
		cr.insert(MDB2000ContentProvider.VISITEDOMIC_URI, vis);
		// Preset to 9 so that both 0 and -1 below can only come from a message the thread sent.
		int[] arg1 = { 9 };
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				arg1[0] = m.arg1;
			}
		};
		// run() is called directly, so the upload happens on the test thread and only the
		// handler's message waits for the idle.
		new UploadVisiteThread(RuntimeEnvironment.getApplication(), h, server.indirizzo() + "/mdbMobile/insVisite.aspx").run();
		shadowOf(Looper.getMainLooper()).idle();
		// arg1 0 means success, and the two visits are sent with their own _id values, 1 and 2.
		assertEquals(0, arg1[0]);
		assertEquals("1 2", server.visite.get("123456").getJSONObject(0).getString("idCell") + " "
				+ server.visite.get("123456").getJSONObject(1).getString("idCell"));
		// The same upload towards an endpoint the test expects to fail must post arg1 -1.
		new UploadVisiteThread(RuntimeEnvironment.getApplication(), h, "http://127.0.0.1:9/mdbMobile/insVisite.aspx").run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, arg1[0]);
		new UploadVisiteThread(RuntimeEnvironment.getApplication(), h, server.indirizzo()).cancel();
	}
}
