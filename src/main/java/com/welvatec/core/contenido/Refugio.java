/*
 * Registers the /refugio command, limited to permission level 2, which edits the overworld in
 * three ways: decorating the natural floor around a centre, building a walled path between two
 * points, and undoing the latest job. Every block write from decorar and caminoEntre goes through
 * an Obra, which records the state each position had before the job touched it. When a job ends,
 * cerrar pushes that record onto a static history shared by all players and also writes a text
 * backup. deshacer takes the newest record and restores it. The "camino a" subcommand must run
 * before "camino b", because it stores the start point per player in PUNTO_A.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * /refugio: obras sobre el mundo alrededor de los locales.
 *
 *  1) decorar [radio] [centro] — recorre las columnas alrededor del centro
 *     (por defecto donde estás) y pone pavimento sobre el suelo natural con aire
 *     encima, faroles con postes en una malla, lámparas colgantes donde hay techo
 *     alto, y adornos (barriles, maceteros, moqueta de musgo) en rincones libres.
 *     No toca lo que está junto a algo construido.
 *  2) camino a / b (o camino desde hasta) — traza una vereda entre dos puntos:
 *     lajas sobre el suelo, escalones donde sube o baja, paredes laterales con
 *     faroles cada tanto; los bloques de edificios se respetan. Si la pendiente
 *     supera 1 de alto por bloque, el comando lo avisa en vez de construir.
 *
 * Cada obra se guarda en memoria (las últimas 10) y se respalda en disco;
 * deshacer devuelve la última.
 */
public final class Refugio {

    /**
     * The class holds only static members and is never instantiated.
     */
    private Refugio() {}

    // ---- bloques del terreno natural ----
    static final java.util.Set<Block> NATURAL = new java.util.HashSet<>(java.util.List.of(
            Blocks.STONE, Blocks.DEEPSLATE, Blocks.TUFF, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE,
            Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.GRAVEL,
            Blocks.DRIPSTONE_BLOCK, Blocks.CALCITE, Blocks.COBBLED_DEEPSLATE, Blocks.SMOOTH_BASALT,
            Blocks.CLAY, Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.GOLD_ORE,
            Blocks.LAPIS_ORE, Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_COAL_ORE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.MOSS_BLOCK, Blocks.MUD, Blocks.SAND, Blocks.SANDSTONE));

    /** vegetación y restos blandos que cuentan como espacio libre */
    static final java.util.Set<Block> BLANDO = new java.util.HashSet<>(java.util.List.of(
            Blocks.POINTED_DRIPSTONE, Blocks.GLOW_LICHEN, Blocks.CAVE_VINES, Blocks.CAVE_VINES_PLANT,
            Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN, Blocks.MOSS_CARPET,
            Blocks.HANGING_ROOTS, Blocks.SCULK_VEIN, Blocks.COBWEB));

    /**
     * Vegetation and debris in BLANDO count as empty, so the floor search, openness checks and
     * path supports treat them like air.
     */
    static boolean libre(BlockState s) { return s.isAir() || BLANDO.contains(s.getBlock()); }
    /**
     * Only membership in NATURAL counts, so any stone or soil missing from that set is not natural
     * here.
     */
    static boolean natural(BlockState s) { return NATURAL.contains(s.getBlock()); }
    /** algo que alguien construyó: no es aire blando, ni nativo, ni líquido */
    static boolean construido(BlockState s) {
        // Water and lava are excluded, so they never stop decoration; any block outside both sets,
        // such as planks or a lantern, counts as built.
        return !libre(s) && !natural(s) && !(s.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock);
    }

    /**
     * Deterministic pseudo-random value from coordinates and a salt, so re-running a job picks the
     * same pavement and adornments; the long constants keep the products from overflowing int.
     */
    static long hash(int x, int z, int sal) {
        long h = (x * 73856093L) ^ (z * 19349663L) ^ (sal * 83492791L);
        // The xor-shifts and the multiply spread the input bits, and the long product may wrap;
        // masking to 31 bits keeps the result non-negative, so `% n` always lands in 0..n-1.
        h ^= h >>> 13; h *= 1540483477L; h ^= h >>> 15;
        return h & 0x7fffffffL;
    }

