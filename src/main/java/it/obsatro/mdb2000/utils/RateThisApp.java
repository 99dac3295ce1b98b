/*
 * On each launch, decides whether to ask the user to rate the app. A launch count, the
 * first-launch time and a do-not-ask flag are kept in the private "RateThisApp" preferences. The
 * dialog appears only after at least LAUNCHES launches and DAYS days since the first launch. Its
 * buttons either stop all future asks or wipe the counters so the count starts over.
 */
package it.obsatro.mdb2000.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Invito a valutare l'app nello store dopo DAYS giorni e LAUNCHES avvii.
 */
public class RateThisApp {

	private final static int DAYS = 3;
	private final static int LAUNCHES = 7;

	public static void app_launched(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
		if (prefs.getBoolean("nonchiedere", false)) return;

		// conto gli avvii e memorizzo la data del primo
		long avvii = prefs.getLong("avvii", 0) + 1;
		// The current time is only the default, so it is stored on the first launch and read back
		// unchanged afterwards; the day count therefore runs from that first launch.
		long primoAvvio = prefs.getLong("primoavvio", System.currentTimeMillis());
		prefs.edit().putLong("avvii", avvii).putLong("primoavvio", primoAvvio).commit();

		// DAYS * 24 * 60 * 60 * 1000L is 3 days, or 259200000 ms, computed as a long. With
		// LAUNCHES at 7, the seventh launch is the first one that can show the dialog.
		if (avvii < LAUNCHES || System.currentTimeMillis() < primoAvvio + DAYS * 24 * 60 * 60 * 1000L) return;

		new AlertDialog.Builder(c)
			.setTitle("Valuta MDB mobile")
			.setMessage("Se MDB mobile ti è utile, dedica un momento a valutarla. Grazie per il tuo supporto!")
			.setPositiveButton("Valuta ora", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName())));
					prefs.edit().putBoolean("nonchiedere", true).commit();
				}
			})
			.setNeutralButton("Più tardi", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// il conteggio di avvii e giorni riparte da zero
					prefs.edit().clear().commit();
				}
			})
			.setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("nonchiedere", true).commit();
				}
			})
			.show();
	}
}
