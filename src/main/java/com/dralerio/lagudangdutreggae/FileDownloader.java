package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles download intents one at a time on a worker thread and reports each stage as a local
 * broadcast.
 */
public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	/**
	 * Set from the main thread in onStartCommand and onDestroy; the worker thread reads it, and
	 * clears it as it takes up each download.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * The time of each cancel that came while its download still waited in the queue, by URL.
	 */
	private final Map<String, Long> waitingCancels = new ConcurrentHashMap<>();
	volatile ProgressReporter progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite,
							  Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// Destination is a directory, derive the filename from the URL
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				// Change the name for the File instance
				toFile = new File(toFile, fileName);
			}
		}

		// Skip if file exists and overwite is false
		if (!overwrite && toFile.exists()) {
			// Return the original file
			return toFile;
		}

		WifiManager.WifiLock wifiLock = null;
		try {

			// Obtain WiFi lock
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// A single release then frees the lock no matter how often acquire ran.
				wifiLock.setReferenceCounted(false);
				try {
					// The download still goes ahead if the lock cannot be acquired.
					wifiLock.acquire();
				} catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}

			// Broadcast DOWNLOADING
			String toPathResolved = toFile.getAbsolutePath();
			Intent broadcastIntent =
					new Intent().setAction("com.example.lagudangdutreggae.FileDownloader.broadcast.DOWNLOADING")
							.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				// The original extras go in first, so the FROM_URI and TO_PATH put after them
				// replace any values under the same keys.
				broadcastIntent.putExtras(originalIntent.getExtras());
			}
			broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", toPathResolved);
			broadcastManager.sendBroadcast(broadcastIntent);

			// Perform the download
			progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
			progressListener.cancelled = cancelled;
			FileFetcher.download(fromUri,
					toFile,
					acceptHeader,
					unacceptableMimeTypes,
					progressListener);
			return toFile;

		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcastError(fromUri, ioe.getMessage(), originalIntent);
		} finally {
			// Releases only a held lock, whether the download returned or threw.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		// Reached only after an IOException, once ERROR has been broadcast.
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent().setAction("com.example.lagudangdutreggae.FileDownloader.broadcast.CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel of whatever runs may come with no extras at all.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent broadcastIntent = new Intent().setAction("com.example.lagudangdutreggae.FileDownloader.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", fromUri);
		broadcastIntent
				.putExtra("com.example.lagudangdutreggae.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a download still in progress so its progress reporter stops it.
		this.cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel has done its work in onStartCommand.
		if ("com.example.lagudangdutreggae.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		cancelled = false;
		fromUri = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.example.lagudangdutreggae.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.example.lagudangdutreggae.extra.TO_PATH");

		// Optional Accept header for the request
		String acceptHeader = intent.getStringExtra("com.example.lagudangdutreggae.extra.ACCEPT_HEADER");

		// Mime types that are not accepted for the downloaded file
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra("com.example.lagudangdutreggae.extra.UNACCEPTABLE_MIME_TYPES");

		// Without the extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.example.lagudangdutreggae.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A download cancelled while it waited is not fetched; CANCELLED went out with the cancel.
		Long cancelTime = waitingCancels.remove(fromUri);
		if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
			return;
		}

		File downloadedFile =
				downloadFile(fromUri,
						toPath,
						acceptHeader,
						unacceptableMimeTypes,
						overwrite,
						intent);

		// Checked before DOWNLOADED, so a cancel wins even when the file arrived in full.
		if (cancelled) {
			// Cancelled
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (downloadedFile != null) {
			// Broadcast DOWNLOADED
			String fromUriResolved = fromUri;
			String toPathResolved = downloadedFile.getAbsolutePath();

			Intent broadcastIntent =
					new Intent().setAction("com.example.lagudangdutreggae.FileDownloader.broadcast.DOWNLOADED")
							.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", fromUriResolved);
			broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", toPathResolved);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.example.lagudangdutreggae.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.example.lagudangdutreggae.extra.TIMESTAMP", 0L);

				// A zero on either side means no timestamp, and then any time matches. Otherwise a
				// cancel stamped 500 leaves a download stamped 600 running.
				boolean timestampOk = (timestamp == 0) ||
						(this.timestamp == 0) ||
						(timestamp >= this.timestamp);

				// A null FROM_URI cancels whatever download is running. An empty one never
				// matches.
				if (fromUri == null ||
						(fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
					// Cancel this download
					this.cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
				} else if (fromUri.length() > 0 && !fromUri.equals(this.fromUri)) {
					// A download still waiting in the queue is skipped when its turn comes.
					waitingCancels.put(fromUri, timestamp);
					broadcastCancelled(fromUri, intent);
				}
			}
		}

		// Cancel intents also go to the superclass and are queued like any other intent, so the
		// service still stops once its queue is done; onHandleIntent passes over them.
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressReporter implements FileFetcher.ProgressListener {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;
		private Intent originalIntent;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total, at least 2097152 bytes. For example, 100 MB gives 5 MB,
			// and 10 MB gives the 2 MB floor.
			int bufferSize = (int) (totalBytes * .05);

			// Ensure minimum buffer size of 2MB
			return Math.max(bufferSize, 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(long currentBytes) {
			if (!cancelled) {
				// Broadcast PROGRESS
				Intent broadcastIntent =
						new Intent().setAction("com.example.lagudangdutreggae.FileDownloader.broadcast.PROGRESS")
								.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.PROGRESS_BYTES", currentBytes);
				broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Reports the cancel state to the fetcher. No PROGRESS is sent once cancelled.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
