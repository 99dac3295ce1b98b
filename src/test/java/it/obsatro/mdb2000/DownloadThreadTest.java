package it.obsatro.mdb2000;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.obsatro.mdb2000.utils.DownloadThread;
import it.obsatro.mdb2000.utils.SendCertificatoThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerSimulato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Regola: DownloadThread risponde what 5 per gli URL di annullaCertificato, what 1 per gli altri. */
@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest extends ConServerSimulato {

	private final List<Message> ricevuti = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ricevuti.add(Message.obtain(msg));
		}
	};

	private Message scarica(String percorso, int id) {
		new DownloadThread(RuntimeEnvironment.getApplication(), handler, server.indirizzo() + "/mdbMobile/" + percorso, id).run();
		shadowOf(Looper.getMainLooper()).idle();
		return ricevuti.get(ricevuti.size() - 1);
	}

	@Test
	public void annulloRispondeWhat5ConLEsitoDelServer() throws Exception {
		JSONObject cert = new JSONObject().put("codMedico", "123456").put("idCell", "4").put("ssnID", "1234567")
				.put("dataInizio", "20250310").put("dataFine", "20250314").put("motivazione", "Influenza");
		new SendCertificatoThread(handler, server.indirizzo() + "/mdbMobile/insCertificato.aspx", cert, "4").run();
		String protocollo = server.certificatiLombardia.get("123456").get("4").getString("protocollo");

		Message annullo = scarica("annullaCertificato.aspx?codMedico=123456&protocollo=" + protocollo + "&id=5&idPadre=4&ssnid=1234567", 4);
		assertEquals("5 4 1", annullo.what + " " + annullo.arg1 + " " + annullo.obj);
		assertEquals(true, server.certificatiLombardia.get("123456").get("4").has("protocolloannullamento"));
		Message esiti = scarica("getEsitiRicette.aspx?codMedico=123456", 0);
		assertEquals("1 0 {\"ricette\":[]}", esiti.what + " " + esiti.arg1 + " " + esiti.obj);
	}
}
