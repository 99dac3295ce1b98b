/*
 * Checks the content provider's URI routes directly through a content resolver. The filter
 * segments cover drugs by active-ingredient prefix or exact code, ASL by region, towns by prefix,
 * pending therapies and patients. It also checks that unknown or write-refused routes throw
 * IllegalArgumentException. righe flattens a query into one string, so each route's result is
 * compared in a single assertion.
 */
package it.obsatro.mdb2000;

import static it.obsatro.mdb2000.PazienteTest.cr;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le regole su cui poggiano i job: le rotte del provider. */
@RunWith(RobolectricTestRunner.class)
public class RegoleDatiTest {

	/** Le righe del cursore, campi separati da "|", righe da ";". */
	private static String righe(Uri uri, String[] colonne, String ordine) {
		StringBuilder s = new StringBuilder();
		// try-with-resources closes the cursor even if reading a row throws.
		try (Cursor c = cr().query(uri, colonne, null, null, ordine)) {
			while (c.moveToNext()) {
				// A null column is appended as the text "null" by StringBuilder.
				for (int i = 0; i < colonne.length; i++)
					s.append(i > 0 ? "|" : "").append(c.getString(i));
				s.append(';');
			}
		}
		return s.toString();
	}

	private static void terapia(String ssn, String farmaco, Integer dainviare) {
		ContentValues v = new ContentValues();
		v.put("ssn_id", ssn);
		v.put("farmaco", farmaco);
		// A null Integer stores SQL NULL, the third case the pending route must skip.
		v.put("dainviare", dainviare);
		cr().insert(MDB2000ContentProvider.TERAPIE_URI, v);
	}

	private static void rifiuta(Runnable r) {
		assertThrows(IllegalArgumentException.class, r::run);
	}

	@Test
	public void rottePerFiltroEUriSconosciuti() {
		String[] far = { "farmaco" };
		assertEquals("ATORVASTATINA EG*30CPR RIV 20MG;TORVAST*30CPR RIV 20MG;",
				righe(Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_PRINCIPIO_URI, "atorv"), far, "farmaco"));
		// il codice principio è esatto, non un prefisso
		assertEquals("", righe(Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_COD_PRINCIPIO_URI, "ATV0"), far, null));
		// split drops the trailing empty piece, so two rows give length 2.
		assertEquals(2, righe(Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_COD_PRINCIPIO_URI, "ATV01"), far, null).split(";").length);
		// regione come la mostra lo spinner, province per prefisso senza badare alle maiuscole
		assertEquals("321;324;325;", righe(Uri.withAppendedPath(MDB2000ContentProvider.ASL_FILTER_URI, "Lombardia"), new String[] { "cod_asl" }, "cod_asl"));
		assertEquals(8, righe(Uri.withAppendedPath(MDB2000ContentProvider.COMUNI_FILTER_URI, "m"), new String[] { "comune" }, null).split(";").length);
		// da inviare: solo dainviare=1, e il segmento letterale non è preso per un _id
		terapia("1", "TORVAST*30CPR RIV 20MG", 1);
		terapia("1", "TRIATEC*28CPR 5MG", 0);
		terapia("2", "LANSOX*14CPS 30MG", null);
		// Of the three therapies, only the row with dainviare=1 is returned; both 0 and NULL are
		// excluded.
		assertEquals("TORVAST*30CPR RIV 20MG;", righe(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI, far, null));
		assertEquals("TORVAST*30CPR RIV 20MG;TRIATEC*28CPR 5MG;", righe(Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_FILTER_URI, "1"), far, "_id"));
		// filtro del cognome vuoto = tutti
		PazientiTest.paziente("1", "ROSSI", "MARIO", "19500101");
		// No trailing segment on the patient filter URI means no surname filter, so the one
		// inserted patient comes back.
		assertEquals("ROSSI;", righe(MDB2000ContentProvider.PAZIENTI_FILTER_URI, new String[] { "cognome" }, null));

		// Each call below must throw IllegalArgumentException: a filter URI with no segment, an
		// unmatched authority, and writes to the drug, therapy-by-id and town routes.
		rifiuta(() -> cr().query(MDB2000ContentProvider.ESENZIONI_FILTER_URI, null, null, null, null));
		rifiuta(() -> cr().query(Uri.parse("content://it.medinfo.mdb2000.contentprovider/medici"), null, null, null, null));
		rifiuta(() -> cr().insert(MDB2000ContentProvider.FARMACI_URI, new ContentValues()));
		rifiuta(() -> cr().delete(Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI, "1"), null, null));
		rifiuta(() -> cr().update(MDB2000ContentProvider.COMUNI_URI, new ContentValues(), null, null));
	}
}
