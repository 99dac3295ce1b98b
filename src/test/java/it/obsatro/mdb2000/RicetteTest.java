/*
 * Walks a patient's therapy screen end to end. apriTerapie seeds a patient, two exemptions and one
 * therapy, then opens TerapieActivity from the patient's card. From there the test edits the row
 * in RicettaActivity and adds a free-text prescription and a drug picked from the list, each
 * handed back with rispondi. It then selects rows and presses Print, which must finish the screen
 * once the simulated server has answered. A second test makes the server refuse the send and
 * delivers a late result to a handler whose activity reference has been cleared.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** La terapia del paziente, modifica e aggiunta di ricette, invio DEM delle selezionate. */
@RunWith(RobolectricTestRunner.class)
public class RicetteTest extends ConServerSimulato {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/** Paziente con esenzioni 031 e 013 e una terapia; dalla sua scheda il bottone "ricetta". */
	private TerapieActivity apriTerapie() {
		long id = PazienteTest.paziente("1234567", null);
		for (String codice : new String[] { "031", "013" }) {
			ContentValues ese = new ContentValues();
			ese.put("ssn_id", "1234567");
			ese.put("codice", codice);
			// Exemptions go straight into the database table, not through the provider.
			PazienteTest.db().insert("esenzioni", null, ese);
		}
		ContentValues ter = new ContentValues();
		ter.put("ssn_id", "1234567");
		ter.put("farmaco", "TORVAST*30CPR RIV 20MG");
		ter.put("codice", "035604021");
		ter.put("quantita", "1");
		ter.put("classe", "A");
		ter.put("nota", "13");
		// The therapy starts with exemption "nessuna" and is not chronic, so the edits below show
		// in the row text and colour.
		ter.put("ese", "nessuna");
		ter.put("nonsost", "N");
		ter.put("cronico", "N");
		ter.put("dtinizio", "20250101");
		cr.insert(MDB2000ContentProvider.TERAPIE_URI, ter);
		PazienteActivity scheda = Supporto.scheda(id);
		scheda.findViewById(R.id.ricetta).performClick();
		TerapieActivity act = Supporto.avviata(scheda, TerapieActivity.class);
		// The screen must list exactly the one seeded therapy before the test goes on.
		Supporto.attendi(() -> act.getListAdapter().getCount() == 1);
		return act;
	}

	/** Menu "Aggiungi" e la voce del popup (0 farmaceutica, 1 libera): la schermata aperta. */
	private static <T extends Activity> T aggiungi(TerapieActivity act, int voce, Class<T> attesa) {
		shadowOf(act).clickMenuItem(R.id.menu_add_terapia);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup item is chosen by calling the popup's click listener with item voce.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(voce));
		return Supporto.avviata(act, attesa);
	}

	private static String riga(TerapieActivity act, int pos) {
		View v = act.getListAdapter().getView(pos, null, act.getListView());
		// Name and details are joined with " | ", giving for example "NAME | Classe A - Quant. 3 -
		// Esenz. 031".
		return ((TextView) v.findViewById(R.id.farmaco)).getText() + " | " + ((TextView) v.findViewById(R.id.dettagli)).getText();
	}

