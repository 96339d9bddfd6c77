/*
 * Replaces the vanilla chat look with a translucent panel in the bottom-left corner that holds
 * channel tabs, a message list read from ChatZ's per-channel deques, an input line and several
 * overlay popups (emoji grid, settings, reaction palette, name menu, mention and command
 * suggestions). Every frame, dibujar rebuilds two hit-test lists: botones holds clickable
 * rectangles with their Runnables, and lineas holds the drawn message lines. mouseClicked,
 * estiloEn and the name menu all read those lists, so input handling always reflects the last
 * rendered frame. Sent text is routed by ChatZ.activo: the clan channel goes through /cc, "@name"
 * channels through /msg, and anything else is sent as plain chat with an optional [re:id] prefix.
 * The active channel, unread counts and preferences are static ChatZ state shared with the rest of
 * the mod. Reactions go to the server as Red.Accion packets, and vanilla private fields are read
 * by reflection.
 */
package com.welvatec.core.cliente.chat;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.red.Red;
import com.mojang.brigadier.suggestion.Suggestion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Extends ChatScreen so that the input box, chat history, message normalisation and command
 * sending stay vanilla, while all drawing and mouse handling are replaced.
 */
public class PantallaChatZ extends ChatScreen {

    // Paleta
    static final int VERDE = 0xFF5CFF8A;
    static final int VERDE_OSC = 0xFF2F7A45;
    static final int TEXTO = 0xFFE6F5EA;
    static final int TENUE = 0xFF6F9A7C;
    static final int MUY_TENUE = 0xFF3D5C47;
    static final int AMBAR = 0xFFFFC267;
    static final int ROJO = 0xFFFF6B5E;
    static final int AZUL = 0xFF4FC3F7;

    // Pequeño / Normal / Grande (elegido en ajustes)
    static final int[][] TAMANOS = {
            {250, 110},
            {320, 150},
            {400, 200}
    };
    /**
     * Panel origin and size, set in init; every other coordinate on the screen is measured from
     * these four values.
     */
    private int x0, y0, w, h;
    /**
     * Message viewport bounds, with areaY0 inclusive and areaY1 exclusive; recomputed every frame
     * because the reply bar takes 11 px from the bottom.
     */
    private int areaY0, areaY1;     // viewport de mensajes
    /**
     * Top y of the input row; the suggestion, mention and emoji popups are stacked upward from it.
     */
    private int entradaY;

    /**
     * Counted in 10 px rows from the newest row; only floored here, and clamped to the real row
     * count in dibujarMensajes.
     */
    private int scroll;              // filas desde abajo
    /**
     * Id of the message being replied to; cleared after a non-command send, on a channel change,
     * by the bar's × and by Esc.
     */
    private String respondiendo;     // id al que se responde
    // Paleta de reacciones abierta sobre un mensaje
    private String paletaId;
    /**
     * Anchor set by acciones; dibujarPaleta clamps it so the palette stays inside the panel.
     */
    private int paletaX, paletaY;
    /**
     * verEmojis and verAjustes are kept mutually exclusive, because each toggle button clears the
     * other flag.
     */
    private boolean verEmojis;
    private boolean verAjustes;
    /**
     * True from a left click on the opacity bar until the button is released; while it is set,
     * mouseDragged feeds arrastrar.
     */
    private boolean arrastrando;
    /**
     * Time the screen was opened or re-initialised, used by render's slide-in animation.
     */
    private long abierto;

    /**
     * Vanilla suggestion helper read by reflection in init; when it is null, both wheel delegation
     * and the custom command popup are skipped.
     */
    private CommandSuggestions sugerencias;

    // Caja superpuesta del picker de emojis (x, y, w, h) para el scroll
    private int scrollEmojis;
    /**
     * Screen box of the emoji grid from the last frame it was drawn; mouseScrolled only uses it
     * while verEmojis is set.
     */
    private int[] emojiCaja;
    /**
     * Reset to null every frame and set only while settings are drawn, so a drag can only start
     * while the slider is visible.
     */
    private int[] barraOpacidad;  // zona del slider de opacidad, para arrastrar

    /**
     * Lines drawn this frame, in screen order; fr[3] ("esPrimera") marks a message's first line,
     * the only one that carries the author name.
     */
    private final List<Object[]> lineas = new ArrayList<>(); // {FormattedCharSequence, x, y, Msg, esPrimera}
    /**
     * A non-null value means the name context menu is open; it is drawn on top of every other
     * layer.
     */
    private String menuNick;     // nombre sobre el que se abrió el menú
    private int menuX, menuY;

    /**
     * Index into candidatos(); clamped when drawn because the list shrinks as more letters are
     * typed.
     */
    private int selMencion;                // resaltado del autocompletado de @jugador

    /**
     * Rebuilt every frame in drawing order, so later entries sit visually on top and mouseClicked
     * tests them first.
     */
    private final List<Object[]> botones = new ArrayList<>(); // {x, y, w, h, Runnable}

    /**
     * inicial is passed to ChatScreen as the text the input starts with.
     */
    public PantallaChatZ(String inicial) {
        super(inicial);
    }

    /**
     * Alpha is ChatZ.opacidad times extra, clamped to 0..1 and truncated; for example opacity 0.6
     * with extra 0.5 gives 0.3·255 = 76.5, so alpha 76. The RGB part is fixed.
     */
    private int fondo(float extra) {
        int a = (int) (Mth.clamp(ChatZ.opacidad * extra, 0f, 1f) * 255);
        return (a << 24) | 0x050b07;
    }

    @Override
    protected void init() {
        // super.init must run first because it creates input and the commandSuggestions object
        // that is read below.
        super.init();
        // Clamps the saved size index so an out-of-range preference still picks a valid preset.
        var t = TAMANOS[Mth.clamp(ChatZ.tamano, 0, TAMANOS.length - 1)];
        // The preset is shrunk to fit the window; for example Normal (320×150) on a 300 px wide
        // screen gives w = min(320, 288) = 288.
        w = Math.min(t[0], this.width - 12);
        h = Math.min(t[1], this.height - 40);
        x0 = 6;
        // Keeps the panel 6 px above the bottom edge, and the input row sits 13 px above the
        // panel's bottom.
        y0 = this.height - 6 - h;
        entradaY = y0 + h - 13;
        // Moves the input 16 px right to leave room for the ">" prompt; the width w-34 also leaves
        // room for the emoji button on the right.
        input.setX(x0 + 16);
        input.setY(entradaY);
        input.setWidth(w - 34);
        input.setTextColor(TEXTO);
        abierto = System.currentTimeMillis();
        // Reads ChatScreen's private suggestion helper; any failure leaves sugerencias null, and
        // only the custom popup and wheel delegation are lost.
        try {
            var f = ChatScreen.class.getDeclaredField("commandSuggestions");
            f.setAccessible(true);
            sugerencias = (CommandSuggestions) f.get(this);
        } catch (Exception e) { sugerencias = null; }
        // Emojis codificados :nombre: tambien en lo que se esta escribiendo
        try {
            var ff = EditBox.class.getDeclaredField("formatter");
            ff.setAccessible(true);
            @SuppressWarnings("unchecked")
            BiFunction<String, Integer, FormattedCharSequence> previo =
                    (BiFunction<String, Integer, FormattedCharSequence>) ff.get(input);
            input.setFormatter((s, pos) -> (s.startsWith("/") || !Emojis.tiene(s))
                    ? previo.apply(s, pos)
                    : Emojis.aplicar(Component.literal(s)
                            .withStyle(st -> st.withColor(0xE6F5EA)))
                            .getVisualOrderText());
        } catch (Exception e) {}
        // Opening the screen clears the unread count of the visible channel; tick repeats this so
        // messages arriving while the chat is open never mark it unread.
        ChatZ.SIN_LEER.remove(ChatZ.activo);
    }

