/*
 * Lets a server use the LSO survival classes when they are present, reaching them only through
 * reflection so nothing breaks without them. Every tenth server tick, after cargar confirms once
 * that LSO's body-damage API and its internal field exist, each non-spectator overworld player
 * inside the spawn zone goes through refugio, which resets temperature, wetness, thirst and
 * freezing. The first exception there sets fallaRefugio and switches that part off for good.
 * cuerpo and curarCuerpo share the Method handles cached by cargar, so cargar must return true
 * before those handles are used.
 */
package com.welvatec.core.compat;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.zonas.Zonas;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Puente opcional con Legendary Survival Overhaul, todo por reflexión: en la zona del Refugio mantiene a raya
 *  la temperatura, la humedad y la sed; además expone las partes del cuerpo de LSO y su curación. */
public final class Lso {
    /** Attachments de LSO (temperatura, sed, humedad) y el valor NORMAL de temperatura; se resuelven una vez. */
    private static Object tipoTemp;
    private static Object tipoSed;
    private static Object tipoHumedad;
    private static Float normal;
    /** Si la zona segura falla una vez, se apaga y el resto sigue. */
    private static boolean fallaRefugio;

    /**
     * Class names that cargar resolves. Both must load for any LSO feature to be considered
     * present.
     */
    private static final String UTIL = "sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyDamageUtil";
    private static final String PARTE = "sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyPartEnum";

    /**
     * Three states: null means not checked yet, then a cached true or false. It is never reset, so
     * a failed check lasts for the whole run.
     */
    private static Boolean hay;
    private static Class<?> util;
    private static Class<?> parte;
    private static Method ratio;   // getHealthRatio(player, part) -> float
    private static Method max;     // getMaxHealth(player, part)   -> float
    private static Method curar;   // healBodyPart(player, part, amount)

    private Lso() {}

    /** Cada 10 tics: a los jugadores en la zona de spawn del overworld se les aplica la zona segura. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The cheap checks come first. The modulo makes this run on ticks 0, 10, 20 and so on.
        // After its first call cargar only returns the cached flag, and if it is false the spawn
        // reset never runs, even if the attachment classes exist.
        if (fallaRefugio || e.getServer().getTickCount() % 10 != 0 || !cargar()) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers())
            if (!p.isSpectator() && p.level().dimension() == Level.OVERWORLD && Zonas.esSpawn(p.getX(), p.getZ()))
                try { refugio(p); } catch (Throwable t) {
                    // se apaga una sola vez: esto corre por cada jugador cada 10 tics
                    fallaRefugio = true;
                    // The flag is set inside the loop, so refugio is not called again from the
                    // next tick on.
                    WelvaTecCore.LOG.warn("[Lso] zona segura del Refugio desactivada: {}", t.toString());
                }
    }

    /** En el Refugio: temperatura a NORMAL sin congelamiento, humedad a 0 y, si falta, hidratación a 20. */
    private static void refugio(Player p) throws Exception {
        // tipoTemp doubles as the "already resolved" marker. A failure after it is assigned leaves
        // the other fields null, but the exception also trips fallaRefugio, so refugio is not
        // entered again.
        if (tipoTemp == null) {
            var attachments = Class.forName("sfiomn.legendarysurvivaloverhaul.common.attachments.ModAttachments");
            // Each ModAttachments field holds a Supplier, and get() on it yields the
            // AttachmentType that getData needs.
            tipoTemp = ((Supplier<?>) attachments.getField("TEMPERATURE").get(null)).get();
            tipoSed = ((Supplier<?>) attachments.getField("THIRST").get(null)).get();
            tipoHumedad = ((Supplier<?>) attachments.getField("WETNESS").get(null)).get();
            var tempEnum = Class.forName("sfiomn.legendarysurvivaloverhaul.api.temperature.TemperatureEnum");
            Object n = tempEnum.getField("NORMAL").get(null);
            // normal is unboxed when it is passed to the float setters below.
            normal = (Float) tempEnum.getMethod("getValue").invoke(n);
        }

        Object t = p.getData((AttachmentType<?>) tipoTemp);
        t.getClass().getMethod("setTemperatureLevel", float.class).invoke(t, normal);
        t.getClass().getMethod("setTargetTemperatureLevel", float.class).invoke(t, normal);
        // The target temperature is set as well as the current one, so the value does not drift
        // away from NORMAL before the next pass ten ticks later.
        t.getClass().getMethod("setFreezeTickTimer", int.class).invoke(t, 0);

        Object h = p.getData((AttachmentType<?>) tipoHumedad);
        h.getClass().getMethod("setWetness", int.class).invoke(h, 0);
        h.getClass().getMethod("setDirty").invoke(h);

        Object sed = p.getData((AttachmentType<?>) tipoSed);
        // Hydration is only touched when it is below 20. For example, at 14 it becomes 20 and
        // exhaustion and the damage timer go to 0, while at 20 nothing here changes.
        if ((int) sed.getClass().getMethod("getHydrationLevel").invoke(sed) < 20) {
            sed.getClass().getMethod("setHydrationLevel", int.class).invoke(sed, 20);
            sed.getClass().getMethod("setExhaustion", float.class).invoke(sed, 0.0F);
            sed.getClass().getMethod("setThirstDamageTickTimer", int.class).invoke(sed, 0);
            sed.getClass().getMethod("setDirty").invoke(sed);
        }
        // Clears vanilla freezing as well, which is separate from LSO's own freeze timer.
        if (p.getTicksFrozen() > 0) p.setTicksFrozen(0);
    }

