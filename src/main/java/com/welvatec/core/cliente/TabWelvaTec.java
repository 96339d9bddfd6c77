/*
 * Replaces the vanilla player list with a custom-drawn panel: a listener cancels the vanilla tab
 * layer every frame and, while the list key is held, lays out and paints its own version. dibujar
 * sorts and caps the players, sizes a column grid from how many there are, measures names and the
 * server footer to work out the panel width, then draws frame, header, cells and footer in that
 * order. The footer comes through reflection on the vanilla overlay, with the field lookup cached.
 * Small helpers draw corner brackets, connection bars and letter-spaced text.
 */
package com.welvatec.core.cliente;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Lista de jugadores propia: cabecera "☣ CLUB Z" con "Temporada 3",
 * fondo oscuro con marco y acento verde, cejas en las esquinas, fila alterna y
 * barras de conexión en verde/ámbar/rojo.
 */
public final class TabWelvaTec {

    private static final int FILAS = 12, ALTO_FILA = 10, PAD = 6;
    private static final int FONDO_ARRIBA = 0xE6141C15;
    private static final int FONDO_ABAJO = 0xE60A0E0B;
    private static final int BORDE = 0xFF2C6B35;
    private static final int ACENTO = 0xFF6BDB5A;
    private static final int FILA_PAR = 0x14FFFFFF;
    private static final int SEPARADOR = 0x5544AA55;

    private TabWelvaTec() {}

