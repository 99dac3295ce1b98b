/*
 * Exercises the drug list screen in two modes: opened from the main menu for browsing, and opened
 * with an idPaz extra as a picker that returns a drug. Every path starts in apri, which builds the
 * activity and waits for all 23 rows. The tests then read rows through nomi, filter through cerca
 * and reach the long-press menu through menuContestuale. Browsing checks row rendering, prefix
 * search, the detail screen and the equivalents filter, and picking checks that the menu gains a
 * third item that finishes with RESULT_OK.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Prontuario in consultazione (dal menu principale) e come selettore. */
@RunWith(RobolectricTestRunner.class)
public class ProntuarioTest {

	private static ProntuarioActivity apri(Intent intent) {
		ProntuarioActivity act = Robolectric.buildActivity(ProntuarioActivity.class, intent).setup().get();
		// 23 is the unfiltered row count of the test database, and every test relies on the full
		// list being loaded before it reads positions.
		Supporto.attendi(() -> act.getListAdapter().getCount() == 23);
		return act;
	}

	private static String nomi(ListAdapter lista) {
		StringBuilder s = new StringBuilder();
		// Column 1 of each row's cursor is taken as the name, trimmed and followed by ';', so two
		// rows give "A;B;" and expected strings end with ';'.
		for (int i = 0; i < lista.getCount(); i++)
			s.append(((Cursor) lista.getItem(i)).getString(1).trim()).append(';');
		return s.toString();
	}

	/** Pressione lunga sulla prima riga: le voci del menu contestuale. */
	private static AlertDialog menuContestuale(ProntuarioActivity act) {
		act.getListView().setSelection(0);
		// Advancing the main looper lets the selection and layout run, so the list has a child
		// view at index 0 to long-press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(act.getListView().getChildAt(0).showContextMenu());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void cerca(ProntuarioActivity act, String testo, int righe) {
		// Passing false sets the text without submitting it, so the filter reacts to the text
		// change alone.
		act.searchView.setQuery(testo, false);
		Supporto.attendi(() -> act.getListAdapter().getCount() == righe);
	}

