package mata.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileManager {

	/**
	 * Absolute folder that holds the running jar (or, run from classes, the folder above them).
	 */
	public String getExecuteFileLoc() throws Exception {
		File location = new File(FileManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return location.getParentFile().getAbsolutePath();
	}

	public void createDir(String path) {
		new File(path).mkdirs();
	}

	public void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Writes the text as one line, appended to the file or replacing it.
	 */
	public void fileWriter(String path, String text, boolean append) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) {
			writer.write(text + System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
