/*
 * FileUtil starts this thread after a cancelled or failed download, and an error while closing is
 * only logged as a warning.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thread to close streams without blocking.
 */
final class StreamCloser extends Thread {

	final InputStream stream;

	StreamCloser(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public void run() {
		try {
			this.stream.close();
		}
		catch(IOException e) {
			Log.w("FileUtil", "Cannot close input stream.", e);
		}
	}
}
