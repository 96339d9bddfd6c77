package com.welvatec.core.asistente;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * El asistente aprende la manera de hablar del jugador y adapta sus frases a ella.
 *
 * Cada mensaje de chat enseña el tono (formas como "q", "xq", "tmb" suben la
 * informalidad; escribir casi todo en mayúsculas cuenta como gritar) y, si usa
 * palabras como "bro", "causa", "wey", "pana", "che" o "parce", de ahí saca el
 * APODO con el que le habla. El estado vive en el contador de progreso de los
 * adjuntos del jugador.
 *
 * ¿Cómo le hablas al asistente? Escribe en el chat "asistente, <tu orden>"
 * (o "asis, …"), o usa el comando /asis: ese mensaje no llega al chat público.
 */
public final class Personalidad {
    private Personalidad() {}

    /** Apodos que reconoce; el primero es el de fábrica. */
    static final String[] APODOS =
            {"jefe", "bro", "causa", "pana", "wey", "parce", "che", "mano",
             "loco", "papu", "compa", "hermano"};

    /** Palabras y formas de escribir casuales. */
    private static final Pattern CASUAL = Pattern.compile(
            "(?i)(^|\\W)(q|xq|pq|tmb|tb|xd+|jaja\\w*|jsjs\\w*|ntp|nose|oe|oye|bro"
            + "|causa|pe|wey|güey|pana|parce|che|mano|papu|compa|k|ke|bn|toy|ta)(\\W|$)");

    /** Últimos mensajes de cada jugador; van al log junto con cada pregunta. */
    private static final Map<UUID, Deque<String>> MUESTRAS = new HashMap<>();
    /** Anti-spam: cuándo fue la última vez que le habló. */
    private static final Map<UUID, Long> ULTIMA_CHARLA = new HashMap<>();

    // ---- estado del jugador (en sus adjuntos) ----

    /** 0 = formal (modo de fábrica), 1 = casual, 2 = grita. */
    static int modo(ServerPlayer p) {
        Map<String, Integer> g = Adjuntos.de(p).progreso;
        if (g.getOrDefault("asis:gritos", 0) >= 4) return 2;
        if (g.getOrDefault("asis:casual", 0) >= 2) return 1;
        return 0;
    }

    /** El apodo que anda usando — "jefe" hasta que le enseñes otro. */
    static String apodo(ServerPlayer p) {
        int i = Adjuntos.de(p).progreso.getOrDefault("asis:apodo", 0);
        return APODOS[Math.max(0, Math.min(APODOS.length - 1, i))];
    }

