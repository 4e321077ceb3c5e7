import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The MainFrame argument is not kept. Release opens a fixed page.
 */
final class UpgradeLinkListener extends MouseAdapter {

    UpgradeLinkListener(MainFrame mainFrame) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
	// Open the upgrade page in the browser.
	BrowserLauncher
		.openUrl("http://www.quillsoft.example/products/upgrade");
    }
}
