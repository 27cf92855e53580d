package Netz;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Zeigt den eigenen Schalter: geschlossen (zu, true) oder offen (auf, false).
 */
public class Schalter extends JPanel {

    private volatile boolean geschlossen;

    /**
     * Setzt den Schalter auf geschlossen oder offen.
     *
     * @param bit
     */
    public void set(boolean bit) {
        geschlossen = bit;
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // The row of switch and lamp takes its height from here.
        return new Dimension(60, 40);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int y = getHeight() / 2;
        int links = 8;
        int rechts = getWidth() - 8;
        g.setColor(Color.BLACK);
        // Two contacts and the lever from the left one: closed it lies on the right contact, open
        // it stands up.
        g.fillOval(links - 3, y - 3, 7, 7);
        g.fillOval(rechts - 3, y - 3, 7, 7);
        g.drawLine(links, y, rechts, geschlossen ? y : 4);
    }
}
