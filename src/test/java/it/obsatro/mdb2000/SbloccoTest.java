/*
 * Tests the lock screen with the real LockPatternActivity by synthesising finger drags over its
 * grid. A pattern is first created in CreatePattern mode and saved as the "Pattern" preference;
 * the main activity must then ask for it in ComparePattern mode. A correct drag sets the
 * application state so that later launches skip the check. Five wrong drags return
 * RESULT_CANCELED, and the main activity finishes.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Il launcher con uno schema salvato chiede lo schema; quello giusto sblocca, cinque errati chiudono. */
@RunWith(RobolectricTestRunner.class)
public class SbloccoTest {

	/**
	 * Points are numbered 0-8 row by row: GIUSTO runs along the top row and down the right column,
	 * while ERRATO crosses the bottom row and goes up to the middle-right point.
	 */
	static final int[] GIUSTO = { 0, 1, 2, 5, 8 }, ERRATO = { 6, 7, 8, 5 };

	/** Disegna lo schema trascinando il dito sui punti (0-8, riga per riga) della griglia di LockPatternActivity. */
	static void disegna(LockPatternActivity lp, int... punti) {
		// Runs pending layout so the grid has a size; the assertion below refuses to drag on a
		// zero-sized view.
		shadowOf(Looper.getMainLooper()).idle();
		View griglia = cerca(lp.getWindow().getDecorView());
		assertTrue(griglia.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < punti.length; i++) {
			// The first point presses, the last releases and those in between move; a one-point
			// drag would send only ACTION_DOWN.
			int azione = i == 0 ? MotionEvent.ACTION_DOWN : i == punti.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each touch lands at the centre of its cell, x = (2·column+1)·width/6. For example,
			// point 5 (column 2, row 1) hits 5/6 of the width and half the height. Event times
			// step by 1 ms.
			MotionEvent e = MotionEvent.obtain(t, t + i, azione, (2 * (punti[i] % 3) + 1) * griglia.getWidth() / 6f,
					(2 * (punti[i] / 3) + 1) * griglia.getHeight() / 6f, 0);
			griglia.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Depth-first search for the first VistaSchema under v; returns null when there is none.
	 */
	private static View cerca(View v) {
		if (v instanceof LockPatternActivity.VistaSchema)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = cerca(((ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		return null;
	}

	/** Crea lo schema GIUSTO in LockPatternActivity (modo CreatePattern) e ne restituisce il risultato. */
	static Intent creaSchema(Intent richiesta) {
		LockPatternActivity lp = Robolectric.buildActivity(LockPatternActivity.class, richiesta).setup().get();
		disegna(lp, GIUSTO);
		// The pattern is drawn a second time before RESULT_OK is expected, because creation asks
		// for it again.
		disegna(lp, GIUSTO);
		assertEquals(Activity.RESULT_OK, shadowOf(lp).getResultCode());
		return shadowOf(lp).getResultIntent();
	}

	@Test
	public void schemaGiustoSbloccaCinqueErratiChiudono() {
		String schema = creaSchema(new Intent().putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern))
				.getStringExtra(LockPatternActivity._Pattern);
		// Replaces the placeholder pattern written by medico() with the one just created.
		Supporto.medico("http://127.0.0.1:9", true).edit().putString("Pattern", schema).commit();
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		Intent confronto = shadowOf(main).getNextStartedActivity();
		assertEquals(LockPatternActivity.class.getName(), confronto.getComponent().getClassName());
		assertEquals(LockPatternActivity.LPMode.ComparePattern, confronto.getSerializableExtra(LockPatternActivity._Mode));
		assertEquals(schema, confronto.getStringExtra(LockPatternActivity._Pattern));

		// uno errato lascia riprovare, poi quello giusto sblocca
		LockPatternActivity lp = Robolectric.buildActivity(LockPatternActivity.class, confronto).setup().get();
		disegna(lp, ERRATO);
		assertFalse(lp.isFinishing());
		disegna(lp, GIUSTO);
		assertEquals(Activity.RESULT_OK, shadowOf(lp).getResultCode());
		shadowOf(main).receiveResult(confronto, Activity.RESULT_OK, shadowOf(lp).getResultIntent());
		// The main activity records the successful unlock in the application state, and that state
		// is what lets the next launch skip the pattern.
		assertTrue(((_MDB2000Application) main.getApplication()).getState());
		assertFalse(main.isFinishing());
		// una volta entrati, un nuovo avvio non chiede più lo schema
		assertNull(shadowOf(Robolectric.buildActivity(MDB2000Activity.class).setup().get()).getNextStartedActivity());

		// cinque errati: RESULT_CANCELED e l'app si chiude
		lp = Robolectric.buildActivity(LockPatternActivity.class, confronto).setup().get();
		for (int i = 0; i < 5; i++) {
			// Checked before each attempt, so only the fifth wrong drag may finish the activity.
			assertFalse(lp.isFinishing());
			disegna(lp, ERRATO);
		}
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lp).getResultCode());
		shadowOf(main).receiveResult(confronto, Activity.RESULT_CANCELED, shadowOf(lp).getResultIntent());
		assertTrue(main.isFinishing());
	}
}
