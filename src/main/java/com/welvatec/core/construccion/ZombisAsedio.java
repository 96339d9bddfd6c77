/*
 * While the siege is active, every 30 ticks, finds the overworld hostile mobs that target each
 * survival player, are more than 2 blocks from them and have almost stopped, and makes each one
 * hit the first built piece at its feet or one step toward the player. The damage comes from DANO
 * by the piece's level, is tripled for brute types and is applied through Obra.danar. activo is
 * shared with ZombisTrepan.
 */
package com.welvatec.core.construccion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * El asedio terrestre: de noche, en luna roja o mientras haya furia, los
 * enemigos que persiguen a un jugador y quedan frenados golpean las piezas
 * construidas que tienen en el camino. El daño depende del nivel de la pieza.
 */
public final class ZombisAsedio {
	private ZombisAsedio() {}

	/** Daño por golpe según el nivel de la pieza. */
	private static final int[] DANO = {9, 3, 1, 0, 0};

	static boolean activo(ServerLevel ow) {
		// The time of day is taken modulo 24 000, so the night window of 13 000 to 23 000 repeats
		// every day.
		long t = ow.getDayTime() % 24_000L;
		if (t >= 13_000 && t <= 23_000) return true;   // de noche
		try {
			// A failure in LunaRoja is ignored, and the check falls through to furia.
			if (com.welvatec.core.contenido.LunaRoja.activa()) return true;
		} catch (Throwable ignored) {}
		return furia(ow);
	}

	private static boolean furia(ServerLevel ow) {
		try {
			Object pd = ow.getServer().getClass().getMethod("kjs$getPersistentData")
					.invoke(ow.getServer());
			// True only when the persistent data is a CompoundTag with welvatec_furia set; any
			// reflection error gives false.
			return pd instanceof net.minecraft.nbt.CompoundTag c && c.getBoolean("welvatec_furia");
		} catch (Exception e) {
			return false;
		}
	}

	/** Enemigos brutos: golpean ×3. */
	private static boolean bruto(Mob m) {
		// Matches on the path of the entity id only, so the namespace does not matter.
		String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath();
		return id.contains("brute") || id.contains("elite") || id.equals("knight")
				|| id.contains("mutant") || id.equals("military_zombie");
	}

	@SubscribeEvent
	public static void alTick(ServerTickEvent.Post e) {
		// Fires when the tick count modulo 30 is 11, once every 30 ticks.
		if (e.getServer().getTickCount() % 30 != 11) return;   // cada 1,5 s
		ServerLevel ow = e.getServer().overworld();
		PiezasData d = PiezasData.de(ow);
		// Skips the work when there are no pieces at all or the siege is inactive.
		if (d.piezas.isEmpty() || !activo(ow)) return;
		for (ServerPlayer p : ow.players()) {
			if (p.isCreative() || p.isSpectator()) continue;
			AABB caja = p.getBoundingBox().inflate(20, 8, 20);
			for (Mob m : ow.getEntitiesOfClass(Mob.class, caja,
					x -> x instanceof Enemy && x.getTarget() == p)) {
				if (m.distanceToSqr(p) < 4) continue;   // ya está junto al jugador
				// solo si está casi parado
				Vec3 v = m.getDeltaMovement();
				// A squared horizontal speed above 0.0009 (0.03 blocks per tick) counts as still
				// moving.
				if (v.x * v.x + v.z * v.z > 0.0009) continue;
				golpear(ow, d, m, p);
			}
		}
	}

	/** Busca una pieza a sus pies o delante, hacia el jugador, y la golpea. */
	private static void golpear(ServerLevel l, PiezasData d, Mob m, ServerPlayer p) {
		Vec3 hacia = p.position().subtract(m.position());
		Direction dir = Direction.getNearest(hacia.x, 0, hacia.z);
		BlockPos pie = m.blockPosition();
		// Checked in this order, and the first piece found is hit and ends the search, so each mob
		// hits at most once per pass.
		BlockPos[] mirar = {pie, pie.above(), pie.relative(dir), pie.relative(dir).above()};
		for (BlockPos q : mirar) {
			if (!Construccion.esPieza(l.getBlockState(q))) continue;
			PiezasData.Pieza pz = d.en(q.asLong());
			if (pz == null) continue;
			// The level is capped at index 4; a brute hitting a level 0 piece deals 9 × 3 = 27.
			int dano = DANO[Math.min(4, pz.nivel)] * (bruto(m) ? 3 : 1);
			m.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
			m.getLookControl().setLookAt(q.getX() + 0.5, q.getY() + 0.5, q.getZ() + 0.5);
			l.playSound(null, q, Construccion.sonido(pz.nivel).getHitSound(),
					SoundSource.HOSTILE, 1, 0.7f);
			if (dano > 0) Obra.danar(l, d, pz, dano, m);
			return;
		}
	}

}
