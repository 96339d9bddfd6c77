/*
 * Draws per-player cosmetics (wings, head piece, aura) once entities have rendered, using design
 * ids received as JSON from Red. A layer that draws nothing, Capa, records each wearer's torso and
 * head matrices and stamps them with the frame counter. Later in the same frame, dibujar uses them
 * as anchors only when the stamp matches and the torso lies within 4 of the camera-relative player
 * position; otherwise it places pieces from position and yaw. animar keeps a per-player Estado so
 * the motion advances by real elapsed time. A separate pre-render listener hides skin overlay
 * parts under armour.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.red.Red;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cosmeticos de jugador: alas, pieza de cabeza y aura. Cuando se puede, se
 * dibujan enganchados a las cajas reales del cuerpo (ver {@link Anclas}) para
 * que sigan al jugador en cualquier pose; si no, se ubican por la posicion y
 * el giro del jugador.
 *
 * Antes de usar un ancla se valida que sea de este cuadro y que este cerca de
 * la posicion del jugador. Todo el dibujo va dentro de un try/catch que apaga
 * el render de cosmeticos con el primer error.
 */
public final class CosmeticosRender {

	/** uuid -> {alas, cabeza, aura} identificadores de disenos. */
	private static final Map<UUID, String[]> PUESTOS = new HashMap<>();

	/** Donde quedo cada parte del modelo en el cuadro de captura. */
	private static final class Anclas {
		/**
		 * The pose matrices hold the part's place and turn as captured; the normal matrices are
		 * kept alongside so lighting on an anchored piece turns with it.
		 */
		final Matrix4f cuerpo = new Matrix4f();
		final Matrix4f cabeza = new Matrix4f();
		final Matrix3f cuerpoN = new Matrix3f();
		final Matrix3f cabezaN = new Matrix3f();
		/** Cuadro de render en que se capturo; -1 = todavia no se capturo. */
		int cuadro = -1;
	}

	/**
	 * Entries are created by Capa and pruned in recibir to players who still wear something.
	 */
	private static final Map<UUID, Anclas> ANCLAS = new HashMap<>();
	/**
	 * Frame counter. dibujar reads it before incrementing, and Capa, which runs earlier in the
	 * same frame, stamps anchors with that same value.
	 */
	private static int cuadro;

	/** Render apagado (algo lo rompio): cosmeticos invisibles. */
	private static boolean roto;

	/** Escala del modelo de jugador. */
	private static final float ESCALA = 0.9375f;

	private CosmeticosRender() {}

	/**
	 * Hooks network reception, world-stage drawing and the armour pre-render on the game bus, and
	 * adds Capa to every player skin renderer through the mod bus.
	 */
	public static void registrar(IEventBus modBus) {
		Red.alRecibirCos = CosmeticosRender::recibir;
		NeoForge.EVENT_BUS.addListener(CosmeticosRender::dibujar);
		NeoForge.EVENT_BUS.addListener(CosmeticosRender::capasBajoArmadura);
		// Agrega la capa que captura las cajas del cuerpo (ver Capa).
		modBus.addListener((EntityRenderersEvent.AddLayers e) -> {
			for (PlayerSkin.Model skin : e.getSkins()) {
				EntityRenderer<?> s = e.getSkin(skin);
				if (s instanceof PlayerRenderer pr) pr.addLayer(new Capa(pr));
			}
		});
	}

	/**
	 * Capa del render de jugador que no dibuja nada: guarda la pose del torso y
	 * de la cabeza (y sus normales) en las {@link Anclas} del jugador, junto con
	 * el cuadro en que se capturo. Siempre dentro del try.
	 */
	private static final class Capa
			extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

		Capa(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> p) {
			super(p);
		}

