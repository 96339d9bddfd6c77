/*
 * Every fourth tick for each player holding a hammer or plan, works out what the aimed block is
 * and sends it to the client as a JSON string, but only when the string differs from the last one
 * sent. A built piece is read from PiezasData, with max HP taken from its level and the repair or
 * upgrade cost and player's material count included when the piece is theirs. Any other block
 * shows only if a motor owns it; its max HP comes from a regex table on the block id, and its
 * current HP from server persistent data cached for one second. ULTIMO keeps the last string per
 * player and is cleared on logout.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.clanes.Clanes;

import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * La barrita que aparece al mirar una pieza construida o un bloque de base
 * protegido por un motor: vida, nivel, si es tuya y qué puedes hacer con el
 * martillo. Solo con el martillo o el plano en la mano.
 */
public final class VidaMira {
	private VidaMira() {}

	/**
	 * Last JSON sent to each player UUID, so tick skips sending an unchanged bar; an empty string
	 * means no bar.
	 */
	private static final java.util.Map<java.util.UUID, String> ULTIMO = new java.util.HashMap<>();

	/**
	 * Rows are tried in order with find() and the first match wins, so "minecraft:stone_stairs"
	 * gets 3000 from the stone row before the wood row's "stairs" could give 1000.
	 */
	private static final Object[][] VIDA_BASE = {
			{Pattern.compile("^welvatec:motor_base$|^clubzcore:motor$"), 10_000},
			{Pattern.compile("obsidian|netherite|reinforced"), 15_000},
			{Pattern.compile("iron|steel|metal|brass|copper|anvil|plate|treated"), 10_000},
			{Pattern.compile("stone|brick|concrete|deepslate|cobble|andesite|diorite|granite|tuff|basalt|blackstone|quartz|terracotta|tile|casing"), 3000},
			{Pattern.compile("glass|pane|ice"), 300},
			{Pattern.compile("dirt|sand|gravel|grass|leaves|clay|snow|moss|mud|wool|carpet"), 300},
			{Pattern.compile("log|wood|plank|door|fence|bamboo|stairs|slab"), 1000}};

	static int vidaBase(String id) {
		for (Object[] r : VIDA_BASE) if (((Pattern) r[0]).matcher(id).find()) return (int) r[1];
		// Any id no row matches gets 1500.
		return 1500;
	}

	/**
	 * One cache for all levels, refreshed at most once per second; hpLeido holds its read time in
	 * milliseconds.
	 */
	private static com.google.gson.JsonObject hpCache;
	private static long hpLeido;

	/** Vidas de los bloques de base (leídas del PersistentData, como mucho una vez por segundo). */
	private static com.google.gson.JsonObject hpBases(ServerLevel l) {
		long ahora = System.currentTimeMillis();
		if (hpCache != null && ahora - hpLeido < 1000) return hpCache;
		// The time is stamped before reading, so a failed read still leaves an empty object that
		// is reused for a second.
		hpLeido = ahora;
		hpCache = new com.google.gson.JsonObject();
		try {
			// Persistent data is fetched by reflection through a server method named
			// kjs$getPersistentData; if anything fails the cache stays empty, and every base block
			// then shows full HP.
			net.minecraft.nbt.CompoundTag t = (net.minecraft.nbt.CompoundTag)
					l.getServer().getClass().getMethod("kjs$getPersistentData").invoke(l.getServer());
			String s = t.getString("welvatec_motores");
			if (!s.isEmpty()) {
				var o = com.google.gson.JsonParser.parseString(s).getAsJsonObject();
				if (o.has("hp")) hpCache = o.getAsJsonObject("hp");
			}
		} catch (Throwable ignored) {}
		return hpCache;
	}

