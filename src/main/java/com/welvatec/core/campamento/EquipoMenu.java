/*
 * Builds a container menu that shows a Contratado's armour, both hands and a nine-slot mochila
 * above the player's own inventory. On the server the 15 npc slots are backed by EquipoContenedor,
 * which maps indices straight onto the npc's equipment and mochila, so every move changes the npc
 * at once. On the client a plain SimpleContainer of the same size holds the synced copies, and the
 * entity id comes from the network buffer. The slot order is fixed at 0-3 armour, 4 main hand, 5
 * off hand, 6-14 mochila, then 27 inventory slots and 9 hotbar slots, and both quickMoveStack and
 * the container rely on it.
 */
package com.welvatec.core.campamento;

import com.tacz.guns.api.item.IGun;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * El inventario del npc, a la vista de todos, en su misma pantalla.
 *
 * Layout vanilla de 176 de ancho: armadura a la izquierda, arma/escudo
 * en el centro, debajo una fila con su mochila y luego tu inventario
 * normal. Todo se ve a la vez.
 *
 * En el servidor, las 15 casillas del npc no son un Container propio:
 * leen y escriben directamente su equipo y su mochila.
 */
public class EquipoMenu extends AbstractContainerMenu {

    /**
     * Indices below this belong to the npc; the rest belong to the player.
     */
    public static final int NPC = 15;

    static final EquipmentSlot[] ARMADURA = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Network id of the npc entity, which is how the client side knows which npc the menu is for.
     */
    public final int entidad;
    final Container c;

