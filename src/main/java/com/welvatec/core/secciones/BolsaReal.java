/*
 * Turns player activity into price pressure for a fixed set of sectors. The event handlers for
 * kills, block breaking, block placing, eating and mounting add weighted activity to the shared
 * ACT map, and they also credit the player's company. Every 6000 server ticks, alTick compares
 * each sector's accumulated activity with its moving average. It then merges a capped pressure
 * into the saved Bolsa state, publishes a headline for large jumps, clears ACT and hands a copy of
 * the prices to EmpresasBolsa.ciclo. Both the cycle and in-game events use evento to push an extra
 * percentage and record a headline.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.economia.Economia;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bolsa impulsada por la actividad real de los jugadores.
 * Cada rubro acumula actividad; cada 5 min se compara con su promedio móvil,
 * el precio se presiona según la diferencia y, si el salto es grande, sale una NOTICIA.
 */
public final class BolsaReal {
    private BolsaReal() {}

    /** Actividad acumulada desde el último ciclo, por rubro. */
    private static final Map<String, Double> ACT = new HashMap<>();
    /** Promedio móvil (EMA, ventana ~1h) de cada rubro: vara de lo "normal". */
    private static final Map<String, Double> PROM = new HashMap<>();
    /** Última noticia por rubro (máximo 1/hora). */
    private static final Map<String, Long> NOTICIA = new HashMap<>();

    /**
     * Sectors are processed in this order each cycle, and a sector missing from Bolsa.precio is
     * skipped.
     */
    private static final String[] RUBROS = {"VACUZ", "ARMAS", "ENGR", "MINA", "AGRO", "FERRO"};
    /**
     * Each entry holds the rising headline at index 0 and the falling one at index 1, and alTick
     * picks between them by ratio > 1. Every sector in RUBROS needs an entry, because the lookup
     * result is indexed without a null check.
     */
    private static final Map<String, String[]> TEXTOS = Map.of(
        "VACUZ", new String[]{"Hospitales llenos: se disparan las ventas de VacuZ Labs", "Pocos heridos: VacuZ Labs vende menos"},
        "ARMAS", new String[]{"Combates por todo el mapa: Armería Andes no da abasto", "Calma en las calles: cae la venta de munición"},
        "ENGR", new String[]{"Fiebre de construcción: Engranajes S.A. vende récord", "Las fábricas se detienen: baja Engranajes S.A."},
        "MINA", new String[]{"Los mineros sacan toneladas: sube Minera Abismo", "Las minas quedan vacías: baja Minera Abismo"},
        "AGRO", new String[]{"Buenas cosechas: Agro Refugio llena sus almacenes", "Mala temporada en el campo: cae Agro Refugio"},
        "FERRO", new String[]{"Rutas llenas de viajeros: Ferro Z sube", "Nadie viaja: Ferro Z se estanca"});

    /** Suma actividad (peso) a un rubro; el ciclo la convierte en impulso. */
    public static void actividad(String rubro, double peso) {
        // Activity only accumulates here, and nothing reads it until the next cycle consumes it
        // and clears the whole map.
        ACT.merge(rubro, peso, Double::sum);
    }

    /** Misma actividad, y además suma el peso a la empresa del jugador. */
    public static void actividad(String rubro, double peso, ServerPlayer p) {
        actividad(rubro, peso);
        // A null player still counts toward the sector; only the company credit is skipped.
        if (p != null) com.welvatec.core.social.EmpresasBolsa.sumar(p.getUUID(), rubro, peso);
    }

