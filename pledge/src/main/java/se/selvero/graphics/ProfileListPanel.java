/*
 * Draws the stored profiles as a vertical stack of 22-pixel rows and tracks which row is selected.
 * reload builds one row per storage name, in listNames order. Every lookup relies on row i
 * standing for listNames entry i, so reload must run after the storage changes; removeProfile does
 * this itself. The selection lives in each row's flag. The select methods clear the other rows
 * before marking one, unless the target row is already marked, and each row paints its own
 * highlight.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import unnamed.PledgeStorageImpl;

/**
 * This panel lists the profiles.
 *
 */
final class ProfileListPanel extends JPanel {

    private ArrayList<ProfileItemLabel> profileItems = new ArrayList<>();

    private PledgeStorageImpl profileStore;

    public ProfileListPanel(final PledgeStorageImpl profileStore) {
        // There is no layout manager, so each row is placed by the setBounds call in reload.
        super(null);
        this.profileStore = profileStore;

        this.setBackground(Color.BLACK);
        setOpaque(true);
        reload();
    }

    final void reload(){
        // Emptying both the panel and the list first keeps rows and names in step.
        removeAll();
        profileItems.clear();
        for (String temp : profileStore.listNames()) {
            final String label;
            label = profileStore.getEntry(temp).getName();
            
            profileItems.add(new ProfileItemLabel(label));
            // Each pass re-adds every row made so far; adding a component that is already in this
            // panel moves it rather than duplicating it. A row's y is its index times 22, so the
            // third row sits at 44.
            for (ProfileItemLabel profileItem : profileItems) {
                this.add(profileItem);
                profileItem.setBounds(0, 22 * profileItems.indexOf(profileItem), 320, 22);
            }
        }
        repaint();
    }

    /**
     * Remove profile.
     *
     * @param profile
     */
    final void removeProfile(final String profile){
        // Unknown names are ignored, so nothing is deleted and nothing is rebuilt.
        if(!profileStore.listNames().contains(profile))
            return;

        profileStore.deleteProfile(profile);
        reload();
    }

    /**
     * Select profile by clicking.
     *
     * @param yPosition
     * @return true if a profile is present on location, false otherwise
     */
    final boolean selectIfPresent(final int yPosition){
        // Finds the row under a click: y 50 gives 50/22 = 2, the third row. Rows past the end
        // return false.
        int index = yPosition/22;
        if(index >= profileItems.size())
            return false;

        if(!profileItems.get(index).isSelected()){
            for (final ProfileItemLabel label : profileItems) {
                label.setSelected(false);
            }
        }
        // -1 acts as a deselect request. Java division truncates toward zero, so -1/22 is row 0,
        // which passes the bounds check whenever a row exists. The clearing above runs unless row
        // 0 is already selected, and no row is marked.
        if(yPosition == -1){
            repaint();
            return false;
        }
        profileItems.get(index).setSelected(true);
        repaint();
        return true;
    }

    /**
     * Select profile.
     */
    final void select(String profile){
        // Null clears every row; a name not in storage leaves the selection as it was.
        if(profile != null && !profileStore.listNames().contains(profile))
            return;

        for (final ProfileItemLabel label : profileItems) {
            label.setSelected(false);
        }
        if(profile == null){
            repaint();
            return;
        }
        // Relies on row order matching listNames, which holds after reload.
        profileItems.get(profileStore.listNames().indexOf(profile)).setSelected(true);
        repaint();
    }

    final String getSelectedProfile(){
        // If several rows are marked, the last one is used here, while getSelectedIndex returns
        // the first.
        ProfileItemLabel selected = null;
        for (final ProfileItemLabel label : profileItems) {
            if (label.isSelected()) {
                selected = label;
            }
        }
        if(selected != null)
            return profileStore.listNames().get(profileItems.indexOf(selected));
        else
            return null;
    }

    final int getSelectedIndex(){
        for (final ProfileItemLabel label : profileItems) {
            if (label.isSelected()) {
                return profileItems.indexOf(label);
            }
        }
        return -1;
    }

    final void setSelectedIndex(int value){
        // An index past the end, or a row that is already selected, changes nothing and skips the
        // repaint.
        if(value>=profileItems.size())
            return;
        if(profileItems.get(value).isSelected())
            return;
            
        for (ProfileItemLabel label : profileItems){
            label.setSelected(false);
        }
        profileItems.get(value).setSelected(true);
        repaint();
    }


    /**
     * One list row; it paints its own highlight and name instead of using JLabel text.
     */
    final class ProfileItemLabel extends JLabel {

        /**
         * Highlight image loaded from the classpath by each row and stretched to the 320 by 22 row
         * while selected.
         */
        private ImageIcon selectedIcon = new ImageIcon(getClass().getResource("/se/selvero/images/listItem.png"));
        private String labelText = "";
        private String profileName = "";
        private boolean selected = false;

        public ProfileItemLabel(final String profileName) {
            super();
            this.profileName = profileName;
            this.setFont(javax.swing.UIManager.getFont("Table.font").deriveFont(Font.BOLD,11.0F));
        }

        @Override
        final public String getText() {
            return labelText;
        }

        public final void setSelected(final boolean value) {
            selected = value;
        }

        public final boolean isSelected() {
            return this.selected;
        }

        @Override
        protected final void paintComponent(final Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            if (selected) {
                g2d.drawImage(selectedIcon.getImage(), 0, 0, 320, 22, this);
            }
            // The name is drawn in dark gray one pixel lower and then in white, leaving a shadow
            // under the text.
            g2d.setColor(Color.DARK_GRAY);
            g2d.drawString(profileName, 10, 16);
            g2d.setColor(Color.WHITE);
            g2d.drawString(profileName, 10, 15);
        }
    }
    /**
     * Lists one display name per line, each ending in a newline, in listNames order.
     */
    @Override
    /** List profile array contents. */
    public final String toString(){
        StringBuffer buffer = new StringBuffer("");
        for (String name : profileStore.listNames()) {
            buffer.append(profileStore.getEntry(name).getName()+"\n");
        }
        return buffer.toString();
    }
}
