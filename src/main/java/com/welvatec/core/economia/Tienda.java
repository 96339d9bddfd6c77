/*
 * Keeps an in-memory shop catalogue loaded from tienda.json in the Rangos folder, and builds that
 * file once from config/economycraft/prices.json when it is missing. recargar fills the static
 * PRODUCTOS, CATEGORIAS and limiteVenta that estado, comprar and vender all read, so it must run
 * before they give useful results. Buying charges the bank through Economia before items are
 * handed out; selling is capped by a per-player daily total that Economia also keeps. Public
 * methods return null on success or a message for the player.
 */
package com.welvatec.core.economia;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.rangos.Rangos;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Tienda del servidor. Catálogo en tienda.json, importado de config/economycraft/prices.json
 * la primera vez. Comprar = el dinero se descuenta del banco si alcanza. Vender = con tope DIARIO.
 */
public final class Tienda {
    /**
     * compra and venta are per-unit prices where zero or less closes that direction; paquete is
     * always at least 1 once loaded.
     */
    public record Producto(String item, String categoria, long compra, long venta, int paquete) {}
    public record Categoria(String id, String nombre, String color, String icono) {}

    /**
     * Keyed by item id; LinkedHashMap keeps file order so estado lists products as written, and a
     * repeated id keeps the later entry.
     */
    private static final Map<String, Producto> PRODUCTOS = new LinkedHashMap<>();
    private static final List<Categoria> CATEGORIAS = new ArrayList<>();
    /**
     * Per-player cap on money earned from selling in one day; 1500 unless the file sets
     * limiteVentaDiaria.
     */
    private static long limiteVenta = 1500;

    private Tienda() {}

    private static Path archivo() { return Rangos.carpeta().resolve("tienda.json"); }

