/*
 * Builds the fixed-layout main window and starts the program. main reads the license state first,
 * then the constructor lists the backup folders, fills the list with one description per readable
 * backup and shows the first one. Picking a backup disables the list and the Recover button and
 * hands the path to a BackupRecoveryTask thread. Recover asks for a folder and hands both paths to
 * a BackupRecovery thread. The detail and count labels are static, so every MainFrame shares them
 * and each new frame replaces them.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: lists the backups, shows the chosen one's details and counts, and starts the
 * recovery. Also the program's start.
 */
public final class MainFrame extends JFrame implements ActionListener {
	/**
	 * Shared by every label, field and button the window creates.
	 */
	protected static Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * Reset to zero at the start of each constructor; the constructor's closing check reads zero
	 * as no backup found.
	 */
	protected static int backupCount = 0;
	/**
	 * Static, so each new MainFrame overwrites them, and other code, the tests included, reads the
	 * newest window's labels through the class.
	 */
	protected static JLabel deviceNameLabel, lastBackupLabel, productVersionLabel,
			imeiLabel, encryptionLabel;
	protected static JLabel contactsValue, textsValue, photosValue, videosValue,
			notesValue, callsValue, remindersValue, voiceMemosValue;
	protected String helpUrl = "http://www.quillsoft.example/help";
	protected List<Image> iconImages = new ArrayList<Image>();

	/**
	 * Held here and refreshed after a successful registration; they set the recovery flags and
	 * which license buttons show.
	 */
	private boolean registered = false, upgraded = false;
	/**
	 * Folder names in the same order as backupList's items, so a list index is also an index into
	 * this list.
	 */
	private ArrayList<String> backupFolders = new ArrayList<String>();
	protected AutoWidthComboBox backupList;
	protected RecoveryButton recoverButton, registerButton, upgradeButton;
	protected MessageLabel statusLabel, licenseLabel, deviceImage, helpLink;