	@SubscribeEvent
	public static void tick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
		if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 4 != 0) return;
		// Solo a clientes que tienen el canal de la barrita.
		if (!p.connection.hasChannel(com.welvatec.core.red.Red.VidaPaq.TYPE)) return;
		// If calcular throws, json stays empty, which hides the bar like a normal "nothing to
		// show".
		String json = "";
		try { json = calcular(p); } catch (Exception ignored) {}
		if (json.equals(ULTIMO.getOrDefault(p.getUUID(), ""))) return;
		ULTIMO.put(p.getUUID(), json);
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
				new com.welvatec.core.red.Red.VidaPaq(json));
	}

	@SubscribeEvent
	public static void salir(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
		ULTIMO.remove(e.getEntity().getUUID());
	}

	/**
	 * Returns "" whenever there is nothing to show.
	 */
	private static String calcular(ServerPlayer p) {
		if (p.isSpectator()) return "";
		Item mano = p.getMainHandItem().getItem();
		if (!(mano instanceof MartilloItem) && !(mano instanceof PlanoItem)) return "";
		// Picks up to 7 blocks away, ignoring fluids.
		net.minecraft.world.phys.HitResult h = p.pick(7.0, 1.0f, false);
		if (h.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return "";
		BlockPos pos = ((net.minecraft.world.phys.BlockHitResult) h).getBlockPos();
		ServerLevel l = p.serverLevel();
		BlockState st = l.getBlockState(pos);
		if (st.isAir()) return "";

		com.google.gson.JsonObject o = new com.google.gson.JsonObject();
		if (Construccion.esPieza(st)) {
			PiezasData d = PiezasData.de(l);
			PiezasData.Pieza pz = d.en(pos.asLong());
			if (pz == null) return "";
			int max = Construccion.VIDA[pz.nivel];
			boolean mia = Obra.esMia(p, pz);
			o.addProperty("t", Piezas.tipo(pz.tipo).nombre());
			o.addProperty("n", Construccion.NIVELES[pz.nivel]);
			o.addProperty("nv", pz.nivel);
			o.addProperty("hp", Math.max(0, pz.hp));
			o.addProperty("max", max);
			o.addProperty("mio", mia);
			if (mia) {
				// n is the piece's block count, multiplied by 4 when saltaPiedra holds, and scales
				// every cost below.
				int n = pz.bloques.length * (Piezas.saltaPiedra(pz.tipo) ? 4 : 1);
				if (pz.hp < max) {
					// Repair costs 30% of the full per-block cost times the missing share of HP,
					// never below 1: porBloque 10, n 4, HP at half gives 10·4·0.3·0.5 = 6.
					int costo = Math.max(1, (int) Math.ceil(
							Obra.porBloque(pz.nivel) * n * 0.3 * (1 - (double) pz.hp / max)));
					int hay = Obra.contar(p, Obra.material(pz.nivel));
					// Repair is blocked for 30 s after danadoEn; with 12 500 ms left the text
					// shows 12 + 1 = 13 s.
					long espera = 30_000 - (System.currentTimeMillis() - pz.danadoEn);
					if (espera > 0) o.addProperty("a", "Reparar en " + (espera / 1000 + 1) + " s (la están atacando)");
					else o.addProperty("a", "Martillo: reparar · " + costo + " " + Obra.nombreMaterial(pz.nivel)
							+ (p.isCreative() ? " (gratis en creativo)" : " (tienes " + hay + ")"));
					o.addProperty("ok", espera <= 0 && (hay >= costo || p.isCreative()));
				} else if (pz.nivel < 4) {
					// The next level is one higher, except that a saltaPiedra piece goes from 1
					// straight to 3.
					int nuevo = pz.nivel + 1 == 2 && Piezas.saltaPiedra(pz.tipo) ? 3 : pz.nivel + 1;
					int costo = Obra.porBloque(nuevo) * n;
					int hay = Obra.contar(p, Obra.material(nuevo));
					o.addProperty("a", "Martillo: mejorar a " + Construccion.NIVELES[nuevo]
							+ " · " + costo + " " + Obra.nombreMaterial(nuevo)
							+ (p.isCreative() ? " (gratis en creativo)" : " (tienes " + hay + ")"));
					o.addProperty("ok", hay >= costo || p.isCreative());
				} else {
					o.addProperty("a", "Nivel máximo");
					o.addProperty("ok", true);
				}
				o.addProperty("b", "Piezas: " + d.cuantas(pz.dueno) + " / 600 · Shift + martillo: demoler");
			}
		} else {
			java.util.UUID dueno = Motores.duenoEn(l, pos);
			// A block that no motor owns shows nothing.
			if (dueno == null) return "";
			String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString();
			int max = vidaBase(id);
			String k = l.dimension().location() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
			// HP defaults to max when the block has no entry or the entry cannot be read.
			int hp = max;
			var hps = hpBases(l);
			if (hps.has(k)) {
				try { hp = hps.getAsJsonObject(k).get("hp").getAsInt(); } catch (Exception ignored) {}
			}
			boolean mia = dueno.equals(p.getUUID()) || Clanes.mismoClan(dueno, p.getUUID());
			// Sends the block's translation key instead of a name, and nv -1 marks it as a base
			// block.
			o.addProperty("tk", st.getBlock().getDescriptionId());
			o.addProperty("n", "Base");
			o.addProperty("nv", -1);
			o.addProperty("hp", Math.max(0, hp));
			o.addProperty("max", max);
			o.addProperty("mio", mia);
			if (mia) {
				o.addProperty("a", hp < max ? "Se repara solo si nadie lo daña por un rato" : "Protegido por tu motor");
				o.addProperty("ok", true);
			}
		}
		return o.toString();
	}

}
