// Stand-in for the game's ItemStack: an item, a count and the components this stack sets on top of the item's own.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Writes a stack as its tag form (see save); other formats get the same data as plain values. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Cannot encode empty ItemStack");
            CompoundTag t = stack.toTag();
            return DataResult.success(ops == NbtOps.INSTANCE ? (T) t : ops.fromJava(NbtOps.INSTANCE.toJava(t)));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Tag t = ops == NbtOps.INSTANCE ? (Tag) input : NbtOps.INSTANCE.fromJava(ops.toJava(input));
            return fromTag(t).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not an item stack: " + input));
        }
    };

    private final Item item;
    private int count;
    /** Components set (present) or removed (empty) on this stack, over the item's defaults. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch components) {
        this(item.value(), count);
        applyComponents(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack part = copyWithCount(k);
        shrink(k);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> p = patch.get(type);
        if (p != null) return (T) p.orElse(null);
        return isEmpty() ? null : getItem().components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component and gives back the value it had before. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        if (value == null) {
            remove(type);
        } else if (Objects.equals(value, item.components().get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch components) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : components.entries().entrySet()) {
            if (e.getValue().isPresent()) set((DataComponentType) e.getKey(), e.getValue().get());
            else remove(e.getKey());
        }
    }

    // ---- what the components mean ----

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        // Damageable items never stack here; the game lets them stack while undamaged if their
        // maximum allows it.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public boolean isDamageableItem() {
        // Ignores the unbreakable component, which in the game makes an item not damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    /**
     * Wears the item by amount (not for players in creative); when it is worn out the stack loses
     * one item and the next one starts undamaged.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Takes the full amount on either logical side; the game damages only on the server, lets
        // Unbreaking reduce the amount and plays break effects.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.isCreative()) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            set(DataComponents.DAMAGE, 0);
        } else {
            setDamageValue(damage);
        }
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    /** The custom name when one is set, otherwise the item's own name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The hover name in square brackets, as shown in chat. */
    public Component getDisplayName() {
        // Plain text in brackets; the game also colours it by rarity, italicises a custom name and
        // adds a hover showing the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    // ---- comparisons ----

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    // ---- saving: {id:"ns:path",count:N,components:{"ns:kind":value,...}} ----

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return toTag();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return fromTag(tag);
    }

    CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        t.putInt("count", getCount());
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            String id = DataComponents.idOf(e.getKey());
            if (id == null) continue;
            if (e.getValue().isEmpty()) {
                comps.put("!" + id, new CompoundTag());
            } else {
                Tag v = encode(e.getKey(), e.getValue().get());
                if (v != null) comps.put(id, v);
            }
        }
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Optional<ItemStack> fromTag(Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id", Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(t.getString("id"));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        // Any stored count is taken as is, where the game's codec accepts only 1 to 99; a stored 0
        // here yields a stack that reads as empty.
        ItemStack s = new ItemStack(item, t.contains("count") ? t.getInt("count") : 1);
        CompoundTag comps = t.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType type = DataComponents.byId(removed ? key.substring(1) : key);
            if (type == null) continue;
            if (removed) {
                s.remove(type);
            } else {
                Object v = decode(type, comps.get(key));
                if (v != null) s.set(type, v);
            }
        }
        return Optional.of(s);
    }

    /**
     * A component value as a tag: through the kind's codec when it has one (the mod's kinds), else
     * by the value's class; values the stand-in cannot write give null and are dropped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Tag encode(DataComponentType type, Object v) {
        if (type.codec() != null) return (Tag) type.codec().encodeStart(NbtOps.INSTANCE, v).result().orElse(null);
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Long l) return LongTag.valueOf(l);
        if (v instanceof Boolean b) return ByteTag.valueOf(b);
        if (v instanceof Double d) return DoubleTag.valueOf(d);
        if (v instanceof Float f) return FloatTag.valueOf(f);
        if (v instanceof String s) return StringTag.valueOf(s);
        // Keeps only the plain text, so styling is lost; the game stores the whole text component.
        if (v instanceof Component c) return StringTag.valueOf(c.getString());
        if (v instanceof CustomData cd) return cd.copyTag();
        if (v instanceof ItemLore lore) {
            ListTag l = new ListTag();
            for (Component line : lore.lines()) l.add(StringTag.valueOf(line.getString()));
            return l;
        }
        // Writes only the colour, so a hidden-tooltip flag is lost and reads back as shown; the
        // game keeps the flag.
        if (v instanceof DyedItemColor dc) return IntTag.valueOf(dc.rgb());
        if (v instanceof Rarity r) return StringTag.valueOf(r.name().toLowerCase());
        // Writes three fields; the game's food component also keeps eating time, a conversion item
        // and effects, which this form drops.
        if (v instanceof FoodProperties f) {
            CompoundTag t = new CompoundTag();
            t.putInt("nutrition", f.nutrition());
            t.putFloat("saturation", f.saturation());
            if (f.canAlwaysEat()) t.putBoolean("can_always_eat", true);
            return t;
        }
        return null;
    }

    /** Reads a value back by its kind (through its codec when it has one). */
    private static Object decode(DataComponentType<?> type, Tag v) {
        if (type.codec() != null) {
            Optional<?> r = type.codec().parse(NbtOps.INSTANCE, v).result();
            if (r.isPresent()) return r.get();
        }
        if (type == DataComponents.CUSTOM_NAME) return Component.literal(v.getAsString());
        if (type == DataComponents.CUSTOM_DATA) return v instanceof CompoundTag c ? CustomData.of(c) : null;
        if (type == DataComponents.LORE) {
            if (!(v instanceof ListTag l)) return null;
            List<Component> lines = new ArrayList<>();
            for (Tag x : l) lines.add(Component.literal(x.getAsString()));
            return new ItemLore(lines);
        }
        if (type == DataComponents.DYED_COLOR) return v instanceof NumericTag n ? new DyedItemColor(n.getAsInt(), true) : null;
        if (type == DataComponents.RARITY) {
            for (Rarity r : Rarity.values()) if (r.name().equalsIgnoreCase(v.getAsString())) return r;
            return null;
        }
        if (type == DataComponents.FOOD) {
            if (!(v instanceof CompoundTag c)) return null;
            return new FoodProperties(c.getInt("nutrition"), c.getFloat("saturation"), c.getBoolean("can_always_eat"));
        }
        if (type == DataComponents.ENCHANTMENT_GLINT_OVERRIDE) return v instanceof NumericTag n ? n.getAsInt() != 0 : null;
        if (v instanceof ByteTag b) return b.getAsByte() != 0;
        if (v instanceof IntTag i) return i.getAsInt();
        if (v instanceof LongTag l) return l.getAsLong();
        if (v instanceof DoubleTag d) return d.getAsDouble();
        if (v instanceof FloatTag f) return f.getAsFloat();
        if (v instanceof StringTag s) return s.getAsString();
        return null;
    }
}
