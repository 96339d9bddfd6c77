// Stand-in for the game's EntityType: a kind of entity — its factory, size and flags — built with EntityType.Builder.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie",
            Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f));
    public static final EntityType<Villager> VILLAGER = vanilla("villager",
            Builder.of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f).eyeHeight(1.62f));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = vanilla("wandering_trader",
            Builder.of(WanderingTrader::new, MobCategory.MISC).sized(0.6f, 1.95f).eyeHeight(1.62f));
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand",
            Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f).eyeHeight(1.7775f));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display",
            Builder.of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display",
            Builder.of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<ItemEntity> ITEM = vanilla("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = vanilla("area_effect_cloud",
            Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).sized(6.0f, 0.5f).fireImmune());
    public static final EntityType<Player> PLAYER = vanilla("player",
            Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSave());

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height, eyeHeight;
    private final boolean fireImmune, serialize;
    private final String name;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight,
                       boolean fireImmune, boolean serialize, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fireImmune = fireImmune;
        this.serialize = serialize;
        this.name = name;
    }

    /** The game's own types are registered under "minecraft:<id>" as they are made. */
    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> b) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(id), b.build("minecraft:" + id));
    }

    /** A new entity of this type in the level, or null when this type cannot be made that way. */
    public T create(Level level) { return factory.create(this, level); }

    /** Makes an entity at the bottom middle of the block, adds it to the level and returns it. */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T e = create(level);
        if (e == null) return null;
        // The spawn reason is ignored and mobs get no spawn setup here, unlike the game, which
        // runs finalizeSpawn on a mob.
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, e.getRandom().nextFloat() * 360f, 0f);
        level.addFreshEntity(e);
        return e;
    }

    /**
     * Makes the entity whose registered id is the tag's "id", loads the rest of the tag into it,
     * and passes it through after.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        ResourceLocation rl = ResourceLocation.tryParse(tag.getString("id"));
        Optional<EntityType<?>> tipo = rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
        if (tipo.isEmpty()) return null;
        Entity e = tipo.get().create(level);
        if (e == null) return null;
        // Only this entity is loaded; the game also loads the tag's Passengers list and seats them
        // on it.
        e.load(tag);
        return after.apply(e);
    }

    public MobCategory getCategory() { return category; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public float getEyeHeight() { return eyeHeight; }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSerialize() { return serialize; }

    public String getDescriptionId() {
        String id = name;
        if (!name.contains(":")) {
            ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            id = rl == null ? "minecraft:" + name : rl.toString();
        }
        return "entity." + id.replace(':', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }

    @Override
    public String toString() { return name; }

    /** Collects an entity type's size and flags; build gives the type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;
        private Float eyeHeight;
        private boolean fireImmune;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float w, float h) {
            this.width = w;
            this.height = h;
            return this;
        }

        public Builder<T> eyeHeight(float e) {
            this.eyeHeight = e;
            return this;
        }

        /**
         * Tracking range and update interval are dropped here; the game keeps both on the type for
         * its entity tracker.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public Builder<T> updateInterval(int ticks) { return this; }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, width, height, eyeHeight == null ? height * 0.85f : eyeHeight,
                    fireImmune, serialize, name);
        }
    }
}
