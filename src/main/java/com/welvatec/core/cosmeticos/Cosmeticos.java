/*
 * Keeps each player's cosmetic choices, one entry per category from a static catalog, and the
 * vouchers that unlock them, all stored as integers in the player's progreso map under keys
 * starting with "jcos:". usar is the single path that unlocks and equips: it checks tiene, spends
 * a voucher or money, records ownership and the equipped index, saves, then rebuilds the whole
 * equipped table and sends it to every online player through enviarATodos. vista and accion serve
 * the tablet screen, registrar adds the /cosmeticos commands, and the login and logout handlers
 * resend the table whenever the player list changes.
 */
package com.welvatec.core.cosmeticos;

import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Cosméticos del jugador (alas, cabeza, aura). UI en el tablet (sección cosmeticos).
 *  Los vales (/cosmeticos vale &lt;jugador&gt; [n], 1-20) permiten estrenar uno gratis
 *  en lugar de pagar su precio de tienda. */
public final class Cosmeticos {
    private Cosmeticos() {}

    /** Catálogo por categoría (id, nombre, precio). */
    public static final Map<String, List<Asistentes.Cos>> CATALOGO = new LinkedHashMap<>();

    public static int puesto(ServerPlayer p, String cat) {
        // Reads the saved index and clamps it into the list: with 12 wing entries a stored 15
        // becomes 11 and a stored -3 becomes 0, so later get(i) calls stay in range.
        int i = Adjuntos.de(p).progreso.getOrDefault("jcos:" + cat, 0);
        return Math.max(0, Math.min(CATALOGO.get(cat).size() - 1, i));
    }

    public static int vales(ServerPlayer p) {
        // A missing key counts as zero vouchers.
        return Adjuntos.de(p).progreso.getOrDefault("jcos:vales", 0);
    }

    /** Lo tiene desbloqueado: gratis, admin, benefactor en exclusivos (precio &lt; 0)
     *  o ya comprado. */
    public static boolean tiene(ServerPlayer p, String cat, int i) {
        // Checks run in order: price 0 or permission level 2 unlock everything, a negative price
        // needs the benefactor rank, and anything else needs the "jcos:<cat>:<id>" flag set by
        // usar or the dar command.
        Asistentes.Cos c = CATALOGO.get(cat).get(i);
        if (c.precio() == 0 || p.hasPermissions(2)) return true;
        // Exclusivos de donador: benefactor en adelante.
        if (c.precio() < 0 && Rangos.puede(p, "welvatec.benefactor")) return true;
        return Adjuntos.de(p).progreso.getOrDefault("jcos:" + cat + ":" + c.id(), 0) > 0;
    }

    /** Usa / quita / compra para equiparte. Devuelve mensaje. */
    public static String usar(ServerPlayer p, String cat, int i) {
        List<Asistentes.Cos> l = CATALOGO.get(cat);
        // An unknown category or out-of-range index yields an empty message and changes nothing.
        if (l == null || i < 0 || i >= l.size()) return "";
        Asistentes.Cos c = l.get(i);
        DatosJugador d = Adjuntos.de(p);
        String extra = "";
        // Only locked items cost anything; owned, free or admin-unlocked items are equipped
        // without spending a voucher or money.
        if (!tiene(p, cat, i)) {
            // Rank-exclusive items return before the voucher check, so a voucher is never spent on
            // them. Failure messages start with "!", success messages don't.
            if (c.precio() < 0) return "!Es exclusivo del rango Benefactor (tienda VIP).";
            int v = vales(p);
            if (v > 0) {                              // un vale lo cubre (queda comprado para siempre)
                // The lowered voucher count is only put in memory here; it is saved together with
                // the ownership flag and index at Adjuntos.guardar below.
                d.progreso.put("jcos:vales", v - 1);
                extra = " Usaste un vale (te quedan " + (v - 1) + ").";
            } else if (!Economia.get().quitar(p.getUUID(), c.precio())) {
                // When the charge fails nothing has been written yet, so returning leaves the
                // player's data untouched. The price is printed with thousands grouping from the
                // default locale, e.g. 150000 as $150,000.
                return "!No te alcanza: $" + String.format("%,d", c.precio()) + ".";
            }
            // Ownership is keyed by id rather than index, so a purchase stays tied to the item
            // itself.
            d.progreso.put("jcos:" + cat + ":" + c.id(), 1);
            // Se "estrena" UNA vez al comprarlo; equiparlo después es gratis.
            p.server.getPlayerList().broadcastSystemMessage(Msg.resaltado(
                "✦ " + p.getGameProfile().getName() + " estrenó " + c.nombre() + "."), false);
        }
        // Equipping index 0 is how an item is removed; the save and broadcast then make the change
        // visible to all clients.
        d.progreso.put("jcos:" + cat, i);
        Adjuntos.guardar(p, d);
        enviarATodos(p.server);
        // extra appends the voucher note, e.g. "Ahora llevas: Galaxia. Usaste un vale (te quedan
        // 2)."
        return (i == 0 ? "Quitado." : "Ahora llevas: " + c.nombre() + ".") + extra;
    }

