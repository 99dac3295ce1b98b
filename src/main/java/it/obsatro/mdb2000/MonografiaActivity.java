/*
 * Shows a drug monograph. The activity reads the drug name and monograph code from its launch
 * intent, starts a DownloadThread for the monograph JSON, and gets the response back through
 * IncomingHandler, which passes it to jsonprocessing. That method turns each array element into a
 * section header and a text block added to the listaSezioni layout, then hides the progress bar.
 * Section views get ids based on their letter's position, and the zoom buttons walk ids 0 to 59 to
 * resize them. Taps on the layout show or hide those buttons.
 */
package it.obsatro.mdb2000;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import it.obsatro.mdb2000.utils.DownloadThread;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonografiaActivity extends Activity {

	ZoomControls zc;
	String nomeFarmaco;
	String CAI;
	ProgressDialog pd;
	/**
	 * Size in pixels of the last TextView the zoom buttons visited.
	 */
	float oldSize;

	int touchState;
	/**
	 * States stored in touchState by the touch listener and by inflateElement.
	 */
	final int IDLE = 0;
	final int TOUCH = 1;
	final int PINCH = 2;

	float dist0;
	float distCurrent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monografia);

		// Container for every section; its touch listener toggles the zoom buttons.
		LinearLayout ll = (LinearLayout) findViewById(R.id.listaSezioni);
		ll.setOnTouchListener(MyOnTouchListener);

		String codMonog = getIntent().getExtras().getString("codMonografia");

		// mostra tasto indietro in ActionBar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		getActionBar().setTitle("Monografia farmaco");
		nomeFarmaco = getIntent().getExtras().getString("farmaco");

		TextView nome = (TextView) findViewById(R.id.txtFarmaco);
		nome.setText(nomeFarmaco);

		zc = (ZoomControls) findViewById(R.id.zcTextSize);
		zc.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView view = (TextView) findViewById(0);

				// Ids 0 to 59 cover section bodies (0 to 18) and their headers (30 to 48) set in
				// inflateElement. Example: a body at 40px with scaledDensity 2 becomes 42px, which
				// is 21sp; that is inside the limits, so it is applied, since setTextSize(float)
				// takes sp.
				for (int i = 0; i < 60; i++) {
					TextView t = (TextView) findViewById(i);
					if (t != null) {
						// if its not null increase size
						// get old size in pixels
						oldSize = t.getTextSize();
						float newSize = oldSize + 2;

						// convert new size to SP
						float newSizeSP = pixelsToSp(
								MonografiaActivity.this, newSize);

						// Bounds are exclusive, so a step that lands on 34sp or more is skipped
						// and the view keeps its size.
						if (12 < newSizeSP && newSizeSP < 34) {
							// increase size
							t.setTextSize(newSizeSP);
						}
					}
				}
			}
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView view = (TextView) findViewById(0);

				for (int i = 0; i < 60; i++) {
					TextView t = (TextView) findViewById(i);
					if (t != null) {
						oldSize = t.getTextSize();
						// decrease size
						float newSize = oldSize - 2;
						// Same conversion as zoom in; a step that lands on 12sp or less is
						// skipped.
						float newSizeSP = pixelsToSp(
								MonografiaActivity.this, newSize);

						if (12 < newSizeSP && newSizeSP < 34) {
							// apply new size
							t.setTextSize(newSizeSP);
						}
					}
				}
			}
		});

		IncomingHandler handler = new IncomingHandler(MonografiaActivity.this);

		// The server base comes from the "server" shared preference, with a built-in default, and
		// codMonog is appended as the monog query parameter.
		DownloadThread t = new DownloadThread(MonografiaActivity.this, handler,
				getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("server", "https://203.0.113.5") + "/mdbMobile/Monografie/Services/monogJSON.asp?monog=" + codMonog,
				0);
		t.start();

	}

	View.OnTouchListener MyOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// Masking removes the pointer index bits so that multi-touch actions match the
			// constants.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Lifting a second finger and lifting the last finger each toggle the zoom buttons;
			// touchState records whether a finger is still down.
			case MotionEvent.ACTION_POINTER_UP:
				touchState = TOUCH;
				if (zc.isShown()) {
					zc.hide();
				} else {
					zc.show();
				}
				break;

			case MotionEvent.ACTION_UP:
				touchState = IDLE;

				// mostra/nascondi pulsantiera ingr/decr dimensione testo
				if (zc.isShown()) {
					zc.hide();
				} else {
					zc.show();
				}

				break;

			default:
				break;

			}

			// Returning true consumes the event, so the layout keeps getting the rest of the
			// gesture.
			return true;
		}

	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The ActionBar up button closes the activity.
		case android.R.id.home:
			finish();
			return true;

		default:
			return false;

		}
	}

	/**
	 * Static and weakly referenced, so a pending message does not keep the activity alive; if the
	 * activity has been collected, the response is dropped.
	 */
	static class IncomingHandler extends Handler {

		WeakReference<MonografiaActivity> act;

		IncomingHandler(MonografiaActivity activity) {
			act = new WeakReference<MonografiaActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			Object obj = msg.obj;
			// Only what 1 with arg1 0 is handled, and obj is then cast to the JSON text; all other
			// messages are ignored.
			if (msg.what == 1) {
				String json = (String) obj;

				switch (msg.arg1) {
				case 0:
					MonografiaActivity mAct = act.get();
					if (mAct != null) {
						mAct.jsonprocessing(json);
					}
					break;

				}

			}
		}
	}

	/**
	 * Expects a JSON array of objects, each with COD_SEZIONE and TESTO strings, in display order.
	 */
	private void jsonprocessing(String jsonString) {
		JSONArray monografia;
		try {
			monografia = new JSONArray(jsonString);

			for (int i = 0; i < monografia.length(); i++) {

				JSONObject e = monografia.getJSONObject(i);
				String sezione = e.getString("COD_SEZIONE");
				String testo = e.getString("TESTO");

				// rimuovi tag HTML
				testo = Html.fromHtml(testo).toString();

				LinearLayout ll = (LinearLayout) findViewById(R.id.listaSezioni);
				inflateElement(ll, sezione, testo);

			}
			
			// nascondi progress bar
			ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
			pb.setVisibility(View.GONE);
			

		} catch (JSONException e) {
			// risposta non valida: nessuna sezione mostrata
			findViewById(R.id.pb).setVisibility(View.GONE);
			Toast.makeText(this, "Monografia non disponibile.", Toast.LENGTH_LONG).show();
		}

	}

	private void inflateElement(LinearLayout ly, String sezione, String testo) {

		TextView s = new TextView(this);
		// The position of the section letter picks the header text and the view ids. A code not in
		// this string gives -1: the header stays blank and the body gets id -1, outside the zoom
		// loop.
		String sezioni = "ABCDEFGHILMNOPQRSTV";
		int sez = sezioni.indexOf(sezione);

		switch (sez) {
		case 0:
			s.setText("Denominazione");
			break;
		case 1:
			s.setText("Categoria");
			break;
		case 2:
			s.setText("Principi attivi");
			break;
		case 3:
			s.setText("Eccipienti");
			break;
		case 4:
			s.setText("Indicazioni");
			break;
		case 5:
			s.setText("Controindicazioni");
			break;
		case 6:
			s.setText("Sicurezza nelle specie di rif.");
			break;
		case 7:
			s.setText("Uso/Via di somministrazione");
			break;
		case 8:
			s.setText("Dosi");
			break;
		case 9:
			s.setText("Posologia");
			break;
		case 10:
			s.setText("Conservazione");
			break;
		case 11:
			s.setText("Avvertenze");
			break;
		case 12:
			s.setText("Tempi di sospensione");
			break;
		case 13:
			s.setText("Specie di destinazione");
			break;
		case 14:
			s.setText("Interazioni");
			break;
		case 15:
			s.setText("Diagnosi e prescrizione");
			break;
		case 16:
			s.setText("Monitoraggio post marketing");
			break;
		case 17:
			s.setText("Effetti indesiderati");
			break;
		case 18:
			s.setText("Gravidanza e allattamento");
			break;
		default:
			break;
		}

		// imposta stile titolo sezione
		s.setTextAppearance(getApplicationContext(), R.style.list_item_wh);
		s.setTextColor(getResources().getColor(R.color.rosso_scuro));

		s.setPadding(0, 8, 0, 0);
		// The offset keeps header ids apart from body ids within the zoom range; for example, "C"
		// at index 2 gets header 32 and body 2.
		s.setId(sez + 30);

		ly.addView(s);

		TextView t = new TextView(this);
		t.setText(testo);
		// Two sections with the same code share an id, and findViewById returns only one of them,
		// so zoom resizes only that one.
		t.setId(sez);
		touchState = IDLE;

		LinearLayout l = new LinearLayout(this);
		l.setBackgroundResource(R.drawable.white_container_wh);
		l.setPadding(10, 10, 10, 10);
		l.addView(t);
		ly.addView(l);

	}

	public static float pixelsToSp(Context context, Float px) {
		// scaledDensity includes the user's font scale, so the result is in the sp units that
		// setTextSize expects.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}
}
