/*
 * A vertical list of customer profile names in which rows can be toggled on and off, and the
 * selected rows map back to their profiles by position. Each constructor fills the list from a
 * vector of profiles by building one row label per profile and placing the rows in a fixed
 * 22-pixel grid. Selection state lives in the row labels, and the getters translate selected row
 * positions back into the profile vector. When there are no profiles, the panel paints a
 * translucent drop image with up to four centred lines of localized hint text instead.
 */
package se.selvero.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.selvero.CustomerProfile;

import unnamed.LocalizedStrings;

final class CustomerListPanel extends JPanel
{
    /**
     * Kept parallel to profiles, so row i was built from profile i; getSelectedProfile and
     * getSelectedProfiles rely on this when they map a row back by its index.
     */
    private ArrayList<CustomerListItem> items = new ArrayList<CustomerListItem>();
    /**
     * Stays null with the no-arg constructor or a null vector, which makes paintComponent draw the
     * drop hint.
     */
    private Vector<CustomerProfile> profiles;
    private ImageIcon dropIcon = new ImageIcon(
                                         getClass().getResource("/se/selvero/images/dragDrop.png"));

    public CustomerListPanel()
    {
        // A null layout means the children are positioned only by the setBounds calls in addItem.
        super(null);

        setBackground(Color.BLACK);
        setOpaque(true);
    }

    public CustomerListPanel(Vector<CustomerProfile> profiles)
    {
        super(null);

        setBackground(Color.BLACK);
        setOpaque(true);

        // With a null vector, profiles stays null and items stays empty, so the selection getters
        // return null or an empty vector.
        if (profiles == null) {
            return;
        }

        this.profiles = profiles;

        for (CustomerProfile profile : profiles) {
            addItem(profile.getName());
        }
    }

    private void addItem(String profileName)
    {
        items.add(new CustomerListItem(profileName));
        // All children are removed and re-added on every call, so the component order always
        // matches the items list.
        removeAll();

        for (CustomerListItem item : items) {
            add(item);
            // Row i sits at y = 22 * i; for example, the third item (i = 2) is placed at y 44, 320
            // wide and 22 high.
            item.setBounds(0, items.indexOf(item) * 22, 320, 22);
        }

        repaint();
    }

    final boolean toggleItemAt(int index)
    {
        // The argument is a vertical pixel offset, and integer division by the 22-pixel row height
        // picks the row: 50 / 22 = 2 is the third row. Toggling never clears other rows, so
        // several rows can be selected at once.
        int row = index / 22;

        if (row >= items.size()) {
            return false;
        }

        if (items.get(row).isSelected()) {
            items.get(row).setSelected(false);
        } else {
            items.get(row).setSelected(true);
        }

        // Java's division truncates toward zero, so -1 / 22 is 0; an index of -1 has already
        // toggled the first row by this point and only changes the return value.
        if (index == -1) {
            repaint();
            return false;
        }

        repaint();

        return true;
    }

    final CustomerProfile getSelectedProfile()
    {
        CustomerListItem selected = null;

        // The loop does not stop at the first match, so the last selected row in list order wins.
        for (CustomerListItem item : items) {
            if (item.isSelected()) {
                selected = item;
            }
        }

        if (selected != null) {
            // items is non-empty only when profiles was set, so profiles is non-null here.
            return profiles.get(items.indexOf(selected));
        }

        return null;
    }

    final Vector<CustomerProfile> getSelectedProfiles()
    {
        Vector<CustomerProfile> selected;
        selected = new Vector<CustomerProfile>();

        // Profiles are collected in row order, not in the order they were selected.
        for (CustomerListItem item : items) {
            if (item.isSelected()) {
                selected.add(profiles.get(items.indexOf(item)));
            }
        }

        return selected;
    }

