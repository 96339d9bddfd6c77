/*
 * Runs the staging of boss fights on the server: arrival banners, the boss's chat voice, the phase
 * 2 warning, per-player music and the victory sequence. aparecio stores an Estado under the boss
 * entity's UUID in ESTADOS. fase2, murio and tick all read that shared map. tick must be called
 * repeatedly: it works out who is near each boss and sends "tocar"/"parar" packets through musica.
 * It also drops state for bosses whose entity is gone. The sound events are created in the static
 * block, and registrar must attach SONIDOS to the mod bus so they exist before voz plays them.
 */
package com.welvatec.core.zonas;

import java.util.HashMap;
import java.util.Map;

/** Escena de los jefes:
    banner de entrada, música por jefe con sus fases, aviso de fase 2, voz del jefe
    hablando en el chat, y la victoria coreografiada de cada uno. */
public final class JefesEscena {
    private JefesEscena() {}

    /* ═══════ SONIDOS: jefe.musica.X = pista de música; jefe.voz.jefe.momento = su voz ═══════ */
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.sounds.SoundEvent>
        SONIDOS = net.neoforged.neoforge.registries.DeferredRegister.create(
            net.minecraft.core.registries.Registries.SOUND_EVENT, "clubzcore");

    /**
     * Each entry becomes the sound "jefe.musica.<p>". pista() picks the boss id, "mini" or
     * "fase2", and murio sends "victoria".
     */
    static final String[] PISTAS = {"coloso", "carnicero", "reina", "titan", "segador", "fase2", "mini", "victoria"};
    static final String[] CON_VOZ = {"coloso", "carnicero", "reina", "titan", "segador"};
    /**
     * Crossed with CON_VOZ this makes 15 voice ids, for example "jefe.voz.reina.mitad".
     */
    static final String[] MOMENTOS = {"intro", "mitad", "muerte"};
    /**
     * Stores the holder under the same string used as the resource path, so voz can find a sound
     * from the full id alone. The static block calls this, so it must stay below SON's declaration
     * or SON would still be null.
     */
    static void reg(final String id) {
        SON.put(id, SONIDOS.register(id, () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("clubzcore", id))));
    }
    static final Map<String, net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent>>
        SON = new HashMap<>();

    static {
        for (final String p : PISTAS) reg("jefe.musica." + p);
        for (final String j : CON_VOZ) for (final String m : MOMENTOS) reg("jefe.voz." + j + "." + m);
    }

    public static void registrar(final net.neoforged.bus.api.IEventBus modBus) {
        SONIDOS.register(modBus);
    }

    /* ═══════ FRASES estilo heroico — voz del jefe en el chat ═══════ */
    static final Map<String, String> APODO = Map.of(
        "coloso", "El gigante de las ruinas", "carnicero", "El que nunca deja de cortar",
        "reina", "Madre de la plaga", "titan", "La máquina que no perdona",
        "segador", "La muerte bajo la luna roja");
    /**
     * Keys follow "<jefe>.<momento>", the same pair voz uses to build the sound id, so one lookup
     * serves both sound and text.
     */
    static final Map<String, String> FRASE = Map.ofEntries(
        Map.entry("coloso.intro", "¡Pequeños... insectos! ¡Los voy a aplastar a todos!"),
        Map.entry("coloso.mitad", "¿Duele? ¡Ahora sí me hicieron enojar!"),
        Map.entry("coloso.muerte", "Imposible... el Coloso... no puede caer..."),
        Map.entry("carnicero.intro", "Carne fresca... justo a tiempo para la cena."),
        Map.entry("carnicero.mitad", "¡Te voy a cortar en pedacitos!"),
        Map.entry("carnicero.muerte", "Mi cuchilla... se quedó... sin filo..."),
        Map.entry("reina.intro", "Mis hijos tienen hambre... y ustedes son su comida."),
        Map.entry("reina.mitad", "¡Hijos míos! ¡Devórenlos!"),
        Map.entry("reina.muerte", "La plaga... nunca... termina..."),
        Map.entry("titan.intro", "Sistemas en línea. Objetivo detectado. Iniciando exterminio."),
        Map.entry("titan.mitad", "Daño crítico. Activando protocolo de furia."),
        Map.entry("titan.muerte", "Error. Error. Apagando sistemas..."),
        Map.entry("segador.intro", "La luna sangra... y tu alma ya es mía."),
        Map.entry("segador.mitad", "No se puede huir de la muerte."),
        Map.entry("segador.muerte", "Volveré... con la próxima luna roja..."));

    /* ═══════ ESTADO por jefe vivo + oyentes de música ═══════ */
    static final class Estado {
        /**
         * id is the key for music and voice. mini selects the short minijefe path. fase2 is only
         * ever set from false to true.
         */
        String id; boolean mini; boolean fase2;
        /**
         * Players currently being sent this boss's music. tick replaces the set each pass, and
         * murio reads it to send the victory track.
         */
        final java.util.Set<java.util.UUID> oyentes = new java.util.HashSet<>();
        /**
         * Kept because tick only has the UUID and needs a level to look the entity up.
         */
        net.minecraft.server.level.ServerLevel l;
    }
    private static final Map<java.util.UUID, Estado> ESTADOS = new HashMap<>();

    /**
     * mini wins over phase 2, so a minijefe keeps "mini" after fase2. A final boss gets "fase2"
     * once enraged, or its own id before that, e.g. "titan".
     */
    static String pista(final Estado e) { return e.mini ? "mini" : (e.fase2 ? "fase2" : e.id); }
    static void musica(final net.minecraft.server.level.ServerPlayer p, final String accion,
                       final String pista) {
        // The payload is a JSON string such as
        // {"parcial":"musica","accion":"tocar","pista":"coloso"}, sent to one player only.
        final com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("parcial", "musica"); o.addProperty("accion", accion); o.addProperty("pista", pista);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
            new com.welvatec.core.red.Red.Terminal(o.toString()));
    }
    static void voz(final net.minecraft.world.entity.Mob m, final String jefe, final String momento) {
        final net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.sounds.SoundEvent,
            net.minecraft.sounds.SoundEvent> s = SON.get("jefe.voz." + jefe + "." + momento);
        // Ids outside CON_VOZ have no holder, so they get neither the sound nor the chat line.
        if (s == null) return;
        m.level().playSound(null, m.getX(), m.getY(), m.getZ(), s.get(),
            net.minecraft.sounds.SoundSource.HOSTILE, 4f, 1.0f);
        final String f = FRASE.get(jefe + "." + momento);
        // 4096 is 64 squared, so the line reaches players within 64 blocks. Unlike cerca, this
        // includes spectators.
        if (f != null) for (final net.minecraft.server.level.ServerPlayer p
                : ((net.minecraft.server.level.ServerLevel) m.level()).players())
            if (p.distanceToSqr(m) < 4096) p.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(m.getName().getString() + ": ")
                    .withStyle(st -> st.withColor(0xFF7A6B).withBold(true))
                    .append(net.minecraft.network.chat.Component.literal("«" + f + "»")
                        .withStyle(st -> st.withColor(0xF2D7D2).withItalic(true))));
    }
    /**
     * Compares squared distance with r*r and includes the edge. For r = 64 the limit is 4096.
     * Spectators are skipped.
     */
    static java.util.List<net.minecraft.server.level.ServerPlayer> cerca(
            final net.minecraft.world.entity.Mob m, final double r) {
        final java.util.List<net.minecraft.server.level.ServerPlayer> l = new java.util.ArrayList<>();
        for (final net.minecraft.server.level.ServerPlayer p
                : ((net.minecraft.server.level.ServerLevel) m.level()).players())
            if (!p.isSpectator() && p.distanceToSqr(m) <= r * r) l.add(p);
        return l;
    }

    /* ═══════ APARECE un jefe → banner/órbita según rango ═══════ */
    static void aparecio(final net.minecraft.world.entity.Mob m, final String id,
                         final String nombre, final boolean mini, final double escala) {
        final Estado e = new Estado();
        e.id = id; e.mini = mini; e.l = (net.minecraft.server.level.ServerLevel) m.level();
        ESTADOS.put(m.getUUID(), e);
        // A minijefe only gets a 3000 ms banner: it is not frozen and has no voice or roar.
        if (mini) {
            for (final net.minecraft.server.level.ServerPlayer p : cerca(m, 64))
                com.welvatec.core.contenido.Cine.pantalla(p, "⚔ " + nombre.toUpperCase(),
                    "Minijefe", 0xFFC267, 3000, 0.4f, 0);
            return;
        }
        // jefe final: queda quieto 100 ticks mientras dura la presentación
        m.setNoAi(true);
        // Frozen for the 100-tick presentation. The isAlive check avoids touching AI on a boss
        // that died meanwhile.
        com.welvatec.core.contenido.Cine.luego(100, () -> { if (m.isAlive()) m.setNoAi(false); });
        // The orbit is centred at half the bounding-box height.
        final net.minecraft.world.phys.Vec3 c = m.position().add(0, m.getBbHeight() * 0.5, 0);
        final String apodo = APODO.getOrDefault(id, "");
        // Radius and height grow with escala. With escala 2 the radius is 10 and the height 3.5.
        for (final net.minecraft.server.level.ServerPlayer p : cerca(m, 64))
            com.welvatec.core.contenido.Cine.orbita(p, c, 5.0 + escala * 2.5, 1.5 + escala, 5000,
                "☠ " + nombre.toUpperCase(), apodo, 0xFF7A6B, false);
        // Timeline: voice at tick 25, roar and sonic boom at 70, AI back at 100. Each step checks
        // the boss is still alive.
        com.welvatec.core.contenido.Cine.luego(25, () -> { if (m.isAlive()) voz(m, id, "intro"); });
        com.welvatec.core.contenido.Cine.luego(70, () -> {
            if (!m.isAlive()) return;
            m.level().playSound(null, m.blockPosition(), net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
            ((net.minecraft.server.level.ServerLevel) m.level()).sendParticles(
                net.minecraft.core.particles.ParticleTypes.SONIC_BOOM, m.getX(), m.getY() + 1.5, m.getZ(), 1, 0, 0, 0, 0);
        });
    }

    /* ═══════ FASE 2 — se enfurecen de verdad ═══════ */
    static void fase2(final net.minecraft.world.entity.Mob m) {
        final Estado e = ESTADOS.get(m.getUUID());
        // Makes the phase change happen once. A boss with no state, never announced or already
        // removed, is ignored.
        if (e == null || e.fase2) return;
        e.fase2 = true;
        final net.minecraft.server.level.ServerLevel l = (net.minecraft.server.level.ServerLevel) m.level();
        if (!e.mini) voz(m, e.id, "mitad");
        l.playSound(null, m.blockPosition(), net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
            net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.45f);
        l.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, m.getX(), m.getY() + 1, m.getZ(), 1, 0, 0, 0, 0);
        l.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME, m.getX(), m.getY() + 1, m.getZ(), 80, 1.5, 1.5, 1.5, 0.15);
        for (final net.minecraft.server.level.ServerPlayer p : cerca(m, 64)) {
            com.welvatec.core.contenido.Cine.pantalla(p, "⚠ FASE 2", m.getName().getString() + " se enfurece",
                0xFF7A6B, 3000, 0.9f, 0);
            // Only current listeners switch tracks here. Players who arrive later get the new
            // track from tick, because pista now returns "fase2".
            if (!e.mini && e.oyentes.contains(p.getUUID())) musica(p, "tocar", pista(e)); // música de fase 2
        }
    }

    /* ═══════ MURIÓ → estallido + pantalla para quien peleó ═══════ */
    static void murio(final net.minecraft.world.entity.Mob m, final net.minecraft.server.level.ServerPlayer asesino) {
        // Removing first means later calls for the same boss return early, and tick will not send
        // "parar" over the victory track.
        final Estado e = ESTADOS.remove(m.getUUID());
        if (e == null) return;
        final net.minecraft.server.level.ServerLevel l = (net.minecraft.server.level.ServerLevel) m.level();
        for (final java.util.UUID u : e.oyentes) {
            final net.minecraft.server.level.ServerPlayer p = l.getServer().getPlayerList().getPlayer(u);
            if (p != null) musica(p, "victoria", "victoria");
        }
        if (!e.mini) voz(m, e.id, "muerte");
        // estallido escalonado sobre el cuerpo
        final net.minecraft.world.phys.Vec3 c = m.position();
        // Six bursts at ticks 0, 6 … 30. kk%3-1 moves x by -1.5, 0 or 1.5, and kk/3 puts z at -1
        // or +1. Height rises 0.4 per burst and pitch from 0.7 to 0.95.
        for (int k = 0; k < 6; k++) {
            final int kk = k;
            com.welvatec.core.contenido.Cine.luego(k * 6, () -> {
                l.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    c.x + (kk % 3 - 1) * 1.5, c.y + 1 + kk * 0.4, c.z + (kk / 3 - 0.5) * 2, 3, 0.5, 0.5, 0.5, 0);
                l.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                    c.x, c.y + 1.5, c.z, 40, 0.8, 1.2, 0.8, 0.5);
                l.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 0.7f + kk * 0.05f);
            });
        }
        // Minijefes stop after the music and burst, with no death voice, banner or log line.
        if (e.mini) return;
        // anuncio a todos los que estaban peleando
        final java.util.List<net.minecraft.server.level.ServerPlayer> pelearon = cerca(m, 48);
        final StringBuilder nombres = new StringBuilder();
        for (final net.minecraft.server.level.ServerPlayer p : pelearon)
            nombres.append(nombres.length() > 0 ? ", " : "").append(p.getGameProfile().getName());
        // With nobody within 48 blocks it falls back to the killer's name, or an empty string when
        // there is none.
        String sub = nombres.length() > 0 ? nombres.toString()
            : (asesino != null ? asesino.getGameProfile().getName() : "");
        // Cut to 57 characters plus "...", so the subtitle never exceeds 60.
        if (sub.length() > 60) sub = sub.substring(0, 57) + "...";
        final String fsub = sub;
        com.welvatec.core.contenido.Cine.luego(30, () -> {
            for (final net.minecraft.server.level.ServerPlayer p : pelearon)
                if (p.hasDisconnected() || !p.isAlive()) continue;
                else com.welvatec.core.contenido.Cine.orbita(p, c.add(0, 1, 0), 6, 3.5, 4500,
                    "☠ JEFE DERROTADO", fsub, 0x5CFF8A, false);
        });
        // With an empty subtitle the log names "alguien".
        com.welvatec.core.WelvaTecCore.LOG.info("[DISCORD-ANUNCIO] ☠ {} fue derrotado por {}.",
            m.getName().getString(), fsub.isEmpty() ? "alguien" : fsub);
    }

    /** Mantiene el estado de música/oyentes de cada jefe vivo. */
    static void tick() {
        // An explicit iterator so entries can be removed safely during the loop.
        final java.util.Iterator<Map.Entry<java.util.UUID, Estado>> it = ESTADOS.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<java.util.UUID, Estado> en = it.next();
            final Estado e = en.getValue();
            final net.minecraft.world.entity.Entity m = e.l.getEntity(en.getKey());
            // A missing entity, for example one not found in the level, is treated like a dead
            // one: listeners get "parar" and the state is dropped. A later fase2 or murio for it
            // then does nothing.
            if (m == null || !m.isAlive()) {
                for (final java.util.UUID u : e.oyentes) {
                    final net.minecraft.server.level.ServerPlayer p = e.l.getServer().getPlayerList().getPlayer(u);
                    if (p != null) musica(p, "parar", "");
                }
                it.remove(); continue;
            }
            final java.util.Set<java.util.UUID> ahora = new java.util.HashSet<>();
            for (final net.minecraft.server.level.ServerPlayer p : e.l.players()) {
                // Hysteresis: a new player joins under 64 blocks (4096), and a current listener
                // stays until 80 (6400). A player near 64 does not toggle music every tick.
                final double r = e.oyentes.contains(p.getUUID()) ? 6400 : 4096; // entra 64 / sale 80 (no parpadea)
                if (p.distanceToSqr(m) < r) ahora.add(p.getUUID());
            }
            // Only newcomers get "tocar" with the current track. Players already listening are not
            // re-sent it.
            for (final java.util.UUID u : ahora) if (!e.oyentes.contains(u)) {
                final net.minecraft.server.level.ServerPlayer p = e.l.getServer().getPlayerList().getPlayer(u);
                if (p != null) musica(p, "tocar", pista(e));
            }
            // Players who left the range get "parar". Offline players are skipped, since getPlayer
            // returns null.
            for (final java.util.UUID u : e.oyentes) if (!ahora.contains(u)) {
                final net.minecraft.server.level.ServerPlayer p = e.l.getServer().getPlayerList().getPlayer(u);
                if (p != null) musica(p, "parar", "");
            }
            e.oyentes.clear(); e.oyentes.addAll(ahora);
        }
    }
}
