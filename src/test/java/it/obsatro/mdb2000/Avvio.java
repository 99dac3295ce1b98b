/*
 * Drives the app end to end under Robolectric as a launch script rather than a check. The doctor
 * preferences are loaded first. Every activity the main screen starts is followed; unlock-pattern
 * requests are answered by drawing a pattern. Patient import then runs from the refresh menu. Each
 * screen is passed to mostra, which lays it out at a fixed size, prints its visible texts and
 * saves a numbered PNG.
 */
package it.obsatro.mdb2000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.ServerSimulato;

/**
 * Il comando di avvio del README: l'app ospitata da Robolectric col server simulato. Avvia MDB2000Activity
 * con le preferenze di medico.properties, disegna la traccia di sblocco, importa i pazienti dal menu
 * aggiorna e stampa ogni schermata (titolo, testi visibili) salvandola in target/avvio-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloadManagerSimulato.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

	/**
	 * Incremented by mostra before each capture, so screens are numbered 1, 2, 3 in the order they
	 * are shown and their files do not overwrite one another within a run.
	 */
	private int schermata;

	@Test
	public void avvia() throws Exception {
		ServerSimulato server = ServerSimulato.avvia();
		Properties medico = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/medico.properties")) {
			medico.load(in);
		}
		SharedPreferences.Editor pref = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
		for (String chiave : medico.stringPropertyNames()) {
			String valore = medico.getProperty(chiave);
			// Only the exact strings "true" and "false" become booleans; any other value,
			// including "TRUE" or a number, is stored as a string.
			if (valore.equals("true") || valore.equals("false"))
				pref.putBoolean(chiave, Boolean.parseBoolean(valore));
			else
				pref.putString(chiave, valore);
		}
		// Written after the file's keys, so the simulated server's address replaces any "server"
		// value from medico.properties.
		pref.putString("server", server.indirizzo()).commit();

		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		Intent aperta;
		// Drains the activities started by main. Non-pattern screens are just built and shown. A
		// pattern request is drawn and its result is fed back to main, which may start further
		// activities. The loop runs until nothing is pending.
		while ((aperta = shadowOf(main).getNextStartedActivity()) != null) {
			if (!aperta.getComponent().getClassName().equals(LockPatternActivity.class.getName())) {
				mostra(Robolectric.buildActivity(Class.forName(aperta.getComponent().getClassName()).asSubclass(Activity.class), aperta).setup().get());
				continue;
			}
			LockPatternActivity traccia = Robolectric.buildActivity(LockPatternActivity.class, aperta).setup().get();
			mostra(traccia);
			// Cells 0, 1, 2 and 5 on a 3x3 grid numbered row by row: the whole top row left to
			// right, then the right cell of the middle row.
			disegna(trova(traccia.getWindow().getDecorView(), LockPatternActivity.VistaSchema.class), 0, 1, 2, 5);
			shadowOf(main).receiveResult(aperta, shadowOf(traccia).getResultCode(), shadowOf(traccia).getResultIntent());
		}
		mostra(main);

		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// At most 200 polls of 50 ms, about 10 seconds, each completing pending downloads, until
		// the list has rows. After that limit the screen is captured anyway.
		for (int i = 0; i < 200 && main.getListAdapter().getCount() == 0; i++) {
			ShadowDownloadManagerSimulato.completaDownload(main);
			Thread.sleep(50);
		}
		mostra(main);
		server.ferma();
	}

	/**
	 * Sends a single gesture through the given cells, all events sharing one timestamp: first
	 * DOWN, last UP, the rest MOVE. Cell p has column p % 3 and row p / 3, and its centre lies at
	 * (2*col+1)/6 of the width. For example, cell 5 is column 2, row 1, so x is 5/6 and y is 3/6
	 * of the view. With a single point only a DOWN is sent.
	 */
	private void disegna(View v, int... punti) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < punti.length; i++) {
			float x = (2 * (punti[i] % 3) + 1) * v.getWidth() / 6f, y = (2 * (punti[i] / 3) + 1) * v.getHeight() / 6f;
			int azione = i == 0 ? MotionEvent.ACTION_DOWN : i == punti.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, azione, x, y, 0));
		}
	}

	/**
	 * Depth-first search returning the first view of the given type in pre-order, or null when the
	 * tree has none.
	 */
	private static <T> T trova(View v, Class<T> tipo) {
		if (tipo.isInstance(v))
			return tipo.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = trova(((ViewGroup) v).getChildAt(i), tipo);
			if (t != null)
				return t;
		}
		return null;
	}

	private void mostra(Activity a) throws Exception {
		// Running the main looper first lets pending posts update the screen before it is
		// captured.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View decor = a.getWindow().getDecorView();
		// A fixed 1080x1920 layout matches the bitmap drawn into, so every capture has the same
		// size whatever the window reports.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		StringBuilder testo = new StringBuilder();
		testi(decor, testo);
		schermata++;
		System.out.println("\n=== Schermata " + schermata + ": " + a.getClass().getSimpleName() + " - " + a.getTitle() + " ===" + testo);
		Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/avvio-" + schermata + ".png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Appends the text of every visible TextView in tree order, one indented line each. Empty
	 * texts are skipped, and a hidden view hides its whole subtree.
	 */
	private static void testi(View v, StringBuilder testo) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			testo.append("\n  ").append(((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			testi(((ViewGroup) v).getChildAt(i), testo);
	}
}
