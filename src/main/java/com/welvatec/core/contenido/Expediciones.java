/*
 * Runs one timed expedition per player. The command picks a random distant zone, and a
 * once-per-second tick handler moves each expedition through three phases: reach the zone, stay
 * inside it for a set number of seconds, then get back to the spawn area. On success the handler
 * pays the player and any clanmates standing nearby. Two static maps keyed by player UUID hold the
 * state: EXPS has the active expeditions and ULTIMA has start times for the cooldown. An
 * expedition ends on timeout, death, cancellation or completion.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * EXPEDICIONES RETORNABLES: toma una expedición, viaja a una zona lejana,
 * AGUANTA un tiempo marcado adentro y luego regresa vivo al Refugio. Solo
 * entonces se cobra. Morir lo pierde todo.
 *
 * Reparto: el cobro incluye a tu clan dentro de 32 bloques.
 */
public final class Expediciones {
    private Expediciones() {}
    private static final Random AZAR = new Random();
    /**
     * Time limit of 25 minutes (1,500,000 ms), counted from the moment the expedition is taken,
     * not from arrival.
     */
    private static final long LIMITE = 25L * 60 * 1000;
    /**
     * Cooldown of 120 minutes between starts, measured from the previous start time recorded in
     * tomar.
     */
    private static final long ESPERA = 120L * 60 * 1000;
    /**
     * Seconds to stay inside the zone; alTick adds one per 20-tick pass.
     */
    private static final int AGUANTE = 120;

    /**
     * Copies the zone's name and geometry when the expedition is taken, so later zone changes do
     * not affect it; seg only grows during phase 1.
     */
    private static final class Exp {
        final String zona, nombre; final double x, z, r; final int nivel;
        final long vence; int fase; // 0 llegar, 1 aguantar, 2 regresar
        int seg;
        Exp(Zonas.Zona z, long vence) {
            this.zona = z.id(); this.nombre = z.nombre();
            this.x = z.x(); this.z = z.z(); this.r = z.r();
            this.nivel = Math.max(2, z.nivel()); this.vence = vence;
        }
    }
    private static final Map<UUID, Exp> EXPS = new HashMap<>();
    /**
     * Entries are only ever overwritten, never removed, so cancelling, dying or timing out does
     * not clear the cooldown.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>();
    private static int tick;

    /**
     * The angle is 0 when the target lies toward +z and 90 when it lies toward -x, rounded to
     * 45-degree sectors; e.g. dx=0, dz=100 gives 0, "sur", and 350 degrees rounds to 8, which % 8
     * wraps back to "sur".
     */
    private static String rumbo(ServerPlayer p, double x, double z) {
        double dx = x - p.getX(), dz = z - p.getZ();
        String[] rumbos = {"sur", "suroeste", "oeste", "noroeste", "norte", "noreste", "este", "sureste"};
        int i = (int) Math.round(((Math.toDegrees(Math.atan2(-dx, dz)) + 360) % 360) / 45) % 8;
        return (int) Math.hypot(dx, dz) + " bloques al " + rumbos[i];
    }

