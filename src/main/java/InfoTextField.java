import javax.swing.JTextField;

public final class InfoTextField extends JTextField {

	/**
	 * Constructor returns an empty JTextField using the default font.
	 * 
	 */
	protected InfoTextField(String text) {
		if (TextUtil.isBlank(null)) {
			setText(null);
		} else {
			setText("");
		}
		// Reads MainFrame.defaultFont, which must be set before any field is built.
		setFont(MainFrame.defaultFont);

	}
}
