/*
 * Tests the address screen opened from the certificate form, used both as a residence check and as
 * an availability address. The form launches ReperibilitaActivity and the test fills the fields. A
 * province typed into txtProvincia makes the town spinner reload, and the first town fills the
 * CAP. OK validates the fields and, on success, finishes with the address in the result extras,
 * which rispondi hands back to the form. The second test then sends the certificate to the
 * simulated server and reads the availability fields it received.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Indirizzo di residenza / reperibilità, aperto dal modulo certificato e restituito al modulo. */
@RunWith(RobolectricTestRunner.class)
public class ReperibilitaTest extends ConServerSimulato {

	@Before
	public void avvia() {
		Supporto.medicoSbloccato(server.indirizzo(), Supporto.CF_MEDICO);
	}

	private static EditText campo(Activity act, int id) {
		return act.findViewById(id);
	}

	/** Scrive la provincia: lo spinner carica i suoi comuni e il primo riempie il CAP. */
	private static void provincia(ReperibilitaActivity act, String sigla) {
		campo(act, R.id.txtProvincia).setText(sigla);
		// Idling the main looper runs the posted spinner reload and CAP update before the test
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void residenzaDalModuloConComuneECapNonGenerico() {
		CertificatoActivity modulo = CertificatiTest.apri(CertificatiTest.paziente(null, null), CertificatoActivity.class);
		modulo.findViewById(R.id.btnVerificaResidenza).performClick();
		ReperibilitaActivity act = Supporto.avviata(modulo, ReperibilitaActivity.class);
		assertEquals("Residenza", ((TextView) act.findViewById(R.id.txtReperib)).getText().toString());
		// In residence mode tableRow0 is hidden and the province starts empty.
		assertEquals(View.GONE, act.findViewById(R.id.tableRow0).getVisibility());
		assertEquals("", campo(act, R.id.txtProvincia).getText().toString());

		campo(act, R.id.txtIndirizzo).setText("Via Po 3");
		provincia(act, "rm");
		Cursor comune = (Cursor) act.spnComune.getSelectedItem();
		assertEquals("Roma", comune.getString(comune.getColumnIndex("comune")));
		assertEquals("00118", campo(act, R.id.txtCap).getText().toString());
		// The province typed in lowercase as "rm" is stored in uppercase.
		assertEquals("RM", campo(act, R.id.txtProvincia).getText().toString());
		// in Lombardia il CAP generico (che finisce in 00) non è accettato
		campo(act, R.id.txtCap).setText("00100");
		act.findViewById(R.id.btnOk).performClick();
		// A rejected CAP keeps the screen open and sets the error on the CAP field.
		assertFalse(act.isFinishing());
		assertEquals("non sono accettati cap generici. Es.24100", campo(act, R.id.txtCap).getError().toString());
		campo(act, R.id.txtCap).setText("00118");
		act.findViewById(R.id.btnOk).performClick();
		assertTrue(act.isFinishing());
		Intent r = shadowOf(act).getResultIntent();
		// No intercom name was typed, so citofono is empty and the joined string starts with '|'.
		assertEquals("|Via Po 3|Roma|RM|00118|058091", String.join("|", r.getStringExtra("citofono"), r.getStringExtra("indirizzo"),
				r.getStringExtra("comune"), r.getStringExtra("prov"), r.getStringExtra("cap"), r.getStringExtra("istat")));
		Supporto.rispondi(modulo, act);
		// The returned CAP lands in the form's residence CAP field.
		assertEquals("00118", campo(modulo, R.id.txtCapResidenza).getText().toString());
	}

	@Test
	public void reperibilitaRifiutaCampiCortiPoiVaAlSistemaTS() throws Exception {
		CertificatiTest.medicoTS("1234567890");
		// A second RM town is added so that the spinner has a position 1 to choose; the
		// certificate sent later must carry that town's name and CAP.
		PazienteTest.db().execSQL(
				"insert into comuni_italiani (codice_istat, comune, provincia, regione, cap) values ('058104', 'Tivoli', 'RM', 'Lazio', '00019')");
		CertificatoActivity modulo = CertificatiTest.apri(CertificatiTest.paziente("Roma", "00118"), CertificatoActivity.class);
		modulo.findViewById(R.id.chkReperib).performClick();
		ReperibilitaActivity act = Supporto.avviata(modulo, ReperibilitaActivity.class);
		EditText citofono = campo(act, R.id.txtCitofono), via = campo(act, R.id.txtIndirizzo), cap = campo(act, R.id.txtCap);
		// The intercom field is already filled before the user types.
		assertEquals("VERDI", citofono.getText().toString());
		citofono.setText("");
		via.setText("Vi");
		cap.setText("0011");
		// An empty intercom, a two-letter street and a four-digit CAP are each rejected with the
		// same required-field error.
		act.findViewById(R.id.btnOk).performClick();
		assertFalse(act.isFinishing());
		assertEquals("campo obbligatorio", citofono.getError().toString());
		assertEquals("campo obbligatorio", via.getError().toString());
		assertEquals("campo obbligatorio", cap.getError().toString());
		citofono.setText("Rossi");
		via.setText("Via Po 3");
		provincia(act, "rm");
		act.spnComune.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// in pausa e di ritorno resta il comune scelto
		new Instrumentation().callActivityOnPause(act);
		new Instrumentation().callActivityOnResume(act);
		shadowOf(Looper.getMainLooper()).idle();
		act.findViewById(R.id.btnOk).performClick();
		assertTrue(act.isFinishing());
		Supporto.rispondi(modulo, act);

		((EditText) modulo.findViewById(R.id.txtMotivazione)).setText("Lombalgia");
		modulo.findViewById(R.id.btnSend).performClick();
		Supporto.attendi(modulo::isFinishing);
		assertEquals("Certificato inviato.", ShadowToast.getTextOfLatestToast());
		// values().iterator().next() takes the first certificate the simulated server stored, with
		// its fields keyed by element path.
		Map<String, String> ts = server.certificati.certificati.values().iterator().next();
		assertEquals("Via Po 3|Tivoli|RM|00019", String.join("|", ts.get("lavoratore/reperibilita/indirizzo"),
				ts.get("lavoratore/reperibilita/comune"), ts.get("lavoratore/reperibilita/provincia"), ts.get("lavoratore/reperibilita/cap")));
	}
}
