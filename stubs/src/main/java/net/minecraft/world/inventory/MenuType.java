// Stand-in for the game's MenuType: a kind of menu and the factory that builds it on the client side.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(ChestMenu::fourRows);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(ChestMenu::fiveRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows);
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>((id, inv) -> new CraftingMenu(id, inv, ContainerLevelAccess.NULL));
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>((id, inv) -> new AnvilMenu(id, inv, ContainerLevelAccess.NULL));
    public static final MenuType<StonecutterMenu> STONECUTTER = new MenuType<>((id, inv) -> new StonecutterMenu(id, inv, ContainerLevelAccess.NULL));

    private final MenuSupplier<T> constructor;

    /**
     * Takes only the factory, unlike the game's constructor, which also takes the feature flags
     * the menu type needs.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** NeoForge's client-side form: the menu built from the extra data written when it was opened. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f
                ? f.create(containerId, inventory, extraData) : constructor.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
