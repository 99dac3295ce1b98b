/*
 * Stand-in per il server di studio che l'app chiama su http://203.0.113.5 e http://203.0.113.10
 * (percorsi /mdbMobile/... e /mobile/csv/farmaci.csv): file CSV dei pazienti del medico e del prontuario,
 * invio ricette (insRicette, insRicetteDEM) ed esiti, certificati Lombardia (insCertificato,
 * updateCertificati, annullaCertificato, PDF), visite domiciliari (insVisite), monografie dei farmaci.
 * Sullo stesso server CertificatiSimulati fa Sistema TS, INPS e il gateway SMS.
 * Tiene in memoria quello che riceve, partendo dai dati di stubs/server/dati, e calcola ogni risposta da quelli.
 * Avvio a mano: java ... stubserver.ServerSimulato PORTA; nell'app la preferenza "server" = http://127.0.0.1:PORTA.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ServerSimulato {

	public static final File DATI = new File("stubs/server/dati");

	/** File CSV per nome: pazienti_CF.csv, terapia_CF.csv, problemi_CF.csv, farmaci.csv. */
	public final Map<String, String> csv = new ConcurrentHashMap<>();
	/** Sezioni delle monografie per codice: { COD_SEZIONE, TESTO }. */
	public final Map<String, List<String[]>> monografie = new HashMap<>();
	/** Ricette ricevute per codMedico, con esito, errore e dataemissione (le righe di getEsitiRicette). */
	public final Map<String, List<JSONObject>> ricette = new ConcurrentHashMap<>();
	/** Certificati Lombardia per codMedico e idCell, con protocollo e annullamento. */
	public final Map<String, Map<String, JSONObject>> certificatiLombardia = new ConcurrentHashMap<>();
	/** Visite domiciliari per codMedico: l'ultimo elenco ricevuto (UpdateService le manda tutte ogni volta). */
	public final Map<String, JSONArray> visite = new ConcurrentHashMap<>();
	public final CertificatiSimulati certificati = new CertificatiSimulati();

	private final HttpServer server;
	private long ultimoProtocollo = 20150000L;

	public static ServerSimulato avvia() throws IOException {
		return new ServerSimulato(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Server simulato su " + new ServerSimulato(Integer.parseInt(args[0])).indirizzo());
	}

	private ServerSimulato(int porta) throws IOException {
		for (File f : DATI.listFiles((d, nome) -> nome.endsWith(".csv")))
			csv.put(f.getName(), new String(Files.readAllBytes(f.toPath()), UTF_8));
		for (String riga : Files.readAllLines(new File(DATI, "monografie.txt").toPath(), UTF_8)) {
			String[] c = riga.split(";", 3);
			monografie.computeIfAbsent(c[0], k -> new ArrayList<>()).add(new String[] { c[1], c[2] });
		}
		// The server listens only on the loopback address, so only programs on the same machine
		// can reach it, unlike the studio server, which the app calls over the network.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/mdbMobile/", this::mdbMobile);
		server.createContext("/mobile/csv/", x -> rispondi(x, csv.get(nome(x, "/mobile/csv/"))));
		server.createContext("/CertServiceWeb/", certificati);
		server.createContext("/AttestatiCittadinoWeb/", certificati);
		server.createContext("/moby/", certificati);
		server.start();
	}

	public String indirizzo() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void ferma() {
		server.stop(0);
	}

	private synchronized void mdbMobile(HttpExchange x) throws IOException {
		String percorso = nome(x, "/mdbMobile/");
		Map<String, String> q = parametri(x.getRequestURI().getRawQuery());
		try {
			if (percorso.startsWith("csv/"))
				rispondi(x, csv.get(percorso.substring(4)));
			else if (percorso.startsWith("pdf/"))
				pdfCertificato(x, percorso.substring(4).replace(".pdf", ""));
			else switch (percorso) {
			case "insRicette.aspx":
			case "insRicetteDEM.aspx":
				rispondi(x, insRicette(leggiJSON(x), percorso.equals("insRicetteDEM.aspx")).toString());
				break;
			case "getEsitiRicette.aspx":
				rispondi(x, new JSONObject().put("ricette", new JSONArray(ricette.getOrDefault(q.get("codMedico"), List.of()))).toString());
				break;
			case "insCertificato.aspx":
				rispondi(x, insCertificato(leggiJSON(x)).toString());
				break;
			case "updateCertificati.aspx":
				rispondi(x, updateCertificati(q.get("codMedico")).toString());
				break;
			case "annullaCertificato.aspx":
				rispondi(x, annullaCertificato(q.get("codMedico"), q.get("protocollo")) ? "1" : "0");
				break;
			case "insVisite.aspx":
				rispondi(x, insVisite(leggiJSON(x)).toString());
				break;
			case "Monografie/Services/monogJSON.asp":
				JSONArray sezioni = new JSONArray();
				for (String[] s : monografie.getOrDefault(q.get("monog"), List.of()))
					sezioni.put(new JSONObject().put("COD_SEZIONE", s[0]).put("TESTO", s[1]));
				rispondi(x, sezioni.toString());
				break;
			default:
				rispondi(x, null);
			}
		} catch (JSONException e) {
			rispondi(x, new JSONObject(Map.of("esito", "KO", "errore", "JSON non valido: " + e.getMessage())).toString());
		}
	}

	private JSONObject insRicette(JSONObject root, boolean dem) throws JSONException {
		String primoErrore = null;
		JSONArray elenco = root.optJSONArray("ricette");
		for (int i = 0; elenco != null && i < elenco.length(); i++) {
			JSONObject r = elenco.getJSONObject(i);
			int quantita;
			try {
				quantita = Integer.parseInt(r.optString("quantita").trim());
			} catch (NumberFormatException e) {
				quantita = 0;
			}
			String errore = "";
			if (r.optString("farmaco").trim().isEmpty())
				errore = "Farmaco mancante";
			else if (!r.optString("codFarmaco").trim().isEmpty() && (quantita < 1 || quantita > 6))
				errore = "Quantità non valida (1-6)";
			else if (dem && root.optString("pinTS").isEmpty())
				errore = "PIN Sistema TS mancante";
			else if (dem && root.optString("cfmed").isEmpty())
				errore = "Codice fiscale del medico mancante";
			if (primoErrore == null && !errore.isEmpty())
				primoErrore = errore;
			ricette.computeIfAbsent(root.optString("codMedico"), k -> new ArrayList<>()).add(new JSONObject()
					.put("cognome_nome", r.has("cognome_nome") ? r.get("cognome_nome") : JSONObject.NULL)
					.put("ssn_id", r.optString("ssnID"))
					.put("idcell", r.optString("idCell"))
					.put("dataemissione", new SimpleDateFormat("yyyyMMdd").format(new Date()))
					.put("farmaco", r.optString("farmaco"))
					.put("codfarmaco", r.optString("codFarmaco"))
					.put("quantita", quantita)
					.put("esenzione", r.optString("esenzione", "nessuna"))
					.put("esito", errore.isEmpty() ? "OK" : "KO")
					.put("errore", errore));
		}
		return primoErrore == null ? new JSONObject().put("esito", "OK") : new JSONObject().put("esito", "KO").put("errore", primoErrore);
	}

	private JSONObject insCertificato(JSONObject c) throws JSONException {
		if (c.optString("codMedico").isEmpty() || c.optString("idCell").isEmpty() || c.optString("ssnID").isEmpty())
			return new JSONObject().put("esito", "KO").put("errore", "Medico, paziente o identificativo mancante");
		c.put("protocollo", "" + ++ultimoProtocollo);
		c.put("dtprocesso", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		certificatiLombardia.computeIfAbsent(c.getString("codMedico"), k -> new LinkedHashMap<>()).put(c.getString("idCell"), c);
		return new JSONObject().put("esito", "OK").put("protocollo", c.get("protocollo"));
	}

	private JSONObject updateCertificati(String codMedico) throws JSONException {
		JSONArray elenco = new JSONArray();
		for (JSONObject c : certificatiLombardia.getOrDefault(codMedico, Map.of()).values())
			elenco.put(new JSONObject()
					.put("idcell", c.get("idCell"))
					.put("processata", 1)
					.put("dtprocesso", c.get("dtprocesso"))
					.put("protocollo", c.get("protocollo"))
					.put("protocolloannullamento", c.has("protocolloannullamento") ? c.get("protocolloannullamento") : JSONObject.NULL)
					.put("dtannullamento", c.has("dtannullamento") ? c.get("dtannullamento") : JSONObject.NULL)
					.put("errore", JSONObject.NULL)
					.put("pdf", "pdf/" + c.get("protocollo") + ".pdf"));
		return new JSONObject().put("certificati", elenco);
	}

	private boolean annullaCertificato(String codMedico, String protocollo) throws JSONException {
		for (JSONObject c : certificatiLombardia.getOrDefault(codMedico, Map.of()).values())
			if (c.getString("protocollo").equals(protocollo) && !c.has("protocolloannullamento")) {
				c.put("protocolloannullamento", "" + ++ultimoProtocollo);
				c.put("dtannullamento", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				return true;
			}
		return false;
	}

	private JSONObject insVisite(JSONObject root) throws JSONException {
		JSONArray elenco = root.optJSONArray("visite");
		if (elenco == null)
			return new JSONObject().put("esito", "KO").put("errore", "Visite mancanti");
		visite.put(root.optString("codMedico"), elenco);
		return new JSONObject().put("esito", "OK");
	}

	private void pdfCertificato(HttpExchange x, String protocollo) throws IOException, JSONException {
		for (Map<String, JSONObject> m : certificatiLombardia.values())
			for (JSONObject c : m.values())
				if (c.getString("protocollo").equals(protocollo)) {
					String dal = c.optString("dataInizio"), al = c.optString("dataFine");
					byte[] pdf = pdf("Certificato di malattia - protocollo " + protocollo,
							"Paziente: " + c.optString("cognome_nome") + " " + c.optString("cfpaz"),
							"Dal " + dal.substring(6) + "/" + dal.substring(4, 6) + "/" + dal.substring(0, 4)
									+ " al " + al.substring(6) + "/" + al.substring(4, 6) + "/" + al.substring(0, 4),
							"Diagnosi: " + c.optString("motivazione"),
							c.has("protocolloannullamento") ? "ANNULLATO, protocollo " + c.get("protocolloannullamento") : "");
					x.getResponseHeaders().set("Content-Type", "application/pdf");
					x.sendResponseHeaders(200, pdf.length);
					x.getResponseBody().write(pdf);
					x.close();
					return;
				}
		rispondi(x, null);
	}

	/** Un PDF di una pagina con le righe di testo date. */
	static byte[] pdf(String... righe) {
		StringBuilder testo = new StringBuilder("BT /F1 12 Tf 50 800 Td 18 TL");
		for (String r : righe)
			testo.append(" (").append(r.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		testo.append(" ET");
		String[] oggetti = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + testo.length() + " >>\nstream\n" + testo + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> posizioni = new ArrayList<>();
		for (int i = 0; i < oggetti.length; i++) {
			posizioni.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(oggetti.length + 1).append("\n0000000000 65535 f \n");
		for (int p : posizioni)
			pdf.append(String.format("%010d 00000 n \n", p));
		pdf.append("trailer\n<< /Size ").append(oggetti.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(ISO_8859_1);
	}

	private static String nome(HttpExchange x, String contesto) {
		return x.getRequestURI().getPath().substring(contesto.length());
	}

	private static JSONObject leggiJSON(HttpExchange x) throws IOException, JSONException {
		return new JSONObject(new String(x.getRequestBody().readAllBytes(), UTF_8));
	}

	static Map<String, String> parametri(String query) {
		Map<String, String> p = new HashMap<>();
		if (query != null)
			for (String coppia : query.split("&")) {
				String[] kv = coppia.split("=", 2);
				p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		return p;
	}

	/** 200 con il testo, 404 se il testo manca. */
	private static void rispondi(HttpExchange x, String testo) throws IOException {
		byte[] corpo = testo == null ? "Not found".getBytes(UTF_8) : testo.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		x.sendResponseHeaders(testo == null ? 404 : 200, corpo.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(corpo);
		}
	}
}
