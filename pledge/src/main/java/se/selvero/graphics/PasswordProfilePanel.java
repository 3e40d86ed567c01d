/*
 * Shows a one-time password for one customer profile inside a large button and drives the flow
 * from click to result. A left click calls checkAndDisplay, which may first push an InputPanel for
 * a code or an OCRAPanel for a challenge. Those panels call back through inputSuccess or
 * challengeSuccess, which re-enter checkAndDisplay with the stored code or response. The record
 * fetched from the ConfigStore decides how the value is made: TOTP and IPT TOTP values are shown
 * at once and refreshed by a one-second Swing timer, while the others are revealed by a
 * collapse-and-expand animation driven from a background thread. A later left click calls reset,
 * and once a value is shown Ctrl or Meta plus C, or the right-click menu, copies it to the
 * clipboard.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicMenuItemUI;

import unnamed.ConfigStore;
import unnamed.HotpGenerator;
import unnamed.HotpSpec;
import unnamed.IptTotpData;
import unnamed.IptTotpGenerator;
import unnamed.LocalizedStrings;
import unnamed.LoggerFactory;
import unnamed.CodecUtils;
import unnamed.PkiCredentials;
import unnamed.Branding;
import unnamed.AuthResult;
import unnamed.TotpGenerator;
import unnamed.TotpSpec;
import unnamed.UsernamePassword;

final class PasswordProfilePanel extends ProfilePanel implements MouseListener {
       
    /**
     * Clicks are handled in mousePressed and mouseReleased, so this event is ignored.
     */
    public final void mouseClicked(MouseEvent e) {}    
        
    // Instance variables
    ProfilePanel.ProfileButton profileButton;
    /**
     * Last generated value; it starts as "N/A" and is what the copy actions read and what the
     * timers compare fresh codes against.
     */
    String displayedText = "N/A";
    /**
     * Caption restored by reset: the entry's own button text, or the localized default when that
     * text is null or empty.
     */
    private String initialText;
    private Timer challengeTimer;
    private Timer pinTimer;    
    
    /**
     * Code returned by the InputPanel and used as the key for every ConfigStore lookup; reset sets
     * it to null, so the next click can ask for it again.
     */
    private String enteredCode;
    /**
     * Copies of the code in use when a timer was armed; the timer callbacks refetch the record
     * with these because reset clears enteredCode.
     */
    String lastChallenge;
    String lastPin;
    
    /**
     * Button geometry that the reveal animation changes step by step and then restores to 260 by
     * 45 at (30, 133).
     */
    int buttonHeight = 45;
    int buttonWidth = 260;
    Point buttonLocation;
    CountdownSpinner progressOverlay;
    ConfigStore authenticator;
    /**
     * Shared by both timers; at 180 one-second ticks, about three minutes, the panel resets
     * itself.
     */
    int tickCount = 0;
    Point slideOffset;   
    /**
     * Keeps a second InputPanel from being pushed before inputSuccess answers the first one.
     */
    private boolean inputRequested = false;
    

    public PasswordProfilePanel(Pledge pledge, String customerId) {
        super(pledge, customerId);
        this.buttonLocation = new Point(30, 133);
        this.slideOffset = new Point(8, 27);
            
        LoggerFactory.getLogger("PasswordProfilePanel");
        
        // keyHandler is already set here because field initializers run right after the super
        // call, before the rest of this constructor.
        pledge.addKeyListener(keyHandler);
        
        this.authenticator = pledge.getStorage();
        final String p = this.authenticator.getEntry(customerId).getButtonText();
        if (p != null && !p.isEmpty()) {
            initialText = p; 
        } else {
            initialText = LocalizedStrings.translate("generate_one_time_password");
        }
        
        profileButton = new ProfileButton(buttonWidth, buttonHeight, initialText, 14);
        add(profileButton);
        // The bounds match buttonLocation and the size fields, so the animation starts from the
        // same rectangle it later restores.
        profileButton.setBounds(30, 133, buttonWidth, buttonHeight);
        
        // checkAndDisplay removes this listener while a result is being drawn or animated and adds
        // it back afterwards.
        profileButton.addMouseListener(this);
        
    }
    
    /**
     * Returns to the idle state: it drops the code and challenge response, removes the spinner,
     * stops both timers, hides the copy button and restores the caption. The timers are stopped
     * but kept, so the next TOTP display restarts the same Timer objects; tickCount is zeroed only
     * when a timer exists.
     */
    public final void reset() {
        enteredCode = null;
        challengeResponse = null;
        if (progressOverlay != null) {
            progressOverlay.setVisible(false);
            remove(progressOverlay);
        }
        progressOverlay = null;
        if (challengeTimer != null) {
            challengeTimer.stop();
            tickCount = 0;
        }
        if (pinTimer != null) {
            pinTimer.stop();
            tickCount = 0;
        }
        pledge.setCopyButtonVisible(false);
        copyEnabled = false;
        profileButton.setNewText(initialText, 14);
        profileButton.repaint(); 

        showingResult = false;
    }

    /**
     * Three outcomes: a right click over a shown result opens the copy menu at the pointer, any
     * other click over a shown result resets, and a click on the idle button starts generation.
     */
    public final void mouseReleased(final MouseEvent e) {
        if (showingResult && (e != null) && SwingUtilities.isRightMouseButton(e)) {
		final MouseEvent me = e;
		final CopyPopupMenu copyMenu = new CopyPopupMenu();
		copyMenu.show(me.getComponent(), me.getX(), me.getY());
		return;
        }
        if (showingResult) {
            reset();
            return;
        }
        checkAndDisplay();
    }
        
    /**
     * Looks up the profile's record with the current code and produces the value according to the
     * record's type, or pushes a panel for missing input and returns early. Timer ticks call this
     * again whenever the regenerated value no longer matches the one shown.
     */
    public final void checkAndDisplay() {
        // Backgrounds
        final Branding th = pledge.getStorage().loadTheme(this.getCustomerId());
        ImageIcon backgroundIcon = null;
        ImageIcon logotypeImage = null;
        
        if (th.getBackgroundImage() != null) {
            backgroundIcon = new ImageIcon(th.getBackgroundImage()); 
        }
        if (th.getLogotypeImage() != null) {
            logotypeImage = new ImageIcon(th.getLogotypeImage());
        }
        
        // Find out if we need to ask for a pin code
        if (!inputRequested && (enteredCode == null || enteredCode.equals("")) && authenticator.isMissingEntry(this.getCustomerId())) {
            // Asks only when no code is held and the store reports the entry missing; inputSuccess
            // clears the flag and re-enters with the code.
            inputRequested = true;
            getPledge().pushPanel(new InputPanel(getPledge(), this, "", backgroundIcon, logotypeImage));
            getPledge().validate();
            getPledge().repaint();
            return;
        }
        final AuthResult record;
        
        // The record's type chooses a branch below; IptTotpData is handled first and then also
        // reaches the shared in-place display near the end.
        if ((record = authenticator.getData(getCustomerId(), enteredCode)) instanceof IptTotpData) {
            lastPin = enteredCode;
            displayedText = IptTotpGenerator.generateOtp((IptTotpData)record);
            profileButton.setNewText(displayedText, 30);
            if (pinTimer == null) {
                // Created once and reused; each tick refetches the record with lastPin and resets
                // after 180 ticks, otherwise it re-enters when the regenerated code differs from
                // displayedText.
                pinTimer = new Timer(1000, new ActionListener() {
                    public final void actionPerformed(final ActionEvent e) {
                        final AuthResult pin = authenticator.getData(getCustomerId(), lastPin);
                        tickCount++;
                        if (tickCount == 180) {
                            reset();
                        } else {
                            final String otp = IptTotpGenerator.generateOtp((IptTotpData)pin);
                            
                            if (!displayedText.equals(otp)) {
                                showingResult = false;
                                checkAndDisplay();
                            }
                        }
                    }
                });
            }
            pinTimer.start();
            showingResult = true;
            repaint();
        }
        if (record instanceof HotpSpec) {
            displayedText = HotpGenerator.generateHotp((HotpSpec)record);
            // Writes the record back to the store under the same code after generating the value.
            authenticator.putData(getCustomerId(), enteredCode, record);
        } else if (record instanceof TotpSpec) {
            // Saved for the timer callback, which refetches the record on every tick.
            lastChallenge = enteredCode;
            displayedText = TotpGenerator.generateTotp((TotpSpec)record);
            profileButton.setNewText(displayedText, 30);

            // The spinner is built only on the first TOTP display after a reset, because reset
            // sets progressOverlay back to null.
            if (progressOverlay == null) {
                progressOverlay = new CountdownSpinner();
                add(progressOverlay);
                progressOverlay.setBounds(0, -38, 320, 518);
                final float ratio = TotpGenerator.getTotpFraction((TotpSpec)record);
                final TotpSpec totpRecord = (TotpSpec)record;
                // With 0.5 from getTotpFraction and a parsed value of 30, the spinner starts at
                // step 15 of 30; any other parsed value selects 60 steps.
                final int digits = Integer.parseInt(totpRecord.getDigits());
                if (digits == 30) { 
                    progressOverlay.start((int)(ratio * digits), 30);
                } else {
                    progressOverlay.start((int)(ratio * digits), 60);  
                }
            }

            if (challengeTimer == null) {
                challengeTimer = new Timer(1000, new ActionListener() {
                    public final void actionPerformed(final ActionEvent e) {
                        final TotpSpec totpRecord = (TotpSpec) authenticator.getData(getCustomerId(), lastChallenge);

                        final float ratio = TotpGenerator.getTotpFraction(totpRecord);
                        final int digits = Integer.parseInt(totpRecord.getDigits());
                        // Recomputes the spinner position from the record on every tick, instead
                        // of letting it count on its own.
                        progressOverlay.reset((int)(ratio * digits));

                        tickCount++;
                        if (tickCount == 180) {
                            reset();
                        } else {
                            final String otp = TotpGenerator.generateTotp(totpRecord);
                            
                            if (!displayedText.equals(otp)) {
                                showingResult = false;
                                checkAndDisplay();
                            }
                        }
                    }
                });
            }
            challengeTimer.start();
            showingResult = true;
            repaint();
        } else if (record instanceof UsernamePassword) {
            // First pass: with no response yet, an OCRAPanel is pushed and the method returns;
            // challengeSuccess stores the response and re-enters here.
            if (challengeResponse == null) {
                String challenge = enteredCode;
                getPledge().pushPanel(new OCRAPanel(getPledge(), this, backgroundIcon, logotypeImage));
                getPledge().validate();
                getPledge().repaint();                
                // Puts back the code captured before the push, so the re-entry looks up the record
                // with the same code.
                enteredCode = challenge;
                return;
            }
            displayedText = CodecUtils.formatOtp((UsernamePassword)record, challengeResponse);
            // The response is used once; clearing it makes the next click show the OCRAPanel
            // again.
            challengeResponse = null;
            authenticator.putData(getCustomerId(), enteredCode, record);
        } else if (record instanceof PkiCredentials) {
            displayedText = "PKI";
        }

        // Time-based values are shown in place without the animation, and copying is enabled right
        // away.
        if (record instanceof TotpSpec || record instanceof IptTotpData) {
            final PasswordProfilePanel panel = this;

            profileButton.repaint();
            // The listener is removed and added again around the text change, so the panel ends up
            // registered once.
            profileButton.removeMouseListener(panel);

            final Branding resultTheme = pledge.getStorage().loadTheme(getCustomerId());
            if (resultTheme != null) {
                profileButton.setNewText(displayedText, 30, new Color(resultTheme.getButtonBackgroundColor()));
            } else {
                profileButton.setNewText(displayedText, 30);
            }
            showingResult = true;
            profileButton.repaint();
            profileButton.addMouseListener(panel);
            
            pledge.setCopyButtonVisible(true);
            copyEnabled = true;
            
            // Focus returns to the window so the copy shortcut reaches the key handler.
            pledge.requestFocus();

            final long now = new Date().getTime();
            authenticator.getEntry(getCustomerId());
            String.valueOf(now);
            return;
        }
        
        final PasswordProfilePanel panel = this;
        // Collapses the button, swaps in the result text and expands it again
        // This thread only waits between the steps; each step changes the button and the fields
        // that paint reads on the event thread.
        final Runnable animator = new Runnable() {
            public final void run() {
                // Each step shrinks the button by 2 and moves it down by 1, so it collapses toward
                // its middle: from 45 through 43 down to 1 takes 22 steps, 12 ms apart.
                while (buttonHeight >= 2) {
                    onEventThread(new Runnable() {
                        public final void run() {
                            buttonHeight -= 2;
                            buttonLocation.y++;
                            slideOffset.y--;
                            profileButton.setBounds(buttonLocation.x, buttonLocation.y, buttonWidth, buttonHeight);
                            profileButton.repaint();
                        }
                    });
                    try {
                        // The sleep runs on this background thread, which leaves the event thread
                        // free to paint between steps.
                        Thread.sleep(12);
                        profileButton.repaint();
                    } catch (InterruptedException e) {}
                }
                
                onEventThread(new Runnable() {
                    public final void run() {
                        // set slide text
                        final Branding th = pledge.getStorage().loadTheme(getCustomerId());
                        if (th != null) {
                            profileButton.setNewText(displayedText, 30, new Color(th.getButtonBackgroundColor()));
                        } else {
                            profileButton.setNewText(displayedText, 30);
                        }
                        showingResult = true;

                        // The expansion always starts from height 1, whatever value the collapse
                        // ended on.
                        buttonHeight = 1;
                    }
                });
                // Mirrors the collapse: from 1 up to 45 in 22 steps of 2, moving up by 1 each
                // time.
                while (buttonHeight <= 43) {
                    onEventThread(new Runnable() {
                        public final void run() {
                            buttonHeight += 2;
                            buttonLocation.y--;
                            slideOffset.y++;
                            profileButton.setBounds(buttonLocation.x, buttonLocation.y, buttonWidth, buttonHeight);
                            profileButton.repaint();
                        }
                    });
                    try {
                        Thread.sleep(12);
                        profileButton.repaint();
                    } catch (InterruptedException e) {}
                }

                onEventThread(new Runnable() {
                    public final void run() {
                        // Reset
                        buttonLocation = new Point(30, 133);
                        buttonWidth = 260;
                        buttonHeight = 45;
                        profileButton.setBounds(buttonLocation.x, buttonLocation.y, buttonWidth, buttonHeight);
                        profileButton.repaint();
                        profileButton.addMouseListener(panel);

                        pledge.setCopyButtonVisible(true);
                        copyEnabled = true;
                        pledge.requestFocus();
                    }
                });
            }
        };
        profileButton.repaint();
        // Removed here and re-added in the last animation step, so clicks on the moving button do
        // not reach this panel.
        profileButton.removeMouseListener(panel);
        // The thread is started from the event thread and hands every step back to it through
        // onEventThread.
        new Thread(animator).start();

        final long now = new Date().getTime();
        authenticator.getEntry(getCustomerId());
        String.valueOf(now);
    }

    /** Runs one step of the button animation on the event thread and waits for it. */
    private static void onEventThread(final Runnable step) {
        try {
            // invokeAndWait blocks until the step has run, which keeps steps and sleeps in order;
            // exceptions and interruption are ignored, so the animation carries on.
            SwingUtilities.invokeAndWait(step);
        } catch (Exception e) {}
    }

    /**
     * Gives press feedback by redrawing the current caption in the theme's disabled text colour:
     * 30-point when the caption is the shown value, 14-point otherwise. Right presses are left to
     * the popup menu.
     */
    public final void mousePressed(final MouseEvent e) {
	if (SwingUtilities.isRightMouseButton(e)) {
           return;
        }

        int fontSize = 14;
        if (profileButton.getText().equals(displayedText)) {
           fontSize = 30;
        }

        final Branding th = pledge.getStorage().loadTheme(getCustomerId());
        if (th != null) {
            profileButton.setNewText(profileButton.getText(), fontSize, new Color(th.getDisabledTextColor()));
        } else {
            profileButton.setNewText(profileButton.getText(), fontSize);
        }
        profileButton.repaint();        
    }

    public final void mouseEntered(final MouseEvent e) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    public final void mouseExited(final MouseEvent e) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    // Section: input callbacks
    public final void inputSuccess(final String code) {
        // Stores the code from the InputPanel, clears the pending flag and repeats the lookup with
        // the code.
        enteredCode = code;
        inputRequested = false;
        checkAndDisplay();
    }
    
    public final void challengeSuccess(final String response) {
        // With the response set, the UsernamePassword branch formats the value instead of pushing
        // another OCRAPanel.
        this.challengeResponse = response;
        checkAndDisplay();
    }
    // End section
    
    // Begin section: Enable copying of OTP to clipboard
    
    public final String getDisplayedText() {
        return displayedText;
    }
    
    // End section

    public final boolean pinVerify(final String pin) {
        // True when the store holds an entry for this customer under the given PIN.
        return authenticator.containsEntry(getCustomerId(), pin);
    }
    
    //
    // Arrow
    //
    private Side arrowSide = Side.NONE;
    /**
     * Both arrow images load from the classpath when the panel is built; paintComponent draws the
     * one that arrowSide selects.
     */
    private ImageIcon leftArrowIcon = new ImageIcon(getClass().getResource("/se/selvero/images/arrowLeft.png"));
    private ImageIcon rightArrowIcon = new ImageIcon(getClass().getResource("/se/selvero/images/arrowRight.png"));
    
    final void setArrowSide(final Side side) {
        arrowSide = side;
    }
    
    final Side getArrowSide() {
        return arrowSide;
    }

    public final void paintComponent(Graphics g) {
        // Arrows are 24 by 24 at y 228, at x 10 on the left or x 290 on the right; NONE draws
        // nothing.
        final int graphPos = 134 + 94;
        super.paintComponent(g);
        if (arrowSide == Side.LEFT) {
            g.drawImage(leftArrowIcon.getImage(), 10, graphPos, 24, 24, this);
        } else if (arrowSide == Side.RIGHT) {
            g.drawImage(rightArrowIcon.getImage(), 290, graphPos, 24, 24, this);
        }
    }
    
    /**
     * Response from the OCRAPanel, used by the next UsernamePassword formatting and then cleared.
     */
    private String challengeResponse;
   
    
    private KeyHandler keyHandler = new KeyHandler();

    /**
     * Set while a value is on screen; it decides how mouseReleased treats the next click.
     */
    boolean showingResult = false;
    boolean copyEnabled = false;
    
    /**
     * Copies the shown value when C is released with Ctrl or Meta held. This works only while
     * copyEnabled is true, which is set once a result is displayed and cleared by reset.
     */
    final class KeyHandler extends KeyAdapter {
        private PasswordProfilePanel panel = PasswordProfilePanel.this;

	public final void keyReleased(KeyEvent ke) {
	    if (panel.copyEnabled && (ke.isMetaDown() || ke.isControlDown())) {
		if (ke.getKeyCode() == KeyEvent.VK_C) {
		    panel.getPledge().setClipboardContents(panel.displayedText);
		    panel.getPledge().selectCopyButton(true);
		}
	    }
	}
    }

    /**
     * Single-item menu whose action copies displayedText as it stands at click time.
     */
    final class CopyPopupMenu extends JPopupMenu {
	private JMenuItem copyItem;

	public CopyPopupMenu() {
	    copyItem = new CopyMenuItem(LocalizedStrings.translate("copy"));
	    copyItem.setBackground(new Color(31, 31, 31));
	    copyItem.setFont(new Font("Lucida Grande", Font.PLAIN, 13));
	    copyItem.setForeground(Color.WHITE);
	    copyItem.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent ae) {
		    getPledge().setClipboardContents(getDisplayedText());
		    getPledge().selectCopyButton(true);
		}
	    });

	    this.add(copyItem);		
	}

    }

    final class CopyMenuItem extends JMenuItem {
	
	public CopyMenuItem(String str) {
	    super(str);
	    setUI(new CopyMenuItemUI());
	    setOpaque(true);
	}
    }

    public class CopyMenuItemUI extends BasicMenuItemUI {

	@Override
	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
	    // Fills a fixed 100 by 40 area, in a lighter grey while the item is armed.
	    if (!menuItem.isArmed()) {
		g.setColor(new Color(31, 31, 31));
		g.fillRect(0, 0, 100, 40);
	    } else {
		g.setColor(new Color(51, 51, 51));
		g.fillRect(0, 0, 100, 40);
	    }
	}

	@Override
	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
	    final Graphics2D g2d = (Graphics2D)g;
	    final Font f = new Font("Lucida Grande", Font.PLAIN, 13);
	    final FontMetrics metrics = g2d.getFontMetrics(f);
	    final Rectangle2D r = metrics.getStringBounds(text, g2d);
	    final int width = (int)r.getWidth();
	    final int height = (int)r.getHeight();
	    final int clipwidth = menuItem.getWidth();
	    final int clipheight = (int)textRect.getHeight();
	    // Centres the text. With an item 100 wide and text 30 wide, x is 50 - 15 = 35; y adds the
	    // ascent to the vertical gap so the text sits mid-height.
	    final int x = (clipwidth / 2) - (width / 2);
	    final int y = ((clipheight - height) / 2) + metrics.getAscent();

	    g.setColor(Color.WHITE);
	    g2d.setFont(f);
	    g2d.drawString(text, x, y);
	    
	}
    }
}
