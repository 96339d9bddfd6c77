// Stand-in host's output: every message, title, action bar and sound a player gets, printed with the player's name.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Salida {
    /** Every line printed, in order, so that a test can read what players got. */
    public static final List<String> LINEAS = Collections.synchronizedList(new ArrayList<>());

    private Salida() {}

    /** A line that a player receives: chat, system message, title ("titulo"), action bar ("barra"), ... */
    public static void jugador(String nombre, String tipo, String texto) {
        String l = "[" + nombre + "]" + (tipo == null || tipo.isEmpty() ? "" : " (" + tipo + ")") + " " + texto;
        LINEAS.add(l);
        System.out.println(l);
    }

    /** A sound a player hears: the mods' own are printed (the game's are left out, so steps and clicks don't flood the output). */
    public static void sonido(String nombre, net.minecraft.resources.ResourceLocation id) {
        if (!id.getNamespace().equals("minecraft")) jugador(nombre, "sonido", id.toString());
    }

    /** A line from the host itself (server log, client screen opened, ...). */
    public static void host(String texto) {
        String l = "* " + texto;
        LINEAS.add(l);
        System.out.println(l);
    }
}
