package com.welvatec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import standin.Host;
import standin.Salida;

/** The mods started once for each test class (its own JVM), as the console starts them; each test uses its own players. */
public final class Arranque {
    private static Host host;

    private Arranque() {}

    public static synchronized Host host() {
        if (host == null) {
            Path dir = Path.of(System.getProperty("standin.gamedir", "run"));
            if (Files.exists(dir)) {
                try (Stream<Path> s = Files.walk(dir)) {
                    s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            host = Host.arrancar();
        }
        return host;
    }

    /** A player logged in and past the login screen (registered with a password). */
    public static ServerPlayer jugador(String nombre, boolean op) {
        Host h = host();
        ServerPlayer p = h.entrar(nombre, op);
        int desde = Salida.LINEAS.size();
        h.comando(p, "register clave123 clave123");
        hastaQue(() -> Salida.LINEAS.subList(desde, Salida.LINEAS.size()).stream()
                .anyMatch(l -> l.startsWith("[" + nombre + "]") && l.contains("Cuenta creada")));
        return p;
    }

    /** Whether any of those lines holds the text. */
    public static boolean dice(List<String> lineas, String texto) {
        return lineas.stream().anyMatch(l -> l.contains(texto));
    }

    /** Runs a command as that player and returns the lines it got meanwhile. */
    public static List<String> comando(ServerPlayer p, String linea) {
        int desde = Salida.LINEAS.size();
        host().comando(p, linea);
        return de(p, desde);
    }

    /** Lines that player got since the index {@code desde} of Salida.LINEAS. */
    public static List<String> de(ServerPlayer p, int desde) {
        String n = "[" + p.getGameProfile().getName() + "]";
        synchronized (Salida.LINEAS) {
            return Salida.LINEAS.subList(desde, Salida.LINEAS.size()).stream().filter(l -> l.startsWith(n)).toList();
        }
    }

    /** Ticks at the game's pace until the condition holds (10 s at most). */
    public static void hastaQue(BooleanSupplier condicion) {
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) host().esperar(0.05);
        if (!condicion.getAsBoolean()) throw new AssertionError("no pasó en 10 s");
    }
}
