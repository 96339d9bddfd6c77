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
    private static final String VERSALITAS = "";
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
                .replaceAll("", "").toLowerCase(java.util.Locale.ROOT);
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
                if (sinTildes(m.get("").getAsString()).equals(f)) elegida = m;
            }
            if (elegida == null && !capCoincide) continue;
            // una mision ya reclamada cede el foco a la primera pendiente del capitulo
            if (elegida == null || elegida.get("estado").getAsString().equals("RECLAMADA"))
                elegida = primeraPendiente != null ? primeraPendiente : elegida;
            capAbiertos.add(nom);
            if (elegida != null) misionSel = elegida.get("").getAsString();
            pestana = 1;
            irAFoco = true;
            return;
        }
    }

}
