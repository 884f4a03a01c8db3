/*
 * Thread that reads a stream line by line until end of stream. Each line is logged as output with
 * its tag, appended to an optional caller-supplied list and handed to an optional listener. A read
 * error ends the loop silently, and the reader is then closed.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler extends Thread {
	public interface OnLineListener {
		public void onLine(String line);
	}
	
	private String tag = null;
	private BufferedReader reader = null;
	private List<String> lines = null;
	private OnLineListener listener = null;

	public StreamGobbler(String tag, InputStream inputStream, List<String> lines) {
		this.tag = tag;
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.lines = lines;
	}
	
	@Override
	public void run() {
		try {
			String line = null;
			// readLine returns null only at end of stream, so the thread runs until the other side
			// closes the stream or a read fails.
			while ((line = reader.readLine()) != null) {
				String logline = String.format("[%s] %s", tag, line);
				Logger.logOutput(logline);
				if (lines != null) {
					lines.add(line);
				}
				if (listener != null) {
					listener.onLine(line);
				}
			}
		} catch (IOException e) {
		}
		try {
			reader.close();
		} catch (IOException e) {
		}
	}
}
