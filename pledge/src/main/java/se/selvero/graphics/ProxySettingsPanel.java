/*
 * Builds the proxy configuration form and persists the user's choices through the owner's
 * AppConfig. The constructor creates every widget, places it with absolute coordinates, loads the
 * stored values and then selects the matching mode radio. While the form is open, listeners keep
 * the host, port and PAC fields enabled and coloured according to the automatic checkbox and the
 * selected mode. Save writes five USER-scope properties and returns to the start panel; Cancel
 * returns without writing anything, so edits made in the fields are discarded.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import se.selvero.misc.AppConfig;

import unnamed.CodecUtils;
import unnamed.LocalizedStrings;
import unnamed.ProxyMethod;

final class ProxySettingsPanel extends JPanel
{
    /**
     * Used twice: once to reach the configuration at construction and again to leave the form
     * through resetToStartPanel.
     */
    private Pledge owner;
    /**
     * Read in the constructor and written only by the Save handler.
     */
    private AppConfig settings;
    /**
     * Makes the three mode radios mutually exclusive. No radio is selected until a stored method
     * matches one of them or the user clicks one.
     */
    private ButtonGroup modeGroup;
    private JCheckBox autoProxyBox;
    private JLabel hostLabel;
    private JLabel portLabel;
    private JLabel pacLabel;
    private JLabel infoLabel;
    private JPanel autoProxyPanel;
    private JPanel systemPanel;
    private JPanel autoDetectPanel;
    private JPanel manualPanel;
    private JPanel headerPanel;
    private JRadioButton systemRadio;
    private JRadioButton wpadRadio;
    private JRadioButton manualRadio;
    private JTextField hostField;
    private JTextField portField;
    private JTextField pacField;
    private PledgeButton cancelButton;
    private PledgeButton saveButton;

    public ProxySettingsPanel(Pledge owner)
    {
        this.owner = owner;

        // The owner's storage must already be available when this panel is constructed, because
        // the stored values are read further down in this constructor.
        settings = owner.getStorage().getConfig();

        modeGroup = new ButtonGroup();
        cancelButton = new PledgeButton();
        saveButton = new PledgeButton();
        autoProxyPanel = new JPanel();
        autoProxyBox = new JCheckBox();
        systemPanel = new JPanel();
        systemRadio = new JRadioButton();
        autoDetectPanel = new JPanel();
        wpadRadio = new JRadioButton();
        pacLabel = new JLabel();
        pacField = new JTextField();
        manualPanel = new JPanel();
        hostLabel = new JLabel();
        portLabel = new JLabel();
        hostField = new JTextField();
        portField = new JTextField();
        manualRadio = new JRadioButton();
        headerPanel = new JPanel();
        infoLabel = new JLabel();

        setBackground(new Color(51, 51, 51));
        setLayout(new AbsoluteLayout());

        cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
        // The listener reacts on mouse release, and the handler writes nothing, so every unsaved
        // change in the fields is dropped.
        cancelButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public final void mouseReleased(MouseEvent event)
            {
                owner.resetToStartPanel();
            }
        });
        add(cancelButton, new AbsoluteConstraints(180, 425, 100, 30));

        saveButton.setText(LocalizedStrings.translate("save").toUpperCase());
        saveButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public final void mouseReleased(MouseEvent event)
            {
                // Boolean.toString stores "true" or "false". The loader compares
                // case-insensitively against "TRUE", so the value round-trips. Host, port and URL
                // are stored exactly as typed, with no parsing.
                settings.setProperty("AutomaticProxy",
                                     Boolean.toString(autoProxyBox.isSelected()),
                                     AppConfig.Scope.USER);
                settings.setProperty("ProxyHost", hostField.getText(), AppConfig.Scope.USER);
                settings.setProperty("ProxyPort", portField.getText(), AppConfig.Scope.USER);
                settings.setProperty("PACURL", pacField.getText(), AppConfig.Scope.USER);

                // If no radio is selected, the method stays empty. An empty stored value makes the
                // loader below skip radio selection entirely.
                String method = "";

                if (systemRadio.isSelected()) {
                    method = ProxyMethod.SYSTEM.toString();
                } else if (wpadRadio.isSelected()) {
                    method = ProxyMethod.WPAD.toString();
                } else if (manualRadio.isSelected()) {
                    method = ProxyMethod.MANUAL.toString();
                }

                settings.setProperty("ManualProxyMethod", method, AppConfig.Scope.USER);

                owner.resetToStartPanel();
            }
        });
        add(saveButton, new AbsoluteConstraints(40, 425, 100, 30));

        autoProxyPanel.setBackground(new Color(51, 51, 51));
        autoProxyPanel.setForeground(new Color(255, 255, 255));
        autoProxyPanel.setLayout(new AbsoluteLayout());

        autoProxyBox.setBackground(new Color(51, 51, 51));
        autoProxyBox.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        autoProxyBox.setForeground(new Color(255, 255, 255));
        autoProxyBox.setText(LocalizedStrings.translate("proxy_automatic"));
        autoProxyBox.setToolTipText(CodecUtils.toHtmlBlock(LocalizedStrings.translate(
                                                           "proxy_automatic_tool_tip")));
        // Only the radios are enabled or disabled here. Changing a radio's enabled state changes
        // its button model, and that fires its change listeners. As a result, the WPAD and manual
        // listeners below re-evaluate their fields whenever this box is clicked.
        autoProxyBox.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                systemRadio.setEnabled(!autoProxyBox.isSelected());
                wpadRadio.setEnabled(!autoProxyBox.isSelected());
                manualRadio.setEnabled(!autoProxyBox.isSelected());
            }
        });
        // A width and height of -1 in AbsoluteConstraints mean the component keeps its preferred
        // size.
        autoProxyPanel.add(autoProxyBox, new AbsoluteConstraints(10, 0, -1, -1));

        add(autoProxyPanel, new AbsoluteConstraints(2, 60, 316, 40));

        systemPanel.setBackground(new Color(51, 51, 51));
        systemPanel.setLayout(new AbsoluteLayout());

        systemRadio.setBackground(new Color(51, 51, 51));
        modeGroup.add(systemRadio);
        systemRadio.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        systemRadio.setForeground(new Color(255, 255, 255));
        systemRadio.setText(CodecUtils.toHtmlBlock(LocalizedStrings.translate(
                                                   "proxy_system_settings")));
        systemRadio.setToolTipText(LocalizedStrings.translate("proxy_system_settings_tool_tip"));
        systemPanel.add(systemRadio, new AbsoluteConstraints(20, 10, -1, -1));

        add(systemPanel, new AbsoluteConstraints(2, 105, 316, 50));

        autoDetectPanel.setBackground(new Color(51, 51, 51));
        autoDetectPanel.setLayout(new AbsoluteLayout());

        wpadRadio.setBackground(new Color(51, 51, 51));
        modeGroup.add(wpadRadio);
        wpadRadio.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        wpadRadio.setForeground(new Color(255, 255, 255));
        wpadRadio.setText(CodecUtils.toHtmlBlock(LocalizedStrings.translate("proxy_auto_detect")));
        wpadRadio.setToolTipText(CodecUtils.toHtmlBlock(LocalizedStrings.translate(
                                                        "proxy_auto_detect_tool_tip")));
        // Change events also arrive for rollover, press and enable changes, not just for
        // selection, so the field state is recomputed from scratch each time. The automatic box
        // takes precedence: while it is ticked, the PAC field stays disabled and grey (200)
        // whatever the radio state is. Otherwise the field is enabled and white (255) only while
        // WPAD is selected.
        wpadRadio.addChangeListener(new ChangeListener()
        {
            public final void stateChanged(ChangeEvent event)
            {
                if (autoProxyBox.isSelected()) {
                    pacField.setEnabled(false);
                    pacField.setBackground(new Color(200, 200, 200));
                    pacLabel.setEnabled(false);
                } else {

                    if (wpadRadio.isSelected()) {
                        pacField.setBackground(new Color(255, 255, 255));
                    } else {
                        pacField.setBackground(new Color(200, 200, 200));
                    }

                    pacField.setEnabled(wpadRadio.isSelected());
                    pacLabel.setEnabled(wpadRadio.isSelected());
                }
            }
        });
        autoDetectPanel.add(wpadRadio, new AbsoluteConstraints(20, 10, -1, -1));

        pacLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        pacLabel.setForeground(new Color(255, 255, 255));
        pacLabel.setText(LocalizedStrings.translate("wpad_url") + " :");
        autoDetectPanel.add(pacLabel, new AbsoluteConstraints(40, 40, 250, -1));

        pacField.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        autoDetectPanel.add(pacField, new AbsoluteConstraints(40, 60, 240, -1));

        add(autoDetectPanel, new AbsoluteConstraints(2, 155, 316, 100));

        manualPanel.setBackground(new Color(51, 51, 51));
        manualPanel.setLayout(new AbsoluteLayout());

        hostLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        hostLabel.setForeground(new Color(255, 255, 255));
        hostLabel.setText(LocalizedStrings.translate("proxy_host") + " :");
        manualPanel.add(hostLabel, new AbsoluteConstraints(40, 40, 250, -1));

        portLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        portLabel.setForeground(new Color(255, 255, 255));
        portLabel.setText(LocalizedStrings.translate("proxy_port") + " :");
        manualPanel.add(portLabel, new AbsoluteConstraints(40, 90, 250, -1));

        hostField.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        manualPanel.add(hostField, new AbsoluteConstraints(40, 60, 240, -1));

        portField.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        manualPanel.add(portField, new AbsoluteConstraints(40, 110, 240, -1));

        manualRadio.setBackground(new Color(51, 51, 51));
        modeGroup.add(manualRadio);
        manualRadio.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        manualRadio.setForeground(new Color(255, 255, 255));
        manualRadio.setText(LocalizedStrings.translate("proxy_manual"));
        manualRadio.setToolTipText(LocalizedStrings.translate("proxy_manual_tool_tip"));
        // Mirrors the WPAD listener for the host and port pair. Both fields and their labels are
        // enabled, with a white background, only when the automatic box is clear and the manual
        // mode is selected.
        manualRadio.addChangeListener(new ChangeListener()
        {
            public final void stateChanged(ChangeEvent event)
            {
                if (autoProxyBox.isSelected()) {
                    hostField.setBackground(new Color(200, 200, 200));
                    portField.setBackground(new Color(200, 200, 200));
                    hostField.setEnabled(false);
                    portField.setEnabled(false);
                    hostLabel.setEnabled(false);
                    portLabel.setEnabled(false);
                } else {
                    if (manualRadio.isSelected()) {
                        hostField.setBackground(new Color(255, 255, 255));
                        portField.setBackground(new Color(255, 255, 255));
                    } else {
                        hostField.setBackground(new Color(200, 200, 200));
                        portField.setBackground(new Color(200, 200, 200));
                    }

                    hostField.setEnabled(manualRadio.isSelected());
                    portField.setEnabled(manualRadio.isSelected());
                    hostLabel.setEnabled(manualRadio.isSelected());
                    portLabel.setEnabled(manualRadio.isSelected());
                }
            }
        });
        manualRadio.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {

            }
        });
        manualPanel.add(manualRadio, new AbsoluteConstraints(20, 10, -1, -1));

        add(manualPanel, new AbsoluteConstraints(2, 255, 316, 150));

        headerPanel.setBackground(new Color(51, 51, 51));
        headerPanel.setLayout(new AbsoluteLayout());

        infoLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14));
        infoLabel.setForeground(new Color(255, 255, 255));
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setText(LocalizedStrings.translate("proxy_info"));
        headerPanel.add(infoLabel, new AbsoluteConstraints(18, 10, 280, -1));

        add(headerPanel, new AbsoluteConstraints(2, 0, 316, 50));

        //Load the saved proxy settings
        boolean automatic = settings.getProperty("AutomaticProxy", "FALSE").equalsIgnoreCase(
                            "TRUE");
        // Calling setSelected does not fire the action listener at 401, so the radios are disabled
        // explicitly just below.
        autoProxyBox.setSelected(automatic);

        hostField.setText(settings.getProperty("ProxyHost", ""));
        portField.setText(settings.getProperty("ProxyPort", ""));
        pacField.setText(settings.getProperty("PACURL", ""));

        if (automatic) {
            // Disabling the WPAD and manual radios fires their change listeners while the box is
            // already ticked, so this step also greys and disables the PAC, host and port fields.
            systemRadio.setEnabled(false);
            wpadRadio.setEnabled(false);
            manualRadio.setEnabled(false);
        }

        //Apply customized borders
        headerPanel.setBorder(new SeparatorBorder());
        autoProxyPanel.setBorder(new SeparatorBorder());
        systemPanel.setBorder(new SeparatorBorder());
        autoDetectPanel.setBorder(new SeparatorBorder());
        manualPanel.setBorder(new SeparatorBorder());

        //Mark the correct group
        String method = settings.getProperty("ManualProxyMethod");

        if (method != null && !method.equals("")) {
            if (method.trim().equals(ProxyMethod.SYSTEM.toString())) {
                // The system radio has no change listener, so everything it implies has to be
                // disabled by hand here.
                systemRadio.setSelected(true);
                hostLabel.setEnabled(false);
                portLabel.setEnabled(false);
                pacLabel.setEnabled(false);
                hostField.setEnabled(false);
                portField.setEnabled(false);
                pacField.setEnabled(false);
            } else if (method.trim().equals(ProxyMethod.WPAD.toString())) {
                // Selecting WPAD fires its change listener, which sets the state of the PAC field.
                // Only the host and port controls need disabling here.
                wpadRadio.setSelected(true);
                hostLabel.setEnabled(false);
                portLabel.setEnabled(false);
                hostField.setEnabled(false);
                portField.setEnabled(false);
            } else if (method.trim().equals(ProxyMethod.MANUAL.toString())) {
                // The manual listener sets the state of the host and port fields when the radio is
                // selected, so only the PAC controls are disabled here.
                manualRadio.setSelected(true);
                pacLabel.setEnabled(false);
                pacField.setEnabled(false);
            }
        }

        // Turning opacity off lets this panel's dark background show through the child panels and
        // buttons. The background colours set on them earlier are then not painted.
        autoProxyBox.setOpaque(false);
        systemRadio.setOpaque(false);
        wpadRadio.setOpaque(false);
        manualRadio.setOpaque(false);

        autoProxyPanel.setOpaque(false);
        systemPanel.setOpaque(false);
        autoDetectPanel.setOpaque(false);
        manualPanel.setOpaque(false);
        headerPanel.setOpaque(false);
    }


    /**
     * Draws a two-pixel etched rule at the bottom of a panel and reserves 10 pixels of padding on
     * every side. For a panel 50 pixels high, the black line falls at y 47 and the grey line at y
     * 48. The x and y arguments are ignored, so the lines are drawn from the Graphics origin
     * across the full width.
     */
    final class SeparatorBorder extends AbstractBorder
    {
        private int padding = 10;
        private int offset = 0;

        public SeparatorBorder()
        {

        }

        @Override
        public final void paintBorder(Component component, Graphics graphics, int x, int y,
                                      int width, int height)
        {
            graphics.setColor(Color.BLACK);
            graphics.drawLine(0, height - 3, width, height - 3);
            graphics.setColor(Color.GRAY);
            graphics.drawLine(0, height - 2, width, height - 2);
        }

        @Override
        public final Insets getBorderInsets(Component component)
        {
            return new Insets(padding, padding, padding, padding);
        }

        /**
         * Fills in the caller's Insets object and returns that same instance instead of allocating
         * a new one, so repeated layout passes can reuse it.
         */
        @Override
        public final Insets getBorderInsets(Component component, Insets insets)
        {
            insets.top = padding;
            insets.bottom = padding;
            insets.right = padding;
            insets.left = padding;

            return insets;
        }
    }
}