    // ---- memoria de cambios + respaldo en disco ----
    record Cambio(BlockPos p, BlockState antes) {}
    /**
     * Newest job at the head; it is capped at 10 in cerrar, it is not synchronized, and it lasts
     * only while the server process runs.
     */
    private static final java.util.Deque<java.util.List<Cambio>> HISTORIA = new java.util.ArrayDeque<>();
    /**
     * Start point per player, set by "camino a" and removed only after a successful path.
     */
    private static final java.util.Map<java.util.UUID, BlockPos> PUNTO_A = new java.util.HashMap<>();

    /**
     * One job's writes, with the data needed to undo them; a job uses one instance from start to
     * cerrar.
     */
    static final class Obra {
        final ServerLevel l;
        final java.util.List<Cambio> cambios = new java.util.ArrayList<>();
        /**
         * Only the first state seen at each position is kept, so undo returns a block to how it
         * was before the job, not to a state the job itself placed earlier.
         */
        final java.util.Set<BlockPos> tocados = new java.util.HashSet<>();
        /**
         * Counts the writes that ponSeguro refused; caminoEntre includes this count in its report.
         */
        int saltados; // bloques construidos que se respetaron
        Obra(ServerLevel l) { this.l = l; }

        void pon(BlockPos p, BlockState s) {
            BlockState antes = l.getBlockState(p);
            // Block states are shared canonical instances, so identity means the same state; no-op
            // writes are neither recorded nor sent.
            if (antes == s) return;
            // An immutable copy is stored because a mutable position could later change under the
            // set and the undo list.
            if (tocados.add(p.immutable())) cambios.add(new Cambio(p.immutable(), antes));
            // Flag 2 sends the change to clients without the neighbour-update flag.
            l.setBlock(p, s, 2);
        }
        /** como pon, pero respeta lo que alguien construyó (un camino no atraviesa edificios) */
        void ponSeguro(BlockPos p, BlockState s) {
            BlockState antes = l.getBlockState(p);
            // A position this job already wrote counts as its own and may be overwritten even if
            // it now looks built, for example a wall post the job placed itself.
            if (construido(antes) && !tocados.contains(p)) { saltados++; return; }
            pon(p, s);
        }
        void cerrar(String nombre) {
            // Empty jobs are not pushed, so an undo never pops a job that changed nothing.
            if (cambios.isEmpty()) return;
            // push adds at the head and removeLast drops the oldest, so an 11th job evicts the
            // first.
            HISTORIA.push(cambios);
            while (HISTORIA.size() > 10) HISTORIA.removeLast();
            try {
                // Relative path, resolved against the server's working directory.
                java.nio.file.Path d = java.nio.file.Path.of("config", "clubzcore", "refugio_respaldos");
                java.nio.file.Files.createDirectories(d);
                StringBuilder sb = new StringBuilder();
                for (Cambio c : cambios) {
                    // One setblock line per change with the full serialized prior state, including
                    // properties, so the file can be replayed to restore the blocks.
                    sb.append("setblock ").append(c.p.getX()).append(' ').append(c.p.getY()).append(' ')
                      .append(c.p.getZ()).append(' ')
                      .append(net.minecraft.commands.arguments.blocks.BlockStateParser.serialize(c.antes))
                      .append('\n');
                }
                // The millisecond timestamp keeps backups from the same kind of job from
                // overwriting one another.
                java.nio.file.Files.writeString(
                        d.resolve(nombre + "_" + System.currentTimeMillis() + ".txt"),
                        sb.toString(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException ignored) {
                // el deshacer en memoria sigue siendo válido
            }
        }
    }

    // =========================== DECORAR ===============================

    static int decorar(CommandSourceStack src, BlockPos c, int radio) {
        // Always the overworld, whatever dimension the command source is in.
        ServerLevel l = src.getServer().overworld();
        Obra o = new Obra(l);

        // cajas de los locales: {x1, y1, z1, x2, y2, z2, es discoteca}
        var loc = com.welvatec.core.contenido.Locales.locales();
        java.util.List<int[]> cajas = new java.util.ArrayList<>();
        for (String id : loc.keySet()) {
            var j = loc.getAsJsonObject(id);
            if (!j.has("caja")) continue;
            var a = j.getAsJsonArray("caja");
            cajas.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(),
                    a.get(3).getAsInt(), a.get(4).getAsInt(), a.get(5).getAsInt(),
                    "discoteca".equals(j.has("tipo") ? j.get("tipo").getAsString() : "") ? 1 : 0});
        }

