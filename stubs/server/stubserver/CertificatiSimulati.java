/*
 * Stand-in per tre servizi che qui non si possono raggiungere:
 * - Sistema TS, servizio dei certificati di malattia (POST /CertServiceWeb/CertificatiMedici, SOAP 1.1):
 *   decifra PIN e codice fiscale del lavoratore con la chiave privata del certificato "sanitelcf"
 *   (stubs/server/dati/sanitelcf-chiave.pem), controlla e conserva il certificato, risponde con la ricevuta;
 * - INPS, stampa del certificato (POST /AttestatiCittadinoWeb/attivaMain?cmd=immessoCertificato, poi
 *   ?cmd=stampaCertificato con il cookie della prima): un PDF del certificato conservato;
 * - gateway SMS (POST /moby/sendAPP.asp): registra il testo per un numero di cellulare.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CertificatiSimulati implements HttpHandler {

	static final Pattern CF = Pattern.compile("[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]", Pattern.CASE_INSENSITIVE);
	static final Pattern CELLULARE = Pattern.compile("(\\+39)?3\\d{8,9}");

	/** Certificati ricevuti da Sistema TS, per protocollo: campi della richiesta (percorso/elemento), PIN e CF decifrati, protocollo, date. */
	public final Map<String, Map<String, String>> certificati = new ConcurrentHashMap<>();
	/** SMS inviati: { numero, testo }. */
	public final List<String[]> sms = new CopyOnWriteArrayList<>();

	private final Map<String, String> sessioniINPS = new HashMap<>();
	private final PrivateKey chiave;
	private long ultimoProtocollo = 900000000L;

	public CertificatiSimulati() {
		try {
			String pem = new String(Files.readAllBytes(new File(ServerSimulato.DATI, "sanitelcf-chiave.pem").toPath()), UTF_8);
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
			chiave = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (Exception e) {
			throw new IllegalStateException("chiave sanitelcf non leggibile", e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		byte[] corpo = ex.getRequestBody().readAllBytes();
		String percorso = ex.getRequestURI().getPath();
		if (percorso.equals("/CertServiceWeb/CertificatiMedici")) sistemaTS(ex, corpo);
		else if (percorso.equals("/AttestatiCittadinoWeb/attivaMain")) inps(ex, ServerSimulato.parametri(new String(corpo, ISO_8859_1)));
		else if (percorso.equals("/moby/sendAPP.asp")) sms(ex, ServerSimulato.parametri(new String(corpo, ISO_8859_1)));
		else rispondi(ex, 404, "text/plain", "non trovato".getBytes(UTF_8));
	}

	private void sistemaTS(HttpExchange ex, byte[] corpo) throws IOException {
		String azione = (ex.getRequestHeaders().getFirst("SOAPAction") + "").replace("\"", "");
		boolean annullo = azione.endsWith("/AnnullaMalattia");
		String risposta = annullo ? "annullamentoMalattiaResponse" : "invioMalattiaResponse";
		String medico = null;
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String[] utente = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
			// Any Basic credentials are accepted if the user part matches the fiscal-code pattern
			// and the password is not empty; no account or password is checked, whereas the real
			// Sistema TS service authenticates the doctor's registered credentials.
			if (auth.startsWith("Basic ") && CF.matcher(utente[0]).matches() && !utente[1].isEmpty()) medico = utente[0].toUpperCase();
		} catch (Exception e) {
			medico = null;
		}
		if (medico == null) { ricevuta(ex, risposta, nonOk("101", "Credenziali di accesso non valide")); return; }
		Element richiesta = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Node n = f.newDocumentBuilder().parse(new ByteArrayInputStream(corpo))
					.getElementsByTagNameNS("*", annullo ? "annullamentoMalattiaRequest" : "invioMalattiaRequest").item(0);
			if (azione.endsWith("/InviaMalattia") || annullo) richiesta = (Element) n;
		} catch (Exception e) {
			richiesta = null;
		}
		if (richiesta == null) { ricevuta(ex, risposta, nonOk("100", "Richiesta non valida")); return; }
		Map<String, String> c = new LinkedHashMap<>();
		foglie(richiesta, "", c);
		String pin = decifra(c.get("pinCode")), cf = decifra(c.get("lavoratore/codiceFiscale"));
		if (pin == null || pin.isEmpty()) { ricevuta(ex, risposta, nonOk("102", "PIN code non valido")); return; }
		if (cf == null || !CF.matcher(cf).matches()) { ricevuta(ex, risposta, nonOk("103", "Codice fiscale del lavoratore non valido")); return; }
		String ora = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
		if (annullo) {
			Map<String, String> vecchio = certificati.get(c.get("idCertificato"));
			if (vecchio == null || !vecchio.get("lavoratore/codiceFiscale").equalsIgnoreCase(cf) || !vecchio.get("medico/codiceFiscale").equals(medico)) {
				ricevuta(ex, risposta, nonOk("106", "Certificato inesistente"));
			} else if (vecchio.containsKey("idAnnullamento")) {
				ricevuta(ex, risposta, nonOk("105", "Certificato gia' annullato"));
			} else {
				vecchio.put("idAnnullamento", String.valueOf(++ultimoProtocollo));
				vecchio.put("dataAnnullamento", ora);
				ricevuta(ex, risposta, "<ns:ricevutaOkAnnullamentoMalattia><ns:idAnnullamento>" + ultimoProtocollo
						+ "</ns:idAnnullamento><ns:dataRicezione>" + ora + "</ns:dataRicezione></ns:ricevutaOkAnnullamentoMalattia>");
			}
			return;
		}
		try {
			LocalDate rilascio = LocalDate.parse(c.get("certificato/dataRilascio"));
			LocalDate inizio = LocalDate.parse(c.get("certificato/dataInizio"));
			if (inizio.isAfter(LocalDate.parse(c.get("certificato/dataFine")))
					|| ("I".equals(c.get("certificato/tipoCertificato")) && inizio.isBefore(rilascio.minusDays(1)))) throw new IllegalArgumentException();
		} catch (Exception e) {
			ricevuta(ex, risposta, nonOk("104", "Date del certificato non valide"));
			return;
		}
		String protocollo = String.valueOf(++ultimoProtocollo);
		c.put("pinCode", pin);
		c.put("lavoratore/codiceFiscale", cf.toUpperCase());
		c.put("medico/codiceFiscale", medico);
		c.put("protocollo", protocollo);
		c.put("dataRicezione", ora);
		certificati.put(protocollo, c);
		ricevuta(ex, risposta, "<ns:ricevutaOkInvioMalattia><ns:idCertificato>" + protocollo
				+ "</ns:idCertificato><ns:dataRicezione>" + ora + "</ns:dataRicezione></ns:ricevutaOkInvioMalattia>");
	}

	private void inps(HttpExchange ex, Map<String, String> modulo) throws IOException {
		String comando = ex.getRequestURI().getQuery() + "", numero = modulo.get("numerocert");
		Map<String, String> c = certificati.get(numero);
		boolean trovato = c != null && c.get("lavoratore/codiceFiscale").equalsIgnoreCase(modulo.get("codicefisc") + "");
		if (trovato && comando.equals("cmd=immessoCertificato")) {
			String sessione = UUID.randomUUID().toString();
			sessioniINPS.put(sessione, numero);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessione + "; Path=/AttestatiCittadinoWeb");
			rispondi(ex, 200, "text/html", ("<html><body>Certificato " + numero + " trovato.</body></html>").getBytes(UTF_8));
		} else if (trovato && comando.equals("cmd=stampaCertificato")
				&& numero.equals(sessioniINPS.get((ex.getRequestHeaders().getFirst("Cookie") + "").replaceAll(".*JSESSIONID=([^;]*).*", "$1")))) {
			rispondi(ex, 200, "application/pdf", ServerSimulato.pdf("Certificato di malattia - protocollo " + numero,
					"Lavoratore: " + c.get("lavoratore/codiceFiscale"),
					"Residenza: " + c.get("lavoratore/residenza/indirizzo") + ", " + c.get("lavoratore/residenza/cap") + " "
							+ c.get("lavoratore/residenza/comune") + " (" + c.get("lavoratore/residenza/provincia") + ")",
					"Dal " + c.get("certificato/dataInizio") + " al " + c.get("certificato/dataFine"),
					"Rilasciato il " + c.get("certificato/dataRilascio") + ", ricevuto il " + c.get("dataRicezione"),
					c.containsKey("idAnnullamento") ? "ANNULLATO il " + c.get("dataAnnullamento") : ""));
		} else {
			rispondi(ex, 200, "text/html", "<html><body>Errore: certificato non trovato o sessione scaduta.</body></html>".getBytes(UTF_8));
		}
	}

	private void sms(HttpExchange ex, Map<String, String> modulo) throws IOException {
		String numero = (modulo.get("number") + "").trim();
		if (modulo.getOrDefault("login", "").isEmpty() || modulo.getOrDefault("password", "").isEmpty()) {
			rispondi(ex, 401, "text/plain", "KO credenziali mancanti".getBytes(UTF_8));
		} else if (!CELLULARE.matcher(numero).matches()) {
			rispondi(ex, 400, "text/plain", "KO numero non valido".getBytes(UTF_8));
		} else {
			// The message is only appended to the in-memory list and never delivered to the phone,
			// unlike a real SMS gateway, which sends it.
			sms.add(new String[] { numero, modulo.get("testo") });
			rispondi(ex, 200, "text/plain", ("OK " + sms.size()).getBytes(UTF_8));
		}
	}

	private static String nonOk(String tipo, String descrizione) {
		return "<ns:ricevutaNonOk><ns:tipoErrore>" + tipo + "</ns:tipoErrore><ns:descrizione>" + descrizione + "</ns:descrizione></ns:ricevutaNonOk>";
	}

	private static void ricevuta(HttpExchange ex, String risposta, String contenuto) throws IOException {
		rispondi(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><ns:" + risposta + " xmlns:ns=\"http://ws.cert.sanita.finanze.it/\">" + contenuto
				+ "</ns:" + risposta + "></soapenv:Body></soapenv:Envelope>").getBytes(UTF_8));
	}

	private static void rispondi(HttpExchange ex, int stato, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(stato, corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(corpo);
		}
	}

	/** Elementi senza figli della richiesta, per percorso relativo (es. "lavoratore/codiceFiscale"). */
	private static void foglie(Element e, String prefisso, Map<String, String> campi) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element figlio = (Element) n;
			if (figlio.getElementsByTagNameNS("*", "*").getLength() == 0) campi.put(prefisso + figlio.getLocalName(), figlio.getTextContent().trim());
			else foglie(figlio, prefisso + figlio.getLocalName() + "/", campi);
		}
	}

	/** Testo in chiaro di un base64 cifrato con la chiave pubblica di "sanitelcf", null se non si decifra. */
	public String decifra(String base64) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, chiave);
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
