/*
 * Builds an inert body entity that holds a bandit's items in a 27-slot container, which players
 * open like a chest with a right click. llenar sets its kind, skin, name, lifetime and items. tick
 * makes it fall and settle, and on the server removes it when its lifetime runs out, or once it
 * has been opened and emptied. The boolean abierto links the container listener, interact and the
 * removal check. All state is written to and read from the entity's save tag.
 */
package com.welvatec.core.bandidos;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Cuerpo inerte, sin IA, que guarda los objetos de un bandido y se puede
 * registrar como un cofre. Se marchita al acabarse su vida o al quedar vacío
 * después de abrirse.
 *
 * Tipo/piel se sincronizan (EntityData) para el render. El inventario va
 * server-side (contenedor 27, se guarda con la entidad).
 */
public class Cuerpo extends Entity {
    /**
     * TIPO and PIEL are synced to clients so the renderer can read them through tipo() and piel();
     * the name, lifetime and items stay on the server.
     */
    static final EntityDataAccessor<String> TIPO =
        SynchedEntityData.defineId(Cuerpo.class, EntityDataSerializers.STRING);
    static final EntityDataAccessor<Integer> PIEL =
        SynchedEntityData.defineId(Cuerpo.class, EntityDataSerializers.INT);
    /** 5 min (ticks): vida por defecto. */
    static final int VIDA_TICKS = 6000;

    /** Objetos del bandido. Server-side. */
    final SimpleContainer cosas = new SimpleContainer(27) {
        @Override
        public boolean stillValid(Player p) {
            return p.canInteractWithEntity(Cuerpo.this, 4.0);
        }
    };
    String nombre = "";
    /**
     * Remaining lifetime in ticks, counted down once per server tick; llenar and loading from save
     * both overwrite this default.
     */
    int vida = VIDA_TICKS;
    /** Se abrió o cambió su contenido desde que se llenó o cargó. */
    boolean abierto;

    public Cuerpo(EntityType<?> tipo, Level nivel) {
        super(tipo, nivel);
        // Any change to the container marks the body as opened, including the fills done by llenar
        // and by loading, so both of those reset abierto to false when they finish.
        cosas.addListener(c -> abierto = true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(TIPO, "minecraft:zombie");
        b.define(PIEL, 0);
    }

    public String tipo() { return entityData.get(TIPO); }
    public int piel() { return entityData.get(PIEL); }

    /**
     * minutos sets the lifetime: 0 or less gives vida ≤ 0, and the body is removed on its next
     * server tick.
     */
    void llenar(String tipo, int piel, String nombre, List<ItemStack> items, int minutos) {
        entityData.set(TIPO, tipo);
        entityData.set(PIEL, piel);
        this.nombre = nombre;
        // Vida en minutos: 1 min = 20 ticks * 60 s = 1200 ticks.
        this.vida = 1200 * minutos;
        // addItem returns what did not fit, so the first non-empty remainder stops the loop; that
        // stack's leftover and every later stack are dropped.
        for (ItemStack s : items) if (!cosas.addItem(s).isEmpty()) break; // lleno: el resto se pierde
        // Recién llenado: aún no "abierto".
        this.abierto = false;
    }

    @Override
    public void tick() {
        super.tick();
        // Cae y se queda.
        if (!onGround()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0).scale(0.98));
        else setDeltaMovement(getDeltaMovement().multiply(0.5, 0, 0.5));
        move(MoverType.SELF, getDeltaMovement());
        // Movement runs on both sides so the client matches the server; removal is decided only on
        // the server.
        if (level().isClientSide) return;
        // Se borra al acabarse la vida, o si ya se abrió y quedó vacío.
        if (--vida <= 0 || (abierto && cosas.isEmpty() && tickCount % 10 == 0)) discard();
    }

    /** Clic-der con la mano principal abre el inventario del cuerpo. */
    @Override
    public InteractionResult interact(Player j, InteractionHand h) {
        if (h != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success; the menu itself is opened by the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (j instanceof ServerPlayer sp) {
            // The menu wraps cosas directly, so moving items in the chest changes the body's
            // contents and fires the listener.
            sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, cosas),
                Component.literal(nombre.isEmpty() ? "Cuerpo" : "Cuerpo de " + nombre)));
            // A null player sends the sound to everyone nearby, the opener included.
            level().playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8F, 0.8F);
            this.abierto = true; // abierto ⇒ puede marchitarse al vaciarse
        }
        // A player who is not a ServerPlayer still gets CONSUME, but no menu opens.
        return InteractionResult.CONSUME;
    }

    /**
     * It stays targetable under the crosshair until removed, which is what lets interact reach it.
     */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean hurt(DamageSource s, float d) { return false; } // no recibe daño
    /**
     * Other entities pass through it.
     */
    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        entityData.set(TIPO, t.getString("Tipo"));
        entityData.set(PIEL, t.getInt("Piel"));
        nombre = t.getString("Nombre");
        // A missing Vida key reads as 0, so that body is removed on its first server tick.
        vida = t.getInt("Vida");
        // Slots absent from the tag stay EMPTY, so all 27 slots are overwritten and nothing left
        // over from before survives.
        NonNullList<ItemStack> lista = NonNullList.withSize(27, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(t, lista, registryAccess());
        for (int i = 0; i < 27; i++) cosas.setItem(i, lista.get(i));
        this.abierto = false; // carga fresca, no se marchita hasta que se abre
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        t.putString("Tipo", tipo());
        t.putInt("Piel", piel());
        t.putString("Nombre", nombre);
        t.putInt("Vida", vida);
        // Copies slot by slot into a 27-entry list; saveAllItems writes each non-empty stack with
        // its slot index, the same layout readAdditionalSaveData reads back.
        NonNullList<ItemStack> lista = NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; i < 27; i++) lista.set(i, cosas.getItem(i));
        ContainerHelper.saveAllItems(t, lista, registryAccess());
    }
}
