package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import it.obsatro.mdb2000.utils.RateThisApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Invito a valutare l'app: dopo 7 avvii e 3 giorni dal primo; "Più tardi" riparte da zero, "No, grazie" smette. */
@RunWith(RobolectricTestRunner.class)
public class RateThisAppTest {

	/** Avvia il launcher n volte, tra un giorno e l'altro; restituisce l'ultimo invito mostrato. */
	private static AlertDialog avvia(int volte, int giorniDopo) {
		// il codice dell'app legge l'orologio vero: passare dei giorni = retrodatare il primo avvio salvato
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
		if (p.contains("primoavvio"))
			p.edit().putLong("primoavvio", p.getLong("primoavvio", 0) - giorniDopo * 86400000L).commit();
		for (int i = 0; i < volte; i++)
			Robolectric.buildActivity(MDB2000Activity.class).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void premi(AlertDialog d, int bottone) {
		assertTrue(d.isShowing());
		d.getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void invitoAlSettimoAvvioDopoTreGiorniPiuTardiRiparteNoGrazieSmette() {
		Supporto.medico("http://127.0.0.1:9", true);
		assertNull(avvia(7, 0)); // 7 avvii ma nello stesso giorno
		AlertDialog primo = avvia(1, 4);
		assertEquals("Valuta MDB mobile", shadowOf(primo).getTitle().toString());
		premi(primo, DialogInterface.BUTTON_NEUTRAL);
		avvia(1, 0);
		assertSame(primo, avvia(5, 4)); // il conteggio è ripartito: 6 avvii non bastano
		AlertDialog secondo = avvia(1, 0);
		assertNotSame(primo, secondo);
		premi(secondo, DialogInterface.BUTTON_NEGATIVE);
		assertSame(secondo, avvia(1, 4));
	}

	@Test
	public void valutaOraApreLoStoreENonChiedePiu() {
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		main.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit().putLong("avvii", 6).putLong("primoavvio", 0).commit();
		RateThisApp.app_launched(main);
		AlertDialog invito = ShadowAlertDialog.getLatestAlertDialog();
		premi(invito, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=it.obsatro.mdb2000", store.getAction() + " " + store.getData());
		RateThisApp.app_launched(main);
		assertSame(invito, ShadowAlertDialog.getLatestAlertDialog());
	}
}
