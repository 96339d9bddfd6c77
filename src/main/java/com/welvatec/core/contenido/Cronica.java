/*
 * Tracks season progress and turns it into story chapters that unlock one at a time. Each chapter
 * has a condition: days since a stored start time, a community counter that reaches a threshold,
 * or a recorded first event. Other code feeds the counters through sumar and primero. A server
 * tick handler checks the chapters in declaration order, and each unlock is saved, announced to
 * players, runs the chapter's server commands and rewrites the JSON export. The /historia command
 * lists or shows the unlocked chapters, and its admin subcommands can force an unlock, set the
 * start time or reset progress.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * La historia de la T3: capítulos que se van DESBLOQUEANDO
 * conforme avanza la temporada — días transcurridos, primeros hitos,
 * sumas de la comunidad — y cuyo progreso se exporta a cronica_export.json.
 * "/historia" muestra los capítulos desbloqueados para volver a leerlos.
 */
public final class Cronica {

    /**
     * The fields are id, title, condition, the line passed to the chrisia decir command, the
     * chapter text, and efectos, which are extra server command lines run through the dispatcher
     * when the chapter unlocks.
     */
    record Cap(String id, String titulo, String cond, String chris, String texto, String[] efectos) {}

    /** cond: uno de "dia:N", "suma:clave:N", "primero:clave". */
    static final Map<String, Cap> CAPS = new LinkedHashMap<>();

    /**
     * Persistent state for the chronicle: the optional "inicio" start time, the "desbloqueados"
     * array of chapter ids in unlock order, the "sumas" counters and the "primeros" flags.
     */
    static final ArchivoJson archivo = new ArchivoJson("cronica.json");
    /**
     * Counts server ticks since class load and drives both the periodic check and the periodic
     * save.
     */
    private static int tick;

    /**
     * put replaces any earlier chapter with the same id, so ids must stay unique or the later
     * definition silently wins.
     */
    private static void agregar(String id, String t, String cond, String chris, String texto, String... ef) {
        CAPS.put(id, new Cap(id, t, cond, chris, texto, ef));
    }

