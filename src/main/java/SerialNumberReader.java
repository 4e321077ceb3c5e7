/*
 * Reads drive C's volume serial number by writing a small VBScript to a temp file, running it with
 * cscript and caching the trimmed output. The cache starts as the text "false", which getSerial
 * treats as not yet read. Any exception, or an empty result, ends the JVM with status 1 instead of
 * returning.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public final class SerialNumberReader {
	private static String serial = "false";

	protected static String getSerial() {
		if (serial.equalsIgnoreCase("false") == false) {
			return serial;
		}
		
		serial = queryDriveSerial("C");
		
		return serial;
	}

	private static String queryDriveSerial(String drive) {
		String result = "";
		try {
		      String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"+
		         "Set colDrives = objFSO.Drives\n"+
		         "Set objDrive = colDrives.item(\"" + drive + "\")\n"+
		         "Wscript.Echo objDrive.SerialNumber";
		      result = runScript(vbs);
		    }
		    catch(Exception e){
		     System.out.println("Foo bar "+e);
		     System.exit(1);
		    }
		    if (result.trim().length()<=0) {
		    	System.exit(1);
		    }
			return result.trim();
	}

	/**
	 * Writes the script to a temporary file, runs it with cscript and joins all output lines.
	 */
	protected static String runScript(String vbs) throws Exception {
		String result = "";
		      File script = File.createTempFile("tmp", ".vbs");
		      // deleteOnExit removes the script only when the JVM shuts down normally.
		      script.deleteOnExit();
		      
		      FileWriter fw = new FileWriter(script);
		      
		      fw.write(vbs);
		      fw.close();
		      Process p = Runtime.getRuntime().exec("cscript //NoLogo " 
		         + script.getPath());
		      BufferedReader input =
		         new BufferedReader
		            (new InputStreamReader(p.getInputStream()));
		      String line;
		      // Lines are joined with no separator, so the output lines "12" and "34" become
		      // "1234".
		      while ((line = input.readLine()) != null) {
		    	  result = result+line;
		      }
		      input.close();
		      return result;
	}
}
