/*
 * Formats the local time as text, and starts an external command without waiting for it or reading
 * its output.
 */
package mata.common.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemControl {

	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public void runExec(String command) throws IOException {
		Runtime.getRuntime().exec(command);
	}
}