    private static String sinTildes(String s) {
        String n = Normalizer.normalize(s.replace('ñ', '\u0001').replace('Ñ', '\u0002'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.replace('\u0001', 'ñ').replace('\u0002', 'Ñ');
    }

    /**
     * Adapta una respuesta de fábrica ("...jefe...") a la manera de hablar
     * del jugador. En modo formal solo cambia el apodo por el suyo.
     */
    public static String adaptar(ServerPlayer p, String frase) {
        String apodo = apodo(p);
        String f = apodo.equals("jefe") ? frase
                : frase.replace("jefe", apodo).replace("Jefe", apodo.substring(0, 1).toUpperCase() + apodo.substring(1));
        int m = modo(p);
        if (m == 0) return f;
        String c = sinTildes(f)
                .replace("¿", "").replace("¡", "")
                .replaceAll("(?i)\\bporque\\b", "xq")
                .replaceAll("(?i)\\bque\\b", "q")
                .replaceAll("(?i)\\btambién\\b|\\btambien\\b", "tmb")
                .replaceAll("(?i)\\bpor favor\\b", "porfa")
                .replaceAll("(?i)\\bestá\\b|\\besta\\b", "ta");
        c = c.replaceAll("\\.(\\s|$)", "$1").trim();
        if (m == 2) return c.toUpperCase() + "!!";
        return c.isEmpty() ? c : Character.toLowerCase(c.charAt(0)) + c.substring(1);
    }

    // ---- aprendizaje (corre en cada mensaje de chat que no va al asistente) ----

    private static void aprender(ServerPlayer p, String msg) {
        if (msg.length() < 3) return;
        DatosJugador d = Adjuntos.de(p);
        Map<String, Integer> g = d.progreso;
        int casual = g.getOrDefault("asis:casual", 0);
        int gritos = g.getOrDefault("asis:gritos", 0);

        boolean esCasual = CASUAL.matcher(msg).find()
                || (msg.equals(msg.toLowerCase()) && !msg.matches(".*[áéíóú¿¡].*"));
        boolean esFormal = msg.matches(".*[áéíóú¿¡].*") && Character.isUpperCase(msg.charAt(0));
        casual = Math.max(-6, Math.min(6, casual + (esCasual ? 1 : esFormal ? -1 : 0)));

        long letras = msg.chars().filter(Character::isLetter).count();
        long mayus = msg.chars().filter(Character::isUpperCase).count();
        boolean grita = letras >= 6 && mayus * 10 >= letras * 7;
        gritos = Math.max(0, Math.min(8, gritos + (grita ? 2 : -1)));

        g.put("asis:casual", casual);
        g.put("asis:gritos", gritos);

        // ¿Trae alguno de los apodos? Se queda con el primero de la lista que aparezca.
        String low = " " + sinTildes(msg.toLowerCase()) + " ";
        for (int i = 1; i < APODOS.length; i++) {
            if (low.matches(".*\\W" + APODOS[i] + "\\W.*")) {
                g.put("asis:apodo", i);
                break;
            }
        }
        Adjuntos.guardar(p, d);

        Deque<String> q = MUESTRAS.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
        q.addLast(msg.replace("|", " ").replace("¦", " "));
        while (q.size() > 8) q.removeFirst();
    }

    // ---- el puente del chat ----

    /** Se cuela al chat: "asistente, …" lo captura y lo saca del chat público. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void alChatear(ServerChatEvent e) {
        if (e.isCanceled()) return;
        ServerPlayer p = e.getPlayer();
        String msg = e.getRawText().trim();
        Matcher m = Pattern.compile("(?i)^@?(asistente|asis)[,:!\\s]+(.+)$").matcher(msg);
        if (m.matches()) {
            e.setCanceled(true);
            hablarCon(p, m.group(2).trim());
            return;
        }
        aprender(p, msg);
    }

    /** Le muestra su pregunta al jugador y la escribe en el log con su modo, apodo y últimos mensajes. */
    private static int hablarCon(ServerPlayer p, String texto) {
        if (texto.length() < 2) {
            Asistentes.decir(p, "¿Qué necesitas, jefe? Escríbeme: asistente, y tu pregunta.", null);
            return 0;
        }
        long ahora = System.currentTimeMillis();
        if (ahora - ULTIMA_CHARLA.getOrDefault(p.getUUID(), 0L) < 4000) return 0;
        ULTIMA_CHARLA.put(p.getUUID(), ahora);

        p.sendSystemMessage(Component.literal("Tú » ").withStyle(s -> s.withColor(0x6C7A70))
                .append(Component.literal(texto).withStyle(s -> s.withColor(0xA8B8AC))));
        String muestras = String.join(" ¦ ", MUESTRAS.getOrDefault(p.getUUID(), new ArrayDeque<>()));
        WelvaTecCore.LOG.info("[ASIS] {}|{}|{}|{}|{}",
                p.getGameProfile().getName(), modo(p), apodo(p), muestras,
                texto.replace("|", " ").replace("\n", " ").substring(0, Math.min(300, texto.length())));
        Asistente a = Asistentes.vivo(p);
        if (a != null) a.fijarCara(1);
        return 1;
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("asis")
                .then(Commands.argument("mensaje", StringArgumentType.greedyString())
                        .executes(c -> hablarCon(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "mensaje")))));

        // Hace que el asistente le diga un texto a un jugador; solo para operadores.
        d.register(Commands.literal("asistente")
                .then(Commands.literal("decir").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("nick", StringArgumentType.word())
                                .then(Commands.argument("texto", StringArgumentType.greedyString())
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getServer().getPlayerList()
                                                    .getPlayerByName(StringArgumentType.getString(c, "nick"));
                                            if (p == null) return 0;
                                            Asistentes.decirTal(p, StringArgumentType.getString(c, "texto"), null);
                                            return 1;
                                        })))));
    }
}
