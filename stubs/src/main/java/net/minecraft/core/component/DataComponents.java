// Stand-in for the game's DataComponents: the vanilla component kinds an item stack can carry.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;

public final class DataComponents {
    private static final Map<String, DataComponentType<?>> VANILLA = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = make("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = make("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = make("max_damage");
    public static final DataComponentType<Integer> DAMAGE = make("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = make("custom_name");
    public static final DataComponentType<ItemLore> LORE = make("lore");
    public static final DataComponentType<Rarity> RARITY = make("rarity");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = make("attribute_modifiers");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = make("enchantment_glint_override");
    public static final DataComponentType<FoodProperties> FOOD = make("food");
    public static final DataComponentType<Tool> TOOL = make("tool");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = make("dyed_color");

    private DataComponents() {}

    private static <T> DataComponentType<T> make(String path) {
        // Built with no codec, so codec() is null for these kinds, unlike the game, where
        // persistent ones such as custom_data carry a codec.
        DataComponentType<T> t = DataComponentType.<T>builder().build();
        t.name = "minecraft:" + path;
        // Kept only in this local map, not in BuiltInRegistries.DATA_COMPONENT_TYPE, where the
        // game registers them.
        VANILLA.put(t.name, t);
        return t;
    }

    /** The id of a kind: its own for vanilla kinds, the registry's for the mod's; null when unknown. */
    public static String idOf(DataComponentType<?> type) {
        if (type.name != null) return type.name;
        ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        return key == null ? null : key.toString();
    }

    /** The kind with that id, or null. */
    public static DataComponentType<?> byId(String id) {
        DataComponentType<?> t = VANILLA.get(id);
        if (t != null) return t;
        try {
            return BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(id));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
