/*
 * Robolectric shadow of DownloadManager that actually fetches each pending request's URI, keeps
 * the body in a temporary file by download id and announces the end with ACTION_DOWNLOAD_COMPLETE.
 * Tests call completaDownload after the app has enqueued its requests, and the app then reads the
 * file through openDownloadedFile.
 */
package it.obsatro.mdb2000;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * La parte del sistema che Robolectric non fa: il DownloadManager scarica davvero (dal server simulato),
 * openDownloadedFile dà il file scaricato e ACTION_DOWNLOAD_COMPLETE annuncia la fine.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManagerSimulato extends ShadowDownloadManager {

	/**
	 * Static, so the files outlive any single shadow instance; an id maps to a file only after a
	 * successful copy.
	 */
	private static final Map<Long, File> scaricati = new HashMap<>();

	@Implementation
	protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
		// Unknown ids and failed downloads both throw here, because a failure removes its id from
		// the map.
		if (!scaricati.containsKey(id))
			throw new FileNotFoundException("download " + id);
		return ParcelFileDescriptor.open(scaricati.get(id), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** Completa i download in attesa come farebbe il sistema; restituisce quanti ne ha completati. */
	public static int completaDownload(Context context) {
		// Works only when this class is the active shadow for DownloadManager; otherwise the
		// extracted shadow cannot be cast.
		ShadowDownloadManagerSimulato dm = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
		int fatti = 0;
		// Request ids are looked up from 0 up to the request count minus one.
		for (long id = 0; id < dm.getRequestCount(); id++) {
			ShadowRequest richiesta = shadowOf(dm.getRequest(id));
			// Status 0 means the request has not been handled yet, so a second call completes only
			// requests enqueued since the first.
			if (richiesta.getStatus() != 0)
				continue;
			// Marked failed first, so any IOException below leaves STATUS_FAILED and no stale file
			// for this id.
			richiesta.setStatus(DownloadManager.STATUS_FAILED);
			scaricati.remove(id);
			try (InputStream in = new URL(richiesta.getUri().toString()).openStream()) {
				File file = File.createTempFile("download", ".csv");
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				scaricati.put(id, file);
				richiesta.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (IOException e) {
				// download fallito (es. 404): resta STATUS_FAILED
			}
			// The completion broadcast goes out for failed downloads as well as successful ones.
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			fatti++;
		}
		// Runs the queued broadcasts so the receivers have acted before the count is returned.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return fatti;
	}
}
