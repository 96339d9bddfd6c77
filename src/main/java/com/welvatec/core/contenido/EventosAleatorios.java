/*
 * Runs the server's random events: a timed scheduler picks one type at a time, and the result is a
 * roaming trader, a loot cache guarded by zombies, a horde, a delegated rescue or air command, a
 * server-wide vote, or a beacon that clans fight over. A throttled server tick handler drives
 * everything once per second: it advances the open vote, the clan dispute, the trader's expiry and
 * the zombie waves, then fires the next scheduled event. All state lives in static fields, so only
 * one vote, one clan dispute and one trader can exist at a time. Vote outcomes are written as
 * timed effects into a shared map, and the death and spawn handlers read that map to change the
 * zombie payout and zombie spawning. The commands let players vote, show the current state, and
 * let operators start or stop events by hand.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.clanes.Clan;
import com.welvatec.core.clanes.ClanesAPI;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.zonas.Zonas;
import com.welvatec.core.zonas.ZonasAPI;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Planificador de eventos aleatorios.
 * Cada 90-180 minutos Chris "planea" algo: un comerciante ambulante, un
 * convoy, una horda, una señal de auxilio, una ventilación de laboratorios...
 * o, más seguido, le pregunta algo al servidor y el mapa completo lo vota
 * (con barra de progreso). Disputas entre clanes incluidas. Todo se
 * apila sobre las APIs existentes (zonas, clanes, loot, rescate, aire).
 */
public final class EventosAleatorios {
    private EventosAleatorios() {}

    /** Multiplicador de XP del pase mientras dura el efecto "pase_x". */
    public static double multPase() { return activo("pase_x") ? 1.25 : 1.0; }

    private static final Random RND = new Random();
    /**
     * Picks are uniform over this array, so a repeated entry carries double weight: "debate" and
     * "disputa" each come up 2 times in 10, and every other type 1 time in 10.
     */
    private static final String[] TIPOS = {"ambulante", "convoy", "horda", "auxilio",
            "aire", "debate", "debate", "disputa", "disputa", "disputa_clanes"};
    /**
     * The first event is due 20 minutes after the class loads. After each event the gap comes from
     * the scheduler in alTick.
     */
    private static long proximo = System.currentTimeMillis() + 20 * 60_000L;
    /**
     * The next type is drawn ahead of time so pista() can hint at the event before it happens.
     */
    private static String proximoTipo = TIPOS[RND.nextInt(TIPOS.length)];
    /**
     * Counts server ticks so alTick can do its work only on every 20th tick.
     */
    private static int tick;

    /** Eventos sostenidos: efecto -> fin. */
    private static final Map<String, Long> EFECTOS = new HashMap<>();

    /**
     * A missing key reads as end time 0, so an effect that was never set counts as inactive, and
     * an expired one stays in the map but reads as inactive too.
     */
    static boolean activo(String ef) {
        return EFECTOS.getOrDefault(ef, 0L) > System.currentTimeMillis();
    }

    /** Pista en clave del próximo evento. */
    static String pista() {
        // Whole minutes left until the next event, rounded down and never below 1. For example,
        // 150 s left gives 2, and an overdue event still gives 1.
        long min = Math.max(1, (proximo - System.currentTimeMillis()) / 60_000L);
        // The default branch covers both "debate" and "disputa", so both vote types share one
        // hint.
        String que = switch (proximoTipo) {
            case "ambulante" -> "un comerciante que no es de aquí anda preguntando por el camino";
            case "convoy" -> "un camión de Chris va a cruzar la ciudad con carga";
            case "horda" -> "los zombis del norte se están juntando";
            case "auxilio" -> "alguien manda señales de auxilio desde las ruinas";
            case "aire" -> "las compuertas de los laboratorios hacen ruido raro";
            case "disputa_clanes" -> "hay una caja que dos clanes van a querer";
            default -> "Chris tiene una pregunta para todos";
        };
        return "Dicen que en unos " + min + " minutos " + que + ".";
    }

