/*
 * Plays an NPC's voice when a player right-clicks it, and lets other code play radio cues to a
 * single player. A static block creates one sound event for each name in NPCS and RADIO and keys
 * it in SON as npc.X or radio.X, so registrar must hand SONIDOS to the mod bus before the sound
 * registry is built. ESPERA rate-limits each NPC by mapping its entity UUID to the game tick at
 * which it may speak again.
 */
package com.welvatec.core.hub;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Voces de los NPCs: al hacer clic derecho sobre uno suena su voz ("npc.X"),
 * con un tiempo de espera por NPC. También registra los sonidos de radio ("radio.X").
 */
public final class VocesNpc {
    private VocesNpc() {}

    public static final DeferredRegister<SoundEvent> SONIDOS =
        DeferredRegister.create(Registries.SOUND_EVENT, "clubzcore");

    static final String[] NPCS = {
        "vega", "doctora", "comerciante", "banquero", "mecanico", "cazadora", "chatarrero",
        "ingeniera", "armero", "tuerto", "viuda", "soldado", "explorador", "granjera", "barman", "dj",
    };
    /** Momentos de RADIO. */
    static final String[] RADIO = {
        "inicio", "salida", "llegando", "exito", "fallo", "alejado", "auxilio",
    };

    static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SON = new HashMap<>();
    /**
     * The key is the NPC's UUID, not the player's, so one NPC's cooldown applies to every player
     * who clicks it.
     */
    private static final Map<UUID, Long> ESPERA = new HashMap<>();

    static { for (String n : NPCS) reg("npc." + n); for (String r : RADIO) reg("radio." + r); }

    static void reg(String id) {
        SON.put(id, SONIDOS.register(id, () -> SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("clubzcore", id))));
    }

    public static void registrar(IEventBus modBus) { SONIDOS.register(modBus); }

    @SubscribeEvent
    public static void alHablar(PlayerInteractEvent.EntityInteract e) {
        // The interact event fires once per hand, so the main-hand check keeps one click from
        // playing the voice twice, and the client side is skipped so the sound plays only from the
        // server.
        if (e.getLevel().isClientSide() || e.getHand() != InteractionHand.MAIN_HAND) return;
        String id = Hub.idNpc(e.getTarget());
        if (id == null) return;
        // A target with no NPC id, or one with no matching npc.X sound, gets no voice and no
        // cooldown entry.
        var s = SON.get("npc." + id);
        if (s == null) return;

        // Cooldown por NPC (~6 s)
        long ahora = e.getLevel().getGameTime();
        if (ahora < ESPERA.getOrDefault(e.getTarget().getUUID(), 0L)) return;
        // 120 ticks is about 6 s at 20 ticks per second. Once more than 100 UUIDs are tracked,
        // expired entries are purged so the map doesn't keep every NPC ever clicked.
        ESPERA.put(e.getTarget().getUUID(), ahora + 120);
        if (ESPERA.size() > 100) ESPERA.values().removeIf(fin -> fin < ahora);

        // Voz corta desde el propio NPC, para quien esté cerca
        Entity t = e.getTarget();
        // A null player plays the sound for everyone nearby, the clicker included, at the NPC's
        // eye height.
        e.getLevel().playSound(null, t.getX(), t.getEyeY(), t.getZ(), s.get(), SoundSource.NEUTRAL, 1.6f, 1.0f);
        // El evento no se cancela
    }

    /** Momento de RADIO para un jugador concreto. */
    public static void radio(ServerPlayer p, String momento) {
        var s = SON.get("radio." + momento);
        // An unknown moment or a null player is ignored, and playNotifySound is heard only by this
        // player.
        if (p != null && s != null) p.playNotifySound(s.get(), SoundSource.VOICE, 1f, 1f);
    }
}
