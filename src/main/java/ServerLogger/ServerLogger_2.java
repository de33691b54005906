package ServerLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ServerLogger_2 {

	private Logger logger;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public ServerLogger_2() {
		try {
			logger = Logger.getLogger("serverUpdaterLog");
			// Rotates across up to 200 files of at most 1073741824 bytes (2^30) each, and appends
			// to existing files instead of truncating them on start.
			FileHandler fileHandler = new FileHandler("serverUpdaterLog.xml", 1073741824, 200, true);
			// Use a simple text formater to unclutter the log-file
			fileHandler.setFormatter(new LogMessageFormatter());

			logger.addHandler(fileHandler);

			// Runs only after the handler is attached, so this first entry also reaches the file.
			log("ServerUpdaterLogger", "Startup of server updater logger...");

		} catch (IOException ioe) {
			// Without the log file, log to the console
			log("ServerUpdaterLogger", "Log file FAILED : " + ioe.getMessage());
		}
	}

	/**
	 * Builds one tab-separated line of timestamp, source and message, ending in a newline because
	 * the attached formatter adds none, and sends it at INFO level.
	 */
	public void log(String source, String msg) {
		Date date = new Date();
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(dateFormat.format(date) + "\t");
		logMessage.append(source + "\t" + msg + "\n");

		logger.info(logMessage.toString());
	}

	/**
	 * Emits only the message text, dropping the level, logger name and record time that a
	 * FileHandler's default XML output would add.
	 */
	public class LogMessageFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			return record.getMessage();
		}
	}
}
