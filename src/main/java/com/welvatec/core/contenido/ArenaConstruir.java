package com.welvatec.core.contenido;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Construcción procedural del COLISEO circular:
 *   • ARENA (el disco interior) = aire + suelo de baldosas de piedra.
 *   • MURO = anillo justo fuera del disco, con portones de barrotes en los
 *     ejes, ventanas de barrotes y cresta con faroles.
 *   • GRADAS = escalones concéntricos en el anillo exterior hasta la cresta.
 *   • Cuatro pilares en las diagonales y linternas de mar en el suelo.
 */
public final class ArenaConstruir {

  /** Radio del disco de combate INTERIOR. El muro y las gradas quedan FUERA
   *  de este radio, en el anillo exterior. */
  static final int R = 15;

  private ArenaConstruir() {}

  /**
   * Places one block with flag 3, which in Minecraft both triggers neighbour block updates and
   * sends the change to clients.
   */
  static void pon(ServerLevel level, int x, int y, int z, BlockState estado) {
    level.setBlock(new BlockPos(x, y, z), estado, 3);
  }

  /**
   * Construye el coliseo alrededor de {@code centro} (la y de referencia es el
   * SUELO del anillo de combate). Limpia con aire hasta {@code getY()+16}.
   */
  public static void construir(ServerLevel level, BlockPos centro) {
    // Seeding from the packed centre position means the same centre always yields the same mossy
    // and cracked pattern, while different arenas differ.
    final Random rnd = new Random(centro.asLong()); // variación determinista por arena
    final int cx = centro.getX(), cz = centro.getZ(), suelo = centro.getY();
    // Outer radius is 23; cells from 22 to 23.5 get only foundations, cleared air and a plain
    // stone brick floor.
    final int R_MURO = R + 8;          // radio exterior del coliseo

    for (int dx = -R_MURO; dx <= R_MURO; dx++) {
      for (int dz = -R_MURO; dz <= R_MURO; dz++) {
        double d = Math.sqrt(dx * (double) dx + dz * (double) dz);
        // The extra 0.5 keeps cells whose centre lies just past 23, giving a rounder outline.
        if (d > R_MURO + 0.5) continue;
        int x = cx + dx, z = cz + dz;
        // Fuerza la carga del chunk antes de colocar bloques.
        level.getChunk(x >> 4, z >> 4);

        // — Cimientos bajo el suelo.
        for (int y = suelo - 4; y < suelo - 1; y++) {
          pon(level, x, y, z, Blocks.COBBLESTONE.defaultBlockState());
        }
        // — Aire sobre el suelo (borra restos previos).
        for (int y = suelo; y <= suelo + 16; y++) {
          pon(level, x, y, z, Blocks.AIR.defaultBlockState());
        }

        // ── Baldosa del disco de combate (se calcula siempre para que la
        //    secuencia aleatoria no dependa de la zona) ────────────────────
        BlockState suelo_bloque;
        // The centre disc (d below 2.5) is chiseled; its very middle is later replaced by a sea
        // lantern.
        if (d < 2.5) {
          suelo_bloque = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        } else if ((int) d % 5 == 0) {
          suelo_bloque = Blocks.DEEPSLATE_TILES.defaultBlockState();
        } else {
          // Baldosas de piedra variadas (mosaico).
          float r = rnd.nextFloat();
          // Cumulative thresholds: about 3% terracotta, 47% andesite, 32% stone bricks, 11%
          // cracked, 7% mossy.
          suelo_bloque = r < 0.03f ? Blocks.RED_TERRACOTTA.defaultBlockState()
              : r < 0.5f ? Blocks.POLISHED_ANDESITE.defaultBlockState()
              : r < 0.82f ? Blocks.STONE_BRICKS.defaultBlockState()
              : r < 0.93f ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
              : Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        }
        // Outside radius R the chosen tile is discarded and plain stone bricks are used.
        pon(level, x, suelo - 1, z, d <= R ? suelo_bloque : Blocks.STONE_BRICKS.defaultBlockState());

        if (d > R) {
          // The wall ring covers 15 < d <= 16.6, roughly one or two blocks thick depending on
          // angle.
          if (d <= 16.6) {
            // — MURO perimetral: portones de barrotes en los ejes y ventanas
            //   de barrotes repartidas por ángulo.
            boolean porton = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
            double ang = Math.atan2(dz, dx);
            // Windows fall where the rounded angle times 15 is a multiple of 5, about every third
            // of a radian.
            boolean ventana = ((int) Math.round(ang * 15)) % 5 == 0;

            for (int y = suelo; y <= suelo + 4; y++) {
              // The second draw only happens on a miss, so cracked bricks come out near 0.8 × 0.12
              // ≈ 10%.
              BlockState estado = rnd.nextFloat() < 0.2f ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                  : rnd.nextFloat() < 0.12f ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                  : Blocks.STONE_BRICKS.defaultBlockState();
              // Gates are three blocks high, suelo to suelo+2; windows replace only the middle
              // layer.
              if (porton && y <= suelo + 2) {
                estado = Blocks.IRON_BARS.defaultBlockState(); // portón
              } else if (!porton && ventana && y == suelo + 2) {
                estado = Blocks.IRON_BARS.defaultBlockState(); // ventana
              }
              pon(level, x, y, z, estado);
            }
            pon(level, x, suelo + 5, z, Blocks.STONE_BRICK_WALL.defaultBlockState()); // cresta

            // Faroles en la cresta, repartidos por ángulo.
            if (((int) Math.round(ang * 15)) % 7 == 0 && d <= 16.0) {
              pon(level, x, suelo + 6, z, Blocks.LANTERN.defaultBlockState());
            }
          } else if (d <= 22.0) {
            // — GRADAS: la ladera del anillo sube escalonada hacia el exterior.
            int altura = suelo + 4 + (int) (d - R - 1.6);
            for (int y = suelo; y <= altura; y++) {
              pon(level, x, y, z, y == altura
                  ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState());
            }
            // Remate en el borde exterior de las gradas.
            if (d > 21.2) {
              pon(level, x, altura + 1, z, Blocks.STONE_BRICKS.defaultBlockState());
              pon(level, x, altura + 2, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
            }
          }
        }
      }
    }

    // Cuatro pilares de 2x2 en las diagonales, con faroles encima.
    for (int k = 0; k < 4; k++) {
      // Angles 45°, 135°, 225° and 315°; placed after the main loop so they stand on already
      // cleared air.
      double a = Math.PI / 4 + k * Math.PI / 2;
      // cos(45°)×9 ≈ 6.36 rounds to 6, so each pillar starts at offset (±6, ±6) and spans two
      // blocks.
      int px = cx + (int) Math.round(Math.cos(a) * 9);
      int pz = cz + (int) Math.round(Math.sin(a) * 9);
      for (int y = suelo; y <= suelo + 2; y++) {
        for (int ox = 0; ox <= 1; ox++) {
          for (int oz = 0; oz <= 1; oz++) {
            pon(level, px + ox, y, pz + oz, y == suelo + 2
                ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState());
          }
        }
      }
      // Lanterns go on two opposite top corners of the 2x2 pillar.
      pon(level, px, suelo + 3, pz, Blocks.LANTERN.defaultBlockState());
      pon(level, px + 1, suelo + 3, pz + 1, Blocks.LANTERN.defaultBlockState());
    }

    // Ocho linternas de mar empotradas en el suelo, en anillo.
    for (int k = 0; k < 8; k++) {
      double a = k * Math.PI / 4;
      // At radius 13 the axes give offset 13 and the diagonals 9.19 rounded to 9; these overwrite
      // floor tiles already set.
      int px = cx + (int) Math.round(Math.cos(a) * 13);
      int pz = cz + (int) Math.round(Math.sin(a) * 13);
      pon(level, px, suelo - 1, pz, Blocks.SEA_LANTERN.defaultBlockState());
    }

    // Linterna de mar en el centro justo de la arena.
    pon(level, cx, suelo - 1, cz, Blocks.SEA_LANTERN.defaultBlockState());
  }

}
