/*
 * Server and client tick code for a fixed, invulnerable GeckoLib-animated entity. On the server it
 * turns toward the nearest player every 5 ticks. Once per second it greets newcomers and whispers
 * to nearby players with per-player cooldowns. hablar plays a voice line, posts text to nearby
 * chat and sets the synced HABLA countdown. The client reads that countdown to switch the talking
 * animation, denser particles and faster sounds. Using it runs the "protocolo" command for the
 * player.
 */
package com.welvatec.core.chris;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** CHRIS IA: entidad fija, sin física e invulnerable, animada con GeckoLib.
 *  En el servidor mira al jugador más cercano, saluda, susurra y habla con
 *  voz y mensaje en el chat; al tocarla ejecuta el comando "protocolo".
 *  En el cliente pinta partículas y sonidos locales. */
public class ChrisIA extends Entity implements GeoEntity {

    /**
     * Remaining talk time in ticks, synced to clients. The server sets it to 80 in hablar and
     * lowers it by one each tick, and hablando is true while it is above zero.
     */
    private static final EntityDataAccessor<Integer> HABLA =
            SynchedEntityData.defineId(ChrisIA.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE     = RawAnimation.begin().thenLoop("animation.chris_ia.idle");
    private static final RawAnimation HABLAR   = RawAnimation.begin().thenLoop("animation.chris_ia.habla");
    private static final RawAnimation BURBUJAS = RawAnimation.begin().thenLoop("animation.chris_ia.burbujas");

    /** Verde Chris en polvo que orbita. */
    private static final DustParticleOptions POLVO =
            new DustParticleOptions(new Vector3f(0.36f, 1.0f, 0.54f), 1.4f);

    /** Escala del modelo. */
    private static final float ESCALA = 1.15f;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ChrisIA(EntityType<? extends ChrisIA> tipo, Level nivel) {
        super(tipo, nivel);
        // noPhysics, no gravity and a velocity zeroed every tick keep the entity exactly where it
        // was placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(HABLA, 0); }

    public boolean hablando() { return entityData.get(HABLA) > 0; }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide) {
            tickCliente();
        } else {
            tickServidor((ServerLevel) this.level());
        }
    }

    // -------------------------------------------------- SERVIDOR

    private final Map<UUID, Long> susurro = new HashMap<>();
    /**
     * Per-player game times of the last greeting (saludado) and the last whisper (susurro). They
     * live only in this instance and are not saved, so an entity that is reloaded greets everyone
     * again.
     */
    private final Map<UUID, Long> saludado = new HashMap<>();
    /**
     * Game time before which non-forced voice lines are refused, set 120 ticks after each line.
     */
    private long vozHasta;
    /** Rotación visual suave (cliente) — se gira poco a poco, no salta. */
    public float yawSuave, yawSuaveO;

