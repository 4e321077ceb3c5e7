/*
 * Checks the computer id and the refusal of bad registration input, both through direct
 * LicenseManager calls and through the main window's register dialog. Results are judged by files
 * in FOLDER under the user's home. The id is read from sid.txt, and license.txt and upgrade.txt
 * must stay absent after any refused attempt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Registration, upgrade and this computer's id. */
public class RegistrationTest {
	private static final File FOLDER = new File(System.getProperty("user.home"),
			"Library/Application Support/Quillsoft/TextSaver");

	@Test
	public void computerIdIsStableAndKeptInTheSidFile() throws Exception {
		Backups.root();
		// The id must be 27 characters long, equal on a second call, and match the content of
		// sid.txt.
		String id = DeviceBackup.computeDeviceId();
		assertEquals(27, id.length());
		assertTrue(id.endsWith("TE70OSX"));
		assertEquals(id, DeviceBackup.computeDeviceId());
		assertEquals(id, FileUtils.readFileToString(new File(FOLDER, "sid.txt"), "UTF-8"));
	}

	@Test
	public void wrongKeyOrCodeIsRefused() throws Exception {
		Backups.root();
		// A made-up key, and a one-character one, with a wrong activation code.
		for (String key : new String[] { "ABCD-EFGH-IJKL", "A" }) {
			assertFalse(LicenseManager.generateLicense(key, "V1JPTkc="));
			assertFalse(LicenseManager.generateUpgradeLicense(key, "V1JPTkc="));
		}
		assertFalse(new File(FOLDER, "license.txt").exists());
		assertFalse(new File(FOLDER, "upgrade.txt").exists());
		assertFalse(LicenseManager.isLicenseValid());
	}

	@Test
	public void registerDialogAsksForBlankFieldsAndRefusesAWrongPair() throws Exception {
		Backups.root();
		final MainFrame frame = Backups.openWindow(false);
		try {
			Backups.click(frame.registerButton, false);
			// The two InfoTextField fields are collected in content-pane order, and the test
			// treats the first as the key and the second as the activation code.
			JDialog dialog = Backups.window(JDialog.class, "Activation Code:");
			final JTextField id = Backups.find(dialog, JTextField.class, null);
			assertEquals(DeviceBackup.computeDeviceId(), id.getText());
			java.util.List<InfoTextField> fields = new java.util.ArrayList<InfoTextField>();
			for (java.awt.Component c : dialog.getContentPane().getComponents()) {
				if (c instanceof InfoTextField) {
					fields.add((InfoTextField) c);
				}
			}
			final AbstractButton ok = Backups.find(dialog, AbstractButton.class, "Register");

			// Each click is checked for the message of the first failing check: an empty key, then
			// an empty code, then a pair that does not match.
			Backups.click(ok, true);
			assertTrue(Backups.text(dialog).contains("Please enter the key."));
			set(fields.get(0), "ABCD-EFGH-IJKL");
			Backups.click(ok, true);
			assertTrue(Backups.text(dialog).contains("Please enter the activation code."));
			set(fields.get(1), "V1JPTkc=");
			Backups.click(ok, true);
			assertTrue(Backups.text(dialog).contains("The key or activation code is not valid."));
			// A refused pair leaves the dialog open, writes no license file and keeps the label
			// unregistered.
			assertTrue(dialog.isShowing());
			assertFalse(new File(FOLDER, "license.txt").exists());
			assertTrue(frame.licenseLabel.getText().startsWith("Unregistered"));
			dialog.dispose();
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Text is set on the event thread, where Swing components are meant to be changed.
	 */
	private static void set(final JTextField field, final String text) throws Exception {
		Backups.onEdt(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}
}