    /** Noticia desde el juego: presiona el rubro en pct y publica el texto. */
    public static void evento(String rubro, int pct, String texto) {
        // Any exception from the exchange is swallowed here, so it does not propagate into the
        // calling event handler.
        try {
            // Without a running server there is no saved state to change, so the event is dropped.
            if (Economia.servidor() == null) return;
            Bolsa b = Bolsa.get();
            b.asegurar();
            // Sectors with no price are ignored, so an unknown rubro changes nothing.
            if (!b.precio.containsKey(rubro)) return;
            // pct is in whole percent, while pressure is a fraction: +3 becomes 0.03, added on top
            // of any pressure already pending for the sector.
            b.presion.merge(rubro, pct / 100.0, Double::sum);
            // For example, pct 5 gives "+5% ARMAS: ..."; negative values already carry their own
            // minus sign.
            String txt = (pct > 0 ? "+" : "") + pct + "% " + rubro + ": " + texto;
            // The newest headline goes first, and the list is trimmed to the five most recent.
            b.noticias.addFirst(txt);
            while (b.noticias.size() > 5) b.noticias.removeLast();
            b.setDirty();
            com.welvatec.core.WelvaTecCore.LOG.info("[BOLSA-NOTICIA] {}|{}{}|{}", rubro, pct > 0 ? "+" : "", pct, texto);
        } catch (Exception ignorada) { /* la vida sigue si la bolsa no */ }
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        if (Economia.servidor() == null) return;
        // tick rises once per server tick, and the cycle runs when it is 3000, 9000, 15000 and so
        // on: once every 6000 ticks, which is five minutes at 20 ticks per second.
        if (++tick % 6000 != 3000) return; // cada 5 min
        // VACUZ: 3 por jugador en laboratorio, 10 por jugador conectado si hay aire tóxico
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (com.welvatec.core.zonas.Zonas.esLaboratorio(p.getX(), p.getZ()))
                actividad("VACUZ", 3.0);
        }
        if (com.welvatec.core.zonas.AireToxico.activo())
            actividad("VACUZ", 10 * e.getServer().getPlayerCount());

