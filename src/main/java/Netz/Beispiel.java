package Netz;

/**
 * Beispiel eines Terminals: jedes Zeichen geht als Startbit, 8 Bits Zieladresse und 8 Bits
 * Zeichencode über die Leitung, gefolgt von zwei Bitzeiten Pause.
 */
public class Beispiel extends Terminal {

    @Override
    protected void senden(String text) {
        for (int i = 0; i < text.length(); i++) {
            schalter(zu); // Startbit
            warte(bitzeit);
            sendeByte(zielAdresse());
            sendeByte(text.charAt(i));
            schalter(auf); // Pause
            warte(2 * bitzeit);
        }
    }

    private void sendeByte(int x) {
        // Highest bit first.
        for (int i = 7; i >= 0; i--) {
            schalter(((x >> i) & 1) == 1);
            warte(bitzeit);
        }
    }

    @Override
    protected void empfangen() {
        while (true) {
            // Waits for the start bit, then goes to its middle, so each later bit is read in its
            // middle too.
            while (schalter() == auf) {
                warte(bitzeit / 20);
            }
            warte(bitzeit / 2);
            int adresse = empfangeByte();
            int zeichen = empfangeByte();
            // Into the pause, where the line is open again.
            warte(bitzeit);
            if (adresse == eigeneAdresse()) {
                print(zeichen);
            }
        }
    }

    private int empfangeByte() {
        int x = 0;
        for (int i = 0; i < 8; i++) {
            warte(bitzeit);
            x = 2 * x + (schalter() ? 1 : 0);
        }
        return x;
    }

    public static void main(String[] args) {
        // Without a line name, the start asks for one.
        starteTerminal(new Beispiel(), args.length > 0 ? args[0] : "", true, "Hallo", 0.05);
    }
}
