/*
 * Builds patient fixtures through the content provider. Exemptions and problems, which the
 * provider does not insert, go directly into its SQLite database. The tests open the patient sheet
 * with Supporto.scheda and read its lists through elenco. The first test checks header fields, the
 * order and colour of exemptions, therapies and problems, and the intents started by tapping
 * address, mail, phone and therapy rows. The second adds a therapy by opening the formulary for a
 * result, picking a drug and feeding the result back, then checks the stored row and where the
 * prescription button leads.
 */
package it.obsatro.mdb2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import it.obsatro.mdb2000.contentprovider.MDB2000ContentProvider;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Scheda paziente e farmaco aggiunto alla terapia dal prontuario. */
@RunWith(RobolectricTestRunner.class)
public class PazienteTest {

	static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Il database del provider, per le tabelle che il provider non inserisce (esenzioni, problemi). */
	static SQLiteDatabase db() {
		// try-with-resources releases the provider client. The database it returns belongs to the
		// provider itself and stays usable after the release.
		try (ContentProviderClient c = cr().acquireContentProviderClient(MDB2000ContentProvider.PAZIENTI_URI)) {
			return ((MDB2000ContentProvider) c.getLocalContentProvider()).getDatabase();
		}
	}

	/**
	 * Returns the new row id, parsed from the last path segment of the inserted URI. The second
	 * test passes a null email, which hides the mail row.
	 */
	static long paziente(String ssn, String email) {
		ContentValues v = new ContentValues();
		v.put("ssn_id", ssn);
		v.put("cognome", "ROSSI");
		v.put("nome", "MARIO");
		v.put("codfiscale", "RSSMRA50A01F205X");
		v.put("domicIndirizzo", "VIA DANTE");
		v.put("domicCivico", "10");
		v.put("domicCap", "20121");
		v.put("domicComune", "MILANO");
		v.put("telefono", "0212345678");
		v.put("email", email);
		v.put("esReddito", 1);
		return Long.parseLong(cr().insert(MDB2000ContentProvider.PAZIENTI_URI, v).getLastPathSegment());
	}

	/**
	 * Every therapy uses ssn_id "1234567", the same tessera both tests give the patient, so the
	 * sheet links them.
	 */
	private static void terapia(String farmaco, String codice, String cronico, String dtinizio) {
		ContentValues v = new ContentValues();
		v.put("ssn_id", "1234567");
		v.put("farmaco", farmaco);
		v.put("codice", codice);
		v.put("cronico", cronico);
		v.put("dtinizio", dtinizio);
		cr().insert(MDB2000ContentProvider.TERAPIE_URI, v);
	}

	/**
	 * Writes to SQLite through db() because the provider does not insert into these tables. A null
	 * dtinizio stores the row without a start date.
	 */
	private static void riga(String tabella, String campo, String valore, String dtinizio) {
		ContentValues v = new ContentValues();
		v.put("ssn_id", "1234567");
		v.put(campo, valore);
		v.put("dtinizio", dtinizio);
		db().insert(tabella, null, v);
	}

