// Stand-in for TACZ's IGunOperator: a living entity handling a gun. A shot, once the gun is drawn, posts
// GunShootEvent and then its bullet hits the first living entity along the line of fire, unless a block is first.
package com.tacz.guns.api.entity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import com.tacz.guns.api.event.common.GunShootEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (Operator.ALL) {
            return Operator.ALL.computeIfAbsent(entity, Operator::new);
        }
    }

    void initialData();

    void draw(Supplier<ItemStack> gun);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    final class Operator implements IGunOperator {
        private static final Map<LivingEntity, Operator> ALL = new WeakHashMap<>();
        /** How far a bullet flies, and what it takes off whoever it hits (a gun pack sets this per gun). */
        private static final double ALCANCE = 96;
        private static final float DANO = 5f;
        private static final DamageType BALA = new DamageType("bullet");

        private final WeakReference<LivingEntity> tirador;
        private boolean drawn;

        Operator(LivingEntity e) { tirador = new WeakReference<>(e); }

        @Override public void initialData() { drawn = false; }

        @Override public void draw(Supplier<ItemStack> gun) { drawn = !gun.get().isEmpty(); }

        @Override public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
            if (!drawn) return ShootResult.NOT_DRAW;
            LivingEntity t = tirador.get();
            if (t == null || t.level().isClientSide) return ShootResult.SUCCESS;
            if (NeoForge.EVENT_BUS.post(new GunShootEvent(t, t.getMainHandItem(), LogicalSide.SERVER)).isCanceled())
                return ShootResult.CANCELLED;
            // the bullet: straight along the aim, stopped by the first block or living entity it meets
            double p = Math.toRadians(pitch.get()), y = Math.toRadians(yaw.get());
            Vec3 o = t.getEyePosition();
            Vec3 fin = o.add(new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)).scale(ALCANCE));
            fin = t.level().clip(new ClipContext(o, fin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, t)).getLocation();
            LivingEntity blanco = null;
            double mejor = Double.MAX_VALUE;
            for (Entity e : t.level().getEntities(t, new AABB(o, fin).inflate(1))) {
                var hit = e.getBoundingBox().inflate(0.3).clip(o, fin);
                if (e instanceof LivingEntity le && le.isAlive() && hit.isPresent() && hit.get().distanceToSqr(o) < mejor) {
                    mejor = hit.get().distanceToSqr(o);
                    blanco = le;
                }
            }
            if (blanco != null) blanco.hurt(new DamageSource(BALA, t), DANO);
            return ShootResult.SUCCESS;
        }
    }
}
