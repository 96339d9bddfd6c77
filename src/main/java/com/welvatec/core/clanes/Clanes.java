/*
 * Keeps the world's clans as overworld saved data, stored as an NBT list and rebuilt into a
 * player-to-clan index on load. Every mutation marks the data dirty, mirrors the clan onto a
 * vanilla scoreboard team and rewrites a JSON export, so clan state should change only through
 * these methods. The server reference is captured when the server starts, and the static helpers
 * that touch the scoreboard or player list depend on it. Login and incoming-damage listeners put
 * joining members into their team and cancel damage between clan mates when friendly fire is off.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.Config;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Estado mundial de clanes + sync con teams vanilla. */
public final class Clanes extends SavedData {

    public final Map<UUID, Clan> clanes = new LinkedHashMap<>();
    /**
     * Derived from the clans' member sets and never saved; every mutation updates it alongside the
     * member set so lookups avoid scanning clans. Each player maps to at most one clan.
     */
    private final Map<UUID, UUID> deJugador = new HashMap<>(); // uuid jugador -> uuid clan
    /**
     * New data starts empty from the constructor, and existing data is read through cargar; no
     * data fixer type is given.
     */
    private static final SavedData.Factory<Clanes> FABRICA =
            new SavedData.Factory<>(Clanes::new, Clanes::cargar, null);

    /**
     * Set by alIniciar; until then get() has no server to resolve through.
     */
    private static MinecraftServer server;

    public static Clanes de(MinecraftServer s) {
        // Uses the overworld's data storage under "clubzcore_clanes", so every dimension shares
        // one instance: it is created empty the first time and loaded from disk afterwards.
        return s.overworld().getDataStorage().computeIfAbsent(FABRICA, "clubzcore_clanes");
    }

    public static Clanes get() {
        return de(server);
    }

    /**
     * A missing "clanes" list reads as empty and gives an empty instance; a clan whose id is
     * repeated replaces the earlier one. The index is rebuilt once, after all clans are in.
     */
    private static Clanes cargar(CompoundTag t, HolderLookup.Provider p) {
        Clanes c = new Clanes();
        ListTag l = t.getList("clanes", Tag.TAG_COMPOUND);
        for (int i = 0; i < l.size(); i++) {
            Clan cl = Clan.cargar(l.getCompound(i));
            c.clanes.put(cl.id, cl);
        }
        c.reindexar();
        return c;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        ListTag l = new ListTag();
        // Only the clans are written, in map order; the index is left out because loading rebuilds
        // it.
        clanes.values().forEach(c -> l.add(c.guardar()));
        t.put("clanes", l);
        return t;
    }

    /**
     * If a player is in two clans' member sets, the clan iterated later wins the index entry.
     */
    void reindexar() {
        deJugador.clear();
        for (Clan c : clanes.values()) for (UUID u : c.miembros) {
            deJugador.put(u, c.id);
        }
    }

    // ===== consultas =====

    public Optional<Clan> dePlayer(UUID u) {
        // ofNullable covers an index entry whose clan is no longer in the map.
        UUID id = deJugador.get(u);
        return id == null ? Optional.empty() : Optional.ofNullable(clanes.get(id));
    }

    public Optional<Clan> porTag(String tag) {
        // Case-insensitive and first match in map order; tags are not checked for uniqueness here,
        // so a duplicate resolves to the earliest clan.
        return clanes.values().stream().filter(c -> c.tag.equalsIgnoreCase(tag)).findFirst();
    }

    public Optional<Clan> porNombre(String nombre) {
        return clanes.values().stream().filter(c -> c.nombre.equalsIgnoreCase(nombre)).findFirst();
    }

    // ===== API pública =====

    public static boolean mismoClan(UUID a, UUID b) {
        // False before server start and for the same player, so self-damage never counts as
        // clan-mate damage; a player with no clan gives a null ca and also false.
        if (server == null || a.equals(b)) return false;
        Clanes c = get();
        UUID ca = c.deJugador.get(a);
        return ca != null && ca.equals(c.deJugador.get(b));
    }

    // ===== mutaciones =====

    public Clan crear(String nombre, String tag, ServerPlayer dueno) {
        return crear(nombre, tag, dueno.getUUID());
    }

