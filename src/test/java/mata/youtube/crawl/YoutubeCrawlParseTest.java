/*
 * Tests YoutubeCrawlParse against one stub server shared by the whole class, started with a page
 * size of 2. Before each test, MainCrawler's static folders, URLs and file list are reset to a
 * fresh temporary folder. The tests cover search paging with the limit date, which comment authors
 * get a file, literal keyword matching, and gender labels from model.dat.
 */
package mata.youtube.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mata.YoutubeStub;
import mata.main.crawl.MainCrawler;

public class YoutubeCrawlParseTest {

	private static YoutubeStub stub;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private YoutubeCrawlParse youtubeCrawl;
	private File day;

	@BeforeClass
	public static void startStub() throws Exception {
		// "2" reaches the script as its page size, so search results span several pages.
		stub = new YoutubeStub("2");
	}

	@AfterClass
	public static void stopStub() {
		stub.process.destroy();
	}

	@Before
	public void setUp() throws Exception {
		MainCrawler.currentFolder = folder.getRoot().getAbsolutePath();
		// Each test writes its output under its own temporary folder and starts with an empty
		// existFile list, so files from one test do not affect the next.
		MainCrawler.out = MainCrawler.currentFolder + File.separator + "outputcrawler";
		MainCrawler.existFile = new ArrayList<File>();
		MainCrawler.rooturl = stub.rootUrl();
		MainCrawler.solrurl = "http://localhost:1/solr/collection1/update";
		// Puts model.dat in currentFolder for the crawl's gender labelling.
		Files.copy(new File("target/model.dat").toPath(), folder.getRoot().toPath().resolve("model.dat"));
		youtubeCrawl = new YoutubeCrawlParse("test-key");
		// Output files are expected under outputcrawler/youtube/<today as yyyy-MM-dd>.
		day = new File(MainCrawler.out, "youtube" + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	@Test
	public void searchOrdersPagesAndStopsAtTheLimitDate() throws Exception {
		// two a page: vidCat2 is on the second page, vidCat3 is older than the limit
		assertEquals(List.of("vidCat1", "vidCat4", "vidCat2"), youtubeCrawl.getVideoSearch("cat", "date", "2026-11-01"));
		// The relevance search returns all four videos, the older one included, so the limit date
		// cuts only the date-ordered list.
		assertEquals(List.of("vidCat1", "vidCat2", "vidCat3", "vidCat4"), youtubeCrawl.getVideoSearch("Cat", "relevance", "2026-11-01"));
	}

	@Test
	public void harvestWritesOneFilePerMatchingAuthor() throws Exception {
		// The search runs first, as in a crawl; its result is not checked here.
		youtubeCrawl.getVideoSearch("cat", "date", "2026-12-01");
		youtubeCrawl.getVideoComments("vidCat1", true, "2026-12-01");
		youtubeCrawl.getVideoComments("vidCat2", true, "2026-12-01");

		String mary = Files.readString(new File(day, "YT_UCmary.txt").toPath());
		// The body shows XmlWriter's escaping, and the first fields appear in FIELDS order.
		assertTrue(mary, mary.startsWith("<add><doc>\n<field name=\"id\">UCmary</field>\n<field name=\"username\">mary jones</field>\n"
				+ "<field name=\"body\">so cute, i love this cat &lt;3 &amp; more</field>"));
		// The comment date is kept in ISO form with milliseconds and a Z suffix.
		assertTrue(mary, mary.contains("<field name=\"date\">2026-12-12T10:30:00.000Z</field>"));
		assertTrue(new File(day, "YT_UCjohn.txt").exists());
		assertTrue(new File(day, "YT_UCsusan.txt").exists());
		assertFalse("no keyword", new File(day, "YT_UCpeter.txt").exists());
		assertFalse("older than the limit", new File(day, "YT_UClinda.txt").exists());
		// urlcrawled.txt has one line for each of the three written files, each ending with " - "
		// and the author id, and the UCjohn line appears exactly once.
		List<String> crawled = Files.readAllLines(new File(MainCrawler.currentFolder, "urlcrawled.txt").toPath());
		assertEquals(3, crawled.size());
		assertEquals(1, crawled.stream().filter(line -> line.endsWith(" - UCjohn")).count());
	}

	@Test
	public void keywordFiltersCommentsAsPlainText() throws Exception {
		// The keyword holds characters that are special in regular expressions, yet it must match
		// literally; only the comment that contains it gives its author a file. An empty limit
		// date is accepted here.
		assertEquals(List.of("vidCat2"), youtubeCrawl.getVideoSearch(":)", "date", ""));
		youtubeCrawl.getVideoComments("vidCat2", true, "");

		assertTrue(new File(day, "YT_UCjohn.txt").exists());
		assertFalse(new File(day, "YT_UCsusan.txt").exists());
	}

	@Test
	public void genderComesFromTheShippedModel() throws Exception {
		// getGender returns the model's best category for a first name.
		assertEquals("male", youtubeCrawl.getGender("john"));
		assertEquals("female", youtubeCrawl.getGender("mary"));
	}
}
