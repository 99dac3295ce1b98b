/*
 * Checks the import of patients from the simulated server. Each test stores an unlocked doctor
 * bound to the server address and opens the patient list. It then presses the refresh item,
 * confirms the dialog, and lets ShadowDownloadManagerSimulato complete the queued downloads. The
 * checks cover the three request URLs in enqueue order, the imported rows and the patient sheet
 * built from them, and the toast and receiver cleanup for an unknown doctor. They also confirm
 * that a file holding only a blank line leaves the existing patient table unchanged, with both the
 * current and the older loader.
 */
package it.obsatro.mdb2000;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.widget.ListAdapter;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.database.MDB2000DatabaseHelperOLD;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importazione dei pazienti dal server di studio (menu aggiorna della lista pazienti). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloadManagerSimulato.class)
public class ImportaPazientiTest extends ConServerSimulato {

	/**
	 * The doctor is stored before the activity is built. The latest alert dialog is the
	 * confirmation the refresh item just opened, and its positive button starts the import.
	 */
	private MDB2000Activity aggiornaPazienti(String codFisc) {
		Supporto.medicoSbloccato(server.indirizzo(), codFisc);
		MDB2000Activity act = Robolectric.buildActivity(MDB2000Activity.class).setup().get();
		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return act;
	}

	@Test
	public void importaITreFileInOrdineEMostraIPazienti() throws Exception {
		MDB2000Activity act = aggiornaPazienti(Supporto.CF_MEDICO);
		ListAdapter lista = act.getListAdapter();
		// completaDownload is called on every poll, and the wait ends only once the list shows all
		// three imported patients.
		Supporto.attendi(() -> ShadowDownloadManagerSimulato.completaDownload(act) >= 0 && lista.getCount() == 3);

		DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
		// getRequest(i) follows enqueue order, so the patients file must be requested first, then
		// therapies, then problems, each suffixed with the doctor's tax code.
		String[] file = { "pazienti_", "terapia_", "problemi_" };
		for (int i = 0; i < 3; i++)
			assertEquals(server.indirizzo() + "/mdbMobile/csv/" + file[i] + Supporto.CF_MEDICO + ".csv",
					shadowOf(shadowOf(dm).getRequest(i)).getUri().toString());
		Cursor c = (Cursor) lista.getItem(1);
		// The name is trimmed before comparing, so padding in the stored value does not affect the
		// check.
		assertEquals("ROSSI MARIO", c.getString(c.getColumnIndex("paz")).trim());
		assertEquals("01/01/1950", c.getString(c.getColumnIndex("dataITA")));
		assertEquals("BIANCHI ANNA", ((Cursor) lista.getItem(0)).getString(1).trim());

		act.getListView().performItemClick(null, 1, lista.getItemId(1));
		Intent scheda = shadowOf(act).getNextStartedActivity();
		PazienteActivity paz = Robolectric.buildActivity(PazienteActivity.class, scheda).setup().get();
		assertTrue(Supporto.testi(paz.findViewById(R.id.elencoEsenzioni)).contains("E01"));
		assertTrue(Supporto.testi(paz.findViewById(R.id.elencoEsenzioni)).contains("031"));
		assertTrue(Supporto.testi(paz.findViewById(R.id.elencoTerapie)).contains("TORVAST*30CPR RIV 20MG"));
		assertTrue(Supporto.testi(paz.findViewById(R.id.elencoProblemi)).contains("26/01/2008"));
	}

	@Test
	public void medicoSconosciutoAggiornamentoNonDisponibile() throws Exception {
		MDB2000Activity act = aggiornaPazienti("ZZZZZZ00Z00Z000Z");
		Supporto.attendi(() -> ShadowDownloadManagerSimulato.completaDownload(act) > 0);
		assertEquals("Aggiornamento non disponibile.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, act.getListAdapter().getCount());
		// chiusa la lista, il receiver dei download non resta registrato
		new Instrumentation().callActivityOnDestroy(act);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
	}

	@Test
	public void rigaVuotaNelFileNonCancellaIPazienti() throws Exception {
		PazientiTest.paziente("1", "NERI", "PIA", "19600101");
		// Map.merge appends a newline to the CSV already served for this doctor, or stores "\n"
		// alone if there is none.
		server.csv.merge("pazienti_" + Supporto.CF_MEDICO + ".csv", "\n", String::concat);
		MDB2000Activity act = aggiornaPazienti(Supporto.CF_MEDICO);
		Supporto.attendi(() -> ShadowDownloadManagerSimulato.completaDownload(act) >= 0 && "Download failed.".equals(ShadowToast.getTextOfLatestToast()));
		// Only the patient inserted before the import remains, so the failed download did not
		// clear the table.
		assertEquals(1, PazienteTest.cr().query(MDB2000ContentProvider.PAZIENTI_URI, null, null, null, null).getCount());
		// lo stesso nel caricatore precedente
		File f = File.createTempFile("paz", ".csv");
		Files.writeString(f.toPath(), "\n");
		// The older helper throws ArrayIndexOutOfBoundsException on the blank line. The count
		// check that follows shows the throw leaves the table as it was.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new MDB2000DatabaseHelperOLD(act).riempiPazientiSISS(PazienteTest.db(),
				ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), null));
		assertEquals(1, PazienteTest.cr().query(MDB2000ContentProvider.PAZIENTI_URI, null, null, null, null).getCount());
	}
}
