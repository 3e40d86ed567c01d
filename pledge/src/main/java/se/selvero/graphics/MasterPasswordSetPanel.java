/*
 * Lets the user set a new master password or remove the existing one, and writes the choice to the
 * Pledge storage. Two check boxes work as an exclusive pair: enable shows both password fields and
 * the message, and remove hides them. Save (a click on OK, or Enter in either field) goes to
 * pledgeButton3MouseReleased. For remove, it hands null to storage. For set, it requires at least
 * 8 characters and a matching confirmation, then stores the password. Either way that succeeds,
 * the panel is removed and Pledge returns to its start panel. Rejected input is reported in red in
 * messageLabel, and the first field is refocused with its text selected.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.LocalizedStrings;
import unnamed.PledgeStorageImpl;

public class MasterPasswordSetPanel extends JPanel {

	private Pledge pledge;
	/**
	 * Taken from Pledge once in the constructor; every password change goes through it.
	 */
	private PledgeStorageImpl storage;


	// Variables declaration
	private javax.swing.JCheckBox enableCheckBox;
	private javax.swing.JCheckBox removeCheckBox;
	private javax.swing.JLabel confirmLabel;
	private javax.swing.JLabel infoLabel;
	private javax.swing.JLabel promptLabel;
	private javax.swing.JPasswordField passwordField;
	private javax.swing.JPasswordField confirmField;
	private PledgeButton cancelButton;
	private PledgeButton okButton;
	private PledgeLabel messageLabel;
	// End of variables declaration

	/**
	 * Creates new form MasterPasswordSetPanel
	 */
	public MasterPasswordSetPanel(Pledge p) {
		super();
		pledge = p;
		storage = p.getStorage();

		// Runs after storage is set and before the lines below, which use the components created
		// there.
		initComponents();

		String text = LocalizedStrings.translate("master_password_set_message");
		// A translation with %1 shows 8 in its place, matching the minimum length checked in the
		// save handler.
		messageLabel.setText(text.replace("%1", "8"));
		messageLabel.setVisible(true);
		// The panel opens in set mode: enable is ticked, remove is not, and the fields are
		// visible.
		enableCheckBox.setSelected(true);
		// Non-opaque, so the panel's background shows through these components.
		enableCheckBox.setOpaque(false);
		removeCheckBox.setOpaque(false);
		messageLabel.setOpaque(false);

		// Deferred with invokeLater so the focus request runs once the panel can be displayed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				passwordField.requestFocus();
			}
		});

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		passwordField = new javax.swing.JPasswordField();
		confirmField = new javax.swing.JPasswordField();
		promptLabel = new javax.swing.JLabel();
		confirmLabel = new javax.swing.JLabel();
		cancelButton = new PledgeButton();
		okButton = new PledgeButton();
		messageLabel = new PledgeLabel();
		infoLabel = new javax.swing.JLabel();
		enableCheckBox = new javax.swing.JCheckBox();
		removeCheckBox = new javax.swing.JCheckBox();

		setBackground(new java.awt.Color(51, 51, 51));
		// Absolute layout: constraints are x, y, width and height, and -1 means preferred size.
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
		add(passwordField, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 250, 240, 20));

		confirmField.setFont(new java.awt.Font("Lucida Grande", 0, 18));
		confirmField.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		confirmField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jPasswordField2ActionPerformed(evt);
			}
		});
		// The confirm field gets the same Enter handling, so Enter in either field submits.
		confirmField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jPasswordField2KeyReleased(evt);
			}

			public void keyTyped(java.awt.event.KeyEvent evt) {
				jPasswordField2KeyTyped(evt);
			}

			public void keyPressed(java.awt.event.KeyEvent evt) {
				jPasswordField2KeyPressed(evt);
			}
		});
		add(confirmField, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 300, 240, 20));

		promptLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		promptLabel.setForeground(new java.awt.Color(255, 255, 255));
		promptLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		promptLabel.setText(LocalizedStrings.translate("master_password_set_enter") + " :");
		add(promptLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 230, 240, 20));

		confirmLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		confirmLabel.setForeground(new java.awt.Color(255, 255, 255));
		confirmLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		confirmLabel.setText(LocalizedStrings.translate("master_password_set_confirm") + " :");
		add(confirmLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 280, 240, 20));

		cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
		cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				pledgeButton2MouseReleased(evt);
			}
		});
		add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 380, 100, 30));

		okButton.setText(LocalizedStrings.translate("save").toUpperCase());
		okButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				pledgeButton3MouseReleased(evt);
			}
		});
		add(okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 380, 100, 30));

		messageLabel.setEditable(false);
		messageLabel.setText("<User Code>");
		add(messageLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, 280, 70));

		infoLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14));
		infoLabel.setForeground(new java.awt.Color(255, 255, 255));
		infoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		infoLabel.setText(LocalizedStrings.translate("master_password_set_info"));
		add(infoLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 280, -1));

		enableCheckBox.setBackground(new java.awt.Color(51, 51, 51));
		enableCheckBox.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		enableCheckBox.setForeground(new java.awt.Color(255, 255, 255));
		enableCheckBox.setText(LocalizedStrings.translate("master_password_set"));
		enableCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBox1ActionPerformed(evt);
			}
		});
		add(enableCheckBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 60, 240, -1));

		removeCheckBox.setBackground(new java.awt.Color(51, 51, 51));
		removeCheckBox.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		removeCheckBox.setForeground(new java.awt.Color(255, 255, 255));
		removeCheckBox.setText(LocalizedStrings.translate("master_password_remove"));
		removeCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBox2ActionPerformed(evt);
			}
		});
		add(removeCheckBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 90, 240, -1));

	}

	private void jPasswordField1KeyTyped(java.awt.event.KeyEvent evt) {
	}

	/**
	 * Enter is passed to the OK button as a press here and as a release in keyReleased, matching a
	 * mouse click.
	 */
	private void jPasswordField1KeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			okButton.mousePressed(null);
		}
	}

	private void jPasswordField1KeyReleased(java.awt.event.KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			okButton.mouseReleased(null);
			// Calls the save handler directly, the same one a mouse release on OK reaches.
			pledgeButton3MouseReleased(null);
		}
	}

	private void jPasswordField2ActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void jPasswordField2KeyTyped(java.awt.event.KeyEvent evt) {
	}

	private void jPasswordField2KeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			okButton.mousePressed(null);
		}
	}

	private void jPasswordField2KeyReleased(java.awt.event.KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			okButton.mouseReleased(null);
			// Same Enter-to-save path as the first field.
			pledgeButton3MouseReleased(null);
		}
	}

	/**
	 * Cancel hides both fields and clears them, so the typed text does not stay in the components,
	 * then shows the start panel. Unlike save, it does not call removePanel.
	 */
	private void pledgeButton2MouseReleased(java.awt.event.MouseEvent evt) {
		passwordField.setVisible(false);
		passwordField.setText("");
		confirmField.setVisible(false);
		confirmField.setText("");
		promptLabel.setVisible(false);
		confirmLabel.setVisible(false);
		cancelButton.setVisible(false);
		okButton.setVisible(false);
		pledge.resetToStartPanel();
	}

	private void pledgeButton3MouseReleased(java.awt.event.MouseEvent evt) {
		// A ticked remove box wins: whatever is in the fields is ignored.
		if (removeCheckBox.isSelected()) {
			// Null is handed to storage as the new master password for the remove case.
			storage.changeMasterPassword(null);
			pledge.removePanel(this);
			// After the panel is removed, validate lays out Pledge again and repaint redraws it.
			pledge.resetToStartPanel();
			pledge.validate();
			pledge.repaint();
		} else {
			String password = String.valueOf(passwordField.getPassword());
			String confirm = String.valueOf(confirmField.getPassword());
			// Length is checked before the confirmation. A 7-character entry gets the too-short
			// message even when the confirmation matches. An 8-character entry moves on to the
			// match check.
			if (password.length() < 8 ) {
				messageLabel.setColor(Color.RED);
				String text = LocalizedStrings.translate("master_password_set_too_short");
				messageLabel.setText(text.replace("%1", "8"));
				messageLabel.setVisible(true);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						passwordField.requestFocus();
					}
				});
				// Selects the whole entry so the user can retype over it.
				passwordField.setSelectionStart(0);
				passwordField.setSelectionEnd(passwordField.getPassword().length);
			} else if (password.equals(confirm) == false) {
				messageLabel.setColor(Color.RED);
				String text = LocalizedStrings.translate("master_password_set_mismatch");
				messageLabel.setText(text);
				messageLabel.setVisible(true);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						passwordField.requestFocus();
					}
				});
				passwordField.setSelectionStart(0);
				passwordField.setSelectionEnd(passwordField.getPassword().length);
			} else {
				// Reads the field again rather than using password; the content is the same.
				storage.changeMasterPassword(String.valueOf(passwordField.getPassword()));
				pledge.removePanel(this);
				pledge.resetToStartPanel();
				pledge.validate();
				pledge.repaint();
			}
		}
	}

	/**
	 * Enable mode unticks remove and shows the fields. It then re-ticks itself, because a click on
	 * an already ticked box would untick it and leave neither mode chosen.
	 */
	private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {
		removeCheckBox.setSelected(false);
		promptLabel.setVisible(true);
		confirmLabel.setVisible(true);
		passwordField.setVisible(true);
		confirmField.setVisible(true);
		messageLabel.setVisible(true);
		enableCheckBox.setSelected(true);
	}

	/**
	 * Remove mode unticks enable and hides the fields and message. It re-ticks itself for the same
	 * reason as the enable handler, so exactly one box stays ticked.
	 */
	private void jCheckBox2ActionPerformed(java.awt.event.ActionEvent evt) {
		enableCheckBox.setSelected(false);
		promptLabel.setVisible(false);
		confirmLabel.setVisible(false);
		passwordField.setVisible(false);
		confirmField.setVisible(false);
		messageLabel.setVisible(false);
		removeCheckBox.setSelected(true);
	}
}
