/*
 * Starts the real Solr (org.apache.solr.embedded.JettySolrRunner from Maven Central) as a
 * standalone server for the crawler: args are the Solr home and the port.
 */
import org.apache.solr.embedded.JettySolrRunner;

public class SolrLauncher {

	public static void main(String[] args) throws Exception {
		JettySolrRunner solr = new JettySolrRunner(args[0], "/solr", Integer.parseInt(args[1]));
		solr.start();
		System.out.println("Solr listening at " + solr.getBaseUrl());
		Thread.currentThread().join();
	}
}
