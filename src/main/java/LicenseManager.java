/*
 * Checks and creates license and upgrade files whose lines are tied to the machine by hashes from
 * DeviceBackup. initStorageDir should run first, because it may repoint both file paths and every
 * later read and write uses them. generateLicense and generateUpgradeLicense rotate the entered
 * key, hash it with a fixed salt and the device id, and accept it only if the result matches the
 * supplied code. On a match they write the lines that isLicenseValid and isUpgradeValid later
 * check. A successful license check also stores the key line for getLicenseKey.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Formatter;

import org.apache.commons.codec.binary.Base64;

public final class LicenseManager
{
	/**
	 * Relative to the working directory until initStorageDir replaces it.
	 */
	private	static	String licenseFile = "./license.txt";
	private	static	String upgradeFile = "./upgrade.txt";
	
	/**
	 * Stays empty until validateLicenseFile reads the whole file without an early rejection or
	 * exception.
	 */
	private static String licenseKey = "";
	
	private static String userHome    = System.getProperty("user.home");

	/**
	 * Off Windows, moves both files into a directory under the user's home. The paths change only
	 * if that directory already exists or mkdirs succeeds. If creation fails, the relative
	 * defaults remain.
	 */
	protected static void initStorageDir()
	{
		if ( ! DeviceBackup.isWindows())
		{
			boolean	madeDir = true;
			File	licenseDir = null;
			
			if ( ! ((licenseDir = new File(userHome + "/Library/Application Support/Quillsoft/TextSaver")).exists()))
				madeDir	= licenseDir.mkdirs();
			
			if (madeDir)
			{
				licenseFile = licenseDir + "/license.txt";
				upgradeFile = licenseDir + "/upgrade.txt";
			}
		}
	}

	/**
	 * A missing file gives false without opening anything.
	 */
	protected static boolean isLicenseValid()
	{
	    boolean valid = false;
	    File licenseFileChk = null;

		// if license file exists, check it
	    if ((licenseFileChk = new File(licenseFile)).exists())
	    {
	    	valid = validateLicenseFile();
	    }
	    // false if the file does not exist or the key is invalid
	    return valid;
	}
	
	private static boolean validateLicenseFile()
	{
		boolean	valid        = false;
		int		validatorCtr = 0;

		File tmnfCheck = new File(licenseFile);

		try
		{
			// verify user has entered a valid key
			FileInputStream	licenseStream = new FileInputStream(licenseFile);
			DataInputStream	objIn	      = new DataInputStream(licenseStream);
			BufferedReader	inReader	  = new BufferedReader(new InputStreamReader(objIn));
			String			keyLine       = "";
			String			strLine       = "";
			int				lineNumber    = 0;

			while ((strLine = inReader.readLine()) != null)
			{
				lineNumber++;
				if (lineNumber == 1)
				{
					keyLine = strLine;
					continue;
				}
				
				if (lineNumber == 2)
				{
					// validate key
					if ( ! DeviceBackup.isValidKey(strLine))
						return false;
					
					validatorCtr += 1;
					continue;
				}
				
				if (lineNumber == 3)
				{
					// validate key
					if ( ! DeviceBackup.isValidKeyWithSuffix(strLine))
						return false;
					
					validatorCtr += 1;
					continue;
				}
				
				if (lineNumber == 4)
				{
					//validate key
					String[]	aKey 		   = keyLine.split("");
					String[]	aResult 	   = new String[aKey.length];
					String		rotateKey      = "";
					String		firstSegment   = null;

					for (int i = 0; i < aKey.length; i++)
					{
						aResult[i] = aKey[i];
					}

					// key characters rotated left by one
					for (int i = 0; i < aResult.length; i++)
					{
						if (i == 0)
						{
							firstSegment = aResult[i];
							continue;
						}

						aResult[i - 1] = aResult[i];
					}

					aResult[aResult.length - 1] = firstSegment;

					for (String s : aResult)
					{
						rotateKey += s;
					}

					if ( ! DeviceBackup.isValidKeyDerived(strLine, rotateKey))
						return false;
					
					validatorCtr += 1;
				}
			}

			licenseKey = keyLine;

			if (validatorCtr == 3)
				valid = true;
		}
		catch (Exception ex)
		{
			Logger.writeLog("Invalid license.");
			valid = false;
		}

		return valid;
	}

	protected static String getLicenseKey()
	{
		return (licenseKey);
	}
	
	protected static boolean isUpgradeValid()
	{
	    boolean valid = false;
	    File upgFileChk = null;

		// if upgrade file exists, check it
	    if ((upgFileChk = new File(upgradeFile)).exists())
	    {
	    	valid = validateUpgradeFile();
	    }
	    // false if the file does not exist or the key is invalid
	    return valid;
	}
	
	private static boolean validateUpgradeFile()
	{
		boolean	    valid        = false;
		int		    validatorCtr = 0;
		String		licenseKey   = "";

		try
		{
			// verify user has entered a valid key
			FileInputStream	upgradeStream = new FileInputStream(upgradeFile);
			DataInputStream	objIn	      = new DataInputStream(upgradeStream);
			BufferedReader	inReader	  = new BufferedReader(new InputStreamReader(objIn));
			String			strLine       = "";
			int				lineNumber    = 0;

			while ((strLine = inReader.readLine()) != null)
			{
				lineNumber++;
				if (lineNumber == 1)
				{
					licenseKey = strLine;
				}
				
				if (lineNumber == 2)
				{
					// validate key
					if ( ! DeviceBackup.isValidKeyWithSalt(strLine, licenseKey))
						return false;
						
					validatorCtr += 1;
					continue;
				}
						
				if (lineNumber == 3)
				{
					// validate key
					if ( ! DeviceBackup.isValidKeyAltSuffix(strLine))
						return false;
						
					validatorCtr += 1;
					continue;
				}
			}

			if (validatorCtr == 2)
			{
				valid = true;
			}
		}
		catch (Exception ex)
		{
			Logger.writeLog("Upgrade failed.");
			valid = false;
		}

		return valid;
	}
	
	/**
	 * Builds the expected code from the key and this machine's device id and compares it with
	 * parmHashedKey, ignoring case. For a match, the file is overwritten and true is returned even
	 * if the write fails, because the catch only logs.
	 */
	protected static boolean generateLicense(String parmKey, String parmHashedKey)
	{
		boolean	result      = false;

		//validate key
		String[]	aKey 		   = parmKey.split("");
		String[]	aResult 	   = new String[aKey.length];
		String		rotateKey      = "";
		String		keyEvaluate    = "";
		String		firstSegment   = null;

		for (int i = 0; i < aKey.length; i++)
		{
			aResult[i] = aKey[i];
		}

		// key characters rotated left by one
		for (int i = 0; i < aResult.length; i++)
		{
			if (i == 0)
			{
				firstSegment = aResult[i];
				continue;
			}

			aResult[i - 1] = aResult[i];
		}

		aResult[aResult.length - 1] = firstSegment;

		for (String s : aResult)
		{
			rotateKey += s;
		}
		
		// Because the device id is part of the input, the same key and code pair match only on a
		// machine that yields the same id.
		keyEvaluate = rotateKey + "l3t5b@ckUpmY!pH0n3E3T34T5-v5.5" + DeviceBackup.computeDeviceId();
		String sha1Evaluate = sha1Hex(keyEvaluate);
		String md5Evaluate  = md5Hex(keyEvaluate);
		
		String    sOut    = "";
		boolean   toggle  = true;

		// interleave SHA-1 and MD5 hex characters
		for (int i = 1; i < 32; i++)
		{
			if (toggle == true)
			{
				toggle = false;
				sOut += sha1Evaluate.charAt(i - 1);
				continue;
			}
	
			toggle = true;
			sOut += md5Evaluate.charAt(i - 1);
		}

		// The 31 uppercased ASCII bytes encode to 44 Base64 characters, with the last group padded
		// by "==".
		byte[]	encoded = org.apache.commons.codec.binary.Base64.encodeBase64(sOut.toUpperCase().getBytes());
		String  sEncoded = new String(encoded);
	
		if (sEncoded.equalsIgnoreCase(parmHashedKey))
		{
			result  = true;
			
			// Writes four lines in the order validateLicenseFile reads them: the raw key, then
			// three hashes built from the device id, the salted device id and the accepted code.
			String 	storeKey = parmKey + DeviceBackup.lineSeparator
							 + LicenseManager.computeLicenseHash(DeviceBackup.computeDeviceId()) + DeviceBackup.lineSeparator
							 + LicenseManager.computeLicenseHash(DeviceBackup.computeDeviceId() +"l3t5b@ckUpmY!pH0n3E3T34T5-v5.5") + DeviceBackup.lineSeparator
							 + LicenseManager.computeLicenseHash(sEncoded);
			
	    	BufferedWriter  writer   = null;

			try
			{
				writer = new BufferedWriter(new FileWriter(licenseFile, false));
				writer.write(storeKey);
				writer.close();
			}
			catch (Exception ex)
			{
				Logger.writeLog("License could not be generated.");
			}
		}
		
		return (result);
	}
	
	/**
	 * Same derivation as generateLicense but with a different salt. On a match it writes three
	 * lines to the upgrade file.
	 */
	protected static boolean generateUpgradeLicense(String parmKey, String parmHashedKey)
	{
		boolean	result      = false;

		//validate key
		String[]	aKey 		   = parmKey.split("");
		String[]	aResult 	   = new String[aKey.length];
		String		rotateKey      = "";
		String		keyEvaluate    = "";
		String		firstSegment   = null;

		for (int i = 0; i < aKey.length; i++)
		{
			aResult[i] = aKey[i];
		}

		// key characters rotated left by one
		for (int i = 0; i < aResult.length; i++)
		{
			if (i == 0)
			{
				firstSegment = aResult[i];
				continue;
			}

			aResult[i - 1] = aResult[i];
		}

		aResult[aResult.length - 1] = firstSegment;

		for (String s : aResult)
		{
			rotateKey += s;
		}
		
		keyEvaluate = rotateKey + "l3t5b@ckUpmY!pH0n3!t5tH3T03LbckUPS)Lu!0n-v5.5" + DeviceBackup.computeDeviceId();
		String sha1Evaluate = sha1Hex(keyEvaluate);
		String md5Evaluate  = md5Hex(keyEvaluate);
		
		String    sOut    = "";
		boolean   toggle  = true;

		// interleave SHA-1 and MD5 hex characters
		for (int i = 1; i < 32; i++)
		{
			if (toggle == true)
			{
				toggle = false;
				sOut += sha1Evaluate.charAt(i - 1);
				continue;
			}
	
			toggle = true;
			sOut += md5Evaluate.charAt(i - 1);
		}

		byte[]	encoded = org.apache.commons.codec.binary.Base64.encodeBase64(sOut.toUpperCase().getBytes());
		String  sEncoded = new String(encoded);
	
		if (sEncoded.equalsIgnoreCase(parmHashedKey))
		{
			result  = true;

			String 	storeKey = parmKey + DeviceBackup.lineSeparator
							 + LicenseManager.computeLicenseHash(DeviceBackup.computeDeviceId() + parmKey) + DeviceBackup.lineSeparator
							 + LicenseManager.computeLicenseHash(DeviceBackup.computeDeviceId() +"l3t5b@ckUpmY!pH0n3!t5tH3T03LbckUPS)Lu!0n-v5.5");
			
	    	BufferedWriter  writer   = null;

			try
			{
				writer = new BufferedWriter(new FileWriter(upgradeFile, false));
				writer.write(storeKey);
				writer.close();
			}
			catch (Exception ex)
			{
				Logger.writeLog("Upgrade License could not be generated.");
			}
		}
		
		return (result);
	}

	/**
	 * Uses the same 31-character SHA-1/MD5 interleave as generateLicense but keeps the hex
	 * lowercase before Base64. A null pData throws inside the try and returns an empty string.
	 */
	protected static String computeLicenseHash(String pData)
	{
		String    sOutput 		 = "";
		String    sOutputSha1   = "";
		String    sOutputMd5  	 = "";
		byte[]    textBytes      = null;

		try
		{
			MessageDigest	 Md5 = null;
			MessageDigest	 Sha1   = null;

			textBytes = pData.getBytes("UTF-8");
			Md5 	  = MessageDigest.getInstance("MD5");
			Sha1 	  = MessageDigest.getInstance("SHA-1");
			sOutputSha1 	  	  =  toHex(Sha1.digest(textBytes));
			sOutputMd5 	      = toHex(Md5.digest(textBytes));
			boolean	toggle    = true;

			for  (int i = 1; i < 32; i++)
			{		  
				if (toggle == true)
				{
					toggle = false ;
					sOutput += sOutputSha1.substring((int)(i-1),(int)i);
					continue;
				}
		
				toggle = true ;
				sOutput += sOutputMd5.substring((int)(i-1),(int) i);
			}

			byte[]	encoded = org.apache.commons.codec.binary.Base64.encodeBase64(sOutput.getBytes());
			String  sEncoded = new String(encoded);
			return sEncoded;
		}
		catch	(Exception	e)
		{

		}

		return	sOutput;
	}
	
	/**
	 * Returns 32 lowercase hex characters, or an empty string if hashing throws, for example on
	 * null input.
	 */
	protected static String md5Hex(String pData)
	{
		String    sOutputMd5   = "";
		byte[]    textBytes      = null;
		
		try
		{
			MessageDigest	 Md5 = null;
			
			textBytes = pData.getBytes("UTF-8");
			Md5 	  = MessageDigest.getInstance("MD5");
			sOutputMd5 	      = toHex(Md5.digest(textBytes));
		}
		catch	(Exception	e)
		{

		}
		
		return sOutputMd5;
		
	}
	
	/**
	 * Returns 40 lowercase hex characters, so indices up to 30 used by the interleave are always
	 * present. It returns an empty string if hashing throws.
	 */
	protected static String sha1Hex(String pData)
	{
		String    sOutputSha1   = "";
		byte[]    textBytes     = null;
		
		try
		{
			MessageDigest	Sha1   = null;
			
			textBytes = pData.getBytes("UTF-8");
			Sha1 	  = MessageDigest.getInstance("SHA-1");
			sOutputSha1 	  	  =  toHex(Sha1.digest(textBytes));
		}
		catch	(Exception	e)
		{

		}
		
		return sOutputSha1;
	}

	/**
	 * %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and each byte yields
	 * exactly two characters.
	 */
	private static String toHex(byte[] pBytes)
	{
		Formatter formatter = new Formatter();
		for (byte b : pBytes)
		{
			formatter.format("%02x", b);
		}

		return formatter.toString();
	}


}
