/*
 * With a doctor configured, the Agenda menu item must start WebViewActivity with the doctor's
 * agenda URL. That activity must load the URL and show the agenda title, and Up must finish it.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Il menu Agenda apre WebViewActivity sulla pagina dell'agenda del medico, col suo titolo. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

	@Test
	public void ilMenuAgendaMostraLaPaginaColTitolo() {
		Supporto.medico("http://127.0.0.1:9", true);
		MDB2000Activity main = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		// The first started intent is read and dropped, so the next read returns the activity
		// launched by the menu click.
		shadowOf(main).getNextStartedActivity(); // la richiesta dello schema di sblocco
		shadowOf(main).clickMenuItem(R.id.menu_agenda);
		Intent agenda = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), agenda.getComponent().getClassName());
		String pagina = "https://www.agenda-site.example/giornataCELL.asp?cf=" + Supporto.CF_MEDICO;
		assertEquals(pagina, agenda.getStringExtra("pagina"));

		// The captured intent is replayed to build the activity, so its extras reach it as in a
		// real launch.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, agenda).setup().get();
		assertEquals(pagina, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Agenda Appuntamenti", web.getActionBar().getTitle().toString());
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertTrue(web.isFinishing());
	}
}
