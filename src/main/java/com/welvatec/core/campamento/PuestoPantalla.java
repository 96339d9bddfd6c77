/*
 * Serves the "campamento" panel: abrir records in VIENDO which post a player is viewing, builds a
 * JSON snapshot with estado and sends it as a Red.Terminal packet. Panel buttons come back to
 * accion as "camp:..." command strings. accion acts only after a prior abrir in the same
 * dimension, and only when the player is close to the post and owns it. It then normally reopens
 * the panel with a short notice. contratar charges the bank balance and spawns a new Contratado
 * beside the post. Notices beginning with "!" mark failures.
 */
package com.welvatec.core.campamento;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tacz.guns.api.item.IGun;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ⚑ Panel de mando (parcial "campamento"): contratar soldados con el saldo del banco,
 * dar órdenes a cada uno (seguir/guardia), llamarlos, ver su equipo y despedirlos.
 */
public final class PuestoPantalla {

    /** Quién está viendo qué puesto (la pantalla recuerda el sitio). */
    private static final Map<UUID, GlobalPos> VIENDO = new HashMap<>();

    private PuestoPantalla() {}

    /**
     * Called on first use of the block and again after each handled command. aviso is an optional
     * notice added to the snapshot and is skipped when null or empty.
     */
    public static void abrir(ServerPlayer jugador, PuestoBE be, String aviso) {
        // Overwrites any earlier entry for this player, so accion always works against the last
        // post opened; entries are removed only by camp:cerrar.
        VIENDO.put(jugador.getUUID(), GlobalPos.of(jugador.level().dimension(), be.getBlockPos()));
        JsonObject o = new JsonObject();
        o.addProperty("parcial", "campamento");
        JsonObject c = estado(jugador, be);
        if (aviso != null && !aviso.isEmpty()) c.addProperty("aviso", aviso);
        o.add("campamento", c);
        PacketDistributor.sendToPlayer(jugador, new Red.Terminal(o.toString()));
    }

    /**
     * Combines bank data, Campamento's contract records and, for hires whose entity is loaded,
     * live entity data; unloaded hires only report their last stored coordinates.
     */
    static JsonObject estado(ServerPlayer jugador, PuestoBE be) {
        JsonObject o = new JsonObject();
        BlockPos pos = be.getBlockPos();
        o.addProperty("x", pos.getX()); o.addProperty("y", pos.getY()); o.addProperty("z", pos.getZ());
        o.addProperty("precio", Campamento.precio());
        o.addProperty("sueldo", Campamento.sueldo());
        o.addProperty("saldo", Economia.get().saldo(jugador.getUUID()));
        o.addProperty("max", Campamento.cupo(jugador));
        int dep = 0;
        // Counts occupied slots, not items, so a slot holding a stack of 64 counts once.
        for (int i = 0; i < be.deposito.getContainerSize(); i++) if (!be.deposito.getItem(i).isEmpty()) dep++;
        o.addProperty("deposito", dep);
        JsonArray gente = new JsonArray();
        long ahora = System.currentTimeMillis();
        for (String id : Campamento.de(jugador.getUUID())) {
            JsonObject k = Campamento.contrato(UUID.fromString(id));
            // Dismissed contracts stay in the records with a "despedido" flag and are skipped
            // here, the same way contratar skips them when counting the quota.
            if (k == null || k.has("despedido")) continue;
            JsonObject g = new JsonObject();
            g.addProperty("id", id);
            g.addProperty("nombre", k.get("nombre").getAsString());
            g.addProperty("oficio", k.get("oficio").getAsString());
            // Minutes until the next payment, floored at zero. For example, proximo 150000 ms
            // ahead gives 150000/60000 = 2; an overdue payment shows 0, not a negative value.
            g.addProperty("pago", Math.max(0, (k.get("proximo").getAsLong() - ahora) / 60000));
            g.addProperty("deuda", k.get("deuda").getAsInt());
            Contratado c = Campamento.buscar(jugador.server, UUID.fromString(id));
            if (c != null) {
                g.addProperty("cargado", true);
                g.addProperty("piel", c.piel());
                g.addProperty("vida", Math.round(c.getHealth()));
                g.addProperty("vidaMax", Math.round(c.getMaxHealth()));
                // Converts wounded ticks to seconds at 20 ticks per second with integer division:
                // 130 ticks shows 6.
                g.addProperty("herido", c.herido() ? c.heridoTicks / 20 : 0);
                // Any orden value other than 1 is reported as following.
                g.addProperty("orden", c.orden == 1 ? "guardia" : "seguir");
                g.addProperty("oficioN", c.oficio());
                g.addProperty("skin", c.skinNick());
                ItemStack arma = c.getMainHandItem();
                g.addProperty("arma", arma.isEmpty() ? "" : arma.getHoverName().getString());
                g.addProperty("fuego", IGun.getIGunOrNull(arma) != null);
                g.addProperty("balas", c.balas);
                g.addProperty("municion", c.municionEnMochila());
                g.addProperty("bajas", c.bajas);
                // Whole-block distance, truncated, when both are in the same level; otherwise -1.
                g.addProperty("dist", c.level() == jugador.level()
                        ? (int) Math.sqrt(c.distanceToSqr(jugador)) : -1);
            } else {
                g.addProperty("cargado", false);
                g.addProperty("donde", k.get("x").getAsInt() + " " + k.get("y").getAsInt() + " " + k.get("z").getAsInt());
            }
            gente.add(g);
        }
        // cupo is the number of hires listed here, while max above is the allowed limit.
        o.addProperty("cupo", gente.size());
        o.add("gente", gente);
        return o;
    }