		@Override
		public void render(PoseStack ps, MultiBufferSource buf, int luz,
				AbstractClientPlayer pl, float swing, float mov, float parcial, float edad,
				float yawCabeza, float pitch) {
			// Players missing from PUESTOS never get an Anclas entry.
			if (!PUESTOS.containsKey(pl.getUUID())) return; // no llevan nada
			try {
				PlayerModel<AbstractClientPlayer> m = getParentModel();
				Anclas a = ANCLAS.computeIfAbsent(pl.getUUID(), k -> new Anclas());
				// La pose de cada parte, tal como la parte se la aplica al pintarse.
				ps.pushPose();
				// translateAndRotate applies the part's pivot and rotation on top of the
				// renderer's current transform, giving the same space that dibujar checks against
				// camera-relative coordinates.
				m.body.translateAndRotate(ps);
				a.cuerpo.set(ps.last().pose());
				a.cuerpoN.set(ps.last().normal());
				// Popping restores the stack so later layers are not moved by the capture.
				ps.popPose();
				ps.pushPose();
				m.head.translateAndRotate(ps);
				a.cabeza.set(ps.last().pose());
				a.cabezaN.set(ps.last().normal());
				ps.popPose();
				// The stamp lets dibujar reject anchors from a frame in which this player was not
				// rendered, for example when out of view.
				a.cuadro = cuadro;
			} catch (Throwable ignore) {
				// capturar es un extra: si falla, cada pieza usa su posicion de respaldo
			}
		}
	}

	/**
	 * Con armadura puesta se ocultan las capas de la skin que chocan con ella.
	 * Con un traje de marbledsarsenal se ocultan tambien las partes del cuerpo
	 * que el traje cubre.
	 */
	private static void capasBajoArmadura(RenderPlayerEvent.Pre e) {
		try {
			// Raw cast, because the renderer's model is typed generically.
			PlayerModel<AbstractClientPlayer> m = (PlayerModel) e.getRenderer().getModel();
			Player pl = e.getEntity();
			if (!pl.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) m.hat.visible = false;
			if (!pl.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
				m.jacket.visible = false;
				m.leftSleeve.visible = false;
				m.rightSleeve.visible = false;
			}
			// Either leggings or boots hide both pants overlays.
			if (!pl.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
					|| !pl.getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
				m.leftPants.visible = false;
				m.rightPants.visible = false;
			}
			// Pechera de traje: se ocultan torso y brazos.
			if (esTraje(pl.getItemBySlot(EquipmentSlot.CHEST), "_chestplate")) {
				// Beyond the overlays, the base torso and arms are hidden when esTraje accepts the
				// chest item.
				m.body.visible = false;
				m.leftArm.visible = false;
				m.rightArm.visible = false;
			}
			// Misma regla para las piernas.
			if (esTraje(pl.getItemBySlot(EquipmentSlot.LEGS), "_leggings")) {
				m.leftLeg.visible = false;
				m.rightLeg.visible = false;
			}
		} catch (Throwable ignore) {
			// cuerpo normal si algo falla
		}
	}

	/** ¿Es una pieza de traje de marbledsarsenal con ese final de id? */
	private static boolean esTraje(ItemStack st, String fin) {
		// An empty stack is rejected first. Otherwise the item's registry id must match the
		// namespace and its path must end with fin, so a path like x_chestplate matches
		// _chestplate.
		if (st.isEmpty()) return false;
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
		return id.getNamespace().equals("marbledsarsenal") && id.getPath().endsWith(fin);
	}

	private static void recibir(String json) {
		try {
			// Clearing first makes every message a full replacement, so a player absent from the
			// new JSON loses all pieces.
			PUESTOS.clear();
			for (var e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
				// Each value is a comma list in the order wings, head, aura. The -1 limit keeps
				// trailing empty fields, so "a,," gives three entries, and an empty entry means no
				// piece.
				PUESTOS.put(UUID.fromString(e.getKey()), e.getValue().getAsString().split(",", -1));
			}
			// Anchors and animation state of players who now wear nothing are dropped, so both
			// maps stay bounded by PUESTOS.
			ANCLAS.keySet().retainAll(PUESTOS.keySet());
			ESTADOS.keySet().retainAll(PUESTOS.keySet());
		} catch (Exception ignore) {
			// json roto: se ignora
		}
	}

	/**
	 * Estado de animacion suavizado por jugador: apertura de las alas, fase del
	 * aleteo, amplitud, inclinacion en los giros, sacudida y tiempo para la
	 * proxima. Avanza por el delta real de tiempo. Se limpia con los puestos.
	 */
	private static final Map<UUID, Estado> ESTADOS = new HashMap<>();

	/**
	 * NaN in t and yawPrev marks a fresh state: the first call uses a dt of 1 and a turn rate of
	 * zero.
	 */
	private static final class Estado {
		float t = Float.NaN, ab, abV, fase, amp = 0.1f, giro, yawPrev = Float.NaN;
		float vx, vy, vz;             // velocidad suavizada (delta de posicion/tick)
		float sacude, proxSacude = 200f; // sacudida ocasional estando quieto
		float aire;                   // ticks seguidos en el aire
	}

	/**
	 * Avanza la animacion y entrega los valores de este cuadro. No toca ningun
	 * modelo.
	 */
	private static Alas.Anim animar(Player pl, Estado s, float t, float yawCuerpo) {
		// Delta real de tiempo, acotado.
		float dt = Float.isNaN(s.t) ? 1f : Mth.clamp(t - s.t, 0f, 3f);
		// dt is clamped to 0..3 ticks. When the clock t wraps, t - s.t goes negative and clamps to
		// 0, so that frame stands still instead of jumping.
		s.t = t;

		// ---- 1) Velocidad suavizada ----
		float mx = (float) (pl.getX() - pl.xo);
		float my = (float) (pl.getY() - pl.yo);
		float mz = (float) (pl.getZ() - pl.zo);
		// Frame-rate-independent smoothing that keeps 0.82 of the old value per tick: dt 1 gives k
		// 0.18, and dt 0.5 gives about 0.094, which compounds to the same decay over one tick.
		float k = 1f - (float) Math.pow(0.82, dt);
		s.vx += (mx - s.vx) * k;
		s.vy += (my - s.vy) * k;
		s.vz += (mz - s.vz) * k;
		float vel = Mth.sqrt(s.vx * s.vx + s.vz * s.vz); // velocidad horizontal

		// ---- 2) Apertura de las alas (muelle hacia una meta) ----
		// El agua y lo trepable cuentan como suelo.
		boolean agua = pl.isInWater();
		boolean suelo = pl.onGround() || agua || pl.onClimbable();
		// Solo cuenta como vuelo el aire sostenido (mas de 3 ticks).
		s.aire = suelo ? 0f : s.aire + dt;
		// A jump with 3 ticks of air or fewer keeps the ground pose.
		boolean volando = s.aire > 3f;
		boolean planeo = volando && s.vy < -0.3f;
		boolean trepando = volando && s.vy > 0.05f;
		float metaNivel;
		if (volando) {
			metaNivel = 1f;                                // vuelo: abiertas del todo
		} else if (pl.isCrouching()) {
			metaNivel = 0f;                                // agachado: alas pegadas a la espalda
		} else if (vel > 0.20f) {
			metaNivel = 0.32f;                             // caminando rapido
		} else if (vel > 0.05f) {
			metaNivel = 0.14f;                             // caminando lento
		} else {
			metaNivel = 0.02f;                             // quieto: casi cerradas
		}
		// Damped spring: it pulls toward metaNivel by 0.09 per tick, and its velocity keeps 0.72
		// per tick, so ab can overshoot slightly within the clamp.
		s.abV += (metaNivel - s.ab) * 0.09f * dt;
		s.abV *= (float) Math.pow(0.72, dt);
		s.ab = Mth.clamp(s.ab + s.abV * dt, -0.05f, 1.08f); // pequeño rebote (resortes)

		// ---- 3) Aleteo: frecuencia y amplitud segun lo que se hace ----
		// La amplitud se acerca suave a su meta y la fase avanza continua, asi
		// no hay saltos al cambiar de estado.
		float frec, ampMeta;
		if (planeo) {
			// Descenso: aleteo lento y corto.
			frec = 0.07f;
			ampMeta = 0.22f;
		} else if (volando) {
			// Vuelo: amplitud plena; subiendo, mas rapido.
			frec = trepando ? 0.38f : 0.30f; ampMeta = 1f;
		} else if (vel > 0.20f) {
			frec = 0.26f; ampMeta = 0.28f;
		} else if (vel > 0.05f) {
			frec = 0.16f; ampMeta = 0.18f;
		} else {
			frec = 0.055f; ampMeta = 0.14f;                // quieto: pausado
		}
		// Amplitude closes 10% of its gap per tick. Phase only accumulates, so a new frequency
		// changes speed without a jump in the wave.
		s.amp += (ampMeta - s.amp) * (1f - (float) Math.pow(0.90, dt));
		s.fase += frec * dt;

		// ---- 4) Inclinacion en los giros ----
		// Velocidad de giro del cuerpo por tick, suavizada.
		if (Float.isNaN(s.yawPrev)) s.yawPrev = yawCuerpo;
		// wrapDegrees keeps the turn in -180..180 so crossing the wrap point does not read as a
		// full spin; the max guards against a dt of zero.
		float dYaw = Mth.wrapDegrees(yawCuerpo - s.yawPrev) / Math.max(dt, 0.001f);
		s.yawPrev = yawCuerpo;
		// A turn of 14 degrees per tick or more gives full tilt, and 7 gives 0.5; the update is
		// skipped when dt is 0.
		if (dt > 0f) s.giro += (Mth.clamp(dYaw / 14f, -1f, 1f) - s.giro) * (1f - (float) Math.pow(0.80, dt));

		// ---- 5) Sacudida ocasional ----
		// Solo quieto en el suelo; el intervalo varia por jugador.
		if (!volando && vel < 0.03f) {
			s.proxSacude -= dt;
			if (s.proxSacude <= 0f) {
				s.sacude = 22f;
				// The next shake comes in 160..379 ticks, offset by entity id: id 10 at t 1000
				// gives 160 + 1370 % 220 = 210.
				s.proxSacude = 160 + (pl.getId() * 37 + (int) t) % 220;
			}
		}
		// A shake lasts 22 ticks, counting down by dt.
		if (s.sacude > 0f) s.sacude = Math.max(0f, s.sacude - dt);

		float temblor = s.sacude > 0f ? Mth.sin(((22f - s.sacude) / 22f) * (float) Math.PI) : 0f; // media onda, cero en los bordes
		// The last value maps vertical speed to -1..1, positive when falling: vy -0.2 gives 0.6.
		return new Alas.Anim(s.ab, s.fase, s.amp, s.giro, temblor, volando, planeo,
				Mth.clamp(-s.vy * 3f, -1f, 1f));
	}

	private static void dibujar(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		// Incremented before the early returns, so the counter advances every frame even when
		// nothing is drawn and old anchors cannot match.
		final int esteCuadro = cuadro++;
		if (PUESTOS.isEmpty() || roto) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 cam = e.getCamera().getPosition();
		PoseStack ps = e.getPoseStack();
		MultiBufferSource.BufferSource buf = Dibujo.FUENTE;
		float t = (mc.level.getGameTime() % 72000L) + pt; // reloj de la animacion

		try {
			for (Player pl : mc.level.players()) {
				String[] c = PUESTOS.get(pl.getUUID());
				if (c == null) continue;
				if (pl.isInvisible() || pl.isSpectator() || !pl.isAlive()) continue;
				// The local player is skipped in first person so its pieces do not cover the view.
				if (pl == mc.player && mc.options.getCameraType().isFirstPerson()) continue;

				double d2 = pl.distanceToSqr(cam);
				// Nothing is drawn beyond 48 blocks (2304 squared).
				if (d2 > 48 * 48) continue;
				// Detalle alto solo de cerca y fuera de movil.
				Dibujo.DETALLE = d2 < 20 * 20 && !Movil.ES;
				Vec3 pos = pl.getPosition(pt);
				// Luz a la altura del torso del jugador.
				BlockPos bp = BlockPos.containing(pos.x, pos.y + 1.2, pos.z);
				int luz = LevelRenderer.getLightColor(mc.level, bp);
				// LUZ and DETALLE are static values set per player; the finally block restores
				// them.
				Dibujo.LUZ = Dibujo.luzEn(mc.level, bp);
				float yawCuerpo = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot);
				float alto = pl.getBbHeight();
				Estado st = ESTADOS.computeIfAbsent(pl.getUUID(), k -> new Estado());
				Alas.Anim anim = animar(pl, st, t, yawCuerpo);
				// Ancla valida solo si se capturo en este cuadro y esta cerca del
				// jugador.
				Anclas an = ANCLAS.get(pl.getUUID());
				boolean anclado = false;
				if (an != null && an.cuadro == esteCuadro) {
					Vector3f tr = an.cuerpo.getTranslation(new Vector3f());
					// Both sides are camera-relative; a gap of 4 or more means the matrix is not
					// this player's current pose, so the fallback is used.
					anclado = tr.distance((float) (pos.x - cam.x),
							(float) (pos.y - cam.y), (float) (pos.z - cam.z)) < 4f;
				}
				// ---- Aura ----
				// Desde los pies del jugador.
				if (c.length > 2 && !c[2].isEmpty()) {
					ps.pushPose();
					ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
					AurasEpicas.dibujar(c[2], ps, buf, t, 1.25f, 0.02f, alto * 1.0f, true);
					ps.popPose();
				}
				// Alas: en la espalda, salvo planeando con elytra.
				if (c.length > 0 && !c[0].isEmpty() && !pl.isFallFlying()) {
					ps.pushPose();
					if (anclado) {
						// The captured matrix is multiplied onto the stage's stack top, the same
						// space Capa recorded in.
						aplicar(ps, an.cuerpo, an.cuerpoN);
						// Desde la caja del torso: un poco mas arriba y hacia
						// atras, escaladas y volteadas.
						ps.translate(0f, 0.115f, 0.15f);
						// 16/15 is the reciprocal of ESCALA (0.9375).
						ps.scale(16f / 15f, 16f / 15f, 16f / 15f);
						ps.mulPose(Axis.XP.rotationDegrees(180f));
					} else { // respaldo: caja sin capturar
						// Fallback: the wings sit 1.3 up and 0.15 back from the feet, turned by
						// the interpolated body yaw.
						ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
						ps.mulPose(Axis.YP.rotationDegrees(-yawCuerpo));
						ps.translate(0, 1.3, -0.15);
					}
					Alas.dibujar(c[0], ps, buf, t, anim, luz);
					ps.popPose();
				}
				// Pieza de cabeza.
				if (c.length > 1 && !c[1].isEmpty()) {
					ps.pushPose();
					// Cuernos y corona VIP siguen la cabeza; el resto flota encima
					// y se mece.
					boolean sigue = c[1].equals("cuernos") || c[1].equals("corona_vip");
					// Four cases: anchored and following the head; anchored and floating over the
					// head box; unanchored and following head yaw and pitch; unanchored and
					// floating above the bounding box.
					if (anclado && sigue) {
						aplicar(ps, an.cabeza, an.cabezaN);
						ps.scale(16f / 15f, 16f / 15f, 16f / 15f);
						// Se voltean para quedar derechos.
						ps.mulPose(Axis.XP.rotationDegrees(180f));
						ps.translate(0f, 0.38f, 0f);
					} else if (anclado) {
						// Sobre la parte alta de la caja de la cabeza, meciendose.
						Vector3f top = an.cabeza
								.transformPosition(new Vector3f(0f, -0.5f, 0f));
						// Model Y points down, so (0, -0.5, 0) is the top of the head box;
						// transformed by the captured matrix it becomes a camera-relative point.
						ps.translate(top.x, top.y, top.z);
						ps.translate(0f, 0.02f, 0f);
						mecer(ps, st);
					} else if (sigue) {
						ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
						ps.translate(0f, pl.getEyeHeight(pl.getPose()), 0f);
						ps.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(pt, pl.yHeadRotO, pl.yHeadRot)));
						ps.mulPose(Axis.XP.rotationDegrees(Mth.lerp(pt, pl.xRotO, pl.getXRot())));
						ps.translate(0.0, 0.26, 0.0); // justo arriba de la cabeza rotada
					} else {
						ps.translate(pos.x - cam.x, pos.y - cam.y + alto + 0.02, pos.z - cam.z);
						// Flota sobre el jugador y se mece con la velocidad.
						mecer(ps, st);
					}
					Disenos.cabeza(c[1], ps, buf, t, luz);
					ps.popPose();
				}
			}

			// One flush for all players keeps the whole frame's pieces in a single batch.
			buf.endBatch();
		} catch (Throwable err) {
			// El render de cosmeticos se apaga para siempre con el primer error.
			roto = true;
			// Geometry already buffered is still flushed; a second failure there is ignored so the
			// logged error is the first one.
			try { buf.endBatch(); } catch (Throwable ignore) {}
			WelvaTecCore.LOG.error("[Cosmeticos] render apagado", err);
		} finally {
			// Restaurar siempre la luz y el detalle globales de Dibujo.
			Dibujo.LUZ = 1f;
			Dibujo.DETALLE = true;
		}
	}

	/** Aplica la pose capturada de una caja: pose + su matriz de normales. */
	private static void aplicar(PoseStack ps, Matrix4f m, Matrix3f n) {
		// Both the pose and the normal matrix are multiplied, so shading turns with the geometry.
		ps.last().pose().mul(m);
		ps.last().normal().mul(n);
	}

	/**
	 * Mece el cosmetico de la cabeza segun la velocidad suavizada del estado:
	 * sube/baja con la vertical y se inclina con la horizontal.
	 */
	private static void mecer(PoseStack ps, Estado s) {
		// Falling at vy -0.2 lifts the piece by 0.05, and vz 0.1 pitches it by -6 degrees; both
		// tilts are capped at 14 degrees.
		ps.translate(0f, Mth.clamp(-s.vy * 0.25f, -0.06f, 0.08f), 0f); // sube/baja con la vel vertical
		ps.mulPose(Axis.XP.rotationDegrees(Mth.clamp(-s.vz * 60f, -14f, 14f)));  // inclinacion segun vz
		ps.mulPose(Axis.ZP.rotationDegrees(Mth.clamp(s.vx * 60f, -14f, 14f))); // ladeo segun vx
	}

}
