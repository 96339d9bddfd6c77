/*
 * Keeps clan territory claims on the overworld as saved world data. Each registered flag block
 * claims the square of chunks within RADIO_CHUNKS of its own chunk. The same instance also holds
 * each clan's treasury, chosen flag design and custom pixel art. Event handlers add a claim when a
 * Bandera is placed and remove one when it is broken under the raid/war rule, while a tick handler
 * charges outsiders a per-minute tax, announces zone entry and repaints loaded flags. Every change
 * to the claims ends in sincronizar, which pushes the claim list as JSON to online players and
 * rewrites the web-map file, and every mutation is followed by setDirty so it gets saved.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.red.Red;
import com.welvatec.core.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Territorios: cada Bandera de clan reclama una zona de 5x5 chunks.
 *
 * Reglas:
 *  - los ajenos pagan impuesto por minuto dentro de la zona; sin saldo
 *    reciben lentitud + debilidad.
 *  - las banderas ajenas solo se derriban en hora de raid o en guerra
 *    declarada.
 *  - solo en el mundo normal.
 */
public final class Territorios extends SavedData {

    /**
     * Half-width of a claim in chunks: a claim spans 2*RADIO_CHUNKS+1 chunks per side, so 2 gives
     * 5x5. puedePoner doubles it for the minimum spacing between flags.
     */
    public static final int RADIO_CHUNKS = 2;   // 5x5 chunks = 80x80
    /**
     * Per-clan cap, checked only in puedePoner when a flag is placed.
     */
    public static final int MAX_BANDERAS = 4;
    /**
     * Tax given to every newly placed flag; /territorio impuesto later replaces it on all of a
     * clan's flags at once.
     */
    public static final int IMPUESTO_DEFECTO = 5; // $5 por minuto

    /**
     * One registered flag, with pos the block position packed by BlockPos.asLong. Records are
     * immutable, so changing the tax means replacing the entry in banderas.
     */
    record Banderin(long pos, UUID clan, int impuesto) {
        /**
         * Chunk coordinate by arithmetic shift, which floors for negatives: block x 100 gives
         * chunk 6, block x -1 gives chunk -1.
         */
        int cx() { return net.minecraft.core.BlockPos.of(pos).getX() >> 4; }
        int cz() { return net.minecraft.core.BlockPos.of(pos).getZ() >> 4; }
        /**
         * Square test in chunk space, edges included: a flag in chunk (6,6) covers chunks 4 to 8
         * on both axes.
         */
        boolean cubre(int chx, int chz) {
            return Math.abs(chx - cx()) <= RADIO_CHUNKS
                    && Math.abs(chz - cz()) <= RADIO_CHUNKS;
        }
    }

    /**
     * Registered flags in placement order. en returns the first match, and the spacing rule in
     * puedePoner keeps claims from overlapping, so at most one flag covers any chunk.
     */
    final List<Banderin> banderas = new ArrayList<>();
    /** Tesoro de cada clan: impuestos cobrados y depósitos. */
    final Map<UUID, Long> tesoro = new HashMap<>();
    /** Diseño de bandera de cada clan (índice en {@link Bandera#DISENOS}). */
    final Map<UUID, Integer> disenos = new HashMap<>();
    /** Pixel art propio de cada clan (el editor): 176 dígitos hex ('0'-'f').
     *  Solo se usa con {@link Bandera#PROPIA}. Al guardar se repintan sus
     *  banderas cargadas. */
    final Map<UUID, String> pixeles = new HashMap<>();

    /**
     * Single instance stored in the overworld's data storage under a fixed name. It is created
     * empty on first use or loaded through cargar, and later calls get the same cached object.
     */
    static Territorios get(MinecraftServer s) {
        return s.overworld().getDataStorage()
                .computeIfAbsent(FABRICA, "clubzcore_territorios");
    }

    /**
     * Rebuilds the state from what save wrote. Map keys are UUID strings parsed back with
     * UUID.fromString, so a key that is not a UUID string throws here.
     */
    private static Territorios cargar(CompoundTag t, HolderLookup.Provider p) {
        Territorios x = new Territorios();
        // 10 is the NBT type id for compound tags, so only compound entries of the list are read.
        for (Tag e : t.getList("banderas", 10)) {
            CompoundTag c = (CompoundTag) e;
            x.banderas.add(new Banderin(
                    c.getLong("pos"), c.getUUID("clan"), c.getInt("impuesto")));
        }
        // getCompound yields an empty tag when the key is absent, so a missing section loads as an
        // empty map.
        CompoundTag te = t.getCompound("tesoro");
        for (String k : te.getAllKeys()) x.tesoro.put(UUID.fromString(k), te.getLong(k));
        CompoundTag di = t.getCompound("disenos");
        for (String k : di.getAllKeys()) x.disenos.put(UUID.fromString(k), di.getInt(k));
        CompoundTag px = t.getCompound("pixeles");
        for (String k : px.getAllKeys()) x.pixeles.put(UUID.fromString(k), px.getString(k));
        return x;
    }

