/*
 * Client-side chat model plus the hooks that feed and show it. registrar loads the saved
 * preferences and installs three listeners. One records the id, sender name and signed content of
 * each player chat packet in META, keyed by the Component instance. One cancels the vanilla chat
 * layer and draws a fading summary. One swaps the chat screen for PantallaChatZ. capturar takes
 * the metadata back out for the same instance and classifies the message as private, clan, player
 * or system. agregar then files it into per-channel queues, the POR_ID index, RECIENTES and the
 * unread counts, and recibir later replaces reactions on a message looked up by id.
 */
package com.welvatec.core.cliente.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Chat propio: canales, hilos con respuesta, reacciones, silenciados y resumen
 * con fundido. El estado vive en cliente.
 */
public final class ChatZ {
    private ChatZ() {}

    /** Reacciones rápidas. */
    public static final String[] REACCIONES = { "❤", "😂", "👍", "🔥", "💀", "😮" };

    /** Marca de hilo en el mensaje: "[re:ID] texto". */
    static final Pattern RE = Pattern.compile("\\[re:([a-z0-9]{3,12})\\] ?");

    public enum Tipo { JUGADOR, CLAN, PRIVADO, SISTEMA }

    /**
     * Per-channel cap; agregar evicts the oldest message beyond it.
     */
    static final int MAX = 300;

    /** Un mensaje del feed. */
    public static final class Msg {
        /**
         * Null for clan and system messages, and whenever no packet metadata was captured.
         */
        public final String id;          // id derivado del paquete firmado (puede ser null)
        public final Tipo tipo;
        public final String canal;       // global | clan | @nick
        public final Component texto;    // texto mostrado, con emojis aplicados
        public final String autor;
        public final String crudo;       // contenido sin marca de hilo
        /**
         * Only player messages whose signed content begins with the marker get a parent id.
         */
        public final String respondeA;   // id del mensaje padre, o null
        public final String hora;
        /**
         * Receive time in ms; it drives the fade and slide timings of the summary.
         */
        public final long creado = System.currentTimeMillis();
        /**
         * Ordered by integer key. recibir clears it and rebuilds it, so it always mirrors the last
         * update received.
         */
        public final Map<Integer, Set<String>> reac = new TreeMap<>();
        public final boolean mencion;
        // Caché de paginación; se invalida con limpiarLineas().
        List<FormattedCharSequence> lineas, resumen;
        /**
         * -1 means the line cache has never been computed for any width.
         */
        int anchoLineas = -1, anchoResumen = -1;

