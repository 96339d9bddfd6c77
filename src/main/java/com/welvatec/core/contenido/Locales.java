package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.comandos.Teleportes;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.Ubicacion;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.vida.Bebidas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bares y discotecas. Un local es una caja guardada en locales.json con id,
 * nombre y tipo. /local construir arma uno delante del jugador (muros, barra,
 * letrero y NPCs del hub) y lo deja registrado.
 *
 *  - Estar acompañado 3 minutos en un local da Buen Ánimo (Suerte y
 *    regeneración), como mucho una vez por hora.
 *  - Las discotecas ponen discos de noche o durante una fiesta, y la pista de
 *    vidrio teñido cambia de color. Si alguien pone un disco propio dentro
 *    del local, la música de la casa calla.
 *  - Con Music Disc Maker, la cabina puede ser una Golden Jukebox con parlantes.
 *  - Los bares venden bebidas, rondas, rumores y cacho contra el barman.
 */
public final class Locales {
    /**
     * Holds only static members, so the class is never instantiated.
     */
    private Locales() {}

    /**
     * Backing file for every local; each mutating command edits the object from locales() and then
     * calls guardar() so the change is written out.
     */
    static final ArchivoJson ARCHIVO = new ArchivoJson("locales.json");
    /**
     * Keys are local ids; each value carries nombre, tipo, an inclusive block box under caja and
     * optional pista, dj and entrada arrays.
     */
    static JsonObject locales() { return ARCHIVO.obj("locales"); }
    /**
     * One generator is shared by track choice, ambience lines, sound seeds, dice and rumor
     * offsets.
     */
    private static final Random RND = new Random();

    /**
     * Each row pairs a sound event id with a length in seconds; siguiente turns the second column
     * into the track's end time, and sonar and pararMusica use the first.
     */
    private static final String[][] DISCOS = {
            {"minecraft:music_disc.pigstep", "149"},
            {"minecraft:music_disc.otherside", "196"},
            {"minecraft:music_disc.relic", "219"},
            {"minecraft:music_disc.creator", "177"},
            {"minecraft:music_disc.precipice", "300"},
            {"minecraft:music_disc.cat", "186"},
            {"minecraft:music_disc.chirp", "186"},
            {"minecraft:music_disc.blocks", "346"},
            {"minecraft:music_disc.mall", "198"},
            {"minecraft:music_disc.stal", "151"}};

    /** Rumores de lore que el barman cuenta. */
    private static final String[] RUMORES_LORE = {
            "Dicen que el cerebro del tanque era del fundador del servidor. Que nunca se fue: se convirtió en el servidor.",
            "Kira no caza por plata. Busca la camilla de su hermano Sergio, la que nunca se abrió.",
            "La Dra. Ríos sabe de quién es el cerebro. Cuando alguien pregunta, cambia de tema.",
            "Don Ulises paga en fichas, pero nadie lo vio nunca sacar una de algún lado.",
            "Brasas dice que afuera de la muralla hay gente que nunca estuvo en una camilla.",
            "Los asistentes que flotan a tu lado le cuentan todo a Chris. Todo.",
            "Tornillo robó la tecnología del campo de fuerza de la muralla. Por eso Chris sabe dónde está cada Motor.",
            "En el Recinto hay un pabellón que se llama «de recuperación». Ahí no se recuperaba nadie.",
            "Cuando suena la sirena, Chris no ventila los laboratorios: mira quién comparte su máscara.",
            "El Tuerto paga bien por lo que Chris prohíbe. La Viuda paga mejor, pero nadie vuelve dos veces."};

    /** Disco sonando por local y hasta cuándo suena (epoch ms, con 2 s de
     *  pausa entre pistas). */
    private static final Map<String, Integer> CANCION = new HashMap<>();
    private static final Map<String, Long> FIN_CANCION = new HashMap<>();
    /**
     * Party end time in epoch ms per local id; a local is in party mode while this value is later
     * than the current time.
     */
    private static final Map<String, Long> FIESTA = new HashMap<>();
    /**
     * Per local, the players who have already been sent the current track's sound packet, so each
     * player gets it once per track rather than every second.
     */
    private static final Map<String, Set<UUID>> OYENTES = new HashMap<>();
    /**
     * Consecutive seconds each player has spent in company; the key is dropped in the first second
     * they are not accompanied, so the count starts over.
     */
    private static final Map<UUID, Integer> ANIMO = new HashMap<>();
    /**
     * Epoch ms before which a player cannot start another dice game.
     */
    private static final Map<UUID, Long> CACHO_ESPERA = new HashMap<>();

    /**
     * caja already covers whole blocks (its max corner is one past the stored one); pista is {x1,
     * z1, x2, z2, y}; dj and entrada are null when the JSON lacks them, and entrada is {x, y, z,
     * yaw}.
     */
    record Local(String id, String nombre, String tipo, AABB caja, int[] pista, BlockPos dj, double[] entrada) {}

