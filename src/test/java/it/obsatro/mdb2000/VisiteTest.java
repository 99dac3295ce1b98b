/*
 * Tests the home-visit screens of one patient. From the patient card the visit list opens, and a
 * new ADI visit is picked on the calendar of VisitaDomicActivity. The long-press menu then cycles
 * its type, edits it and deletes it, with each step checked in the content provider. The insert
 * and each type change must also start UpdateService. The Next button must open a calendar event
 * editor one week ahead.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.UpdateService;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Visite domiciliari di un paziente (inserimento dal calendario, cambio tipo, modifica, eliminazione, prossima). */
@RunWith(RobolectricTestRunner.class)
public class VisiteTest {

	private VisiteDomicActivity visite;

	/** Dalla scheda del paziente, il bottone "visita". */
	private static VisiteDomicActivity apri() {
		// Creates patient 1234567 and opens its card using the id that PazienteTest.paziente
		// returns.
		PazienteActivity scheda = Supporto.scheda(PazienteTest.paziente("1234567", null));
		scheda.findViewById(R.id.visita).performClick();
		return Supporto.avviata(scheda, VisiteDomicActivity.class);
	}

	/** In VisitaDomicActivity tocca il giorno indicato del mese mostrato, scrive la nota e conferma. */
	private Intent scegliGiornoEConferma(Intent richiesta, int giorno, String nota) {
		VisitaDomicActivity v = Robolectric.buildActivity(VisitaDomicActivity.class, richiesta).setup().get();
		// Lets the calendar lay out before a day cell is searched for.
		shadowOf(Looper.getMainLooper()).idle();
		// performClick returns true only for a cell that has a listener, so a day that cannot be
		// chosen fails here.
		assertTrue(cella(v.findViewById(R.id.calendar1), "" + giorno).performClick());
		((TextView) v.findViewById(R.id.txtNote)).setText(nota);
		shadowOf(v).clickMenuItem(R.id.menu_confirm);
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		return shadowOf(v).getResultIntent();
	}

	/**
	 * Depth-first search for the first clickable TextView whose text equals testo; returns null
	 * when none matches.
	 */
	private static View cella(View v, String testo) {
		if (v instanceof TextView && v.hasOnClickListeners() && testo.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = cella(((ViewGroup) v).getChildAt(i), testo);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Visita della lista (unica): data|tipo|nota|dainviare. */
	private String visita() {
		// Reads only the first row of the patient's visits, and returns "nessuna" when there are
		// none.
		Cursor c = visite.getContentResolver().query(Uri.withAppendedPath(MDB2000ContentProvider.VISITEDOMIC_FILTER_URI, "1234567"), null, null, null, null);
		String r = c.moveToFirst() ? c.getString(c.getColumnIndex("dtvisita")) + "|" + c.getString(c.getColumnIndex("tipo")) + "|"
				+ c.getString(c.getColumnIndex("note")) + "|" + c.getInt(c.getColumnIndex("dainviare")) : "nessuna";
		c.close();
		return r;
	}

	/** Pressione lunga sulla visita e scelta della voce del menu contestuale. */
	private void menuContestuale(int voce) {
		shadowOf(Looper.getMainLooper()).idle();
		// Long-presses the first row; voce indexes the context menu, which the test uses as 0
		// change type, 1 edit and 2 delete.
		assertTrue(visite.getListView().getChildAt(0).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(voce);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void visitaInseritaDalCalendarioCambiataModificataEliminata() {
		visite = apri();
		Calendar oggi = Calendar.getInstance();
		// Gives yyyyMM for the current month, adding 1 because Calendar.MONTH is zero-based, so
		// March 2025 gives "202503".
		String mese = String.format("%04d%02d", oggi.get(Calendar.YEAR), oggi.get(Calendar.MONTH) + 1);

		visite.findViewById(R.id.btnADI).performClick();
		Intent nuova = shadowOf(visite).getNextStartedActivity();
		assertEquals(VisitaDomicActivity.class.getName(), nuova.getComponent().getClassName());
		shadowOf(visite).receiveResult(nuova, Activity.RESULT_OK, scegliGiornoEConferma(nuova, 15, "controllo pressione"));
		// The visit is stored as yyyyMMdd, with type ADI from the pressed button and dainviare 1.
		assertEquals(mese + "15|ADI|controllo pressione|1", visita());
		assertEquals(UpdateService.class.getName(), shadowOf(visite).getNextStartedService().getComponent().getClassName());
		// su un dispositivo l'inserimento avvisa anche il cursore della lista (URI discendente), Robolectric no: si riapre la schermata
		visite = Robolectric.buildActivity(VisiteDomicActivity.class, visite.getIntent()).setup().get();
		Supporto.attendi(() -> visite.getListAdapter().getCount() == 1);
		Cursor riga = (Cursor) visite.getListAdapter().getItem(0);
		// The list shows the date as dd/MM/yyyy: with mese "202503", column 1 is "15/03/2025", and
		// column 2 holds the type and the note.
		assertEquals("15/" + mese.substring(4) + "/" + mese.substring(0, 4) + "|ADI controllo pressione", riga.getString(1) + "|" + riga.getString(2));

		// Cambia tipo: ADI -> EXT -> ADP -> ADI
		for (String tipo : new String[] { "EXT", "ADP", "ADI" }) {
			menuContestuale(0);
			// Each type change keeps the visit pending (dainviare 1) and starts UpdateService
			// again.
			assertEquals(mese + "15|" + tipo + "|controllo pressione|1", visita());
			assertEquals(UpdateService.class.getName(), shadowOf(visite).getNextStartedService().getComponent().getClassName());
		}

		// Modifica: l'editor riceve nota e data, la nuova data e la nuova nota vengono salvate
		menuContestuale(1);
		Intent modifica = shadowOf(visite).getNextStartedActivity();
		// The editor receives the note as "commento" and the visit date as a Calendar in "date".
		assertEquals("controllo pressione", modifica.getStringExtra("commento"));
		assertEquals(15, ((Calendar) modifica.getSerializableExtra("date")).get(Calendar.DAY_OF_MONTH));
		shadowOf(visite).receiveResult(modifica, Activity.RESULT_OK, scegliGiornoEConferma(modifica, 20, "medicazione"));
		assertEquals(mese + "20|ADI|medicazione|1", visita());

		menuContestuale(2);
		// Menu item 2 deletes the only visit.
		assertEquals("nessuna", visita());
		Supporto.attendi(() -> visite.getListAdapter().getCount() == 0);
	}

	@Test
	public void prossimaApreUnEventoDelCalendario() {
		visite = apri();
		long ora = System.currentTimeMillis();
		visite.findViewById(R.id.btnNext).performClick();
		Intent evento = shadowOf(visite).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT + "|vnd.android.cursor.item/event|visita ROSSI MARIO", evento.getAction() + "|" + evento.getType() + "|" + evento.getStringExtra("title"));
		long tra = evento.getLongExtra("beginTime", 0) - ora;
		// beginTime must fall 7 days (7 × 86,400,000 ms) after the click, allowing up to a minute
		// of slack.
		assertTrue(tra >= 7 * 86400000L && tra < 7 * 86400000L + 60000);
		assertTrue(evento.getLongExtra("endTime", 0) > evento.getLongExtra("beginTime", 0));
	}
}
