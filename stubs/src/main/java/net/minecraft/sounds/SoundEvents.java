// Stand-in for the game's SoundEvents: the vanilla sounds the mod plays, by name only.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * The holders here are direct holders around unregistered events, unlike the game, where these
     * sounds are registered in the sound-event registry and their holders carry a registry key; a
     * key lookup on one of these finds none.
     */
    public static final Holder<SoundEvent> ARMOR_EQUIP_GENERIC = Holder.direct(ev("armor.equip_generic"));
    public static final Holder<SoundEvent> AMBIENT_CAVE = Holder.direct(ev("ambient_cave"));
    public static final SoundEvent AMETHYST_BLOCK_CHIME = ev("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = ev("amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = ev("amethyst_block_resonate");
    public static final SoundEvent ANVIL_LAND = ev("anvil_land");
    public static final SoundEvent ANVIL_USE = ev("anvil_use");
    public static final Holder<SoundEvent> ARMOR_EQUIP_CHAIN = Holder.direct(ev("armor_equip_chain"));
    public static final Holder<SoundEvent> ARMOR_EQUIP_IRON = Holder.direct(ev("armor_equip_iron"));
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = Holder.direct(ev("armor_equip_leather"));
    public static final SoundEvent BARREL_OPEN = ev("barrel_open");
    public static final SoundEvent BEACON_ACTIVATE = ev("beacon_activate");
    public static final SoundEvent BEACON_AMBIENT = ev("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = ev("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = ev("beacon_power_select");
    public static final SoundEvent BEEHIVE_EXIT = ev("beehive_exit");
    public static final SoundEvent BEEHIVE_SHEAR = ev("beehive_shear");
    public static final SoundEvent BELL_BLOCK = ev("bell_block");
    public static final SoundEvent BLASTFURNACE_FIRE_CRACKLE = ev("blastfurnace_fire_crackle");
    public static final SoundEvent BLAZE_SHOOT = ev("blaze_shoot");
    public static final SoundEvent BOOK_PAGE_TURN = ev("book_page_turn");
    public static final SoundEvent BOTTLE_FILL = ev("bottle_fill");
    public static final SoundEvent BREWING_STAND_BREW = ev("brewing_stand_brew");
    public static final SoundEvent BRUSH_GENERIC = ev("brush_generic");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = ev("bubble_column_bubble_pop");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = ev("bubble_column_upwards_ambient");
    public static final SoundEvent BUCKET_EMPTY = ev("bucket_empty");
    public static final SoundEvent BUNDLE_INSERT = ev("bundle_insert");
    public static final SoundEvent CHAIN_PLACE = ev("chain_place");
    public static final SoundEvent CHEST_OPEN = ev("chest_open");
    public static final SoundEvent CONDUIT_ACTIVATE = ev("conduit_activate");
    public static final SoundEvent CONDUIT_AMBIENT_SHORT = ev("conduit_ambient_short");
    public static final SoundEvent CROP_PLANTED = ev("crop_planted");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = ev("elder_guardian_curse");
    public static final SoundEvent ELYTRA_FLYING = ev("elytra_flying");
    public static final SoundEvent ENDERMAN_TELEPORT = ev("enderman_teleport");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = ev("experience_orb_pickup");
    public static final SoundEvent FIRE_EXTINGUISH = ev("fire_extinguish");
    public static final SoundEvent GENERIC_DRINK = ev("generic_drink");
    public static final SoundEvent GENERIC_EAT = ev("generic_eat");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(ev("generic_explode"));
    public static final SoundEvent GLASS_BREAK = ev("glass_break");
    public static final SoundEvent GRASS_PLACE = ev("grass_place");
    public static final SoundEvent GRAVEL_PLACE = ev("gravel_place");
    public static final SoundEvent IRON_DOOR_CLOSE = ev("iron_door_close");
    public static final SoundEvent IRON_DOOR_OPEN = ev("iron_door_open");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = ev("iron_trapdoor_close");
    public static final SoundEvent ITEM_PICKUP = ev("item_pickup");
    public static final SoundEvent MINECART_RIDING = ev("minecart_riding");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(ev("note_block_bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(ev("note_block_bit"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(ev("note_block_chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(ev("note_block_hat"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(ev("note_block_pling"));
    public static final SoundEvent PILLAGER_CELEBRATE = ev("pillager_celebrate");
    public static final SoundEvent PISTON_EXTEND = ev("piston_extend");
    public static final SoundEvent PLAYER_DEATH = ev("player_death");
    public static final SoundEvent PLAYER_HURT = ev("player_hurt");
    public static final SoundEvent PLAYER_LEVELUP = ev("player_levelup");
    public static final Holder<SoundEvent> RAID_HORN = Holder.direct(ev("raid_horn"));
    public static final SoundEvent RAVAGER_ROAR = ev("ravager_roar");
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = Holder.direct(ev("respawn_anchor_deplete"));
    public static final SoundEvent RESPAWN_ANCHOR_SET_SPAWN = ev("respawn_anchor_set_spawn");
    public static final SoundEvent SCAFFOLDING_PLACE = ev("scaffolding_place");
    public static final SoundEvent SCULK_CLICKING = ev("sculk_clicking");
    public static final SoundEvent SHIELD_BLOCK = ev("shield_block");
    public static final SoundEvent SMITHING_TABLE_USE = ev("smithing_table_use");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(ev("ui_button_click"));
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = ev("ui_cartography_table_take_result");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = ev("ui_toast_challenge_complete");
    public static final SoundEvent UI_TOAST_IN = ev("ui_toast_in");
    public static final SoundEvent VILLAGER_NO = ev("villager_no");
    public static final SoundEvent WARDEN_HEARTBEAT = ev("warden_heartbeat");
    public static final SoundEvent WITHER_SPAWN = ev("wither_spawn");
    public static final SoundEvent WOODEN_DOOR_CLOSE = ev("wooden_door_close");
    public static final SoundEvent WOODEN_DOOR_OPEN = ev("wooden_door_open");
    public static final SoundEvent WOOD_BREAK = ev("wood_break");
    public static final SoundEvent WOOD_HIT = ev("wood_hit");
    public static final SoundEvent WOOL_BREAK = ev("wool_break");
    public static final SoundEvent ZOMBIE_STEP = ev("zombie_step");

    private SoundEvents() {}

    private static SoundEvent ev(String name) {
        // Each id is the default namespace plus the name exactly as written, so anvil_land becomes
        // minecraft:anvil_land, unlike the game, whose ids are dotted paths such as
        // minecraft:block.anvil.land; code that compares or prints these ids sees other strings
        // than in the game.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
