/*
 * Draws a ten-segment ring that empties step by step, over a translucent black backdrop with one
 * centred line of text. start and reset say how many steps have passed; advance dims the segments
 * in array order, and paintComponent turns each entry of fades into one segment's alpha. The fade
 * rate comes from interval, so start must run before reset can dim anything.
 */
package se.selvero.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

import javax.swing.JComponent;

import unnamed.LoggerFactory;

final class CountdownSpinner extends JComponent {

    /**
     * Alpha of each of the ten segments in drawing order, where 1.0 is fully lit and 0.0 is
     * hidden; every value goes straight to AlphaComposite.getInstance, so each must stay within
     * 0..1.
     */
    private float[] fades;
    private int width = 50;
    private int height = 50;
    private String text;
    private int interval;
    private int steps;

    public CountdownSpinner() {
        fades = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
        text = "";
        LoggerFactory.getLogger("Decrement");
    }

    @Override
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public void start(int n, int interval) {
        this.interval = interval;
        Calendar.getInstance();
        steps = n;
        advance(steps);
    }

    /**
     * Relights every segment, then replays n steps at the interval stored by the last start.
     * Before any start, interval is 0, so advance changes nothing and the ring stays fully lit.
     */
    public void reset(int n) {
        steps = 0;
        fades = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
        advance(n);
        repaint();
    }

    /**
     * Each of the n steps dims the first segment whose alpha is not yet zero. Only intervals of 60
     * and 30 have a rate, so any other value changes nothing; once all segments are zero, further
     * steps do nothing.
     */
    private void advance(int n) {

        // fades out the first still visible segment once per step
        if (interval == 60) {
            for (int i = 0; i < n; i++) {
                int j = 0;
                while (j < fades.length) {

                    if (fades[j] == 0.0f) {
                        ++j;
                        continue;
                    }

                    // A segment falls by 0.166 a step (1.0, 0.834, 0.668, ...) until what is left
                    // is under 0.17. That remainder is set to zero rather than subtracted, so the
                    // alpha never goes negative.
                    if (fades[j] < 0.17f) {
                        fades[j] = 0.0f;
                    } else {
                        fades[j] = fades[j] - 0.166f;
                    }
                    break;
                }
            }
        }

        if (interval == 30) {
            for (int i = 0; i < n; i++) {
                int j = 0;
                while (j < fades.length) {
                    if (fades[j] == 0.0f) {
                        ++j;
                        continue;
                    }

                    // At 0.33 a step a segment goes 1.0, 0.67, 0.34, and 0.34 is under 0.4, so the
                    // third step zeroes it; 30 steps therefore clear all ten segments.
                    if (fades[j] < 0.4f) {
                        fades[j] = 0.0f;
                    } else {
                        fades[j] = fades[j] - 0.33f;
                    }
                    break;
                }
            }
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
        Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g);

        int stringWidth = (int) stringBounds.getWidth();
        int stringHeight = (int) stringBounds.getHeight();

        int startX = width / 2 - stringWidth / 2;
        int startY = (height - stringHeight) / 2 + fontMetrics.getAscent();

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        g.setColor(Color.white);
        g.drawString(text, startX, startY + 85);

        // Paint spinner
        int thickness = 4;
        int length = 14;

        // With the fixed 320 by 480 area, the width is the smaller side, so the origin moves down
        // (480 - 320) / 2 = 80 and then to (160, 160 + 38); the ring is centred at (160, 278).
        int minDimension = width <= height ? width : height;

        if (width <= height) {
            g.translate(0, (height - width) / 2);
        } else {
            g.translate((width - height) / 2, 0);
        }

        g.translate(minDimension / 2, minDimension / 2 + 38);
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