    /**
     * Parses the JSON fresh on every call, so callers that loop over locals each tick read the
     * current file contents and never a cached list.
     */
    static List<Local> todos() {
        List<Local> r = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : locales().entrySet()) {
            JsonObject o = en.getValue().getAsJsonObject();
            JsonArray c = o.getAsJsonArray("caja");
            // Stored corners are inclusive block coordinates, so 1 is added to the max side; caja
            // [0,64,0,10,70,10] becomes the box 0..11, 64..71, 0..11, which holds all 11 blocks in
            // each direction.
            AABB caja = new AABB(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt(),
                    c.get(3).getAsInt() + 1, c.get(4).getAsInt() + 1, c.get(5).getAsInt() + 1);
            int[] pista = null;
            if (o.has("pista")) {
                JsonArray p = o.getAsJsonArray("pista");
                // [x1, z1, x2, z2, y-del-plano-de-luces]: solo los bloques de
                // vidrio teñido EN ESE PLANO cambian de color, las paredes no.
                pista = new int[]{p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt(),
                        p.get(3).getAsInt(), p.get(4).getAsInt()};
            }
            BlockPos dj = null;
            if (o.has("dj")) {
                JsonArray d = o.getAsJsonArray("dj");
                dj = new BlockPos(d.get(0).getAsInt(), d.get(1).getAsInt(), d.get(2).getAsInt());
            }
            double[] ent = null;
            if (o.has("entrada")) {
                JsonArray e = o.getAsJsonArray("entrada");
                ent = new double[]{e.get(0).getAsDouble(), e.get(1).getAsDouble(),
                        e.get(2).getAsDouble(), e.get(3).getAsDouble()};
            }
            // nombre and tipo are read without a has() check, so an entry missing either one makes
            // o.get return null and the getAsString call fails.
            r.add(new Local(en.getKey(), o.get("nombre").getAsString(), o.get("tipo").getAsString(),
                    caja, pista, dj, ent));
        }
        return r;
    }

    /**
     * The box is grown by one block so a player standing in a doorway or against a wall still
     * counts; with overlapping locals the first one in JSON order wins, and null means the player
     * is in none.
     */
    static Local de(ServerPlayer p) {
        for (Local l : todos()) if (l.caja().inflate(1).contains(p.position())) return l;
        return null;
    }

    /**
     * Only overworld players are considered, and spectators are skipped so they neither unlock
     * company effects nor count as an audience.
     */
    static List<ServerPlayer> dentro(MinecraftServer s, Local l) {
        List<ServerPlayer> r = new ArrayList<>();
        for (ServerPlayer p : s.overworld().players())
            if (l.caja().inflate(1).contains(p.position()) && !p.isSpectator()) r.add(p);
        return r;
    }

    /** Sobreescribe (o crea) el local {@code id} con su caja y datos, y guarda
     *  el archivo. */
    private static void guardarLocal(String id, String nombre, String tipo,
            BlockPos a, BlockPos b, int[] pista, BlockPos dj, double[] entrada) {
        // Builds a fresh object and replaces any entry under the same id, so fields that the
        // arguments leave null are removed from an existing local.
        JsonObject o = new JsonObject();
        o.addProperty("nombre", nombre);
        o.addProperty("tipo", tipo);
        JsonArray c = new JsonArray();
        c.add(Math.min(a.getX(), b.getX())); c.add(Math.min(a.getY(), b.getY())); c.add(Math.min(a.getZ(), b.getZ()));
        c.add(Math.max(a.getX(), b.getX())); c.add(Math.max(a.getY(), b.getY())); c.add(Math.max(a.getZ(), b.getZ()));
        o.add("caja", c);
        if (pista != null) {
            JsonArray p = new JsonArray();
            for (int v : pista) p.add(v);
            o.add("pista", p);
        }
        if (dj != null) {
            JsonArray d = new JsonArray(); d.add(dj.getX()); d.add(dj.getY()); d.add(dj.getZ());
            o.add("dj", d);
        }
        if (entrada != null) {
            JsonArray e = new JsonArray();
            for (double v : entrada) e.add(v);
            o.add("entrada", e);
        }
        // add() with an existing id overwrites it, which is how /local construir rebuilds a local
        // under the same id.
        locales().add(id, o);
        ARCHIVO.guardar();
    }

    /**
     * Only /local requires permission level 2; /locales, /bar, /bares, /disco and /discoteca are
     * registered further down without a requires clause, so every player can use them.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Suggestions only help typing; they do not restrict the value, which is why the construir
        // handlers check the type by hand.
        SuggestionProvider<CommandSourceStack> tipos = (c, b) -> SharedSuggestionProvider.suggest(List.of("bar", "discoteca"), b);
        SuggestionProvider<CommandSourceStack> ids = (c, b) -> SharedSuggestionProvider.suggest(locales().keySet(), b);
        SuggestionProvider<CommandSourceStack> bebidas = (c, b) -> SharedSuggestionProvider.suggest(Bebidas.TIPOS.keySet(), b);
        // The vender, cacho, ronda, rumor, cancion and pagarfiesta branches take a target player
        // and run the handler as that player, so charges and items go to the target and not to the
        // command source.
        d.register(Commands.literal("local").requires(s -> s.hasPermission(2))
                .then(Commands.literal("construir")
                        .then(Commands.argument("tipo", StringArgumentType.word()).suggests(tipos)
                                .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    String tipoElegido = StringArgumentType.getString(c, "tipo"), id = StringArgumentType.getString(c, "id");
                                    // Rejects anything other than bar or discoteca before any
                                    // block is placed.
                                    if (!tipoElegido.equals("bar") && !tipoElegido.equals("discoteca")) { c.getSource().sendFailure(Msg.error("Tipo: bar o discoteca")); return 0; }
                                    // Without a name argument each type gets a fixed default name.
                                    String r = construir(p, tipoElegido, id, tipoElegido.equals("bar") ? "El Último Trago" : "Neón Z");
                                    c.getSource().sendSuccess(() -> Msg.ok(r), true);
                                    return 1;
                                }).then(Commands.argument("nombre", StringArgumentType.greedyString()).executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    String tipoElegido = StringArgumentType.getString(c, "tipo");
                                    if (!tipoElegido.equals("bar") && !tipoElegido.equals("discoteca")) { c.getSource().sendFailure(Msg.error("Tipo: bar o discoteca")); return 0; }
                                    String r = construir(p, tipoElegido, StringArgumentType.getString(c, "id"), StringArgumentType.getString(c, "nombre"));
                                    c.getSource().sendSuccess(() -> Msg.ok(r), true);
                                    return 1;
                                })))))
                .then(Commands.literal("crear")
                        .then(Commands.argument("tipo", StringArgumentType.word()).suggests(tipos)
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .then(Commands.argument("radio", IntegerArgumentType.integer(3, 40)).executes(c -> {
                                            // crear only records a box around the player and
                                            // places no blocks; it stores no pista, dj or entrada,
                                            // and the id doubles as the display name.
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            int r = IntegerArgumentType.getInteger(c, "radio");
                                            BlockPos b = p.blockPosition();
                                            String id = StringArgumentType.getString(c, "id");
                                            String tipoElegido = StringArgumentType.getString(c, "tipo");
                                            if (!tipoElegido.equals("bar") && !tipoElegido.equals("discoteca")) { c.getSource().sendFailure(Msg.error("Tipo: bar o discoteca")); return 0; }
                                            // The box runs from 2 below to 8 above the player's
                                            // feet; at block (0,64,0) with radio 5 it spans
                                            // (-5,62,-5) to (5,72,5).
                                            guardarLocal(id, id, tipoElegido,
                                                    b.offset(-r, -2, -r), b.offset(r, 8, r), null, null, null);
                                            c.getSource().sendSuccess(() -> Msg.ok("Local «" + id + "» creado (radio " + r + "). Para discoteca: párate en el centro de la pista y usa /local pista <radio>."), true);
                                            return 1;
                                        })))))
                .then(Commands.literal("pista")
                        .then(Commands.argument("radio", IntegerArgumentType.integer(1, 10)).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            Local l = de(p);
                            if (l == null) { c.getSource().sendFailure(Msg.error("Párate dentro de un local.")); return 0; }
                            int r = IntegerArgumentType.getInteger(c, "radio");
                            // The block under the player's feet sets the light plane; at feet
                            // (100,64,200) with radio 3 the stored pista is [97,197,103,203,63].
                            BlockPos b = p.blockPosition().below();
                            JsonObject o = locales().getAsJsonObject(l.id());
                            JsonArray pa = new JsonArray();
                            pa.add(b.getX() - r); pa.add(b.getZ() - r); pa.add(b.getX() + r); pa.add(b.getZ() + r);
                            pa.add(b.getY()); // plano de luces = bloque bajo los pies
                            o.add("pista", pa);
                            JsonArray dj = new JsonArray(); dj.add(b.getX()); dj.add(b.getY() + 1); dj.add(b.getZ());
                            // An existing cabin is kept, so calling pista again does not move a
                            // jukebox that was already placed or upgraded.
                            if (!o.has("dj")) o.add("dj", dj); // cabina en el centro de la pista, si no había
                            // Setting a pista turns the local into a disco, which lets the tick
                            // give it music and lights.
                            o.addProperty("tipo", "discoteca");
                            ARCHIVO.guardar();
                            c.getSource().sendSuccess(() -> Msg.ok("Pista guardada. Solo cambian de color los bloques de vidrio teñido de esa capa."), true);
                            return 1;
                        })))
                .then(Commands.literal("quitar")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                            String id = StringArgumentType.getString(c, "id");
                            // Removes only the JSON entry; the blocks, sign and NPCs placed by
                            // construir stay in the world.
                            if (locales().remove(id) == null) { c.getSource().sendFailure(Msg.error("No existe.")); return 0; }
                            ARCHIVO.guardar();
                            c.getSource().sendSuccess(() -> Msg.ok("Local quitado (los bloques y NPCs quedan; bórralos con /hub quitar)."), true);
                            return 1;
                        })))
                .then(Commands.literal("lista").executes(c -> {
                    // Each line shows the integer x and z of the box centre for locating the
                    // local.
                    for (Local l : todos()) c.getSource().sendSuccess(() -> Msg.gris(l.id() + " · " + l.nombre() + " (" + l.tipo() + ") en " + (int) l.caja().getCenter().x + " " + (int) l.caja().getCenter().z), false);
                    // The empty-list message checks the JSON object itself, so it matches exactly
                    // the case where the loop above printed nothing.
                    if (locales().size() == 0) c.getSource().sendSuccess(() -> Msg.gris("No hay locales. /local construir bar|discoteca <id> [nombre]"), false);
                    return 1;
                }))
                .then(Commands.literal("musica")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                            String id = StringArgumentType.getString(c, "id");
                            for (Local l : todos()) if (l.id().equals(id)) {
                                String r = mejorarMusica(c.getSource().getServer().overworld(), l);
                                c.getSource().sendSuccess(() -> Msg.ok(r), true);
                                return 1;
                            }
                            c.getSource().sendFailure(Msg.error("No existe."));
                            return 0;
                        })))
                .then(Commands.literal("entrada")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Missing ids are caught here, before the player's position is
                            // written.
                            JsonObject o = locales().has(StringArgumentType.getString(c, "id"))
                                    ? locales().getAsJsonObject(StringArgumentType.getString(c, "id")) : null;
                            if (o == null) { c.getSource().sendFailure(Msg.error("No existe.")); return 0; }
                            JsonArray e = new JsonArray();
                            // Stores exact coordinates and the player's yaw, so travel lands the
                            // player where the command was run and facing the same way.
                            e.add(p.getX()); e.add(p.getY()); e.add(p.getZ()); e.add((double) p.getYRot());
                            o.add("entrada", e);
                            ARCHIVO.guardar();
                            c.getSource().sendSuccess(() -> Msg.ok("Entrada guardada: /bar, /disco y /locales llevan aquí."), true);
                            return 1;
                        })))
                .then(Commands.literal("fiesta")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                            String id = StringArgumentType.getString(c, "id");
                            // A null name makes fiesta announce a fixed host instead of a player,
                            // and no money is taken.
                            for (Local l : todos()) if (l.id().equals(id)) { fiesta(c.getSource().getServer(), l, null); return 1; }
                            c.getSource().sendFailure(Msg.error("No existe.")); return 0;
                        })))
                .then(Commands.literal("vender")
                        .then(Commands.argument("bebida", StringArgumentType.word()).suggests(bebidas)
                                .then(Commands.argument("jugador", EntityArgument.player()).executes(c ->
                                        vender(EntityArgument.getPlayer(c, "jugador"), StringArgumentType.getString(c, "bebida"))))))
                .then(Commands.literal("cacho")
                        .then(Commands.argument("apuesta", IntegerArgumentType.integer(10, 1000))
                                .then(Commands.argument("jugador", EntityArgument.player()).executes(c ->
                                        cacho(EntityArgument.getPlayer(c, "jugador"), IntegerArgumentType.getInteger(c, "apuesta"))))))
                .then(Commands.literal("ronda")
                        .then(Commands.argument("jugador", EntityArgument.player()).executes(c ->
                                ronda(EntityArgument.getPlayer(c, "jugador")))))
                .then(Commands.literal("rumor")
                        .then(Commands.argument("jugador", EntityArgument.player()).executes(c ->
                                rumor(EntityArgument.getPlayer(c, "jugador")))))
                .then(Commands.literal("cancion")
                        .then(Commands.argument("jugador", EntityArgument.player()).executes(c ->
                                cancion(EntityArgument.getPlayer(c, "jugador")))))
                .then(Commands.literal("pagarfiesta")
                        .then(Commands.argument("jugador", EntityArgument.player()).executes(c ->
                                pagarFiesta(EntityArgument.getPlayer(c, "jugador"))))));

        // /locales: lista la vida nocturna o viaja a un local.
        d.register(Commands.literal("locales")
                .executes(c -> listarParaIr(c.getSource().getPlayerOrException()))
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                    // Shared target of the clickable [Ir] entries built by listarParaIr.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(c, "id");
                    for (Local l : todos()) if (l.id().equals(id)) { ir(p, l); return 1; }
                    p.sendSystemMessage(Msg.error("No existe ese local. Mira la lista con /locales"));
                    return 0;
                })));
        // Atajos al local más cercano de cada tipo.
        for (String[] t : new String[][]{{"bar", "bar"}, {"bares", "bar"}, {"disco", "discoteca"}, {"discoteca", "discoteca"}})
            d.register(Commands.literal(t[0])
                    .executes(c -> irCercano(c.getSource().getPlayerOrException(), t[1])));
    }

    /** Entrada del local como ubicacion de viaje (la grabada, o el piso en el
     *  centro de la caja si nunca se marco). */
    private static Ubicacion entradaDe(Local l) {
        // A recorded entrance is used as is, with the stored yaw.
        if (l.entrada() != null) {
            double[] e = l.entrada();
            return new Ubicacion(Level.OVERWORLD, e[0], e[1], e[2], (float) e[3], 0);
        }
        Vec3 c = l.caja().getCenter();
        // Fallback lands in the middle of the block nearest the box centre, one above minY, which
        // is the floor layer; a box with minY 63 and centre (10.7, z 4.2) gives (10.5, 64, 4.5).
        return new Ubicacion(Level.OVERWORLD, Math.floor(c.x) + 0.5, l.caja().minY + 1, Math.floor(c.z) + 0.5, 0, 0);
    }

    private static void ir(ServerPlayer p, Local l) {
        // The location is handed over as a supplier, so entradaDe runs when Teleportes asks for
        // it; the label prefix depends on the local's type.
        Teleportes.viajar(p, () -> entradaDe(l), (l.tipo().equals("discoteca") ? "🪩 " : "🍺 ") + l.nombre());
    }

    /**
     * Chooses the local of the given type whose box centre is nearest by squared distance; on a
     * tie the first one in JSON order is kept.
     */
    private static int irCercano(ServerPlayer p, String tipo) {
        Local mejor = null; double dmin = Double.MAX_VALUE;
        for (Local l : todos()) {
            if (!l.tipo().equals(tipo)) continue;
            double dd = l.caja().getCenter().distanceToSqr(p.position());
            if (dd < dmin) { dmin = dd; mejor = l; }
        }
        if (mejor == null) {
            p.sendSystemMessage(Msg.error(tipo.equals("bar") ? "Todavía no hay bares abiertos." : "Todavía no hay discotecas abiertas."));
            return 0;
        }
        ir(p, mejor);
        return 1;
    }

    /** Lista la vida nocturna, con [Ir] en cada local (viaja). */
    private static int listarParaIr(ServerPlayer p) {
        // Entries follow JSON order and not distance; each [Ir] runs "/locales <id>" when clicked.
        List<Local> ls = todos();
        if (ls.isEmpty()) { p.sendSystemMessage(Msg.gris("Todavía no hay bares ni discotecas.")); return 0; }
        p.sendSystemMessage(Component.literal("🌃 Vida nocturna")
                .withStyle(s -> s.withColor(0xE36BFF).withBold(true)));
        for (Local l : ls) {
            boolean disco = l.tipo().equals("discoteca");
            MutableComponent linea = Component.literal((disco ? " 🪩 " : " 🍺 ") + l.nombre() + " ")
                    .withStyle(s -> s.withColor(disco ? 0xE36BFF : 0xFFC267))
                    .append(Component.literal("[Ir]").withStyle(s -> s.withColor(0x9BE38C)
                            .withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/locales " + l.id()))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Viajar a " + l.nombre())))));
            p.sendSystemMessage(linea);
        }
        p.sendSystemMessage(Msg.gris("También: /bar y /disco te llevan al más cercano."));
        return 1;
    }

    /** Arma un bar o una discoteca delante del jugador, lo registra como local
     *  y pone el letrero y los NPCs del hub. */
    static String construir(ServerPlayer p, String tipo, String id, String nombre) {
        // All offsets go through Marco, so the layout turns with the player's facing: lx positive
        // is to the player's right, lz positive is ahead.
        ServerLevel l = p.serverLevel();
        Direction f = p.getDirection();
        // The origin is the player's own block, so the front wall is one block ahead and the
        // doorstep at lz 0 is where the player stands.
        Marco m = new Marco(p.blockPosition(), f);
        boolean disco = tipo.equals("discoteca");
        // Half-width, depth and height in blocks: a bar spans lx -5..5 and lz 1..10 with walls 5
        // high, a disco lx -7..7 and lz 1..14 with walls 6 high.
        int w = disco ? 7 : 5, d = disco ? 14 : 10, h = disco ? 6 : 5;

        Block piso = disco ? Blocks.BLACK_CONCRETE : Blocks.SPRUCE_PLANKS;
        Block pared = disco ? Blocks.BLACK_CONCRETE : Blocks.SPRUCE_PLANKS;
        Block esquina = disco ? Blocks.POLISHED_BLACKSTONE : Blocks.STRIPPED_SPRUCE_LOG;
        Block techo = disco ? Blocks.BLACK_CONCRETE : Blocks.DARK_OAK_PLANKS;
        Block ventana = disco ? Blocks.PURPLE_STAINED_GLASS_PANE : Blocks.GLASS_PANE;

        // One pass lays the floor at ly -1, fills each column up to h-1 with air or wall, and puts
        // the roof at ly h, so anything already inside the footprint is overwritten.
        for (int x = -w; x <= w; x++) for (int z = 1; z <= d; z++) {
            poner(l, m.at(x, -1, z), piso.defaultBlockState());
            for (int y = 0; y < h; y++) {
                // borde marks the outer ring of columns and esq its four corners, which get the
                // corner block instead of wall.
                boolean borde = x == -w || x == w || z == 1 || z == d;
                boolean esq = (x == -w || x == w) && (z == 1 || z == d);
                BlockState b = Blocks.AIR.defaultBlockState();
                if (borde) {
                    // Non-corner wall blocks at ly 1 and 2 become windows when lx+lz is a multiple
                    // of 3; for example lx -5, lz 2 gives -3, so that left-wall column gets two
                    // panes.
                    b = esq ? esquina.defaultBlockState()
                            : (y >= 1 && y <= 2 && (x + z) % 3 == 0 && !esq) ? ventana.defaultBlockState()
                                    : pared.defaultBlockState();
                }
                poner(l, m.at(x, y, z), b);
            }
            // The roof sits one above the last wall layer, so the inside is h blocks tall.
            poner(l, m.at(x, h, z), techo.defaultBlockState());
        }
        // Puerta (hueco por debajo del letrero).
        poner(l, m.at(0, 0, 1), Blocks.AIR.defaultBlockState());
        poner(l, m.at(0, 1, 1), Blocks.AIR.defaultBlockState());
        // The door is given the opposite of the player's facing; lower and upper halves are placed
        // by puerta.
        puerta(l, m.at(0, 0, 1), disco ? Blocks.IRON_DOOR : Blocks.SPRUCE_DOOR, f.getOpposite());

        int[] pista = null;
        BlockPos dj = null;
        BlockPos barman, djNpc = null;

        if (!disco) {
            // BAR: barra de roble oscuro a lo ancho, barriles detrás,
            // taburetes, mesas y faroles.
            for (int x = -3; x <= 3; x++) {
                // The counter runs across the room at lz 7, seven blocks wide.
                poner(l, m.at(x, 0, 7), Blocks.DARK_OAK_PLANKS.defaultBlockState());
                // Barrels behind the counter skip lx 0, leaving the spot behind the middle of the
                // counter free.
                if (x != 0) poner(l, m.at(x, 0, 9), Blocks.BARREL.defaultBlockState());
                // Segunda fila de la estantería: libreros y barriles alternados.
                if (x != 0) poner(l, m.at(x, 1, 9), (x % 2 == 0
                        ? Blocks.CHISELED_BOOKSHELF : Blocks.BARREL).defaultBlockState());
                // Math.abs is needed because Java's % keeps the sign, so -3 % 2 is -1 and would
                // fail a test against 1; stools end up at lx -3, -1, 1 and 3.
                if (Math.abs(x) % 2 == 1) // taburetes al nivel de las barras
                    poner(l, m.at(x, 0, 6), silla(Blocks.SPRUCE_STAIRS, f));
            }
            poner(l, m.at(-2, 1, 7), Blocks.BREWING_STAND.defaultBlockState());
            poner(l, m.at(2, 1, 7), Blocks.DECORATED_POT.defaultBlockState());
            // The candle is placed already lit so it gives light without a player's input.
            poner(l, m.at(0, 1, 7), Blocks.CANDLE.defaultBlockState()
                    .setValue(CandleBlock.LIT, true));
            // Mesas con taburetes a los costados.
            for (int sx : new int[]{-3, 3}) {
                // Each table is a fence topped with a pressure plate, with a seat in front facing
                // ahead and one behind facing back toward it.
                poner(l, m.at(sx, 0, 3), Blocks.SPRUCE_FENCE.defaultBlockState());
                poner(l, m.at(sx, 1, 3), Blocks.SPRUCE_PRESSURE_PLATE.defaultBlockState());
                poner(l, m.at(sx, 0, 2), silla(Blocks.SPRUCE_STAIRS, f));
                poner(l, m.at(sx, 0, 4), silla(Blocks.SPRUCE_STAIRS, f.getOpposite()));
            }
            // A plain jukebox in a back corner lets players play their own discs in a bar.
            poner(l, m.at(4, 0, 9), Blocks.JUKEBOX.defaultBlockState());
            // Lanterns hang from the highest wall layer, one block below the roof.
            for (int[] lp : new int[][]{{-2, 3}, {2, 3}, {0, 5}, {-3, 8}, {3, 8}})
                poner(l, m.at(lp[0], h - 1, lp[1]),
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            // The barman stands behind the counter between it and the barrel row.
            barman = m.at(0, 0, 8);
        } else {
            // DISCOTECA: pista de vidrio teñido sobre luces de mar, cabina del
            // DJ al fondo y barra de cuarzo al costado.
            BlockPos a = m.at(-3, -1, 4); BlockPos b = m.at(3, -1, 10);
            for (int x = -3; x <= 3; x++) for (int z = 4; z <= 10; z++) {
                poner(l, m.at(x, -2, z), Blocks.SEA_LANTERN.defaultBlockState());
                poner(l, m.at(x, -1, z), Blocks.WHITE_STAINED_GLASS.defaultBlockState());
            }
            // Marco can map rising lx or lz onto falling world x or z, so min and max put the
            // pista into the order that luces iterates; its y is the floor layer itself.
            pista = new int[]{Math.min(a.getX(), b.getX()), Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()), Math.max(a.getZ(), b.getZ()), a.getY()}; // [x1,z1,x2,z2,y-plano]
            // Cabina del DJ: tocadiscos al centro y bloques musicales encima de
            // los costados.
            for (int x = -2; x <= 2; x++) poner(l, m.at(x, 0, 12), x == 0
                    ? Blocks.JUKEBOX.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            // These note blocks stand on the cabin's sides, where mejorarMusica or the block below
            // can later turn them into speakers.
            for (int x : new int[]{-2, 2}) poner(l, m.at(x, 1, 12), Blocks.NOTE_BLOCK.defaultBlockState());
            // The cabin jukebox is the local's dj point: sounds are played from it, notes rise
            // above it, and mejorarMusica upgrades it.
            dj = m.at(0, 0, 12);
            // NPC DJ detrás de la cabina.
            djNpc = m.at(0, 0, 13);
            // Torres de parlantes a los costados de la cabina.
            for (int x : new int[]{-6, 6}) for (int y = 0; y < 3; y++) poner(l, m.at(x, y, 12), (y == 1
                    ? Blocks.NOTE_BLOCK : Blocks.POLISHED_BLACKSTONE).defaultBlockState());
            // Only runs when the MDM_JUKEBOX id is in the block registry; otherwise the plain
            // jukebox and note blocks stay.
            if (hayMdm()) {
                // Con Music Disc Maker: Golden Jukebox en la cabina, parlantes
                // enlazados a ella y la prensa de discos junto a la entrada.
                Direction haciaPista = f.getOpposite();
                // Overwrites the plain jukebox just placed at dj, pointed back toward the dance
                // floor.
                poner(l, dj, mirando(BuiltInRegistries.BLOCK.get(MDM_JUKEBOX).defaultBlockState(), haciaPista));
                // Replaces the cabin note blocks at ly 1 and places speakers on the tower tops,
                // each linked to the cabin; a failed link is only logged by enlazar.
                for (int x : new int[]{-6, -2, 2, 6}) parlante(l, m.at(x, 1, 12), haciaPista, dj);
                // Two more speakers near the entrance face into the room.
                for (int x : new int[]{-6, 6}) parlante(l, m.at(x, 0, 2), f, dj);
                // The disc maker block stands by the entrance, rotated toward the player's right.
                poner(l, m.at(-5, 0, 3),
                        mirando(BuiltInRegistries.BLOCK.get(MDM_MAKER).defaultBlockState(), f.getClockWise()));
            }
            // Varillas del End colgando del techo.
            for (int x = -6; x <= 6; x += 3) for (int z = 3; z <= 12; z += 3)
                poner(l, m.at(x, h - 1, z), Blocks.END_ROD
                        .defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN));
            // Paredes laterales con vidrio de color (morado / cian).
            for (int z = 2; z <= 13; z += 2) {
                // This colored glass is at ly 3, not on the pista plane, so luces never recolors
                // it.
                poner(l, m.at(-w, 3, z), Blocks.PURPLE_STAINED_GLASS.defaultBlockState());
                poner(l, m.at(w, 3, z), Blocks.CYAN_STAINED_GLASS.defaultBlockState());
            }
            // Barra de cuarzo a un costado, con taburetes.
            for (int z = 3; z <= 7; z++) {
                // A quartz bar along the right side at lx 5, with stools at lx 4 on odd lz only
                // (3, 5, 7), facing the bar; even lz are left as air.
                poner(l, m.at(5, 0, z), Blocks.QUARTZ_BLOCK.defaultBlockState());
                poner(l, m.at(4, 0, z), z % 2 == 1
                        ? silla(Blocks.QUARTZ_STAIRS, f.getClockWise())
                        : Blocks.AIR.defaultBlockState());
            }
            // The disco barman stands behind the quartz bar, on the room's side wall.
            barman = m.at(6, 0, 5);
        }

        // Registra el local con su caja, pista, cabina y entrada.
        BlockPos c1 = m.at(-w, -1, 1), c2 = m.at(w, h, d), ent = m.at(0, 0, 0);
        // The saved entrance is centred on the doorstep block with the player's yaw, so travel
        // arrives facing into the building.
        guardarLocal(id, nombre, tipo, c1, c2, pista, dj,
                new double[]{ent.getX() + .5, ent.getY(), ent.getZ() + .5, f.toYRot()});

        // Letrero flotante y NPCs del hub (barman y, en la discoteca, el DJ).
        MinecraftServer s = p.server;
        // Output is suppressed so the summon and NPC commands do not echo in chat, and the level
        // is set so they run in the world where the building stands.
        CommandSourceStack src = s.createCommandSourceStack().withSuppressedOutput().withLevel(l);
        BlockPos letrero = m.at(0, h + 1, 0);
        String color = disco ? "#E36BFF" : "#FFC267";
        // Locale.ROOT keeps %.1f with a dot decimal point, which the command parser needs; quotes,
        // apostrophes and backslashes are stripped from the name because it is placed inside the
        // quoted text of the summon command and would end it early.
        s.getCommands().performPrefixedCommand(src, String.format(Locale.ROOT,
                "summon text_display %d %.1f %d {billboard:\"center\",text:'{\"text\":\"%s\",\"color\":\"%s\",\"bold\":true}',transformation:{scale:[2.5f,2.5f,2.5f],translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f]},Tags:[\"welvatec_hub\",\"welvatec_local\"]}",
                letrero.getX(), letrero.getY() + 0.2, letrero.getZ(),
                (disco ? "🪩 " : "🍺 ") + nombre.replace("\"", "").replace("'", "").replace("\\", ""), color));
        // Opposite of the builder's facing, so this yaw looks from the back of the room toward the
        // door.
        float yaw = f.getOpposite().toYRot();
        // In a disco the barman is turned to the builder's left, which from lx 6 looks toward the
        // quartz bar at lx 5; in a bar he faces the door from behind the counter.
        s.getCommands().performPrefixedCommand(src, String.format(Locale.ROOT,
                "execute positioned %.1f %d %.1f rotated %.0f 0 run hub npc barman",
                barman.getX() + 0.5, barman.getY(), barman.getZ() + 0.5,
                disco ? f.getCounterClockWise().toYRot() : yaw));
        // djNpc is only set in the disco branch, so bars get no DJ.
        if (djNpc != null) s.getCommands().performPrefixedCommand(src, String.format(Locale.ROOT,
                "execute positioned %.1f %d %.1f rotated %.0f 0 run hub npc dj",
                djNpc.getX() + 0.5, djNpc.getY(), djNpc.getZ() + 0.5, yaw));

        // Returned to the command, which shows it as the success message.
        return (disco ? "Discoteca" : "Bar") + " «" + nombre + "» armado y registrado como «" + id + "».";
    }

    // ---- El tick: cada 8 ticks las luces de pista; cada 20, música,
    //      ambiente de barra y Buen Ánimo ----

    private static int tick;
    /**
     * Counts light-animation frames; each one is a call to luces, so one frame is 8 server ticks.
     */
    private static int frame;

    /**
     * Runs after every server tick; tick is never reset, so the modulo checks give fixed cadences
     * from server start.
     */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        tick++;
        MinecraftServer s = e.getServer();
        // Lights run every 8 ticks, independent of the once-per-second work below.
        if (tick % 8 == 0) luces(s);
        // Everything below runs every 20 ticks, so per-second counters such as ANIMO count
        // seconds.
        if (tick % 20 != 0) return;
        ServerLevel ow = s.overworld();
        // Night is day-time 13000 to 23999 within each 24000-tick day; a day-time of 37000 reduces
        // to 13000 and counts as night.
        boolean noche = ow.getDayTime() % 24000L >= 13000L;
        long ahora = System.currentTimeMillis();
        // Gathers the UUIDs of players sharing any local with at least one other player during
        // this second.
        Set<UUID> acompanados = new HashSet<>();

        for (Local l : todos()) {
            List<ServerPlayer> gente = dentro(s, l);
            // One player alone in a local never qualifies; with two or more, all of them do.
            if (gente.size() >= 2)
                for (ServerPlayer p : gente) acompanados.add(p.getUUID());

            // A missing entry defaults to 0, so a local with no recorded party is never in party
            // mode.
            boolean fiesta = FIESTA.getOrDefault(l.id(), 0L) > ahora;
            // Si dentro de la discoteca suena un disco puesto por jugadores
            // (has_record / playing), la música de la casa calla.
            boolean propia = l.tipo().equals("discoteca") && !gente.isEmpty() && musicaPropia(ow, l);
            // PROPIA stores the last result per local, so players inside get one message when
            // player-owned music starts or stops rather than one every second.
            if (propia != PROPIA.getOrDefault(l.id(), false)) {
                PROPIA.put(l.id(), propia);
                for (ServerPlayer p : gente) p.sendSystemMessage(Msg.gris(propia
                        ? "🎧 Sonando música de la casa: el DJ se toma un descanso."
                        : "🎧 El DJ vuelve a la cabina."));
            }
            // House music needs a disco, someone inside, night or a party, and no player disc
            // playing; if any condition drops, the prune loop below silences current listeners.
            boolean musica = l.tipo().equals("discoteca") && !gente.isEmpty()
                    && (noche || fiesta) && !propia;
            // Drops listeners who went offline, left the box, or are still inside after music
            // stopped, sending a stop packet to those still online.
            Set<UUID> oyen = OYENTES.computeIfAbsent(l.id(), k -> new HashSet<>());
            for (Iterator<UUID> it = oyen.iterator(); it.hasNext(); ) {
                UUID u = it.next();
                ServerPlayer p = s.getPlayerList().getPlayer(u);
                if (p == null || !gente.contains(p) || !musica) {
                    if (p != null) pararMusica(p);
                    it.remove();
                }
            }
            if (musica) {
                // Past the end time the next track is chosen and the listener set is cleared, so
                // everyone inside gets the new track's packet a few lines below.
                if (FIN_CANCION.getOrDefault(l.id(), 0L) <= ahora) {
                    siguiente(l);
                    // Clearing here and not per player means a player who walks back in mid-track
                    // is re-added and sent the current track again.
                    oyen.clear();
                }
                // add() is true only for players not yet in the set, so new arrivals get the
                // packet once and current listeners are skipped.
                for (ServerPlayer p : gente)
                    if (oyen.add(p.getUUID())) sonar(p, l);
                // Fiesta: MOVEMENT_SPEED para los que están en el local
                if (fiesta && tick % 100 == 0)
                    for (ServerPlayer p : gente)
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 140, 0, true, false));
            }
            // Ambiente de barra ocasional.
            if (l.tipo().equals("bar") && !gente.isEmpty() && RND.nextInt(240) == 0) {
                // The draw succeeds with odds 1 in 240 per second for an occupied bar, so about
                // one line every 4 minutes; everyone inside sees the same line.
                String[] ambiente = {"Se oye un vaso que se rompe al fondo.",
                        "Alguien ríe muy fuerte en la barra.",
                        "El barman limpia un vaso que ya estaba limpio.",
                        "Huele a pisco y a pólvora.",
                        "Una radio vieja chisporrotea una canción de antes del brote."};
                String t = ambiente[RND.nextInt(ambiente.length)];
                for (ServerPlayer p : gente)
                    p.sendSystemMessage(Component.literal("🍺 " + t)
                            .withStyle(st -> st.withColor(0xC9A46B).withItalic(true)));
            }
        }
        // Runs over every online player, not only those inside locals, so leaving a local resets
        // the company counter.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Not accompanied this second means the counter is cleared, so the 3 minutes have to
            // be continuous.
            if (!acompanados.contains(p.getUUID())) { ANIMO.remove(p.getUUID()); continue; }
            // merge counts up the seconds accompanied; it keeps rising after 180, so the check
            // below fires at most once per unbroken stay.
            int seg = ANIMO.merge(p.getUUID(), 1, Integer::sum);
            // 180 seconds of company is 3 minutes; the reward is tied to the exact value, not to
            // reaching it.
            if (seg == 180) {
                Map<String, Integer> m = Adjuntos.de(p).progreso;
                // hora is the number of whole hours since the epoch; storing it in the player's
                // progreso map allows one reward per clock hour, even across separate stays.
                int hora = (int) (ahora / 3_600_000L);
                if (m.getOrDefault("bar:animo", 0) == hora) continue;
                m.put("bar:animo", hora);
                // LUCK for 24000 ticks is 20 minutes; REGENERATION for 600 ticks is 30 seconds.
                p.addEffect(new MobEffectInstance(MobEffects.LUCK, 24000, 0));
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 0));
                Titulos.enviar(p, "aviso", "vida nocturna", "😌 BUEN ÁNIMO",
                        "Un rato con gente te cambia el día: Suerte 20 min", 0x9BE38C, 4_000);
            }
        }
    }

    // ---- Luces de pista: el vidrio teñido del plano de la pista cambia de
    //      color de noche, en fiesta o con música propia, si hay gente ----

    private static void luces(MinecraftServer s) {
        // frame advances on every call, even when no local is lit, so all dance floors share one
        // animation clock.
        frame++;
        ServerLevel ow = s.overworld();
        boolean noche = ow.getDayTime() % 24000L >= 13000L;
        long ahora = System.currentTimeMillis();
        for (Local l : todos()) {
            if (l.pista() == null) continue;
            boolean fiesta = FIESTA.getOrDefault(l.id(), 0L) > ahora;
            // A dance floor is lit only when someone is inside and it is night, a party, or a
            // player disc is playing; otherwise its glass keeps whatever colors it last had.
            if ((!noche && !fiesta && !PROPIA.getOrDefault(l.id(), false)) || dentro(s, l).isEmpty()) continue;
            // The pattern switches every 40 frames, which is 320 ticks, cycling through waves,
            // rings and four colors.
            int[] p = l.pista(); int modo = (frame / 40) % 3; // patrón nuevo cada 40 cuadros
            for (int x = p[0]; x <= p[2]; x++) for (int z = p[1]; z <= p[3]; z++) {
                // Each mode maps a block to a VIDRIOS index in 0..15; in waves, x 3, z 4 at frame
                // 10 gives 17 & 15 = 1.
                int i = switch (modo) {
                    case 0 -> (x + z + frame) & 15;                                                  // olas
                    case 1 -> (int) Math.hypot(x - (p[0] + p[2]) / 2.0, z - (p[1] + p[3]) / 2.0) + frame & 15; // anillo
                    // floorMod keeps the result non-negative for negative coordinates, and *4+2
                    // limits this mode to indices 2, 6, 10 and 14.
                    default -> Math.floorMod(x * 7 + z * 13 + frame / 2, 4) * 4 + 2;               // cuatro colores
                };
                int c = i;
                // Solo se pinta el vidrio teñido; cualquier otro bloque queda intacto.
                BlockPos bp = new BlockPos(x, p[4], z);
                // Unloaded chunks are skipped so the lights never force a chunk load.
                if (!ow.isLoaded(bp)) continue;
                BlockState actual = ow.getBlockState(bp);
                // Only blocks whose registry path ends in stained_glass are recolored, so floor
                // tiles of other kinds on the same layer stay as built; flag 2 sends the change to
                // clients.
                if (BuiltInRegistries.BLOCK.getKey(actual.getBlock()).getPath().endsWith("stained_glass"))
                    ow.setBlock(bp, VIDRIOS[c].defaultBlockState(), 2);
            }
            // Notas sobre la cabina del DJ.
            if (frame % 5 == 0 && l.dj() != null)
                ow.sendParticles(ParticleTypes.NOTE, l.dj().getX() + .5, l.dj().getY() + 1.3,
                        l.dj().getZ() + .5, 3, 1.5, 0.4, 1.5, 1.0);
        }
    }

    /**
     * Index order sets which colors the wave and ring patterns show; some colors appear twice
     * among the 16 slots.
     */
    private static final net.minecraft.world.level.block.Block[] VIDRIOS = {
            Blocks.WHITE_STAINED_GLASS, Blocks.ORANGE_STAINED_GLASS, Blocks.MAGENTA_STAINED_GLASS,
            Blocks.LIGHT_BLUE_STAINED_GLASS, Blocks.YELLOW_STAINED_GLASS, Blocks.LIME_STAINED_GLASS,
            Blocks.PINK_STAINED_GLASS, Blocks.CYAN_STAINED_GLASS, Blocks.PURPLE_STAINED_GLASS,
            Blocks.BLUE_STAINED_GLASS, Blocks.RED_STAINED_GLASS, Blocks.MAGENTA_STAINED_GLASS,
            Blocks.LIME_STAINED_GLASS, Blocks.LIGHT_BLUE_STAINED_GLASS,
            Blocks.ORANGE_STAINED_GLASS, Blocks.PINK_STAINED_GLASS}; // 16 colores de pista

    // ---- Música: el disco suena para cada jugador desde la cabina del DJ
    //      (o el centro del local) ----

    private static void siguiente(Local l) {
        // With no track yet the start is a random index, and the +1 then moves on from there, so a
        // new local does not always open with the first disc.
        int i = (CANCION.getOrDefault(l.id(), RND.nextInt(DISCOS.length)) + 1) % DISCOS.length;
        CANCION.put(l.id(), i);
        // The end time is the track length plus a 2-second gap; pigstep at 149 seconds ends 151000
        // ms after the call.
        FIN_CANCION.put(l.id(), System.currentTimeMillis() + Long.parseLong(DISCOS[i][1]) * 1_000L + 2_000L);
    }

    /**
     * A missing index falls back to 0, which is the case before siguiente has run for this local.
     */
    private static void sonar(ServerPlayer p, Local l) {
        int i = CANCION.getOrDefault(l.id(), 0);
        var h = BuiltInRegistries.SOUND_EVENT.getHolder(ResourceLocation.parse(DISCOS[i][0]));
        // If the sound id is not in the registry nothing is sent and SONANDO is left unchanged.
        if (h.isEmpty()) return;
        // Sound comes from the cabin, or from the box centre for a disco without one.
        BlockPos o = l.dj() != null ? l.dj() : BlockPos.containing(l.caja().getCenter());
        p.connection.send(new ClientboundSoundPacket(h.get(), SoundSource.RECORDS,
                o.getX() + .5, o.getY() + .5, o.getZ() + .5, 2.5f, 1f, RND.nextLong()));
        // Remembers the exact sound id sent, so pararMusica can stop this track even after CANCION
        // has moved on.
        SONANDO.put(p.getUUID(), DISCOS[i][0]);
    }

    /**
     * Does nothing for a player with no recorded track, so calling it twice sends only one stop
     * packet.
     */
    private static void pararMusica(ServerPlayer p) {
        String id = SONANDO.remove(p.getUUID());
        if (id != null) p.connection.send(new ClientboundStopSoundPacket(ResourceLocation.parse(id), SoundSource.RECORDS));
    }

    /**
     * Last own-music state per local, shared by alTick for change messages and by luces to keep
     * lights on while a player disc plays in daytime.
     */
    private static final Map<String, Boolean> PROPIA = new HashMap<>();
    /**
     * Sound id last sent to each player, read and cleared by pararMusica.
     */
    private static final Map<UUID, String> SONANDO = new HashMap<>();

    // ---- Music Disc Maker: Golden Jukebox, parlantes y prensa de discos ----

    /** Golden Jukebox de Music Disc Maker. */
    static final ResourceLocation MDM_JUKEBOX = ResourceLocation.parse("music_disc_maker:golden_jukebox");
    /** Prensa de discos de Music Disc Maker. */
    static final ResourceLocation MDM_MAKER = ResourceLocation.parse("music_disc_maker:music_disc_maker");

    /** ¿Está instalado Music Disc Maker? */
    static boolean hayMdm() { return BuiltInRegistries.BLOCK.containsKey(MDM_JUKEBOX); }

    /** ¿Hay algún bloque dentro del local con has_record o playing encendido?
     *  Por blockstate, así anda con cualquier bloque que los tenga. */
    private static boolean musicaPropia(ServerLevel ow, Local l) {
        // Walks every block of the box each second for each occupied disco, so a large box means
        // many block reads.
        AABB c = l.caja();
        for (BlockPos bp : BlockPos.betweenClosed(
                (int) Math.floor(c.minX), (int) Math.floor(c.minY), (int) Math.floor(c.minZ),
                (int) Math.floor(c.maxX) - 1, (int) Math.floor(c.maxY) - 1, (int) Math.floor(c.maxZ) - 1)) {
            // Con parte del local sin cargar se da por hecho que no hay música propia.
            if (!ow.isLoaded(bp)) return false;
            BlockState st = ow.getBlockState(bp);
            if (st.isAir()) continue;
            for (Property<?> pr : st.getProperties())
                if (pr instanceof BooleanProperty b && (b.getName().equals("has_record") || b.getName().equals("playing"))
                        && st.getValue(b)) return true;
        }
        return false;
    }

    /** Gira el state hacia la dirección si el bloque tiene 'facing' con ese valor. */
    private static BlockState mirando(BlockState st, Direction d) {
        // Only a property named facing that allows the given direction is changed; a state without
        // one, or that cannot take it, is returned unchanged.
        for (Property<?> pr : st.getProperties())
            if (pr instanceof DirectionProperty dp && dp.getName().equals("facing")
                    && dp.getPossibleValues().contains(d))
                return st.setValue(dp, d);
        return st;
    }

    /** Enlaza un parlante a la fuente llamando su linkTo por reflexión. */
    private static boolean enlazar(ServerLevel l, BlockPos parlante, BlockPos fuente) {
        // Without a block entity at the speaker position there is nothing to link, and false is
        // returned.
        BlockEntity be = l.getBlockEntity(parlante);
        if (be == null) return false;
        try {
            // linkTo(ServerLevel, BlockPos) is looked up by reflection, so a block entity lacking
            // that exact signature lands in the catch and only logs a warning.
            be.getClass().getMethod("linkTo", ServerLevel.class, BlockPos.class).invoke(be, l, fuente);
            return true;
        } catch (Exception ex) {
            WelvaTecCore.LOG.warn("[Locales] no se pudo enlazar el parlante en {}: {}", parlante, ex.toString());
            return false;
        }
    }

    /** Pone un parlante de Music Disc Maker mirando hacia {@code d} y lo enlaza a la fuente. */
    private static boolean parlante(ServerLevel l, BlockPos p, Direction d, BlockPos fuente) {
        // Unlike poner, this places with flag 3, and the link is attempted right after placement.
        net.minecraft.world.level.block.Block b = BuiltInRegistries.BLOCK.get(MDM_PARLANTE);
        l.setBlock(p, mirando(b.defaultBlockState(), d), 3);
        return enlazar(l, p, fuente);
    }

    /** Cambia la cabina del local por una Golden Jukebox y convierte los
     *  bloques musicales del local en parlantes enlazados a ella. */
    static String mejorarMusica(ServerLevel l, Local lo) {
        // Both guards return a message instead of changing blocks, and the command shows it as
        // success text.
        if (!hayMdm()) return "No está instalado Music Disc Maker.";
        if (lo.dj() == null) return "El local no tiene cabina de DJ (usa /local pista).";

        BlockPos dj = lo.dj();
        net.minecraft.world.level.block.Block gj = BuiltInRegistries.BLOCK.get(MDM_JUKEBOX);
        BlockState actual = l.getBlockState(dj);
        // Starts facing north and takes the current block's facing if it has one, so an already
        // upgraded jukebox keeps its direction.
        Direction mira = Direction.NORTH;
        for (Property<?> pr : actual.getProperties())
            if (pr instanceof DirectionProperty dp && dp.getName().equals("facing"))
                mira = actual.getValue(dp);

        // No reemplaza un tocadiscos con disco puesto.
        if (!actual.is(gj)) {
            // Stops before the swap when the cabin holds a disc, so the disc is not overwritten
            // along with the block.
            if (actual.hasProperty(JukeboxBlock.HAS_RECORD) && actual.getValue(JukeboxBlock.HAS_RECORD))
                return "Saca el disco del tocadiscos de la cabina primero.";
            // A new jukebox is pointed at the dance-floor centre; with pista centre (10, 5) and
            // cabin at x 10, z 12, cx is 0 and cz is -7, so the nearest direction is NORTH.
            if (lo.pista() != null) {
                double cx = (lo.pista()[0] + lo.pista()[2]) / 2.0 - dj.getX();
                double cz = (lo.pista()[1] + lo.pista()[3]) / 2.0 - dj.getZ();
                mira = Direction.getNearest(cx, 0, cz);
            }
            // The cabin block is only replaced when it is not already the upgraded jukebox, so
            // running the command again only relinks speakers.
            l.setBlock(dj, mirando(gj.defaultBlockState(), mira), 3);
        }

        int n = 0;
        AABB c = lo.caja();
        // Se juntan primero: parlante() cambia bloques dentro de la caja.
        List<BlockPos> notas = new ArrayList<>();
        // Positions are collected before any block changes, and immutable() is needed because
        // betweenClosed hands out one reused mutable position.
        for (BlockPos bp : BlockPos.betweenClosed((int) c.minX, (int) c.minY, (int) c.minZ,
                (int) c.maxX - 1, (int) c.maxY - 1, (int) c.maxZ - 1))
            if (l.getBlockState(bp).is(Blocks.NOTE_BLOCK)) notas.add(bp.immutable());
        // Every note block inside the box becomes a speaker facing the same way as the cabin, and
        // the count includes only successful links.
        for (BlockPos bp : notas) if (parlante(l, bp, mira, dj)) n++;
        return "Cabina con Golden Jukebox y " + n
                + " parlantes enlazados. Haz un disco en la Music Disc Maker y ponlo en la Golden Jukebox.";
    }

    /** Parlante de Music Disc Maker. */
    static final ResourceLocation MDM_PARLANTE = ResourceLocation.parse("music_disc_maker:speaker");

    // ---- Tragos ----

    private static boolean cobrar(ServerPlayer p, int monto) {
        // When quitar reports failure the player gets the required amount in the error message and
        // nothing is taken.
        if (Economia.get().quitar(p.getUUID(), monto)) return true;
        p.sendSystemMessage(Msg.error("No te alcanza: necesitas " + Economia.formato(monto) + " en el banco."));
        return false;
    }

    /** El barman vende una bebida. Con 6 o más de alcohol no vende más bebidas
     *  con alcohol. */
    static int vender(ServerPlayer p, String bebida) {
        // An unknown drink key returns 0 with no message to the player.
        Bebidas.Tipo t = Bebidas.TIPOS.get(bebida);
        if (t == null) return 0;
        // The limit applies only to drinks with alcohol above 0, so non-alcoholic drinks are still
        // sold at an alcohol level of 6 or more.
        if (t.alcohol() > 0 && Bebidas.alcohol(p) >= 6) {
            p.sendSystemMessage(Component.literal("🍺 Barman: ")
                    .withStyle(s -> s.withColor(0xC9A46B))
                    .append(Msg.gris("Ya tuviste suficiente, amigo. Toma un café o vuelve más tarde.")));
            return 0;
        }
        // The charge comes after both checks, so a refused sale costs nothing.
        if (!cobrar(p, t.precio())) return 0;
        ItemStack st = new ItemStack(Bebidas.ITEMS.get(bebida).get());
        // A full inventory gets the drink dropped at the player instead of lost.
        if (!p.getInventory().add(st)) p.drop(st, false);
        p.playNotifySound(SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.8f, 1.1f);
        p.sendSystemMessage(Msg.ok("Compraste " + t.nombre() + " por $" + t.precio() + "."));
        return 1;
    }

    // ---- Cacho: cinco dados contra el barman ----

    private static final String[] CARAS = {"⚀", "⚁", "⚂", "⚃", "⚄", "⚅"};
    private static final String[] CATEGORIAS = {"nada", "un par", "doble par", "trío",
            "escalera", "full", "póker", "¡GENERALA!"};

    /** Puntaje comparable: categoría*100 + suma de dados. */
    private static int valorCacho(int[] d) {
        // c counts each face 1..6 (index 0 unused) while suma adds the dice for the tie-breaker.
        int[] c = new int[7]; int suma = 0;
        for (int v : d) { c[v]++; suma += v; }
        int max = 0, pares = 0; boolean tres = false;
        // pares counts faces seen exactly twice, and tres flags a face seen exactly three times.
        for (int i = 1; i <= 6; i++) { max = Math.max(max, c[i]); if (c[i] == 2) pares++; if (c[i] == 3) tres = true; }
        int[] o = d.clone(); Arrays.sort(o);
        // A straight needs the five sorted dice to be consecutive, so only 1..5 or 2..6 qualify.
        boolean escalera = true; for (int i = 1; i < 5; i++) if (o[i] != o[i - 1] + 1) escalera = false;
        // Ranks run five of a kind, four, full house, straight, three, two pairs, one pair,
        // nothing; a full house needs exactly three of one face and two of another.
        int cat = max == 5 ? 7 : max == 4 ? 6 : tres && pares == 1 ? 5 : escalera ? 4
                : tres ? 3 : pares == 2 ? 2 : pares == 1 ? 1 : 0;
        // Category counts first and the sum only breaks ties within it: 3,3,3,5,5 scores 500+19 =
        // 519 and beats straight 1..5 at 400+15 = 415.
        return cat * 100 + suma;
    }

    /** Cacho rápido contra el barman: 5 dados cada uno, gana el de mejor puntaje. */
    static int cacho(ServerPlayer p, int apuesta) {
        long ahora = System.currentTimeMillis();
        // An active cooldown rejects the game before any money is taken.
        if (CACHO_ESPERA.getOrDefault(p.getUUID(), 0L) > ahora) {
            p.sendSystemMessage(Msg.error("El barman está sacudiendo el cacho, espera unos segundos."));
            return 0;
        }
        // The cooldown is set only after the bet is collected, so a player who cannot pay is not
        // delayed.
        if (!cobrar(p, apuesta)) return 0;
        CACHO_ESPERA.put(p.getUUID(), ahora + 8_000);
        int[] tu = new int[5], casa = new int[5];
        // Each die is uniform over 1..6, for both the player and the house.
        for (int i = 0; i < 5; i++) { tu[i] = 1 + RND.nextInt(6); casa[i] = 1 + RND.nextInt(6); }
        int vt = valorCacho(tu), vc = valorCacho(casa);
        StringBuilder a = new StringBuilder(), b = new StringBuilder();
        for (int i = 0; i < 5; i++) { a.append(CARAS[tu[i] - 1]).append(' '); b.append(CARAS[casa[i] - 1]).append(' '); }
        p.sendSystemMessage(Component.literal("🎲 Cacho · tú: ").withStyle(s -> s.withColor(0xFFC267))
                .append(Component.literal(a + "(" + CATEGORIAS[vt / 100] + ")").withStyle(s -> s.withColor(0xFFFFFF))));
        p.sendSystemMessage(Component.literal("🎲 Cacho · barman: ").withStyle(s -> s.withColor(0xFFC267))
                .append(Component.literal(b + "(" + CATEGORIAS[vc / 100] + ")").withStyle(s -> s.withColor(0xFFFFFF))));
        p.playNotifySound(SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 1f, 1.4f);
        if (vt > vc) {
            // A win pays twice the bet, or six times for five of a kind; with a bet of 100 the
            // player gets 200 back, or 600.
            int premio = vt / 100 == 7 ? apuesta * 6 : apuesta * 2; // generala paga sextuple
            Economia.get().sumar(p.getUUID(), premio);
            p.sendSystemMessage(Msg.ok("Ganaste " + Economia.formato(premio) + ". El barman te mira feo."));
            if (vt / 100 == 7) p.server.getPlayerList().broadcastSystemMessage(
                    Msg.gris("🎲 " + p.getGameProfile().getName() + " sacó GENERALA en el cacho del bar."), false);
        } else if (vt == vc) {
            // A tie needs equal category and equal sum, and refunds exactly the bet.
            Economia.get().sumar(p.getUUID(), apuesta);
            p.sendSystemMessage(Msg.gris("Empate: te devuelven tu apuesta."));
        } else p.sendSystemMessage(Msg.error("Perdiste " + Economia.formato(apuesta) + ". «La casa siempre gana», dice el barman."));
        return 1;
    }

    // ---- Ronda: cerveza para todos los que estén en el local ----

    static int ronda(ServerPlayer p) {
        // The payer must be inside a local of either type; nothing checks that it is a bar.
        Local l = de(p);
        if (l == null) { p.sendSystemMessage(Msg.error("Tienes que estar dentro del local.")); return 0; }
        // A flat 300 pays for the whole room, whatever the number of people inside.
        if (!cobrar(p, 300)) return 0;
        List<ServerPlayer> gente = dentro(p.server, l);
        for (ServerPlayer o : gente) {
            // A fresh stack per person; the payer is inside too and also gets one.
            ItemStack st = new ItemStack(Bebidas.ITEMS.get("cerveza").get());
            if (!o.getInventory().add(st)) o.drop(st, false);
            o.sendSystemMessage(Component.literal("🍻 " + p.getGameProfile().getName()
                    + " invitó una ronda para todo " + l.nombre() + ". ¡Salud!")
                    .withStyle(s -> s.withColor(0xFFC267)));
            o.playNotifySound(SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.8f, 1f);
        }
        // The round is counted once for the payer under "rondas".
        Progreso.sumar(p, "rondas", 1);
        return 1;
    }

    // ---- Rumores: a veces la pista de un alijo o de un evento; si no, un
    //      cuento de lore ----

    static int rumor(ServerPlayer p) {
        // The 60 is charged before the draw, so every outcome costs the same.
        if (!cobrar(p, 60)) return 0;
        Component pre = Component.literal("🗝 Barman, en voz baja: ")
                .withStyle(s -> s.withColor(0xC9A46B));
        // Draws 0..9: 0..3 try a stash location, 4..5 give an event hint, 6..9 give lore; a failed
        // stash attempt falls into the event hint branch.
        int tipo = RND.nextInt(10);
        // Zona aproximada de un alijo, si se pudo esconder uno.
        if (tipo < 4) {
            // alijo may return null, and then the event hint below is used instead.
            BlockPos alijo = EventosAleatorios.alijo(p.server, 2, "rumor");
            if (alijo != null) {
                // The hint is moved up to 10 blocks on each axis; a stash at x 500 is reported
                // somewhere from 490 to 510.
                int x = alijo.getX() + RND.nextInt(21) - 10, z = alijo.getZ() + RND.nextInt(21) - 10;
                p.sendSystemMessage(pre.copy().append(Msg.gris("Un chatarrero escondió su botín cerca de X "
                        + x + " · Z " + z + ". Es un barril. Si nadie llegó antes, es tuyo.")));
                return 1;
            }
        }
        // Reached for draws 4 and 5, and for draws 0..3 when no stash was placed.
        if (tipo < 6) {
            String plan = EventosAleatorios.pista();
            p.sendSystemMessage(pre.copy().append(Msg.gris(plan)));
            return 1;
        }
        // Remaining draws pick a random line from RUMORES_LORE.
        p.sendSystemMessage(pre.copy().append(Msg.gris(
                RUMORES_LORE[RND.nextInt(RUMORES_LORE.length)])));
        return 1;
    }

    // ---- Canción: salta la pista actual en la discoteca ----

    static int cancion(ServerPlayer p) {
        // Requires the payer to be inside a disco before anything is charged.
        Local l = de(p);
        if (l == null || !l.tipo().equals("discoteca")) {
            p.sendSystemMessage(Msg.error("Tienes que estar en la discoteca.")); return 0;
        }
        if (!cobrar(p, 50)) return 0;
        // siguiente runs before the stops, but pararMusica stops the id kept in SONANDO, so the
        // old track is still the one silenced.
        siguiente(l);
        OYENTES.computeIfAbsent(l.id(), k -> new HashSet<>()).clear(); // vuelve a sonar para todos
        // The new track is not sent here; with the listener set cleared, the next once-per-second
        // pass sends it to everyone inside, as long as music conditions hold.
        for (ServerPlayer o : dentro(p.server, l)) {
            pararMusica(o);
            o.sendSystemMessage(Msg.gris("🎧 " + p.getGameProfile().getName() + " pidió otra canción."));
        }
        return 1;
    }

    // ---- Fiesta: 10 minutos de luces y música ----

    static int pagarFiesta(ServerPlayer p) {
        // Both the location check and the running-party check come before the 500 charge, so a
        // refused party costs nothing.
        Local l = de(p);
        if (l == null || !l.tipo().equals("discoteca")) {
            p.sendSystemMessage(Msg.error("Tienes que estar en la discoteca.")); return 0;
        }
        // A running party cannot be extended or stacked by paying again.
        if (FIESTA.getOrDefault(l.id(), 0L) > System.currentTimeMillis()) {
            p.sendSystemMessage(Msg.error("Ya hay una fiesta en curso.")); return 0;
        }
        if (!cobrar(p, 500)) return 0;
        fiesta(p.server, l, p.getGameProfile().getName());
        return 1;
    }

    /** Enciende la fiesta y la anuncia (lo usan /local fiesta y pagarFiesta). */
    static void fiesta(MinecraftServer s, Local l, String quien) {
        // 600000 ms is 10 minutes; calling this during a party restarts the 10 minutes from now.
        FIESTA.put(l.id(), System.currentTimeMillis() + 600_000L);
        // A zero end time makes the next once-per-second pass call siguiente and resend the track
        // to everyone inside.
        FIN_CANCION.put(l.id(), 0L); // fuerza que arranque una pista ya
        s.getPlayerList().broadcastSystemMessage(
                Component.literal("🪩 ¡FIESTA en " + l.nombre() + "! ")
                        .withStyle(st -> st.withColor(0xE36BFF).withBold(true))
                        .append(Msg.gris((quien == null ? "Chris" : quien) + " pagó 10 minutos de luces y música. Los que estén en la pista corren más rápido.")),
                false);
    }

    // ---- Construcción ----

    /** Ejes relativos al jugador: lx a lo ancho (hacia su derecha), ly arriba,
     *  lz hacia adelante. */
    private record Marco(BlockPos o, Direction f) {
        /**
         * lx goes to the right of the facing, lz along it and ly up; facing north, at(2,0,3) is 2
         * blocks east and 3 north, so world (x+2, y, z-3).
         */
        BlockPos at(int lx, int ly, int lz) {
            return o.relative(f.getClockWise(), lx).relative(f, lz).above(ly);
        }
    }

    /**
     * Flag 2 sends the change to clients without the neighbor updates that flag 1 would add.
     */
    private static void poner(ServerLevel l, BlockPos p, BlockState s) {
        l.setBlock(p, s, 2);
    }

    /** Puerta de dos mitades. */
    private static void puerta(ServerLevel l, BlockPos p, net.minecraft.world.level.block.Block puerta, Direction f) {
        // Both halves share one facing, with the upper half placed directly above the lower.
        BlockState b = puerta.defaultBlockState().setValue(DoorBlock.FACING, f);
        l.setBlock(p, b.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 2);
        l.setBlock(p.above(), b.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
    }

    /** Escalera como silla: quien se sienta mira hacia {@code mira}. */
    private static BlockState silla(net.minecraft.world.level.block.Block escalera, Direction mira) {
        // The stair's FACING is set to the opposite of mira, so callers pass the way the seated
        // player looks, for example stools at lz 6 facing forward toward the counter at lz 7.
        return escalera.defaultBlockState().setValue(StairBlock.FACING, mira.getOpposite());
    }
}
