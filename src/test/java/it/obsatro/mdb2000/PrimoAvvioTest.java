/*
 * Drives the launcher twice in one test. The first start must open the disclaimer and then the
 * settings, and ticking the disclaimer box and continuing must finish it and store scaricaSW=true.
 * The second start, with a saved pattern and ChiediTraccia on, must open only the lock-pattern
 * screen, carrying that pattern.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrimoAvvioTest {

	@Test
	public void primoAvvioApreImpostazioniEDisclaimerPoiChiedeLaTraccia() {
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		// getNextStartedActivity pops started intents in launch order, so the disclaimer intent is
		// read before the settings one.
		Intent disclaimer = shadowOf(main).getNextStartedActivity();
		assertEquals(DisclaimerActivity.class.getName(), disclaimer.getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer).setup().get();
		((CheckBox) d.findViewById(R.id.chkFatto)).setChecked(true);
		d.findViewById(R.id.btnContinua).performClick();
		assertTrue(d.isFinishing());
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		assertTrue(p.getBoolean("scaricaSW", false));

		// impostazioni salvate con traccia e "chiedi traccia": nuovo avvio del processo
		p.edit().putString("Pattern", "schema").putBoolean("ChiediTraccia", true).commit();
		((_MDB2000Application) RuntimeEnvironment.getApplication()).setScaricaSW(false);
		// Both builds share the same Application object within one test, which is why its flag is
		// reset by hand just above to stand for a fresh process.
		MDB2000Activity secondo = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		Intent traccia = shadowOf(secondo).getNextStartedActivity();
		assertEquals(LockPatternActivity.class.getName(), traccia.getComponent().getClassName());
		assertEquals("schema", traccia.getStringExtra(LockPatternActivity._Pattern));
		assertNull(shadowOf(secondo).getNextStartedActivity());
		// There are two launcher builds but a count of 1, because the first start, which went to
		// the disclaimer, is expected not to be counted.
		assertEquals(1, secondo.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).getLong("avvii", 0));
	}
}
