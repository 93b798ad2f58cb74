/*
 * Converts '#'-separated names to dotted ones by replacing every '#', so "a#b#c" becomes "a.b.c".
 */
package nl.rensavik.networkmanager.shaded.slimjar.util;

public final class Packages {

    private Packages() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not meant to be instantiated");
    }

    public static String fix(String input) {
        return input.replace('#', '.');
    }
}
