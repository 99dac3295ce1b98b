// Stand-in for group.pals.android.lib.ui.lockpattern.LockPatternActivity (lock-pattern library), written from its
// callers in this app: a 3x3 grid of dots joined by a drag (the release ends the pattern) or by taps (the "Fatto"
// button ends it). The pattern is the sequence of dot indices 0-8 (row by row), e.g. "0125"; it leaves the activity
// only as the SHA-1 of that string (40 lowercase hex digits), in the _Pattern extra.
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class LockPatternActivity extends Activity {
	public static final String _Mode = LockPatternActivity.class.getName() + ".mode";
	public static final String _Pattern = LockPatternActivity.class.getName() + ".pattern";
	public static final String _Theme = LockPatternActivity.class.getName() + ".theme";
	public static final String _AutoSave = LockPatternActivity.class.getName() + ".autoSave";

	public enum LPMode {
		CreatePattern, ComparePattern
	}

	private static final int TENTATIVI = 5;
	private LPMode modo;
	// in creazione: lo schema del primo disegno, in attesa di conferma
	private String primoSchema;
	private int errori;
	private TextView txtMessaggio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent().hasExtra(_Theme)) setTheme(getIntent().getIntExtra(_Theme, 0));
		super.onCreate(savedInstanceState);
		modo = (LPMode) getIntent().getSerializableExtra(_Mode);

		LinearLayout vista = new LinearLayout(this);
		vista.setOrientation(LinearLayout.VERTICAL);
		vista.setGravity(Gravity.CENTER_HORIZONTAL);
		txtMessaggio = new TextView(this);
		txtMessaggio.setText(modo == LPMode.ComparePattern ? "Disegnare lo schema di sblocco" : "Disegnare un nuovo schema di sblocco");
		vista.addView(txtMessaggio);
		int lato = (int) (240 * getResources().getDisplayMetrics().density);
		final VistaSchema schema = new VistaSchema(this);
		vista.addView(schema, new LinearLayout.LayoutParams(lato, lato));
		Button btnFatto = new Button(this);
		btnFatto.setText("Fatto");
		btnFatto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				schema.fine();
			}
		});
		vista.addView(btnFatto);
		setContentView(vista);
	}

	private void schemaDisegnato(String sequenza) {
		if (sequenza.length() < 4) {
			txtMessaggio.setText("Collegare almeno 4 punti");
			return;
		}
		String schema = sha1(sequenza);
		if (modo == LPMode.ComparePattern) {
			if (schema.equals(getIntent().getStringExtra(_Pattern))) {
				setResult(RESULT_OK);
				finish();
			} else if (++errori >= TENTATIVI) {
				setResult(RESULT_CANCELED);
				finish();
			} else txtMessaggio.setText("Schema errato, riprovare (tentativi rimasti: " + (TENTATIVI - errori) + ")");
		} else if (primoSchema == null) {
			primoSchema = schema;
			txtMessaggio.setText("Disegnare di nuovo lo schema per conferma");
		} else if (!primoSchema.equals(schema)) {
			primoSchema = null;
			txtMessaggio.setText("Gli schemi non coincidono, disegnare un nuovo schema");
		} else {
			if (getIntent().getBooleanExtra(_AutoSave, false))
				getSharedPreferences(LockPatternActivity.class.getName(), MODE_PRIVATE).edit().putString(_Pattern, schema).commit();
			setResult(RESULT_OK, new Intent().putExtra(_Pattern, schema));
			finish();
		}
	}

	private static String sha1(String testo) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(testo.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The grid of dots. The centre of dot i (0-8, row by row) is at
	 * x = (2 * (i % 3) + 1) * getWidth() / 6, y = (2 * (i / 3) + 1) * getHeight() / 6;
	 * a touch within a sixth of the side from a centre takes that dot. A gesture that takes two or more dots
	 * ends the pattern on release; single taps add one dot each, and the "Fatto" button ends the pattern.
	 */
	public class VistaSchema extends View {
		private final List<Integer> punti = new ArrayList<Integer>();
		private final Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int puntiGesto;

		public VistaSchema(Context context) {
			super(context);
		}

		private float x(int punto) {
			return (2 * (punto % 3) + 1) * getWidth() / 6f;
		}

		private float y(int punto) {
			return (2 * (punto / 3) + 1) * getHeight() / 6f;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) puntiGesto = 0;
			for (int i = 0; i < 9; i++) {
				if (!punti.contains(i) && Math.hypot(event.getX() - x(i), event.getY() - y(i)) < Math.min(getWidth(), getHeight()) / 6f) {
					punti.add(i);
					puntiGesto++;
					invalidate();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP && puntiGesto > 1) fine();
			return true;
		}

		void fine() {
			StringBuilder sequenza = new StringBuilder();
			for (int punto : punti) sequenza.append(punto);
			punti.clear();
			invalidate();
			schemaDisegnato(sequenza.toString());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			pennello.setStrokeWidth(getWidth() / 40f);
			pennello.setColor(Color.rgb(51, 181, 229));
			for (int i = 1; i < punti.size(); i++)
				canvas.drawLine(x(punti.get(i - 1)), y(punti.get(i - 1)), x(punti.get(i)), y(punti.get(i)), pennello);
			for (int i = 0; i < 9; i++) {
				pennello.setColor(punti.contains(i) ? Color.rgb(51, 181, 229) : Color.GRAY);
				canvas.drawCircle(x(i), y(i), getWidth() / 24f, pennello);
			}
		}
	}
}
