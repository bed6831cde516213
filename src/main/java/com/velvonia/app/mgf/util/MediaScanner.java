/*
 * Scans one file with a MediaScannerConnection per scan call. scan stores the path, type and
 * listener, then connects. The connect callback scans the stored file, and completion disconnects
 * and notifies the listener once. A second scan before completion overwrites the stored fields.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 미디어 스캐너
 */
public class MediaScanner {

	private MediaScannerConnection msc;

	private String savedFullPath;
	private String savedMimeType;

	public interface ScanCompletedListener {
		public void onScanCompleted(String path, Uri uri);
	}

	private ScanCompletedListener scanCompletedListener;

	private MediaScannerConnection.MediaScannerConnectionClient mscClient  = new MediaScannerConnection.MediaScannerConnectionClient() {

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Disconnects first, then clears the listener so it fires once for this scan.
			msc.disconnect();
			if (scanCompletedListener != null) {
				scanCompletedListener.onScanCompleted(path, uri);
				scanCompletedListener = null;
			}
		}

		@Override
		public void onMediaScannerConnected() {
			// If scanFile throws, the error is dropped and the listener is never called.
			try {
				msc.scanFile(savedFullPath, savedMimeType);
			}
			catch (Exception e) {
			}
		}
	};

	public void scan(Context context, String path, String mimeType, ScanCompletedListener listener) {
		scanCompletedListener = listener;

		savedFullPath = path;
		savedMimeType = mimeType;

		msc = new MediaScannerConnection(context, mscClient);
		msc.connect();
	}
}
