package it.obsatro.mdb2000;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.util.function.BooleanSupplier;

/** Preferenze del medico di prova e attesa dei thread in background. */
public final class Supporto {

	public static final String CF_MEDICO = "BNCGPP65C12F205K";

	private Supporto() {
	}

	/** Medico che ha già accettato il disclaimer e salvato le impostazioni; server = stand-in. */
	public static SharedPreferences medico(String server, boolean lombardia) {
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		p.edit().putString("CodFisc", CF_MEDICO).putString("CodReg", "123456").putString("CognomeMedico", "BIANCHI")
				.putString("codRegione", lombardia ? "030" : "120").putString("descRegione", lombardia ? "Lombardia" : "Lazio")
				.putString("codASL", lombardia ? "321" : "201").putString("descASL", lombardia ? "ATS MILANO" : "ASL ROMA 1")
				.putString("PINcode", "1234567890").putString("pswTS", "Salve123").putString("Pattern", "schema")
				.putBoolean("ChiediTraccia", true).putBoolean("scaricaSW", true).putString("server", server).commit();
		return p;
	}

	/** Fa girare il looper principale finché la condizione vale (al massimo 20 secondi). */
	public static void attendi(BooleanSupplier condizione) {
		long fine = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < fine);
		throw new AssertionError("condizione non raggiunta in 20 s");
	}
}
