// Stand-in for TACZ's IGunOperator: a living entity handling a gun. Here it only remembers whether a
// gun was drawn; a shot succeeds once one is (nothing is fired).
package com.tacz.guns.api.entity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (Operator.ALL) {
            return Operator.ALL.computeIfAbsent(entity, e -> new Operator());
        }
    }

    void initialData();

    void draw(Supplier<ItemStack> gun);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    final class Operator implements IGunOperator {
        private static final Map<LivingEntity, Operator> ALL = new WeakHashMap<>();

        private boolean drawn;

        @Override public void initialData() { drawn = false; }

        @Override public void draw(Supplier<ItemStack> gun) { drawn = !gun.get().isEmpty(); }

        @Override public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
            return drawn ? ShootResult.SUCCESS : ShootResult.NOT_DRAW;
        }
    }
}
