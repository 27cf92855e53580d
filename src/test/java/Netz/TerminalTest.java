/*
 * Starts the stub line server as its own Java process on a free port, then points Netzwerk at it
 * through the 'netz.port' property, so every terminal in these tests connects to that one server.
 * The server lives through all tests, so each test uses line names of its own (A and B, D, T, C,
 * E) and never sees another test's switches. Helpers run work on the event thread with
 * invokeAndWait, poll a condition for up to five seconds, and search a window's component tree for
 * switches, buttons, fields and text areas.
 */
package Netz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terminals und Netzwerk gegen den Leitungsserver aus stubs/, den der Test auf einem freien Port startet.
 */
public class TerminalTest {

    private static Process server;

    /**
     * Merkt sich, was Netzwerk der Lampe meldet.
     */
    static class Prüfterminal extends Terminal {
        /**
         * Volatile because Netzwerk calls setLampe through invokeLater on the event thread, while
         * the test thread reads the field in its polling loops.
         */
        volatile boolean lampe;

        @Override
        public void setLampe(boolean bit) {
            lampe = bit;
            super.setLampe(bit);
        }
    }

    @BeforeClass
    public static void starteServer() throws IOException {
        // The argument 0 makes the server bind any free port, which it then prints.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Leitungsserver.java", "0")
                .redirectErrorStream(true).start();
        // Blocks until the server's first line, "Leitungsserver auf Port N", which it prints only
        // after binding, so tests never connect before it listens.
        String zeile = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The port is the text after the last space, e.g. "Leitungsserver auf Port 53012" gives
        // "53012"; Netzwerk reads it with Integer.getInteger.
        System.setProperty("netz.port", zeile.substring(zeile.lastIndexOf(' ') + 1));
    }

    @AfterClass
    public static void stoppeServer() {
        server.destroy();
    }

    private static Prüfterminal starte(String leitung) {
        Prüfterminal terminal = new Prüfterminal();
        Terminal.starteTerminal(terminal, leitung, "Start");
        return terminal;
    }

