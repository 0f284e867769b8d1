/*
 * Base panel for wizard-style screens: it keeps a logo location and builds a header from it.
 * createHeaderPanel puts the logo label on the east and stacks the title and subtitle text areas
 * in the centre. Those text areas are created lazily by their getters, so subclasses reach the
 * same instances before or after the header is built.
 */
package nl.dorvolio.syrira.pvm.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenPanel extends JPanel
{

    /**
     * getClass gives the runtime class, so each subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /*
     * Layout debug switch, disabled.
     */
    private static final boolean layoutDebugMode = false;

    // Panel and GUI component sizes
    public final int panelWidth = 796;

    public final int panelHeight = 300;

    // Header text
    protected JTextArea taTitle = null;

    protected JTextArea taSubtitle = null;

    private String logoLocation;

    protected ScreenPanel(String logoLocation)
    {
        this.logoLocation = logoLocation;
    }

    protected void addDebugBorders()
    {
    }

    /**
     * Create the header panel with the logo and the title text fields.
     */
    protected JPanel createHeaderPanel()
    {
        // Determine the logo size
        int logoWidth = 0;
        // A missing logo leaves the size at 0 by 0, so the label takes no room.
        int logoHeight = 0;

        // When no image is loaded, the null icon simply leaves the label empty.
        ImageIcon logoImage = ImageLoader.getImage(this.logoLocation);
        if (logoImage != null)
        {
            logoWidth = logoImage.getIconWidth();
            logoHeight = logoImage.getIconHeight();
        }
        JLabel lblLogo = new JLabel();
        lblLogo.setIcon(logoImage);
        lblLogo.setPreferredSize(new Dimension(logoWidth, logoHeight));
        lblLogo.setText("");
        lblLogo.setBackground(Color.WHITE);

        // Create text panel with title and subtitle
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.add(getTaTitle());
        titlePanel.add(getTaSubtitle());

        // Create header panel with logo and text
        JPanel headerPanel = new JPanel();
        BorderLayout headerLayout = new BorderLayout();
        headerPanel.setLayout(headerLayout);
        // With BorderLayout the logo keeps its preferred width on the right and the titles take
        // the remaining width.
        headerPanel.add(lblLogo, BorderLayout.EAST);
        headerPanel.add(titlePanel, BorderLayout.CENTER);

        return headerPanel;
    }

    protected JTextArea getTaTitle()
    {
        // Created once on first call; later calls return the same area, so text a subclass sets is
        // what the header shows.
        if (taTitle == null)
        {
            taTitle = new JTextArea();
            taTitle.setEditable(false);
            taTitle.setVisible(true);
            taTitle.setText("Title");
            taTitle.setFont(new Font("Dialog", Font.BOLD, 12));
            // A fixed preferred size of 659 by 28 keeps the title to one line's height.
            taTitle.setPreferredSize(new Dimension(659, 28));
        }
        return taTitle;
    }

    protected JTextArea getTaSubtitle()
    {
        if (taSubtitle == null)
        {
            taSubtitle = new JTextArea();
            taSubtitle.setEditable(false);
            taSubtitle.setVisible(true);
            taSubtitle.setPreferredSize(new Dimension(659, 28));
            taSubtitle.setFont(new Font("Dialog", Font.PLAIN, 12));
            // Placeholder text stays until a subclass replaces it.
            taSubtitle.setText("Subtitle");

        }
        return taSubtitle;
    }

}
