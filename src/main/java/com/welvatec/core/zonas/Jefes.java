/*
 * Spawns zone bosses and mini-bosses, runs their timed abilities, and pays out loot and money when
 * they die. The server tick handler runs once a second, checks the zones for spawns every fifth
 * second, and updates the health bar and abilities of each living boss. The map of living bosses
 * is keyed by mob UUID and is shared by the tick, damage, death and command handlers. The two
 * respawn maps decide when a zone's boss may appear again: a full boss once per calendar day, a
 * mini-boss twelve hours after it fell. Death handling removes the map entry first, so a boss pays
 * out only once.
 */
package com.welvatec.core.zonas;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.armas.Armas;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.contenido.Progreso;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Suelo;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/** Jefes por zona: grandes, con skills, barra de vida y botín propio. */
public final class Jefes {
    /**
     * Stats for one boss type. base is an entity registry id, and escala, vida, dano, velocidad
     * and armadura become the mob's base attribute values. arma and titulo are read only on the
     * non-mini death path, so mini entries leave them empty. mini picks the twelve-hour respawn
     * rule, the nearby-only announcement and the smaller reward.
     */
    record Def(String id, String nombre, String base, double escala, double vida, double dano,
               double velocidad, double armadura, BossEvent.BossBarColor color, String arma, String titulo,
               boolean mini) {
    }

    /**
     * Insertion-ordered, so the failure message of /jefe invocar lists the ids in the order they
     * are defined below.
     */
    static final Map<String, Def> DEFS = new LinkedHashMap<>();

    /**
     * The 12L makes the whole product a long: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    static final long MINI_ESPERA_MS = 12L * 60 * 60 * 1000; // los minijefes vuelven cada 12 h

    static {
        // Argument order follows Def: id, display name, base entity, scale, max health, attack
        // damage, movement speed, armor, bar color, weapon key, title key, mini flag.
        DEFS.put("coloso", new Def("coloso", "El Coloso", "mutantszombies:zombie_brute", 2.0, 900, 14, 0.30, 16,
                BossEvent.BossBarColor.RED, "garrote_coloso", "mata_colosos", false));
        DEFS.put("carnicero", new Def("carnicero", "El Carnicero", "minecraft:zombie", 1.5, 600, 11, 0.36, 10,
                BossEvent.BossBarColor.RED, "cuchilla_carnicero", "carnicero", false));
        DEFS.put("reina", new Def("reina", "La Reina Plaga", "minecraft:husk", 1.7, 650, 9, 0.30, 8,
                BossEvent.BossBarColor.GREEN, "aguijon_reina", "reina_caida", false));
        DEFS.put("titan", new Def("titan", "El Titán de Engranajes", "minecraft:zombie", 2.2, 1100, 13, 0.24, 22,
                BossEvent.BossBarColor.YELLOW, "martillo_titan", "rompemaquinas", false));
        DEFS.put("segador", new Def("segador", "El Segador Carmesí", "minecraft:wither_skeleton", 1.4, 700, 12, 0.34, 12,
                BossEvent.BossBarColor.PURPLE, "guadana_segador", "segador", false));
        // Minijefes-guardianes: bloquean el paso y vuelven 12 h después de caer.
        DEFS.put("guardian", new Def("guardian", "El Guardián del Puente", "eggszombies:riot_zombie", 1.5, 280, 9, 0.27, 16,
                BossEvent.BossBarColor.BLUE, "", "", true));
        // The mini entries use entity ids that may not be registered. invocar then falls back to a
        // plain zombie.
        DEFS.put("sargento", new Def("sargento", "El Sargento Podrido", "eggszombies:military_zombie", 1.45, 340, 10, 0.29, 14,
                BossEvent.BossBarColor.WHITE, "", "", true));
        DEFS.put("bombero", new Def("bombero", "El Bombero Calcinado", "eggszombies:firefighter_zombie", 1.45, 260, 9, 0.30, 10,
                BossEvent.BossBarColor.PINK, "", "", true));
        DEFS.put("vomiton", new Def("vomiton", "El Vomitón", "eggszombies:puker_zombie", 1.7, 300, 7, 0.23, 6,
                BossEvent.BossBarColor.GREEN, "", "", true));
    }

    /** Un jefe vivo en el mundo. */
    static final class Vivo {
        /**
         * The definition this living instance was built from. Its id picks the ability branch and
         * the contact effects.
         */
        final Def d;
        /**
         * The mob that VIVOS is keyed by, through its UUID.
         */
        final Mob m;
        /**
         * The zone id used by hayVivo to block a second spawn, and as the key of the respawn maps
         * on death.
         */
        final String zona;
        /**
         * Progress is set from the health fraction every second, and viewers are re-synced to the
         * players within 48 blocks.
         */
        final ServerBossEvent barra;
        /**
         * Starts at creation time, so a fresh boss with nobody near is discarded about three
         * minutes after spawning.
         */
        long ultimoDanoPorJugador = System.currentTimeMillis();
        /**
         * Raised once per habilidades call, which happens once a second, so "tick % 8 == 0" means
         * every eighth second of the boss's life.
         */
        int tick;
        /**
         * One-shot flags, so the half-health horde and the quarter-health rage fire once per boss
         * even if it heals back above the threshold.
         */
        boolean mitad;
        boolean furia;