        // Counters used only for the final report.
        int pisos = 0, faroles = 0, colgantes = 0, adornos = 0;
        // Reused for every read in the column scan, so it must be copied (fp) before it is kept.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Square of side 2·radio+1; the default radius of 45 gives 91×91 = 8281 columns.
        for (int x = c.getX() - radio; x <= c.getX() + radio; x++) {
            for (int z = c.getZ() - radio; z <= c.getZ() + radio; z++) {
                // The chunk is loaded before any reads, so the scan sees real blocks rather than
                // an unloaded chunk.
                l.getChunk(x >> 4, z >> 4); // fuerza el chunk (caro pero es un /refugio deliberado)
                // el suelo natural más alto entre 16 bloques por encima y 24 por debajo del centro
                for (int y = c.getY() + 16; y >= c.getY() - 24; y--) {
                    // Scans from top to bottom across 41 levels, so the highest qualifying floor
                    // wins; a level rejected by a check below lets the scan go on downward.
                    m.set(x, y, z);
                    BlockState piso = l.getBlockState(m);
                    // The floor must be in NATURAL; anything else is passed over, including built
                    // blocks and liquids.
                    if (!natural(piso)) continue;
                    // necesita 3 bloques libres encima
                    if (!libre(l.getBlockState(m.above())) || !libre(l.getBlockState(m.above(2)))
                            || !libre(l.getBlockState(m.above(3)))) continue;
                    BlockPos fp = m.immutable();
                    // A rejected level does not end the column, so a lower cave floor away from
                    // the building can still be paved.
                    if (cercaDeObra(l, fp, o.tocados)) continue; // justo junto a algo construido: no tocar
                    // Theme 0 is default, 1 is near a discoteca, 2 is near another building; it
                    // picks the pavement, the post and the lantern type.
                    int tema = temaLocal(cajas, x, y, z);
                    o.pon(fp, pavimento(x, z, tema));
                    // pisos also counts columns whose pavement was already in place. The clearing
                    // loop that follows can only remove BLANDO blocks, since those three blocks
                    // already passed libre.
                    pisos++;
                    // despeja 3 de altura
                    for (int k = 1; k <= 3; k++)
                        if (!l.getBlockState(fp.above(k)).isAir()) o.pon(fp.above(k), Blocks.AIR.defaultBlockState());

                    // All 3×3 columns at the two levels above the floor must be free; only the
                    // centre column was cleared, so nearby vegetation is allowed but solid blocks
                    // are not.
                    boolean abierto = abierto(l, fp.above());
                    // techo must be measured before any lamp is placed, because both the lamp and
                    // the adornment branches use it.
                    int techo = techo(l, fp);
                    // farol con poste en la malla de cada 7 bloques
                    if (abierto && Math.floorMod(x, 7) == 0 && Math.floorMod(z, 7) == 0
                            && libre(l.getBlockState(fp.above(4)))) {
                        // The post is a blackstone wall for theme 1, a spruce fence for theme 2
                        // and a deepslate brick wall otherwise.
                        BlockState poste = tema == 1 ? Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()
                                : tema == 2 ? Blocks.SPRUCE_FENCE.defaultBlockState()
                                : Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState();
                        o.pon(fp.above(), poste);
                        o.pon(fp.above(2), poste);
                        // Soul lanterns are used only near a discoteca, here and on hanging lamps.
                        o.pon(fp.above(3), tema == 1 ? Blocks.SOUL_LANTERN.defaultBlockState()
                                : Blocks.LANTERN.defaultBlockState());
                        faroles++;
                        // The post fills the column, so the hanging lamp and adornment branches
                        // are skipped for it.
                        break; // un farol por columna: ya subió el poste
                    }
                    // lámpara colgante de cadenas si el techo natural está a 5..12 bloques
                    if (Math.floorMod(x, 6) == 3 && Math.floorMod(z, 6) == 3 && techo >= 5 && techo <= 12) {
                        // t is the ceiling block itself. With techo 7, largo = min(3, 3) = 3:
                        // chains at fp+6..fp+4 and the lantern at fp+3. With techo 5, largo = 1:
                        // one chain at fp+4 and the lantern again at fp+3. The lantern therefore
                        // never hangs below fp+3.
                        BlockPos t = fp.above(techo);
                        int largo = Math.min(3, techo - 4);
                        for (int k = 1; k <= largo; k++) o.pon(t.below(k), Blocks.CHAIN.defaultBlockState());
                        o.pon(t.below(largo + 1), (tema == 1 ? Blocks.SOUL_LANTERN : Blocks.LANTERN)
                                .defaultBlockState().setValue(LanternBlock.HANGING, true));
                        colgantes++;
                        break;
                    }
                    // adornos: solo con espacio abierto alrededor y fuera de la malla de faroles
                    if (abierto && Math.floorMod(x, 7) != 0 && Math.floorMod(z, 7) != 0) {
                        // Salted with y, so the same column at another height rolls differently.
                        // Out of 1000: barrel 18, flowering azalea 12, azalea 10, stair 12, pot 6,
                        // slab 6, and moss carpet 61 only in theme 0; all other values leave the
                        // spot empty.
                        long h = hash(x, z, y) % 1000;
                        BlockState ad = null;
                        if (h < 18) ad = Blocks.BARREL.defaultBlockState()
                                .setValue(BarrelBlock.FACING, Direction.UP);
                        else if (h < 30) ad = Blocks.POTTED_FLOWERING_AZALEA.defaultBlockState();
                        else if (h < 40) ad = Blocks.POTTED_AZALEA.defaultBlockState();
                        else if (h < 52) ad = Blocks.SPRUCE_STAIRS.defaultBlockState()
                                .setValue(StairBlock.FACING, Direction.from2DDataValue((int) (h % 4)));
                        else if (h < 58) ad = Blocks.DECORATED_POT.defaultBlockState();
                        else if (h < 64) ad = Blocks.SPRUCE_SLAB.defaultBlockState();
                        else if (h < 125 && tema == 0) ad = Blocks.MOSS_CARPET.defaultBlockState();
                        // The adornment sits directly on the pavement, in the first of the three
                        // cleared blocks.
                        if (ad != null) { o.pon(fp.above(), ad); adornos++; }
                    }
                    // The first floor that passes the checks ends the column, even if nothing was
                    // placed on it.
                    break; // un piso por columna
                }
            }
        }
        // cerrar runs before the report, so the change count below is the number of unique
        // positions recorded.
        o.cerrar("decorar");
        String txt = "🏗 Refugio decorado: " + pisos + " bloques de piso, " + faroles + " faroles, "
                + colgantes + " lámparas colgantes, " + adornos + " adornos ("
                + o.cambios.size() + " cambios). Si no te gusta: /refugio deshacer";
        // true also broadcasts the message to other operators.
        src.sendSuccess(() -> Msg.ok(txt), true);
        return 1;
    }

