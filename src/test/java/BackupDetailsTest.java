/*
 * Checks that picking each backup in an unregistered window fills the detail labels and counts.
 * The three backups use the ios6Texts schema, an older message and group_member schema, and
 * encryption. Labels are read through MainFrame's static fields after each pick has waited for the
 * window to go idle.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;

import javax.swing.JLabel;

import org.junit.Test;

/** Choosing a backup shows its details and what it holds. */
public class BackupDetailsTest {

	@Test
	public void showsDetailsAndCountsOfTheChosenBackup() throws Exception {
		Backups.root();
		// pick matches on the device name, so the folder names' sort order does not affect which
		// backup is checked.
		File ios6 = Backups.backup("a-ios6", "Six", "iPhone5,1", "6.1.3", false);
		Backups.ios6Texts(ios6);
		File ios5 = Backups.backup("b-ios5", "Five", "iPod4,1", "5.1.1", false);
		// Four rows in the older schema, one of them with a NULL address.
		Backups.sql(ios5, "3d0d7e5fb2ce288813306e4d4636395e047a3d28",
				"CREATE TABLE message (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, text TEXT, flags INTEGER, group_id INTEGER)",
				"CREATE TABLE group_member (group_id INTEGER, address TEXT)",
				"INSERT INTO message VALUES (1, '5551234', 1365000000, 'Old text', 2, 1),"
						+ " (2, '5551234', 1365000100, 'Reply', 3, 1), (3, NULL, 1365000200, 'Draft', 3, 1),"
						+ " (4, '5559876', 1365000300, 'Another', 2, 2)",
				"INSERT INTO group_member VALUES (1, '5551234'), (2, '5559876')");
		Backups.ios6Texts(Backups.backup("c-locked", "Locked", "iPhone5,1", "6.1.3", true));

		final MainFrame frame = Backups.openWindow(false);
		try {
			Backups.pick(frame, "Six");
			assertEquals("Six", MainFrame.deviceNameLabel.getText());
			assertEquals("6.1.3", MainFrame.productVersionLabel.getText());
			// Backups.backup writes this same IMEI into every Info.plist.
			assertEquals("01 234567 890123 4", MainFrame.imeiLabel.getText());
			assertEquals("Unencrypted", MainFrame.encryptionLabel.getText());
			assertEquals("3", MainFrame.textsValue.getText());
			// No contacts database was written for this backup.
			assertEquals("--", MainFrame.contactsValue.getText());

			Backups.pick(frame, "Five");
			assertEquals("Five", MainFrame.deviceNameLabel.getText());
			assertEquals("5.1.1", MainFrame.productVersionLabel.getText());
			// The message without an address is left out.
			assertEquals("3", MainFrame.textsValue.getText());
			// Every backup gets Backups.BACKUP_DATE, so this label must not be empty.
			assertEquals(false, MainFrame.lastBackupLabel.getText().isEmpty());

			Backups.pick(frame, "Locked");
			assertEquals("Encrypted", MainFrame.encryptionLabel.getText());
			// The encrypted backup gets a red label and no counts at all.
			assertEquals(Color.RED, MainFrame.encryptionLabel.getForeground());
			for (JLabel count : new JLabel[] { MainFrame.contactsValue, MainFrame.textsValue,
					MainFrame.photosValue, MainFrame.videosValue, MainFrame.notesValue,
					MainFrame.callsValue, MainFrame.remindersValue, MainFrame.voiceMemosValue }) {
				assertEquals("--", count.getText());
			}
		} finally {
			frame.dispose();
		}
	}
}
