/*
 * Stores a puesto's owner UUID, the owner's name and a 27-slot deposito, and persists all three in
 * the block entity's NBT.
 */
package com.welvatec.core.campamento;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * La caja del puesto: guarda su dueño y el cajón de lo entregado,
 * de 27 huecos.
 */
public class PuestoBE extends BlockEntity {

    UUID dueno;
    String duenoNombre = "";

    /**
     * A change to the deposito also marks the block entity as changed, so its contents are saved
     * with the chunk.
     */
    final SimpleContainer deposito = new SimpleContainer(27) {
        @Override public void setChanged() { super.setChanged(); PuestoBE.this.setChanged(); }
    };

    public PuestoBE(BlockPos p, BlockState s) {
        super(Campamento.PUESTO_BE.get(), p, s);
    }

    void ponerDueno(ServerPlayer p) {
        dueno = p.getUUID();
        duenoNombre = p.getGameProfile().getName();
        // Marks the block entity as changed so the new owner is saved.
        setChanged();
    }

    boolean esDueno(ServerPlayer p) {
        // A puesto with no owner counts as owned by every player.
        return dueno == null || dueno.equals(p.getUUID());
    }

    @Override
    protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        if (dueno != null) t.putUUID("Dueno", dueno);
        t.putString("DuenoNombre", duenoNombre);
        // The owner UUID is written only when set, while the name and the deposito slots are
        // always written.
        t.put("Deposito", deposito.createTag(r));
    }

    @Override
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        // A missing UUID leaves dueno unchanged, which is null for a freshly created entity.
        if (t.hasUUID("Dueno")) dueno = t.getUUID("Dueno");
        duenoNombre = t.getString("DuenoNombre");
        // 10 is the NBT type id for compound tags, which matches how createTag writes each slot.
        if (t.contains("Deposito")) deposito.fromTag(t.getList("Deposito", 10), r);
    }
}
