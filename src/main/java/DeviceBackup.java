/*
 * Builds a per-machine identifier, checks license keys against it, lists device backup folders,
 * and turns their Info.plist and Manifest.plist into text or MainFrame label values. The
 * identifier is the drive serial plus SystemInfo id on Windows, or the MacSystemInfo id elsewhere.
 * It is reordered character by character, hashed with LicenseManager.computeLicenseHash, cut to 20
 * characters if longer, and given a platform suffix. computeDeviceId caches this in the sid file,
 * so configureSidPath must run first on non-Windows hosts to move that file under the user's
 * Library folder. Each isValidKey variant reads the machine id again, derives a code from it and
 * compares a further hash of that code with the given key, ignoring case.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

public final class DeviceBackup {

	protected static String lineSeparator = System.getProperty("line.separator");
	protected static String fileSeparator = System.getProperty("file.separator");
	/**
	 * Relative to the working directory until configureSidPath replaces it on non-Windows hosts.
	 */
	private static String sidFilePath = "./sid.txt";
	/**
	 * Set only by showBackupDetails, from whether the shown backup's Product Version starts with
	 * "6"; isIos7 likewise uses "7", so "10.2" clears both.
	 */
	protected static boolean isIos6 = false;
	protected static boolean isIos7 = false;
	/**
	 * Upper-cased first line of the sid file, set by loadStoredKey only when that line ends with a
	 * platform suffix; otherwise it stays empty.
	 */
	private static String storedKey = "";
	/**
	 * Returned, with or without a platform suffix, when a hashed id cannot be produced.
	 */
	private static String fallbackKey = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjR";
	private static String userHome = System.getProperty("user.home");

	protected static void configureSidPath() {
		if (isWindows() == false) {
			sidFilePath = userHome + "/Library/Application Support/Quillsoft/TextSaver/sid.txt";
		}
	}
	
	/**
	 * Reuses the sid file's key when it still matches this machine; otherwise it builds a fresh
	 * id, writes it to the sid file and returns the same string it wrote.
	 */
	protected static String computeDeviceId() {
		String licenseCode = "";
		boolean storedKeyRead = loadStoredKey();
		if (storedKeyRead) {
			licenseCode = validatedStoredKey();
			// validatedStoredKey signals a mismatch with the literal "false", so a stored key is
			// reused only when it is neither that nor empty.
			if (licenseCode.equalsIgnoreCase("false") == false && storedKey.equalsIgnoreCase("") == false) {
				return licenseCode;
			}
		}
		try {
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo
						.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			// obfuscation
			String newCode = "";
			boolean ercd = true;
			// Even positions keep their own character, and each odd position ij takes the
			// character ij places from the end, so "ABCD" becomes "ADCB"; an empty id skips the
			// loop and only the salt is hashed.
			for (int ij = 0; ij < newLicenseCode.length(); ij++) {
				char ele = newLicenseCode.charAt(ij);
				if (ercd) {
					newCode = newCode + ele;
					ercd = false;
				} else {
					newCode = newCode + newLicenseCode.charAt(newLicenseCode
							.length() - ij);
					ercd = true;
				}
			}
			newCode = LicenseManager.computeLicenseHash(newCode +
					"l3t5b@ckUpmY!pH0n3E3T34T5-v5.5");
			licenseCode = newCode;
		} catch (Exception e) {
			Logger.writeLog(e.getMessage());
			return "Error identifying the computer";
		}
		try {
			File sidFile = new File(sidFilePath);
			FileWriter sidWrite = new FileWriter(sidFile, false);
			BufferedWriter out = new BufferedWriter(sidWrite);
			// Hashes longer than 20 characters keep their first 20 before the suffix, matching
			// what hashDeviceId returns for the same machine.
			if (licenseCode != null && licenseCode.length() > 20) {
				if (isWindows()) {
					out.write(licenseCode.substring(0, 20).concat("TE70WIN")
							.toUpperCase());
					out.close();
					return licenseCode.substring(0, 20).concat("TE70WIN")
							.toUpperCase();
				} else {
					out.write(licenseCode.substring(0, 20).concat("TE70OSX")
							.toUpperCase());
					out.close();
					return licenseCode.substring(0, 20).concat("TE70OSX")
							.toUpperCase();
				}

			} else if (isWindows()) {
				out.write(licenseCode.concat("TE70WIN").toUpperCase());
				out.close();
				return licenseCode.concat("TE70WIN").toUpperCase();
			} else {
				out.write(licenseCode.concat("TE70OSX").toUpperCase());
				out.close();
				return licenseCode.concat("TE70OSX").toUpperCase();
			}
		} catch (Exception e) {
			// Reached when the sid file cannot be written. A hash of 20 to 23 characters keeps its
			// first 20 plus the suffix. One of 11 to 19 makes substring throw, so fallbackKey is
			// returned with no suffix. Any other length returns fallbackKey with the suffix.
			try {
				Logger.writeLog(e.getMessage());
				if (licenseCode != null && licenseCode.length() <= 23 && 
						licenseCode.length() > 10) {
					if (isWindows()) {
						return licenseCode.substring(0, 20).concat("TE70WIN")
								.toUpperCase();
					} else {
						return licenseCode.substring(0, 20).concat("TE70OSX")
								.toUpperCase();
					}

				} else if (isWindows()) {
					return fallbackKey.concat("TE70WIN").toUpperCase();
				} else {
					return fallbackKey.concat("TE70OSX").toUpperCase();
				}
			} catch (Exception e1) {
				Logger.writeLog(e1.getMessage());
				return fallbackKey.toUpperCase();
			}
		}
	}
	
	/**
	 * Only the first line counts: it is accepted when it ends with TE70OSX or TE70WIN, ignoring
	 * case, and any other first line empties the file. Every exception is swallowed and reported
	 * as false.
	 */
	private static boolean loadStoredKey() {
		boolean loaded = false;
		try {
			File tmpfile = new File(sidFilePath);
			if (tmpfile.exists()) {
				FileInputStream FSTREAM = new FileInputStream(tmpfile);
				DataInputStream INX = new DataInputStream(FSTREAM);
				BufferedReader BRFR = new BufferedReader(new InputStreamReader(INX));
				String OonE;
				int l = 0;
				while ((OonE = BRFR.readLine()) != null) {
					l = l + 1;
					if (l == 1) {
						if (OonE.toUpperCase().endsWith("TE70OSX") || OonE.toUpperCase().endsWith("TE70WIN")) {
							storedKey = OonE.toUpperCase();
							loaded = true;
						} else {
							FileWriter fW = new FileWriter(tmpfile, false);
							BufferedWriter bw = new BufferedWriter(fW);
							bw.write(""); // empty previous key
							bw.close();
						}
					}
				}
				BRFR.close();
			}
		} catch (Exception e) {
		}
		return loaded;
	}
	
	/**
	 * Returns storedKey when it equals hashDeviceId of the current machine id, and otherwise the
	 * literal "false".
	 */
	private static String validatedStoredKey() {
		String licenseCode = "false";
		try {
			boolean valid = isStoredKeyValid(storedKey);
			if (valid) {
				licenseCode = storedKey;
			}
		} catch (Exception e) {
		}
		return licenseCode;
	}

	/**
	 * A machine id reading "false", or any exception while reading or hashing it, makes the key
	 * invalid.
	 */
	private static boolean isStoredKeyValid(final String licenseCode) {
		try {
			boolean valid = true;
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo
						.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			if (newLicenseCode.equalsIgnoreCase("false") == false) {
				String newCode = hashDeviceId(newLicenseCode);
				valid = licenseCode.equalsIgnoreCase(newCode);
			} else {
				valid = false;
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Valid when the key equals computeLicenseHash of hashDeviceId(machine id) with nothing
	 * appended.
	 */
	protected static boolean isValidKey(final String licenseCode) {
		try {
			boolean valid = true;
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			if (newLicenseCode.equalsIgnoreCase("false") == false) {
				String newCode = hashDeviceId(newLicenseCode);
				newCode = LicenseManager.computeLicenseHash(newCode);
				valid = licenseCode.equalsIgnoreCase(newCode);
			} else {
				valid = false;
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Like isValidKey, but the second hash covers the hashed id plus the same fixed salt that
	 * hashDeviceId uses.
	 */
	protected static boolean isValidKeyWithSuffix(final String licenseCode) {
		try {
			boolean valid = true;
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			if (newLicenseCode.equalsIgnoreCase("false") == false) {
				String newCode = hashDeviceId(newLicenseCode);
				newCode = LicenseManager.computeLicenseHash(newCode + "l3t5b@ckUpmY!pH0n3E3T34T5-v5.5");
				valid = licenseCode.equalsIgnoreCase(newCode);
			} else {
				valid = false;
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The caller's salt is appended before the second hash; a null salt is appended as the text
	 * "null" by string concatenation.
	 */
	protected static boolean isValidKeyWithSalt(final String licenseCode, final String salt) {
		try {
			boolean valid = true;
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			if (newLicenseCode.equalsIgnoreCase("false") == false) {
				String newCode = hashDeviceId(newLicenseCode);
				newCode = LicenseManager.computeLicenseHash(newCode + salt);
				valid = licenseCode.equalsIgnoreCase(newCode);
			} else {
				valid = false;
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Like isValidKeyWithSuffix, but with a second fixed salt that differs from the one in
	 * hashDeviceId.
	 */
	protected static boolean isValidKeyAltSuffix(final String licenseCode) {
		try {
			boolean valid = true;
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			if (newLicenseCode.equalsIgnoreCase("false") == false) {
				String newCode = hashDeviceId(newLicenseCode);
				newCode = LicenseManager.computeLicenseHash(newCode + "l3t5b@ckUpmY!pH0n3!t5tH3T03LbckUPS)Lu!0n-v5.5");
				valid = licenseCode.equalsIgnoreCase(newCode);
			} else {
				valid = false;
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Hashes deriveKey(masterKey, machine id) instead of the plain hashed id, so a match depends
	 * on both the master key and this machine.
	 */
	protected static boolean isValidKeyDerived(final String licenseCode, final String masterKey) {
		try {
			boolean valid = true;
			String newLicenseCode = "";
			if (isWindows()) {
				newLicenseCode = SerialNumberReader.getSerial() + SystemInfo.getSystemId();
			} else {
				newLicenseCode = MacSystemInfo.getSystemId();
			}
			if (newLicenseCode.equalsIgnoreCase("false") == false) {
				String newCode = deriveKey(masterKey, newLicenseCode);
				newCode = LicenseManager.computeLicenseHash(newCode);
				valid = licenseCode.equalsIgnoreCase(newCode);
			} else {
				valid = false;
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Seeds SHA-1 and MD5 hex strings from the master key, the fixed salt and the hashed id,
	 * alternates their characters, then upper-cases the result and Base64-encodes it.
	 */
	private static String deriveKey(String masterKey, String id) {
		String maiConce = "";
		String seed = masterKey + "l3t5b@ckUpmY!pH0n3E3T34T5-v5.5" + hashDeviceId(id);
		String midLicGenerator = LicenseManager.sha1Hex(seed);
		String lftGenerator = LicenseManager.md5Hex(seed);
		boolean alt = true;
		// interleave the two digests, one character from each in turn
		for (int i = 1; i < 32; i++) {
			if (alt) {
				maiConce = maiConce + midLicGenerator.charAt(i - 1);
				alt = false;
			} else {
				maiConce = maiConce + lftGenerator.charAt(i - 1);
				alt = true;
			}
		}
		maiConce = maiConce.toUpperCase();
		// Encodes the bytes in the platform charset, and new String turns the Base64 output back
		// into text.
		byte[] utf8 = Base64.encodeBase64(maiConce.getBytes());
		maiConce = new String(utf8);
		return maiConce;
	}

	/**
	 * Applies the same reordering, salt, hash, 20-character cut and platform suffix as
	 * computeDeviceId, without touching the sid file; the validators compare against its result.
	 */
	private static String hashDeviceId(final String id) {
		
		// Gives the error branch a value to measure when the reordering or hashing throws.
		String licenseCode = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjRiZDMzYmQ4Mg==";
		try {
			String newLicenseCode = "";
			newLicenseCode = id;
			// obfuscation
			String newCode = "";
			boolean ercd = true;
			for (int ij = 0; ij < newLicenseCode.length(); ij++) {
				char ele = newLicenseCode.charAt(ij);
				if (ercd) {
					newCode = newCode + ele;
					ercd = false;
				} else {
					// For odd ij, length minus ij lies between 1 and length minus 1, so the index
					// always stays in range.
					newCode = newCode + newLicenseCode.charAt(newLicenseCode
							.length() - ij);
					ercd = true;
				}
			}
			newCode = LicenseManager.computeLicenseHash(newCode +
					"l3t5b@ckUpmY!pH0n3E3T34T5-v5.5");
			licenseCode = newCode;
		} catch (Exception e) {
			try {
				Logger.writeLog(e.getMessage());
				// Uses the same length rule as computeDeviceId's error branch, applied here to the
				// default value assigned above.
				if (licenseCode.length() <= 23 && 
						licenseCode.length() > 10) {
					if (isWindows()) {
						return licenseCode.substring(0, 20).concat("TE70WIN")
								.toUpperCase();
					} else {
						return licenseCode.substring(0, 20).concat("TE70OSX")
								.toUpperCase();
					}

				} else if (isWindows()) {
					return fallbackKey.concat("TE70WIN").toUpperCase();
				} else {
					return fallbackKey.concat("TE70OSX").toUpperCase();
				}
			} catch (Exception e1) {
				Logger.writeLog(e1.getMessage());
				return fallbackKey.toUpperCase();
			}
		}
		// Hashes of 20 characters or fewer are kept whole before the suffix.
		if (licenseCode != null && licenseCode.length() > 20) {
			if (isWindows()) {
				return licenseCode.substring(0, 20).concat("TE70WIN")
						.toUpperCase();
			} else {
				return licenseCode.substring(0, 20).concat("TE70OSX")
						.toUpperCase();
			}
		} else if (isWindows()) {
			return licenseCode.concat("TE70WIN").toUpperCase();
		} else {
			return licenseCode.concat("TE70OSX").toUpperCase();
		}
	}

	/**
	 * Returns the names of the backup root's direct subfolders, or an empty array when the root
	 * does not exist.
	 */
	protected static String[] listBackupFolders() {
		ArrayList<String> backupFolders = new ArrayList<String>();
		String userHomeDir = System.getProperty("user.home");
		String theDataRoot = "";
		if (isWindows()) {
			String backupRootWin = System.getenv("APPDATA");
			// APPDATA is used only when its value contains "Data"; otherwise the path is built
			// from user.home, using the older Application Data layout when os.name ends in "xp".
			if (backupRootWin != null && backupRootWin.contains("Data")) {
				theDataRoot = backupRootWin + "\\" + "Apple Computer\\" + 
					"MobileSync\\Backup\\";
			} else {
				if (isWindowsXp()) {
					theDataRoot = userHomeDir
							+ "\\Application Data\\Apple Computer\\" + 
						"MobileSync\\Backup\\";
				} else {
					theDataRoot = userHomeDir
							+ "\\AppData\\Roaming\\Apple Computer\\" + 
						"MobileSync\\Backup\\";
				}
			}
		} else {
			theDataRoot = userHomeDir + 
				"/Library/Application Support/MobileSync/Backup/";
		}
		
		File file = new File(theDataRoot);
		
		// Only a missing root returns early; a root that exists as a plain file continues,
		// listFiles returns null, and the empty list is returned below.
		if (file.exists() == false && file.isDirectory() == false) {
			return backupFolders.toArray(new String[backupFolders.size()]);
		}
		
		File dir = null;
		File[] entries = file.listFiles();
		if (entries != null) {
			if (entries.length > 0) {
				for (int i = 0; i < entries.length; i++) {
					String bkFolder = entries[i].getName();
					// Plain files in the root are skipped; only directories are collected.
					dir = new File(theDataRoot + bkFolder);
					if (dir.exists() && dir.isDirectory()) {
						backupFolders.add(entries[i].getName());
					} 
				}
			}
		}
		return backupFolders
				.toArray(new String[backupFolders.size()]);
	}

	/**
	 * Any os.name containing "win", ignoring case, counts as Windows.
	 */
	protected static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isWindowsXp() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.endsWith("xp")) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike listBackupFolders, this ignores APPDATA, so the two roots can differ when APPDATA
	 * contains "Data" and points somewhere else.
	 */
	protected static String getBackupRoot() {
		String backupRoot;
		String userHomeDir = System.getProperty("user.home");
		if (isWindows()) {
			if (isWindowsXp()) {
				backupRoot = userHomeDir + 
					"\\Application Data\\Apple Computer\\" + 
					"MobileSync\\Backup\\";
			} else {
				backupRoot = userHomeDir + 
					"\\AppData\\Roaming\\Apple Computer\\" + 
					"MobileSync\\Backup\\";
			}
		} else { // mac
			backupRoot = userHomeDir + 
				"/Library/Application Support/MobileSync/Backup/";
		}
		return backupRoot;
	}

	/**
	 * Returns "device name (date)" for a folder under getBackupRoot, or "false" when either plist
	 * is missing, or Info.plist fails to parse or has no Device Name.
	 */
	protected static String describeBackup(String folderName, boolean countBackup) {
		String backupRoot = getBackupRoot();
		File infoPlist = new File(backupRoot + folderName + "/Info.plist");
		File manifestPlist = new File(backupRoot + folderName + "/Manifest.plist");
		if (infoPlist.exists() && manifestPlist.exists()) {
			String deviceName = "";
			String lastBkpDate = "";
			try {
				// The count rises before parsing, so a folder whose Info.plist later fails is
				// still counted.
				if (countBackup) {
                    MainFrame.backupCount++;
                }

				NSDictionary rootDict = (NSDictionary) 
					PropertyListParser.parse(infoPlist);
				// A failure here leaves the date as far as it got: empty if reading the key
				// failed, or the raw text if only parsing with the Date.toString pattern failed.
				try {
					lastBkpDate = rootDict.objectForKey("Last Backup Date").toString();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"E MMM dd HH:mm:ss z yyyy");
					Date jdate = sdf.parse(rootDict
							.objectForKey("Last Backup Date").toString());
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat
							.SHORT, DateFormat.SHORT);
					lastBkpDate = df.format(jdate);
				} catch (Exception e) {}

				deviceName = rootDict.objectForKey("Device Name").toString();
			} catch (Exception ex) {
				Logger.writeLog("Could not detect backup. Backup is either " + 
					"incomplete or corrupted");
				return "false";
			}
			return deviceName + " (" + lastBkpDate + ")";
		} else {
			Logger.writeLog("Could not detect backup. Backup is either incomplete" + 
					" or corrupted");
			return "false";
		}
	}

	/**
	 * A failure outside the date block blanks all five labels, while isIos6 and isIos7 keep their
	 * earlier values if the failure comes before they are set.
	 */
	protected static void showBackupDetails(String backupPath) {
		File infoPlist = new File(backupPath + "/Info.plist");
		File manifestPlist = new File(backupPath + "/Manifest.plist");
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser
					.parse(infoPlist);
			NSDictionary manifestDict = (NSDictionary) PropertyListParser
					.parse(manifestPlist);
			MainFrame.deviceNameLabel.setText(rootDict.objectForKey("Device Name").toString());

			// Uses a medium date with a short time, unlike describeBackup's short form; a failure
			// leaves the label's previous text.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"E MMM dd HH:mm:ss z yyyy");
				Date jdate = sdf.parse(rootDict
						.objectForKey("Last Backup Date").toString());
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT);
				MainFrame.lastBackupLabel.setText(df.format(jdate));
			} catch (Exception e) {}

			MainFrame.productVersionLabel.setText(rootDict.objectForKey("Product Version").toString());
			if (rootDict.objectForKey("Product Version").toString().startsWith("6")) {
				isIos6 = true;
			} else {
				isIos6 = false;
			}
			if (rootDict.objectForKey("Product Version").toString().startsWith("7")) {
				isIos7 = true;
			} else {
				isIos7 = false;
			}
			MainFrame.imeiLabel.setText(rootDict.objectForKey("IMEI").toString());
			// Any IsEncrypted value other than "false", ignoring case, shows as Encrypted in red.
			if (manifestDict.objectForKey("IsEncrypted").toString()
					.equalsIgnoreCase("false") == false) {
				MainFrame.encryptionLabel.setForeground(Color.RED);
			} else {
				MainFrame.encryptionLabel.setForeground(Color.BLACK);
			}
			MainFrame.encryptionLabel.setText(manifestDict.objectForKey("IsEncrypted")
					.toString().equalsIgnoreCase("false") ? "Unencrypted" : "Encrypted");
		} catch (Exception ex) {
			MainFrame.deviceNameLabel.setText("");
			MainFrame.lastBackupLabel.setText("");
			MainFrame.productVersionLabel.setText("");
			MainFrame.imeiLabel.setText("");
			MainFrame.encryptionLabel.setText("");
		}
	}

	/**
	 * Checks only that the file exists; describeBackup also requires Manifest.plist.
	 */
	protected static boolean hasInfoPlist(String backupPath) {
		boolean returnVal = false;
		File infoPlist = new File(backupPath + "/Info.plist");
		if (infoPlist.exists()) {
			returnVal = true;
		}
		return returnVal;
	}
	
	/**
	 * Applies Java string-literal escaping and then trims, so a tab becomes backslash-t and
	 * surrounding spaces are dropped; null gives an empty string.
	 */
	protected static String escapeForJava(final String str) {
        String escaped = "";
        if (str != null) {
            escaped = StringEscapeUtils.escapeJava(str).trim();
        }
        return escaped;
    }
	
}
