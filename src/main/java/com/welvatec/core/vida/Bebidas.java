/*
 * Defines drinkable bar items and keeps a hidden drunkenness level per player inside the
 * `Adjuntos` progress map. The static block fills `TIPOS` and `ITEMS` and registers one item per
 * type. Finishing a drink calls `beber`, which applies effects and raises alcohol, sugar and the
 * session peak. `alTick` runs once per second per server player: it lowers alcohol over time,
 * rolls random drunken effects, and applies a hangover once alcohol reaches zero after a peak of 5
 * or more. The keys `bar:alcohol`, `bar:max` and `bar:baja` are private to this file;
 * `salud:azucar` is shared with other code.
 */
package com.welvatec.core.vida;

import com.welvatec.core.contenido.Progreso;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.economia.Registro;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * BAR & ALCOHOL — bebidas con efecto + alcohol como consecuencia.
 *
 *  · Cada bebida aplica sus efectos al terminar de beberla y suma azúcar y alcohol.
 *  · El ALCOHOL es estado escondido del jugador. A partir de 4 te confundes de rato en rato;
 *    a 7+ tropiezas y a veces se te apaga la vista. Un aviso en la action-bar te dice cómo vas.
 *  · La borrachera BAJA sola (se te pasa). Si el pico llegó a 5 o más, al pasarse toca la resaca.
 *
 * Qué gana el jugador:
 *  cerveza      = "quitame el frío"        · refresco = azúcar (energía rápida)
 *  coctel_zombi = "la especialidad"        · cafe     = azúcar + te sirve para salir del ebrio
 */
public final class Bebidas {
    private Bebidas() {}

    /**
     * `alcohol` and `azucar` are the amounts added per drink; `nombre` feeds the action-bar
     * message and `desc` the tooltip.
     */
    public record Tipo(String id, String nombre, int precio, int alcohol, int azucar, String desc) {}

    /**
     * A `LinkedHashMap` keeps the declaration order of the static block when iterating.
     */
    public static final Map<String, Tipo> TIPOS = new LinkedHashMap<>();
    /** id → el item registrado para esa bebida. */
    public static final Map<String, DeferredItem<Item>> ITEMS = new LinkedHashMap<>();

    static {
        // id, nombre, precio, alcohol (0=sin alcohol), azúcar, efecto al final
        tipo("cerveza",      "Cerveza artesanal",  40, 1,  0,  "Te quita el frío del cuerpo: 2 corazones extra por 3 min.");
        tipo("pisco",        "Pisco del Refugio",  70, 2,  0,  "Fuerte como el que lo destiló: Fuerza I por 2 min.");
        tipo("ron",          "Ron de contrabando", 70, 2,  4,  "Aguantas más golpes: Resistencia I por 2 min.");
        tipo("whisky",       "Whisky del búnker", 120, 3,  0,  "Fuerza I y Resistencia I por 3 min.");
        tipo("coctel_zombi", "Cóctel Zombi",      150, 3,  10, "La especialidad de la casa: Velocidad II por 1 min y algo más...");
        tipo("refresco",     "Refresco de lata",   25, 0,  25, "Sin alcohol: Velocidad I por 1 min. Mucho azúcar.");
        tipo("cafe",         "Café de olla",       30, 0,  6,  "Despierta: Prisa I por 3 min y te baja 2 de alcohol.");
    }

    /**
     * Registration happens when this class is first initialized, so that must happen before the
     * deferred register fires its event. The item id is `bebida_` plus the type id, and stacks
     * hold 16.
     */
    private static void tipo(String id, String nombre, int precio, int alcohol, int azucar, String desc) {
        TIPOS.put(id, new Tipo(id, nombre, precio, alcohol, azucar, desc));
        ITEMS.put(id, Registro.ITEMS.register("bebida_" + id, () -> new Bebida(id, new Item.Properties().stacksTo(16))));
    }

    /**
     * Calling this static method forces class initialization, which runs the static block and its
     * item registrations.
     */
    public static void registrar(IEventBus bus) {}

    // ===================== estado (adjunto del jugador) =====================
    static final String K_ALC = "bar:alcohol";
    static final String K_MAX = "bar:max";       // pico de la borrachera actual (se paga con resaca)
    static final String K_BAJA = "bar:baja";     // segundos acumulados; a los 120 baja 1 de alcohol