        Msg(String id, Tipo tipo, String canal, Component texto, String autor, String crudo, String respondeA) {
            this.id = id;
            this.tipo = tipo;
            this.canal = canal;
            this.texto = Emojis.aplicar(texto);   // :pez: y compañía ya en el texto guardado
            this.autor = autor;
            this.crudo = crudo;
            this.respondeA = respondeA;
            // Local receive time as HH:mm.
            this.hora = String.format("%02d:%02d", java.time.LocalTime.now().getHour(),
                    java.time.LocalTime.now().getMinute());
            String yo = miNombre();
            // A mention is the raw content containing "@" plus the local player's name, ignoring
            // case. System messages and the player's own messages never count.
            this.mencion = tipo != Tipo.SISTEMA && yo != null && crudo != null && !yo.equalsIgnoreCase(autor)
                    && crudo.toLowerCase(java.util.Locale.ROOT).contains("@" + yo.toLowerCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Null before the local player exists, which makes mencion false.
     */
    static String miNombre() {
        var p = Minecraft.getInstance().player;
        return p == null ? null : p.getGameProfile().getName();
    }

    // ── Estado de cliente ────────────────────────────────────────────────────────
    static final LinkedHashMap<String, Deque<Msg>> CANALES = new LinkedHashMap<>();
    /**
     * Unread counts per channel; agregar only increments them.
     */
    static final Map<String, Integer> SIN_LEER = new HashMap<>();
    static final Map<String, Msg> POR_ID = new HashMap<>();   // id de paquete → mensaje
    static final Deque<Msg> RECIENTES = new ArrayDeque<>();
    /**
     * Channel shown in the open chat screen; agregar uses it to skip counting unread messages
     * there.
     */
    static String activo = "global";
    static boolean verSistema = true;
    static boolean verHora = true;
    /** Escala del texto y opacidad del fondo del chat vivo. */
    static int tamano = 1;
    /**
     * Multiplies the background alpha of the summary rows.
     */
    static float opacidad = 0.55f;
    /** Interruptor del chat propio. */
    public static final boolean encendido = true;
    static final int VERDE = 0xFF5CFF8A;
    static final int TENUE = 0xFF3E6B4C;
    /**
     * Case-insensitive, so muting and the author check ignore case. It is persisted as a
     * comma-separated line.
     */
    static final Set<String> SILENCIADOS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    static {
        // Inserted first so the LinkedHashMap iterates global and clan before any "@nick" channels
        // created later.
        CANALES.put("global", new ArrayDeque<>());
        CANALES.put("clan", new ArrayDeque<>());
    }

    private static java.nio.file.Path archivo() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("clubzcore-chat.txt");
    }

    static void guardarPref() {
        try {
            // Writes one key=value per line. Any I/O failure is ignored, so the preferences are
            // simply not saved.
            java.nio.file.Files.writeString(archivo(),
                    "sistema=" + verSistema + "\nhora=" + verHora + "\ntamano=" + tamano
                            + "\nopacidad=" + opacidad + "\nsilenciados=" + String.join(",", SILENCIADOS) + "\n");
        } catch (Exception ignore) {}
    }

    private static void cargarPref() {
        try {
            var f = archivo();
            if (!java.nio.file.Files.exists(f)) return;
            String s = java.nio.file.Files.readString(f);
            // Absent keys leave the defaults on; the flag is off only if the exact text
            // "sistema=false" appears somewhere in the file.
            verSistema = !s.contains("sistema=false");
            verHora = !s.contains("hora=false");
            for (String l : s.split("\n")) {
                try {
                    // substring skips the key prefix. A malformed value is ignored for that line
                    // only, through the inner catch.
                    if (l.startsWith("tamano=")) tamano = Integer.parseInt(l.substring(7).trim());
                    if (l.startsWith("opacidad=")) opacidad = Float.parseFloat(l.substring(9).trim());
                    if (l.startsWith("silenciados="))
                        for (String n : l.substring(12).trim().split(","))
                            if (!n.isBlank()) SILENCIADOS.add(n.trim());
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
    }

    // ── Registro de eventos ──────────────────────────────────────────────────────
    /** Identidad canónica de cada mensaje firmado, capturada desde el paquete. */
    private static final java.util.IdentityHashMap<Component, String[]> META = new java.util.IdentityHashMap<>();

    /**
     * Must run before any chat arrives: it loads the preferences first so the silenced list
     * applies from the first message.
     */
    public static void registrar() {
        cargarPref();
        // 1) Con prioridad mínima (tras los demás oyentes), guarda del paquete
        //    firmado el id/autor/contenido canónico del mensaje del jugador.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
                (net.neoforged.neoforge.client.event.ClientChatReceivedEvent e) -> {
                    // With LOWEST priority this sees the final cancellation decision of the other
                    // listeners.
                    if (e.isCanceled()) return;
                    var pcm = e.getPlayerChatMessage();
                    if (pcm == null) return;   // mensajes de sistema: sin paquete firmado
                    java.util.UUID uuid = e.getSender();
                    long marca = pcm.timeStamp().toEpochMilli();
                    // The id depends only on the sender UUID and the packet timestamp, so every
                    // client receiving the same message computes the same id. The result is masked
                    // to the low 40 bits and written in base 36, which gives at most 8 lowercase
                    // characters, within what RE accepts.
                    String id = Long.toString((uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()
                            ^ (marca * 1000003L)) & 0xFFFFFFFFFFL, 36);
                    // Stays empty if the sender is not in the player list; the bubble is then
                    // skipped and the author is blank.
                    String nombre = "";
                    try {
                        var ci = Minecraft.getInstance().getConnection() == null ? null
                                : Minecraft.getInstance().getConnection().getPlayerInfo(uuid);
                        if (ci != null) nombre = ci.getProfile().getName();
                    } catch (Exception ignore) {}
                    // IdentityHashMap: capturar finds this entry only when given this same
                    // Component instance.
                    META.put(e.getMessage(), new String[] { id, nombre, pcm.signedContent() });
                });
        // Registered after (1) at the same priority, so it runs next: every message, chat or
        // system, goes to the new chat with the instance that META was keyed on.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
                (net.neoforged.neoforge.client.event.ClientChatReceivedEvent e) -> { if (!e.isCanceled()) capturar(e.getMessage()); });
        // 2) Sustituye la capa de chat vainilla por el resumen propio.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            // Only the vanilla chat layer is replaced; the other HUD layers are untouched.
            if (!VanillaGuiLayers.CHAT.equals(e.getName())) return;
            e.setCanceled(true);
            try { dibujarResumen(e.getGuiGraphics()); } catch (Throwable ignore) {}
        });
        // 3) Reemplaza el chat abierto T / Enter por el nuestro.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
                (net.neoforged.neoforge.client.event.ScreenEvent.Opening e) -> {
                    // Leaves screens alone that are not chat screens, are already ours or are the
                    // in-bed variant, which would otherwise pass the instanceof test.
                    var s = e.getNewScreen();
                    // Nota: vainilla reutiliza ChatScreen como base de InBedChatScreen,
                    // así que además del instanceof se excluye por nombre de clase.
                    if (!(s instanceof net.minecraft.client.gui.screens.ChatScreen) || s instanceof PantallaChatZ
                            || s.getClass().getSimpleName().contains("Bed")
                            || s instanceof net.minecraft.client.gui.screens.InBedChatScreen) return;
                    String inicial = "";
                    try {
                        // Reads the prefilled text, such as "/" when chat is opened for a command,
                        // so it carries over. If the field cannot be read, the new screen starts
                        // empty.
                        var f = net.minecraft.client.gui.screens.ChatScreen.class.getDeclaredField("initial");
                        f.setAccessible(true);
                        inicial = (String) f.get(s);
                    } catch (Exception ignore) {}
                    e.setNewScreen(new PantallaChatZ(inicial));
                });
    }

