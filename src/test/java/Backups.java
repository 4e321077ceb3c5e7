/*
 * Test helpers that build backup folders under DeviceBackup.getBackupRoot, with plist files,
 * SQLite databases and hash-named media files, then open a MainFrame and drive it from the test
 * thread. Window work is pushed onto the event thread with invokeAndWait or invokeLater. waitFor
 * polls a condition until the window reaches the wanted state, and waitIdle takes the Recover
 * button's enabled state as the sign that a scan has ended.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

/**
 * Builds small backups under the test home (user.home, set by the build) and drives the window
 * as its user would.
 */
final class Backups {
	/**
	 * A fixed date, so every backup's Last Backup Date is the same on each run.
	 */
	static final Date BACKUP_DATE = new Date(1365781812000L);

	static {
		// As MainFrame.main does before the window.
		LicenseManager.initStorageDir();
		// Runs once when the class loads, before any helper asks DeviceBackup for the backup root.
		DeviceBackup.configureSidPath();
	}

	/**
	 * Deletes the whole backup root, so backups from an earlier test never show in the list.
	 */
	static File root() throws Exception {
		File root = new File(DeviceBackup.getBackupRoot());
		FileUtils.deleteDirectory(root);
		root.mkdirs();
		return root;
	}

	/**
	 * Writes the Info.plist fields that MainFrame's detail labels show, and a Manifest.plist whose
	 * IsEncrypted flag marks the backup as encrypted; every backup gets the same IMEI and date.
	 */
	static File backup(String folder, String name, String productType, String version,
			boolean encrypted) throws Exception {
		File dir = new File(DeviceBackup.getBackupRoot(), folder);
		dir.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", name);
		info.put("Last Backup Date", new NSDate(BACKUP_DATE));
		info.put("Product Version", version);
		info.put("Product Type", productType);
		info.put("IMEI", "01 234567 890123 4");
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		NSDictionary manifest = new NSDictionary();
		manifest.put("IsEncrypted", new NSNumber(encrypted));
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
		return dir;
	}

