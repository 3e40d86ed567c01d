/*
 * Draws an image stretched over the whole parent window and fades it out, so a panel switch is
 * seen as a fade. startFade runs a background thread that lowers the shared opacity and asks for
 * repaints, and paintComponent draws the image at that opacity on the event thread. When the fade
 * ends, the overlay is hidden and the parent's busy bar is put back as its glass pane, hidden.
 */
package se.selvero.graphics;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** A transparent overlay used when switching panels */
final class FadeOutOverlay extends JComponent {
    /**
     * Lets the anonymous runnables refer to this overlay.
     */
    private FadeOutOverlay self = this;
    private int width =50, height = 50;
    private Pledge parent;
    private ImageIcon image;
    /**
     * Volatile because the fade thread writes it while paintComponent reads it on the event
     * thread.
     */
    private volatile float opacity = 1.0f;

    public FadeOutOverlay(Pledge pledge, ImageIcon image){
        this.parent = pledge;
        this.image = image;
    }
    @Override
    public void setSize(int w, int h){
        width = w;
        height = h;
    }
    public void startFade(){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                do{
                    try{
                        // Opacity drops 0.01 per step, every 40 ms while it is at least 0.7 and
                        // every 10 ms after that: about 30 slow steps (1.2 s) and 60 fast ones
                        // (0.6 s) until it reaches 0.1 or below, roughly 1.8 s in all.
                        long sl = 40L;
                        if( opacity < 0.7f ){ sl = 10L; }
                        Thread.sleep(sl);
                    } catch(InterruptedException e){ }

                    opacity -= 0.01f;
                    self.repaint();
                } while( opacity > 0.1f );

                // When the fade is done, the busy bar becomes the glass pane again and is hidden,
                // on the event thread.
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        self.setVisible(false);
                        parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        parent.setGlassPane(parent.getBusyBar());
                        parent.getBusyBar().setVisible(false);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    protected void paintComponent(Graphics g){
        super.paintComponent(g);
        width = parent.getWidth();
        height = parent.getHeight();
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHints(
            new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON));
        g2d.setComposite(
                AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));

        g2d.drawImage(image.getImage(), 0, 0, width, height, self);
    }
}
