// Stand-in for the game's Items: the vanilla items the mod names, each registered under its game id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = reg("air", new Item(new Item.Properties()));
    public static final Item APPLE = food("apple", 4, 2.4f, false);
    public static final Item ARROW = reg("arrow", new Item(new Item.Properties()));
    public static final Item BARRIER = reg("barrier", new Item(new Item.Properties()));
    public static final Item BREAD = food("bread", 5, 6.0f, false);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorItem.Type.HELMET, 165);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorItem.Type.CHESTPLATE, 240);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorItem.Type.LEGGINGS, 225);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorItem.Type.BOOTS, 195);
    public static final Item CHEST = reg("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CHORUS_FRUIT = food("chorus_fruit", 4, 2.4f, true);
    public static final Item COPPER_INGOT = reg("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = reg("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = reg("emerald", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = reg("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = reg("glass_bottle", new Item(new Item.Properties()));
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 9.6f, true);
    public static final Item GOLD_INGOT = reg("gold_ingot", new Item(new Item.Properties()));
    public static final Item GRAY_STAINED_GLASS_PANE = reg("gray_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = reg("gunpowder", new Item(new Item.Properties()));
    public static final Item IRON_AXE = reg("iron_axe", new AxeItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorItem.Type.HELMET, 165);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorItem.Type.CHESTPLATE, 240);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorItem.Type.LEGGINGS, 225);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorItem.Type.BOOTS, 195);
    public static final Item IRON_INGOT = reg("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = reg("iron_nugget", new Item(new Item.Properties()));
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorItem.Type.HELMET, 55);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorItem.Type.CHESTPLATE, 80);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorItem.Type.LEGGINGS, 75);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorItem.Type.BOOTS, 65);
    public static final Item LIME_CONCRETE = reg("lime_concrete", new BlockItem(Blocks.LIME_CONCRETE, new Item.Properties()));
    /**
     * The game's mace also carries its tool and attribute components; this one sets only rarity
     * and durability.
     */
    public static final Item MACE = reg("mace", new MaceItem(new Item.Properties().rarity(Rarity.EPIC).durability(500)));
    public static final Item NAME_TAG = reg("name_tag", new Item(new Item.Properties()));
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorItem.Type.HELMET, 407);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorItem.Type.CHESTPLATE, 592);
    public static final Item NETHERITE_HOE = reg("netherite_hoe", new HoeItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item PAPER = reg("paper", new Item(new Item.Properties()));
    public static final Item RED_CONCRETE = reg("red_concrete", new Item(new Item.Properties()));
    public static final Item STICK = reg("stick", new Item(new Item.Properties()));
    public static final Item TORCH = reg("torch", new BlockItem(Blocks.TORCH, new Item.Properties()));

    static {
        // Items the mod names only by id, in its code and default data files.
        for (String id : new String[]{"amethyst_shard", "beacon", "bell", "blast_furnace", "book",
                "charcoal", "clock", "coal", "comparator", "compass", "crafting_table", "experience_bottle",
                "feather", "fermented_spider_eye", "firework_rocket", "gold_nugget", "jukebox", "kelp",
                "lapis_lazuli", "nether_star", "note_block", "piston", "player_head", "raw_copper",
                "raw_gold", "raw_iron", "recovery_compass", "red_banner", "red_bed", "redstone",
                "skeleton_skull", "spectral_arrow", "spyglass", "stone", "stone_stairs", "string", "sugar",
                "sunflower", "tnt", "tripwire_hook", "wheat", "white_banner", "writable_book", "zombie_head"}) {
            // Each id here becomes a plain Item. In the game most of these are block items or have
            // their own classes (TNT, beacon, compass, spyglass), and banners, beds and writable
            // books stack lower.
            reg(id, new Item(new Item.Properties()));
        }
        for (String id : new String[]{"shield", "crossbow", "elytra"}) {
            // The game's crossbow has 465 uses, not 336. All three are plain Items here, without
            // the game's ShieldItem, CrossbowItem and ElytraItem behaviour.
            reg(id, new Item(new Item.Properties().durability(id.equals("elytra") ? 432 : 336)));
        }
        reg("cake", new Item(new Item.Properties().stacksTo(1)));
        reg("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(new FoodProperties(6, 1.2f, false))));
        // Unlike the game's, these swords and the hoes below get no attack damage or speed
        // attributes, only the tier's durability through TieredItem.
        reg("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties()));
        reg("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties()));
        reg("wooden_sword", new SwordItem(Tiers.WOOD, new Item.Properties()));
        // Wheat's seeds plant the crop, and bone meal grows it.
        reg("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
        reg("bone_meal", new BoneMealItem(new Item.Properties()));
        // Buckets and fire starters, told apart by their kind (the refuge refuses them).
        for (String id : new String[]{"bucket", "water_bucket", "lava_bucket"}) reg(id, new BucketItem(new Item.Properties()));
        reg("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
        reg("fire_charge", new FireChargeItem(new Item.Properties()));
        food("cooked_beef", 8, 12.8f, false);
        food("cooked_porkchop", 8, 12.8f, false);
        food("cookie", 2, 0.4f, false);
        food("enchanted_golden_apple", 4, 9.6f, true);
        food("glow_berries", 2, 0.4f, false);
        food("golden_carrot", 6, 14.4f, false);
        food("melon_slice", 2, 1.2f, false);
        food("pumpkin_pie", 8, 4.8f, false);
        food("spider_eye", 2, 3.2f, false);
        food("sweet_berries", 2, 0.4f, false);
        reg("barrel", new BlockItem(Blocks.BARREL, new Item.Properties()));   // a container a player can place
        // The hoes a player tills dirt with.
        reg("wooden_hoe", new HoeItem(Tiers.WOOD, new Item.Properties()));
        reg("stone_hoe", new HoeItem(Tiers.STONE, new Item.Properties()));
        reg("iron_hoe", new HoeItem(Tiers.IRON, new Item.Properties()));
        reg("golden_hoe", new HoeItem(Tiers.GOLD, new Item.Properties()));
        reg("diamond_hoe", new HoeItem(Tiers.DIAMOND, new Item.Properties()));
        // The building materials a piece costs by level (sticks, planks, cobblestone, iron), in their common tags, and a log.
        var tablas = reg("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
        var piedra = reg("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
        // In the game these tags come from data packs and hold every matching item. Here these
        // lines put in one item each.
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.fromNamespaceAndPath("c", "rods/wooden"), STICK);
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.withDefaultNamespace("planks"), tablas);
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.withDefaultNamespace("logs"), reg("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties())));
        // A sapling, which bone meal grows into a tree.
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.withDefaultNamespace("saplings"), reg("oak_sapling", new BlockItem(Blocks.OAK_SAPLING, new Item.Properties())));
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.fromNamespaceAndPath("c", "cobblestones"), piedra);
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.fromNamespaceAndPath("c", "ingots/iron"), IRON_INGOT);
        // A pickaxe, told apart by its tag (raiders hit pieces with it; the miner digs with it).
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.withDefaultNamespace("pickaxes"),
                reg("iron_pickaxe", new DiggerItem(Tiers.IRON, new Item.Properties().durability(250))));
    }

    private Items() {}

    private static Item reg(String path, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), item);
    }

    private static Item food(String path, int nutrition, float saturation, boolean always) {
        return reg(path, new Item(new Item.Properties().food(new FoodProperties(nutrition, saturation, always))));
    }

    private static Item armor(String path, ArmorItem.Type type, int durability) {
        return reg(path, new ArmorItem(type, new Item.Properties().durability(durability)));
    }
}
