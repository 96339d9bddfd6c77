/*
 * Runs a weekly-restocking market in which the server store and player suppliers sell configured
 * products, and the state is saved with the overworld. Actions arrive through accion, which loads
 * the shared instance via get(), calls asegurar so every configured product has a store stock
 * entry, and then runs comprar, tomar, surtir, fijarPrecio or cancelar. All of these change the
 * store stock map and the contract list, then call setDirty so save writes them out. estado builds
 * the JSON view from the same state, and alTick refills store stock once on the configured
 * weekday.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * MERCADO DE PROVEEDORES
 *
 *   - La tienda del servidor vende su stock, que se repone una vez por
 *     semana (el día se configura).
 *   - Los jugadores "toman contrato" de un producto entregando una prueba
 *     de entrada, que se vuelve sus primeras unidades a la venta. Los
 *     nuevos proveedores se anuncian.
 *   - Cada producto puede tener varios proveedores a precios distintos.
 *     El comprador SIEMPRE compra al MÁS BARATO.
 *   - El proveedor cobra cada venta menos la comisión del servidor.
 *   - El precio por unidad se ajusta entre el mínimo y el máximo del producto.
 *   - Comisión, topes, día de reposición, categorías y productos vienen de
 *     la sección "mercado" del config.
 */
public final class Mercado extends SavedData {

    /**
     * One supplier's listing for one product. Units sold drop both stock and prueba, so stock
     * minus prueba is always the part the supplier stocked from their own inventory, and only that
     * part is refunded on cancel.
     */
    static final class Contrato {
        long id;
        UUID uuid;
        String nick;
        String prod;
        long precio;
        long ganado;     // lo que ya le pagaron a este proveedor
        int stock;       // unidades disponibles AHORA
        int vendidas;    // histórico de su contrato
        int prueba;      // cuántas de su stock son de la prueba de entrada
    }

    /** Stock del servidor por producto (se repone el día de reposición). */
    final Map<String, Integer> stockServ = new HashMap<>();
    /**
     * Insertion order is kept, so contracts that tie on price are offered in the order they were
     * signed, because the list sorts used in comprar and estado are stable.
     */
    final List<Contrato> contratos = new ArrayList<>();
    /**
     * Holds the ISO date of the last refill. The empty default never matches a real date, so the
     * first refill day always runs.
     */
    String ultimaReposicion = ""; // yyyy-MM-dd
    /**
     * Next contract id, handed out with post-increment in tomar and saved, so ids stay unique
     * across restarts.
     */
    long siguiente = 1;

    /**
     * Returns the single instance stored under this key in the overworld data storage. On first
     * use it is created through FABRICA, by loading saved data with cargar or, when none exists,
     * by calling the empty constructor.
     */
    static Mercado get() {
        return Economia.servidor().overworld().getDataStorage()
                .computeIfAbsent(FABRICA, "clubzcore_mercado");
    }

    // ════════ CONFIG ════════

