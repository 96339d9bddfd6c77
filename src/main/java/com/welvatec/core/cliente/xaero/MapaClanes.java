/*
 * Provides a chunk highlighter for clan territory on the overworld map. actualizar parses a JSON
 * array of claims into a chunk table and a region-hash table. The overridden callbacks read those
 * tables to color chunks, report region changes and build tooltips. The tables are built in local
 * maps and then assigned to volatile fields, so readers never see a half-filled map.
 */
package com.welvatec.core.cliente.xaero;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.highlight.ChunkHighlighter;

public class MapaClanes extends ChunkHighlighter {

    /**
     * All chunks of one claim share a single Zona; getColors compares neighbours with ==, so two
     * separate claims of the same clan still draw a border between them.
     */
    record Zona(String clan, int rgb, int impuesto, int cx, int cz) {}

    private static volatile Map<Long, Zona> CHUNKS = Map.of();
    private static volatile Map<Long, Integer> REGIONES = Map.of();

    public MapaClanes() {
        super(false); 
    }

    /**
     * Puts x in the high 32 bits and z as unsigned in the low 32, so negative z does not spill
     * into x; e.g. (1,-1) gives 0x00000001FFFFFFFF.
     */
    private static long clave(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public static void actualizar(String json) {
        Map<Long, Zona> ch = new HashMap<>();
        Map<Long, Integer> reg = new HashMap<>();
        try {
            // Any malformed entry or missing x, z, r, c or col field throws and aborts the whole
            // update, keeping the previous tables; imp is optional and defaults to 0.
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                int cx = o.get("x").getAsInt(), cz = o.get("z").getAsInt();
                int r = o.get("r").getAsInt();
                Zona z = new Zona(o.get("c").getAsString(), o.get("col").getAsInt(),
                        o.has("imp") ? o.get("imp").getAsInt() : 0, cx, cz);
                // A claim covers (2r+1)×(2r+1) chunks around its centre: r = 0 is one chunk, r = 1
                // a 3×3 block. Where claims overlap, the later entry takes the chunk.
                for (int x = cx - r; x <= cx + r; x++) {
                    for (int y = cz - r; y <= cz + r; y++) {
                        // Regions are 32×32 chunks, and >> 5 floors, so chunk -1 lies in region -1
                        // and chunk 31 in region 0.
                        ch.put(clave(x, y), z);
                        // Per-region hash so the map redraws regions whose claims changed
                        reg.merge(clave(x >> 5, y >> 5),
                                (z.clan().hashCode() * 31 + x) * 31 + y + z.rgb() + z.impuesto(),
                                (a, b) -> a * 17 + b);
                    }
                }
            }
        } catch (Exception ignored) {
            return;
        }
        CHUNKS = ch;
        REGIONES = reg;
    }

    private static Zona en(ResourceKey<Level> dim, int cx, int cz) {
        return dim == Level.OVERWORLD ? CHUNKS.get(clave(cx, cz)) : null;
    }

    @Override
    public int calculateRegionHash(ResourceKey<Level> dim, int rx, int rz) {
        // Regions with no claimed chunk hash to 0.
        return dim == Level.OVERWORLD ? REGIONES.getOrDefault(clave(rx, rz), 0) : 0;
    }

    @Override
    public boolean regionHasHighlights(ResourceKey<Level> dim, int rx, int rz) {
        return dim == Level.OVERWORLD && REGIONES.containsKey(clave(rx, rz));
    }

    @Override
    public boolean chunkIsHighlit(ResourceKey<Level> dim, int cx, int cz) {
        return en(dim, cx, cz) != null;
    }

    @Override
    protected int[] getColors(ResourceKey<Level> dim, int cx, int cz) {
        Zona z = en(dim, cx, cz);
        if (z == null) {
            return null;
        }
        // RGBA: faint fill, stronger edge where the neighbouring chunk belongs to another zone
        int centro = (z.rgb() << 8) | 0x40;
        // The 24-bit color moves into the top bytes with alpha in the low byte: col 0xFF0000 gives
        // fill 0xFF000040 and edge 0xFF0000D0.
        int borde = (z.rgb() << 8) | 0xD0;
        // Slot 0 is the fill, and slots 1 to 4 are the sides toward cz-1, cx+1, cz+1 and cx-1.
        resultStore[0] = centro;
        resultStore[1] = en(dim, cx, cz - 1) == z ? centro : borde;
        resultStore[2] = en(dim, cx + 1, cz) == z ? centro : borde;
        resultStore[3] = en(dim, cx, cz + 1) == z ? centro : borde;
        resultStore[4] = en(dim, cx - 1, cz) == z ? centro : borde;
        // The same inherited array is returned each time, so each call overwrites the previous
        // result.
        return resultStore;
    }

    private static Component texto(Zona z) {
        return Component.literal("⚑ Territorio de " + z.clan()
                + (z.impuesto() > 0 ? " · $" + z.impuesto() + "/min" : ""));
    }

    @Override
    public Component getChunkHighlightSubtleTooltip(ResourceKey<Level> dim, int cx, int cz) {
        Zona z = en(dim, cx, cz);
        return z == null ? null : texto(z);
    }

    @Override
    public Component getChunkHighlightBluntTooltip(ResourceKey<Level> dim, int cx, int cz) {
        Zona z = en(dim, cx, cz);
        return z == null ? null : Component.literal("⚑ " + z.clan());
    }

    @Override
    public void addMinimapBlockHighlightTooltips(List<Component> lista, ResourceKey<Level> dim, int x, int z, int ancho) {
        // Converts block coordinates to chunk coordinates with >> 4, which floors negatives (block
        // -1 is chunk -1).
        Zona zn = en(dim, x >> 4, z >> 4);
        if (zn != null) {
            lista.add(texto(zn));
        }
    }
}
