/*
 * Runs timed deliveries: /reparto picks a random named point at least 150 blocks away horizontally
 * and stores a Trabajo with a deadline, while /reparto cancelar drops it. alTick, once every 20
 * server ticks, expires overdue jobs, follows each carrier's position to flag teleports and calls
 * entregar when the player reaches the point. entregar pays by distance and level, adds to the
 * daily count in HOY and may drop extra rewards. TRABAJOS, ESPERA and HOY are shared by all three
 * paths; cancelling, expiring and delivering each stamp ESPERA, which starts the 60 s wait before
 * tomar hands out another job.
 */
package com.welvatec.core.oficios;

import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.contenido.FinDeSemana;
import com.welvatec.core.contenido.Logros;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.misiones.Misiones;
import com.welvatec.core.secciones.BolsaReal;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Transportista: repartos cronometrados a un punto de entrega a 150 bloques o más. Si entregas
 * a tiempo cobras según la distancia; si expira, el pedido se cancela. Nivel 3 = 1,5× el tiempo.
 * Al entregarlo hay chance de propina en especie (zona, nivel 2+) y, con nivel 5, ficha.
 * Si te teletransportas por el camino, el paquete llega abollado y paga solo un 20 %.
 */
public final class Transportista {

    private Transportista() {}

    /**
     * Checked in tomar through repartosHoy and counted up only in entregar, so cancelled or
     * expired jobs do not use up the daily limit.
     */
    private static final int MAX_DIA = 20;                  // repartos por jugador por día (UTC-5)

    /**
     * Day number in the America/Lima zone, so the daily count rolls over at that zone's midnight
     * whatever the server's own zone is.
     */
    private static int hoy() { return (int) LocalDate.now(ZoneId.of("America/Lima")).toEpochDay(); }

    /**
     * Returns 0 when the stored day is not today, so an old entry counts as a fresh day without
     * being cleared.
     */
    private static int repartosHoy(UUID u) {
        int[] h = HOY.get(u);
        return h != null && h[0] == hoy() ? h[1] : 0;
    }

    /**
     * Both prefixes are seven characters long, so substring(7) keeps the suffix: "entrega3"
     * becomes "Punto de entrega 3"; any other id is shown as it is.
     */
    private static String nombrePunto(String id) {
        if (id.startsWith("entrega")) return "Punto de entrega " + id.substring(7);
        if (id.startsWith("reparto")) return "Punto de reparto " + id.substring(7);
        return id;
    }

    /**
     * Destination, radius and distance are fixed when the job is made; ux, uz and dim hold the
     * carrier's last seen position, refreshed on each check in alTick, and abollado stays true
     * once set.
     */
    private static final class Trabajo {
        final String punto; final double x, y, z; final double radio, dist; final long vence;
        double ux, uz; String dim; boolean abollado;
        Trabajo(String punto, double[] p, double dist, long vence, ServerPlayer pl) {
            // p is the array from Oficios.punto: x, y, z, then the delivery radius at index 3.
            this.punto = punto; x = p[0]; y = p[1]; z = p[2]; radio = p[3]; this.dist = dist;
            this.vence = vence; ux = pl.getX(); uz = pl.getZ(); dim = pl.level().dimension().location().toString();
        }
    }