    /** ¿hay algo construido a dos bloques o menos (y hasta 3 de alto)? */
    static boolean cercaDeObra(ServerLevel l, BlockPos f) {
        return cercaDeObra(l, f, java.util.Set.of());
    }

    /** como cercaDeObra, sin contar las posiciones que ya tocó la obra en curso */
    private static boolean cercaDeObra(ServerLevel l, BlockPos f, java.util.Set<BlockPos> propios) {
        // A 5×5 footprint from the floor level up to three above, 100 reads in all. Liquids and
        // vegetation never match, and the floor itself is natural.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 0; dy <= 3; dy++)
            if (!propios.contains(f.offset(dx, dy, dz)) && construido(l.getBlockState(f.offset(dx, dy, dz)))) return true;
        return false;
    }

    static boolean abierto(ServerLevel l, BlockPos p) {
        // True only if the 3×3 around p and the layer above it (18 blocks) are all air or BLANDO.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (!libre(l.getBlockState(p.offset(dx, 0, dz))) || !libre(l.getBlockState(p.offset(dx, 1, dz))))
                return false;
        return true;
    }

    /** altura del techo natural sobre f, o 0 si sigue abierto o no es natural */
    static int techo(ServerLevel l, BlockPos f) {
        // Only offsets 4..14 are examined. The first non-air block decides: natural rock at fp+8
        // returns 8, while a built block or vegetation such as cave vines returns 0.
        for (int k = 4; k <= 14; k++)
            if (!l.getBlockState(f.above(k)).isAir()) return natural(l.getBlockState(f.above(k))) ? k : 0;
        return 0;
    }

