/*
 * Builds the Terminal's full state for one player as a JSON object and sends it to the client in a
 * Red.Terminal packet, then routes every click the client sends back to the owning subsystem.
 * Button sections come from terminal.json, are cached in the static secciones array by recargar,
 * and are read both by abrir and by accion. Every path that changes state ends by calling abrir
 * again, so the client always gets a complete fresh snapshot, with any result message as aviso.
 * The three commands registered here are thin entry points into abrir and recargar.
 */
package com.welvatec.core.terminal;

import com.welvatec.core.acceso.Acceso;
import com.welvatec.core.base.CampoPantalla;
import com.welvatec.core.base.MotorPantalla;
import com.welvatec.core.campamento.Campamento;
import com.welvatec.core.campamento.OrdenesPantalla;
import com.welvatec.core.campamento.PuestoPantalla;
import com.welvatec.core.chat.ChatServidor;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.clanes.Territorios;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.economia.ComandosEconomia;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Tienda;
import com.welvatec.core.extras.MovilServidor;
import com.welvatec.core.misiones.Misiones;
import com.welvatec.core.oficios.Oficios;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Terminal Z – una sola app para el panel grande.
 */
public final class TerminalServidor {

    /**
     * Static-only holder; it is never instantiated.
     */
    private TerminalServidor() {}

    /** Secciones/botones desde terminal.json (recargable). */
    private static com.google.gson.JsonArray secciones = new com.google.gson.JsonArray();