	protected MainFrame(boolean registered, boolean upgraded) {
		super("Quillsoft TextSaver - iPhone Backup Recovery");
		this.registered = registered;
		this.upgraded = upgraded;

		iconImages.add(ImageLoader.loadImage("icon.png"));
		setIconImages(iconImages);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With no layout manager, every component needs its own setBounds, and the window keeps
		// its fixed 640 by 440 size.
		setLayout(null);
		setSize(640, 440);
		setResizable(false);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window: on a 1920 by 1080 screen the corner lands at 960 − 320 = 640 and 540
		// − 220 = 320.
		setLocation(screenSize.width / 2 - getSize().width / 2,
				screenSize.height / 2 - getSize().height / 2);

		// Backup list: one description a backup, in the order of backupFolders.
		ArrayList<String> descriptions = new ArrayList<String>();
		backupCount = 0;
		// A folder whose description comes back as "false" is skipped in both lists, which keeps
		// item and folder indices aligned.
		for (String folder : DeviceBackup.listBackupFolders()) {
			String description = DeviceBackup.describeBackup(folder, true);
			if (!description.equals("false")) {
				descriptions.add(description);
				backupFolders.add(folder);
			}
		}
		addLabel("Backup:", 10, 15, 90);
		backupList = new AutoWidthComboBox(descriptions.toArray());
		backupList.setFont(defaultFont);
		backupList.measureItems(true);
		backupList.setBounds(100, 15, 420, 25);
		// Selecting an item fires actionPerformed, which rescans the chosen backup.
		backupList.addActionListener(this);
		add(backupList);

		deviceImage = new MessageLabel(null, "iphone.png", defaultFont, null, null, false);
		deviceImage.setBounds(10, 55, 130, 170);
		add(deviceImage);

		// Details of the chosen backup, each beside its caption.
		deviceNameLabel = addValue("Device Name:", 150, 55);
		lastBackupLabel = addValue("Last Backup:", 150, 80);
		productVersionLabel = addValue("iOS Version:", 150, 105);
		imeiLabel = addValue("IMEI:", 150, 130);
		encryptionLabel = addValue("Encryption:", 150, 155);

		// What the backup holds.
		contactsValue = addValue("Contacts:", 150, 200);
		textsValue = addValue("Text Messages:", 150, 225);
		photosValue = addValue("Photos:", 150, 250);
		videosValue = addValue("Videos:", 150, 275);
		notesValue = addValue("Notes:", 330, 200);
		callsValue = addValue("Call History:", 330, 225);
		remindersValue = addValue("Reminders:", 330, 250);
		voiceMemosValue = addValue("Voice Memos:", 330, 275);

		recoverButton = new RecoveryButton("Recover", "recover.png",
				"recover_rollover.png", "recover_pressed.png", defaultFont,
				"Recover the chosen backup into a folder", 1000L);
		recoverButton.setBounds(530, 60, 90, 110);
		recoverButton.addActionListener(this);
		add(recoverButton);

		statusLabel = new MessageLabel("", null, defaultFont, null, null, false);
		statusLabel.setBounds(10, 310, 610, 25);
		add(statusLabel);

		licenseLabel = new MessageLabel("", null, defaultFont, null, null, false);
		licenseLabel.setBounds(10, 340, 400, 25);
		add(licenseLabel);
		registerButton = new RecoveryButton("Register", defaultFont,
				"Enter your license key", 1000L);
		registerButton.setBounds(420, 340, 95, 25);
		registerButton.addActionListener(this);
		add(registerButton);
		upgradeButton = new RecoveryButton("Upgrade", defaultFont,
				"Enter your upgrade key", 1000L);
		upgradeButton.setBounds(525, 340, 95, 25);
		upgradeButton.addActionListener(this);
		add(upgradeButton);
		// Runs only after both license buttons exist, because it sets their visibility.
		showLicenseState();

		helpLink = addLink("Help", 10, 60, new HelpLinkListener(this));
		addLink("Upgrade to Total Saver", 90, 170, new UpgradeLinkListener(this));
		addLink("Recover encrypted backups", 280, 200,
				new EncryptedRecoveryListener(this));

		// Only a zero count gives the "none found" status; otherwise details are shown only when
		// at least one folder passed the description check.
		if (backupCount == 0) {
			setStatus("No iPhone backup was found.");
		} else if (!backupFolders.isEmpty()) {
			// The first backup is picked at start.
			showSelectedBackup();
		}
	}