    private void tickServidor(ServerLevel sl) {
        // Cuenta atrás del habla
        int h = entityData.get(HABLA);
        if (h > 0) entityData.set(HABLA, h - 1);

        // Cada 5 ticks: gira hacia el más cercano (vista ~24 bloques)
        if (this.tickCount % 5 == 0) {
            net.minecraft.world.entity.player.Player cercano =
                    sl.getNearestPlayer(this, 24.0D);
            if (cercano != null && !cercano.isSpectator()) {
                double dx = cercano.getX() - this.getX();
                double dz = cercano.getZ() - this.getZ();
                // atan2(dz, dx) gives the angle from +X toward +Z, while yaw 0 faces +Z, hence the
                // -90. For example, a player straight along +Z gives atan2(5, 0) = 90°, which
                // becomes yaw 0.
                this.setYRot((float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90F);
            }
        }
        if (this.tickCount % 20 != 0) return; // el resto, una vez por segundo

        // Game time is counted in ticks, so all the cooldowns below are in ticks (20 per second).
        long ahora = sl.getGameTime();
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            double d2 = p.distanceToSqr(this);

            // The first time a player comes within 22 blocks they are greeted, and their whisper
            // cooldown starts too. The continue skips the whisper check for that player in the
            // same second.
            if (d2 < 22 * 22 && !saludado.containsKey(p.getUUID())) {
                saludado.put(p.getUUID(), ahora);
                susurro.put(p.getUUID(), ahora);
                hablar(this.random.nextBoolean() ? "saludo" : "desperto", 0);
                continue;
            }

            // Susurros: solo a quien está cerca, cooldown por jugador
            if (d2 < 10 * 10) {
                // The whisper cooldown is 1800 ticks (90 s), counted per player.
                if (susurro.containsKey(p.getUUID()) && ahora - susurro.get(p.getUUID()) < 1800) continue;
                susurro.put(p.getUUID(), ahora);
                String m = ChrisIAs.SUSURROS.get(this.random.nextInt(ChrisIAs.SUSURROS.size()))
                        .replace("%s", p.getGameProfile().getName());
                // The true argument shows the whisper in that player's action bar rather than in
                // chat, and the notify sound goes only to that player.
                p.displayClientMessage(Component.literal("☣ Chris IA: ")
                        .withStyle(s -> s.withColor(0x5CFF8A).withItalic(true))
                        .append(Component.literal(m).withStyle(s -> s.withColor(0xA9C9B3).withItalic(true))), true);
                p.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 0.5f, 1.4f);
                // de vez en cuando suelta una frase de ambiente
                if (this.random.nextInt(3) == 0)
                    hablar(ChrisIAs.AMBIENTE[this.random.nextInt(ChrisIAs.AMBIENTE.length)], 0);
            }
        }
        // Baliza de fondo, cada 6 s
        if (this.tickCount % 120 == 0)
            sl.playSound(null, this.getX(), this.getY() + 2, this.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 1.2f, 0.55f);

