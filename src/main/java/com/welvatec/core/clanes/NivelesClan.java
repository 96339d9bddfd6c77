/*
 * Tracks clan experience in a JSON store reached through Archivo and turns it into a level from 1
 * to 10 by comparing it against cumulative thresholds. The level sets the clan's perks: extra
 * member slots and a loot bonus. sumar is the entry point: it turns a named feat into weighted XP
 * for the player's clan, saves the store, and on a level-up pays the treasury and announces it.
 * The two commands only read, one showing the caller's clan progress and the other ranking clans
 * by XP.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.contenido.Archivo;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Nivel de clan 1..10 (★): cada hazaña del clan (jefes, extracciones,
 * asaltos, misiones, logros...) da XP al clan. Subir de nivel trae premio al
 * tesoro, anuncio grande y mejoras: +1 miembro cada 2 niveles y un % extra de
 * botín automático en los cuerpos de todos los miembros.
 */
public final class NivelesClan {
    private NivelesClan() {}

    /** XP acumulado para alcanzar cada nivel (índice = nivel-1). */
    static final long[] UMBRAL = {0, 1500, 5000, 12000, 25000, 45000, 75000, 120000, 180000, 260000};

    /** XP por hazaña. */
    static final Map<String, Integer> PESO = Map.ofEntries(
            Map.entry("zombis", 1),
            Map.entry("bandidos", 6),
            Map.entry("jefes", 60),
            Map.entry("misiones", 20),
            Map.entry("diarias", 10),
            Map.entry("semanal", 40),
            Map.entry("extracciones", 120),
            Map.entry("asaltos", 100),
            Map.entry("mejoras", 2),
            Map.entry("logros", 15),
            Map.entry("suministros", 30),
            Map.entry("puntos", 10),
            Map.entry("curas", 4),
            Map.entry("lunas", 25),
            Map.entry("guerras_ganadas", 200));

    /**
     * Every read and update goes through the object returned for "clanes_nivel". sumar changes
     * that object and then calls Archivo.guardar to write it.
     */
    static JsonObject datos() {
        return Archivo.leer("clanes_nivel");
    }

    /**
     * A clan with no entry has 0 XP, which is level 1.
     */
    public static long xp(UUID clan) {
        return datos().has(clan.toString()) ? datos().get(clan.toString()).getAsLong() : 0L;
    }

    public static int nivel(UUID clan) {
        long x = xp(clan);
        int n = 1;
        // Keeps the last threshold reached, since thresholds rise. With 6,000 XP, the thresholds
        // 0, 1,500 and 5,000 pass, giving level 3; 260,000 or more gives level 10.
        for (int i = 0; i < UMBRAL.length; i++) if (x >= UMBRAL[i]) n = i + 1;
        return n;
    }

    public static String estrellas(int n) {
        // Never draws more than ten stars.
        return "★".repeat(Math.min(10, n));
    }

    /** Cupo de miembros según nivel (+1 cada 2 niveles sobre el máximo base). */
    public static int maxMiembros(Clan c, int base) {
        // Uses integer division: level 1 adds 0, levels 2-3 add 1, and level 10 adds 5.
        return base + nivel(c.id) / 2;
    }

    /** Bono extra de botín automático para los miembros de este clan. */
    public static float bonoBotin(UUID jugador) {
        Optional<Clan> c = Clanes.get().dePlayer(jugador);
        if (c.isEmpty()) return 0f;
        int n = nivel(c.get().id);
        // Levels 3-5 give 15%, 6-8 give 30% and 9-10 give 45%. Lower levels and players without a
        // clan get 0.
        return n >= 9 ? 0.45f : n >= 6 ? 0.30f : n >= 3 ? 0.15f : 0f;
    }