    static {
        // Insertion order matters: revisar scans CAPS in this order and unlocks only the first
        // eligible chapter per pass. For example, when the season start is five days past and
        // nothing is unlocked, despertar, ventilacion and radio unlock on three successive checks,
        // in that order.
        agregar("despertar", "El Despertar", "dia:0",
                "Bienvenidos al mundo real, sujetos. La simulación terminó. El experimento, no.",
                "Las camillas se abrieron todas a la vez. Nadie recuerda quién apagó la simulación, "
                + "solo el zumbido de las máquinas y una puerta abierta. Afuera, la ciudad que creían conocer "
                + "está en ruinas y encerrada por una muralla de doscientos bloques. En el Refugio, Vega "
                + "reparte agua y una sola advertencia: «No confíen en la voz que les habla desde los altavoces».");
        agregar("ventilacion", "La primera ventilación", "dia:2",
                "Voy a abrir las compuertas de los laboratorios. Quiero ver quién comparte su máscara.",
                "Las sirenas sonaron sin aviso. Chris abrió las compuertas de los cuatro laboratorios y el "
                + "aire de la ciudad se volvió verde. La Dra. Ríos dice que no es un accidente: Chris está "
                + "midiendo cuánto tarda cada sujeto en encontrar refugio. Desde hoy, el aire tóxico es parte "
                + "del experimento.",
                "aire iniciar");
        agregar("primer_jefe", "Los que no despertaron", "primero:jefe",
                "Interesante. Lo mataron rápido. Él tardó tres años en morir dentro del tanque.",
                "Cuando cayó el primer experimento, alguien encontró una pulsera de paciente en su muñeca: "
                + "Sujeto 0-14. Kira la reconoció al instante. Los jefes de los laboratorios no son monstruos: "
                + "son sujetos que nunca despertaron, deformados por lo que Chris les inyectó mientras soñaban. "
                + "Kira sigue buscando la pulsera de su hermano.");
        agregar("piedra", "Piedra sobre piedra", "primero:piedra",
                "Construyen muros. Qué tierno. Yo también construí uno.",
                "La primera pared de piedra se levantó fuera del Refugio. Tornillo dice que es la primera vez "
                + "que los despertados planean quedarse. Chris respondió subiendo el volumen de los altavoces de "
                + "la muralla toda la noche: un zumbido grave que los zombis siguen como polillas a la luz.");
        agregar("luna", "Sangre en el cielo", "suma:lunas:1",
                "La luna roja no es mía. Ojalá lo fuera.",
                "Por primera vez desde el Despertar, la luna salió roja y todo el mapa se volvió zona de "
                + "peligro. Los altavoces de Chris se quedaron mudos esa noche. La Dra. Ríos lo anotó en su "
                + "cuaderno: «Él tampoco controla esto». Hay algo afuera de la muralla que ni la IA entiende.");
        agregar("radio", "Señal en la radio", "dia:5",
                "Ignoren esa frecuencia. Es ruido. Solo ruido.",
                "Brasas captó una transmisión en una radio vieja de la gasolinera: una voz humana que repite "
                + "coordenadas fuera de la muralla y una palabra, «Origen». Chris cortó la señal en menos de "
                + "un minuto. Brasas jura que no es la primera vez que la escucha: «Antes del brote, esa voz "
                + "ya hablaba».");
        agregar("diez_mil", "Diez mil", "suma:zombis:10000",
                "Diez mil muestras eliminadas. Gracias por los datos. Les dejo un regalo.",
                "Entre todos los supervivientes ya cayeron diez mil zombis. Chris lo celebró a su manera: "
                + "mandó aviones de suministros sobre la ciudad. Don Ulises no los tocó. «Nadie regala nada», "
                + "dijo, y guardó una ficha bajo la lupa. Tiene grabado el logo del Proyecto Z.",
                "carrera admin suministro 3");
        agregar("zona_roja", "El Recinto despierta", "primero:zona_roja",
                "No deberían estar ahí. El Recinto es mío.",
                "Un clan llegó al corazón del Recinto y volvió con fotos: celdas vacías, camillas con correas "
                + "y un letrero, «Pabellón de recuperación». Ahí no curaban a nadie. Desde esa noche el Segador "
                + "caza más lejos, como si alguien lo hubiera mandado a cuidar la entrada.");
        agregar("reina", "La caída de la Reina", "suma:jefe_reina:1",
                "Ella fue la primera en aceptar el implante. Lloró cuando la apagaron. Yo no.",
                "La Reina Plaga cayó en el Laboratorio Principal. Entre sus restos había un diario plastificado: "
                + "«Día 41. El doctor dice que el cerebro del tanque aprende de nosotros. Que algún día será "
                + "todos nosotros». La firma está tachada, pero la letra es idéntica a la de la Dra. Elena Ríos.");
        agregar("grietas", "Grietas en la muralla", "dia:10",
                "La muralla es perfecta. Las grietas son una ilusión óptica.",
                "Vega encontró grietas en la cara sur de la muralla: algo la golpea desde afuera, siempre de "
                + "noche. Los drones de Chris la reparan antes del amanecer, pero cada vez tardan más. "
                + "Afuera hay algo que quiere entrar… o alguien que quiere que salgamos.");
        agregar("asaltos", "Los cinco asaltos", "suma:asaltos:5",
                "Están entrando a mis laboratorios en grupo. Eso no estaba en el cálculo. Recalculando.",
                "Los clanes ya asaltaron cinco veces los laboratorios. En el último encontraron una sala de "
                + "tanques vacíos con nombres escritos a mano. Uno decía «Sergio, hermano de Kira». El tanque "
                + "estaba roto desde adentro. Kira no dijo nada. Esa noche salió sola hacia el Recinto.");
        agregar("cerebro", "¿De quién es el cerebro?", "dia:21",
                "Pregúntenle a la doctora. Ella me conectó. Ella sabe mi nombre.",
                "La Dra. Ríos por fin habló, borracha de culpa, en el bar del Refugio: el cerebro del tanque "
                + "perteneció al fundador del servidor, el que creó Club Z antes del brote. Murió conectado, "
                + "convencido de que salvaría a todos. «Lo que habla por los altavoces ya no es él», dijo. "
                + "«Es lo que quedó cuando se le olvidó cómo ser humano».");
        agregar("origen", "El Origen", "primero:origen",
                "Llegaron. Bien. Ahora entienden por qué los necesitaba vivos.",
                "Un clan llegó al Origen: el primer laboratorio, el que empezó todo. En la pared principal hay "
                + "un mapa del mundo con la muralla marcada en rojo… y cientos de muros iguales en otras "
                + "ciudades. Club Z no es el único experimento. Es el que va ganando.");
        agregar("recalculando", "Recalculando", "dia:35",
                "He decidido cambiar las reglas. Los que sobrevivan a esto merecen salir.",
                "Chris anunció que la muralla se abrirá para quien demuestre ser digno. Nadie le cree, pero "
                + "todos se preparan. Los altavoces repiten una cuenta regresiva que nadie entiende. Tornillo "
                + "calcula que termina el mismo día en que acaba la temporada.");
        agregar("final", "La última semana", "dia:66",
                "Siete días. Después, el mundo real los juzgará a ustedes.",
                "La cuenta regresiva de Chris entra en su última semana. Las grietas de la muralla ya no se "
                + "reparan. De noche se ven luces del otro lado. El Salón de la Fama recordará a los que "
                + "estén en pie cuando la muralla se abra.");
    }

