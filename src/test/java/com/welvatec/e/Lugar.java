package com.welvatec.e;

import static com.welvatec.Arranque.dice;
import java.util.List;

import com.welvatec.Arranque;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** Area E's own ground, far from the others (x and z around 5000), and small helpers to read replies. */
final class Lugar {
    private Lugar() {}

    /** What this process's client got (titles and terminal payloads), in order; the mod's own handlers still run. */
    static final List<String> CLIENTE = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Listens in on the client's payloads (once the host has started the mods). */
    static synchronized void oir() {
        if (oyendo) return;
        oyendo = true;
        Arranque.host();
        var titulo = com.welvatec.core.red.Red.alRecibirTitulo;
        com.welvatec.core.red.Red.alRecibirTitulo = j -> { CLIENTE.add(j); titulo.accept(j); };
        var terminal = com.welvatec.core.red.Red.alRecibirTerminal;
        com.welvatec.core.red.Red.alRecibirTerminal = j -> { CLIENTE.add(j); terminal.accept(j); };
    }

    private static boolean oyendo;

    /** Client payloads since index desde that contain every text given. */
    static boolean recibio(int desde, String... textos) {
        synchronized (CLIENTE) {
            return CLIENTE.subList(desde, CLIENTE.size()).stream()
                    .anyMatch(j -> java.util.Arrays.stream(textos).allMatch(j::contains));
        }
    }

    /** A stone floor at y 63 of radius r around x z (the player stands at y 64). */
    static void suelo(int x, int z, int r) {
        for (int i = x - r; i <= x + r; i++)
            for (int k = z - r; k <= z + r; k++)
                Arranque.host().mundo.setBlock(new BlockPos(i, 63, k), Blocks.STONE.defaultBlockState(), 3);
    }

    /** Puts the player at x 64 z and lets a second of ticks run, so the zone watcher sees it. */
    static void ir(ServerPlayer p, double x, double z) {
        p.teleportTo(x, 64, z);
        Arranque.host().ticks(20);
    }

}
