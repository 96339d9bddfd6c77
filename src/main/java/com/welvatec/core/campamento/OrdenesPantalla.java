/*
 * Serves the order panel of a Contratado. abrir packs the npc's state into a JSON object and sends
 * it to the player as a Red.Terminal packet under "parcial": "ordenes". accion parses the string
 * the client sends back, changes the npc and then calls abrir again, so the panel always shows the
 * new state. Both directions identify the npc by its entity network id, and accion only acts on
 * npcs owned by the sender.
 */
package com.welvatec.core.campamento;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Panel de órdenes de un contratado: el servidor manda su estado en JSON
 * al cliente y aplica las acciones que este le devuelve.
 */
public final class OrdenesPantalla {
    /**
     * Holds only static members and is never instantiated.
     */
    private OrdenesPantalla() {}

    /** Categorías de minerales del filtro: clave, etiqueta e item de icono. */
    public static final String[][] MINERALES = {
            {"carbon", "Carbón", "minecraft:coal"},
            {"hierro", "Hierro", "minecraft:raw_iron"},
            {"cobre", "Cobre", "minecraft:raw_copper"},
            {"oro", "Oro", "minecraft:raw_gold"},
            {"redstone", "Redstone", "minecraft:redstone"},
            {"lapis", "Lapislázuli", "minecraft:lapis_lazuli"},
            {"diamante", "Diamante", "minecraft:diamond"},
            {"esmeralda", "Esmeralda", "minecraft:emerald"},
            {"otros", "Otros (mods)", "minecraft:amethyst_shard"}};

    /**
     * A null position becomes an empty string, so the client receives "" for an unset guard point,
     * chest or zone.
     */
    static String pos(BlockPos p) {
        return p == null ? "" : p.getX() + " " + p.getY() + " " + p.getZ();
    }

    /** Manda el panel de órdenes del npc al cliente. */
    public static void abrir(ServerPlayer p, Contratado c, String aviso) {
        var d = new JsonObject();
        d.addProperty("id", c.getId());
        d.addProperty("nombre", c.nombre());
        d.addProperty("oficio", c.oficio());
        d.addProperty("orden", c.orden == 1 ? "guardia" : "seguir");
        d.addProperty("guardia", pos(c.guardia));
        d.addProperty("cofre", pos(c.cofre));
        if (c.zonaA != null && c.zonaB != null) {
            d.addProperty("zona", pos(c.zonaA) + " → " + pos(c.zonaB));
            // Sizes are inclusive; corners at x 0 and 9 and z 0 and 4 give "10x5", and oficio 6
            // also appends the height.
            d.addProperty("tam", (Math.abs(c.zonaA.getX() - c.zonaB.getX()) + 1) + "x"
                    + (Math.abs(c.zonaA.getZ() - c.zonaB.getZ()) + 1)
                    + (c.oficio() == 6
                        ? " · " + (Math.abs(c.zonaA.getY() - c.zonaB.getY()) + 1) + " de alto" : ""));
        }
        var f = new JsonArray();
        for (String k : c.filtro) f.add(k);
        d.add("filtro", f);
        d.addProperty("piedra", c.guardarPiedra);
        // estado de la mina (solo para el minero)
        d.addProperty("mina", c.oficio() == 6
                ? (c.zonaA != null ? "Cantera en su zona" : "Túnel hacia " + c.mina.direccion().getName())
                + (c.mina.terminada ? " · TERMINADA" : "") : "");
        d.addProperty("piel", c.piel());
        d.addProperty("skin", c.skinNick());
        if (aviso != null) d.addProperty("aviso", aviso);

        var o = new JsonObject();
        o.addProperty("parcial", "ordenes");
        o.add("ordenes", d);
        PacketDistributor.sendToPlayer(p, new Red.Terminal(o.toString()));
    }

    /**
     * Una acción del panel, con la forma "X:ID:acción" o "X:ID:filtro:clave".
     * Acciones: seguir · guardia · venir · borrarcofre · borrarzona ·
     * filtro · piedra · reiniciarmina
     */
    public static void accion(ServerPlayer p, String a) {
        // The limit of 4 keeps any further colons inside the last part, so a filter key is never
        // split; strings with fewer than three parts are ignored, and the first part is never
        // checked.
        String[] x = a.split(":", 4);
        if (x.length < 3) return;
        int id;
        // A non-numeric id silently drops the action.
        try { id = Integer.parseInt(x[1]); } catch (Exception e) { return; }
        var ent = p.serverLevel().getEntity(id);
        // Looks only in the player's current level, and ignores npcs owned by someone else.
        if (!(ent instanceof Contratado c) || !p.getUUID().equals(c.dueno)) return;

        String aviso = null;
        switch (x[2]) {
            case "seguir" -> {
                c.orden = 0;
                c.setTarget(null);
                aviso = c.nombre() + " te sigue.";
            }
            case "guardia" -> {
                c.orden = 1;
                c.guardia = c.blockPosition();
                aviso = c.nombre() + " se queda donde está.";
            }
            // Que venga hasta ti y se quede ahí de guardia.
            case "venir" -> {
                // Teleports only when the npc is in the same level and farther than 28 blocks away
                // (squared 784); then it sets the guard point to the player's block and walks
                // toward them.
                if (c.level() == p.level() && c.distanceToSqr(p) > 28 * 28)
                    c.teleportTo(p.getX(), p.getY(), p.getZ());   // si está muy lejos
                c.orden = 1;
                c.guardia = p.blockPosition();
                c.getNavigation().moveTo(p, 1.2);
                aviso = c.nombre() + " viene y se queda aquí.";
            }
            case "borrarcofre" -> {
                c.cofre = null;
                aviso = "Cofre borrado: usará el más cercano.";
            }
            case "borrarzona" -> {
                c.zonaA = c.zonaB = null;
                if (c.oficio() == 6) c.mina.reiniciar(c.mina.dir);
                aviso = "Zona borrada: trabaja alrededor de su punto.";
            }
            // Toggles without an aviso, so the refreshed panel shows no message.
            case "piedra" -> c.guardarPiedra = !c.guardarPiedra;
            case "reiniciarmina" -> {
                // The new tunnel direction is the player's current horizontal facing.
                c.mina.reiniciar(p.getDirection().get2DDataValue());
                aviso = "Mina nueva hacia " + p.getDirection().getName() + ".";
            }
            // Unknown keys are ignored, and a known key is removed if present or added otherwise;
            // sending "hierro" twice leaves the filter as it was.
            case "filtro" -> {
                String k = x.length > 3 ? x[3] : "";
                boolean existe = false;
                for (String[] m : MINERALES) existe |= m[0].equals(k);
                if (existe && !c.filtro.remove(k)) c.filtro.add(k);
            }
            // Unknown actions still reach the panel refresh below.
            default -> {}
        }
        abrir(p, c, aviso);   // el panel se refresca tras cada decisión
    }

}
