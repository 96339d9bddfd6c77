/*
 * Tracks which online players are away, either through the /afk toggle or through a
 * once-per-second tick check that compares each player's position and yaw to a stored snapshot.
 * The AFK set and the ULTIMO snapshot map are shared static state keyed by UUID. poner is the only
 * place that changes status: it resets the snapshot, refreshes the tab name and broadcasts the
 * change. Chat or movement clears the status, and logout discards both entries.
 */
package com.welvatec.core.comandos;

import com.welvatec.core.Config;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * AFK automático: si alguien no se mueve ni gira durante X minutos
 * (config), se marca AFK solo. Cualquier movimiento o que hable lo devuelven.
 * Detectamos el movimiento comparando posición y yaw cada segundo.
 */
public final class Afk {

    private Afk() {
    }

    /**
     * Records where the player last stood and looked, with the millisecond time taken. Idle time
     * is measured from desde.
     */
    private record Quieto(Vec3 pos, float yaw, long desde) {
    }

    private static final Set<UUID> AFK = new HashSet<>();
    private static final Map<UUID, Quieto> ULTIMO = new HashMap<>();
    private static int tick;

    public static boolean esAfk(ServerPlayer p) {
        return AFK.contains(p.getUUID());
    }

    /** Comando /afk manual. */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("afk").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Flips the current state. With manual set to true, the announcement leaves out the
            // "(inactivo)" suffix.
            poner(p, !esAfk(p), true);
            return 1;
        }));
    }

    private static void poner(ServerPlayer p, boolean afk, boolean manual) {
        // Returning when the state already matches prevents duplicate broadcasts.
        if (afk == esAfk(p)) {
            return;
        }
        if (afk) {
            AFK.add(p.getUUID());
        } else {
            AFK.remove(p.getUUID());
        }
        // Resetting the snapshot restarts the idle clock. A player leaving AFK is not flagged
        // again until a full limit passes, and a manual /afk ends on the next real movement.
        ULTIMO.put(p.getUUID(), new Quieto(p.position(), p.getYRot(), System.currentTimeMillis()));
        // Rebuilds the tab entry so that nombreTab adds or drops the [AFK] tag.
        p.refreshTabListName();
        net.minecraft.network.chat.Component aviso = Msg.gris("» "
                + p.getGameProfile().getName()
                + (afk ? " está AFK" + (manual ? "" : " (inactivo)") : " volvió"));
        p.server.getPlayerList().broadcastSystemMessage(aviso, false);
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        if (++tick % 20 != 0) {
            return; // una vez por segundo
        }
        MinecraftServer s = e.getServer();
        long ahora = System.currentTimeMillis();
        // A setting of 5 gives 300000 ms. A value of 0 or less disables automatic AFK.
        long limite = Config.AFK_MINUTOS.get() * 60_000L;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Quieto q = ULTIMO.get(p.getUUID());
            // A missing snapshot counts as movement, so the first sighting only stores a baseline.
            // Otherwise, moving more than 0.1 blocks (squared 0.01) or turning more than 1 degree
            // counts as movement.
            boolean movio = q == null
                    || q.pos().distanceToSqr(p.position()) > 0.01
                    || Math.abs(q.yaw() - p.getYRot()) > 1.0f;
            if (movio) {
                ULTIMO.put(p.getUUID(), new Quieto(p.position(), p.getYRot(), ahora));
                // Requiring q != null stops that first baseline from announcing a return.
                if (esAfk(p) && q != null) {
                    poner(p, false, false);
                }
                continue;
            }
            if (limite > 0 && !esAfk(p) && ahora - q.desde() > limite) {
                poner(p, true, false);
            }
        }
    }

    @SubscribeEvent
    public static void alHablar(ServerChatEvent e) {
        if (esAfk(e.getPlayer())) {
            poner(e.getPlayer(), false, false);
        }
    }

    /** Marca visible en la lista TAB. */
    @SubscribeEvent
    public static void nombreTab(PlayerEvent.TabListNameFormat e) {
        if (e.getEntity() instanceof ServerPlayer p && esAfk(p)) {
            // Keeps a name that another listener already set, falling back to the player's display
            // name.
            net.minecraft.network.chat.Component base = e.getDisplayName() != null
                    ? e.getDisplayName() : p.getDisplayName();
            e.setDisplayName(net.minecraft.network.chat.Component.empty()
                    .append(base).append(Msg.gris(" [AFK]")));
        }
    }

    @SubscribeEvent
    public static void alSalir(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Clearing both entries makes a rejoining player start fresh and not AFK.
        AFK.remove(e.getEntity().getUUID());
        ULTIMO.remove(e.getEntity().getUUID());
    }
}
