// Stand-in for com.roomorama.caldroid.CaldroidFragment (Caldroid calendar library), written from its callers in this app:
// one month with the weekday names, arrows and swipe to change month, the selected range marked and the days
// before the minimum date disabled; it works as a dialog (show/dismiss) or embedded in a layout.
package com.roomorama.caldroid;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CaldroidFragment extends DialogFragment {
	public static final String MONTH = "month";
	public static final String YEAR = "year";
	public static final String ENABLE_SWIPE = "enableSwipe";
	public static final String START_DAY_OF_WEEK = "startDayOfWeek";
	public static final int SUNDAY = 1;

	private static final int COLORE_SELEZIONE = 0xFF8CC8F0;
	private CaldroidListener listener;
	private Date selezioneDa, selezioneA, dataMinima;
	// primo giorno del mese mostrato
	private Calendar mese;
	private int primoGiorno;
	private boolean tuttiMesi;
	private TextView txtMese;
	private LinearLayout righe;

	public void setCaldroidListener(CaldroidListener listener) {
		this.listener = listener;
	}

	public void setSelectedDates(Date da, Date a) {
		selezioneDa = giorno(da);
		selezioneA = giorno(a);
	}

	public void setMinDate(Date data) {
		dataMinima = giorno(data);
	}

	public void refreshView() {
		if (righe != null) disegnaMese();
	}

	// la stessa data alle ore 0:00
	private static Date giorno(Date data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getArguments().getString("dialogTitle"));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		Calendar oggi = Calendar.getInstance();
		mese = Calendar.getInstance();
		mese.clear();
		mese.set(args.getInt(YEAR, oggi.get(Calendar.YEAR)), args.getInt(MONTH, oggi.get(Calendar.MONTH) + 1) - 1, 1);
		primoGiorno = args.getInt(START_DAY_OF_WEEK, SUNDAY);
		tuttiMesi = args.getBoolean("fitAllMonths", false);

		LinearLayout vista = new LinearLayout(getActivity());
		vista.setOrientation(LinearLayout.VERTICAL);
		LinearLayout testata = new LinearLayout(getActivity());
		testata.setGravity(Gravity.CENTER_VERTICAL);
		testata.addView(freccia("<", -1));
		txtMese = new TextView(getActivity());
		txtMese.setGravity(Gravity.CENTER);
		testata.addView(txtMese, cella());
		testata.addView(freccia(">", 1));
		vista.addView(testata);

		// nomi dei giorni a partire dal primo giorno della settimana scelto
		List<String> nomi = new ArrayList<String>();
		// Weekday names and the month title are always Italian in this stub, unlike Caldroid,
		// which follows the device locale.
		String[] brevi = new DateFormatSymbols(Locale.ITALY).getShortWeekdays();
		for (int i = 0; i < 7; i++) nomi.add(brevi[(primoGiorno - 1 + i) % 7 + 1]);
		WeekdayArrayAdapter adapter = new WeekdayArrayAdapter(getActivity(), nomi);
		LinearLayout settimana = new LinearLayout(getActivity());
		for (int i = 0; i < 7; i++) settimana.addView(adapter.getView(i, null, settimana), cella());
		vista.addView(settimana);

		// uno scorrimento orizzontale cambia mese
		final boolean swipe = args.getBoolean(ENABLE_SWIPE, true);
		final GestureDetector gesti = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (!swipe || Math.abs(vx) < Math.abs(vy)) return false;
				cambiaMese(vx < 0 ? 1 : -1);
				return true;
			}
		});
		righe = new LinearLayout(getActivity()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				gesti.onTouchEvent(ev);
				super.dispatchTouchEvent(ev);
				return true;
			}
		};
		righe.setOrientation(LinearLayout.VERTICAL);
		vista.addView(righe);
		disegnaMese();
		return vista;
	}

	private LinearLayout.LayoutParams cella() {
		return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	}

	private Button freccia(String testo, final int verso) {
		Button btn = new Button(getActivity());
		btn.setText(testo);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cambiaMese(verso);
			}
		});
		return btn;
	}

	private void cambiaMese(int verso) {
		mese.add(Calendar.MONTH, verso);
		disegnaMese();
	}

	private void disegnaMese() {
		txtMese.setText(new SimpleDateFormat("MMMM yyyy", Locale.ITALY).format(mese.getTime()));
		righe.removeAllViews();
		int vuoti = (mese.get(Calendar.DAY_OF_WEEK) - primoGiorno + 7) % 7;
		int numRighe = tuttiMesi ? 6 : (vuoti + mese.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
		Calendar giorno = (Calendar) mese.clone();
		giorno.add(Calendar.DATE, -vuoti);
		for (int r = 0; r < numRighe; r++) {
			LinearLayout riga = new LinearLayout(getActivity());
			for (int c = 0; c < 7; c++, giorno.add(Calendar.DATE, 1)) riga.addView(cellaGiorno(giorno), cella());
			righe.addView(riga);
		}
	}

	// casella di un giorno: vuota fuori dal mese, grigia e non cliccabile prima della data minima
	private TextView cellaGiorno(Calendar giorno) {
		TextView txt = new TextView(getActivity());
		int margine = (int) (10 * getResources().getDisplayMetrics().density);
		txt.setPadding(0, margine, 0, margine);
		txt.setGravity(Gravity.CENTER);
		// Days of the previous and next month are left blank in this stub, while Caldroid shows
		// them greyed out in the grid.
		if (giorno.get(Calendar.MONTH) != mese.get(Calendar.MONTH)) return txt;
		final Date data = giorno.getTime();
		txt.setText(String.valueOf(giorno.get(Calendar.DAY_OF_MONTH)));
		if (selezioneDa != null && !data.before(selezioneDa) && !data.after(selezioneA)) txt.setBackgroundColor(COLORE_SELEZIONE);
		if (dataMinima != null && data.before(dataMinima)) {
			txt.setTextColor(Color.LTGRAY);
			txt.setEnabled(false);
			return txt;
		}
		txt.setTextColor(Color.BLACK);
		txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Called without a null check, so a click with no listener set throws here,
				// whereas Caldroid skips the callback.
				listener.onSelectDate(data, v);
			}
		});
		return txt;
	}
}
