/*
 * Tracks three health values per player, dirt, sugar and a diabetes flag plus its hidden risk
 * counter, all stored as integers under "salud:" keys in the player's progress data. Eating events
 * raise sugar, soap and insulin items lower dirt and sugar, and monster hits may poison a very
 * dirty player. A server tick every 400 ticks makes dirt and sugar drift, turns long high sugar
 * into diabetes and applies status effects. The /salud command shows the bars, and its tratamiento
 * subcommand charges money to remove diabetes.
 */
package com.welvatec.core.extras;

import com.welvatec.core.acceso.Acceso;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CakeBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Sistema de SALUD. Tres valores (0–100, se guardan en el progreso
 * de cada jugador):
 *
 *   · SUCIEDAD (salud:sucio) — crece sola con el tiempo; baja en agua/lluvia
 *     o con el jabón. Muy sucio: moscas, hambre y mareo, y las heridas de
 *     monstruos pueden infectarse (veneno).
 *
 *   · AZÚCAR (salud:azucar) — sube al comer dulce; baja sola despacio o con INSULINA.
 *     Alto: lentitud; muy alto: debilidad y mareo.
 *
 *   · DIABETES (salud:diabetes) — si el azúcar se mantiene alto mucho tiempo (salud:riesgo),
 *     te la diagnostican. Con diabetes lo dulce cuenta el doble y el azúcar baja más lento.
 *     Se quita con el tratamiento de la Doctora.
 *
 * Remedios: Jabón (quita 60 de suciedad) e Insulina (−60 de azúcar,
 * −20 riesgo de diabetes y quita la confusión).
 *
 * Comandos:  /salud   · /salud tratamiento (quita la diabetes, de pago)
 */
public final class Salud {

    private Salud() {}

    /**
     * Price of /salud tratamiento, taken from the player's balance through Economia.
     */
    public static final long PRECIO_TRATAMIENTO = 2500L;
    private static final Random AZAR = new Random();
    private static final DustParticleOptions MOSCAS = new DustParticleOptions(new Vector3f(0.15f, 0.18f, 0.1f), 0.6f);

    /**
     * Missing keys read as 0, so a new player starts clean, with no sugar and no diabetes.
     */
    private static int get(ServerPlayer p, String k) {
        return Adjuntos.de(p).progreso.getOrDefault("salud:" + k, 0);
    }
    private static void set(ServerPlayer p, String k, int v) {
        DatosJugador d = Adjuntos.de(p);
        // Values of zero or below remove the key rather than store it, and every write is saved
        // immediately through Adjuntos.guardar.
        if (v <= 0) d.progreso.remove("salud:" + k);
        else d.progreso.put("salud:" + k, v);
        Adjuntos.guardar(p, d);
    }

    public static int suciedad(ServerPlayer p)  { return get(p, "sucio"); }
    public static int azucar(ServerPlayer p)    { return get(p, "azucar"); }
    public static boolean diabetes(ServerPlayer p) { return get(p, "diabetes") > 0; }

    /**
     * Clears both the flag and the risk counter, so diabetes builds up again only from zero.
     */
    public static void curarDiabetes(ServerPlayer p) { set(p, "diabetes", 0); set(p, "riesgo", 0); }

    private static void aviso(ServerPlayer p, String s, int color) {
        // Passing true sends the text to the action bar rather than the chat.
        p.displayClientMessage(Component.literal(s).withStyle(x -> x.withColor(color)), true);
    }

    /* =================== ÍTEMS =================== */

