package se.selvero.graphics;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import unnamed.LocalizedStrings;

/**
 * The About panel for Pledge
 */
final class AboutPanel extends JPanel {

    private JLabel pledgeLabel;
    private JLabel byLabel;
    private JLabel copyrightLabel;
    private JLabel versionLabel;
    private JLabel logoLabel;

    public AboutPanel(){
        // This call must come before byLabel.setVisible, because every label field stays null
        // until initComponents creates it.
        initComponents();
        // The "by" label is built and placed but never shown.
        byLabel.setVisible(false);
    }

    private void initComponents(){

        pledgeLabel = new JLabel();
        byLabel = new JLabel();
        copyrightLabel = new JLabel();
        versionLabel = new JLabel();
        logoLabel = new JLabel();

        // Black background, unlike the dark grey used by the other panels.
        setBackground(new java.awt.Color(0, 0, 0));
        // Each component goes at the x, y, width and height given in its constraints. A 280-wide
        // label at x 20 is centred on x 160, and so is the 64-wide logo at x 128 (128 + 32).
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Every font is derived from the look and feel's Table.font, so the family follows the
        // installed look and feel while the weight and size are fixed here. UIManager.getFont
        // returns null for an absent key, and deriveFont would then throw.
        pledgeLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14));
        pledgeLabel.setForeground(new java.awt.Color(255, 255, 255));
        pledgeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pledgeLabel.setText("Pledge");
        add(pledgeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 190, 280, 30));

        byLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14));
        byLabel.setForeground(new java.awt.Color(255, 255, 255));
        byLabel.setHorizontalAlignment(SwingConstants.CENTER);
        byLabel.setText(LocalizedStrings.translate("by"));
        add(byLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 310, 280, 30));

        copyrightLabel.setFont(UIManager.getFont("Table.font").deriveFont(java.awt.Font.BOLD, 10));
        copyrightLabel.setForeground(new java.awt.Color(255, 255, 255));
        copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
        copyrightLabel.setText("Copyright \u00a9 2014 Vendor, Inc. All rights reserved");
        add(copyrightLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, 280, 30));

        versionLabel.setFont(UIManager.getFont("Table.font").deriveFont(java.awt.Font.BOLD, 11));
        versionLabel.setForeground(new java.awt.Color(255, 255, 255));
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Joins the translated "version " key and Pledge's version and build number.
        versionLabel.setText(LocalizedStrings.translate("version ") + Pledge.VERSION + " build " + Pledge.getBuildNr());
        add(versionLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 230, 280, 30));

        // If the classpath resource is missing, getResource returns null and the ImageIcon
        // constructor then throws.
        logoLabel.setIcon(new ImageIcon(getClass().getResource("/se/selvero/images/mcafee64x64.png")));
        logoLabel.setText("jLabel5");
        add(logoLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(128, 80, 64, 64));

    }

}
