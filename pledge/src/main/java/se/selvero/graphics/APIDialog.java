/*
 * Shows one of five prompt layouts, chosen by a mode constant, and reports the user's answer to a
 * ClientEnvironment callback. The constructor builds every widget in initComponents, hides them
 * all, then turns on only the widgets the mode needs and schedules keyboard focus. A mouse release
 * on OK or Cancel goes to response with its event. Enter released in the first PIN field or the
 * challenge text field goes there with a null event. response checks the input for the mode, calls
 * the matching listener method and, when the answer is accepted, hides the owning APIPledge frame.
 * addAPIPledge must be called before any response runs, because response uses that frame.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.ClientEnvironment;
import unnamed.LocalizedStrings;

public class APIDialog
        extends BackgroundPanel {

    /**
     * Mode values read by both the constructor and response; any other value shows no input
     * widgets, and response then only hides the frame.
     */
    public final static int SHOW_GET_OTP_CONFIRM_DIALOG = 1;
    public final static int SHOW_PIN_DIALOG = 2;
    public final static int SHOW_DOWNLOAD_PROFILE_DIALOG = 3;
    public final static int SHOW_SAVE_PROFILE_PIN_DIALOG = 4;
    public final static int SHOW_CHALLENGE_DIALOG = 5;
    /**
     * Owning frame, set through addAPIPledge; response dereferences it for the busy overlay and to
     * hide the window.
     */
    private APIPledge pledge;
    private int mode;
    /**
     * Receives the outcome; each mode reports through a different callback method.
     */
    private ClientEnvironment listener;

    /**
     * Uses an empty message and no background or top-line images.
     */
    public APIDialog(ClientEnvironment listener, int mode) {
        this(listener, mode, "");
    }

    public APIDialog(ClientEnvironment listener, int mode, String text) {
        this(listener, mode, text, null, null);
    }

    public APIDialog(ClientEnvironment listener, int mode, String text,
            ImageIcon backgroundImage, ImageIcon toplineImage) {
        super(backgroundImage, toplineImage, true);
        this.mode = mode;
        this.listener = listener;

        // Must run first, since the visibility calls below act on the widgets it creates.
        initComponents();

        // Every optional widget is hidden first so each case below only has to turn on what it
        // uses.
        jPasswordField1.setVisible(false);
        pledgeLabel1.setText(text);
        pledgeLabel1.setOpaque(false);
        jLabel1.setVisible(false);
        jLabel9.setVisible(false);
        jLabel10.setVisible(false);
        jPasswordField1.setVisible(false);
        jPasswordField2.setVisible(false);
        jTextField1.setVisible(false);
        pledgeLabel1.setVisible(false);

        switch (mode) {
            case SHOW_GET_OTP_CONFIRM_DIALOG:
                pledgeLabel1.setVisible(true);
                break;
            case SHOW_PIN_DIALOG:
                jLabel9.setText(LocalizedStrings.translate("enter_pin") + ":");
                jLabel9.setVisible(true);
                jPasswordField1.setVisible(true);
                // Deferred to the event queue so it runs after APIPledge.init has added this panel
                // and shown the frame; a component that is not yet displayed cannot take focus.
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        jPasswordField1.requestFocus();
                    }
                });
                break;
            case SHOW_DOWNLOAD_PROFILE_DIALOG:
                pledgeLabel1.setVisible(true);
                jLabel9.setVisible(false);
                jPasswordField1.setVisible(false);
                break;
            case SHOW_SAVE_PROFILE_PIN_DIALOG:
                // Move the message label up to make room for both PIN fields
                add(pledgeLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 280, 70));
                // jPasswordField2 sits above jPasswordField1 (y 250 against 290), so here it takes
                // the new PIN and jPasswordField1 takes the confirmation.
                jLabel10.setText(LocalizedStrings.translate("pincode_enter_new"));
                jLabel10.setVisible(true);
                jLabel9.setText(LocalizedStrings.translate("confirm_pin"));
                jLabel9.setVisible(true);
                jPasswordField1.setVisible(true);
                jPasswordField2.setVisible(true);
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        jPasswordField2.requestFocus();
                    }
                });
                break;
            case SHOW_CHALLENGE_DIALOG:
                jTextField1.setVisible(true);
                jLabel9.setVisible(true);
                jLabel9.setText(LocalizedStrings.translate("ocra_challenge_enter") +":");
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        jTextField1.requestFocus();
                    }
                });
            default:
                break;
        }

        // Applies to every mode, so the message label is never user-editable.
        pledgeLabel1.setEditable(false);

        // Lays out again so that widgets shown or moved by the switch, such as the label re-added
        // in save-PIN mode, take effect before painting.
        validate();

        repaint();
    }

    /**
     * APIPledge calls this before it adds the panel to itself, which links the two both ways.
     */
    public void addAPIPledge(APIPledge g) {
        this.pledge = g;
    }

    /**
     * A null evt means Enter was released in a text field; each branch decides how it treats that.
     */
    private void response(MouseEvent evt) {
        String pin;

        switch (mode) {
            case SHOW_GET_OTP_CONFIRM_DIALOG:
                listener.onDismissed(evt.getSource() == okButton);
                break;
            case SHOW_PIN_DIALOG:
                // OK and Enter (a null event) accept the PIN; Cancel reports false.
                pin = new String(jPasswordField1.getPassword());
                // The typed PIN is sent even on Cancel, with false as the first argument.
                listener.onSucceeded(evt == null || evt.getSource() == okButton, pin);
                break;
            case SHOW_DOWNLOAD_PROFILE_DIALOG:
                // OK shows the wait cursor and starts the busy overlay before the listener is
                // told, so the overlay is already covering the frame while the download runs;
                // Cancel hides and stops it.
                if (evt.getSource() == okButton) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    pledge.getBusyBar().setMessage(LocalizedStrings.translate("downloading_profile") + "...");
                    pledge.getBusyBar().setVisible(true);
                    pledge.getBusyBar().start();
                } else {
                    pledge.getBusyBar().setVisible(false);
                    pledge.getBusyBar().stop();
                }
                listener.onConfirmed(evt.getSource() == okButton);
                // Returns rather than breaks, so the frame stays visible under the overlay instead
                // of being hidden at the end of the method.
                return;
            case SHOW_SAVE_PROFILE_PIN_DIALOG:
                // Cancel reports false at once; only OK and Enter (a null event) check the PINs.
                if (evt != null && evt.getSource() == cancelButton) {
                    listener.onFailed(false, "");
                    break;
                }
                // Field 2 holds the new PIN and field 1 its confirmation (see the layout set in
                // the constructor).
                String pin2 = new String(jPasswordField2.getPassword());
                pin = new String(jPasswordField1.getPassword());
                // Four digits is the minimum, and "4" fills the %1 slot of the message; for
                // example, "123" shows the error and keeps the dialog open for another try.
                if (pin2.length() < 4 || pin2.length() < 4) {
                    pledgeLabel1.setForeground(Color.RED);
                    String message = LocalizedStrings.translate("pincode_too_short");
                    pledgeLabel1.setText(message.replace("%1", "4"));
                    pledgeLabel1.setVisible(true);

                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            jPasswordField2.requestFocus();
                        }
                    });
                    // Selecting the whole entry lets the next keystrokes replace it instead of
                    // appending to it.
                    jPasswordField2.setSelectionStart(0);
                    jPasswordField2.setSelectionEnd(jPasswordField2.getPassword().length);

                    return;
                }

                // Runs only once the length passes; for example, "1234" against "1243" shows the
                // mismatch message and selects field 2 again.
                if (!pin2.equals(pin)) {
                    pledgeLabel1.setForeground(Color.RED);
                    pledgeLabel1.setText(LocalizedStrings.translate("pincodes_mismatch"));
                    pledgeLabel1.setVisible(true);

                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            jPasswordField2.requestFocus();
                        }
                    });
                    jPasswordField2.setSelectionStart(0);
                    jPasswordField2.setSelectionEnd(jPasswordField2.getPassword().length);

                    return;
                }

                pin = new String(jPasswordField2.getPassword());
                // Acceptance is reported with true and the new PIN through onFailed, the same
                // callback Cancel uses with false and an empty string.
                listener.onFailed(true, pin);
                break;
            case SHOW_CHALLENGE_DIALOG:
                // Trimming first means " 12345678 " passes both checks below.
                String userCode = jTextField1.getText().trim();
                // A null event comes from pressing Enter in the text field
                if (evt == null || evt.getSource() == okButton) {
                    // Length is checked before content, and the message gets "8" in its %1 slot;
                    // "1234567" fails here, while "1234abcd" passes here and fails the digit
                    // check.
                    if (userCode.length() != 8) {
                        pledgeLabel1.setForeground(Color.RED);
                        String message = LocalizedStrings.translate("ocra_challenge_error_message_length");
                        pledgeLabel1.setText(message.replace("%1", "8"));
                        pledgeLabel1.setVisible(true);
                        return;
                    }

                    // matches must cover the whole string, so any non-digit character anywhere
                    // rejects the code.
                    if (!userCode.matches("[0-9]+")) {
                        pledgeLabel1.setForeground(Color.RED);
                        pledgeLabel1.setText(LocalizedStrings.translate("ocra_challenge_error_message_digits"));
                        pledgeLabel1.setVisible(true);
                        return;
                    }

                    listener.onNotified(userCode != null, userCode);
                    break;
                } else if (evt.getSource() == cancelButton) {
                    listener.onNotified(false, "");
                    break;
                }
            default:
                break;
        }

        // Reached only after the listener has been told; a validation failure returns earlier and
        // leaves the dialog open for correction.
        pledge.setVisible(false);
    }
    private PledgeButton cancelButton;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel9;
    private JPasswordField jPasswordField1;
    private JPasswordField jPasswordField2;
    private JTextField jTextField1;
    private PledgeButton okButton;
    private PledgeLabel pledgeLabel1;

    /**
     * Creates every widget and places it with absolute constraints (x, y, width, height) in the
     * 320-pixel-wide panel; texts set here are defaults that the constructor replaces per mode.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel9 = new JLabel();
        jPasswordField1 = new JPasswordField();
        jLabel1 = new JLabel();
        cancelButton = new PledgeButton();
        okButton = new PledgeButton();
        pledgeLabel1 = new PledgeLabel();
        jPasswordField2 = new JPasswordField();
        jLabel10 = new JLabel();
        jTextField1 = new JTextField();

        jLabel9.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11.0F));
        jLabel9.setForeground(new java.awt.Color(255, 255, 255));
        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText(LocalizedStrings.translate("enter_pin") + ":");
        add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 270, 240, 20));

        jPasswordField1.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jPasswordField1.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPasswordField1.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent evt) {
                jPasswordField1KeyPressed(evt);
            }

            @Override
            public final void keyReleased(KeyEvent evt) {
                jPasswordField1KeyReleased(evt);
            }
        });
        add(jPasswordField1, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 290, 90, 20));

        jLabel1.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11.0F));
        jLabel1.setForeground(new java.awt.Color(255, 0, 0));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText(LocalizedStrings.translate("pincode_invalid"));
        // A height of -1 tells AbsoluteLayout to use the label's preferred height.
        add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 210, 280, -1));

        cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
        // Both buttons feed response, which tells OK from Cancel by comparing the event source.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public final void mouseReleased(MouseEvent evt) {
                cancelButtonMouseReleased(evt);
            }
        });
        add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 350, 100, 30));

        okButton.setText(LocalizedStrings.translate("ok"));
        okButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public final void mouseReleased(MouseEvent evt) {
                okButtonMouseReleased(evt);
            }
        });
        add(okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 350, 100, 30));

        // Placeholder only; the constructor replaces it with the message text.
        pledgeLabel1.setText("<User Code>");
        add(pledgeLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, 280, 70));

        jPasswordField2.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jPasswordField2.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPasswordField2.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent evt) {
                jPasswordField2KeyPressed(evt);
            }

            @Override
            public final void keyReleased(KeyEvent evt) {
                jPasswordField2KeyReleased(evt);
            }
        });
        add(jPasswordField2, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 250, 90, 20));

        jLabel10.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11.0F));
        jLabel10.setForeground(new java.awt.Color(255, 255, 255));
        jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel10.setText(LocalizedStrings.translate("enter_pin") + ":");
        add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 230, 240, 20));

        jTextField1.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11.0F));
        jTextField1.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jTextField1.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent evt) {
                jTextField1KeyPressed(evt);
            }

            @Override
            public final void keyReleased(KeyEvent evt) {
                jTextField1KeyReleased(evt);
            }
        });
        add(jTextField1, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 200, 130, 20));

    }//GEN-END:initComponents

    /**
     * Darkens OK while Enter is held, as visual press feedback; Enter's key char is '\n', the same
     * value as VK_ENTER.
     */
    private void jPasswordField1KeyPressed(KeyEvent evt) {
        if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
            okButton.setBackground(new java.awt.Color(41, 41, 41));
            okButton.repaint();
        }
    }

    private void jPasswordField1KeyReleased(KeyEvent evt) {
        if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
            // The null event is how response recognises a submit by keyboard.
            okButtonMouseReleased(null);
            okButton.setBackground(new java.awt.Color(31, 31, 31));
            okButton.repaint();
        }
    }

    private void cancelButtonMouseReleased(MouseEvent evt) {
        response(evt);
    }

    private void okButtonMouseReleased(MouseEvent evt) {
        response(evt);
    }

    /**
     * Enter in the second PIN field has no handler, so in save-PIN mode it submits nothing.
     */
    private void jPasswordField2KeyPressed(KeyEvent evt) {
    }

    private void jPasswordField2KeyReleased(KeyEvent evt) {
    }

    private void jTextField1KeyPressed(KeyEvent evt) {
        if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
            okButton.setBackground(new java.awt.Color(41, 41, 41));
            okButton.repaint();
        }
    }

    /**
     * Restores the button colour and then submits with a null event, which response treats like an
     * OK click.
     */
    private void jTextField1KeyReleased(KeyEvent evt) {
        if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
            okButton.setBackground(new java.awt.Color(31, 31, 31));
            okButton.repaint();
            okButtonMouseReleased(null);
        }
    }
} // Class APIDialog