    public Clan crear(String nombre, String tag, UUID dueno) {
        // The tag is stored uppercase, and the owner is indexed here just as unir indexes members.
        Clan c = new Clan(UUID.randomUUID(), nombre, tag.toUpperCase(), dueno);
        clanes.put(c.id, c);
        deJugador.put(dueno, c.id);
        cambiado(c);
        return c;
    }

    public void unir(Clan c, UUID u) {
        // cambiado then resyncs the team, which places the player in it if they are online.
        c.miembros.add(u);
        deJugador.put(u, c.id);
        cambiado(c);
    }

    public void sacar(Clan c, UUID u) {
        // Officer status goes too, and the player is moved off the clan team when their name can
        // be resolved.
        c.miembros.remove(u);
        c.oficiales.remove(u);
        deJugador.remove(u);
        quitarDeEquipo(u, c);
        cambiado(c);
    }

    public void disolver(Clan c) {
        // Each member leaves the index and the team first. cambiado is not called afterwards
        // because sincronizarEquipo would recreate the team that is removed below.
        for (UUID u : new ArrayList<>(c.miembros)) {
            deJugador.remove(u);
            quitarDeEquipo(u, c);
        }
        clanes.remove(c.id);
        Scoreboard sb = server.getScoreboard();
        PlayerTeam t = sb.getPlayerTeam(c.equipo());
        if (t != null) sb.removePlayerTeam(t);
        setDirty();
        exportar();
    }

    /**
     * Shared tail of every mutation: mark for saving, rebuild the team, rewrite the export. Code
     * that edits Clan fields directly calls this afterwards.
     */
    public void cambiado(Clan c) {
        setDirty();
        sincronizarEquipo(c);
        exportar();
    }

    // ===== sync con teams vanilla =====

    private static String nombreDe(UUID u, Clan c) {
        // Falls back to the nick stored in the clan when neither the player list nor the profile
        // cache knows the uuid.
        String n = nombreDe(u);
        return n != null ? n : c.nicks.get(u);
    }

    private static String nombreDe(UUID u) {
        // Online player first, then the profile cache; null when neither resolves the uuid.
        ServerPlayer p = server.getPlayerList().getPlayer(u);
        if (p != null) return p.getGameProfile().getName();
        return server.getProfileCache() == null ? null
                : server.getProfileCache().get(u).map(g -> g.getName()).orElse(null);
    }

