/*
 * Checks the drug detail screen under Robolectric. Each check builds a FarmacoActivity from a
 * fixture id sent as the "idFar" extra, reads its views back as strings or drawable resource ids,
 * and compares them with the expected values. The single test also presses the two buttons and
 * checks the intents they start. It then builds the list activity from the equivalents intent and
 * confirms that tapping an entry opens a drug screen again.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scheda farmaco, con equivalenti e monografia. */
@RunWith(RobolectricTestRunner.class)
public class FarmacoTest {

	/**
	 * setup() runs the full create/start/resume cycle, so the views are filled before any read.
	 * The parameter is a long, so putExtra stores a long extra rather than an int.
	 */
	private static FarmacoActivity scheda(long idFar) {
		return Robolectric.buildActivity(FarmacoActivity.class, new Intent().putExtra("idFar", idFar)).setup().get();
	}

	private static String testo(FarmacoActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static int icona(FarmacoActivity act) {
		// Compares the resource id the shadow recorded for the drawable, not the pixels, so this
		// only matches when the activity set the icon from a resource.
		return shadowOf(((ImageView) act.findViewById(R.id.imgForma)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void schedaCampiNotaIconeEquivalentiMonografia() {
		FarmacoActivity act = scheda(8);
		assertEquals("ELIQUIS*60CPR RIV 5MG|Classe A|Inibitori diretti del fattore Xa|79,93|APIXABAN|etico|compresse rivestite",
				String.join("|", testo(act, R.id.txtFarmaco), testo(act, R.id.txtClasse), testo(act, R.id.txtATC), testo(act, R.id.txtPrezzo),
						testo(act, R.id.txtPrincipioAtt), testo(act, R.id.txtTipoProdotto), testo(act, R.id.txtForma)));
		assertEquals(" - Nota 97 - PIANO TERAPEUTICO", testo(act, R.id.txtNotaCuf));
		assertEquals(R.drawable.ic_compresse, icona(act));
		assertEquals(View.GONE, act.findViewById(R.id.imgDaBanco).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.txtCaratteristica).getVisibility());

		// senza nota né piano: riga vuota; farmaco da banco: icona visibile
		FarmacoActivity banco = scheda(9);
		assertEquals("", testo(banco, R.id.txtNotaCuf));
		assertEquals(View.VISIBLE, banco.findViewById(R.id.imgDaBanco).getVisibility());

		// icona per ogni ramo della forma
		long[] id = { 13, 15, 17, 18, 19, 20, 21, 22, 23, 11, 10 };
		int[] icone = { R.drawable.ic_bustine, R.drawable.ic_tubetto, R.drawable.ic_siringa, R.drawable.ic_bombola, R.drawable.ic_cerotti,
				R.drawable.ic_collirio, R.drawable.ic_inalatore, R.drawable.ic_gocce, R.drawable.ic_clisma, R.drawable.ic_supposta, R.drawable.ic_flacone };
		// id and icone are parallel arrays: the drug at id[i] must show icone[i]. The message
		// names the id that failed.
		for (int i = 0; i < id.length; i++)
			assertEquals("farmaco " + id[i], icone[i], icona(scheda(id[i])));

		assertEquals("Equivalente", testo(scheda(2), R.id.txtCaratteristica));
		// nota senza piano; poi monografia ed equivalenti
		FarmacoActivity eq = scheda(1);
		assertEquals(" - Nota 13", testo(eq, R.id.txtNotaCuf));
		// getNextStartedActivity returns the intent queued by the click just performed, so each
		// click must be read before the next one.
		eq.findViewById(R.id.monografia).performClick();
		Intent mono = shadowOf(eq).getNextStartedActivity();
		assertEquals(MonografiaActivity.class.getName(), mono.getComponent().getClassName());
		assertEquals("MON001", mono.getStringExtra("codMonografia"));
		assertEquals("TORVAST*30CPR RIV 20MG", mono.getStringExtra("farmaco"));
		eq.findViewById(R.id.equivalenti).performClick();
		Intent pront = shadowOf(eq).getNextStartedActivity();
		assertEquals(ProntuarioActivity.class.getName(), pront.getComponent().getClassName());
		assertEquals("ATV01", pront.getStringExtra("Molecola"));
		// Besides starting the list, the equivalents button finishes the drug screen.
		assertTrue(eq.isFinishing());
		ProntuarioActivity lista = Robolectric.buildActivity(ProntuarioActivity.class, pront).setup().get();
		// The adapter is polled through Supporto.attendi instead of asserted at once, because the
		// list is not filled when setup returns.
		Supporto.attendi(() -> lista.getListAdapter().getCount() == 2);
		// un equivalente toccato apre la sua scheda
		lista.getListView().performItemClick(null, 0, lista.getListAdapter().getItemId(0));
		assertEquals(FarmacoActivity.class.getName(), shadowOf(lista).getNextStartedActivity().getComponent().getClassName());
	}
}
