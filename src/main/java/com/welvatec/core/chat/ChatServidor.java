/*
 * Handles chat reaction toggles sent by clients. accion checks an action string, throttles the
 * sender and flips the player's name in the reaction set for one message id and index. It then
 * broadcasts every reaction on that message to all players as JSON. REAC is the only shared state,
 * and it forgets the least recently used messages.
 */
package com.welvatec.core.chat;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side de las reacciones del chat.
 *  acción: "<x>:r:<id>:<reacción>" — alterna la reacción del jugador y
 *  re-emite a todos el estado de ese mensaje. */
public final class ChatServidor {
    private ChatServidor() {}

    private static final int REACCIONES = 6;
    /**
     * The third constructor argument true makes this map access-ordered, so computeIfAbsent counts
     * as a use. Once more than 600 message ids are held, the least recently touched id is evicted.
     */
    private static final LinkedHashMap<String, Map<Integer, Set<String>>> REAC =
            new LinkedHashMap<String, Map<Integer, Set<String>>>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Map<Integer, Set<String>>> e) {
                    return size() > 600;
                }
            };
    private static final Map<UUID, Long> ESPERA = new HashMap<>();

    public static void accion(ServerPlayer p, String cadena) {
        String[] s = cadena.split(":");
        // split drops trailing empty parts, so "x:r:abc:" yields three parts and is rejected.
        if (s.length != 4 || !s[1].equals("r") || !s[2].matches("[a-z0-9]{3,12}")) return;
        int k;
        try { k = Integer.parseInt(s[3]); } catch (Exception e) { return; }
        if (k < 0 || k >= REACCIONES) return;
        long ahora = System.currentTimeMillis();
        // A player not yet in ESPERA counts from time 0, so their first reaction always passes.
        if (ahora - ESPERA.getOrDefault(p.getUUID(), 0L) < 400) return; // spam
        ESPERA.put(p.getUUID(), ahora);
        String nick = p.getGameProfile().getName();
        Map<Integer, Set<String>> m = REAC.computeIfAbsent(s[2], x -> new TreeMap<>());
        Set<String> quienes = m.computeIfAbsent(k, x -> new LinkedHashSet<>());
        // This is a toggle: remove returns false when the name was absent, and the name is then
        // added.
        if (!quienes.remove(nick)) quienes.add(nick);
        // The TreeMap lists indices in ascending order, e.g. {"0":[names],"4":[names]}, and an
        // index left with no names disappears from the broadcast.
        if (quienes.isEmpty()) m.remove(k);
        JsonObject o = new JsonObject();
        o.addProperty("parcial", "chat");
        o.addProperty("id", s[2]);
        JsonObject r = new JsonObject();
        for (Map.Entry<Integer, Set<String>> en : m.entrySet()) {
            JsonArray arr = new JsonArray();
            en.getValue().forEach(arr::add);
            r.add(String.valueOf(en.getKey()), arr);
        }
        o.add("r", r);
        PacketDistributor.sendToAllPlayers(new Red.Terminal(o.toString()));
    }
}
