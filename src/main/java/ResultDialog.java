/*
 * Shows a modal dialog that reports a finished recovery and lets the user close it, open the
 * recovered folder or go to a web page. The constructor picks the message from recoverySucceeded,
 * registered and upgraded, logs the outcome, then places the buttons at fixed positions. The set
 * of buttons depends only on registered and upgraded. actionPerformed tells the buttons apart by
 * event source.
 */
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public final class ResultDialog extends JDialog implements ActionListener {
	private MessageLabel messageLabel;
	private RecoveryButton fullVersionButton, openButton, closeButton,
			upgradeButton;
	/**
	 * Folder handed to the system file browser when the open button is pressed.
	 */
	private String recoveredPath = null;
	private boolean registered = false, upgraded = false,
			recoverySucceeded = true;

	protected ResultDialog(MainFrame window, String path,
			boolean registered, boolean upgraded, boolean recoverySucceeded) {

		// Modal, so the owner window takes no input until this dialog is hidden.
		super(window, "Quillsoft - iPhone Backup Recovery", true);

		this.recoverySucceeded = recoverySucceeded;
		this.recoveredPath = path;
		this.registered = registered;
		this.upgraded = upgraded;

		// With a null layout, every component needs explicit setBounds or it has no size and is
		// not shown.
		setLayout(null);
		setBounds(20, 50, 440, 130);
		setResizable(false);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers using the initial 440 by 130 size: on a 1920 by 1080 screen the top left is
		// (740, 475). The branches below recenter after any resize.
		setLocation(screenSize.width / 2 - this.getSize().width / 2,
				screenSize.height / 2 - this.getSize().height / 2);

		// Recovery - Succeeded/Failed
		if (recoverySucceeded) {
			if (registered) {
				if (!this.upgraded) {
					messageLabel = new MessageLabel(
							"<html>Text-Messages Recovered Successfully.<br/>Upgrade to Total Saver to recover other details (contacts, images, videos, voice memos, notes, reminders and call history)</html> ",
							null, MainFrame.defaultFont, null, null, false);
				} else {
					messageLabel = new MessageLabel(
							"Data Recovered Successfully", null,
							MainFrame.defaultFont, null, null, false);
				}
			} else {
				messageLabel = new MessageLabel(
						"<html>Data Recovered Successfully.<br/>Unregistered version will recover only 1 text message</html>",
						null, MainFrame.defaultFont, null, null, false);
			}
			Logger.writeLog("Data Recovery completed successfully");
		} else {
			// A failure shows the same message whatever registered and upgraded are, but the
			// buttons below still follow those flags, so the open button appears even after a
			// failure.
			messageLabel = new MessageLabel("Data Recovery Failed", null,
					MainFrame.defaultFont, null, null, false);
			Logger.writeLog("Data Recovery could not be completed successfully");
		}

		// Basic Configuration
		closeButton = new RecoveryButton("Close", null, "Close this window",
				1000L);
		// 1000L is the multi-click threshold in milliseconds, so a press within a second of the
		// previous one fires no action.
		closeButton.setBounds(10, 60, 80, 25);
		closeButton.addActionListener(this);

		openButton = new RecoveryButton("Open recovered data", null,
				"Open recovered data", 1000L);
		openButton.setBounds(260, 60, 170, 25);
		openButton.addActionListener(this);

		fullVersionButton = new RecoveryButton("Get full version", null,
				"Get full version", 1000L);
		// fullVersionButton and upgradeButton share the same bounds, and at most one is added:
		// upgrade for registered, non-upgraded copies, full version for unregistered ones.
		fullVersionButton.setBounds(90, 60, 170, 25);
		fullVersionButton.addActionListener(this);
		upgradeButton = new RecoveryButton("Upgrade to Total Saver", null,
				"Upgrade to Total Saver", 1000L);
		upgradeButton.setBounds(90, 60, 170, 25);
		upgradeButton.addActionListener(this);

		if (registered) {

			// Add components - enabled for registered case.
			add(messageLabel);
			add(closeButton);
			if (this.upgraded) {
				// Narrowed to 270 wide because no upgrade button is shown; the open button moves
				// to x 90 so that close (10 to 90) and open (90 to 260) both fit.
				setBounds(20, 50, 270, 130);
				messageLabel.setBounds(50, 20, 400, 25);
				openButton.setBounds(90, 60, 170, 25);
			} else {
				messageLabel.setBounds(10, 5, 400, 45);
				add(upgradeButton);
			}
			add(openButton);
			// Recenters with the possibly narrowed size.
			setLocation(screenSize.width / 2 - this.getSize().width / 2,
					screenSize.height / 2 - this.getSize().height / 2);
		} else {
			// Add components - enabled for unregistered case.
			add(messageLabel);
			messageLabel.setBounds(10, 5, 400, 45);
			add(closeButton);
			add(openButton);
			add(fullVersionButton);
			setLocation(screenSize.width / 2 - this.getSize().width / 2,
					screenSize.height / 2 - this.getSize().height / 2);

		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		// Buttons are matched by identity; any other source does nothing.
		if (e.getSource() == closeButton) {
			setVisible(false);
			this.dispose();
		} else if (e.getSource() == openButton) {
			try {
				if (DeviceBackup.isWindows()) {
					// On Windows "explorer" gets the path as one argument. Elsewhere "open" does,
					// and the handler waits for it to exit.
					Runtime.getRuntime().exec(new String[] { "explorer", recoveredPath });
				} else {
					// Non-Windows systems
					new ProcessBuilder("open", recoveredPath).start().waitFor();

				}
			} catch (Exception e1) {
				// Launch failures are only logged, and the dialog stays open.
				Logger.writeLog("Could not open the recovered data: " + e1.getMessage());
			}
		} else if (e.getSource() == fullVersionButton) {
			BrowserLauncher.openUrl("http://www.quillsoft.example/iphone");
		} else if (e.getSource() == upgradeButton) {
			BrowserLauncher.openUrl("http://www.quillsoft.example/products/upgrade");
		}
	}
}
