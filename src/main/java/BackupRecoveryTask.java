/*
 * Scans an unpacked device backup folder and fills the MainFrame count labels with how many
 * contacts, texts, notes, calls, reminders, voice memos, photos and videos it holds. run first
 * sets the device type from Info.plist, blanks every label and marks the window busy, then reads
 * Manifest.plist. An encrypted backup gets "--" everywhere and skips the database queries.
 * Otherwise each category opens its SQLite file through openDatabase, runs one COUNT query through
 * the shared statement and resultSet fields, and writes the number, or "--" on a missing file,
 * failed connection or error. The connection field holds only the newest database, so openDatabase
 * closes the previous one and run closes the last before clearing the busy state.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Each instance scans one backup path; run dereferences window and backupPath without null checks,
 * so both must come from the constructor.
 */
public final class BackupRecoveryTask implements Runnable {
	/**
	 * Holds the one open database connection; openDatabase replaces it for each category and run
	 * closes whatever is left at the end.
	 */
	private Connection connection = null;
	/**
	 * Shared by every count step together with statement and overwritten by the next step; each
	 * count reads its value from the single row its query returns.
	 */
	private ResultSet resultSet = null;
	private Statement statement = null;
	private String backupPath = null;
	private MainFrame window = null;

	@Override
	public final void run() {
		// Runs before any label is touched; a missing or unreadable Info.plist only logs and
		// leaves the window's device type as it was.
		detectDeviceType();

		// Two spaces clear the previous scan's numbers while this one runs; every label is later
		// overwritten with a number or "--".
		MainFrame.contactsValue.setText("  ");
		MainFrame.textsValue.setText("  ");
		MainFrame.photosValue.setText("  ");
		MainFrame.videosValue.setText("  ");
		MainFrame.notesValue.setText("  ");
		MainFrame.callsValue.setText("  ");
		MainFrame.remindersValue.setText("  ");
		MainFrame.voiceMemosValue.setText("  ");

		// Busy and the status text stay set for the whole scan and are cleared together at the
		// end, after the labeled block.
		window.setBusy(true);
		window.setStatus("Scanning...");

		try {
			// One-second pause with the scanning status shown; an interrupt is swallowed and the
			// scan continues.
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		NSDictionary propertyListObject;
		File file = new File(backupPath + "/Manifest.plist");
		// Labeled block, so the encrypted case can skip every count with break scan and still
		// reach the connection close and status reset below.
		scan: {
			try {
				// A missing or unparsable Manifest.plist, or one without an IsEncrypted key,
				// throws here; the empty catch then lets the scan go on as if the backup were
				// unencrypted.
				propertyListObject = (NSDictionary) PropertyListParser.parse(file);
				String isEncrypted = propertyListObject.objectForKey(
						"IsEncrypted").toString();

				// Case-insensitive, so "TRUE" or "True" also count as encrypted; any other value
				// falls through to the scans.
				if (isEncrypted.equalsIgnoreCase("true")) {

					MainFrame.contactsValue.setText("--");
					MainFrame.textsValue.setText("--");
					MainFrame.photosValue.setText("--");
					MainFrame.videosValue.setText("--");
					MainFrame.notesValue.setText("--");
					MainFrame.callsValue.setText("--");
					MainFrame.remindersValue.setText("--");
					MainFrame.voiceMemosValue.setText("--");
					// Encrypted backups are not scanned.
					break scan;
				}
			} catch (Exception e) {
			}

			// Contact Record Count
			try {

				file = new File(backupPath + DeviceBackup.fileSeparator
						+ "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");

				// Each category follows the same pattern: no file or no connection gives "--", and
				// a query error lands in the catch, which also writes "--" and logs.
				if (file.exists()) {
					final Connection contactsConnection = openDatabase(backupPath
									+ "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");
					if (contactsConnection != null) {
						statement = contactsConnection.createStatement();
						// Grouping by ABPerson.ROWID counts each person once however many
						// ABMultiValue rows join to it: two people, one with three values and one
						// with none, give four joined rows but a count of 2.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Contacts FROM (SELECT ROWID, (CASE First WHEN LENGTH(First)<1 THEN 'Unknown' ELSE Replace(First, ',', ':') END) AS fName, Replace(Last, ',', ':') AS lName, GROUP_CONCAT(Replace(ABMultiValue.value, ',',':'), ' | ') AS Contacts, record_id FROM ABPerson LEFT OUTER JOIN ABMultiValue ON ROWID=record_id GROUP BY ABPerson.ROWID ORDER BY fName, lName)");
						MainFrame.contactsValue.setText(resultSet
								.getString("Contacts"));
					} else {
						MainFrame.contactsValue.setText("--");
					}

				} else {
					MainFrame.contactsValue.setText("--");
				}

			} catch (Exception e) {
				MainFrame.contactsValue.setText("--");
				Logger.writeLog("Database corrupted or encrypted. Could not recover contact information.");
			}

			// Text Message Count
			try {

				file = new File(
						backupPath
								+ "/3d0d7e5fb2ce288813306e4d4636395e047a3d28");

				if (file.exists()) {
					final Connection textMsgsConnection = openDatabase(backupPath
									+ "/3d0d7e5fb2ce288813306e4d4636395e047a3d28");
					if (textMsgsConnection != null) {
						statement = textMsgsConnection.createStatement();
						// The message table layout is picked by the DeviceBackup version flags. When
						// both are false, the single-table query below is used.
						if (DeviceBackup.isIos6 || DeviceBackup.isIos7) {
							// The LEFT OUTER JOIN keeps messages with no matching handle, giving
							// them an empty address, so they are still counted.
							resultSet = statement
									.executeQuery("SELECT COUNT (*) AS Texts FROM (SELECT DISTINCT m.ROWID AS RowId, CASE WHEN hand.id IS NULL THEN '' ELSE hand.id END AS Address, m.date AS MsgDate, m.text AS Msg, (CASE m.is_from_me WHEN 1 THEN 'Outgoing' WHEN 0 THEN 'Incoming' ELSE '-' END) AS MFlag FROM message m LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id WHERE m.ROWID >0)");
						} else {
							// This layout leaves out messages whose address is NULL and any with a
							// ROWID of 0 or below.
							resultSet = statement
									.executeQuery("SELECT COUNT (*) AS Texts FROM (SELECT DISTINCT m.ROWID, m.address, m.date, m.text, m.flags FROM message m WHERE m.ROWID >0 AND m.address IS NOT NULL)");
						}
						MainFrame.textsValue.setText(resultSet
								.getString("Texts"));
					} else {
						MainFrame.textsValue.setText("--");
					}

				} else {
					MainFrame.textsValue.setText("--");
				}

			} catch (Exception e) {
				MainFrame.textsValue.setText("--");
				Logger.writeLog("Database corrupted or encrypted. Could not recover text-message information.");
			}

			// Notes Count
			try {
				file = new File(
						backupPath
								+ "/ca3bc056d4da0bbf88b5fb3be254f3b7147e639c");

				if (file.exists()) {
					final Connection notesConnection = openDatabase(backupPath
									+ "/ca3bc056d4da0bbf88b5fb3be254f3b7147e639c");
					if (notesConnection != null) {

						statement = notesConnection.createStatement();
						// DISTINCT ZCONTENT counts notes with identical bodies once: bodies "a",
						// "a", "b" give 2.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Notes FROM (SELECT DISTINCT ZCONTENT FROM ZNOTEBODY)");

						MainFrame.notesValue.setText(resultSet
								.getString("Notes"));

					} else {
						MainFrame.notesValue.setText("--");
					}

				} else {
					MainFrame.notesValue.setText("--");

				}
			} catch (Exception e) {
				MainFrame.notesValue.setText("--");
				Logger.writeLog("Database corrupted or encrypted. Could not recover notes information.");
			}

			// CallHistory Count
			try {
				file = new File(
						backupPath
								+ "/2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");

				if (file.exists()) {

					final Connection callHistoryConnection = openDatabase(backupPath
									+ "/2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");

					if (callHistoryConnection != null) {

						statement = callHistoryConnection.createStatement();
						// Counts every row of the call table; the ORDER BY does not change the
						// count.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS History FROM (SELECT m.address, m.date, m.flags, m.duration from call m ORDER BY m.date DESC)");

						MainFrame.callsValue.setText(resultSet
								.getString("History"));

					} else {
						MainFrame.callsValue.setText("--");
					}

				} else {
					MainFrame.callsValue.setText("--");
				}

			} catch (Exception e) {
				MainFrame.callsValue.setText("--");
				Logger.writeLog("Database corrupted or encrypted. Could not recover call history information.");
			}

			// Reminders Count
			try {
				file = new File(
						backupPath
								+ "/2041457d5fe04d39d0ab481178355df6781e6858");
				if (file.exists()) {

					final Connection remindersConnection = openDatabase(backupPath
									+ "/2041457d5fe04d39d0ab481178355df6781e6858");

					if (remindersConnection != null) {
						statement = remindersConnection.createStatement();
						// Counts every CalendarItem row, with no filter on completion or dates.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Reminder FROM (SELECT summary, description, completion_date, start_date, priority FROM CalendarItem)");

						MainFrame.remindersValue.setText(resultSet
								.getString("Reminder"));

					} else {
						MainFrame.remindersValue.setText("--");

					}

				} else {

					MainFrame.remindersValue.setText("--");

				}

			} catch (Exception e) {

				MainFrame.remindersValue.setText("--");

				Logger.writeLog("Database corrupted or encrypted. Could not recover reminders information.");
			}

			// Voice Memo Count
			try {
				file = new File(
						backupPath
								+ "/303e04f2a5b473c5ca2127d65365db4c3e055c05");

				if (file.exists()) {
					final Connection voiceMemoConnection = openDatabase(backupPath
									+ "/303e04f2a5b473c5ca2127d65365db4c3e055c05");

					if (voiceMemoConnection != null) {
						statement = voiceMemoConnection.createStatement();
						// Recordings that share one ZPATH count once.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS VMCount FROM (SELECT DISTINCT ZPATH FROM ZRECORDING)");

						MainFrame.voiceMemosValue.setText(resultSet
								.getString("VMCount"));
					} else {
						MainFrame.voiceMemosValue.setText("--");
					}

				} else {
					MainFrame.voiceMemosValue.setText("--");
				}

			} catch (Exception e) {
				MainFrame.voiceMemosValue.setText("--");

				Logger.writeLog("Database corrupted or encrypted. Could not recover voice memo information.");

			}

			// Photo Count
			try {

				// Older photo database layout.
				final File olderPhotoDB = new File(
						backupPath
								+ "/bedec6d42efe57123676bfa31e98ab68b713195f");
				// Newer photo database layout.
				final File newerPhotoDB = new File(
						backupPath
								+ "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

				// The older layout is checked first, so if both files exist only the older
				// database is counted.
				if (olderPhotoDB.exists()) {

					final Connection photoConnection = openDatabase(backupPath
									+ "/bedec6d42efe57123676bfa31e98ab68b713195f");

					if (photoConnection != null) {
						statement = photoConnection.createStatement();
						// Photos are Photo rows with duration 0, while the video count below takes
						// duration above 0, so no row is counted in both.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Photos FROM (SELECT DISTINCT primaryKey, directory, filename from Photo where duration = 0)");
						MainFrame.photosValue.setText(resultSet
								.getString("Photos"));
					} else {
						MainFrame.photosValue.setText("--");
					}

				} else if (newerPhotoDB.exists()) {
					final Connection photoConnection = openDatabase(backupPath
									+ "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

					if (photoConnection != null) {
						statement = photoConnection.createStatement();
						// Requires nonzero ZWIDTH and ZSORTTOKEN and excludes the movie type
						// identifier; the video query uses the same filters with that type
						// required, so the two counts split the same set of assets.
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Photos FROM (SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER != 'com.apple.quicktime-movie')");
						MainFrame.photosValue.setText(resultSet
								.getString("Photos"));
					} else {
						MainFrame.photosValue.setText("--");
					}

				} else {
					MainFrame.photosValue.setText("--");
				}

			} catch (Exception e) {

				MainFrame.photosValue.setText("--");

				Logger.writeLog("Database corrupted or encrypted. Could not recover photo information.");
			}

			// Video Count
			try {

				// Older photo database layout.
				final File olderPhotoDB = new File(
						backupPath
								+ "/bedec6d42efe57123676bfa31e98ab68b713195f");
				// Newer photo database layout.
				final File newerPhotoDB = new File(
						backupPath
								+ "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

				// Same precedence as the photo count, so photo and video numbers always come from
				// the same database.
				if (olderPhotoDB.exists()) {

					final Connection videoConnection = openDatabase(backupPath
									+ "/bedec6d42efe57123676bfa31e98ab68b713195f");

					if (videoConnection != null) {
						statement = videoConnection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Videos FROM (SELECT DISTINCT primaryKey, directory, filename from Photo where duration > 0)");

						MainFrame.videosValue.setText(resultSet
								.getString("Videos"));
					} else {
						MainFrame.videosValue.setText("--");
					}

				} else if (newerPhotoDB.exists()) {
					final Connection photoConnection = openDatabase(backupPath
									+ "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

					if (photoConnection != null) {
						statement = photoConnection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Videos FROM (SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER='com.apple.quicktime-movie')");
						MainFrame.videosValue.setText(resultSet
								.getString("Videos"));
					} else {
						MainFrame.videosValue.setText("--");
					}

				} else {
					MainFrame.videosValue.setText("--");

				}

			} catch (Exception e) {

				MainFrame.videosValue.setText("--");

				Logger.writeLog("Database corrupted or encrypted. Could not recover video information.");
			}
		}

		// Runs for encrypted and unencrypted scans alike; close errors are ignored so a failed
		// close does not keep the window busy.
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
		window.setStatus("");

		window.setBusy(false);
	}

	/**
	 * Constructor with the backup path and MainFrame (window) reference
	 * 
	 */
	protected BackupRecoveryTask(String backupPath, MainFrame frameWindow) {
		// Each file name is later appended after a "/", so the path is used as given with no
		// separator added.
		this.backupPath = backupPath;
		this.window = frameWindow;
	}

	/**
	 * Detects the device type from the Info.plist.
	 * 
	 */
	private boolean detectDeviceType() {
		// The Product Type prefix picks the device type; a missing key makes toString throw, which
		// lands in the catch.
		final File file = new File(backupPath + "/Info.plist");

		NSDictionary deviceInfo;
		try {
			deviceInfo = (NSDictionary) PropertyListParser.parse(file);
			final String deviceType = deviceInfo.objectForKey("Product Type")
					.toString();

			if (deviceType.startsWith("iPod")) {
				window.setDeviceType("ipod");
			} else if (deviceType.startsWith("iPad")) {
				window.setDeviceType("ipad");
			} else {
				// Default iPhone Device Type
				window.setDeviceType("iphone");
			}

		} catch (Exception e) {
			Logger.writeLog("iPhone's backup is incomplete or corrupted.");
		}

		// Returns true even when parsing fails, and run ignores the result.
		return true;

	}

	/**
	 * Connects to the database at the specified <code>path</code>.
	 * 
	 */
	private Connection openDatabase(String path) {
		try {
			// Loads the SQLite JDBC driver class before connecting; if it is absent, the catch
			// sets connection to null and the caller shows "--".
			Class.forName("org.sqlite.JDBC");
			// The previous count's connection is closed before the next one opens.
			if (connection != null) {
				connection.close();
				connection = null;
			}
			connection = DriverManager.getConnection("jdbc:sqlite:" + path);
		} catch (Exception e) {
			connection = null;
			Logger.writeLog("Could not connect to the database. iPhone Database corrupted or encrypted.");
		}
		// Returns null on any failure, which each caller checks before creating a statement.
		return connection;
	}
}
