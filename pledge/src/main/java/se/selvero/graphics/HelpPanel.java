/*
 * Shows a read-only, scrollable help text under a title, plus a button for the user manual. The
 * button opens a local PDF in the docs folder with the desktop's default application when the file
 * exists and the platform supports Desktop. Otherwise it opens the HelpURL setting, or a built-in
 * default, in the web browser.
 */
package se.selvero.graphics;

import java.awt.Desktop;
import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import se.selvero.misc.AppConfig;
import se.selvero.misc.LaunchDefaultWebBrowser;

import unnamed.LocalizedStrings;
import unnamed.Logger;
import unnamed.LoggerFactory;

/**
 * The help panel for Pledge
 */
final class HelpPanel extends JPanel {

    /**
     * Settings source, read only for the HelpURL property when the manual button falls back to the
     * web.
     */
    private AppConfig pledge;
    private Logger log = LoggerFactory.getLogger("HelpPanel");
    private JLabel titleLabel;
    private JScrollPane scrollPane;
    private JTextArea helpText;
    private PledgeButton manualButton;

    public HelpPanel(AppConfig pledge){

        this.pledge = pledge;
        initComponents();
        // Scrolls to the top once the text is in place, so the help opens at its beginning.
        scrollPane.getVerticalScrollBar().setValue(
                scrollPane.getVerticalScrollBar().getMinimum());
    }

    private void initComponents(){

        scrollPane = new javax.swing.JScrollPane();
        helpText = new javax.swing.JTextArea();
        manualButton = new PledgeButton();
        titleLabel = new JLabel();

        setBackground(new java.awt.Color(51, 51, 51));
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        scrollPane.setBackground(new java.awt.Color(51, 51, 51));
        scrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        helpText.setEditable(false);
        helpText.setBackground(new java.awt.Color(51, 51, 51));
        helpText.setColumns(20);
        helpText.setForeground(new java.awt.Color(255, 255, 255));
        helpText.setLineWrap(true);
        helpText.setRows(5);
        // The two translated texts are joined with no separator, so any spacing between them must
        // come from the translations.
        helpText.setText(LocalizedStrings.translate("help_text") + 
                LocalizedStrings.translate("pledge_information"));
        helpText.setWrapStyleWord(true);
        scrollPane.setViewportView(helpText);

        add(scrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 43, 280, 370));

        manualButton.setText(LocalizedStrings.translate("button_more_information"));
        manualButton.setToolTipText("<html><b>Help</b> - Get online help");
        manualButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                // The path is relative to the working directory, so the manual is found only when
                // the program runs from the folder that holds docs.
                File manual = new File("docs" + File.separator + 
                        "Pledge_User_Manual_2.2.pdf");
                if( manual.exists() && Desktop.isDesktopSupported() ) {
                    try{
                        Desktop.getDesktop().open(manual);
                    } catch(Exception e) {
                        log.error("Failed to open " + manual.getAbsolutePath());
                    }
                } else {
                    /** Use online manual instead */
                    String helpUrl = pledge.getProperty("HelpURL", "http://www.vendor.example/otp");
                    LaunchDefaultWebBrowser.openURL(helpUrl);
                }
            }
        });
        add(manualButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 430, 200, 30));

        titleLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 15));
        titleLabel.setForeground(new java.awt.Color(255, 255, 255));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText(LocalizedStrings.translate("help_info"));
        add(titleLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 280, -1));
    }

}
