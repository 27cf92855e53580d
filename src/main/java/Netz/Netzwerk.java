package Netz;

import java.awt.EventQueue;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Verbindung eines Terminals mit einer Leitung des Leitungsservers (siehe stubs/Leitungsserver.java).
 */
public class Netzwerk {

    private final Socket socket;
    private final DataOutputStream aus;
    private final boolean störung;                                              // etwa jedes hundertste Lesen falsch
    private final TreeMap<Long, Boolean> verlauf = new TreeMap<Long, Boolean>(); // Zustand der Leitung ab lokaler Zeit
    private final LinkedBlockingQueue<byte[]> sendeDaten = new LinkedBlockingQueue<byte[]>();
    private final Thread sendeThread;

    /**
     * Verbindet sich mit der Leitung 'name'; Host und Port aus 'netz.host' und 'netz.port'.
     */
    public Netzwerk(final Terminal terminal, String name, boolean störung) throws IOException {
        this.störung = störung;
        socket = new Socket(System.getProperty("netz.host", "localhost"), Integer.getInteger("netz.port", 4711));
        socket.setTcpNoDelay(true);
        aus = new DataOutputStream(socket.getOutputStream());
        final DataInputStream ein = new DataInputStream(socket.getInputStream());

        // The server answers the line's name with this terminal's address and the line's state.
        aus.writeUTF(name);
        aus.flush();
        terminal.setEigeneAdresse(ein.readInt());
        verlauf.put(new Date().getTime(), ein.readBoolean());

        // Each change of the line is kept with its local time, so 'get' can answer for the past.
        Thread empfangsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final boolean bit = ein.readBoolean();
                        long zeit = new Date().getTime();
                        final long dauer;
                        synchronized (verlauf) {
                            // How long the line stayed in the state that just ended.
                            dauer = zeit - verlauf.lastKey();
                            verlauf.put(zeit, bit);
                        }
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                terminal.setLampe(bit);
                                terminal.setZeit(dauer);
                            }
                        });
                    }
                } catch (IOException e) {
                    // Connection closed.
                }
            }
        });
        empfangsThread.setDaemon(true);
        empfangsThread.start();

        // Plays the send data in the order handed in: -1 closes the switch, 0 opens it, 1 followed
        // by two bytes (low, high) waits that many milliseconds.
        sendeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long frist = 0;  // in Millisekunden (absolut)
                try {
                    while (true) {
                        byte[] daten = sendeDaten.take();
                        frist = Math.max(frist, new Date().getTime());
                        for (int i = 0; i < daten.length; i++) {
                            if (daten[i] == 1) {
                                // Waits run to absolute deadlines, so they do not drift.
                                frist += (daten[i + 1] & 0xFF) | ((daten[i + 2] & 0xFF) << 8);
                                i += 2;
                                long dt = frist - new Date().getTime();
                                if (dt > 0) {
                                    Thread.sleep(dt);
                                }
                            } else {
                                boolean bit = daten[i] == -1;
                                terminal.setSchalter(bit);
                                aus.writeBoolean(bit);
                                aus.flush();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // closed
                } catch (IOException e) {
                    // Connection closed.
                }
            }
        });
        sendeThread.setDaemon(true);
        sendeThread.start();
    }

    /**
     * Zustand der Leitung zur absoluten Zeit 'zeit' in Millisekunden.
     */
    public boolean get(long zeit) {
        boolean bit;
        synchronized (verlauf) {
            Map.Entry<Long, Boolean> eintrag = verlauf.floorEntry(zeit);
            bit = (eintrag != null ? eintrag : verlauf.firstEntry()).getValue();
        }
        if (störung && Math.random() < 0.01) {
            bit = !bit;
        }
        return bit;
    }

    /**
     * Spielt die Daten nach den vorher übergebenen ab; kehrt sofort zurück.
     */
    public void set(byte[] daten) {
        sendeDaten.add(daten);
    }

    /**
     * Schließt die Verbindung und beendet die Threads; der Server nimmt den Schalter von der Leitung.
     */
    public void close() {
        sendeThread.interrupt();
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
