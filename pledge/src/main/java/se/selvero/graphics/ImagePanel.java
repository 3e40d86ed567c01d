package se.selvero.graphics;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel of the top and bottom button bars, painting its image stretched behind its buttons.
 */
public class ImagePanel extends JPanel {

    private ImageIcon background;

    public void setBackgroundImage(ImageIcon background) {
        this.background = background;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (background != null) {
            g.drawImage(background.getImage(), 0, 0, getWidth(), getHeight(), this);
        }
    }
}
