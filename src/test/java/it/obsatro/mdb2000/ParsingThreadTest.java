/*
 * Inserts one certificate row marked to send and posts it twice to the simulated server with
 * SendCertificatoThread. The first post uses the row id prefixed with "x", the second the plain
 * id. The test then fetches the updateCertificati JSON for the doctor and runs ParsingThread on
 * it. The single row must end with the protocol the server gave the numeric id, a pdf path built
 * from it, an empty cancellation protocol and processata set to 1. This shows the non-numeric
 * entry was skipped without blocking the update.
 */
package it.obsatro.mdb2000;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.ParsingThread;
import it.obsatro.mdb2000.utils.SendCertificatoThread;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerSimulato;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

/** Regola: ParsingThread applica gli stati di updateCertificati e salta un idcell non numerico. */
@RunWith(RobolectricTestRunner.class)
public class ParsingThreadTest extends ConServerSimulato {

	private void inviaCertificato(String idCell) throws Exception {
		JSONObject cert = new JSONObject().put("codMedico", Supporto.COD_REG).put("idCell", idCell).put("ssnID", "1234567")
				.put("dataInizio", "20250310").put("dataFine", "20250314").put("motivazione", "Influenza");
		// run() is called instead of start(), so the send finishes on the test thread before the
		// next step.
		new SendCertificatoThread(new Handler(Looper.getMainLooper()), server.indirizzo() + "/mdbMobile/insCertificato.aspx", cert, idCell).run();
	}

	@Test
	public void saltaIdcellNonNumerico() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ContentValues valori = new ContentValues();
		valori.put("ssn_id", "1234567");
		valori.put("dainviare", 1);
		Uri riga = ctx.getContentResolver().insert(MDB2000ContentProvider.CERTIFICATI_URI, valori);
		inviaCertificato("x" + riga.getLastPathSegment());
		inviaCertificato(riga.getLastPathSegment());
		String json = new String(new URL(server.indirizzo() + "/mdbMobile/updateCertificati.aspx?codMedico=" + Supporto.COD_REG).openStream().readAllBytes(), UTF_8);
		// The expected protocol is read from the server's map, keyed first by doctor code and then
		// by the row id.
		String protocollo = server.certificatiLombardia.get(Supporto.COD_REG).get(riga.getLastPathSegment()).getString("protocollo");

		// run() is called directly here too, so the rows are updated before the query below.
		new ParsingThread(ctx, json, new Handler(Looper.getMainLooper())).run();

		Cursor c = ctx.getContentResolver().query(MDB2000ContentProvider.CERTIFICATI_URI, null, null, null, null);
		// Still exactly one row: the entry with the non-numeric idcell neither added a row nor
		// changed another.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(protocollo, c.getString(c.getColumnIndex("protocollo")));
		assertEquals("pdf/" + protocollo + ".pdf", c.getString(c.getColumnIndex("pdf")));
		assertEquals("", c.getString(c.getColumnIndex("protocollo_annullamento")));
		assertEquals(1, c.getInt(c.getColumnIndex("processata")));
	}
}
