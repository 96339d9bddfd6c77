/*
 * Builds the season menu pages (battle pass, weekly challenges, season hub and its sub-pages) as
 * JSON page objects, and handles their button clicks. Each page is a "pagina" object holding text
 * blocks and buttons. The matching accion method takes the clicked button's position and either
 * returns a status text, returns an empty string when the action is not a button click, or opens
 * another section through Secciones.abrir and returns null. The order of buttons a page adds must
 * match the index checks in its accion method.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.secciones.Secciones;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Vistas del menú (estilo app): Pase, Retos, Temporada —
 *  con submenús por subsistema — y la compra del pase
 *  con enlace clicable a la tienda. */
public final class VistasTemporada {
    private VistasTemporada() {}

    private static JsonObject bloque(String titulo, String texto) {
        JsonObject o = new JsonObject();
        if (titulo != null) o.addProperty("titulo", titulo);
        o.addProperty("texto", texto); return o;
    }
    private static JsonObject boton(String texto, boolean url) {
        JsonObject o = new JsonObject(); o.addProperty("texto", texto); o.addProperty("url", url); return o;
    }
    /**
     * Every view ends here, so each returned page has the same shape: a type, a title, a blocks
     * array and a buttons array.
     */
    private static JsonObject pagina(String titulo, JsonArray bloques, JsonArray botones) {
        JsonObject v = new JsonObject(); v.addProperty("tipo", "pagina"); v.addProperty("titulo", titulo);
        v.add("bloques", bloques); v.add("botones", botones); return v;
    }
    /**
     * Draws a bar of 20 cells with the filled share in front; for example v=200 and max=400 gives
     * 10 filled and 10 empty cells. Using max(1, max) avoids dividing by zero, and the clamp keeps
     * n in 0..20 even when v is above max or negative.
     */
    private static String barra(int v, int max) {
        int n = Math.max(0, Math.min(20, v * 20 / Math.max(1, max)));
        return "§a" + "█".repeat(n) + "§8" + "█".repeat(20 - n);
    }

    // ---------- PASE ----------

    public static JsonObject pase(ServerPlayer p) {
        JsonObject o = Pase.j(p);
        int xp = ArchivoJson.num(o, "xp"), nv = Pase.nivel(xp);
        int g = ArchivoJson.num(o, "g"), pp = ArchivoJson.num(o, "p");
        boolean prem = o.has("premium") && o.get("premium").getAsBoolean();
        // Progress inside the current level comes from 400 XP per level; at level 50 or above the
        // bar is shown full.
        int en = nv >= 50 ? 400 : xp % 400;
        // Pending rewards are the levels reached minus the free rewards already claimed (g), plus
        // premium levels minus claimed premium rewards (p) for premium holders; for example nv=7,
        // g=5, p=3 with premium gives 2+4=6.
        int pend = (nv - g) + (prem ? (nv - pp) : 0);
        JsonArray b = new JsonArray();
        b.add(bloque("Nivel " + nv + " de 50" + (prem ? "  ·  §6PREMIUM" : "  ·  gratis"),
                barra(en, 400) + "  §f" + en + "/400 XP" + (pend > 0 ? "\n§a" + pend + " premios listos para cobrar." : "")));
        StringBuilder sb = new StringBuilder();
        // Previews up to six levels after the current one, never past 50; at level 50 the loop
        // does not run, and the block below is skipped because sb stays empty.
        for (int n = Math.max(1, nv + 1); n <= Math.min(50, nv + 6); n++)
            sb.append("§f").append(n).append(" §7· ").append(Pase.gratis(n).texto())
                    .append(prem ? "  §6+ " + Pase.premium(n).texto() : "").append("\n");
        if (sb.length() > 0) b.add(bloque("Próximos niveles", sb.toString().trim()));
        if (!prem) b.add(bloque("§6Pase Premium · S/ 25 (USD 7)",
                "§7Cada nivel da además §ffichas, más dinero y botín§7. Títulos exclusivos §bÉlite §7(25) y §6Superviviente T3 §7(50). "
                        + "Cobras también todo lo que ya subiste."));
        b.add(bloque("Cómo subir", "§7Todo lo que haces da XP: zombi 1 · misión 25 · diaria 15 · reto semanal 120 · jefe 60 · asalto 200 · punto capturado 40 · 1 por minuto jugado. §eFin de semana x1.5."));
        JsonArray bt = new JsonArray();
        // Button indexes depend on premium state: 0 is always claim, 1 is "Comprar Premium" only
        // without premium, otherwise 1 is the weekly challenges button.
        bt.add(boton(pend > 0 ? "Reclamar " + pend + " premios" : "Nada para reclamar", false));
        if (!prem) bt.add(boton("Comprar Premium", true));
        bt.add(boton("Retos de la semana", false));
        return pagina("Pase de temporada", b, bt);
    }

