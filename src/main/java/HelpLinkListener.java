import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HelpLinkListener extends MouseAdapter {
	private MainFrame mainFrame;

	/**
	 * Constructor used to pass the reference of MainFrame.
	 * 
	 */
	HelpLinkListener(MainFrame frameWindow) {
		this.mainFrame = frameWindow;
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		// helpUrl is read at each release, so later changes to it take effect.
		BrowserLauncher.openUrl(mainFrame.helpUrl);
	}
}