    /**
     * A missing key reads as 0.
     */
    public static int alcohol(ServerPlayer p)     { return Adjuntos.de(p).progreso.getOrDefault(K_ALC, 0); }
    /**
     * Zero or negative values remove the key, so stored alcohol is always positive. For example,
     * coffee at alcohol 1 gives -1, which removes the key.
     */
    static void fijar(ServerPlayer p, String k, int v) {
        if (v <= 0) Adjuntos.de(p).progreso.remove(k); else Adjuntos.de(p).progreso.put(k, v);
    }
    /** Aviso breve sobre la hotbar. */
    static void aviso(ServerPlayer p, String t, int color) {
        // An action-bar packet replaces whatever text is currently shown above the hotbar.
        p.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(t).withStyle(s -> s.withColor(color))));
    }

    /** Un sorbo: efectos del tipo + azúcar + subir el alcohol (con avisos según cuánto lleves). */
    public static void beber(ServerPlayer p, String id) {
        // An unknown id returns before any effect, message or progress count.
        Tipo t = TIPOS.get(id);
        if (t == null) return;
        switch (id) {
            // Durations are in ticks at 20 per second (20 * 180 = 3600 ticks = 3 min), and
            // amplifier 0 means level I.
            case "cerveza"      -> p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 20 * 180, 0));
            case "pisco"        -> p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 120, 0));
            case "ron"          -> p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 120, 0));
            case "whisky"       -> { p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 180, 0));
                                     p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 180, 0)); }
            // Amplifier 1 means Speed II for 60 s; exactly one of the four extra effects below is
            // added.
            case "coctel_zombi" -> { p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 60, 1));
                                     // La especialidad: una de cuatro sorpresas, al azar.
                                     switch (p.getRandom().nextInt(4)) {
                                         case 0 -> p.addEffect(new MobEffectInstance(MobEffects.JUMP, 20 * 60, 1));
                                         case 1 -> p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 20 * 120, 0));
                                         // 200 ticks means only 10 s of Regeneration.
                                         case 2 -> p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
                                         default -> p.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20 * 30, 0));
                                     } }
            case "refresco"     -> p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 60, 0));
            case "cafe"         -> { p.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 20 * 180, 0));
                                     // Coffee lowers alcohol but not `bar:max`, so it shortens a
                                     // bender without avoiding a hangover once the peak reached 5.
                                     // With `alcohol` 0 for coffee, the alcohol step below is
                                     // skipped.
                                     fijar(p, K_ALC, alcohol(p) - 2); } // el café te baja la borrachera
            default -> {}
        }
        if (t.azucar() > 0) {
            var m = Adjuntos.de(p).progreso;
            // Sugar is capped at 100; for example, 90 plus a refresco's 25 stores 100.
            m.put("salud:azucar", Math.min(100, m.getOrDefault("salud:azucar", 0) + t.azucar()));
        }
        if (t.alcohol() > 0) {
            // Example: at alcohol 5, whisky's +3 gives 8, so the peak becomes at least 8 and the
            // red "drunk" message is shown.
            int a = alcohol(p) + t.alcohol();
            fijar(p, K_ALC, a);
            fijar(p, K_MAX, Math.max(a, Adjuntos.de(p).progreso.getOrDefault(K_MAX, 0)));
            if (a >= 7)      aviso(p, "🍺 Estás borracho (" + a + "). Mejor siéntate un rato...", 0xFF7A6B);
            else if (a >= 4) aviso(p, "🍺 Ya te está pegando (" + a + ")", 0xFFC267);
            else             aviso(p, "🍺 " + t.nombre() + " · alcohol " + a, 0xA8E6A3);
        } else {
            // Drinks with no alcohol only show their name; the stored alcohol is untouched.
            aviso(p, "🥤 " + t.nombre(), 0xA8E6A3);
        }
        ServerLevel l = p.serverLevel();
        // Four particles spawn just above head height, visible to nearby players.
        l.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1.8, p.getZ(), 4, 0.3, 0.2, 0.3, 0);
        // Progress counts one per drink of any type.
        Progreso.sumar(p, "bebidas", 1); // se cuenta POR VASO
    }

    // ===================== reloj en segundo plano (1/seg) =====================
    @SubscribeEvent
    public static void alTick(PlayerTickEvent.Post e) {
        // Uses the player's own `tickCount`, so it fires once every 20 ticks (about once a
        // second); players that are not server-side are skipped.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        int a = alcohol(p);
        var m = Adjuntos.de(p).progreso;
        if (a <= 0) {
            // Sin borrachera: si te pasaste en serio, AHORA toca la resaca.
            if (m.getOrDefault(K_MAX, 0) >= 5) {
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 120, 0));
                p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 20 * 120, 0));
                aviso(p, "🤕 Resaca: te duele hasta el pelo. Toma agua o un café.", 0xFFC267);
            }
            fijar(p, K_MAX, 0);
            return;
        }
        // Se te va bajando solo: cada 2 min, 1 punto menos.
        int seg = m.getOrDefault(K_BAJA, 0) + 1;
        // The counter grows only while alcohol is above 0, so alcohol 3 takes 3 × 120 = 360 s to
        // wear off with no coffee. `a` keeps the value from before the decrement for the rolls
        // below.
        if (seg >= 120) { seg = 0; fijar(p, K_ALC, a - 1); }
        m.put(K_BAJA, seg);
        // A partir de "alegre": mareo de vez en cuando.
        if (a >= 4 && p.getRandom().nextInt(a >= 7 ? 8 : 25) == 0)
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0, false, false));
        // A espuelas (7+): al caminar tropiezas y de vez en cuando se te ve todo tupido.
        if (a >= 7) {
            // Checked after the nausea roll, which fires each second with chance 1/25 at levels
            // 4–6 and 1/8 at 7+ for 8 s. Here slowness has a 1/10 chance per second and lasts 5 s,
            // with hidden particles and icon.
            if (p.getRandom().nextInt(10) == 0)
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0, false, false)); // tropiezo
            // Blindness has a 1/90 chance per second and lasts 80 ticks, 4 s.
            if (p.getRandom().nextInt(90) == 0) {                                             // como un parpadeo
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0, false, false));
                aviso(p, "💫 Se te apagó la luz un segundo...", 0xFF7A6B);
            }
        }
    }

    // ===================== el item bebible =====================
    public static class Bebida extends Item {
        /**
         * Links the item to its `TIPOS` entry and to the cases in `beber`.
         */
        final String id;
        public Bebida(String id, Properties p) { super(p); this.id = id; }

        @Override public UseAnim getUseAnimation(ItemStack s) { return UseAnim.DRINK; }
        @Override public int getUseDuration(ItemStack s, LivingEntity e) { return 32; }

        /**
         * `startUsingItem` begins the hold; the game calls `finishUsingItem` once the item has
         * been held for `getUseDuration` ticks.
         */
        @Override public InteractionResultHolder<ItemStack> use(Level l, Player pl, InteractionHand mano) {
            pl.startUsingItem(mano);
            return InteractionResultHolder.consume(pl.getItemInHand(mano));
        }

        /** Sorbo terminado: aplica todo y devuelve el vaso vacío (no en creativo). */
        @Override public ItemStack finishUsingItem(ItemStack st, Level l, LivingEntity e) {
            // Effects and the bottle apply only to server players; any other entity gets the stack
            // back unchanged.
            if (e instanceof ServerPlayer p) {
                beber(p, id);
                l.playSound(null, p.blockPosition(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.8f, 1.0f);
                if (!p.isCreative()) {
                    // If the last drink is used, the returned bottle replaces it in hand;
                    // otherwise the bottle goes to the inventory, or is dropped when the inventory
                    // is full. Creative players keep the drink and get no bottle.
                    st.shrink(1);
                    if (st.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
                    if (!p.getInventory().add(new ItemStack(Items.GLASS_BOTTLE)))
                        p.drop(new ItemStack(Items.GLASS_BOTTLE), false);
                }
            }
            return st;
        }

        /**
         * The description is always shown in gray; the alcohol line appears only for alcoholic
         * types.
         */
        @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> t, TooltipFlag f) {
            Tipo tp = TIPOS.get(id);
            if (tp == null) return;
            t.add(Component.literal(tp.desc()).withStyle(st -> st.withColor(0xA8B8AC)));
            if (tp.alcohol() > 0)
                t.add(Component.literal("Alcohol +" + tp.alcohol()).withStyle(st -> st.withColor(0xFFC267)));
        }
    }
}
