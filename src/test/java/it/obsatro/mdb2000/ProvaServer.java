package it.obsatro.mdb2000;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Aiuti dei test col server simulato: il medico nelle preferenze, l'attesa dei thread, i testi a video. */
final class ProvaServer {

	static final String CF_MEDICO = "BNCGPP65C12F205K";
	static final String COD_REG = "123456";

	/** Medico lombardo già oltre le schermate del primo avvio e già sbloccato, col server dato. */
	static void medico(String server, String codFisc) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
				.putString("server", server).putString("CodFisc", codFisc).putString("CodReg", COD_REG)
				.putString("descRegione", "Lombardia").putString("codRegione", "030").putString("codASL", "321")
				.putBoolean("scaricaSW", true).putString("Pattern", "0-1-2-5-8").putBoolean("ChiediTraccia", true).commit();
		((_MDB2000Application) RuntimeEnvironment.getApplication()).setState(true);
	}

	/** Lascia girare il thread principale finché la condizione è vera (al massimo 10 secondi). */
	static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		boolean fatto = condizione.getAsBoolean();
		for (int i = 0; i < 400 && !fatto; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			fatto = condizione.getAsBoolean();
		}
		assertTrue("tempo scaduto", fatto);
	}

	/** I testi di tutte le TextView sotto la vista, uno per riga. */
	static String testi(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(testi(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
