/*
 * Renders a Cuerpo by drawing, through the entity render dispatcher, a cached sample entity of the
 * type id it stores, laid on its side. muestra keeps one instance per type and skin key and
 * rebuilds it when the level differs. Because one instance serves every body with that key, render
 * resets its position, rotations and hurt and death timers before each draw. Failures in building
 * or drawing are caught, so that body is skipped only for that frame.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.bandidos.Bandido;
import com.welvatec.core.bandidos.Cuerpo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Cuerpo caido: se dibuja una MUESTRA (otra instancia del tipo de entidad del
 * cuerpo, con su piel si es un bandido) acostada, usando el
 * EntityRenderDispatcher para que resuelva el render de ese tipo.
 *
 * Los errores al crear o dibujar la muestra se tragan: ese cuerpo se salta en
 * el cuadro y se reintenta en el siguiente.
 */
public class CuerpoRenderer extends EntityRenderer<Cuerpo> {

	/** Una muestra por (tipo, piel); se reusa entre renders del mismo mundo. */
	private static final Map<String, Entity> MUESTRAS = new HashMap<>();

	public CuerpoRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		this.shadowRadius = 0; // sin sombra
	}

	private static Entity muestra(Cuerpo c) {
		// The key joins type and skin, so bandits with different piel values get separate
		// instances.
		String clave = c.tipo() + "#" + c.piel();
		Entity e = MUESTRAS.get(clave);
		// An instance from another level is rebuilt instead of reused.
		if (e != null && e.level() == c.level()) return e;
		// Samples from a level other than the current one are dropped so that level can be freed.
		MUESTRAS.values().removeIf(m -> m.level() != c.level());
		EntityType<?> t = BuiltInRegistries.ENTITY_TYPE
				.getOptional(ResourceLocation.tryParse(c.tipo())).orElse(null);
		// A type id that resolves to no registered type yields null, and the body is not drawn.
		if (t == null) return null;
		e = t.create(c.level());
		if (e == null) return null;
		// Only a Bandido receives the skin index.
		if (e instanceof Bandido b) b.pielCliente(c.piel());
		MUESTRAS.put(clave, e);
		return e;
	}

	@Override
	public void render(Cuerpo cuerpo, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int luz) {
		Entity e;
		try {
			e = muestra(cuerpo);
		} catch (Throwable roto) {
			e = null; // una muestra rota no justifica tirar el frame entero
		}
		if (e == null) return;
		// Se gira segun el cuerpo y se acuesta la muestra 90 grados.
		ps.pushPose();
		// Applied to the model in reverse order: it is first laid down by the Z rotation, then
		// raised 0.22, then turned by the body's yaw.
		ps.mulPose(Axis.YP.rotationDegrees(-cuerpo.getYRot()));
		ps.translate(0, 0.22, 0);
		ps.mulPose(Axis.ZP.rotationDegrees(90f)); // de pie a acostado
		// The shared instance must be reset every time. Zeroing the O fields too stops
		// interpolation from blending in a previous body's pose, and zero hurt and death times
		// avoid the hurt flash and the death tilt.
		e.setPos(cuerpo.getX(), cuerpo.getY(), cuerpo.getZ());
		e.setYRot(0f);
		e.setXRot(0f);
		if (e instanceof LivingEntity l) {
			l.yBodyRotO = l.yBodyRot = 0f;
			l.yHeadRotO = l.yHeadRot = 0f;
			l.hurtTime = 0;
			l.deathTime = 0;
		}
		try {
			// The offsets are zero because the stack already sits at this body's position.
			Minecraft.getInstance().getEntityRenderDispatcher()
					.render(e, 0d, 0d, 0d, 0f, 0f, ps, buf, luz);
		} catch (Throwable alRenderizar) {
			// Cuerpo salteado por este frame; el siguiente lo vuelve a intentar.
		}
		ps.popPose();
		// The parent still runs, but shouldShowName returns false, so no name tag is drawn.
		super.render(cuerpo, yaw, pt, ps, buf, luz);
	}

	@Override
	protected boolean shouldShowName(Cuerpo c) {
		return false;
	}

	@Override
	public ResourceLocation getTextureLocation(Cuerpo c) {
		// Nothing is drawn with this texture; the sample's own renderer picks its texture.
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
