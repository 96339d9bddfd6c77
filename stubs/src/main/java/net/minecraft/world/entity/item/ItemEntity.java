// Stand-in for the game's ItemEntity: an item stack lying in the level; players who touch it pick it up.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    /** Ticks an item lies before it vanishes (five minutes). */
    private static final int VIDA = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        age = t.getInt("Age");
        pickupDelay = t.getInt("PickupDelay");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        t.putInt("Age", age);
        t.putInt("PickupDelay", pickupDelay);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack st) { this.item = st == null ? ItemStack.EMPTY : st; }

    public int getAge() { return age; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    /** Ages, vanishes after five minutes or when empty, and is picked up by a player within a block. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (item.isEmpty() || ++age >= VIDA) {
            discard();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        // In the game a player picks the item up by touching it; here the item's own tick does it,
        // and only the Pre event is posted.
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0), Player::isAlive)) {
            if (p.isSpectator()) continue;
            ItemEntityPickupEvent.Pre ev = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(p, this));
            if (ev.getCanPickup() == TriState.FALSE) continue;
            p.getInventory().add(item);
            if (item.isEmpty()) {
                discard();
                return;
            }
        }
    }
}
