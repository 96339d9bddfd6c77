// Stand-in for NeoForge's DeferredRegister: a mod's list of entries for one registry; when the
// registry's RegisterEvent fires on the mod bus it makes each entry and puts it into BuiltInRegistries.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final Set<ResourceKey<? extends Registry<?>>> USED = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean hooked;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        synchronized (USED) {
            USED.add(registryKey);
        }
    }

    /** Every registry a DeferredRegister was made for, in order of creation. */
    static List<ResourceKey<? extends Registry<?>>> usedRegistries() {
        synchronized (USED) {
            return new ArrayList<>(USED);
        }
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static DataComponents createDataComponents(String namespace) { return new DataComponents(namespace); }

    /**
     * Neither a null name nor a null supplier is rejected here, and entries can still be added
     * after the RegisterEvent has fired; NeoForge throws an IllegalStateException in that case.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(id);
        for (DeferredHolder<T, ? extends T> h : entries.keySet()) {
            if (h.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        }
        entries.put(holder, supplier);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceLocation id) {
        return DeferredHolder.create(registryKey, id);
    }

    /** Hooks this register to the mod bus: its entries are made when their RegisterEvent is posted. */
    public void register(IEventBus bus) {
        if (hooked) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        hooked = true;
        bus.addListener(RegisterEvent.class, this::fill);
    }

    /**
     * Entries go straight into the BuiltInRegistries registry, unlike NeoForge, which adds them
     * through the event's own register method.
     */
    private void fill(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            bindNew(registry, e.getKey(), e.getValue());
        }
    }

    private static <T, I extends T> void bindNew(Registry<T> registry, DeferredHolder<T, I> holder, Supplier<? extends T> supplier) {
        @SuppressWarnings("unchecked")
        I value = (I) supplier.get();
        registry.register(holder.getId(), value);
        holder.bind(value);
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.<I>register(name, supplier);
        }

        @Override protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceLocation id) {
            return DeferredItem.createItem(id);
        }

        public DeferredItem<Item> registerSimpleItem(String name) {
            return register(name, () -> new Item(new Item.Properties()));
        }

        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block) {
            return register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.<B>register(name, supplier);
        }

        @Override protected <B extends Block> DeferredHolder<Block, B> createHolder(ResourceLocation id) {
            return DeferredBlock.createBlock(id);
        }
    }

    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(String namespace) {
            super(Registries.DATA_COMPONENT_TYPE, namespace);
        }

        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(
                String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