	@Test
	public void consultazioneIconeRicercaEquivalenti() {
		Supporto.medico("http://127.0.0.1:9", true);
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		// The launcher's own start-up intents are discarded so that the next intent read comes
		// from the menu click.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.menu_prontuario);
		ProntuarioActivity act = apri(shadowOf(main).getNextStartedActivity());
		// banner su https, coi dati del medico codificati nell'indirizzo
		String banner = shadowOf((WebView) act.findViewById(R.id.webViewBanner)).getLastLoadedUrl();
		assertTrue(banner, banner.startsWith("https://") && banner.endsWith("&asl=ATS%20MILANO&codasl=321"));
		ListView lv = act.getListView();
		ListAdapter lista = act.getListAdapter();

		// prezzo, principio, icona per forma, colore per classe
		Object[][] attesi = { { "TORVAST*30CPR RIV 20MG", "€ 8,53", "ATORVASTATINA CALCIO", R.drawable.ic_compresse, "A" },
				{ "AUGMENTIN*OS SOSP 12BUST 875MG", "€ 9,96", "AMOXICILLINA/ACIDO CLAVULANICO", R.drawable.ic_bustine, "A" },
				{ "GENTALYN BETA*CREMA 30G", "€ 8,90", "BETAMETASONE/GENTAMICINA", R.drawable.ic_tubetto, "C" },
				{ "CLEXANE*6SIR 4000UI 0,4ML", "€ 26,85", "ENOXAPARINA SODICA", R.drawable.ic_siringa, "A" },
				{ "OSSIGENO*BOMBOLA 14L 200BAR", "€ 32,00", "OSSIGENO", R.drawable.ic_bombola, "A" },
				{ "NITRODERM TTS*15CER 10MG/24H", "€ 11,20", "NITROGLICERINA", R.drawable.ic_cerotti, "A" },
				{ "XALATAN*COLL 2,5ML 0,005%", "€ 15,52", "LATANOPROST", R.drawable.ic_collirio, "A" },
				{ "VENTOLIN*SPRAY 200EROG 100MCG", "€ 4,70", "SALBUTAMOLO SOLFATO", R.drawable.ic_inalatore, "A" },
				{ "EN*GTT 20ML 1MG/ML", "€ 5,30", "DELORAZEPAM", R.drawable.ic_gocce, "C" },
				{ "MICROLAX*4MICROCLISMI 9G", "€ 7,90", "SODIO CITRATO", R.drawable.ic_clisma, "C" },
				{ "TACHIPIRINA*10SUPP 1000MG", "€ 5,60", "PARACETAMOLO", R.drawable.ic_supposta, "C" },
				{ "TACHIPIRINA*SCIR 120ML 120MG/5ML", "€ 6,20", "PARACETAMOLO", R.drawable.ic_flacone, "C" } };
		// Positions are looked up by name, so the expected table does not depend on the list's
		// sort order; a missing name would give index -1.
		List<String> elenco = Arrays.asList(nomi(lista).split(";"));
		for (Object[] a : attesi) {
			View riga = lista.getView(elenco.indexOf(a[0]), null, lv);
			TextView nome = riga.findViewById(R.id.item_title);
			assertEquals(a[0], nome.getText().toString().trim());
			assertEquals(a[1], ((TextView) riga.findViewById(R.id.txtPrezzo)).getText().toString());
			assertEquals(a[2], ((TextView) riga.findViewById(R.id.txtPrincipio)).getText().toString());
			assertEquals((String) a[0], a[3], shadowOf(((ImageView) riga.findViewById(R.id.imgForma)).getDrawable()).getCreatedFromResId());
			// Class A names are drawn dark green, and any other class dark red.
			assertEquals(act.getResources().getColor(a[4].equals("A") ? R.color.verde_scuro : R.color.rosso_scuro), nome.getCurrentTextColor());
		}

		// ricerca: prefisso del nome, prefisso del principio attivo
		cerca(act, "torv", 1);
		assertEquals("TORVAST*30CPR RIV 20MG;", nomi(lista));
		cerca(act, "ramip", 2);
		assertEquals("RAMIPRIL TEVA*28CPR 5MG;TRIATEC*28CPR 5MG;", nomi(lista));
		cerca(act, "parac", 3);
		// The empty query restores all 23 rows before the click, so position 0 is again the first
		// row of the full list.
		cerca(act, "", 23);
		lv.performItemClick(null, 0, lista.getItemId(0));
		Intent scheda = shadowOf(act).getNextStartedActivity();
		assertEquals(FarmacoActivity.class.getName(), scheda.getComponent().getClassName());
		assertEquals(2L, scheda.getLongExtra("idFar", 0));

		// in consultazione il menu non ha "Inserisci in terapia"; gli equivalenti della prima riga
		AlertDialog menu = menuContestuale(act);
		// Browsing mode offers two menu items, while the picker mode below offers three.
		assertEquals(2, menu.getListView().getAdapter().getCount());
		assertEquals("Mostra equivalenti", menu.getListView().getAdapter().getItem(0).toString());
		menu.getListView().performItemClick(null, 0, 0);
		Supporto.attendi(() -> lista.getCount() == 2);
		// The equivalents list contains the pressed row itself along with its equivalent.
		assertEquals("ATORVASTATINA EG*30CPR RIV 20MG;TORVAST*30CPR RIV 20MG;", nomi(lista));
		// indietro toglie il filtro, poi chiude
		act.onBackPressed();
		Supporto.attendi(() -> lista.getCount() == 23);
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void selettoreRestituisceIlFarmacoDalMenu() {
		ProntuarioActivity act = apri(new Intent().putExtra("idPaz", "1"));
		AlertDialog menu = menuContestuale(act);
		assertEquals(3, menu.getListView().getAdapter().getCount());
		// Item 1 opens the drug detail for row 0 (idFar 2) and leaves the picker open; only item 2
		// closes it with a result.
		menu.getListView().performItemClick(null, 1, 1);
		assertEquals(2L, shadowOf(act).getNextStartedActivity().getLongExtra("idFar", 0));
		assertFalse(act.isFinishing());
		menu = menuContestuale(act);
		assertEquals("Inserisci in terapia", menu.getListView().getAdapter().getItem(2).toString());
		menu.getListView().performItemClick(null, 2, 2);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(2L, shadowOf(act).getResultIntent().getLongExtra("idFar", 0));
	}
}