    /**
     * Returns null on success, or the exception message on any failure. The static array is
     * replaced only after the file has been read and parsed, so a broken file leaves the
     * previously loaded sections in use.
     */
    public static String recargar() {
        // The file lives in the same folder Rangos.carpeta() returns, which is created first if
        // missing.
        Path archivo = Rangos.carpeta().resolve("terminal.json");
        try {
            java.nio.file.Files.createDirectories(Rangos.carpeta());
            // The default is written only when the file is absent, so an admin's edited file is
            // never overwritten by a reload.
            if (!java.nio.file.Files.exists(archivo)) {
                java.nio.file.Files.writeString(archivo, POR_DEFECTO, java.nio.charset.StandardCharsets.UTF_8);
            }
            // Swaps the whole array reference; abrir and the "boton:" branch of accion always read
            // whichever array was loaded last.
            com.google.gson.JsonArray leidas = com.google.gson.JsonParser
                    .parseString(java.nio.file.Files.readString(archivo, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("secciones");
            if (leidas == null) throw new IllegalStateException("terminal.json no tiene \"secciones\"");
            secciones = leidas;
            return null;
        } catch (Exception ex) {
            com.welvatec.core.WelvaTecCore.LOG.error("[Club Z Core] error en terminal.json", ex);
            // The message goes back to the caller so /terminalz recargar can show it to the admin;
            // the full stack trace is only logged.
            return ex.getMessage();
        }
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> despachador) {
        // /abrirterminal [pestaña]
        despachador.register(Commands.literal("abrirterminal").executes(ctx -> {
            // With no argument the Terminal opens on the Misiones tab.
            abrir(ctx.getSource().getPlayerOrException(), "misiones", null);
            return 1;
        }).then(Commands.argument("pestana", StringArgumentType.word())
                .executes(ctx -> {
                    // The tab name is a single word passed through to the client unchecked.
                    abrir(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "pestana"), null);
                    return 1;
                })));
        // /misiones – abre la Terminal en la pestaña Misiones; acepta un misionId para resaltar.
        despachador.register(Commands.literal("misiones").executes(ctx -> {
            abrir(ctx.getSource().getPlayerOrException(), "misiones", null);
            return 1;
        }).then(Commands.argument("foco", StringArgumentType.word()).executes(ctx -> {
            var p = ctx.getSource().getPlayerOrException();
            // The extra argument is forwarded as foco, which abrir adds to the JSON so the client
            // can highlight that mission.
            abrir(p, "misiones", null, StringArgumentType.getString(ctx, "foco"));
            return 1;
        })));
        // /terminalz recargar (admin)
        despachador.register(Commands.literal("terminalz").requires(fuente -> fuente.hasPermission(2))
                .then(Commands.literal("recargar").executes(ctx -> {
                    // Every reload runs even if an earlier one failed, so one bad file does not
                    // stop the others from refreshing.
                    String errorTerminal = recargar();
                    String errorMisiones = Misiones.recargar();
                    String errorTienda = Tienda.recargar();
                    String errorSecciones = com.welvatec.core.secciones.Secciones.recargar();
                    com.welvatec.core.misiones.Etapas.recargar();
                    // Only one error is reported. Misiones wins over Tienda, which wins over
                    // Secciones, and a terminal.json error outranks all three. For example, if
                    // Tienda and Secciones both fail while terminal.json is fine, the admin sees
                    // only the Tienda message.
                    String error = errorMisiones != null ? errorMisiones
                            : errorTienda != null ? errorTienda : errorSecciones;
                    // Passing true also broadcasts the result to other operators.
                    ctx.getSource().sendSuccess(() -> errorTerminal == null && error == null
                            ? Msg.ok("Terminal y misiones recargadas.")
                            : Msg.error("Error: " + (errorTerminal != null ? errorTerminal : error)), true);
                    return 1;
                })));
    }

    /**
     * Comando /pruebapanel (solo con WELVATEC_PRUEBAS) que abre un menú de cofre genérico de prueba.
     * Navega entre dos menús ("Tienda de fichas" y "Atrás") y se cierra con la barrera.
     */
    public static void registrarPrueba(CommandDispatcher<CommandSourceStack> despachador) {
        // The environment variable is checked once, at registration, so the command only exists if
        // the variable was set when commands were registered.
        if (System.getenv("WELVATEC_PRUEBAS") == null) return;   // solo en entornos de prueba
        despachador.register(Commands.literal("pruebapanel").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            // abre la Terminal y encima el panel de prueba
            abrir(p, "misiones", null);
            menuPrueba(p, 0);
            // The handler receives raw slot numbers matching the clics list sent by menuPrueba.
            // Slots 12 and 14 are clickable but only logged.
            com.welvatec.core.terminal.TerminalAPI.setManejador((jugador, slot) -> {
                com.welvatec.core.WelvaTecCore.LOG.info("[Prueba] clic en slot {}", slot);
                if (slot == 10) menuPrueba(jugador, 1);          // sub-menú
                else if (slot == 49) menuPrueba(jugador, 0);     // atrás
                else if (slot == 16) com.welvatec.core.terminal.TerminalAPI.cerrar(jugador);
            });
            return 1;
        }));
    }

    /** 0 = principal (con atajos a otros menús); 1 = sub-menú de una tienda. */
    private static void menuPrueba(ServerPlayer p, int nivel) {
        // A 54-slot (six-row) grid is filled with gray panes, so every slot not set below shows
        // filler.
        java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        for (int i = 0; i < 54; i++) items.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GRAY_STAINED_GLASS_PANE));
        // Builds an item whose name is txt[0] and whose single lore line is txt[1]; each array
        // must have at least two entries.
        java.util.function.BiFunction<net.minecraft.world.item.Item, String[], net.minecraft.world.item.ItemStack> crear =
                (it, txt) -> {
                    net.minecraft.world.item.ItemStack s = new net.minecraft.world.item.ItemStack(it);
                    s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(txt[0]));
                    s.set(net.minecraft.core.component.DataComponents.LORE,
                            new net.minecraft.world.item.component.ItemLore(java.util.List.of(net.minecraft.network.chat.Component.literal(txt[1]))));
                    return s;
                };
        // A comma-separated list of the slot indices the panel treats as clickable; it must match
        // the slots filled for that level.
        String clics;
        if (nivel == 0) {
            items.set(10, crear.apply(net.minecraft.world.item.Items.EMERALD, new String[]{"§aTienda de fichas", "§7Canjea tus fichas de evento"}));
            items.set(12, crear.apply(net.minecraft.world.item.Items.GOLD_INGOT, new String[]{"§6Tienda VIP", "§7Rangos Premium y Dorado"}));
            items.set(14, crear.apply(net.minecraft.world.item.Items.CHEST, new String[]{"§eCajas y llaves", "§7Abre cajas con premios"}));
            items.set(16, crear.apply(net.minecraft.world.item.Items.BARRIER, new String[]{"§cCerrar", "§7Volver a la Terminal"}));
            items.set(31, crear.apply(net.minecraft.world.item.Items.PAPER, new String[]{"§fTus fichas: 12", "§7Ganas fichas en los eventos"}));
            clics = "10,12,14,16";
        } else {
            items.set(10, crear.apply(net.minecraft.world.item.Items.DIAMOND, new String[]{"§bDiamante x2", "§7Cuesta 5 fichas"}));
            items.set(11, crear.apply(net.minecraft.world.item.Items.GOLDEN_APPLE, new String[]{"§6Manzana dorada", "§7Cuesta 3 fichas"}));
            items.set(49, crear.apply(net.minecraft.world.item.Items.ARROW, new String[]{"§7Atrás", "§7Volver al menú anterior"}));
            clics = "10,11,49";
        }
        // The title depends on the level. The second string is a fixed JSON array of text lines,
        // each under key "t".
        com.welvatec.core.terminal.TerminalAPI.panel(p, nivel == 0 ? "Premios y tiendas" : "Tienda de fichas",
                "[{\"t\":\"Fichas: 12\"},{\"t\":\"Evento activo: Horda\"}]", items, clics);
    }

    /**
     * Builds the Inicio tab summary: fichas, trades with levels, clan, current zone, health values
     * and the online player count.
     */
    private static com.google.gson.JsonObject inicio(ServerPlayer p) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // If reading fichas throws, the tab still builds and shows 0.
        try { o.addProperty("fichas", com.welvatec.core.secciones.Secciones.fichas(p)); } catch (Exception e) { o.addProperty("fichas", 0); }
        com.google.gson.JsonArray oficios = new com.google.gson.JsonArray();
        for (String id : Oficios.oficiosDe(p)) {
            int nv = Oficios.nivel(p, id);
            // Each trade becomes one display string. For example, name "X", level 3 and level
            // title "Y" give "X 3 · Y".
            oficios.add(Oficios.nombre(id) + " " + nv + " · " + Oficios.tituloNivel(id, nv));
        }
        o.add("oficios", oficios);
        java.util.Optional<com.welvatec.core.clanes.Clan> clan = Clanes.get().dePlayer(p.getUUID());
        // Players with no clan get an empty string, not a missing key.
        o.addProperty("clan", clan.map(cl -> "[" + cl.tag + "] " + cl.nombre).orElse(""));
        com.welvatec.core.zonas.Zonas.Zona zona = Zonas.en(p.getX(), p.getY(), p.getZ());
        // Outside any zone the client sees "Afuera", with danger and radiation both 0.
        o.addProperty("zona", zona == null ? "Afuera" : zona.nombre());
        o.addProperty("peligro", zona == null ? 0 : zona.nivel());
        o.addProperty("radiacion", zona == null ? 0 : zona.rad());
        o.addProperty("sucio", com.welvatec.core.extras.Salud.suciedad(p));
        o.addProperty("azucar", com.welvatec.core.extras.Salud.azucar(p));
        o.addProperty("diabetes", com.welvatec.core.extras.Salud.diabetes(p));
        o.addProperty("enLinea", p.server.getPlayerList().getPlayerCount());
        return o;
    }

    /** Abre la Terminal en la pestaña indicada, con un aviso opcional (resultado de la última acción). */
    public static void abrir(ServerPlayer p, String pestana, String aviso) { abrir(p, pestana, aviso, null); }

    /**
     * Every tab's data is always sent, whichever tab is opened, so the client can switch tabs
     * without asking the server again.
     */
    public static void abrir(ServerPlayer p, String pestana, String aviso, String foco) {
        // Returns silently while access is pending. Every action that would reopen the Terminal
        // goes through here, so those are blocked too.
        if (Acceso.pendiente(p)) return;   // mientras no se acepta el acceso, nada lo abre
        TerminalAPI.alSalir(p.getUUID());   // si tenía un panel propio, se cierra antes de la Terminal
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("pestana", pestana);
        o.addProperty("jugador", p.getGameProfile().getName());
        com.welvatec.core.rangos.Rango rango = com.welvatec.core.rangos.Rangos.principal(p);
        o.addProperty("rango", rango == null ? "" : rango.nombre());
        // aviso and foco are omitted entirely when null, so the client can tell "no message" apart
        // from an empty one.
        if (aviso != null) o.addProperty("aviso", aviso);
        if (foco != null) o.addProperty("foco", foco);
        o.add("misiones", Misiones.estadoJson(p));
        o.add("inicio", inicio(p));
        com.google.gson.JsonObject banco = new com.google.gson.JsonObject();
        Economia eco = Economia.get();
        banco.addProperty("saldo", eco.saldo(p.getUUID()));
        banco.addProperty("efectivo", Economia.efectivo(p));
        banco.addProperty("cajero", Economia.cercaDeCajero(p));
        banco.addProperty("diaria", eco.puedeDiaria(p.getUUID()));
        // A fixed 75 is sent for display; it is not read from Economia.
        banco.addProperty("montoDiaria", 75L);
        o.add("banco", banco);
        o.add("tienda", Tienda.estado(p));
        o.add("casino", com.welvatec.core.economia.Casino.estado(p));
        // The staff block is only included for staff, so other players never receive it.
        if (Staff.esStaff(p)) o.add("staff", Staff.estado(p));

        // Sections and buttons are deep-copied before they are altered, because the cached array
        // must keep each "comando" for accion. Copies keep the original order, so the client's
        // section and button indices match secciones.
        com.google.gson.JsonArray secs = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement s : secciones) {
            com.google.gson.JsonObject so = s.getAsJsonObject().deepCopy();
            com.google.gson.JsonArray btns = new com.google.gson.JsonArray();
            for (com.google.gson.JsonElement b : so.getAsJsonArray("botones")) {
                com.google.gson.JsonObject bo = b.getAsJsonObject().deepCopy();
                String cmd = bo.has("comando") ? bo.get("comando").getAsString() : "";
                String vista = vistaDe(cmd);
                if (vista != null) bo.addProperty("vista", vista);
                // A button is flagged as a panel if it has a native view, if its command starts
                // with "tmabrir", or if it is exactly "casino". For example, "tmabrir vip" gets
                // vista "vip" and panel true, "tmabrir x" gets panel true with no vista, and
                // "spawn" gets panel false.
                bo.addProperty("panel", vista != null || cmd.startsWith("tmabrir") || cmd.equals("casino"));
                // The client never sees command text; it only reports section and button indices,
                // which accion resolves against the server's copy.
                bo.remove("comando"); // el cliente solo envía el id de acción
                btns.add(bo);
            }
            so.add("botones", btns);
            secs.add(so);
        }
        o.add("secciones", secs);
        // The whole state is serialized to one JSON string and sent as a single packet.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Red.Terminal(o.toString()));
    }

    // ================= Secciones de la Terminal =================
    /** Comandos que se muestran en una vista nativa; el resto abre su panel de cofre. */
    private static final java.util.Set<String> NATIVAS = java.util.Set.of(
            "diarias", "fichas", "arsenal", "cajas", "bolsa", "subastas", "titulos",
            "eventos", "vip", "discord", "meta", "creadores", "invitar", "tradeo", "tpa",
            "asistente", "perfil", "duelos", "cosmeticos", "pase", "semanales",
            "temporada", "t3historia", "t3carrera", "t3puntos", "t3asaltos");

    /** Estructura inicial de la Terminal cuando no hay terminal.json. */
    private static final String POR_DEFECTO = """
            {
              "secciones": [
                { "nombre": "Fichas y VIP", "color": "FFB347", "botones": [
                  { "nombre": "Tienda de fichas", "descripcion": "Canjea tus fichas de evento", "icono": "minecraft:emerald", "comando": "tmabrir fichas" },
                  { "nombre": "Tienda VIP", "descripcion": "Rangos Premium y Dorado, extras", "icono": "minecraft:gold_ingot", "comando": "tmabrir vip" },
                  { "nombre": "Arsenal", "descripcion": "Armas y armaduras especiales", "icono": "minecraft:iron_sword", "comando": "tmabrir arsenal" },
                  { "nombre": "Cajas", "descripcion": "Llaves y premios de las cajas", "icono": "minecraft:chest", "comando": "tmabrir cajas" },
                  { "nombre": "Bolsa Z", "descripcion": "Compra y vende acciones", "icono": "minecraft:paper", "comando": "tmabrir bolsa" }
                ]},
                { "nombre": "Premios", "color": "D9B3FF", "botones": [
                  { "nombre": "Recompensas diarias", "descripcion": "Un premio cada día, 7 días de racha", "icono": "minecraft:sunflower", "comando": "diarias" },
                  { "nombre": "Recompensas de Discord", "descripcion": "Dinero por tu nivel en Discord", "icono": "minecraft:experience_bottle", "comando": "tmabrir discord" },
                  { "nombre": "Meta del host", "descripcion": "Premios para todos al 25/50/75/100%", "icono": "minecraft:beacon", "comando": "tmabrir meta" },
                  { "nombre": "Títulos", "descripcion": "Elige el título que se ve en el chat", "icono": "minecraft:name_tag", "comando": "tmabrir titulos" },
                  { "nombre": "Invitar amigos", "descripcion": "Premios por traer amigos", "icono": "minecraft:cake", "comando": "tmabrir invitar" }
                ]},
                { "nombre": "Juegos", "color": "FF7B7B", "botones": [
                  { "nombre": "Eventos", "descripcion": "Calendario y evento de hoy", "icono": "minecraft:firework_rocket", "comando": "tmabrir eventos" },
                  { "nombre": "Casino", "descripcion": "Tragamonedas, ruleta y moneda", "icono": "minecraft:gold_nugget", "comando": "casino" }
                ]},
                { "nombre": "Mi base y viajes", "color": "6ED2FF", "botones": [
                  { "nombre": "Mi Motor de base", "descripcion": "Combustible y estado de tu base", "icono": "minecraft:blast_furnace", "comando": "motor" },
                  { "nombre": "Mi clan", "descripcion": "Miembros, invitar y chat del clan", "icono": "minecraft:white_banner", "comando": "clan" },
                  { "nombre": "Bandera del clan", "descripcion": "Dibuja la bandera de tu clan (líder u oficiales)", "icono": "minecraft:red_banner", "comando": "clan bandera editar" },
                  { "nombre": "Mis casas", "descripcion": "Viaja a tus casas", "icono": "minecraft:red_bed", "comando": "homes" },
                  { "nombre": "Ir al spawn", "descripcion": "Teletransporte al spawn", "icono": "minecraft:compass", "comando": "spawn" },
                  { "nombre": "Creadores y TikTok", "descripcion": "Directos, códigos y programa MINI", "icono": "minecraft:jukebox", "comando": "tmabrir creadores" }
                ]}
              ]
            }
            """;

    /**
     * Strips an optional "tmabrir " prefix (8 characters) and trims, then returns the name only if
     * it is a native view. For example, "tmabrir fichas" gives "fichas", "diarias" gives
     * "diarias", and "homes" gives null.
     */
    private static String vistaDe(String cmd) {
        String c = cmd.startsWith("tmabrir ") ? cmd.substring(8).trim() : cmd.trim();
        return NATIVAS.contains(c) ? c : null;
    }

    /** Resuelve el clic desde el panel nativo: acciones base de Inicio + las de cada sección. */
    public static void accion(ServerPlayer p, String accion) {
        // Prefixes are tested in order and each branch returns, so the first match wins. "vista:"
        // never matches the "v:" test because its second character is 'i'.
        if (accion.startsWith("bandera:")) { Territorios.accionEditor(p, accion); return; }
        if (accion.startsWith("campo:")) { CampoPantalla.accion(p, accion); return; }
        if (accion.equals("movil")) { MovilServidor.marcar(p); return; }
        if (accion.equals("cine:fin")) { Cine.fin(p); return; }
        if (accion.startsWith("chat:")) { ChatServidor.accion(p, accion); return; }
        if (accion.startsWith("ord:")) { OrdenesPantalla.accion(p, accion); return; }
        if (accion.startsWith("npc:")) { Campamento.accionNpc(p, accion); return; }
        if (accion.startsWith("camp:")) { PuestoPantalla.accion(p, accion); return; }
        if (accion.startsWith("motor:")) { MotorPantalla.accion(p, accion); return; }
        if (accion.startsWith("v:")) { Secciones.accion(p, accion); return; }
        if (accion.startsWith("vista:")) { Secciones.abrir(p, accion.substring(6), null); return; }
        // The casino's result string becomes the aviso, and the Terminal reopens on the casino
        // tab.
        if (accion.startsWith("casino:")) { abrir(p, "casino", com.welvatec.core.economia.Casino.accion(p, accion)); return; }
        if (accion.startsWith("staff:")) {
            String r = com.welvatec.core.terminal.Staff.accion(p, accion);
            // An empty string means the staff action already opened its own panel. Any other
            // value, null included, reopens the staff tab with it as aviso.
            if (!"".equals(r)) abrir(p, "staff", r);   // "" = acción resuelta en un panel; si no, aviso
            return;
        }
        if (accion.startsWith("panel:")) { TerminalAPI.accion(p, accion); return; }
        if (accion.equals("abrir")) { abrir(p, "inicio", null); return; }
        if (accion.startsWith("reclamar:")) {
            // Everything after "reclamar:" is the mission id. It is also passed as foco, so the
            // claimed mission stays highlighted whether or not the claim failed.
            String err = Misiones.reclamar(p, accion.substring(9));
            abrir(p, "misiones", err, accion.substring(9)); return;
        }
        // The deposit result is shown as the aviso on the banco tab.
        if (accion.equals("depositar")) { abrir(p, "banco", ComandosEconomia.depositarTodo(p)); return; }
        if (accion.startsWith("retirar:")) {
            long monto;
            // A non-numeric amount is dropped silently, without reopening the Terminal.
            try { monto = Long.parseLong(accion.substring(8)); } catch (NumberFormatException e) { return; }
            abrir(p, "banco", ComandosEconomia.retirar(p, monto)); return;
        }
        if (accion.startsWith("comprar:") || accion.startsWith("vender:")) {
            // Requires exactly four parts so that the item id keeps its namespace. For example,
            // "comprar:minecraft:stone:16" gives id "minecraft:stone" and cantidad 16; an id
            // without a namespace makes three parts and is ignored.
            String[] partes = accion.split(":");
            if (partes.length != 4) return;
            String id = partes[1] + ":" + partes[2];
            int cantidad;
            try { cantidad = Integer.parseInt(partes[3]); } catch (NumberFormatException e) { return; }
            String err = accion.startsWith("comprar:") ? Tienda.comprar(p, id, cantidad) : Tienda.vender(p, id, cantidad);
            abrir(p, "tienda", err); return;
        }
        if (accion.equals("diaria")) {
            // false means the daily reward was already claimed, which becomes the aviso; on
            // success no message is shown.
            boolean ok = Economia.get().cobrarDiaria(p.getUUID());
            abrir(p, "banco", ok ? null : "Ya cobraste tu diaria de hoy.");
            return;
        }
        // Any action not matched above and not starting with "boton:" is ignored.
        if (!accion.startsWith("boton:")) return;
        String[] partes = accion.split(":");
        if (partes.length != 3) return;
        try {
            // The indices address the secciones array currently loaded. Out-of-range or
            // non-numeric indices, or a button without "comando", throw and are reported to the
            // player as an unavailable button.
            int si = Integer.parseInt(partes[1]);
            int bi = Integer.parseInt(partes[2]);
            com.google.gson.JsonObject boton = secciones.get(si).getAsJsonObject()
                    .getAsJsonArray("botones").get(bi).getAsJsonObject();
            String cmd = boton.get("comando").getAsString();
            // The stored command runs with the clicking player's own command source, so it
            // succeeds only if that player could run it themselves.
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), cmd);
        } catch (Exception ex) {
            p.sendSystemMessage(Msg.error("Ese botón no está disponible."));
        }
    }
}
