/*
 * Tests Post's retry path against an in-process HttpServer on the Solr update path. The handler
 * first answers 500, so the push fails and its path lands in solrpending.txt. Then status switches
 * to 200, and runPendingFile must deliver the same bytes with commit=true and leave the list
 * empty.
 */
package mata.cax.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import mata.main.crawl.MainCrawler;

public class PostTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The handler reads this on every request, so setting it between calls turns the server from
	 * failing to succeeding.
	 */
	private int status = 500;
	private String received = "";

	@Test
	public void failedPushIsPendingUntilSolrAnswers() throws Exception {
		HttpServer solr = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		solr.createContext("/solr/collection1/update", exchange -> {
			// Keeps the query and the body together, so one assertion checks both the commit
			// parameter and the exact document sent.
			received = exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		solr.start();
		// Both static fields are set before any new Post(), because Post resolves its pending path
		// when it is constructed.
		MainCrawler.currentFolder = folder.getRoot().getAbsolutePath();
		MainCrawler.solrurl = "http://localhost:" + solr.getAddress().getPort() + "/solr/collection1/update";
		File doc = folder.newFile("YT_UCmary.txt");
		Files.writeString(doc.toPath(), "<add><doc><field name=\"id\">UCmary</field></doc></add>");
		File pending = new File(folder.getRoot(), "solrpending.txt");
		try {
			try {
				new Post().run(doc.getPath());
				fail("an error status must fail the push");
			} catch (IOException e) {
				assertEquals(List.of(doc.getPath()), Files.readAllLines(pending.toPath()));
			}
			status = 200;
			new Post().runPendingFile();
			assertEquals("commit=true <add><doc><field name=\"id\">UCmary</field></doc></add>", received);
			assertTrue(Files.readAllLines(pending.toPath()).isEmpty());
		} finally {
			solr.stop(0);
		}
	}
}