    /** Cadena "id,id,id" de lo equipado (vacío = nada), para el paquete. */
    public static String equipados(ServerPlayer p) {
        // Builds one slot per category in catalog order, empty for index 0: wings at 2, head at 0
        // and aura at 6 give "angel,,galaxia", and nothing equipped gives ",,".
        java.util.StringJoiner s = new java.util.StringJoiner(",");
        for (String cat : CATALOGO.keySet()) {
            int i = puesto(p, cat);
            s.add(i == 0 ? "" : CATALOGO.get(cat).get(i).id());
        }
        return s.toString();
    }

    /** Envía la tabla { uuid: "cadena" } a TODOS. */
    public static void enviarATodos(MinecraftServer s) {
        JsonObject o = new JsonObject();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            String e = equipados(p);
            // Players whose string is only commas are left out, so the table lists only players
            // wearing something.
            if (!e.replace(",", "").isEmpty()) o.addProperty(p.getUUID().toString(), e);
        }
        // The full table goes to every player each time, so one player's change resends everyone's
        // state.
        PacketDistributor.sendToAllPlayers(new Red.CosPaq(o.toString()));
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // Deferred with server.execute so the broadcast runs as a later server task rather than
        // inside the event handler.
        if (e.getEntity() instanceof ServerPlayer p)
            p.server.execute(() -> enviarATodos(p.server));
    }
    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            p.server.execute(() -> enviarATodos(p.server));
    }

    /** Vista para el tablet (sección "cosmeticos": alas/cabeza/aura). */
    public static JsonObject vista(ServerPlayer p) {
        // Each category carries its full list with price and unlock flag plus the clamped current
        // index, the same index accion sends back to usar.
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "cosmeticos");
        v.addProperty("titulo", "Mis cosméticos");
        v.addProperty("vales", vales(p));
        JsonObject cos = new JsonObject();
        for (var en : CATALOGO.entrySet()) {
            JsonArray l = new JsonArray();
            for (int i = 0; i < en.getValue().size(); i++) {
                Asistentes.Cos c = en.getValue().get(i);
                JsonObject j = new JsonObject();
                j.addProperty("nombre", c.nombre());
                j.addProperty("precio", c.precio());
                j.addProperty("tiene", tiene(p, en.getKey(), i));  // desbloqueado
                l.add(j);
            }
            JsonObject g = new JsonObject();
            g.add("lista", l);
            g.addProperty("actual", puesto(p, en.getKey()));
            cos.add(en.getKey(), g);
        }
        v.add("cosmeticos", cos);
        return v;
    }

    /** Acción del tablet: ["t","cosmeticos","cos","alas",0]. */
    public static String accion(ServerPlayer p, String[] partes) {
        // Needs at least five parts with "cos" third; the index arrives as text, so a non-number
        // returns an empty message instead of throwing.
        if (partes.length > 4 && partes[2].equals("cos")) {
            try { return usar(p, partes[3], Integer.parseInt(partes[4])); }
            catch (NumberFormatException e) { return ""; }
        }
        return "";
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("cosmeticos")
            .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                Secciones.abrir(p, "cosmeticos", null); return 1;
            })
            // /cosmeticos vale <jugador> [n] (1-20), admin.
            .then(Commands.literal("vale").requires(s -> s.hasPermission(2))
                .then(Commands.argument("jugador", EntityArgument.player())
                    .executes(c -> vale(c.getSource(), EntityArgument.getPlayer(c, "jugador"), 1))
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 20))
                        .executes(c -> vale(c.getSource(), EntityArgument.getPlayer(c, "jugador"),
                            IntegerArgumentType.getInteger(c, "n"))))))
            // /cosmeticos dar <jugador> <cat> <id> (admin).
            .then(Commands.literal("dar").requires(s -> s.hasPermission(2))
                .then(Commands.argument("jugador", EntityArgument.player())
                    .then(Commands.argument("cat", StringArgumentType.word())
                        .then(Commands.argument("id", StringArgumentType.word())
                            .executes(c -> {
                                ServerPlayer p = EntityArgument.getPlayer(c, "jugador");
                                String cat = StringArgumentType.getString(c, "cat");
                                String id = StringArgumentType.getString(c, "id");
                                // Rejects unknown categories and ids absent from that category's
                                // list before writing anything.
                                if (!CATALOGO.containsKey(cat) || CATALOGO.get(cat).stream()
                                        .noneMatch(x -> x.id().equals(id))) {
                                    c.getSource().sendFailure(Msg.error("Categorías: alas, cabeza, aura. Revisa el id."));
                                    return 0;
                                }
                                DatosJugador dd = Adjuntos.de(p);
                                // Only sets the ownership flag: the item isn't equipped and no
                                // broadcast is sent, so the player still equips it through usar.
                                dd.progreso.put("jcos:" + cat + ":" + id, 1);
                                Adjuntos.guardar(p, dd);
                                c.getSource().sendSuccess(() -> Msg.ok("Cosmético dado."), true);
                                return 1;
                            }))))));
    }

    /**
     * Adds n to the existing count, so repeated grants accumulate; the command tree limits n to
     * 1-20 and passes 1 when it is omitted.
     */
    private static int vale(CommandSourceStack src, ServerPlayer p, int n) {
        DatosJugador d = Adjuntos.de(p);
        d.progreso.put("jcos:vales", vales(p) + n);
        Adjuntos.guardar(p, d);
        p.sendSystemMessage(Msg.ok("🎁 Recibiste " + (n == 1 ? "un vale" : n + " vales")
            + " de cosmético: elige uno GRATIS en /cosmeticos (alas, cabeza o aura)."));
        src.sendSuccess(() -> Msg.ok("Vales dados a " + p.getGameProfile().getName() + "."), true);
        return 1;
    }

    static {
        // Precio 0 = gratis; -1 = exclusivo del rango Benefactor.
        CATALOGO.put("alas", List.of(new Asistentes.Cos[]{
            new Asistentes.Cos("ninguna",     "Sin alas",                  0),
            new Asistentes.Cos("esqueleto",   "Alas de hueso",        150000),
            new Asistentes.Cos("angel",       "Alas de ángel",        250000),
            new Asistentes.Cos("demonio",     "Alas de demonio",      250000),
            new Asistentes.Cos("mecanicas",   "Alas mecánicas",       300000),
            new Asistentes.Cos("mariposa",    "Alas de mariposa neón",350000),
            new Asistentes.Cos("energia",     "Alas de energía",      450000),
            new Asistentes.Cos("fenix",       "Alas de fénix (VIP)",      -1), // exclusivas del rango
            new Asistentes.Cos("toxica",      "Alas tóxicas",         260000),
            new Asistentes.Cos("hielo",       "Alas de hielo",        280000),
            new Asistentes.Cos("dorada",      "Alas doradas",         320000),
            new Asistentes.Cos("sombra",      "Alas de sombra",       380000)}));
        // Ids must stay unique within a category, since ownership keys and the dar command match
        // on id; the same id may repeat across categories because keys include the category name.
        CATALOGO.put("cabeza", List.of(new Asistentes.Cos[]{
            new Asistentes.Cos("ninguna",        "Nada",                0),
            new Asistentes.Cos("halo_oro",       "Halo dorado",         80000),
            new Asistentes.Cos("cuernos",        "Cuernos",            100000),
            new Asistentes.Cos("lunas",          "Lunas en órbita",    140000),
            new Asistentes.Cos("corona_espinas", "Corona de espinas neón", 160000),
            new Asistentes.Cos("halo_roto",      "Halo roto en llamas",200000),
            new Asistentes.Cos("corona_rad",     "Corona radiactiva",  220000),
            new Asistentes.Cos("corona_vip",     "Corona real (VIP)",      -1),
            new Asistentes.Cos("estrellas",      "Estrellas en órbita",150000),
            new Asistentes.Cos("halo_arcoiris",  "Halo arcoíris",      180000),
            new Asistentes.Cos("corona_hielo",   "Corona de hielo",    200000),
            new Asistentes.Cos("ojo_mistico",    "Ojo místico",        240000)}));
        // Equipped choices are saved as indices, so inserting an entry before existing ones shifts
        // what saved players appear to wear, while purchases, keyed by id, are unaffected.
        CATALOGO.put("aura", List.of(new Asistentes.Cos[]{
            new Asistentes.Cos("ninguna",   "Sin aura",          0),
            new Asistentes.Cos("escarcha",  "Escarcha",         100000),
            new Asistentes.Cos("sangre",    "Lluvia de sangre", 120000),
            new Asistentes.Cos("toxica",    "Remolino tóxico",  140000),
            new Asistentes.Cos("llamas",    "Anillo de llamas", 160000),
            new Asistentes.Cos("electrica", "Tormenta eléctrica",200000),
            new Asistentes.Cos("galaxia",   "Galaxia",          300000),
            new Asistentes.Cos("dorada",    "Aura dorada (VIP)",    -1),
            new Asistentes.Cos("corazones", "Corazones",         90000),
            new Asistentes.Cos("petalos",   "Pétalos de sakura",110000),
            new Asistentes.Cos("orbitas",   "Órbitas neón",      150000),
            new Asistentes.Cos("radiactiva","Pulso radiactivo",  170000),
            new Asistentes.Cos("arcoiris",  "Espiral arcoíris",  250000)}));
    }
}
