/*
 * Loads one profile's theme once, in the constructor, and paints its background image and logotype
 * at a fixed 320x480 size, whatever the panel's real size. The layout is null, so every child
 * needs explicit bounds. ProfileButton is an inner class that reads the enclosing panel's theme.
 * Each setNewText call without a colour takes the theme's text colour.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import unnamed.Branding;

/**
 * Panel of one profile, painted with the profile's theme: its background colour and image and
 * its logotype. Subclasses place their ProfileButton with absolute bounds.
 */
abstract class ProfilePanel extends JPanel implements InputPanel.Listener, OCRAPanel.Listener {

    protected Pledge pledge;
    private String profileId;
    private Image background;
    private ImageIcon logotype;
    private Branding theme;

    public ProfilePanel(Pledge pledge, String profileId) {
        // A null LayoutManager turns off layout, so children keep the bounds they are given.
        super(null);
        this.pledge = pledge;
        this.profileId = profileId;
        theme = pledge.getStorage().loadTheme(profileId);
        // A default Branding stands in when no theme is stored, so the getters below are never
        // called on null.
        if (theme == null) {
            theme = new Branding();
        }
        // Color(int) reads the low 24 bits as RGB and ignores any alpha byte.
        setBackground(new Color(theme.getBackgroundColor()));
        if (theme.getBackgroundImage() != null) {
            // ImageIcon waits for the image to load, so the Image is complete before the first
            // paint.
            background = new ImageIcon(theme.getBackgroundImage()).getImage();
        }
        if (theme.getLogotypeImage() != null) {
            logotype = new ImageIcon(theme.getLogotypeImage());
        }
    }

    public Pledge getPledge() {
        return pledge;
    }

    /**
     * Returns the profile ID, the same value as getProfileId.
     */
    public String getCustomerId() {
        return profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (background != null) {
            // The image is stretched to 320x480, not to getWidth and getHeight.
            g.drawImage(background, 0, 0, 320, 480, this);
        }
        if (logotype != null) {
            // Centred, 180 pixels above the middle, as BackgroundPanel places it.
            g.drawImage(logotype.getImage(), 160 - logotype.getIconWidth() / 2,
                    60 - logotype.getIconHeight() / 2, this);
        }
    }

    /**
     * The big button: the theme's foreground image stretched to its bounds, with its text
     * centred in the theme's text colour unless another colour is given.
     */
    class ProfileButton extends JComponent {

        private String text;
        private int size;
        private Color color;
        private Image image;

        public ProfileButton(int width, int height, String text, int size) {
            // Only the size is set. Under the parent's null layout the caller still has to set the
            // location.
            setSize(width, height);
            if (theme.getForegroundImage() != null) {
                image = new ImageIcon(theme.getForegroundImage()).getImage();
            }
            setNewText(text, size);
        }

        public void setNewText(String text, int size) {
            setNewText(text, size, new Color(theme.getTextColor()));
        }

        public void setNewText(String text, int size, Color color) {
            this.text = text;
            this.size = size;
            this.color = color;
            repaint();
        }

        public String getText() {
            return text;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (image != null) {
                g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
            } else {
                // Without a foreground image, a light grey rounded rectangle with 12 px corner
                // arcs is drawn instead.
                g.setColor(new Color(204, 204, 204));
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
            }
            g.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, (float) size));
            FontMetrics metrics = g.getFontMetrics();
            g.setColor(color);
            // For a 200x60 button, 80 px text, a line height of 16 and an ascent of 12, this draws
            // at x 60 and baseline 34.
            g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2,
                    (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        }
    }
}
