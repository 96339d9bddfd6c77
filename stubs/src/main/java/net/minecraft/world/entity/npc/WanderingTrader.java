// Stand-in for the game's WanderingTrader: a travelling trader with its offers; it leaves when its despawn delay runs out.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends PathfinderMob {
    private final MerchantOffers offers = new MerchantOffers();
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    public MerchantOffers getOffers() { return offers; }

    public void setDespawnDelay(int ticks) { this.despawnDelay = ticks; }

    /** Leaves once its despawn delay runs out (0 = stays). */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && despawnDelay > 0 && --despawnDelay == 0) discard();
    }
}
