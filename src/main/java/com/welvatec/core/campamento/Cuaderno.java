/*
 * Implements an item that remembers one chosen Contratado by storing its UUID and name in the
 * stack's custom data, then turns right-clicks into orders for that npc. interactLivingEntity
 * writes the selection, and useOn and use read it back through elegido, which rejects npcs that
 * cannot be found or are not owned by the clicking player. Block clicks branch into a zone corner
 * (with shift), a deposit chest, or a guard point, while air clicks open the panel through
 * OrdenesPantalla. Shift-clicks carry state across calls: the first corner waits in the stack's
 * "Esquina" tag until a second click completes or rejects the zone. marcar schedules particle
 * outlines on the server to show what was marked.
 */
package com.welvatec.core.campamento;

import com.welvatec.core.util.Msg;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.SharedConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * El cuaderno de encargos (item). Primero se elige el npc con clic
 * derecho sobre él. Luego, sirve en mundo:
 *
 *   · clic en un cofre (que no sea un puesto): su depósito;
 *   · shift+clic: marca dos esquinas de su zona de trabajo;
 *   · clic en cualquier otro bloque: "quédate ahí", que fija el punto como
 *     su guardia (no solo para los guerreros);
 *   · clic en el aire: abre su panel de órdenes.
 */
public class Cuaderno extends Item {

    /** Lado máximo de la zona: campo normal, mina y altura. */
    static final int MAX_CAMPO = 48;
    /**
     * MAX_MINA replaces MAX_CAMPO for both horizontal sides when oficio is 6, while MAX_ALTO
     * bounds the vertical side for every oficio.
     */
    static final int MAX_MINA = 16;
    static final int MAX_ALTO  = 90;

    public Cuaderno(Properties p) { super(p); }

