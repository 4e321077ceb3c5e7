import java.awt.Cursor;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button with a hand cursor and a per-button multi-click threshold in milliseconds.
 */
public final class RecoveryButton extends JButton {

	/**
	 * A constructor returns a basic <code>JButton</code> with specified
	 * text,font, tooltip and threshold.
	 * 
	 */
	protected RecoveryButton(String text, Font font, String tooltip,
			Long clickMultiThreshold) {
		setText(text);
		setFont(font);

		// A blank tooltip falls back to the button text.
		if (!TextUtil.isBlank(tooltip)) {
			setToolTipText(tooltip);
		} else {
			setToolTipText(text);
		}

		// Set Hand Cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// Click Multi Threshold
		setMultiClickThreshhold(clickMultiThreshold);

		// The threshold Long is unboxed by setMultiClickThreshhold above, so a null threshold
		// throws NullPointerException in both constructors.
		setEnabled(true);
	}

	/**
	 * A constructor that returns an icon <code>JButton</code> with specified
	 * parameters.
	 * 
	 */
	protected RecoveryButton(String text, final String iconPath,
			String rolloverIconPath, String pressedIconPath, Font font,
			String tooltipText, Long clickMultiThreshold) {
		if (!TextUtil.isBlank(text)) {
			setText(text);
		}

		setFont(font);
		setIcon(new ImageIcon(ImageLoader.loadImage(iconPath)));
		setRolloverIcon(new ImageIcon(ImageLoader.loadImage(rolloverIconPath)));
		setPressedIcon(new ImageIcon(ImageLoader.loadImage(pressedIconPath)));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(tooltipText);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setMultiClickThreshhold(clickMultiThreshold);

		setEnabled(true);
		setFocusPainted(false);
		// Border, content area and opacity are all switched off, so only the icons and the text are
		// drawn.
		setBorder(null);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setOpaque(false);
	}
}
