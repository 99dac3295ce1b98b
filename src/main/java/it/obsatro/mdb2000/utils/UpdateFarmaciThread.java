/*
 * Fills the database from a file descriptor via riempiProntuario on a worker thread and reports to
 * a Handler. On success what is 5 and arg1 is 1; on IOException arg1 is -1 and what stays 0.
 */
package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import it.obsatro.mdb2000.database.MDB2000DatabaseHelper;

import java.io.IOException;

public class UpdateFarmaciThread extends Thread {

	private Context mContext;
	private Handler handler;
	private ParcelFileDescriptor file;

	public UpdateFarmaciThread(Context c, ParcelFileDescriptor file, Handler h) {
		this.file=file;
		handler=h;
		mContext=c;
	}
	@Override
	public void run() {
		Message msg = new Message();
		try {
			elabora();
			msg.what=5;
			msg.arg1=1;

		} catch (IOException e) {
			msg.arg1=-1;
			e.printStackTrace();
		}
		handler.sendMessage(msg);
	}

	/**
	 * If riempiProntuario throws, close is skipped and the exception reaches run.
	 */
	private void elabora() throws IOException{
		MDB2000DatabaseHelper dbH = new MDB2000DatabaseHelper(mContext);
		SQLiteDatabase db = dbH.getWritableDatabase();
		dbH.riempiProntuario(db,file);
		db.close();
	}
}
