/*
 * Runs timed clan raids on fixed zones, each guarded by a named boss. A player starts a raid with
 * the command registered here; iniciar validates the clan, zone, daily limit and nearby members,
 * then stores an Activo keyed by zone id. Once a second, alTick drives every raid: it syncs the
 * boss bar, checks for defeat, spawns waves of mobs, and finally summons the boss. terminar is the
 * single exit for both outcomes: it removes the raid, clears its mobs and pays rewards only on
 * victory. The ACTIVOS map and the JSON "hechos" record are the shared state among these steps.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.clanes.Clan;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.zonas.Focos;
import com.welvatec.core.zonas.Jefes;
import com.welvatec.core.zonas.Zonas;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Asalto de laboratorio: un clan entra a un laboratorio a aguantar 3 oleadas y matar
 * al jefe. Se inicia con /asalto iniciar estando dentro del labo, con al menos 2
 * miembros del clan cerca. Duración 15 min, 1 asalto por clan por día. Premio para
 * los participantes cercanos: fichas, dinero y botín de laboratorio.
 */
public final class Asaltos {

    /** Laboratorio → jefe que lo custodia. */
    record Lab(String zona, String jefe, String nombre) {}
    /**
     * Keys are zone ids, matched against Zonas.en(...).id() in iniciar; insertion order fixes the
     * listing order in error messages, resumen and ver.
     */
    static final Map<String, Lab> LABS = new LinkedHashMap<>();
    static {
        LABS.put("laboratorio", new Lab("laboratorio", "reina", "Laboratorio Principal"));
        LABS.put("bunker", new Lab("bunker", "carnicero", "Búnker"));
        LABS.put("fabrica", new Lab("fabrica", "titan", "Fábrica Abandonada"));
        LABS.put("recinto_jefe", new Lab("recinto_jefe", "coloso", "Corazón del Recinto"));
    }
    /**
     * Waves are numbered 1 to OLEADAS; the value OLEADAS + 1 marks the boss phase in alTick.
     */
    static final int OLEADAS = 3;
    static final int MIN_MIEMBROS = 2;
    static final int RADIO = 80;
    /**
     * Fifteen minutes in milliseconds (15 × 60,000 = 900,000); compared against wall-clock time,
     * not server ticks.
     */
    static final long DURACION = 15 * 60_000L;

    /**
     * Per-raid state, created in iniciar and read and updated only by the once-per-second tick
     * until terminar drops it.
     */
    static final class Activo {
        final Lab lab;
        final UUID clan;
        final String tag;
        final Vec3 centro;
        final long fin;
        final List<Mob> mobs = new ArrayList<>();
        final ServerBossEvent barra;
        /**
         * 0 means the first wave has not spawned yet; alTick increments it and never lowers it.
         */
        int oleada = 0;
        /**
         * Earliest wall-clock time for the next wave: 10 s after creation, then reset to 8 s ahead
         * for as long as mobs remain.
         */
        long siguiente;
        Mob jefe;
        Activo(Lab lab, Clan c, Vec3 centro) {
            this.lab = lab; this.clan = c.id; this.tag = c.tag; this.centro = centro;
            this.fin = System.currentTimeMillis() + DURACION;
            this.siguiente = System.currentTimeMillis() + 10_000L;
            this.barra = new ServerBossEvent(Component.literal("Asalto de [" + c.tag + "] · " + lab.nombre()),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        }
    }

    /**
     * At most one raid per zone, because of this key; iniciar also scans the values so a clan
     * holds at most one raid.
     */
    private static final Map<String, Activo> ACTIVOS = new HashMap<>();
    /**
     * The "hechos" object maps a clan UUID string to the day of its last raid start.
     */
    static final ArchivoJson A = new ArchivoJson("asaltos.json");
    private static final Random RND = new Random();

    private Asaltos() {}

    /**
     * Local date in a fixed time zone as an ISO string, so the daily limit resets at that zone's
     * midnight.
     */
    private static String hoy() { return java.time.LocalDate.now(java.time.ZoneId.of("America/Lima")).toString(); }

