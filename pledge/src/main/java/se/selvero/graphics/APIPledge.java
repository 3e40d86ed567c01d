/*
 * Hosts a single APIDialog in an undecorated frame of fixed size, between a draggable top bar with
 * a quit icon and a bottom bar, and acts as the PledgeUi implementation. The constructor sets up
 * logging, loads the string bundle, builds both bars, installs a LoadingOverlay as the glass pane
 * and adds the given dialog while keeping the frame hidden. Each show method builds a new
 * APIDialog for its mode and hands it to init, which swaps it in and makes the frame visible. The
 * dialog links back through addAPIPledge, then uses getBusyBar for progress and hides the frame
 * once it has an answer.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import unnamed.Branding;
import unnamed.ClientEnvironment;
import unnamed.LocalizedStrings;
import unnamed.LogSession;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PledgeUi;

public class APIPledge
        extends JFrame
        implements PledgeUi {

    /**
     * Index 0 is the panel currently added to the frame; panels that were swapped out are removed
     * from the frame but kept in the list.
     */
    private ArrayList<JPanel> panels = new ArrayList<JPanel>();
    /**
     * mouseX, mouseY and onScreen are drag state: a press on the top bar records them, and each
     * drag event after it reads and updates them.
     */
    private int mouseX;
    private int mouseY;
    private Point onScreen;
    private ImageIcon frameIcon = new ImageIcon(super.getClass().getResource("/se/selvero/images/mcafee32x32.gif"));
    private ImageIcon off = new ImageIcon(super.getClass().getResource("/se/selvero/images/off.png"));
    private ImageIcon offHover = new ImageIcon(super.getClass().getResource("/se/selvero/images/offHover.png"));
    private ImageIcon offSelected = new ImageIcon(super.getClass().getResource("/se/selvero/images/offSelected.png"));
    private ImageIcon offPressed = new ImageIcon(super.getClass().getResource("/se/selvero/images/offPressed.png"));
    /**
     * Created in addComponents and installed as the glass pane; APIDialog shows, starts and stops
     * it through getBusyBar.
     */
    private LoadingOverlay busyBar;
    /**
     * Read by the quit-icon hover handlers; while both are false, entering shows the hover icon
     * and leaving restores the plain one.
     */
    private boolean offButtonPressed = false;
    private boolean offButtonSelected = false;
    private Logger log;

    public APIPledge(APIDialog dialog) {
        // The factory must be set before getLogger so that the logger comes from the LogSession
        // factory.
        LoggerFactory.setFactory(new LogSession());
        log = LoggerFactory.getLogger("APIPledge");
        log.info("Starting pledge! OS:" + System.getProperty("os.name")
                + ", Version: 2.2" + ", Build: " + Pledge.getBuildNr());
        
        setTitle("Pledge");

        if (frameIcon != null) {
            this.setIconImage(frameIcon.getImage());
        }

        // Loaded before initComponents, whose tooltip text comes from translate.
        LocalizedStrings.loadBundle("se.selvero.lang.LanguageResources");

        // The cast picks the Locale overload for the null argument.
        LocalizedStrings.reloadForLocale((Locale) null);

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setBackground(new Color(0, 0, 0));
        // Must precede initComponents, because its pack() makes the frame displayable and
        // setUndecorated then throws IllegalComponentStateException.
        this.setUndecorated(true);

        this.getContentPane().setLayout(new AbsoluteLayout());
        initComponents();

        // Runs after initComponents because it uses imagePanel1 and imagePanel2, which are created
        // there.
        addComponents();

        this.jLabel1.setVisible(false);

        // Linked before it is added, so the dialog can reach the overlay and the frame as soon as
        // it receives input.
        dialog.addAPIPledge(this);
        this.addPanel(dialog);

        getContentPane().setBackground(Color.BLACK);
        this.setBackground(Color.BLACK);

        // 320 by 556 is the 38-pixel top bar, the 480-pixel dialog area and the 38-pixel bottom
        // bar stacked.
        setSize(320, 556);

        setLocationRelativeTo(null);
        // Stays hidden until a show method calls init.
        this.setVisible(false);
    }

    /**
     * Swaps in the new dialog and shows the frame; the dialog's deferred focus request runs after
     * this returns.
     */
    private void init(APIDialog dialog) {
        dialog.addAPIPledge(this);
        this.addPanel(dialog);

        this.setVisible(true);
    }

    private void addComponents() {
        ImageIcon topImg = new ImageIcon(super.getClass().getResource("/se/selvero/images/topBlack.png"));
        this.imagePanel1.setBackgroundImage(topImg);
        ImageIcon backImg = new ImageIcon(super.getClass().getResource("/se/selvero/images/topBlack.png"));
        this.imagePanel2.setBackgroundImage(backImg);

        // The size given here comes from before the constructor's setSize; as the glass pane, the
        // root pane's layout resizes it to cover the frame.
        this.busyBar = new LoadingOverlay(this);
        this.busyBar.setSize(this.getWidth(), this.getHeight());
        this.setGlassPane(this.busyBar);
        this.busyBar.setVisible(false);
    }

    final LoadingOverlay getBusyBar() {
        return this.busyBar;
    }

    /**
     * Frame.add places the panel in the content pane, at y 38 just below the top bar; a
     * PasswordProfilePanel is reset before it is taken out.
     */
    private void addPanel(JPanel panel) {
        // Replace the currently shown panel with the new one
        if (!panels.isEmpty()) {
            if (panels.get(0) instanceof PasswordProfilePanel) {
                ((PasswordProfilePanel) panels.get(0)).reset();
            }
            remove(panels.get(0));
        }
        panels.add(0, panel);
        add(panel, new AbsoluteConstraints(0, 38, 320, 480));
    }

    private void addPanel(JPanel currentPanel, JPanel preferredPanel) {
        if (!panels.isEmpty()) {
            if (panels.get(0) instanceof PasswordProfilePanel) {
                ((PasswordProfilePanel) panels.get(0)).reset();
            }
            remove(panels.get(0));
        }
        panels.add(0, currentPanel);
        add(currentPanel, new AbsoluteConstraints(0, 38, 320, 480));
    }

    private ArrayList<JPanel> getPanels() {
        return this.panels;
    }
    private ImagePanel imagePanel1;
    private ImagePanel imagePanel2;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel13;
    private JLabel jLabel3;

    /**
     * Builds the 38-pixel top bar, with the title, drag listeners and the quit icon, and the
     * bottom bar at y 518; pack() at the end makes the frame displayable.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        imagePanel1 = new se.selvero.graphics.ImagePanel();
        jLabel3 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        imagePanel2 = new se.selvero.graphics.ImagePanel();
        jLabel13 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        imagePanel1.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public final void mouseDragged(java.awt.event.MouseEvent evt) {
                imagePanel1MouseDragged(evt);
            }
        });
        imagePanel1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public final void mousePressed(java.awt.event.MouseEvent evt) {
                imagePanel1MousePressed(evt);
            }
        });
        imagePanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel3.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14.0F));
        jLabel3.setForeground(new java.awt.Color(255, 255, 255));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("Pledge");
        imagePanel1.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 4, 80, 30));

        jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
        imagePanel1.add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 10, 20, 20));

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/se/selvero/images/off.png")));
        jLabel1.setToolTipText(LocalizedStrings.translate("button_quit_tool_tip"));
        jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public final void mousePressed(java.awt.event.MouseEvent evt) {
                jLabel1MousePressed(evt);
            }
            @Override
            public final void mouseReleased(java.awt.event.MouseEvent evt) {
                jLabel1MouseReleased(evt);
            }
            @Override
            public final void mouseExited(java.awt.event.MouseEvent evt) {
                jLabel1MouseExited(evt);
            }
            @Override
            public final void mouseEntered(java.awt.event.MouseEvent evt) {
                jLabel1MouseEntered(evt);
            }
        });
        imagePanel1.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 7, 24, 24));

        getContentPane().add(imagePanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 320, 38));

        imagePanel2.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel13.setFont(new java.awt.Font("Verdana", 0, 10));
        jLabel13.setForeground(new java.awt.Color(155, 155, 155));
        jLabel13.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel13.setText("Example Vendor");
        imagePanel2.add(jLabel13, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 4, 80, 30));

        getContentPane().add(imagePanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 518, 320, 38));

        pack();
    }

    /**
     * Moves the frame by the distance from the press point; for example, pressed at x 100 and
     * dragged to x 130 adds 30 to onScreen.x. Because the bar moves with the frame, the next event
     * is measured against the same press point again. onScreen is always set because a press comes
     * before any drag.
     */
    private void imagePanel1MouseDragged(java.awt.event.MouseEvent evt) {
        // Move the undecorated window by the distance dragged on the title bar
        if (evt.getX() < this.mouseX) {
            this.onScreen.x -= this.mouseX - evt.getX();
        } else if (evt.getX() > this.mouseX) {
            this.onScreen.x += evt.getX() - this.mouseX;
        }
        if (evt.getY() < this.mouseY) {
            this.onScreen.y -= this.mouseY - evt.getY();
        } else if (evt.getY() > this.mouseY) {
            this.onScreen.y += evt.getY() - this.mouseY;
        }

        this.setLocation(this.onScreen.x, this.onScreen.y);
    }

    /**
     * Stores the frame's screen position and the press point inside the top bar, which the drag
     * handler uses as its reference.
     */
    private void imagePanel1MousePressed(java.awt.event.MouseEvent evt) {
        this.onScreen = this.getLocationOnScreen();
        this.mouseX = evt.getX();
        this.mouseY = evt.getY();
    }

    private void jLabel1MousePressed(java.awt.event.MouseEvent evt) {
        this.jLabel1.setIcon(offPressed);
    }

    /**
     * Releasing the quit icon ends the whole JVM, not only this window.
     */
    private void jLabel1MouseReleased(java.awt.event.MouseEvent evt) {
        if (off != null) {
            this.jLabel1.setIcon(off);
        }
        System.exit(0);
    }

    private void jLabel1MouseExited(java.awt.event.MouseEvent evt) {
        if (off != null && offButtonPressed == false) {
            if (offButtonSelected) {
                this.jLabel1.setIcon(offSelected);
            } else {
                this.jLabel1.setIcon(off);
            }
        }
    }

    private void jLabel1MouseEntered(java.awt.event.MouseEvent evt) {
        if (offHover != null && offButtonPressed == false && offButtonSelected == false) {
            this.jLabel1.setIcon(offHover);
        }
    }

    public void showGetOTPConfirmDialog(ClientEnvironment listener, String applicationName) {
        log.debug("showGetOTPConfirmDialog");

        // The prompt is built in English rather than through LocalizedStrings; for example, an
        // application named "Mail" yields The application "Mail" is requesting a one-time
        // password.
        String message = "The application \"%1\" is requesting a one-time password. Do you allow this?";
        message = message.replace("%1", applicationName);

        init(new APIDialog(listener, APIDialog.SHOW_GET_OTP_CONFIRM_DIALOG, message));
    }

    public void showDownloadProfileConfirmDialog(ClientEnvironment listener, String name, String url) {
        log.debug("showDownloadProfileConfirmDialog");
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void showPINDialog(ClientEnvironment listener) {
        log.debug("showPINDialog");
        // In PIN mode the message label stays hidden, so the visible prompt comes from the
        // dialog's own translated "enter_pin" label.
        init(new APIDialog(listener, APIDialog.SHOW_PIN_DIALOG, "Enter PIN:"));
    }

    public void showSaveProfilePINDialog(ClientEnvironment listener) {
        log.debug("showSaveProfilePINDialog");
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void showChallengeDialog(ClientEnvironment listener) {
        log.debug("showChallengeDialog");
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void applyDefaultTheme(Branding branding, String themePath) {
        log.debug("applyDefaultTheme");
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void getPledgeServerURL(ClientEnvironment enrollmentListener) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public void getPledgeClientInfo(ClientEnvironment enrollmentListener) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public void getProxy(ClientEnvironment enrollmentListener) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public void closeDialog() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
} // Class APIPledge