	/** Le righe di un elenco della scheda: testo delle TextView, "-" per i divisori. */
	static String elenco(View v) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = ((ViewGroup) v).getChildAt(i);
			// Any child that is not a TextView counts as a divider and is written as "-", so the
			// expected strings alternate entries and "-".
			s.append(f instanceof TextView ? ((TextView) f).getText() : "-").append('|');
		}
		return s.toString();
	}

	@Test
	public void schedaConEsenzioniTerapieProblemiEContatti() {
		long id = paziente("1234567", "mario.rossi@example.it");
		riga("esenzioni", "codice", "E01", "20130101");
		riga("esenzioni", "codice", "013", "20100101");
		terapia("TRIATEC*28CPR 5MG", "28128046", "N", "20140101");
		terapia("TORVAST*30CPR RIV 20MG", "035604021", "S", "20130115");
		terapia("Holter pressorio 24 ore", "", "N", "20120101");
		riga("problemi", "problema", "Ipertensione arteriosa", "20080126");
		riga("problemi", "problema", "Gastrite", "2012");
		riga("problemi", "problema", "Senza data", null);
		PazienteActivity act = Supporto.scheda(id);

		assertEquals("ROSSI MARIO", ((TextView) act.findViewById(R.id.txtPaziente)).getText().toString());
		assertEquals("1234567", ((TextView) act.findViewById(R.id.tessera)).getText().toString());
		assertTrue(((CheckBox) act.findViewById(R.id.chkReddito)).isChecked());
		assertEquals(View.VISIBLE, act.findViewById(R.id.dividerEsenzione).getVisibility());
		// The exemption with the newer start comes first. A regex is used because only the start
		// of the first description is checked.
		assertTrue(elenco(act.findViewById(R.id.elencoEsenzioni)).matches("E01\\|cittadini di età .*\\|-\\|013\\|diabete mellito\\|"));
		// cronica prima e in verde, poi la più recente
		ViewGroup ter = act.findViewById(R.id.elencoTerapie);
		// TORVAST is chronic ("S"), so it comes first despite its older start; the others follow
		// from the newest start down.
		assertEquals("TORVAST*30CPR RIV 20MG|-|TRIATEC*28CPR 5MG|-|Holter pressorio 24 ore|", elenco(ter));
		int verde = act.getResources().getColor(R.color.verde_scuro);
		assertEquals(verde, ((TextView) ter.getChildAt(0)).getCurrentTextColor());
		assertNotEquals(verde, ((TextView) ter.getChildAt(2)).getCurrentTextColor());
		// date yyyyMMdd in dd/MM/yyyy, altre lunghezze come sono, riga senza data esclusa
		assertTrue(elenco(act.findViewById(R.id.elencoProblemi)).startsWith("Gastrite|2012|-|Ipertensione arteriosa|26/01/2008|"));
		assertFalse(elenco(act.findViewById(R.id.elencoProblemi)).contains("Senza data"));

		act.findViewById(R.id.rowIndirizzo).performClick();
		Intent mappa = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mappa.getAction());
		// The address parts are joined as "street, number,postcode town" into a geo: query with
		// 0,0 coordinates.
		assertEquals("geo:0,0?q=VIA DANTE, 10,20121 MILANO", mappa.getDataString());
		act.findViewById(R.id.rowMail).performClick();
		Intent scelta = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
		Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail is wrapped in a chooser, and the recipient array holds only the patient's
		// address.
		assertArrayEquals(new String[] { "mario.rossi@example.it" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// senza telefonia la riga non fa nulla, con la telefonia apre il compositore
		shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		act.findViewById(R.id.rowTelefono).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
		shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		act.findViewById(R.id.rowTelefono).performClick();
		Intent tel = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, tel.getAction());
		assertEquals("tel:0212345678", tel.getDataString());

		// la terapia apre la scheda del farmaco: cod_aic con o senza lo zero iniziale
		ter.getChildAt(0).performClick();
		Intent far = shadowOf(act).getNextStartedActivity();
		assertEquals(FarmacoActivity.class.getName(), far.getComponent().getClassName());
		assertEquals(1L, far.getLongExtra("idFar", 0));
		ter.getChildAt(2).performClick();
		assertEquals(3L, shadowOf(act).getNextStartedActivity().getLongExtra("idFar", 0));
		// la prescrizione libera, senza codice, non apre nulla
		ter.getChildAt(4).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void aggiungeTerapiaDalProntuario() {
		long id = paziente("1234567", null);
		PazienteActivity act = Supporto.scheda(id);
		// The null email given to paziente hides the mail row.
		assertEquals(View.GONE, act.findViewById(R.id.rowMail).getVisibility());
		// senza terapia "ricetta" porta al prontuario
		act.findViewById(R.id.ricetta).performClick();
		assertEquals(ProntuarioActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		act.findViewById(R.id.AddTerapia).performClick();
		IntentForResult scelta = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ProntuarioActivity.class.getName(), scelta.intent.getComponent().getClassName());
		assertEquals(PazienteActivity.REQUEST_FARMACO_CODE, scelta.requestCode);
		ProntuarioActivity pront = Robolectric.buildActivity(ProntuarioActivity.class, scelta.intent).setup().get();
		ListAdapter lista = pront.getListAdapter();
		// Waits for the whole formulary of 23 rows. The scan that follows assumes GLUCOPHAGE is
		// present and would run past the end otherwise.
		Supporto.attendi(() -> lista.getCount() == 23);
		int pos = 0;
		while (!((Cursor) lista.getItem(pos)).getString(1).trim().equals("GLUCOPHAGE*50CPR RIV 500MG"))
			pos++;
		pront.getListView().performItemClick(null, pos, lista.getItemId(pos));
		assertTrue(pront.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pront).getResultCode());
		assertEquals(5L, shadowOf(pront).getResultIntent().getLongExtra("idFar", 0));

		// The cancelled result comes first and must insert nothing; only the OK result adds a row,
		// hence the count of 1.
		shadowOf(act).receiveResult(scelta.intent, Activity.RESULT_CANCELED, null);
		shadowOf(act).receiveResult(scelta.intent, Activity.RESULT_OK, shadowOf(pront).getResultIntent());
		Cursor c = cr().query(MDB2000ContentProvider.TERAPIE_URI, new String[] { "ssn_id", "farmaco", "codice", "classe", "cronico", "quantita", "dtinizio" },
				null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The stored row takes ssn_id from the patient, codice and classe from drug 5, cronico
		// "N", quantita 1 and today's date as yyyyMMdd.
		assertEquals("1234567|GLUCOPHAGE*50CPR RIV 500MG|023206019|A|N|1|" + new SimpleDateFormat("yyyyMMdd").format(new Date()),
				String.join("|", c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)));
		assertEquals("GLUCOPHAGE*50CPR RIV 500MG|-|", elenco(act.findViewById(R.id.elencoTerapie)));
		// ora "ricetta" porta alla terapia
		act.findViewById(R.id.ricetta).performClick();
		// Once a therapy exists, the prescription button opens TerapieActivity instead of the
		// formulary.
		assertEquals(TerapieActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
