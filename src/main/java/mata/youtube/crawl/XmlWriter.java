/*
 * Builds a Solr add document from one comment's values, one field per name in FIELDS, with XML
 * special characters escaped. It writes the document to the output path, replacing any earlier
 * file there.
 */
package mata.youtube.crawl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes one comment as a Solr add document, the fields in the order YoutubeCrawlParse adds them.
 */
public class XmlWriter {

	/**
	 * datas must hold at least these eight values in this order, because value i fills field i.
	 */
	private static final String[] FIELDS = {"id", "username", "body", "url", "date", "profileurl", "gender", "source"};

	private String output;

	public XmlWriter(String output) {
		this.output = output;
	}

	public void xmlWriter(List<String> datas) throws IOException {
		StringBuilder xml = new StringBuilder("<add><doc>\n");
		for (int i = 0; i < FIELDS.length; i++) {
			xml.append("<field name=\"").append(FIELDS[i]).append("\">").append(escape(datas.get(i))).append("</field>\n");
		}
		xml.append("</doc></add>\n");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8)) {
			writer.write(xml.toString());
		}
	}

	private String escape(String text) {
		// & is replaced first so the entities added after it are not escaped twice; for example
		// "<3 & more" becomes "&lt;3 &amp; more". A null value throws NullPointerException here.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
