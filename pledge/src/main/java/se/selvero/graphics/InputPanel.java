package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.LocalizedStrings;

/**
 * Panel asking the user for a PIN code, which is verified through an
 * <code>InputPanel.Listener</code>.
 */
final class InputPanel extends BackgroundPanel {

  private Pledge pledge;
  private Listener listener;
  private JLabel errorLabel;
  private JLabel titleLabel;
  private JLabel pinLabel;
  private JPasswordField pinField;
  private PledgeButton cancelButton;
  private PledgeButton okButton;

  public interface Listener {

    /**
     * Verify that the entered PIN code protects the target files.
     *
     * @param pin the PIN code ({@link String}) that should be verified
     * @return <code>true</code> if PIN code could be verified, otherwise <code>false</code>
     */
    public boolean pinVerify(String pin);

    /**
     * Notify of a successful match with the entered PIN.
     *
     * @param pin the entered PIN
     */
    public void inputSuccess(String pin);
  }

  /** Creates a new instance of <code>InputPanel</code>. */
  public InputPanel(Pledge pledge, Listener listener, String title, ImageIcon background, ImageIcon logotype) {
    // Always blurred: background and logotype are painted at 30% opacity behind the PIN form.
    super(background, logotype, true);

    this.pledge = pledge;
    this.pledge.getStorage();
    this.listener = listener;

    final InputPanel panel = this;

    pinLabel = new javax.swing.JLabel();
    pinField = new javax.swing.JPasswordField();
    errorLabel = new javax.swing.JLabel();
    cancelButton = new PledgeButton();
    okButton = new PledgeButton();
    titleLabel = new javax.swing.JLabel();

    panel.pinLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11F));
    panel.pinLabel.setForeground(new java.awt.Color(255, 255, 255));
    panel.pinLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    panel.pinLabel.setText(LocalizedStrings.translate("enter_pin") + ":");

    panel.add(panel.pinLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 200, 240, -1));

    panel.pinField.setFont(new java.awt.Font("Lucida Grande", 0, 18));
    panel.pinField.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
    panel.pinField.addKeyListener(new KeyAdapter() {
      // highlight OK button
      @Override
      public final void keyPressed(java.awt.event.KeyEvent evt) {
        // Enter darkens OK on press, and the release handler submits and restores it, so the
        // button looks pressed while the key is down.
        if (evt.getKeyChar() == '\n') {
          panel.okButton.setBackground(new Color(21, 21, 21));
          panel.okButton.setForeground(Color.gray);
          panel.okButton.repaint();
        }
      }

      public final void keyReleased(java.awt.event.KeyEvent evt) {
        if (evt.getKeyChar() == '\n') {
          // Submits before restoring the colours, so the button stays dark through the failure
          // delay in submitPin.
          submitPin();

          // restore OK button properties
          panel.okButton.setBackground(new Color(31, 31, 31));
          panel.okButton.setForeground(Color.white);
          panel.okButton.repaint();
        }
      }
    });

    panel.add(panel.pinField, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 220, 90, 20));
    panel.errorLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11F));
    panel.errorLabel.setForeground(new java.awt.Color(255, 0, 0));
    panel.errorLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    panel.errorLabel.setText(LocalizedStrings.translate("pincode_invalid"));

    panel.add(panel.errorLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, 280, -1));

    panel.cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
    panel.cancelButton.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseReleased(java.awt.event.MouseEvent evt) {
        // Cancel hides the error and clears the field before leaving, so nothing typed is left in
        // it.
        panel.errorLabel.setVisible(false);
        panel.pinField.setText("");

        panel.pledge.resetToStartPanel();
      }
    });

    panel.add(panel.cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 280, 100, 30));

    panel.okButton.setText(LocalizedStrings.translate("ok").toUpperCase());
    panel.okButton.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseReleased(java.awt.event.MouseEvent evt) {
        submitPin();
      }
    });

    panel.add(panel.okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 280, 100, 30));

    panel.titleLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14F));
    panel.titleLabel.setForeground(new java.awt.Color(255, 255, 255));
    panel.titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

    panel.add(panel.titleLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 280, 20));

    // The error text shows only after a failed attempt.
    errorLabel.setVisible(false);
    titleLabel.setText(title);

    // focus on the PIN input field
    SwingUtilities.invokeLater(new Runnable() {
      public final void run() {
        // Deferred so the request runs after the caller has added the panel, since a component not
        // yet shown cannot take focus.
        pinField.requestFocus();
      }
    });
  }

  /**
   * Upon password input, submit PIN code input to listener for verification.
   */
  private void submitPin() {
    // Leading and trailing whitespace is not part of the PIN; the trimmed value is both verified
    // and passed to inputSuccess.
    String password = new String(pinField.getPassword()).trim();

    // verify that we have a correct PIN code
    if (!listener.pinVerify(password)) {
      // Each failure sleeps on the calling thread for the delay from nextDelay; a success calls
      // resetDelay.
      int interval = pledge.nextDelay();

      try {
        Thread.sleep(interval);
      } catch (InterruptedException e) {
      }

      errorLabel.setVisible(true);

      // prepare for a new attempt
      pinField.setSelectionStart(0);
      // Selecting the whole entry lets the next keystrokes replace it.
      pinField.setSelectionEnd(pinField.getPassword().length);

      return;
    }

    // reset delay time
    pledge.resetDelay();

    // remove this panel
    pledge.removePanel(this);
    // This panel is taken off before the listener runs, since the listener may push a panel of its
    // own, as the import flow does for the next encrypted profile.
    pledge.validate();
    pledge.repaint();

    // call listener with valid password
    listener.inputSuccess(password);
  }
}
