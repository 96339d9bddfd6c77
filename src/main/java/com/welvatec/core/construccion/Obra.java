/*
 * Runs every change to multi-block construction pieces stored in PiezasData: placing them at straw
 * level, upgrading or repairing them with the hammer, damaging them by pickaxe, explosion or
 * decay, and tearing them down. Every path through it reads a Pieza from PiezasData, changes its
 * hp, nivel or owner, and calls setDirty. When hp reaches 0, destruir removes the record and
 * clears the blocks. Motor proximity and the raid window decide whether non-authorized players may
 * damage a piece. Nearby motors also stop decay.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.clanes.Raids;
import com.welvatec.core.contenido.Apertura;
import com.welvatec.core.contenido.Progreso;
import com.welvatec.core.zonas.Zonas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * El motor de la construcción: colocar una pieza, mejorarla/reparar con el
 * martillo, dañarla con el pico o explosivos, destruirla, pasarla a otro
 * dueño, y el deterioro con el tiempo.
 */
public final class Obra {
    private Obra() {}

    /**
     * Per-owner cap, checked against d.cuantas in colocar; staff are exempt.
     */
    static final int MAX_PIEZAS = 600;
    /** Puntos de daño de una explosión por cada unidad de radio, en el centro. */
    static final int DANO_EXPLOSION_POR_RADIO = 500;
    /** Tiempo mínimo desde que te atacan para poder REPARAR (no mejorar). */
    static final long REPARAR_ESPERA = 30_000L;
    /** Cargas de C4 que hacen falta para romper una pieza de cada nivel. */
    static final int[] C4_POR_NIVEL = {1, 1, 2, 4, 8};
    /** Horas sin motor en que una pieza de cada nivel se deteriora del todo. */
    static final int[] HORAS_DETERIORO = {3, 6, 12, 18, 24};
    /**
     * Compared against pz.puesta in wall-clock milliseconds, not game ticks.
     */
    static final long GRACIA_DETERIORO = 3_600_000L; // 1 hora desde que se puso, sin deterioro
    /**
     * Used for level 4 and for any higher level, through the default branch of material.
     */
    static final TagKey<Item> ACERO = ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "ingots/steel"));

    /** Último golpe de pico por jugador (anti-spam). */
    private static final Map<UUID, Long> ULTIMO_GOLPE = new HashMap<>();
    /** Última vez que avisamos al dueño que le están atacando. */
    private static final Map<UUID, Long> AVISO_DUENO = new HashMap<>();

    // ============================================================
    //   Reglas
    // ============================================================

    /** Admin = OP + creativo (los OP en supervivencia juegan como todos). */
    static boolean esStaff(Player p) {
        // Both conditions must hold, so an OP in survival gets no staff bypass anywhere in this
        // class.
        return p.hasPermissions(2) && p.isCreative();
    }

    static boolean esMia(Player p, PiezasData.Pieza pz) {
        // Owner first, then same clan, then staff; only this check allows demolishing.
        return pz.dueno.equals(p.getUUID()) || Clanes.mismoClan(pz.dueno, p.getUUID()) || esStaff(p);
    }

    /** ¿Puede operar la pieza? (el dueño, su clan, su equipo de un motor, o un admin) */
    static boolean puedeUsar(Player p, PiezasData.Pieza pz) {
        if (esMia(p, pz)) return true;
        if (p.level() instanceof ServerLevel l) {
            // Wider than esMia: a player listed in aut of a motor near the first block also
            // qualifies, but only when that motor belongs to the piece's owner.
            Motores.Motor m = Motores.motorEn(l, BlockPos.of(pz.bloques[0]), true);
            return m != null && m.dueno().equals(pz.dueno) && m.aut().contains(p.getUUID());
        }
        return false;
    }

    /** Construir al lado de un motor ajeno sin autorización = bloqueado. */
    static boolean motorAjeno(ServerPlayer p, BlockPos pos) {
        Motores.Motor m = Motores.motorEn(p.serverLevel(), pos, false);
        // Blocks placement when the motor at pos does not authorize the player, unless the player
        // is staff.
        return m != null && !Motores.autorizado(m, p.getUUID()) && !esStaff(p);
    }

    /** ¿La base está protegida ahora? (hay motor, el atacante no está autorizado y no hay raid) */
    static boolean protegida(ServerLevel l, PiezasData.Pieza pz, UUID atacante) {
        // Checks run in order: no motor means unprotected; an authorized attacker gets no
        // protection from it; otherwise the piece is protected unless a raid is open. A null
        // attacker skips the authorization check.
        Motores.Motor m = Motores.motorEn(l, BlockPos.of(pz.bloques[0]), false);
        if (m == null) return false;
        if (atacante != null && Motores.autorizado(m, atacante)) return false; // propio/aliado/raider
        return !Raids.abierto();
    }

    // ============================================================
    //   Materiales y costos
    // ============================================================

    static void barra(Player p, String s, ChatFormatting c) {
        // The true flag shows the text on the action bar instead of in chat.
        p.displayClientMessage(Component.literal(s).withStyle(c), true);
    }

    static TagKey<Item> material(int nivel) {
        return switch (nivel) {
            case 0 -> Tags.Items.RODS_WOODEN;
            case 1 -> ItemTags.PLANKS;
            case 2 -> Tags.Items.COBBLESTONES;
            case 3 -> Tags.Items.INGOTS_IRON;
            default -> ACERO;
        };
    }

    /** Tablas y roca cuestan el doble de material por bloque. */
    static int porBloque(int nivel) {
        // For example, upgrading a 3-block piece to planks costs 2 × 3 = 6 planks, but to iron it
        // costs 3 ingots.
        return (nivel == 1 || nivel == 2) ? 2 : 1;
    }

    static String nombreMaterial(int nivel) {
        return switch (nivel) {
            case 0 -> "palos"; case 1 -> "tablas"; case 2 -> "roca (cobblestone)";
            case 3 -> "lingotes de hierro"; default -> "lingotes de acero";
        };
    }

    /**
     * Sums every slot of the inventory container, so stacks outside the hotbar count too.
     */
    static int contar(Player p, TagKey<Item> t) {
        int n = 0;
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(t)) n += inv.getItem(i).getCount();
        return n;
    }

    static void sacar(Player p, TagKey<Item> t, int n) {
        var inv = p.getInventory();
        // Takes from stacks in slot order until n is used up; callers check contar first (cobrar
        // does), so n reaching 0 is expected.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(t)) {
                int q = Math.min(n, s.getCount());
                s.shrink(q);
                n -= q;
            }
        }
    }

    static boolean cobrar(ServerPlayer p, int nivel, int cantidad) {
        // Creative players are never charged and never see the shortage message.
        if (p.isCreative()) return true;
        TagKey<Item> t = material(nivel);
        int hay = contar(p, t);
        if (hay < cantidad) {
            barra(p, "Te faltan " + (cantidad - hay) + " " + nombreMaterial(nivel)
                    + " (necesitas " + cantidad + ")", ChatFormatting.RED);
            return false;
        }
        sacar(p, t, cantidad);
        return true;
    }

    // ============================================================
    //   Colocar
    // ============================================================

    public static void colocar(ServerPlayer p, int tipo, BlockPos origen, Direction f) {
        // Checks run first and all of them cost nothing. Only after every check passes are sticks
        // charged and the blocks set.
        ServerLevel l = p.serverLevel();
        Piezas.Tipo t = Piezas.tipo(tipo);
        List<BlockPos> ps = Piezas.posiciones(tipo, origen, f);

        // 1) Reglas duras (no costaron nada)
        for (BlockPos q : ps) {
            if (l.isOutsideBuildHeight(q)) { barra(p, "Fuera del límite de altura", ChatFormatting.RED); return; }
            // The spawn test uses the block centre (x+0.5, z+0.5).
            if (Zonas.esSpawn(q.getX() + 0.5, q.getZ() + 0.5) && !esStaff(p)) {
                barra(p, "No se construye en el Refugio", ChatFormatting.RED); return;
            }
        }
        if (!Piezas.libre(l, tipo, origen, f)) {
            barra(p, "No entra: hay bloques en el camino", ChatFormatting.RED); return;
        }
        // Bloque por bloque: donde se combina con una pieza ajena, no se coloca.
        for (Piezas.B pb : t.bloques()) {
            BlockPos q = Piezas.donde(origen, f, pb);
            BlockState s0 = l.getBlockState(q);
            // Only an occupied block that combines with this part can belong to another piece;
            // replaceable or non-combining blocks are left to Piezas.libre.
            if (s0.canBeReplaced() || !Piezas.combina(pb, s0)) continue;
            PiezasData.Pieza otra = PiezasData.de(l).en(q.asLong());
            if (otra != null && !puedeUsar(p, otra)) {
                barra(p, "Ahí hay una pieza de otro jugador", ChatFormatting.RED); return;
            }
        }
        if (motorAjeno(p, origen)) {
            barra(p, "Esta zona está protegida por el motor de otra base", ChatFormatting.RED);
            return;
        }
        PiezasData d = PiezasData.de(l);
        // Staff skip the cap; everyone else is stopped once their count reaches MAX_PIEZAS.
        if (!esStaff(p) && d.cuantas(p.getUUID()) >= MAX_PIEZAS) {
            barra(p, "Llegaste al máximo de " + MAX_PIEZAS + " piezas", ChatFormatting.RED); return;
        }
        // 2) Costo
        if (!cobrar(p, 0, t.bloques().size())) return;

        // 3) Poner los bloques. Donde hay un bloque que combina, se marca SUELO:
        // la forma 5 solo marca el existente; las demás lo toman para esta pieza.
        List<Long> bl = new ArrayList<>();
        // Placement is always charged at level 0, one stick per block of the type, including
        // blocks that merge. The loop pairs ps.get(i) with t.bloques().get(i), so posiciones must
        // list positions in the same order as bloques.
        for (int i = 0; i < ps.size(); i++) {
            BlockPos q = ps.get(i);
            Piezas.B pb = t.bloques().get(i);
            BlockState s0 = l.getBlockState(q);
            if (!s0.canBeReplaced() && Piezas.combina(pb, s0)) {
                // A form 5 part only flags the existing block as SUELO and does not add it to this
                // piece. Other forms remove the block from the floor piece that owned it, then
                // take it over with SUELO set.
                if (pb.forma() == 5) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    l.setBlock(q, s0.setValue(PiezaPanel.SUELO, true), 3);
                } else {
                    PiezasData.Pieza piso = d.en(q.asLong());
                    if (piso != null) d.quitarBloque(piso, q.asLong());
                    l.setBlock(q, Piezas.estado(pb, f, 0).setValue(PiezaPanel.SUELO, true), 3);
                    bl.add(q.asLong());
                }
                continue;
            }
            l.setBlock(q, Piezas.estado(pb, f, 0), 3);
            bl.add(q.asLong());
        }
        // Los escalones ajustan su forma según sus vecinos.
        for (BlockPos q : ps) {
            BlockState s = l.getBlockState(q);
            if (s.getBlock() instanceof PiezaEscalon)
                l.setBlock(q, Block.updateFromNeighbourShapes(s, l, q), 3);
        }
        // When every part only flagged an existing block, no piece is recorded.
        if (bl.isEmpty()) { barra(p, "No entra: hay bloques en el camino", ChatFormatting.RED); return; }
        // The piece is stored with the placer as owner and its block positions packed as longs.
        d.nueva(p.getUUID(), tipo, bl.stream().mapToLong(Long::longValue).toArray());

        l.playSound(null, origen, SoundEvents.SCAFFOLDING_PLACE, SoundSource.BLOCKS, 1.0F, 0.9F);
        barra(p, t.nombre() + " de paja colocada · mejórala con el martillo", ChatFormatting.GREEN);
    }

    // ============================================================
    //   Martillo: mejorar / reparar / demoler
    // ============================================================

    public static void martillo(ServerPlayer p, BlockPos pos, boolean agachado) {
        // Players who cannot use the piece only get a read-out of its type, level and hp.
        ServerLevel l = p.serverLevel();
        PiezasData d = PiezasData.de(l);
        PiezasData.Pieza pz = d.en(pos.asLong());
        if (pz == null) { barra(p, "Eso no es una pieza de construcción", ChatFormatting.GRAY); return; }
        String nombre = Piezas.tipo(pz.tipo).nombre();
        int max = Construccion.VIDA[pz.nivel];

        if (!puedeUsar(p, pz)) {
            barra(p, nombre + " de " + Construccion.NIVELES[pz.nivel] + " · " + pz.hp + "/" + max
                    + " (ajena)", ChatFormatting.GOLD);
            return;
        }
        // Block count, multiplied by 4 for types that skip stone; a 4-block piece of such a type
        // counts as 16.
        int n = pz.bloques.length * (Piezas.saltaPiedra(pz.tipo) ? 4 : 1);

        // Agachado + martillo = demoler
        if (agachado) {
            // Demolishing requires esMia; motor authorization alone, which puedeUsar accepts, is
            // not enough.
            if (!esMia(p, pz)) {
                barra(p, "Solo el dueño o su clan pueden demoler esto", ChatFormatting.RED); return;
            }
            destruir(l, d, pz, false);
            barra(p, nombre + " demolida", ChatFormatting.YELLOW);
            return;
        }

        // 1) Dañada → reparar (solo si no la atacaron hace poco)
        if (pz.hp < max) {
            // Repair is refused for 30 s after the last danar call, which sets danadoEn.
            if (System.currentTimeMillis() - pz.danadoEn < REPARAR_ESPERA) {
                barra(p, "La atacaron hace poco: espera unos segundos para reparar",
                        ChatFormatting.RED);
                return;
            }
            // The cost is 30% of a full upgrade, scaled by missing hp. For example, level 2 with
            // n=4 at half hp gives 2·4·0.30·0.5 = 1.2, rounded up to 2 cobblestone. The minimum
            // cost is 1.
            int costo = Math.max(1, (int) Math.ceil(
                    porBloque(pz.nivel) * n * 0.30 * (1.0 - (double) pz.hp / max)));
            if (!cobrar(p, pz.nivel, costo)) return;
            pz.hp = max;
            d.setDirty();
            // With hp at max, grietas uses stage -1, which clears the crack overlay.
            grietas(l, pz);
            l.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5F, 1.4F);
            barra(p, nombre + " reparada (" + max + "/" + max + ")", ChatFormatting.GREEN);
            return;
        }
        // 2) Sana → mejorar
        if (pz.nivel >= 4) {
            barra(p, nombre + " ya es Blindado (" + pz.hp + "/" + max + ")", ChatFormatting.AQUA);
            return;
        }
        // Upgrading is only reached at full hp; level 4 is the cap.
        int nuevo = pz.nivel + 1;
        // Types that skip stone go from planks straight to iron.
        if (nuevo == 2 && Piezas.saltaPiedra(pz.tipo)) nuevo = 3; // escalera etc. saltan piedra
        // For example, a 4-block piece going to level 2 costs 2·4 = 8 cobblestone.
        if (!cobrar(p, nuevo, porBloque(nuevo) * n)) return;

        pz.nivel = nuevo;
        // hp is set to the new maximum, so an upgrade is also a full heal.
        pz.hp = Construccion.VIDA[nuevo];
        d.setDirty();
        for (long b : pz.bloques) {
            BlockPos q = BlockPos.of(b);
            BlockState s = l.getBlockState(q);
            // Positions no longer holding a construction block are skipped. Flag 2 sends the new
            // NIVEL to clients without neighbour updates.
            if (Construccion.esPieza(s)) l.setBlock(q, s.setValue(PiezaBloque.NIVEL, nuevo), 2);
        }
        l.playSound(null, pos, Construccion.sonido(nuevo).getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
        l.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35F, 1.2F);
        Apertura.mejora(p, nuevo);
        Progreso.sumar(p, "mejoras", 1);
        barra(p, nombre + " mejorada a " + Construccion.NIVELES[nuevo] + " (" + pz.hp + " de vida)",
                ChatFormatting.GREEN);
    }

    // ============================================================
    //   Daño, grietas y destrucción
    // ============================================================

    public static void danar(ServerLevel l, PiezasData d, PiezasData.Pieza pz, int dano, Entity quien) {
        // Zero or negative damage returns before danadoEn changes, so it does not delay repairs.
        if (dano <= 0) return;
        pz.hp -= dano;
        pz.danadoEn = System.currentTimeMillis();
        d.setDirty();

        // Only player hits are reported to Raids; the last argument says whether this hit finishes
        // the piece.
        if (quien instanceof ServerPlayer sp) {
            BlockPos c0 = BlockPos.of(pz.bloques[0]);
            Motores.Motor m = Motores.motorEn(l, c0, true);
            // Pieces with a motor report under the motor's key; loose pieces report under "p:"
            // plus the owner UUID.
            if (m != null) {
                // Base con motor: el golpe cuenta para el raid de esa base.
                Raids.golpe(m.clave(), m.dim(), pz.dueno, m.x(), m.y(), m.z(), sp, pz.hp <= 0);
            } else {
                // Pieza suelta (sin motor): clave propia del dueño.
                Raids.golpe("p:" + pz.dueno, l.dimension().location().toString(), pz.dueno,
                        c0.getX(), c0.getY(), c0.getZ(), sp, pz.hp <= 0);
            }
        }

        // Destruction ends the call, so a piece that breaks sends no cracks or warning.
        if (pz.hp <= 0) {
            destruir(l, d, pz, true);
            return;
        }
        grietas(l, pz);

        // Aviso al dueño, como mucho una vez por minuto.
        Long ult = AVISO_DUENO.get(pz.dueno);
        // The throttle is per owner and stamps the time even when the owner is offline or is the
        // one hitting. Either way, another warning can only come a minute later.
        if (ult == null || System.currentTimeMillis() - ult > 60_000L) {
            AVISO_DUENO.put(pz.dueno, System.currentTimeMillis());
            ServerPlayer due = l.getServer().getPlayerList().getPlayer(pz.dueno);
            BlockPos c = BlockPos.of(pz.bloques[0]);
            // A null attacker, such as an explosion with no source, still triggers the warning.
            if (due != null && (quien == null || !quien.getUUID().equals(pz.dueno))) {
                due.sendSystemMessage(Component.literal("⚠ Están atacando tu "
                                + Piezas.tipo(pz.tipo).nombre().toLowerCase() + " en "
                                + c.getX() + " " + c.getY() + " " + c.getZ())
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /** Etapa de grietas (0-9) según la vida que queda. -1 = borrar grietas. */
    static void grietas(ServerLevel l, PiezasData.Pieza pz) {
        int max = Construccion.VIDA[pz.nivel];
        // For example, with a maximum of 100 and hp 35, (1-0.35)·10 = 6.5 gives stage 6. Stage 9
        // is the highest, and full hp gives -1.
        int etapa = pz.hp >= max ? -1 : Math.min(9, (int) ((1.0 - (double) pz.hp / max) * 10));
        for (long b : pz.bloques) l.destroyBlockProgress(idGrieta(b), BlockPos.of(b), etapa);
    }

    /** Id de grieta negativo y estable para cada posición. */
    static int idGrieta(long pos) {
        // The shifted product is non-negative, so floorMod gives 0..999,999,999 and the id falls
        // between -1 and -1,000,000,000. The same position always gets the same id, so later calls
        // replace or clear that block's overlay.
        return -1 - (int) Math.floorMod(pos * -7046029254386353131L >>> 33, 1_000_000_000L);
    }

    static void destruir(ServerLevel l, PiezasData d, PiezasData.Pieza pz, boolean rota) {
        // The record is removed before any block changes.
        d.quitar(pz);
        int i = 0;
        for (long b : pz.bloques) {
            BlockPos q = BlockPos.of(b);
            BlockState s = l.getBlockState(q);
            // The crack is cleared even when the block is no longer a piece.
            l.destroyBlockProgress(idGrieta(b), q, -1);
            if (!Construccion.esPieza(s)) continue;
            // Panel montado sobre piso: si hay un piso vecino, el bloque vuelve a ser de ese piso.
            if (s.getBlock() instanceof PiezaPanel && s.getValue(PiezaPanel.SUELO)
                    && devolverPiso(l, d, q, s)) continue;
            // Flag 3 lets neighbouring blocks react to the new air.
            l.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
            // pocas partículas, para que una explosión no sea un infierno visual
            if (i++ % 2 == 0)
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        q.getX() + 0.5, q.getY() + 0.5, q.getZ() + 0.5,
                        8, 0.3, 0.3, 0.3, 0.05);
        }
        BlockPos c = BlockPos.of(pz.bloques[0]);
        // Sound plays at the first block: the level's break sound when destroyed by damage, a wood
        // break for demolish or creative removal.
        l.playSound(null, c, rota ? Construccion.sonido(pz.nivel).getBreakSound() : SoundEvents.WOOD_BREAK,
                SoundSource.BLOCKS, 1.2F, 0.7F);
    }

    /** Vuelve el bloque a piso: copia el estado del piso vecino y lo suma a esa pieza.
     *  Devuelve si encontró un piso vecino. */
    private static boolean devolverPiso(ServerLevel l, PiezasData d, BlockPos q, BlockState pared) {
        // Takes the first horizontal neighbour that is a PiezaPiso and is registered, copies its
        // state with TX and TZ set to 1, and adds the position to that floor piece.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos v = q.relative(dir);
            BlockState sv = l.getBlockState(v);
            if (!(sv.getBlock() instanceof PiezaPiso)) continue;
            PiezasData.Pieza piso = d.en(v.asLong());
            if (piso == null) continue;
            l.setBlock(q, sv.setValue(PiezaPiso.TX, 1).setValue(PiezaPiso.TZ, 1), 3);
            d.agregarBloque(piso, q.asLong());
            return true;
        }
        return false;
    }

    // ============================================================
    //   Interacción
    // ============================================================

    @SubscribeEvent
    public static void alGolpear(PlayerInteractEvent.LeftClickBlock e) {
        // Runs only on the server and only for the START action, so holding the button does not
        // repeat this handler.
        if (!(e.getEntity() instanceof ServerPlayer p)
                || e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        ServerLevel l = p.serverLevel();
        BlockState s = l.getBlockState(e.getPos());
        if (!Construccion.esPieza(s)) return;
        PiezasData d = PiezasData.de(l);
        PiezasData.Pieza pz = d.en(e.getPos().asLong());
        if (pz == null) return;

        // Es MÍA: el clic izquierdo no hace nada (solo el martillo la demuele).
        if (esMia(p, pz)) {
            // Creative owners get no message.
            if (!p.isCreative())
                barra(p, "Es tuya: para demolerla usa el martillo agachado (Shift + clic derecho)",
                        ChatFormatting.GRAY);
            return;
        }

        // Base con motor: no se toca fuera del horario de raid.
        if (protegida(l, pz, p.getUUID())) {
            barra(p, "Base protegida por su motor · " + Raids.textoHorario(), ChatFormatting.RED);
            return;
        }

        // Clic ajeno: el PICO la rompe de a poco
        long ahora = l.getGameTime();
        Long ult = ULTIMO_GOLPE.get(p.getUUID());
        if (ult != null && ahora - ult < 8) return; // máx un golpe / 0.4s
        ULTIMO_GOLPE.put(p.getUUID(), ahora);

        ItemStack it = p.getMainHandItem();
        int dano;
        if (it.is(ItemTags.PICKAXES)) {
            // Uses the tool's speed on stone, rounded and clamped to 1..9; a speed of 6.0 deals 6,
            // and 12.0 deals 9. Each hit costs the pickaxe 1 durability.
            dano = Math.max(1, Math.min(9, Math.round(it.getDestroySpeed(Blocks.STONE.defaultBlockState()))));
            it.hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
        } else {
            // Sin pico solo se daña la paja
            dano = pz.nivel == 0 ? 6 : 0;
        }
        // Straw takes triple damage: bare hands deal 6·3 = 18, and a speed-6 pickaxe also deals
        // 18.
        if (pz.nivel == 0) dano *= 3; // la paja recibe triple daño
        if (dano == 0) {
            barra(p, "Necesitas un pico (o explosivos) para dañar esto", ChatFormatting.GRAY);
            return;
        }
        danar(l, d, pz, dano, p);
        l.playSound(null, e.getPos(), Construccion.sonido(pz.nivel).getHitSound(),
                SoundSource.BLOCKS, 1.0F, 0.8F);
        // danar may have destroyed the piece, so the status is shown only while its id is still
        // stored.
        if (d.piezas.containsKey(pz.id)) // sigue en pie
            barra(p, Piezas.tipo(pz.tipo).nombre() + " de " + Construccion.NIVELES[pz.nivel]
                    + " · " + pz.hp + "/" + Construccion.VIDA[pz.nivel], ChatFormatting.GOLD);
    }

    @SubscribeEvent
    public static void alExplotar(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        Explosion ex = e.getExplosion();
        // The indirect source, such as whoever lit TNT, is preferred over the direct one.
        Entity causa = ex.getIndirectSourceEntity();
        if (causa == null) causa = ex.getDirectSourceEntity();
        // Los monstruos no rompen tu base.
        if (causa instanceof Enemy) {
            e.getAffectedBlocks().removeIf(b -> Construccion.esPieza(l.getBlockState(b)));
            return;
        }
        // Sticky explosives are detected only by the direct entity's class simple name containing
        // "Sticky".
        Entity directa = ex.getDirectSourceEntity();
        // Explosivo adherible (C4): el daño depende de la vida de la pieza.
        boolean c4 = directa != null && directa.getClass().getSimpleName().contains("Sticky");

        PiezasData d = PiezasData.de(l);
        if (d.piezas.isEmpty()) return;
        Vec3 c = ex.center();
        // The radius is at least 1; the scan is a cube of half-size ceil(1.5r), so r=4 scans 13³
        // positions.
        float r = Math.max(1.0F, ex.radius());
        int alc = (int) Math.ceil(r * 1.5);

        // Medimos por BLOQUE con el índice (precisión de pieza, no de tile entero).
        // Para cada pieza nos quedamos con la distancia del bloque MÁS CERCANO al centro.
        Map<Long, Double> cerca = new HashMap<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int cx = (int) Math.floor(c.x), cy = (int) Math.floor(c.y), cz = (int) Math.floor(c.z);
        for (int x = -alc; x <= alc; x++) for (int y = -alc; y <= alc; y++) for (int z = -alc; z <= alc; z++) {
            m.set(cx + x, cy + y, cz + z);
            // d.indice maps packed block positions to piece ids; positions without a piece are
            // skipped.
            Long id = d.indice.get(m.asLong());
            if (id == null) continue;
            double dist = Math.sqrt(m.distToCenterSqr(c));
            if (dist > r * 1.5) continue; // daño residual hasta 1.5× el radio
            // Each piece keeps only its nearest block's distance, so it is damaged once per
            // explosion.
            cerca.merge(id, dist, Math::min);
        }
        for (var en : cerca.entrySet()) {
            PiezasData.Pieza pz = d.piezas.get(en.getKey());
            // Protection is checked per piece against the cause's UUID; a null cause is blocked by
            // any motor outside a raid.
            if (pz == null || protegida(l, pz, causa == null ? null : causa.getUUID())) continue;
            int dano;
            if (c4) {
                // Cada nivel aguanta C4_POR_NIVEL cargas; más allá de 2 bloques el daño
                // baja con la distancia (mínimo 25%).
                double f = en.getValue() <= 2.0 ? 1.0 : Math.max(0.25, 1.0 - (en.getValue() - 2.0) / (r * 1.5));
                dano = (int) Math.ceil(Construccion.VIDA[pz.nivel] / (double) C4_POR_NIVEL[pz.nivel] * f);
            } else {
                double dist = en.getValue();
                // For example, r=4 and a distance of 3 give 500·4·max(0.25, 1-3/6) = 1000. The
                // factor never goes below 25% inside the reach.
                dano = (int) Math.round(DANO_EXPLOSION_POR_RADIO * r * Math.max(0.25, 1.0 - dist / (r * 1.5)));
            }
            // After this loop, piece blocks are removed from the explosion's affected list, so
            // vanilla block breaking never touches them.
            danar(l, d, pz, dano, causa);
        }
        // La explosión no rompe los bloques de construcción: su daño ya se aplicó arriba.
        e.getAffectedBlocks().removeIf(b -> Construccion.esPieza(l.getBlockState(b)));
    }

    // ============================================================
    //   Deterioro (anti-abandono)
    // ============================================================

    @SubscribeEvent
    public static void alTickDeterioro(ServerTickEvent.Post e) {
        // 12000 ticks is 10 minutes at 20 ticks per second.
        if (e.getServer().getTickCount() % 12000 != 0) return; // cada 10 minutos
        for (ServerLevel l : e.getServer().getAllLevels()) {
            PiezasData d = PiezasData.de(l);
            if (d.piezas.isEmpty()) continue;
            long ahora = System.currentTimeMillis();
            // The values are copied because destruir removes entries from d.piezas during the
            // loop.
            for (PiezasData.Pieza pz : new ArrayList<>(d.piezas.values())) {
                if (ahora - pz.puesta < GRACIA_DETERIORO) continue;
                BlockPos c = BlockPos.of(pz.bloques[0]);
                // Con un motor cerca no se deteriora.
                if (Motores.motorEn(l, c, false) != null) continue;
                // Cada nivel se cae del todo en HORAS_DETERIORO horas
                int menos = Math.max(1, Construccion.VIDA[pz.nivel]
                        / (HORAS_DETERIORO[pz.nivel] * 6));
                // There are 6 passes per hour. For example, a maximum of 1800 with 24 hours loses
                // 1800/144 = 12 per pass. Integer division is floored, and the loss is at least 1.
                pz.hp -= menos;
                d.setDirty();
                if (pz.hp <= 0) {
                    // A piece in an unloaded chunk is held at 1 hp instead of being destroyed.
                    if (l.isLoaded(c)) destruir(l, d, pz, true);
                    else pz.hp = 1; // lejos y abandonada: se cae a un toque, no muere sola
                } else if (l.isLoaded(c)) {
                    grietas(l, pz);
                }
            }
        }
    }

    // ============================================================
    //   Helpers públicos
    // ============================================================

    /** Pasa las piezas cercanas del jugador (o de su clan) a otro dueño. */
    public static int transferir(ServerLevel l, int x, int y, int z, String viejo, String nuevo) {
        // Malformed UUID strings make UUID.fromString throw before anything changes.
        UUID v = UUID.fromString(viejo), n = UUID.fromString(nuevo);
        PiezasData d = PiezasData.de(l);
        int cuantas = 0;
        for (PiezasData.Pieza pz : d.piezas.values()) {
            BlockPos c = BlockPos.of(pz.bloques[0]);
            // The box is ±16 blocks on x and z and ±24 on y around each piece's first block. The
            // clan test uses the old owner, so clan members' pieces move too.
            if (Math.abs(c.getX() - x) <= 16 && Math.abs(c.getZ() - z) <= 16
                    && Math.abs(c.getY() - y) <= 24
                    && (pz.dueno.equals(v) || Clanes.mismoClan(pz.dueno, v))) {
                pz.dueno = n;
                cuantas++;
            }
        }
        // Marked dirty only when at least one piece changed owner.
        if (cuantas > 0) d.setDirty();
        return cuantas;
    }

    /** En creativo se borra la pieza entera; en supervivencia no se rompe a mano. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alRomper(BlockEvent.BreakEvent e) {
        // Runs at HIGH priority. Without a creative player, the break is cancelled and the block
        // stays.
        if (!(e.getLevel() instanceof ServerLevel l) || !Construccion.esPieza(e.getState())) return;
        Player p = e.getPlayer();
        // In creative the event is not cancelled, so the clicked block breaks normally. The rest
        // of the piece is removed on the next server task; the containsKey check skips pieces
        // removed in the meantime.
        if (p != null && p.isCreative()) {
            PiezasData d = PiezasData.de(l);
            PiezasData.Pieza pz = d.en(e.getPos().asLong());
            if (pz != null) {
                // borramos DESPUÉS de que el evento termine, para no recursar
                l.getServer().execute(() -> { if (d.piezas.containsKey(pz.id)) destruir(l, d, pz, false); });
            }
            return;
        }
        e.setCanceled(true);
    }
}
