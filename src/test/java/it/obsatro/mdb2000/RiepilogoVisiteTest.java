/*
 * Checks the visit summary end to end. Visits for two patients go in through the content provider,
 * and the main screen's menu opens RiepilogoVisiteActivity, whose list must show all three visits
 * newest first across patients. Its refresh item then starts UpdateService, which the test runs
 * itself. The service must upload all three visits to the simulated server inherited from
 * ConServerSimulato.
 */
package it.obsatro.mdb2000;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Il riepilogo mostra tutte le visite, la più recente prima; aggiorna avvia UpdateService. */
@RunWith(RobolectricTestRunner.class)
public class RiepilogoVisiteTest extends ConServerSimulato {

	/**
	 * Each visit string is a yyyyMMdd date, one separator character and then the type, so
	 * "20250305 EXT" stores dtvisita 20250305 and tipo EXT.
	 */
	private static void inserisci(ContentResolver cr, String ssn, String cognome, String nome, String... visite) {
		PazientiTest.paziente(ssn, cognome, nome, null);
		for (String v : visite) {
			ContentValues vis = new ContentValues();
			vis.put("ssn_id", ssn);
			vis.put("dtvisita", v.substring(0, 8));
			vis.put("tipo", v.substring(9));
			cr.insert(MDB2000ContentProvider.VISITEDOMIC_URI, vis);
		}
	}

	@Test
	public void elencaLeVisiteEAggiornaColServizio() throws Exception {
		// Marks the app as unlocked, so the main screen opens without asking for the lock pattern.
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		inserisci(cr, "1234567", "ROSSI", "MARIO", "20250110 ADI", "20250305 EXT");
		inserisci(cr, "2345678", "BIANCHI", "ANNA", "20250201 ADP");

		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_visite);
		RiepilogoVisiteActivity act = Robolectric.buildActivity(RiepilogoVisiteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListAdapter lista = act.getListAdapter();
		// The list may fill after setup, so the test keeps the main looper running until the list
		// holds three rows.
		Supporto.attendi(() -> lista.getCount() == 3);
		// The order is newest first regardless of patient, and each date comes back as dd/MM/yyyy
		// followed by the type and a space.
		String[] attese = { "ROSSI MARIO|05/03/2025 EXT ", "BIANCHI ANNA|01/02/2025 ADP ", "ROSSI MARIO|10/01/2025 ADI " };
		for (int i = 0; i < 3; i++) {
			Cursor c = (Cursor) lista.getItem(i);
			assertEquals(attese[i], c.getString(c.getColumnIndex("pz")) + "|" + c.getString(c.getColumnIndex("dt")));
		}

		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		Intent servizio = shadowOf(act).getNextStartedService();
		assertEquals(UpdateService.class.getName(), servizio.getComponent().getClassName());
		// The shadow only records the start request, so the service is built from that intent and
		// given one start command here.
		Robolectric.buildService(UpdateService.class, servizio).create().startCommand(0, 1);
		Supporto.attendi(() -> server.visite.containsKey(Supporto.COD_REG));
		assertEquals(3, server.visite.get(Supporto.COD_REG).length());
		// BIANCHI ANNA, the patient inserted last, must be the third uploaded entry.
		assertEquals("BIANCHI ANNA", server.visite.get(Supporto.COD_REG).getJSONObject(2).getString("cognome_nome"));
	}
}
