/*
 * Creates backup folders through Backups, opens the main window and checks its backup list, status
 * text and the static MainFrame.backupCount. Both tests also create a bare folder with no backup
 * data, which must not be listed or counted.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.DateFormat;

import org.junit.Test;

/** The start job: the window lists the backups it finds. */
public class MainFrameTest {

	@Test
	public void listsEachBackupWithItsNameAndDate() throws Exception {
		Backups.root();
		Backups.backup("aaa111", "Anna's iPhone", "iPhone5,1", "6.1.3", false);
		Backups.backup("bbb222", "Work Phone", "iPhone4,1", "5.1.1", false);
		new File(DeviceBackup.getBackupRoot(), "ccc333").mkdirs();
		MainFrame frame = Backups.openWindow(false);
		try {
			// Each item is expected as the device name followed by the backup date in the default
			// locale's short date and time form, so the check holds in any locale.
			String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
					.format(Backups.BACKUP_DATE);
			// Items go into a set so that the order of the list does not matter.
			java.util.Set<Object> items = new java.util.HashSet<Object>();
			for (int i = 0; i < frame.backupList.getItemCount(); i++) {
				items.add(frame.backupList.getItemAt(i));
			}
			assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("Anna's iPhone ("
					+ date + ")", "Work Phone (" + date + ")")), items);
			assertEquals(2, MainFrame.backupCount);
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void saysSoWhenNoBackupIsFound() throws Exception {
		Backups.root();
		new File(DeviceBackup.getBackupRoot(), "ccc333").mkdirs();
		MainFrame frame = Backups.openWindow(false);
		try {
			assertEquals(0, frame.backupList.getItemCount());
			assertEquals(0, MainFrame.backupCount);
			assertEquals("No iPhone backup was found.", frame.statusLabel.getText());
		} finally {
			frame.dispose();
		}
	}
}