    public static String accionPase(ServerPlayer p, String[] a) {
        // Expects a[2] to be "boton" and a[3] a numeric button index; a non-numeric index makes
        // parseInt throw.
        if (a.length < 4 || !a[2].equals("boton")) return "";
        JsonObject o = Pase.j(p);
        boolean prem = o.has("premium") && o.get("premium").getAsBoolean();
        int i = Integer.parseInt(a[3]);
        if (i == 0) return Pase.reclamar(p) > 0 ? "Premios cobrados" : "!No tienes premios pendientes";
        if (i == 1) {
            // With premium the buy button is not shown, so index 1 is the weekly challenges
            // button.
            if (prem) { Secciones.abrir(p, "semanales", null); return null; }
            // Without premium, sends a chat message with a clickable link that opens the shop,
            // then returns a status text.
            p.sendSystemMessage(Component.literal("» Pase Premium T3 (S/ 25 · USD 7): ")
                    .append(Component.literal("[ ABRIR TIENDA ]").withStyle(s -> s.withColor(0x5CFF8A).withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://shop.example/tienda.html")))));
            return "Te dejé el link de la tienda en el chat";
        }
        // Any other index is the last button, which always opens the weekly challenges.
        Secciones.abrir(p, "semanales", null); return null;
    }

    // ---------- RETOS DE LA SEMANA ----------

    private static List<Semanales.Reto> listos(ServerPlayer p) {
        List<Semanales.Reto> l = new ArrayList<>();
        List<Semanales.Reto> act = Semanales.actuales();
        JsonObject o = Semanales.datos(p);
        JsonObject prog = ArchivoJson.obj(o, "prog");
        String cob = o.has("cobrados") ? o.get("cobrados").toString() : "[]";
        for (Semanales.Reto x : act)
            if (ArchivoJson.num(prog, x.id()) >= x.meta() && !cob.contains("\"" + x.id() + "\"")) l.add(x);
        return l;
    }

    public static JsonObject semanales(ServerPlayer p) {
        List<Semanales.Reto> act = Semanales.actuales();
        JsonObject o = Semanales.datos(p);
        JsonObject prog = ArchivoJson.obj(o, "prog");
        String cob = o.has("cobrados") ? o.get("cobrados").toString() : "[]";
        JsonArray b = new JsonArray();
        for (Semanales.Reto x : act) {
            int v = ArchivoJson.num(prog, x.id());
            boolean cobrado = cob.contains("\"" + x.id() + "\"");
            String tag = x.grupo() == 1 ? "§c[DIFÍCIL] " : x.grupo() == 2 ? "§b[OFICIO] " : "";
            b.add(bloque((cobrado ? "§8✔ " : v >= x.meta() ? "§a★ " : "") + tag + x.texto(),
                    barra(v, x.meta()) + "  §f" + v + "/" + x.meta()
                            + "  §7· " + x.fichas() + " fichas + $" + x.dinero() + (cobrado ? "  §8(cobrado)" : "")));
        }
        b.add(bloque(null, "§7Completa los 5 y ganas §f5 fichas extra§7. Cada reto da también §a120 XP §7del pase. Se renuevan cada lunes."));
        JsonArray bt = new JsonArray();
        // One claim button per ready challenge, in the same order that listos gives, so
        // accionSemanales can map the index back to a challenge.
        for (Semanales.Reto x : listos(p)) bt.add(boton("Cobrar: " + x.texto(), false));
        bt.add(boton("Pase de temporada", false));
        return pagina("Retos de la semana", b, bt);
    }

    public static String accionSemanales(ServerPlayer p, String[] a) {
        if (a.length < 4 || !a[2].equals("boton")) return "";
        int i = Integer.parseInt(a[3]);
        // The ready list is rebuilt at click time. An index below its size claims that challenge,
        // and anything else counts as the trailing season pass button.
        List<Semanales.Reto> l = listos(p);
        if (i < l.size()) return Semanales.cobrar(p, l.get(i).id()) > 0 ? "Reto cobrado" : "!No se pudo cobrar";
        Secciones.abrir(p, "pase", null); return null;
    }

    // ---------- TEMPORADA 3 ----------

    public static JsonObject temporada(ServerPlayer p) {
        JsonArray b = new JsonArray();
        b.add(bloque("\uD83C\uDFC1 Carrera de Clanes", Apertura.resumen()));
        JsonArray caps = Cronica.desbloqueados();
        // Shows only the last unlocked chapter, cut to at most 180 characters. The ellipsis is
        // added even when the text is shorter.
        String ult = caps.isEmpty() ? null : caps.get(caps.size() - 1).getAsString();
        Cronica.Cap c = ult == null ? null : Cronica.CAPS.get(ult);
        b.add(bloque("\uD83D\uDCDC La historia · " + caps.size() + "/" + Cronica.CAPS.size() + " capítulos",
                c == null ? "§7El primer capítulo se desbloquea el día de la apertura."
                        : "§fÚltimo: " + c.titulo() + "\n§7" + c.texto().substring(0, Math.min(180, c.texto().length())) + "…"));
        b.add(bloque("⚔ Asaltos de clan", "§7Con 2 o más del clan dentro de un laboratorio: §f/asalto iniciar§7. 3 oleadas + el jefe en 15 min. 8 fichas, $3.000 y botín por participante. 1 por clan por día."));
        b.add(bloque("⚑ Puntos de control", Puntos.resumen()));
        b.add(bloque("\uD83C\uDF89 Fin de semana", Finde.resumen()));
        JsonArray bt = new JsonArray();
        // Button labels follow the same order as SUB, so a clicked index opens the section at that
        // position.
        for (String s : new String[]{"Leer la historia", "Ranking de la carrera", "Puntos de control", "Asaltos", "Pase de temporada", "Retos de la semana"}) bt.add(boton(s, false));
        return pagina("Temporada 3", b, bt);
    }

    /**
     * Section ids opened by the season hub's buttons, in the same order as its labels.
     */
    private static final String[] SUB = {"t3historia", "t3carrera", "t3puntos", "t3asaltos", "pase", "semanales"};

    public static String accionTemporada(ServerPlayer p, String[] a) {
        if (a.length < 4 || !a[2].equals("boton")) return "";
        int i = Integer.parseInt(a[3]);
        // Out-of-range indexes are clamped to the first or last entry, so a negative index opens
        // the story and a large one opens the weekly challenges.
        Secciones.abrir(p, SUB[Math.max(0, Math.min(SUB.length - 1, i))], null);
        return null;
    }

    /** Submenús por subsistema (texto completo). id = "t3historia" | "t3carrera" | "t3puntos" | otro (asaltos). */
    public static JsonObject sub(ServerPlayer p, String id) {
        JsonArray b = new JsonArray();
        String titulo;
        // Any id other than the three named cases falls through to the raids page.
        switch (id) {
            case "t3historia" -> {
                titulo = "La historia";
                JsonArray caps = Cronica.desbloqueados();
                if (caps.isEmpty()) b.add(bloque(null, "§7Todavía no hay capítulos. El primero se desbloquea el día de la apertura; los demás con los días y con lo que hagan ustedes."));
                // Chapter numbers count only the chapters found in CAPS, so unknown ids are
                // skipped without leaving gaps in the numbering.
                int n = 1;
                for (JsonElement e : caps) {
                    Cronica.Cap c = Cronica.CAPS.get(e.getAsString());
                    if (c == null) continue;
                    b.add(bloque("Capítulo " + (n++) + " · " + c.titulo(), "§f" + c.texto() + "\n§d§oChris IA: «" + c.chris() + "»"));
                }
                // The remaining count uses every unlocked id, including ids skipped above.
                b.add(bloque(null, "§7Quedan " + (Cronica.CAPS.size() - caps.size()) + " capítulos por descubrir."));
            }
            case "t3carrera" -> { titulo = "Carrera de Clanes"; b.add(bloque(null, Apertura.textoCompleto(p))); }
            case "t3puntos" -> { titulo = "Puntos de control"; b.add(bloque(null, Puntos.resumen())); }
            default -> { titulo = "Asaltos de clan"; b.add(bloque(null, Asaltos.resumen())); }
        }
        JsonArray bt = new JsonArray();
        bt.add(boton("Volver a Temporada 3", false));
        return pagina(titulo, b, bt);
    }

    public static String accionSub(ServerPlayer p, String[] a) {
        // Sub-pages have one button, so any valid click goes back to the season hub.
        if (a.length < 4 || !a[2].equals("boton")) return "";
        Secciones.abrir(p, "temporada", null);
        return null;
    }

    /**
     * Joins the array's elements as strings separated by a comma and a space; an empty array gives
     * an empty string.
     */
    static String unir(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return String.join(", ", l);
    }
}