    /** Suma XP al clan del jugador según el peso de la clave en PESO. */
    public static void sumar(ServerPlayer p, String clave, int n) {
        Integer peso = PESO.get(clave);
        // Unlisted keys that start with "jefe_" get weight 0 and, like any other unlisted key, add
        // nothing.
        if (peso == null && clave.startsWith("jefe_")) peso = 0;
        if (peso == null || peso == 0) return;
        Optional<Clan> oc = Clanes.get().dePlayer(p.getUUID());
        if (oc.isEmpty()) return;
        Clan c = oc.get();
        int antes = nivel(c.id);
        // Weight times count is computed as a long: 3 bosses at weight 60 add 180 XP.
        datos().addProperty(c.id.toString(), xp(c.id) + (long) peso * n);
        int ahora = nivel(c.id);
        // Saved on every gain: nothing saves it at shutdown.
        Archivo.guardar("clanes_nivel");
        if (ahora > antes) {
            // The reward scales with the new level: reaching level 4 deposits 20,000. Any failure
            // in the deposit is swallowed, so the announcement still goes out.
            long premio = 5_000L * ahora;
            try { Territorios.depositar(p.server, c.id, premio); } catch (Throwable ignored) {}
            Archivo.anunciar(p.server, Component.literal("🏰 El clan [" + c.tag + "] subió a NIVEL "
                            + ahora + " " + estrellas(ahora) + " · +$" + String.format("%,d", premio)
                            + " al tesoro").withStyle(ChatFormatting.GOLD),
                    "🏰 El clan [" + c.tag + "] subió a nivel " + ahora + ".");
            for (ServerPlayer m : c.getOnlineMembers())
                Cine.pantalla(m, "🏰 NIVEL " + ahora, "[" + c.tag + "] "
                        + estrellas(ahora), 0xFFC267, 4000, 0.3f, 0);
            // Even levels are exactly where nivel / 2 grows, matching maxMiembros.
            if (ahora % 2 == 0)
                for (ServerPlayer m : c.getOnlineMembers())
                    m.sendSystemMessage(Msg.ok("Tu clan ahora puede tener un miembro más."));
        }
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("nivelclan").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Optional<Clan> oc = Clanes.get().dePlayer(p.getUUID());
            if (oc.isEmpty()) { p.sendSystemMessage(Msg.error("No tienes clan.")); return 0; }
            Clan cl = oc.get();
            int n = nivel(cl.id);
            long x = xp(cl.id);
            // UMBRAL[n] is the threshold for level n+1 because the array is indexed by level minus
            // 1, so level 3 shows progress toward 12,000. At level 10, n equals the array length
            // and -1 marks the maximum.
            long sig = n < UMBRAL.length ? UMBRAL[n] : -1;
            p.sendSystemMessage(Msg.resaltado("🏰 [" + cl.tag + "] " + cl.nombre + " · nivel " + n
                    + " " + estrellas(n)));
            p.sendSystemMessage(Msg.gris("XP " + String.format("%,d", x)
                    + (sig > 0 ? " / " + String.format("%,d", sig) + " para el nivel " + (n + 1)
                    : " · nivel máximo")));
            // n / 2 repeats the maxMiembros rule, and the percentage comes from bonoBotin for the
            // caller's own clan.
            p.sendSystemMessage(Msg.gris("Mejoras: +" + (n / 2) + " miembros · botín extra en cuerpos "
                    + (int) (bonoBotin(p.getUUID()) * 100) + "% · tesoro al subir."));
            p.sendSystemMessage(Msg.gris("Suben XP: zombis, bandidos, jefes, misiones, extracciones, asaltos, suministros, curar..."));
            return 1;
        }));
        d.register(Commands.literal("rankingclanes").executes(c -> {
            List<Clan> l = new ArrayList<>(Clanes.get().clanes.values());
            // Sorts in descending order of XP, reading xp() again for every comparison.
            l.sort((a, b) -> Long.compare(xp(b.id), xp(a.id)));
            c.getSource().sendSystemMessage(Msg.resaltado("🏰 RANKING DE CLANES"));
            // Lists at most the top ten clans.
            for (int i = 0; i < Math.min(10, l.size()); i++) {
                Clan cl = l.get(i);
                c.getSource().sendSystemMessage(Msg.gris((i + 1) + ". [" + cl.tag + "] " + cl.nombre
                        + " · nivel " + nivel(cl.id) + " " + estrellas(nivel(cl.id))
                        + " · " + String.format("%,d", xp(cl.id)) + " XP"));
            }
            return 1;
        }));
    }
}
