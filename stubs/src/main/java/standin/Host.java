// Stand-in host: starts the mods as NeoForge and the game would (mod classes, mod-bus events, server, players),
// and a console that drives them: commands, ticks, logins, chat, keys, clicks and screenshots.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Host {
    private static Host actual;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final MinecraftServer server;
    public final ServerLevel mundo;
    private final Map<String, ServerPlayer> jugadores = new LinkedHashMap<>();
    /** The player whose client runs in this process (as in single-player). */
    private ServerPlayer cliente;
    /** Where the client's mouse last was (GUI pixels); off the window until a click moves it. */
    private int ratonX = -1, ratonY = -1;

    /** Starts everything once; later calls give the same host. */
    public static synchronized Host arrancar() {
        if (actual == null) actual = new Host();
        return actual;
    }

    private Host() {
        FMLEnvironment.dist = Dist.CLIENT;
        // 1) the mods: each @Mod class of every mod file, common entries before client ones
        for (Class<?> c : clasesMod()) construir(c);
        RegisterEvent.postAll(modBus);
        com.tacz.guns.resource.ArchivoArmas.cargar();   // TACZ's items and guns, when run/tacz_guns.json is there
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new RegisterColorHandlersEvent.Block());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers(new java.util.HashMap<>()));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterGuiLayersEvent());
        // 2) the server with its overworld (its saved data in world/data), a floor of stone around the spawn to stand on
        server = new MinecraftServer(FMLPaths.GAMEDIR.get());
        mundo = new ServerLevel(server, Level.OVERWORLD, server.getServerDirectory().resolve("world").resolve("data"));
        server.addLevel(mundo);
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++) mundo.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        ComandosJuego.registrar(server.getCommands().getDispatcher());   // the game's own commands come first
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // a kick logs the player out as leaving does
        ServerGamePacketListenerImpl.alDesconectar = p -> salir(p.getGameProfile().getName());
        // the client starts at the title screen and ticks there before anyone joins
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().tick();
        Salida.host("servidor listo en " + FMLPaths.GAMEDIR.get());
    }

    // ── mods ───────────────────────────────────────────────────────────────

    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    /** The @Mod classes found next to each META-INF/neoforge.mods.toml on the class path. */
    private static List<Class<?>> clasesMod() {
        List<Class<?>> comunes = new ArrayList<>(), clientes = new ArrayList<>();
        try {
            Enumeration<URL> tomls = Host.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                List<String> ids = new ArrayList<>();
                try (InputStream in = toml.openStream()) {
                    Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) ids.add(m.group(1));
                    ids.forEach(Language.getInstance()::cargar);
                }
                for (String nombre : nombresDeClases(toml)) {
                    Class<?> c = Class.forName(nombre, false, Host.class.getClassLoader());
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod == null || !ids.contains(mod.value())) continue;
                    (java.util.Arrays.asList(mod.dist()).contains(Dist.DEDICATED_SERVER) ? comunes : clientes).add(c);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("no se pudieron leer los mods", e);
        }
        comunes.addAll(clientes);
        return comunes;
    }

    /** Classes of the mod file that holds the toml whose bytes name the @Mod annotation. */
    private static List<String> nombresDeClases(URL toml) throws IOException {
        List<String> out = new ArrayList<>();
        byte[] marca = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry e : java.util.Collections.list(jar.entries())) {
                    if (!e.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(e)) {
                        if (contiene(in.readAllBytes(), marca)) out.add(e.getName().replace('/', '.').replace(".class", ""));
                    }
                }
            }
        } else {
            Path raiz;
            try {
                raiz = Path.of(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> s = Files.walk(raiz)) {
                for (Path p : s.filter(f -> f.toString().endsWith(".class")).toList())
                    if (contiene(Files.readAllBytes(p), marca))
                        out.add(raiz.relativize(p).toString().replace(File.separatorChar, '.').replace(".class", ""));
            }
        }
        return out;
    }

    private static boolean contiene(byte[] datos, byte[] buscado) {
        outer:
        for (int i = 0; i + buscado.length <= datos.length; i++) {
            for (int j = 0; j < buscado.length; j++) if (datos[i + j] != buscado[j]) continue outer;
            return true;
        }
        return false;
    }

    /** NeoForge hands a mod constructor what it asks for: the mod bus, the mod's container, the side. */
    private void construir(Class<?> c) {
        Constructor<?> k = c.getConstructors()[0];
        Object[] args = new Object[k.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = k.getParameterTypes()[i];
            if (t == IEventBus.class) args[i] = modBus;
            else if (t == ModContainer.class) args[i] = new ModContainer(c.getAnnotation(Mod.class).value());
            else if (t == Dist.class) args[i] = Dist.CLIENT;
        }
        try {
            k.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no se pudo construir " + c.getName(), e);
        }
        Salida.host("mod cargado: " + c.getName());
    }

    // ── players ────────────────────────────────────────────────────────────

    /** Logs a player in (an operator of level 4 when {@code op}) and makes it the client's player. */
    public ServerPlayer entrar(String nombre, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nombre).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(server, mundo, new GameProfile(id, nombre));
        if (op) server.getPlayerList().op(p.getGameProfile());
        p.setPos(0.5, 64, 0.5);
        server.getPlayerList().load(p);   // what it had when it last left this world, if it played here
        server.getPlayerList().addPlayer(p);
        p.serverLevel().addFreshEntity(p);
        jugadores.put(nombre, p);
        if (cliente != null) Minecraft.getInstance().getConnection().players.put(id, new PlayerInfo(p.getGameProfile()));
        usar(nombre);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        Salida.host(nombre + " entró" + (op ? " (op)" : ""));
        return p;
    }

    public void salir(String nombre) {
        ServerPlayer p = jugadores.remove(nombre);
        if (p == null) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().remove(p);
        p.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        if (cliente != null) Minecraft.getInstance().getConnection().players.remove(p.getUUID());
        if (p == cliente) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            cliente = null;
            Minecraft.getInstance().player = null;
            Minecraft.getInstance().setScreen(null);
        }
        Salida.host(nombre + " salió");
    }

    /** The client of this process now plays as that player. */
    public void usar(String nombre) {
        ServerPlayer p = jugadores.get(nombre);
        if (p == null) throw new IllegalArgumentException("no está conectado: " + nombre);
        cliente = p;
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD);
        ClientPacketListener red = new ClientPacketListener(new Connection());
        red.onCommand = linea -> alServidor(() -> comando(p, linea));
        red.onChat = texto -> alServidor(() -> decir(p, texto));
        for (ServerPlayer o : jugadores.values()) red.players.put(o.getUUID(), new PlayerInfo(o.getGameProfile()));
        mc.player = new LocalPlayer(mc.level, p.getGameProfile(), red);
        mc.player.setPos(p.getX(), p.getY(), p.getZ());
        if (mc.screen instanceof TitleScreen) mc.setScreen(null);
        PacketDistributor.clienteDe = sp -> sp == cliente ? Minecraft.getInstance().player : null;
        PacketDistributor.jugadorDelCliente = () -> cliente;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public ServerPlayer jugador(String nombre) {
        return jugadores.get(nombre);
    }

    public ServerPlayer cliente() {
        return cliente;
    }

    // ── what players do ────────────────────────────────────────────────────

    /** A command typed by the player (with or without the leading '/'). */
    public void comando(ServerPlayer p, String linea) {
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), linea.strip());
    }

    /** A chat line said by the player: ServerChatEvent, then everyone gets it unless it was cancelled. */
    public void decir(ServerPlayer p, String texto) {
        ServerChatEvent e = NeoForge.EVENT_BUS.post(new ServerChatEvent(p, texto, Component.literal(texto)));
        if (e.isCanceled()) return;
        Component linea = Component.literal("<").append(p.getDisplayName()).append("> ").append(e.getMessage());
        var firmado = new net.minecraft.network.chat.PlayerChatMessage(p.getUUID(), texto, java.time.Instant.now());
        for (ServerPlayer o : List.copyOf(server.getPlayerList().getPlayers())) {
            if (o != cliente) { o.sendSystemMessage(linea); continue; }
            Salida.jugador(o.getGameProfile().getName(), "", linea.getString());
            alChatDelCliente(linea, firmado);
        }
    }

    /** A chat line (player chat with its PlayerChatMessage, or a system message: null) reaching this
     *  process's client: ClientChatReceivedEvent, then the client's chat unless it was cancelled. */
    public static void alChatDelCliente(Component linea, net.minecraft.network.chat.PlayerChatMessage firmado) {
        var e = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientChatReceivedEvent(linea, firmado,
                firmado == null ? null : firmado.sender()));
        if (!e.isCanceled()) Minecraft.getInstance().gui.getChat().addMessage(e.getMessage());
    }

    /** Right click on a block: the client's half first (its own level and player), then the server's, as the game does. */
    public InteractionResult usarBloque(ServerPlayer p, BlockPos pos) {
        if (p == cliente && Minecraft.getInstance().player != null) clicBloque(delCliente(p), pos);
        return clicBloque(p, pos);
    }

    /** One side's right click on a block (its top face) with the held item: the event, the block with the item, the block, the item. */
    private static InteractionResult clicBloque(net.minecraft.world.entity.player.Player p, BlockPos pos) {
        InteractionHand h = InteractionHand.MAIN_HAND;
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, h, pos));
        if (ev.isCanceled() && !p.level().isClientSide) Salida.host("el evento del clic derecho se canceló");
        if (ev.isCanceled()) return ev.getCancellationResult();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        ItemStack s = p.getItemInHand(h);
        BlockState st = p.level().getBlockState(pos);
        boolean saltar = p.isShiftKeyDown() && !s.isEmpty();
        if (!saltar && !s.isEmpty()) {
            ItemInteractionResult r = st.useItemOn(s, p.level(), p, h, hit);
            if (r == ItemInteractionResult.SUCCESS || r == ItemInteractionResult.CONSUME) return InteractionResult.CONSUME;
            if (r == ItemInteractionResult.FAIL) return InteractionResult.FAIL;
            saltar = r == ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (!saltar) {
            InteractionResult r = st.useWithoutItem(p.level(), p, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return s.isEmpty() ? InteractionResult.PASS : s.getItem().useOn(new UseOnContext(p, h, hit));
    }

    /** Right click in the air with the held item: the client's half first, then the server's. */
    public InteractionResult usarEnAire(ServerPlayer p) {
        if (p == cliente && Minecraft.getInstance().player != null) clicAire(delCliente(p));
        return clicAire(p);
    }

    private static InteractionResult clicAire(net.minecraft.world.entity.player.Player p) {
        InteractionHand h = InteractionHand.MAIN_HAND;
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, h));
        if (ev.isCanceled()) return ev.getCancellationResult();
        return p.getItemInHand(h).getItem().use(p.level(), p, h).getResult();
    }

    /** The client's player holding what the server's holds (its copy of the inventory), sneaking as it does. */
    private static LocalPlayer delCliente(ServerPlayer p) {
        LocalPlayer lp = Minecraft.getInstance().player;
        lp.getInventory().selected = p.getInventory().selected;
        lp.setItemInHand(InteractionHand.MAIN_HAND, p.getMainHandItem().copy());
        lp.setShiftKeyDown(p.isShiftKeyDown());
        return lp;
    }

    /** Right click on an entity: the event, the entity, then the held item on it. */
    public InteractionResult usarEntidad(ServerPlayer p, Entity e) {
        InteractionHand h = InteractionHand.MAIN_HAND;
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, h, e));
        if (ev.isCanceled()) return ev.getCancellationResult();
        InteractionResult r = e.interact(p, h);
        if (r != InteractionResult.PASS) return r;
        ItemStack s = p.getItemInHand(h);
        return !s.isEmpty() && e instanceof LivingEntity le ? s.getItem().interactLivingEntity(s, p, le, h) : r;
    }

    /** The entity nearest the player (not itself) whose name or type id (zombie, clubzcore:bandido) is that. */
    public Entity cerca(ServerPlayer p, String quien) {
        Entity mejor = null;
        for (Entity e : p.serverLevel().getAllEntities()) {
            var t = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            boolean es = quien.equalsIgnoreCase(e.getName().getString())
                    || t != null && (quien.equals(t.toString()) || quien.equals(t.getPath()));
            if (e != p && e.isAlive() && es && (mejor == null || p.distanceToSqr(e) < p.distanceToSqr(mejor))) mejor = e;
        }
        if (mejor == null) throw new IllegalArgumentException("no hay " + quien);
        return mejor;
    }

    /** Taking a crafted item out of the result slot: the crafted event, then the stack goes to the inventory. */
    public void craftear(ServerPlayer p, ItemStack s) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, s));
        p.getInventory().add(s);
    }

    /** A stack as count, item id and custom name. */
    private static String pila(ItemStack s) {
        return s.getCount() + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem())
                + (s.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME) ? " «" + s.getHoverName().getString() + "»" : "");
    }

    /** Server ticks (each followed by a client tick). */
    public void ticks(int n) {
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < n; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            for (ServerLevel l : server.getAllLevels()) l.tick(() -> true);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (cliente != null && mc.player != null) mc.player.setPos(cliente.getX(), cliente.getY(), cliente.getZ());
            if (cliente != null) listaDelCliente();
            mc.tick();
            fotograma();
        }
    }

    /** The client's player list as the server keeps it up to date: each player's game mode, scoreboard team and tab-list name. */
    private void listaDelCliente() {
        for (PlayerInfo i : Minecraft.getInstance().getConnection().players.values()) {
            ServerPlayer o = server.getPlayerList().getPlayer(i.getProfile().getId());
            if (o != null) i.update(o.gameMode.getGameModeForPlayer(), 0, server.getScoreboard().getPlayersTeam(o.getScoreboardName()), o.getTabListDisplayName());
        }
    }

    /** One frame, as the game draws after each client tick: the HUD layers and the open screen, the mouse where it last was. */
    public void fotograma() {
        GuiGraphics.frame(ratonX, ratonY);
    }

    /** Ticks at the game's pace (20 a second) for that many seconds, so work done off the server thread lands. */
    public void esperar(double segundos) {
        for (long i = 0, n = Math.round(segundos * 20); i < n; i++) {
            ticks(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A key mapping by its name: the mods' registered ones and the game's own (key.chat, key.playerlist, key.jump). */
    private static KeyMapping mapeo(String nombre) {
        var o = Minecraft.getInstance().options;
        return Stream.concat(RegisterKeyMappingsEvent.REGISTERED.stream(), Stream.of(o.keyChat, o.keyPlayerList, o.keyJump))
                .filter(m -> m.getName().equals(nombre)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no hay tecla " + nombre));
    }

    /** Presses a key mapping by its name (e.g. key.clubzcore.terminal), which stays held until soltar, and lets the
     *  client tick and draw once. */
    public void tecla(String nombre) {
        KeyMapping k = mapeo(nombre);
        k.setDown(true);
        k.press();
        Minecraft.getInstance().tick();
        fotograma();
    }

    /** Lets go of a held key mapping. */
    public void soltar(String nombre) {
        mapeo(nombre).setDown(false);
    }

    /** Commands and chat lines the client sends while it handles one input; null outside one. */
    private List<Runnable> enviados;

    private void alServidor(Runnable r) {
        if (enviados != null) enviados.add(r);
        else r.run();
    }

    /** The client handles one input on its screen; what it sent meanwhile reaches the server after, as over the network
     *  (a chat line's command runs once the chat has closed). */
    private void entrada(Runnable r) {
        enviados = new ArrayList<>();
        try {
            r.run();
        } finally {
            List<Runnable> l = enviados;
            enviados = null;
            l.forEach(Runnable::run);
        }
    }

    /** Escape on the open screen: the screen's own key handling (it closes when it should on Escape). */
    public void esc() {
        var s = Minecraft.getInstance().screen;
        if (s == null) throw new IllegalStateException("no hay pantalla abierta");
        entrada(() -> s.keyPressed(256, 1, 0));
    }

    /** A left click at x y (GUI pixels) on the open screen: the mouse moves there and a frame is drawn first. */
    public void clic(double x, double y) {
        var s = Minecraft.getInstance().screen;
        if (s == null) throw new IllegalStateException("no hay pantalla abierta");
        ratonX = (int) x;
        ratonY = (int) y;
        fotograma();
        var t = Minecraft.getInstance().screen;
        if (t == null) return;
        entrada(() -> {
            t.mouseClicked(x, y, 0);
            t.mouseReleased(x, y, 0);
        });
    }

    /** Types text into the open screen, then presses Enter when {@code enter}. */
    public void escribir(String texto, boolean enter) {
        var s = Minecraft.getInstance().screen;
        if (s == null) throw new IllegalStateException("no hay pantalla abierta");
        entrada(() -> {
            for (char ch : texto.toCharArray()) s.charTyped(ch, 0);
            if (enter) s.keyPressed(257, 28, 0);
        });
    }

    /** Saves the open screen as a PNG. */
    public void captura(File png) throws IOException {
        GuiGraphics.save(png, ratonX, ratonY);
        Salida.host("captura: " + png);
    }

    // ── console ────────────────────────────────────────────────────────────

    /** One console line; see README for the words. */
    public void linea(String l) throws IOException {
        l = l.strip();
        if (l.isEmpty() || l.startsWith("#")) return;
        if (l.startsWith("/")) {
            if (cliente == null) throw new IllegalStateException("nadie conectado");
            // typed in the client's chat: client commands run there, the rest go to the server
            Minecraft.getInstance().player.connection.sendCommand(l.substring(1));
            return;
        }
        String[] w = l.split("\\s+", 2);
        String resto = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tick", "ticks" -> ticks(resto.isEmpty() ? 1 : Integer.parseInt(resto));
            case "esperar" -> esperar(Double.parseDouble(resto));
            case "entrar" -> {
                String[] a = resto.split("\\s+");
                entrar(a[0], a.length > 1 && a[1].equals("op"));
            }
            case "salir" -> salir(resto.isEmpty() ? cliente.getGameProfile().getName() : resto);
            case "usar" -> usar(resto);
            case "como" -> {
                // another player types a command or a chat line on their own client, while this client stays
                String[] a = resto.split("\\s+", 2);
                ServerPlayer o = jugadores.get(a[0]);
                if (o == null) throw new IllegalArgumentException("no está conectado: " + a[0]);
                if (a[1].startsWith("/")) comando(o, a[1]); else decir(o, a[1]);
            }
            case "reaparecer" -> server.getPlayerList().respawn(cliente);
            case "bloque" -> {
                String[] a = resto.split("\\s+");
                Salida.host("clic derecho: " + usarBloque(cliente, new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]))));
            }
            case "aire" -> Salida.host("clic derecho: " + usarEnAire(cliente));
            // the current player's actions: hit, right-click an entity, break, sneak, menu slots, craft, explosion
            case "golpear" -> {
                String[] a = resto.split("\\s+(?=\\d+$)");
                if (!cliente.isAlive() || cliente.isSpectator()) throw new IllegalStateException(cliente.isAlive() ? "en modo espectador" : "está muerto: reaparecer");
                Entity e = cerca(cliente, a[0]);
                int n = 0;
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0 && e.isAlive(); i--, n++) cliente.attack(e);
                Salida.host(n + " golpe(s) a " + e.getName().getString() + (e instanceof LivingEntity le ? ": vida " + le.getHealth() : ""));
            }
            case "interactuar" -> Salida.host("clic derecho: " + usarEntidad(cliente, cerca(cliente, resto)));
            case "romper" -> {
                String[] a = resto.split("\\s+");
                BlockPos pos = new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                Salida.host("romper: " + (cliente.gameMode.destroyBlock(pos) ? "roto" : "no se rompió " + mundo.getBlockState(pos)));
            }
            case "agacharse", "levantarse" -> cliente.setShiftKeyDown(w[0].equals("agacharse"));
            case "mano" -> {
                // the hotbar's number keys 1-9
                cliente.getInventory().selected = Integer.parseInt(resto) - 1;
                Salida.host("en la mano: " + cliente.getMainHandItem());
            }
            case "ranura" -> {
                var m = cliente.containerMenu;
                String[] a = resto.split("\\s+");
                if (!resto.isEmpty()) m.clicked(Integer.parseInt(a[0]), a.length > 1 && a[1].equals("derecho") ? 1 : 0,
                        a.length > 1 && a[1].equals("rapido") ? net.minecraft.world.inventory.ClickType.QUICK_MOVE
                                : net.minecraft.world.inventory.ClickType.PICKUP, cliente);
                for (var s : m.slots)
                    if (!s.getItem().isEmpty() && (resto.isEmpty() || s.index == Integer.parseInt(a[0]))) Salida.host("ranura " + s.index + ": " + pila(s.getItem()));
                if (!m.getCarried().isEmpty()) Salida.host("en el cursor: " + pila(m.getCarried()));
            }
            case "cerrar" -> {
                cliente.closeContainer();
                var j = Minecraft.getInstance().player;   // the client's copy of the menu, if it shows one
                if (j != null && j.containerMenu != j.inventoryMenu) {
                    j.closeContainer();
                    Minecraft.getInstance().setScreen(null);
                }
            }
            case "craftear" -> {
                String[] a = resto.split("\\s+");
                var it = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.ResourceLocation.parse(a[0]))
                        .orElseThrow(() -> new IllegalArgumentException("no hay ítem " + a[0]));
                craftear(cliente, new ItemStack(it, a.length > 1 ? Integer.parseInt(a[1]) : 1));
            }
            case "explosion" -> {
                String[] a = resto.split("\\s+");
                var ex = cliente.level().explode(cliente, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        a.length > 3 ? Float.parseFloat(a[3]) : 4f);
                Salida.host("explosión: " + ex.getToBlow().size() + " bloques rotos");
            }
            case "disparar" -> {
                // TACZ's fire key with a gun in hand: its shoot event, which a listener may cancel
                ItemStack arma = cliente.getMainHandItem();
                if (com.tacz.guns.api.item.IGun.getIGunOrNull(arma) == null) throw new IllegalStateException("no hay arma en la mano");
                Salida.host(NeoForge.EVENT_BUS.post(new com.tacz.guns.api.event.common.GunShootEvent(cliente, arma,
                        net.neoforged.fml.LogicalSide.SERVER)).isCanceled() ? "el disparo se canceló" : "disparo");
            }
            case "decir" -> decir(cliente, resto);
            case "tecla" -> tecla(resto);
            case "soltar" -> soltar(resto);
            case "esc" -> esc();
            case "clic" -> {
                String[] a = resto.split("\\s+");
                clic(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            }
            case "escribir" -> escribir(resto, false);
            case "enter" -> escribir(resto, true);
            case "captura" -> captura(FMLPaths.GAMEDIR.get().resolve(resto.isEmpty() ? "pantalla.png" : resto).toFile());
            case "pantalla" -> {
                var s = Minecraft.getInstance().screen;
                Salida.host("pantalla: " + (s == null ? "ninguna" : s.getClass().getName()));
            }
            default -> Salida.host("no entiendo: " + l);
        }
    }

    /** The server stops as the game's does: the stopping event, everyone logged out, everything saved, the stopped event. */
    public void parar() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (String n : List.copyOf(jugadores.keySet())) salir(n);
        server.saveEverything();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        Salida.host("servidor parado, mundo guardado en " + server.getServerDirectory().resolve("world"));
    }

    /** ./run.sh [name [op]]: starts, logs the player in, reads console lines, and stops the server when the input ends. */
    public static void main(String[] args) throws IOException {
        Host h = arrancar();
        h.entrar(args.length > 0 ? args[0] : "Jugador", args.length > 1 && args[1].equals("op"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) {
            try {
                h.linea(l);
            } catch (RuntimeException e) {
                Salida.host("error: " + e);
            }
        }
        h.parar();
        System.exit(0);
    }
}
