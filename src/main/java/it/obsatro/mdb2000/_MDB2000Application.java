/*
 * Holds process-wide state: a login flag stamped with the time it was last set, and a scaricaSW
 * flag.
 */
package it.obsatro.mdb2000;

import android.app.Application;

public class _MDB2000Application extends Application {

	private boolean loggedIn;

	public boolean getState() {
		return loggedIn;
	}

	private long loginTime;
	private boolean scaricaSW;

	public boolean getScaricaSW() {
		return scaricaSW;
	}

	public void setScaricaSW(Boolean scaricaSW) {
		this.scaricaSW = scaricaSW;
	}

	public long getLoginTime() {
		return loginTime;
	}

	/**
	 * loginTime is refreshed on every call, including when the flag is cleared.
	 */
	public void setState(Boolean state) {
		loggedIn = state;
		loginTime = System.currentTimeMillis();
	}
}