    /**
     * Expects "camp:<action>[:<uuid>[:<arg>]]". Any failed check returns silently without
     * resending the panel.
     */
    public static void accion(ServerPlayer jugador, String comando) {
        GlobalPos g = VIENDO.get(jugador.getUUID());
        // Ignores players who never opened a post or who have changed dimension since they did.
        if (g == null || g.dimension() != jugador.level().dimension()) return;
        // Closing works from any distance; it only forgets the post and sends nothing back.
        if (comando.equals("camp:cerrar")) { VIENDO.remove(jugador.getUUID()); return; }
        BlockPos pos = g.pos();
        // distSqr above 100 means more than 10 blocks away. For example, 8 blocks east and 7 north
        // gives 64 + 49 = 113, which is refused.
        if (jugador.blockPosition().distSqr(pos) > 100) return; // lejos del puesto → fuera
        // The block entity and ownership are checked again on every command, because the block may
        // have been broken or changed hands since the panel opened.
        if (!(jugador.level().getBlockEntity(pos) instanceof PuestoBE be)
                || (!be.esDueno(jugador) && !jugador.hasPermissions(2))) return;

        // A limit of -1 keeps trailing empty fields, so "camp:orden:<uuid>:" splits into four
        // parts.
        String[] x = comando.split(":", -1);
        String aviso = null;
        switch (x[1]) {
            case "contratar" -> aviso = contratar(jugador, be);
            case "cuaderno" -> {
                boolean tiene = false;
                // Scans every slot and hands out a notebook only when none is found anywhere in
                // the inventory.
                for (int i = 0; i < jugador.getInventory().getContainerSize(); i++)
                    tiene |= jugador.getInventory().getItem(i).is(Campamento.CUADERNO.get());
                if (tiene) aviso = "!Ya tienes un Cuaderno de órdenes en el inventario.";
                else {
                    Contratado.dar(jugador, new ItemStack(Campamento.CUADERNO.get()));
                    aviso = "Toma tu Cuaderno de órdenes: clic derecho a uno de tus contratados para elegirlo.";
                }
            }
            case "deposito" -> {
                // The chest menu works directly on the block entity's deposit container, so
                // changes made in it apply to the stored items.
                jugador.openMenu(new SimpleMenuProvider((id, inv, jp) ->
                        ChestMenu.threeRows(id, inv, be.deposito), Component.literal("Depósito del Puesto")));
                return; // se abre el cofre en vez del panel
            }
            case "orden", "llamar", "despedir", "equipo" -> {
                // camp:orden:<uuid>:seguir|guardia · camp:llamar:<uuid> · camp:despedir:<uuid> · camp:equipo:<uuid>
                if (x.length < 3) return;
                UUID id;
                try { id = UUID.fromString(x[2]); } catch (Exception e) { return; }
                JsonObject k = Campamento.contrato(id);
                // Commands for a hire owned by someone else are ignored, even for an operator who
                // passed the post check above.
                if (k == null || !jugador.getUUID().toString().equals(k.get("dueno").getAsString())) return;
                Contratado c = Campamento.buscar(jugador.server, id);
                // Dismissal works whether or not the entity is loaded: a loaded hire goes through
                // despedir, while an unloaded one only gets the flag set and the records saved.
                if (x[1].equals("despedir")) {
                    if (c != null) c.despedir(jugador);
                    else { k.addProperty("despedido", true); Campamento.guardar(); }
                    aviso = k.get("nombre").getAsString() + " ya no trabaja para ti.";
                } else if (c == null) {
                    aviso = "!" + k.get("nombre").getAsString() + " está lejos ("
                            + k.get("x").getAsInt() + " " + k.get("z").getAsInt() + "). Acércate para darle órdenes.";
                } else if (x[1].equals("equipo")) {
                    // 144 is 12 blocks squared.
                    if (c.level() != jugador.level() || c.distanceToSqr(jugador) > 144) {
                        aviso = "!Acércate a " + c.nombre() + " para ver su equipo (o usa Llamar).";
                    } else { c.abrirEquipo(jugador); return; } // se abre su equipo en vez del panel
                } else if (x[1].equals("orden") && x.length > 3) {
                    // Any argument other than "guardia" sets following (0). Guard mode anchors
                    // guardia at the block the hire currently stands on.
                    c.orden = x[3].equals("guardia") ? 1 : 0;
                    if (c.orden == 1) c.guardia = c.blockPosition();
                    // Drops the current target and path so the hire is not left chasing or walking
                    // under the old order.
                    c.setTarget(null);
                    c.getNavigation().stop();
                    aviso = c.nombre() + (c.orden == 1
                            ? " cuida donde está parado." : " te sigue.");
                } else if (x[1].equals("llamar")) {
                    // Calling always switches the hire to following, even from guard.
                    c.orden = 0;
                    c.setTarget(null);
                    // 784 is 28 blocks squared. A hire closer than that in the same level keeps
                    // its position and only has its order changed.
                    if (c.level() != jugador.level() || c.distanceToSqr(jugador) > 784) {
                        if (c.level() != jugador.level() && jugador.level() instanceof ServerLevel sl) {
                            // Across dimensions, a DimensionTransition moves the hire to the
                            // player's position with zero velocity; within the same level a plain
                            // teleport is used.
                            c.changeDimension(new DimensionTransition(sl, jugador.position(), Vec3.ZERO,
                                    c.getYRot(), c.getXRot(), DimensionTransition.DO_NOTHING));
                        } else c.teleportTo(jugador.getX(), jugador.getY(), jugador.getZ());
                    }
                    aviso = c.nombre() + " viene contigo.";
                }
            }
            default -> {}
        }
        // Each branch that does not open another screen ends here by resending the panel with its
        // notice; unknown actions resend it with a null notice.
        abrir(jugador, be, aviso);
    }