    @Override
    protected final void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);

        if (profiles == null || profiles.isEmpty()) {
            Graphics2D g2 = (Graphics2D) graphics;
            // The 40% alpha stays in effect for both the icon and the text until it is reset at
            // the end of this block.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));

            if (dropIcon != null) {
                g2.drawImage(dropIcon.getImage(), 0, 0,
                             dropIcon.getIconWidth(), dropIcon.getIconHeight(), this);
            }

            Font f = UIManager.getFont("Table.font").deriveFont(Font.BOLD, 15);
            String text = LocalizedStrings.translate("import_drop_info");
            String[] array = text.split("\n");

            FontMetrics fm = g2.getFontMetrics(f);

            // Only this first block sets the font, and the later blocks reuse it. They are safe
            // because every block requires at least two lines, so a single-line translation draws
            // no text at all.
            if (array.length >= 2) {
                Rectangle2D rect = fm.getStringBounds(array[0], g2);

                int textWidth = (int) (rect.getWidth());
                int textHeight = (int) (rect.getHeight());
                int panelHeight = getHeight();
                int panelWidth = getWidth();
                // Horizontal centring: a 320-pixel panel and a 200-pixel line give x = 160 - 100 =
                // 60.
                int x = panelWidth / 2 - textWidth / 2;
                int y = (panelHeight - textHeight) / 2 + fm.getAscent();
                g2.setFont(f);
                g2.setColor(Color.WHITE);
                // The four lines are shifted by -30, -10, +10 and +30 from the same baseline,
                // spacing them 20 pixels apart around the vertical centre.
                g2.drawString(array[0], x, y - 30);
            }

            if (array.length >= 2) {
                Rectangle2D rect = fm.getStringBounds(array[1], g2);

                int textWidth = (int) (rect.getWidth());
                int textHeight = (int) (rect.getHeight());
                int panelHeight = getHeight();
                int panelWidth = getWidth();
                int x = panelWidth / 2 - textWidth / 2;
                int y = (panelHeight - textHeight) / 2 + fm.getAscent();
                g2.setColor(Color.WHITE);
                g2.drawString(array[1], x, y - 10);
            }

            if (array.length >= 3) {
                Rectangle2D rect = fm.getStringBounds(array[2], g2);

                int textWidth = (int) (rect.getWidth());
                int textHeight = (int) (rect.getHeight());
                int panelHeight = getHeight();
                int panelWidth = getWidth();
                int x = panelWidth / 2 - textWidth / 2;
                int y = (panelHeight - textHeight) / 2 + fm.getAscent();
                g2.setColor(Color.WHITE);
                g2.drawString(array[2], x, y + 10);
            }

            if (array.length >= 4) {
                Rectangle2D rect = fm.getStringBounds(array[3], g2);

                int textWidth = (int) (rect.getWidth());
                int textHeight = (int) (rect.getHeight());
                int panelHeight = getHeight();
                int panelWidth = getWidth();
                int x = panelWidth / 2 - textWidth / 2;
                int y = (panelHeight - textHeight) / 2 + fm.getAscent();
                g2.setColor(Color.WHITE);
                g2.drawString(array[3], x, y + 30);
            }

            // The full-opacity composite is restored so that later painting on this Graphics is
            // not translucent.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }
    }

    @Override
    public final String toString()
    {
        StringBuffer buffer = new StringBuffer("");

        // One profile name per line, each followed by a newline; none without profiles.
        if (profiles != null) {
            for (CustomerProfile profile : profiles) {
                buffer.append(profile.getName() + "\n");
            }
        }

        return buffer.toString();
    }


    final class CustomerListItem extends JLabel
    {
        private ImageIcon highlightIcon = new ImageIcon(
                                          getClass().getResource("/se/selvero/images/listItem.png"));
        /**
         * This stays empty, so the overridden getText leaves the label's own painting without
         * text; the name is drawn by hand in paintComponent.
         */
        private String text = "";
        private String profileName = "";
        private boolean selected = false;

        public CustomerListItem(String profileName)
        {
            this.profileName = profileName;
            setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        }

        @Override
        public final String getText()
        {
            return text;
        }

        public final void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public final boolean isSelected()
        {
            return selected;
        }

        @Override
        protected final void paintComponent(Graphics graphics)
        {
            super.paintComponent(graphics);
            Graphics2D g2 = (Graphics2D) graphics;
            if (selected) {
                // The highlight image is stretched to the same 320 by 22 size as the row bounds.
                g2.drawImage(highlightIcon.getImage(), 0, 0, 320, 22, this);
            }
            // The dark grey copy is drawn one pixel lower than the white one, which gives the name
            // a drop shadow.
            g2.setColor(Color.DARK_GRAY);
            g2.drawString(profileName, 10, 16);
            g2.setColor(Color.WHITE);
            g2.drawString(profileName, 10, 15);
        }
    }
}