        Bolsa b = Bolsa.get();
        b.asegurar();
        // Wall-clock milliseconds drive the one-hour headline cooldown, independent of the tick
        // count.
        long ahora = System.currentTimeMillis();
        for (String r : RUBROS) {
            if (!b.precio.containsKey(r)) continue;
            double act = ACT.getOrDefault(r, 0.0);
            // On a sector's first cycle the average defaults to the current activity, so it starts
            // equal to that activity instead of zero.
            double prom = PROM.getOrDefault(r, act);
            // This is an exponential average with weight 1/12, so twelve five-minute cycles form
            // the roughly one-hour window; prom 4 and act 16 give 4·11/12 + 16/12 = 5. The old
            // prom is kept for the comparison below, so the current cycle does not dampen its own
            // ratio.
            PROM.put(r, prom * (11.0 / 12.0) + act / 12.0);
            // poca actividad: solo se mide
            if (prom < 2.0 && act < 2.0) continue;
            // Adding 1 to both sides avoids dividing by zero and softens small counts: act 9
            // against prom 4 gives 10/5 = 2.
            double ratio = (act + 1) / (prom + 1);
            // impulso capado a ±4% por ciclo
            double presion = Math.max(-0.04, Math.min(0.04, (ratio - 1.0) * 0.03));
            b.presion.merge(r, presion, Double::sum);
            // noticia por salto grande: 1/hora por rubro, solo si hay gente online
            if ((ratio > 1.8 || ratio < 0.4)
                    && ahora - NOTICIA.getOrDefault(r, 0L) > 3600_000
                    && e.getServer().getPlayerCount() > 0) {
                // The cooldown is stamped before publishing, so the hour counts from this cycle
                // even if evento bails out.
                NOTICIA.put(r, ahora);
                // The headline percentage is the cycle pressure rounded to whole percent, plus 2
                // in the direction of the move: ratio 2 gives 3 + 2 = 5, and ratio 0.2 gives -2 -
                // 2 = -4. evento then adds this percentage as further pressure on top of the
                // amount already merged above.
                int pct = (int) Math.round(presion * 100) + (ratio > 1 ? 2 : -2);
                String t = TEXTOS.get(r)[ratio > 1 ? 0 : 1];
                evento(r, pct, t);
                net.minecraft.network.chat.MutableComponent msg = com.welvatec.core.util.Msg.gris(
                    "Bolsa Z · " + (pct > 0 ? "+" : "") + pct + "% " + r + ": " + t);
                // Every online player receives the same gray chat line.
                e.getServer().getPlayerList().getPlayers().forEach(pl -> pl.sendSystemMessage(msg));
            }
        }
        // Clearing after the loop resets every sector, including ones skipped for low activity or
        // a missing price, so activity never carries into the next cycle.
        ACT.clear();
        b.setDirty();
        // ciclo de las empresas con una copia de los precios actuales
        com.welvatec.core.social.EmpresasBolsa.ciclo(e.getServer(), new java.util.HashMap<>(b.precio));
    }

    /** Matar jugadores o enemigos suma ARMAS; un jefe caído da noticia. */
    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // Only deaths whose source entity is a player count; environmental deaths and kills by
        // mobs add nothing.
        if (!(e.getSource().getEntity() instanceof ServerPlayer killer)) return;
        // A player victim weighs five times an ordinary enemy.
        if (e.getEntity() instanceof ServerPlayer) actividad("ARMAS", 5.0, killer);
        else if (e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy) {
            actividad("ARMAS", 1.0, killer);
            // jefe caído: noticia de +3% en ARMAS
            if (e.getEntity().getTags().contains("welvatec_jefe"))
                evento("ARMAS", 3, e.getEntity().getName().getString() + " cayó: los cazadores compran munición");
        }
    }

    /** Cultivo maduro y troncos suman AGRO; minerales, MINA. */
    @SubscribeEvent
    public static void alRomper(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()) return;
        BlockState st = e.getState();
        // The checks are exclusive and run in order: a mature crop, then any block in the c:ores
        // tag, then logs. Immature crops and creative-mode breaks add nothing.
        if (st.getBlock() instanceof net.minecraft.world.level.block.CropBlock c && c.isMaxAge(st))
            actividad("AGRO", 1.0, p);
        else if (st.is(TagKey.create(net.minecraft.core.registries.Registries.BLOCK, ResourceLocation.parse("c:ores"))))
            actividad("MINA", 1.0, p);
        // cada tronco suma 0.1
        else if (st.is(net.minecraft.tags.BlockTags.LOGS)) actividad("AGRO", 0.1, p);
    }

    /** Colocar bloques de los mods técnicos suma ENGR. */
    @SubscribeEvent
    public static void alPoner(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isCreative()) return;
        String ns = net.minecraft.core.registries.BuiltInRegistries.BLOCK
            .getKey(e.getPlacedBlock().getBlock()).getNamespace();
        // Only blocks whose registry namespace matches this fixed list, or starts with create_,
        // count toward ENGR.
        if (ns.equals("create") || ns.startsWith("create_")
            || ns.equals("immersiveengineering") || ns.equals("oritech"))
            actividad("ENGR", 1.0, p);
    }

    /** Comer suma AGRO. */
    @SubscribeEvent
    public static void alComer(net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish e) {
        // Only finished uses of a stack carrying the FOOD data component count, at 0.5 each.
        if (!(e.getEntity() instanceof ServerPlayer p)
            || !e.getItem().has(net.minecraft.core.component.DataComponents.FOOD)) return;
        actividad("AGRO", 0.5, p);
    }

    /** Montar suma FERRO. */
    @SubscribeEvent
    public static void alMontar(net.neoforged.neoforge.event.entity.EntityMountEvent e) {
        // Only the mounting side of the event counts, so dismounting adds nothing.
        if (!e.isMounting() || !(e.getEntityMounting() instanceof ServerPlayer p)) return;
        actividad("FERRO", 1.0, p);
    }

    /**
     * Cycle counter that only alTick reads and increments.
     */
    private static int tick;
}
