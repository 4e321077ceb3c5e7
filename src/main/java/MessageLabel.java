import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Label with optional icon, colour and tooltip; a link label gets the hand cursor.
 */
public final class MessageLabel extends JLabel {

	protected MessageLabel(String text, String iconPath, Font font,
			Color color, String tooltip, boolean link) {
		setText(text);
		setFont(font);
		if (!TextUtil.isBlank(iconPath)) {
			setIcon(new ImageIcon(ImageLoader.loadImage(iconPath)));
		}
		if (color != null) {
			setForeground(color);
		}
		if (!TextUtil.isBlank(tooltip)) {
			setToolTipText(tooltip);
		}
		if (link) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}
}
