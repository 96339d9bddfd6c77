/*
 * Builds the JSON view of each panel section and applies the actions a player sends as
 * colon-separated strings of the form "seccion:id:verb:args". abrir picks a view builder by
 * section id, adds the shared fields (id, fichas, saldo, aviso) and sends the result to the player
 * wrapped in a Red.Terminal packet. accion picks a handler by the same id. The handler's String
 * result drives what happens next: null sends nothing, an empty string redraws the section without
 * a notice, and any other text redraws it with that text as the notice. Configuration is parsed
 * once into the static CFG map, and per-player counters live in the CompoundTag returned by kjs.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.comercio.Tradeo;
import com.welvatec.core.contenido.VistasTemporada;
import com.welvatec.core.cosmeticos.Cosmeticos;
import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Las secciones del panel: arma la vista de cada secci\u00f3n como JSON y aplica
 * las acciones que llegan como "seccion:id:...". Las secciones y los botones
 * salen de los JSON de configuraci\u00f3n.
 */
public final class Secciones {
    private Secciones() {}

    /**
     * Base names of the configuration files. Each one is read from Rangos.carpeta() as name.json
     * and cached in CFG under the bare name.
     */
    private static final String[] ARCHIVOS = {
            "diarias", "tiendas", "cajas", "bolsa", "titulos", "eventos", "paginas", "mercado"};
    /**
     * Parsed configuration, shared by every section and player. A reload only puts entries, so a
     * file that disappears from disk keeps its last parsed content.
     */
    private static final Map<String, JsonElement> CFG = new HashMap<>();

    /**
     * Every day boundary is computed in this zone rather than the server's default zone: the
     * daily-reward date, yesterday's date and the event weekday.
     */
    static final ZoneId LIMA = ZoneId.of("America/Lima");