    // ── Líneas paginadas (se cachean por msg.lineas) ─────────────────────────────
    static List<FormattedCharSequence> lineasDe(Msg m, net.minecraft.client.gui.Font f, int ancho) {
        // The cache is keyed only on width. Toggling verHora does not change the width, so callers
        // must call limpiarLineas for the timestamp change to show.
        if (m.lineas != null && m.anchoLineas == ancho) return m.lineas;
        MutableComponent l = net.minecraft.network.chat.Component.empty();
        // The timestamp is styled dimmer for system messages than for others.
        if (verHora) l.append(Component.literal(m.hora + " ").withStyle(s -> s.withColor(m.tipo == Tipo.SISTEMA ? 0x2E4A37 : 0x4C7A5A)));
        l.append(m.texto);
        m.lineas = f.split(l, ancho);
        m.anchoLineas = ancho;
        return m.lineas;
    }

    /** Invalida la paginación cacheada de los canales y del resumen. */
    static void limpiarLineas() {
        // Setting lineas to null is enough to miss the cache, because lineasDe checks it before
        // the width.
        for (var q : CANALES.values()) for (Msg m : q) m.lineas = null;
        for (Msg m : RECIENTES) m.resumen = null;
    }

    /**
     * Every failure is swallowed, so a message that cannot be classified is silently dropped from
     * the feed.
     */
    public static void capturar(net.minecraft.network.chat.Component c) {
        try {
            // Removed rather than read, so each packet's entry is consumed once and does not
            // linger in the map.
            String[] meta = META.remove(c);
            Msg m = clasificar(c, meta);
            agregar(m);
        } catch (Throwable ignore) {}
    }