    static CompoundTag datos(ItemStack st) {
        // Returns a copy of the tag, so edits only stick after guardar writes it back; a stack
        // without custom data yields an empty tag.
        return st.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
    static void guardar(ItemStack st, CompoundTag t) {
        // Replaces the whole custom data component, so callers must pass the full tag from datos
        // rather than only the changed keys.
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    /** El npc elegido y que siga siendo tuyo y esté cargado. */
    static Contratado elegido(ServerPlayer p, ItemStack st) {
        // Returns null when no npc was picked, when Campamento.buscar finds none, or when its
        // owner differs from p; the stored name is not consulted here.
        var t = datos(st);
        if (!t.hasUUID("Npc")) return null;
        var c = Campamento.buscar(p.server, t.getUUID("Npc"));
        if (c == null || !p.getUUID().equals(c.dueno)) return null;
        return c;
    }

    /** Clic derecho a un npc: lo elige. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack st, Player pl,
                                                  LivingEntity e, InteractionHand mano) {
        // Client-side calls and non-Contratado targets return PASS, so other handlers still run.
        if (!(pl instanceof ServerPlayer p) || !(e instanceof Contratado c)) return InteractionResult.PASS;
        if (!p.getUUID().equals(c.dueno)) {
            p.displayClientMessage(Msg.error("Ese no trabaja para ti."), true);
            return InteractionResult.FAIL;
        }
        // Writes to the stack currently in that hand rather than the st argument, and drops any
        // pending first corner so it cannot be paired with a zone for the new npc.
        ItemStack real = p.getItemInHand(mano);
        var t = datos(real);
        t.putUUID("Npc", c.getUUID());
        t.putString("Nombre", c.nombre());
        t.remove("Esquina");
        guardar(real, t);
        p.displayClientMessage(Msg.ok("✎ Ahora das órdenes a " + c.nombre()
                + ". Clic a un cofre: su cofre · Shift+clic en 2 bloques: su zona · clic al aire: panel."), false);
        p.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
        return InteractionResult.SUCCESS;
    }

    /** Clic derecho a un bloque. */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client this reports success without doing anything; all the logic runs on the
        // server.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)
                || !(ctx.getLevel() instanceof ServerLevel l)) return InteractionResult.SUCCESS;
        ItemStack st = ctx.getItemInHand();
        Contratado c = elegido(p, st);
        if (c == null) { avisoSinNpc(p, st); return InteractionResult.FAIL; }

        BlockPos pos = ctx.getClickedPos();

        // shift+clic = esquina de la zona
        if (p.isShiftKeyDown()) return esquina(p, l, st, c, pos);

        // ¿es un cofre (y no un puesto)? → pasa a ser su cofre
        if (Oficios.manejador(l, pos) != null
                && l.getBlockEntity(pos) != null
                && !(l.getBlockEntity(pos) instanceof PuestoBE)) {
            c.cofre = pos.immutable();
            p.displayClientMessage(Msg.ok("▣ " + c.nombre()
                    + " guardará lo que junte en este cofre ("
                    + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ")."), false);
            // 60 ticks with marcar's 10-tick step gives six outlines around this single block.
            marcar(l, p, pos, pos, 60);
            return InteractionResult.SUCCESS;
        }

        // cualquier otro bloque → "quédate ahí"
        BlockPos ir = pos.relative(ctx.getClickedFace());
        c.orden = 1;
        c.guardia = ir.immutable();
        // Orden 1 is set and the target cleared before moving, so the npc drops any fight and
        // walks to the centre of that block at speed 1.1.
        c.setTarget(null);
        c.getNavigation().moveTo(ir.getX() + 0.5, ir.getY(), ir.getZ() + 0.5, 1.1);
        p.displayClientMessage(Msg.ok("⚑ " + c.nombre() + " va a "
                + ir.getX() + " " + ir.getY() + " " + ir.getZ() + " y se queda de guardia."), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Works over two calls: without "Esquina" it stores this block packed with asLong and returns;
     * with it, it consumes the stored corner and validates the pair.
     */
    InteractionResult esquina(ServerPlayer p, ServerLevel l, ItemStack st, Contratado c, BlockPos pos) {
        var t = datos(st);
        if (!t.contains("Esquina")) {
            t.putLong("Esquina", pos.asLong());
            guardar(st, t);
            p.displayClientMessage(Msg.ok("⌗ Esquina 1 marcada. Shift + clic derecho en la esquina opuesta."), true);
            marcar(l, p, pos, pos, 40);
            return InteractionResult.SUCCESS;
        }
        BlockPos a = BlockPos.of(t.getLong("Esquina"));
        // The stored corner is removed before validation, so a rejected zone always has to be
        // started again from the first corner.
        t.remove("Esquina");
        guardar(st, t);

        // Sizes are inclusive block counts: corners at x 10 and x 57 give dx 48, exactly
        // MAX_CAMPO, while x 58 would give 49 and fail.
        int dx = Math.abs(a.getX() - pos.getX()) + 1;
        int dz = Math.abs(a.getZ() - pos.getZ()) + 1;
        int dy = Math.abs(a.getY() - pos.getY()) + 1;
        // Oficio 6 switches to the smaller horizontal limit and adds the depth to the success
        // message; the height check applies to every oficio.
        boolean mina = c.oficio() == 6;
        int max = mina ? MAX_MINA : MAX_CAMPO;
        if (dx > max || dz > max || dy > MAX_ALTO) {
            p.displayClientMessage(Msg.error("Zona muy grande (" + dx + "x" + dz
                    + "). Máximo " + max + "x" + max + " para un "
                    + Oficios.NOMBRES[c.oficio()].toLowerCase() + "."), false);
            return InteractionResult.FAIL;
        }
        // Las dos esquinas tienen que estar donde le está permitido trabajar.
        if (!Oficios.puedeTrabajar(c, a) || !Oficios.puedeTrabajar(c, pos)) {
            p.displayClientMessage(Msg.error(
                    "No puede trabajar ahí (Refugio, base de otro o territorio de otro clan)."), false);
            return InteractionResult.FAIL;
        }

        c.zonaA = a;
        c.zonaB = pos.immutable();
        c.orden = 1;  // trabajar = quedarse allí trabajando
        // The guard point is the horizontal midpoint one block above the higher corner; corners
        // (0,64,0) and (9,70,5) give (4,71,2), with integer division rounding toward zero.
        c.guardia = new BlockPos((a.getX() + pos.getX()) / 2,
                Math.max(a.getY(), pos.getY()) + 1, (a.getZ() + pos.getZ()) / 2);
        // Restarts the npc's mina while keeping its current dir.
        if (mina) c.mina.reiniciar(c.mina.dir);
        p.displayClientMessage(Msg.ok("⌗ Zona de " + c.nombre() + ": " + dx + "x" + dz
                + (mina ? " y " + dy + " de profundo (cantera)" : "") + "."), false);
        p.playNotifySound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 1f, 1f);
        // 160 ticks yields sixteen outlines around the whole zone.
        marcar(l, p, a, pos, 160);
        return InteractionResult.SUCCESS;
    }

    /** Clic derecho al aire: el panel. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level lv, Player pl, InteractionHand mano) {
        ItemStack st = pl.getItemInHand(mano);
        // The client returns success with the same stack; the panel itself is only sent from the
        // server.
        if (!(pl instanceof ServerPlayer p)) return InteractionResultHolder.success(st);
        Contratado c = elegido(p, st);
        if (c == null) { avisoSinNpc(p, st); return InteractionResultHolder.fail(st); }
        OrdenesPantalla.abrir(p, c, null);
        return InteractionResultHolder.success(st);
    }

    /**
     * Distinguishes two cases: an npc is stored but elegido could not resolve it, or no npc has
     * been stored at all.
     */
    static void avisoSinNpc(ServerPlayer p, ItemStack st) {
        var t = datos(st);
        p.displayClientMessage(Msg.error(t.hasUUID("Npc")
                ? "✎ " + t.getString("Nombre") + " no está cerca (o ya no trabaja para ti)."
                : "✎ Primero haz clic derecho con el cuaderno a uno de tus contratados."), true);
    }

    /**
     * Built from stack data alone, so the name shown is the one saved when the npc was selected.
     */
    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> l, TooltipFlag f) {
        var t = datos(st);
        l.add(Component.literal(t.contains("Nombre")
                ? "Órdenes para: " + t.getString("Nombre")
                : "Clic derecho a un contratado para elegirlo")
                .withStyle(s -> s.withColor(0xA6FF3D)));
        l.add(Component.literal("Clic a un cofre: su cofre").withStyle(s -> s.withColor(0x7C9A86)));
        l.add(Component.literal("Shift+clic en 2 bloques: su zona").withStyle(s -> s.withColor(0x7C9A86)));
        l.add(Component.literal("Clic al suelo: ir ahí · al aire: panel").withStyle(s -> s.withColor(0x7C9A86)));
    }

