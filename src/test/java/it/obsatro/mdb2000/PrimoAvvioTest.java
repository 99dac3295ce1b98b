package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrimoAvvioTest {

	@Test
	public void primoAvvioApreImpostazioniEDisclaimer() {
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		assertEquals(DisclaimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Intent primo = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), primo.getComponent().getClassName());
		Robolectric.buildActivity(SettingsActivity.class, primo).setup();
	}
}
