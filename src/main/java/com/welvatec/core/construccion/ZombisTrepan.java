/*
 * Every 4 ticks while ZombisAsedio.activo holds, land melee mobs that target a survival player
 * outside spawn and stand 1.2 to 14 blocks lower are helped upward. When they are pushed against a
 * wall with at least two others close by they get an upward shove. Otherwise, if at least 3 blocks
 * lower, standing still and near the player, they are lifted one block and coarse dirt is placed
 * under them. TEMPORALES records each placed block with its expiry, limpiar removes expired blocks
 * every 20 ticks and all of them on shutdown, and breaking one drops nothing. CUENTA limits how
 * many blocks each mob places and how often.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.zonas.Zonas;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ayuda a los enemigos cuerpo a cuerpo a llegar al jugador que está más alto:
 * si chocan contra una pared junto a otros, trepan empujando; si no, se alzan
 * sobre un pilar de tierra temporal que se borra solo al rato, al romperlo o
 * al apagar el servidor.
 *
 * Acotado:
 *  - solo terrestres cuerpo a cuerpo (ni voladores ni tiradores),
 *  - del spawn NO se sube,
 *  - para trepar hacen falta otros dos pegados,
 *  - como mucho MAX_BLOQUES bloques por enemigo, uno a la vez.
 */
public final class ZombisTrepan {
	private ZombisTrepan() {}

	static final BlockState BLOQUE = Blocks.COARSE_DIRT.defaultBlockState();
	static final int MAX_BLOQUES = 6;
	static final int MAX_SUBIDA = 14;
	/**
	 * Lifetime of a temporary block, in milliseconds (90 s).
	 */
	static final long VIDA_BLOQUE = 90_000;

	/**
	 * Packed block position mapped to its expiry time in milliseconds.
	 */
	private static final Map<Long, Long> TEMPORALES = new LinkedHashMap<>();
	/**
	 * Per mob: [0] blocks placed so far, [1] first server tick when it may place another.
	 */
	private static final Map<UUID, int[]> CUENTA = new HashMap<>();

	/** Solo terrestres cuerpo a cuerpo: ni voladores ni tiradores. */
	static boolean cuerpoACuerpo(Mob m) {
		return m instanceof net.minecraft.world.entity.monster.Monster
				&& !(m instanceof net.minecraft.world.entity.monster.RangedAttackMob)
				&& !(m instanceof net.minecraft.world.entity.FlyingMob)
				&& !m.isNoGravity();
	}

	@SubscribeEvent
	public static void alTick(ServerTickEvent.Post e) {
		int t = e.getServer().getTickCount();
		ServerLevel ow = e.getServer().overworld();
		// Cleanup runs whether or not the siege is active, so pillars still expire once it ends.
		if (t % 20 == 0) limpiar(ow, false);
		if (t % 4 != 0 || !ZombisAsedio.activo(ow)) return;
		for (ServerPlayer p : ow.players()) {
			if (p.isCreative() || p.isSpectator() || com.welvatec.core.zonas.Zonas.esSpawn(p.getX(), p.getZ())) continue;
			AABB caja = p.getBoundingBox().inflate(24, 16, 24);
			List<Mob> zs = ow.getEntitiesOfClass(Mob.class, caja,
					m -> m.getTarget() == p && cuerpoACuerpo(m) && m.isAlive());
			for (Mob m : zs) {
				double dy = p.getY() - m.getY();
				if (dy < 1.2 || dy > 14) continue;           // casi a la misma altura o demasiado alto: no
				// A mob pressed against a wall climbs; a free one stacks only when the player is
				// at least 3 blocks higher.
				if (m.horizontalCollision) trepar(ow, m, p, zs);
				else if (dy >= 3) apilar(ow, m, p, t);
			}
		}
	}