    static JsonObject cfg() {
        // If the section is missing or not an object, an empty object is used, so every has()
        // check below fails and each setting takes its default.
        JsonElement e = Secciones.cfg("mercado");
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /**
     * This is the fraction of each sale the server keeps. A supplier receives (1 − commission) of
     * the sale, so with the default 0.30 a sale of 100 pays out 70.
     */
    private static double comision() {
        return cfg().has("comisionServidor") ? cfg().get("comisionServidor").getAsDouble() : 0.30;
    }
    private static int maxContratos() {
        return cfg().has("maxContratos") ? cfg().get("maxContratos").getAsInt() : 3;
    }
    private static int maxStock() {
        return cfg().has("maxStock") ? cfg().get("maxStock").getAsInt() : 2304;
    }
    /**
     * valueOf needs an exact enum name such as "MONDAY". A missing key, a null or a bad name all
     * throw, and the catch then falls back to FRIDAY.
     */
    private static DayOfWeek diaReposicion() {
        try { return DayOfWeek.valueOf(cfg().get("diaReposicion").getAsString()); }
        catch (Exception e) { return DayOfWeek.FRIDAY; }
    }

    /**
     * Builds an id-keyed map that keeps the config order, which is the order estado lists products
     * in. If two entries share an id, the later one replaces the earlier value but keeps the first
     * one's position.
     */
    static Map<String, JsonObject> productos() {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        if (cfg().has("productos")) {
            for (JsonElement e : cfg().getAsJsonArray("productos")) {
                JsonObject o = e.getAsJsonObject();
                m.put(o.get("id").getAsString(), o);
            }
        }
        return m;
    }

    // ════════ PERSISTENCIA ════════

    private static final SavedData.Factory<Mercado> FABRICA =
            new SavedData.Factory<>(Mercado::new, Mercado::cargar, null);

    /**
     * Used by the factory when no saved data exists. All fields keep their declared defaults.
     */
    public Mercado() {}

    /**
     * Reads back every field that save writes. Keys that are missing read as 0 or the empty
     * string, which is why siguiente is raised to at least 1 so new ids never start at 0.
     */
    private static Mercado cargar(CompoundTag t, HolderLookup.Provider pr) {
        Mercado m = new Mercado();
        m.siguiente = Math.max(1, t.getLong("siguiente"));
        m.ultimaReposicion = t.getString("ultimaReposicion");
        CompoundTag s = t.getCompound("stockServ");
        for (String k : s.getAllKeys()) m.stockServ.put(k, s.getInt(k));
        // Each entry is cast to CompoundTag, and the list is requested with the matching element
        // type so that cast holds.
        for (Tag x : t.getList("contratos", 10)) {
            CompoundTag o = (CompoundTag) x;
            Contrato c = new Contrato();
            c.id = o.getLong("id");
            c.uuid = o.getUUID("uuid");
            c.nick = o.getString("nick");
            c.prod = o.getString("prod");
            c.precio = o.getLong("precio");
            c.ganado = o.getLong("ganado");
            c.stock = o.getInt("stock");
            c.vendidas = o.getInt("vendidas");
            c.prueba = o.getInt("prueba");
            m.contratos.add(c);
        }
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider pr) {
        CompoundTag s = new CompoundTag();
        // Each product id becomes an int key in the nested tag. cargar walks those keys back into
        // the map.
        stockServ.forEach(s::putInt);
        ListTag l = new ListTag();
        for (Contrato c : contratos) {
            CompoundTag o = new CompoundTag();
            o.putLong("id", c.id);
            o.putUUID("uuid", c.uuid);
            o.putString("nick", c.nick);
            o.putString("prod", c.prod);
            o.putLong("precio", c.precio);
            o.putLong("ganado", c.ganado);
            o.putInt("stock", c.stock);
            o.putInt("vendidas", c.vendidas);
            o.putInt("prueba", c.prueba);
            l.add(o);
        }
        t.putLong("siguiente", siguiente);
        t.putString("ultimaReposicion", ultimaReposicion);
        t.put("stockServ", s);
        t.put("contratos", l);
        return t;
    }

    /**
     * Adds a store stock entry, using stockInicial or 0, for any configured product that has none
     * yet. Existing counts are left alone, and entries for products removed from the config are
     * never deleted. The data is marked dirty only when something was added.
     */
    private void asegurar() {
        boolean cambio = false;
        for (Map.Entry<String, JsonObject> e : productos().entrySet()) {
            if (!stockServ.containsKey(e.getKey())) {
                stockServ.put(e.getKey(),
                        e.getValue().has("stockInicial") ? e.getValue().get("stockInicial").getAsInt() : 0);
                cambio = true;
            }
        }
        if (cambio) setDirty();
    }

    // ════════ REPOSICIÓN SEMANAL ════════

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs only every 1200 server ticks (about once a minute at the standard 20 ticks per
        // second) and only after the economy has a server.
        if (Economia.servidor() == null || e.getServer().getTickCount() % 1200 != 0) return;
        try {
            // The weekday and date come from the Secciones.LIMA zone, not from the server clock's
            // default zone.
            LocalDate hoy = LocalDate.now(Secciones.LIMA);
            if (hoy.getDayOfWeek() != diaReposicion()) return;
            Mercado m = get();
            // Many checks fall on the refill day. Comparing against the saved date makes only the
            // first one refill, and storing the date right after reponer keeps later checks that
            // day from refilling again.
            if (hoy.toString().equals(m.ultimaReposicion)) return; // ya se repuso hoy
            m.reponer();
            m.ultimaReposicion = hoy.toString();
            m.setDirty();
            MutableComponent aviso = Msg.ok(
                    "Mercado: la tienda del servidor se repuso. " +
                    "Hasta el próximo " + nombreDia(diaReposicion()) + " solo venden los proveedores.");
            e.getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(aviso));
            WelvaTecCore.LOG.info("[MERCADO] reposición semanal {}", hoy);
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[MERCADO] reposición", ex);
        }
    }

