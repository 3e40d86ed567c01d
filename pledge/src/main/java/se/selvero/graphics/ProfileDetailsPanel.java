/*
 * Shows one profile's stored details as a column of two-line rows, with a button that leads into
 * PIN entry. The constructor reads the profile's TokenEntry and theme from pledge.getStorage() and
 * places everything at fixed positions on an absolute layout. showPinPanel pushes an InputPanel or
 * a PinCodePanel with this panel as listener. inputSuccess keeps the entered code in pendingPin
 * and calls showPinPanel again, and newPIN saves that code with the new PIN and clears it.
 * pendingPin is the one piece of state these callbacks share.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

import unnamed.Branding;
import unnamed.ConfigStore;
import unnamed.LocalizedStrings;
import unnamed.TokenEntry;

final class ProfileDetailsPanel extends JPanel
        implements InputPanel.Listener, PinCodePanel.Listener {

    private JLabel nameLabel;
    private JLabel userIdLabel;
    private JLabel customerIdLabel;
    private JLabel supportLabel;
    private JLabel supportEmailLabel;
    private JLabel supportPhoneLabel;
    private JLabel iconLabel;
    private JLabel supportUrlLabel;
    private JTextField userIdField;
    private JTextField customerIdField;
    private JTextField supportField;
    private JTextField supportEmailField;
    private JTextField supportPhoneField;
    private JTextField supportUrlField;
    private PledgeButton changePinButton;

    private Pledge pledge;
    private String profileId;
    /**
     * Set by inputSuccess; it decides which panel showPinPanel opens, and newPIN passes it to
     * saveProfileEntry and then resets it to null.
     */
    private String pendingPin = null;
    /**
     * Taken from pledge at construction; every read and the PIN save go through it.
     */
    private ConfigStore profileStore;
    /**
     * Rows added by addInfoRow; their count gives the next row's vertical position.
     */
    private ArrayList<JLabel> extraRows = new ArrayList<JLabel>();

    public ProfileDetailsPanel(Pledge pledge, String profileID) {

        // A null profile id returns before any field is set or component added, leaving an empty
        // panel with null profileStore, pledge and profileId.
        if (profileID == null) {
            return;
        }

        this.profileStore = pledge.getStorage();

        this.profileId = profileID;
        this.pledge = pledge;

        nameLabel = new JLabel();
        userIdLabel = new JLabel();
        customerIdLabel = new JLabel();
        supportLabel = new JLabel();
        supportEmailLabel = new JLabel();
        iconLabel = new JLabel();
        supportPhoneLabel = new JLabel();
        supportUrlLabel = new JLabel();

        userIdField = new JTextField();
        customerIdField = new JTextField();
        supportField = new JTextField();
        supportEmailField = new JTextField();
        changePinButton = new PledgeButton();
        supportPhoneField = new JTextField();
        supportUrlField = new JTextField();

        setBackground(new java.awt.Color(51, 51, 51));
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
            }
        });
        // Each add below gives x, y, width and height, and -1 means the component's preferred
        // size.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        nameLabel.setBackground(new java.awt.Color(255, 255, 255));
        // The name uses bold 15-point Table.font, while the detail labels and fields below use
        // bold 11-point.
        nameLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 15f));
        nameLabel.setForeground(new java.awt.Color(255, 255, 255));
        nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        nameLabel.setText("Profilnamn");
        add(nameLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 20, 170, 40));

        userIdLabel.setBackground(new java.awt.Color(255, 255, 255));
        userIdLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        userIdLabel.setForeground(new java.awt.Color(255, 255, 255));
        userIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        userIdLabel.setText(LocalizedStrings.translate("user_id") + " :");
        userIdLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        add(userIdLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 70, 100, -1));

        customerIdLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        customerIdLabel.setForeground(new java.awt.Color(255, 255, 255));
        customerIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        customerIdLabel.setText(LocalizedStrings.translate("customer_id") + " :");
        customerIdLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        add(customerIdLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 100, 100, -1));

        supportLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportLabel.setForeground(new java.awt.Color(255, 255, 255));
        supportLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        supportLabel.setText(LocalizedStrings.translate("support") + " :");
        add(supportLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 100, -1));

        supportEmailLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportEmailLabel.setForeground(new java.awt.Color(255, 255, 255));
        supportEmailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        supportEmailLabel.setText(LocalizedStrings.translate("support_email") + " :");
        add(supportEmailLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, 100, -1));

        add(iconLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 40, 40));

        userIdField.setBackground(new java.awt.Color(51, 51, 51));
        userIdField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        userIdField.setForeground(new java.awt.Color(255, 255, 255));
        userIdField.setHorizontalAlignment(SwingConstants.LEFT);
        userIdField.setText("jTextField1");
        userIdField.setBorder(null);
        add(userIdField, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 70, 190, -1));

        customerIdField.setBackground(new java.awt.Color(51, 51, 51));
        customerIdField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        customerIdField.setForeground(new java.awt.Color(255, 255, 255));
        customerIdField.setHorizontalAlignment(SwingConstants.LEFT);
        customerIdField.setText("jTextField2");
        customerIdField.setBorder(null);
        add(customerIdField, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 100, 190, -1));

        supportField.setBackground(new java.awt.Color(51, 51, 51));
        supportField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportField.setForeground(new java.awt.Color(255, 255, 255));
        supportField.setHorizontalAlignment(SwingConstants.LEFT);
        supportField.setText("jTextField3");
        supportField.setBorder(null);
        add(supportField, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 130, 190, -1));

        supportEmailField.setBackground(new java.awt.Color(51, 51, 51));
        supportEmailField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportEmailField.setForeground(new java.awt.Color(255, 255, 255));
        supportEmailField.setHorizontalAlignment(SwingConstants.LEFT);
        supportEmailField.setText("jTextField4");
        supportEmailField.setBorder(null);
        add(supportEmailField, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 160, 190, -1));

        changePinButton.setText(LocalizedStrings.translate("change_pincode"));
        // The PIN flow opens on mouse release.
        changePinButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                showPinPanel();
            }
        });
        add(changePinButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(95, 350, 130, 30));

        supportPhoneLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportPhoneLabel.setForeground(new java.awt.Color(255, 255, 255));
        supportPhoneLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        supportPhoneLabel.setText(LocalizedStrings.translate("support_phone") + " :");
        add(supportPhoneLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 190, 100, -1));

        supportUrlLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportUrlLabel.setForeground(new java.awt.Color(255, 255, 255));
        supportUrlLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        supportUrlLabel.setText(LocalizedStrings.translate("support_url") + " :");
        add(supportUrlLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 220, 100, -1));

        supportPhoneField.setBackground(new java.awt.Color(51, 51, 51));
        supportPhoneField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportPhoneField.setForeground(new java.awt.Color(255, 255, 255));
        supportPhoneField.setHorizontalAlignment(SwingConstants.LEFT);
        supportPhoneField.setText("jTextField4");
        supportPhoneField.setBorder(null);
        add(supportPhoneField, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 190, 190, -1));

        supportUrlField.setBackground(new java.awt.Color(51, 51, 51));
        supportUrlField.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11f));
        supportUrlField.setForeground(new java.awt.Color(255, 255, 255));
        supportUrlField.setHorizontalAlignment(SwingConstants.LEFT);
        supportUrlField.setText("jTextField4");
        supportUrlField.setBorder(null);
        add(supportUrlField, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 220, 190, -1));

        // fill infomation         
        TokenEntry entry = profileStore.getEntry(profileId);
        nameLabel.setText(entry.getName());
        Branding config;
        config = profileStore.loadTheme(profileId);
        // The theme's button background image serves as the profile icon and is set only when the
        // theme supplies one.
        if (config.getButtonBackgroundImage() != null) {
            ImageIcon icon;
            icon = new ImageIcon(config.getButtonBackgroundImage());
            iconLabel.setIcon(icon);
        }

        userIdField.setText(entry.getUserId());
        userIdField.setEditable(false);
        userIdField.setVisible(true);
        userIdLabel.setVisible(true);

        customerIdField.setText(entry.getCustomerID());
        customerIdField.setEditable(false);

        supportField.setText(entry.getSupportInfo());
        supportField.setEditable(false);

        supportEmailField.setText(entry.getSupportEmail());
        supportEmailField.setEditable(false);

        supportPhoneField.setText(entry.getSupportPhone());
        supportPhoneField.setEditable(false);

        supportUrlField.setText(entry.getSupportURL());
        supportUrlField.setEditable(false);

        // All the labelled fields filled above are hidden here; the visible values are the
        // TwoLineLabel rows added below.
        userIdLabel.setVisible(false);
        customerIdLabel.setVisible(false);
        supportLabel.setVisible(false);
        supportEmailLabel.setVisible(false);
        supportPhoneLabel.setVisible(false);
        supportUrlLabel.setVisible(false);

        userIdField.setVisible(false);
        customerIdField.setVisible(false);
        supportField.setVisible(false);
        supportEmailField.setVisible(false);
        supportPhoneField.setVisible(false);
        supportUrlField.setVisible(false);

        // populate the fields

        // add start space
        addInfoRow("", "", 2);

        // add user id
        String userId = entry.getUserId() != null && !entry.getUserId().isEmpty() ? entry.getUserId() : "N/A";
        // A null or an empty value both show as N/A, here and in the five rows that follow.
        addInfoRow(LocalizedStrings.translate("user_id"), userId, -1);

        // add customer id
        String customerId = entry.getCustomerID() != null && !entry.getCustomerID().isEmpty() ? entry.getCustomerID() : "N/A";
        addInfoRow(LocalizedStrings.translate("customer_id"), customerId, -1);

        // add support info
        String supportInfo = entry.getSupportInfo() != null && !entry.getSupportInfo().isEmpty() ? entry.getSupportInfo() : "N/A";
        addInfoRow(LocalizedStrings.translate("support"), supportInfo, -1);

        // add support email
        String supportEmail = entry.getSupportEmail() != null && !entry.getSupportEmail().isEmpty() ? entry.getSupportEmail() : "N/A";
        addInfoRow(LocalizedStrings.translate("support_email"), supportEmail, -1);

        // add support phone
        String supportPhone = entry.getSupportPhone() != null && !entry.getSupportPhone().isEmpty() ? entry.getSupportPhone() : "N/A";
        addInfoRow(LocalizedStrings.translate("support_phone"), supportPhone, -1);

        // add support url
        String supportUrl = entry.getSupportURL() != null && !entry.getSupportURL().isEmpty() ? entry.getSupportURL() : "N/A";
        addInfoRow(LocalizedStrings.translate("support_url"), supportUrl, -1);

        // add end space                        
        addInfoRow("", "", 1);

        // Lock type 99 hides the button. The check below can still relabel and move it, but it
        // stays hidden.
        if (profileStore.getEntry(profileID).getLockType() == 99) {
            changePinButton.setVisible(false);
        }

        // When the store does hold an entry for this profile, the button is relabelled and added
        // again with width 140. Container.add first removes it from this panel, so it is moved,
        // not duplicated.
        if (!profileStore.isMissingEntry(profileID)) {
            changePinButton.setText(LocalizedStrings.translate("pincode_add"));
            add(changePinButton, new AbsoluteConstraints(95, 350, 140, 30));
        }
    }

    /**
     * Each row is 38 pixels tall and placed at 37 + 38 × rows so far. The constructor's eight rows
     * sit at y 37, 75, ..., 303 and end at 341, just above the button at 350. drawBorder becomes
     * the SeparatorBorder side.
     */
    private JLabel addInfoRow(String label, String value, int drawBorder) {
        TwoLineLabel l = new TwoLineLabel(label, value);

        l.setForeground(new java.awt.Color(255, 255, 255));
        l.setBackground(new java.awt.Color(51, 51, 51));

        l.setHorizontalAlignment(SwingConstants.LEFT);
        l.setVerticalAlignment(SwingConstants.CENTER);
        // Non-opaque, so the panel's dark background shows through and the background colour set
        // above is not filled.
        l.setOpaque(false);

        l.setBorder(new SeparatorBorder(drawBorder));
        add(l, new AbsoluteConstraints(2, 37 + extraRows.size() * 38, 316, 38));
        extraRows.add(l);

        return l;
    }

    @Override
    public void newPIN(String pin) {
        profileStore.saveProfileEntry(profileId, pendingPin, pin);
        pendingPin = null;
    }

    public String getProfileId() {
        return profileId;
    }

    @Override
    public boolean pinVerify(String pin) {
        return profileStore.containsEntry(profileId, pin);
    }

    @Override
    public void inputSuccess(String inputCode) {
        pendingPin = inputCode;
        showPinPanel();
    }

    /**
     * The no-argument super constructor leaves JLabel's own text empty, so only the bold title and
     * the smaller plain value painted here appear.
     */
    final class TwoLineLabel extends JLabel {

        private String title;
        private String text;

        public TwoLineLabel(String title, String text) {
            this.title = title;
            this.text = text;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            g.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 12f));
            // Baselines at 16 and 30 keep both lines inside the 38-pixel row height used by
            // addInfoRow.
            g.drawString(title, 10, 16);
            g.setFont(UIManager.getFont("Table.font").deriveFont(Font.PLAIN, 10f));
            g.drawString(text, 10, 30);
        }
    }

    // side 1 draws a line at the top, 2 a line at the bottom, -1 both
    final class SeparatorBorder extends AbstractBorder {

        private int inset = 10;
        private int side;
        private boolean highlighted = false;

        public SeparatorBorder(int side) {
            this.side = side;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (side == 2 || side == -1) {
                g.setColor(Color.BLACK);
                g.drawLine(0, height - 1, width, height - 1);
            }

            if (side == 1 || side == -1) {
                g.setColor(Color.GRAY);
                g.drawLine(0, 0, width, 0);
            }
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Reports 10 pixels on every side whatever the side setting, so each row's content is
            // inset equally.
            return new Insets(inset, inset, inset, inset);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            insets.top = inset;
            insets.bottom = inset;
            insets.right = inset;
            insets.left = inset;
            return insets;
        }
    }

    /**
     * With no stored entry and no code entered yet, InputPanel is pushed; in every other case
     * PinCodePanel is. Each gets the theme's background and logo images, either of which is null
     * when the theme lacks it. pledge is then validated and repainted so the pushed panel is laid
     * out and shown.
     */
    private void showPinPanel() {

        ConfigStore pledgeConfig = pledge.getStorage();
        Branding config = pledgeConfig.loadTheme(profileId);

        if (profileStore.isMissingEntry(profileId) && pendingPin == null) {
            ImageIcon bg = null;
            ImageIcon logo = null;
            if (config.getBackgroundImage() != null) {
                bg = new ImageIcon(config.getBackgroundImage());
            }

            if (config.getLogotypeImage() != null) {
                logo = new ImageIcon(config.getLogotypeImage());
            }

            pledge.pushPanel(new InputPanel(pledge, this, "", bg, logo));
            pledge.validate();
            pledge.repaint();
            return;
        }

        ImageIcon bg = null;
        ImageIcon logo = null;
        if (config.getBackgroundImage() != null) {
            bg = new ImageIcon(config.getBackgroundImage());
        }

        if (config.getLogotypeImage() != null) {
            logo = new ImageIcon(config.getLogotypeImage());
        }

        pledge.pushPanel(new PinCodePanel(pledge, this, bg, logo));
        pledge.validate();
        pledge.repaint();
    }
}
