/*
 * Draws a hint string over the field only while its document is empty and a non-empty hint is set.
 * The hint uses the field's disabled-text color and font. setPlaceholder stores the hint and asks
 * for a repaint, so a change shows at once.
 */
package nl.dorvolio.syrira.pvm.gui.swing.labeledinput;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * A {@link JTextField} that shows a greyed hint (the placeholder) while it is empty.
 */
public class PlaceholderTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    private String placeholder;

    public PlaceholderTextField() {
        super();
    }

    public void setPlaceholder(final String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        // Any text at all, even a single space, makes the document length above 0 and hides the
        // hint.
        if (placeholder == null || placeholder.isEmpty() || getDocument().getLength() > 0) {
            return;
        }

        // A copy of the graphics is drawn on, so the hint's color, font and antialiasing do not
        // carry over into later painting; it is disposed in finally.
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(getDisabledTextColor());
            g2.setFont(getFont());
            final Insets insets = getInsets();
            // Centers the text vertically in the area inside the insets, with integer division:
            // height 30, insets 5 and 5, ascent 12, descent 4 give 5 + (30 - 10 + 12 - 4) / 2 =
            // 19.
            final int baseline = insets.top + (getHeight() - insets.top - insets.bottom + g2.getFontMetrics().getAscent()
                    - g2.getFontMetrics().getDescent()) / 2;
            g2.drawString(placeholder, insets.left, baseline);
        } finally {
            g2.dispose();
        }
    }
}
