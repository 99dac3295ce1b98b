/*
 * Loads one kind of data, chosen by tipo, into the database from a file descriptor on a worker
 * thread and reports to a Handler. On success what echoes tipo and arg1 is 1. On any exception
 * arg1 is -1 and what stays 0, so the receiver cannot tell from what which load failed.
 */
package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import it.obsatro.mdb2000.database.MDB2000DatabaseHelper;

import java.io.IOException;

public class UpdatePazientiThread extends Thread {

	private Context mContext;
	private Handler handler;
	private ParcelFileDescriptor file;
	private Integer tipo;

	public UpdatePazientiThread(Context c, ParcelFileDescriptor file, Handler h, int type ) {
		this.file=file;
		handler=h;
		mContext=c;
		this.tipo=type;
	}
	@Override
	public void run() {
		Message msg = new Message();
		try {
			elabora(tipo);
			msg.what=tipo;
			msg.arg1=1;

		} catch (Exception e) { // anche una riga malformata del file: niente crash, arg1=-1
			msg.arg1=-1;
			e.printStackTrace();
		}
		handler.sendMessage(msg);
	}

	/**
	 * tipo 1, 2 and 3 select riempiPazientiSISS (with a null third argument), riempiTerapia and
	 * riempiProblemi. Any other value opens and closes the database without loading and is still
	 * reported as success.
	 */
	private void elabora(int tipo) throws IOException{
		MDB2000DatabaseHelper dbH = new MDB2000DatabaseHelper(mContext);
		SQLiteDatabase db = dbH.getWritableDatabase();
		if(tipo==1)
			dbH.riempiPazientiSISS(db,file,null);
		if(tipo==2)
			dbH.riempiTerapia(db,file);
		if(tipo==3)
			dbH.riempiProblemi(db,file);
		
		db.close();
	}
}