    /** 0 por defecto, 1 cerca de una discoteca, 2 cerca de otro local */
    static int temaLocal(java.util.List<int[]> cajas, int x, int y, int z) {
        for (int[] k : cajas) {
            // Vertical band from 4 below the box floor to 2 above its top; outside it the box is
            // ignored.
            if (y < k[1] - 4 || y > k[4] + 2) continue;
            // Horizontal distance outside the box, zero inside it: for a box x 10..20, x = 25
            // gives max(0, max(-15, 5)) = 5. The limit of 7 applies to the larger axis, and the
            // first matching box wins, in the JSON key order.
            int dx = Math.max(0, Math.max(k[0] - x, x - k[3]));
            int dz = Math.max(0, Math.max(k[2] - z, z - k[5]));
            if (Math.max(dx, dz) <= 7) return k[6] == 1 ? 1 : 2;
        }
        return 0;
    }

    static BlockState pavimento(int x, int z, int tema) {
        // The salt is the constant 7, so a column's pavement does not depend on its height.
        long h = hash(x, z, 7) % 100;
        if (tema == 1) {
            // Theme 1 puts a sea lantern every 4 blocks on both axes, and a black checkerboard
            // with purple or magenta (50/50) between them.
            if (Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0) return Blocks.SEA_LANTERN.defaultBlockState();
            return ((x + z) & 1) == 0 ? Blocks.BLACK_CONCRETE.defaultBlockState()
                    : (h < 50 ? Blocks.PURPLE_CONCRETE : Blocks.MAGENTA_CONCRETE).defaultBlockState();
        }
        // Theme 2 uses 70% spruce planks, 20% stripped spruce wood and 10% dark oak planks.
        if (tema == 2) return (h < 70 ? Blocks.SPRUCE_PLANKS : h < 90 ? Blocks.STRIPPED_SPRUCE_WOOD
                : Blocks.DARK_OAK_PLANKS).defaultBlockState();
        // líneas de blackstone cada 9 bloques; dentro de las celdas, losas mezcladas
        if (Math.floorMod(x, 9) == 0 || Math.floorMod(z, 9) == 0)
            return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        // Default cells: 38% polished deepslate, 24% tiles, 10% cracked tiles, 16% bricks, 12%
        // tuff bricks.
        if (h < 38) return Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        if (h < 62) return Blocks.DEEPSLATE_TILES.defaultBlockState();
        if (h < 72) return Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        if (h < 88) return Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        return Blocks.TUFF_BRICKS.defaultBlockState();
    }

    // =========================== CAMINO A..B ===========================

    static int camino(ServerPlayer p) {
        // B is wherever the player stands now, at foot level.
        BlockPos a = PUNTO_A.get(p.getUUID());
        BlockPos b = p.blockPosition();
        if (a == null) { p.sendSystemMessage(Msg.error("Primero párate en el inicio y usa /refugio camino a")); return 0; }
        int r = caminoEntre(p.createCommandSourceStack(), a, b);
        // A is kept after a failure, so the player can move and retry "b" without marking A again.
        if (r == 1) PUNTO_A.remove(p.getUUID());
        return r;
    }

