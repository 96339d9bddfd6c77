/*
 * Keeps the server-side record of placed pieces in the level's saved data, where each piece has an
 * id, owner, type, level, hp and packed block positions. piezas maps id to piece, and indice maps
 * each packed position back to its id. Every mutating method updates both and calls setDirty so
 * the change gets saved. Ids come from the siguiente counter, which cargar moves past the largest
 * loaded id.
 */
package com.welvatec.core.construccion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Registro de piezas: cada pieza es una lista de bloques con dueño, nivel y vida.
 * El índice bloque→pieza permite encontrar la pieza de un bloque.
 */
public final class PiezasData extends SavedData {

    /**
     * Fields are mutable, and writing them directly, outside this class's methods, does not mark
     * the data dirty.
     */
    public static final class Pieza {
        public long id;
        public UUID dueno;
        public int tipo;
        public int nivel;
        public int hp;
        public long[] bloques;   // posiciones empaquetadas
        public long danadoEn;    // momento del último daño
        public long puesta;
    }

    public final Map<Long, Pieza> piezas = new HashMap<>();
    public final Map<Long, Long> indice = new HashMap<>(); // posición -> id pieza
    /**
     * Next id to hand out; it starts at 1, so 0 is never a piece id.
     */
    private long siguiente = 1;

    public static PiezasData de(ServerLevel l) {
        // Builds an empty instance or loads the saved one on first use, then returns the same
        // instance for this level afterwards.
        return l.getDataStorage().computeIfAbsent(new Factory<>(PiezasData::new, PiezasData::cargar, null), "clubzcore_piezas");
    }

    /**
     * Returns null when no piece claims the position.
     */
    public Pieza en(long pos) {
        Long id = indice.get(pos);
        return id == null ? null : piezas.get(id);
    }

    public Pieza nueva(UUID dueno, int tipo, long[] bloques) {
        Pieza p = new Pieza();
        p.id = siguiente++;
        p.dueno = dueno;
        p.tipo = tipo;
        p.nivel = 0;
        // New pieces start at level 0 with VIDA[0] hit points.
        p.hp = Construccion.VIDA[0];
        p.bloques = bloques;
        p.puesta = System.currentTimeMillis();
        piezas.put(p.id, p);
        // put overwrites, so a position already claimed by another piece now points to this one.
        for (long b : bloques) indice.put(b, p.id);
        setDirty();
        return p;
    }

    public void quitar(Pieza p) {
        piezas.remove(p.id);
        // Removes only the index entries that still point to this piece, so a position since
        // claimed by another piece keeps its owner.
        for (long b : p.bloques) if (Long.valueOf(p.id).equals(indice.get(b))) indice.remove(b);
        setDirty();
    }

    /** Quita un bloque individual de la pieza. */
    public void quitarBloque(Pieza p, long pos) {
        // Drops every copy of pos. If pos was not there, nothing changes and nothing is marked
        // dirty.
        long[] n = Arrays.stream(p.bloques).filter(b -> b != pos).toArray();
        if (n.length == p.bloques.length) return;
        p.bloques = n;
        if (Long.valueOf(p.id).equals(indice.get(pos))) indice.remove(pos);
        setDirty();
    }

    /** Agrega un bloque a una pieza existente. */
    public void agregarBloque(Pieza p, long pos) {
        long[] n = Arrays.copyOf(p.bloques, p.bloques.length + 1);
        n[p.bloques.length] = pos;
        p.bloques = n;
        // Overwrites any existing index entry for pos.
        indice.put(pos, p.id);
        setDirty();
    }

    public int cuantas(UUID u) {
        int n = 0;
        for (Pieza p : piezas.values()) if (p.dueno.equals(u)) n++;
        return n;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
        // Saving the counter keeps ids increasing across restarts.
        t.putLong("sig", siguiente);
        ListTag l = new ListTag();
        for (Pieza p : piezas.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", p.id);
            c.putUUID("d", p.dueno);
            c.putInt("t", p.tipo);
            c.putInt("n", p.nivel);
            c.putInt("hp", p.hp);
            c.putLongArray("b", p.bloques);
            c.putLong("dn", p.danadoEn);
            c.putLong("pu", p.puesta);
            l.add(c);
        }
        t.put("piezas", l);
        return t;
    }

    static PiezasData cargar(CompoundTag t, HolderLookup.Provider r) {
        PiezasData d = new PiezasData();
        // getLong gives 0 when the key is missing, so the counter starts at 1 or more.
        d.siguiente = Math.max(1, t.getLong("sig"));
        for (Tag x : t.getList("piezas", 10)) {
            CompoundTag c = (CompoundTag) x;
            Pieza p = new Pieza();
            p.id = c.getLong("id");
            p.dueno = c.getUUID("d");
            p.tipo = c.getInt("t");
            p.nivel = c.getInt("n");
            p.hp = c.getInt("hp");
            p.bloques = c.getLongArray("b");
            p.danadoEn = c.getLong("dn");
            p.puesta = c.getLong("pu");
            d.piezas.put(p.id, p);
            // The index is not saved but rebuilt from the block lists. If two pieces list the same
            // position, the one loaded later wins.
            for (long b : p.bloques) d.indice.put(b, p.id);
            // Keeps the counter above every loaded id.
            d.siguiente = Math.max(d.siguiente, p.id + 1);
        }
        return d;
    }
}
