/*
 * Draws an assistant entity each frame. It picks a face item from the expression and a blink
 * timer, dyes it, and smooths the entity's horizontal velocity per id. Then, inside one pushed
 * pose, it draws the aura, the body or a costume mesh with extras, and a hat tilted by that
 * velocity. Shared `Dibujo` light and detail flags are set before drawing and restored in finally,
 * then vanilla entity rendering runs.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.asistente.Asistente;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.economia.Registro;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;

/**
 * Renderer del asistente: cara (o malla de disfraz), aura, extras del disfraz
 * y sombrero que se inclina con el movimiento.
 */
public class AsistenteRenderer extends EntityRenderer<Asistente> {

    public AsistenteRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.15f;
        this.shadowStrength = 0.4f;
    }

    /** por asistente: velocidad X/Z suavizada y último instante dibujado */
    private final Map<Integer, float[]> inercia = new HashMap<>();

    /** id de cosmético de la categoría por índice; "" si ninguno */
    private static String idDe(String cat, int i) {
        List<Asistentes.Cos> l = Asistentes.COSMETICOS.get(cat);
        // Index 0, an out-of-range index or an unknown category all give "".
        return (l != null && i > 0 && i < l.size()) ? l.get(i).id() : "";
    }

    @Override
    public void render(Asistente a, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int luz) {
        long gt = a.level().getGameTime();
        // Time wraps every 72000 ticks, keeping the float small enough for fractional precision.
        float t = gt % 72000L + pt;
        // cosmeticos (slot 0 = vacío = ninguno equipado)
        String som = idDe("sombrero", a.sombrero());
        String aura = idDe("aura", a.aura());
        String dis = idDe("disfraz", a.disfraz());
        // parpadeo ocasional (3 ticks cada 90, desfasado por asistente) y
        // cara: 0 neutra · 1 felicidad · 2 alerta
        boolean parpadea = (gt + a.getId() * 7L) % 90 < 3;
        ItemLike like = switch (a.cara()) {
            case 1 -> Registro.ASISTENTE_FELIZ.get();
            case 2 -> Registro.ASISTENTE_ALERTA.get();
            default -> parpadea ? Registro.ASISTENTE_PARPADEO.get()
                    : Registro.ASISTENTE.get();
        };
        ItemStack cara = new ItemStack(like);
        // color del disfraz si lo define; si no, el del asistente
        int color = Disenos.colorDisfraz(dis, t, a.getId());
        cara.set(DataComponents.DYED_COLOR,
                new DyedItemColor(
                        color >= 0 ? color : a.color(), false));

        // giro interpolado entre ticks
        float giro = Mth.rotLerp(pt, a.yRotO, a.getYRot());
        float tiembla = Disenos.temblor(dis, t, a.getId());

        // INERCIA: suavizado exponencial de la velocidad horizontal, con dt
        // acotado; la usa el sombrero para inclinarse
        if (inercia.size() > 256) inercia.clear(); // tope para que el mapa no crezca sin fin
        float[] in = inercia.computeIfAbsent(a.getId(), k -> new float[3]);
        // The first frame uses dt 1. The clamp to 0-3 also turns the backward jump at the 72000
        // wrap into 0.
        float dt = in[2] == 0 ? 1f : Mth.clamp(t - in[2], 0, 3);
        in[2] = t;
        // Closes 15% of the gap per tick, e.g. about 39% when dt is 3.
        float kin = 1f - (float) Math.pow(0.85, dt);
        in[0] += ((float) (a.getX() - a.xo) - in[0]) * kin;
        in[1] += ((float) (a.getZ() - a.zo) - in[1]) * kin;

        // estado de dibujo compartido, se restaura en finally; el detalle solo
        // se dibuja a menos de 20 bloques de la cámara
        Dibujo.DETALLE = a.distanceToSqr(entityRenderDispatcher.camera.getPosition()) < 400;
        Dibujo.LUZ = Dibujo.luzEn(a.level(), a.blockPosition());
        // luz de bloque mínima de 4
        int luzCuerpo = LightTexture.pack(Math.max(LightTexture.block(luz), 4), LightTexture.sky(luz));
        pose.pushPose();
        try {
            pose.translate(tiembla, 0.22, 0);

            // aura, antes de orientar el cuerpo
            if (!aura.isEmpty())
                AurasEpicas.dibujar(aura, pose, buf, t, 0.62f, -0.35f, 0.5f, false);

            // orienta según el giro y balancea
            pose.mulPose(Axis.YP.rotationDegrees(-giro));
            // Nods ±6 degrees.
            pose.mulPose(Axis.XP.rotationDegrees(
                    (float) Math.sin(t * 0.12) * 6f));
            pose.scale(0.5f, 0.5f, 0.5f);
            String malla = Disenos.mallaDisfraz(dis);
            if (malla != null) {
                // la malla del disfraz sustituye al cuerpo; lo de encima se
                // coloca y escala sobre ella
                Malla.de(malla).dibujar(pose, buf, luzCuerpo, -1);
                pose.translate(0, 0.43f, 0);
                pose.scale(0.6f, 0.6f, 0.6f);
            } else {
                Minecraft.getInstance().getItemRenderer().renderStatic(cara,
                        ItemDisplayContext.FIXED, luzCuerpo,
                        OverlayTexture.NO_OVERLAY, pose, buf, a.level(), a.getId());
                if (!dis.isEmpty()) Disenos.extrasDisfraz(dis, pose, buf, t, luzCuerpo);
            }

            // SOMBRERO: se inclina según la velocidad relativa al giro, con un
            // leve vaivén propio
            if (!som.isEmpty()) {
                double g = Math.toRadians(giro);
                // Rotates world velocity into the body's frame: lx is sideways, lz is forward.
                float lx = (float) (in[0] * Math.cos(g) + in[1] * Math.sin(g));
                float lz = (float) (-in[0] * Math.sin(g) + in[1] * Math.cos(g));
                pose.translate(0, 0.45f, 0); // pivote de la inclinación
                // 120 degrees per block/tick, clamped to ±20; e.g. 0.1 forward tilts −12 degrees.
                pose.mulPose(Axis.XP.rotationDegrees(Mth.clamp(-lz * 120f, -20f, 20f)));
                pose.mulPose(Axis.ZP.rotationDegrees(
                        Mth.clamp(lx * 120f, -20f, 20f)
                                + Mth.sin(t * 0.07f + a.getId()) * 2.5f));
                pose.translate(0, -0.45f, 0);
                Disenos.sombrero(som, pose, buf, t, luzCuerpo);
            }
        } catch (Throwable ignored) {
            // un diseño roto no debe tumbar el render
        } finally {
            pose.popPose();
            // Other renders reading `Dibujo` get full light and detail again.
            Dibujo.LUZ = 1f; // restaurar el estado compartido
            Dibujo.DETALLE = true;
        }

        super.render(a, yaw, pt, pose, buf, luz);
    }

    @Override
    public ResourceLocation getTextureLocation(Asistente a) {
        return ResourceLocation.fromNamespaceAndPath("clubzcore", "textures/item/asistente_cuerpo.png");
    }
}
