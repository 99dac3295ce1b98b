// Stand-in for com.roomorama.caldroid.WeekdayArrayAdapter (Caldroid calendar library), written from its callers in this app.
package com.roomorama.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class WeekdayArrayAdapter extends ArrayAdapter<String> {
	// colore dei nomi dei giorni, impostato dalle schermate prima di mostrare il calendario
	public static int textColor = Color.BLACK;

	public WeekdayArrayAdapter(Context context, List<String> giorni) {
		super(context, 0, giorni);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		txt.setText(getItem(position));
		txt.setGravity(Gravity.CENTER);
		txt.setTextColor(textColor);
		return txt;
	}
}
