// Stand-in for the game's ArmorStand: a stand that can be made invisible and used as a seat.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /** Reached by the mod through reflection ("marker": no collision box). */
    private void setMarker(boolean m) { this.marker = m; }
}
