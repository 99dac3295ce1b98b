/*
 * Tests the prescription-outcome screen opened from the main menu. One test sends two
 * prescriptions to the simulated server with SendRicetteThread. It then expects the accepted one
 * in green with name, drug and quantity, and the rejected one in red with the server's error.
 * Other tests cover the empty list message and a server address the screen gets no list from,
 * where no adapter is set.
 */
package it.obsatro.mdb2000;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.obsatro.mdb2000.utils.DownloadThread;
import it.obsatro.mdb2000.utils.SendRicetteThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Il menu Ricette mostra gli esiti che il server di studio ha registrato. */
@RunWith(RobolectricTestRunner.class)
public class EsitiRicetteTest extends ConServerSimulato {

	/**
	 * Opens the screen through the menu as a user would. It then waits until the latest dialog is
	 * no longer showing, which these tests take as the end of loading.
	 */
	private EsitiRicetteActivity apriEsiti() throws Exception {
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_ricette);
		EsitiRicetteActivity act = Robolectric.buildActivity(EsitiRicetteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Supporto.attendi(() -> !ShadowDialog.getLatestDialog().isShowing());
		return act;
	}

	private static int colore(View riga) {
		return ((TextView) riga.findViewById(R.id.item_title)).getCurrentTextColor();
	}

	@Test
	public void mostraRicetteOkEScartateNeiLoroColori() throws Exception {
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
		JSONArray ricette = new JSONArray()
				.put(new JSONObject().put("ssnID", "1234567").put("farmaco", "TORVAST*30CPR RIV 20MG").put("quantita", "2").put("esenzione", "031").put("cognome_nome", "ROSSI MARIO"))
				.put(new JSONObject().put("ssnID", "2345678").put("codFarmaco", "027043014").put("farmaco", "GLUCOPHAGE*50CPR RIV 500MG").put("quantita", "9").put("esenzione", "nessuna"));
		// run() is called instead of start(), so the POST completes on the test thread before the
		// screen opens. The result message posted to the main looper is not checked.
		new SendRicetteThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), server.indirizzo() + "/mdbMobile/insRicette.aspx",
				new JSONObject().put("codMedico", Supporto.COD_REG).put("ricette", ricette), 2).run();

		EsitiRicetteActivity act = apriEsiti();
		assertEquals(2, act.getListAdapter().getCount());
		View ok = act.getListAdapter().getView(0, null, act.getListView());
		View ko = act.getListAdapter().getView(1, null, act.getListView());
		assertEquals("ROSSI MARIO", ((TextView) ok.findViewById(R.id.item_title)).getText().toString());
		assertEquals("TORVAST*30CPR RIV 20MG (2)", ((TextView) ok.findViewById(R.id.txtPrescrizione)).getText().toString());
		assertEquals(act.getResources().getColor(R.color.verde_scuro), colore(ok));
		// With no name in the data, the row title shows the ssnID.
		assertEquals("2345678", ((TextView) ko.findViewById(R.id.item_title)).getText().toString());
		assertEquals("Quantità non valida (1-6)", ((TextView) ko.findViewById(R.id.txtErrore)).getText().toString());
		assertEquals(act.getResources().getColor(R.color.rosso_scuro), colore(ko));
	}

	@Test
	public void nessunaRicettaEmessa() throws Exception {
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
		EsitiRicetteActivity act = apriEsiti();
		assertEquals(0, act.getListAdapter().getCount());
		assertEquals("Nessuna ricetta emessa", ((TextView) act.findViewById(android.R.id.empty)).getText().toString());
		// esiti che arrivano a schermata lasciata e già raccolta
		EsitiRicetteActivity.IncomingHandler h = new EsitiRicetteActivity.IncomingHandler(act);
		h.act.clear();
		h.handleMessage(h.obtainMessage(1, 0, 0, "{\"ricette\":[]}"));
	}

	@Test
	public void serverIrraggiungibileNonDiceNessunaRicetta() throws Exception {
		Supporto.medicoSbloccato("http://127.0.0.1:9", Supporto.CF_MEDICO);
		// No adapter is set here, unlike the empty case above, which has an adapter with zero rows
		// and the empty message.
		assertNull(apriEsiti().getListAdapter());
		// A DownloadThread is built and cancelled without ever being started; this only requires
		// cancel not to throw.
		new DownloadThread(RuntimeEnvironment.getApplication(), null, server.indirizzo(), 0).cancel();
	}
}
