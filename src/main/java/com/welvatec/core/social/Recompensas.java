/*
 * Keeps player bounties in the Datos section "recompensas". Entries are keyed by target UUID
 * string, each with a "total" and a "de" map from placer UUID to amount. /recompensa poner charges
 * the placer through Datos.cobrar and adds the amount to both fields. A qualifying player kill in
 * alMorir removes the entry and pays the whole total to the killer. alTick regularly broadcasts
 * the zone of online targets with large bounties, lista shows the ten largest, and Noticiero gets
 * a headline per claim and a count per placement.
 */
package com.welvatec.core.social;

import com.welvatec.core.clanes.ClanesAPI;
import com.welvatec.core.contenido.Archivo;
import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** RECOMPENSAS DE NO VOLVER — ponle precio a la cabeza de cualquiera. El morbo. */
public final class Recompensas {
    private Recompensas() {}
    /**
     * Lowest accepted bounty, used as the lower bound of the monto argument.
     */
    public static final long MINIMO = 100;

    private static JsonObject todas() { return Datos.sec("recompensas"); }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST) // after Karma (LOW), which reads the bounty
    public static void alMorir(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // Only player deaths with a different player as the source entity can pay out.
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer muerto)) return;
        if (!(e.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer asesino)
                || muerto == asesino) return;
        String u = muerto.getUUID().toString();
        if (!todas().has(u)) return;
        // No vale el cobro de un PvP de duelo, de tu propio clan ni de quien la puso.
        JsonObject r = todas().getAsJsonObject(u);
        // A refused claim leaves the bounty intact. Anyone listed in "de" is refused even if
        // others added more.
        if (Duelos.enDuelo(asesino) || ClanesAPI.mismoClan(muerto, asesino)
                || r.getAsJsonObject("de").has(asesino.getUUID().toString())) {
            asesino.sendSystemMessage(Msg.gris("Esta muerte no cobra la recompensa (duelo, mismo clan o la pusiste tú)."));
            return;
        }
        // The entry is removed and its full total paid to one killer: A puts 300, B puts 700, C
        // kills the target, C receives 1000 and the entry is gone.
        long total = r.get("total").getAsLong();
        todas().remove(u);
        Datos.pagar(asesino.getUUID(), total);
        Datos.sucio();
        asesino.server.getPlayerList().broadcastSystemMessage(Component.literal("🎯 ")
            .withStyle(s -> s.withColor(0xFF7A6B))
            .append(Component.literal(asesino.getGameProfile().getName()).withStyle(s -> s.withColor(0xFFFFFF).withBold(true)))
            .append(Msg.gris(" cobró la recompensa por la cabeza de "))
            .append(Component.literal(muerto.getGameProfile().getName()).withStyle(s -> s.withColor(0xFF7A6B).withBold(true)))
            .append(Msg.gris(": " + Datos.plata(total) + ".")), false);
        Noticiero.titular("🎯 " + asesino.getGameProfile().getName() + " cobró " + Datos.plata(total)
            + " por la cabeza de " + muerto.getGameProfile().getName() + ".");
        com.welvatec.core.WelvaTecCore.LOG.info("[DISCORD-ANUNCIO] 🎯 {} cobró {} por la cabeza de {}.",
            asesino.getGameProfile().getName(), Datos.plata(total), muerto.getGameProfile().getName());
        // Claims of 1000 or more also grant the "cazarrecompensas" title; any Throwable there is
        // swallowed, so the payout already made stands.
        if (total >= 1000)
            try { com.welvatec.core.secciones.Secciones.darTitulo(asesino, "cazarrecompensas"); } catch (Throwable th) { }
    }

    /** Avisos morbosos cada 5 min a quien busquen — sin revelar el punto, solo la zona. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs once every 6000 ticks, at offset 3000.
        if (e.getServer().getTickCount() % 6000 != 3000) return;
        for (java.util.Map.Entry<String, JsonElement> en : todas().entrySet()) {
            long total = en.getValue().getAsJsonObject().get("total").getAsLong();
            if (total < 1000) continue; // las chicas no molestan
            net.minecraft.server.level.ServerPlayer o;
            // Keys that are not valid UUIDs are skipped; offline targets give null and are skipped
            // too.
            try { o = e.getServer().getPlayerList().getPlayer(UUID.fromString(en.getKey())); }
            catch (Exception x) { continue; }
            // No notice while the target is inside spawn, and only the zone name from
            // Archivo.zonaDe is revealed, never coordinates.
            if (o == null || Zonas.esSpawn(o.getX(), o.getZ())) continue;
            e.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                "🎯 Se busca: " + o.getGameProfile().getName() + " (" + Datos.plata(total)
                + ") fue visto en " + Archivo.zonaDe(o.getX(), o.getZ()) + ".")
                .withStyle(s -> s.withColor(0xFF7A6B)), false);
        }
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Bare /recompensa and /recompensa lista show the same ranking.
        d.register(Commands.literal("recompensa")
            .executes(c -> lista(c.getSource()))
            .then(Commands.literal("lista").executes(c -> lista(c.getSource())))
            .then(Commands.literal("poner").then(Commands.argument("jugador", EntityArgument.player())
                .then(Commands.argument("monto", IntegerArgumentType.integer((int) MINIMO, 10_000_000)).executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    var o = EntityArgument.getPlayer(c, "jugador");
                    long m = IntegerArgumentType.getInteger(c, "monto");
                    // A bounty on oneself is refused before any money is charged.
                    if (o == p) {
                        p.sendSystemMessage(Msg.error("No puedes ponerle precio a tu propia cabeza."));
                        return 0;
                    }
                    // The charge comes first; if it fails, nothing is recorded.
                    if (!Datos.cobrar(p, m)) {
                        p.sendSystemMessage(Msg.error("No tienes " + Datos.plata(m) + " en el banco."));
                        return 0;
                    }
                    String u = o.getUUID().toString();
                    // Amounts add to an existing entry: A has 500 on the target, B adds 200,
                    // giving total 700 with de {A: 500, B: 200}.
                    JsonObject r = todas().has(u) ? todas().getAsJsonObject(u) : new JsonObject();
                    if (!r.has("de")) r.add("de", new JsonObject());
                    long total = (r.has("total") ? r.get("total").getAsLong() : 0) + m;
                    r.addProperty("total", total);
                    JsonObject de = r.getAsJsonObject("de");
                    String yo = p.getUUID().toString();
                    de.addProperty(yo, (de.has(yo) ? de.get(yo).getAsLong() : 0) + m);
                    // Needed for a new entry; for an existing one it stores the same object again.
                    todas().add(u, r);
                    Datos.sucio();
                    p.server.getPlayerList().broadcastSystemMessage(Component.literal("🎯 Se busca: ")
                        .withStyle(s -> s.withColor(0xFF7A6B).withBold(true))
                        .append(Component.literal(o.getGameProfile().getName())
                            .withStyle(s -> s.withColor(0xFFFFFF).withBold(true)))
                        .append(Msg.gris(" · recompensa " + Datos.plata(total) + " para quien lo elimine.")), false);
                    // The target learns the amount but not who placed it.
                    o.sendSystemMessage(Msg.error("Alguien puso " + Datos.plata(m) + " por tu cabeza. Cuídate."));
                    // Counts placements, not money.
                    Noticiero.sumar("recompensas", 1);
                    return 1;
                })))));
    }

    private static int lista(CommandSourceStack src) {
        // Sorts by total, highest first; the sort is stable, so ties keep section order.
        List<java.util.Map.Entry<String, JsonElement>> l = new ArrayList<>(todas().entrySet());
        l.sort((a, b) -> Long.compare(b.getValue().getAsJsonObject().get("total").getAsLong(),
            a.getValue().getAsJsonObject().get("total").getAsLong()));
        if (l.isEmpty()) {
            src.sendSystemMessage(Msg.gris("No hay recompensas. Pon una: /recompensa poner <jugador> <monto>"));
            return 1;
        }
        src.sendSystemMessage(Msg.ok("🎯 Los más buscados:"));
        // At most ten entries, with names resolved through Datos.nick from the UUID keys.
        for (int i = 0; i < Math.min(10, l.size()); i++) {
            var e = l.get(i);
            src.sendSystemMessage(Msg.gris((i + 1) + ". " + Datos.nick(UUID.fromString(e.getKey()))
                + " · " + Datos.plata(e.getValue().getAsJsonObject().get("total").getAsLong())));
        }
        return 1;
    }
}
