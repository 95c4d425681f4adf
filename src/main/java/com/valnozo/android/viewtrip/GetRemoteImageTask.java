/*
 * Downloads and decodes one image on an AsyncTask background thread, and callers poll isComplete()
 * before reading getBm(). The task returns "OK" only when the download and decode finish without
 * an exception.
 */
package com.valnozo.android.viewtrip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GetRemoteImageTask extends AsyncTask<byte[], String, String> {
	/**
	 * Both are volatile so that a poll from another thread sees the writes made in doInBackground.
	 * complete is set on every path, so it means finished, not succeeded.
	 */
	private volatile boolean complete = false;
	private volatile Bitmap bm;
	private String imageURL;

	public GetRemoteImageTask(String imageURL) {
		this.imageURL = imageURL;
	}
	
	@Override
	protected String doInBackground(byte[]... params) {
		InputStream is = null;
		String ret = null;
		try {
			URL aURL = new URL(imageURL);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// decodeStream returns null for data it cannot decode, so a result of "OK" can still
			// leave bm null.
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
			complete = true;
			ret = "OK";
		} catch (MalformedURLException e) {
			complete = true;
		} catch (IOException e) {
			complete = true;
		} catch (Exception e) {
			complete = true;
		} finally {
			// Closes the stream again in case an exception skipped the close above.
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
	}

	public Bitmap getBm() {
		return bm;
	}

	public boolean isComplete() {
		return complete;
	}
}
