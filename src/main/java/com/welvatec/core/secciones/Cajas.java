/*
 * Runs loot boxes defined in the "cajas" config array, where each box names a key item, a price
 * and weighted prizes. estado builds the view JSON with each prize's percentage and the player's
 * key count. accion buys keys with money, or opens a box: it consumes one key, rolls a prize by
 * weight, gives it, and stores a result with a 34-icon strip in ULTIMA for the next estado. The
 * opening roll and pesoAzar use the same cumulative-weight pick.
 */
package com.welvatec.core.secciones;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Cajas: comprar llave → abrir → premio por peso. La llave entra al inventario como ítem real. */
final class Cajas {
    private Cajas() {}

    /**
     * One shared generator serves both the prize rolls and the decorative strip.
     */
    private static final Random AZAR = new Random();
    private static final Map<UUID, JsonObject> ULTIMA = new HashMap<>(); // última apertura de cada jugador
    /**
     * Counts openings across all players to give each result an increasing id; it lives only in
     * memory and starts at zero when the class loads.
     */
    private static long contador;

    static void recargar() {}

    /**
     * Linear search by id over the current config; it returns null when no box matches.
     */
    private static JsonObject caja(String id) {
        for (JsonElement e : Secciones.cfg("cajas").getAsJsonArray())
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static Item llave(JsonObject c) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(c.get("llave").getAsString()));
    }

    static JsonObject estado(ServerPlayer p) {
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "cajas");
        v.addProperty("titulo", "Cajas");
        JsonArray arr = new JsonArray();
        for (JsonElement e : Secciones.cfg("cajas").getAsJsonArray()) {
            // Works on a deep copy, so adding pct and icono and removing item never alter the
            // loaded config.
            JsonObject c = e.getAsJsonObject().deepCopy();
            int total = 0;
            for (JsonElement pr : c.getAsJsonArray("premios"))
                total += pr.getAsJsonObject().get("peso").getAsInt();
            for (JsonElement pr : c.getAsJsonArray("premios")) {
                JsonObject o = pr.getAsJsonObject();
                // This is a percentage with one decimal: weight 1 of total 3 gives
                // round(333.33)/10 = 33.3. Math.max keeps an all-zero total from dividing by zero.
                o.addProperty("pct", Math.round(o.get("peso").getAsInt() * 1000.0 / Math.max(1, total)) / 10.0);
                var st = Secciones.item(p, o.get("item").getAsString(), 1);
                // A prize that resolves to an empty stack is shown with a paper icon.
                o.addProperty("icono", st.isEmpty() ? "minecraft:paper"
                    : BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                o.addProperty("nbt", Secciones.nbt(p, o.get("item").getAsString()));
                // The raw item string is not sent to the view; only the icon and nbt derived from
                // it are.
                o.remove("item");
            }
            c.addProperty("tengo", contar(p, llave(c)));
            arr.add(c);
        }
        v.add("cajas", arr);
        JsonObject u = ULTIMA.get(p.getUUID());
        // The last opening stays attached until the next one replaces it, so the view shows it
        // again every time it is rebuilt.
        if (u != null) v.add("ultima", u);
        return v;
    }

    private static int contar(ServerPlayer p, Item it) {
        int n = 0;
        // Only the main inventory list is scanned, not armor or offhand slots.
        for (var s : p.getInventory().items) if (s.is(it)) n += s.getCount();
        return n;
    }

    static String accion(ServerPlayer p, String[] partes) {
        // partes[2] is the action, partes[3] the box id and the optional partes[4] the amount;
        // shorter requests are ignored silently. Replies starting with ! are failures.
        if (partes.length < 4) return "";
        JsonObject c = caja(partes[3]);
        if (c == null) return "!Esa caja no existe.";
        Item ll = llave(c);
        if (partes[2].equals("comprar")) {
            // The amount is clamped to 1..16, so 0 buys one and 100 buys sixteen.
            int n = partes.length > 4 ? Math.max(1, Math.min(16, Integer.parseInt(partes[4]))) : 1;
            long precio = c.get("precio").getAsLong();
            if (precio <= 0) return "!Esta llave no se vende: se gana en misiones y premios.";
            // The whole batch is charged before any key is created, so a failed charge gives
            // nothing; price 250 with n 4 takes 1000.
            if (!com.welvatec.core.economia.Economia.get().quitar(p.getUUID(), precio * n)) {
                Secciones.sonido(p, false);
                return "!No te alcanza: " + Secciones.formato(precio * n) + ".";
            }
            var st = new net.minecraft.world.item.ItemStack(ll, n);
            if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false); // si no cabe, cae al suelo
            Secciones.sonido(p, true);
            return "Compraste " + n + " llave" + (n > 1 ? "s" : "") + ".";
        }
        if (partes[2].equals("abrir")) {
            if (contar(p, ll) < 1) { Secciones.sonido(p, false); return "!No tienes la llave de esta caja."; }
            JsonArray premios = c.getAsJsonArray("premios");
            int total = 0;
            for (JsonElement pr : premios) total += pr.getAsJsonObject().get("peso").getAsInt();
            // Cumulative pick: with weights 5, 3, 2 and r = 6, subtracting 5 leaves 1 and
            // subtracting 3 leaves -2, so the second prize wins. The first prize is the fallback
            // if no weight drives r below zero.
            int r = AZAR.nextInt(Math.max(1, total));
            JsonObject gano = premios.get(0).getAsJsonObject();
            for (JsonElement pr : premios) {
                r -= pr.getAsJsonObject().get("peso").getAsInt();
                if (r < 0) { gano = pr.getAsJsonObject(); break; }
            }
            for (var s : p.getInventory().items)
                if (s.is(ll)) { s.shrink(1); break; } // consume una llave
            int min = gano.get("min").getAsInt(), max = gano.get("max").getAsInt();
            // The amount is uniform over min..max inclusive; when max is not above min it is
            // exactly min.
            int n = min + (max > min ? AZAR.nextInt(max - min + 1) : 0);
            Secciones.darItem(p, gano.get("item").getAsString(), n);
            // tira de 34 íconos al azar; el premio real va en la posición 30
            JsonArray tira = new JsonArray();
            for (int i = 0; i < 34; i++) {
                // Filler entries are independent weighted picks, so the strip follows the odds;
                // only slot 30 is the real prize.
                JsonObject x = (i == 30) ? gano : premios.get(pesoAzar(premios, total)).getAsJsonObject();
                var st = Secciones.item(p, x.get("item").getAsString(), 1);
                JsonObject t = new JsonObject();
                t.addProperty("icono", st.isEmpty() ? "minecraft:paper" : BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                t.addProperty("nbt", Secciones.nbt(p, x.get("item").getAsString()));
                // Rare means an integer percent below 5: weight 4 of 100 gives 4 and is rare,
                // while weight 1 of 19 gives 5 and is not.
                t.addProperty("raro", x.get("peso").getAsInt() * 100 / Math.max(1, total) < 5);
                tira.add(t);
            }
            JsonObject u = new JsonObject();
            u.addProperty("id", ++contador);
            u.addProperty("caja", c.get("id").getAsString());
            u.addProperty("nombre", gano.get("nombre").getAsString());
            u.addProperty("n", n);
            u.add("tira", tira);
            ULTIMA.put(p.getUUID(), u);
            com.welvatec.core.WelvaTecCore.LOG.info("[Cajas] {} abrió {} y ganó {}x {}", p.getGameProfile().getName(),
                c.get("id").getAsString(), n, gano.get("item").getAsString());
            if (gano.get("peso").getAsInt() * 100 / Math.max(1, total) < 5)
                Secciones.todos(p, p.getGameProfile().getName() + " sacó " + gano.get("nombre").getAsString()
                    + " de la " + c.get("nombre").getAsString() + ".");
            // Opening returns an empty reply, and the outcome reaches the player through ULTIMA on
            // the next estado.
            return "";
        }
        return "";
    }

    /**
     * Returns a prize index with probability proportional to its weight, falling back to 0 like
     * the opening roll.
     */
    private static int pesoAzar(JsonArray premios, int total) {
        int r = AZAR.nextInt(Math.max(1, total));
        for (int i = 0; i < premios.size(); i++) {
            r -= premios.get(i).getAsJsonObject().get("peso").getAsInt();
            if (r < 0) return i;
        }
        return 0;
    }
}
