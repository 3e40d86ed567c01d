package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Message text over several lines, wrapped at word boundaries and not editable.
 */
public class PledgeLabel extends JTextArea {

    public PledgeLabel() {
        setEditable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setFocusable(false);
        setForeground(Color.WHITE);
        setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
    }

    public void setColor(Color color) {
        setForeground(color);
    }
}
