/*
 * Watches death-corpse entities as they spawn, cancels any corpse judged to be a copy, and
 * remembers corpses left by offline players so their inventory is emptied when they return. Each
 * fresh corpse spawn reads its owner and item count from the entity's Death tag, then checks
 * ENTRANDO before ULTIMO. Pending owners are kept in a JSON file, so they survive a restart. At
 * login, the HIGHEST-priority handler moves a pending owner from the file into ENTRANDO. The
 * LOWEST-priority handler runs afterwards and clears the inventory on a later server task.
 */
package com.welvatec.core.combate;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.rangos.Rangos;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Evita que un jugador tenga dos cuerpos de muerte.
 *
 *  - si ya vimos un cuerpo de esa persona hace menos de 30 s, el segundo se borra
 *  - un cuerpo de un jugador DESCONECTADO queda marcado: al volver se le vacía
 *    el inventario y el loot queda en el cuerpo
 */
public final class CuerpoUnico {
    /**
     * Maps the owner UUID to the wall-clock millis of the last corpse that was accepted; entries
     * are removed only on respawn.
     */
    private static final Map<UUID, Long> ULTIMO = new HashMap<>();
    /** jugadores que acaban de entrar con un cuerpo pendiente */
    private static final Map<UUID, Long> ENTRANDO = new HashMap<>();
    /**
     * Both windows are in System.currentTimeMillis milliseconds: 30 s between two corpses of one
     * owner, and 10 s after a login that had a pending corpse.
     */
    private static final long VENTANA = 30_000;
    private static final long ENTRANDO_TTL = 10_000;

    /**
     * Lazily loaded cache of the pending file, keyed by UUID string with the spawn time as value;
     * it is null only until the first pend() call.
     */
    private static com.google.gson.JsonObject pendientes;

    private CuerpoUnico() {}

    private static java.nio.file.Path archivo() {
        return Rangos.carpeta().resolve("cuerpos_pendientes.json");
    }

