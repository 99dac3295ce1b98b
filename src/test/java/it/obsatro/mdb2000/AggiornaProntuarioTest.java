/*
 * The drug list must first show the prices loaded from the simulated server. Confirming the
 * refresh menu's dialog must then download the newer file through the shadowed download manager.
 * After that one price changes and a new drug appears.
 */
package it.obsatro.mdb2000;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Il prontuario si aggiorna da farmaci.csv del server di studio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloadManagerSimulato.class)
public class AggiornaProntuarioTest extends ConServerSimulato {

	/**
	 * Scans the adapter rows for the first one whose trimmed "far" column equals the drug name and
	 * returns its "prz" column. Returns null when no row matches, which the test uses to prove a
	 * drug is absent before the refresh.
	 */
	private static String prezzo(ListAdapter lista, String farmaco) {
		for (int i = 0; i < lista.getCount(); i++) {
			Cursor c = (Cursor) lista.getItem(i);
			if (c.getString(c.getColumnIndex("far")).trim().equals(farmaco))
				return c.getString(c.getColumnIndex("prz"));
		}
		return null;
	}

	@Test
	public void caricaIlProntuarioDelServer() throws Exception {
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_prontuario);
		ProntuarioActivity act = Robolectric.buildActivity(ProntuarioActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListAdapter lista = act.getListAdapter();
		// Loading is asynchronous, so the test polls until the list has rows before reading any
		// price.
		Supporto.attendi(() -> lista.getCount() > 0);
		assertEquals("€ 8,53", prezzo(lista, "TORVAST*30CPR RIV 20MG"));
		assertNull(prezzo(lista, "CARDIOASPIRIN*30CPR GASTRORES 100MG"));

		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each poll completes any pending simulated download, then looks for the drug that only
		// the refreshed list contains. The wait ends only once the new data is loaded.
		Supporto.attendi(() -> ShadowDownloadManagerSimulato.completaDownload(act) >= 0 && prezzo(lista, "CARDIOASPIRIN*30CPR GASTRORES 100MG") != null);
		assertEquals("€ 8,71", prezzo(lista, "TORVAST*30CPR RIV 20MG"));
		assertEquals("€ 2,58", prezzo(lista, "CARDIOASPIRIN*30CPR GASTRORES 100MG"));
	}
}
