package se.selvero.graphics;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Panel painting an optional background image and a centered logotype.
 */
public class BackgroundPanel extends JPanel {

  /**
   * Stretched to 320x480 when painted; may be null, in which case only the panel colour shows.
   */
  private ImageIcon background;
  private ImageIcon logotype;
  private Point center = new Point(0, 0);
  private boolean blur = true;

  /** Creates a new instance of <code>BackgroundPanel</code>. */
  public BackgroundPanel() {
    this(null, null);
  }

  /**
   * Creates a new instance of <code>BackgroundPanel</code>.
   *
   * @param blur tell whether or not background image is to be blured.
   */
  public BackgroundPanel(boolean blur) {
    this(null, null, blur);
  }

  public BackgroundPanel(ImageIcon background, ImageIcon logotype) {
    this(background, logotype, false);
  }

  /**
   * Creates a new instance of <code>BackgroundPanel</code>.
   *
   * @param background background image, may be <code>null</code>.
   * @param logotype foreground logotype image, may be <code>null</code>.
   */
  public BackgroundPanel(ImageIcon background, ImageIcon logotype, boolean blur) {
    // Starts with no layout manager; initComponents then installs an AbsoluteLayout, so children
    // are placed by absolute constraints.
    super(null);
    this.blur = blur;

    if (background != null) {
      this.background = background;
    }

    if (logotype != null) {
      this.logotype = logotype;
    }

    if (logotype != null) {
      this.center = this.calculateCenter(logotype.getIconWidth(), logotype.getIconHeight(), 320, 480);
    }

    // Lifts the logotype 180 pixels above true centre. A 100x60 logo gets (110, 210) from
    // calculateCenter, which this turns into (110, 30).
    this.center.y = (this.center.y - 180);

    this.initComponents();
  }

  public void setBackground(ImageIcon ii) {
    this.background = ii;
  }

  public void setLogotype(ImageIcon ii) {
    this.logotype = ii;

    if (logotype != null) {
      this.center = this.calculateCenter(logotype.getIconWidth(), logotype.getIconHeight(), 320, 480);
    }

    // Same 180-pixel lift as the constructor, so a logotype set later sits where one passed at
    // construction would.
    this.center.y = (this.center.y - 180);
  }

  /** {@inheritDoc}. */
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    Graphics2D g2 = (Graphics2D) g;
    if (this.blur) {
      // With blur on, both the background and the logotype are drawn at 30% opacity over the grey
      // panel colour.
      g2.setComposite(this.makeComposite(0.3F));
    }

    if (this.background != null) {

      // The image is always stretched to 320x480, whatever its own size.
      g2.drawImage(this.background.getImage(), 0, 0, 320, 480, this);
    }

    if (this.logotype != null) {
      g2.drawImage(this.logotype.getImage(), center.x, center.y, this.logotype.getIconWidth(), this.logotype.getIconHeight(), this);
    }

    // Restores full opacity so later painting through the same Graphics is not left at 30%.
    g2.setComposite(this.makeComposite(1.0F));
  }

  /**
   * Build the composite.
   *
   * @param alpha the alpha value.
   * @return the alpha composite
   */
  private AlphaComposite makeComposite(float alpha) {
    return(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
  }

  /**
   * Returns the top left x and y coordinates for an object, to get it displayed centered within a surface.
   *
   * @param componentWidth total width of object to be centered
   * @param componentHeight total height of object to be centered
   * @param containerWidth area width in which object is to be placed
   * @param containerHeight area height in which object is to be placed
   * @return a point with top left x and y coordinates
   */
  private Point calculateCenter(int componentWidth, int componentHeight, int containerWidth, int containerHeight) {
    // Each half is rounded down separately: a 101x61 logo in 320x480 gives (110, 210). A component
    // larger than the container yields negative coordinates.
    int x = (containerWidth / 2) - (componentWidth / 2);
    int y = (containerHeight / 2) - (componentHeight / 2);

    return(new Point(x, y));
  }

  private void initComponents() {
    // Calls the Color overload inherited from JPanel, not the ImageIcon setter above.
    this.setBackground(new java.awt.Color(51, 51, 51));
    this.setLayout(new AbsoluteLayout());
  }
}