    static int caminoEntre(CommandSourceStack p, BlockPos a, BlockPos b) {
        // largo is the larger horizontal distance; the path takes one sample per block along that
        // axis.
        int dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ(), dy = b.getY() - a.getY();
        int largo = Math.max(Math.abs(dx), Math.abs(dz));
        // Below 2 there is no meaningful segment, and largo 0 would otherwise make the division by
        // largo produce NaN.
        if (largo < 2) { p.sendFailure(Msg.error("A y B están muy cerca.")); return 0; }
        // Allowing |dy| = largo guarantees that consecutive samples differ by at most one block in
        // height. For example dx 10, dz 3, dy -4 gives largo 10, which is accepted.
        if (Math.abs(dy) > largo) {
            p.sendFailure(Msg.error("Muy empinado: sube " + Math.abs(dy) + " en " + largo
                    + " bloques. Aleja el punto B (máximo 1 de alto por bloque)."));
            return 0;
        }
        // Both points are read as overworld coordinates, whichever dimension the source is in.
        ServerLevel l = p.getServer().overworld();
        Obra o = new Obra(l);
        // Ties go to the X axis; avance is the direction in which stair steps face.
        boolean ejeX = Math.abs(dx) >= Math.abs(dz);
        Direction avance = ejeX ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        // The path's width spreads on the axis perpendicular to travel.
        int px = ejeX ? 0 : 1, pz = ejeX ? 1 : 0; // perpendicular al avance

        int yPrev = a.getY();
        // largo+1 samples, so i = 0 lands exactly on A and i = largo exactly on B.
        for (int i = 0; i <= largo; i++) {
            // Linear interpolation rounded half up: with dz = 3, largo = 10, i = 5 gives
            // round(1.5) = 2.
            int x = a.getX() + Math.round(dx * (float) i / largo);
            int z = a.getZ() + Math.round(dz * (float) i / largo);
            int y = a.getY() + Math.round(dy * (float) i / largo);
            // The first sample has no previous one and is always flat.
            boolean sube = i > 0 && y > yPrev, baja = i > 0 && y < yPrev;
            // w ±1 and 0 form the 3-wide walkway; w ±2 are the side strips.
            for (int w = -2; w <= 2; w++) {
                int bx = x + px * w, bz = z + pz * w;
                // The chunk of every touched column is loaded first, as in decorar.
                l.getChunk(bx >> 4, bz >> 4);
                if (Math.abs(w) <= 1) {
                    // la vereda: 3 de ancho, laja de piso, despejada 3 de altura
                    BlockState piso = w == 0 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                            : Blocks.DEEPSLATE_TILES.defaultBlockState();
                    // donde sube va un escalón
                    if (sube) piso = Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                            .setValue(StairBlock.FACING, avance).setValue(StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM);
                    // y is foot level, so the floor goes at y-1; on a climb the floor block itself
                    // becomes a stair facing forward.
                    o.ponSeguro(new BlockPos(bx, y - 1, bz), piso);
                    // On a drop the stair sits at the new foot level and faces back the way the
                    // path came; the air loop then starts at k = 1 so it does not erase that
                    // stair.
                    if (baja) o.ponSeguro(new BlockPos(bx, y, bz),
                            Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                                    .setValue(StairBlock.FACING, avance.getOpposite())
                                    .setValue(StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM));
                    for (int k = (baja ? 1 : 0); k <= 3; k++)
                        if (!o.tocados.contains(new BlockPos(bx, y + k, bz)))
                            o.ponSeguro(new BlockPos(bx, y + k, bz), Blocks.AIR.defaultBlockState());
                    // pilares de apoyo cada 4 bloques en los bordes, bajando mientras haya hueco
                    if (i % 4 == 0 && Math.abs(w) == 1)
                        for (int k = 2; k <= 10; k++) {
                            // Every 4th sample on the walkway edges, a wall column goes down from
                            // y-2 and stops at the first non-free block or at y-10.
                            if (!libre(l.getBlockState(new BlockPos(bx, y - k, bz)))) break;
                            o.ponSeguro(new BlockPos(bx, y - k, bz), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
                        }
                    // si el techo sobre el camino es roca natural, se reviste de ladrillo
                    BlockPos techo = new BlockPos(bx, y + 4, bz);
                    // y+4 is just above the cleared space (y..y+3); only natural rock there is
                    // replaced.
                    if (natural(l.getBlockState(techo))) o.ponSeguro(techo, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                } else {
                    // costados: la roca natural junto al camino se vuelve muro de ladrillo
                    for (int k = -1; k <= 3; k++) {
                        // Levels y-1..y+3 beside the walkway. Only natural rock changes: polished
                        // deepslate at y-1, then bricks above it, 20% of them cracked.
                        BlockPos q = new BlockPos(bx, y + k, bz);
                        if (!natural(l.getBlockState(q))) continue;
                        o.ponSeguro(q, (k == -1 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                                : (hash(bx, bz, y + k) % 10 < 2 ? Blocks.CRACKED_DEEPSLATE_BRICKS
                                : Blocks.DEEPSLATE_BRICKS).defaultBlockState()));
                    }
                    // baranda sobre una losa donde el costado está al aire
                    BlockPos baranda = new BlockPos(bx, y, bz);
                    // Where the side is open at both foot level and below, it gets a top-half slab
                    // with a wall on it as a railing.
                    if (libre(l.getBlockState(baranda)) && libre(l.getBlockState(baranda.below()))) {
                        o.ponSeguro(baranda.below(), Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState()
                                .setValue(net.minecraft.world.level.block.SlabBlock.TYPE,
                                        net.minecraft.world.level.block.state.properties.SlabType.TOP));
                        o.ponSeguro(baranda, Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
                    }
                    // un farol cada 6, alternando lados; si el lado está tapado, una lámpara colgante al centro
                    if (i % 6 == 3 && w == (i % 12 == 3 ? 2 : -2)) {
                        // The lamp goes every 6 samples starting at i = 3, alternating sides: i =
                        // 3 and 15 use w = 2, i = 9 uses w = -2. The rock-to-brick step above may
                        // already have turned a rock side into bricks, which sends it to the
                        // hanging lamp.
                        BlockPos lamp = new BlockPos(bx, y + 1, bz);
                        // An existing brick wall, such as a railing from an earlier sample, is
                        // accepted as a post base.
                        if (libre(l.getBlockState(lamp)) || l.getBlockState(lamp).is(Blocks.DEEPSLATE_BRICK_WALL)) {
                            o.ponSeguro(lamp, Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
                            o.ponSeguro(lamp.above(), Blocks.LANTERN.defaultBlockState());
                        } else {
                            // The hanging lantern hangs at the top of the cleared space above the
                            // path's centre line.
                            o.ponSeguro(new BlockPos(x, y + 3, z), Blocks.LANTERN.defaultBlockState()
                                    .setValue(LanternBlock.HANGING, true));
                        }
                    }
                }
            }
            // Updated after all five lanes so every lane of a sample compares against the same
            // previous height.
            yPrev = y;
        }
        // Refused writes are not recorded, so undo leaves built blocks alone.
        o.cerrar("camino");
        String txt = "🏗 Camino de " + largo + " bloques construido (" + o.cambios.size() + " cambios"
                + (o.saltados > 0 ? ", " + o.saltados + " bloques de edificios respetados" : "")
                + "). Si no te gusta: /refugio deshacer";
        p.sendSuccess(() -> Msg.ok(txt), true);
        return 1;
    }

    // =========================== DESHACER ==============================

    static int deshacer(CommandSourceStack p) {
        // Removes the newest job; an undo is not recorded anywhere, so it cannot be redone, and
        // the disk backups stay in place.
        java.util.List<Cambio> ult = HISTORIA.poll();
        if (ult == null) {
            p.sendFailure(Msg.error("No hay obras para deshacer (desde el último reinicio). "
                    + "Respaldo en config/clubzcore/refugio_respaldos."));
            return 0;
        }
        ServerLevel l = p.getServer().overworld();
        // Because of tocados each position appears once, so every block goes back to its state
        // from before that job, even if it has changed since.
        for (int i = ult.size() - 1; i >= 0; i--) // al revés: que gane el estado de antes
            l.setBlock(ult.get(i).p(), ult.get(i).antes(), 2);
        p.sendSuccess(() -> Msg.ok("↩ Deshecho: " + ult.size() + " bloques vueltos a como estaban."), true);
        return 1;
    }

    // ============================ registro =============================

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Operator permission level 2 is required for every subcommand.
        d.register(Commands.literal("refugio").requires(s -> s.hasPermission(2))
            .then(Commands.literal("decorar")
                .executes(c -> decorar(c.getSource(), net.minecraft.core.BlockPos.containing(c.getSource().getPosition()), 45))
                .then(Commands.argument("radio", IntegerArgumentType.integer(5, 90))
                    .executes(c -> decorar(c.getSource(), net.minecraft.core.BlockPos.containing(c.getSource().getPosition()),
                            IntegerArgumentType.getInteger(c, "radio")))
                    .then(Commands.argument("centro", BlockPosArgument.blockPos())
                        .executes(c -> decorar(c.getSource(), BlockPosArgument.getBlockPos(c, "centro"),
                                IntegerArgumentType.getInteger(c, "radio"))))))
            .then(Commands.literal("camino")
                .then(Commands.literal("a").executes(c -> {
                    // Throws for non-player sources, so "camino a" and "camino b" only work for
                    // players.
                    net.minecraft.server.level.ServerPlayer pl = c.getSource().getPlayerOrException();
                    // Marking A again replaces the previous start point.
                    PUNTO_A.put(pl.getUUID(), pl.blockPosition());
                    pl.sendSystemMessage(Msg.ok("Punto A marcado. Camina hasta el destino y usa /refugio camino b"));
                    return 1;
                }))
                .then(Commands.literal("b").executes(c -> camino(c.getSource().getPlayerOrException())))
                .then(Commands.argument("desde", BlockPosArgument.blockPos())
                    .then(Commands.argument("hasta", BlockPosArgument.blockPos())
                        .executes(c -> caminoEntre(c.getSource(), BlockPosArgument.getBlockPos(c, "desde"),
                                BlockPosArgument.getBlockPos(c, "hasta")))))
            )
            .then(Commands.literal("deshacer").executes(c -> deshacer(c.getSource())))
        );
    }
}
