/*
 * Runs a stock market for player companies, each stored as a JSON object in the "empresas"
 * section. Other code reports per-player activity by sector through sumar. Each ciclo call then
 * consumes that activity for every company: it totals the partners' activity, updates a moving
 * average, and moves the reference price by noise, activity and the sector price change. It also
 * appends the price to a capped history and credits the cash box. ACT and ULT_RUBRO are static
 * state carried between cycles, and variacion and tendencia read the history that ciclo writes.
 */
package com.welvatec.core.social;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.oficios.Oficios;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Empresas de jugador que cotizan en bolsa: cada ciclo su precio de referencia
 * se mueve según la actividad de los socios y el precio de su rubro.
 */
public final class EmpresasBolsa {
    private EmpresasBolsa() {}

    public static final String[] RUBROS = {"VACUZ","ARMAS","ENGR","MINA","AGRO","FERRO"};
    /**
     * Maximum number of prices kept in "hist"; ciclo drops the oldest entries beyond it.
     */
    static final int HIST = 24;
    /** tope de ganancia que entra a la caja de una empresa por ciclo */
    static final long GANANCIA_MAX = 250;

    /**
     * Player to sector to weight accumulated since the last completed cycle; sumar fills it and
     * ciclo reads and then clears it.
     */
    private static final Map<UUID, Map<String,Double>> ACT = new HashMap<>();
    /**
     * Sector prices passed to the previous completed ciclo; it is empty before the first one, so
     * that cycle applies no sector drag.
     */
    private static final Map<String,Double> ULT_RUBRO = new HashMap<>();

    static JsonObject todas() { return Datos.sec("empresas"); }

    public static void sumar(UUID jugador, String rubro, double peso) {
        // Repeated reports add up per sector, so sumar(p, "AGRO", 2) twice leaves 4.
        ACT.computeIfAbsent(jugador, k -> new HashMap<>()).merge(rubro, peso, Double::sum);
    }

    /** El rubro natural del jugador según sus oficios. */
    static String rubroDeOficio(ServerPlayer p) {
        // The first recognised trade in the order oficiosDe returns decides the sector;
        // unrecognised trades are skipped, and with no match the result is "ENGR".
        for (String o : Oficios.oficiosDe(p)) switch (o) {
            case "medico", "quimico" -> { return "VACUZ"; }
            case "armero", "cazador", "policia", "contrabandista" -> { return "ARMAS"; }
            case "mecanico", "ingeniero", "hacker" -> { return "ENGR"; }
            case "granjero" -> { return "AGRO"; }
            case "transportista" -> { return "FERRO"; }
            default -> {}
        }
        return "ENGR";
    }

    static String rubro(JsonObject e) { return e.has("rubro") ? e.get("rubro").getAsString() : "ENGR"; }

    static double ref(JsonObject e) {
        // Companies without "ref" get one from "ultimo", which is written back into the object;
        // "ultimo" must then be present.
        if (!e.has("ref")) e.addProperty("ref", (double) e.get("ultimo").getAsLong());
        return e.get("ref").getAsDouble();
    }

