package it.obsatro.mdb2000;

import static it.obsatro.mdb2000.PazienteTest.cr;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import it.obsatro.mdb2000.utils.UpdatePazientiThread;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Le regole su cui poggiano i job: le rotte del provider e la lettura di pazienti_<CF>.csv. */
@RunWith(RobolectricTestRunner.class)
public class RegoleDatiTest {

	/** Le righe del cursore, campi separati da "|", righe da ";". */
	private static String righe(Uri uri, String[] colonne, String ordine) {
		StringBuilder s = new StringBuilder();
		try (Cursor c = cr().query(uri, colonne, null, null, ordine)) {
			while (c.moveToNext()) {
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
		assertEquals(2, righe(Uri.withAppendedPath(MDB2000ContentProvider.FARMACI_COD_PRINCIPIO_URI, "ATV01"), far, null).split(";").length);
		// regione come la mostra lo spinner, province per prefisso senza badare alle maiuscole
		assertEquals("321;324;325;", righe(Uri.withAppendedPath(MDB2000ContentProvider.ASL_FILTER_URI, "Lombardia"), new String[] { "cod_asl" }, "cod_asl"));
		assertEquals(8, righe(Uri.withAppendedPath(MDB2000ContentProvider.COMUNI_FILTER_URI, "m"), new String[] { "comune" }, null).split(";").length);
		// da inviare: solo dainviare=1, e il segmento letterale non è preso per un _id
		terapia("1", "TORVAST*30CPR RIV 20MG", 1);
		terapia("1", "TRIATEC*28CPR 5MG", 0);
		terapia("2", "LANSOX*14CPS 30MG", null);
		assertEquals("TORVAST*30CPR RIV 20MG;", righe(MDB2000ContentProvider.TERAPIE_DAINVIARE_URI, far, null));
		assertEquals("TORVAST*30CPR RIV 20MG;TRIATEC*28CPR 5MG;", righe(Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_FILTER_URI, "1"), far, "_id"));
		// filtro del cognome vuoto = tutti
		PazientiTest.paziente("1", "ROSSI", "MARIO", "19500101");
		assertEquals("ROSSI;", righe(MDB2000ContentProvider.PAZIENTI_FILTER_URI, new String[] { "cognome" }, null));

		rifiuta(() -> cr().query(MDB2000ContentProvider.ESENZIONI_FILTER_URI, null, null, null, null));
		rifiuta(() -> cr().query(Uri.parse("content://it.medinfo.mdb2000.contentprovider/medici"), null, null, null, null));
		rifiuta(() -> cr().insert(MDB2000ContentProvider.FARMACI_URI, new ContentValues()));
		rifiuta(() -> cr().delete(Uri.withAppendedPath(MDB2000ContentProvider.TERAPIE_URI, "1"), null, null));
		rifiuta(() -> cr().update(MDB2000ContentProvider.COMUNI_URI, new ContentValues(), null, null));
	}

	@Test
	public void importPazientiSISS() throws Exception {
		PazientiTest.paziente("9", "VECCHIO", "PAZIENTE", "19300101");
		terapia("9", "TORVAST*30CPR RIV 20MG", null);
		String vuoti = ";;;;;;;;;;;";
		File f = File.createTempFile("pazienti_", ".csv", RuntimeEnvironment.getApplication().getCacheDir());
		Files.write(f.toPath(), String.join("\n",
				"COGNOME;NOME;SESSO",
				// esenzione E01 chiusa e 013 aperta (la riga finisce dopo la data d'inizio)
				"ROSSI;MARIO;M;19500101;015146;MILANO;RSSMRA50A01F205X;;1234567;VIA DANTE;10;015146;MILANO;20121;;030321" + vuoti
						+ "MI;;0212345678;mario.rossi@example.it;;0;E01;20130101;20141231;013;20100101",
				// nascita per nome, domicilio per ISTAT, solo regione, dtfine vuota in mezzo, esenzioni non di reddito
				"VERDI;LUCA;M;19700305;999999;roma;VRDLCU70C05H501Z;;7654321;VIA PO;3;016024;BERGAMO;24121;;120" + vuoti
						+ "-;;;;;0;031;20100101;;048;20120101;20201231",
				// domicilio per nome del comune; IC1 vale come esenzione per reddito
				"BIANCHI;ANNA;F;19801231;015146;MILANO;BNCNNA80T71F205Y;;1111111;VIA ROMA;1;000000;milano;20121;;030321" + vuoti
						+ ";;;;;0;IC1;20150101",
				// -1 diventa 1
				"NERI;ADA;F;19600101;015146;MILANO;NRENDA60A41F205W;;2222222;VIA ARCO;2;015146;MILANO;20121;;030321" + vuoti + "MI;;;;;-1")
				.getBytes("UTF-8"));

		int[] esito = new int[2];
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				esito[0] = m.what;
				esito[1] = m.arg1;
			}
		};
		new UpdatePazientiThread(RuntimeEnvironment.getApplication(), ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), h, 1).start();
		Supporto.attendi(() -> esito[1] != 0);
		assertArrayEquals(new int[] { 1, 1 }, esito);

		assertEquals("BIANCHI|030|321|MI|MI|1;"
				+ "NERI|030|321|MI|MI|1;"
				+ "ROSSI|030|321|MI|MI|1;"
				+ "VERDI|120|null|RM|BG|0;",
				righe(MDB2000ContentProvider.PAZIENTI_URI, new String[] { "cognome", "regione", "asl", "nascitaProv", "domicProv", "esReddito" }, "cognome"));
		assertEquals("1234567|RSSMRA50A01F205X|0212345678|mario.rossi@example.it|VIA DANTE|10|20121;",
				righe(Uri.withAppendedPath(MDB2000ContentProvider.PAZIENTI_FILTER_URI, "ROSSI"),
						new String[] { "ssn_id", "codfiscale", "telefono", "email", "domicIndirizzo", "domicCivico", "domicCap" }, null));
		String[] ese = { "esenzioni.codice", "dtinizio", "dtfine" };
		assertEquals("E01|20130101|20141231;013|20100101|;", righe(Uri.withAppendedPath(MDB2000ContentProvider.ESENZIONI_FILTER_URI, "1234567"), ese, "esenzioni._id"));
		assertEquals("031|20100101|;048|20120101|20201231;", righe(Uri.withAppendedPath(MDB2000ContentProvider.ESENZIONI_FILTER_URI, "7654321"), ese, "esenzioni._id"));
		assertEquals("IC1|20150101|;", righe(Uri.withAppendedPath(MDB2000ContentProvider.ESENZIONI_FILTER_URI, "1111111"), ese, null));
		// l'import svuota le terapie
		assertEquals("", righe(MDB2000ContentProvider.TERAPIE_URI, new String[] { "farmaco" }, null));
	}
}