    /** null = ok. Lee tienda.json; si no existe la trae de EconomyCraft. */
    public static String recargar() {
        try {
            Path p = archivo();
            // The import writes tienda.json, so the read below finds it even on first start.
            if (!Files.exists(p)) importarEconomyCraft();
            JsonObject o = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            limiteVenta = o.has("limiteVentaDiaria") ? o.get("limiteVentaDiaria").getAsLong() : 1500;
            CATEGORIAS.clear();
            PRODUCTOS.clear();
            for (JsonElement e : o.getAsJsonArray("categorias")) {
                JsonObject c = e.getAsJsonObject();
                CATEGORIAS.add(new Categoria(c.get("id").getAsString(), c.get("nombre").getAsString(),
                        c.has("color") ? c.get("color").getAsString() : "green",
                        c.has("icono") ? c.get("icono").getAsString() : "minecraft:chest"));
            }
            int omitidos = 0;
            for (JsonElement e : o.getAsJsonArray("productos")) {
                JsonObject x = e.getAsJsonObject();
                String item = x.get("item").getAsString();
                // Ids not in the item registry are skipped and counted; a malformed id makes
                // ResourceLocation.parse throw, which ends the reload through the catch.
                if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(item))) { omitidos++; continue; }
                PRODUCTOS.put(item, new Producto(item, x.get("categoria").getAsString(),
                        x.get("compra").getAsLong(), x.get("venta").getAsLong(),
                        Math.max(1, x.has("paquete") ? x.get("paquete").getAsInt() : 1)));
            }
            WelvaTecCore.LOG.info("[Club Z Core] tienda: {} productos en {} categorías ({} de mods que ya no están)",
                    PRODUCTOS.size(), CATEGORIAS.size(), omitidos);
            return null;
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] error en tienda.json", ex);
            return ex.getMessage();
        }
    }

    /** Convierte prices.json (EconomyCraft) -> tienda.json. Omite lo quitado y lo que no tiene precio. */
    private static void importarEconomyCraft() throws Exception {
        // If this file is absent, an empty catalogue with the default limit is still written.
        Path ec = FMLPaths.GAMEDIR.get().resolve("config/economycraft/prices.json");
        JsonObject salida = new JsonObject();
        salida.addProperty("limiteVentaDiaria", 1500);
        JsonArray cats = new JsonArray();
        JsonArray prods = new JsonArray();
        if (Files.exists(ec)) {
            JsonObject d = JsonParser.parseString(Files.readString(ec, StandardCharsets.UTF_8)).getAsJsonObject();
            if (d.has("_categories")) {
                for (var e : d.getAsJsonObject("_categories").entrySet()) {
                    JsonObject c = e.getValue().getAsJsonObject();
                    JsonObject n = new JsonObject();
                    n.addProperty("id", e.getKey());
                    n.addProperty("nombre", c.get("name").getAsString());
                    n.addProperty("color", c.has("color") ? c.get("color").getAsString() : "green");
                    n.addProperty("icono", c.has("icon") ? c.get("icon").getAsString() : "minecraft:chest");
                    cats.add(n);
                }
            }
            for (var e : d.entrySet()) {
                // Underscore keys such as _categories hold metadata, and non-object values are not
                // products.
                if (e.getKey().startsWith("_") || !e.getValue().isJsonObject()) continue;
                JsonObject v = e.getValue().getAsJsonObject();
                if (v.has("removed") && v.get("removed").getAsBoolean()) continue;
                long compra = v.has("unit_buy") ? v.get("unit_buy").getAsLong() : 0;
                long venta = v.has("unit_sell") ? v.get("unit_sell").getAsLong() : 0;
                // Kept if either price is positive, e.g. unit_buy 0 with unit_sell 5 becomes a
                // sell-only product.
                if (compra <= 0 && venta <= 0) continue;
                JsonObject n = new JsonObject();
                n.addProperty("item", e.getKey());
                n.addProperty("categoria", v.has("category") ? v.get("category").getAsString() : "recursos");
                n.addProperty("compra", compra);
                n.addProperty("venta", venta);
                n.addProperty("paquete", v.has("stack") ? v.get("stack").getAsInt() : 1);
                prods.add(n);
            }
            WelvaTecCore.LOG.info("[Club Z Core] tienda importada de EconomyCraft: {} productos", prods.size());
        }
        salida.add("categorias", cats);
        salida.add("productos", prods);
        Files.createDirectories(archivo().getParent());
        // HTML escaping is disabled so characters like <, >, &, = and ' stay literal in the
        // written file.
        Files.writeString(archivo(), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(salida),
                StandardCharsets.UTF_8);
    }

    /** Catálogo + estado del jugador. */
    public static JsonObject estado(ServerPlayer p) {
        JsonObject o = new JsonObject();
        JsonArray cats = new JsonArray();
        JsonArray prods = new JsonArray();
        for (Categoria c : CATEGORIAS) {
            // Categories with no loaded product are dropped, so a category whose items were all
            // skipped never shows empty.
            if (PRODUCTOS.values().stream().noneMatch(x -> x.categoria().equals(c.id()))) continue;
            JsonObject j = new JsonObject();
            j.addProperty("id", c.id());
            j.addProperty("nombre", c.nombre());
            j.addProperty("icono", c.icono());
            cats.add(j);
        }
        for (Producto x : PRODUCTOS.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("item", x.item());
            j.addProperty("cat", x.categoria());
            // Short keys c, v and p carry buy price, sell price and pack size to the receiver.
            j.addProperty("c", x.compra());
            j.addProperty("v", x.venta());
            j.addProperty("p", x.paquete());
            j.addProperty("tengo", contar(p, x.item()));
            prods.add(j);
        }
        o.add("categorias", cats);
        o.add("productos", prods);
        o.addProperty("vendidoHoy", Economia.get().vendidoHoy(p.getUUID()));
        o.addProperty("limiteVenta", limiteVenta);
        return o;
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Counts only the inventory's items list, so armour and offhand slots are not included.
     */
    private static int contar(ServerPlayer p, String id) {
        var inv = p.getInventory();
        Item it = item(id);
        int n = 0;
        for (ItemStack s : inv.items) if (s.is(it)) n += s.getCount();
        return n;
    }

    /** null = ok. Cobra al comprar. */
    public static String comprar(ServerPlayer p, String id, int cantidad) {
        Producto x = PRODUCTOS.get(id);
        if (x == null || x.compra() <= 0) return "Ese producto no se vende.";
        // Clamps the request to 1..576 (nine stacks of 64): 1000 becomes 576, 0 or negative
        // becomes 1.
        cantidad = Math.max(1, Math.min(cantidad, 64 * 9));
        long total = x.compra() * cantidad;
        Economia e = Economia.get();
        // Money is taken first; when quitar reports failure nothing is handed out.
        if (!e.quitar(p.getUUID(), total))
            return "No te alcanza: cuesta " + Economia.formato(total) + " y en el banco tienes "
                    + Economia.formato(e.saldo(p.getUUID())) + ".";
        // Entregar en stacks del tamaño normal del ítem.
        Item it = item(id);
        int falta = cantidad;
        while (falta > 0) {
            // Splits into stacks of the item's normal maximum, e.g. 100 of an item stacking to 16
            // gives six stacks of 16 and one of 4.
            int k = Math.min(falta, it.getDefaultMaxStackSize());
            ItemStack s = new ItemStack(it, k);
            // Whatever add could not place stays in s and is dropped at the player's feet.
            if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false); // si no cabe, al suelo
            falta -= k;
        }
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.4f);
        return null;
    }

    /** null = ok. cantidad 0 o menos = vender todo. */
    public static String vender(ServerPlayer p, String id, int cantidad) {
        Producto x = PRODUCTOS.get(id);
        if (x == null || x.venta() <= 0) return "La tienda no compra ese producto.";
        int tengo = contar(p, id);
        if (tengo <= 0) return "No tienes ese producto.";
        // Zero or less means sell everything the player holds; otherwise never more than held.
        int quitar = cantidad <= 0 ? tengo : Math.min(cantidad, tengo);

        Economia e = Economia.get();
        // Remaining allowance for today; e.g. limit 1500 with 1200 already sold leaves 300.
        long libre = limiteVenta - e.vendidoHoy(p.getUUID());
        if (libre <= 0) return "Ya vendiste " + Economia.formato(limiteVenta) + " hoy (el máximo). Vuelve mañana.";
        // Limits units to what the allowance can pay for: 300 left at 40 each allows 7 units,
        // paying 280.
        quitar = (int) Math.min(quitar, libre / x.venta());
        if (quitar <= 0) return "Te queda " + Economia.formato(libre) + " de venta hoy: no alcanza para una unidad.";

        // Sacar del inventario ahora que sabemos cuánto se vende de verdad.
        Item it = item(id);
        int falta = quitar;
        // Removes from stacks in inventory order until the settled quantity is gone.
        for (ItemStack s : p.getInventory().items) {
            if (falta <= 0) break;
            if (s.is(it)) {
                int k = Math.min(falta, s.getCount());
                s.shrink(k);
                falta -= k;
            }
        }
        long total = x.venta() * quitar;
        e.sumar(p.getUUID(), total);
        // Adds the earnings to today's sold total so the next sale sees a smaller allowance.
        e.registrarVenta(p.getUUID(), total);
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.0f);
        return null;
    }
}
