/*
 * Stand-in for the line server that the terminals of package Netz connect to through Netzwerk.
 *
 * Start: java stubs/Leitungsserver.java [port]   (default 4711; 0 takes a free port)
 *
 * A terminal sends the name of its line (writeUTF), then each change of its switch (writeBoolean).
 * The server answers with the terminal's address (writeInt) and the line's state (writeBoolean),
 * then sends every change of the line (writeBoolean). A line is closed (true) while any switch on it
 * is closed. A terminal that disconnects leaves the line with its switch open.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Leitungsserver {

    /**
     * Eine Leitung mit den Schaltern ihrer Terminals.
     */
    static class Leitung {
        final Map<DataOutputStream, Boolean> schalter = new LinkedHashMap<DataOutputStream, Boolean>();
        int nächsteAdresse = 1;
        boolean zustand;

        /**
         * Setzt den Schalter eines Terminals (null: das Terminal verlässt die Leitung) und schickt
         * jede Änderung der Leitung an alle Terminals auf ihr.
         */
        synchronized void setze(DataOutputStream terminal, Boolean bit) {
            if (bit == null) {
                schalter.remove(terminal);
            } else {
                schalter.put(terminal, bit);
            }
            boolean neu = schalter.containsValue(true);
            if (neu != zustand) {
                zustand = neu;
                for (DataOutputStream aus : schalter.keySet()) {
                    try {
                        aus.writeBoolean(neu);
                        aus.flush();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private static final Map<String, Leitung> leitungen = new HashMap<String, Leitung>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 4711);
        System.out.println("Leitungsserver auf Port " + server.getLocalPort());
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bediene(socket);
                }
            }).start();
        }
    }

    private static void bediene(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream ein = new DataInputStream(socket.getInputStream());
            DataOutputStream aus = new DataOutputStream(socket.getOutputStream());
            String name = ein.readUTF();
            Leitung leitung;
            synchronized (leitungen) {
                leitung = leitungen.get(name);
                if (leitung == null) {
                    leitung = new Leitung();
                    leitungen.put(name, leitung);
                }
            }
            synchronized (leitung) {
                aus.writeInt(leitung.nächsteAdresse++);
                aus.writeBoolean(leitung.zustand);
                aus.flush();
                leitung.schalter.put(aus, false);
            }
            try {
                while (true) {
                    leitung.setze(aus, ein.readBoolean());
                }
            } finally {
                leitung.setze(aus, null);
            }
        } catch (IOException e) {
            // Connection closed.
        }
    }
}