        /**
         * The bar title gets a skull prefix and bold style, and NOTCHED_10 splits the bar into ten
         * segments.
         */
        Vivo(Def d, Mob m, String zona) {
            this.d = d;
            this.m = m;
            this.zona = zona;
            this.barra = new ServerBossEvent(Component.literal("☠ " + d.nombre()).withStyle(s -> s.withBold(true)),
                    d.color(), BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /**
     * Only bosses spawned through invocar are here. The death handler uses membership as the test
     * that a dying entity is a boss.
     */
    private static final Map<UUID, Vivo> VIVOS = new HashMap<>();
    private static final Map<String, String> DERROTADO = new HashMap<>(); // zonaId -> día en que cayó: 1 vez al día.
    /** zonaId -> momento en que cayó su minijefe. */
    private static final Map<String, Long> MINI_CAYO = new HashMap<>();
    /**
     * Shared generator for facing, horde offsets, loot rolls and reinforcement types.
     */
    private static final Random AZAR = new Random();

    // ------------------------------------------------------------------ aparición

    private static String hoy() {
        // Uses a fixed time zone, so the daily reset happens at the same instant no matter what
        // the server's local zone is. LocalDate.toString gives an ISO year-month-day string, which
        // is compared with the stored value in DERROTADO.
        return LocalDate.now(ZoneId.of("America/Lima")).toString();
    }

    /**
     * Linear scan over the living bosses. The count is small, and a zone counts as occupied
     * whatever the boss type.
     */
    private static boolean hayVivo(String zona) {
        for (Vivo v : VIVOS.values()) {
            if (v.zona.equals(zona)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invoca al jefe {@code id} en la posición y zona indicadas. Devuelve el mob invocado, o null.
     */
    public static Mob invocarPara(ServerLevel lvl, String id, Vec3 pos, String zona) {
        // Unknown ids return null instead of falling back to some default boss.
        Def d = DEFS.get(id);
        if (d == null) {
            return null;
        }
        Vivo v = invocar(lvl, d, pos, zona);
        // Also null when invocar could not build a Mob from the base entity type.
        return v == null ? null : v.m;
    }

    static Vivo invocar(ServerLevel lvl, Def d, Vec3 pos, String zona) {
        // If the registry id does not resolve, the boss spawns as a plain zombie with the same
        // stats.
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(d.base()))
                .orElse(EntityType.ZOMBIE);
        Entity e = t.create(lvl);
        // A base type whose entity is not a Mob cannot take attributes, targets or equipment, so
        // nothing is spawned.
        if (!(e instanceof Mob m)) {
            return null;
        }
        m.addTag("welvatec_permitido");
        m.addTag("welvatec_jefe");
        m.addTag("welvatec_jefe_" + d.id());
        // Random yaw from 0 to 360 degrees and level pitch.
        m.moveTo(pos.x, pos.y, pos.z, AZAR.nextFloat() * 360f, 0);
        m.setCustomName(Component.literal(d.nombre()).withStyle(s -> s.withColor(0xFF7A6B).withBold(true)));
        m.setCustomNameVisible(true);
        // Keeps the boss from despawning naturally. Removal only happens through death, the
        // inactivity check in alTick, or /jefe matar.
        m.setPersistenceRequired();

        // Attributes must be set before setHealth below, or the health would be capped by the base
        // type's default maximum.
        fijar(m, Attributes.SCALE, d.escala());
        fijar(m, Attributes.MAX_HEALTH, d.vida());
        fijar(m, Attributes.ATTACK_DAMAGE, d.dano());
        fijar(m, Attributes.MOVEMENT_SPEED, d.velocidad());
        fijar(m, Attributes.ARMOR, d.armadura());
        fijar(m, Attributes.KNOCKBACK_RESISTANCE, 0.9);
        fijar(m, Attributes.FOLLOW_RANGE, 48.0);
        // Starts at full health, for example 900 for the coloso.
        m.setHealth((float) d.vida());

        if (d.id().equals("titan")) {
            m.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            m.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
            m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.MACE));
        }
        if (d.id().equals("carnicero")) {
            m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        }
        if (d.id().equals("segador")) {
            m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_HOE));
        }
        // Zero drop chance on every slot, so equipment given above never drops. Loot comes only
        // from the death handlers.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            m.setDropChance(s, 0f);
        }
        // The entity is added to the world before it is registered in VIVOS, and it is keyed by
        // the UUID it already has.
        lvl.addFreshEntity(m);

