/*
 * Sends Solr add-document files to the update URL with commit=true, and keeps the paths of failed
 * sends in solrpending.txt under MainCrawler.currentFolder. run tries one file and records its
 * path if that fails. runPendingFile retries every listed path and rewrites the list with only the
 * paths that failed again.
 */
package mata.cax.indexer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import mata.main.crawl.MainCrawler;

/**
 * Sends Solr add documents to the update handler at MainCrawler.solrurl. A file that fails is
 * kept in the pending list beside log.txt until runPendingFile delivers it.
 */
public class Post {

	/**
	 * The path is fixed when the instance is built, so MainCrawler.currentFolder must be set
	 * before a Post is created.
	 */
	private Path pendingList = Paths.get(MainCrawler.currentFolder, "solrpending.txt");

	public void run(String file) throws IOException {
		try {
			push(file);
		} catch (IOException e) {
			// CREATE makes the list on the first failure, and APPEND keeps earlier entries; the
			// exception is rethrown, so the caller still sees the failure.
			Files.write(pendingList, List.of(file), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			throw e;
		}
	}

	public void runPendingFile() throws IOException {
		if (!Files.exists(pendingList)) {
			return;
		}
		List<String> stillPending = new ArrayList<String>();
		for (String file : Files.readAllLines(pendingList, StandardCharsets.UTF_8)) {
			try {
				push(file);
			} catch (IOException e) {
				stillPending.add(file);
			}
		}
		// This overwrites the whole list; when every retry succeeds, the file stays as an empty
		// file rather than being deleted.
		Files.write(pendingList, stillPending, StandardCharsets.UTF_8);
	}

	private void push(String file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(MainCrawler.solrurl + "?commit=true").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(Files.readAllBytes(Paths.get(file)));
		}
		int status = connection.getResponseCode();
		connection.disconnect();
		// Any status other than 200, even another 2xx code, counts as a failure, so the path goes
		// to the pending list.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("Solr answered " + status + " for " + file);
		}
	}
}