	/** Android avvisa anche chi osserva gli URI sotto "terapie" (la lista per paziente), Robolectric no. */
	private void avvisaLista() {
		cr.notifyChange(Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_FILTER_URI, "1234567"), null);
	}

	private static void seleziona(TerapieActivity act, int... posizioni) {
		for (int pos : posizioni)
			act.getListView().performItemClick(null, pos, act.getListAdapter().getItemId(pos));
		act.findViewById(R.id.btnPrint).performClick();
		Supporto.attendi(act::isFinishing);
	}

	@Test
	public void modificaAggiungeEInviaLeRicetteSelezionate() throws Exception {
		Supporto.medico(server.indirizzo(), true);
		TerapieActivity act = apriTerapie();

		// pressione lunga sulla riga: RicettaActivity
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.getListView().getChildAt(0).performLongClick());
		RicettaActivity ricetta = Supporto.avviata(act, RicettaActivity.class);
		((NumberPicker) ricetta.findViewById(R.id.numberPicker1)).setValue(3);
		((Spinner) ricetta.findViewById(R.id.spinEsenzione)).setSelection(1);
		((CheckBox) ricetta.findViewById(R.id.chkCronico)).setChecked(true);
		((CheckBox) ricetta.findViewById(R.id.chkNonSost)).setChecked(true);
		// Exemption spinner position 1 was chosen above, and it shows as 031 in the row text
		// awaited after saving.
		ricetta.findViewById(R.id.btnSalva).performClick();
		Supporto.rispondi(act, ricetta);
		Supporto.attendi(() -> riga(act, 0).endsWith("Quant. 3 - Esenz. 031"));
		// This view, coloured for a chronic row, is kept so it can be reused as convertView
		// further down.
		View cronico = act.getListAdapter().getView(0, null, act.getListView());
		int verde = act.getResources().getColor(R.color.verde_scuro);
		assertEquals(verde, ((TextView) cronico.findViewById(R.id.farmaco)).getCurrentTextColor());
		Cursor c = cr.query(MDB2000ContentProvider.TERAPIE_URI, new String[] { "nonsost" }, "_id=1", null, null);
		c.moveToFirst();
		// Ticking the non-substitutable box stores nonsost as "S" in the therapy row.
		assertEquals("S", c.getString(0));

		RicettaLiberaActivity rl = aggiungi(act, 1, RicettaLiberaActivity.class);
		assertEquals("ROSSI MARIO", ((TextView) rl.findViewById(R.id.txtPazCert)).getText().toString());
		((EditText) rl.findViewById(R.id.txtTesto)).setText("Ecografia addome completo");
		((Spinner) rl.findViewById(R.id.spinRicettario)).setSelection(1);
		((Spinner) rl.findViewById(R.id.spinEsenzione)).setSelection(2);
		// Exemption spinner position 2 gives 013, as the second row's text later shows.
		rl.findViewById(R.id.btnSalva).performClick();
		Supporto.rispondi(act, rl);
		avvisaLista();
		Supporto.attendi(() -> act.getListAdapter().getCount() == 2);

		ProntuarioActivity pront = aggiungi(act, 0, ProntuarioActivity.class);
		Supporto.attendi(() -> pront.getListAdapter().getCount() == 23);
		int pos = 0;
		// The loop finds the position whose row id is 3, so the click does not rely on the list
		// order.
		while (pront.getListAdapter().getItemId(pos) != 3) // TRIATEC
			pos++;
		pront.getListView().performItemClick(null, pos, 3);
		Supporto.rispondi(act, pront);
		avvisaLista();
		Supporto.attendi(() -> act.getListAdapter().getCount() == 3);
		assertEquals("TORVAST*30CPR RIV 20MG | Classe A - Quant. 3 - Esenz. 031", riga(act, 0));
		assertEquals("Ecografia addome completo | Classe C - Quant. 0 - Esenz. 013", riga(act, 1));
		// Rows keep insertion order: the edited therapy, the free-text one, then the picked drug
		// with quantity 1 and exemption "nessuna".
		assertEquals("TRIATEC*28CPR 5MG | Classe A - Quant. 1 - Esenz. nessuna", riga(act, 2));
		// la riga riusata di un cronico non resta verde
		View riusata = act.getListAdapter().getView(2, cronico, act.getListView());
		assertNotEquals(verde, ((TextView) riusata.findViewById(R.id.farmaco)).getCurrentTextColor());

		// Rows 0 and 2 are checked, so the free-text row is not sent.
		seleziona(act, 0, 2);
		assertEquals("Ricette inviate!", ShadowToast.getTextOfLatestToast());
		List<JSONObject> ricevute = server.ricette.get("123456");
		assertEquals(2, ricevute.size());
		// Both entries carry the quantity and exemption shown in the list and the server's OK
		// outcome.
		assertEquals("TORVAST*30CPR RIV 20MG 3 031 OK ROSSI MARIO", descrivi(ricevute.get(0)));
		assertEquals("TRIATEC*28CPR 5MG 1 nessuna OK ROSSI MARIO", descrivi(ricevute.get(1)));
		// inviate con OK: non più da inviare
		assertEquals(0, cr.query(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI, null, null, null, null).getCount());
	}

	private static String descrivi(JSONObject r) throws Exception {
		return r.getString("farmaco") + " " + r.getInt("quantita") + " " + r.getString("esenzione") + " " + r.getString("esito") + " " + r.getString("cognome_nome");
	}

	@Test
	public void ricettaRifiutataNonRisultaInviata() throws Exception {
		// An empty PINcode preference makes the simulated server refuse the send with a
		// missing-PIN error.
		Supporto.medico(server.indirizzo(), true).edit().putString("PINcode", "").commit();
		TerapieActivity act = apriTerapie();
		seleziona(act, 0);
		// There is no success toast, and the row is still pending.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("PIN Sistema TS mancante", server.ricette.get("123456").get(0).getString("errore"));
		Cursor c = cr.query(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		// esito che arriva ad attività chiusa e già raccolta
		TerapieActivity.IncomingHandler h = new TerapieActivity.IncomingHandler(act);
		// clear() empties the handler's act field before the message arrives, and the test passes
		// if handleMessage then returns without throwing.
		h.act.clear();
		Message m = Message.obtain();
		m.getData().putString("esito", "OK");
		h.handleMessage(m);
	}
}
