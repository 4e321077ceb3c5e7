import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public final class SystemInfo {

	/**
	 * This Windows computer's hardware UUID, read from WMI by a temporary script run with cscript,
	 * as SerialNumberReader reads the drive serial. "false" when it can't be read.
	 */
	protected static String getSystemId() {
		String result = "";
		try {
			File script = File.createTempFile("tmp", ".vbs");
			script.deleteOnExit();

			FileWriter fw = new FileWriter(script);
			String vbs = "Set objWMI = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
					+ "For Each objItem In objWMI.ExecQuery(\"Select UUID from Win32_ComputerSystemProduct\")\n"
					+ "Wscript.Echo objItem.UUID\n"
					+ "Next";
			fw.write(vbs);
			fw.close();
			Process p = Runtime.getRuntime().exec("cscript //NoLogo " + script.getPath());
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				result = result + line.trim();
			}
			input.close();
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