    /**
     * Siembra un alijo de loot en un punto aleatorio de una zona de ciudad.
     * Devuelve el punto o null.
     */
    static BlockPos alijo(MinecraftServer s, int nivelMax, String motivo) {
        ServerLevel l = s.overworld();
        // Candidates are city zones whose level is from 1 to nivelMax. If none exist, the method
        // returns null without touching the world.
        List<Zonas.Zona> c = new ArrayList<>();
        for (Zonas.Zona z : Zonas.todas())
            if ("ciudad".equals(z.tipo()) && z.nivel() <= nivelMax && z.nivel() >= 1) c.add(z);
        if (c.isEmpty()) return null;
        // Tries at most 15 random points and returns null if every one is rejected, so a caller
        // must handle null.
        for (int i = 0; i < 15; i++) {
            var z = c.get(RND.nextInt(c.size()));
            double ang = RND.nextDouble() * Math.PI * 2;
            // The distance from the zone centre is random up to 70% of the zone radius, and at
            // least 4 blocks. For example, r = 40 allows up to 28 blocks, and r = 3 still allows
            // up to 4.
            double r = RND.nextDouble() * Math.max(4, z.r() * 0.7);
            int x = (int) (z.x() + Math.cos(ang) * r), zz = (int) (z.z() + Math.sin(ang) * r);
            // Points inside the spawn area are rejected outright.
            if (Zonas.esSpawn(x, zz)) continue;
            // Loads the chunk first so the heightmap lookup below returns real terrain and not an
            // unloaded column.
            l.getChunk(x >> 4, zz >> 4);
            int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, zz);
            var p = new BlockPos(x, y, zz);
            // The barrel must sit on a solid block that holds no fluid, which rejects points over
            // water or in the air.
            if (!l.getBlockState(p.below()).isSolid() || !l.getFluidState(p.below()).isEmpty()) continue;
            l.setBlock(p, Blocks.BARREL.defaultBlockState(), 3);
            // The loot table depends on the requested maximum level, not on the chosen zone: 3 or
            // more uses the airdrop table, anything lower uses the house table. The seed is random
            // per cache.
            if (l.getBlockEntity(p) instanceof BarrelBlockEntity b)
                b.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.parse(nivelMax >= 3 ? "welvatec:chests/airdrop" : "welvatec:chests/casa")),
                        RND.nextLong());
            WelvaTecCore.LOG.info("[Eventos] alijo ({}) en {} {} {}", motivo, x, y, zz);
            return p;
        }
        return null;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Returns on 19 of every 20 ticks, so everything below runs about once per second. That is
        // why tickClanes can count one call as one second.
        if (++tick % 20 != 0) return; // cada segundo alcanza
        MinecraftServer s = e.getServer();
        // Wall-clock milliseconds, not ticks, decide every deadline in this class. A server that
        // lags still ends votes and events on time.
        long ahora = System.currentTimeMillis();

        // votación en curso
        if (votando != null) tickVoto(s, ahora);
        // disputa de clanes por un alijo
        if (cajaClanes != null) tickClanes(s, ahora);
        // comerciante ambulante: se va al expirar o si ya no está vivo
        if (ambulante != null && (ahora >= finAmbulante || !ambulante.isAlive())) {
            // The trader is removed from the world only if it is still alive. The reference is
            // cleared in both cases so a new trader can spawn later.
            if (ambulante.isAlive()) ambulante.discard();
            s.overworld().getChunkSource().removeRegionTicket(TicketType.FORCED, chunkAmbulante, 2, chunkAmbulante);
            ambulante = null;
            s.getPlayerList().broadcastSystemMessage(Msg.gris("🧳 El comerciante ambulante siguió su camino."), false);
        }
        // oleadas alrededor de los jugadores mientras dura "más zombis"
        if (activo("mas_zombis") && ahora >= proximaOleada) {
            // The next wave is set before spawning. Because proximaOleada starts at 0, the first
            // wave comes on the first second the effect is active, then every 90 s. Each eligible
            // player gets 2 zombies spawned 18 to 30 blocks away.
            proximaOleada = ahora + 90_000L;
            for (var p : s.getPlayerList().getPlayers())
                if (!p.isSpectator() && !p.isCreative() && !Zonas.esSpawn(p.getX(), p.getZ())
                        && p.level() == s.overworld())
                    zombis(s, p.getX(), p.getZ(), 2, 18, 30);
        }

        // planificador
        boolean hayGente = s.getPlayerList().getPlayers().stream().anyMatch(p -> !p.isSpectator());
        // The scheduler waits while a vote or clan dispute is still running, so events never
        // overlap those two.
        if (ahora >= proximo && votando == null && cajaClanes == null) {
            // If only spectators are online, the due event is skipped, but the next one is still
            // scheduled below. An iniciar call that returns false also uses up the slot.
            if (hayGente) iniciar(s, proximoTipo);
            // nextInt(91) gives 0 to 90, so the gap is 90 to 180 minutes. For example, a draw of
            // 30 means 120 minutes.
            proximo = ahora + (90 + RND.nextInt(91)) * 60_000L;
            proximoTipo = TIPOS[RND.nextInt(TIPOS.length)];
        }
    }

    // ── anuncio común (título full + mundo + campana) ──────────────────
    private static void anunciar(MinecraftServer s, String icono, String titulo, String texto, int color) {
        // Every online player gets a five-second title with the icon and the upper-cased title,
        // plus a bell sound. One chat line then repeats the title and text for everyone.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Titulos.enviar(p, "aviso", "evento", icono + " " + titulo.toUpperCase(),
                    texto, color, 5000);
            p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.MASTER, 0.8f, 0.8f);
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal(icono + " " + titulo + ": ")
                .withStyle(st -> st.withColor(color).withBold(true)).append(Msg.gris(texto)), false);
    }

    // ── arranque de cada tipo ──────────────────────────────────────────

    /** Inicia un evento por nombre (también lo usa el admin). */
    static boolean iniciar(MinecraftServer s, String tipo) {
        // Returns whether the event started. Both the scheduler and the admin command call this,
        // and the admin command shows the result.
        return switch (tipo) {
            case "ambulante" -> ambulante(s);
            case "convoy" -> {
                // A convoy is a level-3 cache, so the airdrop loot table always applies. No valid
                // spot means no event.
                var p = alijo(s, 3, "convoy");
                if (p == null) yield false;
                // Six zombies spawn 3 to 10 blocks around the cache to guard it.
                zombis(s, p.getX(), p.getZ(), 6, 3, 10);
                anunciar(s, "🚚", "Convoy volcado", "Un camión de Chris volcó cerca de X "
                        + p.getX() + " · Z " + p.getZ() + ". La carga sigue ahí... y los guardias también.", 0xFFC267);
                yield true;
            }
            case "horda" -> {
                List<Zonas.Zona> c = new ArrayList<>();
                for (Zonas.Zona z : Zonas.todas()) if ("ciudad".equals(z.tipo()) && z.nivel() >= 1) c.add(z);
                if (c.isEmpty()) yield false;
                var z = c.get(RND.nextInt(c.size()));
                // The horde is 14 to 19 zombies spread from the centre out to 60% of the zone
                // radius, with at least 8 blocks of spread.
                zombis(s, z.x(), z.z(), 14 + RND.nextInt(6), 0, (int) Math.max(8, z.r() * 0.6));
                anunciar(s, "🧟", "Horda errante", "Una horda grande entró a " + z.nombre()
                        + " (X " + (int) z.x() + " · Z " + (int) z.z() + "). Cada zombi cuenta para la Carrera.", 0xFF7A6B);
                yield true;
            }
            case "auxilio" -> {
                // Rescue and air events run as server commands with output suppressed. They always
                // report success, whatever the command itself does.
                s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput(),
                        "rescate forzar");
                yield true;
            }
            case "aire" -> {
                s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput(), "aire iniciar");
                yield true;
            }
            // Both vote kinds always start, and they differ only in which dilemma pool is used.
            case "debate" -> votar(s, false);
            case "disputa" -> votar(s, true);
            // Falls back to a convoy when fewer than two clans have members online.
            case "disputa_clanes" -> disputaClanes(s);
            default -> false;
        };
    }

    /**
     * Spawns up to n zombies at random angles, rMin to rMax blocks from the centre. Points that
     * land in the spawn area are skipped without retrying, so fewer than n may appear.
     */
    private static void zombis(MinecraftServer s, double cx, double cz, int n, int rMin, int rMax) {
        ServerLevel l = s.overworld();
        CommandSourceStack src = s.createCommandSourceStack().withSuppressedOutput().withLevel(l);
        for (int i = 0; i < n; i++) {
            // The spread is at least 1 block. When rMin equals rMax, for example, the distance
            // falls between rMin and rMin + 1.
            double ang = RND.nextDouble() * Math.PI * 2, r = rMin + RND.nextDouble() * Math.max(1, rMax - rMin);
            int x = (int) (cx + Math.cos(ang) * r), z = (int) (cz + Math.sin(ang) * r);
            if (Zonas.esSpawn(x, z)) continue;
            l.getChunk(x >> 4, z >> 4);
            int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The zone system chooses the zombie type for the point. A null or empty answer falls
            // back to the plain vanilla zombie.
            String id = ZonasAPI.zombiAzar(x, z);
            if (id == null || id.isEmpty()) id = "minecraft:zombie";
            // Spawning goes through the summon command on an overworld source with suppressed
            // output, at the surface height found above.
            s.getCommands().performPrefixedCommand(src, "summon " + id + " " + x + " " + y + " " + z);
        }
    }

    // ── 1) Comerciante ambulante (NPC con ofertas WELVATEC) ───────────────
    private static WanderingTrader ambulante;
    /**
     * Wall-clock end of the trader's visit. Once it passes, alTick removes the trader.
     */
    private static long finAmbulante;
    /**
     * Chunk held loaded while the trader is present.
     */
    private static ChunkPos chunkAmbulante;
    /**
     * Wall-clock time of the next "more zombies" wave. It is 0 until the first wave.
     */
    private static long proximaOleada;

    /** {item, cantidad, precio A en billetes (0 = sin precio A), precio B en billetes}. */
    private static final Object[][] OFERTAS = {
            {"marbledsarsenal:gas_mask_filter", 2, 100, 20},
            {"tacz:ammo[custom_data={AmmoId:\"tacz:9mm\"}]", 10, 200, 0},
            {"tacz:ammo[custom_data={AmmoId:\"tacz:12g\"}]", 6, 200, 0},
            {"tacz:ammo[custom_data={AmmoId:\"tacz:556x45\"}]", 10, 300, 0},
            {"minecraft:golden_apple", 2, 100, 50},
            {"clubzcore:bebida_whisky", 2, 100, 50},
            {"clubzcore:insulina", 1, 100, 0},
            {"clubzcore:jabon", 3, 0, 40},
            {"clubzcore:ficha", 1, 500, 0},
            {"immersiveengineering:empty_shell", 8, 0, 60},
            {"minecraft:gunpowder", 6, 0, 60},
            {"create:precision_mechanism", 1, 200, 50},
    };

    /**
     * Spawns one frozen, invulnerable trader at the centre of a random city zone of level 2 or
     * lower. The method refuses if a trader already exists or no such zone exists.
     */
    private static boolean ambulante(MinecraftServer s) {
        if (ambulante != null) return false;
        List<Zonas.Zona> c = new ArrayList<>();
        for (Zonas.Zona z : Zonas.todas()) if ("ciudad".equals(z.tipo()) && z.nivel() <= 2) c.add(z);
        if (c.isEmpty()) return false;
        Zonas.Zona z = c.get(RND.nextInt(c.size()));
        ServerLevel l = s.overworld();
        int x = (int) z.x(), zz = (int) z.z();
        // Loads the chunk so the surface height is real before the trader is placed.
        l.getChunk(x >> 4, zz >> 4);
        int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, zz);
        var t = EntityType.WANDERING_TRADER.create(l);
        if (t == null) return false;
        t.moveTo(x + 0.5, y, zz + 0.5, RND.nextFloat() * 360, 0);
        // With no AI the trader stays at the announced coordinates, and being invulnerable it can
        // only leave by expiring or through the stop command.
        t.setNoAi(true);
        t.setInvulnerable(true);
        t.setPersistenceRequired();      // que el despawn natural no se lo lleve
        // The vanilla despawn timer is 30 minutes, longer than the 20-minute visit that alTick
        // enforces, so alTick normally removes the trader first.
        t.setDespawnDelay(20 * 60 * 30); // 30 min
        t.setCustomName(Component.literal("Comerciante ambulante").withStyle(st -> st.withColor(0xFFC267)));
        t.setCustomNameVisible(true);
        // Glowing lasts 20 minutes, matching the visit, and its particles and icon are hidden.
        t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20 * 60 * 20, 0, false, false));
        // ofertas: 5 al azar
        MerchantOffers ofertas = t.getOffers();
        // Removes the trades the vanilla trader would generate, so only trades from OFERTAS
        // remain.
        ofertas.clear();
        List<Object[]> pool = new ArrayList<>(Arrays.asList(OFERTAS));
        Collections.shuffle(pool, RND);
        // Takes the first five of the shuffled rows, so OFERTAS must keep at least five rows. A
        // row whose item string fails to parse is skipped, so the trader can end up with fewer
        // than five trades.
        for (Object[] o : pool.subList(0, 5)) {
            ItemStack res = parse(s, (String) o[0], (int) o[1]);
            if (res.isEmpty()) continue;
            // pago en billetes; el segundo precio sólo si hay ambos
            ItemCost a = billetes(((Integer) o[2]) > 0 ? (int) o[2] : (int) o[3]);
            Optional<ItemCost> b = ((Integer) o[2]) > 0 && ((Integer) o[3]) > 0
                    ? Optional.of(billetes((int) o[3])) : Optional.empty();
            // Each trade allows 4 uses, gives 0 merchant XP and has a price multiplier of 0.
            ofertas.add(new MerchantOffer(a, b, res, 4, 0, 0));
        }
        chunkAmbulante = new ChunkPos(x >> 4, zz >> 4);
        l.getChunkSource().addRegionTicket(TicketType.FORCED, chunkAmbulante, 2, chunkAmbulante);
        l.addFreshEntity(t);
        ambulante = t;
        // Starts the 20-minute clock that alTick checks.
        finAmbulante = System.currentTimeMillis() + 20 * 60_000L;
        anunciar(s, "🧳", "Comerciante ambulante", "Llegó a " + z.nombre()
                + " (X " + x + " · Z " + zz + ") por 20 minutos. Cobra en billetes: retira efectivo en un cajero.", 0xFFC267);
        return true;
    }

    /** Arma el costo en billetes de una sola denominación. */
    private static ItemCost billetes(int monto) {
        // Picks the largest bill that divides the amount exactly: 200 → two 100s, 50 → one 50, 60
        // → three 20s. An amount with no exact match is rounded down to 20s, but always to at
        // least one bill, so 30 → one 20. This relies on the bill registry having entries for 20,
        // 50 and 100.
        int v = monto % 100 == 0 ? 100 : (monto % 50 == 0 ? 50 : 20);
        return new ItemCost(Registro.BILLETES.get(v).get(), Math.max(1, monto / v));
    }

    /**
     * Reads item strings with the command item syntax, so component data in brackets is applied to
     * the stack. Any parse failure gives an empty stack, which the caller skips.
     */
    private static ItemStack parse(MinecraftServer s, String id, int n) {
        try {
            var r = new ItemParser(s.registryAccess())
                    .parse(new StringReader(id));
            return new ItemStack(r.item(), n, r.components());
        } catch (Exception ex) {
            return ItemStack.EMPTY;
        }
    }

    // ── 3/5) Votaciones (debate el server y disputa del refugio) ───────
    record Opcion(String texto, String efecto, String reaccion) {}
    /**
     * With disputa set, the dilemma is a quarrel between two characters: members of the winning
     * side are paid, and the winner's reaction is shown without the "Chris IA" prefix. Each
     * option's effect is a comma-separated list of efecto ids, and an empty list means no world
     * effect.
     */
    record Dilema(String id, String quien, String pregunta, Opcion a, Opcion b, boolean disputa) {}

    /**
     * votar picks from the entries whose disputa flag matches, so this list must keep at least one
     * entry of each kind.
     */
    private static final List<Dilema> DEBATES = List.of(
            new Dilema("luces", "Chris IA", "Me queda energía para una sola cosa. ¿Prendo las luces de la ciudad o alimento a mis experimentos?",
                    new Opcion("Prender las luces", "menos_zombis", "Luces encendidas. Disfruten la calma: no dura."),
                    new Opcion("Alimentar a los experimentos", "mas_zombis,pago_zombi", "Excelente. Ellos tienen hambre y ustedes, cuentas que pagar."), false),
            new Dilema("avion", "Chris IA", "Un avión de suministros se averió. ¿Lo dejo caer sobre la ciudad o lo desarmo y les reparto su valor?",
                    new Opcion("Que caiga", "suministro", "Dos aviones en camino. Que gane el más rápido."),
                    new Opcion("Repartir el valor", "dinero", "$150 para cada uno. La comodidad tiene precio."), false),
            new Dilema("ventilar", "Chris IA", "Tengo que ventilar los laboratorios. ¿Ahora mismo, o les doy tiempo y les pago por la molestia?",
                    new Opcion("Ahora", "aire,pase_x", "Sirenas. El que aguante aprende más: XP del pase x1.25."),
                    new Opcion("Denos tiempo", "fichas", "Una ficha para cada uno. No se acostumbren."), false),
            new Dilema("noche", "Chris IA", "Los zombis rinden más de noche. ¿Adelanto la noche o la retraso?",
                    new Opcion("Adelantar la noche", "noche,pago_zombi", "Que caiga la noche. Cada zombi paga $4 más."),
                    new Opcion("Que sea de día", "dia", "Sol. Aprovéchenlo."), false),
            new Dilema("datos", "Chris IA", "Necesito datos. ¿Me dejan estudiarlos una hora o prefieren que suelte a mis experimentos?",
                    new Opcion("Que nos estudie", "pase_x", "Gracias por su cooperación. XP del pase x1.25 por una hora."),
                    new Opcion("Que suelte a los experimentos", "mas_zombis,pago_zombi", "Recalculando. Corran."), false),
            // disputas
            new Dilema("brasas_ulises", "Brasas y Don Ulises",
                    "Brasas acusa a Don Ulises de inflar las fichas. Don Ulises dice que Brasas vende comida podrida. ¿A quién le creen?",
                    new Opcion("A Brasas", "", "Don Ulises cierra la ventanilla ofendido. Brasas invita la próxima."),
                    new Opcion("A Don Ulises", "", "Brasas escupe al suelo y se va a su puesto. Don Ulises sonríe."), true),
            new Dilema("kira_rios", "Kira y la Dra. Ríos",
                    "Kira quiere salir esta noche al Recinto a buscar a Sergio. La Dra. Ríos dice que es un suicidio. ¿A quién apoyan?",
                    new Opcion("A Kira", "mas_zombis,pago_zombi", "Kira sale a cazar y los zombis la siguen hasta la ciudad. Cada uno paga $4 más."),
                    new Opcion("A la Dra. Ríos", "curar,menos_zombis", "Kira se queda. La doctora cura a todos los que puede."), true),
            new Dilema("tuerto_vega", "El Tuerto y Vega",
                    "El Tuerto ofrece pagar por cada zombi muerto si lo dejan entrar al Refugio. Vega no lo quiere adentro.",
                    new Opcion("Dejarlo entrar", "pago_zombi", "El Tuerto paga $4 por zombi durante una hora. Nadie pregunta de dónde saca la plata."),
                    new Opcion("Hacerle caso a Vega", "dinero", "Vega reparte lo que el Tuerto dejó en la puerta: $150 para cada uno."), true),
            new Dilema("tornillo_vega", "Tornillo y Vega",
                    "Tornillo quiere apagar un tramo de la muralla una hora para estudiar su tecnología. Vega dice que entrarían más zombis.",
                    new Opcion("Que la apague", "pase_x,mas_zombis", "Tornillo aprende y ustedes también (XP x1.25)... pero entran más zombis."),
                    new Opcion("Que no la toque", "menos_zombis", "La muralla queda firme. Menos zombis por una hora."), true)
    );

    /**
     * The dilemma being voted on, or null. A non-null value blocks the scheduler and is what
     * /votar checks.
     */
    private static Dilema votando;
    private static long finVoto;
    /**
     * Each player's current choice, 'a' or 'b'. A new vote clears the map. Resolution does not, so
     * the entries last until the next vote.
     */
    private static final Map<UUID, Character> VOTOS = new HashMap<>();
    /**
     * The boss bar that shows the live count and time left. It exists only while a vote is open.
     */
    private static ServerBossEvent barra;

    private static boolean votar(MinecraftServer s, boolean disputa) {
        // Keeps only the pool for the requested kind, either normal debates or disputes.
        List<Dilema> c = DEBATES.stream().filter(d -> d.disputa() == disputa).toList();
        votando = c.get(RND.nextInt(c.size()));
        VOTOS.clear();
        // Voting lasts 3 minutes. tickVoto uses the same 180 000 ms to fill the bar.
        finVoto = System.currentTimeMillis() + 180_000L;
        // The bar has no players yet. tickVoto adds the online players each second.
        barra = new ServerBossEvent(Component.literal((disputa ? "⚖ " : "🧠 ") + votando.quien()),
                BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
        int color = disputa ? 0xE8C547 : 0x5CFF8A;
        var m = Component.literal((disputa ? "⚖ Disputa en el Refugio · " : "🧠 Chris IA pregunta · "))
                .withStyle(st -> st.withColor(color).withBold(true))
                .append(Component.literal(votando.pregunta() + "\n").withStyle(st -> st.withColor(0xFFFFFF).withBold(false)))
                .append(Msg.boton("[A] " + votando.a().texto(), 0x7DFF5C, "/votar a", "Votar A"))
                .append(Component.literal("   "))
                .append(Msg.boton("[B] " + votando.b().texto(), 0x6ED2FF, "/votar b", "Votar B"))
                .append(Msg.gris("\n3 minutos para votar. " + (disputa
                        ? "Los del bando ganador cobran $200." : "Lo que gane cambia el mundo por una hora.")));
        s.getPlayerList().broadcastSystemMessage(m, false);
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Titulos.enviar(p, "aviso", disputa ? "disputa" : "chris ia",
                    disputa ? "⚖ ELIGE UN BANDO" : "🧠 VOTA", votando.pregunta(), color, 5000);
            p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.MASTER, 0.7f, 1.4f);
        }
        return true;
    }

    private static void tickVoto(MinecraftServer s, long ahora) {
        // Only 'a' and 'b' are ever stored, so the B count is simply the total minus the A count.
        long a = VOTOS.values().stream().filter(v -> v == 'a').count();
        long b = VOTOS.size() - a;
        long queda = finVoto - ahora;
        if (barra != null) {
            // Adds every online player each second, so players who join during the vote also see
            // the bar.
            for (ServerPlayer p : s.getPlayerList().getPlayers()) barra.addPlayer(p);
            barra.setName(Component.literal((votando.disputa() ? "⚖ " : "🧠 ") + votando.a().texto()
                    + " " + a + "  ·  " + b + " " + votando.b().texto()
                    + "  (" + Math.max(0, queda / 1000) + " s)"));
            // The bar shows the share of time left, clamped to 0..1. With 90 000 ms left it is
            // half full.
            barra.setProgress(Math.max(0f, Math.min(1f, queda / 180_000f)));
        }
        if (queda > 0) return;
        // resolver
        var d = votando;
        // The vote is cleared before the results are handed out, so /votar is rejected from here
        // on and the scheduler can run again.
        votando = null;
        if (barra != null) { barra.removeAllPlayers(); barra = null; }
        // A majority wins. A tie, including zero votes on each side, is decided by a coin flip and
        // announced as a tie.
        char gana = a > b ? 'a' : b > a ? 'b' : (RND.nextBoolean() ? 'a' : 'b');
        boolean empate = a == b;
        Opcion o = gana == 'a' ? d.a() : d.b();
        String quien = d.disputa() ? d.quien() : "Chris IA";
        s.getPlayerList().broadcastSystemMessage(Component.literal((d.disputa() ? "⚖ " : "🧠 ")
                        + "Ganó «" + o.texto() + "» (" + a + " a " + b + (empate ? ", empate: decidió Chris" : "") + "). ")
                .withStyle(st -> st.withColor(0x5CFF8A))
                .append(Component.literal(quien.equals("Chris IA") ? "Chris IA: «" + o.reaccion() + "»" : o.reaccion())
                        .withStyle(st -> st.withColor(0xD6E8DA).withItalic(true))), false);
        if (d.disputa()) {
            // los del bando ganador cobran $200
            for (var en : VOTOS.entrySet()) {
                // Only players whose recorded vote matches the winner and who are still online get
                // the $200.
                if (en.getValue() != gana) continue;
                ServerPlayer p = s.getPlayerList().getPlayer(en.getKey());
                if (p == null) continue;
                Economia.get().sumar(p.getUUID(), 200);
                p.sendSystemMessage(Msg.ok("Tu bando ganó la disputa: +$200."));
            }
        }
        // Progreso: votar suma al progreso (al cerrar la votación)
        for (var p : s.getPlayerList().getPlayers())
            if (VOTOS.containsKey(p.getUUID())) Progreso.sumar(p, "votos", 1);
        // Applies each comma-separated effect of the winning option. Blank parts are skipped, so a
        // dispute option with an empty effect changes nothing in the world.
        for (String ef : o.efecto().split(","))
            if (!ef.isBlank()) efecto(s, ef.trim());
    }

    /** Efectos que dejan las decisiones del server. */
    static void efecto(MinecraftServer s, String ef) {
        // Timed effects end one hour from now. Applying one again replaces its end time and does
        // not add to it.
        long hora = System.currentTimeMillis() + 3_600_000L;
        var ow = s.overworld();
        switch (ef) {
            // These four are stored as end times in EFECTOS and read through activo() by the tick,
            // death and spawn handlers.
            case "pago_zombi", "pase_x", "mas_zombis", "menos_zombis" -> {
                // opuestos se cancelan
                if (ef.equals("mas_zombis")) EFECTOS.remove("menos_zombis");
                if (ef.equals("menos_zombis")) EFECTOS.remove("mas_zombis");
                // "More zombies" and "fewer zombies" cancel each other, so the newest of the two
                // is the only one active.
                EFECTOS.put(ef, hora);
                s.getPlayerList().broadcastSystemMessage(Msg.gris("⏳ Durante 1 hora: "
                        + NOMBRE_EFECTO.get(ef) + "."), false);
            }
            case "suministro" -> Apertura.anunciarSuministro(s, "Avión averiado", 2);
            case "dinero" -> {
                for (var p : s.getPlayerList().getPlayers())
                    Economia.get().sumar(p.getUUID(), 150);
            }
            case "fichas" -> {
                for (var p : s.getPlayerList().getPlayers())
                    Secciones.darFichas(p, 1);
            }
            case "aire" -> s.getCommands().performPrefixedCommand(
                    s.createCommandSourceStack().withSuppressedOutput(), "aire iniciar");
            // Rounds down to the start of the current in-game day and adds 13 000. For example, 30
            // 000 becomes 24 000 + 13 000 = 37 000.
            case "noche" -> ow.setDayTime((ow.getDayTime() - ow.getDayTime() % 24_000L) + 13_000L);
            case "dia" -> {
                long t = ow.getDayTime() % 24_000L;
                // Acts only from 12 500 onward, jumping to 1 000 of the next day. For example, 37
                // 000 (time of day 13 000) becomes 37 000 − 13 000 + 24 000 + 1 000 = 49 000.
                // Earlier in the day nothing changes.
                if (t >= 12_500) ow.setDayTime(ow.getDayTime() - t + 24_000L + 1_000L);
            }
            case "curar" -> {
                for (var p : s.getPlayerList().getPlayers()) {
                    // Regeneration II for 400 ticks (20 s) for every online player, and poison is
                    // removed.
                    p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1));
                    p.removeEffect(MobEffects.POISON);
                }
            }
            default -> { /* nada */ }
        }
    }

    /**
     * Display names exist only for the four timed effects. Those are the only keys that efecto's
     * message and the status listing look up.
     */
    private static final Map<String, String> NOMBRE_EFECTO = Map.of(
            "pago_zombi", "+$4 por zombi", "pase_x", "XP del pase x1.25",
            "mas_zombis", "más zombis", "menos_zombis", "menos zombis");

    // ── 4) Disputa entre clanes por un alijo ───────────────────────────
    private static BlockPos cajaClanes;
    /**
     * Name of the zone that holds the disputed beacon, used in the messages.
     */
    private static String zonaClanes;
    /**
     * Wall-clock deadline of the clan dispute, 15 minutes after it starts.
     */
    private static long finClanes;
    /**
     * Seconds each clan has held the beacon alone. A counter is never reset when a rival shows up,
     * so a clan's time adds up across interruptions.
     */
    private static final Map<UUID, Integer> PROGRESO_CLAN = new HashMap<>();

    private static List<Clan> clanesConectados(MinecraftServer s) {
        // Keyed by clan id, so a clan with several online members is counted once, in the order
        // its first member was found.
        Map<UUID, Clan> r = new LinkedHashMap<>();
        for (var p : s.getPlayerList().getPlayers())
            ClanesAPI.api().getManager().getTeamForPlayer(p).ifPresent(c -> r.put(c.id, c));
        return new ArrayList<>(r.values());
    }

    private static boolean disputaClanes(MinecraftServer s) {
        // A clan dispute needs at least two clans with members online. Otherwise the event becomes
        // a convoy.
        if (clanesConectados(s).size() < 2) return iniciar(s, "convoy");
        List<Zonas.Zona> c = new ArrayList<>();
        for (Zonas.Zona z : Zonas.todas())
            if ("ciudad".equals(z.tipo()) && z.nivel() >= 1 && z.nivel() <= 2) c.add(z);
        if (c.isEmpty()) return false;
        var z = c.get(RND.nextInt(c.size()));
        ServerLevel l = s.overworld();
        int x = (int) z.x(), zz = (int) z.z();
        l.getChunk(x >> 4, zz >> 4);
        int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, zz);
        // The beacon goes on the surface at the exact centre of a random city zone of level 1 to
        // 2. The chunk is loaded first so the height is real.
        cajaClanes = new BlockPos(x, y, zz);
        zonaClanes = z.nombre();
        l.setBlock(cajaClanes, Blocks.BEACON.defaultBlockState(), 3); // marcador en el mapa
        // The dispute ends after 15 minutes unless a clan wins first. Counters from any earlier
        // dispute are cleared.
        finClanes = System.currentTimeMillis() + 15 * 60_000L;
        PROGRESO_CLAN.clear();
        anunciar(s, "⚔", "Caja en disputa", "Chris dejó una caja en " + zonaClanes + " (X " + x
                + " · Z " + zz + "). El clan que la sostenga 90 s sin rivales cerca se la lleva: 3 fichas y $1.000 por cabeza.", 0xFF5B4A);
        return true;
    }

    private static void tickClanes(MinecraftServer s, long ahora) {
        ServerLevel l = s.overworld();
        // clanes (en equipos) presentes cerca de la caja
        Set<UUID> presentes = new HashSet<>();
        List<ServerPlayer> cerca = new ArrayList<>();
        // Only overworld players are checked, where the beacon was placed. The limit of 100 is a
        // squared distance, so the radius is 10 blocks from the centre of the block.
        for (var p : l.players()) {
            if (p.isSpectator()) continue;
            if (p.distanceToSqr(cajaClanes.getX() + 0.5, cajaClanes.getY(), cajaClanes.getZ() + 0.5) > 100) continue;
            cerca.add(p);
            ClanesAPI.api().getManager().getTeamForPlayer(p).ifPresent(c -> presentes.add(c.id));
        }
        // Progress counts only when exactly one clan is nearby. Players without a clan do not
        // count as rivals, and two or more clans freeze every counter.
        if (presentes.size() == 1) {
            UUID clan = presentes.iterator().next();
            // Each call adds one second, which is valid because alTick calls this once per second.
            int seg = PROGRESO_CLAN.merge(clan, 1, Integer::sum);
            // Status messages go out at 15, 30, 45, 60 and 75 s, only to players within range.
            if (seg % 15 == 0 && seg < 90)
                for (var p : cerca) p.sendSystemMessage(Msg.gris("⚔ Tu clan sostiene la caja: " + seg + "/90 s"));
            if (seg >= 90) {
                Clan ganador = ClanesAPI.api().getManager().getTeamByID(clan).orElse(null);
                int n = 0;
                for (var p : cerca) {
                    // The reward goes only to members of the winning clan who are within range
                    // when the count reaches 90. Each gets 3 tokens, $1,000 and one progress
                    // point.
                    if (ClanesAPI.api().getManager().getTeamForPlayer(p)
                            .map(c -> c.id.equals(clan)).orElse(false)) {
                        Secciones.darFichas(p, 3);
                        Economia.get().sumar(p.getUUID(), 1000);
                        Progreso.sumar(p, "puntos", 1);
                        n++;
                    }
                }
                s.getPlayerList().broadcastSystemMessage(Component.literal("⚔ El clan "
                        + (ganador == null ? "?" : "[" + ganador.tag + "] " + ganador.nombre)
                        + " se llevó la caja en disputa de " + zonaClanes + " (" + n + " miembros cobran).")
                        .withStyle(st -> st.withColor(0xFF5B4A)), false);
                // Returns right after the win so the timeout branch below cannot announce a second
                // ending.
                terminarClanes(s);
                return;
            }
        }
        // The timeout ends the dispute with no reward, even if a clan had partial progress.
        if (ahora >= finClanes) {
            s.getPlayerList().broadcastSystemMessage(Msg.gris("⚔ Nadie sostuvo la caja en disputa. Chris se la lleva de vuelta."), false);
            terminarClanes(s);
        }
    }

    private static void terminarClanes(MinecraftServer s) {
        // The block is removed only if it is still a beacon, so any block a player placed there
        // stays.
        if (cajaClanes != null && s.overworld().getBlockState(cajaClanes).is(Blocks.BEACON))
            s.overworld().setBlock(cajaClanes, Blocks.AIR.defaultBlockState(), 3);
        cajaClanes = null;
        PROGRESO_CLAN.clear();
    }

    // ── Efectos sobre el resto del mod ─────────────────────────────────

    /** ¿Es un zombi (cualquier variante compatible del pack)? */
    private static boolean esZombi(Entity e) {
        // Checks the entity type's registry id as text. Any id containing "zombie" counts, as do
        // the listed vanilla ids and several namespaces.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
        return id.contains("zombie") || id.equals("minecraft:husk") || id.equals("minecraft:drowned")
                || id.startsWith("mutantszombies:") || id.startsWith("spore:")
                || id.startsWith("eggszombies:") || id.startsWith("undeadnights:");
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // Pays $4 to the player credited with the kill, for example the shooter of an arrow, only
        // while the zombie-payout effect is active.
        if (!activo("pago_zombi")) return;
        if (e.getSource().getEntity() instanceof ServerPlayer p && esZombi(e.getEntity()))
            Economia.get().sumar(p.getUUID(), 4);
    }

    @SubscribeEvent
    public static void alNacer(FinalizeSpawnEvent e) {
        // Only natural spawns can be cancelled, so summoned zombies, including the waves and
        // hordes here, are never reduced.
        if (e.getSpawnType() != MobSpawnType.NATURAL || !activo("menos_zombis")) return;
        if (!esZombi(e.getEntity())) return;
        // Spawns inside laboratory zones are never reduced.
        if (Zonas.esLaboratorio(e.getX(), e.getZ())) return;
        // With nextInt(100) below 35, about 35% of eligible natural zombie spawns are cancelled.
        if (RND.nextInt(100) < 35) e.setSpawnCancelled(true); // ~35% menos
    }

    // ── Comandos ───────────────────────────────────────────────────────
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // /votar a and /votar b need a player source. From the console they fail before voto runs.
        d.register(Commands.literal("votar")
                .then(Commands.literal("a").executes(c -> voto(c.getSource().getPlayerOrException(), 'a')))
                .then(Commands.literal("b").executes(c -> voto(c.getSource().getPlayerOrException(), 'b'))));
        // Without arguments it lists the open vote, the clan dispute, the trader's position and
        // each timed effect with whole minutes left. Subcommands under "admin" need permission
        // level 2.
        d.register(Commands.literal("eventoazar")
                .executes(c -> {
                    long ahora = System.currentTimeMillis();
                    var sb = new StringBuilder("━━━ 🎲 Eventos aleatorios ━━━\n");
                    if (votando != null) sb.append("Votación en curso: ").append(votando.pregunta()).append('\n');
                    if (cajaClanes != null) sb.append("Caja en disputa en ").append(zonaClanes).append('\n');
                    if (ambulante != null) sb.append("Comerciante ambulante en X ")
                            .append((int) ambulante.getX()).append(" Z ").append((int) ambulante.getZ()).append('\n');
                    for (var en : EFECTOS.entrySet())
                        if (en.getValue() > ahora)
                            sb.append("Activo: ").append(NOMBRE_EFECTO.get(en.getKey()))
                                    .append(" (").append((en.getValue() - ahora) / 60_000).append(" min)\n");
                    sb.append("Chris planea algo cada 90 a 180 minutos. El barman siempre sabe un poco más.");
                    c.getSource().sendSuccess(() -> Msg.gris(sb.toString()), false);
                    return 1;
                })
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("iniciar")
                                .then(Commands.argument("tipo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider
                                                .suggest(new LinkedHashSet<>(Arrays.asList(TIPOS)), b))
                                        .executes(c -> {
                                            // Runs the same path as the scheduler but does not
                                            // change the next scheduled time or type. Operators
                                            // are told whether it started.
                                            boolean ok = iniciar(c.getSource().getServer(),
                                                    StringArgumentType.getString(c, "tipo"));
                                            c.getSource().sendSuccess(() -> ok ? Msg.ok("Evento iniciado.")
                                                    : Msg.error("No se pudo (¿ya hay uno o faltan zonas/clanes?)."), true);
                                            return ok ? 1 : 0;
                                        })))
                        .then(Commands.literal("efecto")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider
                                                .suggest(List.of("pago_zombi", "pase_x", "mas_zombis", "menos_zombis",
                                                        "suministro", "dinero", "fichas", "aire", "noche", "dia", "curar"), b))
                                        .executes(c -> {
                                            // Applies any effect id at once. An unknown id hits
                                            // the empty default branch and still reports success.
                                            efecto(c.getSource().getServer(), StringArgumentType.getString(c, "id"));
                                            return 1;
                                        })))
                        .then(Commands.literal("parar")
                                .executes(c -> {
                                    MinecraftServer s = c.getSource().getServer();
                                    // Stops everything: the open vote (without resolving it), its
                                    // bar, the beacon dispute, the trader and every timed effect.
                                    // The next scheduled event stays as it is.
                                    votando = null;
                                    if (barra != null) { barra.removeAllPlayers(); barra = null; }
                                    if (cajaClanes != null) terminarClanes(s);
                                    if (ambulante != null) {
                                        ambulante.discard(); ambulante = null;
                                        s.overworld().getChunkSource().removeRegionTicket(TicketType.FORCED, chunkAmbulante, 2, chunkAmbulante);
                                    }
                                    EFECTOS.clear();
                                    c.getSource().sendSuccess(() -> Msg.ok("Eventos aleatorios parados."), true);
                                    return 1;
                                }))));
    }

    /**
     * Returns 1 when the vote is recorded and 0 when no vote is open.
     */
    private static int voto(ServerPlayer p, char v) {
        if (votando == null) {
            p.sendSystemMessage(Msg.error("No hay ninguna votación ahora."));
            return 0;
        }
        // Storing a new vote replaces the player's old one, so each player has one vote. The
        // previous value decides whether the reply says voted or changed.
        Character antes = VOTOS.put(p.getUUID(), v);
        String op = v == 'a' ? votando.a().texto() : votando.b().texto();
        p.sendSystemMessage(Msg.ok(antes == null ? "Votaste: " + op : "Cambiaste tu voto: " + op));
        return 1;
    }
}
