/*
 * Finds block positions where a player can stand: a sturdy top face below, and no collision and no
 * fluid at the feet and head blocks. `superficie` scans one column downward for ground. `cerca`
 * searches up and down from a given height. `alrededor` samples random points in a ring, validates
 * each with `cerca` and falls back to the center. All randomness comes from one shared `Random`.
 */
package com.welvatec.core.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Utilidades para encontrar lugares seguros. */
public final class Suelo {
    private Suelo() {}

    private static final java.util.Random AZAR = new java.util.Random();

    /** Bloque atravesable de verdad (aire, pasto, flor): sin colisión y sin agua/lava. */
    private static boolean libre(ServerLevel l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        // Tall grass and flowers pass because they have no collision shape; water and waterlogged
        // blocks fail because of their fluid state.
        return s.getCollisionShape(l, p).isEmpty() && s.getFluidState().isEmpty();
    }

    /** Lugar seguro para parar: piso sólido, espacio libre en los pies y luego en la cabeza. */
    public static boolean parado(ServerLevel l, BlockPos p) {
        BlockPos s = p.below();
        // `p` is the feet block, so three blocks are checked: floor, feet and head.
        return l.getBlockState(s).isFaceSturdy(l, s, Direction.UP) && libre(l, p) && libre(l, p.above());
    }

    /** Altura segura más alta del terreno en (x,z).
     *  Salta hojas, hierba y flores para caer al suelo y no sobre el techo de los árboles. */
    public static int superficie(ServerLevel l, int x, int z) {
        // `>> 4` converts block coordinates to chunk coordinates; asking for the chunk may load
        // it.
        LevelChunk ch = l.getChunk(x >> 4, z >> 4);
        // Scanning starts 16 above `getHighestSectionPosition`, capped two below the build limit
        // so the returned `y + 1` and the head block stay in the world. For example, a value of 64
        // gives a start of 80.
        int tope = Math.min(l.getMaxBuildHeight() - 2, ch.getHighestSectionPosition() + 16);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, tope, z);
        for (int y = tope; y > l.getMinBuildHeight(); y--) {
            m.setY(y);
            BlockState s = l.getBlockState(m);
            // Leaves are skipped so trees land you on the ground; grass and flowers are skipped by
            // the sturdy-face check below instead.
            if (s.isAir() || s.is(BlockTags.LEAVES)) continue;
            // Líquido cuenta como piso (nadando); si no es líquido, exigimos cara sólida arriba.
            if (s.getFluidState().isEmpty() && !s.isFaceSturdy(l, m, Direction.UP)) continue;
            // The result is the block above the ground, the feet height; the head space is not
            // checked here.
            return y + 1;
        }
        // Reached only when the column holds nothing usable above the minimum build height, which
        // itself is never examined.
        return l.getSeaLevel();
    }

    /** Busca arriba/abajo hasta hallar donde pararse con seguridad; Integer.MIN_VALUE si no hay o no está cargado. */
    public static int cerca(ServerLevel l, int x, int y, int z, int rango) {
        // Only the starting column's load state is checked, so the search does not pull in
        // unloaded chunks there.
        if (!l.isLoaded(new BlockPos(x, y, z))) return Integer.MIN_VALUE;
        // Heights alternate outward as y, y-1, y+1, y-2, y+2…, preferring the lower one at each
        // distance; `rango` 4 tests at most nine positions, and `d > 0` keeps y from being tested
        // twice.
        for (int d = 0; d <= rango; d++) {
            if (parado(l, new BlockPos(x, y - d, z))) return y - d;
            if (d > 0 && parado(l, new BlockPos(x, y + d, z))) return y + d;
        }
        return Integer.MIN_VALUE;
    }

    /** Punto seguro aleatorio en un anillo de radios minR..maxR alrededor de (cx,cz).
     *  Si no encuentra ninguno en 16 intentos, devuelve el propio centro (BlockPos.containing). */
    public static BlockPos alrededor(ServerLevel l, double cx, double cy, double cz, int minR, int maxR) {
        // The fixed limit of 16 attempts bounds the cost when the ring has no standing room.
        for (int i = 0; i < 16; i++) {
            double ang = AZAR.nextDouble() * Math.PI * 2;
            // The radius is uniform between `minR` and `maxR`; if they are equal, every sample
            // lies on one circle.
            double rad = minR + AZAR.nextDouble() * (maxR - minR);
            int x = (int) Math.floor(cx + Math.cos(ang) * rad);
            int z = (int) Math.floor(cz + Math.sin(ang) * rad);
            // Each candidate keeps the caller's height and is searched ±4 blocks vertically, so
            // steep terrain can reject it.
            int y = cerca(l, x, (int) Math.floor(cy), z, 4);
            if (y != Integer.MIN_VALUE) return new BlockPos(x, y, z);
        }
        // The fallback center is returned without any safety check.
        return BlockPos.containing(cx, cy, cz);
    }
}