    /** Sube el stock del servidor hasta su tope POR PRODUCTO. */
    void reponer() {
        // asegurar runs first so products added to the config get an entry before merging.
        asegurar();
        for (Map.Entry<String, JsonObject> e : productos().entrySet()) {
            int rep = e.getValue().has("reposicion") ? e.getValue().get("reposicion").getAsInt() : 0;
            // merge with max raises stock to the refill target but never lowers it. For example,
            // 40 left with reposicion 64 becomes 64, while 100 left stays 100.
            stockServ.merge(e.getKey(), rep, Math::max);
        }
    }

    // ════════ INVENTARIO ════════

    private static boolean igual(ItemStack a, ItemStack plantilla) {
        // Empty slots never match. Otherwise the item type and its components must equal the
        // template's.
        return !a.isEmpty() && ItemStack.isSameItemSameComponents(a, plantilla);
    }

    /**
     * Counts matching units in the player's main items list by comparing against a one-unit
     * template from Secciones.item. If the template is empty, the count is 0.
     */
    static int contar(ServerPlayer p, String item) {
        ItemStack pl = Secciones.item(p, item, 1);
        if (pl.isEmpty()) return 0;
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (igual(s, pl)) n += s.getCount();
        return n;
    }

    /**
     * Removes n units across matching stacks in slot order, shrinking each in place until n
     * reaches 0. It does not check that enough exist, so callers first compare against contar.
     */
    static void quitar(ServerPlayer p, String item, int n) {
        ItemStack pl = Secciones.item(p, item, 1);
        for (ItemStack s : p.getInventory().items) {
            if (n <= 0) return;
            if (igual(s, pl)) {
                int k = Math.min(n, s.getCount());
                s.shrink(k);
                n -= k;
            }
        }
    }

    private static String nombre(JsonObject pr) {
        return pr.has("nombre") ? pr.get("nombre").getAsString() : pr.get("id").getAsString();
    }

    /**
     * Matches on both id and owner, so a player cannot act on someone else's contract by guessing
     * its id. When nothing matches, the actions return "".
     */
    private Contrato contrato(long id, UUID dueno) {
        for (Contrato c : contratos) if (c.id == id && c.uuid.equals(dueno)) return c;
        return null;
    }

    // ════════ ESTADO ════════

