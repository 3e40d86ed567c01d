/*
 * Asks the user for an 8-digit challenge value on a background panel and reports valid input to a
 * Listener. OK, or Enter in the field, runs validateInput. It trims the text and requires exactly
 * 8 characters, all digits. Invalid input shows a red error and selects the field text. Valid
 * input resets the Pledge delay, removes this panel, lays out Pledge again and passes the digits
 * to challengeSuccess. Cancel hides the error, clears the field and returns Pledge to its start
 * panel.
 */
package se.selvero.graphics;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

import unnamed.LocalizedStrings;

final class OCRAPanel extends BackgroundPanel {
	
	private Pledge pledge;
	private Listener listener;

	private javax.swing.JLabel errorLabel;
	private javax.swing.JLabel challengeLabel;
	private javax.swing.JTextField codeField;
	private PledgeButton okButton;
	private PledgeButton cancelButton;

	public OCRAPanel(Pledge p, Listener l, ImageIcon backgroundIcon, ImageIcon backgroundLogo){
		super(backgroundIcon, backgroundLogo, true);
		pledge = p;
		p.getStorage();
		listener = l;
		// bp refers to this panel; the anonymous listeners below reach its fields through it.
		OCRAPanel bp = this;

		bp.challengeLabel = new JLabel();
		bp.errorLabel = new JLabel();
		bp.cancelButton = new PledgeButton();
		bp.okButton = new PledgeButton();
		bp.codeField = new javax.swing.JTextField();
		bp.challengeLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		bp.challengeLabel.setForeground(new java.awt.Color(255, 255, 255));
		bp.challengeLabel.setHorizontalAlignment(JLabel.RIGHT);
		bp.challengeLabel.setText(LocalizedStrings.translate("ocra_challenge_enter") + ":");
		bp.add(bp.challengeLabel, new AbsoluteConstraints(20, 200, 130, 20));

		bp.errorLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		bp.errorLabel.setForeground(new java.awt.Color(255, 0, 0));
		bp.errorLabel.setHorizontalAlignment(JLabel.CENTER);
		// This text is only a placeholder: the label stays hidden until validateInput replaces the
		// text and shows it.
		bp.errorLabel.setText(LocalizedStrings.translate("pincode_invalid")); // NOI18N
		bp.add(bp.errorLabel, new AbsoluteConstraints(20, 160, 280, -1));

		bp.cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
		bp.cancelButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				// Cancel clears the error and the entry before going to the start panel; this
				// panel is not removed here.
				errorLabel.setVisible(false);

				codeField.setText("");
				bp.pledge.resetToStartPanel();
			}
		});
		bp.add(bp.cancelButton, new AbsoluteConstraints(170, 250, 90, 30));

		bp.okButton.setText(LocalizedStrings.translate("ok"));
		bp.okButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				validateInput();
			}
		});
		add(bp.okButton, new AbsoluteConstraints(60, 250, 90, 30));

		bp.codeField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
		bp.codeField.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		bp.codeField.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
			}
		});
		bp.codeField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				// Enter is passed to OK as a press and then a release, then validates directly, as
				// a click would.
				if (evt.getKeyChar() == '\n') {
					bp.okButton.mouseReleased(null);
					bp.validateInput();
				}
			}

			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				if (evt.getKeyChar() == '\n') {
					bp.okButton.mousePressed(null);
				}
			}
		});
		bp.add(bp.codeField, new AbsoluteConstraints(170, 200, 100, 20));

		// Hidden until validateInput rejects an entry.
		errorLabel.setVisible(false);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				codeField.requestFocus();
			}
		});

	}

	private void validateInput() {
		// Trimmed, so surrounding spaces do not count: " 12345678 " passes as 12345678.
		String challengeResponse = codeField.getText().trim();
		OCRAPanel bp = this;
		boolean ok = true;
		
		// Must be 8 digits long
		if (challengeResponse.length() != 8) {
			String error = LocalizedStrings.translate("ocra_challenge_error_message_length");
			// "" + 8 turns the number into the text 8 for the %1 placeholder.
			bp.errorLabel.setText(error.replace("%1", "" + 8));
			ok = false;
		} else if (challengeResponse.matches("[0-9]+") == false) { // Must all be digits
			String error = LocalizedStrings.translate("ocra_challenge_error_message_digits");
			bp.errorLabel.setText(error);
			ok = false;
		}
		if (!ok) {
			errorLabel.setVisible(true);
			// Selects the whole entry so the next typing replaces it.
			codeField.setSelectionStart(0);
			codeField.setSelectionEnd(codeField.getText().length());
		} else {
			// The listener is called only after this panel has been removed and Pledge has been
			// laid out and repainted again.
			pledge.resetDelay();
			pledge.removePanel(this);
			pledge.validate();
			pledge.repaint();

			listener.challengeSuccess(challengeResponse);
		}
	}

	/**
	 * Receives the trimmed 8-digit value that passed validateInput.
	 */
	public static interface Listener {
		void challengeSuccess(String digits);
	}
}
