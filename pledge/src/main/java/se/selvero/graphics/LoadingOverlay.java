/*
 * A javax.swing.Timer fires every 100 ms on the event thread and calls actionPerformed, which
 * rotates fades one place and repaints. start and stop only switch that timer on and off.
 * paintComponent draws the backdrop, then the message 85 pixels below centre, then the ten
 * segments, each with its alpha from fades. The descending starting alphas give a bright head with
 * a fading tail.
 */
package se.selvero.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Ten-segment spinner drawn over a translucent black overlay, with a message below it. It is
 * registered as an ActionListener so each timer tick turns the fades one step and repaints it.
 */
final class LoadingOverlay extends JComponent implements ActionListener {

    private int frameCount;
    private float[] fades;
    private int width;
    private int height;
    private String message = "";
    /**
     * One segment moves per tick, so a full turn of ten segments takes one second.
     */
    private final Timer timer = new Timer(100, this);

    public LoadingOverlay(JFrame frame) {
        fades = new float[]{1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f};
        // This calls the setSize override below, which only stores the frame's size;
        // paintComponent later replaces it with 320 by 480.
        setSize(frame.getWidth(), frame.getHeight());
    }

    public void setMessage(String message) {
        this.message = message;
        repaint();
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    @Override
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public void actionPerformed(ActionEvent e) {
        float last = fades[fades.length - 1];
        // Shifts every alpha up one slot and wraps the last to the front. For example, {1.0, 0.9,
        // ..., 0.1} becomes {0.1, 1.0, 0.9, ..., 0.2}, so the brightest segment advances one
        // position.
        System.arraycopy(fades, 0, fades, 1, fades.length - 1);
        fades[0] = last;
        repaint();
        ++frameCount;

        if (frameCount == 0) {
            frameCount = 0;
            fades = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        this.width = 320;
        this.height = 480;
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON));

        // First paint background
        g.setColor(Color.BLACK);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        g.fillRect(0, 38, width, height);

        FontMetrics fontMetrics = g.getFontMetrics(g.getFont());
        Rectangle2D stringBounds = fontMetrics.getStringBounds(message, g);

        int stringWidth = (int) stringBounds.getWidth();
        int stringHeight = (int) stringBounds.getHeight();

        int startX = width / 2 - stringWidth / 2;
        int startY = (height - stringHeight) / 2 + fontMetrics.getAscent();

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        g.setColor(Color.white);
        g.drawString(message, startX, startY + 85);

        // Paint spinner
        int thickness = 4;
        int length = 14;

        // With 320 by 480 the width is smaller, so the translations below put the ring's centre at
        // (160, 80 + 160 + 38) = (160, 278).
        int minDimension = width <= height ? width : height;

        if (width <= height) {
            g.translate(0, (height - width) / 2);
        } else {
            g.translate((width - height) / 2, 0);
        }

        g.translate(minDimension / 2, minDimension / 2 + 38);
        // Together these rotations start the first segment at about -0.94 radians. Ten turns of
        // 0.625 then span 6.25 radians, just under a full circle.
        g.rotate(-0.313);
        g.rotate(-0.625);

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                1f));

        for (int i = 0; i < 10; i++) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    fades[i]));
            g.setColor(new Color(220, 220, 220));
            g.fillRoundRect(10, -thickness / 2, length, thickness,
                    thickness * 2, thickness * 2);

            g.rotate(0.625);
        }
    }
}