    /** Socios = fundador + quienes tienen ≥5% de las acciones. */
    static Set<UUID> socios(JsonObject e) {
        Set<UUID> s = new HashSet<>();
        // The founder always counts as a partner, whatever shares they hold.
        s.add(UUID.fromString(e.get("fundador").getAsString()));
        int total = 0;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject("acciones").entrySet()) total += en.getValue().getAsInt();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject("acciones").entrySet())
            if (total > 0 && en.getValue().getAsInt() * 20 >= total) s.add(UUID.fromString(en.getKey()));
        return s;
    }

    static void compra(JsonObject e, long precio) {
        // Smooths a purchase into the reference at 30% weight, so ref 100 and a purchase at 200
        // give 130.
        double r = ref(e); e.addProperty("ref", r * 0.7 + precio * 0.3);
    }

    static double variacion(JsonObject e) {
        if (!e.has("hist")) return 0;
        JsonArray h = e.getAsJsonArray("hist");
        if (h.size() < 2) return 0;
        double a = h.get(h.size() - 2).getAsDouble(), b = h.get(h.size() - 1).getAsDouble();
        // Percent change between the last two entries, so 100 then 103 gives 3.0; a non-positive
        // earlier price yields 0 instead of dividing.
        return a <= 0 ? 0 : (b - a) / a * 100;
    }

    static String tendencia(JsonObject e) {
        if (!e.has("hist")) return "";
        JsonArray h = e.getAsJsonArray("hist");
        StringBuilder sb = new StringBuilder();
        String[] barras = {"▁","▂","▃","▄","▅","▆","▇","█"};
        // Min and max span the whole stored history, while only the last 12 entries are drawn, so
        // the bars are scaled against up to HIST cycles.
        double mn = Double.MAX_VALUE, mx = 0;
        for (JsonElement x : h) { mn = Math.min(mn, x.getAsDouble()); mx = Math.max(mx, x.getAsDouble()); }
        for (int i = Math.max(0, h.size()-12); i < h.size(); i++) {
            double v = h.get(i).getAsDouble();
            // Maps linearly onto bars 0..7: with min 90, max 110 and value 105, 0.75*7 = 5.25
            // rounds to 5; a flat history uses bar 3.
            int ix = (mx - mn < 0.000001) ? 3 : (int) Math.round((v - mn) / (mx - mn) * 7);
            sb.append(barras[ix]);
        }
        return sb.toString();
    }

    /** Un ciclo de bolsa: mueve los precios según la actividad de los socios y el rubro. */
    public static void ciclo(MinecraftServer srv, Map<String,Double> preciosRubro) {
        try {
            JsonObject t = todas();
            // With no companies the reported activity is discarded so it does not pile up, but
            // ULT_RUBRO is left unchanged.
            if (t.size() == 0) { ACT.clear(); return; }
            StringBuilder log = new StringBuilder();
            Random rnd = new Random();
            for (Map.Entry<String, JsonElement> en : t.entrySet()) {
                JsonObject e = en.getValue().getAsJsonObject();
                String r = rubro(e);
                // actividad = lo que produjeron/ganaron los socios, ponderado por rubro:
                double act = 0;
                for (UUID s : socios(e)) {
                    Map<String,Double> m = ACT.get(s);
                    if (m == null) continue;
                    // Own-sector activity counts fully and other sectors at a quarter: 8 own plus
                    // 4 elsewhere gives 9. A partner of several companies feeds each of them.
                    for (var a : m.entrySet()) act += a.getKey().equals(r) ? a.getValue() : a.getValue() * 0.25;
                }
                // media móvil de la actividad (~12 ciclos):
                double prom = e.has("prom") ? e.get("prom").getAsDouble() : act;
                // prom keeps the pre-update average, so the ratio below compares this cycle with
                // the old mean.
                e.addProperty("prom", prom * 11.0/12.0 + act/12.0);
                double cambio = (rnd.nextDouble() - 0.5) * 0.01; // ruido ±0.5%
                if (prom >= 2 || act >= 2) {
                    // With act 10 and prom 4, (11/5 - 1)*0.02 = 0.024; the result is clamped to
                    // ±3%.
                    cambio += Math.max(-0.03, Math.min(0.03, ((act + 1) / (prom + 1) - 1) * 0.02)); // el +1 suaviza la razón cuando la actividad es baja
                } else cambio -= 0.004; // sin actividad: bajan
                // el precio del rubro los arrastra
                Double pr = preciosRubro.get(r);
                Double ant = ULT_RUBRO.get(r);
                // Adds half the sector's relative change since the last cycle: a sector moving
                // from 100 to 110 adds 0.05.
                if (pr != null && ant != null && ant > 0) cambio += (pr - ant) / ant * 0.5;
                // The price never falls below 1; it is rounded to cents in "ref" and in the
                // history alike.
                double ref = Math.max(1, ref(e) * (1 + cambio));
                e.addProperty("ref", Math.round(ref * 100) / 100.0);
                // historial de precios: los últimos HIST ciclos
                JsonArray h = e.has("hist") ? e.getAsJsonArray("hist") : new JsonArray();
                h.add(Math.round(ref * 100) / 100.0);
                while (h.size() > HIST) h.remove(0);
                e.add("hist", h);
                // ganancia a la caja según la actividad de los socios, con tope
                long subsidio = Math.min(GANANCIA_MAX, Math.round(act * 3));
                if (subsidio > 0) e.addProperty("caja", (e.has("caja") ? e.get("caja").getAsLong() : 0) + subsidio);
                // cambios de ±5% o más: noticia
                int pct = (int) Math.round(cambio * 100);
                if (Math.abs(pct) >= 5 && srv.getPlayerCount() > 0) {
                    String txt = pct > 0
                        ? e.get("nombre").getAsString() + " trabaja sin parar: sus acciones suben"
                        : e.get("nombre").getAsString() + " está parada: sus acciones bajan";
                    WelvaTecCore.LOG.info("[BOLSA-NOTICIA] {}|{}{}|{}", en.getKey(), pct > 0 ? "+" : "", pct, txt);
                    var msg = Msg.gris("📈 " + en.getKey() + " " + (pct > 0 ? "+" : "") + pct + "% · " + txt);
                    srv.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(msg));
                }
                if (log.length() > 0) log.append(',');
                log.append(en.getKey()).append('=').append(Math.round(ref));
            }
            // Done only after every company is processed; an exception earlier skips both steps,
            // so activity carries into the next cycle.
            ULT_RUBRO.clear(); ULT_RUBRO.putAll(preciosRubro);
            ACT.clear();
            Datos.sucio();
            WelvaTecCore.LOG.info("[BOLSA-EMP] {}", log);
        } catch (Exception ex) { WelvaTecCore.LOG.error("[EmpresasBolsa] ciclo", ex); }
    }
}