    @Override
    public void tick() {
        super.tick();
        ChatZ.SIN_LEER.remove(ChatZ.activo);
    }

    @Override
    public void handleChatInput(String msg, boolean historial) {
        // History is added here once, so every super call below passes false to avoid a second
        // entry; empty input is dropped before anything happens.
        msg = normalizeChatMessage(msg);
        if (msg.isEmpty()) return;
        if (historial) this.minecraft.gui.getChat().addRecentChat(msg);
        // Commands go through untouched and return early, so emoji codes are not converted and a
        // pending reply is kept.
        if (msg.startsWith("/")) { super.handleChatInput(msg, false); return; }

        msg = Emojis.codigos(msg);

        String c = ChatZ.activo;
        // For example, with activo "@abc" the text "hi" is sent as "/msg abc hi"; the [re:id]
        // prefix is only added on the last branch, never in clan or private channels.
        if (c.equals("clan")) super.handleChatInput("/cc " + msg, false);
        else if (c.startsWith("@")) super.handleChatInput("/msg " + c.substring(1) + " " + msg, false);
        else super.handleChatInput(respondiendo != null ? "[re:" + respondiendo + "] " + msg : msg, false);
        respondiendo = null;
    }

    // Sin oscurecer el mundo: es un chat, no un menú.
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render is never called, so nothing vanilla is drawn except what dibujar draws
        // itself. Any exception is logged instead of escaping the frame.
        try {
            // Aparición: sube desplazado y se va asentando
            float k = Math.min(1f, (System.currentTimeMillis() - abierto) / 160f);
            // k goes from 0 to 1 over 160 ms. At 80 ms, k = 0.5 gives e = 1 − 0.125 = 0.875, so
            // the panel is drawn 1.25 px below its final place.
            float e = 1f - (1f - k) * (1f - k) * (1f - k); // easeOutCubic
            g.pose().pushPose();
            g.pose().translate(0, (1f - e) * 10f, 0);
            dibujar(g, mx, my, pt, e);
            g.pose().popPose();
        } catch (Throwable t) {
            WelvaTecCore.LOG.error("[ChatZ] error al dibujar", t);
        }
    }

    private void dibujar(GuiGraphics g, int mx, int my, float pt, float aparece) {
        // These lists describe only the current frame, so they are cleared before anything is
        // drawn and re-registered as it is drawn.
        lineas.clear();
        botones.clear();
        barraOpacidad = null;

        // ---------- Panel ----------
        g.fill(x0, y0, x0 + w, y0 + h, fondo(aparece));
        // The one-pixel side accent fades in with the panel, reaching alpha 200 when aparece is 1.
        g.fill(x0, y0, x0 + 1, y0 + h, ((int) (200 * aparece) << 24) | 0x5cff8a); // acento lateral

        // ---------- Pestañas (canales + privados) ----------
        int tx = x0 + 7, ty = y0 + 4;
        // Tab order is the map's key order, and the Ctrl+arrow cycling in keyPressed uses that
        // same order.
        for (String canal : new ArrayList<>(ChatZ.CANALES.keySet())) {
            boolean act = canal.equals(ChatZ.activo);
            boolean priv = canal.startsWith("@");
            String nom = canal.equals("global") ? "Global" : canal.equals("clan") ? "Clan" : canal;
            int nl = ChatZ.SIN_LEER.getOrDefault(canal, 0);
            int tw = font.width(nom);
            // The first tab that would run into the gear area stops the loop, so it and all tabs
            // after it are not drawn; private tabs reserve 10 px for their ×.
            if (tx + tw + (priv ? 10 : 0) > x0 + w - 16) break;

            boolean hv = mx >= tx - 2 && mx < tx + tw + 2 && my >= ty - 2 && my < ty + 10;
            int acento = priv ? AMBAR : canal.equals("clan") ? AZUL : VERDE;
            g.drawString(font, nom, tx, ty, act ? acento : (hv ? TEXTO : TENUE), false);
            if (act) g.fill(tx, ty + 10, tx + tw, ty + 11, acento);
            if (nl > 0) g.fill(tx + tw + 1, ty - 1, tx + tw + 4, ty + 2, AMBAR); // puntito sin leer
            final String cn = canal;
            // The hit box extends 2 px around the text, making it easier to click than the label
            // itself.
            botones.add(new Object[]{tx - 2, ty - 2, tw + 4, 13, (Runnable) (() -> cambiar(cn))});
            tx += tw + 4;

            // Only "@" channels get a close ×, which removes the channel entirely through cerrar.
            if (priv) { // ×
                boolean hc = mx >= tx && mx < tx + 6 && my >= ty - 1 && my < ty + 9;
                g.drawString(font, "×", tx, ty, hc ? ROJO : MUY_TENUE, false);
                botones.add(new Object[]{tx - 1, ty - 1, 8, 10, (Runnable) (() -> cerrar(cn))});
                tx += 8;
            }
            tx += 8;
        }
        // engranaje de ajustes
        int gx = x0 + w - 12;
        boolean hg = mx >= gx - 2 && mx < gx + 9 && my >= ty - 2 && my < ty + 10;
        g.drawString(font, "⚙", gx, ty, verAjustes || hg ? VERDE : MUY_TENUE, false);
        botones.add(new Object[]{gx - 2, ty - 2, 11, 12, (Runnable) (() -> { verAjustes = !verAjustes; verEmojis = false; })});

        g.fill(x0 + 4, y0 + 16, x0 + w - 4, y0 + 17, 0x22FFFFFF);

        // ---------- Mensajes ----------
        areaY0 = y0 + 19;
        // The viewport runs from just under the tab separator to above the input; when a reply is
        // pending it shrinks by 11 px for the reply bar.
        areaY1 = y0 + h - 16 - (respondiendo != null ? 11 : 0);
        dibujarMensajes(g, mx, my);

        // ---------- Barra "↩ respondiendo" ----------
        if (respondiendo != null) {
            // If the quoted message is no longer in POR_ID, the bar shows the placeholder
            // "mensaje" instead of author and text.
            ChatZ.Msg r = ChatZ.POR_ID.get(respondiendo);
            int ry = y0 + h - 27;
            String q = "↳ " + (r != null ? r.autor + ": " + r.crudo : "mensaje");
            // The text is cut to w-26 px before the emoji conversion, leaving room for the × at
            // the right.
            g.drawString(font, Emojis.texto(font.plainSubstrByWidth(q, w - 26)), x0 + 7, ry + 1, AMBAR, false);
            boolean hx = mx >= x0 + w - 11 && mx < x0 + w - 3 && my >= ry && my < ry + 10;
            g.drawString(font, "×", x0 + w - 10, ry + 1, hx ? ROJO : TENUE, false);
            botones.add(new Object[]{x0 + w - 11, ry, 9, 10, (Runnable) (() -> respondiendo = null)});
        }

        // ---------- Entrada ----------
        g.fill(x0 + 4, entradaY - 3, x0 + w - 4, entradaY - 2, 0x22FFFFFF);
        // Prompt colour and placeholder both follow the active channel type: clan, private or any
        // other.
        boolean clan = ChatZ.activo.equals("clan");
        boolean priv = ChatZ.activo.startsWith("@");
        g.drawString(font, ">", x0 + 7, entradaY, clan ? AZUL : (priv ? AMBAR : VERDE), false);
        input.render(g, mx, my, pt);
        if (input.getValue().isEmpty()) {
            g.drawString(font, clan ? "mensaje al clan" : priv ? "privado a " + ChatZ.activo.substring(1)
                            : "escribe un mensaje", x0 + 16, entradaY, MUY_TENUE, false);
        }
        // botón de emojis
        int ebx = x0 + w - 14;
        // The button shows the full-colour emoji while it is hovered or while the grid is open.
        boolean heb = mx >= ebx - 1 && mx < ebx + 11 && my >= entradaY - 2 && my < entradaY + 10;
        g.drawString(font, heb || verEmojis ? Emojis.texto("😀") : Component.literal("☺"),
                ebx, entradaY, heb || verEmojis ? 0xFFFFFFFF : MUY_TENUE, false);
        botones.add(new Object[]{ebx - 1, entradaY - 2, 12, 12,
                (Runnable) (() -> { verEmojis = !verEmojis; verAjustes = false; })});

        // ---------- Capas superpuestas ----------
        // Si hay menciones o sugerencias abiertas, tapan las demás capas
        if (!dibujarMenciones(g, mx, my) && !dibujarSugerencias(g, mx, my)) {
            // Reached only when neither the mention popup nor the command popup drew anything; the
            // && also skips dibujarSugerencias whenever mentions are shown.
            if (verEmojis) dibujarEmojis(g, mx, my);
            if (verAjustes) dibujarAjustes(g, mx, my);
            if (paletaId != null) dibujarPaleta(g, mx, my);
        }
        // The name menu is drawn last, so its buttons are registered last and get the first chance
        // at a click.
        if (menuNick != null) dibujarMenu(g, mx, my);

        // Tooltip del estilo (links, hovers)
        Style st = estiloEn(mx, my);
        // Uses lineas from this frame to show the hover text of whatever styled component is under
        // the cursor.
        if (st != null && st.getHoverEvent() != null) g.renderComponentHoverEffect(font, st, mx, my);
    }

    private void dibujarMensajes(GuiGraphics g, int mx, int my) {
        // A channel with no deque is treated as empty, which leads to the "no messages"
        // placeholder.
        Deque<ChatZ.Msg> q = ChatZ.CANALES.getOrDefault(ChatZ.activo, new ArrayDeque<>());
        int ancho = w - 14;
        // Construir todas las filas de abajo arriba, sin envolver mas de lo visible:
        List<Object[]> filas = new ArrayList<>();
        // Rows are built only as far as needed: visible rows + scroll + 2. For example, a 115 px
        // viewport (11 rows) with scroll 4 needs 17 rows; whole messages are added, so the list
        // may overshoot that number.
        int necesarias = (areaY1 - areaY0) / 10 + scroll + 2;
        // Rows are built newest first, matching the bottom-up drawing below.
        Iterator<ChatZ.Msg> it = q.descendingIterator(); // del más nuevo al más viejo
        while (it.hasNext() && filas.size() < necesarias) {
            ChatZ.Msg m = it.next();
            // System messages are filtered here at draw time when verSistema is off.
            if (m.tipo == ChatZ.Tipo.SISTEMA && !ChatZ.verSistema) continue;
            // desde la cola hacia la cabeza: reacciones, líneas (última→primera), respuesta
            if (!m.reac.isEmpty()) filas.add(new Object[]{2, null, m, false});
            // Messages with an id wrap 22 px narrower, leaving space on their row for the reply
            // and reaction buttons from acciones.
            List<FormattedCharSequence> ls = ChatZ.lineasDe(m, font, ancho - (m.id != null ? 22 : 0));
            // Within one message, rows are pushed in reverse (reactions, then last to first line,
            // then the reply header), so that reading filas backward gives top-to-bottom order.
            for (int i = ls.size() - 1; i >= 0; i--) filas.add(new Object[]{0, ls.get(i), m, i == 0});
            if (m.respondeA != null) filas.add(new Object[]{1, null, m, false});
        }
        // Scroll can never go past the oldest built row; wheel and PageUp only floor at zero, so
        // this is where the upper limit is enforced.
        int max = Math.max(0, filas.size() - (areaY1 - areaY0) / 10);
        scroll = Math.min(scroll, max);

        long ahora = System.currentTimeMillis();
        // Drawing starts at the bottom row and moves up 10 px per row. The loop still draws one
        // row above areaY0, and the scissor clips it to a partial row.
        int y = areaY1 - 10;
        ChatZ.Msg bajo = null;
        int bajoY = 0;
        g.enableScissor(x0, areaY0, x0 + w, areaY1);
        for (int i = scroll; i < filas.size() && y >= areaY0 - 10; y -= 10, i++) {
            Object[] fr = filas.get(i);
            ChatZ.Msg m = (ChatZ.Msg) fr[2];
            // Hover also requires the cursor inside the viewport, so clipped parts of rows cannot
            // be hovered.
            boolean hv = mx >= x0 && mx < x0 + w && my >= y && my < y + 10 && my >= areaY0 && my < areaY1;
            if (hv) bajo = m;

            // Entrada suave (fade + 6px de deslizamiento) para mensajes recientes
            float k = Math.min(1f, (ahora - m.creado) / 220f);
            // The entry animation lasts 220 ms with the same ease-out curve as the panel; alpha
            // never drops below 12. At 110 ms, e = 0.875 gives alpha 223 and a 0.75 px left shift.
            float e = 1f - (1f - k) * (1f - k) * (1f - k);
            int alfa = Math.max(12, (int) (255 * e));
            g.pose().pushPose();
            g.pose().translate((1f - e) * -6f, 0, 0);
            int tipo = (int) fr[0];
            if (tipo == 0) { // línea de mensaje
                // Messages that mention the player get a tinted row and a 2 px bar on the left of
                // every one of their lines.
                if (m.mencion) {
                    g.fill(x0 + 1, y, x0 + w - 2, y + 10, 0x26FFC267);
                    g.fill(x0 + 1, y, x0 + 3, y + 10, AMBAR); // borde a la izquierda
                }
                if (hv) g.fill(x0 + 2, y, x0 + w - 2, y + 10, 0x14FFFFFF);
                FormattedCharSequence seq = (FormattedCharSequence) fr[1];
                g.drawString(font, seq, x0 + 7, y + 1,
                        (alfa << 24) | (m.tipo == ChatZ.Tipo.SISTEMA ? 0x8FA597 : 0xFFFFFF), false);
                // Records the line's screen position for estiloEn and the name-click test in
                // mouseClicked.
                lineas.add(new Object[]{seq, x0 + 7, y, m, fr[3]});
                // subrayado al pasar por encima del nombre (zona clicable)
                if ((boolean) fr[3] && hv) {
                    // The author name is underlined only on the first line, and only while the
                    // cursor is inside its pixel span.
                    int[] zn = zonaNombre(seq, m);
                    if (zn != null && mx >= x0 + 7 + zn[0] && mx < x0 + 7 + zn[1]) {
                        g.fill(x0 + 7 + zn[0], y + 9, x0 + 7 + zn[1], y + 10, 0xAAFFFFFF);
                    }
                }
            } else if (tipo == 1) { // "↳ respondiendo a X"
                // Reply header: if the quoted message is gone from POR_ID, it shows "mensaje
                // anterior" instead.
                ChatZ.Msg r = ChatZ.POR_ID.get(m.respondeA);
                String q2 = "↳ " + (r != null ? r.autor + ": " + r.crudo : "mensaje anterior");
                g.drawString(font, Emojis.texto(font.plainSubstrByWidth(q2, ancho - 8)), x0 + 13, y + 1,
                        (alfa << 24) | 0x6F8F79, false);
            } else { // pastillas de reacciones
                // Reaction chips: each key is an index into ChatZ.REACCIONES and each value is the
                // set of names that reacted, so the count shown is the set's size.
                int cx = x0 + 13;
                for (Map.Entry<Integer, Set<String>> en : m.reac.entrySet()) {
                    Component chip = Emojis.texto(
                            ChatZ.REACCIONES[en.getKey()] + " " + en.getValue().size());
                    int cw = font.width(chip) + 6;
                    // The chip is highlighted when the local player's profile name is in that set.
                    boolean mia = minecraft.player != null && en.getValue().contains(minecraft.player.getGameProfile().getName());
                    boolean hc = mx >= cx && mx < cx + cw && my >= y && my < y + 10;
                    g.fill(cx, y + 1, cx + cw, y + 10,
                            mia ? 0x553FAF66 : (hc ? 0x40FFFFFF : 0x26FFFFFF));
                    g.drawString(font, chip, cx + 3, y + 2, mia ? VERDE : TEXTO, false);
                    final int kk = en.getKey();
                    // Clicking a chip sends the same reaction index for this message to the
                    // server.
                    botones.add(new Object[]{cx, y + 1, cw, 9, (Runnable) (() -> reaccionar(m.id, kk))});
                    // Hovering a chip shows the names of everyone who used that reaction.
                    if (hc) setTooltipForNextRenderPass(Component.literal(String.join(", ", en.getValue())));
                    cx += cw + 3;
                }
            }
            g.pose().popPose();
            // bajoY is set only when the hovered row is a message's first line, so the action
            // buttons appear only while that line is hovered.
            if (tipo == 0 && (boolean) fr[3] && hv) bajoY = y;
        }
        g.disableScissor();

        // Acciones flotantes del mensaje bajo el cursor (responder + emoticono)
        if (bajo != null && bajo.id != null && bajoY > 0) acciones(g, mx, my, bajo, bajoY);
        // This placeholder reflects the rows that were built, so a channel holding only hidden
        // system messages also shows it.
        if (filas.isEmpty()) {
            g.drawString(font, ChatZ.activo.equals("clan") ? "Sin mensajes del clan" :
                    ChatZ.activo.startsWith("@") ? "Conversación privada" : "Sin mensajes",
                    x0 + 7, areaY1 - 11, MUY_TENUE, false);
        }
        // Shows how many rows the view is scrolled up from the newest message.
        if (scroll > 0) {
            String s = "↓ " + scroll;
            g.drawString(font, s, x0 + w - 6 - font.width(s), areaY1 - 10, AMBAR, false);
        }
    }

    private void acciones(GuiGraphics g, int mx, int my, ChatZ.Msg m, int y) {
        // The buttons sit in the 22 px strip that dibujarMensajes left free on wrapped lines; a
        // dark backdrop covers whatever text ran under them.
        int ax = x0 + w - 22;
        boolean hr = mx >= ax && mx < ax + 9 && my >= y && my < y + 10;
        boolean he = mx >= ax + 10 && mx < ax + 19 && my >= y && my < y + 10;
        g.fill(ax - 2, y, x0 + w - 2, y + 10, 0xE0081009);
        // The reply button is not offered for messages whose channel starts with "@".
        if (!m.canal.startsWith("@")) {
            g.drawString(font, "↩", ax, y + 1, hr ? VERDE : TENUE, false);
            // Starting a reply also focuses the input so the user can type right away.
            botones.add(new Object[]{ax, y, 9, 10, (Runnable) (() -> { respondiendo = m.id; setFocused(input); })});
            if (hr) setTooltipForNextRenderPass(Component.literal("Responder"));
        }
        g.drawString(font, he ? Emojis.texto("😀") : Component.literal("☺"),
                ax + 10, y + 1, he ? 0xFFFFFFFF : TENUE, false);
        // Opens the reaction palette 76 px to the left and 15 px above the row; dibujarPaleta
        // clamps that position into the panel.
        botones.add(new Object[]{ax + 10, y, 9, 10, (Runnable) (() -> { paletaId = m.id; paletaX = ax - 76; paletaY = y - 15; })});
        if (he) setTooltipForNextRenderPass(Component.literal("Reaccionar"));
    }

    /** Zona x del nombre del autor dentro de una linea, en px relativos al inicio del texto. */
    private int[] zonaNombre(FormattedCharSequence seq, ChatZ.Msg m) {
        // No clickable name for the player's own "Tú" lines, for system messages or for an empty
        // author.
        if (m.autor == null || m.autor.isEmpty() || m.autor.equals("Tú") || m.tipo == ChatZ.Tipo.SISTEMA) return null;
        StringBuilder sb = new StringBuilder();
        // Flattens the styled sequence into plain code points so the author can be found with
        // indexOf.
        seq.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
        String plano = sb.toString();
        int i = plano.indexOf(m.autor);
        if (i < 0) return null;
        // Returns the pixel span [start, end) of the first occurrence of the name. For example, in
        // "[G] abc: hi" with author "abc" the span starts at width("[G] ") and ends at width("[G]
        // abc").
        return new int[]{font.width(plano.substring(0, i)), font.width(plano.substring(0, i + m.autor.length()))};
    }

    private void dibujarMenu(GuiGraphics g, int mx, int my) {
        // "Silenciar" cambia su etiqueta según si ya está silenciado (toggle)
        boolean sil = ChatZ.SILENCIADOS.contains(menuNick);
        // Option order matters, because accionNombre picks the action by index k.
        String[][] op = {{"@", "Mencionar"}, {"✉", "Mensaje privado"}, {"➜", "Pedir TPA"},
                {"⚑", "Invitar a mi clan"}, {"👀", "Ver perfil"},
                {sil ? "✅" : "❌", sil ? "Quitar silencio" : "Silenciar (solo tú)"}};
        int pw = 0;
        for (String[] o : op) pw = Math.max(pw, font.width(o[1]));
        // Width is the widest label plus 26 px for the icon and padding; height is 11 px per
        // option plus a 14 px header, so 80 px for the six options.
        pw += 26;
        int ph = op.length * 11 + 14;
        int px = Mth.clamp(menuX, x0 + 2, x0 + w - pw - 2);
        // The menu opens above the clicked row and is clamped inside the panel's message area.
        int py = Mth.clamp(menuY - ph, y0 + 18, y0 + h - ph - 2);
        caja(g, px, py, pw, ph);
        // A full-box no-op button registered before the options swallows clicks on the menu's
        // padding; the options, registered later, are tested first.
        botones.add(new Object[]{px, py, pw, ph, (Runnable) (() -> {})}); // absorbe el clic
        g.drawString(font, menuNick, px + 5, py + 3, AMBAR, false);
        for (int k = 0; k < op.length; k++) {
            int ly = py + 13 + k * 11;
            boolean hv = mx >= px && mx < px + pw && my >= ly && my < ly + 11;
            if (hv) g.fill(px + 1, ly, px + pw - 1, ly + 11, 0x225CFF8A);
            // The icon is red only when the option would mute the player.
            g.drawString(font, Emojis.texto(op[k][0]), px + 5, ly + 2,
                    k == 5 && !sil ? ROJO : VERDE, false);
            g.drawString(font, op[k][1], px + 17, ly + 2, hv ? 0xFFFFFFFF : TEXTO, false);
            final int kk = k;
            final String n = menuNick;
            // The name is captured into n, so the action uses the clicked name even though
            // menuNick is cleared right after.
            botones.add(new Object[]{px, ly, pw, 11, (Runnable) (() -> { accionNombre(kk, n); menuNick = null; })});
        }
    }

    private void accionNombre(int k, String n) {
        switch (k) {
            // Mention option: inserts "@name " at the cursor and focuses the input.
            case 0 -> { input.insertText("@" + n + " "); setFocused(input); }
            case 1 -> { // reutiliza el canal privado si ya existe, si no lo crea
                // Creates the private channel only if it does not exist yet, so earlier messages
                // in it are kept.
                ChatZ.CANALES.computeIfAbsent("@" + n, c -> new ArrayDeque<>());
                cambiar("@" + n); setFocused(input);
            }
            // TPA and profile send a command and then close the chat; the clan invite leaves it
            // open.
            case 2 -> { minecraft.player.connection.sendCommand("tpa " + n); this.onClose(); }
            case 3 -> minecraft.player.connection.sendCommand("clan invitar " + n);
            case 4 -> { minecraft.player.connection.sendCommand("perfil " + n); this.onClose(); }
            default -> { // silenciar/quitar silencio (toggle, solo local)
                // remove returns whether the name was present, which decides between unmuting and
                // muting.
                boolean ya = ChatZ.SILENCIADOS.remove(n);
                if (!ya) ChatZ.SILENCIADOS.add(n);
                ChatZ.guardarPref();
                // The notice uses a null id, so it has no action buttons and cannot receive
                // reactions. It goes to the active channel, or to global when a private channel is
                // active.
                ChatZ.agregar(new ChatZ.Msg(null, ChatZ.Tipo.SISTEMA,
                        ChatZ.activo.startsWith("@") ? "global" : ChatZ.activo,
                        Component.literal(
                                ya ? n + " ya no está silenciado."
                                        : n + " silenciado: no verás sus mensajes (solo tú).")
                                .withStyle(s -> s.withColor(0x8FA597)), "", "", null));
            }
        }
    }

    // ---------- Autocompletado de menciones @jugador ----------

    /** Token "@xxx" que se está escribiendo justo antes del cursor (sin el @), o null. */
    private String tokenMencion() {
        // Command input returns null here so that the vanilla command suggestions handle it
        // instead.
        String v = input.getValue();
        if (v.startsWith("/")) return null; // deja el autocompletado de comandos en ese caso
        int cur = Math.min(input.getCursorPosition(), v.length());
        // Takes the word from the last space before the cursor up to the cursor. For "hola @an"
        // with the cursor at 8, lastIndexOf(' ', 7) is 4, so the token is "@an" and "an" is
        // returned. A lone "@" returns "", which matches every player.
        int i = v.lastIndexOf(' ', cur - 1) + 1;
        String tok = v.substring(i, cur);
        return tok.startsWith("@") ? tok.substring(1) : null;
    }

    /** Jugadores conectados cuyo nombre empieza por lo ya escrito (máx 6). */
    private List<String> candidatos() {
        // Recomputed from the connection's player list each time it is called: during every frame
        // and on every key press.
        String t = tokenMencion();
        if (t == null || minecraft.getConnection() == null) return List.of();
        String yo = ChatZ.miNombre();
        List<String> r = new ArrayList<>();
        for (PlayerInfo pi : minecraft.getConnection().getListedOnlinePlayers()) {
            String n = pi.getProfile().getName();
            // Case-insensitive prefix match that excludes the player's own name.
            if (!n.equalsIgnoreCase(yo) && n.toLowerCase(Locale.ROOT)
                    .startsWith(t.toLowerCase(Locale.ROOT))) r.add(n);
        }
        r.sort(String.CASE_INSENSITIVE_ORDER);
        // Results are sorted ignoring case and limited to the first six.
        return r.size() > 6 ? r.subList(0, 6) : r;
    }

    private void completarMencion(String n) {
        String v = input.getValue();
        int cur = Math.min(input.getCursorPosition(), v.length());
        // Finds the same token boundary as tokenMencion, so exactly the typed "@xxx" is replaced
        // and any text after the cursor is kept.
        int i = v.lastIndexOf(' ', cur - 1) + 1;
        input.setValue(v.substring(0, i) + "@" + n + " " + v.substring(cur));
        // The cursor lands after the added space; for "hola @an" completed to "ana", i = 5 and the
        // cursor goes to 5 + 3 + 2 = 10.
        input.setCursorPosition(i + n.length() + 2);
        selMencion = 0;
    }

    /** Dibuja el popup y registra sus botones. true si hay candidatos. */
    private boolean dibujarMenciones(GuiGraphics g, int mx, int my) {
        List<String> c = candidatos();
        if (c.isEmpty()) return false;
        // Clamped because the candidate list may have shrunk since the selection was last moved.
        selMencion = Mth.clamp(selMencion, 0, c.size() - 1);
        int pw = 0;
        for (String n : c) pw = Math.max(pw, font.width("@" + n));
        pw += 12;
        // The popup grows upward from the input; with three candidates py is entradaY − 37 and the
        // 33 px box ends 4 px above the input row.
        int px = x0 + 14, py = entradaY - 5 - c.size() * 10 - 2;
        caja(g, px, py, pw, c.size() * 10 + 3);
        for (int i = 0; i < c.size(); i++) {
            int ly = py + 2 + i * 10;
            boolean sel = i == selMencion;
            boolean hv = mx >= px && mx < px + pw && my >= ly && my < ly + 10;
            // The keyboard selection gets a stronger tint than a row that is only hovered.
            if (sel || hv) g.fill(px + 1, ly, px + pw - 1, ly + 10, sel ? 0x33FFC267 : 0x18FFFFFF);
            g.drawString(font, "@" + c.get(i), px + 6, ly + 1, sel ? AMBAR : TEXTO, false);
            final String n = c.get(i);
            botones.add(new Object[]{px, ly, pw, 10, (Runnable) (() -> completarMencion(n))});
        }
        return true;
    }

    private void caja(GuiGraphics g, int x, int y, int bw, int bh) {
        // Shared frame for every popup: an almost opaque fill plus a one-pixel top border.
        g.fill(x, y, x + bw, y + bh, 0xF2081009);               // fondo
        g.fill(x, y, x + bw, y + 1, 0x665CFF8A);                // borde superior
    }

    private void dibujarPaleta(GuiGraphics g, int mx, int my) {
        int n = ChatZ.REACCIONES.length;
        // One 13 px cell per reaction, plus 4 px of padding.
        int pw = n * 13 + 4;
        int px = Mth.clamp(paletaX, x0 + 2, x0 + w - pw - 2);
        // Only the top edge is clamped vertically, and the horizontal position is kept inside the
        // panel.
        int py = Math.max(y0 + 18, paletaY);
        caja(g, px, py, pw, 13);
        for (int k = 0; k < n; k++) {
            int ex = px + 3 + k * 13;
            boolean hv = mx >= ex - 1 && mx < ex + 12 && my >= py && my < py + 13;
            if (hv) g.fill(ex - 1, py + 1, ex + 12, py + 12, 0x335CFF8A);
            g.drawString(font, Emojis.texto(ChatZ.REACCIONES[k]), ex + 1, py + 3, 0xFFFFFFFF, false);
            final int kk = k;
            final String id = paletaId;
            // The id is captured at draw time; the click sends the reaction and closes the
            // palette.
            botones.add(new Object[]{ex - 1, py, 13, 13, (Runnable) (() -> { reaccionar(id, kk); paletaId = null; })});
        }
    }

    private void dibujarEmojis(GuiGraphics g, int mx, int my) {
        int cols = 12, celda = 12;
        // Row count rounds up; for example 130 entries make 11 rows of 12.
        int filas = (Emojis.LISTA.length + cols - 1) / cols;
        // At least 3 rows are shown, more if the panel is tall; with h = 150, (150 − 40) / 12
        // gives 9 visible rows, so 130 entries can scroll by 2.
        int visibles = Math.min(filas, Math.max(3, (h - 40) / celda));
        int pw = cols * celda + 6;
        int ph = visibles * celda + 15;
        int px = x0 + w - pw - 3;
        int py = entradaY - 6 - ph;
        caja(g, px, py, pw, ph);
        botones.add(new Object[]{px, py, pw, ph, (Runnable) (() -> {})}); // absorbe el clic
        String nombre = null;
        // mouseScrolled only floors scrollEmojis at zero, so the upper limit is applied here.
        scrollEmojis = Mth.clamp(scrollEmojis, 0, Math.max(0, filas - visibles));
        int desde = scrollEmojis * cols;
        for (int i = desde; i < Math.min(Emojis.LISTA.length, desde + visibles * cols); i++) {
            int j = i - desde;
            int ex = px + 3 + (j % cols) * celda, ey = py + 12 + (j / cols) * celda;
            boolean hv = mx >= ex && mx < ex + celda && my >= ey && my < ey + celda;
            if (hv) { g.fill(ex, ey, ex + celda, ey + celda, 0x335CFF8A); nombre = Emojis.LISTA[i][1]; }
            g.drawString(font, Emojis.texto(Emojis.LISTA[i][0]), ex + 2, ey + 2, 0xFFFFFFFF, false);
            final String em = Emojis.LISTA[i][0];
            // Picking an emoji inserts it at the cursor and keeps the grid open for more picks.
            botones.add(new Object[]{ex, ey, celda, celda, (Runnable) (() -> { input.insertText(em); setFocused(input); })});
        }
        // The header shows the hovered entry's name in :name: form with spaces turned into
        // underscores, or a hint when nothing is hovered.
        g.drawString(font, nombre != null ? ":" + nombre.replace(' ', '_') + ":" : "Emojis · rueda para más",
                px + 4, py + 2, nombre != null ? AMBAR : TENUE, false);
        // Saved so that mouseScrolled can tell whether the wheel is over the grid.
        emojiCaja = new int[]{px, py, pw, ph};
    }

    private void dibujarAjustes(GuiGraphics g, int mx, int my) {
        int pw = 156, ph = 58;
        int px = x0 + w - pw - 3, py = y0 + 18;
        caja(g, px, py, pw, ph);
        // A no-op button over the whole panel swallows clicks on its empty areas, so they don't
        // close it or fall through.
        botones.add(new Object[]{px, py, pw, ph, (Runnable) (() -> {})});

        // Tamaño
        String[] tam = {"Chico", "Normal", "Grande"};
        g.drawString(font, "Tamaño", px + 5, py + 4, TENUE, false);
        int bx = px + 46;
        for (int k = 0; k < 3; k++) {
            int bw = font.width(tam[k]) + 4;
            boolean sel = ChatZ.tamano == k;
            boolean hv = mx >= bx && mx < bx + bw && my >= py + 2 && my < py + 13;
            g.drawString(font, tam[k], bx + 2, py + 4, sel ? VERDE : (hv ? TEXTO : MUY_TENUE), false);
            if (sel) g.fill(bx + 2, py + 13, bx + bw - 2, py + 14, VERDE);
            final int kk = k;
            // A size change is saved and the screen re-initialised, which re-runs init's layout
            // and the open animation; the settings panel stays open.
            botones.add(new Object[]{bx, py + 2, bw, 12, (Runnable) (() -> {
                ChatZ.tamano = kk; ChatZ.guardarPref();
                String borrador = input.getValue();
                init(minecraft, width, height); // recoloca con el nuevo tamaño
                input.setValue(borrador);
                verAjustes = true;
            })});
            bx += bw + 2;
        }
        // Opacidad (barra arrastrable)
        g.drawString(font, "Fondo", px + 5, py + 19, TENUE, false);
        int sx = px + 46, sw = pw - 78;
        g.fill(sx, py + 22, sx + sw, py + 24, 0x33FFFFFF);
        // The slider maps opacity 0.1–1.0 onto the bar width; with pw = 156, sw = 78, so opacity
        // 0.55 puts the knob at sx + 39.
        int pos = sx + (int) ((ChatZ.opacidad - 0.1f) / 0.9f * sw);
        g.fill(sx, py + 22, pos, py + 24, VERDE_OSC);
        g.fill(pos - 1, py + 19, pos + 2, py + 27, VERDE);
        String pct = Math.round(ChatZ.opacidad * 100) + "%";
        g.drawString(font, pct, px + pw - 5 - font.width(pct), py + 19, MUY_TENUE, false);
        // The hit zone is 3 px wider than the bar on each side and 12 px tall, and arrastrar
        // subtracts those 3 px back.
        barraOpacidad = new int[]{sx - 3, py + 17, sw + 6, 12};

        // Interruptores
        interruptor(g, mx, my, px + 5, py + 33, "Hora", ChatZ.verHora, () -> {
            // The time toggle also calls ChatZ.limpiarLineas; the system toggle does not, since
            // system messages are filtered at draw time.
            ChatZ.verHora = !ChatZ.verHora; ChatZ.limpiarLineas(); ChatZ.guardarPref();
        });
        interruptor(g, mx, my, px + 5, py + 45, "Avisos del sistema", ChatZ.verSistema, () -> {
            ChatZ.verSistema = !ChatZ.verSistema; ChatZ.guardarPref();
        });
    }

    private void interruptor(GuiGraphics g, int mx, int my, int x, int y, String t, boolean on, Runnable r) {
        // The whole 140 px row, label included, is clickable, not only the switch.
        boolean hv = mx >= x && mx < x + 140 && my >= y - 1 && my < y + 10;
        g.fill(x, y + 1, x + 14, y + 8, on ? VERDE_OSC : 0xFF1C2A21);
        // The knob sits on the right when the switch is on and on the left when it is off.
        g.fill(on ? x + 8 : x + 1, y + 2, on ? x + 13 : x + 6, y + 7, on ? VERDE : MUY_TENUE);
        g.drawString(font, t, x + 19, y, hv ? TEXTO : TENUE, false);
        botones.add(new Object[]{x, y - 1, 140, 11, r});
    }

    /** Las sugerencias nativas (comandos) como popup completamente dibujado por nosotros. */
    @SuppressWarnings("unchecked")
    private boolean dibujarSugerencias(GuiGraphics g, int mx, int my) {
        // Draws the vanilla suggestion state in this screen's style. It reads CommandSuggestions'
        // private fields "suggestions" (the open list), "suggestionList" and "current" by name,
        // and any reflection failure returns false, so no popup is drawn.
        if (sugerencias == null) return false;
        try {
            Object lista = campo(CommandSuggestions.class, "suggestions").get(sugerencias);
            if (lista != null) {
                List<Suggestion> sl = (List<Suggestion>) campo(lista.getClass(), "suggestionList").get(lista);
                int actual = (int) campo(lista.getClass(), "current").get(lista);
                // Shows up to n rows: at least 3 and at most 8, by panel height; with h = 150,
                // (150 − 30) / 10 = 12, so 8.
                int n = Math.min(sl.size(), Math.max(3, Math.min(8, (h - 30) / 10)));
                // Keeps the selected entry inside the window, at its bottom once it passes n; with
                // current 10 and n 8 the window starts at 3, limited by the list's end.
                int desde = Mth.clamp(actual - n + 1, 0, Math.max(0, sl.size() - n));
                int pw = 0;
                for (int i = desde; i < desde + n; i++) pw = Math.max(pw, font.width(sl.get(i).getText()));
                pw += 12;
                int px = x0 + 14, py = entradaY - 5 - n * 10 - 2;
                caja(g, px, py, pw, n * 10 + 3);
                for (int i = desde; i < desde + n; i++) {
                    int ly = py + 2 + (i - desde) * 10;
                    boolean sel = i == actual;
                    boolean hv = mx >= px && mx < px + pw && my >= ly && my < ly + 10;
                    if (sel || hv) g.fill(px + 1, ly, px + pw - 1, ly + 10, sel ? 0x332F7A45 : 0x18FFFFFF);
                    if (sel) g.fill(px + 1, ly, px + 2, ly + 10, VERDE);
                    g.drawString(font, sl.get(i).getText(), px + 6, ly + 1, sel ? VERDE : TEXTO, false);
                    final int idx = i;
                    final Object lst = lista;
                    // A click selects that entry in the vanilla list and applies it through usar.
                    botones.add(new Object[]{px, ly, pw, 10, (Runnable) (() -> usar(lst, idx))});
                }
                // When not all entries fit, a "current/total" counter is shown beside the popup.
                if (sl.size() > n) g.drawString(font, (actual + 1) + "/" + sl.size(), px + pw + 4, py + n * 10 - 8, MUY_TENUE, false);
                return true;
            }
            // Sin completions: mostrar al menos el uso del comando
            List<FormattedCharSequence> uso = (List<FormattedCharSequence>) campo(CommandSuggestions.class,
                    "commandUsage").get(sugerencias);
            // With no completion list, the command usage is shown only while the input starts with
            // "/".
            if (uso == null || uso.isEmpty() || !input.getValue().startsWith("/")) return false;
            int pw = 0;
            for (FormattedCharSequence s : uso) pw = Math.max(pw, font.width(s));
            // The usage popup is capped at w − 20 px wide.
            pw = Math.min(pw + 10, w - 20);
            int px = x0 + 14, py = entradaY - 5 - uso.size() * 10 - 2;
            caja(g, px, py, pw, uso.size() * 10 + 3);
            for (int i = 0; i < uso.size(); i++) g.drawString(font, uso.get(i), px + 5, py + 2 + i * 10, TEXTO, false);
            return true;
        } catch (Exception e) { return false; }
    }

    // Campos internos leídos por reflexión, cacheados por clase y nombre
    // (si falla, simplemente no se pinta el popup nativo).
    private static final Map<String, Field> CAMPOS = new HashMap<>();

    /**
     * Cache key is class name plus field name, shared by all instances; only found fields are
     * cached, so a missing field is looked up again on each call.
     */
    private static Field campo(Class<?> c, String n) throws NoSuchFieldException {
        String k = c.getName() + "#" + n;
        Field f = CAMPOS.get(k);
        if (f == null) {
            f = c.getDeclaredField(n);
            f.setAccessible(true);
            CAMPOS.put(k, f);
        }
        return f;
    }

    /**
     * Mirrors what vanilla does when a suggestion is chosen, by calling the list's select(idx) and
     * then useSuggestion() through reflection; failures are ignored.
     */
    private void usar(Object lista, int idx) {
        try { // select(idx) + useSuggestion(): aplica el completado
            Method sel = lista.getClass().getDeclaredMethod("select", int.class);
            sel.setAccessible(true);
            sel.invoke(lista, idx);
            Method uso = lista.getClass().getDeclaredMethod("useSuggestion");
            uso.setAccessible(true);
            uso.invoke(lista);
        } catch (Exception ignored) {}
    }

    private void cambiar(String canal) {
        // Switching channels also clears that channel's unread count and resets scroll, any
        // pending reply and the reaction palette.
        ChatZ.activo = canal;
        ChatZ.SIN_LEER.remove(canal);
        scroll = 0;
        respondiendo = null;
        paletaId = null;
    }

    private void cerrar(String canal) {
        // Closing a tab deletes the channel and its messages; if it was active, the view falls
        // back to "global".
        ChatZ.CANALES.remove(canal);
        ChatZ.SIN_LEER.remove(canal);
        if (ChatZ.activo.equals(canal)) ChatZ.activo = "global";
    }

    private void reaccionar(String id, int k) {
        // Messages without an id, such as local notices, cannot be reacted to.
        if (id == null) return;
        // The action string has the form "chat:r:<id>:<reaction index>".
        PacketDistributor.sendToServer(new Red.Accion("chat:r:" + id + ":" + k));
    }

    /** Estilo del componente bajo el cursor (para hover/click de enlaces e items). */
    private Style estiloEn(double mx, double my) {
        // Returns the style at the cursor's pixel offset within the first recorded line whose 10
        // px row contains my, or null when no line matches.
        for (Object[] l : lineas) {
            int lx = (int) l[1], ly = (int) l[2];
            if (my >= ly && my < ly + 10 && mx >= lx) {
                return font.getSplitter().componentStyleAtWidth((FormattedCharSequence) l[0], (int) (mx - lx));
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0) {
            // A click on the opacity bar starts a drag and sets the value at once, before any
            // button is tested.
            if (barraOpacidad != null && mx >= barraOpacidad[0] && mx < barraOpacidad[0] + barraOpacidad[2]
                    && my >= barraOpacidad[1] && my < barraOpacidad[1] + barraOpacidad[3]) {
                arrastrando = true;
                arrastrar(mx);
                return true;
            }
            // los últimos botones pintados quedan encima: se prueban primero
            var iter = new ArrayList<>(botones);
            // Reverse order means the most recently drawn element, such as an open popup, wins
            // over what lies beneath it.
            Collections.reverse(iter);
            for (Object[] b : iter) {
                int bx = (int) b[0], by = (int) b[1], bw = (int) b[2], bh = (int) b[3];
                if (mx >= bx && mx < bx + bw && my >= by && my < by + bh) {
                    // Only clicks that hit a button or a name play the click sound.
                    clic();
                    ((Runnable) b[4]).run();
                    return true;
                }
            }
            // cerrar la capa superpuesta si el clic fue fuera
            if (paletaId != null || verEmojis || verAjustes || menuNick != null) {
                // A click outside every button closes all open overlays and is consumed, so it
                // doesn't also open a name menu.
                paletaId = null;
                verEmojis = false;
                verAjustes = false;
                menuNick = null;
                return true;
            }
            // nombre del autor en un mensaje -> menú contextual
            for (Object[] l : lineas) {
                // Only first lines carry a clickable author name.
                if (l.length < 5 || !(boolean) l[4]) continue;
                int lx = (int) l[1], ly = (int) l[2];
                if (my < ly || my >= ly + 10) continue;
                ChatZ.Msg m = (ChatZ.Msg) l[3];
                // Clicking the author's name opens the context menu anchored at the click's x and
                // the line's y.
                int[] zn = zonaNombre((FormattedCharSequence) l[0], m);
                if (zn != null && mx >= lx + zn[0] && mx < lx + zn[1]) {
                    clic();
                    menuNick = m.autor;
                    menuX = (int) mx;
                    menuY = ly;
                    return true;
                }
            }
            Style st = estiloEn(mx, my);
            // Links and other clickable chat components are handled by the vanilla component click
            // logic.
            if (st != null && handleComponentClicked(st)) return true;
        }
        // The input still receives the click for cursor placement; returning true either way keeps
        // ChatScreen's own mouse handling from running.
        if (!input.mouseClicked(mx, my, boton)) {
            // fuera de la entrada: no cerrar el chat
        }
        return true;
    }

    private void arrastrar(double mx) {
        if (barraOpacidad == null) return;
        // The usable bar excludes the 3 px padding; v is 0 at sx and 1 at sx + sw, and values
        // outside are clamped below.
        float v = (float) ((mx - barraOpacidad[0] - 3.0) / (barraOpacidad[2] - 6));
        // Maps v onto 0.10–1.00 and rounds to 5 % steps; for example v = 0.5 gives 0.55, ·20 = 11,
        // so 0.55. It is saved only on release.
        ChatZ.opacidad = Math.round(Mth.clamp(0.10f + v * 0.90f, 0.10f, 1f) * 20) / 20f; // pasos de 5%
    }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        // While dragging, every drag event goes to the slider, even if the cursor leaves the bar.
        if (arrastrando) { arrastrar(mx); return true; }
        return super.mouseDragged(mx, my, b, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        // Preferences are saved once, when the drag ends, instead of on every movement.
        if (arrastrando) { arrastrando = false; ChatZ.guardarPref(); return true; }
        return super.mouseReleased(mx, my, b);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The vanilla suggestion list gets the wheel first, so scrolling over command suggestions
        // moves through them.
        if (sugerencias != null && sugerencias.mouseScrolled(sy)) return true;
        // Rueda sobre el picker de emojis -> navegar la cuadrícula
        if (verEmojis && emojiCaja != null && mx >= emojiCaja[0] && mx < emojiCaja[0] + emojiCaja[2]
                && my >= emojiCaja[1] && my < emojiCaja[1] + emojiCaja[3]) {
            // Wheel over the emoji grid moves it one row; the upper limit is applied in
            // dibujarEmojis.
            scrollEmojis = Math.max(0, scrollEmojis + (sy > 0 ? -1 : 1));
            return true;
        }
        // Each notch scrolls two rows, and wheel up (sy > 0) moves toward older messages.
        scroll = Math.max(0, scroll + (sy > 0 ? 2 : -2));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // While mention candidates exist, Tab, Up and Down drive the popup instead of vanilla
        // completion and history, and the selection wraps around with floorMod.
        if (!candidatos().isEmpty()) { // popup de menciones abierto -> teclado propio
            List<String> c = candidatos();
            if (key == GLFW.GLFW_KEY_TAB) {
                completarMencion(c.get(Mth.clamp(selMencion, 0, c.size() - 1)));
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP) { selMencion = Math.floorMod(selMencion - 1, c.size()); return true; }
            if (key == GLFW.GLFW_KEY_DOWN) { selMencion = Math.floorMod(selMencion + 1, c.size()); return true; }
        }
        // Esc first closes the name menu, then the other layers and the reply, and only then
        // reaches super, which closes the chat.
        if (key == GLFW.GLFW_KEY_ESCAPE && menuNick != null) { menuNick = null; return true; }
        // PageUp adds 6 rows here without an upper limit; the next frame clamps it.
        if (key == GLFW.GLFW_KEY_PAGE_UP) { scroll += 6; return true; }
        if (key == GLFW.GLFW_KEY_PAGE_DOWN) { scroll = Math.max(0, scroll - 6); return true; }
        if (key == GLFW.GLFW_KEY_ESCAPE && (paletaId != null || respondiendo != null || verEmojis || verAjustes)) {
            paletaId = null;
            respondiendo = null;
            verEmojis = false;
            verAjustes = false;
            return true; // primer Esc cierra la capa; el segundo, el chat
        }
        // Ctrl+Left/Right cycles channels in map order with wrap-around; if the active channel
        // isn't in the map, i = −1, so Right goes to the first channel.
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_LEFT)) {
            List<String> cs = new ArrayList<>(ChatZ.CANALES.keySet());
            int i = cs.indexOf(ChatZ.activo);
            cambiar(cs.get(Math.floorMod(i + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1), cs.size())));
            return true;
        }
        // All other keys keep vanilla behaviour, including Enter to send and arrows for history.
        return super.keyPressed(key, sc, mods); // Tab=autocompletar, flechas=historial...
    }

    private void clic() {
        // Plays the UI button click with pitch 1.6 and volume 0.35.
        minecraft.getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.35f));
    }
}
