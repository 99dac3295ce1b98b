/*
 * Tests the pending-prescriptions screen. terapia inserts rows through the provider with a
 * dainviare flag. invia opens the screen, unchecks the chosen positions, presses Print, joins any
 * SendRicetteThread still running and idles the main looper, so the result toast and the list
 * update have run. The simulated server records what it received, and daInviare counts the rows
 * still flagged afterwards.
 */
package it.obsatro.mdb2000;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.SendRicetteThread;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Le ricette da inviare (dainviare=1) elencate, selezionate, inviate a insRicette e azzerate. */
@RunWith(RobolectricTestRunner.class)
public class RicetteDaInviareTest extends ConServerSimulato {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void avvia() throws Exception {
		Supporto.medico(server.indirizzo(), true);
	}

	private void terapia(String farmaco, String quantita, int dainviare) {
		ContentValues ter = new ContentValues();
		ter.put("ssn_id", "1234567");
		ter.put("farmaco", farmaco);
		ter.put("codice", "035604021");
		ter.put("quantita", quantita);
		ter.put("classe", "A");
		ter.put("ese", "031");
		ter.put("nonsost", "N");
		// Only a name with that prefix is stored as not chronic, which lets the test check the
		// colour reset on a recycled view.
		ter.put("cronico", farmaco.startsWith("ELIQUIS") ? "N" : "S");
		ter.put("dainviare", dainviare);
		cr.insert(MDB2000ContentProvider.TERAPIE_URI, ter);
	}

	/** Apre la schermata e preme "Stampa" sulle righe tutte selezionate; attende la risposta del server. */
	private RicetteDaInviareActivity invia(int righe, int... tolte) throws Exception {
		RicetteDaInviareActivity act = Robolectric.buildActivity(RicetteDaInviareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RicetteDaInviareActivity.class)).setup().get();
		Supporto.attendi(() -> act.getListAdapter().getCount() == righe);
		// Every listed row starts checked.
		assertEquals(righe, act.getListView().getCheckedItemIds().length);
		for (int i : tolte)
			act.getListView().setItemChecked(i, false);
		act.findViewById(R.id.btnPrint).performClick();
		// Joining each SendRicetteThread makes the send finish before the looper is idled, so any
		// result posted from it is there to run.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SendRicetteThread)
				t.join();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private int daInviare() {
		return cr.query(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI, null, null, null, null).getCount();
	}

	@Test
	public void inviaLeRicetteInSospesoELeAzzera() throws Exception {
		terapia("TORVAST*30CPR RIV 20MG", "2", 1);
		terapia("TRIATEC*28CPR 5MG", "1", 0);
		terapia("GLUCOPHAGE*50CPR RIV 500MG", "3", 1);
		terapia("ELIQUIS*60CPR RIV 5MG", "1", 1);
		// Three rows are listed because the row with dainviare=0 is left out.
		RicetteDaInviareActivity act = invia(3, 0); // ELIQUIS, prima in ordine alfabetico: tolta la spunta, non parte e resta da inviare
		// ELIQUIS non è cronico: la riga riusata di un cronico non resta verde
		View riga = act.getListAdapter().getView(0, act.getListAdapter().getView(1, null, act.getListView()), act.getListView());
		// The row view for position 0 was built by reusing position 1's view, a chronic row, as
		// convertView, so the colour must have been reset.
		assertNotEquals(act.getResources().getColor(R.color.verde_scuro), ((TextView) riga.findViewById(R.id.farmaco)).getCurrentTextColor());
		assertEquals("Ricette inviate!", ShadowToast.getTextOfLatestToast());
		// The simulated server keeps the received prescriptions in a list under that key, in the
		// order sent.
		List<JSONObject> ricevute = server.ricette.get("123456");
		assertEquals(2, ricevute.size());
		assertEquals("TORVAST*30CPR RIV 20MG OK", ricevute.get(0).getString("farmaco") + " " + ricevute.get(0).getString("esito"));
		assertEquals("GLUCOPHAGE*50CPR RIV 500MG OK", ricevute.get(1).getString("farmaco") + " " + ricevute.get(1).getString("esito"));
		// Sent rows with an OK result are cleared, so only the unchecked one stays flagged.
		assertEquals(1, daInviare());
	}

	@Test
	public void rifiutoLeLasciaInSospeso() throws Exception {
		terapia("TORVAST*30CPR RIV 20MG", "9", 1);
		invia(1);
		// A refused send shows no toast, and the row stays flagged.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("Quantità non valida (1-6)", server.ricette.get("123456").get(0).getString("errore"));
		assertEquals(1, daInviare());
	}
}
