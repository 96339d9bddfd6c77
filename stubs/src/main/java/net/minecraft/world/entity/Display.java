// Stand-in for the game's Display entities (text and item displays): they keep their display settings as saved data.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    /** Keys written by Entity itself; everything else in a loaded tag is a display setting. */
    private static final Set<String> PROPIAS = Set.of("id", "Pos", "YRot", "XRot", "UUID", "CustomName", "NoGravity",
            "Invulnerable", "Tags", "NeoForgeData");

    private final CompoundTag ajustes = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        for (String k : t.getAllKeys()) {
            if (!PROPIAS.contains(k)) ajustes.put(k, t.get(k).copy());
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        for (String k : ajustes.getAllKeys()) t.put(k, ajustes.get(k).copy());
    }

    /** A floating text. */
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    /** A floating item (the mod uses one as a camera). */
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
