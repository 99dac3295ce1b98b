/*
 * Inserts four patients with yyyyMMdd birth dates, opens the patient list and waits for the
 * adapter to fill. It then checks the sort by name, with dates shown as dd/MM/yyyy, and the
 * search-box filtering. Finally it checks that tapping a row opens that patient's sheet.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.TextView;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lista pazienti ordinata con data di nascita, ricerca per prefisso, tocco che apre la scheda. */
@RunWith(RobolectricTestRunner.class)
public class PazientiTest {

	/**
	 * Sets only ssn_id, names and birth date. ImportaPazientiTest also uses it to seed a patient
	 * before an import.
	 */
	static void paziente(String ssn, String cognome, String nome, String nascita) {
		ContentValues v = new ContentValues();
		v.put("ssn_id", ssn);
		v.put("cognome", cognome);
		v.put("nome", nome);
		v.put("nascitaData", nascita);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MDB2000ContentProvider.PAZIENTI_URI, v);
	}

	/**
	 * Reads the "paz" and "dataITA" columns of each row as "NAME date;", trimming the name.
	 */
	private static String nomi(ListAdapter lista) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lista.getCount(); i++) {
			Cursor c = (Cursor) lista.getItem(i);
			s.append(c.getString(c.getColumnIndex("paz")).trim()).append(' ').append(c.getString(c.getColumnIndex("dataITA"))).append(';');
		}
		return s.toString();
	}

	@Test
	public void elencoOrdinatoRicercaETocco() {
		Supporto.medico("http://127.0.0.1:9", true);
		paziente("3", "VERDI", "LUCA", "19700305");
		paziente("1", "ROSSINI", "ANNA", "19801231");
		paziente("2", "ROSSI", "MARIO", "19500101");
		paziente("4", "D'ANGELO", "PIA", "19600704");
		MDB2000Activity act = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		ListAdapter lista = act.getListAdapter();
		Supporto.attendi(() -> lista.getCount() == 4);
		// The list is sorted by name: an apostrophe name sorts before the letter R, and ROSSI
		// precedes ROSSINI.
		assertEquals("D'ANGELO PIA 04/07/1960;ROSSI MARIO 01/01/1950;ROSSINI ANNA 31/12/1980;VERDI LUCA 05/03/1970;", nomi(lista));

		// "rossi" matches the start of two names. " rossi m" narrows to one despite the leading
		// space. "ossi" matches mid-name and finds none. "d'a" matches through the apostrophe, and
		// "" restores all four.
		act.searchView.setQuery("rossi", false);
		Supporto.attendi(() -> lista.getCount() == 2);
		assertEquals("ROSSI MARIO 01/01/1950;ROSSINI ANNA 31/12/1980;", nomi(lista));
		act.searchView.setQuery(" rossi m", false);
		Supporto.attendi(() -> lista.getCount() == 1);
		act.searchView.setQuery("ossi", false);
		Supporto.attendi(() -> lista.getCount() == 0);
		act.searchView.setQuery("d'a", false);
		Supporto.attendi(() -> lista.getCount() == 1);
		act.searchView.setQuery("", false);
		Supporto.attendi(() -> lista.getCount() == 4);

		// Clears intents queued earlier, so getNextStartedActivity returns only the one from the
		// tap below.
		shadowOf(act).clearNextStartedActivities();
		act.getListView().performItemClick(null, 3, lista.getItemId(3));
		Intent scheda = shadowOf(act).getNextStartedActivity();
		assertEquals(PazienteActivity.class.getName(), scheda.getComponent().getClassName());
		// idPaz carries the row id as a string, not as a long extra.
		assertEquals("" + lista.getItemId(3), scheda.getStringExtra("idPaz"));
		PazienteActivity paz = Robolectric.buildActivity(PazienteActivity.class, scheda).setup().get();
		assertEquals("VERDI LUCA", ((TextView) paz.findViewById(R.id.txtPaziente)).getText().toString());
	}
}