    /** Un borde de partículas verdes: prueba amable de que quedó marcado. */
    static final DustParticleOptions VERDE =
            new DustParticleOptions(
                    new Vector3f(0.65f, 1.0f, 0.24f), 1.4f);

    /**
     * Schedules one redraw on the server every 10 ticks of time, starting now, which gives ticks/10
     * redraws rounded up.
     */
    static void marcar(ServerLevel l, ServerPlayer p, BlockPos a, BlockPos b, int ticks) {
        for (int t = 0; t < ticks; t += 10) {
            int cuando = t;
            CompletableFuture.runAsync(() -> borde(l, p, a, b), CompletableFuture.delayedExecutor(
                    cuando * 1000L / SharedConstants.TICKS_PER_SECOND, TimeUnit.MILLISECONDS, l.getServer()));
        }
    }

    /**
     * Draws only the top rectangle, 1.1 above the higher corner, from the minimum to the maximum
     * plus one on each axis so whole blocks are enclosed, with a particle every half block and
     * sent only to p; it does nothing once the player is removed.
     */
    static void borde(ServerLevel l, ServerPlayer p, BlockPos a, BlockPos b) {
        if (p.isRemoved()) return;
        double x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX()) + 1;
        double z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ()) + 1;
        double y = Math.max(a.getY(), b.getY()) + 1.1;
        for (double x = x0; x <= x1; x += 0.5) {
            l.sendParticles(p, VERDE, true, x, y, z0, 1, 0, 0, 0, 0);
            l.sendParticles(p, VERDE, true, x, y, z1, 1, 0, 0, 0, 0);
        }
        for (double z = z0; z <= z1; z += 0.5) {
            l.sendParticles(p, VERDE, true, x0, y, z, 1, 0, 0, 0, 0);
            l.sendParticles(p, VERDE, true, x1, y, z, 1, 0, 0, 0, 0);
        }
    }

    /** El npc que este cuaderno tenga elegido (o null). */
    static UUID npc(ItemStack st) {
        // Reads the same key as elegido but does not check whether the npc is loaded or owned.
        var t = datos(st);
        return t.hasUUID("Npc") ? t.getUUID("Npc") : null;
    }
}