	/**
	 * Storage and path setup run before the license checks; the license state is read once, off
	 * the event thread, before the window is built on it.
	 */
	public static void main(String[] args) {
		LicenseManager.initStorageDir();
		DeviceBackup.configureSidPath();
		final boolean registered = LicenseManager.isLicenseValid();
		final boolean upgraded = LicenseManager.isUpgradeValid();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new MainFrame(registered, upgraded).setVisible(true);
			}
		});
	}

	private void addLabel(String caption, int x, int y, int width) {
		MessageLabel label = new MessageLabel(caption, null, defaultFont, null, null, false);
		label.setBounds(x, y, width, 25);
		add(label);
	}

	/**
	 * Places a 105-pixel caption at x and an empty 250-wide value label right after it, for
	 * example a caption at 150 and its value at 255, and returns the value label for later setText
	 * calls.
	 */
	private JLabel addValue(String caption, int x, int y) {
		addLabel(caption, x, y, 105);
		MessageLabel value = new MessageLabel("", null, defaultFont, null, null, false);
		value.setBounds(x + 105, y, 250, 25);
		add(value);
		return value;
	}

	/**
	 * Links are underlined through Swing's HTML rendering, use their plain text as tooltip, show
	 * the hand cursor and all sit on the bottom row at y 375; clicks go to the given mouse
	 * listener.
	 */
	private MessageLabel addLink(String text, int x, int width, MouseListener listener) {
		MessageLabel link = new MessageLabel("<html><u>" + text + "</u></html>", null,
				defaultFont, Color.BLUE, text, true);
		link.setBounds(x, 375, width, 25);
		link.addMouseListener(listener);
		add(link);
		return link;
	}

	/**
	 * Register shows only while unregistered and Upgrade only while registered but not upgraded,
	 * so at most one of the two is visible.
	 */
	private void showLicenseState() {
		if (!registered) {
			licenseLabel.setText("Unregistered version: recovers 1 text message");
		} else if (!upgraded) {
			licenseLabel.setText("Registered: " + LicenseManager.getLicenseKey());
		} else {
			licenseLabel.setText("Registered, Total Saver: " + LicenseManager.getLicenseKey());
		}
		registerButton.setVisible(!registered);
		upgradeButton.setVisible(registered && !upgraded);
	}

	/**
	 * The full path of the backup chosen in the list, or null when the list is empty.
	 */
	private String selectedBackupPath() {
		int index = backupList.getSelectedIndex();
		// Index −1 means nothing is selected; otherwise the folder name is appended directly to
		// the backup root.
		return index < 0 ? null : DeviceBackup.getBackupRoot() + backupFolders.get(index);
	}

	private void showSelectedBackup() {
		String backupPath = selectedBackupPath();
		if (backupPath == null) {
			return;
		}
		// The list and the Recover button stay disabled until setBusy(false) is called; finish is
		// one place that calls it.
		setBusy(true);
		DeviceBackup.showBackupDetails(backupPath);
		// The scan runs on its own thread, so the event thread keeps painting while the backup is
		// read.
		new Thread(new BackupRecoveryTask(backupPath, this)).start();
	}

	private void recoverSelectedBackup() {
		String backupPath = selectedBackupPath();
		if (backupPath == null) {
			return;
		}
		// The folder is asked for before the Info.plist check, so an incomplete backup is reported
		// only after a folder was chosen; cancelling leaves the status unchanged.
		IconFileChooser chooser = new IconFileChooser(this);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Choose the folder for the recovered data");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		if (!DeviceBackup.hasInfoPlist(backupPath)) {
			setStatus("The backup is incomplete and can't be recovered.");
		} else {
			// The third flag is true for an unregistered copy and the fourth only for a
			// registered, upgraded one; the tests tie these to the one-message limit and to
			// recovering every kind of data.
			new Thread(new BackupRecovery(backupPath, chooser.getSelectedFile().getPath(),
					!registered, registered && upgraded, this)).start();
		}
	}

	/**
	 * The dialog that takes the license key (or the upgrade key) and its activation code for this
	 * computer's id.
	 */
	private void showRegistration(final boolean upgrade) {
		// Modal, so the setVisible call at the end blocks until the dialog is disposed or closed.
		final JDialog dialog = new JDialog(this, upgrade ? "Upgrade to Total Saver"
				: "Register TextSaver", true);
		dialog.setLayout(null);
		dialog.setSize(440, 200);
		dialog.setResizable(false);
		dialog.setIconImages(iconImages);
		dialog.setLocationRelativeTo(this);

		MessageLabel idLabel = new MessageLabel("Computer ID:", null, defaultFont, null, null, false);
		idLabel.setBounds(10, 10, 120, 25);
		dialog.add(idLabel);
		// Not editable, but it can still be selected and copied.
		JTextField idField = new JTextField(DeviceBackup.computeDeviceId());
		idField.setFont(defaultFont);
		idField.setEditable(false);
		idField.setBounds(130, 10, 290, 25);
		dialog.add(idField);

		MessageLabel keyLabel = new MessageLabel(upgrade ? "Upgrade Key:" : "License Key:",
				null, defaultFont, null, null, false);
		keyLabel.setBounds(10, 45, 120, 25);
		dialog.add(keyLabel);
		// Both fields are final so the OK listener below can read them.
		final InfoTextField keyField = new InfoTextField("");
		keyField.setBounds(130, 45, 290, 25);
		dialog.add(keyField);

		MessageLabel codeLabel = new MessageLabel("Activation Code:", null, defaultFont, null, null, false);
		codeLabel.setBounds(10, 80, 120, 25);
		dialog.add(codeLabel);
		final InfoTextField codeField = new InfoTextField("");
		codeField.setBounds(130, 80, 290, 25);
		dialog.add(codeField);

		final MessageLabel messageLabel = new MessageLabel("", null, defaultFont, Color.RED, null, false);
		messageLabel.setBounds(10, 115, 410, 25);
		dialog.add(messageLabel);

		RecoveryButton okButton = new RecoveryButton(upgrade ? "Upgrade" : "Register",
				defaultFont, null, 1000L);
		okButton.setBounds(320, 140, 100, 25);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Both inputs are trimmed before the checks. isBlank also rejects the text null in
				// any letter case. The key is checked first, so focus goes to the first empty
				// field.
				String key = keyField.getText().trim();
				String code = codeField.getText().trim();
				if (TextUtil.isBlank(key)) {
					messageLabel.setText("Please enter the key.");
					keyField.requestFocus();
					return;
				}
				if (TextUtil.isBlank(code)) {
					messageLabel.setText("Please enter the activation code.");
					codeField.requestFocus();
					return;
				}
				// Only the generate call for this dialog's kind runs.
				boolean valid = upgrade ? LicenseManager.generateUpgradeLicense(key, code)
						: LicenseManager.generateLicense(key, code);
				if (valid) {
					// Both states are re-read from LicenseManager instead of being taken from
					// valid, then the label and buttons are redrawn before the dialog closes; on
					// failure the dialog stays open for another try.
					registered = LicenseManager.isLicenseValid();
					upgraded = LicenseManager.isUpgradeValid();
					showLicenseState();
					dialog.dispose();
				} else {
					messageLabel.setText("The key or activation code is not valid.");
				}
			}
		});
		dialog.add(okButton);
		dialog.setVisible(true);
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Dispatch goes by event source; any other source is ignored.
		if (e.getSource() == backupList) {
			showSelectedBackup();
		} else if (e.getSource() == recoverButton) {
			recoverSelectedBackup();
		} else if (e.getSource() == registerButton) {
			showRegistration(false);
		} else if (e.getSource() == upgradeButton) {
			showRegistration(true);
		}
	}

	/**
	 * Only the list and the Recover button are disabled; the license buttons and links stay live
	 * while busy.
	 */
	protected void setBusy(boolean busy) {
		setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		backupList.setEnabled(!busy);
		recoverButton.setEnabled(!busy);
	}

	protected void setStatus(String status) {
		statusLabel.setText(status);
	}

	/**
	 * Loads the picture named after the device type with .png appended.
	 */
	protected void setDeviceType(String deviceType) {
		deviceImage.setIcon(new ImageIcon(ImageLoader.loadImage(deviceType + ".png")));
	}

	/**
	 * Called instead of a recovery when the backup is encrypted.
	 */
	protected void finish() {
		setBusy(false);
		setStatus("");
		showMessage("This backup is encrypted. Encrypted backups can't be recovered.");
	}

	/**
	 * setStatus runs on the caller's thread while the dialog is queued with invokeLater;
	 * ResultDialog gets the inverse of limitRows.
	 */
	protected void showResults(final String outputDir, final boolean limitRows,
			final boolean recoverExtras, final boolean success) {
		setStatus("");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new ResultDialog(MainFrame.this, outputDir, !limitRows, recoverExtras,
						success).setVisible(true);
			}
		});
	}

	protected void showUnsupported(String deviceType) {
		showMessage("Backups of " + deviceType + " devices are not supported.");
	}

	/**
	 * Queued on the event thread and titled with the frame's title; finish and showUnsupported
	 * both show their messages through here.
	 */
	private void showMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(MainFrame.this, message, getTitle(),
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
}
