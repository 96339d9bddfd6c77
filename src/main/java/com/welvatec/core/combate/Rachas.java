/*
 * Tracks kill streaks per player and answers them with on-screen titles, action-bar counters and
 * announcer sounds. One sound event per streak name is registered through SONIDOS, which registrar
 * must attach to the mod event bus. On each qualifying kill, the killer's quick-combo and no-death
 * counts are updated and the first kill of the day is checked. The last voice chosen is the one
 * played: a combo voice replaces first blood, and a milestone voice replaces both. Dying resets
 * the player's counts.
 */
package com.welvatec.core.combate;

import com.welvatec.core.util.Titulos;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Rachas de bajas: encadenar bajas en poco tiempo y sumar bajas sin morir lanza
 * títulos en pantalla y voces; los hitos grandes se anuncian al servidor.
 */
public final class Rachas {
    public static final DeferredRegister<SoundEvent> SONIDOS =
            DeferredRegister.create(Registries.SOUND_EVENT, "clubzcore");

    /**
     * Maps each streak name to its sound, registered as clubzcore:racha.<name>; only names found
     * here are ever played.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> S = new HashMap<>();
    static {
        for (String k : new String[]{"first_blood", "double_kill", "triple_kill", "mega_kill",
                "monster_kill", "ludicrous_kill", "ownage", "killing_spree", "dominating",
                "rampage", "unstoppable", "wicked_sick", "godlike"})
            S.put(k, SONIDOS.register("racha." + k,
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("clubzcore", "racha." + k))));
    }

    /** combo: [bajas rápidas seguidas, racha sin morir] por jugador */
    private static final Map<UUID, int[]> COMBO = new HashMap<>();
    /**
     * Millis of each player's last counted kill, used to chain combos; it is never removed, so it
     * persists across deaths.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>();
    /** día de la última baja de cada jugador, para el FIRST BLOOD */
    private static final Map<UUID, LocalDate> PRIMERA = new HashMap<>();
    /**
     * A fixed zone, so the first-blood day changes at midnight Lima time whatever the server's
     * zone is.
     */
    private static final java.time.ZoneId LIMA = java.time.ZoneId.of("America/Lima");
    /** ventana en ms para encadenar bajas */
    static final long VENTANA = 4000;

    /** combo rápido: {sonido, etiqueta} por cantidad seguida (>=2) */
    private static final String[][] COMBOS = {
            {}, {},
            {"double_kill", "DOUBLE KILL"}, {"triple_kill", "TRIPLE KILL"},
            {"mega_kill", "MEGA KILL"}, {"monster_kill", "MONSTER KILL"},
            {"ludicrous_kill", "LUDICROUS KILL"}, {"ownage", "OWNAGE"}};

    private Rachas() {}

    public static void registrar(net.neoforged.bus.api.IEventBus bus) {
        SONIDOS.register(bus);
    }

    @SubscribeEvent
    public static void alMatar(LivingDeathEvent e) {
        // Only kills credited to a player other than the victim count here; every other player
        // death goes to the else branch.
        if (e.getSource().getEntity() instanceof ServerPlayer p && e.getEntity() != p) {
            // si el muerto era un jugador, su combo se reinicia
            boolean jugador = e.getEntity() instanceof ServerPlayer;
            // A killed player's combo is reset before the killer's counts are updated.
            if (jugador) COMBO.remove(e.getEntity().getUUID());
            // solo cuentan jugadores y mobs hostiles (Enemy)
            if (!jugador && !(e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy)) return;
            long ahora = System.currentTimeMillis();
            var c = COMBO.computeIfAbsent(p.getUUID(), id -> new int[2]); // [rápido, sinMorir]
            // Example: kills at 10000 and 13500 ms are 3500 apart, within VENTANA, so c[0] becomes
            // 2. A third kill at 18000 comes 4500 ms after the second and restarts at 1. A first
            // kill compares against 0 and starts at 1.
            c[0] = (ahora - ULTIMA.getOrDefault(p.getUUID(), 0L) <= VENTANA) ? c[0] + 1 : 1;
            c[1]++;
            ULTIMA.put(p.getUUID(), ahora);
            // FIRST BLOOD: la primera baja del día (hora Lima)
            String voz = null;
            java.time.LocalDate hoy = java.time.LocalDate.now(LIMA);
            // put returns the previous date, so this is true on a player's first kill ever and on
            // the first kill of each new day, and today is stored in the same step.
            if (!hoy.equals(PRIMERA.put(p.getUUID(), hoy))) {
                voz = "first_blood";
                Titulos.enviar(p, "racha", "", "FIRST BLOOD", "tu primera baja del d\u00eda",
                        0xFF4A3D, 2200);
            }
            if (c[0] >= 2) {
                // x2..x7 con sus voces; desde x7 se repite OWNAGE y el número sigue subiendo en pantalla
                String[] k = COMBOS[Math.min(c[0], COMBOS.length - 1)];
                voz = k[0];
                Titulos.enviar(p, "racha", "", k[1], "x" + c[0],
                        c[0] >= 5 ? 0xFF7A6B : c[0] >= 4 ? 0xFFC267 : 0xFFFFFF, 1900);
            }
            // hitos de bajas sin morir, grandes, con anuncio al servidor
            String grande = switch (c[1]) {
                case 10 -> "killing_spree";
                case 15 -> "dominating";
                case 20 -> "rampage";
                case 25 -> "unstoppable";
                case 35 -> "wicked_sick";
                case 50 -> "godlike";
                default -> null;
            };
            if (grande != null) {
                voz = grande;
                // Builds the title from the key, so killing_spree becomes KILLING SPREE.
                String txt = grande.replace('_', ' ').toUpperCase();
                Titulos.enviar(p, "racha", "", txt, c[1] + " bajas sin morir", 0xD9B3FF, 2600);
                var msg = com.welvatec.core.util.Msg.resaltado(p.getGameProfile().getName()
                        + " lleva una racha de " + c[1] + " bajas sin morir: " + txt + "!");
                p.server.getPlayerList().getPlayers().forEach(otro -> {
                    if (otro != p) otro.sendSystemMessage(msg);
                });
            }
            // marcador de combo y racha en la barra de acciones
            p.displayClientMessage(net.minecraft.network.chat.Component
                            .literal("x" + c[0] + "  \u00b7  racha " + c[1])
                            .withStyle(st -> st.withColor(c[0] >= 2 ? 0xFFC267 : 0x7F9A87)
                                    .withBold(c[0] >= 2)),
                    true);
            // Only one sound plays per kill: the last voice chosen above.
            if (voz != null && S.containsKey(voz))
                p.playNotifySound(S.get(voz).get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        } else if (e.getEntity() instanceof ServerPlayer muerto) {
            // A player killed by a non-player or by themselves loses both counts, while ULTIMA and
            // PRIMERA keep their values.
            COMBO.remove(muerto.getUUID());
        }
    }
}