    public EquipoMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client constructor reads the entity id that must have been written as a var int when
        // the menu was opened.
        this(id, inv, new SimpleContainer(NPC), buf.readVarInt());
    }

    EquipoMenu(int id, Inventory inv, Contratado npc) {
        this(id, inv, new EquipoContenedor(npc), npc.getId());
    }

    private EquipoMenu(int id, Inventory inv, Container c, int entidad) {
        super(Campamento.EQUIPO.get(), id);
        this.c = c;
        this.entidad = entidad;

        // Armadura: a la izquierda del personaje, de arriba a abajo.
        for (int i = 0; i < 4; i++) {
            var s = ARMADURA[i];
            // An armour slot accepts an ArmorItem only for its own equipment slot, the head slot
            // also takes any non-empty BlockItem, and each slot holds a single item.
            addSlot(new Slot(c, i, 8, 18 + i * 18) {
                @Override public boolean mayPlace(ItemStack st) {
                    if (st.getItem() instanceof ArmorItem a) return a.getEquipmentSlot() == s;
                    return s == EquipmentSlot.HEAD && !st.isEmpty()
                            && st.getItem() instanceof BlockItem;   // el gorrito
                }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        addSlot(new Slot(c, 4, 80, 54));   // mano derecha
        addSlot(new Slot(c, 5, 80, 72));   // izquierda: escudo o su arma
        // Su mochila: una fila de 9.
        for (int i = 0; i < 9; i++) addSlot(new Slot(c, 6 + i, 8 + i * 18, 102));
        // Tu inventario normal, siempre a la vista.
        for (int f = 0; f < 3; f++)
            for (int k = 0; k < 9; k++)
                addSlot(new Slot(inv, 9 + f * 9 + k, 8 + k * 18, 132 + f * 18));
        // The hotbar is inventory indices 0-8, placed below the three main rows, which use 9-35.
        for (int k = 0; k < 9; k++) addSlot(new Slot(inv, k, 8 + k * 18, 190));
    }

    /**
     * Delegates to the container: the SimpleContainer check on the client, or on the server the
     * npc's alive, owner and distance rule.
     */
    @Override public boolean stillValid(Player p) { return c.stillValid(p); }

    /**
     * From an npc slot the stack goes to the player's slots, filling from the end. From a player
     * slot it tries a free armour slot for an ArmorItem, then an empty main hand for a gun
     * recognised by IGun, then the mochila. Returning EMPTY when nothing moved ends the repeated
     * quick-move loop.
     */
    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        var s = slots.get(i);
        if (!s.hasItem()) return ItemStack.EMPTY;
        var st = s.getItem();
        var copia = st.copy();
        if (i < NPC) {
            if (!moveItemStackTo(st, NPC, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean ok = false;
            if (st.getItem() instanceof ArmorItem) {
                for (int k = 0; k < 4 && !ok; k++)
                    if (slots.get(k).mayPlace(st) && !slots.get(k).hasItem())
                        ok = moveItemStackTo(st, k, k + 1, false);
            }
            // el arma, a su sitio
            if (!ok && IGun.getIGunOrNull(st) != null
                    && !slots.get(4).hasItem())
                ok = moveItemStackTo(st, 4, 5, false);
            // si no, a su mochila
            if (!ok) ok = moveItemStackTo(st, 6, NPC, false);
            if (!ok) return ItemStack.EMPTY;
        }
        // Setting an emptied slot through setByPlayer writes EMPTY into the backing container, so
        // EquipoContenedor updates the npc.
        if (st.isEmpty()) s.setByPlayer(ItemStack.EMPTY); else s.setChanged();
        return copia;
    }

    /**
     * El inventario vivo del npc como un Container, uno a uno:
     * 0-3 armadura, 4 mano, 5 escudo, 6-14 su mochila.
     */
    static class EquipoContenedor implements Container {
        /**
         * Holds no items itself; every read and write goes through this npc.
         */
        final Contratado n;

        EquipoContenedor(Contratado npc) { this.n = npc; }

        /**
         * Only meaningful for 0-5, since every index above 4 maps to the off hand; mochila indices
         * must be handled before calling this.
         */
        EquipmentSlot ranura(int i) {
            return i < 4 ? ARMADURA[i]
                    : i == 4 ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        }

        @Override public int getContainerSize() { return NPC; }
        @Override public boolean isEmpty() { return false; }

        @Override public ItemStack getItem(int i) {
            if (i < 6) return n.getItemBySlot(ranura(i));
            return n.mochila.getItem(i - 6);
        }

        /**
         * For the main hand, guardarBalas runs before and leerArma after the change. split takes
         * up to cant items, and the slot is set to EMPTY when nothing remains.
         */
        @Override public ItemStack removeItem(int i, int cant) {
            if (i >= 6) return n.mochila.removeItem(i - 6, cant);
            if (i == 4) n.guardarBalas();
            var st = n.getItemBySlot(ranura(i));
            var r = st.split(cant);
            n.setItemSlot(ranura(i), st.isEmpty() ? ItemStack.EMPTY : st);
            if (i == 4) n.leerArma();
            return r;
        }

        @Override public ItemStack removeItemNoUpdate(int i) {
            // The copy is taken before clearing, so the returned stack is independent of what
            // setItem replaces.
            var st = getItem(i).copy();
            setItem(i, ItemStack.EMPTY);
            return st;
        }

        /**
         * The main hand is bracketed by guardarBalas and leerArma in the same way, and placing a
         * gun while balas is 0 or below triggers recargar.
         */
        @Override public void setItem(int i, ItemStack st) {
            if (i >= 6) { n.mochila.setItem(i - 6, st); return; }
            if (i == 4) n.guardarBalas();
            n.setItemSlot(ranura(i), st);
            if (i == 4) {
                n.leerArma();
                if (n.balas <= 0 && IGun.getIGunOrNull(st) != null)
                    n.recargar();
            }
        }

        /**
         * Only the mochila is marked; equipment changes already go through setItemSlot.
         */
        @Override public void setChanged() { n.mochila.setChanged(); }

        @Override public boolean stillValid(Player p) {
            // The menu stays open only for the owner, within 12 blocks (squared distance below
            // 144) of an npc that is alive and not removed.
            return n.isAlive() && !n.isRemoved() && p.getUUID().equals(n.dueno)
                    && p.distanceToSqr(n) < 12 * 12;
        }

        @Override public void clearContent() {}
    }
}
