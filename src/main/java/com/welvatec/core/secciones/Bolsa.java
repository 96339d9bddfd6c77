/*
 * Runs a simulated stock market stored as world saved data. The tick handler calls mover at most
 * once per configured interval. mover moves each configured company's price by a clamped step made
 * of noise, a pull toward its base price and trade pressure. It appends the price to a bounded
 * history and sometimes applies a random news jump. accion changes player holdings, cost totals
 * and pressure, and estado reads them; both first call asegurar so every configured company has a
 * price and history. Each change calls setDirty so the world save writes it through save.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Bolsa Z: precios que se mueven por deriva+ruido+noticias+flujo de compras. */
public final class Bolsa extends SavedData {

    /**
     * Current price per company id; the iteration order is the order prices were loaded or first
     * added by asegurar.
     */
    final Map<String, Double> precio = new LinkedHashMap<>();
    /**
     * Pressure added to each company's next price step, kept within ±0.03 by trades and halved
     * after every step; it is neither saved nor loaded, so it starts at zero after a reload.
     */
    final Map<String, Double> presion = new HashMap<>();
    /**
     * Recent prices per company, oldest first, trimmed in mover to the configured history length.
     */
    final Map<String, LinkedList<Double>> hist = new HashMap<>();
    /**
     * Shares held per player and company; an entry stays at zero after a full sale.
     */
    final Map<UUID, Map<String, Integer>> cartera = new HashMap<>();
    /**
     * Total paid, commission included, for the shares still held; sales lower it by the average
     * cost per share.
     */
    final Map<UUID, Map<String, Long>> costo = new HashMap<>();
    /**
     * Latest headlines, newest first, at most five.
     */
    final LinkedList<String> noticias = new LinkedList<>();
    private static final Random AZAR = new Random();

    private static final Factory<Bolsa> FABRICA = new Factory<>(Bolsa::new, Bolsa::cargar, null);

    /**
     * Returns the stored instance under one overworld data key, or a new empty one when nothing is
     * stored; alTick checks for a null server before reaching this.
     */
    static Bolsa get() {
        return Economia.servidor().overworld().getDataStorage().computeIfAbsent(FABRICA, "clubzcore_bolsa");
    }

    static JsonObject cfg() {
        return Secciones.cfg("bolsa").getAsJsonObject();
    }

    /**
     * Rebuilds state from the tag written by save; missing sections read as empty compounds, and
     * cost entries are read only for players listed under cartera.
     */
    private static Bolsa cargar(CompoundTag t, HolderLookup.Provider pr) {
        Bolsa b = new Bolsa();
        CompoundTag p = t.getCompound("precio");
        for (String k : p.getAllKeys()) b.precio.put(k, p.getDouble(k));
        CompoundTag h = t.getCompound("hist");
        for (String k : h.getAllKeys()) {
            LinkedList<Double> l = new LinkedList<>();
            for (Tag x : h.getList(k, Tag.TAG_DOUBLE)) l.add(((DoubleTag) x).getAsDouble());
            b.hist.put(k, l);
        }
        CompoundTag c = t.getCompound("cartera"), co = t.getCompound("costo");
        for (String u : c.getAllKeys()) {
            Map<String, Integer> m = new HashMap<>();
            Map<String, Long> mc = new HashMap<>();
            for (String k : c.getCompound(u).getAllKeys()) m.put(k, c.getCompound(u).getInt(k));
            for (String k : co.getCompound(u).getAllKeys()) mc.put(k, co.getCompound(u).getLong(k));
            b.cartera.put(UUID.fromString(u), m);
            b.costo.put(UUID.fromString(u), mc);
        }
        for (Tag x : t.getList("noticias", Tag.TAG_STRING)) b.noticias.add(x.getAsString());
        return b;
    }

