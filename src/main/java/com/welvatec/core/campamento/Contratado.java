/*
 * Runs a player-owned hired mob that fights with TACZ guns, rises in rank from its kill count, and
 * can take a job that hands control to the Oficios goals. Player clicks in mobInteract equip it,
 * feed or heal it, rename it, or switch it between following and guarding. The ammo fields (balas,
 * cadencia, rafaga, recargando, reaccion) are shared state between TiroGoal, disparar, recargar
 * and aiStep, and guardarBalas must copy balas back onto the gun before the gun stack leaves the
 * hand. aiStep counts down timers, regenerates health, retries ammo, and every 100 ticks checks
 * the Campamento contract, removing the mob when the contract is gone. The synced flags carry
 * skin, aiming and wounded state to clients, and the save methods persist the rest and rebuild the
 * derived values on load.
 */
package com.welvatec.core.campamento;

import com.google.gson.JsonObject;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * La combatiente: combate real con balas (TACZ), rangos por bajas y oficios por tarea.
 */
public class Contratado extends PathfinderMob {

    /**
     * Skin index. Job skins come from pielesDe ranges, and cambiarPiel wraps it into 0..23.
     */
    static final EntityDataAccessor<Integer> PIEL = SynchedEntityData.defineId(Contratado.class, EntityDataSerializers.INT);
    /**
     * Set true when TiroGoal starts and false when TiroGoal stops or CubrirseGoal starts.
     */
    static final EntityDataAccessor<Boolean> APUNTA = SynchedEntityData.defineId(Contratado.class, EntityDataSerializers.BOOLEAN);
    /**
     * Wounded flag. While it is true, most goals refuse to run and hurt ignores damage from
     * entities. caer sets it and aiStep clears it when heridoTicks runs out.
     */
    static final EntityDataAccessor<Boolean> HERIDO = SynchedEntityData.defineId(Contratado.class, EntityDataSerializers.BOOLEAN);
    /**
     * Job index, clamped by ponerOficio to the bounds of Oficios.NOMBRES. Value 0 is combat and 5
     * is lookout, the only two that hunt hostiles.
     */
    static final EntityDataAccessor<Integer> OFICIO = SynchedEntityData.defineId(Contratado.class, EntityDataSerializers.INT);
    /**
     * Player nick whose skin is shown. While it is non-empty, ponerOficio does not reroll the mod
     * skin.
     */
    static final EntityDataAccessor<String> SKIN_NICK = SynchedEntityData.defineId(Contratado.class, EntityDataSerializers.STRING);

    /**
     * Values of orden. SEGUIR makes SeguirGoal track the owner. GUARDIA makes GuardiaGoal and
     * enZona use the guardia position.
     */
    public static final int SEGUIR = 0, GUARDIA = 1;

    /**
     * Name colour per job. actualizarNombre clamps the job index to the last entry, so jobs past
     * the end reuse it.
     */
    static final int[] COLORES = {
            0xA6FF3D, 0x6ED2FF, 0xFF8A8A, 0xFFD54A, 0xD69A5A, 0xC9A8FF, 0xFF9A3C, 0xB8C4CC};
    static final String[] APELLIDOS = {"Ramírez", "Quispe", "Mamani", "Torres", "Vargas", "Rojas",
            "Flores", "Castillo", "Huamán", "Salazar", "Cruz", "Mendoza", "Paredes", "Chávez",
            "Ortiz", "Navarro", "Ríos", "Herrera", "Vega", "Soto"};
    /**
     * Parallel to BAJAS_RANGO: the rank at index i needs at least BAJAS_RANGO[i] kills.
     */
    static final String[] RANGOS = {"Recluta", "Soldado", "Cabo", "Sargento"};
    static final int[] BAJAS_RANGO = {0, 10, 50, 150};
    static final int RADIO_GUARDIA = 24;
    /**
     * Wounded rest time in ticks. At 20 ticks per second this is 3 minutes, which matches the
     * message in caer.
     */
    static final int HERIDO_TICKS = 3600;

    UUID dueno;
    String apellido = "Ramírez";
    BlockPos puesto, guardia;
    int orden = SEGUIR;
    int bajas;
    /**
     * Nine-slot backpack. It supplies ammo to sacarMunicion and food to comer, and it is saved
     * under "Mochila".
     */
    final SimpleContainer mochila = new SimpleContainer(9);
    final Oficios.Mina mina = new Oficios.Mina();         // rol Minero
    BlockPos cofre, zonaA, zonaB;
    final Set<String> filtro = new LinkedHashSet<>();     // rol Almacenero
    boolean guardarPiedra, armeroPagado;
    /**
     * defenderHasta is a game time; until that time enZona accepts any target.
     */
    long defenderHasta, ayudaLibre, avisoAtaque;
    /**
     * carga and manoGuardada are saved only when non-empty. On load, manoGuardada goes back to the
     * main hand and carga goes into the backpack.
     */
    ItemStack carga = ItemStack.EMPTY;
    ItemStack manoGuardada = ItemStack.EMPTY;
    /**
     * avisoMunicion is a countdown in ticks that limits how often avisar can send. curado is the
     * number of remaining heal charges that one meal grants.
     */
    int heridoTicks, curado, avisoMunicion;
    /**
     * Set only when a reload finds no rounds. While it is set, aiStep retries every 100 ticks, and
     * giving the mob any ammo item clears it.
     */
    boolean sinMunicion;
    long ultimoGolpe;

    String tipoArma = "pistol";
    int cargador = 12;
    /**
     * This mob's own magazine count. It is authoritative over the count stored on the gun stack
     * and is written back by guardarBalas.
     */
    int balas;
    /**
     * Remaining reload ticks. TiroGoal counts it down while there is a target, and aiStep counts
     * it down when there is none.
     */
    int recargando;
    int cadencia;       // ticks para el siguiente tiro
    int rafaga;         // tiros restantes en la ráfaga actual
    int reaccion;       // ticks que tarda en disparar al ver un enemigo
    int sinVer;         // ticks sin línea de vista

    public Contratado(EntityType<? extends PathfinderMob> t, Level level) {
        super(t, level);
        // The mob never despawns, never picks up loot, and drops nothing on death, because all
        // equipment drop chances are set to zero.
        setPersistenceRequired();
        setCanPickUpLoot(false);                       // nunca recoge drops solos
        for (EquipmentSlot s : EquipmentSlot.values()) setDropChance(s, 0f);
    }

