package it.obsatro.mdb2000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.util.function.BooleanSupplier;

/** Preferenze del medico di prova e attesa dei thread in background. */
public final class Supporto {

	public static final String CF_MEDICO = "BNCGPP65C12F205K";
	public static final String COD_REG = "123456";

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

	/** Medico lombardo già oltre le schermate del primo avvio e già sbloccato, col server e il codice fiscale dati. */
	public static void medicoSbloccato(String server, String codFisc) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
				.putString("server", server).putString("CodFisc", codFisc).putString("CodReg", COD_REG)
				.putString("descRegione", "Lombardia").putString("codRegione", "030").putString("codASL", "321")
				.putBoolean("scaricaSW", true).putString("Pattern", "0-1-2-5-8").putBoolean("ChiediTraccia", true).commit();
		((_MDB2000Application) RuntimeEnvironment.getApplication()).setState(true);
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

	/** I testi di tutte le TextView sotto la vista, uno per riga. */
	public static String testi(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(testi(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** La scheda del paziente, come la apre il tocco nell'elenco. */
	public static PazienteActivity scheda(long idPaz) {
		return Robolectric.buildActivity(PazienteActivity.class, new Intent().putExtra("idPaz", "" + idPaz)).setup().get();
	}

	/** L'attività che l'app ha appena avviato da quella data, costruita dal suo intent. */
	public static <T extends Activity> T avviata(Activity da, Class<T> attesa) {
		Intent intn = shadowOf(da).getNextStartedActivity();
		Assert.assertEquals(attesa.getName(), intn.getComponent().getClassName());
		return Robolectric.buildActivity(attesa, intn).setup().get();
	}

	/** Consegna a chi l'ha avviata il risultato che l'attività ha impostato. */
	public static void rispondi(Activity da, Activity avviata) {
		shadowOf(da).receiveResult(avviata.getIntent(), shadowOf(avviata).getResultCode(), shadowOf(avviata).getResultIntent());
	}
}
