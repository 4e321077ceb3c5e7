import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class MacSystemInfo {

	/**
	 * The value of the "IOPlatformUUID" line that ioreg prints for the platform device, or "false"
	 * when the command fails or prints no such line.
	 */
	protected static String getSystemId() {
		String systemId = "false";
		try {
			Process p = new ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// e.g.   "IOPlatformUUID" = "0A1B2C3D-..."
				if (line.contains("\"IOPlatformUUID\"") && line.indexOf('=') >= 0) {
					String value = line.substring(line.indexOf('=') + 1).trim().replace("\"", "");
					if (value.length() > 0) {
						systemId = value;
					}
				}
			}
			input.close();
			if (p.waitFor() != 0) {
				systemId = "false";
			}
		} catch (Exception e) {
			Logger.writeLog("Could not read the system id: " + e.getMessage());
			systemId = "false";
		}
		return systemId;
	}
}