    private static final Map<UUID, Trabajo> TRABAJOS = new HashMap<>();
    private static final Map<UUID, Long> ESPERA = new HashMap<>();      // 60 s entre repartos
    private static final Map<UUID, int[]> HOY = new HashMap<>();        // [día (UTC-5), cantidad]
    private static final Random AZAR = new Random();
    private static int tick;

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("reparto")
                .executes(c -> tomar(c.getSource().getPlayerOrException()))
                .then(Commands.literal("cancelar").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (TRABAJOS.remove(p.getUUID()) == null) {
                        p.sendSystemMessage(Msg.error("No llevas ningún paquete.")); return 0;
                    }
                    // Stamping the cooldown here keeps a player from cancelling again and again to
                    // fish for a closer or better-paid point.
                    ESPERA.put(p.getUUID(), System.currentTimeMillis()); // cancelar también tiene espera
                    p.sendSystemMessage(Msg.gris("Dejaste el paquete. Brasas no va a estar contento."));
                    return 1;
                })));
    }

    /**
     * With a job already active this only reports direction and returns 1, touching neither
     * cooldown nor daily count.
     */
    private static int tomar(ServerPlayer p) {
        int n = Oficios.nivel(p, "transportista");
        if (n <= 0) { p.sendSystemMessage(Msg.error("Solo los Transportistas hacen repartos. Habla con Brasas, el comerciante del refugio.")); return 0; }
        Trabajo t = TRABAJOS.get(p.getUUID());
        if (t != null) {
            p.sendSystemMessage(Msg.ok("📦 Llevas un paquete a " + nombrePunto(t.punto) + ": "
                    + rumbo(p, t) + ". ").append(Msg.boton("CANCELAR", 0xFF7A6B, "/reparto cancelar", "Dejar el paquete")));
            return 1;
        }
        long ahora = System.currentTimeMillis();
        // Remaining cooldown in ms; a player with no ESPERA entry has an elapsed time far above
        // 60000 and passes.
        long falta = 60_000 - (ahora - ESPERA.getOrDefault(p.getUUID(), 0L));
        if (falta > 0) { p.sendSystemMessage(Msg.error("Brasas está preparando el siguiente paquete: espera " + (falta / 1000 + 1) + " s.")); return 0; }
        if (repartosHoy(p.getUUID()) >= MAX_DIA) {
            p.sendSystemMessage(Msg.error("Ya hiciste " + MAX_DIA + " repartos hoy. Vuelve mañana.")); return 0;
        }
        // punto de entrega (o reparto) a 150 bloques o más
        java.util.List<String> ops = new java.util.ArrayList<>();
        for (String id : Oficios.nombresPuntos()) {
            if (!id.startsWith("entrega") && !id.startsWith("reparto")) continue;
            double[] pt = Oficios.punto(id);
            // Height is ignored; only the horizontal distance must reach 150.
            if (pt != null && Math.hypot(pt[0] - p.getX(), pt[2] - p.getZ()) >= 150) ops.add(id);
        }
        if (ops.isEmpty()) { p.sendSystemMessage(Msg.error("No hay puntos de entrega a más de 150 bloques de aquí. Aléjate un poco.")); return 0; }
        String id = ops.get(AZAR.nextInt(ops.size()));
        double[] pt = Oficios.punto(id);
        double dist = Math.hypot(pt[0] - p.getX(), pt[2] - p.getZ());
        // Time allowed is 90 s plus one second per two blocks: 200 blocks gives 190 s (3:10), or
        // 285 s (4:45) at level 3 and up.
        long segs = (long) ((90 + dist / 2.0) * (n >= 3 ? 1.5 : 1.0));   // nivel 3: 1,5× el tiempo
        t = new Trabajo(id, pt, dist, ahora + segs * 1000L, p);
        TRABAJOS.put(p.getUUID(), t);
        Titulos.enviar(p, "maquina", "reparto", "📦 " + nombrePunto(id),
                (int) dist + " bloques · " + (segs / 60) + ":" + String.format("%02d", segs % 60)
                        + " · $" + pago(dist, n), 0x6EC1FF, 3500);
        p.sendSystemMessage(Msg.ok("📦 Paquete cargado. Llévalo a " + nombrePunto(id) + ": " + rumbo(p, t)
                + ". Pago: $" + pago(dist, n) + "."));
        p.playNotifySound(SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS, 1, 1);
        return 1;
    }

    /**
     * Base 30 plus 0.12 per block, raised 20 % per level above 1: 200 blocks at level 3 gives (30
     * + 24) × 1.4 = 75.6, rounded to 76.
     */
    private static long pago(double dist, int n) { return java.lang.Math.round((30 + dist * 0.12) * (1 + 0.2 * (n - 1))); }

    private static String rumbo(ServerPlayer p, Trabajo t) {
        double dx = t.x - p.getX(), dz = t.z - p.getZ();
        String[] r = {"sur", "suroeste", "oeste", "noroeste", "norte", "noreste", "este", "sureste"};
        // atan2(-dx, dz) gives 0° toward +z and 90° toward -x, matching the array's sur and oeste;
        // adding 360 and dividing by 45 picks one of eight 45° sectors, and % 8 folds 360° back to
        // sur.
        int i = (int) Math.round((Math.toDegrees(Math.atan2(-dx, dz)) + 360) % 360 / 45.0) % 8;
        return (int) Math.hypot(dx, dz) + " bloques al " + r[i];
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // At 20 ticks per second this runs about once a second, so the tick % 40 branch below
        // updates the action bar about every two seconds.
        if (++tick % 20 != 0 || TRABAJOS.isEmpty()) return;
        long ahora = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Trabajo>> it = TRABAJOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Trabajo> en = it.next();
            Trabajo t = en.getValue();
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
            // Expiry is checked before the player lookup, so jobs of offline players still run out
            // on the wall clock and start their cooldown.
            if (ahora > t.vence) {
                it.remove();
                ESPERA.put(en.getKey(), ahora);     // el tiempo agotado también activa la espera
                if (p != null) {
                    p.sendSystemMessage(Msg.error("📦 Se acabó el tiempo: el cliente canceló el pedido."));
                    p.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.7f, 1f);
                }
                continue;
            }
            if (p == null) continue;
            String dim = p.level().dimension().location().toString();
            // More than 80 blocks of horizontal movement between two one-second checks, or any
            // change of dimension, counts as a teleport.
            if (!dim.equals(t.dim) || Math.hypot(p.getX() - t.ux, p.getZ() - t.uz) > 80) t.abollado = true; // teletransporte: entrega rebajada
            t.dim = dim;
            t.ux = p.getX();
            t.uz = p.getZ();
            double dx = t.x - p.getX(), dy = t.y - p.getY(), dz = t.z - p.getZ();
            // Delivery needs the overworld, a horizontal distance within radius + 2 and under 8
            // blocks of height difference; the job is removed before paying so it can't be
            // delivered twice.
            if (dim.equals("minecraft:overworld") && dx * dx + dz * dz <= (t.radio + 2) * (t.radio + 2) && Math.abs(dy) < 8) {
                it.remove();
                entregar(p, t);
            } else if (tick % 40 == 0) {
                long s = (t.vence - ahora) / 1000;
                p.displayClientMessage(Component.literal("📦 " + nombrePunto(t.punto) + " · " + rumbo(p, t)
                        + " · " + (s / 60) + ":" + String.format("%02d", s % 60))
                        .withStyle(st -> st.withColor(s < 30 ? 0xFF7A6B : 0x6EC1FF)), true);
            }
        }
    }

    private static void entregar(ServerPlayer p, Trabajo t) {
        // The level is floored at 1, so a player without the trade level still gets the level 1
        // rate.
        int n = Math.max(1, Oficios.nivel(p, "transportista"));
        long pago = FinDeSemana.aplicar(pago(t.dist, n));
        // The weekend bonus is applied first, then the dented cut: 76 becomes 15, and the result
        // is never below 1.
        if (t.abollado) pago = Math.max(1, pago / 5);   // teletransporte: entrega rebajada (20 %)
        Economia.get().sumar(p.getUUID(), pago);
        ESPERA.put(p.getUUID(), System.currentTimeMillis());     // empieza la espera (60 s) desde la entrega
        int[] h = HOY.get(p.getUUID());
        // Starts a new [today, 0] pair when there is none or it is from an earlier day, then
        // counts this delivery.
        if (h == null || h[0] != hoy()) HOY.put(p.getUUID(), h = new int[]{hoy(), 0});
        h[1]++;
        Misiones.contar(p, "reparto", 1);
        Logros.sumar(p, "repartos", 1);
        BolsaReal.actividad("FERRO", 3, p);             // actividad en la bolsa (FERRO)
        StringBuilder extra = new StringBuilder();
        ServerLevel lvl = p.serverLevel();
        // Tip from level 2 with 15 % chance: loot for the zone at the delivery spot, zone level at
        // least 1, spawned at the player's feet.
        if (n >= 2 && AZAR.nextFloat() < 0.15f) {       // propina en especie (botín de la zona)
            int zona = Math.max(1, Zonas.nivel(p.getX(), p.getZ()));
            for (net.minecraft.world.item.ItemStack st : Cofres.botinNivel(zona, false, 1)) {
                lvl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(lvl, p.getX(), p.getY() + 0.5, p.getZ(), st));
            }
            extra.append(" · propina en especie");
        }
        if (n >= 5 && AZAR.nextFloat() < 0.10f) {       // nivel 5: a veces da una ficha
            var fs = new net.minecraft.world.item.ItemStack(Registro.FICHA.get(), 1);
            // Dropped at the player when the inventory has no room.
            if (!p.getInventory().add(fs)) p.drop(fs, false);
            extra.append(" · +1 ficha");
        }
        Titulos.enviar(p, "maquina", t.abollado ? "paquete abollado" : "entregado", "📦 +$" + pago,
                "Repartos hoy: " + h[1] + "/" + MAX_DIA + extra,
                t.abollado ? 0xC9A66B : 0x7DDB5C, 3000);
        p.sendSystemMessage(Msg.ok("📦 Reparto entregado: +$" + pago + extra
                + (t.abollado ? " (llegó abollado: nada de teletransportes)" : "") + ". ")
                .append(Msg.boton("OTRO", 0x5CFF8A, "/reparto", "Tomar otro paquete (60 s de espera)")));
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.3f);
    }
}
