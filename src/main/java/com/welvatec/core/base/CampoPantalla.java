/*
 * Keeps track of which force-field block each player has open and sends its state to the client as
 * JSON. abrir records the player's dimension and block position, then sends a Red.Terminal packet
 * of the form {"parcial":"campo","campo":...}. accion accepts an action only after abrir, in the
 * same dimension, and within 10 blocks. It then hands the split action to the block entity and
 * resends the panel with the returned notice.
 */
package com.welvatec.core.base;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Panel del campo de fuerza. A diferencia del motor, las acciones del
 * campo no salen a comando: las resuelve el propio bloque.
 */
public final class CampoPantalla {

    /**
     * Holds one entry per player UUID. A later abrir overwrites the entry, and only "campo:cerrar"
     * removes it.
     */
    private static final Map<UUID, GlobalPos> VIENDO = new HashMap<>();

    private CampoPantalla() {
    }

    public static void abrir(ServerPlayer p, CampoBE be, String aviso) {
        VIENDO.put(p.getUUID(), GlobalPos.of(p.level().dimension(), be.getBlockPos()));
        JsonObject raiz = new JsonObject();
        raiz.addProperty("parcial", "campo");
        JsonObject campo = be.estado(p);
        if (aviso != null && !aviso.isEmpty()) campo.addProperty("aviso", aviso);
        raiz.add("campo", campo);
        PacketDistributor.sendToPlayer(p, new Red.Terminal(raiz.toString()));
    }

    public static void accion(ServerPlayer p, String a) {
        GlobalPos donde = VIENDO.get(p.getUUID());
        if (donde == null || donde.dimension() != p.level().dimension()) return;
        BlockPos pos = donde.pos();
        // A squared distance above 100 means the player is more than 10 blocks from the block, so
        // the action is dropped silently.
        if (p.blockPosition().distSqr(pos) > 100) return;
        if (a.equals("campo:cerrar")) {
            VIENDO.remove(p.getUUID());
            return;
        }
        if (!(p.level().getBlockEntity(pos) instanceof CampoBE be)) return;
        // The -1 limit keeps trailing empty parts, so "campo:x:" splits into ["campo","x",""].
        // Whatever be.accion returns is shown as the notice on the refreshed panel.
        abrir(p, be, be.accion(p, a.split(":", -1)));
    }
}
