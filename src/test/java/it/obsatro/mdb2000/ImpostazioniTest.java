/*
 * Checks the doctor settings screen. apri builds SettingsActivity and drains the main looper.
 * scegli changes a spinner and drains the looper again, so selection listeners have run before any
 * assertion. The tests cover the region spinner refilling the ASL spinner and toggling the boxTS
 * section, and save rejecting missing or short fields or a missing pattern. They also check a full
 * save storing the pattern and every field in the "MyPreferences" file, and that the stored
 * choices are restored on reopening.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Impostazioni del medico (regione, ASL, schema di sblocco, validazione e salvataggio). */
@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

	private static SettingsActivity apri() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// idle() runs tasks posted to the main thread, such as spinner selection callbacks.
		// Without it those callbacks would not have run when the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	private static void scegli(Spinner spn, int posizione) {
		spn.setSelection(posizione);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects the label of every ASL row, each followed by ';'. For example, three rows give
	 * "A;B;C;", and an empty adapter gives "".
	 */
	private static String asl(SettingsActivity s) {
		Spinner spn = s.findViewById(R.id.spnASL);
		StringBuilder elenco = new StringBuilder();
		Adapter a = spn.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			elenco.append(((TextView) a.getView(i, null, spn)).getText()).append(';');
		return elenco.toString();
	}

	private static void scrivi(Activity a, int id, String testo) {
		((EditText) a.findViewById(id)).setText(testo);
	}

	private static CharSequence errore(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getError();
	}

	@Test
	public void laRegioneMostraLeSueAslELaLombardiaNascondeSistemaTS() {
		SettingsActivity s = apri();
		Spinner regione = s.findViewById(R.id.spnRegione);
		assertEquals(20, regione.getCount());
		assertEquals("Abruzzo", regione.getItemAtPosition(0).toString());
		// Positions index the region adapter; 6, 8 and 18 pick regions whose ASL lists are
		// asserted right after.
		scegli(regione, 6);
		assertEquals("ASL ROMA 1;ASL ROMA 2;ASL ROMA 3;", asl(s));
		assertEquals(View.VISIBLE, s.findViewById(R.id.boxTS).getVisibility());
		scegli(regione, 8);
		assertEquals("Lombardia", regione.getSelectedItem().toString());
		assertEquals("ATS BERGAMO;ATS BRIANZA;ATS MILANO;", asl(s));
		// Of the positions tried, only 8 hides boxTS.
		assertEquals(View.GONE, s.findViewById(R.id.boxTS).getVisibility());
		scegli(regione, 18);
		assertEquals("AUSL VALLE D'AOSTA;", asl(s));
	}

	@Test
	public void salvaRifiutaCampiMancantiCodiceCortoESenzaSchema() {
		SettingsActivity s = apri();
		// On an empty form, save keeps the activity open and sets errors on each mandatory field
		// and on the pattern button; the pattern message is also shown as a toast.
		s.findViewById(R.id.loginButton).performClick();
		assertFalse(s.isFinishing());
		assertEquals("campo obbligatorio", errore(s, R.id.txtCognome).toString());
		assertEquals("campo obbligatorio", errore(s, R.id.txtCodReg).toString());
		assertEquals("campo obbligatorio", errore(s, R.id.txtCodFisc).toString());
		assertEquals("è necessario impostare la traccia di sblocco", errore(s, R.id.btnPattern).toString());
		assertEquals("è necessario impostare la traccia di sblocco", ShadowToast.getTextOfLatestToast());

		// medico completo tranne il codice fiscale di 15 caratteri: rifiutato e nulla salvato
		SharedPreferences p = Supporto.medico("http://127.0.0.1:9", true);
		s = apri();
		// A code one character short of Supporto.CF_MEDICO is enough to put the error on this
		// field alone. The other fields and the pattern come from the stored doctor, so they stay
		// error-free.
		scrivi(s, R.id.txtCodFisc, Supporto.CF_MEDICO.substring(0, 15));
		s.findViewById(R.id.loginButton).performClick();
		assertFalse(s.isFinishing());
		assertEquals("campo obbligatorio", errore(s, R.id.txtCodFisc).toString());
		assertNull(errore(s, R.id.txtCognome));
		assertNull(errore(s, R.id.btnPattern));
		assertEquals(Supporto.CF_MEDICO, p.getString("CodFisc", ""));
	}

	@Test
	public void loSchemaCreatoEIlModuloValidoVengonoSalvati() {
		SettingsActivity s = apri();
		// The pattern button starts LockPatternActivity in CreatePattern mode.
		// SbloccoTest.creaSchema builds its result and receiveResult delivers it, and the pattern
		// is stored at that point, before save is pressed.
		s.findViewById(R.id.btnPattern).performClick();
		Intent crea = shadowOf(s).getNextStartedActivity();
		assertEquals(LockPatternActivity.class.getName(), crea.getComponent().getClassName());
		assertEquals(LockPatternActivity.LPMode.CreatePattern, crea.getSerializableExtra(LockPatternActivity._Mode));
		Intent risultato = SbloccoTest.creaSchema(crea);
		String schema = risultato.getStringExtra(LockPatternActivity._Pattern);
		shadowOf(s).receiveResult(crea, Activity.RESULT_OK, risultato);
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		assertEquals(schema, p.getString("Pattern", ""));

		scrivi(s, R.id.txtCognome, "BIANCHI");
		scrivi(s, R.id.txtCodReg, "123456");
		// The code is typed in lower case, yet the expected stored value is Supporto.CF_MEDICO, so
		// save must store it in that case.
		scrivi(s, R.id.txtCodFisc, Supporto.CF_MEDICO.toLowerCase());
		scrivi(s, R.id.txtPswTS, "Salve123");
		scrivi(s, R.id.txtPINcode, "1234567890");
		((TextView) s.findViewById(R.id.chkTraccia)).performClick();
		scegli(s.findViewById(R.id.spnRegione), 8);
		scegli(s.findViewById(R.id.spnASL), 2);
		s.findViewById(R.id.loginButton).performClick();
		assertTrue(s.isFinishing());
		// The expected string lists every stored key in a fixed order. spnRegione and spnASL hold
		// the chosen positions 8 and 2, while descRegione, descASL, codRegione and codASL come
		// from the selected entries.
		assertEquals("BIANCHI|123456|" + Supporto.CF_MEDICO + "|Salve123|1234567890|Lombardia|ATS MILANO|030|321|8|2|true|" + schema,
				p.getString("CognomeMedico", "") + "|" + p.getString("CodReg", "") + "|" + p.getString("CodFisc", "") + "|"
						+ p.getString("pswTS", "") + "|" + p.getString("PINcode", "") + "|" + p.getString("descRegione", "") + "|"
						+ p.getString("descASL", "") + "|" + p.getString("codRegione", "") + "|" + p.getString("codASL", "") + "|"
						+ p.getInt("spnRegione", -1) + "|" + p.getInt("spnASL", -1) + "|" + p.getBoolean("ChiediTraccia", false) + "|"
						+ p.getString("Pattern", ""));

		// riaprendo, regione e ASL salvate restano scelte
		s = apri();
		// Reopening must reselect the stored region and ASL and apply that region's boxTS
		// visibility again.
		assertEquals("Lombardia", ((Spinner) s.findViewById(R.id.spnRegione)).getSelectedItem().toString());
		assertEquals("ATS MILANO", ((TextView) ((Spinner) s.findViewById(R.id.spnASL)).getSelectedView()).getText().toString());
		assertEquals(View.GONE, s.findViewById(R.id.boxTS).getVisibility());
	}
}