        // Memoria acotada
        if (this.tickCount % 400 == 0) {
            // susurro entries expire after 12000 ticks. Clearing a saludado entry means the next
            // approach within 22 blocks greets that player again.
            saludado.values().removeIf(t -> ahora - t > 36000); // saluda otra vez tras 30 min
            susurro.values().removeIf(t -> ahora - t > 12000);
        }
    }

    // -------------------------------------------------- VOCES

    /** Habla una frase: anima la boca, suena su voz y manda el texto al chat
     *  de los jugadores cercanos.
     *  @param forzar distinto de 0 ignora el cooldown */
    public void hablar(String clave, int forzar) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        long ahora = sl.getGameTime();
        // Any non-zero forzar skips the cooldown, but a key missing from VOCES still returns
        // before anything is set or played.
        if (forzar == 0 && ahora < vozHasta) return;
        DeferredHolder<SoundEvent, SoundEvent> voz = ChrisIAs.VOCES.get(clave);
        if (voz == null) return;
        vozHasta = ahora + 120;
        // 80 ticks of HABLA outlasts neither the 120-tick voice cooldown nor the client's talk
        // effects, which follow this value through sync.
        entityData.set(HABLA, 80);
        sl.playSound(null, this.getX(), this.getY() + 3f, this.getZ(),
                voz.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        sl.playSound(null, this.getX(), this.getY() + 3f, this.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.2f, 0.5f); // "interferencia"
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 2.76F, this.getZ(),
                30, 0.8D, 0.8D, 0.8D, 0.25D);
        String texto = ChrisIAs.TEXTOS.getOrDefault(clave, "");
        // The sound, sparks and animation have already happened, so a key with no text still
        // speaks, just without a chat line.
        if (texto.isEmpty()) return;
        // firma: el lector sabe quién le habla
        Component c = Component.literal("☣ ᴄʜʀɪꜱ ɪᴀ » ")
                .withStyle(s -> s.withColor(0x5CFF8A).withBold(true))
                .append(Component.literal(texto).withStyle(s -> s.withColor(0xD8F5E0).withBold(false).withItalic(true)));
        // The chat line reaches only players within 40 blocks, a wider radius than the greeting
        // and whisper checks.
        for (ServerPlayer p : sl.players())
            if (p.distanceToSqr(this) < 40D * 40D) p.sendSystemMessage(c);
    }

    @Override
    public InteractionResult interact(net.minecraft.world.entity.player.Player p, InteractionHand mano) {
        // Interaction fires once per hand, and the off-hand call is passed so one click triggers
        // only once.
        if (mano != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!this.level().isClientSide && p instanceof ServerPlayer sp) {
            hablar("desafio", 0);
            // The command runs with the clicking player's own command source, so it has that
            // player's permissions and position.
            sp.server.getCommands().performPrefixedCommand(sp.createCommandSourceStack(), "protocolo");
        }
        // Returns SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    // -------------------------------------------------- CLIENTE: pantalla viva

    private void tickCliente() {
        this.yawSuaveO = this.yawSuave;
        // The previous value is kept in yawSuaveO for frame interpolation, while yawSuave moves 8%
        // of the wrapped angle gap toward the server yaw each tick.
        this.yawSuave = Mth.rotLerp(0.08f, this.yawSuave, this.getYRot());
        Player yo = clientePlayer();
        // With the default JUGADOR_CLIENTE this is always null, so no client effects run until the
        // supplier is replaced.
        if (yo == null) return;
        double dist2 = yo.distanceToSqr(this);

        RandomSource r = this.random;
        double x = this.getX(), y = this.getY(), z = this.getZ();

        // sonido solo de cerca
        if (dist2 < 22 * 22) sonidos(r, x, y, z);
        // Sounds play within 22 blocks and particles within 32, so between 22 and 32 blocks only
        // particles show.
        if (dist2 > 32 * 32) return; // lejos: sin partículas

        // a grows 0.1 rad per tick and drives all the orbits.
        float a = this.tickCount / 10f;
        double cerebro = y + 2.415F, tapa = y + 4.715F, ojo = y + 6.785F;

        // Pantalla ocular: End Rod girando sobre ella
        if (this.tickCount % 2 == 0)
            for (int i = 0; i < 3; i++) {
                // 2.094 rad is about 120°, spacing the three end-rod particles evenly on a
                // 1.3-block circle.
                double ang = a + i * 2.094D;
                level().addParticle(ParticleTypes.END_ROD,
                        x + Math.cos(ang) * 1.3D, ojo + 0.9D, z + Math.sin(ang) * 1.3D, 0, 0, 0);
            }

        // Órbita de polvo en el suelo + halo encantado en el cerebro
        if (this.tickCount % 3 == 0) {
            for (int i = 0; i < 6; i++) {
                // Six dust points sit π/3 apart on a 3.2-block ring, turning the opposite way at
                // half the speed of the eye ring.
                double ang = -a * 0.5D + i * Math.PI / 3D;
                level().addParticle(POLVO,
                        x + Math.cos(ang) * 3.2D, y + 0.08D, z + Math.sin(ang) * 3.2D, 0, 0, 0);
            }
            for (int i = 0; i < 3; i++)
                level().addParticle(ParticleTypes.ENCHANT, x, cerebro, z,
                        (r.nextDouble() - 0.5D) * 7D, (r.nextDouble() - 0.3D) * 3D, (r.nextDouble() - 0.5D) * 7D);
        }

        // Chispas en la tapa
        if (this.tickCount % 4 == 0)
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    x + (r.nextDouble() - 0.5D) * 0.8D, tapa - 0.3D, z + (r.nextDouble() - 0.5D) * 0.8D,
                    0, 0.05D, 0);

        // Pulso del cerebro cada 2 s
        if (this.tickCount % 40 == 0)
            for (int i = 0; i < 16; i++)
                level().addParticle(ParticleTypes.REVERSE_PORTAL,
                        x + (r.nextDouble() - 0.5D) * 2D, cerebro + (r.nextDouble() - 0.5D) * 2D,
                        z + (r.nextDouble() - 0.5D) * 2D, 0, 0.02D, 0);

        // Mientras habla: brillo en el ojo y chispas en el cerebro
        if (hablando()) {
            // While talking, sparks spawn every tick, and glow particles spawn every second tick.
            if (this.tickCount % 2 == 0)
                level().addParticle(ParticleTypes.GLOW, x + (r.nextDouble() - 0.5D) * 2.4D,
                        ojo + (r.nextDouble() - 0.5D) * 1.2D, z + (r.nextDouble() - 0.5D) * 2.4D, 0, 0.02D, 0);
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    x + (r.nextDouble() - 0.5D) * 1.6D, cerebro + (r.nextDouble() - 0.5D) * 1.4D,
                    z + (r.nextDouble() - 0.5D) * 1.6D, (r.nextDouble() - 0.5D) * 0.3D,
                    (r.nextDouble() - 0.5D) * 0.3D, (r.nextDouble() - 0.5D) * 0.3D);
        }
    }

    /** Proveedor del jugador cliente; por defecto devuelve null. */
    public static Supplier<net.minecraft.world.entity.player.Player> JUGADOR_CLIENTE =
            () -> null;

    /** Sonidos locales a varias alturas del modelo. */
    private void sonidos(RandomSource r, double x, double y, double z) {
        double cy = y + 2.415F;
        // The heartbeat doubles its rate while talking, from every 28 ticks to every 14.
        if (this.tickCount % (hablando() ? 14 : 28) == 0)
            level().playLocalSound(x, cy, z, net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.HOSTILE, 0.9f, 0.6f, false);
        if (this.tickCount % 60 == 0)
            level().playLocalSound(x, y + 1.5D, z, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
                    SoundSource.HOSTILE, 0.7f, 0.8f + r.nextFloat() * 0.2f, false);
        // Each tick has a 1-in-25 chance of a bubble pop near the brain height.
        if (r.nextInt(25) == 0)
            level().playLocalSound(x + (r.nextDouble() - 0.5D), cy + (r.nextDouble() - 0.5D) * 2D,
                    z + (r.nextDouble() - 0.5D), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                    SoundSource.HOSTILE, 0.5f, 0.7f + r.nextFloat() * 0.5f, false);
        if (this.tickCount % 100 == 0)
            level().playLocalSound(x, y + 4.83F, z, SoundEvents.CONDUIT_AMBIENT_SHORT,
                    SoundSource.HOSTILE, 1.0f, 0.55f, false);
        // Sculk clicking goes from a 1-in-60 chance to a 1-in-8 chance per tick while talking.
        if (r.nextInt(hablando() ? 8 : 60) == 0)
            level().playLocalSound(x, y + 4.6F, z, SoundEvents.SCULK_CLICKING,
                    SoundSource.HOSTILE, 0.8f, 1.6f + r.nextFloat() * 0.3f, false);
    }

    private static net.minecraft.world.entity.player.Player clientePlayer() {
        return JUGADOR_CLIENTE.get();
    }

    // -------------------------------------------------- reglas del ente

    @Override public boolean isPickable() { return true; }
    /**
     * The entity is pickable and collidable, so it can be clicked and stood against, but pushing
     * never moves it.
     */
    @Override public boolean canBeCollidedWith() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean hurt(DamageSource fuente, float cantidad) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource fuente) { return true; }
    @Override public boolean fireImmune() { return true; }
    /**
     * The entity renders up to 128 blocks away, farther than any of its effect radii.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 128D * 128D; }

    /**
     * Nothing is saved, so HABLA restarts at 0 and the greeting and whisper memories start empty
     * after a load.
     */
    @Override protected void readAdditionalSaveData(CompoundTag etiqueta) {}
    @Override protected void addAdditionalSaveData(CompoundTag etiqueta) {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrador) {
        // The main controller blends between idle and talking over 6 ticks, following hablando.
        // The bubbles loop runs on its own controller with no transition.
        registrador.add(new AnimationController<>(this, "main", 6, e ->
                e.setAndContinue(hablando() ? HABLAR : IDLE)));
        registrador.add(new AnimationController<>(this, "burbujas", 0, e ->
                e.setAndContinue(BURBUJAS)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
