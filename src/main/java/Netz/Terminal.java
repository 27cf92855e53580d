/*
 * Swing window that lets subclass code talk over a shared one-bit line. A receiving thread runs
 * empfangen(), which reads the line through schalter() and paces itself with warte(). Each press
 * of the send button runs senden() on a single worker thread. The receiving side moves a virtual
 * clock, getZeit, forward in millisecond steps and sleeps until real time catches up, so reads
 * fall on a regular grid. On the sending thread, once the first bit is set, schalter(boolean) and
 * warte() do not touch the line: they append bytes to a buffer, which goes to the Netzwerk object
 * in one piece after senden() returns. starteTerminal must be called first: it connects through
 * init, then builds the window on the event thread and starts receiving.
 */
package Netz;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

/**
 * Subclasses override senden and empfangen and use the protected helpers. The helpers compare the
 * calling thread's id with sendeThreadId to decide whether they record into the send buffer or act
 * in real time.
 */
public class Terminal extends JFrame implements TerminalInterface {

    /**
     * Shared formatter for the time label: the German locale gives a decimal comma and the pattern
     * keeps two decimals, so 2500 ms shows as 2,50.
     */
    private static final DecimalFormat decimalFormat;

    static {
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
        decimalFormat.applyPattern("#####0.00");
    }

    private static final int maxAnzahl = 65535;     // größtmögliche Anzahl der Sendedaten
    private static final int stepAnzahl = 1000;      // Schrittweite der Feld-Erweiterung

    protected static final boolean auf = false;      // Konstante mit Wert für offen
    protected static final boolean zu = true;        // Konstante mit Wert für geschlossen

    private boolean zeitanzeige;                     // Zeit neben der Lampe anzeigen
    protected volatile double bitzeit;               // momentane Bitzeit in der Leitung (aktualisiert in 'textBitzeitActionPerformed()' und 'textBitzeitKeyTyped(KeyEvent evt)')
    /**
     * Target address, parsed from the Ziel field on each send; it is 0 when that text is not a
     * number.
     */
    protected int zielAdresse;
    /**
     * Own address, set through setEigeneAdresse and copied into both address fields when the
     * window is built.
     */
    protected int eigeneAdresse;

    private Netzwerk netz;                           // Leitung für die Kommunikation im Netzwerk
    /**
     * Set when the window closes. From then on schalter() and warte throw Abbruch at their next
     * call, which ends the receiving and sending code; volatile so both threads see the change.
     */
    private volatile boolean beenden;
    /**
     * True while the mouse button is held on the switch, so leaving the switch can release the
     * line.
     */
    private boolean schalterGedrückt;
    /**
     * True right after a warte on the receiving side, so the next schalter() or zeit() reads
     * without adding its own 2 ms step; both reset it to false.
     */
    private boolean gewartet;
    /**
     * Start of the stopwatch, taken in init; zeit() reports seconds since this point on the
     * virtual clock.
     */
    private long stoppuhrZeit;                       // in Millisekunden (absolut)
    /**
     * Fallback restored whenever the Bitzeit field does not parse.
     */
    private double bitzeit0;                         // wird in 'init' einmal gesetzt
    /**
     * Id of the thread running a send task, or 0 when none runs; schalter, warte and zeit compare
     * it with the current thread.
     */
    private long sendeThreadId;
    /**
     * Runs 'senden' beside the event thread, one press after the other, so the window stays live.
     */
    private final ExecutorService sendeThread = Executors.newSingleThreadExecutor();

    /**
     * Virtual clock of the receiving side. warte adds each delay to it and sleeps until real time
     * reaches it, so processing time does not add up, and schalter() reads the line at this time.
     */
    private long getZeit;                            // in Millisekunden (absolut)

