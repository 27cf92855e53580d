/*
 * Calls a terminal accepts to show its lamp, switch and own address.
 */
package Netz;

public interface TerminalInterface {
    void setLampe(boolean bit);
    void setSchalter(boolean bit);
    void setEigeneAdresse(int n);
}