    /**
     * The file is read once. A missing, unparsable or non-object file is logged and replaced by an
     * empty object, so callers always get a non-null object, and the next save overwrites the bad
     * file.
     */
    private static com.google.gson.JsonObject pend() {
        if (pendientes != null) return pendientes;
        try {
            if (Files.exists(archivo()))
                pendientes = com.google.gson.JsonParser
                        .parseString(Files.readString(archivo(), java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
        } catch (Exception e) { WelvaTecCore.LOG.warn("[Cuerpos] {}", e.toString()); }
        if (pendientes == null) pendientes = new com.google.gson.JsonObject();
        return pendientes;
    }

    /**
     * Rewrites the whole cache after every change; a failed write is only logged, so memory can be
     * ahead of the file.
     */
    private static void guardar() {
        try {
            Files.writeString(archivo(), pend().toString(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { WelvaTecCore.LOG.warn("[Cuerpos] {}", e.toString()); }
    }

    private static boolean esCuerpo(net.minecraft.world.entity.Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals("corpse:corpse");
    }

    /** dueño UUID + número de objetos del cuerpo, leído del NBT "Death" de Corpse */
    private static Object[] leer(net.minecraft.world.entity.Entity e) {
        // Serialises the entity to read its NBT; the owner comes from the Most/Least long pair if
        // present, otherwise from the int-array UUID form.
        var t = e.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        var d = t.getCompound("Death");
        UUID u = null;
        if (d.contains("PlayerUuidMost")) u = new UUID(d.getLong("PlayerUuidMost"), d.getLong("PlayerUuidLeast"));
        else if (d.hasUUID("PlayerUuid")) u = d.getUUID("PlayerUuid");
        int n = 0;
        // Counts entries in four lists of compound tags (type 10); an absent list has size 0.
        for (String k : new String[]{"MainInventory", "ArmorInventory", "OffHandInventory", "Items"})
            n += d.getList(k, 10).size();
        return new Object[]{u, n};
    }

    /**
     * Only fresh server-side spawns are handled; corpses reloaded with their chunk are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void alAparecer(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() || !(e.getLevel() instanceof net.minecraft.server.level.ServerLevel l)
                || !esCuerpo(e.getEntity())) return;
        Object[] info;
        // Any failure while reading the tag leaves the corpse in place.
        try { info = leer(e.getEntity()); } catch (Exception x) { return; }
        UUID u = (UUID) info[0];
        int n = (Integer) info[1];
        // Corpses with no owner or no items are never tracked or cancelled.
        if (u == null || n == 0) return;
        long ahora = System.currentTimeMillis();

        // cuerpo que aparece justo después de entrar un jugador con cuerpo pendiente: es una copia
        Long ent = ENTRANDO.get(u);
        // Example: a login at t and a corpse at t+4000 ms gives 4000 < 10000, so the corpse is
        // removed without touching ULTIMO; at t+12000 it falls through to the duplicate check.
        if (ent != null && ahora - ent < ENTRANDO_TTL) {
            e.setCanceled(true);
            WelvaTecCore.LOG.warn("[Cuerpos] cuerpo al entrar de {} borrado (copia del que qued\u00f3 mientras estaba desconectado)", u);
            return;
        }
        // 2 cuerpos casi simultáneos de la misma persona → el segundo es duplicado
        Long ult = ULTIMO.get(u);
        // Example: a corpse at 100000 ms is stored; a second at 120000 ms gives 20000 < 30000 and
        // is cancelled without refreshing ULTIMO, so the window stays anchored to the first
        // corpse.
        if (ult != null && ahora - ult < VENTANA) {
            e.setCanceled(true);
            WelvaTecCore.LOG.warn("[Cuerpos] cuerpo DUPLICADO de {} borrado ({} objetos)", u, n);
            return;
        }
        ULTIMO.put(u, ahora);

        // An owner missing from the player list at spawn time is marked pending and saved at once.
        if (l.getServer().getPlayerList().getPlayer(u) == null) {
            // jugador desconectado: al volver ve el inventario vacío, el loot queda en el cuerpo
            pend().addProperty(u.toString(), ahora);
            guardar();
            WelvaTecCore.LOG.info("[Cuerpos] cuerpo de {} (desconectado) con {} objetos: se le vac\u00eda el inventario al volver", u, n);
        }
    }

    /** al reaparecer, olvidar el último cuerpo visto */
    @SubscribeEvent
    public static void alReaparecer(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        // After a respawn, the next corpse is accepted even if it comes within 30 s of the last
        // one.
        ULTIMO.remove(e.getEntity().getUUID());
    }

    /** al entrar (prioridad alta): si tenía un cuerpo pendiente, quitarlo de la lista
     * y marcarlo como recién entrado. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void antesDeEntrar(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Cleared on every login, so a mark from an earlier session never carries over.
        ENTRANDO.remove(p.getUUID());
        String k = p.getUUID().toString();
        if (!pend().has(k)) return;
        pend().remove(k);
        guardar();
        // durante un rato, un cuerpo suyo que aparezca se trata como copia
        ENTRANDO.put(p.getUUID(), System.currentTimeMillis());
    }

    /**
     * Después de entrar: si murió desconectado, vaciar su inventario (+armadura,
     * offhand, etc.) y avisarle: sus cosas estaban en su cuerpo, donde cayó.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void alEntrar(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The entry was set by antesDeEntrar during this same login. It is not removed here, so it
        // also keeps the ten-second copy window open.
        if (!ENTRANDO.containsKey(p.getUUID())) return;
        // se ejecuta en el servidor tras los demás handlers de la entrada
        p.server.execute(() -> {
            // A player who is dead by the time the task runs keeps their inventory.
            if (!p.isAlive()) return;
            p.getInventory().clearContent();
            // Pushes the emptied slots to the client.
            p.inventoryMenu.broadcastChanges();
            p.sendSystemMessage(com.welvatec.core.util.Msg.error(
                    "Moriste mientras estabas desconectado: tus cosas quedaron en tu cuerpo, donde ca\u00edste."));
            WelvaTecCore.LOG.info("[Cuerpos] inventario vaciado a {} (sus cosas estaban en su cuerpo)", p.getGameProfile().getName());
        });
    }
}