	static void sql(File dir, String file, String... statements) throws Exception {
		// Opens or creates the SQLite file through JDBC and runs each statement in order; the
		// connection is closed only when every statement succeeds.
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, file));
		Statement s = c.createStatement();
		for (String statement : statements) {
			s.execute(statement);
		}
		c.close();
	}

	/** An iOS 6 message database: three texts with two people. */
	static void ios6Texts(File dir) throws Exception {
		// Three messages from two handles; only the first has is_from_me set.
		sql(dir, "3d0d7e5fb2ce288813306e4d4636395e047a3d28",
				"CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT, uncanonicalized_id TEXT)",
				"CREATE TABLE message (ROWID INTEGER PRIMARY KEY, handle_id INTEGER, date INTEGER, text TEXT, is_from_me INTEGER)",
				"INSERT INTO handle VALUES (1, '+15551234', '5551234'), (2, '+15559876', '5559876')",
				"INSERT INTO message VALUES (1, 1, 387000000, 'Hello Anna', 1),"
						+ " (2, 1, 387000100, 'Hi there', 0), (3, 2, 387000200, 'Call me', 0)");
	}

	/** An iOS 6 backup that holds every kind of data. */
	static File fullBackup(String folder) throws Exception {
		// Each database goes under the file name given here, used as it stands.
		File dir = backup(folder, "Full Phone", "iPhone5,1", "6.1.3", false);
		ios6Texts(dir);
		sql(dir, "31bb7ba8914766d4ba40d6dfb6113c8b614be442",
				"CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT, Department TEXT, JobTitle TEXT)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, label INTEGER, value TEXT)",
				"INSERT INTO ABPerson VALUES (1, 'Anna', 'Berg', 'Acme', NULL, NULL), (2, 'Carl', 'Dahl', NULL, NULL, NULL)",
				"INSERT INTO ABMultiValue VALUES (1, 1, 3, 1, '5551234'), (2, 1, 4, 2, 'anna@example.com'), (3, 2, 3, 2, '5559876')");
		sql(dir, "ca3bc056d4da0bbf88b5fb3be254f3b7147e639c",
				"CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZCONTENT TEXT)",
				"INSERT INTO ZNOTEBODY VALUES (1, 'Buy milk<br>and bread'), (2, '<div>Pay rent</div>')");
		sql(dir, "2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca",
				"CREATE TABLE call (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, flags INTEGER, duration INTEGER)",
				"INSERT INTO call VALUES (1, '5551234', 1365000000, 4, 60), (2, '5559876', 1365000500, 5, 120)");
		sql(dir, "2041457d5fe04d39d0ab481178355df6781e6858",
				"CREATE TABLE CalendarItem (summary TEXT, description TEXT, completion_date INTEGER, start_date TEXT, priority INTEGER)",
				"INSERT INTO CalendarItem VALUES ('Dentist', 'Tuesday', NULL, '387000000', 1), ('Taxes', NULL, 387000000, '', 0)");
		sql(dir, "303e04f2a5b473c5ca2127d65365db4c3e055c05",
				"CREATE TABLE ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZPATH TEXT)",
				"INSERT INTO ZRECORDING VALUES (1, '/var/mobile/Media/Recordings/20130412 153012.m4a')");
		// The recording is stored under the hash of its domain path, which media computes.
		media(dir, "MediaDomain-Media/Recordings/20130412 153012.m4a", "memo");
		sql(dir, "bedec6d42efe57123676bfa31e98ab68b713195f",
				"CREATE TABLE Photo (primaryKey INTEGER PRIMARY KEY, directory TEXT, filename TEXT, duration INTEGER)",
				"INSERT INTO Photo VALUES (1, 'DCIM/100APPLE', 'IMG_0001.JPG', 0), (2, 'DCIM/100APPLE', 'IMG_0002.MOV', 5)");
		media(dir, "MediaDomain-Media/DCIM/100APPLE/IMG_0001.JPG", "photo");
		media(dir, "MediaDomain-Media/DCIM/100APPLE/IMG_0002.MOV", "video");
		return dir;
	}

	/** A media file, stored in the backup under the SHA-1 of its domain path. */
	static void media(File dir, String domainPath, String content) throws Exception {
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(domainPath.getBytes("UTF-8"))) {
			sha1.append(String.format("%02x", b));
		}
		FileUtils.writeStringToFile(new File(dir, sha1.toString()), content, "UTF-8");
	}

	static MainFrame openWindow(final boolean registered) throws Exception {
		// A one-slot array lets the anonymous Runnable hand the frame back.
		final MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Always a copy that is not upgraded.
				frame[0] = new MainFrame(registered, false);
				frame[0].setVisible(true);
			}
		});
		// The constructor may start a scan of the first backup, so this waits until Recover is
		// enabled again.
		waitIdle(frame[0]);
		return frame[0];
	}

	/** Waits until the window is no longer busy with a scan. */
	static void waitIdle(final MainFrame frame) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return frame.recoverButton.isEnabled();
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 seconds, then fails with AssertionError; the condition
		// runs on the test thread, not the event thread.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** The showing window of that type whose text contains the given text, once it opens. */
	static <T extends Window> T window(final Class<T> type, final String text) throws Exception {
		final Object[] found = new Object[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only showing windows of the type count, and the first match in Window.getWindows
				// order is returned.
				for (Window w : Window.getWindows()) {
					if (type.isInstance(w) && w.isShowing() && text(w).contains(text)) {
						found[0] = w;
						return true;
					}
				}
				return false;
			}
		});
		return type.cast(found[0]);
	}

	/** All text that a container's labels, buttons and option panes show. */
	static String text(Component c) {
		StringBuilder all = new StringBuilder();
		if (c instanceof javax.swing.JLabel) {
			all.append(((javax.swing.JLabel) c).getText()).append('\n');
		} else if (c instanceof AbstractButton) {
			all.append(((AbstractButton) c).getText()).append('\n');
		} else if (c instanceof javax.swing.JOptionPane) {
			all.append(((javax.swing.JOptionPane) c).getMessage()).append('\n');
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				all.append(text(child));
			}
		}
		return all.toString();
	}

	/**
	 * Depth-first search that returns the first match in component order; a null text matches any
	 * component of the type, otherwise the collected text must start with it.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text(child).startsWith(text))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T inner = find((Container) child, type, text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static String openLog() throws Exception {
		File log = new File(System.getenv("TMPDIR"), "open.log");
		return log.exists() ? FileUtils.readFileToString(log, "UTF-8") : "";
	}

	/** Picks the backup of that device name in the window's list. */
	static void pick(final MainFrame frame, final String name) throws Exception {
		Backups.onEdt(new Runnable() {
			public void run() {
				// Matches descriptions that start with the name and " ("; with several matches the
				// last one stays selected, and selecting a different item fires the list's action,
				// which starts a scan.
				for (int i = 0; i < frame.backupList.getItemCount(); i++) {
					if (frame.backupList.getItemAt(i).toString().startsWith(name + " (")) {
						frame.backupList.setSelectedIndex(i);
					}
				}
			}
		});
		// Waits for that scan to end before the test reads the labels.
		Backups.waitIdle(frame);
	}

	/** Presses the button on the event thread; with wait false, for one that opens a modal dialog. */
	static void click(final AbstractButton button, boolean wait) throws Exception {
		Runnable press = new Runnable() {
			public void run() {
				button.doClick();
			}
		};
		// invokeAndWait returns only after doClick; invokeLater returns at once, so a modal dialog
		// can open without blocking the test thread.
		if (wait) {
			SwingUtilities.invokeAndWait(press);
		} else {
			SwingUtilities.invokeLater(press);
		}
	}
}
