/*
 * Lets the user pick a single day on a Caldroid calendar and write a note, then returns them
 * through setResult. The preselected day comes from the "date" extra, or is today when that extra
 * is missing. newDate and dataScelta are shared between the calendar listener, which updates them,
 * and the confirm action, which sends them back. The extras that describe the start and end dates,
 * the kind and the ids come back unchanged.
 */
package it.obsatro.mdb2000;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VisitaDomicActivity extends FragmentActivity {
	
	private CaldroidFragment caldroidFragment;

	TextView txtCommento;
	Handler mHandler = new Handler();
	String tipoVisita = null;
	Calendar oldDate = null;
	Calendar newDate = null;
	Calendar startDate = null;
	Calendar endDate = null;
	Calendar todayDate = null;
	String dataScelta;
	String dataInizio;
	String dataFine;
	/**
	 * A value of 0 stands for "not given"; such ids are left out of the returned intent.
	 */
	long idVisita;
	long idCertif;
	private SimpleDateFormat tf = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visita);

		txtCommento = (TextView) findViewById(R.id.txtNote);
		
		newDate = Calendar.getInstance();
		todayDate = Calendar.getInstance();
		
		if (getIntent().hasExtra("date")) {
			// Calendar is Serializable, so it can be carried as an intent extra and cast back.
			oldDate = (Calendar) getIntent().getExtras().get("date");
		}
		if (getIntent().hasExtra("startDate")) {
			startDate = (Calendar) getIntent().getExtras().get("startDate");
		}
		if (getIntent().hasExtra("endDate")) {
			endDate = (Calendar) getIntent().getExtras().get("endDate");
		}
		if (getIntent().hasExtra("tipo")) {
			tipoVisita = getIntent().getStringExtra("tipo");
		}
		if (getIntent().hasExtra("idVisita")) {
			idVisita = getIntent().getLongExtra("idVisita",0);
		}
		if (getIntent().hasExtra("idCertif")) {
			idCertif = getIntent().getLongExtra("idCertif",0);
		}
		if (getIntent().hasExtra("commento")) {
			txtCommento.setText(getIntent().getStringExtra("commento"));
		}
		
		
		if (oldDate != null) {
			// newDate now points to the passed Calendar object itself, so later day selections
			// change that instance.
			newDate = oldDate;
		}
		dataScelta = tf.format(newDate.getTime());
		
		// Setup caldroid fragment
		caldroidFragment = new CaldroidFragment();
				
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Caldroid counts months from 1 while Calendar counts from 0; for example, Calendar month
		// 0 (January) becomes 1.
		args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
		args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
		args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
		args.putBoolean("fitAllMonths", false);
		args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);

		// These overwrite the values set just above, so the calendar opens on the month of the
		// preselected day, not the current one.
		args.putInt(CaldroidFragment.MONTH, newDate.get(Calendar.MONTH) + 1);
		args.putInt(CaldroidFragment.YEAR, newDate.get(Calendar.YEAR));

		caldroidFragment.setArguments(args);

		// Equal start and end dates highlight a single day.
		caldroidFragment.setSelectedDates(newDate.getTime(), newDate.getTime());
		// A static field, so the black weekday text applies to every Caldroid calendar in the
		// process.
		WeekdayArrayAdapter.textColor = Color.BLACK;
		
		// Attach to the activity
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar1, caldroidFragment);
		t.commit();

		// Setup listener
		final CaldroidListener listener = new CaldroidListener() {

			@Override
			public void onSelectDate(Date date, View view) {
				// Only the date is copied into newDate; dataScelta is recomputed to stay in step
				// with it.
				newDate.setTime(date);
				dataScelta = tf.format(newDate.getTime());

				caldroidFragment.setSelectedDates(date, date);
				// Redraws the grid so the highlight moves to the tapped day.
				caldroidFragment.refreshView();
			}

		};
		caldroidFragment.setCaldroidListener(listener);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.visita, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Going back sets no result, so the caller receives RESULT_CANCELED.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_confirm:
			Intent intnReturn = new Intent();
			// The chosen day is returned both as a Calendar and as an eight-digit string.
			intnReturn.putExtra("date", newDate);
			intnReturn.putExtra("dataScelta", dataScelta);
			if (startDate!=null) intnReturn.putExtra("startDate", startDate);
			if (endDate!=null) intnReturn.putExtra("endDate", endDate);
			if (tipoVisita!=null) intnReturn.putExtra("tipo", tipoVisita);
			if (idVisita!=0) intnReturn.putExtra("idVisita", idVisita);
			if (idCertif!=0) intnReturn.putExtra("idCertif", idCertif);
			intnReturn.putExtra("commento", txtCommento.getText().toString());
			setResult(RESULT_OK, intnReturn);
			finish();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
}
