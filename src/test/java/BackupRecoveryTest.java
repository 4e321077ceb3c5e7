/*
 * Runs recoveries into temporary folders. An unregistered copy is recovered through the window and
 * a file chooser, and an upgraded copy by calling BackupRecovery directly. Encrypted, tablet and
 * corrupt backups are also tried. Outputs are checked on disk, and dialogs are found by their text
 * with Backups.window.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Recovering a backup into a folder, and the result dialog. */
public class BackupRecoveryTest {
	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void unregisteredCopyRecoversOneTextMessage() throws Exception {
		Backups.root();
		Backups.fullBackup("full");
		final File out = temp.newFolder("out");
		final MainFrame frame = Backups.openWindow(false);
		try {
			// Not waited for: Recover opens a modal chooser, and invokeAndWait would block the
			// test until the chooser closed.
			Backups.click(frame.recoverButton, false);
			// The chooser's dialog is recognised by its Cancel button text.
			JDialog chooserDialog = Backups.window(JDialog.class, "Cancel");
			final JFileChooser chooser = Backups.find(chooserDialog, JFileChooser.class, null);
			// approveSelection closes the chooser with the approve result, so
			// recoverSelectedBackup goes on to start the recovery.
			Backups.onEdt(new Runnable() {
				public void run() {
					chooser.setSelectedFile(out);
					chooser.approveSelection();
				}
			});
			ResultDialog result = Backups.window(ResultDialog.class, "Get full version");
			// By the time the result dialog shows, showResults has cleared the status.
			assertEquals("", frame.statusLabel.getText());

			assertArrayEquals(new String[] { "Text-Messages" }, out.list());
			String[] texts = new File(out, "Text-Messages").list();
			Arrays.sort(texts);
			assertArrayEquals(new String[] { "textmessages-backup.html", "textmessages-backup.txt" }, texts);
			String txt = FileUtils.readFileToString(new File(out, "Text-Messages/textmessages-backup.txt"), "UTF-8");
			assertTrue(txt.contains("SMS 1") && !txt.contains("SMS 2"));
			String html = FileUtils.readFileToString(new File(out, "Text-Messages/textmessages-backup.html"), "UTF-8");
			// Of the three messages in ios6Texts, exactly one may appear in the HTML.
			int shown = 0;
			for (String message : new String[] { "Hello Anna", "Hi there", "Call me" }) {
				shown += html.contains(message) ? 1 : 0;
			}
			assertEquals(1, shown);

			// The dialog's buttons open the folder and the order page, here through stubs/bin/open.
			click(result, "Open recovered data");
			// openLog reads open.log under TMPDIR and gives an empty string when the file is
			// missing.
			assertTrue(Backups.openLog().contains(out.getPath()));
			click(result, "Get full version");
			assertTrue(Backups.openLog().contains("http://www.quillsoft.example/iphone"));
			result.dispose();
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void upgradedCopyRecoversEveryKind() throws Exception {
		Backups.root();
		File backup = Backups.fullBackup("full");
		File out = temp.newFolder("out");
		MainFrame frame = Backups.openWindow(true);
		try {
			// The flags that MainFrame passes for a registered, upgraded copy.
			new BackupRecovery(backup.getPath(), out.getPath(), false, true, frame).run();
			Backups.window(ResultDialog.class, "Data Recovered Successfully").dispose();

			String txt = read(out, "Text-Messages/textmessages-backup.txt");
			assertTrue(txt.contains("SMS 3") && txt.contains("Call me"));
			String html = read(out, "Text-Messages/textmessages-backup.html");
			assertTrue(html.contains("Hello Anna") && html.contains("Hi there") && html.contains("Call me"));
			// Two ABPerson rows give three lines in the CSV.
			assertEquals(3, read(out, "Contacts/contacts-backup.csv").trim().split("\n").length);
			assertTrue(read(out, "Contacts/vCards/Anna Berg.vcf").contains("anna@example.com"));
			// Each person gets a vCard named by first and last name.
			assertTrue(read(out, "Contacts/vCards/Carl Dahl.vcf").contains("5559876"));
			assertEquals("photo", read(out, "DCIM/100APPLE/IMG_0001.JPG"));
			assertEquals("video", read(out, "DCIM/100APPLE/IMG_0002.MOV"));
			String notes = read(out, "Notes/notes-backup.txt");
			// Note bodies are written without their markup tags.
			assertTrue(notes.contains("Buy milk") && notes.contains("Pay rent") && !notes.contains("<div>"));
			// The two call rows, and below the two CalendarItem rows, each give three lines.
			assertEquals(3, read(out, "Call-History/CallHistory.csv").trim().split("\n").length);
			assertEquals(3, read(out, "Reminders/Reminders.csv").trim().split("\n").length);
			// The file name is rebuilt from the recording's path stamp as month, day, year, hour,
			// minute and second joined by dashes, with .m4r as extension.
			assertEquals("memo", read(out, "Voice-Memos/04-12-2013-15-30-12.m4r"));
			// 387000000 seconds after 2001-01-01 UTC is 2013-04-07 04:00:00 UTC.
			String date = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz").format(new Date(1365307200000L));
			assertTrue(txt.contains(date) && read(out, "Reminders/Reminders.csv").contains(date));
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void encryptedAndNonPhoneBackupsAreRefused() throws Exception {
		Backups.root();
		File locked = Backups.backup("locked", "Locked", "iPhone5,1", "6.1.3", true);
		Backups.ios6Texts(locked);
		File tablet = Backups.backup("tablet", "Tablet", "iPad3,1", "6.1.3", false);
		Backups.ios6Texts(tablet);
		File out = new File(temp.getRoot(), "out");
		MainFrame frame = Backups.openWindow(false);
		try {
			// Neither refusal may create out, which was never made with newFolder.
			new BackupRecovery(locked.getPath(), out.getPath(), true, false, frame).run();
			// The message dialog that finish shows.
			Backups.window(JDialog.class, "Encrypted backups can't be recovered").dispose();
			assertFalse(out.exists());

			new BackupRecovery(tablet.getPath(), out.getPath(), true, false, frame).run();
			// The message showUnsupported gives for the tablet's product type.
			Backups.window(JDialog.class, "Backups of iPad devices are not supported").dispose();
			assertFalse(out.exists());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void failedRecoveryIsReported() throws Exception {
		Backups.root();
		File broken = Backups.backup("broken", "Broken", "iPhone5,1", "6.1.3", false);
		// Overwrites the message database file that ios6Texts writes with plain text, so reading
		// it fails.
		FileUtils.writeStringToFile(new File(broken, "3d0d7e5fb2ce288813306e4d4636395e047a3d28"), "not a database", "UTF-8");
		MainFrame frame = Backups.openWindow(false);
		try {
			new BackupRecovery(broken.getPath(), temp.newFolder("out").getPath(), true, false, frame).run();
			// The shared prefix matches the dialog for either outcome; the next check requires the
			// failure text.
			ResultDialog result = Backups.window(ResultDialog.class, "Data Recover");
			assertTrue(Backups.text(result).startsWith("Data Recovery Failed"));
			result.dispose();
		} finally {
			frame.dispose();
		}
	}

	private static String read(File dir, String path) throws Exception {
		return FileUtils.readFileToString(new File(dir, path), "UTF-8");
	}

	private static void click(JDialog dialog, String text) throws Exception {
		// Waits for the click, since these buttons open no modal dialog.
		Backups.click(Backups.find(dialog, AbstractButton.class, text), true);
	}
}
