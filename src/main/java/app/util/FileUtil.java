/*
 * Provides file helpers: creating a missing directory and downloading a URL into a file. download
 * makes the parent directory, then follows 301/302 responses itself by opening a new connection to
 * each Location header. It copies the body in 1 KB chunks and, after each chunk, reports progress
 * and polls the optional listener for cancellation.
 */
package app.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {

	/**
	 * isCancelled is polled after every chunk written, and onProgress receives a percentage.
	 */
	public interface ProgressListener {

		public boolean isCancelled();

		public void onProgress(int percent);
	}

	/**
	 * Returns true when the path already exists, even as a file; otherwise returns whether mkdirs
	 * created it.
	 */
	final static boolean mkdirsIfAbsent(File file) {
		final boolean ret;

		if(file.exists()) {
			ret = true;
		}
		else {
			ret = file.mkdirs();
		}
		return ret;
	}

	/**
	 * Returns true for a full download, and false when the directory cannot be made or the
	 * listener cancels. I/O errors are thrown.
	 */
	public static boolean download(URL url, File destination, ProgressListener progressListener) throws IOException {
		{
			final File parent;
			final boolean dirCreated;

			parent = destination.getParentFile();
			dirCreated = parent.exists() || parent.mkdirs();
			if(dirCreated == false) {
				Log.e("FileUtil", "Path " + parent + " does not exist and cannot be created");
				return false;
			}
		}

		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

		// follow 301/302 redirects manually
		while (true) {
			httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
			httpConnection.setInstanceFollowRedirects(true);
			httpConnection.connect();

			if (httpConnection.getResponseCode() != 301
					&& httpConnection.getResponseCode() != 302) {
				break;
			}

			// A missing Location header makes new URL throw.
			URL redirectUrl = new URL(httpConnection.getHeaderField("Location"));
			try {
				httpConnection.disconnect();
			} catch (Exception e) {
				Log.e("FileUtil", "Failed to disconnect from redirected connection", e);
			}
			httpConnection = (HttpURLConnection) redirectUrl.openConnection();
		}

		int contentLength = httpConnection.getContentLength();
		// A length of zero or less means the server gave no usable length. Progress is then
		// estimated against an assumed size rather than a real one.
		boolean indeterminate = contentLength <= 0;
		if (indeterminate) {
			// unknown content length: assume a large size
			contentLength = 200 * 1000 * 1000;
		}

		final InputStream inStream = new BufferedInputStream(httpConnection.getInputStream());
		final FileOutputStream outStream = new FileOutputStream(destination);
		final byte[] buffer = new byte[1024];

		int progress = 0;
		try {
			for (; ;) {
				final int len = inStream.read(buffer);
				if (len == -1) {
					break;
				}
				outStream.write(buffer, 0, len);
				if (progressListener != null) {
					if (progressListener.isCancelled()) {
						// cancelled.
						outStream.flush();
						outStream.close();
						// Closing the input is handed to a StreamCloser thread so a slow close
						// does not hold up the return. The partial file is then deleted.
						new StreamCloser(inStream).start();
						if (destination.delete() == false) {
							Log.w("FileUtil", "Cannot delete file " + destination);
						}
						return false;
					}
					progress += len;
					if (indeterminate) {
						// indeterminate action
						final double rest = Math.sqrt(Math.abs(contentLength - progress) * 100);
						progressListener.onProgress(100 - (int) Math.round(rest * 10 / Math.sqrt(contentLength)));
					} else {
						// For example, 512 of 2048 bytes gives 25.
						final float percent = (100f * progress / contentLength);
						progressListener.onProgress(Math.round(percent));
					}
				}
			}
		} catch (IOException e) {
			// A failed read or write leaves no stream or connection open.
			outStream.close();
			new StreamCloser(inStream).start();
			httpConnection.disconnect();
			throw e;
		}
		if (progressListener != null) {
			progressListener.onProgress(100);
		}

		outStream.flush();
		outStream.close();
		inStream.close();

		return true;
	}
}