    /**
     * Base stats. baja and readAdditionalSaveData later raise max health to 30 + 6 × rank.
     */
    public static AttributeSupplier.Builder atributos() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30).add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 40).add(Attributes.ARMOR, 2)
                .add(Attributes.ATTACK_DAMAGE, 3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(PIEL, 0);
        b.define(APUNTA, false);
        b.define(HERIDO, false);
        b.define(OFICIO, 0);
        b.define(SKIN_NICK, "");
    }

    /**
     * Client-readable accessors for the synced values, used by rendering and by the goal checks.
     */
    public int piel() { return entityData.get(PIEL); }
    public boolean apunta() { return entityData.get(APUNTA); }
    public boolean herido() { return entityData.get(HERIDO); }
    public int oficio() { return entityData.get(OFICIO); }
    /** Solo los combatientes (Combate y Vigía) pelean y no huyen. */
    boolean combatiente() { return oficio() == 0 || oficio() == 5; }
    /** Nick cuya skin adopta (vacío = skins del mod). */
    public String skinNick() { return entityData.get(SKIN_NICK); }
    public String apellido() { return apellido; }

    /**
     * Clamps the job index, rerolls the skin into the job's range unless a player skin is set, and
     * moves fixed jobs to guard mode. It then clears the current target, writes the lowercase job
     * name into the contract JSON (saving only if a contract exists), and refreshes the name.
     * Example: o = 99 clamps to the last job index.
     */
    void ponerOficio(int o) {
        o = Math.max(0, Math.min(Oficios.NOMBRES.length - 1, o));
        entityData.set(OFICIO, o);
        int[] r = pielesDe(o);
        // Example: a skin of 3 with job 1 (range 6..8) falls outside the range, so it becomes 6 +
        // nextInt(3), a value from 6 to 8.
        if (skinNick().isEmpty() && (piel() < r[0] || piel() > r[1]))
            entityData.set(PIEL, r[0] + random.nextInt(r[1] - r[0] + 1));
        // los oficios fijos pasan a guardia en su lugar de trabajo
        if (o == 1) { orden = GUARDIA; guardia = puesto != null ? puesto.above() : blockPosition(); }
        if (o == 3 || o == 4 || o == 5 || o == 6) { orden = GUARDIA; guardia = blockPosition(); } // granjero / leñador / vigía / minero
        if (o == 7) { orden = GUARDIA; guardia = puesto != null ? puesto.above() : blockPosition(); }
        setTarget(null);
        // If no contract record exists for this UUID, the job still changes locally but nothing is
        // saved.
        JsonObject k = Campamento.contrato(getUUID());
        if (k != null) { k.addProperty("oficio", Oficios.NOMBRES[o].toLowerCase(java.util.Locale.ROOT)); Campamento.guardar(); }
        actualizarNombre();
    }

    /** Rango de skins propio de cada oficio (se usan solo si no hay skin de jugador). */
    static int[] pielesDe(int oficio) {
        return switch (oficio) {
            case 1 -> new int[]{6, 8};      // almacenero
            case 2 -> new int[]{9, 11};     // médico
            case 3 -> new int[]{12, 14};    // granjero
            case 4 -> new int[]{15, 17};    // leñador
            case 6 -> new int[]{18, 20};    // minero
            case 7 -> new int[]{21, 23};    // armero
            default -> new int[]{0, 5};     // combate / vigía
        };
    }

    /** Cambia a otra de las 24 skins del mod. No altera el nombre ni el rango. */
    void cambiarPiel(int delta) {
        entityData.set(SKIN_NICK, ""); // al cambiar de skin se quita la skin de jugador
        // floorMod keeps negative steps in range. Example: skin 0 with delta -1 becomes 23, and
        // skin 23 with +1 becomes 0.
        entityData.set(PIEL, Math.floorMod(piel() + delta, 24));
    }

    /** Usa la skin del jugador con ese nick. */
    void pielDeJugador(String nick) { entityData.set(SKIN_NICK, nick); }

    void renombrar(String nuevo) {
        apellido = nuevo;
        actualizarNombre();
        // After renaming, the position is recorded in the camp registry and the registry is saved.
        Campamento.posicion(this);
        Campamento.guardar();
    }

    /** Abre el menú de equipo. */
    void abrirEquipo(ServerPlayer sp) {
        // The extra buffer carries the entity id, so the client side of the menu can find this
        // entity.
        sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                        (id, inv, pl) -> new EquipoMenu(id, inv, this), Component.literal(nombre())),
                buf -> buf.writeVarInt(getId()));
    }

    /**
     * Returns the highest index whose threshold is at most bajas. Example: 60 kills pass 0, 10 and
     * 50 but not 150, giving 2 (Cabo).
     */
    int rango() {
        int r = 0;
        for (int i = 0; i < BAJAS_RANGO.length; i++)
            if (bajas >= BAJAS_RANGO[i]) r = i;
        return r;
    }

    /**
     * Non-combat jobs get a fixed title. Combat and any unlisted job use the rank title, so only
     * those names change on promotion.
     */
    String nombre() {
        return switch (oficio()) {
            case 1 -> "Almacenero " + apellido;
            case 2 -> "Médico " + apellido;
            case 3 -> "Granjero " + apellido;
            case 4 -> "Leñador " + apellido;
            case 5 -> "Vigía " + apellido;
            case 6 -> "Minero " + apellido;
            case 7 -> "Armero " + apellido;
            default -> RANGOS[rango()] + " " + apellido;
        };
    }

    /** Nombre visible con estrellas de rango (o icono del oficio) y color por oficio. */
    void actualizarNombre() {
        // estrellas = rango + 1; el oficio tiene su propio icono
        String estrellas = oficio() == 0 ? "★".repeat(rango() + 1) : Oficios.ICONOS[oficio()];
        // The wounded style replaces both the stars and the job colour. The name must be refreshed
        // after any change to rank, job, wounded state or surname.
        Component n = herido()
                ? Component.literal("✚ " + nombre() + " (herido)")
                .withStyle(s -> s.withColor(0xFF7A6B))
                : Component.literal(estrellas + " " + nombre())
                .withStyle(s -> s.withColor(COLORES[Math.min(COLORES.length - 1, oficio())]));
        setCustomName(n);
        setCustomNameVisible(true);
    }

    /**
     * Sets the owner and post, guards the spawn spot, and picks a random surname and a skin from
     * 0..5, the combat range from pielesDe.
     */
    void iniciar(ServerPlayer d, BlockPos puesto) {
        dueno = d.getUUID();
        this.puesto = puesto;
        guardia = blockPosition();
        apellido = APELLIDOS[random.nextInt(APELLIDOS.length)];
        entityData.set(PIEL, random.nextInt(6));     // skin de combate al azar
        actualizarNombre();
    }

    @Override
    protected void registerGoals() {
        // A lower number means higher priority. HeridoGoal claims MOVE, LOOK, JUMP and TARGET,
        // which blocks every goal sharing those flags while the mob is wounded.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new HeridoGoal());
        // un combatiente nunca huye; quien no pelea sí huye si lo atacan
        goalSelector.addGoal(1, new PanicGoal(this, 1.35) {
            public boolean canUse() { return !combatiente() && !herido() && super.canUse(); }
        });
        goalSelector.addGoal(2, new Oficios.MedicoGoal(this));
        goalSelector.addGoal(3, new CubrirseGoal());
        goalSelector.addGoal(4, new TiroGoal());
        goalSelector.addGoal(6, new Oficios.AlmaceneroGoal(this));
        goalSelector.addGoal(6, new Oficios.GranjeroGoal(this));
        goalSelector.addGoal(6, new Oficios.LenadorGoal(this));
        goalSelector.addGoal(6, new Oficios.MineroGoal(this));
        goalSelector.addGoal(6, new Oficios.ArmeroGoal(this));
        goalSelector.addGoal(8, new Oficios.VigiaGoal(this));
        // Melee runs only when puedeDisparar is false: no gun in hand, or confirmed out of ammo
        // with nothing loaded or loading.
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.2, true) {
            // cuerpo a cuerpo solo si no puede disparar
            public boolean canUse() { return !herido() && !puedeDisparar() && super.canUse(); }
            public boolean canContinueToUse() { return !herido() && !puedeDisparar() && super.canContinueToUse(); }
        });
        goalSelector.addGoal(7, new SeguirGoal());
        goalSelector.addGoal(7, new GuardiaGoal());
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Target sources in priority order: whoever hurt this mob, whatever threatens or is
        // attacked by the owner, then nearby Enemy mobs inside its zone.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new DefenderGoal());
        // caza pasiva: hostiles sueltos cerca de la zona de operación
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, false,
                e -> e instanceof Enemy && !herido()
                        && (oficio() == 0 || oficio() == 5) && enZona(e))); // Combate y Vigía cazan
    }

    /** ¿El objetivo está en su zona? Durante la ventana de defensa, siempre;
     *  en GUARDIA, a 24 bloques del punto de guardia; si no, a 28 del dueño. */
    boolean enZona(LivingEntity e) {
        // Checked every tick by TiroGoal too, so a target that leaves the zone is dropped unless
        // it is this mob's last attacker.
        if (level().getGameTime() < defenderHasta) return true;
        if (orden == GUARDIA && guardia != null)
            return e.blockPosition().distSqr(guardia) <= (double) RADIO_GUARDIA * RADIO_GUARDIA;
        Player d = duenoOnline();
        // 784 is 28 squared. With no owner online the zone has no limit.
        return d == null || e.distanceToSqr(d) <= 784.0; // 28²
    }

    /** Una contratada NUNCA ataca a su dueño. */
    @Override
    public boolean canAttack(LivingEntity t) {
        // Refuses any target while wounded, any target in an allied faction, and players in
        // creative or spectator mode, before the vanilla checks run.
        if (herido() || t == null) return false;
        if (Campamento.aliados(dueno, Campamento.bando(t))) return false;
        if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return super.canAttack(t);
    }

    Player duenoOnline() {
        // Returns null on the client, when there is no owner, or when the owner is dead, offline
        // or spectating.
        if (dueno == null || !(level() instanceof ServerLevel sl)) return null;
        Player p = sl.getPlayerByUUID(dueno);
        return p != null && p.isAlive() && !p.isSpectator() ? p : null;
    }

    // ---- Artillería --------------------------------------------------------

    /** ¿Está armada (en la mano) Y le quedan balas (en la pistola o en la
     *  mochila)? Sin munición pelea cuerpo a cuerpo. */
    boolean puedeDisparar() {
        // A gun in hand counts as usable until a failed reload sets sinMunicion, even if balas is
        // 0, so TiroGoal still runs and triggers the reload.
        return IGun.getIGunOrNull(getMainHandItem()) != null
                && (balas > 0 || recargando > 0 || !sinMunicion);
    }

    /** Lee del arma en la mano el tipo, el cargador y cuántas balas tiene. */
    void leerArma() {
        // With no gun, only balas is zeroed and tipoArma keeps its last value. The magazine size
        // is at least 1, and the loaded rounds are capped at that size.
        ItemStack arma = getMainHandItem();
        IGun g = IGun.getIGunOrNull(arma);
        if (g == null) { balas = 0; return; }
        ResourceLocation id = g.getGunId(arma);
        TimelessAPI.getCommonGunIndex(id).ifPresent(i -> {
            tipoArma = i.getType();
            cargador = Math.max(1, i.getGunData().getAmmoAmount());
        });
        balas = Math.min(cargador, g.getCurrentAmmoCount(arma));
        sinMunicion = false;
        // animación de desenfunde (si hay animator disponible)
        try {
            // The draw animation is best effort: any throwable from TACZ is swallowed, so a
            // failure still leaves the ammo values read.
            IGunOperator op = IGunOperator.fromLivingEntity(this);
            op.initialData();
            op.draw(this::getMainHandItem);
        } catch (Throwable ignored) {}
    }

    /** Guarda las balas restantes en el arma antes de soltarla. */
    void guardarBalas() {
        // disparar writes at least 1 round onto the gun before each shot, so the stack's count can
        // differ from balas. This call restores the real count before the stack is handed over,
        // dropped or saved.
        ItemStack arma = getMainHandItem();
        IGun g = IGun.getIGunOrNull(arma);
        if (g != null) g.setCurrentAmmoCount(arma, Math.max(0, balas));
    }

    /** Extrae munición de su mochila y (si tiene el Puesto cerca)
     *  del depósito del Puesto. Devuelve cuántas balas obtuvo. */
    int sacarMunicion(int n) {
        // Takes from the backpack first. The Puesto deposit is used only to cover the shortfall,
        // and only within 12 blocks (144 is 12 squared) when the block entity there is a PuestoBE.
        ItemStack arma = getMainHandItem();
        int saque = sacarDe(mochila, arma, n);
        if (saque < n && puesto != null && blockPosition().distSqr(puesto) <= 144
                && level().getBlockEntity(puesto) instanceof PuestoBE be)
            saque += sacarDe(be.deposito, arma, n - saque);
        return saque;
    }

    /**
     * Walks slots until n rounds are taken, draining loose rounds by stack count and ammo boxes by
     * their stored count. A creative box ends the search at once with n. Example: n = 12, a stack
     * of 5 rounds, then a box of 30 gives 5 from the stack and 7 from the box, leaving the box at
     * 23.
     */
    static int sacarDe(Container c, ItemStack arma, int n) {
        int saque = 0;
        for (int i = 0; i < c.getContainerSize() && saque < n; i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty()) continue;
            IAmmo a = IAmmo.getIAmmoOrNull(st);
            if (a != null && a.isAmmoOfGun(arma, st)) {
                int t = Math.min(n - saque, st.getCount());
                st.shrink(t); saque += t; c.setChanged();
            } else if (st.getItem() instanceof IAmmoBox box && box.isAmmoBoxOfGun(arma, st)) {
                if (box.isCreative(st)) return n;
                int t = Math.min(n - saque, box.getAmmoCount(st));
                box.setAmmoCount(st, box.getAmmoCount(st) - t);
                saque += t; c.setChanged();
            }
        }
        return saque;
    }

    /** Balas para el arma en la mano que hay en la mochila (sueltas o en cajas). */
    int municionEnMochila() {
        ItemStack arma = getMainHandItem();
        if (IGun.getIGunOrNull(arma) == null) return 0;
        int n = 0;
        // Counts without consuming. A creative box counts as 9999, so the result is an estimate
        // for messages only.
        for (int i = 0; i < mochila.getContainerSize(); i++) {
            ItemStack st = mochila.getItem(i);
            IAmmo a = IAmmo.getIAmmoOrNull(st);
            if (a != null && a.isAmmoOfGun(arma, st)) n += st.getCount();
            else if (st.getItem() instanceof IAmmoBox box && box.isAmmoBoxOfGun(arma, st))
                n += box.isCreative(st) ? 9999 : box.getAmmoCount(st);
        }
        return n;
    }

    void recargar() {
        // Asks for a full magazine. balas is replaced, not added to, so a partial result loads a
        // partial magazine. On success a reload of 40 to 59 ticks starts.
        int got = sacarMunicion(cargador);
        if (got <= 0) {
            sinMunicion = true;
            avisar("⚠ " + nombre() + " se quedó sin munición. Dale balas (clic derecho) "
                    + "o déjalas en el depósito del Puesto.");
            return;
        }
        balas = got;
        recargando = 40 + random.nextInt(20);
        playSound(SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1f, 0.8f);
    }

    /** Avisa al dueño, como mucho una vez por minuto. */
    void avisar(String s) {
        // avisoMunicion is set to 1200 ticks (one minute) even when the owner is offline, so the
        // message is dropped rather than queued.
        if (avisoMunicion > 0) return;
        avisoMunicion = 1200;
        if (duenoOnline() instanceof ServerPlayer p)
            p.displayClientMessage(com.welvatec.core.util.Msg.error(s), false);
    }

    /**
     * TiroGoal approaches beyond ideal + 6, backs off below ideal − 3 and holds position in
     * between.
     */
    double distIdeal() {
        return switch (tipoArma) {
            case "shotgun" -> 5;
            case "rifle", "mg" -> 16;
            case "sniper" -> 26;
            default -> 9;   // pistola
        };
    }

    /**
     * Spread in degrees. Each rank removes 12 percent. Example: a Sargento (rank 3) with a rifle
     * gets 2.2 × (1 − 0.36) = 1.408.
     */
    float errorBase() {
        float e = switch (tipoArma) {
            case "sniper" -> 1f;
            case "rifle", "mg" -> 2.2f;
            case "shotgun" -> 2f;
            case "smg" -> 3.4f;
            default -> 3f;  // pistola
        };
        return e * (1f - rango() * 0.12f); // los sargentos afinan con la práctica
    }

    /** Pausa entre tiros (ticks) según el arma. */
    int pausa() {
        // Copied into cadencia after each successful shot. TiroGoal waits that many ticks before
        // the next shot.
        return switch (tipoArma) {
            case "smg", "mg" -> 3;
            case "rifle" -> 4;
            case "shotgun" -> 18;
            case "sniper" -> 45;
            default -> 8;   // pistola
        };
    }

    /** Cuántos tiros seguidos al enganchar el blanco. */
    int rafagaMax() {
        // Burst size is drawn when a burst starts: smg/mg 4..7, rifle 2..4, pistol 2..3, anything
        // else 1.
        return switch (tipoArma) {
            case "smg", "mg" -> 4 + random.nextInt(4);
            case "rifle" -> 2 + random.nextInt(3);
            case "pistol" -> 2 + random.nextInt(2);
            default -> 1;   // shotgun / sniper: un tiro
        };
    }

    /** ¿Un aliado se cruza en la línea de fuego? */
    boolean aliadoEnMedio(LivingEntity t) {
        // The box between the two eye points, inflated by 1, only gathers candidate allies. A
        // candidate blocks the shot only if the segment itself crosses its hitbox inflated by 0.3.
        Vec3 a = getEyePosition(), b = t.getEyePosition();
        AABB caja = new AABB(a, b).inflate(1.0);
        for (LivingEntity o : level().getEntitiesOfClass(LivingEntity.class, caja,
                x -> x != this && x != t && Campamento.aliados(dueno, Campamento.bando(x)))) {
            if (o.getBoundingBox().inflate(0.3).clip(a, b).isPresent()) return true;
        }
        return false;
    }

    /** Dispara un tiro con el arma en la mano. */
    void disparar(LivingEntity t) {
        ItemStack arma = getMainHandItem();
        IGun g = IGun.getIGunOrNull(arma);
        if (g == null) return;
        // Error grows with distance and movement. Example: a rank 0 pistol at 12 blocks while
        // moving gives 3 × (1 + 12/24) × 1.4 = 6.3 degrees.
        double d = distanceTo(t);
        boolean moviendo = getDeltaMovement().horizontalDistanceSqr() > 0.003;
        float err = errorBase() * (1f + (float) d / 24f)   // más lejos, más error
                * (moviendo ? 1.4f : 1f);                   // al correr, peor puntería

        // yaw/pitch hacia el blanco, con dispersión
        Vec3 ojo = getEyePosition();
        // Aims at 60 percent of the target's height, shifted by its velocity times d/12 to lead a
        // moving target.
        Vec3 dest = t.position().add(0, t.getBbHeight() * 0.6, 0)
                .add(t.getDeltaMovement().scale(d / 12)); // anticipa al que se mueve
        double dx = dest.x - ojo.x, dy = dest.y - ojo.y, dz = dest.z - ojo.z;
        // atan2 in radians times 180/π gives degrees, and subtracting 90 converts to the game's
        // yaw convention. triangle(0, err) adds spread centred on zero, and pitch gets 70 percent
        // of the spread.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90f
                + (float) random.triangle(0, err);
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875)
                + (float) random.triangle(0, err * 0.7);
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
        setXRot(pitch);

        // The gun stack is given at least one round so TACZ accepts the shot. balas stays the real
        // count.
        g.setCurrentAmmoCount(arma, Math.max(1, balas));
        // el disparo en sí lo hace TACZ
        try {
            IGunOperator op = IGunOperator.fromLivingEntity(this);
            // TACZ fires using the angles captured here, not the entity's rotation at a later
            // time.
            ShootResult r = op.shoot(() -> pitch, () -> yaw);
            // NOT_DRAW starts the draw and spends no round or cadence, so the next tick tries
            // again. Any other non-success result also consumes nothing.
            if (r == ShootResult.NOT_DRAW) { op.draw(this::getMainHandItem); return; } // recién agarra el arma
            if (r != ShootResult.SUCCESS) return;
        } catch (Throwable ignored) { return; }

        // Only a successful shot decrements. An empty magazine reloads at once; otherwise the end
        // of a burst adds a pause of 10 to 25 ticks over the normal cadence.
        balas--;
        rafaga--;
        cadencia = pausa();
        if (balas <= 0) recargar();
        else if (rafaga <= 0) cadencia = 10 + random.nextInt(16); // entre ráfagas
    }

    // ---- Heridos y bajas ----------------------------------------------------

    /** Cae herido: queda con poca vida y descansa 3 min. Si cayó al vacío o
     *  está lejos del Puesto, aparece en él. */
    void caer(boolean vacio) {
        // Leaves the mob at 20 percent of max health, but never below 4. For base 30 that is 6. It
        // then clears the target, path, fire, effects and pursuers.
        setHealth(Math.max(4f, getMaxHealth() * 0.2f));
        entityData.set(HERIDO, true);
        heridoTicks = HERIDO_TICKS;
        setTarget(null);
        getNavigation().stop();
        clearFire();
        soltarPerseguidores();
        removeAllEffects();
        // 2304 is 48 squared. Falling into the void or being more than 48 blocks from the post
        // sends the mob onto the post block.
        if (puesto != null && (vacio || blockPosition().distSqr(puesto) > 2304))
            teleportTo(puesto.getX() + 0.5, puesto.getY() + 1, puesto.getZ() + 0.5);
        actualizarNombre();
        playSound(SoundEvents.PLAYER_HURT, 1f, 0.8f);
        if (duenoOnline() instanceof ServerPlayer p)
            p.displayClientMessage(com.welvatec.core.util.Msg.error("✚ " + nombre()
                    + " cayó herido. Descansa 3 min" + (puesto != null
                    ? " en el Puesto de mando." : ".")), false);
    }

    /** Los mobs que lo tienen de objetivo lo sueltan. */
    void soltarPerseguidores() {
        // Any mob within 48 blocks that is targeting this one drops its target. aiStep repeats
        // this every second while the mob is wounded.
        for (Mob m : level().getEntitiesOfClass(Mob.class,
                getBoundingBox().inflate(48), x -> x.getTarget() == this)) m.setTarget(null);
    }

    /**
     * Raises the kill count. Only when that crosses a threshold does it raise max health to 30 + 6
     * × rank, heal 10 and announce. Example: 9 kills become 10, promoting to Soldado with 36 max
     * health.
     */
    void baja(LivingEntity v) {
        int antes = rango();
        bajas++;
        if (rango() > antes) {
            AttributeInstance vida = getAttribute(Attributes.MAX_HEALTH);
            if (vida != null) vida.setBaseValue(30 + rango() * 6);
            heal(10);
            actualizarNombre();
            if (duenoOnline() instanceof ServerPlayer p)
                p.displayClientMessage(com.welvatec.core.util.Msg.ok("★ " + apellido
                        + " ascendió a " + RANGOS[rango()] + " (" + bajas + " bajas)."), false);
            playSound(SoundEvents.PLAYER_LEVELUP, 1f, 1.2f);
        }
    }

    @Override
    public boolean hurt(DamageSource s, float a) {
        // herido no recibe daño de entidades
        if (herido() && s.getEntity() != null) return false;
        // Damage without a source entity, such as falls or fire, still applies while wounded. A
        // successful hit from a non-ally resets the regen timer and calls for camp help.
        boolean r = super.hurt(s, a);
        if (r) {
            ultimoGolpe = level().getGameTime();
            if (s.getEntity() instanceof LivingEntity atacante
                    && !Campamento.aliados(dueno, Campamento.bando(atacante)))
                Campamento.pedirAyuda(this, atacante); // refuerzos si lo atacan
        }
        return r;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below is server-side game logic.
        if (level().isClientSide) return;
        if (avisoMunicion > 0) avisoMunicion--;
        if (herido() && tickCount % 20 == 0) soltarPerseguidores(); // que nadie lo rastree
        // recarga en progreso: la hace AQUÍ (y no en un goal) para que termine
        // aunque al quedarse sin blancos el TiroGoal ya haya soltado
        if (recargando > 0 && getTarget() == null) recargando--;
        // Recovery restores full health. Note that the wounded message uses the job or rank name
        // recomputed after the flag is cleared.
        if (herido() && --heridoTicks <= 0) {
            entityData.set(HERIDO, false);
            heal(getMaxHealth());
            actualizarNombre();
            if (duenoOnline() instanceof ServerPlayer p)
                p.displayClientMessage(com.welvatec.core.util.Msg.ok("✚ " + nombre()
                        + " ya está recuperado."), false);
        }
        // regeneración: sana sola, pero no en plena refriega
        if (tickCount % 40 == 0 && getHealth() < getMaxHealth()
                && level().getGameTime() - ultimoGolpe > 200) {
            // Regen ticks every 40 ticks once 200 ticks have passed without a hit. A wounded mob
            // heals 1 for free; otherwise each heal spends a curado charge or eats food. Example:
            // comer sets curado to 8, then this line heals 1.5 and leaves 7.
            if (herido()) heal(1f); // herido: sana despacio
            else if (curado > 0 || comer()) { heal(1.5f); curado = Math.max(0, curado - 1); }
        }
        // sin munición: reintenta cargar cada 5 s
        if (sinMunicion && tickCount % 100 == 0 && IGun.getIGunOrNull(getMainHandItem()) != null) {
            // Retries every 100 ticks. Success loads that many rounds without a reload delay.
            int got = sacarMunicion(cargador);
            if (got > 0) { balas = got; sinMunicion = false; }
        }
        // A missing contract or a "despedido" mark makes revisarContrato drop everything and
        // remove the mob.
        if (tickCount % 100 == 0) revisarContrato();
        // Every 1200 ticks the position is recorded in the camp registry.
        if (tickCount % 1200 == 0) Campamento.posicion(this);
    }

    /** Come algo de su mochila o del depósito del Puesto; da 8 curaciones. */
    boolean comer() {
        // Searches the backpack, plus the post deposit within 12 blocks. It eats the first food
        // item found, one per call, and sets curado to 8 charges.
        Container[] cs = puesto != null && blockPosition().distSqr(puesto) <= 144
                && level().getBlockEntity(puesto) instanceof PuestoBE be
                ? new Container[]{mochila, be.deposito} : new Container[]{mochila};
        for (Container c : cs)
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack st = c.getItem(i);
                if (!st.isEmpty() && st.has(net.minecraft.core.component.DataComponents.FOOD)) {
                    st.shrink(1);
                    c.setChanged();
                    curado = 8;
                    playSound(SoundEvents.GENERIC_EAT, 0.6f, 1f);
                    return true;
                }
            }
        return false;
    }

    /** Cada 5s: si no hay contrato o fue despedido, suelta todo y se disipa. */
    void revisarContrato() {
        // Returns early only when a contract exists and is not marked "despedido". Otherwise it
        // drops gear and backpack at the mob's feet, deregisters it, shows a puff and discards it.
        JsonObject c = Campamento.contrato(getUUID());
        if (c != null && !c.has("despedido")) return;
        soltarTodo(blockPosition());
        Campamento.quitar(getUUID());
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    getX(), getY() + 1, getZ(), 12, 0.3, 0.6, 0.3, 0.02);
        }
        discard();
    }

    /**
     * The gun count is written back first so the dropped gun keeps its rounds. Copies are dropped
     * and the slots emptied, so nothing is duplicated.
     */
    void soltarTodo(BlockPos donde) {
        ItemStack lleva = sacarCarga();
        if (!lleva.isEmpty()) Containers.dropItemStack(level(), donde.getX() + 0.5, donde.getY() + 0.5, donde.getZ() + 0.5, lleva);
        guardarBalas();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = getItemBySlot(s);
            if (!st.isEmpty()) {
                Containers.dropItemStack(level(), donde.getX() + 0.5, donde.getY() + 0.5,
                        donde.getZ() + 0.5, st.copy());
                setItemSlot(s, ItemStack.EMPTY);
            }
        }
        Containers.dropContents(level(), donde, mochila);
    }

    /** Un almacenero a medio viaje: su mano guardada vuelve a la mano (sin la copia que muestra) y
     * se devuelve la carga que llevaba. */
    ItemStack sacarCarga() {
        if (carga.isEmpty() && manoGuardada.isEmpty()) return ItemStack.EMPTY;
        setItemSlot(EquipmentSlot.MAINHAND, manoGuardada);
        ItemStack lleva = carga;
        carga = ItemStack.EMPTY;
        manoGuardada = ItemStack.EMPTY;
        return lleva;
    }

    /** Lo despide: devuelve su equipo y su mochila al jugador. */
    void despedir(ServerPlayer p) {
        // Same order as soltarTodo, but items go into the player's inventory, and whatever does
        // not fit is dropped at the player.
        ItemStack lleva = sacarCarga();
        if (!lleva.isEmpty()) dar(p, lleva);
        guardarBalas();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = getItemBySlot(s);
            if (!st.isEmpty()) {
                dar(p, st.copy());
                setItemSlot(s, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < mochila.getContainerSize(); i++)
            dar(p, mochila.removeItemNoUpdate(i));
        Campamento.quitar(getUUID());
        discard();
    }

    /**
     * Empty stacks are ignored, so callers can pass an empty old hand item without checking.
     */
    static void dar(Player p, ItemStack st) {
        if (st.isEmpty()) return;
        if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
    }

    @Override
    protected InteractionResult mobInteract(Player p, InteractionHand mano) {
        // Handles only the main hand on the server. Branches are tried in order: stranger,
        // notebook, empty hand, name tag, healing, gun, armour, miner pickaxe, melee weapon, then
        // backpack storage.
        if (mano != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!(p instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // Non-owners only get a message and the click is consumed, so no other branch can change
        // this mob for them.
        if (!p.getUUID().equals(dueno)) {
            sp.displayClientMessage(com.welvatec.core.util.Msg.gris(nombre() + " trabaja para "
                    + Campamento.nick(sp.server, String.valueOf(dueno)) + "."), true);
            return InteractionResult.CONSUME;
        }
        ItemStack st = p.getItemInHand(mano);
        // PASS lets the notebook's own use handler run.
        if (st.getItem() instanceof Cuaderno) return InteractionResult.PASS;   // la ficha abre aparte
        if (st.isEmpty()) {
            if (p.isShiftKeyDown()) abrirEquipo(sp);
            else {
                // An empty hand toggles the order. Switching to guard pins the guard point to the
                // current spot, and the target and path are cleared either way.
                orden = orden == SEGUIR ? GUARDIA : SEGUIR;
                if (orden == GUARDIA) guardia = blockPosition();
                setTarget(null);
                getNavigation().stop();
                sp.displayClientMessage(com.welvatec.core.util.Msg.ok(orden == SEGUIR
                        ? "⚑ " + nombre() + ": te sigo."
                        : "⚑ " + nombre() + ": cuido este lugar (radio " + RADIO_GUARDIA + ")."), true);
                playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 1f);
            }
            return InteractionResult.CONSUME;
        }
        // The name must be custom, so a blank tag falls through to the later branches. Creative
        // players keep the tag.
        if (st.is(Items.NAME_TAG) && st.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            renombrar(Campamento.limpiarNombre(st.getHoverName().getString()));
            if (!p.isCreative()) st.shrink(1);
            sp.displayClientMessage(com.welvatec.core.util.Msg.ok(
                    "⚑ Ahora se llama " + nombre() + "."), true);
            return InteractionResult.CONSUME;
        }
        boolean venda = Oficios.esMedicina(st);
        if (venda || st.has(net.minecraft.core.component.DataComponents.FOOD)) {
            if (herido() || getHealth() < getMaxHealth()) {
                // Only applies when hurt or wounded. A bandage cuts 1200 ticks of rest and food
                // cuts 400, never below 1. Example: 3600 with a bandage becomes 2400, shown as
                // 2400/1200 = 2 and (2400/20) % 60 = 0, giving "2:00".
                if (herido()) heridoTicks = Math.max(1, heridoTicks - (venda ? 1200 : 400)); // -1 min / -20 s
                heal(venda ? 10f : 4f);   // una venda recupera más que una comida
                if (!p.isCreative()) st.shrink(1);
                if (level() instanceof ServerLevel sl)
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                            getX(), getY() + 2.1, getZ(), venda ? 5 : 2, 0.3, 0.2, 0.3, 0);
                playSound(venda ? SoundEvents.ARMOR_EQUIP_LEATHER.value() : SoundEvents.GENERIC_EAT, 0.8f, 1.1f);
                sp.displayClientMessage(com.welvatec.core.util.Msg.ok("✚ Curaste a " + nombre()
                        + " · ♥ " + Math.round(getHealth()) + "/" + Math.round(getMaxHealth())
                        + (herido() ? " · descansa " + heridoTicks / 1200 + ":"
                        + String.format("%02d", heridoTicks / 20 % 60) : "")), true);
                return InteractionResult.CONSUME;
            }
        }
        // un arma se toma en la mano (y la que cargaba vuelve a ti)
        if (IGun.getIGunOrNull(st) != null) {
            // The old gun's count is saved before swapping. leerArma then reads the new gun, and
            // an empty gun starts a reload from backpack or post at once.
            guardarBalas();
            ItemStack vieja = getMainHandItem().copy();
            setItemSlot(EquipmentSlot.MAINHAND, st.copy());
            p.setItemInHand(mano, ItemStack.EMPTY);
            dar(p, vieja);
            leerArma();
            if (balas <= 0) recargar();
            sp.displayClientMessage(com.welvatec.core.util.Msg.ok("⚑ " + nombre()
                    + " tomó el arma. Balas: " + balas + " + " + municionEnMochila()
                    + " en la mochila."), true);
            playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1f, 1f);
            return InteractionResult.CONSUME;
        }
        // una pieza de armadura se pone (y la anterior vuelve a ti)
        if (st.getItem() instanceof ArmorItem ar) {
            // Armour goes to its own slot and the old piece returns to the player, so one click
            // swaps it.
            EquipmentSlot s = ar.getEquipmentSlot();
            ItemStack vieja = getItemBySlot(s).copy();
            setItemSlot(s, st.copy());
            p.setItemInHand(mano, ItemStack.EMPTY);
            dar(p, vieja);
            playSound(ar.getEquipSound().value(), 1f, 1f);
            return InteractionResult.CONSUME;
        }
        // el minero toma el pico en la mano
        if (st.is(ItemTags.PICKAXES) && oficio() == 6) {
            // Only miners take a pickaxe into the hand. For other jobs a pickaxe fails the
            // accepted-item check below and is refused.
            guardarBalas();
            ItemStack vieja = getMainHandItem().copy();
            setItemSlot(EquipmentSlot.MAINHAND, st.copy());
            p.setItemInHand(mano, ItemStack.EMPTY);
            dar(p, vieja);
            sp.displayClientMessage(com.welvatec.core.util.Msg.ok(
                    "⛏ " + nombre() + " tomó el pico."), true);
            return InteractionResult.CONSUME;
        }

        // Counts both loose rounds and ammo boxes. The filter below rejects everything except
        // ammo, food, medicine, swords and axes.
        boolean municion = IAmmo.getIAmmoOrNull(st) != null || st.getItem() instanceof IAmmoBox;
        if (!municion && !st.has(net.minecraft.core.component.DataComponents.FOOD)
                && !Oficios.esMedicina(st)
                && !(st.getItem() instanceof net.minecraft.world.item.SwordItem)
                && !(st.getItem() instanceof net.minecraft.world.item.AxeItem)) {
            sp.displayClientMessage(com.welvatec.core.util.Msg.gris(
                    "Dale un arma, munición, comida o armadura. Mano vacía: seguir/guardia. Shift: equipo."), true);
            return InteractionResult.CONSUME;
        }
        // espadas/hachas van a la mano si no tiene arma de fuego (o es leñador);
        // si no, a la mochila
        if ((st.getItem() instanceof net.minecraft.world.item.SwordItem
                || st.getItem() instanceof net.minecraft.world.item.AxeItem)
                && (IGun.getIGunOrNull(getMainHandItem()) == null || oficio() == 4)) {
            // Melee weapons replace the hand only when no gun is held, or always for the
            // lumberjack. Otherwise they fall through to the backpack.
            guardarBalas();
            ItemStack vieja = getMainHandItem().copy();
            setItemSlot(EquipmentSlot.MAINHAND, st.copy());
            p.setItemInHand(mano, ItemStack.EMPTY);
            dar(p, vieja);
            return InteractionResult.CONSUME;
        }
        // addItem returns what did not fit, and that remainder goes back into the player's hand.
        ItemStack resto = mochila.addItem(st.copy());
        p.setItemInHand(mano, resto);
        // Clearing the flag makes puedeDisparar true again, so the next empty magazine tries a
        // real reload from the backpack.
        if (municion) sinMunicion = false; // y el siguiente tiro se carga solo
        sp.displayClientMessage(resto.isEmpty()
                ? com.welvatec.core.util.Msg.ok("⚑ Guardado en la mochila de " + nombre() + ".")
                : com.welvatec.core.util.Msg.error("La mochila está llena."), true);
        playSound(SoundEvents.BUNDLE_INSERT, 1f, 1f);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.PLAYER_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }

    @Override
    public void addAdditionalSaveData(CompoundTag t) {
        guardarBalas();
        super.addAdditionalSaveData(t);
        t.putInt("Piel", piel());
        if (dueno != null) t.putUUID("Dueno", dueno);
        t.putString("Apellido", apellido);
        if (puesto != null) t.putLong("Puesto", puesto.asLong());
        if (guardia != null) t.putLong("Guardia", guardia.asLong());
        t.putInt("Orden", orden);
        t.putInt("Bajas", bajas);
        t.putBoolean("Herido", herido());
        t.putInt("HeridoTicks", heridoTicks);
        t.put("Mochila", mochila.createTag(registryAccess()));
        t.putInt("Oficio", oficio());
        t.put("Mina", mina.guardar());
        if (cofre != null) t.putLong("Cofre", cofre.asLong());
        if (zonaA != null && zonaB != null) {
            t.putLong("ZonaA", zonaA.asLong());
            t.putLong("ZonaB", zonaB.asLong());
        }
        // The filter is stored as one comma-joined string. Entries containing commas would split
        // apart when loaded.
        t.putString("Filtro", String.join(",", filtro));
        t.putBoolean("Piedra", guardarPiedra);
        t.putBoolean("ArmeroPagado", armeroPagado);
        if (!manoGuardada.isEmpty()) t.put("ManoGuardada", manoGuardada.save(registryAccess()));
        if (!carga.isEmpty()) t.put("Carga", carga.save(registryAccess()));
        t.putString("SkinNick", skinNick());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag t) {
        super.readAdditionalSaveData(t);
        entityData.set(PIEL, t.getInt("Piel"));
        if (t.hasUUID("Dueno")) dueno = t.getUUID("Dueno");
        if (t.contains("Apellido")) apellido = t.getString("Apellido");
        if (t.contains("Puesto")) puesto = BlockPos.of(t.getLong("Puesto"));
        if (t.contains("Guardia")) guardia = BlockPos.of(t.getLong("Guardia"));
        // Missing keys read as 0 or false, so old saves load as followers with no kills.
        orden = t.getInt("Orden");
        bajas = t.getInt("Bajas");
        entityData.set(HERIDO, t.getBoolean("Herido"));
        heridoTicks = t.getInt("HeridoTicks");
        if (t.contains("Mochila")) mochila.fromTag(t.getList("Mochila", 10), registryAccess());
        entityData.set(OFICIO, t.getInt("Oficio"));
        if (t.contains("Mina")) mina.cargar(t.getCompound("Mina"));
        cofre = t.contains("Cofre") ? BlockPos.of(t.getLong("Cofre")) : null;
        if (t.contains("ZonaA")) {
            zonaA = BlockPos.of(t.getLong("ZonaA"));
            zonaB = BlockPos.of(t.getLong("ZonaB"));
        }
        filtro.clear();
        // Blank pieces are skipped, so an empty string gives an empty filter.
        for (String k : t.getString("Filtro").split(",")) if (!k.isBlank()) filtro.add(k);
        guardarPiedra = t.getBoolean("Piedra");
        armeroPagado = t.getBoolean("ArmeroPagado");
        // lo guardado aparte vuelve: la mano guardada a la mano, la carga a la mochila
        if (t.contains("Carga") || t.contains("ManoGuardada"))
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // When either saved item exists, the hand is emptied first. manoGuardada then returns to
        // the hand, and carga goes into the backpack, with any overflow dropped in the world.
        if (t.contains("ManoGuardada"))
            net.minecraft.world.item.ItemStack.parse(registryAccess(), t.get("ManoGuardada"))
                    .ifPresent(st -> setItemSlot(EquipmentSlot.MAINHAND, st));
        if (t.contains("Carga"))
            net.minecraft.world.item.ItemStack.parse(registryAccess(), t.get("Carga")).ifPresent(st -> {
                ItemStack r = mochila.addItem(st);
                if (!r.isEmpty()) spawnAtLocation(r);
            });
        entityData.set(SKIN_NICK, t.getString("SkinNick"));
        AttributeInstance vida = getAttribute(Attributes.MAX_HEALTH);
        // Max health is not stored, so it is rebuilt from the kill count: 30 + 6 × rank.
        if (vida != null) vida.setBaseValue(30 + rango() * 6);
        // Reloads ammo state from the gun stack, since balas, cargador and tipoArma are not saved.
        leerArma();
        actualizarNombre();
    }

    /** Defiende al dueño: ataca a quien lo hirió o a quien él acaba de atacar. */
    class DefenderGoal extends TargetGoal {
        /**
         * marca holds the owner's last used hurt timestamp, so the same event never selects a
         * target twice.
         */
        LivingEntity elegido;
        int marca;

        DefenderGoal() {
            super(Contratado.this, false);
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // 1600 is 40 squared. An owner who is farther away, offline or spectating is not
            // defended.
            Player d = duenoOnline();
            // solo si el dueño está a menos de 40 bloques
            if (d == null || herido() || distanceToSqr(d) > 1600) return false;
            // The owner's attacker takes precedence over the owner's own victim.
            LivingEntity a = d.getLastHurtByMob();
            if (a != null && d.getLastHurtByMobTimestamp() != marca
                    && canAttack(a, net.minecraft.world.entity.ai.targeting.TargetingConditions.DEFAULT)) {
                elegido = a;
                marca = d.getLastHurtByMobTimestamp();
                return true;
            }
            // el dueño atacó a algo hace poco → lo cubre
            LivingEntity b = d.getLastHurtMob();
            // The owner's victim counts only within 100 ticks (5 seconds) of the hit.
            if (b != null && d.getLastHurtMobTimestamp() != marca
                    && d.tickCount - d.getLastHurtMobTimestamp() < 100
                    && canAttack(b, net.minecraft.world.entity.ai.targeting.TargetingConditions.DEFAULT)) {
                elegido = b;
                marca = d.getLastHurtMobTimestamp();
                return true;
            }
            return false;
        }

        @Override
        public void start() {
            mob.setTarget(elegido);
            super.start();
        }
    }

    /** Sigue de cerca y se teletransporta si se rezaga mucho. */
    class SeguirGoal extends Goal {
        /**
         * The owner is cached at start and reused by tick and canContinueToUse.
         */
        Player d;
        int repath;

        SeguirGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            if (orden != SEGUIR || herido() || getTarget() != null) return false;
            d = duenoOnline();
            // Starts beyond 4 blocks (16 is 4 squared) and stops inside 3 (9), a gap that keeps it
            // from toggling at the edge. Any target suspends following.
            return d != null && d.level() == level() && distanceToSqr(d) > 16;
        }

        @Override
        public boolean canContinueToUse() {
            return orden == SEGUIR && !herido() && getTarget() == null
                    && d != null && d.isAlive() && d.level() == level() && distanceToSqr(d) > 9;
        }

        @Override
        public void tick() {
            getLookControl().setLookAt(d, 10f, getMaxHeadXRot());
            // 784 is 28 squared. Beyond 28 blocks it teleports beside the owner with an offset of
            // −1..1 per axis, but only while the owner stands on the ground.
            if (distanceToSqr(d) > 784 && d.onGround()) {
                teleportTo(d.getX() + random.nextInt(3) - 1, d.getY(),
                        d.getZ() + random.nextInt(3) - 1);
                getNavigation().stop();
                return;
            }
            // Repaths every 10 ticks, at 1.25 speed beyond 10 blocks (100 is 10 squared).
            if (--repath <= 0) {
                repath = 10;
                getNavigation().moveTo(d, distanceToSqr(d) > 100 ? 1.25 : 1.0);
            }
        }

        @Override
        public void stop() { getNavigation().stop(); }
    }

    /** Vuelve a su punto de guardia. */
    class GuardiaGoal extends Goal {
        GuardiaGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            // Returns to the guard point when more than 3 blocks away with no target. Once there
            // it stays idle, so job goals and looking goals can act.
            return orden == GUARDIA && !herido() && getTarget() == null
                    && guardia != null && blockPosition().distSqr(guardia) > 9;
        }

        @Override
        public void start() {
            getNavigation().moveTo(guardia.getX() + 0.5, guardia.getY(), guardia.getZ() + 0.5, 1.0);
        }

        /**
         * Ends when arrived or when canUse fails, for example because a target appears.
         */
        @Override
        public boolean canContinueToUse() { return canUse() && !getNavigation().isDone(); }
    }

    /** Mientras está herido camina despacio al Puesto de mando (si lo hay)
     *  y no hace nada más. */
    class HeridoGoal extends Goal {
        HeridoGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP, Flag.TARGET)); }

        @Override
        public boolean canUse() { return herido(); }

        @Override
        public void tick() {
            // Walks to the block above the post every 40 ticks until within 3 blocks. With no post
            // it simply holds all flags and stands still.
            if (puesto == null || tickCount % 40 > 1
                    || blockPosition().distSqr(puesto) <= 9) return;
            getNavigation().moveTo(puesto.getX() + 0.5, puesto.getY() + 1, puesto.getZ() + 0.5, 0.7);
        }
    }

    /** Combate a distancia: mantiene la distancia ideal del arma, se mueve de
     *  lado, dispara ráfagas con pausas y no dispara si un aliado está en medio. */
    class TiroGoal extends Goal {
        /**
         * cambioLado counts ticks until the strafe direction is rerolled, lado is the strafe sign,
         * and repath counts ticks until the next movement decision.
         */
        int cambioLado, lado = 1, repath;

        TiroGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive() && !herido() && puedeDisparar();
        }

        @Override
        public void start() {
            entityData.set(APUNTA, true);
            // The reaction delay of 4..11 ticks counts down only while the target is visible.
            reaccion = 4 + random.nextInt(8);
        }

        @Override
        public void stop() {
            entityData.set(APUNTA, false);
            getNavigation().stop();
            getMoveControl().strafe(0, 0);
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            double d = distanceTo(t);
            boolean veo = getSensing().hasLineOfSight(t);
            getLookControl().setLookAt(t, 30f, 30f);
            double ideal = distIdeal();

            // si no lo ve por 15 s o sale de su zona, lo suelta
            sinVer = veo ? 0 : sinVer + 1;
            // 300 ticks is 15 seconds out of sight. Leaving the zone drops the target too, except
            // for its own last attacker.
            if (sinVer > 300 || (!enZona(t) && t != getLastHurtByMob())) {
                setTarget(null);
                return;
            }

            // desplazamiento
            if (--repath <= 0) {
                repath = 10 + random.nextInt(10);
                // Example, pistol with ideal 9: beyond 15 blocks or out of sight it approaches,
                // under 6 it moves to a spot away from the target, and between those it stops. The
                // decision is made every 10 to 19 ticks.
                if (!veo || d > ideal + 6) {
                    getNavigation().moveTo(t, veo ? 1.0 : 1.15);
                } else if (d < ideal - 3) {
                    Vec3 lejos = DefaultRandomPos.getPosAway(Contratado.this, 8, 4, t.position());
                    if (lejos != null) getNavigation().moveTo(lejos.x, lejos.y, lejos.z, 1.1);
                } else {
                    getNavigation().stop();
                }
            }
            if (veo && d <= ideal + 6 && getNavigation().isDone()) {
                if (--cambioLado <= 0) {
                    cambioLado = 20 + random.nextInt(30);
                    lado = random.nextBoolean() ? 1 : -1;
                }
                // Strafes sideways at 0.4 while idle in range, reversing direction every 20 to 49
                // ticks, and also steps back when closer than ideal − 2.
                getMoveControl().strafe(d < ideal - 2 ? -0.4f : 0, 0.4f * lado);
            }

            // el disparo
            if (recargando > 0) { recargando--; return; }
            // Gates in order: reload, then reaction, then cadence, each spending one tick. It then
            // needs sight, range within 48 and a clear line. An empty magazine reloads; otherwise
            // it starts a new burst if needed and fires.
            if (reaccion > 0) { if (veo) reaccion--; return; }
            if (cadencia > 0) { cadencia--; return; }
            if (!veo || d > 48 || aliadoEnMedio(t)) return;
            if (balas <= 0) { recargar(); return; }
            if (rafaga <= 0) rafaga = rafagaMax();
            disparar(t);
        }
    }

    /** Con poca vida busca un lugar tapado por bloques respecto al enemigo
     *  y se cubre un rato. */
    class CubrirseGoal extends Goal {
        /**
         * refugio is chosen in canUse. espera is how long the mob stays in cover. cooldown blocks
         * reuse after stopping.
         */
        Vec3 refugio;
        int espera, cooldown;

        CubrirseGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            // cooldown counts down one per canUse call, not per tick of game time.
            if (cooldown > 0) { cooldown--; return false; }
            LivingEntity t = getTarget();
            // Needs a target, not wounded, health at or under 35 percent of max, and passes a 1 in
            // 10 roll per check.
            if (t == null || herido() || getHealth() > getMaxHealth() * 0.35f
                    || random.nextInt(10) != 0) return false;
            for (int i = 0; i < 14; i++) {
                // Tries up to 14 spots away from the target. A spot is accepted only when a block
                // lies between the target's eyes and a point 1.5 above the spot.
                Vec3 p = DefaultRandomPos.getPosAway(Contratado.this, 12, 5, t.position());
                if (p == null) continue;
                // ¿el bloque se interpone? de los ojos del enemigo al refugio
                var hit = level().clip(new net.minecraft.world.level.ClipContext(
                        t.getEyePosition(), p.add(0, 1.5, 0),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, t));
                if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    refugio = p;
                    return true;
                }
            }
            return false;
        }

        @Override
        public void start() {
            // Stays 80 to 139 ticks, running to cover at 1.3 speed with the aim pose dropped.
            espera = 80 + random.nextInt(60);
            getNavigation().moveTo(refugio.x, refugio.y, refugio.z, 1.3);
            entityData.set(APUNTA, false);
        }

        @Override
        public boolean canContinueToUse() {
            return espera > 0 && getTarget() != null && !herido();
        }

        @Override
        public void tick() {
            espera--;
            // se sana un poco bajo cubierta si trae comida
            if (getNavigation().isDone() && tickCount % 20 < 2 && (curado > 0 || comer())) {
                // Once in place, it heals 2 every 20 ticks, spending curado charges or eating
                // through comer.
                heal(2f);
                curado = Math.max(0, curado - 1);
            }
        }

        /**
         * Starting the cooldown at 400 canUse calls keeps the mob from picking a new shelter right
         * away.
         */
        @Override
        public void stop() { cooldown = 400; } // que no se la pase saltando de refugio en refugio
    }
}
