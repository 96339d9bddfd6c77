/*
 * After each client tick, buscar casts a short ray from the camera and stores in objetivo the id
 * of the first visible player it hits, or -1 if none. The name tag event then forces the tag on
 * for that one player only. Every other entity keeps the game's usual visibility decision.
 */
package com.welvatec.core.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Muestra el nombre del jugador al que miras: raycast corto por el eje de visión cada tick y se fuerza
 * el render de su nameplate, con el estilo normal del juego.
 */
public final class NombreAlMirar {

    private NombreAlMirar() {}

    private static final double DISTANCIA = 5.0;
    private static int objetivo = -1;

    public static void registrar() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> objetivo = buscar());

        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            if (objetivo != -1 && e.getEntity() instanceof Player && e.getEntity().getId() == objetivo) {
                e.setCanRender(TriState.TRUE);
            }
        });
    }

    private static int buscar() {
        Minecraft mc = Minecraft.getInstance();
        Entity yo = mc.getCameraEntity();
        // The camera entity can differ from the local player, so both are checked, and the local
        // player is excluded by identity in the filter below.
        if (yo == null || mc.level == null || mc.player == null) return -1;

        Vec3 ojo = yo.getEyePosition(1F);
        Vec3 fin = ojo.add(yo.getViewVector(1F).scale(DISTANCIA));
        // si hay una pared antes, ya no miras al que está del otro lado
        HitResult bloque = mc.level.clip(new ClipContext(ojo, fin, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, yo));
        if (bloque.getType() != HitResult.Type.MISS) fin = bloque.getLocation();

        // The search box covers the whole shortened ray plus one block on each side, so players
        // near the line are tested.
        AABB caja = yo.getBoundingBox().expandTowards(fin.subtract(ojo)).inflate(1.0);
        EntityHitResult r = ProjectileUtil.getEntityHitResult(yo, ojo, fin, caja,
                ent -> ent instanceof Player && ent != mc.player && !ent.isSpectator() && !ent.isInvisible(),
                ojo.distanceToSqr(fin));
        return r == null ? -1 : r.getEntity().getId();
    }
}
