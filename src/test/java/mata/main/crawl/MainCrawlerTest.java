/*
 * Launches MainCrawler as a separate JVM in a temporary home that holds copied classes, model.dat
 * and a configrun.cfg aimed at the YouTube stub. The test checks the output files, the log lines
 * and the pid in start.cfg. It then writes startcrawl=stop into start.cfg and expects the process
 * to exit on its own and clear the pid.
 */
package mata.main.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mata.YoutubeStub;

public class MainCrawlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void crawlerStartsCrawlsAndStopsThroughStartCfg() throws Exception {
		YoutubeStub stub = new YoutubeStub();
		File home = folder.getRoot();
		// With the classes in home/classes, the folder above them, which
		// FileManager.getExecuteFileLoc returns, is the temporary home.
		FileUtils.copyDirectory(new File("target/classes"), new File(home, "classes"));
		FileUtils.copyFileToDirectory(new File("target/model.dat"), home);
		// The progressive date is what keeps the older comment's author file from being written,
		// as the assertion below expects.
		Files.writeString(new File(home, "configrun.cfg").toPath(), "keyword=cat\nkey=test-key\nvideosearchtype=date\n"
				+ "videokeywordascommentfilter=true\nprogressive=2026-12-01\nrooturl=" + stub.rootUrl() + "\nsolrurl=http://localhost:1/solr\n");
		// The copied classes come first on the classpath, so they win over target/classes; the
		// surefire class path falls back to java.class.path when it is unset.
		ProcessBuilder builder = new ProcessBuilder("java", "-cp", home + "/classes" + File.pathSeparator
				+ System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), MainCrawler.class.getName());
		// Puts stubs/ first on PATH, so commands the crawler runs by name resolve to the scripts
		// there before system ones.
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process crawler = builder.redirectErrorStream(true).redirectOutput(new File(home, "crawler.out")).start();
		try {
			File day = new File(home, "outputcrawler/youtube/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			File log = new File(home, "log.txt");
			// Waits up to 30 seconds (300 × 100 ms) for one output file; the checks after it
			// assume the other files already exist by then.
			for (int i = 0; i < 300 && !new File(day, "YT_UCjohn.txt").exists(); i++) {
				Thread.sleep(100);
			}
			assertTrue(new File(day, "YT_UCmary.txt").exists());
			assertFalse("older than progressive", new File(day, "YT_UClinda.txt").exists());
			assertTrue(Files.readString(log.toPath()).contains(" - CRAWLER STARTED"));
			File startCfg = new File(home, "start.cfg");
			// The pid entry must start with this child's process id followed by "@".
			assertTrue(load(startCfg).getProperty("pid").startsWith(crawler.pid() + "@"));

			Files.writeString(startCfg.toPath(), "startcrawl=stop\n");
			// The crawler gets 15 seconds to notice the stop request and exit by itself.
			assertTrue("the crawler ends itself", crawler.waitFor(15, TimeUnit.SECONDS));
			String logText = Files.readString(log.toPath());
			assertTrue(logText, logText.contains(" - TYRING TO SHUTDOWN") && logText.contains(" - CRAWLER STOPED"));
			assertEquals("", load(startCfg).getProperty("pid"));
		} finally {
			// Forcible destroy in finally leaves no stray JVM when an assertion fails, and does
			// nothing if the crawler has already exited.
			crawler.destroyForcibly();
			stub.process.destroy();
		}
	}

	private Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
