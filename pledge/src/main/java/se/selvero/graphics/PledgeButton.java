package se.selvero.graphics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Flat dark text button. It is its own MouseListener for the hover and pressed looks; the pressed
 * and released handlers accept null, since panels call them directly when Enter is typed.
 */
public class PledgeButton extends JLabel implements MouseListener {

    private static final Color NORMAL = new Color(31, 31, 31);
    private static final Color HOVER = new Color(51, 51, 51);
    private static final Color PRESSED = new Color(90, 90, 90);

    public PledgeButton() {
        setOpaque(true);
        setBackground(NORMAL);
        setForeground(Color.WHITE);
        setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        setHorizontalAlignment(SwingConstants.CENTER);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(this);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        setBackground(PRESSED);
        repaint();
    }

    public void mouseReleased(MouseEvent e) {
        setBackground(NORMAL);
        repaint();
    }

    public void mouseEntered(MouseEvent e) {
        setBackground(HOVER);
    }

    public void mouseExited(MouseEvent e) {
        setBackground(NORMAL);
    }
}