    /** Crea o actualiza el PlayerTeam vanilla a partir del clan y mete a los miembros online. */
    public void sincronizarEquipo(Clan c) {
        if (server == null) return;
        Scoreboard sb = server.getScoreboard();
        PlayerTeam t = sb.getPlayerTeam(c.equipo());
        // The team is created on the first sync, so later calls only update its properties.
        if (t == null) t = sb.addPlayerTeam(c.equipo());
        t.setDisplayName(Component.literal(c.nombre));
        t.setColor(c.color);
        t.setPlayerPrefix(Component.literal("[" + c.tag + "] ").withStyle(c.color));
        // Config values are read on each sync, so a config change applies the next time that clan
        // is synced.
        t.setAllowFriendlyFire(Config.CLAN_FUEGO_AMIGO.get());
        t.setSeeFriendlyInvisibles(true);
        t.setNameTagVisibility(Config.CLAN_NOMBRES_OCULTOS.get()
                ? Team.Visibility.NEVER : Team.Visibility.ALWAYS);
        t.setDeathMessageVisibility(Team.Visibility.ALWAYS);
        // Offline members are skipped here; alEntrar places them when they log in.
        for (UUID u : c.miembros) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) ponerEnEquipo(p, c);
        }
    }

    public static void ponerEnEquipo(ServerPlayer p, Clan c) {
        Scoreboard sb = server.getScoreboard();
        // no pisar equipos ajenos: solo se mueve desde equipos cz_ o el de sin nombre
        PlayerTeam actual = sb.getPlayersTeam(p.getScoreboardName());
        // A player in a team named "staff" stays there; a player in "cz_x", in the unnamed team or
        // in no team is moved.
        if (actual != null && !actual.getName().startsWith("cz_")
                && !actual.getName().equals(EQUIPO_SIN_NOMBRE)) return;
        PlayerTeam t = sb.getPlayerTeam(c.equipo());
        // Does nothing if the clan team has not been created yet or the player is already in it.
        if (t != null && actual != t) sb.addPlayerToTeam(p.getScoreboardName(), t);
        // Refreshes the tab list name so it shows the team prefix.
        p.refreshTabListName();
    }

    /** Equipo al que pasan los jugadores que salen de un clan. */
    private static final String EQUIPO_SIN_NOMBRE = "welvatec_sin_nombre";

    private static void quitarDeEquipo(UUID u, Clan c) {
        String n = nombreDe(u);
        // Without a name the scoreboard entry can't be addressed, so nothing changes.
        if (n == null) return;
        Scoreboard sb = server.getScoreboard();
        PlayerTeam t = sb.getPlayerTeam(c.equipo());
        if (t != null && t.getPlayers().contains(n)) sb.removePlayerFromTeam(n, t);
        // The player goes to the unnamed team only if it already exists; otherwise they are left
        // with no team.
        PlayerTeam sn = sb.getPlayerTeam(EQUIPO_SIN_NOMBRE);
        PlayerTeam actual = sb.getPlayersTeam(n);
        if (sn != null && (actual == null || actual.getName().startsWith("cz_"))) sb.addPlayerToTeam(n, sn);
    }

    public static void avisar(Clan c, Component m) {
        for (UUID u : c.miembros) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) p.sendSystemMessage(m);
        }
    }

    // ===== export =====

    /** Espejo JSON de todos los clanes y sus miembros, online u offline. */
    public void exportar() {
        // Any failure, whether building the JSON or writing it, is logged and swallowed, so a
        // mutation never fails because of the export.
        try {
            JsonArray arr = new JsonArray();
            for (Clan c : clanes.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id.toString());
                o.addProperty("tag", c.tag);
                o.addProperty("nombre", c.nombre);
                o.addProperty("color", c.color.getName());
                o.addProperty("dueno", nombreDe(c.dueno, c));
                JsonArray m = new JsonArray();
                for (UUID u : c.miembros) {
                    JsonObject j = new JsonObject();
                    j.addProperty("uuid", u.toString());
                    j.addProperty("nick", nombreDe(u, c));
                    j.addProperty("rango", c.rangoDe(u));
                    m.add(j);
                }
                o.add("miembros", m);
                arr.add(o);
            }
            // Writing to a temp file and then moving it atomically means readers of
            // clanes_export.json never see a half-written file.
            Path tmp = Rangos.carpeta().resolve("clanes_export.json.tmp");
            java.nio.file.Files.createDirectories(Rangos.carpeta());
            java.nio.file.Files.writeString(tmp,
                    new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(arr),
                    StandardCharsets.UTF_8);
            Files.move(tmp, Rangos.carpeta().resolve("clanes_export.json"),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            WelvaTecCore.LOG.warn("[Club Z Core] no se pudo exportar clanes: {}", e.toString());
        }
    }

    // ===== eventos =====

    @SubscribeEvent
    public static void alIniciar(ServerStartedEvent e) {
        // Must run before get(), which resolves through the stored server.
        server = e.getServer();
        Clanes c = get();
        // Creates or updates every clan's team at startup and writes a fresh export.
        c.clanes.values().forEach(c::sincronizarEquipo);
        c.exportar();
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || server == null) return;
        get().dePlayer(p.getUUID()).ifPresent(c -> {
            ponerEnEquipo(p, c);
            // nick pendiente: lo sumaron al clan desde Discord
            if (c.nicks.remove(p.getUUID()) != null) {
                p.sendSystemMessage(Msg.ok("Te sumaron al clan [" + c.tag + "] " + c.nombre + " desde Discord. ")
                        .append(Msg.gris("Si no fuiste tú: /clan salir. Para confirmar tu Discord: /vincular")));
                get().cambiado(c); // export: el jugador está online ahora
            }
        });
    }

    /**
     * HIGH priority so the damage is cancelled before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void sinFuegoAmigo(LivingIncomingDamageEvent e) {
        if (Config.CLAN_FUEGO_AMIGO.get()) return;
        if (!(e.getEntity() instanceof ServerPlayer victima)) return;
        DamageSource s = e.getSource();
        // getEntity is the responsible entity, so damage from an arrow shot by a clan mate is also
        // cancelled.
        if (s.getEntity() instanceof ServerPlayer atacante
                && mismoClan(victima.getUUID(), atacante.getUUID())) {
            e.setCanceled(true);
        }
    }

    /** Copia de la lista de clanes. */
    public static List<Clan> todos() {
        // A fresh list, so callers can iterate while clans are added or removed.
        return new ArrayList<>(get().clanes.values());
    }
}
