/*
 * Holds one clan's identity, ranks and known member nicknames, and converts it to and from an NBT
 * compound for saving. The owner is always kept in miembros, while oficiales is a separate set
 * that rank checks consult before plain membership. The English-named getters return the same
 * fields or the result of rangoDe. The member sets are public and mutable, so callers change them
 * directly.
 */
package com.welvatec.core.clanes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Un clan: nombre, tag, color, dueño, oficiales y miembros. */
public class Clan {
    public final UUID id;
    public String nombre, tag;
    public ChatFormatting color = ChatFormatting.GREEN;
    public UUID dueno;
    public final Set<UUID> oficiales = new LinkedHashSet<>();
    public final Set<UUID> miembros = new LinkedHashSet<>(); // incluye al dueño
    public long creado;
    /** Nick conocido de cada miembro por UUID. */
    public final Map<UUID, String> nicks = new HashMap<>();

    public Clan(UUID id, String nombre, String tag, UUID dueno) {
        this.id = id; this.nombre = nombre; this.tag = tag; this.dueno = dueno;
        // The owner joins miembros and the creation time is set in epoch milliseconds; cargar
        // later overwrites both from saved data.
        miembros.add(dueno); creado = System.currentTimeMillis();
    }

    /** Nombre del team del scoreboard del clan. */
    public String equipo() { return "cz_" + tag.toLowerCase(); }

    /** "owner"/"officer"/"member"/"" según el rango de u. */
    public String rangoDe(UUID u) {
        // The order of the checks matters: owner first, then officers, then members. An owner also
        // listed in oficiales reports "owner", and a UUID in no set gives "".
        return u.equals(dueno) ? "owner" : oficiales.contains(u) ? "officer"
                : miembros.contains(u) ? "member" : "";
    }

    /** Rango en castellano. */
    public String rangoTexto(UUID u) {
        // Unlike rangoDe, any UUID that is neither owner nor officer gets "Miembro", even if it is
        // not in the clan.
        return u.equals(dueno) ? "Líder" : oficiales.contains(u) ? "Oficial" : "Miembro";
    }

    /**
     * Only the owner and officers pass; plain members get false.
     */
    public boolean puedeGestionar(UUID u) { return u.equals(dueno) || oficiales.contains(u); }

    public UUID getId() { return id; }

    public String getName() { return nombre; }

    public String getShortName() { return tag; }

    public boolean isPartyTeam() { return true; }

    public Set<UUID> getMembers() { return miembros; }

    public UUID getOwner() { return dueno; }

    public String getRankStr(UUID u) { return rangoDe(u); }

    public String getRankForPlayer(UUID u) { return rangoDe(u); }

    /** Los miembros conectados. */
    public List<ServerPlayer> getOnlineMembers() {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> l = new ArrayList<>();
        // Returns an empty list when no server is running. Offline members are skipped, and the
        // order follows insertion into miembros.
        if (srv != null) for (UUID u : miembros) { ServerPlayer p = srv.getPlayerList().getPlayer(u); if (p != null) l.add(p); }
        return l;
    }

    // --- persistencia ---
    public CompoundTag guardar() {
        // The colour is saved by its formatting name, member and officer UUIDs as int-array tags,
        // and nicknames keyed by the UUID's string form.
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id); t.putString("nombre", nombre); t.putString("tag", tag);
        t.putString("color", color.getName()); t.putUUID("dueno", dueno);
        t.putLong("creado", creado);
        ListTag of = new ListTag(), mi = new ListTag();
        oficiales.forEach(u -> of.add(NbtUtils.createUUID(u)));
        miembros.forEach(u -> mi.add(NbtUtils.createUUID(u)));
        t.put("oficiales", of); t.put("miembros", mi);
        CompoundTag ni = new CompoundTag();
        nicks.forEach((u, n) -> ni.putString(u.toString(), n));
        t.put("nicks", ni);
        return t;
    }

    public static Clan cargar(CompoundTag t) {
        Clan c = new Clan(t.getUUID("id"), t.getString("nombre"), t.getString("tag"), t.getUUID("dueno"));
        // An unknown name, or a formatting code that is not a colour, leaves the default GREEN in
        // place.
        ChatFormatting col = ChatFormatting.getByName(t.getString("color"));
        if (col != null && col.isColor()) c.color = col;
        c.creado = t.getLong("creado");
        c.miembros.clear();
        // Type 11 is the NBT int-array tag that NbtUtils.createUUID writes. If the stored list
        // holds another type, getList returns it empty.
        for (Tag x : t.getList("miembros", 11)) c.miembros.add(NbtUtils.loadUUID(x));
        for (Tag x : t.getList("oficiales", 11)) c.oficiales.add(NbtUtils.loadUUID(x));
        // The owner is added back after the clear, so the owner stays a member even if the saved
        // list lacked them.
        c.miembros.add(c.dueno); // el dueño nunca cae de la lista
        CompoundTag ni = t.getCompound("nicks");
        // Keys that do not parse as a UUID are dropped without notice.
        for (String k : ni.getAllKeys()) try { c.nicks.put(UUID.fromString(k), ni.getString(k)); } catch (Exception e) {}
        return c;
    }
}
