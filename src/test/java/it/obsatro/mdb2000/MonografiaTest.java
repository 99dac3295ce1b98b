/*
 * Stores an unlocked doctor bound to the simulated server and opens drug 1. It takes the intent
 * its monografia button starts and builds MonografiaActivity from that intent. The section list is
 * polled until "Posologia" appears, then checked for its headings, each followed by that section's
 * text.
 */
package it.obsatro.mdb2000;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dalla scheda farmaco, "monografia" mostra le sezioni scaricate dal server di studio. */
@RunWith(RobolectricTestRunner.class)
public class MonografiaTest extends ConServerSimulato {

	@Test
	public void mostraLeSezioniDelCodiceDelFarmaco() throws Exception {
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
		Intent scheda = new Intent(RuntimeEnvironment.getApplication(), FarmacoActivity.class).putExtra("idFar", 1L);
		FarmacoActivity farmaco = Robolectric.buildActivity(FarmacoActivity.class, scheda).setup().get();
		farmaco.findViewById(R.id.monografia).performClick();
		Intent intn = shadowOf(farmaco).getNextStartedActivity();
		assertEquals("MON001", intn.getStringExtra("codMonografia"));

		MonografiaActivity act = Robolectric.buildActivity(MonografiaActivity.class, intn).setup().get();
		// Waits for the same section the last assertion checks, because the sections are only
		// shown once the server's data has arrived.
		Supporto.attendi(() -> Supporto.testi(act.findViewById(R.id.listaSezioni)).contains("Posologia"));
		String testi = Supporto.testi(act.findViewById(R.id.listaSezioni));
		assertTrue(testi.startsWith("Denominazione\nTORVAST 20 mg compresse rivestite con film\nPrincipi attivi\n"));
		assertTrue(testi.contains("Controindicazioni\nIpersensibilità al principio attivo"));
		assertTrue(testi.contains("Posologia\nDose iniziale 10 mg"));
	}
}