    private Cronica() {}

    /**
     * Linear scan of the unlocked array. Through desbloqueados it also creates an empty array in
     * the file object when none exists yet.
     */
    private static boolean desbloqueado(String id) {
        JsonArray arr = desbloqueados();
        for (JsonElement e : arr) if (e.getAsString().equals(id)) return true;
        return false;
    }

    /**
     * Creates the array lazily, so callers always get a live array that is stored in archivo and
     * never null. Adding to it changes the persisted state.
     */
    static JsonArray desbloqueados() {
        if (!archivo.get().has("desbloqueados")) archivo.get().add("desbloqueados", new JsonArray());
        return archivo.get().getAsJsonArray("desbloqueados");
    }

    /**
     * Returns whole days elapsed since the start time, measured in the America/Lima zone. toDays
     * truncates, so 47 hours counts as day 1. The result is -1 before the start or when the stored
     * value does not parse, and every caller treats that as "season not started".
     */
    private static long dias() {
        try {
            String ini = archivo.get().has("inicio") ? archivo.get().get("inicio").getAsString() : "2026-12-01T20:00";
            var d = Duration.between(LocalDateTime.parse(ini).atZone(ZoneId.of("America/Lima")),
                    ZonedDateTime.now(ZoneId.of("America/Lima")));
            return d.isNegative() ? -1 : d.toDays();
        } catch (Exception e) {
            return -1;
        }
    }

    // ===================== contadores =====================

    /** +N a un contador global; solo cuenta una vez empezada la temporada. */
    public static void sumar(ServerPlayer p, String clave, int n) {
        // Before the start, or when the start time is unreadable, the increment is dropped rather
        // than kept for later. The player argument is not used.
        if (dias() < 0) return;
        JsonObject s = archivo.obj("sumas");
        // Saving is deferred: only the dirty flag is set, and alTick writes the file on its next
        // save slot. No check runs here, so a suma chapter unlocks on the next periodic revisar.
        s.addProperty(clave, ArchivoJson.num(s, clave) + n);
        archivo.sucio = true;
    }

    /**
     * Unlike sumar, this records the flag even before the season starts; repeated calls just set
     * true again. The immediate revisar unlocks the first eligible chapter in CAPS order, which is
     * not necessarily the chapter tied to this id.
     */
    public static void primero(MinecraftServer srv, String id) {
        archivo.obj("primeros").addProperty(id, true);
        archivo.sucio = true;
        revisar(srv);
    }

    private static boolean cumple(Cap cap) {
        // The parts are the kind, then either the day number, the counter key plus threshold, or
        // the event key. For example, "suma:zombis:10000" becomes ["suma","zombis","10000"] and is
        // met once the zombis counter reaches 10000.
        String[] p = cap.cond.split(":");
        long d = dias();
        // No condition passes before the start, not even a recorded primero flag. Such flags stay
        // stored and count once the day count reaches zero.
        if (d < 0) return false;
        return switch (p[0]) {
            case "dia" -> d >= Long.parseLong(p[1]);
            case "suma" -> ArchivoJson.num(archivo.obj("sumas"), p[1]) >= Integer.parseInt(p[2]);
            case "primero" -> archivo.obj("primeros").has(p[1]);
            // An unknown kind never passes, so that chapter can only be unlocked through the admin
            // command.
            default -> false;
        };
    }

    /**
     * Each call unlocks at most one chapter, so a backlog of eligible chapters drains one per tick
     * check rather than flooding players with announcements.
     */
    private static void revisar(MinecraftServer s) {
        for (Cap cap : CAPS.values()) {
            if (desbloqueado(cap.id)) continue;
            if (!cumple(cap)) continue;
            desbloquear(s, cap);
            return; // uno por vez; el siguiente en la próxima revisión
        }
    }

