/*
 * Runs a two-player item trade in one shared six-row chest: /tradear sends a request through
 * pedir, the target confirms with aceptar, and that builds one Sesion registered under both UUIDs
 * and opens a Menu for each player over the same container. Each Menu lets its owner edit only
 * their own half and press only their own button, and every edit goes through Sesion.cambio, which
 * clears both acceptances. When both flags are true at once, completar gives each side's items to
 * the other player; closing either menu before that calls cancelar, which returns them. The
 * cerrada flag keeps completion and cancellation from running twice.
 */
package com.welvatec.core.comercio;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Tradeo seguro entre dos jugadores: un cofre compartido donde cada uno pone sus cosas
 * y debe aceptar. El botín vive en la sesión y, si se cancela, vuelve a los inventarios.
 *
 * <p>Si uno modifica su lado, el "aceptar" de AMBOS se resetea.
 * Cuando los dos aceptan en la misma versión del cofre, se intercambian los ítems.</p>
 *
 * <p>Layout del cofre (6 filas): cols 0–3 = lado izquierdo, col 4 = separador,
 * cols 5–8 = lado derecho. El jugador A es el de la izquierda, B el de la derecha.</p>
 */
public final class Tradeo {

    private Tradeo() {}

    /**
     * Keyed by target, so each player holds at most one pending request and a newer pedir
     * overwrites the older requester.
     */
    private static final Map<UUID, UUID> SOLICITUDES = new HashMap<>(); // objetivo -> quien pidió
    private static final Map<UUID, Long> SOLICITUD_HORA = new HashMap<>(); // cuándo se envió la solicitud
    /**
     * 47 = 5*9+2, row 5 column 2, inside the bottom row that ladoA and ladoB exclude, so no traded
     * item can sit on a button.
     */
    static final int BOTON_A = 47; // botón de aceptar de A (abajo-izquierda)
    /**
     * 51 = 5*9+6, the mirror position under B's side.
     */
    static final int BOTON_B = 51; // botón de aceptar de B (abajo-derecha)
    static final int INFO = 49;    // papel central con la instrucción

    /**
     * True for the first five rows (slots 0–44) in columns 0–3; slot 30 is row 3, column 3, so it
     * is A's, while slot 13 is column 4 and belongs to nobody.
     */
    static boolean ladoA(int slot) { return slot < 45 && (slot % 9) < 4; }
    /**
     * Columns 5–8 of the same rows; with ladoA this gives each player 20 slots, leaving column 4
     * and the whole bottom row for decoration.
     */
    static boolean ladoB(int slot) { return slot < 45 && (slot % 9) > 4; }

    /**
     * Both participants map to the same Sesion, which is how pedir detects that either one is
     * already trading.
     */
    private static final Map<UUID, Sesion> SESIONES = new HashMap<>(); // por jugador

    /** Una sesión de tradeo entre dos jugadores. En memoria, se pierde al reiniciar. */
    static final class Sesion {
        final ServerPlayer a;
        final ServerPlayer b;
        /**
         * Shared by both menus, so an edit made through one player's Menu appears in the other's.
         */
        final SimpleContainer c = new SimpleContainer(54);
        boolean okA;
        boolean okB;
        /**
         * Set once the trade finishes or is cancelled; menus then ignore clicks, and removed()
         * uses it to avoid cancelling a completed trade.
         */
        boolean cerrada;

        Sesion(ServerPlayer a, ServerPlayer b) {
            this.a = a;
            this.b = b;
            dibujar();
        }