    /** Se cachea una vez: ¿están las clases de LSO y su internal? */
    private static boolean cargar() {
        if (hay != null) return hay;
        try {
            util = Class.forName(UTIL);
            parte = Class.forName(PARTE);
            ratio = util.getMethod("getHealthRatio", Player.class, parte);
            max = util.getMethod("getMaxHealth", Player.class, parte);
            curar = util.getMethod("healBodyPart", Player.class, parte, float.class);
            // The methods can all resolve and the result can still be false if internal is null.
            hay = util.getField("internal").get(null) != null;   // sin internal = no hay
        } catch (Throwable t) {
            hay = false;
        }
        return hay;
    }

    public static boolean activo() { return cargar(); }

    /** Una parte del cuerpo: nombre, vida y vida máxima. */
    public record Parte(String nombre, float vida, float max) {}

    /** Las partes del cuerpo de LSO; lista vacía si LSO no está. */
    public static List<Parte> cuerpo(Player p) {
        // The list stays empty when LSO is missing. An exception partway through returns only the
        // parts read so far.
        List<Parte> r = new ArrayList<>();
        if (!cargar()) return r;
        try {
            for (Object e : parte.getEnumConstants()) {
                float m = (float) max.invoke(null, p, e);
                // Health is rebuilt from the ratio. For example, a ratio of 0.5 with a max of 8
                // gives a vida of 4.
                float v = (float) ratio.invoke(null, p, e) * m;
                r.add(new Parte(((Enum<?>) e).name(), v, m));
            }
        } catch (Throwable ignorado) {}
        return r;
    }

    /** Reparte `total` de vida entre las partes, primero la de menor proporción de vida. */
    public static void curarCuerpo(Player p, float total) {
        // A total of zero or less does nothing.
        if (!cargar() || total <= 0) return;
        try {
            List<Parte> partes = new ArrayList<>(cuerpo(p));
            // Sorted by lowest health ratio first, and parts with no max health go last with a
            // ratio of 1.0. For example, A at 2/8 (0.25) comes before B at 3/4 (0.75).
            partes.sort(Comparator.comparingDouble(a -> a.max() <= 0 ? 1.0 : a.vida() / a.max()));
            for (Parte x : partes) {
                if (total <= 0) break;
                float falta = x.max() - x.vida();
                if (falta <= 0) continue;
                // Each part gets what it is missing, capped by the remaining budget. For example,
                // with a total of 5, A missing 2 gets 2, and B missing 6 gets the remaining 3.
                float dar = Math.min(falta, total);
                // The enum constant is looked up again from the name stored in the Parte record.
                Object e = parte.getMethod("valueOf", String.class).invoke(null, x.nombre());
                curar.invoke(null, p, e, dar);
                total -= dar;
            }
        } catch (Throwable ignorado) {}
    }
}
