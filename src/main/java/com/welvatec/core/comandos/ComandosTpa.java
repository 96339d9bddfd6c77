/*
 * Keeps player-to-player teleport requests in memory and resolves them through chat commands.
 * pedir stores a request under the target and then the sender, with an expiry time, and applies a
 * per-sender cooldown. responder takes one of the caller's pending requests and, on acceptance,
 * hands the move to Teleportes.viajar, so that engine's wait and cancel rules apply. cancelar and
 * the logout handler remove entries from the same two static maps, which every method here reads
 * and writes without any locking.
 */
package com.welvatec.core.comandos;

import com.welvatec.core.Config;
import com.welvatec.core.datos.Ubicacion;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Teletransportes entre jugadores con solicitud: /tpa, /tpahere, /tpaccept, /tpdeny, /tpcancel. */
public final class ComandosTpa {

    /**
     * aqui is true for /tpahere, meaning the accepting target travels to the sender. expira is an
     * absolute System.currentTimeMillis value, and responder discards the request once that time
     * has passed.
     */
    private record Solicitud(UUID de, boolean aqui, long expira) {}

    /** destino UUID -> (remitente UUID -> solicitud). */
    private static final Map<UUID, Map<UUID, Solicitud>> SOLICITUDES = new HashMap<>();
    /**
     * Millisecond timestamp of each sender's last stored request, used only for the cooldown
     * check. It is cleared on logout, so reconnecting resets the cooldown.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>();

    private ComandosTpa() {
    }

    /**
     * Accept and deny each get an English and a Spanish alias. Without a player argument they pass
     * null, which makes responder act on the most recently added sender.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tpa")
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> pedir(c, false))));
        d.register(Commands.literal("tpahere")
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> pedir(c, true))));
        for (String n : new String[] { "tpaccept", "tpaceptar" }) {
            d.register(Commands.literal(n).executes(c -> responder(c, null, true))
                    .then(Commands.argument("jugador", EntityArgument.player())
                            .executes(c -> responder(c, EntityArgument.getPlayer(c, "jugador"), true))));
        }
        for (String n : new String[] { "tpdeny", "tprechazar" }) {
            d.register(Commands.literal(n).executes(c -> responder(c, null, false))
                    .then(Commands.argument("jugador", EntityArgument.player())
                            .executes(c -> responder(c, EntityArgument.getPlayer(c, "jugador"), false))));
        }
        d.register(Commands.literal("tpcancel").executes(ComandosTpa::cancelar));
    }

    private static long ahora() {
        return System.currentTimeMillis();
    }

    private static int pedir(CommandContext<CommandSourceStack> c, boolean aqui) throws CommandSyntaxException {
        ServerPlayer yo = c.getSource().getPlayerOrException();
        ServerPlayer otro = EntityArgument.getPlayer(c, "jugador");
        // Matching ServerPlayer instances mean the player targeted themself.
        if (otro == yo) {
            yo.sendSystemMessage(Msg.error("No puedes mandarte una solicitud a ti mismo."));
            return 0;
        }
        // The cooldown comes from the rank value tpa.cooldown, with the config value as default,
        // converted to milliseconds. For a 30 s cooldown and a last request 12.5 s ago, 17500 ms
        // remain and the message shows 17500/1000+1 = 18 s.
        long cd = Rangos.minimo(yo, "tpa.cooldown", Config.TPA_COOLDOWN_SEGUNDOS.get()) * 1000L;
        Long ult = ULTIMA.get(yo.getUUID());
        // Operators at permission level 2 skip the cooldown, and a sender with no stamp yet (ult
        // null) always passes.
        if (!yo.hasPermissions(2) && ult != null && ahora() - ult < cd) {
            yo.sendSystemMessage(Msg.error("Espera " + ((cd - (ahora() - ult)) / 1000 + 1) + " s para otra solicitud."));
            return 0;
        }
        ULTIMA.put(yo.getUUID(), ahora());
        long expira = ahora() + Config.TPA_EXPIRA_SEGUNDOS.get() * 1000L;
        // Creates the target's inner map on the first request it receives.
        SOLICITUDES.computeIfAbsent(otro.getUUID(), k -> new LinkedHashMap<>())
                .put(yo.getUUID(), new Solicitud(yo.getUUID(), aqui, expira));
        String nombre = yo.getGameProfile().getName();
        otro.sendSystemMessage(Msg.ok("")
                .append(Msg.resaltado(nombre))
                .append(Msg.gris(aqui ? " quiere que vayas a donde está. " : " quiere ir a donde estás. "))
                .append(Msg.boton("ACEPTAR", 0x5CFF8A, "/tpaccept " + nombre, "Aceptar a " + nombre))
                .append(Component.literal(" "))
                .append(Msg.boton("RECHAZAR", 0xFF7A6B, "/tpdeny " + nombre, "Rechazar a " + nombre)));
        otro.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.7F, 1.4F);
        yo.sendSystemMessage(Msg.ok("Solicitud enviada a ")
                .append(Msg.resaltado(otro.getGameProfile().getName()))
                .append(Msg.gris(". Vence en " + Config.TPA_EXPIRA_SEGUNDOS.get() + " s. "))
                .append(Msg.boton("CANCELAR", 0xA8B8AC, "/tpcancel", "Cancelar tus solicitudes")));
        return 1;
    }

    /**
     * de null selects the most recent pending request, and aceptar false denies. Returns 1 when a
     * request was handled and 0 otherwise.
     */
    private static int responder(CommandContext<CommandSourceStack> c, ServerPlayer de, boolean aceptar)
            throws CommandSyntaxException {
        ServerPlayer yo = c.getSource().getPlayerOrException();
        // When the caller has no entry, the default is a fresh throwaway map, so the pruning and
        // removal below leave SOLICITUDES untouched.
        Map<UUID, Solicitud> mias = SOLICITUDES.getOrDefault(yo.getUUID(), new HashMap<>());
        // Expired requests are dropped in place, so they also leave the stored map.
        mias.values().removeIf(s -> s.expira() < ahora());

        Solicitud s = null;
        if (de != null) {
            s = mias.remove(de.getUUID());
        } else if (!mias.isEmpty()) {
            // sin nombre: la más reciente
            UUID ultimo = null;
            // Walks the keys to the last one, which is the sender added most recently among those
            // still pending.
            for (UUID u : mias.keySet()) ultimo = u;
            s = mias.remove(ultimo);
        }
        if (s == null) {
            yo.sendSystemMessage(Msg.error("No tienes solicitudes pendientes"
                    + (de != null ? " de " + de.getGameProfile().getName() : "") + "."));
            return 0;
        }
        // The request was already removed above, so it is used up even when the sender turns out
        // to be offline.
        ServerPlayer remitente = yo.server.getPlayerList().getPlayer(s.de());
        if (remitente == null) {
            yo.sendSystemMessage(Msg.error("Ese jugador ya no está conectado."));
            return 0;
        }
        if (!aceptar) {
            yo.sendSystemMessage(Msg.ok("Rechazaste la solicitud de ").append(Msg.resaltado(remitente.getGameProfile().getName())));
            remitente.sendSystemMessage(Msg.error(yo.getGameProfile().getName() + " rechazó tu solicitud."));
            return 1;
        }
        remitente.sendSystemMessage(Msg.ok("").append(Msg.resaltado(yo.getGameProfile().getName())).append(Msg.gris(" aceptó tu solicitud.")));
        if (s.aqui()) {
            // el que acepta (yo) viaja hacia el remitente
            Teleportes.viajar(yo, () -> Ubicacion.de(remitente), remitente.getGameProfile().getName());
        } else {
            // el remitente viaja hacia el que acepta (yo)
            Teleportes.viajar(remitente, () -> Ubicacion.de(yo), yo.getGameProfile().getName());
            yo.sendSystemMessage(Msg.ok("Aceptaste. ").append(Msg.resaltado(remitente.getGameProfile().getName()))
                    .append(Msg.gris(" está en camino.")));
        }
        return 1;
    }

    /**
     * Removes the caller's outgoing request from every target's map and returns how many were
     * removed. Inner maps left empty stay in SOLICITUDES until their target logs out.
     */
    private static int cancelar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer yo = c.getSource().getPlayerOrException();
        int n = 0;
        for (Map<UUID, Solicitud> m : SOLICITUDES.values()) {
            if (m.remove(yo.getUUID()) != null) n++;
        }
        yo.sendSystemMessage(n > 0
                ? Msg.ok("Cancelaste " + n + " solicitud" + (n > 1 ? "es" : "") + ".")
                : Msg.error("No tenías solicitudes enviadas."));
        return n;
    }

    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops requests sent to the leaving player, requests sent by them to anyone, and their
        // cooldown stamp.
        UUID id = e.getEntity().getUUID();
        SOLICITUDES.remove(id);
        for (Map<UUID, Solicitud> m : SOLICITUDES.values()) {
            m.remove(id);
        }
        ULTIMA.remove(id);
    }
}