    public static void registrar() {
        // The vanilla tab layer is cancelled even when the list is closed, so only this class ever
        // draws it.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre evento) -> {
            if (!VanillaGuiLayers.TAB_LIST.equals(evento.getName())) return;
            evento.setCanceled(true);
            Minecraft mc = Minecraft.getInstance();
            // In single player the list only opens once another player is listed, much as with the
            // vanilla rule.
            boolean abierto = mc.options.keyPlayerList.isDown() && mc.player != null
                    && mc.getConnection() != null
                    && (!mc.isLocalServer() || mc.getConnection().getListedOnlinePlayers().size() > 1);
            // Keeps the vanilla overlay's own visibility flag matching what is drawn here.
            mc.gui.getTabList().setVisible(abierto);
            if (abierto) {
                // Any error while drawing is swallowed, so that frame simply ends without the rest
                // of the list.
                try { dibujar(evento.getGuiGraphics(), mc); } catch (Throwable ignorado) {}
            }
        });
    }

    private static void dibujar(GuiGraphics g, Minecraft mc) {
        Font f = mc.font;
        PlayerTabOverlay tab = mc.gui.getTabList();
        List<PlayerInfo> jugadores = new ArrayList<>(mc.getConnection().getListedOnlinePlayers());
        // Order: non-spectators before spectators, then by team name with no team sorting as ""
        // ahead of named teams, then by profile name ignoring case.
        jugadores.sort(Comparator
                .comparingInt((PlayerInfo p) -> p.getGameMode() == GameType.SPECTATOR ? 1 : 0)
                .thenComparing(p -> { PlayerTeam t = p.getTeam(); return t == null ? "" : t.getName(); })
                .thenComparing(p -> p.getProfile().getName(), String::compareToIgnoreCase));
        if (jugadores.size() > 80) jugadores = jugadores.subList(0, 80);

        int n = jugadores.size();
        // One column per 12 players, rounded up, then rows spread evenly: 25 players give 3
        // columns and min(12, 27 / 3) = 9 rows.
        int columnas = Math.max(1, (n + FILAS - 1) / FILAS);
        int filas = Math.min(FILAS, Math.max(1, (n + columnas - 1) / columnas));

        List<Component> nombres = new ArrayList<>(n);
        // Starts at 60 so short names still get a cell of at least that width.
        int anchoNombre = 60;
        for (PlayerInfo p : jugadores) {
            Component c = tab.getNameForDisplay(p);
            nombres.add(c);
            anchoNombre = Math.max(anchoNombre, f.width(c));
        }
        // Cell width is the 8-pixel face, a 3-pixel gap, the widest name, 4 pixels and 10 for the
        // connection bars; with a 60-pixel name that is 85.
        int anchoCelda = 8 + 3 + anchoNombre + 4 + 10;
        // Columns are 8 pixels apart: two 85-pixel columns make 178.
        int anchoCuerpo = columnas * anchoCelda + (columnas - 1) * 8;

        List<FormattedCharSequence> pie = new ArrayList<>();
        Component pieServidor = leerPie(tab);
        if (pieServidor != null) {
            // Wraps the footer at 400 pixels and drops lines that hold only whitespace, checked by
            // collecting each line's code points.
            for (FormattedCharSequence l : f.split(pieServidor, 400)) {
                StringBuilder sb = new StringBuilder();
                l.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
                if (sb.toString().isBlank()) continue;
                pie.add(l);
            }
        }
        int anchoPie = 0;
        for (FormattedCharSequence l : pie) anchoPie = Math.max(anchoPie, f.width(l));

        Component titulo = Component.literal("☣ CLUB Z")
            .withStyle(s -> s.withColor(0x7CE36A).withBold(true));
        String sub = "TEMPORADA 3";
        int anchoSub = anchoEspaciado(f, sub, 2);

        // The panel takes the widest of body, footer and title row, plus 6 pixels of margin on
        // each side.
        int ancho = Math.max(anchoCuerpo, Math.max(anchoPie, f.width(titulo) + 14 + 1 + anchoSub)) + 12;
        // The footer takes 5 pixels for its separator and gap plus 9 per line, and nothing when it
        // is empty.
        int altoCab = 16, altoCuerpo = filas * ALTO_FILA, altoPie = pie.isEmpty() ? 0 : 5 + pie.size() * 9;
        int alto = altoCab + 4 + altoCuerpo + altoPie + PAD;

        int x = (g.guiWidth() - ancho) / 2, y = 8;
        g.fillGradient(x, y, x + ancho, y + alto, FONDO_ARRIBA, FONDO_ABAJO);
        g.fill(x, y, x + ancho, y + 1, BORDE);
        g.fill(x, y + alto - 1, x + ancho, y + alto, BORDE);
        g.fill(x, y, x + 1, y + alto, BORDE);
        g.fill(x + ancho - 1, y, x + ancho, y + alto, BORDE);
        g.fill(x + 1, y + 1, x + ancho - 1, y + 2, ACENTO);
        esquina(g, x, y, 1, 1); esquina(g, x + ancho - 1, y, -1, 1);
        esquina(g, x, y + alto - 1, 1, -1); esquina(g, x + ancho - 1, y + alto - 1, -1, -1);

        int anchoTit = f.width(titulo) + 14 + 1 + anchoSub;
        int tx = x + (ancho - anchoTit) / 2;
        g.drawString(f, titulo, tx, y + 5, 0xFFFFFFFF, true);
        // Title, 7 pixels, a 1-pixel divider, then the subtitle 8 pixels later, which matches the
        // 14 + 1 reserved in the width.
        int sx = tx + f.width(titulo) + 7;
        g.fill(sx, y + 5, sx + 1, y + 13, SEPARADOR);
        dibujarEspaciado(g, f, sub, sx + 8, y + 5, 0xFF5E7F62, 2);

        g.fill(x + 6, y + altoCab, x + ancho - 6, y + altoCab + 1, SEPARADOR);

        int cx0 = x + (ancho - anchoCuerpo) / 2, cy0 = y + altoCab + 4;
        for (int i = 0; i < n; i++) {
            // Fills the grid column by column: with 9 rows, player 10 goes to column 1, row 1.
            int col = i / filas, fila = i % filas;
            int cx = cx0 + col * (anchoCelda + 8), cy = cy0 + fila * ALTO_FILA;
            if (fila % 2 == 0)
                g.fill(cx - 2, cy - 1, cx + anchoCelda + 2, cy + ALTO_FILA - 1, FILA_PAR);
            PlayerInfo p = jugadores.get(i);
            boolean espectador = p.getGameMode() == GameType.SPECTATOR;
            PlayerFaceRenderer.draw(g, p.getSkin(), cx, cy, 8);
            if (espectador) g.fill(cx, cy, cx + 8, cy + 8, 0x99000000);
            g.drawString(f, nombres.get(i), cx + 11, cy, espectador ? 0xFF888888 : 0xFFFFFFFF, true);
            // The bars sit in the cell's last 9 pixels and span 7 of them.
            ping(g, cx + anchoCelda - 9, cy, p.getLatency());
        }

        if (!pie.isEmpty()) {
            int py = cy0 + altoCuerpo + 2;
            g.fill(x + 6, py, x + ancho - 6, py + 1, SEPARADOR);
            py += 4;
            for (FormattedCharSequence l : pie) {
                g.drawString(f, l, x + (ancho - f.width(l)) / 2, py, 0xFFFFFFFF, true);
                py += 9;
            }
        }
    }

    private static void esquina(GuiGraphics g, int x, int y, int dx, int dy) {
        int x2 = x + dx * 4, y2 = y + dy * 4;
        // Draws a horizontal and a vertical 1-pixel arm of an L shape 5 pixels long, pointing
        // inward by dx and dy; for negative directions the extra 1 takes in the pixel at x or y
        // itself, so x = 100, dx = -1 fills 96 to 101.
        g.fill(Math.min(x, x2), Math.min(y, y + dy), Math.max(x, x2) + (dx < 0 ? 1 : 0), Math.max(y, y + dy) + (dy < 0 ? 1 : 0), ACENTO);
        g.fill(Math.min(x, x + dx), Math.min(y, y2), Math.max(x, x + dx) + (dx < 0 ? 1 : 0), Math.max(y, y2) + (dy < 0 ? 1 : 0), ACENTO);
    }

    private static void ping(GuiGraphics g, int x, int y, int ms) {
        int barras, color;
        // A negative latency shows no lit bars in grey; after that, lower latency lights more
        // bars, so 120 ms gives 3.
        if (ms < 0) { barras = 0; color = 0xFF555555; }
        else if (ms < 80) { barras = 4; color = 0xFF6BDB5A; }
        else if (ms < 150) { barras = 3; color = 0xFFB8E05A; }
        else if (ms < 250) { barras = 2; color = 0xFFE0C04A; }
        else { barras = 1; color = 0xFFE05A4A; }
        for (int i = 0; i < 4; i++) {
            // Bars are 1 pixel wide every 2 pixels, 2, 4, 6 and 8 pixels high, aligned at the
            // bottom of the 8-pixel row.
            int h = 2 + i * 2;
            g.fill(x + i * 2, y + 8 - h, x + i * 2 + 1, y + 8, i < barras ? color : 0x40FFFFFF);
        }
    }

    private static Field campoPie;
    /**
     * Reads the overlay's "footer" field and caches the Field once found; any failure returns
     * null, which means no footer, and the lookup is tried again on the next frame.
     */
    private static Component leerPie(PlayerTabOverlay tab) {
        try {
            if (campoPie == null) {
                campoPie = PlayerTabOverlay.class.getDeclaredField("footer");
                campoPie.setAccessible(true);
            }
            return (Component) campoPie.get(tab);
        } catch (Throwable t) { return null; }
    }

    private static final int TRACK_SUB = 2, SEP_CAB = 7;
    private static int anchoEspaciado(Font f, String t, int track) {
        int w = 0;
        for (int i = 0; i < t.length(); i++)
            w += f.width(String.valueOf(t.charAt(i))) + (i < t.length() - 1 ? track : 0);
        return w;
    }
    private static void dibujarEspaciado(GuiGraphics g, Font f, String t, int x, int y, int color, int track) {
        for (int i = 0; i < t.length(); i++) {
            String c = String.valueOf(t.charAt(i));
            g.drawString(f, c, x, y, color, false);
            // Advances by the same per-character width plus tracking that anchoEspaciado measures,
            // so the drawn text matches the space it reserved.
            x += f.width(c) + track;
        }
    }
}
