import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {
	private static String logPath = "./log.txt";

	static {
		// Runs the private constructor once at class load, only to choose logPath.
		new Logger();
	}

	private Logger() {
		final String userHomeDir = System.getProperty("user.home");
		// If it is not a Windows, write the log file in the user's home
		// directory.
		if (!DeviceBackup.isWindows()) {
			// mkdir creates only the last folder. If it fails, logPath stays "./log.txt", relative
			// to the working directory.
			File folder = new File(userHomeDir
					+ "/Library/Application Support/Quillsoft/TextSaver");
			boolean folderExists;

			if (!folder.exists()) {
				folderExists = folder.mkdir();
			} else {
				folderExists = true;
			}
			if (folderExists) {
				logPath = folder + "/log.txt";
			}
		}
	}

	/**
	 * Writes log messages.
	 * 
	 */
	protected static void writeLog(final String msg) {
		// Opened in append mode on every call and closed even when a write fails. Write errors are
		// dropped silently.
		try (final FileWriter writer = new FileWriter(logPath, true)) {
			// Write to the log file.
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			final String timestamp = sdf.format(new Date());
			// Insert log statement with the time-stamp.
			writer.write(DeviceBackup.lineSeparator + timestamp + " | " + msg
					+ DeviceBackup.lineSeparator);
			writer.flush();
		} catch (Exception e) {
		}// Ignore the exception.
	}
}