    /**
     * Writes all four collections. The storage only saves data that was marked dirty, which is why
     * every mutation in this class is followed by setDirty.
     */
    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (Banderin b : banderas) {
            CompoundTag c = new CompoundTag();
            c.putLong("pos", b.pos());
            c.putUUID("clan", b.clan());
            c.putInt("impuesto", b.impuesto());
            l.add(c);
        }
        t.put("banderas", l);
        CompoundTag te = new CompoundTag();
        // UUIDs become string keys, the inverse of UUID.fromString in cargar.
        tesoro.forEach((k, v) -> te.putLong(k.toString(), v));
        t.put("tesoro", te);
        CompoundTag di = new CompoundTag();
        disenos.forEach((k, v) -> di.putInt(k.toString(), v));
        t.put("disenos", di);
        CompoundTag px = new CompoundTag();
        pixeles.forEach((k, v) -> px.putString(k.toString(), v));
        t.put("pixeles", px);
        return t;
    }

    /**
     * Looks a clan up by id. An empty result is how the rest of this code detects a dissolved clan
     * (orphan flags, skipped JSON entries).
     */
    private static java.util.Optional<Clan> clan(UUID id) {
        return ClanesAPI.api().getManager().getTeamByID(id);
    }

    /**
     * The clan the player belongs to, empty when the player has none.
     */
    private static java.util.Optional<Clan> clanDe(ServerPlayer p) {
        return ClanesAPI.api().getManager().getTeamForPlayer(p);
    }

    /**
     * Clan colour as packed RGB. Falls back to a fixed default when the clan has no colour or its
     * colour value is null.
     */
    private static int rgb(Clan c) {
        Integer v = c.color == null ? null : c.color.getColor();
        return v == null ? 0x55FF55 : v;
    }

    /** La bandera que cubre un chunk, si hay alguna (la primera que caiga). */
    private Banderin en(int chx, int chz) {
        // Linear scan over all flags. Null means no flag covers the chunk, which every caller
        // treats as unclaimed land.
        for (Banderin b : banderas) if (b.cubre(chx, chz)) return b;
        return null;
    }

    /** Abona al tesoro de un clan. */
    public static void depositar(MinecraftServer s, UUID clan, long n) {
        // Adds n to the clan's treasury, creating the entry on the first deposit. It only marks
        // the data dirty and does not resync clients.
        Territorios t = get(s);
        t.tesoro.merge(clan, n, Long::sum);
        t.setDirty();
    }

    /** El clan dueño de la zona donde está este punto, si hay alguno. */
    public static UUID duenoEn(MinecraftServer s, BlockPos pos) {
        // Converts the block position to chunk coordinates and reuses en, so the answer matches
        // the tax and claim logic; null means unclaimed.
        Banderin b = get(s).en(pos.getX() >> 4, pos.getZ() >> 4);
        return b == null ? null : b.clan();
    }

    /** JSON con los territorios para el panel del cliente. */
    private static String json(net.minecraft.server.MinecraftServer s) {
        // Panel payload: one object per flag with centre chunk, radius, clan name, colour and tax.
        // Flags whose clan no longer resolves are skipped.
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        for (Banderin b : get(s).banderas) {
            java.util.Optional<Clan> c = clan(b.clan());
            if (c.isEmpty()) continue;
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("x", b.cx());
            o.addProperty("z", b.cz());
            o.addProperty("r", RADIO_CHUNKS);
            o.addProperty("c", c.get().nombre);
            o.addProperty("col", rgb(c.get()));
            o.addProperty("imp", b.impuesto());
            // Pixel art: solo si el clan lo tiene Y lo usa como diseño.
            Territorios t = get(s);
            String px = t.pixeles.get(b.clan());
            // The design defaults to 0 when unset, so pixel art stored for a clan that picked a
            // catalogue design is not sent.
            if (px != null && t.disenos.getOrDefault(b.clan(), 0) == Bandera.PROPIA) {
                o.addProperty("bp", b.pos());  // posición única de la bandera
                o.addProperty("px", px);
            }
            a.add(o);
        }
        return a.toString();
    }

    /** Manda los territorios a todos + al mapa web. */
    static void sincronizar(net.minecraft.server.MinecraftServer s) {
        // Call after any change to claims, tax or design. The JSON is built once and the same
        // packet goes to every online player, then the web file is rewritten.
        Red.TerritoriosPaq paq = new Red.TerritoriosPaq(json(s));
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(p, paq);
        exportarWeb(s);
    }

    /** Escribe {@code territorios_web.json} en la carpeta de
     *  {@link com.welvatec.core.rangos.Rangos#carpeta()}: los territorios de
     *  clan para el mapa web.
     *
     *  Es el MISMO criterio que las banderas del juego (radio de chunks),
     *  así el mapa coincide con lo que se ve en partida. Rectángulo en
     *  BLOQUES (x1,z1)-(x2,z2) y color "#RRGGBB". Atómico: escribe .tmp
     *  y renombra, para que el mapa nunca lea un JSON a medias. */
    static void exportarWeb(net.minecraft.server.MinecraftServer s) {
        // Any failure, including I/O errors, is logged and swallowed here, so the ticks, events
        // and commands that call this are never interrupted by the export.
        try {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (Banderin b : get(s).banderas) {
                java.util.Optional<Clan> c = clan(b.clan());
                if (c.isEmpty()) continue;
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                // x2/z2 es el borde exclusivo: +1 chunk para que el
                // rectángulo cubra los 5×5 enteros.
                o.addProperty("x1", (b.cx() - RADIO_CHUNKS) * 16);
                o.addProperty("z1", (b.cz() - RADIO_CHUNKS) * 16);
                // Worked example: a flag in chunk 6 gives x1 = (6-2)*16 = 64 and x2 = (6+2+1)*16 =
                // 144, an 80-block span covering chunks 4 to 8.
                o.addProperty("x2", (b.cx() + RADIO_CHUNKS + 1) * 16);
                o.addProperty("z2", (b.cz() + RADIO_CHUNKS + 1) * 16);
                o.addProperty("clan", c.get().nombre);
                o.addProperty("tag", c.get().tag);
                // Masking to 24 bits keeps the string at exactly six hex digits even if the colour
                // value has higher bits set.
                o.addProperty("color", String.format("#%06X",
                        rgb(c.get()) & 0xFFFFFF));
                a.add(o);
            }
            java.nio.file.Path f = com.welvatec.core.rangos.Rangos.carpeta()
                    .resolve("territorios_web.json");
            // The temp file sits next to the target, in the same folder, which is what lets the
            // rename below be atomic.
            java.nio.file.Path tmp = f.resolveSibling("territorios_web.json.tmp");
            java.nio.file.Files.writeString(tmp, a.toString(),
                    java.nio.charset.StandardCharsets.UTF_8);
            // On a file system that cannot rename atomically, ATOMIC_MOVE makes this throw, which
            // lands in the catch below and leaves the previous file in place.
            java.nio.file.Files.move(tmp, f,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable ex) {
            com.welvatec.core.WelvaTecCore.LOG.error("[Club Z Core] territorios_web.json", ex);
        }
    }

    /** Refresco de respaldo cada 6000 ticks (5 min). */
    @SubscribeEvent
    public static void alTickWeb(ServerTickEvent.Post e) {
        // Runs on server ticks 100, 6100, 12100 and so on of the server's running tick counter,
        // besides the exports triggered by sincronizar and logins.
        if (e.getServer().getTickCount() % 6000 == 100) exportarWeb(e.getServer());
    }

    /** Primera escritura al arrancar el servidor. */
    @SubscribeEvent
    public static void alArrancar(ServerStartedEvent e) { exportarWeb(e.getServer()); }

    // ---------------- eventos ----------------

    /** Al entrar, el jugador recibe los territorios. */
    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players get the packet; the claim list is rebuilt from current data at
        // each login.
        if (e.getEntity() instanceof ServerPlayer p) {
            PacketDistributor.sendToPlayer(p, new Red.TerritoriosPaq(json(p.server)));
            exportarWeb(p.server);   // el mapa web también se entera
        }
    }

    /**
     * Approves the placement through puedePoner. On success it registers the flag with the default
     * tax and paints it in the clan style. It then announces the claim server-wide and to the
     * news, and syncs clients.
     */
    @SubscribeEvent
    public static void alPoner(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getPlacedBlock().getBlock() instanceof Bandera)) return;
        if (!(e.getLevel() instanceof ServerLevel lvl)) return;
        // A flag placed by any entity that is not a server player is cancelled, since there is no
        // clan to own it.
        if (!(e.getEntity() instanceof ServerPlayer p)) { e.setCanceled(true); return; }

        // The first failing rule's message is shown in the action bar and the placement is
        // cancelled.
        String err = puedePoner(p, lvl, e.getPos());
        if (err != null) {
            e.setCanceled(true);
            p.displayClientMessage(net.minecraft.network.chat.Component.literal("⛔ " + err)
                    .withStyle(s -> s.withColor(0xFF7A6B)), true);
            return;
        }
        // orElseThrow cannot fail here because puedePoner already returned an error for players
        // without a clan.
        Clan c = clanDe(p).orElseThrow();
        Territorios t = get(p.server);
        // Registered by packed position; alRomper and the tick repaint find the block again by
        // that exact value.
        t.banderas.add(new Banderin(e.getPos().asLong(), c.id, IMPUESTO_DEFECTO));
        t.setDirty();
        // El bloque toma el color y el diseño del clan.
        net.minecraft.core.BlockPos pos = e.getPos().immutable();
        // Painting is queued as a server task instead of done inside the event. pintar does
        // nothing if the block there is no longer a Bandera when it runs.
        p.server.execute(() -> pintar(lvl, pos, c, t));

        // Anuncio.
        long n = t.banderas.stream().filter(b -> b.clan().equals(c.id)).count();
        // The count includes the flag just added, so a clan's first flag reports 1/4.
        p.server.getPlayerList().broadcastSystemMessage(
                net.minecraft.network.chat.Component.literal("⚑ ")
                        .withStyle(s -> s.withColor(rgb(c)))
                        .append(net.minecraft.network.chat.Component.literal(c.nombre)
                                .withStyle(s -> s.withColor(rgb(c)).withBold(true)))
                        .append(Msg.gris(" reclamó territorio cerca de "
                                + pos.getX() + " " + pos.getZ() + ".")), false);
        // The message quotes IMPUESTO_DEFECTO because a new flag always starts at that tax, even
        // if the clan set another tax on its older flags.
        p.sendSystemMessage(Msg.ok("Territorio reclamado (" + n + "/" + MAX_BANDERAS
                + "). Los de afuera pagan $" + IMPUESTO_DEFECTO
                + " por minuto aquí. Cámbialo con /territorio impuesto <monto>."));
        com.welvatec.core.social.Noticiero.titular("⚑ " + c.nombre + " reclamó un territorio nuevo.");
        sincronizar(p.server);
    }

    /** Por qué NO se puede poner la bandera aquí (o null si sí). */
    private static String puedePoner(ServerPlayer p, ServerLevel lvl, BlockPos pos) {
        // Checks run in order and the first failure wins: dimension, clan membership,
        // leader/officer rights, flag cap, protected spawn or lab area, then spacing. Null means
        // allowed.
        if (lvl.dimension() != Level.OVERWORLD)
            return "Las banderas solo se ponen en el mundo normal.";
        Optional<Clan> oc = clanDe(p);
        if (oc.isEmpty()) return "Necesitas un clan para reclamar territorio (/clan crear).";
        Clan c = oc.get();
        if (!c.puedeGestionar(p.getUUID()))
            return "Solo el líder u oficiales del clan ponen banderas.";
        Territorios t = get(p.server);
        long n = t.banderas.stream().filter(b -> b.clan().equals(c.id)).count();
        if (n >= MAX_BANDERAS) return "Tu clan ya tiene " + MAX_BANDERAS + " banderas (el máximo).";
        if (com.welvatec.core.zonas.Zonas.esSpawn(pos.getX(), pos.getZ())
                || com.welvatec.core.zonas.Zonas.esLaboratorio(pos.getX(), pos.getZ()))
            return "Aquí no se puede reclamar territorio.";
        // Spacing uses twice the radius so two 5x5 claims never overlap. With a flag in chunk 6,
        // chunks 2 to 10 are refused; chunk 11 is allowed and its claim starts at chunk 9, just
        // past the first claim's edge at 8.
        int chx = pos.getX() >> 4, chz = pos.getZ() >> 4;
        // The scan includes the player's own clan's flags, so one clan's claims are spaced the
        // same way as rival ones.
        for (Banderin b : t.banderas) {
            if (Math.abs(b.cx() - chx) <= RADIO_CHUNKS * 2
                    && Math.abs(b.cz() - chz) <= RADIO_CHUNKS * 2)
                return "Muy cerca de otro territorio"
                        + clan(b.clan()).map(x -> " (" + x.nombre + ")").orElse("") + ".";
        }
        return null;
    }

    /** Si ahora es hora de raid (lo decide {@link Raids}). */
    public static boolean horaDeRaid() {
        // Delegates to Raids, so the raid schedule lives there; alRomper and /territorio both read
        // it through this method.
        return Raids.abierto();
    }

    /**
     * Breaking a registered flag follows the raid/war rule. Members of the owning clan may always
     * lift it, while others need raid hours, a declared war between their clan and the owner, or
     * creative mode.
     */
    @SubscribeEvent
    public static void alRomper(BlockEvent.BreakEvent e) {
        // Only Bandera blocks in the overworld are governed; anything else is left to normal block
        // breaking.
        if (!(e.getState().getBlock() instanceof Bandera)) return;
        if (!(e.getLevel() instanceof ServerLevel lvl)) return;
        if (lvl.dimension() != Level.OVERWORLD) return;
        Territorios t = get(lvl.getServer());
        // Flags are matched by exact packed position against the registry.
        long pos = e.getPos().asLong();
        Banderin b = t.banderas.stream().filter(x -> x.pos() == pos).findFirst().orElse(null);
        if (b == null) return;   // bandera no registrada: sin regla

        // A breaker who is not a ServerPlayer, or who has no clan, counts as an outsider.
        boolean deEllos = e.getPlayer() instanceof ServerPlayer sp0
                && clanDe(sp0).map(c -> c.id.equals(b.clan())).orElse(false);
        // Guerra declarada entre el clan del atacante y el dueño.
        UUID clanAtacante = e.getPlayer() instanceof ServerPlayer spA
                ? clanDe(spA).map(c -> c.id).orElse(null) : null;
        // War needs the breaker to have a clan, so clanless players can only break foreign flags
        // during raid hours or in creative.
        boolean guerra = clanAtacante != null
                && Guerras.enGuerra(clanAtacante, b.clan());
        // Los ajenos solo derriban en hora de raid o en guerra declarada
        // (salvo en creativo).
        if (!deEllos && !horaDeRaid() && !guerra
                && !e.getPlayer().isCreative()) {
            e.setCanceled(true);
            e.getPlayer().displayClientMessage(
                    net.minecraft.network.chat.Component.literal(
                            "⛔ Las banderas ajenas solo se derriban en días de raid: sábado y domingo.")
                            .withStyle(s -> s.withColor(0xFF7A6B)), true);
            return;
        }
        // Removes exactly the entry found above, before any announcement, so later lookups no
        // longer see the claim.
        t.banderas.remove(b);
        t.setDirty();

        String clanNom = clan(b.clan()).map(c -> c.nombre).orElse("un clan");
        // Same membership test as deEllos. It chooses between the 'lifted' and 'knocked down'
        // wording and decides whether the news gets a headline.
        boolean propio = e.getPlayer() instanceof ServerPlayer sp
                && clanDe(sp).map(c -> c.id.equals(b.clan())).orElse(false);
        lvl.getServer().getPlayerList().broadcastSystemMessage(
                net.minecraft.network.chat.Component.literal("⚑ ")
                        .withStyle(s -> s.withColor(0xFF7A6B))
                        .append(Msg.gris(propio
                                ? clanNom + " levantó una de sus banderas."
                                : "¡" + e.getPlayer().getGameProfile().getName()
                                + " derribó una bandera de " + clanNom + "!")),
                false);
        // Derribar una bandera ajena también va al Noticiero.
        if (!propio)
            com.welvatec.core.social.Noticiero.titular("⚑ " + e.getPlayer().getGameProfile().getName()
                    + " derribó una bandera de " + clanNom + ".");
        // Only a break allowed by war is reported to Guerras, with the attacker's clan and the
        // owner.
        if (guerra) Guerras.banderaRota(
                lvl.getServer(), clanAtacante, b.clan());
        // Resync so clients and the web map drop the removed claim.
        sincronizar(lvl.getServer());
    }

    /** Impuestos y entrada a territorio ajeno, cada 20 ticks (1 s); el
     *  impuesto se cobra por minuto. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs on ticks where count % 20 == 7 (7, 27, 47…). Skipped entirely while the economy is
        // not available or no flag exists.
        MinecraftServer s = e.getServer();
        if (s.getTickCount() % 20 != 7 || Economia.servidor() == null) return;
        Territorios t = get(s);
        if (t.banderas.isEmpty()) return;

        // Banderas huérfanas (el clan se disolvió).
        if (t.banderas.removeIf(b -> clan(b.clan()).isEmpty())) {
            // Flags whose clan no longer resolves were just removed; only when something was
            // removed does it mark dirty and resync.
            t.setDirty();
            sincronizar(s);   // cambiaron los territorios: el mapa se entera
        }

        // 1200 is a multiple of 20, so every tick with count % 1200 == 7 (7, 1207, 2407…) also
        // passes the gate above. The same holds for the 600-tick repaint below.
        boolean cobrar = s.getTickCount() % 1200 == 7; // cada minuto (20×60)
        // Cada 30 s se repintan las banderas que están en chunks cargados.
        if (s.getTickCount() % 600 == 7) {
            // Repaints only flags in loaded chunks, so this never forces chunk loading. Unloaded
            // flags are painted by a later pass that finds them loaded.
            for (Banderin b : t.banderas) {
                net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.of(b.pos());
                if (s.overworld().isLoaded(bp)) {
                    clan(b.clan()).ifPresent(c -> pintar(s.overworld(), bp, c, t));
                }
            }
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Leaving the overworld forgets the last flag, so coming back into a claim shows the
            // entry title again.
            if (p.level().dimension() != Level.OVERWORLD) {
                ULTIMA.remove(p.getUUID());
                continue;
            }
            // Chunk coordinates from the player's block position, the same lookup duenoEn and
            // /territorio use.
            Banderin b = t.en(p.getBlockX() >> 4, p.getBlockZ() >> 4);
            Long antes = ULTIMA.get(p.getUUID());
            // c is null when the player stands on unclaimed land.
            Clan c = b == null ? null : clan(b.clan()).orElse(null);
            // Membership is read straight from the clan's member set, so every clan member is
            // exempt from the tax, not only leaders.
            boolean miembro = c != null && c.miembros.contains(p.getUUID());

            // On unclaimed land the exit message shows once, only when there was a remembered flag
            // to forget.
            if (b == null) {
                if (antes != null) {
                    ULTIMA.remove(p.getUUID());
                    p.displayClientMessage(Msg.gris("Saliste del territorio."), true);
                }
                continue;
            }
            // The stored value is the covering flag's packed position, so the title also fires
            // when walking straight from one claim into another.
            if (antes == null || antes != b.pos()) {
                ULTIMA.put(p.getUUID(), b.pos());
                if (c != null) {
                    com.welvatec.core.util.Titulos.enviar(p, "zona",
                            "territorio de", c.nombre,
                            miembro ? "Tu clan · aquí no pagas"
                                    : b.impuesto() > 0 ? "Impuesto: $" + b.impuesto() + " por minuto"
                                    : "Sin impuesto", rgb(c), 3500);
                }
            }
            // Cobro: solo a ajenos que no estén en creativo ni espectador.
            if (!cobrar || miembro || c == null || b.impuesto() <= 0
                    || p.isCreative() || p.isSpectator()) continue;
            // Reached only on the once-a-minute tick, for outsiders standing on a live clan's flag
            // with a positive tax, and never for creative or spectator players.
            Economia eco = Economia.get();
            // The full tax must be available; there is no partial payment.
            if (eco.saldo(p.getUUID()) >= b.impuesto()) {
                // Deducted via sumar with a negative amount after the balance check, then credited
                // to the owner's treasury, the same map /clan banco shows.
                eco.sumar(p.getUUID(), -b.impuesto());
                eco.setDirty();
                t.tesoro.merge(c.id, (long) b.impuesto(), Long::sum);
                t.setDirty();
                p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "⚑ Impuesto a " + c.nombre + ": -$" + b.impuesto())
                        .withStyle(st -> st.withColor(0xFFC267)), true);
            } else {
                // Sin saldo: lentitud + debilidad (~65 s).
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 65 * 20, 1));
                // Amplifier 1 on slowness is level II. 65*20 = 1300 ticks is 65 seconds, longer
                // than the 60-second charge interval, so a player who keeps failing to pay stays
                // affected while inside.
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 65 * 20, 0));
                p.sendSystemMessage(Msg.error("No te alcanza para el impuesto de " + c.nombre
                        + " ($" + b.impuesto() + "/min). Sal de su territorio."));
                p.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8f, 0.8f);
            }
        }
    }

    // ---------------- mantenimiento y diseño de banderas ----------------

    /** Abre el EDITOR de la bandera del clan (la regla de líder/oficiales
     *  se vuelve a comprobar al guardar). Si el clan ya tiene arte, lo
     *  devuelve para seguir retocándolo; si no, entrega una bandera lisa
     *  del tinte más cercano al color del clan. */
    static void abrirEditor(ServerPlayer p, Clan c) {
        // Without saved art the editor starts from one hex digit repeated 176 times. Example: a
        // nearest dye id of 10 gives 'a' from Character.forDigit, so the start art is 176 'a'
        // characters.
        String px = get(p.server).pixeles.get(c.id);
        if (px == null) px = String.valueOf(
                java.lang.Character.forDigit(colorTinte(c), 16)).repeat(176);
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("parcial", "bandera");
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("px", px);
        b.addProperty("clan", c.nombre);
        o.add("bandera", b);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new Red.Terminal(o.toString()));
    }

    /** Tinte (0-15) más cercano al color del clan. */
    private static int colorTinte(Clan c) {
        // Nearest dye by squared RGB distance over DyeColor.values(). Strict less-than keeps the
        // first dye on ties. Example: channel differences of 10, 0 and 20 give 100 + 0 + 400 =
        // 500.
        int rgb = rgb(c), mejor = 0; long dist = Long.MAX_VALUE;
        for (net.minecraft.world.item.DyeColor d : net.minecraft.world.item.DyeColor.values()) {
            int q = d.getTextureDiffuseColor();
            long dr = ((q >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            long dg = ((q >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            long db = (q & 0xFF) - (rgb & 0xFF);
            long dd = dr * dr + dg * dg + db * db;
            if (dd < dist) { dist = dd; mejor = d.getId(); }
        }
        return mejor;
    }

    /** Acción del editor: {@code bandera:guardar:<176 hex>}. Fija el arte
     *  del clan y repinta SUS banderas cargadas. */
    public static void accionEditor(ServerPlayer p, String a) {
        // Malformed input returns silently: a wrong prefix, a length other than 176, or any
        // non-hex character. Only the permission failure produces a message.
        if (!a.startsWith("bandera:guardar:")) return;
        // Lowercasing first lets uppercase hex pass the check and keeps stored art in one case.
        String px = a.substring("bandera:guardar:".length()).toLowerCase(Locale.ROOT);
        if (px.length() != 176
                || !px.matches("[0-9a-f]+")) return;
        Optional<Clan> oc = clanDe(p);
        if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
            p.sendSystemMessage(Msg.error("Solo el líder u oficiales editan la bandera."));
            return;
        }
        Territorios t = get(p.server);
        t.pixeles.put(oc.get().id, px);
        // Saving art also switches the clan to the PROPIA design, so the art shows without a
        // separate /clan bandera command.
        t.disenos.put(oc.get().id, Bandera.PROPIA);
        t.setDirty();
        int n = 0;
        // Only flags in loaded chunks are repainted now and counted in n; the rest pick up the
        // look from the tick's 30-second pass.
        for (Banderin b : t.banderas) {
            if (!b.clan().equals(oc.get().id)) continue;
            net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.of(b.pos());
            if (p.server.overworld().isLoaded(bp)) {
                pintar(p.server.overworld(), bp, oc.get(), t);
                n++;
            }
        }
        sincronizar(p.server);   // el panel y el mapa reciben la bandera nueva
        p.sendSystemMessage(Msg.ok("Bandera del clan guardada. " + n
                + " banderas ya la muestran; las lejanas, al cargarse."));
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Color del clan (0-15); 10 si falta o no es válido. */
    private static int colorDe(Clan c) {
        // Uses the clan colour's id as the block's colour value. It falls back to 10 when the
        // colour is absent or its id lies outside 0 to 15.
        return c.color == null || c.color.getId() < 0 || c.color.getId() > 15
                ? 10 : c.color.getId();
    }

    /** Pinta esta bandera con el diseño del clan según {@link #disenos}
     *  (capado al catálogo) y su color. Solo toca el bloque si cambia algo. */
    static void pintar(net.minecraft.server.level.ServerLevel lvl,
                       net.minecraft.core.BlockPos pos, Clan c, Territorios t) {
        // Called from placement, the 30-second tick, the editor and /clan bandera. It reads the
        // current state first and does nothing if the block is no longer a Bandera.
        net.minecraft.world.level.block.state.BlockState st = lvl.getBlockState(pos);
        if (!(st.getBlock() instanceof Bandera)) return;
        int col = colorDe(c);
        // An id past the end of Bandera.DISENOS is capped to the last design; a clan with no
        // stored choice uses 0.
        int dis = Math.min(Bandera.DISENOS.length - 1,
                t.disenos.getOrDefault(c.id, 0));
        // Skipping unchanged states avoids a block update and client traffic every 30 seconds for
        // each loaded flag.
        if (st.getValue(Bandera.COLOR) == col
                && st.getValue(Bandera.DISENO) == dis) return;
        // flag 3 = actualiza vecinos y avisa a los clientes.
        lvl.setBlock(pos, st.setValue(Bandera.COLOR, col)
                .setValue(Bandera.DISENO, dis), 3);
    }

    // ---------------- comandos ----------------

    /** Puntos del ranking: banderas ×100, miembros ×10 y el tesoro /100. */
    private static long puntos(net.minecraft.server.MinecraftServer s, Clan c) {
        // Worked example: 2 flags, 5 members and 1,250 in the treasury give 200 + 50 + 12 = 262,
        // the treasury term using integer division.
        Territorios t = get(s);
        long banderas = t.banderas.stream().filter(b -> b.clan().equals(c.id)).count();
        return banderas * 100 + c.miembros.size() * 10L
                + t.tesoro.getOrDefault(c.id, 0L) / 100;
    }

    /**
     * Registers the /clan subcommands bandera, banco, depositar, sacar and ranking, and
     * /territorio with lista, impuesto, tesoro and retirar. Design, tax and withdrawal changes
     * require puedeGestionar, while deposits and read-only views need only clan membership.
     */
    public static void registrar(com.mojang.brigadier.CommandDispatcher<
            net.minecraft.commands.CommandSourceStack> d) {
        d.register(net.minecraft.commands.Commands.literal("clan")
                // /clan bandera editar → abre el editor; /clan bandera <diseño>
                // → elige uno de los diseños. Solo líder u oficiales.
                .then(net.minecraft.commands.Commands.literal("bandera")
                        .executes(c -> {
                            // Bare /clan bandera only lists the designs and never changes
                            // anything.
                            c.getSource().sendSystemMessage(Msg.ok("Diseños de bandera: "
                                    + String.join(", ", Bandera.DISENOS)
                                    + ". El líder u oficiales lo cambian con /clan bandera <diseño>"
                                    + " (color = el color del clan). Dibuja la tuya con /clan bandera editar."));
                            return 1;
                        })
                        .then(net.minecraft.commands.Commands.argument("diseno",
                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                        .suggest(Bandera.DISENOS, b))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Optional<Clan> oc = clanDe(p);
                                    if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
                                        p.sendSystemMessage(Msg.error("Solo el líder u oficiales eligen la bandera."));
                                        return 0;
                                    }
                                    // Lowercased so matching against Bandera.DISENOS ignores case;
                                    // indexOf returns -1 for unknown names.
                                    String quiero = com.mojang.brigadier.arguments.StringArgumentType
                                            .getString(c, "diseno").toLowerCase(Locale.ROOT);
                                    int idx = java.util.Arrays.asList(Bandera.DISENOS).indexOf(quiero);
                                    if (idx < 0) {
                                        p.sendSystemMessage(Msg.error("Ese diseño no existe. Opciones: "
                                                + String.join(", ", Bandera.DISENOS)));
                                        return 0;
                                    }
                                    Territorios t = get(p.server);
                                    // The custom design can only be chosen here once the clan has
                                    // saved pixel art.
                                    if (idx == Bandera.PROPIA && !t.pixeles.containsKey(oc.get().id)) {
                                        p.sendSystemMessage(Msg.error("Primero dibújala con /clan bandera editar."));
                                        return 0;
                                    }
                                    t.disenos.put(oc.get().id, idx);
                                    t.setDirty();
                                    int n = 0;
                                    // Same loaded-only repaint as accionEditor; distant flags
                                    // change on a later tick pass.
                                    for (Banderin b : t.banderas) {
                                        if (!b.clan().equals(oc.get().id)) continue;
                                        net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.of(b.pos());
                                        if (p.server.overworld().isLoaded(bp)) {
                                            pintar(p.server.overworld(), bp, oc.get(), t);
                                            n++;
                                        }
                                    }
                                    p.sendSystemMessage(Msg.ok("Bandera del clan: " + quiero + ". "
                                            + n + " banderas cambiadas ya; las lejanas cambian al cargarse."));
                                    sincronizar(p.server);   // el panel recibe el diseño nuevo
                                    return 1;
                                }))
                        // Abre el editor de la bandera del clan (líder/oficiales).
                        .then(net.minecraft.commands.Commands.literal("editar").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            Optional<Clan> oc = clanDe(p);
                            if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
                                p.sendSystemMessage(Msg.error("Solo el líder u oficiales editan la bandera."));
                                return 0;
                            }
                            abrirEditor(p, oc.get());
                            return 1;
                        })))
                // El banco del clan: todos miran y depositan; solo el líder u
                // oficiales sacan, y siempre con aviso al clan.
                .then(net.minecraft.commands.Commands.literal("banco").executes(c -> {
                    // /clan banco and /territorio tesoro read the same tesoro map, so tax income
                    // and member deposits form one balance.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Optional<Clan> oc = clanDe(p);
                    if (oc.isEmpty()) { p.sendSystemMessage(Msg.error("No tienes clan.")); return 0; }
                    p.sendSystemMessage(Msg.ok("🏦 Banco de " + oc.get().nombre + ": $"
                            + String.format("%,d", get(p.server).tesoro.getOrDefault(oc.get().id, 0L))
                            + " · /clan depositar <monto> · el líder u oficiales: /clan sacar <monto>"));
                    return 1;
                }))
                .then(net.minecraft.commands.Commands.literal("depositar")
                        .then(net.minecraft.commands.Commands.argument("monto",
                                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 100_000_000))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Optional<Clan> oc = clanDe(p);
                                    if (oc.isEmpty()) { p.sendSystemMessage(Msg.error("No tienes clan.")); return 0; }
                                    // The argument type bounds the amount to 1 through
                                    // 100,000,000, so it is always positive.
                                    long m = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "monto");
                                    // The money leaves the player first. When quitar returns false
                                    // nothing was taken and the treasury is not touched.
                                    if (!Economia.get().quitar(p.getUUID(), m)) {
                                        p.sendSystemMessage(Msg.error("No tienes $" + m + " en el banco."));
                                        return 0;
                                    }
                                    Economia.get().setDirty();
                                    Territorios t = get(p.server);
                                    t.tesoro.merge(oc.get().id, m, Long::sum);
                                    t.setDirty();
                                    // Offline members are skipped because getPlayer returns null
                                    // for them.
                                    for (UUID u : oc.get().miembros) {
                                        ServerPlayer o = p.server.getPlayerList().getPlayer(u);
                                        if (o != null) o.sendSystemMessage(Msg.gris("🏦 "
                                                + p.getGameProfile().getName() + " depositó $" + m
                                                + " en el banco del clan."));
                                    }
                                    return 1;
                                })))
                .then(net.minecraft.commands.Commands.literal("sacar")
                        .then(net.minecraft.commands.Commands.argument("monto",
                                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 100_000_000))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Optional<Clan> oc = clanDe(p);
                                    if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
                                        p.sendSystemMessage(Msg.error("Solo el líder u oficiales sacan del banco del clan."));
                                        return 0;
                                    }
                                    long m = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "monto");
                                    Territorios t = get(p.server);
                                    // A missing treasury counts as 0, so a clan with no income
                                    // refuses any withdrawal.
                                    long hay = t.tesoro.getOrDefault(oc.get().id, 0L);
                                    if (hay < m) {
                                        p.sendSystemMessage(Msg.error("El banco del clan tiene $" + hay + "."));
                                        return 0;
                                    }
                                    // The check above keeps the treasury from going negative.
                                    t.tesoro.put(oc.get().id, hay - m);
                                    t.setDirty();
                                    Economia.get().sumar(p.getUUID(), m);
                                    Economia.get().setDirty();
                                    // Nadie lo hace en silencio: el clan conectado se entera.
                                    for (UUID u : oc.get().miembros) {
                                        ServerPlayer o = p.server.getPlayerList().getPlayer(u);
                                        if (o != null) o.sendSystemMessage(Msg.gris("🏦 "
                                                + p.getGameProfile().getName() + " sacó $" + m
                                                + " del banco del clan."));
                                    }
                                    // Withdrawals are also logged server-side with player, amount
                                    // and clan.
                                    com.welvatec.core.WelvaTecCore.LOG.info("[Clanes] {} sacó ${} del banco de {}",
                                            p.getGameProfile().getName(), m, oc.get().nombre);
                                    return 1;
                                })))
                // El ranking: los 10 clanes con más puntos.
                .then(net.minecraft.commands.Commands.literal("ranking").executes(c -> {
                    net.minecraft.server.MinecraftServer s = c.getSource().getServer();
                    // Copied into a new list before sorting, then ordered by puntos from highest
                    // to lowest.
                    java.util.List<Clan> l = new java.util.ArrayList<>(ClanesAPI.api().getManager().getTeams());
                    l.sort((a, b) -> Long.compare(puntos(s, b), puntos(s, a)));
                    c.getSource().sendSystemMessage(Msg.ok("🏆 Ranking de clanes (banderas, miembros y banco):"));
                    // At most ten lines; the empty-list message below appears only when no clan
                    // exists at all.
                    for (int i = 0; i < Math.min(10, l.size()); i++) {
                        Clan cl = l.get(i);
                        long banderas = get(s).banderas.stream().filter(b -> b.clan().equals(cl.id)).count();
                        c.getSource().sendSystemMessage(Msg.gris((i + 1) + ". [" + cl.tag + "] "
                                + cl.nombre + " · " + puntos(s, cl) + " pts · " + banderas
                                + " banderas · " + cl.miembros.size() + " miembros"));
                    }
                    if (l.isEmpty()) c.getSource().sendSystemMessage(Msg.gris("Todavía no hay clanes."));
                    return 1;
                })));

        // Without arguments, /territorio reports who owns the chunk the player stands in.
        d.register(net.minecraft.commands.Commands.literal("territorio")
                // /territorio → de quién es la zona que piso y la hora de raid
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Banderin b = get(p.server).en(p.getBlockX() >> 4, p.getBlockZ() >> 4);
                    if (b == null) {
                        p.sendSystemMessage(Msg.gris("Aquí no es territorio de nadie. "
                                + "Un clan puede reclamarlo con una Bandera de clan."));
                        return 1;
                    }
                    // A flag whose clan cannot be resolved shows '?' as the owner.
                    Clan cl = clan(b.clan()).orElse(null);
                    net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.of(b.pos());
                    p.sendSystemMessage(Msg.ok("Territorio de " + (cl == null ? "?" : cl.nombre)
                            + " · bandera en " + bp.getX() + " " + bp.getY() + " " + bp.getZ()
                            + " · impuesto $" + b.impuesto() + "/min"
                            + " · raid: sáb-dom" + (horaDeRaid() ? " (¡AHORA!)" : "")));
                    return 1;
                })
                // /territorio lista → todas las banderas del clan
                .then(net.minecraft.commands.Commands.literal("lista").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Optional<Clan> oc = clanDe(p);
                    if (oc.isEmpty()) { p.sendSystemMessage(Msg.error("No tienes clan.")); return 0; }
                    List<Banderin> l = get(p.server).banderas.stream()
                            .filter(b -> b.clan().equals(oc.get().id)).toList();
                    p.sendSystemMessage(Msg.ok("Banderas de " + oc.get().nombre + ": "
                            + l.size() + "/" + MAX_BANDERAS));
                    for (Banderin b : l) {
                        net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.of(b.pos());
                        p.sendSystemMessage(Msg.gris("⚑ " + bp.getX() + " " + bp.getY() + " " + bp.getZ()
                                + " · impuesto $" + b.impuesto() + "/min"));
                    }
                    return 1;
                }))
                // /territorio impuesto <monto> → cuánto cobras a los ajenos
                .then(net.minecraft.commands.Commands.literal("impuesto")
                        .then(net.minecraft.commands.Commands.argument("monto",
                                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 100))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Optional<Clan> oc = clanDe(p);
                                    if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
                                        p.sendSystemMessage(Msg.error("Solo el líder u oficiales cambian el impuesto."));
                                        return 0;
                                    }
                                    // Range 0 to 100; zero switches the tax off because the tick
                                    // skips flags with impuesto <= 0.
                                    int m = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "monto");
                                    Territorios t = get(p.server);
                                    // One value for all of the clan's flags: each matching record
                                    // is replaced with a new one carrying the new tax, and others
                                    // are kept as they are.
                                    t.banderas.replaceAll(b -> b.clan().equals(oc.get().id)
                                            ? new Banderin(b.pos(), b.clan(), m) : b);
                                    t.setDirty();
                                    sincronizar(p.server);   // el panel muestra el impuesto nuevo
                                    p.sendSystemMessage(Msg.ok("Impuesto de tus territorios: $" + m + " por minuto."));
                                    return 1;
                                })))
                // /territorio tesoro → cuánto ha juntado el clan
                .then(net.minecraft.commands.Commands.literal("tesoro").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Optional<Clan> oc = clanDe(p);
                    if (oc.isEmpty()) { p.sendSystemMessage(Msg.error("No tienes clan.")); return 0; }
                    p.sendSystemMessage(Msg.ok("Tesoro de " + oc.get().nombre + ": $"
                            + get(p.server).tesoro.getOrDefault(oc.get().id, 0L)
                            + " (impuestos cobrados). El líder u oficiales lo pasan a su banco con /territorio retirar."));
                    return 1;
                }))
                // /territorio retirar → del tesoro al banco propio
                .then(net.minecraft.commands.Commands.literal("retirar").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Optional<Clan> oc = clanDe(p);
                    if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
                        p.sendSystemMessage(Msg.error("Solo el líder u oficiales retiran el tesoro."));
                        return 0;
                    }
                    Territorios t = get(p.server);
                    // Moves the whole balance at once; there is no amount argument.
                    long m = t.tesoro.getOrDefault(oc.get().id, 0L);
                    if (m <= 0) {
                        p.sendSystemMessage(Msg.gris("El tesoro está vacío."));
                        return 0;
                    }
                    // The treasury is zeroed before the player is credited, and both stores are
                    // marked dirty.
                    t.tesoro.put(oc.get().id, 0L);
                    t.setDirty();
                    Economia.get().sumar(p.getUUID(), m);
                    Economia.get().setDirty();
                    p.sendSystemMessage(Msg.ok("Pasaste $" + m + " del tesoro del clan a tu banco."));
                    com.welvatec.core.WelvaTecCore.LOG.info("[Territorios] {} retiró ${} del tesoro de {}",
                            p.getGameProfile().getName(), m, oc.get().nombre);
                    return 1;
                })));
    }

    /**
     * Last covering flag per player as a packed position. It lives only in memory, so it starts
     * empty after a restart. The tick uses it to show entry and exit messages once instead of
     * every second.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>(); // última bandera pisada por jugador
    /**
     * Factory used by get: an empty instance when nothing is saved, cargar when saved data exists.
     * The null data-fix type means no data fixing is applied on load.
     */
    private static final SavedData.Factory<Territorios> FABRICA =
            new SavedData.Factory<>(Territorios::new, Territorios::cargar, null);
}