    /**
     * Nick real de quien habló: el `insertion` del estilo si lo hay; si no, el
     * jugador conectado cuyo nombre aparece como palabra suelta en el texto; si
     * no, el texto plano.
     */
    static String nickReal(net.minecraft.network.chat.Component nombre) {
        String[] ins = {null};
        // Takes the first non-blank insertion found in any styled segment; the visitor always
        // returns empty, so it walks every segment.
        nombre.visit((st, s) -> {
            if (ins[0] == null && st.getInsertion() != null && !st.getInsertion().isBlank())
                ins[0] = st.getInsertion();
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        if (ins[0] != null) return ins[0];
        String plano = nombre.getString();
        // El nombre mostrado puede llevar prefijos de rango: se toma el jugador
        // conectado que aparece en la línea, y entre varios el más largo.
        var con = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (con != null) {
            String mejor = null;
            for (var ci : con.getOnlinePlayers()) {
                String n = ci.getProfile().getName();
                // The name must be bounded by characters outside letters, digits and underscore.
                // So "Ann" does not match inside "Anna", and if both appear as separate words, the
                // longer "Anna" wins.
                if (java.util.regex.Pattern.compile("(^|[^A-Za-z0-9_])" + java.util.regex.Pattern.quote(n)
                        + "($|[^A-Za-z0-9_])").matcher(plano).find()
                        && (mejor == null || n.length() > mejor.length())) mejor = n;
            }
            if (mejor != null) return mejor;
        }
        // The fallback when there is no connection or no name matches.
        return plano.trim();
    }

    private static Msg clasificar(net.minecraft.network.chat.Component c, String[] meta) {
        // Mensajes privados (/msg): clave de traducción propia.
        if (c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
            String key = tc.getKey();
            Object[] args = tc.getArgs();
            // The vanilla /msg keys carry the other party in args[0] and the text in args[1].
            if ((key.equals("commands.message.display.incoming") || key.equals("commands.message.display.outgoing")) && args.length >= 2) {
                String otro = args[0] instanceof net.minecraft.network.chat.Component oc ? nickReal(oc) : String.valueOf(args[0]);
                String msg = args[1] instanceof net.minecraft.network.chat.Component mc ? mc.getString() : String.valueOf(args[1]);
                boolean entra = key.endsWith("incoming");
                MutableComponent t = Component.literal(entra ? otro : "Tú").withStyle(s -> s.withColor(entra ? 0xFFC267 : 0x5CFF8A))
                        .append(Component.literal(" » ").withStyle(s -> s.withColor(0x3E6B4C)))
                        .append(Component.literal(msg).withStyle(s -> s.withColor(0xE6F5EA)));
                // The author is the other player for incoming messages and "Tú" for outgoing ones;
                // agregar relies on this to decide the sound.
                return new Msg(meta != null ? meta[0] : null, Tipo.PRIVADO, "@" + otro, t, entra ? otro : "Tú", msg, null);
            }
        }
        String plano = c.getString();
        // Clan lines are recognized by their plain-text prefix, not by packet metadata.
        if (plano.startsWith("[CLAN ")) {
            int dos = plano.indexOf(": ");
            // The author is the text between the first "] " and the first ": ". "[CLAN X] Ana:
            // hola" gives autor "Ana" and content "hola". Without ": " the author is empty and the
            // whole line is kept.
            String autor = dos > 0 ? plano.substring(plano.indexOf("] ") + 2, dos) : "";
            if (dos > 0) com.welvatec.core.cliente.chat.Burbujas.agregar(autor, plano.substring(dos + 2), true);
            return new Msg(null, Tipo.CLAN, "clan", c, autor,
                    dos > 0 ? plano.substring(dos + 2) : plano, null);
        }
        // Only signed player messages reach this branch; everything else falls through to system
        // messages.
        if (meta != null) {
            String crudo = meta[2];
            String respondeId = null;
            java.util.regex.Matcher m = RE.matcher(crudo);
            // The marker counts only at the very start. "[re:abc12] ok" gives respondeId "abc12"
            // and crudo "ok".
            if (m.find() && m.start() == 0) { respondeId = m.group(1); crudo = crudo.substring(m.end()); }
            // quita la marca del texto que se muestra
            net.minecraft.network.chat.Component limpio = respondeId == null ? c : sinMarca(c);
            // The bubble shows the content without the marker.
            com.welvatec.core.cliente.chat.Burbujas.agregar(meta[1], crudo, false);
            return new Msg(meta[0], Tipo.JUGADOR, "global", limpio, meta[1], crudo, respondeId);
        }
        // resto: mensajes de sistema
        return new Msg(null, Tipo.SISTEMA, "global", c, "", plano, null);
    }

    /** Quita "[re:ID] " del componente (preservando estilos). */
    static net.minecraft.network.chat.Component sinMarca(net.minecraft.network.chat.Component c) {
        MutableComponent out = net.minecraft.network.chat.Component.empty();
        c.visit((st, s) -> {
            // Removes the first marker match inside each styled segment and drops segments left
            // empty.
            String t = RE.matcher(s).replaceFirst("");
            if (!t.isEmpty()) out.append(net.minecraft.network.chat.Component.literal(t).withStyle(st));
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return out;
    }

    /** Entra al feed. */
    static void agregar(Msg m) {
        // silenciados: se ocultan sus mensajes
        if (m.tipo != Tipo.SISTEMA && !m.autor.isEmpty() && SILENCIADOS.contains(m.autor)) return;
        // Aviso sonoro: menciones fuera del global y privados recibidos.
        if ((m.mencion && m.tipo != Tipo.JUGADOR)
                || (m.tipo == Tipo.PRIVADO && !"Tú".equals(m.autor))) {
            // Plays for mentions in clan or private messages and for every private message not
            // sent by the local player. Mentions in the global channel are silent.
            Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.5f));
        }
        // An "@nick" channel is created the first time a private message with that player arrives.
        var q = CANALES.computeIfAbsent(m.canal, k -> new ArrayDeque<>());
        q.addLast(m);
        while (q.size() > MAX) { Msg viejo = q.removeFirst();
            if (viejo.id != null) POR_ID.remove(viejo.id); }
        // A repeated id overwrites the index entry, so reactions go to the newest message with
        // that id.
        if (m.id != null) POR_ID.put(m.id, m);
        // The last 30 messages across all channels, which are the source of the summary.
        RECIENTES.addLast(m);
        while (RECIENTES.size() > 30) RECIENTES.removeFirst();
        // Not counted as unread while the chat screen is open on that channel. System messages are
        // never counted.
        boolean viendo = Minecraft.getInstance().screen instanceof PantallaChatZ && activo.equals(m.canal);
        if (!viendo && m.tipo != Tipo.SISTEMA) SIN_LEER.merge(m.canal, 1, Integer::sum);
    }

    /** Reacciones recibidas: reemplazan las del mensaje indicado. */
    public static void recibir(com.google.gson.JsonObject j) {
        if (!j.has("id")) return;
        Msg m = POR_ID.get(j.get("id").getAsString());
        if (m == null) return;
        // Cleared first, so an update without "r" removes all reactions.
        m.reac.clear();
        if (j.has("r")) for (var e : j.getAsJsonObject("r").entrySet()) {
            Set<String> s = new LinkedHashSet<>();
            e.getValue().getAsJsonArray().forEach(x -> s.add(x.getAsString()));
            // Keys of "r" are integer strings mapped to lists of names; empty lists are dropped.
            if (!s.isEmpty()) m.reac.put(Integer.parseInt(e.getKey()), s);
        }
    }

    // ── Resumen sobre la barra ───────────────────────────────────────────────────
    private static void dibujarResumen(net.minecraft.client.gui.GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        // Not drawn while our chat screen is open or the HUD is hidden.
        if (mc.screen instanceof PantallaChatZ || mc.options.hideGui) return;
        var f = mc.font;
        long ahora = System.currentTimeMillis();
        // At most 300 wide, or half the screen minus 10 on narrow screens.
        int ancho = Math.min(300, g.guiWidth() / 2 - 10);

        List<Object[]> filas = new ArrayList<>();
        var it = RECIENTES.descendingIterator();
        while (it.hasNext() && filas.size() < 8) {
            Msg m = it.next();
            long edad = ahora - m.creado;
            // RECIENTES is in arrival order, so the first message older than 10 s means all
            // earlier ones are older too.
            if (edad > 10_000) break;
            if (m.tipo == Tipo.SISTEMA && !verSistema) continue;
            // Full opacity for 8 s, then a linear fade over 2 s: at 9000 ms alpha is 0.5.
            float alfa = edad < 8_000 ? 1f : 1f - (edad - 8_000) / 2_000f;
            // el mensaje entero, en varias líneas
            List<FormattedCharSequence> ls;
            // Cached per width, like lineasDe; limpiarLineas clears it.
            if (m.resumen == null || m.anchoResumen != ancho) {
                m.resumen = f.split(prefijoResumen(m).append(m.texto), ancho - 8);
                m.anchoResumen = ancho;
            }
            ls = m.resumen;
            // Lines are added bottom-up and the total stops at 8 rows, so the oldest visible
            // message may show only its last lines.
            for (int i = ls.size() - 1; i >= 0 && filas.size() < 8; i--) filas.add(new Object[] { ls.get(i), alfa, m });
        }
        if (filas.isEmpty()) return;
        // Rows start 40 px above the bottom and go up 10 px each.
        int y = g.guiHeight() - 40;
        for (Object[] fila : filas) {
            float alfa = (float) fila[1];
            int a = Math.max(8, (int) (alfa * 255));
            // entra deslizándose desde la izquierda (easeOut, ~220 ms)
            Msg mm = (Msg) fila[2];
            float t = Math.min(1f, (ahora - mm.creado) / 220f);
            // Cubic ease-out over 220 ms: at 110 ms t = 0.5 and ease = 0.875, so the row is
            // shifted 1 px left.
            float ease = 1f - (1f - t) * (1f - t) * (1f - t);
            // Alpha never drops below 8.
            a = Math.max(8, (int) (a * ease));
            g.pose().pushPose();
            g.pose().translate((1f - ease) * -8f, 0f, 0f);
            // Background alpha combines the fade, the slide-in, the user opacity and a factor of
            // 0.8.
            g.fill(4, y - 1, 4 + ancho, y + 9, ((int) (alfa * ease * opacidad * 0.8f * 255) << 24) | 0x050B07);
            // A 1-px strip at the left edge in the channel color.
            g.fill(4, y - 1, 5, y + 9, (a << 24) | (colorCanal(mm) & 0xFFFFFF));
            g.drawString(f, (FormattedCharSequence) fila[0], 8, y, (a << 24) | (mm.tipo == Tipo.SISTEMA ? 0x8FA597 : 0xFFFFFF), false);
            g.pose().popPose();
            y -= 10;
        }
    }

    static MutableComponent prefijoResumen(Msg m) {
        return switch (m.tipo) {
            // Clan and player messages get no prefix; only private ones are marked.
            case CLAN -> Component.literal("");
            case PRIVADO -> Component.literal("[@] ").withStyle(s -> s.withColor(0xFFC267));
            default -> Component.literal("");
        };
    }

    static int colorCanal(Msg m) {
        return switch (m.tipo) {
            case CLAN -> 0xFF4FC3F7;
            case PRIVADO -> 0xFFFFC267;
            case SISTEMA -> TENUE;
            default -> VERDE;
        };
    }

}
