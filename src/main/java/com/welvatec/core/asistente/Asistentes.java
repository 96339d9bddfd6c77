/*
 * Keeps one companion entity beside every online player and handles its looks, speech and
 * commands. VIVOS maps each owner UUID to its live entity. Every second alTick recreates a missing
 * entity through asegurar, and alSalir or esconder discard it. Colors, cosmetics, purchases and
 * the muted and hidden flags are integer entries in the player's progreso map: they are read
 * through Adjuntos.de and written back with Adjuntos.guardar, and purchases are charged through
 * Economia. Speech flows from decir through Personalidad.adaptar to decirTal. decirTal stamps
 * ULTIMA_FRASE, which is the clock that hablar's cooldowns read.
 */
package com.welvatec.core.asistente;

import com.welvatec.core.acceso.Acceso;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.misiones.Misiones;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Asistentes {

    /**
     * Entries in these deferred registers only take effect once registrar has attached them to a
     * bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTIDADES = DeferredRegister.create(Registries.ENTITY_TYPE, "clubzcore");

    public static final DeferredRegister<SoundEvent> SONIDOS = DeferredRegister.create(Registries.SOUND_EVENT, "clubzcore");
    /**
     * Maps a short voice key to its registered sound. decirTal plays a voice only when its key is
     * present here.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> VOCES = new HashMap<>();
    static {
        // The keys consejo0 to consejo9 must match the indexes of CONSEJOS, because hablar builds
        // the key as "consejo" + i. A tip without a matching key gets no sound at all.
        for (String k : new String[]{"saludo", "vida_baja", "noche", "mision", "feliz", "radiacion", "jefe", "toxico",
                "consejo0", "consejo1", "consejo2", "consejo3", "consejo4", "consejo5", "consejo6", "consejo7",
                "consejo8", "consejo9"}) {
            // The sound is registered and later referenced under the same id,
            // clubzcore:asistente.<key>.
            VOCES.put(k, SONIDOS.register("asistente." + k,
                    () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("clubzcore", "asistente." + k))));
        }
    }

    /**
     * Holds at most one entity per owner. Entries can go stale once an entity is removed, so every
     * reader checks isRemoved before using one.
     */
    private static final Map<UUID, Asistente> VIVOS = new HashMap<>();
    /**
     * Players already greeted in this session. alSalir clears the entry, so the greeting repeats
     * after the next login.
     */
    private static final Set<UUID> SALUDADOS = new HashSet<>();

    private static final Map<UUID, Long> ULTIMA_VOZ_FELIZ = new HashMap<>();

    /**
     * Progreso key for the hidden flag. Any value above 0 means hidden, and showing the entity
     * again removes the key.
     */
    private static final String CLAVE = "asistente:oculto";

    /** Un color del catálogo. */
    public record Color(String id, String nombre, int rgb, long precio) {}
    /** Catálogo de colores del Asistente: rgb + precio. -1 = exclusivo VIP. */
    public static final java.util.List<Color> COLORES = java.util.List.of(
            new Color("acero",      "Acero",              0x5A6A64, 0),
            new Color("negro",      "Negro táctico",      0x2A2D2C, 3000),
            new Color("blanco",     "Blanco laboratorio", 0xE8ECEA, 3000),
            new Color("verde",      "Verde militar",      0x4F6B3A, 5000),
            new Color("rojo",       "Rojo alerta",        0xB0302A, 8000),
            new Color("azul",       "Azul eléctrico",     0x2F6FD0, 8000),
            new Color("morado",     "Morado radiactivo",  0x7A3FC0, 12000),
            new Color("rosa",       "Rosa neón",          0xFF5FB0, 12000),
            new Color("oro",        "Oro",                0xE0B030, 30000),
            new Color("benefactor", "Benefactor (exclusivo VIP)", 0xFF3D3D, -1));

    /** Un ítem cosmético (sombrero, aura…). */
    public record Cos(String id, String nombre, long precio) {}
    /** Los cosméticos por categoría. 0 = sin nada (gratis), -1 = exclusivo VIP. */
    public static final Map<String, java.util.List<Cos>> COSMETICOS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps the categories in insertion order. A player's equipped cosmetic is
        // stored as a list position, and index 0 is always the free "none" entry. Inserting or
        // reordering entries therefore changes what existing players appear to wear.
        COSMETICOS.put("sombrero", java.util.List.of(
                new Cos("ninguno",    "Sin sombrero",          0),
                new Cos("halo",       "Halo dorado",           8000),
                new Cos("antenas",    "Antenas de insecto",    6000),
                new Cos("conejo",     "Orejas de conejo",      7000),
                new Cos("helice",     "Gorra con hélice",      9000),
                new Cos("copa",       "Sombrero de copa",      10000),
                new Cos("auriculares","Auriculares RGB",       12000),
                new Cos("mago",       "Gorro de mago",         14000),
                new Cos("corona_neon","Corona de neón",        15000),
                new Cos("llama",      "Llama eterna",          16000),
                new Cos("nube",       "Nube de tormenta",      18000),
                new Cos("corona_holo","Corona holográfica (VIP)", -1)));
        COSMETICOS.put("aura", java.util.List.of(
                new Cos("ninguna",    "Sin aura",      0),
                new Cos("corazones",  "Corazones",     9000),
                new Cos("orbitas",    "Anillos orbitales", 10000),
                new Cos("espiral",    "Espiral de energía", 12000),
                new Cos("fuego",      "Fuego",         12000),
                new Cos("radiactiva", "Radiactiva",    12000),
                new Cos("escarcha",   "Escarcha",      12000),
                new Cos("electrica",  "Campo eléctrico", 14000),
                new Cos("petalos",    "Pétalos",       15000),
                new Cos("galaxia",    "Galaxia",       20000),
                new Cos("estelar",    "Estelar (VIP)", -1)));
        // The VIP entry is not last in this list. tieneCos recognises VIP items by their negative
        // price, not by their position.
        COSMETICOS.put("disfraz", java.util.List.of(
                new Cos("ninguno",    "Sin disfraz",    0),
                new Cos("toxico",     "Tóxico",         15000),
                new Cos("lava",       "Lava",           18000),
                new Cos("fantasma",   "Fantasma",       18000),
                new Cos("holografico","Holográfico",    20000),
                new Cos("glitch",     "Glitch",         20000),
                new Cos("robot",      "Robot de guerra",22000),
                new Cos("cromado",    "Cromado",        25000),
                new Cos("demonio",    "Demonio (VIP)",  -1),
                new Cos("tung",       "Tungtungsito",   30000)));
    }

    /** Índice del cosmético equipado en la categoría dada. 0 = ninguno. */
    public static int cosmetico(ServerPlayer p, String cat) {
        // The equipped index is stored under "asis2:<cat>" and defaults to 0, which means none.
        int i = Adjuntos.de(p).progreso.getOrDefault("asis2:" + cat, 0);
        // Clamps the stored value to the list. For example, a stored 15 in "sombrero" (12 entries)
        // becomes 11, and a negative value becomes 0. cat must be a key of COSMETICOS; otherwise
        // get returns null and size() throws.
        return Math.max(0, Math.min(COSMETICOS.get(cat).size() - 1, i));
    }
    /** ¿Ya compró ese ítem (o lo tiene por defecto)? */
    public static boolean tieneCos(ServerPlayer p, String cat, int i) {
        var c = COSMETICOS.get(cat).get(i);
        // Free items, and every item for players with permission level 2, count as owned without a
        // purchase.
        if (c.precio() == 0 || p.hasPermissions(2)) return true;
        // Items priced -1 are owned through the welvatec.benefactor permission. Without it, only a
        // purchase flag can unlock them, and darCos can set that flag.
        if (c.precio() < 0 && Rangos.puede(p, "welvatec.benefactor")) return true; // VIP
        // The purchase flag is keyed by item id rather than index, so it survives reordering of
        // the list.
        return Adjuntos.de(p).progreso.getOrDefault("asis2:cos:" + cat + ":" + c.id(), 0) > 0;
    }
    /** Equipa un cosmético comprándolo si hace falta. Devuelve mensaje. */
    public static String usarCos(ServerPlayer p, String cat, int i) {
        java.util.List<Cos> lista = COSMETICOS.get(cat);
        // An unknown category or an out-of-range index returns an empty message and changes
        // nothing.
        if (lista == null || i < 0 || i >= lista.size()) return "";
        Cos c = lista.get(i);
        var d = Adjuntos.de(p);
        if (!tieneCos(p, cat, i)) {
            // Failure messages begin with "!". The VIP case is checked before any charge is
            // attempted.
            if (c.precio() < 0) return "!Es exclusivo (tienda VIP).";
            // When quitar reports insufficient funds, nothing is written and the previous cosmetic
            // stays equipped.
            if (!Economia.get().quitar(p.getUUID(), c.precio()))
                return "!No te alcanza: $" + String.format("%,d", c.precio()) + ".";
            // Ownership is recorded at purchase, so equipping the item again later costs nothing.
            d.progreso.put("asis2:cos:" + cat + ":" + c.id(), 1);
        }
        d.progreso.put("asis2:" + cat, i);
        // The equip and any purchase flag are persisted together in a single save.
        Adjuntos.guardar(p, d);
        Asistente a = VIVOS.get(p.getUUID());
        if (a != null && !a.isRemoved()) {
            // All three categories are re-read through cosmetico, so the live entity updates at
            // once with clamped values and does not need to respawn.
            a.fijarCosmeticos(cosmetico(p, "sombrero"), cosmetico(p, "aura"), cosmetico(p, "disfraz"));
            a.fijarCara(1); // sonríe al estrenar su cosmético
        }
        // Index 0 is the "none" entry, so equipping it reports removal.
        return i == 0 ? "Quitado." : "Tu asistente ahora tiene: " + c.nombre() + ".";
    }
    /** Regala un cosmético por id (color, sombrero, aura, disfraz). */
    public static boolean darCos(ServerPlayer p, String cat, String id) {
        // The "color" category is delegated to darColor and always reports success, even for an id
        // that is not in COLORES.
        if (cat.equals("color")) { darColor(p, id); return true; }
        // Only the category is validated. An unknown id writes a flag that no list entry matches.
        if (!COSMETICOS.containsKey(cat)) return false;
        var d = Adjuntos.de(p);
        d.progreso.put("asis2:cos:" + cat + ":" + id, 1);
        Adjuntos.guardar(p, d);
        return true;
    }

    /** Color activo del Asistente del jugador (RGB). */
    public static int color(ServerPlayer p) {
        // The selected color index is stored under "asistente:color" and defaults to 0, which is
        // the free acero.
        int i = Adjuntos.de(p).progreso.getOrDefault("asistente:color", 0);
        // An out-of-range stored index is clamped to the nearest end of COLORES before its rgb is
        // read.
        return COLORES.get(Math.max(0, Math.min(COLORES.size() - 1, i))).rgb();
    }
    public static int colorIndice(ServerPlayer p) {
        // Unlike color, this returns the raw stored value without clamping it.
        return Adjuntos.de(p).progreso.getOrDefault("asistente:color", 0);
    }
    /** ¿Ya tiene ese color (o lo tiene por defecto / es VIP)? */
    public static boolean tieneColor(ServerPlayer p, int i) {
        // i must be a valid index because get throws otherwise. usarColor checks the range before
        // calling this.
        var c = COLORES.get(i);
        // The VIP color is recognised by its id here. A player without the permission can still
        // own it through a darColor grant.
        if (c.id().equals("benefactor") && Rangos.puede(p, "welvatec.benefactor")) return true; // exclusivo VIP
        return c.precio() == 0 || p.hasPermissions(2)
                || Adjuntos.de(p).progreso.getOrDefault("asistente:col:" + c.id(), 0) > 0;
    }
    /** Equipa el color {@code i}, comprándolo si hace falta. Devuelve mensaje (vacío si el índice no vale). */
    public static String usarColor(ServerPlayer p, int i) {
        // An invalid index returns an empty message, mirroring usarCos.
        if (i < 0 || i >= COLORES.size()) return "";
        Color c = COLORES.get(i);
        var d = Adjuntos.de(p);
        if (!tieneColor(p, i)) {
            if (c.precio() < 0) return "!Ese color es exclusivo (tienda VIP).";
            // A failed charge leaves both the stored color and the ownership flags untouched.
            if (!Economia.get().quitar(p.getUUID(), c.precio()))
                return "!No te alcanza: $" + String.format("%,d", c.precio()) + ".";
            d.progreso.put("asistente:col:" + c.id(), 1);
        }
        d.progreso.put("asistente:color", i);
        Adjuntos.guardar(p, d);
        Asistente a = VIVOS.get(p.getUUID());
        // The live entity is tinted immediately. Without a live entity, asegurar applies the
        // stored color at the next spawn.
        if (a != null && !a.isRemoved()) { a.fijarColor(c.rgb()); a.fijarCara(1); } // sonríe y se tiñe
        return "Tu asistente ahora es " + c.nombre() + ".";
    }
    /** Regala un color por id (desbloquea sin cobrar). */
    public static void darColor(ServerPlayer p, String id) {
        // The id is not checked against COLORES, and no money is taken.
        var d = Adjuntos.de(p);
        d.progreso.put("asistente:col:" + id, 1);
        Adjuntos.guardar(p, d);
    }

    /** ¿El Asistente te habla? Por defecto sí. */
    public static boolean hablador(ServerPlayer p) {
        // A missing or zero "asistente:mudo" entry means the companion talks.
        return Adjuntos.de(p).progreso.getOrDefault("asistente:mudo", 0) == 0;
    }
    /** Activa o silencia al Asistente (charla). */
    public static void fijarHablador(ServerPlayer p, boolean si) {
        var d = Adjuntos.de(p);
        // Unmuting removes the key instead of storing 0, so the default applies again.
        if (si) d.progreso.remove("asistente:mudo"); else d.progreso.put("asistente:mudo", 1);
        Adjuntos.guardar(p, d);
    }
    /** Pone una frase del Asistente en el chat (siempre), sin voz propia. */
    public static void decir(ServerPlayer p, String frase) {
        // Passing a null voice makes decirTal play its generic chime instead of a voice.
        decir(p, frase, null);
    }

    /** Habla adaptando la frase a su personalidad. {@code voz} opcional toca un sonido. */
    public static void decir(ServerPlayer p, String frase, String voz) {
        // The phrase is rewritten by Personalidad.adaptar. Callers that want the text unchanged
        // call decirTal directly.
        decirTal(p, Personalidad.adaptar(p, frase), voz);
    }

    /** La instancia viva del Asistente del jugador, o null. */
    public static Asistente vivo(ServerPlayer p) {
        Asistente a = VIVOS.get(p.getUUID());
        // Stale or removed entries are reported as null, so callers need only a null check.
        return a != null && !a.isRemoved() ? a : null;
    }

    /** Dice la frase tal cual, con su voz si la tiene. */
    public static void decirTal(ServerPlayer p, String frase, String voz) {
        // A non-null key that is not in VOCES plays nothing at all, because the fallback chime
        // below fires only when voz is null.
        if (voz != null && VOCES.containsKey(voz)) {
            p.playNotifySound(VOCES.get(voz).get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            // Las voces de alarma (vida_baja/radiacion/jefe) no sonríen; cualquier otra, sí.
            Asistente a = VIVOS.get(p.getUUID());
            // The alarm voices (vida_baja, radiacion, jefe) leave the face unchanged. Every other
            // known voice makes the companion smile.
            if (a != null && !a.isRemoved() && !voz.equals("vida_baja") && !voz.equals("radiacion") && !voz.equals("jefe"))
                a.fijarCara(1); // sonríe
        }
        p.sendSystemMessage(Component.literal("◉ ").withStyle(s -> s.withColor(0x5CFF8A))
                .append(Component.literal("Asistente » ").withStyle(s -> s.withColor(0x2F8A4C)))
                .append(Component.literal(frase).withStyle(s -> s.withColor(0xD6E8DA))));
        // Only lines with no voice key get this chime.
        if (voz == null) p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.6F);
        // Every spoken line, including lines from avisar and other callers, resets the clock that
        // hablar's cooldowns measure.
        ULTIMA_FRASE.put(p.getUUID(), System.currentTimeMillis());
    }

    /** Dice a cada jugador una frase según su estado (cooldown 6 min, respeta el silencio). */
    private static final Map<UUID, Long> ULTIMA_FRASE = new HashMap<>();

    /**
     * Runs about every 10 seconds for each player and says at most one line. The checks run in
     * priority order: low health, nightfall, a finished mission, then an occasional tip.
     */
    private static void hablar(ServerPlayer p) {
        if (!hablador(p) || oculto(p)) return;
        long ahora = System.currentTimeMillis();
        // The first call seeds the clock 240000 ms in the past. Against the 360000 ms cooldown,
        // that makes the first proactive line about 2 minutes in (360000 - 240000 = 120000).
        long ult = ULTIMA_FRASE.computeIfAbsent(p.getUUID(), k -> ahora - 240000L); // 1ª al ~2 min
        // Vida baja = urgencia (cooldown corto, ignora enfriamiento general).
        if (p.getHealth() < p.getMaxHealth() * 0.3f && ahora - ult > 60000L) {
            // This triggers below 30% of max health, for example under 6 of 20, and needs only 60
            // s since the last line, bypassing the 6 minute cooldown.
            decir(p, "¡Te están destrozando! Sal de ahí y cúrate. ¡Ya!", "vida_baja");
            return;
        }
        // All non-urgent lines require 6 minutes since the last spoken line.
        if (ahora - ult < 360000L) return; // proactivo máx. cada 6 min
        // The day time is reduced to a 0–23999 tick cycle. The 12500–13300 window lasts 800 ticks
        // (about 40 s), so a 200-tick check can land in it several times, but the cooldown allows
        // only one line.
        long hora = p.level().getDayTime() % 24000L;
        if (hora > 12500L && hora < 13300L) {
            decir(p, "Cae la noche. Los zombis se ponen rápidos… nosotros más.", "noche");
            return;
        }
        // Misiones.primeraLista returns null when no mission is ready to claim.
        String lista = Misiones.primeraLista(p);
        if (lista != null) {
            decir(p, "Misión lista: " + lista + ". Cóbrala, te la ganaste. Clic derecho sobre mí.", "mision");
            return;
        }
        // No hay nada urgente: a veces un consejo del juego, otras, silencio.
        if (AZAR.nextInt(3) == 0) {
            // The tip index doubles as the voice key suffix, consejo0 to consejo9.
            int i = AZAR.nextInt(CONSEJOS.length);
            decir(p, CONSEJOS[i], "consejo" + i);
        } else {
            // Two times in three nothing is said. The clock is backdated 180000 ms, so the next
            // attempt passes the 360000 ms check after 180000 ms, about 3 minutes.
            ULTIMA_FRASE.put(p.getUUID(), ahora - 180000L); // silencio: prueba otra vez en ~3 min
        }
    }

    /**
     * One shared generator serves both the tip-or-silence roll and the tip choice.
     */
    private static final java.util.Random AZAR = new java.util.Random();

    /** Consejos del juego para la charla. */
    private static final String[] CONSEJOS = {
        "Las vendas curan una parte del cuerpo; el botiquín, varias. Lleva de las dos, yo no curo.",
        "Sin Motor, tu base es de cualquiera. Revisa su combustible con /motor.",
        "Mejora tus paredes con el martillo. La paja la tumba cualquier zombi. La piedra, no.",
        "Los cofres de la ciudad se rellenan cada pocas horas. Llega primero: el segundo no se lleva nada.",
        "Pon sacos de dormir en tu base. Morir es inevitable; reaparecer lejos, no.",
        "Las misiones dan fichas y las fichas compran armas. Ya sabes dónde está el dinero: tecla J.",
        "Hierve el agua antes de tomarla. Yo no tengo estómago. Tú sí.",
        "Si te desconectas en pleno combate, mueres. Ni lo pienses.",
        "Tu clan puede asaltar un laboratorio con /asalto. Oleadas, un jefe y botín de verdad. ¿Vamos?",
        "Cuando suena la sirena, el aire se vuelve tóxico. Máscara con filtro o techo. Sin excusas."
    };

    /** El Asistente celebra algo del jugador (misión, victoria, trato): voz "feliz", como mucho una vez por minuto. */
    public static void feliz(ServerPlayer p) {
        long ahora = System.currentTimeMillis();
        Long ult = ULTIMA_VOZ_FELIZ.get(p.getUUID());
        if (ult != null && ahora - ult < 60000L) return;
        ULTIMA_VOZ_FELIZ.put(p.getUUID(), ahora);
        avisar(p, "¡Así se hace! Eso sí que me alegra.", "feliz");
    }

    /** Le dice algo al Asistente del jugador si no está silenciado ni escondido. */
    public static void avisar(ServerPlayer p, String frase, String voz) {
        // avisar is the gated entry point. decir and decirTal ignore the muted and hidden flags.
        if (hablador(p) && !oculto(p)) decir(p, frase, voz);
    }

    /** ¿El jugador tiene escondido a su Asistente? */
    public static boolean oculto(ServerPlayer p) {
        // The hidden flag is read from the saved progreso map on every call, so it persists across
        // sessions.
        return Adjuntos.de(p).progreso.getOrDefault(CLAVE, 0) > 0;
    }
    /**
     * Toggles the hidden flag. It persists the flag before touching the entity, because asegurar
     * reads that flag.
     */
    public static void esconder(ServerPlayer p, boolean esconder) {
        var d = Adjuntos.de(p);
        if (esconder) d.progreso.put(CLAVE, 1); else d.progreso.remove(CLAVE);
        Adjuntos.guardar(p, d);
        if (esconder) {
            // This discards the entity now, and asegurar will not recreate it while the flag is
            // set.
            quitar(p.getUUID());
            p.sendSystemMessage(Msg.gris("Tu asistente se escondió. Vuelve a llamarlo con /asistente o desde la Terminal (J)."));
        } else {
            // asegurar must run after the flag is removed, or its hidden check would return early.
            asegurar(p); // lo crea AHORA, no espera al salto del tick: aparece al instante
            // Removing the timestamp makes hablar seed it again, which gives a first chat about 2
            // minutes later.
            ULTIMA_FRASE.remove(p.getUUID()); // que su primera charla sea pronto
            p.sendSystemMessage(Msg.ok("Tu asistente está contigo. Clic derecho para abrir la Terminal, Shift + clic derecho para esconderlo."));
        }
    }

    /**
     * Drops the mapping and discards the entity if it is still in the world. An absent entry is a
     * no-op.
     */
    private static void quitar(java.util.UUID u) {
        Asistente a = VIVOS.remove(u);
        if (a != null && !a.isRemoved()) a.discard();
    }

    private Asistentes() {}

    /**
     * Attaches both deferred registers to the given bus, which is what makes TIPO and the voices
     * usable.
     */
    public static void registrar(IEventBus bus) {
        ENTIDADES.register(bus);
        SONIDOS.register(bus);
    }

    /** Crea al Asistente del jugador si le falta. */
    private static void asegurar(ServerPlayer p) {
        // Oculto (/asistente): no lo recrees ni lo teletransportes.
        if (oculto(p)) return;
        // Sin Asistente antes de aceptar términos ni en espectador.
        if (p.isSpectator() || Acceso.pendiente(p)) return;
        // The entity is rebuilt when it is missing, removed, or in a different level than its
        // owner. Changing dimension therefore respawns it rather than moving it.
        Asistente a = VIVOS.get(p.getUUID());
        if (a == null || a.isRemoved() || a.level() != p.level()) {
            quitar(p.getUUID());
            ServerLevel lvl = p.serverLevel();
            // create can return null. In that case nothing is stored, and the next one-second pass
            // tries again.
            Asistente n = TIPO.get().create(lvl);
            if (n == null) return;
            n.fijarDueno(p.getUUID());
            // Color y cosméticos del Asistente (se ven en él in-world).
            n.fijarColor(color(p));
            n.fijarCosmeticos(cosmetico(p, "sombrero"), cosmetico(p, "aura"), cosmetico(p, "disfraz"));
            // Asistente.objetivo supplies the follow position, so the new entity appears beside
            // the player instead of at a default spot.
            double[] o = Asistente.objetivo(p, lvl.getGameTime(), 0f); // nace ya al lado
            n.setPos(o[0], o[1], o[2]);
            lvl.addFreshEntity(n);
            // The mapping is stored only after the entity has been added to the level.
            VIVOS.put(p.getUUID(), n);
            // Primera vez que lo ve: se presenta (respeta el silencio).
            if (SALUDADOS.add(p.getUUID()) && hablador(p)) {
                // SALUDADOS.add runs before the muted check, so a muted player is marked as
                // greeted without hearing the greeting. server.execute defers the message until
                // after the current tick's work.
                p.server.execute(() -> decir(p, "Aquí estoy, jefe. Conmigo no hay pierde. Clic derecho sobre mí y te abro la Terminal. Si quieres hablar, escribe: asistente, y lo que sea.", "saludo"));
            }
        }
    }

    /** Cada segundo, cada jugador vivo tiene a su Asistente a su lado. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs once every 20 ticks, about once a second. Speech runs every 200 ticks, and the
        // removeIf afterwards drops entries whose entity is removed and whose owner is offline.
        if (e.getServer().getTickCount() % 20 != 0) return;
        // Every online player gets asegurar each second, which also handles hidden, spectator and
        // pending-access players by returning early.
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            asegurar(p);
            // Cada ~10 s, charla según su estado (si no está silenciado).
            if (e.getServer().getTickCount() % 200 == 0) hablar(p);
        }
        // Limpieza de los que se desconectaron.
        VIVOS.entrySet().removeIf(en -> en.getValue().isRemoved()
                && e.getServer().getPlayerList().getPlayer(en.getKey()) == null);
    }

    /**
     * On logout the greeting state is forgotten and the entity is discarded, so the next login
     * respawns it and greets again.
     */
    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        SALUDADOS.remove(e.getEntity().getUUID());
        // Que al volver le salude de nuevo, como si fuera la primera vez.
        quitar(e.getEntity().getUUID());
    }

    /**
     * noSave keeps the entity out of saved world data, so after a restart it exists only once
     * asegurar recreates it. The entity is a small 0.45 cube, tracked within 8 chunks, updated
     * every 20 ticks and immune to fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Asistente>> TIPO = ENTIDADES.register("asistente",
            () -> EntityType.Builder.of(Asistente::new, MobCategory.MISC)
                    .sized(0.45f, 0.45f).clientTrackingRange(8).updateInterval(20).noSave().fireImmune()
                    .build("asistente"));

    /** Registra /asistente (esconder o mostrar) y los comandos de admin para regalar cosméticos y colores. */
    public static void registrarComandos(CommandDispatcher<CommandSourceStack> d) {
        // Bare /asistente toggles the caller's hidden state and needs a player source. The "dar"
        // and "color" branches require permission level 2.
        d.register(Commands.literal("asistente")
                // Local: oculta o muestra tu propio Asistente (cualquier jugador).
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    esconder(p, !oculto(p));
                    return 1;
                })
                // Admin: regalar cosméticos / color a un jugador.
                .then(Commands.literal("dar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("cat", StringArgumentType.word())
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(c -> {
                                                    ServerPlayer p = EntityArgument.getPlayer(c, "jugador");
                                                    // darCos returns false only for an unknown category.
                                                    // The id itself is never validated.
                                                    boolean ok = darCos(p, StringArgumentType.getString(c, "cat"),
                                                            StringArgumentType.getString(c, "id"));
                                                    // The error text lists the valid categories and is
                                                    // shown only when darCos rejects the category.
                                                    c.getSource().sendSuccess(() -> ok
                                                            ? Msg.ok("Cosmético dado a " + p.getGameProfile().getName())
                                                            : Msg.error("Categorías: color, sombrero, aura, disfraz"), true);
                                                    return 1;
                                                })))))
                .then(Commands.literal("color").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(c -> {
                                            ServerPlayer p = EntityArgument.getPlayer(c, "jugador");
                                            // The color id is unchecked, so any word is accepted
                                            // and reported as given.
                                            darColor(p, StringArgumentType.getString(c, "id"));
                                            c.getSource().sendSuccess(() -> Msg.ok(
                                                    "Color dado a " + p.getGameProfile().getName()), true);
                                            return 1;
                                        })))));
    }
}