    /**
     * The list carries the result out of the Runnable, which cannot assign a local; a failing task
     * is wrapped, so invokeAndWait throws and get(0) is reached only after a result was added.
     */
    private static <T> T aufEdt(final Callable<T> aufgabe) throws Exception {
        final List<T> ergebnis = new ArrayList<T>();
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    ergebnis.add(aufgabe.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return ergebnis.get(0);
    }

    private static void warteBis(Callable<Boolean> bedingung) throws Exception {
        // Polls every 10 ms for up to 5 s; the final assert asks once more, so a late success
        // passes and a timeout fails.
        long ende = new Date().getTime() + 5000;
        while (!bedingung.call() && new Date().getTime() < ende) {
            Thread.sleep(10);
        }
        assertTrue(bedingung.call());
    }

    /**
     * Alle Elemente des Fensters in der Reihenfolge, in der Terminal sie anlegt.
     */
    private static List<Component> alle(Container behälter) {
        List<Component> liste = new ArrayList<Component>();
        for (Component c : behälter.getComponents()) {
            liste.add(c);
            if (c instanceof Container) {
                liste.addAll(alle((Container) c));
            }
        }
        return liste;
    }

    private static void maus(final Terminal terminal, final int id) throws Exception {
        aufEdt(new Callable<Object>() {
            @Override
            public Object call() {
                for (Component c : alle(terminal)) {
                    if (c instanceof Schalter) {
                        // Press and release go to every Schalter in the window, at (5, 5) with one
                        // click of button 1; the tests expect a press to close the switch and a
                        // release to open it.
                        c.dispatchEvent(new MouseEvent(c, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                    }
                }
                return "";
            }
        });
    }

    private static void klicke(final Terminal terminal, final String text) throws Exception {
        aufEdt(new Callable<Object>() {
            @Override
            public Object call() {
                for (Component c : alle(terminal)) {
                    if (c instanceof JButton && ((JButton) c).getText().equals(text)) {
                        ((JButton) c).doClick();
                    }
                }
                return "";
            }
        });
    }

    @Test
    public void schalterLeuchtetDieLampenSeinerLeitung() throws Exception {
        final Prüfterminal a1 = starte("A");
        final Prüfterminal a2 = starte("A");
        final Prüfterminal b1 = starte("B");
        // Addresses count from 1 per line, so the second terminal on A gets 2 while the first on B
        // starts again at 1.
        assertEquals(1, a1.eigeneAdresse());
        assertEquals(2, a2.eigeneAdresse());
        assertEquals(1, b1.eigeneAdresse());
        assertEquals("A", aufEdt(new Callable<String>() {
            @Override
            public String call() {
                return a1.getTitle();
            }
        }));

        // Closing a2's switch closes line A, so the server reports true to both terminals on A but
        // nothing to b1 on B.
        maus(a2, MouseEvent.MOUSE_PRESSED);
        warteBis(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a1.lampe && a2.lampe;
            }
        });
        assertFalse(b1.lampe);

        maus(a2, MouseEvent.MOUSE_RELEASED);
        warteBis(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !a1.lampe && !a2.lampe;
            }
        });
    }

    @Test
    public void beendenGibtDenSchalterFrei() throws Exception {
        final Prüfterminal d1 = starte("D");
        Prüfterminal d2 = starte("D");
        maus(d2, MouseEvent.MOUSE_PRESSED);
        warteBis(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return d1.lampe;
            }
        });
        // Closing d2 ends its connection; the server then drops its switch, no closed switch is
        // left on D and d1's lamp goes out.
        klicke(d2, "beenden");
        warteBis(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !d1.lampe;
            }
        });
    }

    @Test(expected = IOException.class)
    public void ohneServerKeineVerbindung() throws IOException {
        String port = System.getProperty("netz.port");
        // The port is free only while this socket holds it; after closing it nothing listens
        // there, so the Socket in Netzwerk's constructor throws.
        try (ServerSocket frei = new ServerSocket(0)) {
            System.setProperty("netz.port", Integer.toString(frei.getLocalPort()));
        }
        try {
            new Netzwerk(new Terminal(), "A", false);
        } finally {
            // Restored in finally so later tests still reach the server.
            System.setProperty("netz.port", port);
        }
    }

    @Test
    public void abgespielteDatenHaltenIhrTiming() throws Exception {
        Netzwerk netz = new Netzwerk(new Terminal(), "T", false);
        long start = new Date().getTime();
        // 200 ms zu, 100 ms auf, 300 ms zu; the second part plays after the first.
        netz.set(new byte[]{-1, 1, (byte) 200, 0, 0});
        // The wait "1, 44, 1" is 44 | (1 << 8) = 300 ms; the send thread keeps its deadline across
        // arrays, so the 100 ms wait here starts where the 200 ms ended.
        netz.set(new byte[]{1, 100, 0, -1, 1, 44, 1, 0});
        Thread.sleep(1000);
        // The new line starts open.
        List<Long> wechsel = new ArrayList<Long>();
        boolean zustand = false;
        // Scans the line's history each millisecond; times before the first entry fall back to the
        // first state.
        for (long t = start; t < start + 1000; t++) {
            if (netz.get(t) != zustand) {
                wechsel.add(t);
                zustand = !zustand;
            }
        }
        netz.close();
        // Expected changes: close near 0, open at 200, close at 300, open at 600 ms; measuring
        // from the first change removes the server's round-trip delay, with 20 ms slack.
        assertEquals(4, wechsel.size());
        assertEquals(200, wechsel.get(1) - wechsel.get(0), 20);
        assertEquals(300, wechsel.get(2) - wechsel.get(0), 20);
        assertEquals(600, wechsel.get(3) - wechsel.get(0), 20);
    }

    @Test
    public void beispielSendetTextAnDieZieladresse() throws Exception {
        final Beispiel[] c = new Beispiel[3];
        for (int i = 0; i < 3; i++) {
            c[i] = new Beispiel();
            // On line C the three terminals get addresses 1, 2 and 3.
            Terminal.starteTerminal(c[i], "C", true, "Hallo", 0.05);
        }
        aufEdt(new Callable<Object>() {
            @Override
            public Object call() {
                // Das Zielfeld steht hinter seinem Label.
                List<Component> elemente = alle(c[0]);
                for (int i = 0; i < elemente.size(); i++) {
                    if (elemente.get(i) instanceof JLabel && ((JLabel) elemente.get(i)).getText().equals("Ziel:")) {
                        ((JTextField) elemente.get(i + 1)).setText("0x2");
                    }
                }
                return "";
            }
        });
        // The text goes to address 2, so only c[1] prints it; c[0] and c[2] read the same frames
        // but their addresses do not match.
        klicke(c[0], "senden");
        final Callable<String> empfangen2 = text(c[1]);
        warteBis(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The text area is read on the event thread, like every other Swing access here.
                return aufEdt(empfangen2).equals("Hallo");
            }
        });
        assertEquals("", aufEdt(text(c[0])));
        assertEquals("", aufEdt(text(c[2])));
    }

    @Test
    public void sendenHältDasFensterNichtAn() throws Exception {
        final boolean[] fertig = {false};
        Terminal e1 = new Terminal() {
            @Override
            protected void senden(String text) {
                // Waits on the line before its first bit.
                warte(2);
                fertig[0] = true;
            }
        };
        Terminal.starteTerminal(e1, "E", "Start");
        klicke(e1, "senden");
        // The event thread answers while 'senden' still waits.
        assertEquals(Boolean.FALSE, aufEdt(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fertig[0];
            }
        }));
    }

    private static Callable<String> text(final Terminal terminal) {
        return new Callable<String>() {
            @Override
            public String call() {
                // The received text is the area that cannot be edited.
                for (Component c : alle(terminal)) {
                    // Returns the first non-editable area, or null if the window has none.
                    if (c instanceof JTextArea && !((JTextArea) c).isEditable()) {
                        return ((JTextArea) c).getText();
                    }
                }
                return null;
            }
        };
    }
}
