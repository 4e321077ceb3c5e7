import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * A specialized JFileChooser that sets the application icon in the dialog.
 * 
 */
final class IconFileChooser extends JFileChooser {
	private MainFrame mainFrame;

	/**
	 * Constructor used to pass the reference of MainFrame.
	 * 
	 */
	IconFileChooser(MainFrame frameWindow) {
		this.mainFrame = frameWindow;
	}

	@Override
	protected final JDialog createDialog(Component parent) {
		// Every dialog this chooser opens carries the main window's icon images, read from
		// mainFrame at that moment.
		JDialog dialog = super.createDialog(parent);
		dialog.setIconImages(mainFrame.iconImages);
		return dialog;
	}
}