    /**
     * With an active expedition this only reports status and returns 1; otherwise it checks the
     * cooldown, then picks a destination.
     */
    private static int tomar(ServerPlayer p) {
        Exp e = EXPS.get(p.getUUID());
        if (e != null) {
            String fase = e.fase == 0 ? "llega a la zona (" + rumbo(p, e.x, e.z) + ")"
                    : e.fase == 1 ? "aguanta adentro (" + e.seg + "/" + AGUANTE + " s)" : "vuelve al Refugio";
            // Integer division plus 1 rounds up, so 30 seconds left shows "1 min".
            p.sendSystemMessage(Msg.ok("🧭 Expedición a " + e.nombre + ": " + fase
                    + " · quedan " + ((e.vence - System.currentTimeMillis()) / 60_000 + 1) + " min. ")
                    .append(Msg.boton("CANCELAR", 0xFF7A6B, "/expedicion cancelar", "Abandonar")));
            return 1;
        }
        long t = System.currentTimeMillis();
        // A player with no entry gets 0, so t - 0 always exceeds ESPERA.
        long u = ULTIMA.getOrDefault(p.getUUID(), 0L);
        if (t - u < ESPERA) {
            // Example: started 100 minutes ago leaves 1,200,000 ms, shown as 20 + 1 = 21 min.
            p.sendSystemMessage(Msg.error("Tu equipo todavía se recupera. Próxima expedición en "
                    + ((ESPERA - (t - u)) / 60_000 + 1) + " min."));
            return 0;
        }
        List<Zonas.Zona> ops = new ArrayList<>();
        for (Zonas.Zona z : Zonas.todas()) {
            // Candidates are zones of level 2 or more, not of type "spawn", whose centre is at
            // least 250 blocks away horizontally from the player.
            if (z.nivel() >= 2 && !z.tipo().equals("spawn")
                    && Math.hypot(z.x() - p.getX(), z.z() - p.getZ()) >= 250) ops.add(z);
        }
        if (ops.isEmpty()) {
            p.sendSystemMessage(Msg.error("No hay destinos lejos de aquí. Vuelve al Refugio y pide otra."));
            return 0;
        }
        Zonas.Zona z = ops.get(AZAR.nextInt(ops.size()));
        e = new Exp(z, t + LIMITE);
        EXPS.put(p.getUUID(), e);
        ULTIMA.put(p.getUUID(), t);
        Titulos.enviar(p, "maquina", "expedición", "🧭 " + z.nombre(),
                "Llega, aguanta 2 min y vuelve vivo · 25 min", 0x7FD6A0, 4500);
        p.sendSystemMessage(Msg.ok("🧭 Destino: " + z.nombre() + " (peligro " + e.nivel
                + "), " + rumbo(p, z.x(), z.z()) + ". Llega, aguanta 2 minutos adentro y vuelve al Refugio."));
        p.playNotifySound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 1f, 1f);
        return 1;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post ev) {
        // Runs once every 20 server ticks, so each pass counts as one second of AGUANTE.
        if (++tick % 20 != 0 || EXPS.isEmpty()) return;
        long t = System.currentTimeMillis();
        // An explicit iterator lets entries be removed safely while looping.
        var it = EXPS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Exp e = en.getValue();
            ServerPlayer p = ev.getServer().getPlayerList().getPlayer(en.getKey());
            // Timeout is checked before the online lookup, so expeditions of offline players still
            // expire while their clock keeps running.
            if (t > e.vence) {
                it.remove();
                if (p != null) p.sendSystemMessage(
                        Msg.error("🧭 Se acabó el tiempo de la expedición a " + e.nombre + "."));
                continue;
            }
            if (p == null) continue;
            // A player on the death screen is not alive, so dying at any phase drops the
            // expedition.
            if (!p.isAlive()) {
                it.remove();
                p.sendSystemMessage(Msg.error("🧭 Caíste en la expedición. Se perdió todo el progreso."));
                continue;
            }
            // Zones and the spawn area lie in the overworld; there only horizontal distance
            // counts and height is ignored.
            boolean enMundo = Level.OVERWORLD.equals(p.level().dimension());
            boolean dentro = enMundo && Math.hypot(p.getX() - e.x, p.getZ() - e.z) <= e.r;
            String barra;
            if (e.fase == 0) {
                // Arrival switches to phase 1, but seg starts counting on the next pass.
                if (dentro) { e.fase = 1; p.sendSystemMessage(Msg.ok(
                        "🧭 Llegaste a " + e.nombre + ". Aguanta 2 minutos adentro.")); }
                barra = "🧭 " + e.nombre + " · " + rumbo(p, e.x, e.z);
            } else if (e.fase == 1) {
                // Leaving the zone pauses the count without resetting it.
                if (dentro) e.seg++;
                if (e.seg >= AGUANTE) {
                    e.fase = 2;
                    p.sendSystemMessage(Msg.ok("🧭 ¡Aguantaste! Ahora vuelve vivo al Refugio."));
                    p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
                }
                barra = "🧭 Aguanta en " + e.nombre + " · " + e.seg + "/" + AGUANTE + " s"
                        + (dentro ? "" : " · ¡VUELVE A LA ZONA!");
            } else {
                if (enMundo && Zonas.esSpawn(p.getX(), p.getZ())) {
                    // Removed before completar so the reward is paid only once.
                    it.remove();
                    completar(p, e);
                    continue;
                }
                // If no "spawn" zone is found, the bar shows no bearing.
                Zonas.Zona ref = Zonas.buscar("spawn");
                barra = "🧭 Vuelve al Refugio" + (ref != null
                        ? " · " + rumbo(p, ref.x(), ref.z()) : "");
            }
            // Here t <= vence, so s is never negative; e.g. 754 s shows as "12:34".
            long s = (e.vence - t) / 1000;
            p.displayClientMessage(Component.literal(barra
                            + " · " + (s / 60) + ":" + String.format("%02d", s % 60))
                    .withStyle(st -> st.withColor(0x7FD6A0)), true);
        }
    }

    private static void completar(ServerPlayer p, Exp e) {
        // Level 3 or more pays 450 and 4 tokens, otherwise 250 and 2; the weekend bonus doubles
        // tokens to 8 or 4.
        long dinero = e.nivel >= 3 ? 450 : 250;
        int fichas = (e.nivel >= 3 ? 4 : 2) * (FinDeSemana.activo() ? 2 : 1);
        // el clan COBRA: se trae al equipo que esté cerca tras volver
        List<ServerPlayer> grupo = new ArrayList<>();
        grupo.add(p);
        var clan = Clanes.get().dePlayer(p.getUUID());
        if (clan.isPresent()) for (ServerPlayer o : clan.get().getOnlineMembers()) {
            // Clanmates must be in the same dimension and within 32 blocks (squared distance under
            // 1024); skipping p avoids paying the leader twice.
            if (o != p && o.level() == p.level() && o.distanceToSqr(p) < 32 * 32) grupo.add(o);
        }
        // Each group member gets the full amounts; nothing is split.
        for (ServerPlayer g : grupo) {
            Economia.get().sumar(g.getUUID(), dinero);
            Secciones.darFichas(g, fichas);
            // Loot is rolled separately for each member; stacks that do not fit in the inventory
            // drop half a block above the player's feet.
            for (ItemStack st : Cofres.botinNivel(e.nivel, false, 2)) {
                if (!g.getInventory().add(st) || !st.isEmpty()) g.level().addFreshEntity(new ItemEntity(
                        g.level(), g.getX(), g.getY() + 0.5, g.getZ(), st));
            }
            Logros.sumar(g, "expediciones", 1);
            Titulos.enviar(g, "titulo", "expedición completa", "🧭 " + e.nombre,
                    "+$" + dinero + " · +" + fichas + " fichas · botín", 0x7DDB5C, 4500);
            g.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1f);
        }
        if (grupo.size() > 1) p.sendSystemMessage(Msg.ok(
                "🧭 Tu clan cerca también cobró (" + (grupo.size() - 1) + ")."));
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // A bare /expedicion starts an expedition or shows its status; "cancelar" removes it but
        // leaves the cooldown in ULTIMA untouched.
        d.register(Commands.literal("expedicion")
                .executes(c -> tomar(c.getSource().getPlayerOrException()))
                .then(Commands.literal("cancelar").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (EXPS.remove(p.getUUID()) == null) {
                        p.sendSystemMessage(Msg.error("No tienes ninguna expedición.")); return 0;
                    }
                    p.sendSystemMessage(Msg.gris("🧭 Abandonaste la expedición.")); return 1;
                })));
    }
}
