/*
 * Sets up the client side of the mod when it loads. Key bindings, tint handlers, entity and
 * block-entity renderers and one menu screen are registered on the mod bus. Each client feature's
 * own registrar is called, and listeners are added on the game bus. Callbacks are placed in static
 * hooks on Red, so JSON payloads from the server open, refresh or close screens. Static fields
 * hold state between those callbacks and the per-tick listeners: the last full terminal state, a
 * pending access payload, and a panel or view that arrived before any full state. Three
 * environment variables turn on extra tick listeners for screenshots, a preview terminal with
 * sample data, and an automatic connection.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.bandidos.Bandidos;
import com.welvatec.core.base.Base;
import com.welvatec.core.campamento.Campamento;
import com.welvatec.core.chris.ChrisIA;
import com.welvatec.core.chris.ChrisIAs;
import com.welvatec.core.clanes.Bandera;
import com.welvatec.core.cliente.chat.Burbujas;
import com.welvatec.core.cliente.chat.ChatZ;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.red.Red;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.lwjgl.glfw.GLFW;

/** Entrada del CLIENTE: registra teclas, colores, renderers, pantallas y lo que llega por la red. */
@Mod(value = "clubzcore", dist = Dist.CLIENT)
public class WelvaTecCoreClient {

    /** Tecla J — abre la terminal (configurable en Controles). */
    public static final KeyMapping TECLA_TERMINAL = new KeyMapping(
            "key.clubzcore.terminal", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J,
            "key.categories.clubzcore");

