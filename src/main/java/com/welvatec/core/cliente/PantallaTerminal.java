package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.Util;
import net.neoforged.neoforge.network.PacketDistributor;
import com.mojang.math.Axis;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public class PantallaTerminal extends Screen {
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private JsonObject vista;
    private String tooltipTexto;

    // -- paleta --------------------------------------------------------------
    private static final int FONDO = 0xF00A120D;
    private static final int PANEL = 0xFF0F1A13;
    private static final int BORDE = 0xFF2E5A3C;
    private static final int VERDE = 0xFF5CFF8A;
    private static final int VERDE_OSC = 0xFF2F8A4C;
    private static final int TEXTO = 0xFFD6E8DA;
    private static final int TENUE = 0xFF7F9A87;
    private static final int AMBAR = 0xFFFFC267;
    private static final int ROJO = 0xFFFF7A6B;
    private static final int SEL = 0x332E5A3C;

    // -- estado ------------------------------------------------------------
    private JsonObject estado;
    private int pestana; // 0 inicio,1 misiones,2 banco,3 tienda,4 casino,5+ secciones del config
    private String catSel, prodSel, misionSel;
    private double scroll;

    private int x0, y0, w, h;
    private final Map<String, ItemStack> iconos = new HashMap<>();
    private final List<Object[]> zonas = new ArrayList<>(); // x1,y1,x2,y2,Runnable
    private String aviso; private boolean avisoOk; private long avisoHasta;

    // Tipografia propia del terminal.
    private static final net.minecraft.resources.ResourceLocation FUENTE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("clubzcore", "terminal");

    private static final int INICIO = 0;
    private static final int MISIONES = 1;
    private static final int BANCO = 2;
    private static final int TIENDA = 3;
    private static final int CASINO = 4;
    private static final int FIJAS = 5;

    // Las versalitas se cambian por su mayuscula normal antes de dibujar.
    private static final String VERSALITAS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡʏᴢ";
    private static final String NORMALES   = "ABCDEFGHIJKLMNOPQRSTUVWYZ";
    static String normal(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            int i = VERSALITAS.indexOf(ch);
            b.append(i >= 0 ? NORMALES.charAt(i) : ch);
        }
        return b.toString();
    }
    private static net.minecraft.network.chat.Component c(String s) {
        // Cualquier texto pasa por aqui: normalizado y con la fuente del terminal.
        return net.minecraft.network.chat.Component.literal(normal(s))
                .withStyle(estilo -> estilo.withFont(FUENTE));
    }

    private void t(GuiGraphics g, String s, int x, int y, int col) {
        int ancho = x0 + w - 6 - x; // que no se salga del panel
        if (w > 0 && ancho > 8 && ancho(s) > ancho) s = cortar(s, ancho);
        g.drawString(font, c(s), x, y, col, false);
    }

    /** Texto acotado a un ancho en pixeles (corta con ".."). */
    private void tc(GuiGraphics g, String s, int x, int y, int ancho, int col) {
        t(g, cortar(s, Math.max(10, ancho)), x, y, col);
    }

    private int ancho(String s) { return font.width(c(s)); }

    private String cortar(String s, int w) {
        if (ancho(s) <= w) return s;
        while (!s.isEmpty() && ancho(s + "..") > w) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    public PantallaTerminal(String json) {
        super(Component.literal("Terminal"));
        actualizar(json);
    }

    public void actualizar(String json) {
        estado = JsonParser.parseString(json).getAsJsonObject();
        cerrarPanel();
        vista = null;
        // pestana pedida por el server: 0 inicio,1 misiones,2 banco,3 tienda,4 casino,5+ secciones.
        String p = estado.has("pestana") ? estado.get("pestana").getAsString() : "inicio";
        if (p.equals("inicio")) pestana = 0;
        else if (p.equals("misiones")) pestana = 1;
        else if (p.equals("banco")) pestana = 2;
        else if (p.equals("tienda")) pestana = 3;
        else if (p.equals("casino")) pestana = 4;
        else if (p.equals("staff") && estado.has("staff")) pestana = 5 + estado.getAsJsonArray("secciones").size(); // siempre al final
        else {
            JsonArray secs = estado.getAsJsonArray("secciones");
            for (int i = 0; i < secs.size(); i++)
                if (secs.get(i).getAsJsonObject().get("nombre").getAsString().equalsIgnoreCase(p)) pestana = 5 + i;
        }
        revisarCasino();
        if (estado.has("aviso")) {
            aviso = estado.get("aviso").getAsString();
            avisoOk = false;
            avisoHasta = net.minecraft.Util.getMillis() + 4000;
        }
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }
    @Override public boolean isPauseScreen() { return false; }

    private ItemStack icono(String id) {
        return iconos.computeIfAbsent(id, clave -> {
            try {
                Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(clave));
                return new ItemStack(it == Items.AIR ? Items.PAPER : it);
            } catch (Exception e) { return new ItemStack(Items.PAPER); }
        });
    }

    private void zona(int x1, int y1, int x2, int y2, Runnable r) {
        zonas.add(new Object[]{x1, y1, x2, y2, r});
    }

    private static boolean dentro(double mx, double my, int x1, int y1, int x2, int y2) {
        return mx >= x1 && mx < x2 && my >= y1 && my < y2;
    }

    private void marco(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        g.fill(x1, y1, x2, y1 + 1, c);
        g.fill(x1, y2 - 1, x2, y2, c);
        g.fill(x1, y1, x1 + 1, y2, c);
        g.fill(x2 - 1, y1, x2, y2, c);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        zonas.clear();
        w = Math.min(460, width - 16);
        h = Math.min(270, height - 16);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;

        g.fill(0, 0, width, height, 0x88000000);
        g.fill(x0, y0, x0 + w, y0 + h, FONDO);
        marco(g, x0, y0, x0 + w, y0 + h, BORDE);
        marco(g, x0 - 2, y0 - 2, x0 + w + 2, y0 + h + 2, 0x552E5A3C);

        // barra de titulo
        g.fill(x0 + 1, y0 + 1, x0 + w - 1, y0 + 17, PANEL);
        boolean cursor = net.minecraft.Util.getMillis() / 500 % 2 == 0;
        t(g, "> TERMINAL · CLUB Z" + (cursor ? "_" : ""), x0 + 7, y0 + 5, VERDE);
        String quien = estado.get("jugador").getAsString()
                + (estado.get("rango").getAsString().isEmpty() ? "" : "" + estado.get("rango").getAsString());
        t(g, quien, x0 + w - 7 - ancho(quien), y0 + 5, TENUE);
        g.fill(x0 + 1, y0 + 17, x0 + w - 1, y0 + 18, BORDE);

        // columna de pestanas
        int tx = x0 + 1, ty = y0 + 18, tw = 108;
        g.fill(tx, ty, tx + tw, y0 + h - 1, PANEL);
        g.fill(tx + tw, ty, tx + tw + 1, y0 + h - 1, BORDE);

        List<String> nombres = new ArrayList<>(List.of("Inicio", "Misiones", "Banco", "Tienda", "Casino"));
        for (JsonElement s : estado.getAsJsonArray("secciones"))
            nombres.add(s.getAsJsonObject().get("nombre").getAsString());
        final boolean hayStaff = estado.has("staff");
        if (hayStaff) nombres.add("Staff"); // la ultima, solo para el staff
        final int idxStaff = hayStaff ? nombres.size() - 1 : -1;

        for (int i = 0; i < nombres.size(); i++) {
            int yy = ty + 6 + i * 20;
            boolean sel = i == pestana;
            boolean hover = dentro(mx, my, tx, yy - 4, tx + tw, yy + 14);
            if (sel || hover) g.fill(tx, yy - 4, tx + tw, yy + 14, sel ? SEL : 0x182E5A3C);
            // acento izquierdo en la seleccionada
            if (sel) g.fill(tx, yy - 4, tx + 2, yy + 14, VERDE);
            int col = sel ? VERDE : hover ? TEXTO : TENUE;
            // las secciones se pintan de su propio color
            if (i >= 5 && i != idxStaff) {
                String hex = estado.getAsJsonArray("secciones").get(i - 5).getAsJsonObject().has("color")
                        ? estado.getAsJsonArray("secciones").get(i - 5).getAsJsonObject().get("color").getAsString() : null;
                if (hex != null && sel) col = 0xFF000000 | Integer.parseInt(hex, 16);
            }
            t(g, cortar((sel ? "> " : "  ") + nombres.get(i).toUpperCase(), tw - 12), tx + 8, yy + 1, col);
            final int idx = i;
            zona(tx, yy - 4, tx + tw, yy + 14, () -> { salirDelPanel(); vista = null; pestana = idx; scroll = 0; clic(); });
        }
        t(g, (panel != null || vista != null) ? "ESC vuelve" : "ESC cierra", tx + 8, y0 + h - 14, 0xFF4A6653);

        int cx = tx + tw + 1, cy = ty, cw = x0 + w - 1 - cx, ch = y0 + h - 1 - cy;
        if (vista != null) vistaNativa(g, mx, my, cx, cy, cw, ch);
        else if (panel != null) vistaPanel(g, mx, my, cx, cy, cw, ch);
        else if (pestana == 0) inicio(g, mx, my, cx, cy, cw, ch);
        else if (pestana == 1) misiones(g, mx, my, cx, cy, cw, ch);
        else if (pestana == 2) banco(g, mx, my, cx, cy, cw, ch);
        else if (pestana == 3) tienda(g, mx, my, cx, cy, cw, ch);
        else if (pestana == 4) casino(g, mx, my, cx, cy, cw, ch);
        else if (hayStaff && pestana == idxStaff) staff(g, mx, my, cx, cy, cw, ch);
        else seccion(g, mx, my, pestana - 5, cx, cy, cw, ch);

        // scanlines + aviso
        for (int yy = y0 + 1; yy < y0 + h - 1; yy += 3)
            g.fill(x0 + 1, yy, x0 + w - 1, yy + 1, 0x0D000000);
        if (aviso != null && net.minecraft.Util.getMillis() < avisoHasta) {
            int aw = ancho(aviso) + 16;
            g.fill(x0 + (w - aw) / 2, y0 + h - 22, x0 + (w + aw) / 2, y0 + h - 8,
                    avisoOk ? 0xEE0F2A16 : 0xEE2A0F0F);
            marco(g, x0 + (w - aw) / 2, y0 + h - 22, x0 + (w + aw) / 2, y0 + h - 8,
                    avisoOk ? VERDE_OSC : 0xFF6A2A2A);
            t(g, aviso, x0 + (w - aw) / 2 + 8, y0 + h - 19, avisoOk ? VERDE : ROJO);
        }

        super.render(g, mx, my, pt);
        // el tooltip de item (panel o vista nativa) tiene prioridad sobre el de texto
        if ((panel != null || vista != null) && !tooltipItem.isEmpty())
            g.renderTooltip(font, tooltipItem, mx, my);
        else if (vista != null && tooltipTexto != null)
            g.renderTooltip(font, font.split(net.minecraft.network.chat.Component.literal(tooltipTexto), 200), mx, my);
    }

    // -- inicio: dashboard ---------------------------------------------------
    private void inicio(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject in = estado.getAsJsonObject("inicio"), b = estado.getAsJsonObject("banco");
        if (in == null || b == null) { misiones(g, mx, my, cx, cy, cw, ch); return; }
        int x = cx + 10, y = cy + 8, w2 = cw - 20;
        t(g, "HOLA, " + estado.get("jugador").getAsString().toUpperCase(), x, y, VERDE);
        String linea = in.get("enLinea").getAsInt() + "";
        t(g, linea, x + w2 - ancho(linea), y, TENUE);
        y += 14;

        // panel global: banco / efectivo / fichas / salud . clan / oficios / zona
        int bh = 62, mitad = (w2 - 6) / 2;
        g.fill(x, y, x + w2, y + bh, PANEL);
        marco(g, x, y, x + w2, y + bh, BORDE);
        int lx = x + 8, rx = x + mitad + 10;
        t(g, "BANCO", lx, y + 6, TENUE); t(g, plata(b.get("saldo").getAsLong()), lx + 50, y + 6, AMBAR);
        t(g, "EFECTIVO", lx, y + 18, TENUE); t(g, plata(b.get("efectivo").getAsLong()), lx + 50, y + 18, TEXTO);
        t(g, "FICHAS", lx, y + 30, TENUE); t(g, String.valueOf(in.get("fichas").getAsInt()), lx + 50, y + 30, VERDE);
        int sucio = in.get("sucio").getAsInt(), azucar = in.get("azucar").getAsInt();
        boolean diab = in.get("diabetes").getAsBoolean();
        String salud = "HIGIENE " + Math.max(0, 100 - sucio) + "" + azucar
                + (diab ? " · DIABETES" : "");
        tc(g, salud, lx, y + 44, mitad - 12, sucio < 60 && azucar < 60 && !diab ? TENUE : ROJO);
        String clan = in.get("clan").getAsString();
        t(g, "CLAN", rx, y + 6, TENUE); tc(g, clan.isEmpty() ? "Sin clan (/clan)" : clan, rx + 44, y + 6, mitad - 54, clan.isEmpty() ? TENUE : TEXTO);
        JsonArray of = in.getAsJsonArray("oficios");
        t(g, "OFICIO", rx, y + 18, TENUE);
        if (of.isEmpty()) tc(g, "", rx + 44, y + 18, mitad - 54, TENUE);
        for (int i = 0; i < Math.min(2, of.size()); i++)
            tc(g, of.get(i).getAsString(), rx + 44, y + 18 + i * 11, mitad - 54, TEXTO);
        int pel = in.get("peligro").getAsInt(), rad = in.get("radiacion").getAsInt();
        t(g, "ZONA", rx, y + 44, TENUE);
        String zona = in.get("zona").getAsString() + (pel > 0 ? " · PELIGRO " + pel : "")
                + (rad > 0 ? "" + rad : "");
        tc(g, zona, rx + 44, y + 44, mitad - 54, rad > 0 ? ROJO : pel >= 2 ? ROJO : pel == 1 ? AMBAR : VERDE);
        y += bh + 8;

        // accesos rapidos
        int porCobrar = 0;
        for (JsonElement ce : estado.getAsJsonArray("misiones"))
            for (JsonElement me : ce.getAsJsonObject().getAsJsonArray("misiones"))
                if (me.getAsJsonObject().get("estado").getAsString().equals("LISTA")) porCobrar++;
        boolean diaria = b.get("diaria").getAsBoolean();
        // titulo, subtitulo, icono, destino ("tab:N" o accion para el server)
        String[][] acc = {
                {"Misiones", porCobrar > 0 ? porCobrar + " por cobrar" : "ver capítulos", "minecraft:writable_book", "tab:1"},
                {"Diarias", diaria ? "¡lista para cobrar!" : "vuelve mañana", "minecraft:clock", "vista:diarias"},
                {"Banco", "depositar y sacar", "minecraft:gold_ingot", "tab:2"},
                {"Tienda", "comprar y vender", "minecraft:emerald", "tab:3"},
                {"Mi perfil", "cuerpo, casas, motor", "minecraft:player_head", "vista:perfil"},
                {"Cosméticos", "alas, halos, auras", "minecraft:elytra", "vista:cosmeticos"},
                {"Eventos", "lo que viene", "minecraft:firework_rocket", "vista:eventos"},
                {"Viajar", "ir a un jugador", "minecraft:ender_pearl", "vista:tpa"},
        };
        int cols = 4, gap = 6;
        int tw = (w2 - gap * (cols - 1)) / cols;
        int th = Math.max(34, Math.min(46, (cy + ch - 8 - y - gap) / 2));
        for (int i = 0; i < acc.length; i++) {
            String[] a = acc[i];
            int bx = x + (i % cols) * (tw + gap), by = y + (i / cols) * (th + gap);
            boolean hover = dentro(mx, my, bx, by, bx + tw, by + th);
            boolean resalta = (i == 0 && porCobrar > 0) || (i == 1 && diaria);
            g.fill(bx, by, bx + tw, by + th, hover ? 0xFF16291D : PANEL);
            marco(g, bx, by, bx + tw, by + th, resalta ? (net.minecraft.Util.getMillis() / 400 % 2 == 0 ? AMBAR : VERDE_OSC) : hover ? VERDE : BORDE);
            g.renderItem(icono(a[2]), bx + 6, by + (th - 16) / 2);
            tc(g, a[0].toUpperCase(), bx + 26, by + th / 2 - 9, tw - 30, hover ? VERDE : TEXTO);
            tc(g, a[1], bx + 26, by + th / 2 + 2, tw - 30, resalta ? AMBAR : TENUE);
            final String destino = a[3];
            zona(bx, by, bx + tw, by + th, () -> {
                clic();
                if (destino.startsWith("tab:")) { pestana = Integer.parseInt(destino.substring(4)); scroll = 0; }
                else enviar(new Red.Accion(destino));
            });
        }
    }

    private final java.util.Set<String> capAbiertos = new java.util.HashSet<>();
    private final java.util.Set<String> capVerHechas = new java.util.HashSet<>();
    private boolean capIniciados, irAFoco;

    private JsonObject panel;

    private static String sinTildes(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }

    // 0 hay algo por cobrar, 1 hay activas, 2 quedan pendientes, 3 todo reclamado
    private static int prioridad(JsonObject c) {
        boolean activa = false, pendiente = false;
        for (com.google.gson.JsonElement me : c.getAsJsonArray("misiones")) {
            String e = me.getAsJsonObject().get("estado").getAsString();
            if (e.equals("LISTA")) return 0;
            if (e.equals("ACTIVA")) activa = true;
            if (!e.equals("RECLAMADA")) pendiente = true;
        }
        return activa ? 1 : pendiente ? 2 : 3;
    }

    // -- misiones: capitulos con algo por cobrar o activo abiertos, el resto colapsa --
    private void prepararMisiones() {
        JsonArray caps = estado.getAsJsonArray("misiones");
        if (!capIniciados) {
            capIniciados = true;
            for (JsonElement ce : caps)
                if (prioridad(ce.getAsJsonObject()) <= 1) capAbiertos.add(ce.getAsJsonObject().get("nombre").getAsString());
        }
        if (!estado.has("foco")) return;
        // el foco se consume una sola vez: abre su capitulo y selecciona la mision
        String f = sinTildes(estado.get("foco").getAsString());
        estado.remove("foco");
        for (JsonElement ce : caps) {
            JsonObject c = ce.getAsJsonObject();
            String nom = c.get("nombre").getAsString();
            JsonObject elegida = null, primeraPendiente = null;
            boolean capCoincide = sinTildes(nom).contains(f);
            for (JsonElement me : c.getAsJsonArray("misiones")) {
                JsonObject m = me.getAsJsonObject();
                String est = m.get("estado").getAsString();
                if (primeraPendiente == null && (est.equals("LISTA") || est.equals("ACTIVA"))) primeraPendiente = m;
                if (sinTildes(m.get("id").getAsString()).equals(f)) elegida = m;
            }
            if (elegida == null && !capCoincide) continue;
            // una mision ya reclamada cede el foco a la primera pendiente del capitulo
            if (elegida == null || elegida.get("estado").getAsString().equals("RECLAMADA"))
                elegida = primeraPendiente != null ? primeraPendiente : elegida;
            capAbiertos.add(nom);
            if (elegida != null) misionSel = elegida.get("id").getAsString();
            pestana = 1;
            irAFoco = true;
            return;
        }
    }

    /*
     * Draws two panels of an in-game terminal screen from the JSON object in estado: a scrollable
     * mission list with a detail pane, and a bank panel. Mission drawing and input are done in the
     * same pass. Each frame rebuilds the rows, and zona receives each clickable rectangle with a
     * callback that edits the screen's own state (selection, open chapters, shown claimed missions,
     * scroll) or sends a Red.Accion string. misiones recomputes maxScroll after laying out the rows,
     * and flechas then reads it. The scroll offset, the selection and the chapter sets therefore carry
     * over between frames.
     */
    /**
     * Taken from the previous layout pass, so it trails a change in content by one frame.
     */
    private int maxScroll;

    // ---------- MISIONES ----------------------------------------------------

    private void misiones(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        prepararMisiones();
        java.util.List<JsonObject> caps = new java.util.ArrayList<>();
        for (var ce : estado.getAsJsonArray("misiones")) caps.add(ce.getAsJsonObject());
        // Chapters are drawn in ascending prioridad order; the same value also picks the header
        // color below.
        caps.sort(java.util.Comparator.comparingInt(PantallaTerminal::prioridad));

        // Counts over every chapter, collapsed ones included; states other than LISTA and ACTIVA
        // add to neither count.
        int porCobrar = 0, enCurso = 0;
        for (JsonObject c : caps) for (var me : c.getAsJsonArray("misiones")) {
            String e = me.getAsJsonObject().get("estado").getAsString();
            if (e.equals("LISTA")) porCobrar++;
            else if (e.equals("ACTIVA")) enCurso++;
        }

        int lw = 150, lx = cx + 6;
        // For example, 2 LISTA and 3 ACTIVA missions give "2 por cobrar · 3 en curso"; with none
        // LISTA only "3 en curso" is shown.
        String res = porCobrar > 0 ? porCobrar + " por cobrar · " + enCurso + " en curso"
                : enCurso + " en curso";
        t(g, res, lx, cy + 5, porCobrar > 0 ? -10682486 : -8414585);
        g.fill(lx - 2, cy + 16, lx + lw, cy + 17, -13739460);

        int top = cy + 19;
        // Clips the list to its column below the summary line, so rows scrolled past either edge
        // are not drawn over the header or the pane.
        g.enableScissor(cx, top, cx + lw + 8, cy + ch);
        // Rows are laid out in screen coordinates, shifted up by the current scroll.
        int yy = top + 2 - (int) scroll;
        JsonObject seleccionada = null;
        // Hover and click areas are only made when the pointer is inside the visible list, so
        // clipped rows cannot react to it.
        boolean dentroLista = my >= top && my < cy + ch;

        for (JsonObject c : caps) {
            JsonArray ms = c.getAsJsonArray("misiones");
            String nom = c.get("nombre").getAsString();
            boolean abierto = capAbiertos.contains(nom);
            int pr = prioridad(c);
            boolean hoverCap = dentroLista && dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 11);
            if (hoverCap) g.fill(lx - 2, yy - 2, lx + lw, yy + 11, 338582076);
            // Priorities other than 0, 1 and 3 fall through to the last color.
            int colCap = pr == 0 ? -10682486 : pr == 1 ? -15769 : pr == 3 ? -13661620 : -8414585;
            // "CAPÍTULO 1 · LLEGADA" -> "1 · LLEGADA"
            String cuenta = c.get("hechas").getAsInt() + "/" + ms.size();
            // The match ignores case and accepts i or í; names that don't match stay as they are.
            String corto = nom.replaceFirst("(?i)^cap[ií]tulo\\s*(\\d+)\\s*·\\s*", "$1 · ");
            // The title is cut so it leaves room for the count plus 24 px at the right.
            t(g, cortar((abierto ? "- " : "+ ") + corto.toUpperCase(),
                    lw - ancho(cuenta) - 24), lx, yy, colCap);
            t(g, cuenta, lx + lw - ancho(cuenta) - 16, yy,
                    pr == 3 ? -13661620 : -8414585);
            // The click rectangle is clamped to the list bounds. The toggle works because remove
            // returns false when the name is absent, and then it is added.
            if (dentroLista)
                zona(lx - 2, Math.max(yy - 2, top), lx + lw, Math.min(yy + 11, cy + ch),
                        () -> { if (!capAbiertos.remove(nom)) capAbiertos.add(nom); clic(); });
            yy += 13;
            // A collapsed chapter takes 16 px in total, an open one 13 px before its rows.
            if (!abierto) { yy += 3; continue; }

            int hechas = 0;
            int bloqueadasOcultas = 0;
            boolean mostroBloqueada = false;
            for (var me : ms) {
                JsonObject m = me.getAsJsonObject();
                String id = m.get("id").getAsString();
                String est = m.get("estado").getAsString();
                // las hechas se cuentan y se compactan; solo se despliegan si se pide
                if (est.equals("RECLAMADA") && !capVerHechas.contains(nom)) {
                    hechas++;
                    if (id.equals(misionSel)) seleccionada = m;
                    continue;
                }
                // del bloque de bloqueadas, solo la siguiente se muestra completa;
                // el resto se cuenta
                if (est.equals("BLOQUEADA")) {
                    // Only the first BLOQUEADA mission of each chapter gets a full row;
                    // mostroBloqueada is reset for every chapter.
                    if (mostroBloqueada) {
                        bloqueadasOcultas++;
                        if (id.equals(misionSel)) seleccionada = m;
                        continue;
                    }
                    mostroBloqueada = true;
                }
                // The automatic pick only reaches rows actually drawn, so missions in collapsed
                // chapters or folded away are never auto-selected.
                if (misionSel == null && (est.equals("LISTA") || est.equals("ACTIVA")))
                    misionSel = id;
                boolean sel = id.equals(misionSel);
                boolean hover = dentroLista && dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 18);
                if (sel) {
                    seleccionada = m;
                    // yy + scroll is the unscrolled row position. For example, with 250 and top
                    // 40, scroll becomes 180 and the row lands at 70 = top + 30. The change shows
                    // from the next frame on.
                    if (irAFoco) { scroll = Math.max(0, (yy + scroll) - top - 30); irAFoco = false; }
                }
                // Each row is 20 px tall (yy-2 to yy+18), with a 2 px gap, since rows advance by
                // 22.
                if (sel || hover) g.fill(lx - 2, yy - 2, lx + lw, yy + 18, sel ? 858675772 : 338582076);
                g.renderItem(icono(m.get("icono").getAsString()), lx, yy);
                if (est.equals("BLOQUEADA")) g.fill(lx, yy, lx + 16, yy + 16, -1442180595);
                // Nombre + cola explícita: el estado nunca se adivina por el color.
                int col = switch (est) { case "LISTA" -> -10682486; case "RECLAMADA" -> -13661620;
                        case "BLOQUEADA" -> -11901357; default -> -2692902; };
                t(g, cortar(m.get("titulo").getAsString(), lw - 38), lx + 20, yy + 1, col);
                String marca = switch (est) { case "LISTA" -> "¡COBRAR!"; case "RECLAMADA" -> "HECHA";
                        // Any state besides the three named ones, ACTIVA included, shows
                        // progreso/cantidad.
                        case "BLOQUEADA" -> "SIGUIENTE"; default -> m.get("progreso").getAsInt() + "/" + m.get("cantidad").getAsInt(); };
                t(g, marca, lx + 20, yy + 10, est.equals("LISTA") ? -10682486 : -8414585);
                // The bar is only drawn for counts above 1. Its fill is bw·progreso/cantidad; with
                // bw 60 and 3/4 it fills 45 px.
                if (est.equals("ACTIVA") && m.get("cantidad").getAsInt() > 1) {
                    int bx = lx + 20 + ancho(marca) + 4, bw = lw - (bx - lx) - 18;
                    g.fill(bx, yy + 12, bx + bw, yy + 15, -14930398);
                    g.fill(bx, yy + 12, bx + (int) (bw * m.get("progreso").getAsDouble() / m.get("cantidad").getAsDouble()), yy + 15, -13661620);
                }
                // The id is captured per row; the click changes the selection, which the detail
                // pane reads on the next frame.
                if (dentroLista) zona(lx - 2, Math.max(yy - 2, top), lx + lw, Math.min(yy + 18, cy + ch), () -> { misionSel = id; clic(); });
                yy += 22;
            }
            if (bloqueadasOcultas > 0) {
                t(g, "+" + bloqueadasOcultas + " más después", lx + 20, yy, -11901357);
                yy += 12;
            }
            // The link also stays while viewing with zero claimed missions, so the view can still
            // be closed. One gives "1 hecha (ver)", three give "3 hechas (ver)".
            if (hechas > 0 || capVerHechas.contains(nom)) {
                boolean viendo = capVerHechas.contains(nom);
                String txt = viendo ? "ocultar hechas"
                        : hechas + " hecha" + (hechas == 1 ? "" : "s") + " (ver)";
                boolean hv = dentroLista && dentro(mx, my, lx + 18, yy - 2, lx + lw, yy + 10);
                t(g, txt, lx + 20, yy, hv ? -2692902 : -13661620);
                if (dentroLista) zona(lx + 18, Math.max(yy - 2, top), lx + lw, Math.min(yy + 10, cy + ch),
                        () -> { if (!capVerHechas.remove(nom)) capVerHechas.add(nom); clic(); });
                yy += 12;
            }
            yy += 5;
        }
        g.disableScissor();
        // Adding scroll back gives the unscrolled content height. With 300 px of content and 200
        // px of visible list, maxScroll is 300 - 200 + 6 = 106.
        int total = yy + (int) scroll - top;
        maxScroll = Math.max(0, total - (cy + ch - top) + 6);
        // Needed when the content shrinks, for example when a chapter is collapsed, so the list
        // does not stay scrolled past its end.
        if (scroll > maxScroll) scroll = maxScroll;
        flechas(g, mx, my, lx + lw - 12, top + 2, cy + ch - 4);

        // ---- detalle
        int dx = cx + lw + 14, dw = (cx + cw) - dx - 8, dy = cy + 8;
        g.fill(dx - 6, cy, dx - 5, cy + ch, -13739460);
        // Returning here is fine because the scissor was already disabled above.
        if (seleccionada == null) { t(g, "Elige una misión de la lista.", dx, dy, -8414585); return; }

        JsonObject m = seleccionada;
        String est = m.get("estado").getAsString();
        g.pose().pushPose();
        // The icon is drawn at double scale, 32×32, which is why the title starts 38 px to the
        // right.
        g.pose().translate(dx, dy, 0); g.pose().scale(2, 2, 1);
        g.renderItem(icono(m.get("icono").getAsString()), 0, 0);
        g.pose().popPose();
        int tx = dx + 38;
        for (var l : font.split(c(m.get("titulo").getAsString()), dw - 38)) { g.drawString(font, l, tx, dy + 4, -10682486, false); dy += 10; }
        tc(g, m.get("diaria").getAsBoolean() ? "DIARIA · se renueva a medianoche" : "MISIÓN", tx, dy + 4, dw - 38, -8414585);
        // Keeps the description below the scaled icon even when the title is a single line.
        dy = Math.max(dy + 20, cy + 46);

        dy = parrafo(g, m.get("descripcion").getAsString(), dx, dy, dw, -2692902);
        if (!m.get("lore").getAsString().isEmpty())
            dy = parrafo(g, "\"" + m.get("lore").getAsString() + "\"", dx, dy + 4, dw, -8414585);
        dy += 8;

        int prog = m.get("progreso").getAsInt(), cant = m.get("cantidad").getAsInt();
        t(g, "PROGRESO", dx, dy, -8414585);
        String pt = est.equals("RECLAMADA") ? "COMPLETADA" : prog + " / " + cant;
        t(g, pt, dx + dw - ancho(pt), dy, est.equals("ACTIVA") ? -2692902 : -10682486);
        dy += 11;
        g.fill(dx, dy, dx + dw, dy + 6, -14930398);
        // A claimed mission always shows a full bar; otherwise the progress ratio is capped at 1.
        double f = est.equals("RECLAMADA") ? 1 : Math.min(1, (double) prog / cant);
        g.fill(dx, dy, dx + (int) (dw * f), dy + 6, est.equals("ACTIVA") ? -13661620 : -10682486);
        dy += 14;

        if (!m.get("premio").getAsString().isEmpty()) {
            t(g, "PREMIO", dx, dy, -8414585);
            dy = parrafo(g, m.get("premio").getAsString(), dx + 48, dy, dw - 48, -15769);
        }

        // The button sits 26 px above the bottom of the pane, right-aligned and 120 px wide.
        int by = cy + ch - 26, bw = 120, bx = dx + dw - bw;
        String txt; int bc;
        switch (est) {
            case "LISTA" -> { txt = "COBRAR PREMIO"; bc = -10682486; }
            case "RECLAMADA" -> { txt = "YA COBRADA"; bc = -13661620; }
            case "BLOQUEADA" -> { txt = "BLOQUEADA"; bc = -11901357; }
            default -> { txt = "EN CURSO"; bc = -8414585; }
        }
        // Only a LISTA mission gets a live button; the other states draw it disabled with no click
        // area.
        boolean activo = est.equals("LISTA");
        boolean hover = activo && dentro(mx, my, bx, by, bx + bw, by + 18);
        g.fill(bx, by, bx + bw, by + 18, activo ? (hover ? -8585310 : -10682486) : -15325925);
        marco(g, bx, by, bx + bw, by + 18, bc);
        t(g, txt, bx + (bw - ancho(txt)) / 2, by + 5, activo ? -16379638 : bc);
        if (activo) { String id = m.get("id").getAsString(); zona(bx, by, bx + bw, by + 18,
                () -> { enviar(new Red.Accion("reclamar:" + id)); clic(); }); }
        if (est.equals("BLOQUEADA"))
            tc(g, "Completa las misiones anteriores.", dx, by - 12, dw, -11901357);
    }

    private void flechas(GuiGraphics g, int mx, int my, int x, int y1, int y2) {
        // When everything fits, neither the arrows nor the thumb are drawn and no click areas are
        // made.
        if (maxScroll <= 0) return;
        for (int k = 0; k < 2; k++) {
            int y = k == 0 ? y1 : y2 - 12;
            boolean hover = dentro(mx, my, x, y, x + 12, y + 12);
            g.fill(x, y, x + 12, y + 12, hover ? -14796249 : -301000173);
            marco(g, x, y, x + 12, y + 12, hover ? -10682486 : -13739460);
            t(g, k == 0 ? "^" : "v", x + 3, y + 2, -10682486);
            int dir = k == 0 ? -1 : 1;
            // Each click moves the list 40 px, clamped to 0..maxScroll; dir is captured per arrow.
            zona(x, y, x + 12, y + 12, () -> { scroll = Math.max(0, Math.min(maxScroll, scroll + dir * 40)); clic(); });
        }
        // The track lies between the arrows. If y2-y1 is 148, barra is 120 and the thumb is 40
        // tall; at half of maxScroll it sits 40 px down.
        int barra = (y2 - y1) - 28;
        if (barra > 10) {
            int alto = Math.max(8, barra / 3);
            int pos = (int) ((barra - alto) * (scroll / Math.max(1.0, maxScroll)));
            g.fill(x + 5, y1 + 14 + pos, x + 7, y1 + 14 + pos + alto, -13661620);
        }
    }

    /**
     * Texto que siempre cabe en su caja. Si mide menos queda centrado; si es más
     * ancho, se baja de tamaño hasta encajar (tope 70%) y recién ahí se acorta.
     */
    private void textoEnCaja(GuiGraphics g, String txt, int x, int y, int w, int col) {
        final float minEscala = 0.70f;
        // 3 px of margin on each side.
        int disp = w - 6;
        int tw = ancho(txt);
        if (tw <= disp) { t(g, txt, x + (w - tw) / 2, y, col); return; }
        // With disp 94: at width 120 the scale is 0.78 and the text fits. At width 200 the scale
        // stops at 0.70, 140 px is still too wide, so the text is cut to 134 unscaled px.
        float esc = Math.max(minEscala, disp / (float) tw);
        if (tw * esc > disp) { txt = cortar(txt, (int) (disp / esc)); tw = ancho(txt); }
        g.pose().pushPose();
        // Centres the scaled width and moves it down half of what an 8 px line loses in height.
        g.pose().translate(x + (w - tw * esc) / 2f, y + (1 - esc) * 4f, 0);
        g.pose().scale(esc, esc, 1);
        t(g, txt, 0, 0, col);
        g.pose().popPose();
    }

    /**
     * Como {@link #parrafo} pero centrado y achicando la escala (tope 60%) si una
     * palabra no entraría; corta las líneas que pasarían de {@code yMax}.
     */
    private int parrafoCentrado(GuiGraphics g, String s, int x, int y, int w, int yMax, int col) {
        final float minEscala = 0.60f;
        float esc = 1f;
        // The scale comes from the widest word wider than w: a word of 80 in w 60 gives 0.75,
        // never below 0.60.
        for (String pal : s.split(" ")) if (ancho(pal) > w)
            esc = Math.min(esc, Math.max(minEscala, w / (float) ancho(pal)));
        int alto = Math.round(9 * esc);
        // Wrapping at w/esc unscaled pixels makes the scaled lines fit w; each line advances 9·esc
        // rounded.
        for (var l : font.split(c(s), (int) (w / esc))) {
            // Lines that would cross yMax are dropped; the returned y is just below the last line
            // drawn.
            if (y + alto > yMax) break;
            g.pose().pushPose();
            g.pose().translate(x + (w - font.width(l) * esc) / 2f, y, 0);
            g.pose().scale(esc, esc, 1);
            g.drawString(font, l, 0, 0, col, false);
            g.pose().popPose();
            y += alto;
        }
        return y;
    }

    /** Texto pegado al borde de abajo; no se dibuja si no cabe sobre {@code yMin}. */
    private void ayudaAbajo(GuiGraphics g, String s, int x, int yMin, int yMax, int ancho) {
        java.util.List<net.minecraft.util.FormattedCharSequence> l = font.split(c(s), ancho);
        // All or nothing: the block ends 4 px above yMax, and if it cannot start at or below yMin
        // nothing is drawn.
        int y = yMax - 4 - l.size() * 10;
        if (y < yMin) return;
        for (var f : l) { g.drawString(font, f, x, y, -11901357, false); y += 10; }
    }

    /**
     * Each wrapped line takes 10 px; the returned y lets callers stack the next block directly
     * below.
     */
    private int parrafo(GuiGraphics g, String s, int x, int y, int ancho, int col) {
        for (var l : font.split(c(s), ancho)) { g.drawString(font, l, x, y, col, false); y += 10; }
        return y;
    }

    // ---------- BANCO ------------------------------------------------------

    // Monto con signo de pesos y separador de miles.
    private static String plata(long n) {
        // Grouping follows the default locale; in English 1234567 gives "$1,234,567".
        return "$" + String.format("%,d", n);
    }

    /**
     * Botón del banco: activo se resalta, inactivo queda apagado. El texto se
     * achica si no entra.
     */
    private void botonBanco(GuiGraphics g, int mx, int my, int x, int y, int w, String txt, boolean activo, int color, Runnable r) {
        // An inactive button neither highlights nor gets a click area.
        boolean hover = activo && dentro(mx, my, x, y, x+w, y+18);
        g.fill(x, y, x+w, y+18, activo ? (hover ? -15324899 : -15787501) : -15919857);
        marco(g, x, y, x+w, y+18, activo ? (hover?color:-13739460) : -14930398);
        textoEnCaja(g, txt, x, y+5, w, activo ? color : -11901357);
        if (activo) zona(x, y, x+w, y+18, () -> { clic(); r.run(); });
    }

    private void banco(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject b = estado.getAsJsonObject("banco");
        // Without a "banco" object the panel stays empty.
        if (b == null) return;
        long saldo = b.get("saldo").getAsLong();
        long efectivo = b.get("efectivo").getAsLong();
        boolean cajero = b.get("cajero").getAsBoolean();
        boolean diaria = b.get("diaria").getAsBoolean();
        int x = cx + 12, y = cy + 10, w = cw - 24;
        t(g, "BANCO DE CLUB Z", x, y, -15769);
        y += 16;

        // tarjeta del saldo
        g.fill(x, y, x + w, y + 46, -15787501);
        marco(g, x, y, x + w, y + 46, -13739460);
        t(g, "SALDO EN EL BANCO", x + 10, y + 7, -8414585);
        g.pose().pushPose();
        g.pose().translate(x + 10, y + 19, 0); g.pose().scale(2, 2, 1);
        t(g, plata(saldo), 0, 0, -10682486);
        g.pose().popPose();
        String ef = "Efectivo encima: " + plata(efectivo);
        t(g, ef, x + w - 10 - ancho(ef), y + 7, efectivo > 0 ? -15769 : -8414585);
        t(g, "seguro aunque mueras", x + w - 10 - ancho("seguro aunque mueras"), y + 30, -11901357);
        y += 56;

        String est = cajero ? "> CAJERO CONECTADO"
                : "> SIN CAJERO CERCA: busca uno en la ciudad para depositar o retirar";
        t(g, cortar(est, w), x, y, cajero ? -10682486 : -8414585);
        y += 16;
        // Depositing needs a nearby cashier and cash above zero; the label shows the amount that
        // will be moved.
        botonBanco(g, mx, my, x, y, w, "DEPOSITAR TODO EL EFECTIVO (" + plata(efectivo) + ")", cajero && efectivo > 0,
                -10682486, () -> enviar(new Red.Accion("depositar")));
        y += 24;

        t(g, "RETIRAR EN BILLETES", x, y, -8414585);
        y += 12;
        long[] montos = {50, 100, 500, 1000};
        // Four buttons share the width minus three 6 px gaps; at w 300 each is 70 px.
        int bw = (w - 18) / 4;
        for (int i = 0; i < montos.length; i++) {
            long m = montos[i];
            // Each amount is enabled only while saldo covers it; m is captured per button.
            botonBanco(g, mx, my, x + i * (bw + 6), y, bw, plata(m), cajero && saldo >= m, -15769,
                    () -> enviar(new Red.Accion("retirar:" + m)));
        }
        y += 28;

        // diaria true means the daily payment can still be collected; only then is montoDiaria
        // read and shown.
        botonBanco(g, mx, my, x, y, w,
                diaria ? "COBRAR DIARIA (" + plata(b.get("montoDiaria").getAsLong()) + ")"
                        : "DIARIA COBRADA · VUELVE MAÑANA", diaria, -10682486, () -> enviar(new Red.Accion("diaria")));
        y += 28;
        y = parrafo(g, "El efectivo se pierde si mueres. El banco no. Transfiere con /pay <jugador> <monto>.", x, y, w,
                -11901357);
    }

    private String nombreItem(String id) {
        // Returns the display name of the stack that icono gives for the id.
        return icono(id).getHoverName().getString();
    }

    /*
     * Draws a terminal screen from a JSON state object in three views: a casino with roulette and slot
     * machine tabs, an item shop, and a panel of item tiles sent by the server. Each draw method lays
     * out widgets from the current JSON, passes rectangles and actions to zona for clicks, and sends
     * actions as Red.Accion strings such as "comprar:<item>:<n>" or "panel:<slot>". revisarCasino
     * detects a new play by its id and records the animation start and target angle that casino() and
     * the game views then read. The shop grid and the panel grid share scroll and maxScroll.
     */

    // Roulette wheel order of numbers
    private static final int RUEDA[] = { 0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26 };
    /**
     * Numbers that rojo() matches. Zero and every number not listed here take the other two
     * branches of colorNum.
     */
    private static final int ROJOS_R[] = { 1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36 };

    /**
     * Linear scan of the 18 entries, so any value outside them, including 0 or a negative, returns
     * false.
     */
    private static boolean rojo(int n) {
        for (int r : ROJOS_R)
            if (r == n)
                return true;
        return false;
    }

    /**
     * Picks one of three fixed ARGB values: one for 0, one for numbers in ROJOS_R, one for the
     * rest. For example, 19 takes the second and 20 the third.
     */
    private static int colorNum(int n) {
        return n == 0 ? -14710214 : (rojo(n) ? -5036501 : -15395302);
    }

    private static final String[] SIMB = { "zombi", "bio", "arma", "diamante", "trebol", "siete" };
    /**
     * Item ids matched by position to SIMB.
     */
    private static final String[] SIMB_ITEM = {
            "minecraft:zombie_head", "minecraft:fermented_spider_eye", "minecraft:crossbow",
            "minecraft:diamond", "minecraft:emerald", "" };
    /**
     * Selectable bet sizes. apuestaIdx indexes this array, so its default of 2 selects 25.
     */
    private static final int APUESTAS[] = { 5, 10, 25, 50, 100, 250 };

    /**
     * Selects the tab: 0 draws ruleta, any other value draws tragamonedas.
     */
    private int juego = 0;
    private int apuestaIdx = 2;

    /**
     * -1 means no play has been seen yet. inicioAnim is a Util.getMillis timestamp.
     */
    private long jugadaVista = -1, inicioAnim;
    private JsonObject jugada;
    /**
     * giroFinal carries over between plays, so the next spin starts from the angle where the last
     * one stopped.
     */
    private float giroInicial, giroFinal;
    /**
     * -1 until revisarCasino first reads a balance.
     */
    private long saldoMostrado = -1;
    /**
     * Used only for the random offset of the roulette landing angle.
     */
    private final java.util.Random azarVista = new java.util.Random();
    private String vSel;
    private String vCat;

    /**
     * Roulette plays animate for 5200 ms. Every other game animates for 2600 ms.
     */
    private long duracionAnim() {
        return jugada != null && "ruleta".equals(jugada.get("juego").getAsString()) ? 5200 : 2600;
    }

    /**
     * False once the duration has passed since inicioAnim, or if no play was ever received.
     */
    private boolean animando() {
        return jugada != null && Util.getMillis() - inicioAnim < duracionAnim();
    }

    /**
     * Runs only when estado has a casino object. A play id equal to jugadaVista is ignored, so the
     * same result arriving again does not restart the animation.
     */
    private void revisarCasino() {
        if (!estado.has("casino"))
            return;
        JsonObject c = estado.getAsJsonObject("casino");
        if (saldoMostrado < 0)
            saldoMostrado = c.get("saldo").getAsLong();
        // With no last play, the shown balance follows the real one, but not while an animation is
        // running.
        if (!c.has("ultimo")) {
            if (!animando())
                saldoMostrado = c.get("saldo").getAsLong();
            return;
        }
        JsonObject u = c.getAsJsonObject("ultimo");
        long id = u.get("id").getAsLong();
        if (id == jugadaVista)
            return;
        jugadaVista = id;
        jugada = u;
        inicioAnim = Util.getMillis();
        if ("ruleta".equals(u.get("juego").getAsString())) {
            int n = u.get("n").getAsInt();
            int idx = 0;
            // If n is not in RUEDA, idx stays 0 and the wheel lands on the first slot.
            for (int i = 0; i < RUEDA.length; i++)
                if (RUEDA[i] == n)
                    idx = i;
            // With 37 slots, paso is about 9.73 degrees.
            float paso = 360f / RUEDA.length;
            giroInicial = giroFinal % 360f;
            // The target angle is negative so the slot idx lands under a fixed marker. It shifts
            // by up to ±30% of a slot, so the landing is never exactly centred.
            float destino = -idx * paso + (azarVista.nextFloat() - .5f) * paso * .6f;
            float base = giroInicial - (giroInicial % 360f);
            // Adds five full turns and the target normalized into [0, 360). For n = 32 (idx 1),
            // destino is about -9.73, which normalizes to about 350.27, so giroFinal is about base
            // + 2150.27.
            giroFinal = base + 5 * 360f + (((destino % 360f) + 360f) % 360f);
        }
        // Show the balance from before the play until the animation finishes
        saldoMostrado = c.get("saldo").getAsLong() - u.get("gano").getAsLong() + 0;
        // Clamped at 0 in case the win exceeds the current balance.
        if (saldoMostrado < 0)
            saldoMostrado = 0;
    }

    private void casino(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject c = estado.getAsJsonObject("casino");
        if (c == null)
            return;
        boolean anim = animando();
        // Once the animation ends, the real balance replaces the pre-play one.
        if (!anim && jugada != null)
            saldoMostrado = c.get("saldo").getAsLong();
        int x = cx + 10, y = cy + 8;
        String[] js = { "RULETA", "TRAGAMONEDAS" };
        for (int i = 0; i < 2; i++) {
            int bw = 92, bx = x + i * (bw + 4);
            // Hover highlighting is off while animating.
            boolean sel = juego == i, hv = !anim && dentro(mx, my, bx, y, bx + bw, y + 16);
            g.fill(bx, y, bx + bw, y + 16, sel ? 858675772 : hv ? -15324899 : -15787501);
            marco(g, bx, y, bx + bw, y + 16, sel ? -10682486 : -13739460);
            t(g, js[i], bx + (bw - ancho(js[i])) / 2, y + 4, sel ? -10682486 : -2692902);
            int k = i;
            // No click area is registered during an animation, so neither the game nor the bet can
            // change mid-spin.
            if (!anim)
                zona(bx, y, bx + bw, y + 16, () -> {
                    juego = k;
                    clic();
                });
        }
        String sal = "BANCO " + plata(saldoMostrado);
        t(g, sal, cx + cw - 10 - ancho(sal), y + 1, -10682486);
        String bote = "BOTE " + plata(c.get("bote").getAsLong());
        t(g, bote, cx + cw - 10 - ancho(bote), y + 11, -15769);
        y += 24;
        t(g, "APUESTA", x, y + 4, -8414585);
        int ax = x + 48;
        for (int i = 0; i < APUESTAS.length; i++) {
            int bw = 30, bx = ax + i * (bw + 3);
            boolean sel = apuestaIdx == i, hv = !anim && dentro(mx, my, bx, y, bx + bw, y + 15);
            g.fill(bx, y, bx + bw, y + 15, sel ? -14015472 : hv ? -15324899 : -15787501);
            marco(g, bx, y, bx + bw, y + 15, sel ? -15769 : -13739460);
            String s = "$" + APUESTAS[i];
            t(g, s, bx + (bw - ancho(s)) / 2, y + 4, sel ? -15769 : -2692902);
            int k = i;
            if (!anim)
                zona(bx, y, bx + bw, y + 15, () -> {
                    apuestaIdx = k;
                    clic();
                });
        }
        y += 22;
        // The game view gets the height left below the bet row, cy + ch - y.
        int apuesta = APUESTAS[apuestaIdx];
        if (juego == 0)
            ruleta(g, mx, my, cx, y, cw, cy + ch - y, apuesta, anim);
        else
            tragamonedas(g, mx, my, cx, y, cw, cy + ch - y, apuesta, anim, c);
    }
    private String staffSel;

    private void tienda(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject ti = estado.getAsJsonObject("tienda");
        if (ti == null)
            return;
        JsonArray cats = ti.getAsJsonArray("categorias");
        JsonArray prods = ti.getAsJsonArray("productos");
        long saldo = estado.getAsJsonObject("banco").get("saldo").getAsLong();

        // Selects the first category by default. With no categories, catSel stays null and no
        // product matches.
        if (catSel == null && !cats.isEmpty())
            catSel = cats.get(0).getAsJsonObject().get("id").getAsString();

        int lx = cx + 6, lw = 82, yy = cy + 8;
        t(g, "BANCO " + plata(saldo), lx, yy, -10682486);
        yy += 14;
        for (var ce : cats) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean sel = id.equals(catSel), hv = dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 16);
            if (sel || hv)
                g.fill(lx - 2, yy - 2, lx + lw, yy + 16, sel ? 858675772 : 338582076);
            var stackCat = icono(c.get("icono").getAsString());
            // Category icons are drawn at 75% size. The push and pop keep the scale from affecting
            // later drawing.
            g.pose().pushPose();
            g.pose().translate(lx, yy, 0);
            g.pose().scale(.75f, .75f, 1f);
            g.renderItem(stackCat, 0, 0);
            g.pose().popPose();
            t(g, cortar(c.get("nombre").getAsString(), lw - 18), lx + 15, yy + 3, sel ? -10682486 : -2692902);
            // Changing category clears the product selection and scroll, so the first product of
            // the new category gets selected.
            zona(lx - 2, yy - 2, lx + lw, yy + 16, () -> {
                catSel = id;
                prodSel = null;
                scroll = 0;
                clic();
            });
            yy += 18;
        }
        long vendido = ti.get("vendidoHoy").getAsLong(), limite = ti.get("limiteVenta").getAsLong();
        t(g, "VENTAS HOY", lx, cy + ch - 26, -8414585);
        // The total switches colour once the day's sales reach the limit.
        t(g, plata(vendido) + "/" + plata(limite), lx, cy + ch - 15, vendido >= limite ? -34197 : -2692902);

        // The detail column is a third of the width, clamped to 118..150 px. The grid takes what
        // remains after the 82 px category list and the margins.
        int detW = Math.max(118, Math.min(150, cw / 3)), gx = cx + lw + 14, gw = cw - lw - 14 - detW - 10;
        int gy = cy + 8;
        g.fill(gx - 6, cy, gx - 5, cy + ch, -13739460);
        // At least two columns, roughly one per 50 px. For gw = 260, that gives 5 columns of 52
        // px.
        int por = Math.max(2, gw / 50), colw = gw / por;
        JsonObject sel = null;
        // The scissor clips scrolled tiles to the grid area, so they cannot draw over the header
        // or footer.
        g.enableScissor(gx - 4, cy, gx + gw, cy + ch);
        int i = 0;
        for (var pe : prods) {
            JsonObject pr = pe.getAsJsonObject();
            if (!pr.get("cat").getAsString().equals(catSel))
                continue;
            String id = pr.get("item").getAsString();
            // The first product drawn in the category becomes the selection when none is set.
            if (prodSel == null)
                prodSel = id;
            // Tiles sit on a 40 px row pitch with 36 px tiles, offset upward by scroll.
            int px = gx + (i % por) * colw, py = gy + (i / por) * 40 - (int) scroll;
            boolean esSel = id.equals(prodSel), hover = dentro(mx, my, px, py, px + colw - 4, py + 36)
                    && my >= cy && my < cy + ch;
            if (esSel)
                sel = pr;
            g.fill(px, py, px + colw - 4, py + 36, esSel ? -15324899 : hover ? -15589610 : -15787501);
            marco(g, px, py, px + colw - 4, py + 36, esSel ? -10682486 : -13739460);
            g.renderItem(icono(id), px + (colw - 4 - 16) / 2, py + 3);
            long c = pr.get("c").getAsLong(), v = pr.get("v").getAsLong();
            // Shows the buy price when the item can be bought. Otherwise it shows the sell price
            // prefixed with "V".
            String precio = cortar(c > 0 ? plata(c) : "V " + plata(v), colw - 8);
            t(g, precio, px + (colw - 4 - ancho(precio)) / 2, py + 24, c > 0 ? -15769 : -10682486);
            // Click areas are registered only while the pointer is inside the grid's vertical
            // bounds. They are trimmed to the visible part, so clipped tiles cannot be clicked
            // outside the scissor.
            if (my >= cy && my < cy + ch)
                zona(px, Math.max(py, cy), px + colw - 4, Math.min(py + 36, cy + ch), () -> {
                    prodSel = id;
                    clic();
                });
            i++;
        }
        g.disableScissor();
        // Rows times 40, minus the visible height, plus 12 of padding. For 7 products in 3 columns
        // (3 rows) with ch = 100, this gives 32.
        maxScroll = Math.max(0, ((i + por - 1) / por) * 40 - ch + 12);
        flechas(g, mx, my, gx + gw - 12, cy + 4, cy + ch - 4);

        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = cy + 8;
        g.fill(dx - 6, cy, dx - 5, cy + ch, -13739460);
        // Null when the selected product is not in the current category.
        if (sel == null) {
            t(g, "Elige un producto.", dx, dy, -8414585);
            return;
        }
        String id = sel.get("item").getAsString();
        long c = sel.get("c").getAsLong(), v = sel.get("v").getAsLong();
        int paq = sel.get("p").getAsInt(), tengo = sel.get("tengo").getAsInt();
        var st = icono(id);
        g.pose().pushPose();
        g.pose().translate(dx, dy, 0f);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(st, 0, 0);
        g.pose().popPose();
        dy = parrafo(g, nombreItem(id), dx + 38, dy + 2, dw - 38, -2692902);
        // The detail text starts at least at cy + 44, below the 32 px icon drawn at 2x scale.
        dy = Math.max(dy + 4, cy + 44);
        String tc = c > 0 ? plata(c) + " c/u" : "no se vende", tv = v > 0 ? plata(v) + " c/u" : "no se compra";
        t(g, "COMPRA", dx, dy, -8414585);
        t(g, tc, dx + dw - ancho(tc), dy, c > 0 ? -15769 : -11901357);
        dy += 11;
        t(g, "VENTA", dx, dy, -8414585);
        t(g, tv, dx + dw - ancho(tv), dy, v > 0 ? -10682486 : -11901357);
        dy += 11;
        t(g, "TIENES", dx, dy, -8414585);
        t(g, String.valueOf(tengo), dx + dw - ancho(String.valueOf(tengo)), dy, -2692902);
        dy += 16;
        // Buying one is enabled only when the item has a buy price and the bank balance covers it.
        botonBanco(g, mx, my, dx, dy, dw, "COMPRAR 1 · " + plata(c), c > 0 && saldo >= c, -15769,
                () -> enviar(new Red.Accion("comprar:" + id + ":1")));
        dy += 22;
        // The pack button appears only for pack sizes above one and checks the balance against c *
        // paq.
        if (paq > 1) {
            botonBanco(g, mx, my, dx, dy, dw, "COMPRAR " + paq + " · " + plata(c * paq),
                    c > 0 && saldo >= c * paq, -15769, () -> enviar(new Red.Accion("comprar:" + id + ":" + paq)));
            dy += 22;
        }
        botonBanco(g, mx, my, dx, dy, dw, "VENDER 1 · " + plata(v), v > 0 && tengo > 0, -10682486,
                () -> enviar(new Red.Accion("vender:" + id + ":1")));
        dy += 22;
        // The sell-all button sends a quantity of 0 in its action string.
        botonBanco(g, mx, my, dx, dy, dw, "VENDER TODO (" + tengo + ")", v > 0 && tengo > 0, -10682486,
                () -> enviar(new Red.Accion("vender:" + id + ":0")));
    }

    private void vistaPanel(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // Reset every frame, so the tooltip item is only the tile hovered in this frame.
        tooltipItem = ItemStack.EMPTY;
        int bx = cx + 8, by = cy + 6;
        boolean hv = dentro(mx, my, bx, by, bx + 58, by + 16);
        g.fill(bx, by, bx + 58, by + 16, hv ? -15324899 : -15787501);
        marco(g, bx, by, bx + 58, by + 16, hv ? -10682486 : -13739460);
        t(g, "< VOLVER", bx + 8, by + 4, hv ? -10682486 : -2692902);
        zona(bx, by, bx + 58, by + 16, () -> {
            clic();
            // If the panel had a back item, its slot is clicked on the server. Otherwise the panel
            // is closed locally.
            if (panelAtras >= 0)
                enviar(new Red.Accion("panel:" + panelAtras));
            else
                salirDelPanel();
        });

        String titulo = limpio(panel.get("titulo").getAsString()).toUpperCase();
        t(g, cortar(titulo, cw - 90), bx + 68, by + 4, -15769);

        int y = by + 22;
        StringBuilder info = new StringBuilder();
        for (var e : panel.getAsJsonArray("lineas")) {
            String tx = limpio(e.getAsJsonObject().get("t").getAsString());
            // Skips fragments shorter than two characters and any line that repeats the title.
            if (tx.length() < 2 || tx.equalsIgnoreCase(titulo))
                continue;
            if (info.length() > 0)
                info.append("  ·  ");
            info.append(tx);
        }
        if (info.length() > 0) {
            // At most two lines of info text
            int yy = y;
            for (var l : font.split(c(info.toString()), cw - 20)) {
                // Lines are drawn at y and y + 10. The third would start at y + 20 and stops the
                // loop.
                if (yy > y + 10)
                    break;
                g.drawString(font, l, cx + 10, yy, -8414585, false);
                yy += 10;
            }
            y = yy + 4;
        }
        g.fill(cx + 8, y, cx + cw - 8, y + 1, -13739460);
        y += 6;

        // panelEsperando tells a pending click apart from a panel that really has no items.
        if (panelItems.isEmpty()) {
            t(g, panelEsperando ? "Cargando..." : "No hay nada aquí todavía.", cx + 10, y + 4, -8414585);
            return;
        }

        int top = y, fin = cy + ch - 4, alto = fin - top;
        // Two columns of 30 px tiles with a 5 px row gap.
        int colw = (cw - 34) / 2, th = 30;
        int abajo = cy + ch - 2;
        g.enableScissor(cx, top, cx + cw, abajo);
        int k = 0;
        for (var en : panelItems.entrySet()) {
            int slot = en.getKey();
            ItemStack s = en.getValue();
            int tx = cx + 10 + (k % 2) * (colw + 6);
            int ty = top + (k / 2) * (th + 5) - (int) scroll;
            // k counts every tile before the visibility check, so skipped tiles keep their grid
            // positions.
            k++;
            if (ty + th < top || ty > abajo)
                continue;
            // An empty panelClic makes every tile clickable. Otherwise only the listed slots are
            // active, and the rest are drawn dimmed.
            boolean activo = panelClic.isEmpty() || panelClic.contains(slot);
            boolean hover = dentro(mx, my, tx, ty, tx + colw, ty + th) && my >= top && my < abajo;
            g.fill(tx, ty, tx + colw, ty + th, hover && activo ? -15324899 : activo ? -15787501 : -15919857);
            marco(g, tx, ty, tx + colw, ty + th, hover && activo ? -10682486 : -13739460);
            g.renderItem(s, tx + 7, ty + 7);
            if (s.getCount() > 1)
                g.renderItemDecorations(font, s, tx + 7, ty + 7);

            String nombre = limpio(s.getHoverName().getString());
            String desc = "";
            var lore = s.get(net.minecraft.core.component.DataComponents.LORE);
            if (lore != null)
                for (var l : lore.lines()) {
                    String x = limpio(l.getString());
                    if (!x.isBlank()) {
                        desc = x;
                        break;
                    }
                }
            t(g, cortar(nombre, colw - 34), tx + 29, ty + 6, activo ? (hover ? -10682486 : -2692902) : -8414585);
            t(g, cortar(desc, colw - 34), tx + 29, ty + 17, -8414585);
            if (hover)
                tooltipItem = s;
            if (activo && my >= top && my < abajo)
                zona(tx, Math.max(ty, top), tx + colw, Math.min(ty + th, abajo), () -> {
                    clic();
                    panelEsperando = true;
                    enviar(new Red.Accion("panel:" + slot));
                });
        }
        g.disableScissor();
        // Rows round up: 5 items make 3 rows of 35 px.
        int filas = (panelItems.size() + 1) / 2;
        maxScroll = Math.max(0, filas * (th + 5) - alto);
        flechas(g, mx, my, cx + cw - 16, top, fin);
    }

    /**
     * Sorted by slot, so tiles appear in slot order.
     */
    private final java.util.TreeMap<Integer, ItemStack> panelItems = new java.util.TreeMap<>();
    /**
     * Slots the server marked as clickable.
     */
    private final java.util.Set<Integer> panelClic = new java.util.HashSet<>();
    private boolean panelEsperando;
    /**
     * Slot of the panel's back item, or -1 when it has none.
     */
    private int panelAtras = -1;

    /**
     * Replaces the current panel. Scroll is kept when the title is unchanged, so a refresh of the
     * same panel does not jump back to the top.
     */
    public void mostrarPanel(JsonObject p) {
        boolean nuevo = panel == null || !p.get("titulo").getAsString().equals(panel.get("titulo").getAsString());
        panel = p;
        panelEsperando = false;
        if (nuevo)
            scroll = 0;
        panelItems.clear();
        panelClic.clear();
        panelAtras = -1;
        // panelClic is filled before the items are parsed, because relleno checks it.
        if (p.has("clic"))
            for (var e : p.getAsJsonArray("clic"))
                panelClic.add(e.getAsInt());
        // Parsing ItemStacks needs the level's registries. Without a level, the panel is kept but
        // shows no items.
        var reg = minecraft != null && minecraft.level != null ? minecraft.level.registryAccess() : null;
        if (reg == null)
            return;
        for (var e : p.getAsJsonArray("items")) {
            JsonObject j = e.getAsJsonObject();
            try {
                // Each item arrives as an SNBT string. An item whose parse or fields fail is
                // skipped by the catch, and the rest still load.
                var tag = net.minecraft.nbt.TagParser.parseTag(j.get("nbt").getAsString());
                ItemStack s = ItemStack.parse(reg, tag).orElse(ItemStack.EMPTY);
                int slot = j.get("s").getAsInt();
                if (s.isEmpty() || relleno(s, slot))
                    continue;
                // Names are lowercased and stripped of everything but Spanish letters and spaces
                // before matching. For example, "§a« Atrás" becomes "atrás".
                String n = normal(limpio(s.getHoverName().getString())).toLowerCase()
                    .replaceAll("[^a-zñáéíóú ]", "").trim();
                // "Back" items become the back button instead of a tile
                if (n.startsWith("atras") || n.startsWith("atrás") || n.equals("volver")
                        || (n.startsWith("volver a ") && !n.contains("principal"))) {
                    panelAtras = slot;
                    continue;
                }
                // Close and main-menu items are dropped. The screen offers its own way out.
                if (n.equals("cerrar") || n.contains("menu principal") || n.contains("menú principal"))
                    continue;
                panelItems.put(slot, s);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A slot marked clickable is never treated as filler. Otherwise, glass panes and items with
     * blank names are skipped.
     */
    private boolean relleno(ItemStack s, int slot) {
        if (panelClic.contains(slot))
            return false;
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        return id.contains("glass_pane") || limpio(s.getHoverName().getString()).isBlank();
    }

    /**
     * Removes Minecraft § formatting codes, each the section sign plus one character, before
     * normal and trim.
     */
    private static String limpio(String s) {
        return normal(s.replaceAll("§.", "")).trim();
    }

    /**
     * Leaves scroll and panelAtras as they are. salirDelPanel resets scroll.
     */
    public void cerrarPanel() {
        panel = null;
        panelItems.clear();
        panelClic.clear();
    }

    /**
     * Does nothing when no panel is open. Otherwise, it tells the server to close only if a
     * connection exists.
     */
    private void salirDelPanel() {
        if (panel != null) {
            cerrarPanel();
            scroll = 0;
            if (minecraft != null && minecraft.getConnection() != null)
                PacketDistributor.sendToServer(new Red.Accion("panel:cerrar"));
        }
    }

    /*
     * Draws a client screen from server JSON with three parts: a casino with an animated roulette
     * wheel and a three-reel slot machine, a staff monitor of connected players with moderation
     * buttons, and item views that arrive through mostrarVista. Each frame builds the buttons from the
     * current state and hands zona a rectangle and a callback. Those callbacks send Red.Accion strings
     * made of a prefix, ids and amounts. The fields jugada, inicioAnim and the giro angles hold the
     * last casino play, and resultado only prints for the game that play belongs to. The scroll field
     * is shared by the staff list and the views, and mostrarVista resets it only when the view id
     * changes.
     */

    /**
     * Draws the wheel, its animation and the bet panel beside it; while anim is true the buttons
     * are drawn but get no hover and no click zone.
     */
    private void ruleta(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h, int apuesta, boolean anim) {
        // animación 5s: la bola gira y la rueda frena
        int r = Math.min(62, (h - 8) / 2);
        // Wheel centre: one radius in from the left edge plus a 14 px inset, so the wheel sits
        // left of the bet panel.
        int ox = cx + 14 + r, oy = y + 4 + r;
        // Progress runs from 0 to 1 over 5000 ms, but only when the current play is roulette;
        // otherwise it is 1 and the wheel stays still. For example, 2500 ms elapsed gives t = 0.5.
        float t = (jugada != null && "ruleta".equals(jugada.get("juego").getAsString()))
                ? Math.min(1f, (Util.getMillis() - inicioAnim) / 5000f) : 1f;
        // Cubic ease-out: t = 0.5 gives e = 1 - 0.125 = 0.875, so most of the turn happens early
        // and the wheel slows toward the end.
        float e = 1f - (float) Math.pow(1 - t, 3); // ease-out
        // With no play the wheel rests at giroFinal.
        float giro = jugada == null ? giroFinal : giroInicial + (giroFinal - giroInicial) * e;
        // rueda numerada (números rotan detrás del marcador)
        float paso = 360f / RUEDA.length;
        // pista (aros decorativos)
        for (int i = 0; i < 72; i++) {
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(i * 5f), ox, oy, 0);
            g.fill(ox - 5, oy - r - 5, ox + 5, oy - r + 1, 0xFF5A3A1E);
            g.pose().popPose();
        }
        // Pocket width is the circumference split across the 37 pockets. For r = 62: 2π·62/37 ≈
        // 10.53, ceil gives 11, and +1 makes 12; the minimum of 4 keeps small wheels readable.
        int ancho = Math.max(4, (int)Math.ceil(2 * Math.PI * r / RUEDA.length)) + 1;
        for (int i = 0; i < RUEDA.length; i++) {
            int n = RUEDA[i];
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(giro + i * paso), ox, oy, 0);
            // A pocket strip from the rim inward to 62% of the radius, followed by a one-pixel
            // divider on its left edge.
            g.fill(ox - ancho / 2, oy - r, ox + ancho / 2 + 1, oy - (int)(r * 0.62f), colorNum(n));
            g.fill(ox - ancho / 2, oy - r, ox - ancho / 2 + 1, oy - (int)(r * 0.62f), 0xFFC9A54A);
            String s = String.valueOf(n);
            // The translate and scale apply after rotateAround inside the same push, so each label
            // is centred (-width/2) and tilted with its pocket near the rim.
            g.pose().translate(ox, oy - r + 3, 0);
            g.pose().scale(0.55f, 0.55f, 1);
            g.drawString(this.font, s, -font.width(s) / 2, 0, 0xFFFFFFFF, false);
            g.pose().popPose();
        }
        // radios del disco (decorativos)
        for (int i = 0; i < 36; i++) {
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(i * 10f + giro), ox, oy, 0);
            g.fill(ox - 4, oy - (int)(r * 0.62f), ox + 4, oy, i % 2 == 0 ? 0xFF3A2614 : 0xFF4A3119);
            g.pose().popPose();
        }
        g.fill(ox - 6, oy - 6, ox + 6, oy + 6, 0xFFC9A54A);
        g.fill(ox - 3, oy - 3, ox + 3, oy + 3, 0xFF8A6A2A);
        // marcador de resultado (arriba, fijo)
        for (int k = 0; k < 6; k++) g.fill(ox - 6 + k, oy - r - 12 + k, ox + 7 - k, oy - r - 11 + k, 0xFFFFC267);
        // bola: gira (más rápido) y cae hacia el borde al final
        if (jugada != null && "ruleta".equals(jugada.get("juego").getAsString())) {
            // The ball starts 900° (two and a half turns) behind and reaches 0 when e = 1. At t =
            // 0.5 it still lags by 0.125·900 = 112.5°. The negative angle makes it run opposite to
            // the wheel.
            float bola = (1f - e) * 900f; // grados que gira mientras frena
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(-bola), ox, oy, 0);
            // While spinning, the ball sits up to 4 px further out, closing in as e grows. Once t
            // reaches 1 it settles at r - 4.
            int br = t < 1f ? (r - 2 + (int)((1f - e) * 4)) : (r - 4);
            g.fill(ox - 2, oy - br, ox + 3, oy - br + 5, 0xFFF5F5F5);
            g.pose().popPose();
        }
        // The bet panel starts 16 px right of the wheel edge and ends 10 px before the content's
        // right edge.
        int px = ox + r + 16; int pw = cx + cw - 10 - px; int py = y + 2;
        String[][] op = {{"rojo","ROJO x2"},{"negro","NEGRO x2"},{"verde","VERDE (0) x36"},{"par","PAR x2"},{"impar","IMPAR x2"}};
        int[] col = {0xFFB3262B, 0xFF2A2B30, 0xFF1F8A3A, 0xFF0F1A13, 0xFF0F1A13};
        for (int i = 0; i < op.length; i++) {
            // Rows are 18 px tall on a 21 px pitch.
            int by = py + i * 21; boolean hv = !anim && dentro(mx, my, px, by, px + pw, by + 18);
            g.fill(px, by, px + pw, by + 18, hv ? 0xFF1E3A27 : col[i]);
            marco(g, px, by, px + pw, by + 18, hv ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, op[i][1], px + 8, by + 5, 0xFFFFFFFF);
            // apu is a per-iteration local so each lambda captures its own option. The action
            // reads "casino:ruleta:<option>:<stake>", for example "casino:ruleta:rojo:100".
            String apu = op[i][0]; if (!anim) zona(px, by, px + pw, by + 18, () -> { clic(); enviar(new Red.Accion("casino:ruleta:" + apu + ":" + apuesta)); });
        }
        // The result text goes 6 px below the last bet row.
        resultado(g, px, py + op.length * 21 + 6, pw, anim, "ruleta");
    }

    /**
     * Draws three reels, the spin button, an optional free-spin button and the paytable; c
     * supplies "gratis" and "montoGratis".
     */
    private void tragamonedas(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h, int apuesta, boolean anim, JsonObject c) {
        // Cells are 40 px, so the frame is 3·40 + 16 = 136 px wide: three reels with 4 px gaps and
        // margins.
        int cel = 40, mw = cel * 3 + 16; int mx0 = cx + 14; int my0 = y + 4;
        g.fill(mx0 - 4, my0 - 4, mx0 + mw + 4, my0 + cel + 24, 0xFF3A2614);
        marco(g, mx0 - 4, my0 - 4, mx0 + mw + 4, my0 + cel + 24, 0xFFC9A54A);
        // giro: cada rodillo frena con delay
        long dt = jugada != null ? Util.getMillis() - inicioAnim : 99999;
        boolean esTraga = jugada != null && "tragamonedas".equals(jugada.get("juego").getAsString());
        for (int i = 0; i < 3; i++) {
            int rx = mx0 + 4 + i * (cel + 4);
            g.fill(rx, my0, rx + cel, my0 + cel, 0xFFEDE6D3);
            marco(g, rx, my0, rx + cel, my0 + cel, 0xFF7A6A40);
            // Reels stop one after another, at 1200, 1800 and 2400 ms.
            boolean girando = esTraga && dt < 1200 + i * 600;
            String sim;
            // A spinning reel changes symbol every 70 ms, shifted by 2 per reel so neighbours
            // differ, cycling through the six symbols.
            if (girando) sim = SIMB[(int)((Util.getMillis() / 70 + i * 2) % SIMB.length)];
            else if (esTraga) sim = jugada.getAsJsonArray("rodillos").get(i).getAsString();
            else sim = SIMB[i];
            // Spinning reels also jitter vertically between -4 and +3 px, changing every 20 ms.
            dibujarSimbolo(g, sim, rx, my0 + (girando ? (int)(Util.getMillis() / 20 % 8) - 4 : 0), cel);
        }
        g.enableScissor(mx0, my0, mx0 + mw, my0 + cel);
        g.disableScissor();
        int by = my0 + cel + 6;
        boolean hv = !anim && dentro(mx, my, mx0, by, mx0 + mw, by + 14);
        g.fill(mx0, by, mx0 + mw, by + 14, hv ? 0xFF6A2020 : 0xFF4A1818);
        String b = anim ? "GIRANDO..." : "GIRAR  $" + apuesta;
        t(g, b, mx0 + (mw - ancho(b)) / 2, by + 3, anim ? 0xFF7F9A87 : 0xFFFFC267);
        // Sends "casino:tragamonedas:<stake>"; the outcome comes back as a play carrying
        // "rodillos".
        if (!anim) zona(mx0, by, mx0 + mw, by + 14, () -> { clic(); enviar(new Red.Accion("casino:tragamonedas:" + apuesta)); });
        // panel derecho: tirada gratis + pagos
        int px = mx0 + mw + 16; int pw = cx + cw - 10 - px; int py = y + 2;
        // The free-spin button appears only when c reports "gratis" as true, and it pushes the
        // paytable down 24 px.
        if (c.get("gratis").getAsBoolean()) {
            boolean hg = !anim && dentro(mx, my, px, py, px + pw, py + 18);
            g.fill(px, py, px + pw, py + 18, hg ? 0xFF1E3A27 : 0xFF16291D);
            marco(g, px, py, px + pw, py + 18, 0xFF5CFF8A);
            t(g, "TIRADA GRATIS DE HOY ($" + c.get("montoGratis").getAsInt() + ")", px + 6, py + 5, 0xFF5CFF8A);
            if (!anim) zona(px, py, px + pw, py + 18, () -> { clic(); enviar(new Red.Accion("casino:gratis")); });
            py += 24;
        }
        t(g, "PAGOS (3 IGUALES)", px, py, 0xFF7F9A87); py += 11;
        String[] pag = {"x3","x5","x8","x15","x25","BOTE"};
        for (int i = 0; i < SIMB.length; i++) {
            // Two-column paytable: symbol i goes to column i%2 and row i/2, so six symbols fill
            // three 18 px rows. That is why py advances 56 px afterwards.
            int fx = px + (i % 2) * (pw / 2), fy = py + (i / 2) * 18;
            // Scaling the 40 px cell by 0.4 draws each symbol at 16 px.
            g.pose().pushPose(); g.pose().translate(fx, fy, 0); g.pose().scale(0.4f, 0.4f, 1);
            dibujarSimbolo(g, SIMB[i], 0, 0, 40); g.pose().popPose();
            t(g, pag[i], fx + 20, fy + 4, i == 5 ? 0xFFFFC267 : 0xFFD6E8DA);
        }
        py += 56; t(g, "2 IGUALES: x1.2", px, py, 0xFF7F9A87);
        resultado(g, px, py + 14, pw, anim, "tragamonedas");
    }

    /**
     * Looks up the symbol's index. "siete" and any unknown name draw a triple-size red "7"; the
     * others render their item at double size, centred with a 16 px offset.
     */
    private void dibujarSimbolo(GuiGraphics g, String sim, int x, int y, int cel) {
        int i = java.util.Arrays.asList(SIMB).indexOf(sim);
        if (i == 5 || i < 0) {
            // "7" rojo dibujado
            g.pose().pushPose();
            g.pose().translate(x + cel / 2f - 9, y + cel / 2f - 13, 0);
            g.pose().scale(3f, 3f, 1);
            g.drawString(this.font, "7", 0, 0, 0xFFD0202A, false);
            g.pose().popPose();
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x + cel / 2f - 16, y + cel / 2f - 16, 0);
        g.pose().scale(2f, 2f, 1);
        g.renderItem(icono(SIMB_ITEM[i]), 0, 0);
        g.pose().popPose();
    }

    /**
     * Prints only when the last play belongs to juegoRes. While animating it shows "..."; after
     * that a "bote" key takes priority, then gano > 0 counts as a win, and otherwise the lost
     * stake is shown.
     */
    private void resultado(GuiGraphics g, int x, int y, int w, boolean anim, String juegoRes) {
        if (jugada == null || !juegoRes.equals(jugada.get("juego").getAsString())) return;
        if (anim) { t(g, "...", x, y, 0xFF7F9A87); return; }
        long gano = jugada.get("gano").getAsLong(), ap = jugada.get("apuesta").getAsLong();
        String linea = ("ruleta".equals(juegoRes))
                ? "SALIO EL " + jugada.get("n").getAsInt() + " " + jugada.get("color").getAsString().toUpperCase() : "";
        // The roulette line takes the colour of the drawn number. One specific colorNum value
        // switches to a light text colour; any other is brightened by OR-ing 0x40 into each
        // channel.
        if (!linea.isEmpty()) { t(g, linea, x, y, colorNum(jugada.get("n").getAsInt()) == 0xFF15161A ? 0xFFD6E8DA : 0xFF000000 | colorNum(jugada.get("n").getAsInt()) | 0x404040); y += 12; }
        if (jugada.has("bote")) t(g, "!!! BOTE: +" + plata(gano) + " !!!", x, y, 0xFFFFC267);
        else if (gano > 0) t(g, "GANASTE +" + plata(gano), x, y, 0xFF5CFF8A);
        else t(g, "PERDISTE " + plata(ap), x, y, 0xFFFF7A6B);
    }

    // ──── STAFF monitor ────
    private void staff(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // mod and op come from the server and decide which buttons are active and whether the rank
        // grid appears.
        JsonObject st = estado.getAsJsonObject("staff");
        var js = st.getAsJsonArray("jugadores");
        boolean mod = st.get("mod").getAsBoolean(), op = st.get("op").getAsBoolean();
        int lw = 130, lx = cx + 6, yy = cy + 8;
        t(g, "CONECTADOS: " + js.size(), lx, yy, 0xFFFFC267); yy += 14;
        JsonObject sel = null;
        g.enableScissor(cx, cy + 20, cx + lw + 8, cy + ch);
        // Rows start at yy shifted up by scroll, and the scissor clips them to the list area below
        // the header.
        int y0 = yy - (int) scroll;
        for (var e : js) {
            JsonObject j = e.getAsJsonObject();
            String uuid = j.get("uuid").getAsString();
            // If nothing is selected yet, the first listed player becomes the selection.
            if (staffSel == null) staffSel = uuid;
            // Hover and clicks only count below cy + 20, so rows scrolled under the header do not
            // react.
            boolean es = uuid.equals(staffSel), hover = dentro(mx, my, lx - 2, y0 - 2, lx + lw, y0 + 20) && my > cy + 20;
            if (es) sel = j;
            if (es || hover) g.fill(lx - 2, y0 - 2, lx + lw, y0 + 20, es ? 0x332E5A3C : 0x142E5A3C);
            int vida = j.get("vida").getAsInt(), max = Math.max(1, j.get("vidaMax").getAsInt());
            t(g, cortar(j.get("nick").getAsString() + (j.get("afk").getAsBoolean() ? " [AFK]" : ""), lw - 6), lx, y0, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            String sub = (j.get("clan").getAsString().isEmpty() ? "" : "[" + j.get("clan").getAsString() + "] ") + j.get("rango").getAsString();
            t(g, cortar(sub, lw - 40), lx, y0 + 10, 0xFF7F9A87);
            // barrita de vida
            g.fill(lx + lw - 34, y0 + 12, lx + lw - 4, y0 + 15, 0xFF1C2E22);
            // The bar width is 30·vida/max, and max is at least 1 to avoid dividing by zero. For
            // example, 10 of 20 gives 15 px. It turns red below a third (vida·3 < max).
            g.fill(lx + lw - 34, y0 + 12, lx + lw - 34 + 30 * vida / max, y0 + 15, vida * 3 < max ? 0xFFFF7A6B : 0xFF2F8A4C);
            // The click zone's top is clamped to the list top, so the hidden part of a scrolled
            // row cannot be clicked.
            if (my > cy + 20) zona(lx - 2, Math.max(y0 - 2, cy + 20), lx + lw, y0 + 20, () -> { staffSel = uuid; clic(); });
            y0 += 24;
        }
        g.disableScissor();
        // Content height (24 px per row) minus the visible height. For example, 10 players and ch
        // = 200 give 240 - 170 = 70.
        maxScroll = Math.max(0, js.size() * 24 - (ch - 30));
        flechas(g, mx, my, cx + lw - 6, cy + 20, cy + ch - 4);
        // detalle del seleccionado
        int dx = cx + lw + 16, dw = cx + cw - dx - 8, dy = cy + 8;
        g.fill(dx - 6, cy, dx - 5, cy + ch, 0xFF2E5A3C);
        // An empty list leaves sel null, so only the message is drawn and no action buttons
        // appear.
        if (sel == null) { t(g, "No hay nadie conectado.", dx, dy, 0xFF7F9A87); return; }
        // Every button callback below captures this uuid.
        String uuid = sel.get("uuid").getAsString();
        tc(g, sel.get("nick").getAsString().toUpperCase(), dx, dy, dw, 0xFF5CFF8A); dy += 13;
        String[][] filas = {
                {"VIDA", sel.get("vida").getAsInt() + "/" + sel.get("vidaMax").getAsInt() + "  HAMBRE " + sel.get("comida").getAsInt() + "/20"},
                {"ARMADURA", sel.get("armadura").getAsInt() + "  PING " + sel.get("ping").getAsInt() + " ms"},
                {"POSICION", sel.get("pos").getAsString() + " " + sel.get("dim").getAsString()},
                {"RANGO", sel.get("rango").getAsString() + (sel.get("clan").getAsString().isEmpty() ? "" : "  [" + sel.get("clan").getAsString() + "]")},
                {"DINERO", plata(sel.get("banco").getAsLong()) + " banco · " + plata(sel.get("efectivo").getAsLong()) + " mano"},
                {"FILTRO", (sel.has("avisos") ? sel.get("avisos").getAsInt() : 0) + " avisos (24h)"
                        + (sel.has("silencio") && sel.get("silencio").getAsLong() > 0 ? " · MUTE " + sel.get("silencio").getAsLong() + " min" : "")
                        + " · " + sel.get("modo").getAsString()},
        };
        for (String[] f : filas) { t(g, f[0], dx, dy, 0xFF7F9A87); t(g, cortar(f[1], dw - 62), dx + 58, dy, 0xFFD6E8DA); dy += 10; }
        dy += 4;
        // Three buttons per row with two 4 px gaps. Buttons given mod instead of true depend on
        // the server's mod flag.
        int bw = (dw - 8) / 3;
        botonBanco(g, mx, my, dx, dy, bw, "IR", true, 0xFF5CFF8A, () -> enviar(new Red.Accion("staff:ir:" + uuid)));
        // VIGILAR also closes the screen right after sending.
        botonBanco(g, mx, my, dx + bw + 4, dy, bw, "VIGILAR", true, 0xFF5CFF8A, () -> { enviar(new Red.Accion("staff:vigilar:" + uuid)); onClose(); });
        botonBanco(g, mx, my, dx + 2 * (bw + 4), dy, bw, "TRAER", mod, 0xFF5CFF8A, () -> enviar(new Red.Accion("staff:traer:" + uuid)));
        dy += 21;
        botonBanco(g, mx, my, dx, dy, bw, "INVENTARIO", mod, 0xFFFFC267, () -> enviar(new Red.Accion("staff:inventario:" + uuid)));
        botonBanco(g, mx, my, dx + bw + 4, dy, bw, "ENDER", mod, 0xFFFFC267, () -> enviar(new Red.Accion("staff:ender:" + uuid)));
        botonBanco(g, mx, my, dx + 2 * (bw + 4), dy, bw, "CURAR", mod, 0xFFFFC267, () -> enviar(new Red.Accion("staff:curar:" + uuid)));
        dy += 21;
        // moderación rápida
        int bq = (dw - 12) / 4;
        botonBanco(g, mx, my, dx, dy, bq, "PERDONAR", true, 0xFF5CFF8A, () -> enviar(new Red.Accion("staff:perdonar:" + uuid)));
        botonBanco(g, mx, my, dx + bq + 4, dy, bq, "MUTE 5", true, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:silenciar:" + uuid + ":5")));
        botonBanco(g, mx, my, dx + 2 * (bq + 4), dy, bq, "MUTE 15", true, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:silenciar:" + uuid + ":15")));
        botonBanco(g, mx, my, dx + 3 * (bq + 4), dy, bq, "MUTE 60", mod, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:silenciar:" + uuid + ":60")));
        dy += 21;
        botonBanco(g, mx, my, dx, dy, dw, "EXPULSAR", mod, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:expulsar:" + uuid)));
        dy += 23;
        // dar rango (solo op): grilla de rangos
        if (op && st.has("rangos")) {
            t(g, "DAR RANGO", dx, dy, 0xFF7F9A87); dy += 11;
            // Four columns with 3 px gaps between them.
            var rs = st.getAsJsonArray("rangos"); int col = 4, rw = (dw - (col - 1) * 3) / col;
            int k = 0;
            for (var re : rs) {
                JsonObject r = re.getAsJsonObject(); String id = r.get("id").getAsString();
                // Rank k goes to column k%col and row k/col, with rows 15 px apart.
                int rx = dx + (k % col) * (rw + 3), ry = dy + (k / col) * 15;
                boolean tiene = id.equals(sel.get("rangoId").getAsString()), hover = dentro(mx, my, rx, ry, rx + rw, ry + 14);
                g.fill(rx, ry, rx + rw, ry + 14, tiene ? 0xFF1E3A27 : hover ? 0xFF16291D : 0xFF0F1A13);
                marco(g, rx, ry, rx + rw, ry + 14, tiene ? 0xFF5CFF8A : 0xFF2E5A3C);
                String nom = cortar(r.get("nombre").getAsString(), rw - 4);
                t(g, nom, rx + (rw - ancho(nom)) / 2, ry + 3, tiene ? 0xFF5CFF8A : 0xFFD6E8DA);
                zona(rx, ry, rx + rw, ry + 14, () -> { clic(); enviar(new Red.Accion("staff:rango:" + uuid + ":" + id)); });
                k++;
            }
            // The row count rounds up: 5 ranks give (5+3)/4 = 2 rows, so the button lands 30 px
            // below dy. With no ranks it sits at dy.
            int ry = dy + ((k + col - 1) / col) * 15;
            // Sends "ninguno" as the rank id.
            botonBanco(g, mx, my, dx, ry, dw, "QUITAR RANGOS", true, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:rango:" + uuid + ":ninguno")));
        }
    }

    // ──── VISTAS de items ────
    private int vCant = 1; private long vPrecio = 1000; private boolean vMias;
    /**
     * State resets only when the view id changes. Updates to the same view keep the scroll,
     * category, quantity and "mias" flag.
     */
    public void mostrarVista(JsonObject v) {
        boolean nueva = vista == null || !vista.get("id").getAsString().equals(v.get("id").getAsString());
        vista = v;
        if (nueva) { scroll = 0; vSel = null; vCat = null; vCant = 1; vMias = false; }
        // A leading '!' marks a failure notice: it is stripped and avisoOk is false.
        if (v.has("aviso")) { String a = v.get("aviso").getAsString(); avisoOk = !a.startsWith("!"); aviso = avisoOk ? a : a.substring(1); avisoHasta = Util.getMillis() + 4000; }
        // una caja nueva arranca su animación, salvo al abrir la vista
        if (v.has("ultima")) {
            long id = v.getAsJsonObject("ultima").get("id").getAsLong();
            // cajaVista starts at -1, so the first "ultima" seen always counts as a new box;
            // repeats of the same id leave cajaInicio unchanged.
            if (id != cajaVista) { cajaInicio = nueva ? 0 : Util.getMillis(); cajaVista = id; }
        }
    }
    /**
     * Prefixes the action with "v:<view id>:"; a view must already be set.
     */
    private void va(String accion) { enviar(new Red.Accion("v:" + vista.get("id").getAsString() + ":" + accion)); }

    // ──── caja: última vista y comienzo de su animación ────
    private long cajaVista = -1, cajaInicio;
    // stacks parseados desde NBT (cache por contenido)
    private final java.util.Map<String, net.minecraft.world.item.ItemStack> stacksNbt = new java.util.HashMap<>();

    /**
     * Caches by the raw NBT text, so each string is parsed once. A parse failure, or a null level
     * caught as an exception, is cached as EMPTY and not retried.
     */
    private net.minecraft.world.item.ItemStack stackNbt(String nbt) {
        return stacksNbt.computeIfAbsent(nbt, k -> {
            try {
                var reg = minecraft.level.registryAccess();
                return net.minecraft.world.item.ItemStack.parse(reg,
                        net.minecraft.nbt.TagParser.parseTag(k)).orElse(net.minecraft.world.item.ItemStack.EMPTY);
            } catch (Exception e) { return net.minecraft.world.item.ItemStack.EMPTY; }
        });
    }

    /** Icono: el stack del NBT si existe; si no, el del id sin lo que va desde '['. */
    private net.minecraft.world.item.ItemStack iconoV(JsonObject o) {
        // Prefers the stack parsed from a non-empty "nbt"; an EMPTY parse falls back to the icon
        // id.
        if (o.has("nbt") && !o.get("nbt").getAsString().isEmpty()) {
            var st = stackNbt(o.get("nbt").getAsString());
            if (!st.isEmpty()) return st;
        }
        String id = o.get("icono").getAsString();
        // Drops everything from '[' onward, for example "minecraft:diamond_sword[x]" becomes
        // "minecraft:diamond_sword". k > 0 means a '[' at position 0 keeps the whole id.
        int k = id.indexOf('[');
        return icono(k > 0 ? id.substring(0, k) : id);
    }

    private static net.minecraft.network.chat.Component leg(String s) {
        return net.minecraft.network.chat.Component.literal(s);
    }

    /*
     * Draws a server-driven terminal screen in which the JSON object `vista` decides what appears and
     * this class only paints it. `vistaNativa` draws the shared header with `cabecera`, then sends the
     * remaining area to one view method chosen by the `tipo` field, with `vPagina` as the fallback.
     * The views keep screen state between frames in fields: `scroll` and `maxScroll` for lists that
     * scroll inside a box, `vSel` and `vCat` for the current selection, `vCant` for the quantity
     * spinner, and the tooltip fields, which are cleared at the start of every frame. Actions are
     * lambdas that pass strings such as `reclamar`, `comprar:<id>:<n>` or `abrir:<id>` to `va`.
     * `vista` must be non-null whenever `vistaNativa` runs, and the back button's lambda is what sets
     * it to null.
     */

    /** Cabecera de la vista: botón VOLVER, título y saldo. Devuelve la y donde empieza el contenido. */
    private int cabecera(GuiGraphics g, int mx, int my, int cx, int cy, int cw) {
        // The back button is a fixed 58×16 box, and hovering it changes its fill, frame and text
        // colour together.
        int bx = cx + 8, by = cy + 6;
        boolean hv = dentro(mx, my, bx, by, bx + 58, by + 16);
        g.fill(bx, by, bx + 58, by + 16, hv ? 0xFF16291D : 0xFF0F1A13);
        marco(g, bx, by, bx + 58, by + 16,
                hv ? 0xFF5CFF8A : 0xFF2E5A3C);
        t(g, "< VOLVER", bx + 8, by + 4, hv ? 0xFF5CFF8A : 0xFFD6E8DA);
        // Clears `vista` and `scroll`, so this screen must not call `vistaNativa` again until a
        // new `vista` is assigned.
        zona(bx, by, bx + 58, by + 16, () -> { clic(); vista = null; scroll = 0; });
        String plata = "FICHAS " + vista.get("fichas").getAsInt() + "  ·  BANCO "
                + plata(vista.get("saldo").getAsLong());
        // The title gets the space between the button's right edge plus 10 px (`bx + 68`) and the
        // balance text minus 10 px; for example, with cx=0, cw=400 and a balance 120 px wide, the
        // balance starts at 270 and the title may use 270−10−76 = 184 px.
        t(g, cortar(vista.get("titulo").getAsString().toUpperCase(),
                        (cx + cw - 10 - ancho(plata)) - 10 - (bx + 68)),
                bx + 68, by + 4, 0xFFFFC267);
        t(g, plata, cx + cw - 10 - ancho(plata), by + 4, 0xFF7F9A87);
        g.fill(cx + 8, by + 21, cx + cw - 8, by + 22, 0xFF2E5A3C);
        // Content starts 5 px below the separator drawn at `by + 21`, which is cy+33 overall.
        return by + 27;
    }

    // ------------------------------------------------------------------
    // Vista dirigida por datos (vistaNativa): el servidor manda el
    // contenido y el cliente lo PINTA según su tipo.
    // ------------------------------------------------------------------
    private void vistaNativa(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // Resetting both tooltip fields here means only hovers detected during this frame can show
        // a tooltip.
        tooltipItem = ItemStack.EMPTY;
        tooltipTexto = null;
        int y = cabecera(g, mx, my, cx, cy, cw);
        // Height left for the view once the header has used its share of the panel.
        int h2 = cy + ch - y;
        // Any `tipo` not listed falls to `vPagina`, so unknown view types still render something.
        switch (vista.get("tipo").getAsString()) {
            case "diarias" -> vDiarias(g, mx, my, cx, y, cw, h2);
            case "tienda" -> vTienda(g, mx, my, cx, y, cw, h2);
            case "cajas" -> vCajas(g, mx, my, cx, y, cw, h2);
            case "bolsa" -> vBolsa(g, mx, my, cx, y, cw, h2);
            case "subastas" -> vSubastas(g, mx, my, cx, y, cw, h2);
            case "mercado" -> vMercado(g, mx, my, cx, y, cw, h2);
            case "titulos" -> vTitulos(g, mx, my, cx, y, cw, h2);
            case "eventos" -> vEventos(g, mx, my, cx, y, cw, h2);
            case "jugadores" -> vJugadores(g, mx, my, cx, y, cw, h2);
            case "asistente" -> vAsistente(g, mx, my, cx, y, cw, h2);
            case "cosmeticos" -> vCosmeticos(g, mx, my, cx, y, cw, h2);
            case "perfil" -> vPerfil(g, mx, my, cx, y, cw, h2);
            case "duelos" -> vDuelos(g, mx, my, cx, y, cw, h2);
            default -> vPagina(g, mx, my, cx, y, cw, h2);
        }
    }

    /** Fondo y marco de una tarjeta seleccionable. */
    private void tarjeta(GuiGraphics g, int x, int y, int w, int h, boolean sel, boolean hover) {
        // Selected takes priority over hover, and hover takes priority over the normal colours.
        g.fill(x, y, x + w, y + h, sel ? 0xFF16291D : hover ? 0xFF121F16 : 0xFF0F1A13);
        marco(g, x, y, x + w, y + h, sel ? 0xFF5CFF8A : hover ? 0xFF2F8A4C : 0xFF2E5A3C);
    }

    /** Item a 32x32 (escala 2×). */
    private void itemGrande(GuiGraphics g, ItemStack s, int x, int y) {
        // The push/pop pair keeps the 2× scale from leaking into later drawing; translating before
        // scaling keeps x,y in screen pixels.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(s, 0, 0);
        g.pose().popPose();
    }

    /** spinner de cantidad [- n +] con atajos x5/x16/x64. Mantiene el valor
     * en vCant. Devuelve la y siguiente. */
    private int cantidad(GuiGraphics g, int mx, int my, int x, int y, int w, int max) {
        // With a maximum of 1 or less, the spinner is hidden, the quantity is forced to 1 and no
        // vertical space is used.
        if (max <= 1) { vCant = 1; return y; }
        // Clamps a value left over from another product; for example, vCant=64 with max=10 becomes
        // 10.
        vCant = Math.max(1, Math.min(max, vCant));
        t(g, "CANTIDAD", x, y + 4, 0xFF7F9A87);
        int bx = x + 54;
        botonBanco(g, mx, my, bx, y, 16, "-", vCant > 1, 0xFFD6E8DA,
                () -> vCant = Math.max(1, vCant - 1));
        String n = String.valueOf(vCant);
        // Centres the number in the 20 px gap between the minus button (ending at bx+16) and the
        // plus button (at bx+46).
        t(g, n, bx + 24 + (20 - ancho(n)) / 2, y + 5, 0xFF5CFF8A);
        botonBanco(g, mx, my, bx + 46, y, 16, "+", vCant < max, 0xFFD6E8DA,
                () -> vCant = Math.min(max, vCant + 1));
        int ax = bx + 68;
        // A shortcut appears only if it does not exceed `max` and still fits in width `w`; for
        // example, max=16 shows x5 and x16 but not x64.
        for (int k : new int[]{5, 16, 64}) {
            if (k <= max && ax + 22 <= x + w) {
                int kk = k;
                botonBanco(g, mx, my, ax, y, 22, "x" + k, true, 0xFFFFC267,
                        () -> vCant = kk);
                ax += 25;
            }
        }
        // The spinner row always takes 22 px.
        return y + 22;
    }

    /** Recompensas diarias: una casilla por día (las manda el servidor) y el
     * botón de reclamar. El cliente solo PINTA la "vista". */
    private void vDiarias(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray dias = vista.getAsJsonArray("dias");
        int dia = vista.get("dia").getAsInt();
        int racha = vista.get("racha").getAsInt();
        int falta = vista.get("falta").getAsInt();
        boolean hecho = vista.get("hecho").getAsBoolean();
        int n = dias.size(), gap = 5;
        // Splits the width evenly across the days; for example, cw=400 with 7 days and gap 5 gives
        // (400−20−30)/7 = 50 px per box.
        int cwid = (cw - 20 - gap * (n - 1)) / n;
        int chh = 92;
        for (int i = 0; i < n; i++) {
            JsonObject d = dias.get(i).getAsJsonObject();
            int num = d.get("dia").getAsInt();
            int x = cx + 10 + i * (cwid + gap);
            // estado de la casilla: pasada / hoy-espera / hoy-lista / futura
            String est = hecho ? (num <= racha ? "hecho" : "bloq")
                    : (num < dia ? "hecho" : (num == dia ? (falta > 0 ? "espera" : "hoy") : "bloq"));
            boolean hoy = est.equals("hoy");
            int col = switch (est) { case "hecho" -> 0xFF2F8A4C; case "hoy" -> 0xFF5CFF8A;
                    case "espera" -> 0xFFFFC267; default -> 0xFF4A6653; };
            g.fill(x, y, x + cwid, y + chh, hoy ? 0xFF16291D : 0xFF0F1A13);
            marco(g, x, y, x + cwid, y + chh,
                    hoy ? 0xFF5CFF8A : (num == 7 ? 0xFF7A4AA0 : 0xFF2E5A3C));
            String tt = "DIA " + num;
            t(g, tt, x + (cwid - ancho(tt)) / 2, y + 5, num == 7 ? 0xFFD9B3FF : col);
            // ícono del premio (primer item del dia)
            String ic = d.getAsJsonArray("items").isEmpty()
                    ? (d.get("fichas").getAsInt() > 0 ? "minecraft:gold_nugget" : "minecraft:gold_ingot")
                    : d.getAsJsonArray("items").get(0).getAsJsonObject().get("item").getAsString();
            g.renderItem(icono(ic), x + (cwid - 16) / 2, y + 18);
            // descripción centrada del día (el server dice el CONTENIDO,
            // el cliente lo REPARTE en varias líneas y lo centra: encaja)
            parrafoCentrado(g, d.get("texto").getAsString(),
                    x + 3, y + 38, cwid - 6, y + chh - 14, 0xFFD6E8DA);
            String m = switch (est) { case "hecho" -> "[HECHO]"; case "hoy" -> "HOY";
                    case "espera" -> "HOY"; default -> "--"; };
            t(g, m, x + (cwid - ancho(m)) / 2, y + chh - 12, col);
        }
        // estado + acción
        int by = y + chh + 12, bw = 220;
        // The 220 px action button is centred under the row of days.
        int bx = cx + (cw - bw) / 2;
        String txt = hecho ? "YA RECLAMASTE HOY · VUELVE MAÑANA"
                : (falta > 0 ? "JUEGA " + falta + " MIN MÁS PARA RECLAMAR"
                : "RECLAMAR DIA " + dia);
        // The button is enabled only when today is unclaimed and `falta` has reached 0.
        botonBanco(g, mx, my, bx, by, bw, txt, !hecho && falta == 0, 0xFF5CFF8A,
                () -> va("reclamar"));
        // The help text starts 26 px below the button and is limited to the bottom of the view
        // area (`y + h`).
        ayudaAbajo(g, ("Racha actual: " + racha + (racha == 1 ? " día" : " días")
                        + ". Se reinicia a las 00:00 (Perú). Si faltas un día, vuelves al día 1."
                        + " El día 7 es la caja grande."),
                cx + 14, by + 26, y + h, cw - 28);
    }

    /** Tienda: categorías a la izquierda, productos en rejilla y detalle del
     * producto seleccionado a la derecha. */
    private void vTienda(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray cats = vista.getAsJsonArray("categorias"), prods = vista.getAsJsonArray("productos");
        // With no category chosen yet, the first category the server sends is selected.
        if (vCat == null && !cats.isEmpty()) vCat = cats.get(0).getAsJsonObject().get("id").getAsString();
        // columna de categorías
        int lw = 86, lx = cx + 8, yy = y;
        for (JsonElement ce : cats) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean sel = id.equals(vCat), hover = dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 16);
            if (sel || hover) g.fill(lx - 2, yy - 2, lx + lw, yy + 16, sel ? 0x332E5A3C : 0x142E5A3C);
            // ícono compacto de la categoría (0.75)
            g.pose().pushPose(); g.pose().translate(lx, yy, 0); g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(icono(c.get("icono").getAsString()), 0, 0); g.pose().popPose();
            t(g, cortar(c.get("nombre").getAsString(), lw - 18), lx + 15, yy + 3, sel ? 0xFF5CFF8A : 0xFFD6E8DA);
            // Changing category clears `vSel` and `scroll`, so the first product of the new
            // category becomes selected and the grid starts at the top.
            zona(lx - 2, yy - 2, lx + lw, yy + 16, () -> { vCat = id; vSel = null; scroll = 0; clic(); });
            yy += 18;
        }
        if (vista.has("ayuda")) // el server dice la regla de ESTA tienda: lo clavamos abajo
            ayudaAbajo(g, vista.get("ayuda").getAsString(), lx, yy + 6, y + h, lw);
        // rejilla de productos (columnas seg\u00fan el ancho) + detalle a la derecha
        int detW = Math.max(120, Math.min(150, cw / 3));
        int gx = cx + lw + 16, gw = cw - lw - 16 - detW - 10;
        g.fill(gx - 6, y - 4, gx - 5, y + h, 0xFF2E5A3C);
        // At least 2 columns of about 48 px each; for example, gw=160 gives 3 columns of 53 px.
        int por = Math.max(2, gw / 48), colw = gw / por;
        JsonObject sel = null;
        // la rejilla tiene su scroll DENTRO del recuadro:
        // todo (fichas + flechas + scissor) en coordenadas de PANTALLA, SIN escala.
        g.enableScissor(gx - 4, y - 2, gx + gw, y + h);
        int i = 0;
        for (JsonElement pe : prods) {
            JsonObject pr = pe.getAsJsonObject();
            // Only products in `vCat` are placed, so `i` counts matching products and sets the
            // grid position.
            if (!pr.get("cat").getAsString().equals(vCat)) continue;
            String id = pr.get("id").getAsString();
            // The first matching product becomes the selection when none is set.
            if (vSel == null) vSel = id; // selecciona la primera por defecto
            // Rows are 40 px apart and shifted up by the scroll offset; the scissor set just above
            // hides anything outside the box.
            int px = gx + (i % por) * colw, py = y + (i / por) * 40 - (int) scroll;
            boolean es = id.equals(vSel);
            // Hover also requires the mouse to be inside the visible box, so a card that is
            // clipped away does not react.
            boolean hover = dentro(mx, my, px, py, px + colw - 4, py + 36)
                    && my >= y && my < y + h;
            if (es) sel = pr;
            tarjeta(g, px, py, colw - 4, 36, es, hover);
            ItemStack ic = iconoV(pr);
            g.renderItem(ic, px + (colw - 20) / 2, py + 3);
            boolean din = "dinero".equals(pr.get("moneda").getAsString());
            // cortar el precio al ancho de la ficha
            String precio = cortar(din ? plata(pr.get("precio").getAsLong())
                    : (pr.get("precio").getAsInt() + " F"), colw - 8);
            t(g, precio, px + (colw - 4 - ancho(precio)) / 2, py + 24,
                    din ? 0xFFFFC267 : 0xFF5CFF8A);
            if (hover) tooltipItem = ic;
            if (my >= y && my < y + h) // zona recortada al recuadro visible
                zona(px, Math.max(py, y), px + colw - 4, Math.min(py + 36, y + h), () -> {
                    vSel = id; vCant = 1; clic();
                });
            i++;
        }
        g.disableScissor();
        // tope del scroll con las filas REALES
        maxScroll = Math.max(0, (i + por - 1) / por * 40 - h + 8);
        // flechas de p\u00e1gina a la derecha del recuadro
        flechas(g, mx, my, gx + gw - 12, y, y + h - 4);
        // panel de detalle del producto seleccionado
        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = y;
        g.fill(dx - 6, y - 4, dx - 5, y + h, 0xFF2E5A3C);
        // `sel` stays null when `vSel` matches no product in this category, so the panel shows a
        // prompt and no buy controls.
        if (sel == null) { t(g, "Elige un producto.", dx, dy, 0xFF7F9A87); return; }
        JsonObject s = sel;
        itemGrande(g, iconoV(s), dx, dy);          // item grande (32x32) al lado del título
        dy = parrafo(g, s.get("nombre").getAsString(), dx + 38, dy + 2, dw - 38, 0xFFD6E8DA);
        // Keeps the description below the 32 px item picture even when the name takes a single
        // line.
        dy = Math.max(dy + 4, y + 38);             // descripci\u00f3n nunca por debajo del arte
        if (!s.get("desc").getAsString().isEmpty())
            dy = parrafo(g, s.get("desc").getAsString(), dx, dy, dw, 0xFF7F9A87) + 4;
        boolean din = "dinero".equals(s.get("moneda").getAsString());
        long unidad = s.get("precio").getAsLong();
        // cantidad máxima: la que diga el producto, o 64
        int max = s.has("max") ? s.get("max").getAsInt() : 64;
        dy = cantidad(g, mx, my, dx, dy, dw, max);
        // `total` scales with the spinner and is compared with `saldo` for money prices or with
        // `fichas` otherwise.
        long total = unidad * vCant;
        long tengo = din ? vista.get("saldo").getAsLong() : vista.get("fichas").getAsLong();
        String tt = "TOTAL " + (din ? plata(total) : (total + " FICHAS"));
        t(g, tt, dx, dy + 2, tengo >= total ? 0xFFFFC267 : 0xFFFF7A6B);
        dy += 14;
        String id = s.get("id").getAsString();
        // The quantity is captured now, so the action sends the amount shown on this frame.
        int cant = vCant;
        botonBanco(g, mx, my, dx, dy, dw,
                tengo >= total ? "COMPRAR" : "NO TE ALCANZA",
                tengo >= total, 0xFF5CFF8A, () -> va("comprar:" + id + ":" + cant));
    }

    /** Cajas: lista de cajas, carrete de apertura animado, botones de
     * comprar/abrir y posibles premios. */
    private void vCajas(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray cajas = vista.getAsJsonArray("cajas");
        // Defaults to the first box only when `vSel` is null; if `vSel` names no box, `sel` stays
        // null and the method returns before drawing the panel.
        if (vSel == null && !cajas.isEmpty()) vSel = cajas.get(0).getAsJsonObject().get("id").getAsString();
        int lw = 120, lx = cx + 8, yy = y; // columna de cajas
        JsonObject sel = null;
        for (JsonElement ce : cajas) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean es = id.equals(vSel), hover = dentro(mx, my, lx, yy, lx + lw, yy + 30);
            if (es) sel = c;
            tarjeta(g, lx, yy, lw, 30, es, hover);
            t(g, cortar(c.get("nombre").getAsString(), lw - 8), lx + 5, yy + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            int tg = c.get("tengo").getAsInt();
            tc(g, (c.get("precio").getAsLong() > 0 ? plata(c.get("precio").getAsLong()) : "Misiones")
                    + " · tienes " + tg, lx + 5, yy + 16, lw - 8, tg > 0 ? 0xFFFFC267 : 0xFF7F9A87);
            zona(lx, yy, lx + lw, yy + 30, () -> { vSel = id; scroll = 0; clic(); });
            yy += 34;
        }
        if (sel == null) return;
        // panel: el CARRETE de la caja + botones + premios
        int rx = lx + lw + 12, rw = cx + cw - rx - 8, ry = y, rh = 40;
        g.fill(rx - 6, y - 4, rx - 5, y + h, 0xFF2E5A3C);
        JsonObject u = vista.has("ultima") ? vista.getAsJsonObject("ultima") : null;
        // Time elapsed since the opening started; it drives both the reel position and the button
        // lock.
        long dt = Util.getMillis() - cajaInicio;
        // `anim` stays true for 5200 ms, about 200 ms past the end of the easing, and only when
        // the last result belongs to the selected box; it disables both buttons.
        boolean anim = u != null && cajaInicio > 0 && dt < 5200
                && u.get("caja").getAsString().equals(sel.get("id").getAsString());
        // el carrete: cinta que desfila con easing y luego frena bajo la línea
        g.fill(rx, ry, rx + rw, ry + rh, 0xFF0A0F0C);
        marco(g, rx, ry, rx + rw, ry + rh, 0xFF2E5A3C);
        // The reel is drawn whenever the last result belongs to this box, even after the animation
        // ends, so it rests on the prize.
        if (u != null && cajaInicio > 0 && u.get("caja").getAsString().equals(sel.get("id").getAsString())) {
            JsonArray tira = u.getAsJsonArray("tira");
            int celda = 34;
            float t = Math.min(1f, dt / 5000f);
            // Quartic ease-out: t=0.5 gives e = 1 − 0.5⁴ = 0.9375, so most of the travel happens
            // early.
            float e = 1f - (float) Math.pow(1f - t, 4); // easing: frena al final
            // This is the offset that centres cell 30 under the middle line; for example, rw=200
            // gives 30×34 − (100−17) = 937.
            float fin = (30 * celda) - (rw / 2f - celda / 2f); // el 30 cae bajo la línea
            float off = e * fin;
            g.enableScissor(rx + 1, ry + 1, rx + rw - 1, ry + rh - 1);
            for (int i = 0; i < tira.size(); i++) {
                int px = rx + (int) (i * celda - off);
                // Skips cells that are entirely outside the reel, so only visible cells are drawn.
                if (px + celda < rx || px > rx + rw) continue;
                JsonObject it = tira.get(i).getAsJsonObject();
                boolean raro = it.get("raro").getAsBoolean();
                g.fill(px + 2, ry + 4, px + celda - 2, ry + rh - 4, raro ? 0xFF3A2A10 : 0xFF14201A);
                g.renderItem(iconoV(it), px + (celda - 16) / 2, ry + 12);
            }
            g.disableScissor();
            int mid = rx + rw / 2; // la línea del centro
            g.fill(mid - 1, ry - 3, mid + 1, ry + rh + 3, 0xFFFFC267);
            // ¿el carrete ya frenó? → anuncia el premio debajo
            if (!anim) {
                String r = "GANASTE: " + u.get("n").getAsInt() + "x " + u.get("nombre").getAsString();
                t(g, cortar(r, rw), rx + (rw - Math.min(rw, ancho(r))) / 2, ry + rh + 4, 0xFF5CFF8A);
            }
        } else {
            parrafo(g, "Compra una llave y ábrela aquí mismo.", rx + 8, ry + 12, rw - 16, 0xFF7F9A87);
        }
        int by = ry + rh + 16;
        // The two buttons share the panel width with a 6 px gap between them.
        int bw = (rw - 6) / 2;
        String id = sel.get("id").getAsString();
        long precio = sel.get("precio").getAsLong();
        // botones: comprar (si hay precio) + abrir (con animación)
        botonBanco(g, mx, my, rx, by, bw,
                precio > 0 ? "COMPRAR LLAVE " + plata(precio) : "LLAVE: MISIONES",
                precio > 0 && vista.get("saldo").getAsLong() >= precio && !anim, 0xFFFFC267,
                () -> va("comprar:" + id + ":1"));
        botonBanco(g, mx, my, rx + bw + 6, by, bw, anim ? "ABRIENDO..." : "ABRIR (" + sel.get("tengo").getAsInt() + ")",
                sel.get("tengo").getAsInt() > 0 && !anim, 0xFF5CFF8A,
                () -> va("abrir:" + id));
        // lista de premios con probabilidades; los items llevan tooltip
        int py = by + 26;
        t(g, "POSIBLES PREMIOS", rx, py, 0xFF7F9A87);
        py += 11;
        JsonArray prem = sel.getAsJsonArray("premios");
        // Columns of about 92 px, with at least one column.
        int por = Math.max(1, rw / 92), colw = rw / por;
        int k = 0;
        g.enableScissor(rx, py, rx + rw, y + h); // el scroll se QUEDA en el recuadro
        for (JsonElement pe : prem) {
            JsonObject p = pe.getAsJsonObject();
            int px = rx + (k % por) * colw, pyy = py + (k / por) * 20 - (int) scroll;
            g.pose().pushPose(); g.pose().translate(px, pyy, 0); g.pose().scale(0.75f, 0.75f, 1f);
            ItemStack pi = iconoV(p);
            g.renderItem(pi, 0, 0);
            g.pose().popPose();
            // The tooltip needs the mouse inside both the cell and the visible list area.
            if (dentro(mx, my, px, pyy, px + colw, pyy + 16) && my >= py && my < y + h)
                tooltipItem = pi;
            String nom = p.get("nombre").getAsString();
            // si el nombre trae un id de item crudo, lo cambia por el nombre del item
            if (nom.matches("(?s).*\\d+x [a-z0-9_.-]+:[a-z0-9_/.-]+.*"))
                nom = nom.replaceAll("[a-z0-9_.-]+:[a-z0-9_/.-]+", pi.getHoverName().getString());
            String pc = p.get("pct").getAsDouble() + "%";
            // The last column gets 18 px of right margin instead of 6 px, which leaves room for
            // the arrows drawn at `rx + rw - 12`.
            int der = (k % por == por - 1) ? 18 : 6; // margen extra en la última columna (flechas)
            t(g, cortar(nom, colw - 22 - der - ancho(pc)), px + 15, pyy + 3, 0xFFD6E8DA);
            t(g, pc, px + colw - der - ancho(pc), pyy + 3,
                    p.get("pct").getAsDouble() < 5 ? 0xFFFFC267 : 0xFF7F9A87);
            k++;
        }
        g.disableScissor();
        // Uses rows × 20 minus the height between the top of the list and the bottom of the view
        // area; the list scrolls only inside that space.
        maxScroll = Math.max(0, (((k + por - 1) / por) * 20) - ((y + h) - py));
        flechas(g, mx, my, rx + rw - 12, py, y + h - 4);
    }

    /*
     * Draws three views of a terminal screen (stock exchange, auctions and a market with categories)
     * from the JSON snapshot held in vista. Each view reads its keys from that snapshot, lays out
     * cards, and registers click zones through zona. The zones' lambdas either change the local
     * selection state (vSel, vCat, vMias, vCant, vPrecio, scroll) or pass a colon-separated action
     * string to va. Selection persists across frames: whenever vSel is null, a view adopts its first
     * visible entry while drawing. The grid views recompute maxScroll on every frame for flechas and
     * may set tooltipItem while they draw.
     */

    // === VISTA BOLSA ===
    // Lista de empresas a la izquierda con su cambio %; detalle a la derecha
    // con gráfica del historial y compra/venta de acciones.
    private void vBolsa(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray emp = vista.getAsJsonArray("empresas");
        // With no selection, the first company is chosen so the detail panel always has something
        // to show.
        if (vSel == null && !emp.isEmpty()) vSel = emp.get(0).getAsJsonObject().get("id").getAsString();

        int lw = 128, lx = cx + 8, yy = y;
        JsonObject sel = null;
        for (JsonElement ee : emp) {
            JsonObject e = ee.getAsJsonObject();
            String id = e.get("id").getAsString();
            // The hit box is 24 px tall while rows advance by 27, which leaves a 3 px gap that
            // belongs to no card.
            boolean es = id.equals(vSel), hover = dentro(mx, my, lx, yy, lx + lw, yy + 24);
            if (es) sel = e;
            JsonArray hi = e.getAsJsonArray("hist");
            // The change is measured against the first history point: hist[0]=100 and precio=110
            // give +10.0%. A non-positive start gives 0 so the division is never by zero.
            double ini = hi.get(0).getAsDouble(), p = e.get("precio").getAsDouble();
            double pct = ini > 0 ? (p - ini) / ini * 100 : 0;
            tarjeta(g, lx, yy, lw, 24, es, hover);
            t(g, id, lx + 5, yy + 3, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            String ps = plata((long) p);
            t(g, ps, lx + lw - 5 - ancho(ps), yy + 3, 0xFFFFC267);
            // The "+" is added by hand only for non-negative values, because String.format already
            // writes the "-" for losses.
            String pcs = (pct >= 0 ? "+" : "") + String.format("%.1f", pct) + "%";
            // Nombre largo recortado; el cambio va en la línea de abajo.
            t(g, cortar(e.get("nombre").getAsString(), lw - 50), lx + 5, yy + 13, 0xFF7F9A87);
            t(g, pcs, lx + lw - 5 - ancho(pcs), yy + 13, pct >= 0 ? 0xFF5CFF8A : 0xFFFF7A6B);
            // Acciones en cartera
            if (e.get("tengo").getAsInt() > 0) g.fill(lx + 1, yy + 1, lx + 3, yy + 23, 0xFFFFC267);
            final String fid = id;
            // The lambda runs after this frame, so it captures the final copy fid rather than
            // relying on the loop variable.
            zona(lx, yy, lx + lw, yy + 24, () -> { vSel = fid; clic(); });
            yy += 27;
        }
        // If vSel matches no company in the current list, only the list is drawn.
        if (sel == null) return;

        // === Detalle ===
        int rx = lx + lw + 12, rw = cx + cw - rx - 8;
        g.fill(rx - 6, y - 4, rx - 5, y + h, 0xFF2E5A3C);
        tc(g, sel.get("nombre").getAsString().toUpperCase() + " · " + sel.get("rubro").getAsString(), rx, y, rw, 0xFF5CFF8A);

        // Gráfica del historial con los valores máximo y mínimo.
        int gy = y + 12, gh = 70;
        g.fill(rx, gy, rx + rw, gy + gh, 0xFF0A0F0C);
        marco(g, rx, gy, rx + rw, gy + gh, 0xFF2E5A3C);
        JsonArray hi = sel.getAsJsonArray("hist");
        double mn = Double.MAX_VALUE, mxv = -Double.MAX_VALUE;
        // A single pass finds the chart's vertical range.
        for (JsonElement ee : hi) { double x = ee.getAsDouble(); mn = Math.min(mn, x); mxv = Math.max(mxv, x); }
        // A flat history would make mxv - mn zero in the scaling below. Widening it by 1 on each
        // side avoids that: all points at 500 become a range of 499 to 501, which centers the
        // line.
        if (mxv - mn < 1) { mxv += 1; mn -= 1; }
        int n = hi.size();
        // Green needs at least two points with the last at or above the first. A single point is
        // always drawn red.
        boolean sube = n > 1 && hi.get(n - 1).getAsDouble() >= hi.get(0).getAsDouble();
        int col = sube ? 0xFF5CFF8A : 0xFFFF7A6B;
        // Rejilla
        for (int k = 1; k < 4; k++) g.fill(rx + 1, gy + k * gh / 4, rx + rw - 1, gy + k * gh / 4 + 1, 0xFF14201A);
        int px0 = -1, py0 = -1;
        for (int i = 0; i < n; i++) {
            // Points are spread evenly across the inner width: with n=5 and rw=106, i=2 lands at
            // rx+3+50. A single point sits at the right edge.
            int px = rx + 3 + (int) ((rw - 6) * (n == 1 ? 1.0 : (double) i / (n - 1)));
            // Values are mapped into a band with a 4 px margin: mn lands at gy+gh-4 and mxv at
            // gy+4.
            int py = gy + gh - 4 - (int) ((gh - 8) * (hi.get(i).getAsDouble() - mn) / (mxv - mn));
            if (px0 >= 0) linea(g, px0, py0, px, py, col);
            // The mask keeps the line's RGB and replaces its alpha with 0x22, giving a faint
            // column down to the chart floor.
            g.fill(px, py, px + 1, gy + gh - 1, col & 0x00FFFFFF | 0x22000000); // relleno tenue bajo la línea
            px0 = px; py0 = py;
        }
        t(g, plata((long) mxv), rx + 3, gy + 2, 0xFF4A6653);
        t(g, plata((long) mn), rx + 3, gy + gh - 10, 0xFF4A6653);

        // === Cartera + comprar/vender ===
        int dy = gy + gh + 6;
        int tengo = sel.get("tengo").getAsInt();
        long precio = sel.get("precio").getAsLong(), costo = sel.get("costo").getAsLong();
        // valor is the current value of the held shares. The gain below compares it with costo as
        // sent in the snapshot.
        long valor = precio * tengo;
        t(g, "TIENES " + tengo + " · VALEN " + plata(valor), rx, dy, 0xFFD6E8DA);
        if (tengo > 0) {
            long gan = valor - costo;
            // The sign is chosen first and the magnitude comes from Math.abs, so plata always
            // receives a non-negative amount.
            String gs = (gan >= 0 ? "+" : "-") + plata(Math.abs(gan));
            t(g, gs, rx + rw - ancho(gs), dy, gan >= 0 ? 0xFF5CFF8A : 0xFFFF7A6B);
        }
        dy += 13;
        // Draws the quantity control capped at 100 and returns the y for the next row.
        dy = cantidad(g, mx, my, rx, dy, rw, 100);
        int bw = (rw - 6) / 2;
        // Copied into locals so the lambdas send the quantity and id shown this frame.
        int cant = vCant;
        String id = sel.get("id").getAsString();
        double fee = vista.get("comision").getAsDouble();
        // The label includes the commission: precio 200, cant 3 and fee 0.05 give 630. The enable
        // test compares saldo with precio * cant.
        botonBanco(g, mx, my, rx, dy, bw, "COMPRAR " + plata(Math.round(precio * cant * (1 + fee))),
            vista.get("saldo").getAsLong() >= precio * cant, 0xFF5CFF8A, () -> va("comprar:" + id + ":" + cant));
        // The label shows the quantity capped at the shares held, and the button is enabled only
        // when some are held.
        botonBanco(g, mx, my, rx + bw + 6, dy, bw, "VENDER " + Math.min(cant, tengo),
            tengo > 0, 0xFFFFC267, () -> va("vender:" + id + ":" + cant));

        // Noticias abajo
        dy += 24;
        JsonArray ns = vista.getAsJsonArray("noticias");
        // The fee is shown as a rounded percentage: 0.05 becomes 5%.
        t(g, cortar("NOTICIAS · cambia cada " + vista.get("minutos").getAsInt() + " min · comisión " + Math.round(fee * 100) + "%", rw), rx, dy, 0xFF7F9A87);
        dy += 11;
        for (JsonElement ne : ns) {
            // Stops before a line would cross the panel's bottom edge, so extra news is simply not
            // drawn.
            if (dy > y + h - 10) break;
            String nt = ne.getAsString();
            // Headlines that start with "+" are tinted green and all others red.
            t(g, cortar(nt, rw), rx, dy, nt.startsWith("+") ? 0xFF2F8A4C : 0xFFB0574D);
            dy += 10;
        }
    }

    private void linea(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        // Steps along the longer axis so no pixel gaps appear. From (0,0) to (4,2), pasos is 4 and
        // y goes 0,0,1,1,2. The Math.max(1, ...) covers two equal endpoints, which would otherwise
        // divide by zero.
        int pasos = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= pasos; i++) {
            int x = x1 + (x2 - x1) * i / Math.max(1, pasos), y = y1 + (y2 - y1) * i / Math.max(1, pasos);
            g.fill(x, y, x + 1, y + 2, col);
        }
    }

    // === VISTA SUBASTAS === grilla, detalle + tu mano a la derecha.
    private static final long[] PASOS_PRECIO = {-1000, -100, 100, 1000, 10000};

    private void vSubastas(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray of = vista.getAsJsonArray("ofertas");
        // Pestañas: todas / mis ofertas
        String[] pes = {"EN VENTA", "MIS VENTAS"};
        for (int i = 0; i < 2; i++) {
            int bx = cx + 10 + i * 84;
            // A tab is active when vMias equals whether it is the second tab.
            boolean es = vMias == (i == 1), hv = dentro(mx, my, bx, y, bx + 80, y + 15);
            g.fill(bx, y, bx + 80, y + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, y, bx + 80, y + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, pes[i], bx + (80 - ancho(pes[i])) / 2, y + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            final boolean m = i == 1;
            zona(bx, y, bx + 80, y + 15, () -> { vMias = m; vSel = null; scroll = 0; clic(); });
        }
        // Recoger lo que está listo
        int rec = vista.get("porRecoger").getAsInt();
        botonBanco(g, mx, my, cx + cw - 118, y - 1, 108, "RECOGER (" + rec + ")", rec > 0, 0xFFFFC267, () -> va("recoger"));

        int top = y + 20, detW = 150, gx = cx + 10, gw = cw - detW - 26;
        // The column count is the grid width divided by 50, with at least 2: a gw of 300 gives 6
        // columns of 50 px.
        int por = Math.max(2, gw / 50), colw = gw / por;
        JsonObject sel = null;
        // The scissor clips cards that are scrolled above or below the grid area. It must be
        // closed before the detail panel is drawn.
        g.enableScissor(gx, top, gx + gw, y + h);
        int k = 0;
        for (JsonElement oe : of) {
            JsonObject o = oe.getAsJsonObject();
            // In MIS VENTAS only offers flagged mio are laid out. k counts visible cards only, so
            // the grid has no holes.
            if (vMias && !o.get("mio").getAsBoolean()) continue;
            String id = o.get("id").getAsString();
            if (vSel == null) vSel = id;
            ItemStack st = stackNbt(o.get("nbt").getAsString());
            // Visible card k goes to column k % por and row k / por, with rows 40 px apart shifted
            // up by scroll.
            int px = gx + (k % por) * colw, py = top + (k / por) * 40 - (int) scroll;
            // Hover also needs the cursor inside the visible band, so clipped cards do not react
            // to a cursor outside the viewport.
            boolean es = id.equals(vSel), hover = dentro(mx, my, px, py, px + colw - 4, py + 36) && my >= top && my < y + h;
            if (es) sel = o;
            tarjeta(g, px, py, colw - 4, 36, es, hover);
            g.renderItem(st, px + (colw - 20) / 2, py + 3);
            g.renderItemDecorations(font, st, px + (colw - 20) / 2, py + 3);
            String pr = cortar(plata(o.get("precio").getAsLong()), colw - 8);
            t(g, pr, px + (colw - 4 - ancho(pr)) / 2, py + 24, 0xFFFFC267);
            if (hover) tooltipItem = st; // tooltip del ítem
            // The click zone is cut to the viewport, so a half-hidden card is clickable only on
            // its visible part.
            if (my >= top && my < y + h) zona(px, Math.max(py, top), px + colw - 4, Math.min(py + 36, y + h), () -> { vSel = id; clic(); });
            k++;
        }
        g.disableScissor();
        if (k == 0) t(g, vMias ? "No tienes nada a la venta." : "No hay nada a la venta todavía.", gx + 4, top + 6, 0xFF7F9A87);
        // Content height is rows times 40 minus the visible height: 13 cards in 6 columns make 3
        // rows, or 120 px.
        maxScroll = Math.max(0, ((k + por - 1) / por) * 40 - (y + h - top));
        flechas(g, mx, my, gx + gw - 12, top, y + h - 4);

        // === Detalle ===
        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = top;
        g.fill(dx - 6, top - 2, dx - 5, y + h, 0xFF2E5A3C);
        if (sel != null) {
            ItemStack st = stackNbt(sel.get("nbt").getAsString());
            itemGrande(g, st, dx, dy);
            // parrafo returns the y below the wrapped name, and the next line keeps the text clear
            // of the large item icon.
            dy = parrafo(g, st.getHoverName().getString(), dx + 38, dy + 2, dw - 38, 0xFFD6E8DA);
            dy = Math.max(dy, top + 34);
            t(g, "VENDE " + sel.get("nick").getAsString(), dx, dy, 0xFF7F9A87);
            t(g, "QUEDAN " + sel.get("horas").getAsInt() + " H", dx, dy + 10, 0xFF7F9A87);
            dy += 24;
            String id = sel.get("id").getAsString();
            if (sel.get("mio").getAsBoolean()) {
                botonBanco(g, mx, my, dx, dy, dw, "CANCELAR VENTA", true, 0xFFFF7A6B, () -> va("cancelar:" + id));
            } else {
                botonBanco(g, mx, my, dx, dy, dw, "COMPRAR " + plata(sel.get("precio").getAsLong()),
                    vista.get("saldo").getAsLong() >= sel.get("precio").getAsLong(), 0xFF5CFF8A, () -> va("comprar:" + id));
            }
            dy += 26;
        }
        // Poner a la venta lo que tengo en la mano, abajo del panel.
        int vy = Math.max(dy, y + h - 64);
        g.fill(dx - 2, vy - 4, dx + dw, vy - 3, 0xFF2E5A3C);
        t(g, "VENDER LO DE TU MANO", dx, vy, 0xFFFFC267);
        vy += 11;
        // Without a held item there is nothing to list, so the view ends after a hint.
        if (!vista.has("mano")) {
            parrafo(g, "Ten en la mano lo que quieres vender y vuelve a abrir.", dx, vy, dw, 0xFF7F9A87);
            return;
        }
        ItemStack mano = stackNbt(vista.get("mano").getAsString());
        g.renderItem(mano, dx, vy);
        g.renderItemDecorations(font, mano, dx, vy);
        t(g, plata(vPrecio), dx + 20, vy + 4, 0xFF5CFF8A);
        vy += 18;
        int bw = (dw - 8) / 5;
        for (int i = 0; i < PASOS_PRECIO.length; i++) {
            long d = PASOS_PRECIO[i];
            // Labels come from the step value: -1000 becomes "-1K", 100 becomes "+100" and 10000
            // becomes "+10K".
            String s = (d > 0 ? "+" : "") + (Math.abs(d) >= 1000 ? (d / 1000) + "K" : String.valueOf(d));
            // Each press adds its step and clamps the result between 10 and 10,000,000.
            botonBanco(g, mx, my, dx + i * (bw + 2), vy, bw, s, true, 0xFFD6E8DA,
                () -> vPrecio = Math.max(10, Math.min(10_000_000, vPrecio + d)));
        }
        vy += 20;
        // The price is captured so the action sends the amount shown when the button was drawn.
        long pr = vPrecio;
        botonBanco(g, mx, my, dx, vy, dw, "PUBLICAR (48 H)", true, 0xFF5CFF8A, () -> va("vender:" + pr));
    }

    // === MERCADO === dos pestañas: catálogo / mis contratos.
    private void vMercado(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        String[] pes = {"COMPRAR", "MIS CONTRATOS"};
        for (int i = 0; i < 2; i++) {
            int bx = cx + 10 + i * 94;
            boolean es = vMias == (i == 1), hv = dentro(mx, my, bx, y, bx + 90, y + 15);
            g.fill(bx, y, bx + 90, y + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, y, bx + 90, y + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, pes[i], bx + (90 - ancho(pes[i])) / 2, y + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            final boolean m = i == 1;
            zona(bx, y, bx + 90, y + 15, () -> { vMias = m; vSel = null; scroll = 0; clic(); });
        }
        String rep = "Reposición: " + vista.get("reposicion").getAsString();
        // The restock text is drawn only if it still starts right of the tabs, which end at
        // cx+194, leaving a margin.
        if (cx + cw - 10 - ancho(rep) > cx + 204) {
            t(g, rep, cx + cw - 10 - ancho(rep), y + 4, 0xFF7F9A87);
        }
        int top = y + 22, hh = h - 22;
        // The tab flag decides which sub-view fills the space below the tabs.
        if (vMias) { vMercadoMios(g, mx, my, cx, top, cw, hh); return; }
        vMercadoComprar(g, mx, my, cx, top, cw, hh);
    }

    /** Pestaña COMPRAR: categorías / grilla / detalle + vendedores + prueba. */
    private void vMercadoComprar(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray cats = vista.getAsJsonArray("categorias");
        JsonArray prods = vista.getAsJsonArray("productos");
        // With no category chosen, the first one is used so the grid is never empty by default.
        if (vCat == null && !cats.isEmpty()) vCat = cats.get(0).getAsJsonObject().get("id").getAsString();

        // === Categorías ===
        int lw = 86, lx = cx + 8, yy = y;
        for (JsonElement ce : cats) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean sel = id.equals(vCat), hover = dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 16);
            if (sel || hover) g.fill(lx - 2, yy - 2, lx + lw, yy + 16, sel ? 0x332E5A3C : 0x142E5A3C);
            // Icono a escala 0.75 para que entre.
            g.pose().pushPose();
            g.pose().translate(lx, yy, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(icono(c.get("icono").getAsString()), 0, 0);
            g.pose().popPose();
            t(g, cortar(c.get("nombre").getAsString(), lw - 18), lx + 15, yy + 3, sel ? 0xFF5CFF8A : 0xFFD6E8DA);
            final String fid = id;
            // Changing category clears the product selection and scroll, because both belong to
            // the previous list.
            zona(lx - 2, yy - 2, lx + lw, yy + 16, () -> { vCat = fid; vSel = null; scroll = 0; clic(); });
            yy += 18;
        }
        // Ayuda pegada abajo, bajo las categorías.
        if (vista.has("ayuda")) {
            ayudaAbajo(g, vista.get("ayuda").getAsString(), lx, yy + 6, y + h, lw);
        }

        // === Grilla ===
        int detW = Math.max(140, Math.min(170, cw / 3));
        int gx = cx + lw + 16, gw = cw - lw - 16 - detW - 10;
        g.fill(gx - 6, y - 4, gx - 5, y + h, 0xFF2E5A3C);
        int por = Math.max(2, gw / 48), colw = gw / por;
        JsonObject sel = null;
        g.enableScissor(gx - 4, y - 2, gx + gw, y + h);
        int i = 0;
        for (JsonElement pe : prods) {
            JsonObject pr = pe.getAsJsonObject();
            // Only products of the current category are placed, and i counts just those.
            if (!pr.get("cat").getAsString().equals(vCat)) continue;
            String id = pr.get("id").getAsString();
            if (vSel == null) vSel = id;
            int px = gx + (i % por) * colw, py = y + (i / por) * 40 - (int) scroll;
            boolean es = id.equals(vSel), hover = dentro(mx, my, px, py, px + colw - 4, py + 36) && my >= y && my < y + h;
            if (es) sel = pr;
            tarjeta(g, px, py, colw - 4, 36, es, hover);
            ItemStack ic = iconoV(pr);
            g.renderItem(ic, px + (colw - 20) / 2, py + 3);
            JsonArray vend = pr.getAsJsonArray("vendedores");
            // The card shows the first seller's price, or AGOTADO in red when nobody sells.
            String precio = vend.isEmpty() ? "AGOTADO"
                : plata(vend.get(0).getAsJsonObject().get("precio").getAsLong());
            precio = cortar(precio, colw - 8);
            t(g, precio, px + (colw - 4 - ancho(precio)) / 2, py + 24,
                vend.isEmpty() ? 0xFFFF7A6B : 0xFFFFC267);
            if (hover) tooltipItem = ic;
            // Choosing another product resets the quantity to 1.
            if (my >= y && my < y + h) zona(px, Math.max(py, y), px + colw - 4, Math.min(py + 36, y + h), () -> { vSel = id; vCant = 1; clic(); });
            i++;
        }
        g.disableScissor();
        // The extra 8 px lets the last row scroll fully into view.
        maxScroll = Math.max(0, ((i + por - 1) / por) * 40 - h + 8);
        flechas(g, mx, my, gx + gw - 12, y, y + h - 4);

        // === Detalle === del producto elegido
        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = y;
        g.fill(dx - 6, y - 4, dx - 5, y + h, 0xFF2E5A3C);
        // Without a selected product there is nothing for the detail, purchase or proof sections
        // to read.
        if (sel == null) { t(g, "Elige un producto.", dx, dy, 0xFF7F9A87); return; }
        JsonObject s = sel;
        itemGrande(g, iconoV(s), dx, dy);
        dy = parrafo(g, s.get("nombre").getAsString(), dx + 38, dy + 2, dw - 38, 0xFFD6E8DA);
        dy = Math.max(dy + 2, y + 36);

        // Vendedores (solo informativo).
        JsonArray vend = s.getAsJsonArray("vendedores");
        t(g, "VENDEDORES (" + s.get("total").getAsInt() + " en stock)", dx, dy, 0xFF7F9A87);
        dy += 11;
        int filas = 0;
        for (JsonElement ve : vend) {
            // At most 4 sellers are listed, and the loop stops early to keep 125 px free for the
            // purchase and proof blocks.
            if (filas >= 4 || dy > y + h - 125) break; // dejar sitio a carrito + prueba
            JsonObject v = ve.getAsJsonObject();
            boolean serv = v.has("servidor");
            boolean mio = v.has("mio") && v.get("mio").getAsBoolean();
            // The player's own offer is labelled "Tú" instead of showing their nick.
            String nick = cortar(mio ? "Tú" : v.get("nick").getAsString(), dw - 70);
            t(g, nick, dx, dy, serv ? 0xFF7F9A87 : mio ? 0xFF5CFF8A : 0xFFD6E8DA);
            String der = plata(v.get("precio").getAsLong()) + " ·" + v.get("stock").getAsInt();
            t(g, der, dx + dw - ancho(der), dy, 0xFFFFC267);
            dy += 10;
            filas++;
        }
        if (vend.isEmpty()) { t(g, "Nadie vende ahora.", dx, dy, 0xFFFF7A6B); dy += 10; }

        // === Compra (abajo): cantidad + total + comprar ===
        dy += 4;
        // Stock available to buy excludes the player's own offers.
        int disp = 0;
        for (JsonElement ve : vend) {
            JsonObject v = ve.getAsJsonObject();
            if (v.has("mio") && v.get("mio").getAsBoolean()) continue;
            disp += v.get("stock").getAsInt();
        }
        if (disp > 0) {
            // The quantity control is capped at the available stock, and never above 576.
            dy = cantidad(g, mx, my, dx, dy, dw, Math.min(disp, 576));
            // Total llenando los vendedores en el orden de la lista
            long total = 0; int falta = vCant;
            for (JsonElement ve : vend) {
                JsonObject v = ve.getAsJsonObject();
                if (v.has("mio") && v.get("mio").getAsBoolean()) continue;
                int k = Math.min(falta, v.get("stock").getAsInt());
                total += k * v.get("precio").getAsLong();
                falta -= k;
                if (falta <= 0) break;
            }
            // Affordability is checked against the computed total, and the button is disabled when
            // it falls short.
            boolean alcanza = vista.get("saldo").getAsLong() >= total;
            t(g, "TOTAL " + plata(total), dx, dy + 2, alcanza ? 0xFFFFC267 : 0xFFFF7A6B);
            dy += 13;
            String id = s.get("id").getAsString();
            int cant = vCant;
            botonBanco(g, mx, my, dx, dy, dw, alcanza ? "COMPRAR" : "NO TE ALCANZA", alcanza,
                0xFF5CFF8A, () -> va("comprar:" + id + ":" + cant));
            dy += 24;
        }

        // === Proveer (al final): prueba + entregar ===
        int py = Math.max(dy + 2, y + h - 58);
        g.fill(dx - 2, py - 4, dx + dw, py - 3, 0xFF2E5A3C);
        // Current suppliers get only a pointer to the other tab and no delivery button.
        if (s.get("tengoContrato").getAsBoolean()) {
            parrafo(g, "Eres proveedor de este producto: adminístralo en MIS CONTRATOS.", dx, py, dw, 0xFF5CFF8A);
            return;
        }
        t(g, "SER PROVEEDOR · prueba", dx, py, 0xFFFFC267);
        py += 11;
        boolean ok = true;
        int ix = dx;
        for (JsonElement qe : s.getAsJsonArray("prueba")) {
            JsonObject q = qe.getAsJsonObject();
            ItemStack st = iconoV(q);
            int n = q.get("n").getAsInt(), tg = q.get("tengo").getAsInt();
            // ok remains true only if every requirement is met. An empty proof list leaves it
            // true.
            ok &= tg >= n;
            g.renderItem(st, ix, py);
            if (dentro(mx, my, ix, py, ix + 16, py + 16)) tooltipItem = st;
            // The held count is capped at the required amount: holding 7 of 4 shows "4/4".
            String c = Math.min(tg, n) + "/" + n;
            t(g, c, ix + 18, py + 4, tg >= n ? 0xFF5CFF8A : 0xFFFF7A6B);
            // The next icon starts after this one's counter text, so long counts never overlap.
            ix += 22 + ancho(c);
        }
        py += 18;
        String id = s.get("id").getAsString();
        // Delivery is enabled only when every proof item is complete.
        botonBanco(g, mx, my, dx, py, dw, ok ? "ENTREGAR PRUEBA (+" + s.get("stockPrueba").getAsInt() + ")" : "TE FALTA PRUEBA",
            ok, 0xFF5CFF8A, () -> va("tomar:" + id));
    }

    /*
     * Draws the panels of a server-driven terminal screen from the JSON object held in `vista`. The
     * panels are: own market contracts, titles, the weekly event calendar, the player profile and
     * duels. Each panel method takes a region (cx, y, cw, h), reads its keys from `vista`, lays out
     * cards, text and buttons, and registers actions that call `va` with a colon-separated command
     * string such as "precio:<cid>:<value>". Hover results are written to `tooltipItem` or
     * `tooltipTexto`. Scrollable panels shift rows by `scroll` and recompute `maxScroll` from the
     * content they just drew.
     */

    /**
     * Lists the player's supplier contracts as 44 px cards inside a clipped, scrollable area. Each
     * card has price -/+ buttons, a restock button and a cancel button. Every action sends the
     * absolute target value or the contract id through `va`.
     */
    private void vMercadoMios(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray mis = vista.getAsJsonArray("mis");
        double com = vista.get("comision").getAsDouble();
        // `comision` is the fraction withheld, so the player keeps 1 - com; for example, 0.15
        // rounds to "85%".
        t(g, "Cobras el " + Math.round((1 - com) * 100) + "% de cada venta · máximo "
                        + vista.get("maxContratos").getAsInt() + " contratos · stock hasta "
                        + vista.get("maxStock").getAsInt(),
                cx + 10, y, 0xFF7F9A87);
        // Cards are 44 px tall and rows step by 48 (fh + 4); the list starts 14 px below the
        // summary line.
        int top = y + 14, fh = 44;
        // An empty list returns before the scissor and before `maxScroll` is set, so the value
        // from the last panel drawn remains.
        if (mis.isEmpty()) {
            parrafo(g, "No tienes contratos. En COMPRAR elige un producto y entrega la prueba para ser su proveedor.",
                    cx + 10, top + 4, cw - 20, 0xFF7F9A87);
            return;
        }
        // Clips card drawing to the list band, so cards scrolled above `top` or below y + h are
        // cut off.
        g.enableScissor(cx, top, cx + cw, y + h);
        int k = 0;
        for (JsonElement me : mis) {
            JsonObject c = me.getAsJsonObject();
            // Row y for card k: with k = 2 and scroll 10, ry = top + 96 - 10.
            int ry = top + k * (fh + 4) - (int) scroll;
            tarjeta(g, cx + 10, ry, cw - 20, fh, false, false);
            ItemStack st = iconoV(c);
            g.renderItem(st, cx + 16, ry + 6);
            // Hover is tested without the band check, so an icon scrolled outside the clip can
            // still set the tooltip.
            if (dentro(mx, my, cx + 16, ry + 6, cx + 32, ry + 22)) tooltipItem = st;
            // Text width runs from the icon column (cx + 38) to 6 px before the price box at cx +
            // cw - 206; with cw = 400 that gives 150.
            int tw = (cx + cw - 20 - 186 - 6) - (cx + 38);
            t(g, cortar(c.get("nombre").getAsString(), tw), cx + 38, ry + 5, 0xFFD6E8DA);
            // `prueba` is optional and defaults to 0; the suffix shows only when it is positive.
            int prueba = c.has("prueba") ? c.get("prueba").getAsInt() : 0;
            t(g, cortar("STOCK " + c.get("stock").getAsInt() + (prueba > 0 ? " · " + prueba + " prueba" : ""), tw),
                    cx + 38, ry + 16, 0xFFFFC267);
            t(g, cortar("VENDIDAS " + c.get("vendidas").getAsInt() + " · " + plata(c.get("ganado").getAsLong()), tw),
                    cx + 38, ry + 27, 0xFF7F9A87);
            // Caja de precio con sus topes.
            long cid = c.get("cid").getAsLong();
            long precio = c.get("precio").getAsLong(), min = c.get("min").getAsLong(), max = c.get("max").getAsLong();
            // The step is a tenth of the current price, at least 1: 250 gives 25, while 5 gives 0
            // and is raised to 1. The lambdas capture `precio` at draw time, so a click sends
            // precio ± paso as an absolute price.
            long paso = Math.max(1L, precio / 10L);
            int bx = cx + cw - 20 - 186;
            t(g, "PRECIO", bx, ry + 5, 0xFF7F9A87);
            // The minus button is enabled only while the price is above `min`; plus works the same
            // way against `max` below.
            botonBanco(g, mx, my, bx, ry + 16, 18, "-", precio > min, 0xFFD6E8DA,
                    () -> va("precio:" + cid + ":" + (precio - paso)));
            String pt = plata(precio);
            // Centres the price in the 44 px gap between the two 18 px buttons: x = bx + 22 + (44
            // - textWidth) / 2.
            t(g, pt, bx + 22 + (44 - ancho(pt)) / 2, ry + 21, 0xFF5CFF8A);
            botonBanco(g, mx, my, bx + 70, ry + 16, 18, "+", precio < max, 0xFFD6E8DA,
                    () -> va("precio:" + cid + ":" + (precio + paso)));
            t(g, plata(min) + "-" + plata(max), bx, ry + 36, 0xFF4A6653);
            // Surtir + cancelar.
            int tg = c.get("tengo").getAsInt();
            // Restocking is offered only when the player holds at least one unit (`tengo` > 0);
            // the count is shown on the button.
            botonBanco(g, mx, my, bx + 96, ry + 6, 84, "SURTIR (" + tg + ")", tg > 0, 0xFF5CFF8A,
                    () -> va("surtir:" + cid));
            botonBanco(g, mx, my, bx + 96, ry + 24, 84, "CANCELAR", true, 0xFFFF7A6B,
                    () -> va("cancelar:" + cid));
            k++;
        }
        g.disableScissor();
        // Content height is k × 48. For example, 5 contracts with h = 200 give 240 - 186 = 54 px
        // of scroll.
        maxScroll = Math.max(0, k * (fh + 4) - (y + h - top));
        flechas(g, mx, my, cx + cw - 14, top, y + h - 4);
    }

    /**
     * Shows every title in a three-column scrollable grid. Owned titles can be used, priced ones
     * can be bought, and the rest are shown as locked. The header counts owned titles and offers
     * removal of the active one.
     */
    private void vTitulos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        String act = vista.get("activo").getAsString();
        JsonArray l = vista.getAsJsonArray("lista");
        // Column width leaves 44 px for margins, gaps and the scroll arrows; cw = 400 gives 118
        // per column.
        int colw = (cw - 44) / 3, k = 0;
        int tienes = 0;
        // Owned titles are counted in a first pass so the header can show the total before the
        // grid is drawn.
        for (JsonElement e : l) if (e.getAsJsonObject().get("tiene").getAsBoolean()) tienes++;
        t(g, cortar("TIENES " + tienes + " DE " + l.size() + " · se ven en el chat y en el tab", cw - 130),
                cx + 10, y, 0xFF7F9A87);
        // Enabled only when `activo` holds a non-empty id, meaning a title is in use.
        botonBanco(g, mx, my, cx + cw - 110, y - 3, 100, "QUITAR TÍTULO", !act.isEmpty(), 0xFFFF7A6B, () -> va("quitar"));
        int top = y + 16;
        g.enableScissor(cx, top, cx + cw, y + h);
        for (JsonElement e : l) {
            JsonObject o = e.getAsJsonObject();
            boolean tiene = o.get("tiene").getAsBoolean();
            boolean es = o.get("id").getAsString().equals(act);
            // Cell k sits in column k % 3 and row k / 3, with rows 22 px apart; k = 4 lands in
            // column 1, row 1.
            int px = cx + 10 + (k % 3) * (colw + 5), py = top + (k / 3) * 22 - (int) scroll;
            // Only owned or buyable cells react to hover, and only while the cursor is inside the
            // visible band, because cells outside the clip still have coordinates.
            boolean hover = (tiene || o.has("precio")) && dentro(mx, my, px, py, px + colw, py + 19) && my >= top && my < y + h;
            // Background priority is active, then hovered, then owned, then locked.
            g.fill(px, py, px + colw, py + 19, es ? 0xFF16291D : hover ? 0xFF121F16 : tiene ? 0xFF0F1A13 : 0xFF0B110D);
            marco(g, px, py, px + colw, py + 19, es ? 0xFF5CFF8A : hover ? 0xFF2F8A4C : 0xFF2E5A3C);
            // Texto REAL con sus colores §. Los bloqueados se muestran en gris.
            String tx = o.get("texto").getAsString();
            // For locked titles, the regex "§." removes each section sign with its following code
            // character, and a single §8 prefix is added so the whole text renders grey.
            Component cpo = tiene ? leg(tx) : leg("§8" + tx.replaceAll("§.", ""));
            // The tag is worked out here only to reserve its width; it follows the same precedence
            // as the drawing below.
            String marca = es ? "[USANDO]" : (!tiene && o.has("precio")) ? plata(o.get("precio").getAsLong()) : (!tiene ? "[JUGANDO]" : "");
            // Space left for the title text: 12 px of padding, plus the tag width and a 4 px gap
            // when a tag is shown.
            int dispT = colw - 12 - (marca.isEmpty() ? 0 : ancho(marca) + 4);
            FormattedText ft = cpo;
            // An overlong title is cut to the available width minus the width of "..", and then
            // ".." is appended.
            if (font.width(cpo) > dispT) ft = FormattedText.composite(font.substrByWidth(cpo, Math.max(0, dispT - font.width("..")))
                    , FormattedText.of(".."));
            g.drawString(font, Language.getInstance().getVisualOrder(ft), px + 6, py + 6, 0xFFFFFFFF, false);
            if (es) t(g, "[USANDO]", px + colw - 6 - ancho("[USANDO]"), py + 6, 0xFF5CFF8A);
            else if (!tiene && o.has("precio")) {
                String pr = plata(o.get("precio").getAsLong());
                t(g, pr, px + colw - 6 - ancho(pr), py + 6, 0xFFFFC267);
            } else if (!tiene) t(g, "[JUGANDO]", px + colw - 6 - ancho("[JUGANDO]"), py + 6, 0xFF4A6653);
            String id = o.get("id").getAsString();
            boolean compra = !tiene && o.has("precio");
            if (compra && dentro(mx, my, px, py, px + colw, py + 19) && my >= top && my < y + h)
                tooltipTexto = "Clic para comprarlo por " + plata(o.get("precio").getAsLong());
            // The click zone is clamped to [top, y + h), so a partly scrolled cell only accepts
            // clicks in its visible part. Owned cells send "usar:", buyable ones "comprar:".
            if ((tiene || compra) && my >= top && my < y + h)
                zona(px, Math.max(py, top), px + colw, Math.min(py + 19, y + h),
                        () -> { clic(); va((tiene ? "usar:" : "comprar:") + id); });
            k++;
        }
        g.disableScissor();
        // The row count is ceil(k / 3) via (k + 2) / 3; with 7 titles that is 3 rows, or 66 px of
        // content.
        maxScroll = Math.max(0, ((k + 2) / 3) * 22 - (y + h - top));
        flechas(g, mx, my, cx + cw - 16, top, y + h - 4);
    }

    /**
     * Draws one box per day of the week, highlighting index `hoy`, with up to three wrapped lines
     * of the event name. Below the boxes it shows either the live event, with an optional enter
     * button, or today's description. It ends with a button to the token shop.
     */
    private void vEventos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray sem = vista.getAsJsonArray("semana");
        JsonArray tipos = vista.getAsJsonArray("tipos");
        Map<String, JsonObject> tp = new HashMap<>();
        // Maps type id to its object so each day can look up its name and description.
        for (JsonElement e : tipos) tp.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        int hoy = vista.get("hoy").getAsInt();
        // Splits the width into n equal columns with 4 px gaps; n = 7 and cw = 400 give (380 - 24)
        // / 7 = 50. `semana` must be non-empty because n is a divisor.
        int n = sem.size(), gap = 4, cwid = (cw - 20 - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            JsonObject d = sem.get(i).getAsJsonObject();
            // A JSON null `tipo`, or an id not found in `tipos`, leaves ti null, and the day falls
            // back to the raid labels.
            JsonObject ti = d.get("tipo").isJsonNull() ? null : tp.get(d.get("tipo").getAsString());
            int x = cx + 10 + i * (cwid + gap);
            boolean es = i == hoy;
            g.fill(x, y, x + cwid, y + 46, es ? 0xFF16291D : 0xFF0F1A13);
            marco(g, x, y, x + cwid, y + 46, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            String dn = d.get("dia").getAsString().toUpperCase();
            t(g, cortar(dn, cwid - 4), x + (cwid - Math.min(cwid - 4, ancho(dn))) / 2, y + 4,
                    es ? 0xFF5CFF8A : 0xFFFFC267);
            int ty = y + 16;
            // Wrapped lines are drawn 9 px apart from y + 16; lines at 16, 25 and 34 fit, and the
            // fourth at 43 passes y + 38 and stops.
            for (FormattedCharSequence l : font.split(c(ti == null ? "Raid + concurso" : ti.get("nombre").getAsString()), cwid - 6)) {
                if (ty > y + 38) break;
                g.drawString(font, l, x + (cwid - font.width(l)) / 2, ty, 0xFFD6E8DA, false);
                ty += 9;
            }
            // Only typed days have a tooltip.
            if (ti != null && dentro(mx, my, x, y, x + cwid, y + 46)) tooltipTexto = ti.get("desc").getAsString();
        }
        int dy = y + 54;
        t(g, vista.get("hora").getAsString(), cx + 10, dy, 0xFFFFC267);
        dy += 14;
        String act = vista.get("actual").getAsString();
        // A non-empty `actual` means an event is live and replaces the today summary.
        if (!act.isEmpty()) {
            g.fill(cx + 10, dy, cx + cw - 10, dy + 40, 0xFF16291D);
            marco(g, cx + 10, dy, cx + cw - 10, dy + 40, 0xFF5CFF8A);
            t(g, "AHORA EN VIVO: " + act.toUpperCase(), cx + 16, dy + 5, 0xFF5CFF8A);
            parrafo(g, vista.get("actualDesc").getAsString(), cx + 16, dy + 16, cw - 150, 0xFFD6E8DA);
            if (vista.get("actualArena").getAsBoolean())
                botonBanco(g, mx, my, cx + cw - 118, dy + 11, 100, "ENTRAR", true, 0xFF5CFF8A,
                        () -> { va("entrar"); onClose(); });
            dy += 48;
        } else {
            // `hoy` is clamped to [0, n - 1] so an out-of-range index still selects a day.
            JsonObject d = sem.get(Math.max(0, Math.min(n - 1, hoy))).getAsJsonObject();
            JsonObject ti = d.get("tipo").isJsonNull() ? null : tp.get(d.get("tipo").getAsString());
            t(g, "HOY: " + (ti == null ? "DÍA DE RAID" : ti.get("nombre").getAsString().toUpperCase()),
                    cx + 10, dy, 0xFF5CFF8A);
            // The y returned by parrafo, plus 6, becomes the next position.
            dy = parrafo(g, ti == null ? "Día de raid y concurso de Create." : ti.get("desc").getAsString(),
                    cx + 10, dy + 12, cw - 20, 0xFFD6E8DA) + 6;
        }
        // The button y is capped at y + h - 20 so a long description cannot push it below the
        // panel.
        botonBanco(g, mx, my, cx + 10, Math.min(dy, y + h - 20), 160, "TIENDA DE FICHAS", true, 0xFFFFC267,
                () -> va("fichas"));
    }

    /**
     * Pairs each body-part key from the JSON with its label; the order must match the `cajas` rows
     * in vPerfil.
     */
    private static final String[][] PARTES = {
        {"HEAD", "Cabeza"}, {"BODY", "Torso"}, {"LEFT_ARM", "Brazo izq."}, {"RIGHT_ARM", "Brazo der."},
        {"LEFT_LEG", "Pierna izq."}, {"RIGHT_LEG", "Pierna der."}, {"LEFT_FOOT", "Pie izq."},
        {"RIGHT_FOOT", "Pie der."}};

    /**
     * Colour for a health fraction: above 0.66 green, above 0.33 amber, otherwise red; 0.5 is
     * amber.
     */
    private int colorVida(double f) {
        return f > 0.66 ? 0xFF5CFF8A : f > 0.33 ? 0xFFFFC267 : 0xFFFF7A6B;
    }

    /**
     * The left column shows stat rows, a body silhouette coloured by each part's health and a
     * matching legend. The right column lists base engines, house teleport buttons and command
     * buttons. Clicking a house sends "casa:<name>" and closes the screen.
     */
    private void vPerfil(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 10;
        int colA = 132; // columna angosta: números + silueta
        t(g, vista.get("nick").getAsString().toUpperCase() + " · " + vista.get("rango").getAsString(),
                x, y, 0xFF5CFF8A);
        // Minutes are split into hours and remainder; 135 shows "2 h 15 min".
        int m = vista.get("minutos").getAsInt();
        String[][] filas = {
            {"JUGADO", (m / 60) + " h " + (m % 60) + " min"},
            {"BAJAS", vista.get("bajas").getAsInt() + " mobs · " + vista.get("pvp").getAsInt() + " PvP"},
            {"MUERTES", String.valueOf(vista.get("muertes").getAsInt())},
            {"ELO", String.valueOf(vista.get("elo").getAsInt())},
            {"DINERO", plata(vista.get("saldo").getAsLong()) + " · " + vista.get("fichas").getAsInt() + " fichas"},
        };
        int dy = y + 13;
        for (String[] f : filas) {
            t(g, f[0], x, dy, 0xFF7F9A87);
            // Values start at x + 50 and are cut to colA - 52 = 80 px.
            t(g, cortar(f[1], colA - 52), x + 50, dy, 0xFFD6E8DA);
            dy += 10;
        }
        // ── SILUETA con los recuadros ──
        JsonArray cu = vista.getAsJsonArray("cuerpo");
        dy += 6;
        t(g, "TU CUERPO", x, dy, 0xFFFFC267);
        dy += 11;
        if (cu.isEmpty()) t(g, "(sin datos)", x, dy, 0xFF7F9A87); else {
            Map<String, double[]> vidas = new HashMap<>();
            for (JsonElement e : cu) {
                JsonObject o = e.getAsJsonObject();
                // Part name maps to {current, maximum}; a repeated part keeps the last entry.
                vidas.put(o.get("parte").getAsString(), new double[]{o.get("vida").getAsDouble(), o.get("max").getAsDouble()});
            }
            int bx = x + 6, by = dy;
            // Each entry is {x, y, width, height} for the matching PARTES index: head, torso,
            // arms, legs, then feet.
            int[][] cajas = {{bx + 8, by, 12, 12}, {bx + 6, by + 13, 16, 20},
                {bx, by + 13, 5, 20}, {bx + 23, by + 13, 5, 20},
                {bx + 6, by + 34, 7, 16}, {bx + 15, by + 34, 7, 16},
                {bx + 6, by + 51, 7, 5}, {bx + 15, by + 51, 7, 5}};
            for (int i = 0; i < PARTES.length; i++) {
                // A part absent from the JSON defaults to 0 of 1, which is fraction 0 and draws
                // red.
                double[] vm = vidas.getOrDefault(PARTES[i][0], new double[]{0, 1});
                int[] c = cajas[i];
                // The divisor is at least 1, so a maximum of 0 cannot divide by zero.
                double f = vm[0] / Math.max(1.0, vm[1]);
                // Keeps the RGB of the health colour and sets alpha to 0xCC.
                g.fill(c[0], c[1], c[0] + c[2], c[1] + c[3], (0xCC000000 | (colorVida(f) & 0xFFFFFF)));
                if (dentro(mx, my, c[0], c[1], c[0] + c[2], c[1] + c[3]))
                    tooltipTexto = PARTES[i][1] + ": " + vm[0] + " / " + (int) vm[1];
            }
            // Leyenda a la derecha de la silueta.
            int ly = by;
            for (int i = 0; i < PARTES.length; i++) {
                double[] vm = vidas.getOrDefault(PARTES[i][0], new double[]{0, 1});
                t(g, cortar(PARTES[i][1], 52), bx + 36, ly, 0xFF7F9A87);
                // Whole numbers are printed without decimals: 7.0 shows "7", 7.5 shows "7.5".
                String vv = (vm[0] == Math.floor(vm[0]) ? String.valueOf((int) vm[0]) : String.valueOf(vm[0]))
                        + "/" + (int) vm[1];
                t(g, vv, bx + 36 + 56, ly, colorVida(vm[0] / Math.max(1.0, vm[1])));
                ly += 8;
            }
        }
        // ── MOTORES Y CASAS (columna derecha) ──
        int rx = cx + colA + 20, rw = (cx + cw) - rx - 8, ry = y;
        g.fill(rx - 6, y - 4, rx - 5, y + h, 0xFF2E5A3C);
        t(g, "MIS MOTORES DE BASE", rx, ry, 0xFFFFC267);
        ry += 11;
        JsonArray mo = vista.getAsJsonArray("motores");
        if (mo.isEmpty()) ry = parrafo(g, "No tienes ningún Motor. Sin Motor tu base no está protegida.", rx, ry, rw, 0xFF7F9A87) + 1;
        for (JsonElement e : mo) {
            JsonObject o = e.getAsJsonObject();
            double hs = o.get("horas").getAsDouble();
            // Zero or negative hours means the engine is off; under 6 hours is drawn amber,
            // otherwise green.
            String est = hs <= 0 ? "APAGADO" : hs + " h";
            t(g, cortar("Motor en " + o.get("pos").getAsString(), rw - ancho(est) - 6), rx, ry, 0xFFD6E8DA);
            t(g, est, rx + rw - ancho(est), ry, hs <= 0 ? 0xFFFF7A6B : hs < 6 ? 0xFFFFC267 : 0xFF5CFF8A);
            ry += 10;
        }
        ry += 4;
        t(g, "MIS CASAS", rx, ry, 0xFFFFC267);
        ry += 11;
        JsonArray ca = vista.getAsJsonArray("casas");
        if (ca.isEmpty()) ry = parrafo(g, "Aún no tienes casas: usa /sethome <nombre>.", rx, ry, rw, 0xFF7F9A87) + 1;
        // Houses form rows of three 20 px buttons; afterwards ry advances by ceil(k / 3) rows.
        int cbw = (rw - 8) / 3, k = 0;
        for (JsonElement e : ca) {
            String n = e.getAsJsonObject().get("nombre").getAsString();
            botonBanco(g, mx, my, rx + (k % 3) * (cbw + 4), ry + (k / 3) * 20, cbw, cortar(n.toUpperCase(), cbw - 8), true,
                    0xFF5CFF8A, () -> { va("casa:" + n); onClose(); });
            k++;
        }
        ry += ((k + 2) / 3) * 20 + 4;
        // Botones de comandos, en dos columnas.
        t(g, cortar("COMANDOS (también por chat)", rw), rx, ry, 0xFFFFC267);
        ry += 11;
        JsonArray cm = vista.getAsJsonArray("comandos");
        int bw = (rw - 4) / 2;
        for (int i = 0; i < cm.size(); i++) {
            JsonObject c = cm.get(i).getAsJsonObject();
            int bx = rx + (i % 2) * (bw + 4), by = ry + (i / 2) * 19;
            // Stops at the first button that would pass the bottom, so later commands get no
            // button.
            if (by + 17 > y + h) break;
            int ii = i;
            botonBanco(g, mx, my, bx, by, bw, cortar(c.get("texto").getAsString().toUpperCase(), bw - 8), true,
                    0xFFD6E8DA, () -> va("cmd:" + ii));
            if (dentro(mx, my, bx, by, bx + bw, by + 18)) tooltipTexto = c.get("desc").getAsString();
        }
    }

    /**
     * Selected duel mode id, kept across frames. If no entry in `modos` has this id, the panel
     * stops after the mode cards.
     */
    private String modoDuelo = "revolver";

    /**
     * Mode cards choose `modoDuelo`. The left half then offers ranked queueing and friendly
     * challenges against connected players, and the right half lists the top ranking of the chosen
     * mode.
     */
    private void vDuelos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 10;
        JsonArray modos = vista.getAsJsonArray("modos");
        JsonObject sel = null;
        // Selector de modo: tarjetas que enseñan tu ELO de cada uno.
        for (int i = 0; i < modos.size(); i++) {
            JsonObject m = modos.get(i).getAsJsonObject();
            String id = m.get("id").getAsString();
            if (id.equals(modoDuelo)) sel = m;
            // Cards are 120 px wide and placed every 124 px.
            int bx = x + i * 124;
            boolean es = id.equals(modoDuelo);
            boolean hv = dentro(mx, my, bx, y, bx + 120, y + 30);
            tarjeta(g, bx, y, 120, 30, es, hv);
            tc(g, m.get("nombre").getAsString().toUpperCase(), bx + 6, y + 4, 110, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            // The JSON colour is RGB; OR-ing in 0xFF000000 makes it opaque.
            tc(g, m.get("rango").getAsString() + " · " + m.get("elo").getAsInt(), bx + 6, y + 16, 110,
                    0xFF000000 | m.get("color").getAsInt());
            // A click only changes the field; the new mode is picked up on the next draw.
            zona(bx, y, bx + 120, y + 30, () -> { modoDuelo = id; clic(); });
        }
        if (sel == null) return;
        int dy = y + 36, bw = cw / 2 - 20;
        // A non-empty `enCola` means the player is already queued, so the button offers leaving
        // the queue instead.
        String cola = vista.get("enCola").getAsString();
        dy = parrafo(g, "Primero a " + sel.get("gana").getAsInt() + " rondas · mismo kit · tu récord "
                + sel.get("vd").getAsString(), x, dy, bw, 0xFF7F9A87) + 4;
        if (cola.isEmpty())
            botonBanco(g, mx, my, x, dy, bw, "BUSCAR RIVAL RANKED", true, 0xFF5CFF8A, () -> va("cola:" + modoDuelo));
        else
            botonBanco(g, mx, my, x, dy, bw, "BUSCANDO... (SALIR DE LA COLA)", true, 0xFFFFC267, () -> va("salir"));
        dy += 22;
        dy = parrafo(g, "Ranked: ganas ELO y 2 fichas (máx. 5 victorias pagadas por día). Contra el mismo rival solo cuentan 3 al día.",
                x, dy, bw, 0xFF4A6653) + 6;
        t(g, "AMISTOSO (sin ELO) CONTRA", x, dy, 0xFFFFC267);
        dy += 11;
        JsonArray js = vista.getAsJsonArray("jugadores");
        if (js.isEmpty()) t(g, "No hay nadie más conectado.", x, dy, 0xFF7F9A87);
        int k = 0;
        for (JsonElement e : js) {
            String nick = e.getAsJsonObject().get("nick").getAsString();
            int py = dy + k * 19;
            if (py + 17 > y + h) break;
            // Captures the mode selected at draw time so the challenge uses it.
            String modo = modoDuelo;
            botonBanco(g, mx, my, x, py, bw, cortar(nick, bw - 8), true, 0xFFFF7A6B,
                    () -> va("retar:" + nick + ":" + modo));
            k++;
        }
        // Columna derecha: el TOP del modo elegido.
        int rx = cx + cw / 2 + 4, ry = y + 36;
        g.fill(rx - 6, y + 34, rx - 5, y + h, 0xFF2E5A3C);
        tc(g, "TOP " + sel.get("nombre").getAsString().toUpperCase(), rx, ry, cx + cw - rx - 8, 0xFFFFC267);
        ry += 12;
        JsonArray top = sel.getAsJsonArray("top");
        if (top.isEmpty()) t(g, "Nadie ha jugado ranked todavía.", rx, ry, 0xFF7F9A87);
        int n = 1;
        for (JsonElement e : top) {
            JsonObject j2 = e.getAsJsonObject();
            // Ranks are numbered from 1, and the first place is drawn in gold.
            t(g, n + ". " + cortar(j2.get("nick").getAsString(), 80), rx, ry, n == 1 ? 0xFFFFC267 : 0xFFD6E8DA);
            String s2 = j2.get("rango").getAsString() + " " + j2.get("elo").getAsInt();
            // Right-aligned so the text ends at cx + cw - 12.
            t(g, s2, (cx + cw - 12) - ancho(s2), ry, 0xFF7F9A87);
            ry += 11;
            n++;
        }
        if (!vista.get("arena").getAsBoolean())
            t(g, cortar("Sin arena: se pelea donde están.", (cx + cw - 12) - rx), rx, y + h - 10, 0xFF4A6653);
    }

    private String catAsistente = "color";

    /*
     * Client-side terminal screen that draws a state received as JSON and turns clicks into text
     * actions sent to the server through Red.Accion packets. A section shows a grid of buttons, while
     * a non-null vista replaces it with a page, a player list, or the assistant and cosmetic pickers.
     * While drawing, each view registers clickable rectangles with callbacks in zonas, and
     * mouseClicked later runs the matching callback. All views share scroll and maxScroll: each view
     * recomputes maxScroll from its own content height, mouseScrolled clamps scroll to it, and
     * changing tab or leaving a page resets scroll to 0.
     */

    private void clic() {
        // The null check covers calls made before the screen has a client; forUI takes pitch then
        // volume, so this plays at pitch 1.4 and volume 0.4.
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f));
    }

    /**
     * Draws two toggle buttons, four tabs, and then a scrollable three-column grid for the chosen
     * tab, with every value read from vista.
     */
    private void vAsistente(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 12, w = cw - 24;
        boolean oculto = vista.get("oculto").getAsBoolean();
        boolean habla = vista.get("habla").getAsBoolean();
        // llamar o esconder al asistente, y silenciarlo o dejarlo hablar
        int bw = (w - 6) / 2;
        // The two buttons split the width with a 6-pixel gap, so bw is (w - 6) / 2; for example, w
        // = 300 gives bw = 147.
        botonBanco(g, mx, my, x, y, bw, oculto ? "LLAMAR A MI ASISTENTE" : "ESCONDER ASISTENTE",
                true, 0xFF5CFF8A, () -> va("esconder"));
        botonBanco(g, mx, my, x + bw + 6, y, bw, habla ? "SILENCIAR SU VOZ Y CONSEJOS"
                : "QUE VUELVA A HABLAR", true, 0xFFFFC267, () -> va("habla"));
        int dy = y + 24;
        String[][] cats = {{"color", "COLOR"}, {"sombrero", "SOMBRERO"},
                {"aura", "AURA"}, {"disfraz", "DISFRAZ"}};
        // Four tabs leave three 3-pixel gaps, which is why 9 is subtracted; for example, w = 300
        // gives tw = 72.
        int tw = (w - 9) / 4;
        for (int i = 0; i < cats.length; i++) {
            String id = cats[i][0];
            int bx = x + i * (tw + 3);
            boolean es = id.equals(catAsistente),
                    hv = dentro(mx, my, bx, dy, bx + tw, dy + 15);
            g.fill(bx, dy, bx + tw, dy + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, dy, bx + tw, dy + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, cats[i][1], bx + (tw - ancho(cats[i][1])) / 2, dy + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            // Resetting scroll matters because the new list may be shorter than the current
            // offset, which would otherwise push every card out of view.
            zona(bx, dy, bx + tw, dy + 15, () -> {
                catAsistente = id;
                scroll = 0;
                clic();
            });
        }
        dy += 20;
        // colores, o los cosméticos de la categoría elegida
        JsonArray lista;
        int act;
        // The color tab reads "colores" and "actual" directly from vista, while the other tabs
        // read "lista" and "actual" from cosmeticos.<tab>.
        if (catAsistente.equals("color")) {
            lista = vista.getAsJsonArray("colores");
            act = vista.get("actual").getAsInt();
        } else {
            JsonObject gco = vista.getAsJsonObject("cosmeticos").getAsJsonObject(catAsistente);
            lista = gco.getAsJsonArray("lista");
            act = gco.get("actual").getAsInt();
        }
        int colw = (w - 10) / 3;
        // Clips drawing to the band below the tabs so scrolled cards do not spill over the tabs or
        // past y + h.
        g.enableScissor(cx, dy, cx + cw, y + h);
        for (int i = 0; i < lista.size(); i++) {
            JsonObject c = lista.get(i).getAsJsonObject();
            // Item i goes to column i % 3 and row i / 3, each row 24 pixels tall; for example, i =
            // 4 lands in column 1, row 1, at dy + 24 - scroll.
            int px = x + i % 3 * (colw + 5), py = dy + i / 3 * 24 - (int) scroll;
            boolean tiene = c.get("tiene").getAsBoolean(), es = i == act;
            // Hover also requires the pointer to be inside the visible band, so a card scrolled
            // under the tabs does not light up.
            boolean hover = dentro(mx, my, px, py, px + colw, py + 21) && my >= dy && my < y + h;
            tarjeta(g, px, py, colw, 21, es, hover);
            int tx = px + 6;
            // Entries with "rgb" get a 12-pixel swatch with forced full alpha, and their text
            // moves right to make room for it.
            if (c.has("rgb")) {
                g.fill(px + 5, py + 4, px + 17, py + 16, 0xFF000000 | c.get("rgb").getAsInt());
                marco(g, px + 5, py + 4, px + 17, py + 16, 0xFF2E5A3C);
                tx = px + 22;
            }
            t(g, cortar(c.get("nombre").getAsString(), colw - (tx - px) - 4), tx, py + 2,
                    es ? 0xFF5CFF8A : 0xFFD6E8DA);
            long pr = c.get("precio").getAsLong();
            // The subtitle is chosen in order: the item in use, then an owned item, then a
            // negative price (which marks a VIP-only item), and otherwise the formatted price.
            String sub = es ? "[USANDO]" : tiene ? "clic para usar"
                    : pr < 0 ? "exclusivo VIP" : plata(pr);
            t(g, sub, tx, py + 11, es ? 0xFF5CFF8A : tiene ? 0xFF7F9A87 : pr < 0 ? 0xFFD9B3FF : 0xFFFFC267);
            // The loop index and the current tab are copied into locals so each lambda keeps the
            // values from the moment it was drawn.
            int k = i;
            String cat = catAsistente;
            // A card gets a click zone only while the pointer is inside the band, and that zone is
            // trimmed to the band, so the hidden part of a half-visible card cannot be clicked.
            if (my >= dy && my < y + h) zona(px, Math.max(py, dy), px + colw, Math.min(py + 21, y + h), () -> {
                clic();
                va(cat.equals("color") ? "color:" + k : "cos:" + cat + ":" + k);
            });
        }
        g.disableScissor();
        // Content height is the number of rows, ceil(n / 3), times 24, minus the visible height;
        // for example, 10 items make 4 rows, or 96 pixels, and with 80 pixels visible maxScroll is
        // 16.
        maxScroll = Math.max(0, (lista.size() + 2) / 3 * 24 - (y + h - dy));
        flechas(g, mx, my, cx + cw - 16, dy, y + h - 4);
    }

    //  los cosméticos
    private String catCos = "alas";

    /**
     * Works like vAsistente with three tabs and no color swatches, and adds a voucher count that
     * changes the line at the top and the subtitles.
     */
    private void vCosmeticos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 12, w = cw - 24;
        int vales = vista.get("vales").getAsInt();
        // Picks singular or plural from the count; for example, 1 gives "1 VALE" and 2 gives "2
        // VALES".
        String info = vales > 0 ? "TIENES " + vales + (vales == 1 ? " VALE" : " VALES")
                + ": EL PRÓXIMO QUE ELIJAS ES GRATIS" : "LOS VEN TODOS · COMPRAR UN RANGO DA UN VALE GRATIS";
        tc(g, info, x, y + 2, w, vales > 0 ? 0xFFFFC267 : 0xFF7F9A87);
        int dy = y + 14;
        String[][] cats = {{"alas", "ALAS"}, {"cabeza", "CABEZA"}, {"aura", "AURA"}};
        int tw = (w - 6) / 3;
        for (int i = 0; i < cats.length; i++) {
            String id = cats[i][0];
            int bx = x + i * (tw + 3);
            boolean es = id.equals(catCos),
                    hv = dentro(mx, my, bx, dy, bx + tw, dy + 15);
            g.fill(bx, dy, bx + tw, dy + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, dy, bx + tw, dy + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, cats[i][1], bx + (tw - ancho(cats[i][1])) / 2, dy + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            zona(bx, dy, bx + tw, dy + 15, () -> {
                catCos = id;
                scroll = 0;
                clic();
            });
        }
        dy += 20;
        JsonObject gco = vista.getAsJsonObject("cosmeticos").getAsJsonObject(catCos);
        JsonArray lista = gco.getAsJsonArray("lista");
        int act = gco.get("actual").getAsInt();
        int colw = (w - 10) / 3;
        g.enableScissor(cx, dy, cx + cw, y + h);
        for (int i = 0; i < lista.size(); i++) {
            JsonObject c = lista.get(i).getAsJsonObject();
            int px = x + i % 3 * (colw + 5), py = dy + i / 3 * 24 - (int) scroll;
            boolean tiene = c.get("tiene").getAsBoolean(), es = i == act;
            boolean hover = dentro(mx, my, px, py, px + colw, py + 21) && my >= dy && my < y + h;
            tarjeta(g, px, py, colw, 21, es, hover);
            t(g, cortar(c.get("nombre").getAsString(), colw - 10), px + 6, py + 2,
                    es ? 0xFF5CFF8A : 0xFFD6E8DA);
            long pr = c.get("precio").getAsLong();
            // While vouchers remain, every unowned item with a price shows as free, but items with
            // a negative price stay exclusive.
            String sub = es ? "[PUESTO]"
                    : tiene ? "clic para ponértelo"
                    : pr < 0 ? "exclusivo Benefactor"
                    : vales > 0 ? "GRATIS con vale" : plata(pr);
            t(g, sub, px + 6, py + 11, es ? 0xFF5CFF8A : tiene ? 0xFF7F9A87 : pr < 0 ? 0xFFD9B3FF : 0xFFFFC267);
            int k = i;
            String cat = catCos;
            if (my >= dy && my < y + h) zona(px, Math.max(py, dy), px + colw, Math.min(py + 21, y + h), () -> {
                clic();
                va("cos:" + cat + ":" + k);
            });
        }
        g.disableScissor();
        maxScroll = Math.max(0, (lista.size() + 2) / 3 * 24 - (y + h - dy));
        flechas(g, mx, my, cx + cw - 16, dy, y + h - 4);
    }

    //  los jugadores conectados
    private void vJugadores(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        // The grid starts 6 pixels below the y value that parrafo returns for the help text.
        int dy = parrafo(g, vista.get("ayuda").getAsString(), cx + 12, y, cw - 24, 0xFF7F9A87);
        dy += 6;
        JsonArray js = vista.getAsJsonArray("jugadores");
        if (js.isEmpty()) {
            t(g, "No hay nadie más conectado.", cx + 12, dy, 0xFF7F9A87);
            return;
        }
        // The subtraction of 34 covers the 12-pixel left and right margins plus two 5-pixel column
        // gaps.
        int colw = (cw - 34) / 3, k = 0;
        g.enableScissor(cx, dy, cx + cw, y + h);
        for (JsonElement e : js) {
            JsonObject j = e.getAsJsonObject();
            String nick = j.get("nick").getAsString();
            int d = j.get("dist").getAsInt();
            int px = cx + 12 + k % 3 * (colw + 5), py = dy + k / 3 * 26 - (int) scroll;
            boolean hover = dentro(mx, my, px, py, px + colw, py + 22) && my >= dy && my < y + h;
            tarjeta(g, px, py, colw, 22, false, hover);
            t(g, cortar(nick, colw - 10), px + 6, py + 3, hover ? 0xFF5CFF8A : 0xFFD6E8DA);
            // A negative distance means the player is in another dimension, and players 32 blocks
            // or closer are shown in a stronger green.
            t(g, d < 0 ? "otra dimensión" : d + " bloques", px + 6, py + 12,
                    d >= 0 && d <= 32 ? 0xFF2F8A4C : 0xFF7F9A87);
            if (my >= dy && my < y + h) zona(px, Math.max(py, dy), px + colw, Math.min(py + 22, y + h), () -> {
                clic();
                va("elegir:" + nick);
            });
            k++;
        }
        g.disableScissor();
        // Same formula as the other grids, but with 26-pixel rows for player cards.
        maxScroll = Math.max(0, (k + 2) / 3 * 26  - (y + h - dy));
        flechas(g, mx, my, cx + cw - 16, dy, y + h - 4);
    }

    /**
     * Lays the page out from y - scroll downward, with title and text blocks first and then
     * buttons in two columns, and uses the final dy to size the scroll range.
     */
    private void vPagina(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int dy = y - (int) scroll;
        int x = cx + 12, w = cw - 24;
        // The clip starts 2 pixels above y so the top line of text is not cut off.
        g.enableScissor(cx, y - 2, cx + cw, y + h);
        if (vista.has("bloques")) {
            for (JsonElement b : vista.getAsJsonArray("bloques")) {
                JsonObject o = b.getAsJsonObject();
                if (o.has("titulo")) {
                    tc(g, o.get("titulo").getAsString().toUpperCase(), x, dy, w, 0xFFFFC267);
                    dy += 12;
                }
                if (o.has("texto")) {
                    // Text is wrapped to the column width and each wrapped line advances dy by 10
                    // pixels.
                    for (FormattedCharSequence l : font.split(
                            leg(o.get("texto").getAsString()), w)) {
                        g.drawString(font, l, x, dy, 0xFFD6E8DA, false);
                        dy += 10;
                    }
                }
                dy += 6;
            }
        }
        if (vista.has("botones")) {
            JsonArray bs = vista.getAsJsonArray("botones");
            int bw = (w - 6) / 2;
            for (int i = 0; i < bs.size(); i++) {
                JsonObject b = bs.get(i).getAsJsonObject();
                int bx = x + i % 2 * (bw + 6), by = dy + i / 2 * 22;
                int bi = i;
                // Only buttons whose top falls between y - 20 and y + h are drawn and registered,
                // so off-screen buttons cannot take clicks.
                if (by > y - 20 && by < y + h) {
                    // Buttons marked with "url" are drawn in blue, and all other buttons in green.
                    botonBanco(g, mx, my, bx, by, bw, cortar(b.get("texto").getAsString().toUpperCase(),
                            bw - 10), true, b.get("url").getAsBoolean() ? 0xFF8AB4FF : 0xFF5CFF8A,
                            () -> va("boton:" + bi));
                }
            }
            // Advances dy by the number of button rows, ceil(n / 2), times 22; for example, 3
            // buttons take 44 pixels.
            dy += ((bs.size() + 1) / 2) * 22;
        }
        g.disableScissor();
        // Adding scroll back to dy gives the unscrolled content bottom; the limit is how far that
        // bottom passes y + h, plus a 6-pixel margin.
        maxScroll = Math.max(0, dy + (int) scroll - (y + h) + 6);
        flechas(g, mx, my, cx + cw - 16, y, y + h - 4);
    }

    //  una sección
    private void seccion(GuiGraphics g, int mx, int my, int si, int cx, int cy, int cw, int ch) {
        // The color is parsed as a base-16 string with alpha forced opaque, and green is used when
        // the section has no color.
        JsonObject s = estado.getAsJsonArray("secciones").get(si).getAsJsonObject();
        int col = s.has("color") ? 0xFF000000 | Integer.parseInt(s.get("color").getAsString(), 16) : 0xFF5CFF8A;
        tc(g, s.get("nombre").getAsString().toUpperCase(), cx + 10, cy + 8, cw - 20, col);
        JsonArray bs = s.getAsJsonArray("botones");
        int colw = (cw - 30) / 2, bh = 34;
        for (int i = 0; i < bs.size(); i++) {
            JsonObject b = bs.get(i).getAsJsonObject();
            // Cards sit in two columns with a 10-pixel gap and rows 40 pixels apart (34 pixels of
            // card plus 6 of gap), starting 24 pixels below the section title.
            int bx = cx + 10 + i % 2 * (colw + 10), by = cy + 24 + i / 2 * (bh + 6);
            boolean hover = dentro(mx, my, bx, by, bx + colw, by + bh);
            g.fill(bx, by, bx + colw, by + bh, hover ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, by, bx + colw, by + bh, hover ? col : 0xFF2E5A3C);
            g.renderItem(icono(b.get("icono").getAsString()), bx + 8, by + 9);
            t(g, cortar(b.get("nombre").getAsString(), colw - 36), bx + 30, by + 7, hover ? col : 0xFFD6E8DA);
            t(g, cortar(b.has("descripcion") ? b.get("descripcion").getAsString() : "", colw - 36),
                    bx + 30, by + 19, 0xFF7F9A87);
            int bi = i;
            zona(bx, by, bx + colw, by + bh, () -> {
                clic();
                // A button with "vista" asks the server for a page and leaves the screen open,
                // while any other button sends its section and button index.
                if (b.has("vista")) { // pide la página al servidor
                    enviar(new Red.Accion("vista:" + b.get("vista").getAsString()));
                } else { // la acción; se cierra salvo que abra un panel
                    enviar(new Red.Accion("boton:" + si + ":" + bi));
                    // The screen closes after a plain action unless the button's "panel" flag is
                    // true.
                    if (!b.has("panel") || !b.get("panel").getAsBoolean()) onClose();
                }
            });
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0) {
            // Only the left button is handled; zones are checked from the newest, so a zone added
            // later wins where rectangles overlap, and the first hit consumes the click.
            for (int i = zonas.size() - 1; i >= 0; i--) {
                Object[] z = zonas.get(i);
                if (dentro(mx, my, (int) z[0], (int) z[1], (int) z[2], (int) z[3])) {
                    ((Runnable) z[4]).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel step moves 16 pixels; scrolling up (positive sy) lowers the offset, which is
        // then clamped to the range 0 to maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - sy * 16));
        return true;
    }

    private void enviar(Red.Accion a) {
        // sin conexión con el servidor, se cierra sin más
        if (minecraft != null && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(a);
        } else {
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // Key code 256 is Escape in GLFW. A page is closed first, and only that is undone, leaving
        // the screen open.
        if (key == 256 && vista != null) { // Escape: sale de la página
            vista = null;
            scroll = 0;
            return true;
        }
        if (key == 256 && panel != null) { // Escape: vuelve al panel anterior o sale del panel
            // A non-negative panelAtras asks the server for the previous panel; otherwise the
            // panel is left locally.
            if (panelAtras >= 0) enviar(new Red.Accion("panel:" + panelAtras));
            else salirDelPanel();
            return true;
        }
        return super.keyPressed(key, sc, mods);
    }

    @Override
    public void onClose() {
        // salirDelPanel runs on every close path, including Escape handled by the superclass and
        // closes triggered from enviar.
        salirDelPanel();
        super.onClose();
    }
}
