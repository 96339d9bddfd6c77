/*
 * Performs every teleport, either at once or after a wait counted in server ticks. viajar queues
 * one Pendiente per player, and alTick advances a shared tick counter, drops entries whose player
 * left or moved, and calls ejecutar when the time is up. Damage, death and logout events remove
 * the pending entry. ejecutar is the one place that records the departure point in volver, and the
 * death handler writes the same field.
 */
package com.welvatec.core.comandos;

import com.welvatec.core.Config;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.datos.Ubicacion;
import com.welvatec.core.util.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Motor de teletransporte: cada viaje pasa por una espera configurable y se cancela si el
 * jugador se mueve o recibe daño. Antes de mover se guarda la ubicación actual como
 * "último lugar" para /back; al morir también se guarda.
 */
public final class Teleportes {

    /**
     * inicio is the position when the trip was queued, used to detect movement. ticksFin is the
     * absolute tick value at which the move happens.
     */
    private record Pendiente(Supplier<Ubicacion> destino, String nombre, Vec3 inicio, int ticksFin) {
    }

    /** destino se resuelve AL TERMINAR la espera (p. ej. la casa puede moverse en ese rato). */
    private static final Map<UUID, Pendiente> PENDIENTES = new HashMap<>();
    /**
     * Number of post-tick events seen since the class was loaded. Every ticksFin deadline is
     * compared against it.
     */
    private static int tick;

    private Teleportes() {
    }

    /**
     * Operators, creative and spectator players, and any wait of 0 or less skip the queue and
     * resolve the destination immediately. Otherwise a new call replaces any trip the player
     * already has pending. With a 3 s wait at tick 1000, ticksFin is 1060.
     */
    public static void viajar(ServerPlayer p, Supplier<Ubicacion> destino, String nombre) {
        int espera = Config.ESPERA_SEGUNDOS.get();
        if (espera <= 0 || p.hasPermissions(2) || p.isCreative() || p.isSpectator()) {
            ejecutar(p, destino.get(), nombre);
            return;
        }
        PENDIENTES.put(p.getUUID(), new Pendiente(destino, nombre, p.position(), tick + espera * 20));
        p.sendSystemMessage(Msg.ok("Viajando a ")
                .append(Msg.resaltado(nombre)).append(Msg.gris(" en " + espera + " s. No te muevas.")));
    }

    /** Teletransporte inmediato; guarda el lugar anterior para /back. */
    public static void ejecutar(ServerPlayer p, Ubicacion u, String nombre) {
        // A null destination comes from a supplier whose target has disappeared, such as a deleted
        // home.
        if (u == null) {
            p.sendSystemMessage(Msg.error("Ese lugar ya no existe."));
            return;
        }
        MinecraftServer server = p.getServer();
        // nivel is null when the server is absent or the destination's dimension cannot be
        // resolved, and the teleport is refused.
        ServerLevel nivel = server == null ? null : u.nivel(server);
        if (nivel == null) {
            p.sendSystemMessage(Msg.error("Esa dimensión no está disponible."));
            return;
        }
        DatosJugador d = Adjuntos.de(p);
        // The departure point is saved only after both checks pass, so a refused trip leaves the
        // previous /back spot unchanged.
        d.volver = Ubicacion.de(p);
        Adjuntos.guardar(p, d);
        if (p.isPassenger()) {
            // No nos llevamos la montura, solo al jugador.
            p.stopRiding();
        }
        p.teleportTo(nivel, u.x(), u.y(), u.z(), u.yaw(), u.pitch());
        // Resetting the fall distance stops a fall that started before the teleport from causing
        // damage on arrival.
        p.fallDistance = 0;
        nivel.playSound(null, u.x(), u.y(), u.z(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.6F, 1.2F);
        p.sendSystemMessage(Msg.ok("Llegaste a ").append(Msg.resaltado(nombre)).append(Msg.gris(".")));
    }

    /** @return true si había un viaje esperando y se canceló. */
    public static boolean cancelar(UUID id, ServerPlayer p, String motivo) {
        // Returns false and sends nothing when no trip is pending. p may be null to cancel without
        // a message.
        if (PENDIENTES.remove(id) == null) {
            return false;
        }
        if (p != null) {
            p.sendSystemMessage(Msg.error("Viaje cancelado: " + motivo + "."));
        }
        return true;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The counter advances before the empty check, so it counts every tick even when nothing
        // is queued.
        tick++;
        if (PENDIENTES.isEmpty()) {
            return;
        }
        MinecraftServer server = e.getServer();
        Iterator<Map.Entry<UUID, Pendiente>> it = PENDIENTES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pendiente> en = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            Pendiente pe = en.getValue();
            if (p == null) {
                it.remove();
                continue;
            }
            // 0.36 is a squared distance, so moving more than 0.6 blocks from the starting point
            // cancels the trip.
            if (p.position().distanceToSqr(pe.inicio()) > 0.36) {
                it.remove();
                p.sendSystemMessage(Msg.error("Viaje cancelado: te moviste."));
                continue;
            }
            // With ticksFin 1060 at tick 1020, faltan is 40 and the action bar shows "Viajando en
            // 2…". At tick 1060 faltan reaches 0 and the teleport runs. The countdown only updates
            // on whole seconds.
            int faltan = pe.ticksFin() - tick;
            if (faltan <= 0) {
                it.remove();
                ejecutar(p, pe.destino().get(), pe.nombre());
                continue;
            }
            if (faltan % 20 == 0) {
                p.displayClientMessage(Component.literal("Viajando en " + (faltan / 20) + "…")
                        .withStyle(s -> s.withColor(0x5CFF8A)), true);
            }
        }
    }

    @SubscribeEvent
    public static void alRecibirDanio(LivingIncomingDamageEvent e) {
        // Only damage above zero cancels a trip. Because cancelar is silent when nothing is
        // pending, any other hit produces no message.
        if (e.getEntity() instanceof ServerPlayer p && e.getAmount() > 0f) {
            cancelar(p.getUUID(), p, "recibiste daño");
        }
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Death drops any pending trip without a message and stores the place of death as the
            // /back destination.
            PENDIENTES.remove(p.getUUID());
            // El "último lugar" para /back es donde ocurrió la muerte.
            DatosJugador d = Adjuntos.de(p);
            d.volver = Ubicacion.de(p);
            Adjuntos.guardar(p, d);
        }
    }

    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        // alTick would also drop the entry once the player lookup fails, but removing it here
        // avoids waiting for the next tick.
        PENDIENTES.remove(e.getEntity().getUUID());
    }
}
