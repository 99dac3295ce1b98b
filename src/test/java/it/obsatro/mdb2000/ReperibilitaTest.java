package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: indirizzo di residenza / reperibilità del modulo certificato. */
@RunWith(RobolectricTestRunner.class)
public class ReperibilitaTest {

	/** Gli extra come li passa CertificatoActivity. */
	private static ReperibilitaActivity apri(String cognome, String via, String prov, String comune) {
		Intent i = new Intent().putExtra("cognome", cognome).putExtra("residVia", via).putExtra("residCAP", "")
				.putExtra("residComune", comune).putExtra("residProv", prov);
		ReperibilitaActivity act = Robolectric.buildActivity(ReperibilitaActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static EditText campo(Activity act, int id) {
		return act.findViewById(id);
	}

	@Test
	public void residenzaProvinciaComuneEOk() {
		Supporto.medico("http://127.0.0.1:9", true);
		ReperibilitaActivity act = apri("", "Via Po 3", "null", "null");
		assertEquals("Residenza", ((TextView) act.findViewById(R.id.txtReperib)).getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.tableRow0).getVisibility());
		assertEquals("", campo(act, R.id.txtProvincia).getText().toString());

		campo(act, R.id.txtProvincia).setText("rm");
		shadowOf(Looper.getMainLooper()).idle();
		Cursor comune = (Cursor) act.spnComune.getSelectedItem();
		assertEquals("Roma", comune.getString(comune.getColumnIndex("comune")));
		assertEquals("00118", campo(act, R.id.txtCap).getText().toString());
		assertEquals("RM", campo(act, R.id.txtProvincia).getText().toString());

		act.findViewById(R.id.btnOk).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		Intent r = shadowOf(act).getResultIntent();
		assertEquals("|Via Po 3|Roma|RM|00118|058091", String.join("|", r.getStringExtra("citofono"), r.getStringExtra("indirizzo"),
				r.getStringExtra("comune"), r.getStringExtra("prov"), r.getStringExtra("cap"), r.getStringExtra("istat")));
	}

	@Test
	public void reperibilitaRifiutaCampiCorti() {
		Supporto.medico("http://127.0.0.1:9", true);
		ReperibilitaActivity act = apri("ROSSI", "", "MI", "");
		assertEquals("20121", campo(act, R.id.txtCap).getText().toString());
		EditText citofono = campo(act, R.id.txtCitofono), via = campo(act, R.id.txtIndirizzo), cap = campo(act, R.id.txtCap);
		citofono.setText("");
		via.setText("Vi");
		cap.setText("2012");
		act.findViewById(R.id.btnOk).performClick();
		assertFalse(act.isFinishing());
		assertEquals("campo obbligatorio", citofono.getError().toString());
		assertEquals("campo obbligatorio", via.getError().toString());
		assertEquals("campo obbligatorio", cap.getError().toString());
		// in Lombardia il CAP generico (che finisce in 00) non è accettato
		citofono.setText("Rossi");
		via.setText("Via Manzoni 5");
		cap.setText("20100");
		act.findViewById(R.id.btnOk).performClick();
		assertFalse(act.isFinishing());
		assertEquals("non sono accettati cap generici. Es.24100", cap.getError().toString());
		cap.setText("20121");
		act.findViewById(R.id.btnOk).performClick();
		assertTrue(act.isFinishing());
		assertEquals("Rossi", shadowOf(act).getResultIntent().getStringExtra("citofono"));
	}
}