        Vivo v = new Vivo(d, m, zona);
        VIVOS.put(m.getUUID(), v);

        if (d.mini()) {
            MutableComponent msg = Component.literal("⚔ ").withStyle(s -> s.withColor(0xFFB36B))
                    .append(Component.literal(d.nombre()).withStyle(s -> s.withColor(0xFFB36B).withBold(true)))
                    .append(Component.literal(" bloquea el paso en " + nombreZona(zona) + ".")
                            .withStyle(s -> s.withColor(0xD6E8DA)));
            for (ServerPlayer p : lvl.players()) {
                // Squared distance 14400 means within 120 blocks. Mini-boss spawns are announced
                // only to players in this level who are that close.
                if (p.distanceToSqr(m) < 14400) {
                    p.sendSystemMessage(msg);
                }
            }
            lvl.playSound(null, m.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3f, 0.6f);
        } else {
            MutableComponent msg = Component.literal("☠ ").withStyle(s -> s.withColor(0xFF7A6B))
                    .append(Component.literal(d.nombre()).withStyle(s -> s.withColor(0xFF7A6B).withBold(true)))
                    .append(Component.literal(" despertó en " + nombreZona(zona) + ". Su botín es único.")
                            .withStyle(s -> s.withColor(0xD6E8DA)));
            // Full bosses are announced to every online player, in any dimension.
            lvl.getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(msg));
            lvl.playSound(null, m.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3f, 0.7f);
        }
        for (ServerPlayer p : lvl.players()) {
            // Squared distance 6400, that is within 80 blocks.
            if (p.distanceToSqr(m) < 6400) {
                Asistentes.avisar(p, d.nombre() + " despertó cerca. Tranquilo: es grande, pero nosotros somos mejores.", "jefe");
            }
        }
        WelvaTecCore.LOG.info("[Jefes] {} apareció en {} ({})", d.nombre(), zona, m.blockPosition());
        // The scene call is wrapped so an exception there cannot stop the spawn from completing or
        // leave VIVOS without the entry.
        try {
            JefesEscena.aparecio(m, d.id(), d.nombre(), d.mini(), d.escala());
        } catch (Exception ex) {
            WelvaTecCore.LOG.warn("[Jefes] escena: {}", ex.toString());
        }
        return v;
    }

    /**
     * Falls back to the raw id when no zone matches, as with the "prueba" zone used by the
     * command.
     */
    private static String nombreZona(String id) {
        for (Zonas.Zona z : Zonas.todas()) {
            if (z.id().equals(id)) {
                return z.nombre();
            }
        }
        return id;
    }

    private static void fijar(Mob m, Holder<Attribute> a, double v) {
        AttributeInstance ins = m.getAttribute(a);
        // Entity types that lack the attribute are skipped silently, and they keep their own
        // defaults.
        if (ins != null) {
            ins.setBaseValue(v);
        }
    }

    private static void revisarApariciones(MinecraftServer srv) {
        // Only the overworld is checked, and only players in it can trigger a spawn.
        ServerLevel lvl = srv.overworld();
        // Time within the current day cycle, from 0 to 23999.
        long hora = lvl.getDayTime() % 24000;
        for (Zonas.Zona z : Zonas.todas()) {
            // Skips zones with no boss, with a boss id not in DEFS, or that already have a living
            // boss.
            if (z.jefe().isEmpty() || !DEFS.containsKey(z.jefe()) || hayVivo(z.id())) {
                continue;
            }
            // Minijefes: vuelven 12 h después de caer. Resto: una vez al día.
            boolean puedeInvocar = DEFS.get(z.jefe()).mini()
                    ? System.currentTimeMillis() - MINI_CAYO.getOrDefault(z.id(), 0L) >= MINI_ESPERA_MS
                    : !hoy().equals(DERROTADO.get(z.id()));
            if (!puedeInvocar) {
                continue;
            }
            // The segador only spawns while the day time is from 13000 to 23000 inclusive.
            if (z.jefe().equals("segador") && (hora < 13000 || hora > 23000)) {
                continue; // solo de noche
            }
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                // Creative and spectator players never trigger a spawn. The zone test uses only X
                // and Z.
                if (p.level() != lvl || p.isSpectator() || p.isCreative() || !z.dentro(p.getX(), p.getZ())) {
                    continue;
                }
                // Zonas grandes: junto al jugador. Pequeñas: en el centro, salvo que quede muy lejos en altura.
                Vec3 pos;
                // Zones with a radius over 150 spawn the boss near the triggering player rather
                // than at the center.
                if (z.r() > 150) {
                    BlockPos b = Suelo.alrededor(lvl, p.getX(), p.getY(), p.getZ(), 16, 24);
                    pos = new Vec3(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                } else {
                    int x = (int) z.x();
                    int zz = (int) z.z();
                    pos = new Vec3(x + 0.5, Suelo.superficie(lvl, x, zz), zz + 0.5);
                    // Example: center surface at Y 70 and the player at Y 30 gives a gap of 40 >
                    // 25, so the spot is picked near the player instead.
                    if (Math.abs(pos.y - p.getY()) > 25) {
                        BlockPos b = Suelo.alrededor(lvl, p.getX(), p.getY(), p.getZ(), 6, 12);
                        pos = new Vec3(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                    }
                }
                invocar(lvl, DEFS.get(z.jefe()), pos, z.id());
                // The first eligible player settles it, so each check spawns at most one boss per
                // zone.
                break;
            }
        }
    }

    // ------------------------------------------------------------------ skills

    private static List<ServerPlayer> cerca(Vivo v, double r) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : ((ServerLevel) v.m.level()).players()) {
            if (!p.isSpectator() && !p.isCreative() && p.distanceToSqr(v.m) <= r * r) {
                l.add(p);
            }
        }
        return l;
    }

    private static void habilidades(Vivo v) {
        Mob m = v.m;
        ServerLevel lvl = (ServerLevel) m.level();
        // Counts the number of once-a-second calls, used as the period for the switch below.
        v.tick++;
        // Health fraction from 0 to 1, which drives both phase thresholds.
        float f = m.getHealth() / m.getMaxHealth();
        // May be null, so the target-based skills check it before use.
        LivingEntity obj = m.getTarget();

        // Segunda fase a mitad de vida (todos).
        if (!v.mitad && f < 0.5f) {
            v.mitad = true;
            try { JefesEscena.fase2(m); } catch (Exception ex) { WelvaTecCore.LOG.warn("[Jefes] fase2: {}", ex.toString()); }
            // Invoca una horda.
            for (int i = 0; i < (v.d.mini() ? 3 : 5); i++) {
                Entity z = (v.d.id().equals("reina") ? EntityType.ZOMBIE : EntityType.ZOMBIE).create(lvl);
                if (z instanceof Zombie zo) {
                    if (v.d.id().equals("reina")) {
                        // The reina's horde is made of babies.
                        zo.setBaby(true);
                    }
                    // Offsets from nextInt(7) − 3 run from −3 to +3 blocks on each horizontal
                    // axis, at the boss's own Y.
                    zo.moveTo(m.getX() + AZAR.nextInt(7) - 3, m.getY(), m.getZ() + AZAR.nextInt(7) - 3);
                    lvl.addFreshEntity(zo);
                }
            }
            for (ServerPlayer p : cerca(v, 48)) {
                p.sendSystemMessage(Msg.error(v.d.nombre() + " llama a su horda."));
            }
        }
        // Furia cerca de la muerte.
        if (!v.furia && f < 0.25f) {
            v.furia = true;
            // Lasts 12000 ticks at amplifier 1 (level II), long enough to cover the rest of most
            // fights.
            m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12000, 1));
            m.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 12000, 1));
            for (ServerPlayer p : cerca(v, 48)) {
                p.sendSystemMessage(Msg.error(v.d.nombre() + " entra en FURIA."));
            }
        }

        switch (v.d.id()) {
            case "coloso" -> { // onda de choque: cada 8 s lanza por los aires a los cercanos
                if (v.tick % 8 == 0) {
                    // Particles and sound are sent even when no player is in range.
                    lvl.sendParticles(ParticleTypes.EXPLOSION, m.getX(), m.getY(), m.getZ(), 6, 3, 0.2, 3, 0);
                    lvl.playSound(null, m.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.HOSTILE, 1.5f, 0.6f);
                    // Within 7 blocks: 9 damage and an upward push of 0.9. Setting hurtMarked
                    // makes the server send the new velocity to the client.
                    for (ServerPlayer p : cerca(v, 7)) {
                        p.hurt(m.damageSources().mobAttack(m), 9f);
                        p.setDeltaMovement(p.getDeltaMovement().add(0, 0.9, 0));
                        p.hurtMarked = true;
                    }
                }
            }
            case "carnicero" -> { // carga hacia su objetivo cada 6 s
                // A squared distance over 16 means the target is more than 4 blocks away, so there
                // is no charge at melee range.
                if (v.tick % 6 == 0 && obj != null && obj.distanceToSqr(m) > 16) {
                    // Normalized horizontal direction, scaled by 1.4 with a fixed lift of 0.55, so
                    // the charge speed does not depend on the distance.
                    Vec3 dir = obj.position().subtract(m.position()).normalize();
                    m.setDeltaMovement(dir.x * 1.4, 0.55, dir.z * 1.4);
                    m.hurtMarked = true;
                    lvl.playSound(null, m.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2f, 1.3f);
                }
            }
            case "reina" -> { // esporas + crías
                if (v.tick % 7 == 0) {
                    for (ServerPlayer p : cerca(v, 18)) {
                        // One poison cloud on each player within 18 blocks. The cloud lasts 100
                        // ticks and applies level II poison for 80 ticks.
                        AreaEffectCloud nube = new AreaEffectCloud(lvl, p.getX(), p.getY(), p.getZ());
                        nube.setRadius(3f);
                        nube.setDuration(100);
                        nube.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
                        nube.setParticle(ParticleTypes.SPORE_BLOSSOM_AIR);
                        lvl.addFreshEntity(nube);
                    }
                }
                // Every 15 seconds it adds two baby zombies at its own position, with no cap on
                // how many are around.
                if (v.tick % 15 == 0) {
                    for (int i = 0; i < 2; i++) {
                        Zombie cria = EntityType.ZOMBIE.create(lvl);
                        if (cria != null) {
                            cria.setBaby(true);
                            cria.moveTo(m.getX(), m.getY(), m.getZ());
                            lvl.addFreshEntity(cria);
                        }
                    }
                }
            }
            case "titan" -> { // golpe de suelo cada 10 s
                if (v.tick % 10 == 0) {
                    lvl.playSound(null, m.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5f, 0.5f);
                    for (ServerPlayer p : cerca(v, 16)) {
                        // The vector points from the player toward the boss, so this pulls players
                        // in rather than pushing them away, then slows them.
                        Vec3 dir = m.position().subtract(p.position()).normalize();
                        p.setDeltaMovement(dir.x * 1.6, 0.4, dir.z * 1.6);
                        p.hurtMarked = true;
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                    }
                }
            }
            case "segador" -> { // teleport detrás del objetivo + oscuridad
                if (v.tick % 7 == 0 && obj != null) {
                    // getLookAngle is scaled by zero on Y, so this is a point 2.5 blocks behind
                    // the target horizontally. Y is then taken from the target.
                    Vec3 atras = obj.position().subtract(obj.getLookAngle().multiply(2.5, 0, 2.5));
                    lvl.sendParticles(ParticleTypes.PORTAL, m.getX(), m.getY() + 1, m.getZ(), 30, 0.5, 1, 0.5, 0.2);
                    m.teleportTo(atras.x, obj.getY(), atras.z);
                    lvl.playSound(null, m.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1f, 0.6f);
                }
                // Darkness lasts 80 ticks and is reapplied every 5 seconds, so players within 20
                // blocks stay under it.
                if (v.tick % 5 == 0) {
                    for (ServerPlayer p : cerca(v, 20)) {
                        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                    }
                }
            }
            // ---- minijefes-guardianes ----
            case "guardian" -> { // escudo: empuja y frena a quien se acerca
                if (v.tick % 6 == 0) {
                    // The direction runs from the boss to the player, so players within 4.5 blocks
                    // are pushed outward. The sound plays once per player pushed.
                    for (ServerPlayer p : cerca(v, 4.5)) {
                        Vec3 dir = p.position().subtract(m.position()).normalize();
                        p.setDeltaMovement(dir.x * 1.8, 0.5, dir.z * 1.8);
                        p.hurtMarked = true;
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                        lvl.playSound(null, m.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.5f, 0.6f);
                    }
                }
            }
            case "sargento" -> { // llama refuerzos
                if (v.tick % 15 == 0 && obj != null) {
                    // Counts tagged reinforcements within 16 blocks of the boss's box, which caps
                    // the total near the sargento.
                    int hay = lvl.getEntitiesOfClass(Mob.class, m.getBoundingBox().inflate(16),
                            x -> x.getTags().contains("welvatec_refuerzo")).size();
                    // Adds up to two while the count stays under six. Example: 5 present spawns
                    // one (5+0 < 6, 5+1 = 6 stops), and 6 present spawns none.
                    for (int i = 0; i < 2 && hay + i < 6; i++) {
                        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE
                                .getOptional(ResourceLocation.parse(AZAR.nextBoolean()
                                        ? "eggszombies:military_zombie" : "eggszombies:riot_zombie"))
                                .orElse(EntityType.ZOMBIE);
                        // Reinforcements spawn within −2 to +2 blocks of the boss. A failed spawn
                        // returns null and is not tagged.
                        Entity r = t.spawn(lvl, m.blockPosition().offset(AZAR.nextInt(5) - 2, 0, AZAR.nextInt(5) - 2),
                                MobSpawnType.MOB_SUMMONED);
                        if (r != null) {
                            r.addTag("welvatec_refuerzo");
                        }
                    }
                    lvl.playSound(null, m.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2f, 1.2f);
                }
            }
            case "bombero" -> { // chorro de fuego: quema y golpea
                if (v.tick % 6 == 0) {
                    // The flame cloud is drawn across a 2.5-block spread, while the damage reaches
                    // players within 5 blocks.
                    lvl.sendParticles(ParticleTypes.FLAME, m.getX(), m.getY() + 1, m.getZ(), 60, 2.5, 0.6, 2.5, 0.05);
                    lvl.playSound(null, m.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5f, 0.6f);
                    for (ServerPlayer p : cerca(v, 5)) {
                        // Four seconds of fire plus a direct hit of 4.
                        p.igniteForSeconds(4f);
                        p.hurt(m.damageSources().mobAttack(m), 4f);
                    }
                }
            }
            case "vomiton" -> { // charco tóxico + náusea
                if (v.tick % 7 == 0) {
                    for (ServerPlayer p : cerca(v, 10)) {
                        // Each puddle lasts 80 ticks with a 2.5 radius and applies poison together
                        // with nausea.
                        AreaEffectCloud charco = new AreaEffectCloud(lvl, p.getX(), p.getY(), p.getZ());
                        charco.setRadius(2.5f);
                        charco.setDuration(80);
                        charco.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 1));
                        charco.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
                        charco.setParticle(ParticleTypes.ITEM_SLIME);
                        lvl.addFreshEntity(charco);
                    }
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs every 20 server ticks, once a second at the normal tick rate, and does nothing
        // until the economy has a server reference.
        if (e.getServer().getTickCount() % 20 != 0 || Economia.servidor() == null) {
            return;
        }
        // 100 is a multiple of 20, so this passes on every fifth run that got past the check
        // above, once every five seconds.
        if (e.getServer().getTickCount() % 100 == 0) {
            revisarApariciones(e.getServer());
        }
        try { JefesEscena.tick(); } catch (Exception ex) { WelvaTecCore.LOG.warn("[Jefes] musica: {}", ex.toString()); }
        long ahora = System.currentTimeMillis();
        // Iterates a copy because entries are removed from VIVOS inside the loop.
        for (Vivo v : new ArrayList<>(VIVOS.values())) {
            // Catches bosses removed without a death event as well as dead ones, and clears their
            // bar so no player keeps a stale bar.
            if (!v.m.isAlive() || v.m.isRemoved()) {
                v.barra.removeAllPlayers();
                VIVOS.remove(v.m.getUUID());
                continue;
            }
            v.barra.setProgress(v.m.getHealth() / v.m.getMaxHealth());
            // The players who should see the bar this second: those within 48 blocks, not creative
            // or spectator.
            Set<ServerPlayer> ver = new HashSet<>(cerca(v, 48));
            // Copies the viewer list before removing anyone from it while looping.
            for (ServerPlayer p : new ArrayList<>(v.barra.getPlayers())) {
                if (!ver.contains(p)) {
                    v.barra.removePlayer(p);
                }
            }
            for (ServerPlayer p : ver) {
                v.barra.addPlayer(p);
            }
            // Sin jugadores cerca ni golpes de jugador en 3 min, el jefe desaparece.
            if (ver.isEmpty() && ahora - v.ultimoDanoPorJugador > 180_000) {
                v.barra.removeAllPlayers();
                v.m.discard();
                VIVOS.remove(v.m.getUUID());
                continue;
            }
            // Runs only for bosses that survived the checks above, so a discarded boss never uses
            // its abilities.
            habilidades(v);
        }
    }

    /**
     * A boss saved with its chunk comes back as an untracked copy after an unload or a restart.
     * It is kept out of the level, and the zone spawns a tracked boss again on its own schedule.
     */
    @SubscribeEvent
    public static void alCargar(EntityJoinLevelEvent e) {
        if (!e.loadedFromDisk() || !e.getEntity().getTags().contains("welvatec_jefe")) {
            return;
        }
        Vivo v = VIVOS.get(e.getEntity().getUUID());
        if (v == null || v.m != e.getEntity()) {
            e.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------ combate y botín

    @SubscribeEvent
    public static void alDanar(LivingIncomingDamageEvent e) {
        // Refrescar el temporizador de inactividad cuando un jugador golpea a un jefe.
        Vivo v = VIVOS.get(e.getEntity().getUUID());
        // getEntity is the causing entity, so a projectile's shooter counts as the player. Damage
        // from the environment does not reset the timer.
        if (v != null && e.getSource().getEntity() instanceof ServerPlayer) {
            v.ultimoDanoPorJugador = System.currentTimeMillis();
        }
        // Un jefe pega: habilidades al contacto.
        if (e.getSource().getEntity() instanceof Mob m && VIVOS.containsKey(m.getUUID())) {
            Vivo at = VIVOS.get(m.getUUID());
            if (at.d.id().equals("segador")) {
                // Heals by half the incoming amount, for example 12 damage heals 6. It also
                // applies when the victim is not a player.
                m.heal(e.getAmount() * 0.5f); // roba vida
            }
            if (at.d.id().equals("carnicero") && e.getEntity() instanceof ServerPlayer p) {
                // Wither II for 80 ticks on each player hit.
                p.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));
            }
            if (at.d.id().equals("reina") && e.getEntity() instanceof ServerPlayer p) {
                p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
            }
        }
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // Removing before anything else means a repeated death event for the same UUID returns
        // early, with no double payout.
        Vivo v = VIVOS.remove(e.getEntity().getUUID());
        if (v == null) {
            return;
        }
        v.barra.removeAllPlayers();
        ServerLevel lvl = (ServerLevel) v.m.level();
        // The killer counts only when the causing entity is a server player. Otherwise no title,
        // progress or killer bonus is given.
        ServerPlayer asesino = e.getSource().getEntity() instanceof ServerPlayer p ? p : null;
        BlockPos pos = v.m.blockPosition();

        // Wrapped so a scene failure cannot skip the payout below.
        try { JefesEscena.murio(v.m, asesino); } catch (Exception ex) { WelvaTecCore.LOG.warn("[Jefes] muerte: {}", ex.toString()); }

        // ---- Minijefe: cae y vuelve en 12 h ----
        if (v.d.mini()) {
            // The mini path records its own cooldown and returns before the daily DERROTADO entry
            // and the weapon roll.
            morirMini(v, lvl, asesino, pos);
            return;
        }
        // Stores today's date, so revisarApariciones will not respawn this zone's boss until the
        // date changes.
        DERROTADO.put(v.zona, hoy());
        if (asesino != null) {
            Progreso.sumar(asesino, "jefe_" + v.d.id(), 1);
        }

        // Arma única: 25% de caer, definida por producto de la sección Arsenal.
        boolean arma = AZAR.nextFloat() < 0.25f;
        if (arma) {
            ItemStack it = armaDe(lvl, v.d.arma());
            // armaDe can return an empty stack, and then nothing is dropped.
            if (!it.isEmpty()) {
                lvl.addFreshEntity(new ItemEntity(lvl, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, it));
            }
            MutableComponent msg = Msg.resaltado("¡" + v.d.nombre() + " soltó su arma única!");
            lvl.getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(msg));
        }
        // Fichas: siempre 15-25, en una pila.
        int fichas = 15 + AZAR.nextInt(11);
        ItemStack fs = new ItemStack(Registro.FICHA.get(), fichas);
        lvl.addFreshEntity(new ItemEntity(lvl, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, fs));
        // Todos los que están cerca cobran; el asesino, más.
        for (ServerPlayer p : cerca(v, 48)) {
            // Each player gets 500, and the killer 1500 in place of that, not on top of it.
            Economia.get().sumar(p.getUUID(), p == asesino ? 1500L : 500L);
            p.sendSystemMessage(Msg.ok("Derrotaron a " + v.d.nombre() + ": +"
                    + (p == asesino ? "$1,500" : "$500") + "."));
        }
        if (asesino != null) {
            Secciones.darTitulo(asesino, v.d.titulo());
            Asistentes.feliz(asesino);
        }
        MutableComponent msg = Component.literal("☠ ").withStyle(s -> s.withColor(0x5CFF8A))
                .append(Component.literal(v.d.nombre()).withStyle(s -> s.withColor(0x5CFF8A).withBold(true)))
                .append(Component.literal(" fue derrotado" + (asesino != null ? " por " + asesino.getGameProfile().getName() : "")
                        + ". Vuelve mañana.").withStyle(s -> s.withColor(0xD6E8DA)));
        lvl.getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(msg));
        WelvaTecCore.LOG.info("[Jefes] {} derrotado por {}", v.d.nombre(), asesino == null ? "?" : asesino.getGameProfile().getName());
    }

    /** Minijefe derrotado: cae, reparte un poco y se va por 12 h. */
    private static void morirMini(Vivo v, ServerLevel lvl, ServerPlayer asesino, BlockPos pos) {
        // Wall-clock time, checked against MINI_ESPERA_MS by revisarApariciones and the list
        // command.
        MINI_CAYO.put(v.zona, System.currentTimeMillis());
        // Botín modesto: cofre de nivel 3 al azar + fichas extra.
        List<ItemStack> botin = new ArrayList<>(Cofres.botinNivel(3, false, 2 + AZAR.nextInt(2)));
        // nextInt(5) adds 0 to 4, so 4 to 8 tokens.
        botin.add(new ItemStack(Registro.FICHA.get(), 4 + AZAR.nextInt(5)));
        for (ItemStack st : botin) {
            lvl.addFreshEntity(new ItemEntity(lvl, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, st));
        }
        for (ServerPlayer p : cerca(v, 48)) {
            // Each nearby player gets 150, and the killer 400 in place of that.
            Economia.get().sumar(p.getUUID(), p == asesino ? 400L : 150L);
            p.sendSystemMessage(Msg.ok("Cayó " + v.d.nombre() + ": +" + (p == asesino ? "$400" : "$150") + ". Vuelve en 12 horas."));
        }
        if (asesino != null) {
            Asistentes.feliz(asesino);
        }
        WelvaTecCore.LOG.info("[Jefes] minijefe {} derrotado por {}", v.d.nombre(),
                asesino == null ? "?" : asesino.getGameProfile().getName());
    }

    private static ItemStack armaDe(ServerLevel lvl, String id) {
        // Primero el producto del Arsenal; si no hay, el arma registrada.
        ServerPlayer cualquiera = lvl.getServer().getPlayerList().getPlayers().isEmpty()
                ? null : lvl.getServer().getPlayerList().getPlayers().get(0);
        // Looks up the Arsenal product for "jefe_" plus the weapon key, for example
        // "jefe_garrote_coloso".
        String s = Secciones.itemDeProducto("arsenal", "jefe_" + id);
        if (s != null && cualquiera != null) {
            ItemStack st = Secciones.item(cualquiera, s, 1);
            if (!st.isEmpty()) {
                return st;
            }
        }
        DeferredItem<?> it = Armas.TODAS.get(id);
        // Falls back to the registered weapon, or an empty stack if the key is not registered.
        return it == null ? ItemStack.EMPTY : new ItemStack(it.get());
    }

    // ------------------------------------------------------------------ comandos

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Every subcommand needs permission level 2.
        d.register(Commands.literal("jefe").requires(s -> s.hasPermission(2))
                .then(Commands.literal("lista").executes(c -> {
                    for (Zonas.Zona z : Zonas.todas()) {
                        if (!z.jefe().isEmpty()) {
                            // Status precedence: alive, then mini cooldown, then defeated today,
                            // then waiting. Example: a mini-boss that fell 30 minutes ago shows
                            // (43,200,000 − 1,800,000) / 60000 = 690 min, rounded down by integer
                            // division.
                            c.getSource().sendSuccess(() -> Msg.gris(z.nombre() + ": " + z.jefe()
                                    + (hayVivo(z.id()) ? " (VIVO)"
                                    : MINI_CAYO.containsKey(z.id())
                                    && System.currentTimeMillis() - MINI_CAYO.get(z.id()) < MINI_ESPERA_MS
                                    ? " (vuelve en " + ((MINI_ESPERA_MS - (System.currentTimeMillis() - MINI_CAYO.get(z.id()))) / 60000) + " min)"
                                    : hoy().equals(DERROTADO.get(z.id())) ? " (derrotado hoy)" : " (esperando)")), false);
                        }
                    }
                    return 1;
                }))
                .then(Commands.literal("matar").executes(c -> {
                    // Iterates a copy, then clears the map in one step. discard fires no death
                    // event, so no rewards are paid and the respawn maps are untouched, and zones
                    // can spawn again on the next check.
                    for (Vivo v : new ArrayList<>(VIVOS.values())) {
                        v.barra.removeAllPlayers();
                        v.m.discard();
                    }
                    VIVOS.clear();
                    c.getSource().sendSuccess(() -> Msg.ok("Jefes eliminados."), true);
                    return 1;
                }))
                .then(Commands.literal("invocar").then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                    // Ids are single words matched exactly against the DEFS keys.
                    Def df = DEFS.get(StringArgumentType.getString(c, "id"));
                    if (df == null) {
                        c.getSource().sendFailure(Msg.error("Jefes: " + String.join(", ", DEFS.keySet())));
                        return 0;
                    }
                    // Spawns at the command source's position under the zone id "prueba", which
                    // matches no real zone, so it never blocks a zone's own spawn.
                    invocar(c.getSource().getLevel(), df, c.getSource().getPosition(), "prueba");
                    return 1;
                }))));
    }

    /**
     * Private constructor, as the class holds only static state and handlers.
     */
    private Jefes() {
    }
}
