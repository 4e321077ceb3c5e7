public final class BrowserLauncher {

	/**
	 * Opens the address in the default browser: through url.dll on Windows, through "open"
	 * elsewhere.
	 */
	protected static void openUrl(final String url) {
		try {
			if (DeviceBackup.isWindows()) {
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else {
				new ProcessBuilder("open", url).start().waitFor();
			}
		} catch (Exception e) {
			Logger.writeLog("Could not open " + url + ": " + e.getMessage());
		}
	}
}