    /**
     * Becomes true at the first schalter(boolean) of a send task. From then on warte records into
     * the buffer instead of sleeping, and schalter() and zeit() are refused.
     */
    private boolean erstesBitGesendet;
    /**
     * Send buffer: -1 for a set bit, 0 for a cleared one, and the marker 1 followed by two length
     * bytes for each wait.
     */
    private byte[] daten;
    /**
     * Number of bytes used in daten; the array itself can be longer.
     */
    private int anzahl;
    /**
     * Total of the waits recorded in the current send task, in milliseconds; reset at its start.
     */
    private long milliSendeWarte;

    /**
     * Initialisiert die Bitzeit und die Verbindung zum Netzwerk.
     *
     * @return false, wenn keine Verbindung möglich ist
     */
    private boolean init(String name, boolean störung, double bitzeit) {
        bitzeit0 = bitzeit;
        this.bitzeit = bitzeit;
        sendeThreadId = 0;
        schalterGedrückt = false;
        // Starts the stopwatch for zeit() now, before the connection exists.
        stoppuhrZeit = new Date().getTime();
        try {
            // Connecting may fail with IOException; the caller then shows an error and exits.
            netz = new Netzwerk(this, name, störung);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Erzeugt die Oberfläche und startet den Empfangs-Thread.
     */
    public void starteInitComponents() {
        // Components exist only from here on. The setters guard against null for calls made
        // earlier, and the stored address is copied into the fields next.
        initComponents();
        textEigeneAdresse.setText(Integer.toString(eigeneAdresse));
        // The target field starts with the own address, as setEigeneAdresse also does.
        textZielAdresse.setText(Integer.toString(eigeneAdresse));
        textBitzeit.setText(Double.toString(bitzeit));
        // Clears the selection and puts the caret at the start of the Bitzeit field.
        textBitzeit.select(0, 0);

        beenden = false;
        // Receiving runs on its own thread, so empfangen can block in warte without freezing the
        // window.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the Bitzeit field once before receiving starts; invalid text resets
                    // both the value and the field to bitzeit0.
                    bitzeit = Double.parseDouble(textBitzeit.getText());
                } catch (Exception e) {
                    bitzeit = bitzeit0;
                    textBitzeit.setText(Double.toString(bitzeit0));
                }

                try {
                    // With gewartet true, the first schalter() reads at once. getZeit starts at
                    // the current real time, so the first warte targets now plus its delay.
                    gewartet = true;
                    getZeit = new Date().getTime();
                    // Abbruch ends the receiving thread without a further message.
                    empfangen();
                } catch (Abbruch abbruch) {
                }
            }
        }).start();

    }

    /**
     * This method is called from within 'starteInitComponents()' to
     * initialize the form.
     */
    private void initComponents() {
        scrollAlles = new JScrollPane();
        textAlles = new JTextArea();
        buttonBeenden = new JButton();
        buttonSenden = new JButton();
        scrollSenden = new JScrollPane();
        textSenden = new JTextArea();
        labelZiel = new JLabel();
        textZielAdresse = new JTextField();
        labelEigeneAdresse = new JLabel();
        textEigeneAdresse = new JTextField();
        schalter = new Schalter();
        lampe = new Lampe();
        labelBitzeit = new JLabel();
        textBitzeit = new JTextField();
        textfeldZeit = new JLabel();

        // Closing through the title bar ends the whole program.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        textAlles.setEditable(false);
        // The read-only output area takes the disabled background colour from the look and feel.
        textAlles.setBackground(UIManager.getDefaults().getColor("EditorPane.disabledBackground"));
        textAlles.setColumns(20);
        textAlles.setRows(5);
        scrollAlles.setViewportView(textAlles);

        buttonBeenden.setMnemonic('b');
        buttonBeenden.setText("beenden");
        buttonBeenden.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonBeendenActionPerformed(evt);
            }
        });

        buttonSenden.setMnemonic('s');
        buttonSenden.setText("senden");
        buttonSenden.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonSendenActionPerformed(evt);
            }
        });

        textSenden.setColumns(20);
        textSenden.setRows(5);
        scrollSenden.setViewportView(textSenden);

        labelZiel.setText("Ziel:");

        textZielAdresse.setFocusAccelerator('z');
        textZielAdresse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                textZielAdresseActionPerformed(evt);
            }
        });

        labelEigeneAdresse.setText("eigene Adresse:");

        textEigeneAdresse.setEditable(false);

        // The switch reacts to press and release rather than clicks, so the line is driven for as
        // long as the button is held.
        schalter.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent evt) {
                schalterMouseExited(evt);
            }

            @Override
            public void mousePressed(MouseEvent evt) {
                schalterMousePressed(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                schalterMouseReleased(evt);
            }
        });

        // Empty layout that only gives the lamp a preferred width of 41 pixels and lets it
        // stretch.
        GroupLayout lampeLayout = new GroupLayout(lampe);
        lampe.setLayout(lampeLayout);
        lampeLayout.setHorizontalGroup(
                lampeLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 41, Short.MAX_VALUE));
        lampeLayout.setVerticalGroup(
                lampeLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));

        labelBitzeit.setText("Bitzeit:");

        // Placeholder; starteInitComponents overwrites it with the current bitzeit.
        textBitzeit.setText("0.5");
        textBitzeit.setFocusAccelerator('i');
        textBitzeit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                textBitzeitActionPerformed(evt);
            }
        });
        textBitzeit.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                textBitzeitKeyTyped(evt);
            }
        });

        textfeldZeit.setFont(new Font("Monospaced", Font.PLAIN, 11));
        textfeldZeit.setForeground(Color.GRAY);

        // Top row: switch, lamp, time label and quit button. Then come the output area, the row
        // with addresses, Bitzeit and the send button, and the input area at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                        .addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                            .addComponent(scrollSenden,
                                                                          GroupLayout.Alignment.TRAILING,
                                                                          GroupLayout.DEFAULT_SIZE, 499,
                                                                          Short.MAX_VALUE)
                                                            .addComponent(scrollAlles,
                                                                          GroupLayout.Alignment.TRAILING,
                                                                          GroupLayout.DEFAULT_SIZE, 499,
                                                                          Short.MAX_VALUE).addGroup(
                        layout.createSequentialGroup()
                                .addComponent(schalter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lampe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18).addComponent(textfeldZeit)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
                                                 Short.MAX_VALUE)
                                .addComponent(buttonBeenden, GroupLayout.PREFERRED_SIZE, 207,
                                              GroupLayout.PREFERRED_SIZE)).addGroup(
                        layout.createSequentialGroup()
                                .addComponent(labelEigeneAdresse).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(textEigeneAdresse, GroupLayout.PREFERRED_SIZE, 29,
                                              GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(labelZiel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(textZielAdresse, GroupLayout.PREFERRED_SIZE, 29,
                                              GroupLayout.PREFERRED_SIZE)
                                .addGap(16, 16, 16).addComponent(labelBitzeit)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(textBitzeit, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                                .addComponent(buttonSenden, GroupLayout.PREFERRED_SIZE, 208,
                                              GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                layout.createSequentialGroup().addGap(19, 19, 19).addComponent(buttonBeenden))
                                          .addGroup(layout.createSequentialGroup().addContainerGap()
                                                            .addGroup(layout.createParallelGroup(
                                                                    GroupLayout.Alignment.LEADING)
                                                                              .addComponent(textfeldZeit)
                                                                              .addGroup(
                                                                                      layout.createParallelGroup(
                                                                                              GroupLayout.Alignment.TRAILING,
                                                                                              false)
                                                                                              .addComponent(lampe,
                                                                                                            GroupLayout.Alignment.LEADING,
                                                                                                            GroupLayout.DEFAULT_SIZE,
                                                                                                            GroupLayout.DEFAULT_SIZE,
                                                                                                            Short.MAX_VALUE)
                                                                                              .addComponent(schalter,
                                                                                                            GroupLayout.Alignment.LEADING,
                                                                                                            GroupLayout.DEFAULT_SIZE,
                                                                                                            GroupLayout.DEFAULT_SIZE,
                                                                                                            Short.MAX_VALUE)))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(scrollAlles,
                                                                                              GroupLayout.PREFERRED_SIZE,
                                                                                              387,
                                                                                              GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelEigeneAdresse)
                                .addComponent(labelBitzeit)
                                .addComponent(textBitzeit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.PREFERRED_SIZE)
                                .addComponent(textEigeneAdresse, GroupLayout.PREFERRED_SIZE,
                                              GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(labelZiel).addComponent(textZielAdresse, GroupLayout.PREFERRED_SIZE,
                                                                    GroupLayout.DEFAULT_SIZE,
                                                                    GroupLayout.PREFERRED_SIZE)
                                .addComponent(buttonSenden)).addGap(8, 8, 8).addComponent(scrollSenden, GroupLayout.DEFAULT_SIZE,
                                                                                          132, Short.MAX_VALUE)
                        .addGap(16, 16, 16)));
        // Sizes the window to the preferred sizes set above.
        pack();
    }

    /**
     * Setzt die Lampe auf brennend oder nicht brennend.
     *
     * @param bit
     */
    @Override
    public void setLampe(boolean bit) {
        // Only shown, not stored, so a call made before the window exists has no effect.
        if (lampe != null) {
            lampe.set(bit);
        }
    }

    /**
     * Setzt den Schalter auf geöffnet oder nicht geöffnet.
     *
     * @param bit
     */
    @Override
    public void setSchalter(boolean bit) {
        // Null before initComponents, in which case the call is ignored.
        if (schalter != null) {
            schalter.set(bit);
        }
    }

    /**
     * Setzt die eigene Adresse und als Vorgabe auch die Zieladresse.
     *
     * @param n
     */
    @Override
    public void setEigeneAdresse(int n) {
        // The fields may not exist yet; eigeneAdresse is still stored and copied into them later
        // by starteInitComponents.
        if (textEigeneAdresse != null) {
            textEigeneAdresse.setText(Integer.toString(n));
        }
        if (textZielAdresse != null) {
            textZielAdresse.setText(Integer.toString(n));
        }
        eigeneAdresse = n;
    }

    /**
     * wird in Unterklassen überschrieben
     */
    protected void senden(String text) {
    }

    /**
     * wird in Unterklassen überschrieben
     */
    protected void empfangen() {
    }

    /**
     * Returns the line value at the virtual time getZeit. Without a preceding warte it first waits
     * 2 ms, so a polling loop of bare schalter() calls still moves the clock forward.
     */
    protected boolean schalter() throws Abbruch {
        if (beenden) {
            throw new Abbruch();
        }
        // On the send thread, reading is allowed only before the first bit is set; after that an
        // error dialog appears and the task is aborted.
        if ((sendeThreadId == Thread.currentThread().getId()) && erstesBitGesendet) {
            JOptionPane.showMessageDialog(this, "'schalter()' in 'senden(String text)' nicht erlaubt!", "senden",
                                          JOptionPane.ERROR_MESSAGE);
            throw new Abbruch();
        }
        if (!gewartet) {
            warte(0.002);
        }
        gewartet = false;
        return netz.get(getZeit);
    }

    /**
     * Appends one byte, growing the array by stepAnzahl when it is full: at anzahl 1000 with
     * length 1000, it grows to 2000. Reaching maxAnzahl throws Abbruch, and the send task then
     * puts a single 0 on the line instead.
     */
    private void anDatenAnhängen(byte x) throws Abbruch {
        if (anzahl >= maxAnzahl) {
            throw new Abbruch();
        }
        if (anzahl >= daten.length) {
            daten = Arrays.copyOf(daten, daten.length + stepAnzahl);
        }
        daten[anzahl++] = x;
    }

    /**
     * Only the send thread may set bits. They go into the buffer as -1 (all bits set) for true and
     * 0 for false, and reach the line only after senden returns.
     */
    protected void schalter(boolean bit) throws Abbruch {
        if (sendeThreadId != Thread.currentThread().getId()) {
            JOptionPane.showMessageDialog(this, "'schalter(boolean bit)' in 'empfangen()' nicht erlaubt!", "senden",
                                          JOptionPane.ERROR_MESSAGE);
            throw new Abbruch();
        }
        // Starts recording, so later warte calls in this task are stored, and schalter() and
        // zeit() are refused.
        erstesBitGesendet = true;

        anDatenAnhängen((byte) (bit ? -1 : 0));
    }

    /**
     * On the send thread after the first bit, it records the wait. Otherwise it advances getZeit
     * and sleeps until that time.
     */
    protected void warte(double sekunden) throws Abbruch {
        if (beenden) {
            throw new Abbruch();
        }

        int milliSek;
        // Converts to whole milliseconds by truncation: 0.5 gives 500 and 0.0125 gives 12.
        // Anything below 0.002 becomes 1 or 2 ms at random.
        if (sekunden >= 0.002) {
            milliSek = (int) (1000 * sekunden);
        } else {
            milliSek = (Math.random() > 0.5) ? 1 : 2;
        }

        // Recording branch: the wait is only noted and no time passes here.
        if ((sendeThreadId == Thread.currentThread().getId()) && erstesBitGesendet) {
            milliSendeWarte += milliSek;

            // Wartezeit als Marke 1 mit zwei Bytes (niederwertiges zuerst) in die Sendedaten
            anDatenAnhängen((byte) (1));
            // Waits of 65536 ms or more are stored as 0xFF 0xFF, that is 65535. A 500 ms wait is
            // stored as 1, 0xF4, 0x01.
            if (milliSek >= 65536) {
                anDatenAnhängen((byte) (-1));
                anDatenAnhängen((byte) (-1));
            } else {
                anDatenAnhängen((byte) (milliSek & 0xFF));
                anDatenAnhängen((byte) ((milliSek >> 8) & 0xFF));
            }
        } else {
            // Advancing the target instead of sleeping a fixed time keeps the grid: if processing
            // used 3 ms of a 5 ms step, only 2 ms are slept.
            getZeit += milliSek;

            long dt = getZeit - new Date().getTime();
            // When real time is already past the target, there is no sleep, and the later steps
            // come out shorter until the clock is back on the grid.
            if (dt > 0) {
                try {
                    Thread.sleep(dt);
                } catch (InterruptedException e) {
                }
            }

            // Tells the next schalter() or zeit() not to add its own 2 ms step.
            gewartet = true;
        }
    }

    /**
     * Seconds on the virtual clock since the stopwatch start in init: getZeit 1500 ms after
     * stoppuhrZeit gives 1.5. Like schalter(), it adds 2 ms first if no warte came before, and it
     * is refused on the send thread after the first bit.
     */
    protected double zeit() throws Abbruch {
        if ((sendeThreadId == Thread.currentThread().getId()) && erstesBitGesendet) {
            JOptionPane.showMessageDialog(this, "'zeit()' in 'senden(String text)' nicht erlaubt!", "senden",
                                          JOptionPane.ERROR_MESSAGE);
            throw new Abbruch();
        }
        if (!gewartet) {
            warte(0.002);
        }
        gewartet = false;
        return (getZeit - stoppuhrZeit) / 1000.0;
    }

    protected void print(String text) {
        // Output sent before the window exists is dropped.
        if (textAlles != null) {
            textAlles.append(text);
            textAlles.setCaretPosition(textAlles.getText().length()); // nach unten scrollen
        }
    }

    protected void println(String text) {
        print(text + "\n");
    }

    protected void print(char c) {
        print(c + "");
    }

    protected void println(char c) {
        print(c + "\n");
    }

    /**
     * The int versions print the character with that code, not the number: 65 prints A.
     */
    protected void print(int c) {
        print((char) c + "");
    }

    protected void println(int c) {
        print((char) c + "\n");
    }

    protected void println() {
        print("\n");
    }

    protected int eigeneAdresse() {
        return eigeneAdresse;
    }

    protected int zielAdresse() {
        return zielAdresse;
    }

    /**
     * Shows a millisecond time as seconds beside the lamp, for example 2500 as (2,50 s), but only
     * when the terminal was started with zeitanzeige.
     */
    void setZeit(long zeit) {
        if (zeitanzeige) {
            textfeldZeit.setText("(" + decimalFormat.format(zeit / 1000.0) + " s)");
        }
    }

    private void formWindowClosed(WindowEvent evt) {
        // windowClosed follows dispose() from the "beenden" button. Setting beenden stops the
        // receiving and the sending thread at their next call.
        beenden = true;
        // shutdown accepts no further send tasks, though one already queued may still run; the
        // Netzwerk connection is closed next.
        sendeThread.shutdown();
        netz.close();
    }

    private void buttonBeendenActionPerformed(ActionEvent evt) {
        // dispose closes the window and so leads to formWindowClosed.
        dispose();
    }

    /**
     * Reads Bitzeit and the target address on the event thread, then queues the send task so the
     * window stays responsive.
     */
    private void buttonSendenActionPerformed(ActionEvent evt) {
        try {
            bitzeit = Double.parseDouble(textBitzeit.getText());
        } catch (Exception e) {
            bitzeit = bitzeit0;
            textBitzeit.setText(Double.toString(bitzeit0));
        }

        try {
            // Integer.decode also accepts hex with 0x or # and octal with a leading 0, so 0x10 and
            // 020 both give 16. Anything else sets 0 and empties the field.
            zielAdresse = Integer.decode(textZielAdresse.getText());
        } catch (Exception e) {
            zielAdresse = 0;
            textZielAdresse.setText("");
        }

        // das fertige Array wird erst nach dem Ende von 'senden(...)' verschickt
        sendeThread.execute(new Runnable() {
            @Override
            public void run() {
                // Reset for each task, so the first schalter(boolean) of this run starts
                // recording.
                erstesBitGesendet = false;
                // Marks this worker thread as the sender for the thread checks in schalter, warte
                // and zeit.
                sendeThreadId = Thread.currentThread().getId();
                try {
                    // A fresh buffer of stepAnzahl bytes for each send.
                    daten = new byte[stepAnzahl];
                    anzahl = 0;

                    textSenden.selectAll();

                    milliSendeWarte = 0;

                    senden(textSenden.getText());

                    // Trims the array to the bytes actually used before the whole sequence is
                    // handed to the line at once.
                    daten = Arrays.copyOf(daten, anzahl);

                    netz.set(daten);
                } catch (Abbruch e) {
                    // On Abbruch the recorded bytes are dropped and a single 0 is sent.
                    netz.set(new byte[]{0});
                }

                // Back to 0, so no thread counts as the sender between tasks.
                sendeThreadId = 0;
            }
        });

        textSenden.requestFocus();
    }

    private void textZielAdresseActionPerformed(ActionEvent evt) {
        // Enter in the target field moves on to the input area.
        textSenden.requestFocus();
    }

    private void schalterMouseExited(MouseEvent evt) {
        // Leaving the switch while it is held counts as releasing it, so the line is not left
        // driven.
        if (schalterGedrückt) {
            schalterMouseReleased(evt);
        }
    }

    private void schalterMousePressed(MouseEvent evt) {
        schalterGedrückt = true;
        // (byte)255 equals -1, the same value a set bit has in the send buffer.
        netz.set(new byte[]{(byte) 255}); // Schalter drücken
    }

    private void schalterMouseReleased(MouseEvent evt) {
        schalterGedrückt = false;
        netz.set(new byte[]{0}); // Schalter loslassen
    }

    /**
     * keyTyped fires before the field inserts the character, so parsing later sees the new text.
     * Input that does not parse, such as an empty field or a lone minus, keeps the previous
     * bitzeit and leaves the field alone.
     */
    private void textBitzeitKeyTyped(KeyEvent evt) {
        // nicht direkt, sondern nach dem TextField
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    bitzeit = Double.parseDouble(textBitzeit.getText());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Unlike typing, Enter with invalid text writes bitzeit0 back into the field; focus then moves
     * to the input area.
     */
    private void textBitzeitActionPerformed(ActionEvent evt) {
        try {
            bitzeit = Double.parseDouble(textBitzeit.getText());
        } catch (Exception e) {
            bitzeit = bitzeit0;
            textBitzeit.setText(Double.toString(bitzeit0));
        }
        textSenden.requestFocus();
    }

    /**
     * The shorter overloads fill in the defaults: no time display, no disturbance and a bit time
     * of 0.5.
     */
    public static void starteTerminal(final Terminal terminal, final String leitungsName, final String startText) {
        starteTerminal(terminal, leitungsName, false, startText, false, 0.5);
    }

    public static void starteTerminal(final Terminal terminal, final String leitungsName, final String startText,
                                      boolean störung) {
        starteTerminal(terminal, leitungsName, false, startText, störung, 0.5);
    }

    public static void starteTerminal(final Terminal terminal, final String leitungsName, final String startText,
                                      double bitzeit) {
        starteTerminal(terminal, leitungsName, false, startText, false, bitzeit);
    }

    public static void starteTerminal(final Terminal terminal, final String leitungsName, final String startText,
                                      boolean störung, double bitzeit) {
        starteTerminal(terminal, leitungsName, false, startText, störung, bitzeit);
    }

    public static void starteTerminal(final Terminal terminal, final String leitungsName, boolean zeitanzeige,
                                      final String startText) {
        starteTerminal(terminal, leitungsName, zeitanzeige, startText, false, 0.5);
    }

    public static void starteTerminal(final Terminal terminal, final String leitungsName, boolean zeitanzeige,
                                      final String startText, boolean störung) {
        starteTerminal(terminal, leitungsName, zeitanzeige, startText, störung, 0.5);
    }

    public static void starteTerminal(final Terminal terminal, final String leitungsName, boolean zeitanzeige,
                                      final String startText, double bitzeit) {
        starteTerminal(terminal, leitungsName, zeitanzeige, startText, false, bitzeit);
    }

    /**
     * Must run before anything else. It sets zeitanzeige, asks for the line name if none is given,
     * and ends the program with exit code 0 when the dialog is cancelled, the name is empty or
     * connecting fails.
     */
    public static void starteTerminal(final Terminal terminal, String leitungsName, boolean zeitanzeige,
                                      final String startText, boolean störung, double bitzeit) {
        terminal.zeitanzeige = zeitanzeige;

        if (leitungsName == null || leitungsName.length() == 0) {
            leitungsName = JOptionPane.showInputDialog(null, "Name der Leitung:", "Terminal", JOptionPane.QUESTION_MESSAGE);
        }
        // Final copy so the Runnable below can use it.
        final String name = leitungsName;

        if (name == null || name.length() == 0) {
            System.exit(0);
        }
        if (!terminal.init(name, störung, bitzeit)) {
            JOptionPane.showMessageDialog(null, "Keine Verbindung möglich!", "Terminal", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        // The window is built and shown on the event thread; startText is set after
        // starteInitComponents, so it lands in the new input area.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                terminal.starteInitComponents();
                terminal.setVisible(true);
                terminal.setTitle(name);
                terminal.textSenden.setText(startText);
            }
        });
    }

    /**
     * Components stay null until initComponents creates them.
     */
    private JButton buttonBeenden;
    private JButton buttonSenden;
    private JLabel labelBitzeit;
    private JLabel labelZiel;
    private JLabel labelEigeneAdresse;
    private JScrollPane scrollAlles;
    private JScrollPane scrollSenden;
    private Lampe lampe;
    private Schalter schalter;
    // Anzeigetext alles
    private JTextArea textAlles;
    // Bitzeit
    private JTextField textBitzeit;
    // eigene Adresse
    private JTextField textEigeneAdresse;
    // Sendetext
    private JTextArea textSenden;
    // Zieladresse
    private JTextField textZielAdresse;
    /**
     * Time label beside the lamp, filled only by setZeit.
     */
    private JLabel textfeldZeit;

}