    /**
     * Counts only overworld players who are alive, not spectators (a player in a Cine camera shot still counts), in the raid's clan, and
     * strictly within RADIO of the centre.
     */
    private static List<ServerPlayer> participantes(MinecraftServer s, Activo a) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : s.overworld().players()) {
            if (!p.isAlive() || (p.isSpectator() && !Cine.enToma(p))) continue;
            // Squared distances avoid a square root: a player 79 blocks away gives 6241 < 6400 and
            // counts; one exactly 80 away does not.
            if (Clanes.get().dePlayer(p.getUUID()).map(x -> x.id.equals(a.clan)).orElse(false)
                    && p.position().distanceToSqr(a.centro) < (double) RADIO * RADIO) l.add(p);
        }
        return l;
    }

    // ────────────────────────── iniciar ──────────────────────────

    private static int iniciar(ServerPlayer p) {
        var oc = Clanes.get().dePlayer(p.getUUID());
        if (oc.isEmpty()) { p.sendSystemMessage(Msg.error("Necesitas un clan para asaltar un laboratorio.")); return 0; }
        Clan c = oc.get();
        // A null zone, or a zone that is not in LABS, is rejected with the list of lab names.
        Zonas.Zona z = Zonas.en(p.getX(), p.getY(), p.getZ());
        Lab lab = z == null ? null : LABS.get(z.id());
        if (lab == null) {
            p.sendSystemMessage(Msg.error("Tienes que estar dentro de un laboratorio: " +
                    String.join(", ", LABS.values().stream().map(Lab::nombre).toList()) + "."));
            return 0;
        }
        if (ACTIVOS.containsKey(lab.zona())) { p.sendSystemMessage(Msg.error("Ya hay un asalto en curso en " + lab.nombre() + ".")); return 0; }
        for (Activo a : ACTIVOS.values()) {
            if (a.clan.equals(c.id)) { p.sendSystemMessage(Msg.error("Tu clan ya está asaltando otro laboratorio.")); return 0; }
        }
        // Permission level 2 bypasses the daily limit here and the member minimum below.
        JsonObject hechos = A.obj("hechos");
        if (hechos.has(c.id.toString()) && hoy().equals(hechos.get(c.id.toString()).getAsString()) && !p.hasPermissions(2)) {
            p.sendSystemMessage(Msg.error("Tu clan ya hizo su asalto de hoy. Vuelvan mañana.")); return 0;
        }
        // The Activo is built before the member check because participantes needs its clan and
        // centre; if the check fails it is dropped, and its boss bar never had players.
        Activo a = new Activo(lab, c, p.position());
        // Counts the player who ran the command too, so one other clan member nearby is enough.
        int miembros = participantes(p.server, a).size();
        if (miembros < MIN_MIEMBROS && !p.hasPermissions(2)) {
            p.sendSystemMessage(Msg.error("Necesitas al menos " + MIN_MIEMBROS + " miembros del clan aquí (a menos de " + RADIO + " bloques)."));
            return 0;
        }
        // The day is recorded at start, not at victory, so a failed or cancelled raid still uses
        // up the clan's daily attempt.
        A.obj("hechos").addProperty(c.id.toString(), hoy());
        A.guardar();
        ACTIVOS.put(lab.zona(), a);
        p.server.getPlayerList().broadcastSystemMessage(Component.literal("⚔ ASALTO · ")
                .withStyle(s -> s.withColor(0xFF7A6B).withBold(true))
                .append(Msg.gris("El clan [" + c.tag + "] está asaltando " + lab.nombre() + ".")), false);
        for (ServerPlayer x : participantes(p.server, a))
            Titulos.enviar(x, "titulo", "asalto de clan", "⚔ " + lab.nombre().toUpperCase(), "3 oleadas y el jefe · 15 minutos", 0xFF7A6B, 5000);
        return 1;
    }

    // ────────────────────────── motor de oleadas ──────────────────────────

    private static Mob crear(ServerLevel l, String tipo, Vec3 cerca, int nivel) {
        // Unknown or missing ids fall back to zombies; a type that does not build a Mob makes this
        // return null, and callers skip it.
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(tipo)).orElse(EntityType.ZOMBIE);
        Entity e = t.create(l);
        if (!(e instanceof Mob m)) return null;
        BlockPos pos = null;
        // Up to 12 random tries on a ring 8 to 18 blocks from the centre; each column is scanned
        // from 3 above to 4 below for two air blocks over a solid block.
        for (int i = 0; i < 12 && pos == null; i++) {
            double ang = RND.nextDouble() * Math.PI * 2, r = 8 + RND.nextDouble() * 10;
            BlockPos b = BlockPos.containing(cerca.x + Math.cos(ang) * r, cerca.y, cerca.z + Math.sin(ang) * r);
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos q = b.above(dy);
                if (l.getBlockState(q).isAir() && l.getBlockState(q.above()).isAir() && l.getBlockState(q.below()).isSolid()) { pos = q; break; }
            }
        }
        // If every try fails, the mob spawns at the raid centre.
        if (pos == null) pos = BlockPos.containing(cerca);
        m.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, RND.nextFloat() * 360, 0);
        // Tags mark raid mobs for other systems; persistence keeps them from despawning mid-raid.
        m.addTag("welvatec_permitido");
        m.addTag("welvatec_asalto");
        m.setPersistenceRequired();
        AttributeInstance vida = m.getAttribute(Attributes.MAX_HEALTH);
        // Health scales by 25% per wave: in wave 2 a 20 HP base becomes 30, and the mob starts at
        // full health.
        if (vida != null) { vida.setBaseValue(vida.getBaseValue() * (1.0 + 0.25 * nivel)); m.setHealth(m.getMaxHealth()); }
        l.addFreshEntity(m);
        return m;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The tick count modulo 20 equal to 3 runs this body once per 20 ticks, about once per
        // second.
        if (ACTIVOS.isEmpty() || e.getServer().getTickCount() % 20 != 3) return;
        MinecraftServer s = e.getServer();
        ServerLevel l = s.overworld();
        long ahora = System.currentTimeMillis();
        // Iterates over a copy because terminar removes entries from ACTIVOS during the loop.
        for (Activo a : new ArrayList<>(ACTIVOS.values())) {
            List<ServerPlayer> ps = participantes(s, a);
            // Dead or removed mobs are pruned first, so the count shown and the "wave cleared"
            // check below reflect only live mobs.
            a.mobs.removeIf(m -> !m.isAlive() || m.isRemoved());
            // mantén la barra con quien esté cerca
            for (ServerPlayer p : ps) a.barra.addPlayer(p);
            // A copy avoids changing the bar's player set while iterating over it; players who
            // leave the radius lose the bar.
            for (ServerPlayer p : new ArrayList<>(a.barra.getPlayers())) if (!ps.contains(p)) a.barra.removePlayer(p);
            long queda = Math.max(0, a.fin - ahora);
            String fase = a.oleada == 0 ? "prepárense" : a.oleada <= OLEADAS ? "oleada " + a.oleada + "/" + OLEADAS + " · quedan " + a.mobs.size() : "¡EL JEFE!";
            // Remaining time as minutes:seconds: 125,000 ms gives 125000/60000 = 2 and (125) % 60
            // = 5, shown as "2:05".
            a.barra.setName(Component.literal("⚔ [" + a.tag + "] " + a.lab.nombre() + " · " + fase + " · " + (queda/60000) + ":" + String.format("%02d", (queda/1000)%60)));
            a.barra.setProgress(queda / (float) DURACION);
            // condiciones de derrota
            if (ps.isEmpty() && a.oleada > 0) { terminar(s, a, false, "no quedó nadie del clan en pie"); continue; }
            if (queda == 0) { terminar(s, a, false, "se acabó el tiempo"); continue; }
            // Idle mobs get a random nearby participant as target, so waves converge on the clan.
            for (Mob m : a.mobs) if (m.getTarget() == null && !ps.isEmpty()) m.setTarget(ps.get(RND.nextInt(ps.size())));
            // In the boss phase, victory only needs the boss to be dead or removed; no more waves
            // spawn.
            if (a.oleada == OLEADAS + 1) {
                if (a.jefe != null && (!a.jefe.isAlive() || a.jefe.isRemoved())) terminar(s, a, true, null);
                continue;
            }
            // While mobs live, the next wave keeps being pushed 8 s ahead, so it comes 8 s after
            // the last mob dies.
            if (!a.mobs.isEmpty()) { a.siguiente = ahora + 8_000; continue; }
            if (ahora < a.siguiente) continue;
            a.oleada++;
            // Group size counts as at least 1, so a staff-started raid with nobody nearby still
            // scales.
            int n = Math.max(1, ps.size());
            if (a.oleada <= OLEADAS) {
                // The wave size grows with the wave number and the players present: wave 1 with 2
                // players gives 4 + 3 + 2×2 = 11, and wave 3 with 3 players gives 4 + 9 + 3×4 =
                // 25.
                int cuantos = 4 + 3 * a.oleada + n * (1 + a.oleada);
                for (int i = 0; i < cuantos; i++) {
                    Mob m = crear(l, Focos.tipoAzar(3, true), a.centro, a.oleada);
                    if (m != null) a.mobs.add(m);
                }
                for (ServerPlayer p : ps) {
                    Titulos.enviar(p, "titulo", "asalto de clan", "OLEADA " + a.oleada + "/" + OLEADAS, cuantos + " experimentos", 0xFF7A6B, 3000);
                    p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.8f, 1.0f);
                }
            } else {
                // The boss spawns 6 blocks off the centre on X and Z and takes the raid's own tag.
                a.jefe = Jefes.invocarPara(l, a.lab.jefe(), a.centro.add(6, 0, 6), "asalto_" + a.lab.zona());
                // If no boss is summoned, the raid counts as won at once.
                if (a.jefe == null) { terminar(s, a, true, null); continue; }
                a.jefe.addTag("welvatec_asalto");
                for (ServerPlayer p : ps) Titulos.enviar(p, "titulo", "asalto de clan", "☠ ¡EL JEFE!", "Derríbenlo para ganar el asalto", 0xFF7A6B, 4000);
            }
        }
    }

    private static void terminar(MinecraftServer s, Activo a, boolean gano, String motivo) {
        // Removing first means the next tick no longer sees this raid, and the zone is free right
        // away.
        ACTIVOS.remove(a.lab.zona());
        a.barra.removeAllPlayers();
        // Leftover wave mobs are discarded on both outcomes; the boss is discarded only on defeat.
        for (Mob m : a.mobs) if (m.isAlive()) m.discard();
        if (!gano) {
            if (a.jefe != null && a.jefe.isAlive()) a.jefe.discard();
            s.getPlayerList().broadcastSystemMessage(Component.literal("⚔ ").withStyle(st -> st.withColor(0xFF7A6B))
                    .append(Msg.gris("El asalto de [" + a.tag + "] a " + a.lab.nombre() + " fracasó: " + motivo + ".")), false);
            return;
        }
        // Rewards go only to clan members within range at the moment of victory, whether or not
        // they fought earlier.
        List<ServerPlayer> ps = participantes(s, a);
        for (ServerPlayer p : ps) {
            Secciones.darFichas(p, 8);
            Economia.get().sumar(p.getUUID(), 3000L);
            // Items that do not fit in the inventory are dropped at the player instead of being
            // lost.
            for (ItemStack it : Cofres.botinNivel(3, true, 3))
                if (!p.getInventory().add(it) || !it.isEmpty()) p.drop(it, false);
            Progreso.sumar(p, "asaltos", 1);
            Titulos.enviar(p, "titulo", "asalto de clan", "🏆 ¡LABORATORIO TOMADO!", "8 fichas + $3.000 + botín de laboratorio", 0x5CFF8A, 6000);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1.0f, 1.0f);
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal("🏆 ").withStyle(st -> st.withColor(0x5CFF8A))
                .append(Msg.gris("El clan [" + a.tag + "] tomó " + a.lab.nombre() + " (" + ps.size() + " participantes).")), false);
        Noticiero.titular("⚔ El clan [" + a.tag + "] tomó " + a.lab.nombre());
    }

    // ────────────────────────── UI ──────────────────────────

    static String resumen() {
        // Text with § colour codes for the summary, listing each lab in LABS order as free or held
        // by a clan tag.
        StringBuilder sb = new StringBuilder();
        for (Lab lab : LABS.values()) {
            Activo a = ACTIVOS.get(lab.zona());
            sb.append("§f").append(lab.nombre()).append(" §7(jefe: ").append(lab.jefe()).append(") · ")
                    .append(a == null ? "§alibre" : "§casaltado por [" + a.tag + "]").append("\n");
        }
        return sb.append("§7Entra al laboratorio con al menos ").append(MIN_MIEMBROS)
                .append(" del clan y usa §f/asalto iniciar§7. 3 oleadas y el jefe en 15 minutos. 1 asalto por clan por día.\n")
                .append("§7Premio por participante: §f8 fichas, $3.000, botín de laboratorio, 200 XP del pase y puntos de Carrera.").toString();
    }

    /**
     * Chat-component version of the same listing, sent by the bare /asalto command.
     */
    private static MutableComponent ver(ServerPlayer p) {
        MutableComponent c = Component.literal("━━━ ⚔ Asaltos de clan ━━━\n").withStyle(s -> s.withColor(0xFF7A6B));
        for (Lab lab : LABS.values()) {
            Activo a = ACTIVOS.get(lab.zona());
            c.append(Msg.gris("• " + lab.nombre() + " (jefe: " + lab.jefe() + "): " + (a == null ? "libre" : "asaltado por [" + a.tag + "]") + "\n"));
        }
        c.append(Msg.gris("Entra al laboratorio con al menos " + MIN_MIEMBROS + " del clan y usa /asalto iniciar. 3 oleadas + el jefe en 15 min. 1 por clan por día.\n"));
        c.append(Msg.gris("Premio por participante: 8 fichas, $3.000, botín de laboratorio, 200 XP del pase y puntos de Carrera."));
        return c;
    }

    // ────────────────────────── comandos ──────────────────────────

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // /asalto shows the list, /asalto iniciar starts a raid, and admin subcommands need
        // permission level 2.
        d.register(Commands.literal("asalto")
                .executes(c -> { c.getSource().sendSystemMessage(ver(c.getSource().getPlayerOrException())); return 1; })
                .then(Commands.literal("iniciar").executes(c -> iniciar(c.getSource().getPlayerOrException())))
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("cancelar").then(Commands.argument("lab", StringArgumentType.word()).executes(c -> {
                            // The argument is a zone id, the key of LABS and ACTIVOS, not the
                            // display name.
                            Activo a = ACTIVOS.get(StringArgumentType.getString(c, "lab"));
                            if (a == null) { c.getSource().sendFailure(Msg.error("No hay asalto ahí. Labs: " + String.join(", ", LABS.keySet()))); return 0; }
                            terminar(c.getSource().getServer(), a, false, "lo canceló el staff");
                            return 1;
                        })))
                        .then(Commands.literal("reiniciar")
                                .then(Commands.argument("tag", StringArgumentType.word()).executes(c -> {
                                    var oc = Clanes.get().porTag(StringArgumentType.getString(c, "tag"));
                                    if (oc.isEmpty()) { c.getSource().sendFailure(Msg.error("No existe ese clan.")); return 0; }
                                    // Deleting the clan's entry lets it start again the same day;
                                    // it does not stop a raid already running.
                                    A.obj("hechos").remove(oc.get().id.toString());
                                    A.guardar();
                                    c.getSource().sendSuccess(() -> Msg.ok("El clan puede volver a asaltar hoy."), true);
                                    return 1;
                                })))));
    }
}