    /**
     * Writes prices, histories, holdings, costs and news as compounds keyed by company id and
     * player UUID string, mirroring what cargar reads.
     */
    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider pr) {
        CompoundTag p = new CompoundTag(), h = new CompoundTag(), c = new CompoundTag(), co = new CompoundTag();
        precio.forEach(p::putDouble);
        hist.forEach((k, l) -> {
            ListTag lt = new ListTag();
            l.forEach(d -> lt.add(DoubleTag.valueOf(d)));
            h.put(k, lt);
        });
        cartera.forEach((u, m) -> {
            CompoundTag x = new CompoundTag();
            m.forEach(x::putInt);
            c.put(u.toString(), x);
        });
        costo.forEach((u, m) -> {
            CompoundTag x = new CompoundTag();
            m.forEach(x::putLong);
            co.put(u.toString(), x);
        });
        ListTag nt = new ListTag();
        noticias.forEach(n -> nt.add(StringTag.valueOf(n)));
        t.put("precio", p);
        t.put("hist", h);
        t.put("cartera", c);
        t.put("costo", co);
        t.put("noticias", nt);
        return t;
    }

    /**
     * Gives every configured company without a price its base price and a one-point history;
     * existing prices are kept and companies dropped from the config are never removed. Later code
     * reads precio and hist by id without null checks, so this must run first.
     */
    void asegurar() {
        for (JsonElement e : cfg().getAsJsonArray("empresas")) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            precio.putIfAbsent(id, o.get("base").getAsDouble());
            hist.computeIfAbsent(id, k -> new LinkedList<>(List.of(precio.get(id))));
        }
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Checks only every 200 server ticks, then needs the configured minutes (default 5) of
        // wall-clock time since the last move; ultimoTick starts at zero, so the first check after
        // startup moves prices.
        if (Economia.servidor() == null || e.getServer().getTickCount() % 200 != 0) return;
        int min = cfg().has("minutos") ? cfg().get("minutos").getAsInt() : 5;
        long ahora = System.currentTimeMillis();
        if (ahora - ultimoTick < min * 60000L) return;
        ultimoTick = ahora;
        get().mover();
    }

    private static long ultimoTick = 0L;

    private void mover() {
        asegurar();
        JsonObject c = cfg();
        double pasoMax = c.has("pasoMax") ? c.get("pasoMax").getAsDouble() : 0.05;
        int maxHist = c.has("historial") ? c.get("historial").getAsInt() : 96;
        StringBuilder log = new StringBuilder();
        for (JsonElement e : c.getAsJsonArray("empresas")) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            double base = o.get("base").getAsDouble(), vol = o.get("vol").getAsDouble();
            double p = precio.get(id);
            // Example with base 100, price 90, vol 0.01, a Gaussian draw of 0.5 and pressure
            // 0.002: 0.01 + 0.002 + 0.002 = 0.014, so the price becomes 91.26. The middle term
            // pulls toward base by 2% of the relative gap.
            double paso = AZAR.nextGaussian() * vol * 2.0
                    + (base - p) / base * 0.02
                    + presion.getOrDefault(id, 0.0);
            // Caps one step at ±pasoMax (default 5%), then keeps the price between 20% and 500% of
            // base.
            paso = Math.max(-pasoMax, Math.min(pasoMax, paso));
            p = Math.max(base * 0.2, Math.min(base * 5.0, p * (1.0 + paso)));
            precio.put(id, p);
            // Pressure is halved after each use, so +0.01 from a 50-share buy adds 0.01, then
            // 0.005, and so on.
            presion.put(id, presion.getOrDefault(id, 0.0) * 0.5);
            LinkedList<Double> h = hist.get(id);
            h.add(p);
            while (h.size() > maxHist) h.removeFirst();
            if (!log.isEmpty()) log.append(',');
            log.append(id).append('=').append(Math.round(p));
        }
        // noticia ocasional
        double prob = c.has("probNoticia") ? c.get("probNoticia").getAsDouble() : 0.10;
        // One headline is drawn with probability probNoticia (default 10%) when the news list is
        // non-empty; an item for an unpriced company is dropped without effect.
        if (AZAR.nextDouble() < prob && c.has("noticias") && !c.getAsJsonArray("noticias").isEmpty()) {
            JsonArray ns = c.getAsJsonArray("noticias");
            JsonObject n = ns.get(AZAR.nextInt(ns.size())).getAsJsonObject();
            String id = n.get("empresa").getAsString();
            int pct = n.get("pct").getAsInt();
            if (precio.containsKey(id)) {
                // The jump comes after the clamp, so +10% takes 91.26 to about 100.39 and can
                // leave the base range until the next step clamps again.
                precio.put(id, precio.get(id) * (1.0 + pct / 100.0));
                // refleja el salto en el último punto del historial
                hist.get(id).set(hist.get(id).size() - 1, precio.get(id));
                String txt = (pct > 0 ? "+" : "") + pct + "% " + id + ": " + n.get("texto").getAsString();
                noticias.addFirst(txt);
                while (noticias.size() > 5) noticias.removeLast();
                WelvaTecCore.LOG.info("[BOLSA-NOTICIA] {}|{}{}|{}", id, pct > 0 ? "+" : "", pct, n.get("texto").getAsString());
                MutableComponent msg = Msg.gris("Bolsa Z · " + txt);
                // Sends the headline to every online player.
                Economia.servidor().getPlayerList().getPlayers().forEach(pl -> pl.sendSystemMessage(msg));
            }
        }
        WelvaTecCore.LOG.info("[BOLSA] {}", log);
        setDirty();
    }

    /**
     * Builds one player's menu view: each configured company with whole-number price, history
     * rounded to one decimal, shares held and total cost; a player with no holdings gets zeros.
     */
    static JsonObject estado(ServerPlayer pl) {
        Bolsa b = get();
        b.asegurar();
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "bolsa");
        v.addProperty("titulo", "Bolsa Z");
        v.addProperty("comision", cfg().get("comision").getAsDouble());
        v.addProperty("minutos", cfg().get("minutos").getAsInt());
        Map<String, Integer> mia = b.cartera.getOrDefault(pl.getUUID(), Map.of());
        Map<String, Long> mc = b.costo.getOrDefault(pl.getUUID(), Map.of());
        JsonArray arr = new JsonArray();
        for (JsonElement e : cfg().getAsJsonArray("empresas")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            JsonObject r = new JsonObject();
            String id = o.get("id").getAsString();
            r.addProperty("id", id);
            r.addProperty("nombre", o.get("nombre").getAsString());
            r.addProperty("rubro", o.get("rubro").getAsString());
            r.addProperty("precio", Math.round(b.precio.get(id)));
            JsonArray h = new JsonArray();
            b.hist.get(id).forEach(d -> h.add(Math.round(d * 10.0) / 10.0));
            r.add("hist", h);
            r.addProperty("tengo", mia.getOrDefault(id, 0));
            r.addProperty("costo", mc.getOrDefault(id, 0L));
            arr.add(r);
        }
        v.add("empresas", arr);
        JsonArray ns = new JsonArray();
        b.noticias.forEach(ns::add);
        v.add("noticias", ns);
        return v;
    }

    /**
     * Handles a menu trade and returns the message to show; failure messages start with '!' and an
     * empty string means nothing to report.
     */
    static String accion(ServerPlayer pl, String[] args) {
        // args[2]: comprar|vender, args[3]: ID de empresa, args[4]: cantidad
        if (args.length < 5) return "";
        Bolsa b = get();
        b.asegurar();
        String id = args[3];
        if (!b.precio.containsKey(id)) return "!Esa empresa no existe.";
        // The count is clamped into 1..maxOperacion rather than rejected, and the trade uses the
        // current price rounded to a whole number.
        int n = Math.max(1, Math.min(cfg().get("maxOperacion").getAsInt(), Integer.parseInt(args[4])));
        long p = Math.round(b.precio.get(id));
        double fee = cfg().get("comision").getAsDouble();
        Map<String, Integer> mia = b.cartera.computeIfAbsent(pl.getUUID(), k -> new HashMap<>());
        Map<String, Long> mc = b.costo.computeIfAbsent(pl.getUUID(), k -> new HashMap<>());
        int tengo = mia.getOrDefault(id, 0);
        if (args[2].equals("comprar")) {
            // A buy is further cut to the room left under maxAcciones.
            n = Math.min(n, cfg().get("maxAcciones").getAsInt() - tengo);
            if (n <= 0) return "!Llegaste al máximo de acciones de esa empresa.";
            // Example: price 101, 10 shares and commission 0.02 give 1030.2, rounded to 1030,
            // which also joins the cost total. Shares are granted only after quitar reports the
            // funds were taken.
            long total = Math.round(p * n * (1.0 + fee));
            if (!Economia.get().quitar(pl.getUUID(), total)) {
                Secciones.sonido(pl, false);
                return "!No te alcanza: " + Secciones.formato(total) + ".";
            }
            mia.put(id, tengo + n);
            mc.put(id, mc.getOrDefault(id, 0L) + total);
            // Each bought share adds 0.0002 pressure, capped at 0.03; sales subtract the same,
            // down to -0.03.
            b.presion.put(id, Math.min(0.03, b.presion.getOrDefault(id, 0.0) + n * 0.0002));
            b.setDirty();
            Secciones.sonido(pl, true);
            return "Compraste " + n + " acciones de " + id + " por " + Secciones.formato(total) + ".";
        }
        if (args[2].equals("vender")) {
            n = Math.min(n, tengo);
            if (n <= 0) return "!No tienes acciones de esa empresa.";
            long total = Math.round(p * n * (1.0 - fee));
            // Average cost is truncated by integer division: 10 shares costing 1050 give 105, so
            // selling 4 removes 420 from the cost total.
            long costoPromedio = tengo > 0 ? mc.getOrDefault(id, 0L) / tengo : 0;
            Economia.get().sumar(pl.getUUID(), total);
            mia.put(id, tengo - n);
            mc.put(id, n == tengo ? 0L : Math.max(0, mc.getOrDefault(id, 0L) - costoPromedio * n));
            b.presion.put(id, Math.max(-0.03, b.presion.getOrDefault(id, 0.0) - n * 0.0002));
            b.setDirty();
            Secciones.sonido(pl, true);
            // Gain is the proceeds after commission minus the average cost of the shares sold.
            long gan = total - costoPromedio * n;
            return "Vendiste " + n + " por " + Secciones.formato(total)
                    + (gan >= 0 ? " (ganaste " : " (perdiste ") + Secciones.formato(Math.abs(gan)) + ").";
        }
        return "";
    }
}
