/*
 * Collects a new PIN twice and hands it to a Listener once both entries match and each is at least
 * four characters long. Enter in either field, or a mouse release on OK, runs submitPin. On
 * success the listener receives the PIN and the panel removes itself from the Pledge; a failure
 * shows a red message and selects the first field for retyping. Cancel hides and clears everything
 * and sends Pledge back to its start panel without calling the listener.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

import unnamed.LocalizedStrings;

final class PinCodePanel extends BackgroundPanel {
    
    private Pledge pledge;
    private Listener listener;
    private JLabel confirmPinLabel;
    private JLabel enterPinLabel;
    private PledgeButton cancelButton;
    private JLabel headerLabel;
    private JLabel infoLabel;
    private PledgeButton okButton;
    private JPasswordField pinField;
    private JPasswordField confirmPinField;
    private PledgeLabel messageLabel;
    
    public PinCodePanel(final Pledge pledge, final Listener listener, final ImageIcon background, final ImageIcon logo) {
        super(background, logo, true);
        
        this.pledge = pledge;
        this.listener = listener;
        
        final PinCodePanel panel = this;
        this.pinField = new JPasswordField();
        this.confirmPinField = new JPasswordField();
        this.enterPinLabel = new JLabel();
        this.confirmPinLabel = new JLabel();
        this.cancelButton = new PledgeButton();
        this.okButton = new PledgeButton();
        this.headerLabel = new JLabel();
        this.messageLabel = new PledgeLabel();
        this.infoLabel = new JLabel();
    
        //======== pinField ========
        pinField.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
        pinField.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        pinField.addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                // Enter calls okButton's press and release handlers with a null event and then
                // submits on release; the confirmation field repeats this handling.
                if (e.getKeyChar() == '\n') {
                    okButton.mousePressed(null);
                }
            }
            public final void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    okButton.mouseReleased(null);
                    submitPin();
                }
            }
            public final void keyTyped(KeyEvent e) {}
        });
        panel.add(pinField, new AbsoluteConstraints(115, 250, 90, 20));
    
        //======== confirmPinField ========
        confirmPinField.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
        confirmPinField.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        confirmPinField.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
            }
        });
        confirmPinField.addKeyListener(new KeyAdapter() {
            public final void keyTyped(KeyEvent e) {
            }
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    okButton.mousePressed(null);
                }
            }
            public final void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    okButton.mouseReleased(null);
                    submitPin();
                }
            }
        });
        panel.add(confirmPinField, new AbsoluteConstraints(115, 290, 90, 20));
    
        //---- enterPinLabel ----
        enterPinLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        enterPinLabel.setForeground(new Color(255, 255, 255));
        enterPinLabel.setHorizontalAlignment(SwingConstants.CENTER);
        enterPinLabel.setText(LocalizedStrings.translate("enter_pin") + " :");
        panel.add(enterPinLabel, new AbsoluteConstraints(40, 230, 240, -1));
    
        //---- confirmPinLabel ----
        confirmPinLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        confirmPinLabel.setForeground(new Color(255, 255, 255));
        confirmPinLabel.setHorizontalAlignment(SwingConstants.CENTER);
        confirmPinLabel.setText(LocalizedStrings.translate("confirm_pin") + " :");
        panel.add(confirmPinLabel, new AbsoluteConstraints(40, 270, 240, 20));
    
        //---- cancelButton ----
        cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
        cancelButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent e) {
                // The fields are cleared as well as hidden, so no typed PIN stays in them once the
                // start panel returns.
                pinField.setVisible(false);
                pinField.setText("");
                confirmPinField.setVisible(false);
                confirmPinField.setText("");
                enterPinLabel.setVisible(false);
                confirmPinLabel.setVisible(false);
                cancelButton.setVisible(false);
                okButton.setVisible(false);
                pledge.resetToStartPanel();
            }
        });
        panel.add(cancelButton, new AbsoluteConstraints(180, 350, 100, 30));
    
        //---- okButton ----
        okButton.setText(LocalizedStrings.translate("ok").toUpperCase());
        // A mouse release on OK submits the same way as Enter does.
        okButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent e) {
                submitPin();
            }
        });
        panel.add(okButton, new AbsoluteConstraints(40, 350, 100, 30));
    
        //---- headerLabel ----
        headerLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        headerLabel.setForeground(new Color(255, 255, 255));
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(headerLabel, new AbsoluteConstraints(20, 120, 280, 20));
    
        //---- messageLabel ----
        messageLabel.setEditable(false);
        messageLabel.setText("<User Code>");
        panel.add(messageLabel, new AbsoluteConstraints(20, 150, 280, 70));
    
        //---- infoLabel ----
        infoLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14f));
        infoLabel.setForeground(new Color(255, 255, 255));
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setText(LocalizedStrings.translate("pincode_info"));
        panel.add(infoLabel, new AbsoluteConstraints(20, 30, 280, -1));
        
        messageLabel.setOpaque(false);
          
        infoLabel.setVisible(false);
        
        
        final String m = LocalizedStrings.translate("pincode_message");
        // The message states the minimum length by replacing %1 with 4, which is the same limit
        // submitPin checks.
        messageLabel.setText(m.replace("%1", "4"));
        messageLabel.setVisible(true);
        
        // Request focus
        SwingUtilities.invokeLater(new Runnable() { public final void run() {
            // Focus is requested later on the event queue, so it is applied after the panel has
            // been added and shown.
            pinField.requestFocus();        
        }});
    }
    
    /**
     * Length is checked before equality. For example, "12" against "1234" reports too short, while
     * "1234" against "1235" reports a mismatch. Only a match of four or more characters reaches
     * the listener.
     */
    private void submitPin() {
        final String p1 = new String(pinField.getPassword());
        final String p2 = new String(confirmPinField.getPassword());
        
        if (p1.length() >= 4 && p2.length() >= 4) {
            if (p1.equals(p2)) {
                // The listener is told first; then the panel leaves the Pledge and the window is
                // laid out and repainted.
                listener.newPIN(p1);
                pledge.removePanel(this);
                pledge.validate();
                pledge.repaint();
                return;
            } else {
                messageLabel.setColor(Color.RED);        
                messageLabel.setText(LocalizedStrings.translate("pincodes_mismatch"));
                messageLabel.setVisible(true);
                // Request focus
                SwingUtilities.invokeLater(new Runnable() { public final void run() {
                    pinField.requestFocus();
                }});
                // Selecting the whole first field lets the next keystrokes replace the old PIN;
                // the confirmation field keeps its text.
                pinField.setSelectionStart(0);
                pinField.setSelectionEnd(pinField.getPassword().length);                
                return;
            }
        }
        
        // Reached when either entry is shorter than four characters, whether or not the two
        // entries match.
        messageLabel.setColor(Color.RED);
        final String m = LocalizedStrings.translate("pincode_too_short");
        messageLabel.setText(m.replace("%1", "4"));
        messageLabel.setVisible(true);
        
        // Request focus
        SwingUtilities.invokeLater(new Runnable() { public final void run() {
            pinField.requestFocus();        
        }});
        pinField.setSelectionStart(0);
        pinField.setSelectionEnd(pinField.getPassword().length);                
    }

    /**
     * Receives the confirmed PIN; newPIN is called once for each successful submit, before the
     * panel is removed.
     */
    public interface Listener {
        public void newPIN(String pin);
    }
}
