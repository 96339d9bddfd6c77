/*
 * Every 20 server ticks, gathers each clan's online members that are neither spectators nor
 * pending under Acceso. Each of them receives a JSON message listing the others' health, block
 * position, dimension and downed flag. enviar wraps that list with the clan's tag and colour and
 * sends it as a Red.Terminal string payload. The class receives ticks only if it is registered on
 * the event bus.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.acceso.Acceso;
import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** HUD del clan: cada segundo envía a cada miembro conectado la vida,
 *  coordenadas y dimensión de sus compañeros conectados. */
public final class ClanHud {
    private ClanHud() {}

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // At the normal rate, 20 ticks is one second; every other tick returns at once.
        if (e.getServer().getTickCount() % 20 != 0) return;
        PlayerList lista = e.getServer().getPlayerList();
        for (Clan c : Clanes.todos()) {
            List<ServerPlayer> en = new ArrayList<>();
            for (UUID u : c.miembros) {
                ServerPlayer p = lista.getPlayer(u);
                if (p != null && !p.isSpectator() && !Acceso.pendiente(p)) en.add(p);
            }
            // With no eligible members nothing is sent; a lone member still gets an empty list.
            if (en.size() < 2) {
                // un solo miembro conectado: recibe la lista vacía
                if (en.size() == 1) enviar(en.get(0), new JsonArray(), c);
                continue;
            }
            // Each member gets a list that leaves out itself, so n members produce n messages of
            // n-1 entries each.
            for (ServerPlayer yo : en) {
                JsonArray m = new JsonArray();
                for (ServerPlayer o : en) {
                    if (o == yo) continue;
                    JsonObject j = new JsonObject();
                    j.addProperty("u", o.getUUID().toString());
                    j.addProperty("n", o.getGameProfile().getName());
                    // Health is rounded to one decimal place: 17.46 becomes 174.6, rounds to 175,
                    // then 17.5. Maximum health is rounded to a whole number.
                    j.addProperty("hp", Math.round(o.getHealth() * 10f) / 10.0);
                    j.addProperty("max", Math.round(o.getMaxHealth()));
                    j.addProperty("x", o.getBlockX());
                    j.addProperty("y", o.getBlockY());
                    j.addProperty("z", o.getBlockZ());
                    // dimensión del compañero
                    j.addProperty("d", o.level().dimension().location().getPath());
                    // True while the teammate is dead or dying.
                    j.addProperty("abajo", o.isDeadOrDying());
                    m.add(j);
                }
                enviar(yo, m, c);
            }
        }
    }

    private static void enviar(ServerPlayer p, JsonArray m, Clan c) {
        JsonObject o = new JsonObject();
        o.addProperty("parcial", "clanhud");
        o.addProperty("tag", c.tag);
        // getColor is null for a formatting code that has no colour, and the fixed fallback value
        // is sent instead.
        o.addProperty("color", c.color.getColor() == null ? 0x5CFF8A : c.color.getColor());
        o.add("m", m);
        PacketDistributor.sendToPlayer(p,
                new Red.Terminal(o.toString()), new CustomPacketPayload[0]);
    }
}