    /**
     * Checks the quota, charges the price, spawns the hire and registers it, returning the notice
     * text; failure texts start with "!".
     */
    static String contratar(ServerPlayer jugador, PuestoBE be) {
        // cupo por jugador: se cuentan los no despedidos
        int tengo = 0;
        for (String id : Campamento.de(jugador.getUUID())) {
            JsonObject k = Campamento.contrato(UUID.fromString(id));
            if (k != null && !k.has("despedido")) tengo++;
        }
        int max = Campamento.cupo(jugador);
        // At the limit nothing is charged. For example, 3 active hires with a max of 3 is refused.
        if (tengo >= max) return "!Ya tienes " + tengo + "/" + max + " contratados."
                + " Premium y Dorado tienen más cupo.";
        int precio = Campamento.precio();
        // The price is taken before the entity exists, so a failed create below returns the money
        // with sumar.
        if (!Economia.get().quitar(jugador.getUUID(), precio))
            return "!Necesitas $" + precio + " en el banco.";
        ServerLevel nivel = jugador.serverLevel();
        Contratado c = Campamento.CONTRATADO.get().create(nivel);
        if (c == null) { Economia.get().sumar(jugador.getUUID(), precio); return "!No se pudo contratar."; }
        // sale por un lado despejado con suelo; si no hay, encima del puesto
        BlockPos b = be.getBlockPos();
        BlockPos sale = b.above();
        // Uses the first horizontal side, in Direction.Plane.HORIZONTAL order, whose block and the
        // block above it are air and whose block below is not.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos q = b.relative(d);
            if (nivel.getBlockState(q).isAir() && nivel.getBlockState(q.above()).isAir()
                    && !nivel.getBlockState(q.below()).isAir()) { sale = q; break; }
        }
        // Centers the hire on the chosen block and turns it 180° from the player's yaw.
        c.moveTo(sale.getX() + 0.5, sale.getY(), sale.getZ() + 0.5, jugador.getYRot() + 180, 0);
        // The hire is initialized with its owner and the post's position before it is added to the
        // level, and is recorded as a contract by Campamento.nuevo afterwards.
        c.iniciar(jugador, b);
        nivel.addFreshEntity(c);
        Campamento.nuevo(c, jugador);
        nivel.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                c.getX(), c.getY() + 1, c.getZ(), 10, 0.3, 0.5, 0.3, 0);
        c.playSound(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_IRON.value(), 1, 1);
        return c.nombre() + " se unió. Dale un arma y munición (clic derecho con ellas en la mano).";
    }

}
