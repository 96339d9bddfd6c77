/*
 * Opens chest-style menus that let a staff member view or edit another player's live inventory or
 * ender chest. abrir wraps the target in an Espejo container that maps each of its 45 slots to an
 * inventory index through mapa and reads and writes the real inventory directly. Menu then
 * replaces the locked slots with ones that refuse both placing and taking. abrirEnder shows the
 * target's ender chest container in a plain three-row chest instead. The Espejo menu stops being
 * valid once the target disconnects.
 */
package com.welvatec.core.terminal;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * "Ver inventario de otro": un menu de cofre 9x5 que refleja el inventario real
 * del objetivo, con la opcion de poder editarlo o solo verlo.
 *
 * Layout en el cofre (9x5):
 *
 *      filas 1-3: la rejilla del inventario
 *      fila 4:    la hotbar
 *      fila 5:    casco, pechera, pierna, botas, mano izquierda y relleno
 */
public final class VerInventario {

    private VerInventario() {}

    public static void abrir(ServerPlayer staff, ServerPlayer objetivo, boolean editar) {
        // A new Espejo is made for each opening; it stores no items, so every viewer sees the same
        // live inventory.
        Container c = new Espejo(objetivo, editar);
        staff.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> new Menu(id, inv, c, objetivo, editar),
                Component.literal("Inventario de " + objetivo.getGameProfile().getName()
                        + (editar ? "" : " (solo ver)"))));
    }

    /** El ender NO es parte del inventario: es otro contenedor. */
    public static void abrirEnder(ServerPlayer staff, ServerPlayer objetivo) {
        staff.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> ChestMenu.threeRows(id, inv, objetivo.getEnderChestInventory()),
                Component.literal("Ender de " + objetivo.getGameProfile().getName())));
    }

    /**
     * El Inventario de Minecraft no anda ordenado como se lee:
     *
     * <ul>
     *   <li>0–8: la HOTBAR</li>
     *   <li>9–35: la REJILLA</li>
     *   <li>36–39: las PIEZAS de armadura (botas, pierna, pechera, casco)</li>
     *   <li>40: lo de la MANO IZQUIERDA</li>
     * </ul>
     *
     * Asi que se reordena:
     *
     * <pre>
     *   0-8   → rejilla de arriba       (9-17)
     *   9-17  → rejilla del medio       (18-26)
     *   18-26 → rejilla de abajo        (27-35)
     *   27-35 → la hotbar               (0-8)
     *   36-39 → la armadura             (39-36)
     *   40    → la mano izquierda       (40)
     *   41-44 → relleno                 (-1)
     * </pre>
     */
    static int mapa(int i) {
        // Worked values: chest 0 → inventory 9, chest 26 → 35, chest 27 → hotbar 0, chest 36 → 39
        // (helmet), chest 39 → 36 (boots), chest 41..44 → -1.
        if (i < 27) return 9 + i;
        if (i < 36) return i - 27;
        if (i < 40) return 39 - (i - 36);   // 36→39(casco) … 39→36(botas)
        if (i == 40) return 40;             // la mano izquierda
        return -1;                          // los huecos sin nada: se rellenan
    }

    /**
     * Un contenedor que no guarda nada: por dentro se le pide el inventario REAL
     * del objetivo.
     */
    static final class Espejo implements Container {
        private final ServerPlayer o;
        private final boolean editar;
        /** Lo que va en los huecos que no corresponden al inventario. */
        private final ItemStack relleno = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);

        Espejo(ServerPlayer o, boolean editar) {
            this.o = o;
            this.editar = editar;
            // The custom name is a single space, set once, so hovering over a filler pane shows no
            // item name.
            relleno.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    Component.literal(" "));
        }

        private Inventory inv() { return o.getInventory(); }

        /**
         * Fixed at 45 to match the 9x5 menu; any index above 40 maps to -1.
         */
        @Override public int getContainerSize() { return 45; }
        /**
         * Reports on the target's whole inventory; the filler panes are not counted.
         */
        @Override public boolean isEmpty() { return inv().isEmpty(); }

        @Override
        public ItemStack getItem(int i) {
            int m = VerInventario.mapa(i);
            // Every filler slot returns the same shared relleno stack.
            return m < 0 ? relleno : inv().getItem(m);
        }

        @Override
        public ItemStack removeItem(int i, int n) {
            int m = VerInventario.mapa(i);
            // In view-only mode, or on a filler slot, removal returns EMPTY and the real inventory
            // is left untouched.
            return (m < 0 || !editar) ? ItemStack.EMPTY : inv().removeItem(m, n);
        }

        @Override
        public ItemStack removeItemNoUpdate(int i) {
            int m = VerInventario.mapa(i);
            return (m < 0 || !editar) ? ItemStack.EMPTY : inv().removeItemNoUpdate(m);
        }

        @Override
        public void setItem(int i, ItemStack s) {
            int m = VerInventario.mapa(i);
            // Writes are dropped without notice on filler slots or when editing is off.
            if (m >= 0 && editar) inv().setItem(m, s);
        }

        @Override public void setChanged() { inv().setChanged(); }
        /**
         * Depends only on the target still being connected, not on how far away the viewer is.
         */
        @Override public boolean stillValid(Player p) { return !o.hasDisconnected(); }
        /**
         * Does nothing, so this container never wipes the target's items.
         */
        @Override public void clearContent() {}
    }

    static final class Menu extends ChestMenu {
        private final ServerPlayer objetivo;

        Menu(int id, Inventory inv, Container c, ServerPlayer objetivo, boolean editar) {
            // ChestMenu first builds the 45 container slots at indices 0..44, then the viewer's
            // own inventory slots, which the loop below leaves alone.
            super(MenuType.GENERIC_9x5, id, inv, c, 5);
            this.objetivo = objetivo;

            // Los huecos de relleno (o todos, si no se puede editar) se
            // reemplazan por unos en los que no se puede poner ni sacar nada.
            for (int i = 0; i < 45; i++) {
                Slot viejo = this.slots.get(i);
                // With editar true, only chest slots 41..44 are replaced; with editar false, all
                // 45 are.
                boolean bloqueado = mapa(i) < 0 || !editar;
                if (!bloqueado) continue;
                // Uses the same container slot and screen position as the slot it replaces; only
                // the place and pickup rules change.
                Slot nuevo = new Slot(c, i, viejo.x, viejo.y) {
                    @Override public boolean mayPlace(ItemStack s) { return false; }
                    @Override public boolean mayPickup(Player p) { return false; }
                    @Override public int getMaxStackSize(ItemStack s) { return 0; }
                };
                // El nuevo hueco conserva el indice del que reemplaza.
                nuevo.index = i;
                this.slots.set(i, nuevo);
            }
        }

        /**
         * The same disconnect rule as Espejo.stillValid, checked at the menu level.
         */
        @Override public boolean stillValid(Player p) { return !objetivo.hasDisconnected() && !objetivo.isRemoved(); }
    }
}