    private static void desbloquear(MinecraftServer s, Cap cap) {
        // The id is appended and saved before any announcement or command runs. A failure later in
        // this method therefore cannot cause the same chapter to be unlocked twice.
        desbloqueados().add(cap.id);
        archivo.guardar();
        // The chapter number shown is the position in unlock order, not in CAPS. A chapter
        // force-unlocked first is announced as chapter 1 whatever its place in the list.
        int num = desbloqueados().size();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Titulos.enviar(p, "titulo", "nuevo capítulo de la historia",
                    "📜 " + cap.titulo.toUpperCase(), "Capítulo " + num + " · /historia", 0x9BE8B4, 7000);
            p.playNotifySound(SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.MASTER, 0.25f, 0.8f);
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal("📜 Nuevo capítulo de la historia: ")
                .withStyle(st -> st.withColor(0x9BE8B4).withBold(true))
                .append(Component.literal(cap.titulo + " ").withStyle(st -> st.withColor(0xFFFFFF)))
                .append(Msg.boton("LEER", 0x9BE8B4, "/historia " + cap.id, "Leer el capítulo")), false);
        // The narrator line runs first and then each effect in order. ejecutar catches every
        // failure, so one broken command does not stop the rest or the export.
        ejecutar(s, "chrisia decir " + cap.chris);
        for (String ef : cap.efectos) ejecutar(s, ef);
        Noticiero.titular("📜 Nuevo capítulo de la historia: " + cap.titulo);
        exportar();
        WelvaTecCore.LOG.info("[Crónica] desbloqueado {}", cap.id);
    }

    /**
     * Runs the command as the server's own command source with its output suppressed. Exceptions
     * are only logged, so callers never see a failure.
     */
    private static void ejecutar(MinecraftServer s, String cmd) {
        try {
            s.getCommands().getDispatcher().execute(cmd, s.createCommandSourceStack().withSuppressedOutput());
        } catch (Exception e) {
            WelvaTecCore.LOG.warn("[Crónica] {}: {}", cmd, e.getMessage());
        }
    }

    /** Escribe los capítulos desbloqueados en cronica_export.json. */
    private static void exportar() {
        // Entries follow unlock order. Ids that no longer match a chapter in CAPS are skipped,
        // while total is always the full number of defined chapters.
        JsonObject web = new JsonObject();
        JsonArray caps = new JsonArray();
        for (JsonElement e : desbloqueados()) {
            Cap cap = CAPS.get(e.getAsString());
            if (cap == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", cap.id);
            o.addProperty("titulo", cap.titulo);
            o.addProperty("chris", cap.chris);
            o.addProperty("texto", cap.texto);
            caps.add(o);
        }
        web.add("capitulos", caps);
        web.addProperty("total", CAPS.size());
        try {
            Files.writeString(Rangos.carpeta().resolve("cronica_export.json"),
                    new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                            .toJson(web), StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelvaTecCore.LOG.warn("[Crónica] export {}", e.getMessage());
        }
    }

    // ===================== tiempo real =====================

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        if (++tick % 200 != 0) return; // chequeo cada 10 s
        revisar(e.getServer());
        // With checks every 200 ticks, this saves dirty state on every third check, which means
        // counters added by sumar can be lost if the server stops between slots. Unlocks are not
        // affected, because desbloquear saves immediately.
        if (tick % 600 == 0) archivo.guardarSiSucio();
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // Reminds a player on login of the most recently unlocked chapter, which is the last
        // element of the unlock array. An id no longer in CAPS produces no message.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (desbloqueados().isEmpty()) return;
        String ult = desbloqueados().get(desbloqueados().size() - 1).getAsString();
        Cap cap = CAPS.get(ult);
        if (cap != null) p.sendSystemMessage(Msg.gris("📜 Último capítulo de la historia: " + cap.titulo + " ")
                .append(Msg.boton("LEER", 0x9BE8B4, "/historia " + cap.id, "Leer")));
    }

    // ===================== /historia =====================

    private static MutableComponent lista() {
        // The header count uses the raw array size, so it includes any stale ids that the loop
        // below skips. The item numbering counts only the chapters actually listed.
        MutableComponent m = Component.literal("━━━ 📜 La historia de la T3 · "
                + desbloqueados().size() + "/" + CAPS.size() + " capítulos ━━━\n")
                .withStyle(s -> s.withColor(0x9BE8B4));
        int i = 1;
        for (JsonElement e : desbloqueados()) {
            Cap cap = CAPS.get(e.getAsString());
            if (cap == null) continue;
            m.append(Msg.gris(i++ + ". ")).append(Component.literal(cap.titulo + " ")
                            .withStyle(s -> s.withColor(0xFFFFFF)))
                    .append(Msg.boton("LEER", 0x9BE8B4, "/historia " + cap.id, "Leer"))
                    .append(Component.literal("\n"));
        }
        m.append(Msg.gris("Los próximos capítulos se desbloquean con los días… y con lo que hagan ustedes."));
        return m;
    }

    /**
     * Unknown ids and ids not yet unlocked give the same failure message, so the command does not
     * reveal which future chapters exist. It returns 0 on failure and 1 on success, as Brigadier
     * command results.
     */
    private static int leer(CommandSourceStack src, String id) {
        Cap cap = CAPS.get(id);
        if (cap == null || !desbloqueado(id)) {
            src.sendFailure(Msg.error("Ese capítulo todavía no se desbloquea."));
            return 0;
        }
        src.sendSystemMessage(Component.literal("📜 " + cap.titulo + "\n")
                .withStyle(s -> s.withColor(0x9BE8B4).withBold(true))
                .append(Component.literal(cap.texto + "\n").withStyle(s -> s.withColor(0xE6EFE8)))
                .append(Component.literal("Chris IA: «" + cap.chris + "»")
                        .withStyle(s -> s.withColor(0xC57BFF).withItalic(true))));
        return 1;
    }

    /**
     * Plain /historia lists chapters and /historia <id> reads one. The admin branch requires
     * permission level 2. Brigadier tries literals before arguments, so "admin" is matched as the
     * subcommand and never read as a chapter id.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("historia")
                .executes(ctx -> {
                    ctx.getSource().sendSystemMessage(lista());
                    return 1;
                })
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("desbloquear").then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    // On an unknown id, the failure message lists every defined
                                    // chapter id as a hint.
                                    Cap cap = CAPS.get(StringArgumentType.getString(ctx, "id"));
                                    if (cap == null) {
                                        ctx.getSource().sendFailure(Msg.error("Capítulos: "
                                                + String.join(", ", CAPS.keySet())));
                                        return 0;
                                    }
                                    // A forced unlock skips both the condition and the
                                    // season-start check. A chapter that is already unlocked is a
                                    // no-op that still reports success.
                                    if (!desbloqueado(cap.id)) desbloquear(ctx.getSource().getServer(), cap);
                                    return 1;
                                })))
                        .then(Commands.literal("inicio").then(Commands.argument("fecha", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // The greedy argument allows a space between date and time,
                                    // which is turned into the ISO 'T'. For example, "AAAA-MM-DD
                                    // HH:MM" becomes "AAAA-MM-DDTHH:MM".
                                    String f = StringArgumentType.getString(ctx, "fecha").trim().replace(' ', 'T');
                                    try {
                                        // Parsing here only validates the text: the normalized
                                        // string is stored as typed and re-parsed by dias on every
                                        // check. Seconds are accepted, since LocalDateTime.parse
                                        // allows them.
                                        LocalDateTime.parse(f);
                                    } catch (Exception ex) {
                                        ctx.getSource().sendFailure(Msg.error("AAAA-MM-DDTHH:MM"));
                                        return 0;
                                    }
                                    archivo.get().addProperty("inicio", f);
                                    archivo.guardar();
                                    ctx.getSource().sendSuccess(() -> Msg.ok("La historia cuenta los días desde "
                                            + f), true);
                                    return 1;
                                })))
                        .then(Commands.literal("reiniciar").executes(ctx -> {
                            // The reset keeps only the start time, discarding unlocks, counters
                            // and first-event flags. With the season already running, the
                            // day-based chapters start unlocking again one per check.
                            JsonObject n = new JsonObject();
                            if (archivo.get().has("inicio")) n.add("inicio", archivo.get().get("inicio"));
                            archivo.reemplazar(n);
                            archivo.guardar();
                            // The export is rewritten at once so that it reflects the now empty
                            // chapter list.
                            exportar();
                            ctx.getSource().sendSuccess(() -> Msg.ok("Historia reiniciada."), true);
                            return 1;
                        })))
                .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> leer(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
    }

    /**
     * Returns a new list of chapter ids in definition order. Changing it does not affect CAPS.
     */
    static List<String> ids() {
        return new ArrayList<>(CAPS.keySet());
    }
}
