// Stand-in for the game's Util: the millisecond clock and the operating system's link opener.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Milliseconds from a fixed point, for measuring time spans. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.ESTE;
    }

    /** The machine the game runs on; the stand-in opens no browser, it only says which link was asked for. */
    public enum OS {
        ESTE;

        public void openUri(String uri) {
            standin.Salida.host("abrir enlace: " + uri);
        }
    }
}
