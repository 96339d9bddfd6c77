/*
 * Draws a Contratado as a player-shaped humanoid with an armour layer, scaled to 15/16. Each frame
 * the texture comes from textura. If POR_NICK already holds a skin for the lowercase nick, that
 * skin is returned. Otherwise pedir starts one asynchronous profile and skin fetch per nick, and a
 * fallback from PIELES, picked by the piel index, is returned until the result is stored on the
 * client thread. Modelo runs the normal player animation and then overrides it: crouched with a
 * lowered head when herido, or both arms forward when apunta.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.campamento.Contratado;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

/**
 * Render del contratado: modelo de jugador con capa de armadura.
 *
 * La textura es el skin del jugador cuyo nick lleva el contrato: se pide el
 * perfil una sola vez por nick y se guarda en cache. Mientras no llega (o si
 * falla) se usa una de las pieles de respaldo segun el indice de piel.
 */
public class ContratadoRenderer extends HumanoidMobRenderer<Contratado,
		PlayerModel<Contratado>> {

	/** Pieles de respaldo del contratado. */
	public static final ResourceLocation[] PIELES = new ResourceLocation[24];

	static {
		// Builds 24 fallback textures, contratado_0 to contratado_23, in the clubzcore namespace.
		for (int i = 0; i < PIELES.length; i++) {
			PIELES[i] = ResourceLocation.fromNamespaceAndPath("clubzcore",
					"textures/entity/contratado/contratado_" + i + ".png");
		}
	}

	/** Skins ya resueltos por nick (en minusculas). */
	private static final Map<String, ResourceLocation> POR_NICK = new ConcurrentHashMap<>();
	/** Nicks cuya peticion ya se hizo. */
	private static final Set<String> PEDIDOS = ConcurrentHashMap.newKeySet();

	public ContratadoRenderer(EntityRendererProvider.Context ctx) {
		// The standard player layer becomes the body, with a 0.5 shadow radius; the armour layer
		// uses the player's inner and outer armour layers so worn armour fits this body.
		super(ctx, new Modelo(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5F);
		// Capa de armadura con los modelos de armadura del jugador.
		addLayer(new HumanoidArmorLayer<>(this,
				new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
				new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
				ctx.getModelManager()));
	}

	@Override
	public ResourceLocation getTextureLocation(Contratado c) {
		// Called every frame, so a nick still pending reaches pedir again each time, and pedir
		// returns at once after the first request.
		return textura(c.piel(), c.skinNick());
	}

	/** Skin del jugador si ya llego; si no, la piel de respaldo. */
	public static ResourceLocation textura(int piel, String nick) {
		// A null or empty nick skips both the cache and the request.
		if (nick != null && !nick.isEmpty()) {
			// Lowercasing with Locale.ROOT makes every spelling of one nick share one cache entry
			// and one request.
			ResourceLocation real = POR_NICK.get(nick.toLowerCase(Locale.ROOT));
			if (real != null) return real;
			pedir(nick);
		}
		// floorMod keeps the index in 0..23 even for negative values: piel -1 gives 23 and piel 25
		// gives 1.
		return PIELES[Math.floorMod(piel, PIELES.length)];
	}

	/** Pide el perfil del nick y, con el skin ya cargado, guarda la textura. */
	private static void pedir(String nick) {
		String key = nick.toLowerCase(Locale.ROOT);
		// The key is never removed, so a fetch that finds no profile or skin leaves that nick on
		// its fallback for the rest of the run.
		if (!PEDIDOS.add(key)) return; // ya se pidio (la respuesta puede estar en camino)
		try {
			Minecraft mc = Minecraft.getInstance();
			SkullBlockEntity.fetchGameProfile(nick)
					.thenCompose(op -> op.isPresent()
							? mc.getSkinManager().getOrLoad(op.get())
							: CompletableFuture.completedFuture(null))
					.thenAccept(skin -> {
						// The map write is posted to the client thread; the next textura call
						// after it runs returns the real skin.
						if (skin != null) mc.execute(() -> POR_NICK.put(key, skin.texture()));
					});
		} catch (Throwable ignore) {
			// sin perfil: se queda con la piel de respaldo
		}
	}

	@Override
	protected void scale(Contratado c, PoseStack ps, float parcial) {
		ps.scale(0.9375F, 0.9375F, 0.9375F);
	}

	/**
	 * PlayerModel de brazos anchos (false). Agachado cuando esta herido y con
	 * los brazos al frente cuando apunta.
	 */
	static class Modelo extends PlayerModel<Contratado> {

		Modelo(ModelPart parte) {
			// false selects the wide-arm variant of the player model.
			super(parte, false);
		}

		@Override
		public void setupAnim(Contratado c, float swing, float mov, float edad,
				float yaw, float pitch) {
			// Set before the parent call, because the parent reads crouching when it poses the
			// body and legs.
			crouching = c.herido();
			super.setupAnim(c, swing, mov, edad, yaw, pitch);
			if (c.herido()) {
				// Herido: cabeza inclinada hacia abajo.
				head.xRot = 0.5f;
				// hat is a separate part, so it copies the tilted head to stay on it; returning
				// here means a wounded entity never shows the aiming pose.
				hat.copyFrom(head);
				return;
			}
			if (!c.apunta()) return;
			// Apuntando: ambos brazos al frente siguiendo la mirada, el izquierdo
			// algo mas girado hacia adentro.
			float pitchBrazo = -1.5707964f + head.xRot;
			// Head pitch minus π/2: a level head (0) puts the arms straight forward at -1.5708,
			// and looking down by 0.3 gives -1.2708.
			rightArm.xRot = pitchBrazo;
			rightArm.yRot = head.yRot - 0.1f;
			rightArm.zRot = 0;
			leftArm.xRot = pitchBrazo;
			leftArm.yRot = head.yRot + 0.55f;
			leftArm.zRot = 0;
			// The sleeves are copied only after the arms are final; otherwise the outer skin layer
			// would keep the parent's arm pose.
			rightSleeve.copyFrom(rightArm);
			leftSleeve.copyFrom(leftArm);
		}
	}
}
