// Stand-in for com.roomorama.caldroid.CaldroidListener (Caldroid calendar library), written from its callers in this app.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {
	// chiamato al tocco di un giorno abilitato, con la data (ore 0:00) e la casella toccata
	public abstract void onSelectDate(Date date, View view);
}