	/** Escalar pegado a la pared: empuje hacia el objetivo y hacia arriba. */
	private static void trepar(ServerLevel l, Mob m, ServerPlayer p, List<Mob> zs) {
		int pegados = 0;                                  // trepan los juntos
		// 2.25 is 1.5 blocks squared: counts other mobs within 1.5 blocks.
		for (Mob o : zs) if (o != m && o.distanceToSqr(m) < 2.25) pegados++;
		if (pegados < 2) return;
		Vec3 hacia = p.position().subtract(m.position()).multiply(1, 0, 1).normalize().scale(0.08);
		Vec3 v = m.getDeltaMovement();
		// Adds a 0.08 horizontal push toward the player and lifts vertical speed to at least 0.26;
		// fallDistance is reset so the climb builds up no fall damage.
		m.setDeltaMovement(v.x + hacia.x, Math.max(v.y, 0.26), v.z + hacia.z);
		m.fallDistance = 0;
		if (l.random.nextInt(6) == 0)
			l.playSound(null, m.blockPosition(), SoundEvents.ZOMBIE_STEP, SoundSource.HOSTILE, 0.6f, 0.7f);
	}

	/** No puede superar: se alza sobre un pilar de tierra temporal. */
	private static void apilar(ServerLevel l, Mob m, ServerPlayer p, int tick) {
		if (Math.hypot(p.getX() - m.getX(), p.getZ() - m.getZ()) > 4.5) return;  // solo cerca del jugador
		if (!m.onGround()) return;
		Vec3 v = m.getDeltaMovement();
		if (v.x * v.x + v.z * v.z > 0.0025) return;          // tiene que estar parado
		int[] c = CUENTA.computeIfAbsent(m.getUUID(), u -> new int[] {0, 0});
		// Stops at MAX_BLOQUES placed or while the cooldown tick has not been reached.
		if (c[0] >= MAX_BLOQUES || tick < c[1]) return;
		BlockPos pie = m.blockPosition();
		if (Zonas.esSpawn(pie.getX() + .5, pie.getZ() + .5)) return;  // del spawn no se sube
		// The feet block must be replaceable and the two blocks above it air, so the mob still
		// fits after being raised one block.
		if (!l.getBlockState(pie).canBeReplaced() || !l.getBlockState(pie.above()).isAir()
				|| !l.getBlockState(pie.above(2)).isAir()) return;
		// The mob is moved up before the block is set, so it does not end up inside the dirt.
		m.setPos(m.getX(), pie.getY() + 1, m.getZ());
		l.setBlock(pie, BLOQUE, 3);
		l.playSound(null, pie, SoundEvents.GRAVEL_PLACE, SoundSource.HOSTILE, 0.8f, 0.8f);
		m.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
		TEMPORALES.put(pie.asLong(), System.currentTimeMillis() + VIDA_BLOQUE);
		c[0]++;
		// 16 ticks of cooldown before this mob may place again.
		c[1] = tick + 16;                                    // uno cada ~0,8 s
	}

	/** Desarma los pilares vencidos (o TODOS, al apagar). */
	private static void limpiar(ServerLevel l, boolean todo) {
		if (TEMPORALES.isEmpty()) return;
		long ahora = System.currentTimeMillis();
		Iterator<Map.Entry<Long, Long>> it = TEMPORALES.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			// In the normal pass only expired entries are handled; on shutdown every entry is.
			if (!todo && e.getValue() > ahora) continue;
			BlockPos q = BlockPos.of(e.getKey());
			// In the normal pass an entry whose chunk is unloaded is kept until the chunk loads
			// again; on shutdown the chunk is loaded. The block is cleared only if it is still
			// coarse dirt, and the entry is then removed.
			if (!todo && !l.isLoaded(q)) continue;
			if (l.getBlockState(q).is(Blocks.COARSE_DIRT))
				l.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
			it.remove();
		}
		// Once more than 500 mobs are tracked, every per-mob count and cooldown is reset.
		if (CUENTA.size() > 500) CUENTA.clear();
	}

	@SubscribeEvent
	public static void alApagar(net.neoforged.neoforge.event.server.ServerStoppingEvent e) {
		limpiar(e.getServer().overworld(), true);         // al apagar se va todo
	}

	/** Romper un pilar temporal no deja caer nada. */
	@SubscribeEvent
	public static void alRomper(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent e) {
		// Only positions still tracked qualify; the break is cancelled and the block set to air
		// directly, so nothing drops.
		if (e.getLevel() instanceof ServerLevel l && l == l.getServer().overworld()
				&& TEMPORALES.remove(e.getPos().asLong()) != null) {
			e.setCanceled(true);
			l.setBlock(e.getPos(), Blocks.AIR.defaultBlockState(), 3);
		}
	}
}
