/*
 * Shows a confirmation screen for deleting the profile selected in pledge's source list, using
 * that profile's theme images. The constructor reads the selection, the storage and the theme,
 * then fills in the prompt. Deletion runs through removeProfile, which is reached from the OK
 * button or from inputSuccess. removeProfile removes the profile through the source, picks the
 * next view from the profiles left, and then takes this panel away and refreshes the window.
 * Cancel deletes nothing and only asks pledge to reload its panels.
 */
package se.selvero.graphics;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import unnamed.Branding;
import unnamed.LocalizedStrings;
import unnamed.PledgeStorageImpl;

/**
 * This is the view for deleting a profile.
 *
 */
final class DeleteProfilePanel extends BackgroundPanel implements InputPanel.Listener{

    /**
     * The button listeners read this field only when clicked, so setting it after initComponents
     * in the constructor is early enough.
     */
    private Pledge pledge;
    /**
     * Fixed at construction; null means nothing was selected, and the constructor then stops
     * before theming or filling the prompt.
     */
    private String profileId;
    private PledgeStorageImpl profileStore;
    private JLabel titleLabel;
    private PledgeButton cancelButton;
    private PledgeButton okButton;
    private PledgeLabel messageLabel;

    public DeleteProfilePanel(Pledge pledge){
        super(true);
        initComponents();

        this.pledge = pledge;
        this.profileStore = pledge.getStorage();
        this.profileId = pledge.getSource().getSelectedProfile();

        // With no selection there is nothing to delete, so pledge reloads its panels and the rest
        // of setup, including the prompt text, is skipped.
        if(this.profileId == null){
            pledge.reloadPanels();
            return;
        }

        // Each theme image is applied only when the theme supplies one.
        Branding branding = pledge.getStorage().loadTheme(profileId);
        if(branding.getBackgroundImage() != null)
            super.setBackground(new ImageIcon(branding.getBackgroundImage()));
        if(branding.getLogotypeImage() != null)
            super.setLogotype(new ImageIcon(branding.getLogotypeImage()));

        titleLabel.setText(LocalizedStrings.translate("delete_profile"));
        titleLabel.setVisible(false);

        // Puts the profile's display name into the %1 slot; a template "Remove %1?" and the name
        // "Work" give "Remove Work?". This replaces the placeholder text set in initComponents.
        String delTxt = LocalizedStrings.translate("remove_profile_confirm");
        String message = delTxt.replace("%1", profileStore.getEntry(profileId).getName());
        messageLabel.setText(message);
        messageLabel.setOpaque(false);

    }

    /**
     * Places the two buttons, the title and the message at absolute positions given as x, y,
     * width, height; OK sits at x 40 and Cancel at x 180, both at y 250.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
// <editor-fold defaultstate="collapsed" desc="Generated Code">
        org.netbeans.lib.awtextra.AbsoluteConstraints absoluteConstraints5 = null;
        org.netbeans.lib.awtextra.AbsoluteConstraints absoluteConstraints6 = null;
        org.netbeans.lib.awtextra.AbsoluteConstraints absoluteConstraints7 = null;
        org.netbeans.lib.awtextra.AbsoluteConstraints absoluteConstraints8 = null;

        cancelButton = new PledgeButton();
        okButton = new PledgeButton();
        titleLabel = new JLabel();
        messageLabel = new PledgeLabel();
        

        cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
        cancelButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent e) {
                // Cancel removes nothing; it only asks pledge to reload its panels.
                pledge.reloadPanels();
            }
        });
        absoluteConstraints5 = new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 250, 100, 30);
        add(cancelButton, absoluteConstraints5);

        okButton.setText(LocalizedStrings.translate("ok").toUpperCase());
        okButton.addMouseListener(new MouseAdapter() {
            public final void mouseReleased(MouseEvent e) {
                removeProfile();
            }
        });
        absoluteConstraints6 = new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 250, 100, 30);
        add(okButton, absoluteConstraints6);

        titleLabel.setFont(javax.swing.UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14.0F));
        titleLabel.setForeground(new java.awt.Color(255, 255, 255));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText(LocalizedStrings.translate("delete_profile"));
        // A height of -1 lets the title use its preferred height.
        absoluteConstraints7 = new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 280, (-1));
        add(titleLabel, absoluteConstraints7);

        // Placeholder prompt, overwritten in the constructor once the profile name is known.
        messageLabel.setText(LocalizedStrings.translate("delete_profile_confirm")+" x"+"?");
        absoluteConstraints8 = new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 180, 280, 60);
        add(messageLabel, absoluteConstraints8);

    }
// </editor-fold>//GEN-END:initComponents

    private void removeProfile(){
        // Removal goes through the source list; the checks below then read the storage to see
        // which profiles remain.
        pledge.getSource().removeProfile(profileId);

        if(!profileStore.listNames().isEmpty()){
            // The first remaining name becomes the new selection. What shows it depends on slot 1
            // of pledge's panels: if that is the list, the source list is shown again; if it is a
            // profile panel, that panel is replaced by one for the new selection; otherwise a new
            // profile panel is pushed.
            String first = profileStore.listNames().firstElement();
            pledge.getSource().select(first);
            if(pledge.getPanels().get(1) != null && pledge.getPanels().get(1) instanceof ProfileListPanel){ // reload tab
                pledge.showPanel(pledge.getSource());
            }else if (pledge.getPanels().get(1) != null && pledge.getPanels().get(1) instanceof PasswordProfilePanel){
                pledge.replacePanel(new PasswordProfilePanel(pledge,first), pledge.getPanels().get(1));
            }else{
                pledge.pushPanel(new PasswordProfilePanel(pledge,first));
            }
        }else{ // last profile deleted, show info panel
            // With no profiles left there is nothing to select, so the about panel is shown.
            pledge.showPanel(new AboutPanel());
        }
        // This panel is removed only after the next view is in place. Validate and repaint then
        // show the change, and a garbage collection is requested.
        pledge.removePanel(this);
        pledge.validate();
        pledge.repaint();
        Runtime.getRuntime().gc();
    }

    @Override
    public final boolean pinVerify(String word){
        return profileStore.containsEntry(profileId, word);
    }

    @Override
    public final void inputSuccess(String word){
        removeProfile();
    }

}