    /**
     * Reloads every file in ARCHIVOS. A failure on one file is logged and does not stop the
     * others. Only the message of the last failing file is returned, and null means every file
     * loaded. Cajas.recargar runs after all files have been attempted, whatever their result.
     */
    public static String recargar() {
        String err = null;
        for (String n : ARCHIVOS) {
            Path f = Rangos.carpeta().resolve(n + ".json");
            try {
                Files.createDirectories(Rangos.carpeta());
                if (!Files.exists(f)) {
                    // The bundled default is copied only when the file is absent, so edits made on
                    // disk are never overwritten. If no bundled resource exists, nothing is
                    // written and that name gets no CFG entry.
                    try (var in = Secciones.class.getResourceAsStream("/clubzcore_defaults/" + n + ".json")) {
                        if (in != null) Files.write(f, in.readAllBytes());
                    }
                }
                if (Files.exists(f)) CFG.put(n, JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)));
            } catch (Exception ex) {
                WelvaTecCore.LOG.error("[Club Z Core] error en {}.json", n, ex);
                err = n + ".json: " + ex.getMessage();
            }
        }
        Cajas.recargar();
        return err;
    }

    /**
     * The first call loads lazily when the map is empty. If every file failed to load, the map
     * stays empty and each later call retries the whole reload. An unknown name yields a fresh
     * empty JsonObject. A caller that expects an array then gets an exception, which abrir and
     * accion catch.
     */
    static JsonElement cfg(String n) {
        if (CFG.isEmpty()) recargar();
        var e = CFG.get(n);
        return e == null ? new JsonObject() : e;
    }

    // --- despacho -----------------------------------------------------------

    public static void abrir(ServerPlayer p, String id, String aviso) {
        JsonObject v;
        try {
            // Any id not listed here falls through to pagina. An unknown section therefore still
            // renders, as a page from paginas.json or as an empty page titled with the id.
            v = switch (id) {
                case "diarias" -> diarias(p);
                case "fichas", "arsenal" -> tienda(p, id);
                case "cajas" -> Cajas.estado(p);
                case "bolsa" -> Bolsa.estado(p);
                case "subastas" -> Subastas.estado(p);
                case "mercado" -> Mercado.estado(p);
                case "titulos" -> titulos(p);
                case "eventos" -> eventos(p);
                case "tradeo", "tpa" -> jugadores(p, id);
                case "asistente" -> asistente(p);
                case "cosmeticos" -> Cosmeticos.vista(p);
                case "perfil" -> Perfil.estado(p);
                case "perfilde" -> PerfilDe.estado(p);
                case "duelos" -> Duelos.estado(p);
                case "pase" -> VistasTemporada.pase(p);
                case "semanales" -> VistasTemporada.semanales(p);
                case "temporada" -> VistasTemporada.temporada(p);
                case "t3historia", "t3carrera", "t3puntos", "t3asaltos" -> VistasTemporada.sub(p, id);
                default -> pagina(p, id);
            };
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] vista {}", id, ex);
            v = new JsonObject();
            v.addProperty("tipo", "pagina");
            v.addProperty("titulo", "Error");
            aviso = "Esa secci\u00f3n tuvo un error.";
        }
        // These fields are added after the builder runs, so they are always present and overwrite
        // any property of the same name that came from a config copy.
        v.addProperty("id", id);
        v.addProperty("fichas", fichas(p));
        v.addProperty("saldo", Economia.get().saldo(p.getUUID()));
        if (aviso != null) v.addProperty("aviso", aviso);
        JsonObject o = new JsonObject();
        o.addProperty("parcial", "vista");
        o.add("vista", v);
        // The client receives one string: {"parcial":"vista","vista":{...}}.
        PacketDistributor.sendToPlayer(p, new Red.Terminal(o.toString()));
    }

    /**
     * The limit -1 keeps trailing empty fields, so "seccion:x:" still yields three parts and
     * reaches a handler. t[0] is never checked. Strings with fewer than three parts are dropped
     * without any reply.
     */
    public static void accion(ServerPlayer p, String a) {
        String[] t = a.split(":", -1);
        if (t.length < 3) return;
        String id = t[1];
        String r;
        try {
            // Each handler returns null, an empty string or a notice, following the contract
            // described for this class. By convention, failure notices begin with "!".
            r = switch (id) {
                case "diarias" -> accionDiarias(p);
                case "fichas", "arsenal" -> accionTienda(p, id, t);
                case "cajas" -> Cajas.accion(p, t);
                case "bolsa" -> Bolsa.accion(p, t);
                case "subastas" -> Subastas.accion(p, t);
                case "mercado" -> Mercado.accion(p, t);
                case "titulos" -> accionTitulos(p, t);
                case "eventos" -> accionEventos(p, t);
                case "tradeo", "tpa" -> accionJugadores(p, id, t);
                case "asistente" -> accionAsistente(p, t);
                case "cosmeticos" -> Cosmeticos.accion(p, t);
                case "perfil" -> Perfil.accion(p, t);
                case "perfilde" -> PerfilDe.accion(p, t);
                case "duelos" -> Duelos.accion(p, t);
                case "pase" -> VistasTemporada.accionPase(p, t);
                case "semanales" -> VistasTemporada.accionSemanales(p, t);
                case "temporada" -> VistasTemporada.accionTemporada(p, t);
                case "t3historia", "t3carrera", "t3puntos", "t3asaltos" -> VistasTemporada.accionSub(p, t);
                default -> accionPagina(p, id, t);
            };
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] acci\u00f3n {}", a, ex);
            r = "!No se pudo hacer eso.";
        }
        if (r == null) return; // null: no se vuelve a mandar la vista
        // An empty result redraws with no notice: "" is turned into null before calling abrir.
        abrir(p, id, r.isEmpty() ? null : r);
    }

    // --- helpers compartidos por las secciones ------------------------------

    /**
     * Persistent data de KubeJS (kjs$getPersistentData) por reflection; si no
     * est\u00e1 disponible, el persistent data del jugador.
     */
    static net.minecraft.nbt.CompoundTag kjs(ServerPlayer p) {
        try {
            return (net.minecraft.nbt.CompoundTag) p.getClass().getMethod("kjs$getPersistentData").invoke(p);
        } catch (Exception e) {
            return p.getPersistentData();
        }
    }

    /**
     * A missing key reads as 0 through getInt.
     */
    public static int fichas(ServerPlayer p) {
        return kjs(p).getInt("welvatec_fichas");
    }

    /**
     * El primer \u00edtem que entrega un producto de tiendas.json, o null si no
     * existe.
     */
    public static String itemDeProducto(String tienda, String id) {
        try {
            for (var e : cfg("tiendas").getAsJsonObject().getAsJsonObject(tienda).getAsJsonArray("productos")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("id").getAsString().equals(id)) {
                    return o.getAsJsonArray("dar").get(0).getAsJsonObject().get("item").getAsString();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * n may be negative, and the balance is floored at 0. For example, a balance of 5 with n = -8
     * becomes 0. welvatec_fichas_total only grows, and only for positive n.
     */
    public static void darFichas(ServerPlayer p, int n) {
        var t = kjs(p);
        t.putInt("welvatec_fichas", Math.max(0, t.getInt("welvatec_fichas") + n));
        if (n > 0) t.putInt("welvatec_fichas_total", t.getInt("welvatec_fichas_total") + n);
    }

    /**
     * All or nothing. With a balance of 10, n = 12 returns false and leaves the balance untouched,
     * while n = 4 leaves 6. The lifetime total is not affected.
     */
    public static boolean quitarFichas(ServerPlayer p, int n) {
        var t = kjs(p);
        if (t.getInt("welvatec_fichas") < n) return false;
        t.putInt("welvatec_fichas", t.getInt("welvatec_fichas") - n);
        return true;
    }

    /**
     * ISO yyyy-MM-dd text. It is stored in welvatec_dia_ult and compared as a plain string.
     */
    static String hoy() {
        return java.time.LocalDate.now(LIMA).toString();
    }

    /**
     * Uses the default locale's grouping separator. For example, 1234567 gives "$1,234,567" under
     * an English locale.
     */
    static String formato(long n) {
        return "$" + String.format("%,d", n);
    }

    // --- \u00edtems (como comandos) ---------------------------------------------

    public static ItemStack item(ServerPlayer p, String s, int n) {
        try {
            var r = new ItemParser(p.registryAccess()).parse(new com.mojang.brigadier.StringReader(s));
            ItemStack st = new ItemStack(r.item(), Math.max(1, n), r.components());
            return st;
        } catch (Exception ex) {
            WelvaTecCore.LOG.warn("[Club Z Core] \u00edtem inv\u00e1lido en config: {}", s);
            return ItemStack.EMPTY;
        }
    }

    /**
     * Serialized tag of a single-item stack, sent to the client as an icon. Returns "" when
     * parsing or saving fails.
     */
    static String nbt(ServerPlayer p, String s) {
        ItemStack st = item(p, s, 1);
        if (st.isEmpty()) return "";
        try {
            return st.save(p.registryAccess()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Delivers n items in chunks no larger than the item's max stack size. For example, n = 100
     * with a max of 64 gives 64 and then 36. Whatever does not fit in the inventory is dropped at
     * the player. The string is re-parsed for each chunk, and an invalid item ends delivery
     * silently. n <= 0 gives nothing.
     */
    static void darItem(ServerPlayer p, String s, int n) {
        while (n > 0) {
            ItemStack st = item(p, s, 1);
            if (st.isEmpty()) return;
            int c = Math.min(n, st.getMaxStackSize());
            st.setCount(c);
            if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
            n -= c;
        }
    }

    /** Entrega una lista de \u00edtems de un JSON {item,n;dinero;fichas;comando}. */
    static void dar(ServerPlayer p, JsonArray dar, int veces) {
        for (int k = 0; k < veces; k++) {
            for (var e : dar) {
                JsonObject d = e.getAsJsonObject();
                if (d.has("item"))
                    darItem(p, d.get("item").getAsString(), d.has("n") ? d.get("n").getAsInt() : 1);
                if (d.has("dinero")) Economia.get().sumar(p.getUUID(), d.get("dinero").getAsLong());
                if (d.has("fichas")) darFichas(p, d.get("fichas").getAsInt());
                if (d.has("comando"))
                    p.server.getCommands().performPrefixedCommand(
                            p.server.createCommandSourceStack().withSuppressedOutput(),
                            d.get("comando").getAsString().replace("{jugador}", p.getGameProfile().getName()));
            }
        }
    }

    /**
     * On success it also triggers Asistentes.feliz, and it plays the success sound at a higher
     * pitch.
     */
    static void sonido(ServerPlayer p, boolean ok) {
        if (ok) Asistentes.feliz(p);
        p.playNotifySound(ok ? SoundEvents.PLAYER_LEVELUP : SoundEvents.VILLAGER_NO, SoundSource.MASTER,
                0.6f, ok ? 1.6f : 1.0f);
    }

    /** Aviso gris a todos los jugadores conectados. */
    static void todos(ServerPlayer p, String texto) {
        net.minecraft.network.chat.MutableComponent c = com.welvatec.core.util.Msg.gris(texto);
        p.server.getPlayerList().getPlayers().forEach(o -> o.sendSystemMessage(c));
    }

    // --- diarias --------------------------------------------------------------

    /** {d\u00eda a reclamar 1-7, racha a mostrar, 1 si ya reclam\u00f3 hoy}. */
    private static int[] diaDeHoy(ServerPlayer p) {
        var t = kjs(p);
        String ult = t.getString("welvatec_dia_ult");
        int racha = t.getInt("welvatec_dia_racha");
        String hoy = hoy(), ayer = java.time.LocalDate.now(LIMA).minusDays(1).toString();
        if (ult.equals(hoy)) return new int[]{racha, racha, 1};
        boolean sigue = ult.equals(ayer) && racha > 0;
        return new int[]{sigue ? (racha % 7) + 1 : 1, sigue ? racha % 7 : 0, 0};
    }

    private static int minutosJugados(ServerPlayer p) {
        // El mayor entre el contador propio y la estad\u00edstica vanilla PLAY_TIME
        // (1 min de juego = 1200 ticks).
        int kj = kjs(p).getInt("welvatec_min");
        int st = p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME)) / 1200;
        return Math.max(kj, st);
    }

    /**
     * falta is the number of minutes still required, with a default minimum of 30. The "dias"
     * array from the config is sent to the client unchanged.
     */
    private static JsonObject diarias(ServerPlayer p) {
        JsonObject c = cfg("diarias").getAsJsonObject();
        JsonObject v = new JsonObject();
        int[] d = diaDeHoy(p);
        int min = c.has("minutosMinimos") ? c.get("minutosMinimos").getAsInt() : 30;
        v.addProperty("tipo", "diarias");
        v.addProperty("titulo", "Recompensas diarias");
        v.addProperty("dia", d[0]);
        v.addProperty("racha", d[1]);
        v.addProperty("hecho", d[2] == 1);
        v.addProperty("falta", Math.max(0, min - minutosJugados(p)));
        v.add("dias", c.getAsJsonArray("dias"));
        return v;
    }

    /**
     * Checks run in order: already claimed today, then minutes played. The reward is taken from
     * dias[d[0] - 1], so the config needs seven entries, each with dinero, fichas and items keys.
     * Any missing entry or key throws, and accion turns that into a generic notice.
     */
    private static String accionDiarias(ServerPlayer p) {
        JsonObject c = cfg("diarias").getAsJsonObject();
        int[] d = diaDeHoy(p);
        if (d[2] == 1) return "!Ya reclamaste hoy: vuelve ma\u00f1ana.";
        int min = c.has("minutosMinimos") ? c.get("minutosMinimos").getAsInt() : 30;
        if (minutosJugados(p) < min)
            return "!Juega " + (min - minutosJugados(p)) + " min m\u00e1s para desbloquearlo.";
        JsonObject pr = c.getAsJsonArray("dias").get(d[0] - 1).getAsJsonObject();
        var t = kjs(p);
        // The date and streak are saved before any reward is given. racha takes the claimed day's
        // number, so tomorrow's claim continues from it.
        t.putString("welvatec_dia_ult", hoy());
        t.putInt("welvatec_dia_racha", d[0]);
        if (pr.get("dinero").getAsLong() > 0) Economia.get().sumar(p.getUUID(), pr.get("dinero").getAsLong());
        if (pr.get("fichas").getAsInt() > 0) darFichas(p, pr.get("fichas").getAsInt());
        for (var e : pr.getAsJsonArray("items"))
            darItem(p, e.getAsJsonObject().get("item").getAsString(), e.getAsJsonObject().get("n").getAsInt());
        sonido(p, true);
        // Only claiming day 7 is broadcast to everyone.
        if (d[0] == 7)
            todos(p, p.getGameProfile().getName() + " complet\u00f3 una racha de 7 d\u00edas y gan\u00f3 la caja grande.");
        WelvaTecCore.LOG.info("[Diarias] {} reclam\u00f3 el d\u00eda {}", p.getGameProfile().getName(), d[0]);
        return "D\u00eda " + d[0] + " reclamado.";
    }

    // --- tiendas --------------------------------------------------------------

    private static JsonObject tienda(ServerPlayer p, String id) {
        JsonObject t = cfg("tiendas").getAsJsonObject().getAsJsonObject(id).deepCopy();
        t.addProperty("tipo", "tienda");
        t.addProperty("titulo", t.get("nombre").getAsString());
        for (var e : t.getAsJsonArray("productos")) {
            JsonObject o = e.getAsJsonObject();
            o.remove("dar"); // la recompensa la sabe el servidor
            o.addProperty("nbt", nbt(p, o.get("icono").getAsString()));
        }
        return t;
    }

    /**
     * Expects "seccion:id:comprar:product:qty". The quantity is clamped to 1–64 and then to the
     * product's "max" (default 64). For example, a request for 100 with max 10 and precio 50 buys
     * 10 for 500. Because the loop never breaks, the last product with a matching id is the one
     * used. A non-numeric qty throws.
     */
    private static String accionTienda(ServerPlayer p, String id, String[] a) {
        if (a.length < 5 || !a[2].equals("comprar")) return "";
        int n = Math.max(1, Math.min(64, Integer.parseInt(a[4])));
        JsonObject pr = null;
        for (var e : cfg("tiendas").getAsJsonObject().getAsJsonObject(id).getAsJsonArray("productos"))
            if (e.getAsJsonObject().get("id").getAsString().equals(a[3])) pr = e.getAsJsonObject();
        if (pr == null) return "!Ese producto ya no existe.";
        n = Math.min(n, pr.has("max") ? pr.get("max").getAsInt() : 64);
        long total = pr.get("precio").getAsLong() * n;
        // A moneda of "dinero" charges through Economia. Any other value charges fichas.
        boolean dinero = "dinero".equals(pr.get("moneda").getAsString());
        // The charge happens before anything is delivered. A false result counts as not enough
        // funds, and nothing is given.
        if (dinero ? !Economia.get().quitar(p.getUUID(), total) : !quitarFichas(p, (int) total)) {
            sonido(p, false);
            return "!No te alcanza: cuesta " + (dinero ? formato(total) : total + " fichas") + ".";
        }
        dar(p, pr.getAsJsonArray("dar"), n);
        sonido(p, true);
        WelvaTecCore.LOG.info("[Tienda {}] {} compr\u00f3 {}x {} por {}", id, p.getGameProfile().getName(), n, a[3], total);
        // The broadcast goes out only for arsenal purchases paid with money.
        if (id.equals("arsenal") && dinero)
            todos(p, p.getGameProfile().getName() + " compr\u00f3 " + pr.get("nombre").getAsString()
                    + ". \u00a1Los zombis tiemblan!");
        return "Compraste " + n + "x " + pr.get("nombre").getAsString() + ".";
    }

    // --- t\u00edtulos ---------------------------------------------------------------

    private static List<String> titulosDe(ServerPlayer p) {
        String s = kjs(p).getString("welvatec_titulos");
        List<String> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.isBlank()) l.add(x.trim());
        return l;
    }

    /**
     * Appends the id only when it is absent and rewrites the whole string. The active title is not
     * changed.
     */
    public static void darTitulo(ServerPlayer p, String id) {
        var l = titulosDe(p);
        if (!l.contains(id)) l.add(id);
        kjs(p).putString("welvatec_titulos", String.join(",", l));
    }

    /**
     * Each config entry is deep-copied before "tiene" is added. Players with permission level 2
     * see every title as owned.
     */
    private static JsonObject titulos(ServerPlayer p) {
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "titulos");
        v.addProperty("titulo", "T\u00edtulos");
        var mios = titulosDe(p);
        v.addProperty("activo", kjs(p).getString("welvatec_titulo"));
        JsonArray arr = new JsonArray();
        for (var e : cfg("titulos").getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("tiene", mios.contains(t.get("id").getAsString()) || p.hasPermissions(2));
            arr.add(t);
        }
        v.add("lista", arr);
        return v;
    }

    /**
     * "comprar" buys, and only titles that have a "precio" in the config can be bought. Ownership
     * is checked before charging. A successful purchase grants the title and makes it active.
     * "quitar" clears the active title. Any other verb with a[3] selects that title, if the player
     * owns it or has permission level 2.
     */
    private static String accionTitulos(ServerPlayer p, String[] a) {
        if (a[2].equals("comprar") && a.length > 3) {
            JsonObject t = null;
            for (var e : cfg("titulos").getAsJsonArray())
                if (e.getAsJsonObject().get("id").getAsString().equals(a[3])) t = e.getAsJsonObject();
            if (t == null || !t.has("precio")) return "!Ese t\u00edtulo no se vende: se gana jugando.";
            if (titulosDe(p).contains(a[3])) return "!Ya lo tienes.";
            long precio = t.get("precio").getAsLong();
            if (!Economia.get().quitar(p.getUUID(), precio)) {
                sonido(p, false);
                return "!No te alcanza: " + formato(precio) + ".";
            }
            darTitulo(p, a[3]);
            kjs(p).putString("welvatec_titulo", a[3]);
            refrescarTitulo(p);
            sonido(p, true);
            return "Compraste el t\u00edtulo y ya lo est\u00e1s usando.";
        }
        if (a[2].equals("quitar")) {
            kjs(p).putString("welvatec_titulo", "");
            refrescarTitulo(p);
            return "T\u00edtulo quitado.";
        }
        if (a.length < 4) return "";
        if (!titulosDe(p).contains(a[3]) && !p.hasPermissions(2)) return "!Todav\u00eda no tienes ese t\u00edtulo.";
        kjs(p).putString("welvatec_titulo", a[3]);
        refrescarTitulo(p);
        sonido(p, true);
        return "T\u00edtulo cambiado.";
    }

    /**
     * Name and tab-list refresh let the new active title show up on the player.
     */
    private static void refrescarTitulo(ServerPlayer p) {
        p.refreshDisplayName();
        p.refreshTabListName();
    }

    // --- eventos ----------------------------------------------------------------

    private static String eventoActual = "", eventoDesc = "";
    private static boolean eventoArena;

    /** Fija el evento activo que se muestra en la secci\u00f3n de eventos. */
    public static void fijarEvento(String nombre, String desc, boolean arena) {
        eventoActual = nombre == null ? "" : nombre;
        eventoDesc = desc == null ? "" : desc;
        eventoArena = arena;
    }

    private static JsonObject eventos(ServerPlayer p) {
        JsonObject c = cfg("eventos").getAsJsonObject().deepCopy();
        c.addProperty("tipo", "eventos");
        c.addProperty("titulo", "Eventos");
        // getValue is 1 for Monday through 7 for Sunday, so hoy ranges from 0 (Monday) to 6
        // (Sunday).
        c.addProperty("hoy", java.time.LocalDate.now(LIMA).getDayOfWeek().getValue() - 1); // 0 lun
        c.addProperty("actual", eventoActual);
        c.addProperty("actualDesc", eventoDesc);
        c.addProperty("actualArena", eventoArena);
        return c;
    }

    /**
     * "entrar" runs the configured command as the player, with the player's own permissions. It
     * returns null so the events view is not resent. "fichas" opens the fichas shop directly and
     * returns null so accion does not redraw the events section over it.
     */
    private static String accionEventos(ServerPlayer p, String[] a) {
        if (a[2].equals("entrar")) {
            String cmd = cfg("eventos").getAsJsonObject().get("comandoEntrar").getAsString();
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), cmd);
            return null;
        }
        if (a[2].equals("fichas")) {
            abrir(p, "fichas", null);
            return null;
        }
        return "";
    }

    // --- asistente --------------------------------------------------------------

    private static JsonObject asistente(ServerPlayer p) {
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "asistente");
        v.addProperty("titulo", "Mi asistente");
        v.addProperty("oculto", Asistentes.oculto(p));
        v.addProperty("habla", Asistentes.hablador(p));
        v.addProperty("actual", Asistentes.colorIndice(p));
        JsonArray cs = new JsonArray();
        List<Asistentes.Color> lista = Asistentes.COLORES;
        for (int i = 0; i < lista.size(); i++) {
            Asistentes.Color c = lista.get(i);
            JsonObject j = new JsonObject();
            j.addProperty("nombre", c.nombre());
            j.addProperty("rgb", c.rgb());
            j.addProperty("precio", c.precio());
            j.addProperty("tiene", Asistentes.tieneColor(p, i));
            cs.add(j);
        }
        v.add("colores", cs);
        JsonObject cos = new JsonObject();
        for (Map.Entry<String, List<Asistentes.Cos>> en : Asistentes.COSMETICOS.entrySet()) {
            JsonArray l = new JsonArray();
            for (int i = 0; i < en.getValue().size(); i++) {
                Asistentes.Cos c = en.getValue().get(i);
                JsonObject j = new JsonObject();
                j.addProperty("nombre", c.nombre());
                j.addProperty("precio", c.precio());
                j.addProperty("tiene", Asistentes.tieneCos(p, en.getKey(), i));
                l.add(j);
            }
            JsonObject g = new JsonObject();
            g.add("lista", l);
            g.addProperty("actual", Asistentes.cosmetico(p, en.getKey()));
            cos.add(en.getKey(), g);
        }
        v.add("cosmeticos", cos);
        return v;
    }

    /**
     * "color" needs an index in a[3]. "cos" needs a category and an index and otherwise returns
     * "". The two toggles flip the current state and return "" so the view is redrawn showing it.
     */
    private static String accionAsistente(ServerPlayer p, String[] a) {
        return switch (a[2]) {
            case "color" -> Asistentes.usarColor(p, Integer.parseInt(a[3]));
            case "cos" -> a.length > 4 ? Asistentes.usarCos(p, a[3], Integer.parseInt(a[4])) : "";
            case "esconder" -> {
                Asistentes.esconder(p, !Asistentes.oculto(p));
                yield "";
            }
            case "habla" -> {
                Asistentes.fijarHablador(p, !Asistentes.hablador(p));
                yield "";
            }
            default -> "";
        };
    }

    // --- jugadores (tradeo seguro / tpa) ------------------------------------------

    private static JsonObject jugadores(ServerPlayer p, String id) {
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "jugadores");
        v.addProperty("titulo", id.equals("tradeo") ? "Tradeo seguro" : "Viajar a un jugador (tpa)");
        v.addProperty("ayuda", id.equals("tradeo")
                ? "Elige con qui\u00e9n tradear (a menos de 32 bloques). Se abre un cofre compartido: cada uno pone lo suyo y los dos aceptan. Tambi\u00e9n: /tradear <nick>."
                : "Elige a qui\u00e9n pedirle viajar. Tiene que aceptar. Tambi\u00e9n: /tpa <nick>.");
        JsonArray arr = new JsonArray();
        for (ServerPlayer o : p.server.getPlayerList().getPlayers()) {
            if (o == p) continue;
            JsonObject j = new JsonObject();
            j.addProperty("nick", o.getGameProfile().getName());
            j.addProperty("dist", o.level() == p.level() ? (int) Math.sqrt(o.distanceToSqr(p)) : -1);
            arr.add(j);
        }
        v.add("jugadores", arr);
        return v;
    }

    /**
     * Expects "seccion:id:elegir:nick". The player is looked up by exact name. A trade request
     * goes to Tradeo.pedir, and otherwise a tpa command runs as the requesting player.
     */
    private static String accionJugadores(ServerPlayer p, String id, String[] a) {
        if (a.length < 4 || !a[2].equals("elegir")) return "";
        ServerPlayer o = p.server.getPlayerList().getPlayerByName(a[3]);
        if (o == null) return "!Ese jugador ya no est\u00e1 conectado.";
        if (id.equals("tradeo")) return Tradeo.pedir(p, o);
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(),
                "tpa " + o.getGameProfile().getName());
        return "Solicitud de viaje enviada a " + o.getGameProfile().getName() + ".";
    }

    // --- p\u00e1ginas (el resto, desde paginas.json) --------------------------------

    private static JsonObject pagina(ServerPlayer p, String id) {
        JsonObject pags = cfg("paginas").getAsJsonObject();
        JsonObject v = pags.has(id) ? pags.getAsJsonObject(id).deepCopy() : new JsonObject();
        v.addProperty("tipo", "pagina");
        if (!v.has("titulo")) v.addProperty("titulo", id);
        if (v.has("botones"))
            for (var b : v.getAsJsonArray("botones")) {
                JsonObject bo = b.getAsJsonObject();
                bo.addProperty("url", bo.has("url"));
                bo.remove("comando");
            }
        return v;
    }

    /**
     * a[3] is the button's index in the config array. A url is sent as a clickable chat link, and
     * a command runs as the player. A "cerrar" value of true returns null, so the view is not
     * redrawn.
     */
    private static String accionPagina(ServerPlayer p, String id, String[] a) {
        // {"a":"seccion:paginaX:boton:0"} -- el comando y la url se leen de la
        // config del servidor, no de lo que manda el cliente.
        if (a.length < 4 || !a[2].equals("boton")) return "";
        JsonObject b = cfg("paginas").getAsJsonObject().getAsJsonObject(id)
                .getAsJsonArray("botones").get(Integer.parseInt(a[3])).getAsJsonObject();
        if (b.has("url"))
            p.sendSystemMessage(Component.literal("\u00bb " + b.get("texto").getAsString() + ": ")
                    .append(Component.literal("[ ABRIR ]").withStyle(s -> s.withColor(0x5CFF8A).withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, b.get("url").getAsString())))));
        if (b.has("comando"))
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), b.get("comando").getAsString());
        return b.has("cerrar") && b.get("cerrar").getAsBoolean() ? null : "";
    }
}