    /** Jabón: al usarlo quitas 60 de suciedad. */
    public static class Jabon extends Item {
        public Jabon(Properties p) { super(p); }
        @Override public InteractionResultHolder<ItemStack> use(Level lvl, Player pl, InteractionHand hand) {
            ItemStack st = pl.getItemInHand(hand);
            // Values change only on the server; the client side just returns the matching success
            // result. At dirt 75 one use leaves 15, and at 40 it clamps to 0.
            if (pl instanceof ServerPlayer p) {
                set(p, "sucio", Math.max(0, suciedad(p) - 60));
                ((ServerLevel) lvl).sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 1, p.getZ(), 40, 0.4, 0.6, 0.4, 0.05);
                lvl.playSound(null, p.blockPosition(), SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 0.7f, 1.5f);
                aviso(p, "🧼 Te lavaste · suciedad " + suciedad(p) + "%", 0x7DE3FF);
                // One soap is used up per use, except in creative mode.
                if (!p.isCreative()) st.shrink(1);
            }
            return InteractionResultHolder.sidedSuccess(st, lvl.isClientSide());
        }
    }

    /** Insulina: baja el azúcar 60 y reduce el riesgo de diabetes 20. */
    public static class Insulina extends Item {
        public Insulina(Properties p) { super(p); }
        @Override public InteractionResultHolder<ItemStack> use(Level lvl, Player pl, InteractionHand hand) {
            ItemStack st = pl.getItemInHand(hand);
            if (pl instanceof ServerPlayer p) {
                set(p, "azucar", Math.max(0, azucar(p) - 60));
                set(p, "riesgo", Math.max(0, get(p, "riesgo") - 20));
                p.removeEffect(MobEffects.CONFUSION);
                lvl.playSound(null, p.blockPosition(), SoundEvents.BEEHIVE_EXIT, SoundSource.PLAYERS, 0.5f, 1.8f);
                aviso(p, "💉 Insulina · azúcar " + azucar(p) + "%", 0x7DE3FF);
                if (!p.isCreative()) st.shrink(1);
            }
            return InteractionResultHolder.sidedSuccess(st, lvl.isClientSide());
        }
    }

    /* =================== AZÚCAR =================== */

    /** ¿Cuánto dulce tiene esta comida? (por id). */
    private static int dulzor(String id) {
        // Listed ids get fixed values; any other id containing one of the regex words anywhere,
        // namespace included, counts as 8, so an id such as somemod:chocolate_bar scores 8 and
        // unmatched food scores 0.
        return switch (id) {
            case "minecraft:honey_bottle" -> 12;
            case "minecraft:cookie" -> 6;
            case "minecraft:golden_apple", "minecraft:enchanted_golden_apple" -> 8;
            case "minecraft:sweet_berries", "minecraft:glow_berries" -> 3;
            case "minecraft:pumpkin_pie" -> 10;
            case "minecraft:melon_slice" -> 2;
            default -> (id.matches(".*(chocolate|candy|cake|cookie|donut|ice_cream|jam|sweet|honey|caramel|sugar|soda|cola|pie|muffin|cupcake|syrup).*")) ? 8 : 0;
        };
    }

    private static void comerDulce(ServerPlayer p, int dulzor) {
        if (dulzor <= 0) return;
        // Example: with diabetes a cookie's 6 becomes 12, so sugar 55 rises to 67 and the warning
        // shows.
        if (diabetes(p)) dulzor *= 2; // con diabetes, lo dulce te pega el doble
        // Sugar is capped at 100.
        int a = Math.min(100, azucar(p) + dulzor);
        set(p, "azucar", a);
        if (a >= 60) aviso(p, "🍬 Azúcar alto (" + a + "%)" + (diabetes(p) ? " · tienes diabetes: usa insulina" : ""), 0xFFC267);
    }

    @SubscribeEvent
    public static void alComer(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ItemStack st = e.getItem();
        // Only items with a food component count, so finishing non-food items such as potions adds
        // no sugar.
        if (st.get(net.minecraft.core.component.DataComponents.FOOD) == null) return; // no era comida
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        comerDulce(p, dulzor(id));
    }

    @SubscribeEvent
    public static void alComerTorta(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getLevel().getBlockState(e.getPos()).getBlock() instanceof CakeBlock)) return;
        // canEat(false) is true only when the hunger bar is not full, so clicking a cake with full
        // hunger adds no sugar.
        if (p.canEat(false)) comerDulce(p, 8); // solo cuenta si tenía hambre (trozo)
    }

    /* =================== INFECCIÓN (suciedad → heridas) =================== */

    @SubscribeEvent
    public static void alDanar(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only damage whose source entity is a hostile Enemy can infect.
        if (!(e.getSource().getEntity() instanceof Enemy)) return;
        // At dirt 70 or more each such hit has a 25% chance to poison for 100 ticks (5 seconds) at
        // level I.
        if (suciedad(p) >= 70 && AZAR.nextFloat() < 0.25f) {
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            aviso(p, "🦠 Se te infectó la herida: estás muy sucio", 0xFF7A6B);
        }
    }

    /* =================== TICK: crecer suciedad, limpiar al mojarte, azúcar, diabetes =================== */

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        int tick = e.getServer().getTickCount();
        // cada 20 s (400 ticks)
        if (tick % 400 != 13) return;
        // Skips every pass while Economia.servidor() returns null.
        if (Economia.servidor() == null) return;
        // Passes fall at ticks 1200m + 13, and uno is true when m's pass index is divisible by 3;
        // tick 1213 gives 1213/400 = 3, so it is a minute pass.
        boolean uno = (tick / 400) % 3 == 0; // una de cada tres pasadas = cada minuto
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (p.isCreative() || p.isSpectator()) continue;
            // Players still pending in Acceso are skipped, so their values do not change
            // meanwhile.
            if (Acceso.pendiente(p)) continue;
            int sucio = suciedad(p), az = azucar(p);

            // --- suciedad: en agua/lluvia se limpia; al aire crece 1 cada minuto ---
            if (p.isInWaterOrRain()) {
                // Water or rain removes 10 dirt per 20-second pass, so full dirt of 100 is gone in
                // 10 passes; in water dirt never grows.
                if (sucio > 0) { sucio = Math.max(0, sucio - 10); set(p, "sucio", sucio); if (sucio == 0) aviso(p, "🚿 Quedaste limpio", 0x7DE3FF); }
            } else if (uno && sucio < 100) {
                sucio++; set(p, "sucio", sucio);
                // The warning fires only on the pass that reaches exactly 70, since dirt rises by
                // 1 at a time.
                if (sucio == 70) p.sendSystemMessage(Msg.gris("🪰 Hueles mal. Báñate (agua o lluvia) o usa jabón: si no, las heridas se infectan."));
            }
            // moscas si está muy sucio
            if (sucio >= 70 && p.level() instanceof ServerLevel sl)
                sl.sendParticles(MOSCAS, p.getX(), p.getY() + 1.6, p.getZ(), 6, 0.5, 0.4, 0.5, 0.02);
            if (sucio >= 90) {
                // Effects last 420 ticks, just longer than the 400-tick interval, so they stay on
                // without a gap while the condition holds.
                p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 420, 0, false, false, true));
                if (AZAR.nextFloat() < 0.3f) p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140, 0, false, false, true));
            }

            // --- azúcar: cae despacio solo (insulina lo baja fuerte) ---
            if (uno && az > 0) {
                // Minute passes happen at tick 1200m + 13, so tick / 1200 is m; a diabetic loses 1
                // sugar only when m is even, i.e. every other minute.
                int caida = diabetes(p) ? (tick / 1200 % 2 == 0 ? 1 : 0) : 1; // diabético baja más lento
                if (caida > 0) { az--; set(p, "azucar", az); }
            }
            // --- azúcar alto CRÓNICO → riesgo de diabetes ---
            if (uno && az >= 60 && !diabetes(p)) {
                // Risk rises by 1 per minute while sugar is at least 60, so 40 minutes of high
                // sugar trigger the diagnosis.
                int r = get(p, "riesgo") + 1; set(p, "riesgo", r);
                if (r >= 40) {
                    set(p, "diabetes", 1);
                    p.sendSystemMessage(Msg.error("🩸 Te diagnosticaron DIABETES. Lo dulce te afecta el doble. Usa insulina y pide tratamiento a la Doctora."));
                    p.playNotifySound(SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.4f, 1.4f);
                }
            }
            // efectos por azúcar alto
            if (az >= 60) p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 420, 0, false, false, true));
            // At 85 or more, weakness is added to the slowness from 60, plus a 40% chance each
            // pass of 8 seconds of nausea.
            if (az >= 85) { p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 420, 0, false, false, true));
                if (AZAR.nextFloat() < 0.4f) p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0, false, false, true)); }
        }
    }

    /* =================== COMANDOS =================== */

    private static String barra(int v) { int n = Math.round(v / 10f); return "█".repeat(n) + "░".repeat(10 - n); }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("salud").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            int s = suciedad(p), a = azucar(p);
            p.sendSystemMessage(Msg.ok("━━━ Tu salud ━━━"));
            // The bar shows hygiene, the inverse of dirt, so dirt 30 displays 70%.
            p.sendSystemMessage(Msg.gris("🧼 Higiene  " + barra(100 - s) + " " + (100 - s) + "%" + (s >= 70 ? " · hueles mal" : "")));
            p.sendSystemMessage(Msg.gris("🍬 Azúcar   " + barra(a) + " " + a + "%" + (a >= 60 ? " · alto" : "")));
            p.sendSystemMessage(Msg.gris("🩸 Diabetes: " + (diabetes(p) ? "SÍ · usa insulina y pide tratamiento a la Doctora" : "no")));
            return 1;
        })
        .then(Commands.literal("tratamiento").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            if (!diabetes(p)) { p.sendSystemMessage(Msg.ok("No tienes diabetes. Cuida lo dulce.")); return 0; }
            // Checks run before payment, so a refused treatment never costs money.
            if (azucar(p) >= 40) { p.sendSystemMessage(Msg.error("Baja tu azúcar a menos de 40% primero (insulina).")); return 0; }
            // quitar returns false when it does not take the money, and then nothing changes;
            // after a successful charge, setDirty marks the economy data for saving.
            if (!Economia.get().quitar(p.getUUID(), PRECIO_TRATAMIENTO)) { p.sendSystemMessage(Msg.error("El tratamiento cuesta $" + PRECIO_TRATAMIENTO + ".")); return 0; }
            Economia.get().setDirty();
            set(p, "diabetes", 0); set(p, "riesgo", 0);
            p.sendSystemMessage(Msg.ok("La Doctora te trató: ya no tienes diabetes (-$" + PRECIO_TRATAMIENTO + ")."));
            return 1;
        })));
    }
}