        /** Pinta el cofre con lo mínimo: vidrio, los botones de aceptar y la instrucción. */
        void dibujar() {
            // Only slots outside both trading areas are overwritten, so redrawing after each
            // change never touches the items players placed.
            for (int i = 0; i < 54; i++) {
                if (!ladoA(i) && !ladoB(i)) {
                    c.setItem(i, vidrio()); // separador y fondo de los botones
                }
            }
            // Material and name are rebuilt from the current flags, which is how a reset in cambio
            // becomes visible.
            c.setItem(BOTON_A, boton(a.getGameProfile().getName(), okA));
            c.setItem(BOTON_B, boton(b.getGameProfile().getName(), okB));
            ItemStack info = new ItemStack(Items.PAPER);
            info.set(DataComponents.CUSTOM_NAME, Component.literal("Tradeo seguro")
                    .withStyle(s -> s.withItalic(false).withColor(0xFFC267)));
            info.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Izquierda: " + a.getGameProfile().getName())
                            .withStyle(s -> s.withItalic(false).withColor(0xD6E8DA)),
                    Component.literal("Derecha: " + b.getGameProfile().getName())
                            .withStyle(s -> s.withItalic(false).withColor(0xD6E8DA)),
                    Component.literal("Pon tus cosas en tu lado y acepta.")
                            .withStyle(s -> s.withItalic(false).withColor(0x7F9A87)),
                    Component.literal("Si alguien cambia algo, hay que aceptar de nuevo.")
                            .withStyle(s -> s.withItalic(false).withColor(0x7F9A87)))));
            c.setItem(INFO, info);
        }

        private static ItemStack vidrio() {
            ItemStack s = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
            s.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            return s;
        }

        private static ItemStack boton(String nick, boolean ok) {
            ItemStack s = new ItemStack(ok ? Items.LIME_CONCRETE : Items.RED_CONCRETE);
            s.set(DataComponents.CUSTOM_NAME, Component.literal(ok ? nick + ": ACEPTADO" : nick + ": clic para ACEPTAR")
                    .withStyle(st -> st.withItalic(false).withColor(ok ? 0x5CFF8A : 0xFF7A6B)));
            return s;
        }

        /** Cualquier cambio a los ítems invalida a ambos. */
        void cambio() {
            // Both flags drop even if only one side moved something, so nobody stays bound to
            // contents they accepted before the other changed them.
            okB = false;
            okA = false;
            dibujar();
        }

        void aceptar(ServerPlayer quien) {
            if (quien == a) {
                // A toggle: a second click withdraws the acceptance.
                okA = !okA;
            } else {
                okB = !okB;
            }
            dibujar();
            quien.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.MASTER, 0.5f, 1.4f);
            // The exchange happens on the click that makes the second flag true; since any edit
            // clears both, both players have accepted the current contents.
            if (okA && okB) {
                completar();
            }
        }

        /** Intercambia. El botín sale del cofre al inventario del otro. */
        void completar() {
            List<ItemStack> paraA = new ArrayList<>();
            List<ItemStack> paraB = new ArrayList<>();
            // Walks the 45 upper slots; stacks from A's area are queued for B and vice versa, and
            // every non-empty slot is emptied after its copy is queued.
            for (int i = 0; i < 45; i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty()) {
                    continue;
                }
                if (ladoA(i)) {
                    paraB.add(s.copy());
                } else if (ladoB(i)) {
                    paraA.add(s.copy());
                }
                c.setItem(i, ItemStack.EMPTY);
            }
            // Set before the menus close, so the removed() callbacks triggered by closeContainer
            // find the session closed and do not call cancelar.
            cerrada = true;
            WelvaTecCore.LOG.info("[Tradeo] {} <-> {}: {} ítems por {} ítems",
                    a.getGameProfile().getName(), b.getGameProfile().getName(), paraB.size(), paraA.size());
            entregar(a, paraA);
            entregar(b, paraB);
            SESIONES.remove(a.getUUID());
            SESIONES.remove(b.getUUID());
            a.closeContainer();
            b.closeContainer();
            for (ServerPlayer p : new ServerPlayer[] {a, b}) {
                p.sendSystemMessage(Msg.ok("Tradeo completado."));
                p.playNotifySound(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.6f, 1.6f);
                Asistentes.feliz(p);
            }
        }

        /** Cancelado o uno se fue: todo vuelve a su dueño. */
        void cancelar(ServerPlayer quien) {
            // Both menus call removed(), so the second close arrives here with the flag already
            // set and returns.
            if (cerrada) {
                return;
            }
            cerrada = true;
            List<ItemStack> deA = new ArrayList<>();
            List<ItemStack> deB = new ArrayList<>();
            for (int i = 0; i < 45; i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || (!ladoA(i) && !ladoB(i))) {
                    continue;
                }
                (ladoA(i) ? deA : deB).add(s.copy());
                c.setItem(i, ItemStack.EMPTY);
            }
            entregar(a, deA);
            entregar(b, deB);
            SESIONES.remove(a.getUUID());
            SESIONES.remove(b.getUUID());
            // Only the other player's menu is closed here; cancelar is reached from the caller's
            // removed(), so the caller's menu is already closing.
            ServerPlayer otro = (quien == a) ? b : a;
            otro.closeContainer();
            otro.sendSystemMessage(Msg.error(
                    quien.getGameProfile().getName() + " canceló el tradeo. Tus cosas volvieron a tu inventario."));
            quien.sendSystemMessage(Msg.gris("Tradeo cancelado."));
        }

        private static void entregar(ServerPlayer p, List<ItemStack> l) {
            for (ItemStack s : l) {
                // Inventory.add places as much as fits; whatever remains in the stack is dropped
                // at the player's feet instead of being lost.
                if (!p.getInventory().add(s) || !s.isEmpty()) {
                    p.drop(s, false); // inventario lleno: lo suelta en el suelo
                }
            }
        }
    }

    /** Menú de un lado. {@code yo} decide qué slots puede tocar (su lado) y su botón. */
    static final class Menu extends ChestMenu {
        final Sesion s;
        final ServerPlayer yo;

        Menu(int id, Inventory inv, Sesion s, ServerPlayer yo) {
            super(MenuType.GENERIC_9x6, id, inv, s.c, 6);
            this.s = s;
            this.yo = yo;
        }

        /**
         * The side is chosen by identity with the session's a, so the requester always edits
         * columns 0–3 and the accepter columns 5–8.
         */
        private boolean mio(int slot) {
            return yo == s.a ? ladoA(slot) : ladoB(slot);
        }

        @Override
        public void clicked(int slot, int boton, ClickType tipo, Player p) {
            if (s.cerrada) {
                return;
            }
            // A double-click collect could pull matching stacks from slots outside the player's
            // own area, so both types are refused before any slot check.
            if (tipo == ClickType.PICKUP_ALL || tipo == ClickType.CLONE) {
                return; // recoger todo y clonar no se permiten
            }
            if (slot >= 0 && slot < 54) {
                if (slot == BOTON_A || slot == BOTON_B) {
                    // True only when A presses 47 or B presses 51; pressing the other player's
                    // button is swallowed by the return below.
                    if ((slot == BOTON_A) == (yo == s.a)) {
                        s.aceptar(yo); // solo tu propio botón
                    }
                    return;
                }
                if (!mio(slot)) {
                    return; // el lado del otro y los separadores: intocables
                }
                // The vanilla click runs first, then cambio resets both acceptances, even if the
                // click moved nothing.
                super.clicked(slot, boton, tipo, p);
                s.cambio();
                return;
            }
            // Clic fuera del cofre (tu inventario o afuera): se deja pasar.
            super.clicked(slot, boton, tipo, p);
        }

        @Override
        public ItemStack quickMoveStack(Player p, int slot) {
            if (s.cerrada) {
                return ItemStack.EMPTY;
            }
            // ChestMenu puts the 54 chest slots first, so any lower index is the shared container
            // and anything higher is the player's own inventory.
            if (slot < 54) { // de tu lado al inventario
                if (!mio(slot)) {
                    return ItemStack.EMPTY;
                }
                ItemStack r = super.quickMoveStack(p, slot);
                s.cambio();
                return r;
            }
            // del inventario a tu lado del cofre
            Slot sl = slots.get(slot);
            if (!sl.hasItem()) {
                return ItemStack.EMPTY;
            }
            ItemStack st = sl.getItem();
            // Fills the player's own slots in index order until the stack runs out; each slot
            // either takes the whole remainder if empty or tops up a matching stack.
            for (int i = 0; i < 45 && !st.isEmpty(); i++) {
                if (!mio(i)) {
                    continue;
                }
                ItemStack en = s.c.getItem(i);
                if (en.isEmpty()) {
                    s.c.setItem(i, st.copy());
                    // The source stack is emptied by count; sl.setChanged below then marks the
                    // inventory slot as updated.
                    st.setCount(0);
                } else if (ItemStack.isSameItemSameComponents(en, st) && en.getCount() < en.getMaxStackSize()) {
                    // Example: moving 64 onto a slot holding 40 of the same item with limit 64
                    // gives k = min(64, 24) = 24, leaving 40 to place in later slots.
                    int k = Math.min(st.getCount(), en.getMaxStackSize() - en.getCount());
                    en.grow(k);
                    st.shrink(k);
                }
            }
            sl.setChanged();
            s.cambio();
            // Returning empty in every case ends the shift-click handling after this single pass.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player p) {
            // False once someone dies or the players are 64 blocks or more apart (squared distance
            // 4096); the menu then closes and removed() cancels the trade.
            return !s.cerrada && s.a.isAlive() && s.b.isAlive() && s.a.distanceToSqr(s.b) < 64 * 64;
        }

        @Override
        public void removed(Player p) {
            super.removed(p);
            // Cerrar el menú = cancelar. Solo una vez (completar pone cerrada).
            if (!s.cerrada) {
                s.cancelar(yo);
            }
        }
    }

    /** Pide un tradeo a otro jugador. Devuelve el mensaje para quien pidió; con "!" delante si fue rechazado. */
    public static String pedir(ServerPlayer de, ServerPlayer a) {
        // Rejections start with "!" so the command handler can choose error or success formatting
        // from that first character.
        if (de == a) {
            return "!No puedes tradear contigo mismo.";
        }
        // The 32-block limit (squared 1024) is tighter than the 64 blocks stillValid tolerates
        // once the trade is open.
        if (de.level() != a.level() || de.distanceToSqr(a) > 32 * 32) {
            return "!Tienen que estar a menos de 32 bloques.";
        }
        if (SESIONES.containsKey(de.getUUID()) || SESIONES.containsKey(a.getUUID())) {
            return "!Alguno ya está en un tradeo.";
        }
        SOLICITUDES.put(a.getUUID(), de.getUUID());
        SOLICITUD_HORA.put(a.getUUID(), System.currentTimeMillis());
        a.sendSystemMessage(Msg.resaltado(de.getGameProfile().getName() + " quiere tradear contigo. ")
                .append(Msg.boton("ACEPTAR", 0x5CFF8A, "/tradear aceptar " + de.getGameProfile().getName(), "Abrir el tradeo")));
        a.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 0.7f, 1.5f);
        return "Solicitud enviada a " + a.getGameProfile().getName() + ".";
    }

    /** El objetivo acepta. La solicitud vence a los 60 s. */
    public static void aceptar(ServerPlayer yo, ServerPlayer de) {
        // Passes only if this player's pending request came from the named player and is at most
        // 60 000 ms old: sent at t, it is rejected at t+60 001 ms and accepted at t+60 000.
        UUID u = SOLICITUDES.get(yo.getUUID());
        if (u == null || !u.equals(de.getUUID())
                || System.currentTimeMillis() - SOLICITUD_HORA.getOrDefault(yo.getUUID(), 0L) > 60_000) {
            yo.sendSystemMessage(Msg.error("Esa solicitud ya venció. Pídele que te la mande de nuevo."));
            return;
        }
        if (SESIONES.containsKey(de.getUUID()) || SESIONES.containsKey(yo.getUUID())) {
            yo.sendSystemMessage(Msg.error("Alguno ya está en un tradeo."));
            return;
        }
        // The request is consumed first, so repeating the same accept finds no request and cannot
        // open a second session.
        SOLICITUDES.remove(yo.getUUID());
        Sesion s = new Sesion(de, yo); // quien pide abre primero (izquierda)
        SESIONES.put(de.getUUID(), s);
        SESIONES.put(yo.getUUID(), s);
        // Each menu gets its own owner but the same Sesion; de is the session's a, so the title
        // tells it the left side.
        de.openMenu(new SimpleMenuProvider((id, inv, pl) -> new Menu(id, inv, s, de),
                Component.literal("Tradeo con " + yo.getGameProfile().getName() + " · tú: IZQUIERDA")));
        yo.openMenu(new SimpleMenuProvider((id, inv, pl) -> new Menu(id, inv, s, yo),
                Component.literal("Tradeo con " + de.getGameProfile().getName() + " · tú: DERECHA")));
    }

    /**
     * Registers /tradear aceptar <jugador> to answer a request and /tradear <jugador> to send one.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tradear")
                .then(Commands.literal("aceptar")
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .executes(ctx -> {
                                    aceptar(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "jugador"));
                                    return 1;
                                })))
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            String r = pedir(p, EntityArgument.getPlayer(ctx, "jugador"));
                            // The leading "!" is stripped before the text is shown as an error.
                            p.sendSystemMessage(r.startsWith("!") ? Msg.error(r.substring(1)) : Msg.ok(r));
                            return 1;
                        })));
    }
}
