/*
 * Builds the settings screen: a header over a container of menu rows, each of which opens another
 * screen. initComponents must run first, because createMenuLabel adds rows to menuContainer and
 * stacks them by how many it has already made. The constructor then creates the about, proxy,
 * master password and import rows in that order. Each row gets a mouse listener that pushes a new
 * panel onto pledge on click and shows the pressed colours while the button is held. All rows and
 * the header share the bottom-line border style.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

import unnamed.LocalizedStrings;

/**
 * This is the view for Settings and the main menu of Pledge.
 *
 */
final class SettingsPanel extends JPanel {

    /**
     * Rows created so far; its size sets the next row's y position.
     */
    private ArrayList<JLabel> menuLabels = new ArrayList<>();
    
    private JPanel menuContainer;

    /**
     * The normal and pressed pairs are swapped by each row's press and release handlers; the
     * pressed colours are darker in background and dimmer in text.
     */
    private Color normalBackground = new Color(51, 51, 51);
    private Color pressedBackground = new Color(41, 41, 41);
    private Color normalForeground = new Color(255, 255, 255);
    private Color pressedForeground = new Color(155, 155, 155);
    /**
     * Package-visible menu row, assigned in the constructor rather than in initComponents.
     */
    JLabel importLabel;
    private JLabel placeholderLabel;
    private JLabel settingsInfoLabel;

    public SettingsPanel(final Pledge pledge) {
        initComponents();
        
        aboutLabel = createMenuLabel(LocalizedStrings.translate("about"));
        aboutLabel.setToolTipText(LocalizedStrings.translate("button_about_tool_tip"));
        // A click builds a new AboutPanel each time and pushes it; validate and repaint make the
        // pushed panel appear.
        aboutLabel.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                pledge.pushPanel(new AboutPanel());
                pledge.validate();
                pledge.repaint();
            }

