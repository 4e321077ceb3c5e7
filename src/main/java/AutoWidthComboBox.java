/*
 * Reports a width wide enough for the widest item's text once measureItems has run, but only
 * outside the box's own layout pass, so its child components are still laid out in the real
 * bounds. measureItems stores the widest toString pixel width plus a 5-pixel margin. doLayout
 * raises the flag that getSize checks; for example, items 40 and 72 pixels wide give 77, and a
 * 60-pixel box then reports 77.
 */
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComboBox;

/**
 * A JComboBox that, once its items are measured, reports a width large
 * enough to accommodate the longest item
 */
public final class AutoWidthComboBox extends JComboBox {
    private boolean inLayoutPass = false;
    private int maxItemSize = 0;
    private boolean measureItems = false;

    protected AutoWidthComboBox(Object[] items) {
        super(items);
    }

    public final void measureItems(boolean width) {
        measureItems = true;
        
        int listCount = getItemCount();
        FontMetrics fm = getFontMetrics(getFont());
        int maxWidth=0;
        
        for(int i = 0; i < listCount; i++) {
            Object itemObj = getItemAt(i);
            if (itemObj != null) {
                maxWidth = Math.max(maxWidth, fm.stringWidth(itemObj.toString()));
            }
        }

        maxItemSize = maxWidth+5;
    }

    @Override
    public final Dimension getSize () {
        Dimension dim = super.getSize();

        if ( !inLayoutPass && measureItems) {
            dim.width = Math.max(maxItemSize, dim.width);
        }
        return dim;
    }

    @Override
    public final void doLayout() {
        try {
            inLayoutPass = true;
            super.doLayout();
        } finally {
            inLayoutPass = false;
        }
    }
}
