package com.welvatec.g;

import com.welvatec.Arranque;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** What a player's hand does in the game: right-click a block, the air or an entity with the held item. */
final class Mano {
    private Mano() {}

    /** Puts the stack in the main hand. */
    static void tener(ServerPlayer p, ItemStack s) { p.setItemInHand(InteractionHand.MAIN_HAND, s); }

    /** Right click on the top face of a block, as the host does it. */
    static InteractionResult bloque(ServerPlayer p, BlockPos pos) { return Arranque.host().usarBloque(p, pos); }

    /** A left click (start of breaking) on a block. */
    static void golpe(ServerPlayer p, BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, pos, PlayerInteractEvent.LeftClickBlock.Action.START));
    }

    /** Right click in the air with the held item. */
    static InteractionResult aire(ServerPlayer p) { return Arranque.host().usarEnAire(p); }

    /** Right click on an entity. */
    static InteractionResult entidad(ServerPlayer p, Entity e) { return Arranque.host().usarEntidad(p, e); }

    /** Clicks, on the open screen, the clickable zone that sends that action (zones are laid out on render). */
    static void clicAccion(String accion) throws Exception {
        var s = Minecraft.getInstance().screen;
        net.minecraft.client.gui.GuiGraphics.capture(0, 0);
        Field f = s.getClass().getDeclaredField("zonas");
        f.setAccessible(true);
        for (Object z : (List<?>) f.get(s)) {
            String a = campo(z, "accion").toString();
            if (a.equals(accion)) {
                int x = (int) campo(z, "x"), y = (int) campo(z, "y"), w = (int) campo(z, "w"), hh = (int) campo(z, "h");
                s.mouseClicked(x + w / 2.0, y + hh / 2.0, 0);
                s.mouseReleased(x + w / 2.0, y + hh / 2.0, 0);
                return;
            }
        }
        throw new AssertionError("no hay botón " + accion);
    }

    /** Clicks the open screen at (x field + dx, y field + dy), the box laid out by its last render. */
    static void clicCaja(String xf, String yf, int dx, int dy) throws Exception {
        var s = Minecraft.getInstance().screen;
        net.minecraft.client.gui.GuiGraphics.capture(0, 0);
        double x = (int) campo(s, xf) + dx, y = (int) campo(s, yf) + dy;
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
    }

    /** A field of the open screen. */
    static Object pantalla(String nombre) throws Exception {
        return campo(Minecraft.getInstance().screen, nombre);
    }

    private static Object campo(Object o, String n) throws Exception {
        Field f = null;
        for (Class<?> k = o.getClass(); f == null; k = k.getSuperclass())
            try { f = k.getDeclaredField(n); } catch (NoSuchFieldException e) { if (k == Object.class) throw e; }
        f.setAccessible(true);
        return f.get(o);
    }
}