    /**
     * The constructor runs once on the client. Listeners added to modBus fire later, during the
     * loading phases. The Red hooks and the ChrisIA supplier are assigned at once, so they are in
     * place before any packet can arrive.
     */
    public WelvaTecCoreClient(IEventBus modBus) {
        // A binding only appears in the controls screen and reports presses if it is registered in
        // this event. TECLA_CLAN and TECLA belong to their own classes but are registered here
        // together with the terminal key.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(TECLA_TERMINAL);
            e.register(HudClan.TECLA_CLAN);
            e.register(AvisosCliente.TECLA);
        });
        // Tiñe la capa 0 de los objetos del asistente con el color guardado.
        modBus.addListener((RegisterColorHandlersEvent.Item e) ->
                e.register((stack, capa) -> capa == 0
                        ? 0xFF000000 | DyedItemColor.getOrDefault(stack, 0x5A6A64) : -1,
                        Registro.ASISTENTE.get(), Registro.ASISTENTE_FELIZ.get(),
                        Registro.ASISTENTE_ALERTA.get(), Registro.ASISTENTE_PARPADEO.get(),
                        Registro.ASISTENTE_DISFRACES.get(0).get(), Registro.ASISTENTE_DISFRACES.get(1).get(),
                        Registro.ASISTENTE_DISFRACES.get(2).get(), Registro.ASISTENTE_DISFRACES.get(3).get()));
        // Las banderas de los clanes en el mapa (capa de Xaero) — solo si está instalado.
        com.welvatec.core.red.Red.alRecibirTerritorios = json -> {
            // The flag renderer always receives the territories JSON. The map layer is fed only
            // when a mod with the id "xaeroworldmap" is loaded, so MapaClanes is never reached
            // otherwise.
            com.welvatec.core.cliente.BanderasRender.recibir(json);
            if (net.neoforged.fml.ModList.get().isLoaded("xaeroworldmap")) {
                com.welvatec.core.cliente.xaero.MapaClanes.actualizar(json);
            }
        };

        // Several listeners on the same RegisterRenderers event all run. Each entity type gets
        // exactly one renderer factory across them.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(Asistentes.TIPO.get(), AsistenteRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(ChrisIAs.TIPO.get(), ChrisIARenderer::new));
        // Bandidos, sus cuerpos y los NPCs contratados del Campamento.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The bodies (CUERPO) have their own entity type and renderer, separate from the
            // living bandit.
            e.registerEntityRenderer(Bandidos.BANDIDO.get(), BandidoRenderer::new);
            e.registerEntityRenderer(Bandidos.CUERPO.get(), CuerpoRenderer::new);
            e.registerEntityRenderer(Campamento.CONTRATADO.get(), ContratadoRenderer::new);
        });
        // ChrisIA consulta por aquí al jugador local.
        ChrisIA.JUGADOR_CLIENTE = () -> net.minecraft.client.Minecraft.getInstance().player;
        // Cada bandera de clan se tiñe con el color elegido en su estado.
        modBus.addListener((RegisterColorHandlersEvent.Block e) -> e.register((estado, nivel, pos, capa) -> {
            // Only tint layer 0 of the flag block is coloured. Returning -1 leaves every other
            // layer with its own texture colour.
            if (capa != 0) return -1;
            // The COLOR value in the block state is used as a ChatFormatting id, and that
            // formatting's RGB value becomes the tint.
            Integer c = net.minecraft.ChatFormatting.getById(estado.getValue(Bandera.COLOR)).getColor();
            // getColor gives null for formatting entries that carry no colour, and 0x55FF55 is
            // used in that case. The OR adds full alpha, so a colour of 0xAA0000 is returned as
            // 0xFFAA0000.
            return 0xFF000000 | (c == null ? 0x55FF55 : c);
        }, Registro.BANDERA.get()));

        // The motor and field block entities get custom renderers in the same event used for
        // entities.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(Base.MOTOR_BE.get(), MotorRenderer::new);
            e.registerBlockEntityRenderer(Base.CAMPO_BE.get(), CampoRenderer::new);
        });

        // La pantalla del equipo del Campamento.
        modBus.addListener((RegisterMenuScreensEvent e) -> e.register(Campamento.EQUIPO.get(),
                (menu, inventario, titulo) -> new PantallaEquipo(menu, inventario, titulo)));

        // Each feature class adds its own listeners. Those handed modBus also need mod-bus events;
        // the calls run in the order written.
        NombreAlMirar.registrar();
        TabWelvaTec.registrar();
        ChatZ.registrar();
        Burbujas.registrar();
        CineCliente.registrar();
        Helicoptero.registrar();
        MusicaJefe.registrar();
        Movil.registrar();
        HudClan.registrar();
        CosmeticosRender.registrar(modBus);
        BanderasRender.registrar();
        Ambiente.registrar(modBus);
        VistaObra.registrar();
        TituloWelvaTec.registrar(modBus);
        AvisosCliente.registrar(modBus);
        VidaHud.registrar(modBus);
        // El menú plano del jugador, cuando lo pide la red.
        com.welvatec.core.red.Red.abrirMenuPlano = () ->
                net.minecraft.client.Minecraft.getInstance().setScreen(new MenuPlano());

        // Al pulsar J en el juego (y SIN ningún menú abierto) → pide la terminal al servidor.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // Runs after every client tick, in game and in menus.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The click queue is drained in a loop. Several presses within one tick each send a
            // request. Presses made while a screen is open are consumed and dropped rather than
            // kept for later.
            while (TECLA_TERMINAL.consumeClick()) {
                // A request is sent only with a player, no open screen and a live connection.
                // Pressing J while typing in chat or inside a menu therefore never asks for the
                // terminal.
                if (mc.player != null && mc.screen == null && mc.getConnection() != null)
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Red.Accion("abrir"));
            }
        });

        // CAPTURADOR DE PRUEBAS: con WELVATEC_CAPTURA, escribir un nombre en capturar.txt
        // hace que el juego tome un PNG de lo que se ve (en la carpeta /screenshots).
        // Si el nombre es "limpiar", cierra la pantalla abierta y vacía el chat.
        if (System.getenv("WELVATEC_CAPTURA") != null) {
            // While WELVATEC_CAPTURA is set to any value, the game directory is checked for
            // capturar.txt on every tick.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                java.nio.file.Path f = mc.gameDirectory.toPath().resolve("capturar.txt");
                // With no request file, the tick ends here at the cost of one file-existence
                // check.
                if (!java.nio.file.Files.exists(f)) return;
                // Any exception from reading, deleting or capturing is discarded, so that request
                // is skipped. If the delete itself fails, the file stays and is tried again next
                // tick.
                try {
                    // Trimming removes a trailing newline or spaces, so a file written as "menu\n"
                    // gives the name "menu".
                    String nombre = java.nio.file.Files.readString(f).trim();
                    // The file is deleted before acting, so each request is handled once instead
                    // of on every following tick.
                    java.nio.file.Files.delete(f);
                    // The reserved name "limpiar" clears the view instead of capturing it, so a
                    // later capture shows the bare world.
                    if (nombre.equals("limpiar")) {
                        mc.setScreen(null); // saca la terminal (u otro menú) del frente
                        mc.gui.getChat().clearMessages(false);
                        return;
                    }
                    // The screenshot is written under the game directory as the name plus ".png";
                    // "menu" becomes menu.png. The message callback ignores the result.
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, nombre + ".png",
                            mc.getMainRenderTarget(), m -> {});
                } catch (Exception ignored) {}
            });
        }

        // VISTA DE PRUEBA: con WELVATEC_PREVIA, la terminal se abre sobre la pantalla
        // de inicio en la pestaña de STAFF con datos de MENTIRA.
        if (System.getenv("WELVATEC_PREVIA") != null) {
            // While WELVATEC_PREVIA is set, the terminal can be viewed without a server, using the
            // sample state below.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The check runs each tick while the title screen is in front. Once the terminal
                // replaces it the check fails, so the preview opens again each time the title
                // screen returns.
                if (mc.screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                    // The sample state has the same JSON shape the server sends for the terminal,
                    // opening on the "staff" tab. It fills the bank, shop, quest chapters and
                    // button sections with fixed values.
                    String previa = "{\"pestana\":\"staff\",\"jugador\":\"Jugador_Uno\",\"rango\":\"Dueño\","
                        + "\"staff\":{\"mod\":true,\"op\":true,\"jugadores\":["
                        + "{\"nick\":\"Jugador_Uno\",\"uuid\":\"5ff3e535-9526-3212-8607-11855f95c429\",\"vida\":20,\"vidaMax\":20,\"comida\":18,\"armadura\":8,\"pos\":\"-691 70 254\",\"dim\":\"overworld\",\"ping\":42,\"rango\":\"Dueño\",\"rangoId\":\"dueno\",\"clan\":\"LD\",\"banco\":1250,\"efectivo\":85,\"afk\":false,\"modo\":\"survival\"},"
                        + "{\"nick\":\"Jugador_Dos\",\"uuid\":\"4603bb6a-24dc-3e1e-8017-43469cd33d31\",\"vida\":6,\"vidaMax\":20,\"comida\":9,\"armadura\":12,\"pos\":\"-950 40 120\",\"dim\":\"overworld\",\"ping\":180,\"rango\":\"Superviviente\",\"rangoId\":\"miembro\",\"clan\":\"\",\"banco\":250,\"efectivo\":0,\"afk\":true,\"modo\":\"survival\"}"
                        + "],\"rangos\":[{\"id\":\"premium\",\"nombre\":\"Premium\"},{\"id\":\"dorado\",\"nombre\":\"Dorado\"},{\"id\":\"streamer\",\"nombre\":\"Streamer\"},{\"id\":\"mini\",\"nombre\":\"Clipero / MiniStreamer\"},{\"id\":\"elite\",\"nombre\":\"Streamer Elite\"},{\"id\":\"helper_test\",\"nombre\":\"Helper Test\"},{\"id\":\"moderador\",\"nombre\":\"Moderador\"}]},"
                        + "\"banco\":{\"saldo\":1250,\"efectivo\":85,\"cajero\":true,\"diaria\":true,\"montoDiaria\":75},"
                        + "\"tienda\":{\"vendidoHoy\":320,\"limiteVenta\":1500,"
                        + "\"categorias\":[{\"id\":\"suministros\",\"nombre\":\"Suministros\",\"icono\":\"minecraft:bread\"},{\"id\":\"granja\",\"nombre\":\"Granja y Cocina\",\"icono\":\"minecraft:wheat\"},{\"id\":\"mecanica\",\"nombre\":\"Mecánica Create\",\"icono\":\"minecraft:piston\"},{\"id\":\"medicina\",\"nombre\":\"Medicina\",\"icono\":\"minecraft:honey_bottle\"}],"
                        + "\"productos\":[{\"item\":\"minecraft:bread\",\"cat\":\"suministros\",\"c\":6,\"v\":1,\"p\":16,\"tengo\":12},{\"item\":\"minecraft:cooked_beef\",\"cat\":\"suministros\",\"c\":9,\"v\":2,\"p\":16,\"tengo\":0},{\"item\":\"minecraft:torch\",\"cat\":\"suministros\",\"c\":2,\"v\":0,\"p\":64,\"tengo\":30},{\"item\":\"minecraft:apple\",\"cat\":\"suministros\",\"c\":4,\"v\":1,\"p\":16,\"tengo\":3},{\"item\":\"minecraft:golden_carrot\",\"cat\":\"suministros\",\"c\":20,\"v\":4,\"p\":8,\"tengo\":0},{\"item\":\"minecraft:cake\",\"cat\":\"suministros\",\"c\":35,\"v\":0,\"p\":1,\"tengo\":0},{\"item\":\"minecraft:wheat\",\"cat\":\"granja\",\"c\":0,\"v\":1,\"p\":64,\"tengo\":40}]},"
                        + "\"misiones\":[\n "
                        + "{\"nombre\":\"Capítulo 1 · Despertar\",\"descripcion\":\"\",\"hechas\":1,\"misiones\":[\n  "
                        + "{\"id\":\"a\",\"titulo\":\"Primer paso\",\"descripcion\":\"Consigue 16 troncos de cualquier árbol.\",\"lore\":\"Si vas a sobrevivir, necesitas construir algo.\",\"icono\":\"minecraft:oak_log\",\"progreso\":16,\"cantidad\":16,\"estado\":\"RECLAMADA\",\"diaria\":false,\"premio\":\"8 panes\"},\n  "
                        + "{\"id\":\"b\",\"titulo\":\"Manos a la obra\",\"descripcion\":\"Craftea una mesa de crafteo.\",\"lore\":\"\",\"icono\":\"minecraft:crafting_table\",\"progreso\":1,\"cantidad\":1,\"estado\":\"LISTA\",\"diaria\":false,\"premio\":\"4 lingotes de hierro\"},\n  "
                        + "{\"id\":\"c\",\"titulo\":\"Limpieza\",\"descripcion\":\"Elimina 10 zombies cerca del laboratorio.\",\"lore\":\"Eran personas. Ya no.\",\"icono\":\"minecraft:zombie_head\",\"progreso\":4,\"cantidad\":10,\"estado\":\"ACTIVA\",\"diaria\":false,\"premio\":\"$150\"},\n  "
                        + "{\"id\":\"d\",\"titulo\":\"La puerta sellada\",\"descripcion\":\"Encuentra la tarjeta de acceso.\",\"lore\":\"\",\"icono\":\"minecraft:tripwire_hook\",\"progreso\":0,\"cantidad\":1,\"estado\":\"BLOQUEADA\",\"diaria\":false,\"premio\":\"Llave del laboratorio\"}]},\n "
                        + "{\"nombre\":\"Diarias\",\"descripcion\":\"\",\"hechas\":0,\"misiones\":[\n  "
                        + "{\"id\":\"e\",\"titulo\":\"Cazador del día\",\"descripcion\":\"Elimina 25 zombies hoy.\",\"lore\":\"\",\"icono\":\"minecraft:iron_sword\",\"progreso\":11,\"cantidad\":25,\"estado\":\"ACTIVA\",\"diaria\":true,\"premio\":\"$80 + 1 ficha\"}]}],\n "
                        + "\"secciones\":[{\"nombre\":\"Tiendas\",\"color\":\"FFB347\",\"botones\":[{\"nombre\":\"Tienda de fichas\",\"descripcion\":\"Canjea tus fichas de evento\",\"icono\":\"minecraft:emerald\"},{\"nombre\":\"Tienda VIP\",\"descripcion\":\"Rangos Premium y Dorado\",\"icono\":\"minecraft:gold_ingot\"},{\"nombre\":\"Arsenal\",\"descripcion\":\"Armas y armaduras especiales\",\"icono\":\"minecraft:iron_sword\"}]},\n  "
                        + "{\"nombre\":\"Premios\",\"color\":\"D9B3FF\",\"botones\":[]},{\"nombre\":\"Combate y juegos\",\"color\":\"FF7B7B\",\"botones\":[]},{\"nombre\":\"Mi base y viajes\",\"color\":\"6ED2FF\",\"botones\":[]}]}\n";
                    // The preview goes through the same constructor as the network path, but
                    // ultimoEstado is not set. A later panel or view reply will still ask the
                    // server for a full state.
                    mc.setScreen(new PantallaTerminal(previa));
                }
            });
        }
        // MODO BETA (WELVATEC_CONECTAR): en vez de tocar Multijugador con el mouse,
        // entra solo al servidor por su dirección en cuanto aparece la pantalla de inicio.
        if (System.getenv("WELVATEC_CONECTAR") != null) {
            // While WELVATEC_CONECTAR is set, its value is used as the server address.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The conectado flag becomes true before the connection starts, so only one
                // attempt is made while the game runs. Coming back to the title screen after a
                // disconnect does not reconnect.
                if (mc.screen instanceof net.minecraft.client.gui.screens.TitleScreen t && !conectado) {
                    conectado = true;
                    // The same string is parsed into a ServerAddress and stored as the address of
                    // a throwaway ServerData entry named "prueba".
                    String dir = System.getenv("WELVATEC_CONECTAR");
                    net.minecraft.client.gui.screens.ConnectScreen.startConnecting(t, mc,
                            net.minecraft.client.multiplayer.resolver.ServerAddress.parseString(dir),
                            new net.minecraft.client.multiplayer.ServerData("prueba", dir,
                                    net.minecraft.client.multiplayer.ServerData.Type.OTHER), false, null);
                }
            });
        }
        // Se ocultan del chat los avisos de otros mods listados en AVISOS_OCULTOS.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientChatReceivedEvent e) -> {
            // getString flattens the message to plain text, so matching ignores colours and
            // styling.
            String t = e.getMessage().getString();
            // A plain substring match against any listed entry cancels the whole chat line. The
            // first match ends the loop.
            for (String x : AVISOS_OCULTOS) if (t.contains(x)) { e.setCanceled(true); return; }
        });

        // El servidor abre, actualiza o cierra la pantalla de acceso.
        com.welvatec.core.red.Red.alRecibirAcceso = json -> {
            // The server drives the access screen through this hook. Every payload must parse as a
            // JSON object.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            // Having the "cerrar" key is enough, whatever its value. The pending payload is
            // cleared so the tick listener below does not reopen the screen.
            if (o.has("cerrar")) {
                accesoPendiente = null;
                if (mc.screen instanceof PantallaAcceso) mc.setScreen(null);
                return;
            }
            // The payload is stored before it is shown. If the player closes the access screen,
            // the tick listener reopens it until the server sends "cerrar" or the player logs out.
            accesoPendiente = json;
            // An access screen that is already open is updated in place, so it is not rebuilt.
            if (mc.screen instanceof PantallaAcceso a) a.datos(json);
            else mc.setScreen(new PantallaAcceso(json));
        };
        // Un acceso pendiente vuelve a abrirse en cuanto hay jugador y ninguna
        // otra pantalla abierta.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // A new access screen is built only when there is a player and nothing else is on
            // screen, so it waits behind chat, menus or other screens.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (accesoPendiente != null && mc.player != null && mc.screen == null)
                mc.setScreen(new PantallaAcceso(accesoPendiente));
        });
        // Al salir del mundo se descartan el acceso pendiente y el último estado de la terminal,
        // para que no reaparezcan en otra partida.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
                        accesoPendiente = null;
                        ultimoEstado = null;
                        panelPendiente = null;
                        vistaPendiente = null;
                });

        // Cuando el servidor manda la información, se abre (o actualiza) la terminal.
        com.welvatec.core.red.Red.alRecibirTerminal = json -> {
            // Every terminal-related payload from the server arrives here. The optional "parcial"
            // key chooses which screen or feature receives it.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            // Without "parcial" the value is an empty string, and the payload falls through to the
            // full-state handling at the end.
            String parcial = o.has("parcial") ? o.get("parcial").getAsString() : "";
            // RESPUESTAS PARCIALES — traen SOLO una parte (un panel, una vista
            // u otra pantalla), no el estado completo de la terminal.
            if (parcial.equals("panel")) {
                // A panel is always shown on top of a terminal, so one is needed first.
                if (!(mc.screen instanceof PantallaTerminal)) {
                    // If no full state has been received yet, the panel is stored and "abrir" is
                    // sent, the same request the J key makes. The full reply then mounts the
                    // stored panel.
                    if (ultimoEstado == null) {
                        // Only one panel can wait at a time; a second one before the full state
                        // replaces the first.
                        panelPendiente = o.getAsJsonObject("panel");
                        net.neoforged.neoforge.network.PacketDistributor
                                .sendToServer(new com.welvatec.core.red.Red.Accion("abrir"));
                        return;
                    }
                    // The terminal is rebuilt from the last full state received, which may be
                    // older than the panel placed on top of it.
                    mc.setScreen(new PantallaTerminal(ultimoEstado));
                }
                ((PantallaTerminal) mc.screen).mostrarPanel(o.getAsJsonObject("panel"));
                return;
            }
            // A view follows the same rules as a panel but has its own waiting slot, so one of
            // each can wait together.
            if (parcial.equals("vista")) {
                if (!(mc.screen instanceof PantallaTerminal)) {
                    if (ultimoEstado == null) {
                        vistaPendiente = o.getAsJsonObject("vista");
                        net.neoforged.neoforge.network.PacketDistributor
                                .sendToServer(new com.welvatec.core.red.Red.Accion("abrir"));
                        return;
                    }
                    mc.setScreen(new PantallaTerminal(ultimoEstado));
                }
                ((PantallaTerminal) mc.screen).mostrarVista(o.getAsJsonObject("vista"));
                return;
            }
            // These kinds go straight to their feature class with the whole object and never touch
            // the terminal or the stored state.
            if (parcial.equals("cine")) { CineCliente.recibir(o); return; }
            if (parcial.equals("musica")) { MusicaJefe.recibir(o); return; }
            if (parcial.equals("heli")) { Helicoptero.recibir(o); return; }
            if (parcial.equals("clanhud")) { HudClan.recibir(o); return; }
            if (parcial.equals("chat")) { ChatZ.recibir(o); return; }
            // Orders, camp, motor and field each update their screen in place when it is already
            // open. Otherwise they replace whatever screen is showing.
            if (parcial.equals("ordenes")) {
                com.google.gson.JsonObject ord = o.getAsJsonObject("ordenes");
                if (mc.screen instanceof PantallaOrdenes op) op.actualizar(ord);
                else mc.setScreen(new PantallaOrdenes(ord));
                return;
            }
            if (parcial.equals("campamento")) {
                com.google.gson.JsonObject cam = o.getAsJsonObject("campamento");
                if (mc.screen instanceof PantallaCampamento pc) pc.actualizar(cam);
                else mc.setScreen(new PantallaCampamento(cam));
                return;
            }
            if (parcial.equals("motor")) {
                com.google.gson.JsonObject m = o.getAsJsonObject("motor");
                if (mc.screen instanceof PantallaMotor pm) pm.actualizar(m);
                else mc.setScreen(new PantallaMotor(m));
                return;
            }
            if (parcial.equals("ambiente")) { Ambiente.recibir(o); return; }
            // The flag screen is always built new, even if one is already open.
            if (parcial.equals("bandera")) { mc.setScreen(new PantallaBandera(o.getAsJsonObject("bandera"))); return; }
            if (parcial.equals("campo")) {
                com.google.gson.JsonObject cp = o.getAsJsonObject("campo");
                if (mc.screen instanceof PantallaCampo pc) pc.actualizar(cp);
                else mc.setScreen(new PantallaCampo(cp));
                return;
            }
            // El servidor dijo "el panel se acabó": sacamos el panel y seguimos
            // en la terminal.
            if (parcial.equals("cerrarPanel")) {
                if (mc.screen instanceof PantallaTerminal t) t.cerrarPanel();
                return;
            }
            // Anything not matched above, including a missing "parcial", is treated as a full
            // state and stored for rebuilding the terminal later.
            ultimoEstado = json;
            if (mc.screen instanceof PantallaTerminal t) t.actualizar(json);
            else mc.setScreen(new PantallaTerminal(json));
            // Un panel PARCIAL que llegó antes que el estado completo se monta
            // ahora encima de la terminal.
            if (panelPendiente != null && mc.screen instanceof PantallaTerminal tPanel) {
                tPanel.mostrarPanel(panelPendiente);
                panelPendiente = null;
            }
            // Lo mismo con una VISTA parcial.
            if (vistaPendiente != null && mc.screen instanceof PantallaTerminal tVista) {
                tVista.mostrarVista(vistaPendiente);
                vistaPendiente = null;
            }
        };
    }
    /** Avisos de otros mods que no se muestran en el chat. */
    private static final String[] AVISOS_OCULTOS = {
        "Press H to open the health UI",
        "Enhanced Celestials 2 translation settings",
        "Enhanced Celestials 2: Shader Support",
        "IV HAS DETECTED THAT ENTITY CULLING",
        "/ecc translate", "/ecc shaders"
    };
    /** Último estado recibido — para abrir la terminal con una pulsación. */
    private static String ultimoEstado;
    /** Acceso recibido que espera a poder mostrarse. */
    private static String accesoPendiente;
    /** Ya se lanzó la conexión automática de prueba (WELVATEC_CONECTAR). */
    private static boolean conectado;
    /** Panel parcial esperando a que llegue su estado completo. */
    private static com.google.gson.JsonObject panelPendiente;
    /** Vista parcial esperando a que llegue su estado completo. */
    private static com.google.gson.JsonObject vistaPendiente;
}
