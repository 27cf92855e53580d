package Netz;

/**
 * Bricht 'senden(...)' oder 'empfangen()' ab.
 * Unchecked, because the overridden methods declare no throws and Terminal catches it around them.
 */
public class Abbruch extends RuntimeException {
}
