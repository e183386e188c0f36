/*
 * Runs the Python stub server from stubs/ on a free local port and blocks until it accepts
 * connections. Tests point MainCrawler.rooturl at rootUrl and destroy process when they are done.
 */
package mata;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Starts the YouTube Data API stand-in from stubs/ on a free port for a test. */
public class YoutubeStub {

	public final int port;
	public final Process process;

	public YoutubeStub(String... pageSize) throws Exception {
		// Port 0 lets the system pick a free port; the socket closes again so the Python process
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<String>(List.of("python3", "stubs/youtube_stub.py", String.valueOf(port), "stubs/youtube_data.json"));
		// Any pageSize values are passed to the script after the data file.
		command.addAll(List.of(pageSize));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times at 100 ms, about ten seconds, until a connection succeeds.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the YouTube stand-in did not start");
	}

	public String rootUrl() {
		return "http://localhost:" + port + "/";
	}
}