            // Highlight label
            @Override
            public final void mousePressed(MouseEvent e) {
                aboutLabel.setBackground(pressedBackground);
                aboutLabel.setForeground(pressedForeground);
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
                // Release restores the normal colours, so the highlight lasts only while the
                // button is held.
                aboutLabel.setBackground(normalBackground);
                aboutLabel.setForeground(normalForeground);
            }
        });
        
        proxyLabel = createMenuLabel(LocalizedStrings.translate("proxy_info"));
        proxyLabel.setToolTipText(LocalizedStrings.translate("button_proxy_settings_tool_tip"));
        // Same pattern as the about row, but the proxy screen is given the pledge reference.
        proxyLabel.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                pledge.pushPanel(new ProxySettingsPanel(pledge));
                pledge.validate();
                pledge.repaint();
            }

            // Highlight label
            @Override
            public final void mousePressed(MouseEvent e) {
                proxyLabel.setBackground(pressedBackground);
                proxyLabel.setForeground(pressedForeground);
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
                proxyLabel.setBackground(normalBackground);
                proxyLabel.setForeground(normalForeground);
            }
        });

        masterPasswordLabel = createMenuLabel(LocalizedStrings.translate("master_password"));
        masterPasswordLabel.setToolTipText(LocalizedStrings.translate("button_master_password_tool_tip"));
        // Each click creates a new master password panel rather than reusing an earlier one.
        masterPasswordLabel.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                pledge.pushPanel(new MasterPasswordSetPanel(pledge));
                pledge.validate();
                pledge.repaint();
            }

            // Highlight label
            @Override
            public final void mousePressed(MouseEvent e) {
                masterPasswordLabel.setBackground(pressedBackground);
                masterPasswordLabel.setForeground(pressedForeground);
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
                masterPasswordLabel.setBackground(normalBackground);
                masterPasswordLabel.setForeground(normalForeground);
            }
        });

        importLabel = createMenuLabel(LocalizedStrings.translate("import"));
        importLabel.setToolTipText(LocalizedStrings.translate("goto_import_tool_tip"));
        // The import screen is also created fresh on each click with the pledge reference.
        importLabel.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                pledge.pushPanel(new ImportPanel(pledge));
                pledge.validate();
                pledge.repaint();
            }

            // Highlight label
            @Override
            public final void mousePressed(MouseEvent e) {
                importLabel.setBackground(pressedBackground);
                importLabel.setForeground(pressedForeground);
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
                importLabel.setBackground(normalBackground);
                importLabel.setForeground(normalForeground);
            }
        });
    }

    /**
     * Styles a menu row and places it at y = 35 + 40 × the number of rows already made: about at
     * 35, proxy at 75, master password at 115 and import at 155. The start at 35 is where the
     * header, placed at -5 with a height of 40, ends. Each row is 316 wide from x 2, leaving a
     * 2-pixel margin on both sides of the 320 container.
     */
    private JLabel createMenuLabel(String text){
        JLabel label = new JLabel();
            label.setFont(javax.swing.UIManager.getFont("Table.font").deriveFont(Font.BOLD, 13.0F));
            label.setForeground(new Color(255, 255, 255));
            label.setBackground(new Color(51, 51, 51));
            label.setHorizontalAlignment(SwingConstants.LEFT);
            label.setVerticalAlignment(SwingConstants.CENTER);
            label.setOpaque(true);
            // The border's 10-pixel insets keep the left-aligned text away from the row edge; its
            // bottom two pixel rows are the separator line.
            label.setBorder(new BottomLineBorder());
            label.setText(text);
        menuContainer.add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(2, 35+(menuLabels.size()*40), 316, 40));
        menuLabels.add(label);
        return label;
    }

    /**
     * Sets up the header and the menu container; the constructor calls it before creating any row,
     * which needs menuContainer.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        placeholderLabel = new JLabel();
        settingsInfoLabel = new JLabel();

        placeholderLabel.setText("jLabel1");

        setBackground(new java.awt.Color(51, 51, 51));
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        settingsInfoLabel.setBackground(new java.awt.Color(51, 51, 51));
        settingsInfoLabel.setFont(javax.swing.UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14.0F));
        settingsInfoLabel.setForeground(new java.awt.Color(255, 255, 255));
        settingsInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        settingsInfoLabel.setText(LocalizedStrings.translate("settings_info"));
        settingsInfoLabel.setBorder(new BottomLineBorder());
        // Placed at y -5, so its top 5 pixels fall outside the panel and the visible header ends
        // at y 35, where the first row begins.
        add(settingsInfoLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(2, -5, 316, 40));
        settingsInfoLabel.setOpaque(true);

        // The container covers the whole 320 by 480 area, header included. The header was added
        // first and has the lower child index, which Swing paints last, so it stays on top.
        menuContainer = new JPanel();
        menuContainer.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        menuContainer.setBackground(new Color(51, 51, 51));
        add(menuContainer,new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 320, 480));

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Assigned in the constructor before any of their listeners can fire, so the handlers always
     * find them set.
     */
    JLabel aboutLabel;
    JLabel proxyLabel;
    JLabel masterPasswordLabel;

    /**
     * Draws a two-line separator along the bottom edge and reserves a fixed inset on every side of
     * the component.
     */
    final class BottomLineBorder extends AbstractBorder {

        private int thickness = 10;
        private java.awt.Color color = Color.GRAY;

        @Override
        public final void paintBorder(java.awt.Component component, java.awt.Graphics g, int x, int y, int width, int height) {
            g.setColor(Color.BLACK);
            // A black line at height-2 and a gray line at height-1 form a ridge along the last two
            // pixel rows, drawn across the full width.
            g.drawLine(0, height-2, width, height-2);
            g.setColor(Color.GRAY);
            g.drawLine(0, height-1, width, height-1);
        }

        @Override
        public final java.awt.Insets getBorderInsets(java.awt.Component component) {
            // Ten pixels on every side, so a 40-pixel row leaves 20 pixels of height for its text.
            return new java.awt.Insets(thickness, thickness, thickness, thickness);
        }

        @Override
        public final java.awt.Insets getBorderInsets(java.awt.Component component, java.awt.Insets insets) {
            // Fills the caller's Insets and returns that same object, so no new object is
            // allocated.
            insets.left = insets.top = insets.right = insets.bottom = thickness;
            return insets;
        }
    }

}