    static JsonObject estado(ServerPlayer p) {
        // The state is read after asegurar so newly configured products show their starting store
        // stock.
        Mercado m = get();
        m.asegurar();
        JsonObject cfg = cfg();
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "mercado");
        v.addProperty("titulo", "Mercado de proveedores");
        v.addProperty("comision", comision());
        v.addProperty("reposicion", nombreDia(diaReposicion()));
        if (cfg.has("ayuda")) v.addProperty("ayuda", cfg.get("ayuda").getAsString());
        v.add("categorias", cfg.has("categorias") ? cfg.getAsJsonArray("categorias") : new JsonArray());
        JsonArray prods = new JsonArray(), mis = new JsonArray();
        Map<String, JsonObject> ps = productos();
        for (JsonObject pr : ps.values()) {
            String id = pr.get("id").getAsString();
            String item = pr.get("item").getAsString();
            JsonObject j = new JsonObject();
            j.addProperty("id", id);
            j.addProperty("nombre", nombre(pr));
            j.addProperty("cat", pr.has("cat") ? pr.get("cat").getAsString() : "");
            j.addProperty("nbt", Secciones.nbt(p, item));
            j.addProperty("icono", item);
            j.addProperty("base", pr.get("precio").getAsLong());
            j.addProperty("min", pr.has("min") ? pr.get("min").getAsLong() : 1);
            // When no max is configured, the ceiling defaults to three times the base price, the
            // same rule fijarPrecio enforces.
            j.addProperty("max", pr.has("max") ? pr.get("max").getAsLong() : pr.get("precio").getAsLong() * 3);
            j.addProperty("tengo", contar(p, item));
            // vendedores vigentes: servidor + contratos, del más barato al más caro
            List<JsonObject> vend = new ArrayList<>();
            // The store appears as a seller only while it has stock, and then always at the
            // configured base price.
            int serv = m.stockServ.getOrDefault(id, 0);
            if (serv > 0) {
                JsonObject s = new JsonObject();
                s.addProperty("nick", "Tienda del servidor");
                s.addProperty("precio", pr.get("precio").getAsLong());
                s.addProperty("stock", serv);
                s.addProperty("servidor", true);
                vend.add(s);
            }
            boolean tengoContrato = false;
            for (Contrato c : m.contratos) {
                if (!c.prod.equals(id)) continue;
                boolean mio = c.uuid.equals(p.getUUID());
                // This is set before the stock check, so a player whose contract is sold out is
                // still marked as a supplier.
                tengoContrato |= mio;
                if (c.stock <= 0) continue;
                JsonObject s = new JsonObject();
                s.addProperty("nick", c.nick);
                s.addProperty("precio", c.precio);
                s.addProperty("stock", c.stock);
                s.addProperty("mio", mio);
                vend.add(s);
            }
            // Sorted by price, and on equal price the store entry sorts after suppliers. This
            // matches the order comprar fills from, except that comprar also skips the buyer's own
            // contracts.
            vend.sort(Comparator.comparingLong((JsonObject o) -> o.get("precio").getAsLong())
                    .thenComparing(o -> o.has("servidor") ? 1 : 0));
            JsonArray va = new JsonArray();
            int total = 0;
            for (JsonObject o : vend) {
                total += o.get("stock").getAsInt();
                // Only the first 30 sellers are sent, but total still adds the stock of every
                // seller.
                if (va.size() < 30) va.add(o);
            }
            j.add("vendedores", va);
            j.addProperty("total", total);
            // This counts all contracts for the product, including those with zero stock.
            j.addProperty("proveedores", (int) m.contratos.stream().filter(c -> c.prod.equals(id)).count());
            j.addProperty("tengoContrato", tengoContrato);
            // requisito de prueba de entrada
            JsonArray prueba = new JsonArray();
            if (pr.has("prueba")) {
                for (JsonElement e : pr.getAsJsonArray("prueba")) {
                    JsonObject q = e.getAsJsonObject();
                    JsonObject r = new JsonObject();
                    String it = q.get("item").getAsString();
                    r.addProperty("nbt", Secciones.nbt(p, it));
                    r.addProperty("icono", it);
                    r.addProperty("n", q.get("n").getAsInt());
                    r.addProperty("tengo", contar(p, it));
                    prueba.add(r);
                }
            }
            j.add("prueba", prueba);
            j.addProperty("stockPrueba", pr.has("stockPrueba") ? pr.get("stockPrueba").getAsInt() : 0);
            prods.add(j);
        }
        // The player's own contracts are listed separately. Contracts whose product left the
        // config are skipped here, but they are kept in the saved state.
        for (Contrato c : m.contratos) {
            if (!c.uuid.equals(p.getUUID())) continue;
            JsonObject pr = ps.get(c.prod);
            if (pr == null) continue;
            JsonObject j = new JsonObject();
            j.addProperty("cid", c.id);
            j.addProperty("prod", c.prod);
            j.addProperty("nombre", nombre(pr));
            j.addProperty("nbt", Secciones.nbt(p, pr.get("item").getAsString()));
            j.addProperty("icono", pr.get("item").getAsString());
            j.addProperty("precio", c.precio);
            j.addProperty("stock", c.stock);
            j.addProperty("vendidas", c.vendidas);
            j.addProperty("prueba", c.prueba);
            j.addProperty("ganado", c.ganado);
            j.addProperty("min", pr.has("min") ? pr.get("min").getAsLong() : 1);
            j.addProperty("max", pr.has("max") ? pr.get("max").getAsLong() : pr.get("precio").getAsLong() * 3);
            j.addProperty("tengo", contar(p, pr.get("item").getAsString()));
            mis.add(j);
        }
        v.add("productos", prods);
        v.add("mis", mis);
        v.addProperty("maxContratos", maxContratos());
        v.addProperty("maxStock", maxStock());
        return v;
    }

    private static String nombreDia(DayOfWeek d) {
        return switch (d) {
            case MONDAY -> "lunes";
            case TUESDAY -> "martes";
            case WEDNESDAY -> "miércoles";
            case THURSDAY -> "jueves";
            case FRIDAY -> "viernes";
            case SATURDAY -> "sábado";
            default -> "domingo";
        };
    }

    // ════════ ACCIONES ════════

    static String accion(ServerPlayer p, String[] a) {
        Mercado m = get();
        m.asegurar();
        // a[2] selects the action, and a[3] and a[4] are its arguments. A bad number makes the
        // parse throw, and an unknown action returns "". Returned strings that start with "!"
        // report a refusal.
        return switch (a[2]) {
            case "comprar" -> m.comprar(p, a[3], Integer.parseInt(a[4]));
            case "tomar" -> m.tomar(p, a[3]);
            case "surtir" -> m.surtir(p, Long.parseLong(a[3]));
            case "precio" -> m.fijarPrecio(p, Long.parseLong(a[3]), Long.parseLong(a[4]));
            case "cancelar" -> m.cancelar(p, Long.parseLong(a[3]));
            default -> "";
        };
    }

    /** Compra llenando del MÁS BARATO al más caro (servidor incluido). */
    private String comprar(ServerPlayer p, String prod, int cant) {
        JsonObject pr = productos().get(prod);
        if (pr == null) return "!Ese producto ya no está.";
        // The amount is clamped to 1..576 (nine stacks of 64), so zero or negative requests buy
        // one unit.
        cant = Math.max(1, Math.min(cant, 64 * 9)); // tope de una compra
        long base = pr.get("precio").getAsLong();

        // fuentes con stock, del más barato al más caro (a igual precio, el servidor va al final)
        record Fuente(Contrato c, long precio, int stock) {}
        List<Fuente> fs = new ArrayList<>();
        for (Contrato c : contratos) {
            // The buyer's own contracts are excluded, so a player never buys from themselves.
            if (c.prod.equals(prod) && c.stock > 0 && !c.uuid.equals(p.getUUID())) {
                fs.add(new Fuente(c, c.precio, c.stock));
            }
        }
        int serv = stockServ.getOrDefault(prod, 0);
        if (serv > 0) fs.add(new Fuente(null, base, serv));
        // Cheapest first, and on a tie the store (c == null) goes last. For example, with a
        // contract at 15 holding 3, a contract at 20 holding 10 and the store at 20 holding 50,
        // buying 8 takes 3 at 15 and 5 from the contract at 20, for a total of 145, and leaves the
        // store untouched.
        fs.sort(Comparator.comparingLong(Fuente::precio)
                .thenComparing(f -> f.c() == null ? 1 : 0));

        int falta = cant;
        long total = 0;
        Map<Fuente, Integer> toma = new LinkedHashMap<>();
        // The whole purchase is planned before anything changes. If a source runs short, the rest
        // is taken from the next source, and whatever remains unfilled stays in falta.
        for (Fuente f : fs) {
            if (falta <= 0) break;
            int k = Math.min(falta, f.stock());
            toma.put(f, k);
            total += k * f.precio();
            falta -= k;
        }
        int compradas = cant - falta;
        if (compradas <= 0) {
            Secciones.sonido(p, false);
            return "!Agotado: nadie tiene " + nombre(pr) + " ahora. La tienda se repone el "
                    + nombreDia(diaReposicion()) + ".";
        }
        // Money is taken before any stock or payout changes. If the buyer cannot pay, the method
        // returns with the market unchanged.
        if (!Economia.get().quitar(p.getUUID(), total)) {
            Secciones.sonido(p, false);
            return "!No te alcanza: " + compradas + " cuestan " + Secciones.formato(total) + ".";
        }
        // reparto: cada proveedor cobra la venta menos la comisión; la tienda del servidor descuenta su stock
        double parte = 1.0 - comision();
        for (Map.Entry<Fuente, Integer> e : toma.entrySet()) {
            Fuente f = e.getKey();
            int k = e.getValue();
            if (f.c() == null) {
                // Store stock just goes down, and no one is paid for store units.
                stockServ.put(prod, stockServ.getOrDefault(prod, 0) - k);
            } else {
                Contrato c = f.c();
                // The payout is rounded to a whole amount. For example, 5 units at 20 with
                // commission 0.30 gives round(100 × 0.7) = 70.
                long pago = Math.round(k * f.precio() * parte);
                c.stock -= k;
                c.vendidas += k;
                // Sold units count against the entry proof first, clamped at 0. For example,
                // prueba 10 and a sale of 4 leaves prueba 6, so the refundable part, stock minus
                // prueba, is unchanged by the sale.
                c.prueba = Math.max(0, c.prueba - k);
                c.ganado += pago;
                Economia.get().sumar(c.uuid, pago);
                ServerPlayer dueno = p.server.getPlayerList().getPlayer(c.uuid);
                if (dueno != null) {
                    dueno.sendSystemMessage(Msg.ok("Mercado: vendiste " + k + " " + nombre(pr)
                            + " a " + p.getGameProfile().getName() + " · cobraste "
                            + Secciones.formato(pago) + "."));
                }
                WelvaTecCore.LOG.info("[MERCADO] {} compró {} {} a {} por {} (proveedor cobra {})",
                        p.getGameProfile().getName(), k, prod, c.nick,
                        k * f.precio(), pago);
            }
        }
        // The buyer receives only the units actually filled, which can be fewer than asked when
        // sources ran out, as noted in the reply.
        Secciones.darItem(p, pr.get("item").getAsString(), compradas);
        setDirty();
        Secciones.sonido(p, true);
        return "Compraste " + compradas + " " + nombre(pr) + " por " + Secciones.formato(total)
                + (falta > 0 ? " (no había más)." : ".");
    }

    /** Firma contrato de proveedor: requisito puntual de entrada (NO semanal). */
    private String tomar(ServerPlayer p, String prod) {
        JsonObject pr = productos().get(prod);
        if (pr == null) return "!Ese producto ya no está.";
        // A player holds at most one contract per product, and that duplicate check comes before
        // the contract limit.
        long mios = contratos.stream().filter(c -> c.uuid.equals(p.getUUID())).count();
        if (contratos.stream().anyMatch(c -> c.uuid.equals(p.getUUID()) && c.prod.equals(prod))) {
            return "!Ya eres proveedor de " + nombre(pr) + ".";
        }
        if (mios >= maxContratos()) return "!Máximo " + maxContratos() + " contratos a la vez.";
        // la prueba de postulante se consume (sale al mercado como stock inicial)
        JsonArray prueba = pr.has("prueba") ? pr.getAsJsonArray("prueba") : new JsonArray();
        // Every proof item is checked before any is removed, so a player who is missing one item
        // loses nothing.
        for (JsonElement e : prueba) {
            JsonObject q = e.getAsJsonObject();
            int n = q.get("n").getAsInt();
            int tengo = contar(p, q.get("item").getAsString());
            if (tengo < n) {
                Secciones.sonido(p, false);
                return "!Te falta prueba: " + (n - tengo) + " de "
                        + Secciones.item(p, q.get("item").getAsString(), 1).getHoverName().getString() + ".";
            }
        }
        for (JsonElement e : prueba) {
            JsonObject q = e.getAsJsonObject();
            quitar(p, q.get("item").getAsString(), q.get("n").getAsInt());
        }
        // The new contract starts at the base price, with stockPrueba units already for sale. All
        // of them are marked as proof, so they can be sold but not refunded.
        Contrato c = new Contrato();
        c.id = siguiente++;
        c.uuid = p.getUUID();
        c.nick = p.getGameProfile().getName();
        c.prod = prod;
        c.precio = pr.get("precio").getAsLong();
        c.stock = pr.has("stockPrueba") ? pr.get("stockPrueba").getAsInt() : 0;
        c.prueba = c.stock;
        contratos.add(c);
        setDirty();
        Secciones.sonido(p, true);
        Secciones.todos(p, "Mercado: " + c.nick + " es nuevo proveedor de " + nombre(pr) + ".");
        WelvaTecCore.LOG.info("[MERCADO] {} tomó el contrato de {} (stock inicial {})",
                c.nick, prod, c.stock);
        return "¡Contrato firmado! Tu prueba se volvió " + c.stock +
                " unidades a la venta. Surte más desde MIS CONTRATOS.";
    }

    /** Surte desde la mochila al stock del contrato. */
    private String surtir(ServerPlayer p, long cid) {
        Contrato c = contrato(cid, p.getUUID());
        if (c == null) return "";
        JsonObject pr = productos().get(c.prod);
        if (pr == null) return "!Ese producto ya no está en el mercado.";
        String item = pr.get("item").getAsString();
        // Refilling is capped at maxStock. For example, with the default 2304, a stock of 2000 and
        // 500 units in the inventory, only 304 are moved.
        int libre = maxStock() - c.stock;
        if (libre <= 0) return "!Tu stock está lleno (" + maxStock() + ").";
        int k = Math.min(libre, contar(p, item));
        if (k <= 0) return "!No tienes " + nombre(pr) + " en el inventario.";
        quitar(p, item, k);
        c.stock += k;
        setDirty();
        Secciones.sonido(p, true);
        WelvaTecCore.LOG.info("[MERCADO] {} surtió {} {}", c.nick, k, c.prod);
        return "Surtiste " + k + " " + nombre(pr) + ". Stock: " + c.stock + ".";
    }

    /**
     * The requested price is clamped to the product's range. With no min or max and a base of 10,
     * the range is 1..30, so asking 50 gives 30 and asking 0 gives 1.
     */
    private String fijarPrecio(ServerPlayer p, long cid, long precio) {
        Contrato c = contrato(cid, p.getUUID());
        if (c == null) return "";
        JsonObject pr = productos().get(c.prod);
        if (pr == null) return "";
        long min = pr.has("min") ? pr.get("min").getAsLong() : 1;
        long max = pr.has("max") ? pr.get("max").getAsLong() : pr.get("precio").getAsLong() * 3;
        c.precio = Math.max(min, Math.min(max, precio));
        setDirty();
        return "Precio de " + nombre(pr) + ": " + Secciones.formato(c.precio) + " c/u.";
    }

    /** Cancela el contrato: devuelve el stock surtido (no lo que queda de la prueba). */
    private String cancelar(ServerPlayer p, long cid) {
        Contrato c = contrato(cid, p.getUUID());
        if (c == null) return "";
        JsonObject pr = productos().get(c.prod);
        // The contract is removed even if its product left the config. Its earnings stay paid, and
        // in that case nothing is handed back.
        contratos.remove(c);
        // Only units the supplier stocked themselves are returned. For example, stock 30 with
        // prueba 10 returns 20.
        int devolver = Math.max(0, c.stock - c.prueba); // la prueba no se devuelve
        if (pr != null && devolver > 0) Secciones.darItem(p, pr.get("item").getAsString(), devolver);
        setDirty();
        WelvaTecCore.LOG.info("[MERCADO] {} canceló el contrato de {} (devuelto {}, prueba sin vender {})",
                c.nick, c.prod, devolver, c.prueba);
        return "Contrato cancelado. Te devolvimos " + devolver + " unidades que surtiste " +
                "(lo de la prueba no se devuelve).";
    }
}
