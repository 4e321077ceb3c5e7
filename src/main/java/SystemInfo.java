public final class SystemInfo {

	/**
	 * This Windows computer's hardware UUID, read from WMI by a temporary script run with cscript,
	 * as SerialNumberReader reads the drive serial. "false" when it can't be read.
	 */
	protected static String getSystemId() {
		String result = "";
		try {
			result = SerialNumberReader.runScript("Set objWMI = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
					+ "For Each objItem In objWMI.ExecQuery(\"Select UUID from Win32_ComputerSystemProduct\")\n"
					+ "Wscript.Echo objItem.UUID\n"
					+ "Next");
		} catch (Exception e) {
			Logger.writeLog("Could not read the system id: " + e.getMessage());
			return "false";
		}
		if (result.trim().length() <= 0) {
			return "false";
		}
		return result.trim();
	}
}
