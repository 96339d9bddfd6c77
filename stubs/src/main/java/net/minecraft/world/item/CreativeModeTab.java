// Stand-in for the game's CreativeModeTab: a named tab of items; its contents are listed on demand.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/**
 * Stores the title, icon and item generator but exposes none of them and never runs the generator,
 * unlike the game's tab, which offers getDisplayName and getIconItem and builds its item list.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator items) {
        this.displayName = displayName;
        this.iconGenerator = icon;
        this.displayItemsGenerator = items;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator items = (p, o) -> { };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator items) {
            this.items = items;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, items);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    /** What the tab is being built for; the stand-in carries nothing. */
    public static class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }
}
