// Stand-in for the game's Blocks: the vanilla blocks the mod names, each registered under its id
// (with the dirt, log and ore tags the mod asks about).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;

public final class Blocks {
    public static final Block AIR = reg("air", new Block(Properties.of().air()));
    public static final Block DEEPSLATE_TILES = reg("deepslate_tiles", new Block(stone(1.5f)));
    public static final Block QUARTZ_BLOCK = reg("quartz_block", new Block(stone(1.5f)));
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", new Block(wood()));
    public static final Block ANDESITE = reg("andesite", new Block(stone(1.5f)));
    public static final BarrelBlock BARREL = reg("barrel", new BarrelBlock(Properties.of().strength(2.5f).sound(SoundType.WOOD)));
    /**
     * In the game the beacon has hardness 3.0 and is a BeaconBlock with a block entity; here it is
     * a plain block with glass strength 0.3, so Level.setBlock gives it no block entity.
     */
    public static final Block BEACON = reg("beacon", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block BLACK_CONCRETE = reg("black_concrete", new Block(stone(1.5f)));
    public static final Block BLUE_STAINED_GLASS = reg("blue_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    /**
     * A plain block in this stub, as are the decorated pot and chiseled bookshelf, so none of them
     * gets a block entity, unlike the game's own classes for them; the game's brewing stand also
     * has hardness 0.5, not 1.5.
     */
    public static final Block BREWING_STAND = reg("brewing_stand", new Block(stone(1.5f)));
    public static final Block CALCITE = reg("calcite", new Block(stone(1.5f)));
    public static final CandleBlock CANDLE = reg("candle", new CandleBlock(Properties.of().strength(0.1f).noOcclusion()));
    public static final Block CAVE_VINES = reg("cave_vines", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block CAVE_VINES_PLANT = reg("cave_vines_plant", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block CHAIN = reg("chain", new Block(Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final ChestBlock CHEST = reg("chest", new ChestBlock(Properties.of().strength(2.5f).sound(SoundType.WOOD)));
    public static final Block CHISELED_BOOKSHELF = reg("chiseled_bookshelf", new Block(wood()));
    public static final Block CHISELED_STONE_BRICKS = reg("chiseled_stone_bricks", new Block(stone(1.5f)));
    public static final Block CLAY = reg("clay", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block COAL_ORE = reg("coal_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", new Block(stone(1.5f)));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(stone(1.5f)));
    /**
     * The game's cobweb has hardness 4.0 and slows entities inside it; here it breaks instantly
     * and does nothing more.
     */
    public static final Block COBWEB = reg("cobweb", new Block(Properties.of().instabreak().noCollission()));
    public static final Block COPPER_ORE = reg("copper_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block CRACKED_DEEPSLATE_BRICKS = reg("cracked_deepslate_bricks", new Block(stone(1.5f)));
    public static final Block CRACKED_DEEPSLATE_TILES = reg("cracked_deepslate_tiles", new Block(stone(1.5f)));
    public static final Block CRACKED_STONE_BRICKS = reg("cracked_stone_bricks", new Block(stone(1.5f)));
    public static final Block CYAN_STAINED_GLASS = reg("cyan_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block DARK_OAK_PLANKS = reg("dark_oak_planks", new Block(wood()));
    public static final Block DECORATED_POT = reg("decorated_pot", new Block(stone(1.5f)));
    public static final Block DEEPSLATE = reg("deepslate", new Block(stone(1.5f)));
    public static final Block DEEPSLATE_BRICKS = reg("deepslate_bricks", new Block(stone(1.5f)));
    /**
     * Walls, fences, panes and iron bars are plain blocks in this stub, unlike the game's
     * connecting WallBlock, FenceBlock and IronBarsBlock, so they have no side properties and
     * never join their neighbours.
     */
    public static final Block DEEPSLATE_BRICK_WALL = reg("deepslate_brick_wall", new Block(stone(1.5f)));
    public static final Block DEEPSLATE_COAL_ORE = reg("deepslate_coal_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_COPPER_ORE = reg("deepslate_copper_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_GOLD_ORE = reg("deepslate_gold_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = reg("deepslate_iron_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_LAPIS_ORE = reg("deepslate_lapis_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_REDSTONE_ORE = reg("deepslate_redstone_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final StairBlock DEEPSLATE_TILE_STAIRS = reg("deepslate_tile_stairs", new StairBlock(DEEPSLATE_TILES.defaultBlockState(), stone(3.5f)));
    public static final Block DIORITE = reg("diorite", new Block(stone(1.5f)));
    /**
     * The game's dirt has hardness 0.5 and the gravel sound; in this stub sand and gravel are also
     * plain blocks with the grass sound that never fall, unlike the game's falling blocks.
     */
    public static final Block DIRT = reg("dirt", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block DRIPSTONE_BLOCK = reg("dripstone_block", new Block(stone(1.5f)));
    public static final Block EMERALD_BLOCK = reg("emerald_block", new Block(Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final EndRodBlock END_ROD = reg("end_rod", new EndRodBlock(Properties.of().instabreak().noOcclusion()));
    public static final Block FARMLAND = reg("farmland", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block FERN = reg("fern", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block GLASS_PANE = reg("glass_pane", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block GLOW_LICHEN = reg("glow_lichen", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block GOLD_BLOCK = reg("gold_block", new Block(Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final Block GOLD_ORE = reg("gold_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block GRANITE = reg("granite", new Block(stone(1.5f)));
    public static final Block GRAVEL = reg("gravel", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block HANGING_ROOTS = reg("hanging_roots", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block IRON_BARS = reg("iron_bars", new Block(Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final Block IRON_BLOCK = reg("iron_block", new Block(Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final DoorBlock IRON_DOOR = reg("iron_door", new DoorBlock(BlockSetType.IRON, Properties.of().strength(5.0f).sound(SoundType.METAL).noOcclusion()));
    public static final Block IRON_ORE = reg("iron_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final JukeboxBlock JUKEBOX = reg("jukebox", new JukeboxBlock(Properties.of().strength(2.0f, 6.0f).sound(SoundType.WOOD)));
    public static final LanternBlock LANTERN = reg("lantern", new LanternBlock(Properties.of().strength(3.5f).sound(SoundType.LANTERN).noOcclusion()));
    public static final Block LAPIS_ORE = reg("lapis_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block LIGHT_BLUE_STAINED_GLASS = reg("light_blue_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block LIME_CONCRETE = reg("lime_concrete", new Block(stone(1.5f)));
    public static final Block LIME_STAINED_GLASS = reg("lime_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block MAGENTA_CONCRETE = reg("magenta_concrete", new Block(stone(1.5f)));
    public static final Block MAGENTA_STAINED_GLASS = reg("magenta_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block MELON = reg("melon", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block MOSSY_STONE_BRICKS = reg("mossy_stone_bricks", new Block(stone(1.5f)));
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block MOSS_CARPET = reg("moss_carpet", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block MUD = reg("mud", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block NOTE_BLOCK = reg("note_block", new Block(wood()));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(wood()));
    /**
     * A plain block here, unlike the game's RotatedPillarBlock logs, so it has no axis property
     * and can't lie sideways.
     */
    public static final Block OAK_LOG = reg("oak_log", new Block(wood()));
    public static final LeavesBlock OAK_LEAVES = reg("oak_leaves", new LeavesBlock(Properties.of().strength(0.2f).sound(SoundType.GRASS).noOcclusion()));
    public static final Block OAK_SAPLING = reg("oak_sapling", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission()));
    public static final Block ORANGE_STAINED_GLASS = reg("orange_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block PINK_STAINED_GLASS = reg("pink_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone", new Block(stone(1.5f)));
    public static final Block POLISHED_ANDESITE = reg("polished_andesite", new Block(stone(1.5f)));
    public static final Block POLISHED_BLACKSTONE = reg("polished_blackstone", new Block(stone(1.5f)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = reg("polished_blackstone_bricks", new Block(stone(1.5f)));
    public static final Block POLISHED_BLACKSTONE_WALL = reg("polished_blackstone_wall", new Block(stone(1.5f)));
    public static final Block POLISHED_DEEPSLATE = reg("polished_deepslate", new Block(stone(1.5f)));
    public static final SlabBlock POLISHED_DEEPSLATE_SLAB = reg("polished_deepslate_slab", new SlabBlock(stone(3.5f)));
    public static final Block POTTED_AZALEA = reg("potted_azalea", new Block(Properties.of().instabreak().noOcclusion()));
    public static final Block POTTED_FLOWERING_AZALEA = reg("potted_flowering_azalea", new Block(Properties.of().instabreak().noOcclusion()));
    public static final Block PUMPKIN = reg("pumpkin", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block PURPLE_CONCRETE = reg("purple_concrete", new Block(stone(1.5f)));
    public static final Block PURPLE_STAINED_GLASS = reg("purple_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block PURPLE_STAINED_GLASS_PANE = reg("purple_stained_glass_pane", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block QUARTZ_BRICKS = reg("quartz_bricks", new Block(stone(1.5f)));
    public static final StairBlock QUARTZ_STAIRS = reg("quartz_stairs", new StairBlock(QUARTZ_BLOCK.defaultBlockState(), stone(0.8f)));
    public static final Block REDSTONE_ORE = reg("redstone_ore", new Block(stone(3.0f).requiresCorrectToolForDrops()));
    public static final Block RED_STAINED_GLASS = reg("red_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block RED_TERRACOTTA = reg("red_terracotta", new Block(stone(1.5f)));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block SAND = reg("sand", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block SANDSTONE = reg("sandstone", new Block(stone(1.5f)));
    public static final Block SCULK_VEIN = reg("sculk_vein", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block SEA_LANTERN = reg("sea_lantern", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block SHORT_GRASS = reg("short_grass", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block SMOOTH_BASALT = reg("smooth_basalt", new Block(stone(1.5f)));
    public static final Block SMOOTH_QUARTZ = reg("smooth_quartz", new Block(stone(1.5f)));
    public static final LanternBlock SOUL_LANTERN = reg("soul_lantern", new LanternBlock(Properties.of().strength(3.5f).sound(SoundType.LANTERN).noOcclusion()));
    public static final DoorBlock SPRUCE_DOOR = reg("spruce_door", new DoorBlock(BlockSetType.SPRUCE, Properties.of().strength(3.0f).sound(SoundType.WOOD).noOcclusion()));
    public static final Block SPRUCE_FENCE = reg("spruce_fence", new Block(wood()));
    public static final Block SPRUCE_PRESSURE_PLATE = reg("spruce_pressure_plate", new Block(Properties.of().instabreak().noCollission()));
    public static final SlabBlock SPRUCE_SLAB = reg("spruce_slab", new SlabBlock(wood()));
    public static final StairBlock SPRUCE_STAIRS = reg("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), wood()));
    public static final Block STONE = reg("stone", new Block(stone(1.5f)));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(stone(1.5f)));
    public static final Block STONE_BRICK_WALL = reg("stone_brick_wall", new Block(stone(1.5f)));
    public static final Block STRIPPED_SPRUCE_LOG = reg("stripped_spruce_log", new Block(wood()));
    public static final Block STRIPPED_SPRUCE_WOOD = reg("stripped_spruce_wood", new Block(wood()));
    public static final Block TALL_GRASS = reg("tall_grass", new Block(Properties.of().instabreak().sound(SoundType.GRASS).noCollission().replaceable()));
    public static final Block TORCH = reg("torch", new Block(Properties.of().instabreak().noCollission()));
    public static final Block TUFF = reg("tuff", new Block(stone(1.5f)));
    public static final Block TUFF_BRICKS = reg("tuff_bricks", new Block(stone(1.5f)));
    public static final CropBlock WHEAT = reg("wheat", new CropBlock(Properties.of().instabreak().sound(SoundType.GRASS).noCollission()));
    public static final Block WHITE_STAINED_GLASS = reg("white_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block YELLOW_STAINED_GLASS = reg("yellow_stained_glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));

    static {
        // These tags hold only the blocks this stub registers; the game's tags hold more, such as
        // grass block and podzol in dirt or diamond and nether ores in c:ores.
        BuiltInRegistries.BLOCK.addToTag(ResourceLocation.withDefaultNamespace("dirt"), DIRT, COARSE_DIRT, ROOTED_DIRT, MUD, MOSS_BLOCK);
        BuiltInRegistries.BLOCK.addToTag(ResourceLocation.withDefaultNamespace("logs"), OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD);
        BuiltInRegistries.BLOCK.addToTag(ResourceLocation.fromNamespaceAndPath("c", "ores"),
                COAL_ORE, COPPER_ORE, DEEPSLATE_COAL_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_REDSTONE_ORE, GOLD_ORE, IRON_ORE, LAPIS_ORE, REDSTONE_ORE);
    }

    private Blocks() {}

    /**
     * Every stone-like block gets blast resistance 6 and the stone sound; in the game ores resist
     * only 3.0, cobblestone has hardness 2.0, and deepslate blocks have 3.0 or more with their own
     * sound.
     */
    private static Properties stone(float hardness) { return Properties.of().strength(hardness, 6.0f).sound(SoundType.STONE); }

    /**
     * In the game a note block has hardness 0.8, a chiseled bookshelf 1.5 and logs resist 2.0, not
     * 3.0.
     */
    private static Properties wood() { return Properties.of().strength(2.0f, 3.0f).sound(SoundType.WOOD); }

    private static <B extends Block> B reg(String id, B block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
    }
}
