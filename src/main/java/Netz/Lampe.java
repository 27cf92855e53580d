package Netz;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Zeigt den Zustand der Leitung: brennend (true) oder nicht brennend (false).
 */
public class Lampe extends JPanel {

    private volatile boolean brennt;

    /**
     * Setzt die Lampe auf brennend oder nicht brennend.
     *
     * @param bit
     */
    public void set(boolean bit) {
        brennt = bit;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The width comes from the layout Terminal gives the lamp, the height from the switch row.
        int d = Math.min(getWidth(), getHeight()) - 4;
        g.setColor(brennt ? Color.YELLOW : Color.DARK_GRAY);
        g.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
        g.setColor(Color.BLACK);
        g.drawOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
    }
}
