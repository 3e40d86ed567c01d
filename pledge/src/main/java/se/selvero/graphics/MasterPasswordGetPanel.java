/*
 * Shows a prompt where the user enters the master password over a background image stretched to
 * the Pledge window, and passes the typed text to a Listener. Pressing Enter in the field or
 * releasing the mouse on OK both lead to pledgeButton3MouseReleased, which sends the password to
 * listener.passwordValidate. The listener checks the password and can call showInvalidPassword to
 * report a rejection in red. Cancel either returns Pledge to its start panel or ends the process,
 * depending on the listener's runtime type.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.LocalizedStrings;

public class MasterPasswordGetPanel extends JPanel {

	/**
	 * Receives the entered password; its runtime type also decides what Cancel does.
	 */
	private Listener listener;
	private Pledge pledge;
	/**
	 * Overwritten from Pledge's size on every paint, so 50 only holds before the first paint.
	 */
	private int width = 50;
	private int height = 50;
	private ImageIcon backgroundIcon;
	private ImageIcon backgroundLogo;

	// Variables declaration
	private javax.swing.JLabel promptLabel;
	private javax.swing.JPasswordField passwordField;
	private PledgeButton cancelButton;
	private PledgeButton okButton;
	private PledgeLabel messageLabel;

	// End of variables declaration

	/**
	 * Creates new form MasterPasswordGetPanel
	 */
	public MasterPasswordGetPanel(Pledge p, Listener l) {
		super();
		
		backgroundIcon =  new ImageIcon(getClass().getResource( "/se/selvero/images/mcafee_logo.png" ));
		new ImageIcon(getClass().getResource( "/se/selvero/images/mcafee128x128.png" ));

		pledge = p;
		listener = l;
		
		// Must run before the lines below, because messageLabel and passwordField are created
		// there.
		initComponents();
		
		String text = LocalizedStrings.translate("master_password_set_message");
		messageLabel.setText(text);
		messageLabel.setVisible(true);
		// The message label starts hidden and is shown again only by showInvalidPassword.
		messageLabel.setVisible(false);

		// Focus is requested later with invokeLater, after the constructor returns and the panel
		// can be on screen; a focus request on a field that is not yet displayable has no effect.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				passwordField.requestFocus();
			}
		});

	}
	
	/**
	 * Called from outside after a failed check. It shows the invalid-password text in red, puts
	 * focus back in the field and selects the whole entry, so new typing replaces it.
	 */
	final void showInvalidPassword() {
		messageLabel.setColor(Color.RED);
		String text = LocalizedStrings.translate("master_password_set_invalid");
		messageLabel.setText(text);
		messageLabel.setVisible(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				passwordField.requestFocus();
			}
		});
		// Selects from 0 to the entry length, so a 6-character entry is selected over 0..6.
		passwordField.setSelectionStart(0);
		passwordField.setSelectionEnd(passwordField.getPassword().length);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Takes the size from the Pledge window, not from this panel, so the image fills the
		// window.
		width = pledge.getWidth();
		height = pledge.getHeight();
		// Paint Background Icon
		Graphics2D g2d = (Graphics2D) g;
		Image image = backgroundIcon.getImage();
		// Passing width and height scales the image to the window; passing this as the observer
		// repaints the panel once the image finishes loading.
		g2d.drawImage(image
				, 0
				, 0
				, width
				, height
				, this);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		passwordField = new javax.swing.JPasswordField();
		promptLabel = new javax.swing.JLabel();
		cancelButton = new PledgeButton();
		okButton = new PledgeButton();
		messageLabel = new PledgeLabel();

		setBackground(new java.awt.Color(0, 0, 0));
		// Absolute layout: each constraint gives x, y, width and height, and -1 means the
		// component's preferred size.
		setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		passwordField.setFont(new java.awt.Font("Lucida Grande", 0, 18));
		passwordField.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jPasswordField1KeyReleased(evt);
			}

			public void keyTyped(java.awt.event.KeyEvent evt) {
				jPasswordField1KeyTyped(evt);
			}

			public void keyPressed(java.awt.event.KeyEvent evt) {
				jPasswordField1KeyPressed(evt);
			}
		});
		add(passwordField, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 380, 240, -1));

		promptLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		promptLabel.setForeground(new java.awt.Color(255, 255, 255));
		promptLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		promptLabel.setText(LocalizedStrings.translate("master_password_get_enter") + " :");
		add(promptLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 360, 250, -1));

		cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
		cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				pledgeButton2MouseReleased(evt);
			}
		});
		add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 425, 100, 30));

		okButton.setText(LocalizedStrings.translate("ok").toUpperCase());
		okButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				pledgeButton3MouseReleased(evt);
			}
		});
		add(okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 425, 100, 30));

		messageLabel.setEditable(false);
		messageLabel.setBackground(new java.awt.Color(0, 0, 0));
		messageLabel.setText("<User Code>");
		add(messageLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 300, 280, 50));

	}

	private void jPasswordField1KeyTyped(java.awt.event.KeyEvent evt) {
	}

	/**
	 * Enter is passed to the OK button as a press here and as a release in keyReleased, so the
	 * keyboard path makes the same button calls as a click.
	 */
	private void jPasswordField1KeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			okButton.mousePressed(null);
		}
	}

	private void jPasswordField1KeyReleased(java.awt.event.KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			okButton.mouseReleased(null);
			// Calls the submit handler directly, the same one a mouse release on OK reaches.
			pledgeButton3MouseReleased(null);
		}
	}

	private void pledgeButton2MouseReleased(java.awt.event.MouseEvent evt) {
		// With an ImportPanel listener, Cancel goes back to the start panel; with any other
		// listener, System.exit(0) ends the JVM.
		if (listener instanceof se.selvero.graphics.ImportPanel) {
			pledge.resetToStartPanel();
		} else {
			System.exit(0);
		}
	}

	private void pledgeButton3MouseReleased(java.awt.event.MouseEvent evt) {
		// An empty field produces an empty string, which is passed on unchecked.
		listener.passwordValidate(String.valueOf(passwordField.getPassword()));
	}
	
	public static interface Listener {
		void passwordValidate(String master);
	}
}
