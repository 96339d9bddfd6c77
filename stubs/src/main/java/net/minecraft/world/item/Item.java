// Stand-in for the game's Item: one kind of item, with its default components and the hooks the mod overrides.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    /** Block to its item, filled by BlockItem; Block.asItem() reads it. */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;

    public Item(Properties properties) {
        this.components = properties.components.build();
    }

    /** The item that places this block, or AIR. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR;
        return BY_BLOCK.getOrDefault(block, air);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return components;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    /** "item.namespace.path" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return getDescription();
    }

    // ---- hooks the mod's items override ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        // Starts eating whenever the item is food; the game first checks that the player can eat
        // and fails otherwise.
        if (food != null) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Eating food takes one from the stack; other items come back unchanged. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only shrinks the stack, even for creative players, and gives no hunger or saturation,
        // unlike the game, where eating feeds the entity.
        if (stack.has(DataComponents.FOOD)) stack.shrink(1);
        return stack;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // A fixed 32 ticks for any food; the game takes the duration from the food's eating time.
        return stack.has(DataComponents.FOOD) ? 32 : 0;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        int max = stack.getMaxDamage();
        return max <= 0 ? 13 : Math.round(13.0f - stack.getDamageValue() * 13.0f / max);
    }

    public int getBarColor(ItemStack stack) {
        // Always green; the game shades the bar from green to red as damage grows.
        return 0x00FF00;
    }

    public boolean isFoil(ItemStack stack) {
        return Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
    }

    public boolean isEnchantable(ItemStack stack) {
        return getDefaultMaxStackSize() == 1 && stack.has(DataComponents.MAX_DAMAGE);
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    public boolean isRepairable(ItemStack stack) {
        return stack.has(DataComponents.MAX_DAMAGE);
    }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repairWith) {
        return false;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0f;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }

    /** Where a tooltip is being built; the stand-in has no extra context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    /** How an item is built: stack size, durability, rarity and extra default components. */
    public static class Properties {
        final DataComponentMap.Builder components = DataComponentMap.builder();

        /**
         * Starts with only stack size and rarity; the game's defaults also hold empty lore,
         * enchantments and attribute modifiers and a zero repair cost.
         */
        public Properties() {
            components.set(DataComponents.MAX_STACK_SIZE, 64);
            components.set(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties stacksTo(int max) {
            components.set(DataComponents.MAX_STACK_SIZE, max);
            return this;
        }

        /** A damageable item: stacks to 1 and starts undamaged. */
        public Properties durability(int max) {
            components.set(DataComponents.MAX_DAMAGE, max);
            components.set(DataComponents.MAX_STACK_SIZE, 1);
            components.set(DataComponents.DAMAGE, 0);
            return this;
        }

        public Properties rarity(Rarity rarity) {
            components.set(DataComponents.RARITY, rarity);
            return this;
        }

        /** Fire does not exist for items in the stand-in; kept as a plain no-op. */
        public Properties fireResistant() {
            return this;
        }

        public Properties food(FoodProperties food) {
            components.set(DataComponents.FOOD, food);
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            components.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
