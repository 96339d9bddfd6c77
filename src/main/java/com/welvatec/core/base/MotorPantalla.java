/*
 * Builds and dispatches the engine panel. enviar parses block data that must include x, y and z,
 * remembers which engine the player is viewing, adds a summary of a nearby force field, and sends
 * it as a {"parcial":"motor"} packet. accion turns panel actions into "motor panel ..." commands,
 * run with permission level 4 and suppressed output, after checking the dimension and a 10-block
 * distance. Separately, area and alTick show a player the outline of a zone as dust particles for
 * about 30 seconds, redrawn every 10 server ticks. Both features keep per-player state in static
 * maps keyed by UUID.
 */
package com.welvatec.core.base;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Armado y despacho de la pantalla del motor. Las acciones salen a un
 * comando interno (motor panel ...) que corre con permiso de nivel 4.
 */
public final class MotorPantalla {

    /**
     * Holds one engine position per player. enviar overwrites it, and only "motor:cerrar" removes
     * it.
     */
    private static final Map<UUID, GlobalPos> VIENDO = new HashMap<>();

    private MotorPantalla() {
    }

    public static void enviar(ServerPlayer p, String json) {
        try {
            // A parse error, missing coordinates, or a missing key in a field summary is caught
            // below and only logged. No packet is sent in that case.
            JsonObject datos = JsonParser.parseString(json).getAsJsonObject();
            BlockPos pos = new BlockPos(datos.get("x").getAsInt(),
                    datos.get("y").getAsInt(), datos.get("z").getAsInt());
            VIENDO.put(p.getUUID(), GlobalPos.of(p.level().dimension(), pos));
            // Overwrites any "campo" key that came in with the data.
            datos.add("campo", campoCerca(p, pos));
            JsonObject raiz = new JsonObject();
            raiz.addProperty("parcial", "motor");
            raiz.add("motor", datos);
            PacketDistributor.sendToPlayer(p, new Red.Terminal(raiz.toString()));
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Motor] panel", e);
        }
    }

    /** Resumen del primer campo de fuerza hallado a 8 bloques o menos del motor. */
    private static JsonObject campoCerca(ServerPlayer p, BlockPos motor) {
        // Starts with "hay" false, so the client gets a valid summary even when no field is found.
        JsonObject resumen = new JsonObject();
        resumen.addProperty("hay", false);
        // Scans a 17×17×17 cube (4913 positions) in iteration order and stops at the first
        // CampoBE. The result is the first one found in that order, not necessarily the nearest.
        for (BlockPos b : BlockPos.betweenClosed(motor.offset(-8, -8, -8),
                motor.offset(8, 8, 8))) {
            if (!(p.level().getBlockEntity(b) instanceof CampoBE be)) continue;
            JsonObject c = be.estado(p);
            resumen.addProperty("hay", true);
            // Expects estado, nivel, energia and max in the field's state. If one is missing, get
            // returns null and the call throws out to enviar's catch.
            resumen.addProperty("estado", c.get("estado").getAsString());
            resumen.addProperty("nivel", c.get("nivel").getAsInt());
            resumen.addProperty("energia", c.get("energia").getAsInt());
            resumen.addProperty("max", c.get("max").getAsInt());
            resumen.addProperty("radio", be.radio());
            break;
        }
        return resumen;
    }

    public static void accion(ServerPlayer p, String a) {
        GlobalPos donde = VIENDO.get(p.getUUID());
        // Closing is checked before the distance test, so a player can close the panel from any
        // distance within the same dimension.
        if (donde == null || donde.dimension() != p.level().dimension()) return;
        if (a.equals("motor:cerrar")) {
            VIENDO.remove(p.getUUID());
            return;
        }
        BlockPos pos = donde.pos();
        if (p.blockPosition().distSqr(pos) > 100) return; // se alejó del motor
        // Autorizar / desautorizar viajan con un nick que no se saca de
        // la lista de acciones fijas:
        if (a.startsWith("motor:aut:") || a.startsWith("motor:desaut:")) {
            // The nick is the text after the last colon, stripped of every character outside A-Z,
            // a-z, 0-9 and _. For example, "motor:aut:Ana-1" becomes "Ana1". An empty result or
            // one longer than 16 characters is rejected.
            String nick = a.substring(a.lastIndexOf(':') + 1).replaceAll("[^A-Za-z0-9_]", "");
            if (nick.isEmpty() || nick.length() > 16) return;
            CommandSourceStack fuente = p.createCommandSourceStack()
                    .withPermission(4).withSuppressedOutput();
            // Builds, for example, "motor panel autorizar 10 64 -3 Ana1", run with level 4 and no
            // chat output.
            p.server.getCommands().performPrefixedCommand(fuente,
                    "motor panel " + (a.startsWith("motor:aut:") ? "autorizar" : "desautorizar")
                            + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + nick);
            return;
        }

        // Keeps only the lowercase letters after "motor:", so the action cannot add spaces or
        // extra arguments to the command. For example, "motor:encender" stays "encender".
        String acc = a.substring("motor:".length()).replaceAll("[^a-z]", "");
        if (acc.isEmpty()) return;
        CommandSourceStack fuente = p.createCommandSourceStack()
                .withPermission(4)          // nivel OP
                .withSuppressedOutput();    // sin spam en el chat del compa
        p.server.getCommands().performPrefixedCommand(fuente,
                "motor panel " + acc + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    // --- Señal de área: caja de partículas alrededor de una zona ---

    /** Muestra al jugador durante unos 30 s el contorno de la zona indicada. */
    public static void area(ServerPlayer p, int x, int y, int z, int radio, int alto) {
        // The array holds x, y, z, radius, half-height and remaining ticks. 600 ticks is 30
        // seconds at 20 ticks per second. Calling this again replaces the player's previous zone.
        AREA.put(p.getUUID(), new int[]{x, y, z, radio, alto, 600});
    }

    /**
     * RGB components from 0 to 1, followed by the particle scale.
     */
    private static final DustParticleOptions VERDE = new DustParticleOptions(
            new Vector3f(0.36F, 1.0F, 0.54F), 1.6F);
    private static final DustParticleOptions AMBAR = new DustParticleOptions(
            new Vector3f(1.0F, 0.78F, 0.3F), 1.2F);

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs on every 10th tick and subtracts 10 each time, so 600 lasts 60 runs.
        if (AREA.isEmpty() || e.getServer().getTickCount() % 10 != 0) return;
        Iterator<Map.Entry<UUID, int[]>> it = AREA.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> en = it.next();
            int[] d = en.getValue();
            d[5] -= 10;
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
            // Drops the entry when the player is offline or the time has run out.
            if (p == null || d[5] <= 0) {
                it.remove();
                continue;
            }
            ServerLevel nivel = p.serverLevel();
            int radio = d[3];
            // The box runs from block edge to block edge. For example, x=100 and radius 5 give 95
            // to 106, which is 11 blocks wide.
            double x0 = d[0] - radio;
            double x1 = d[0] + radio + 1;
            double z0 = d[2] - radio;
            double z1 = d[2] + radio + 1;
            // Aristas verticales de la caja, sólo cerca de la altura del jugador.
            DustParticleOptions COLOR = VERDE;
            // The vertical span is y−alto to y+alto+1, clipped to between 12 below and 16 above
            // the player's feet. One particle is placed per block at each corner.
            for (double cy = Math.max(d[1] - d[4], p.getY() - 12); cy <= Math.min(d[1] + d[4] + 1, p.getY() + 16); cy += 1) {
                // Sent only to this player. The true flag lets the particle show even at long
                // range.
                nivel.sendParticles(p, COLOR, true, x0, cy, z0, 1, 0, 0, 0, 0);
                nivel.sendParticles(p, COLOR, true, x1, cy, z0, 1, 0, 0, 0, 0);
                nivel.sendParticles(p, COLOR, true, x0, cy, z1, 1, 0, 0, 0, 0);
                nivel.sendParticles(p, COLOR, true, x1, cy, z1, 1, 0, 0, 0, 0);
            }
            // Contornos horizontales: uno verde a la altura de los ojos y,
            // en ámbar, piso y techo si quedan a 20 bloques o menos.
            double[] ys = {p.getEyeY() - 0.5, d[1] - d[4], d[1] + d[4] + 1};
            for (int t = 0; t < ys.length; t++) {
                double y = ys[t];
                // Eye level is always drawn. The floor and ceiling are skipped when they are more
                // than 20 blocks from the player's feet.
                if (t > 0 && Math.abs(y - p.getY()) > 20) continue;
                DustParticleOptions color = t == 0 ? VERDE : AMBAR;
                for (double px = x0; px <= x1; px += 1) {
                    nivel.sendParticles(p, color, true, px, y, z0, 1, 0, 0, 0, 0);
                    nivel.sendParticles(p, color, true, px, y, z1, 1, 0, 0, 0, 0);
                }
                for (double pz = z0; pz <= z1; pz += 1) {
                    nivel.sendParticles(p, color, true, x0, y, pz, 1, 0, 0, 0, 0);
                    nivel.sendParticles(p, color, true, x1, y, pz, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Holds one entry per player. alTick removes entries once they expire or their player is no
     * longer online.
     */
    private static final Map<UUID, int[]> AREA = new HashMap<>();
}
