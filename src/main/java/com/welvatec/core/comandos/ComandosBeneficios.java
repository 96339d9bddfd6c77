/*
 * Registers rank-gated convenience commands and a name-format listener that replaces player names
 * with stored nicknames. Most commands resolve the executing player and then either flip an
 * ability, refill stats, move items or open a server-side menu. The helpers abrir and alternar
 * handle menu opening and toggle reporting. Workstation menus are subclassed so they stay open
 * without a real block. /invsee opens a chest view backed by InventarioVivo, which reads and
 * writes the target's real inventory.
 */
package com.welvatec.core.comandos;

import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Beneficios por rango: vuelo, invulnerabilidad, curar, comer, sombrero,
 * ender chest, mesas portátiles, invsee, basura, /near, apodos y kickme.
 */
public final class ComandosBeneficios {

    private ComandosBeneficios() {
    }

    /**
     * Sources with no player, such as the console, need operator level 2. Players are checked
     * against the rank node instead.
     */
    private static Predicate<CommandSourceStack> perm(String nodo) {
        return s -> s.getPlayer() == null ? s.hasPermission(2)
                : Rangos.puede(s.getPlayer(), nodo);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> cmd(String nombre, String nodo) {
        // The check is a requires() predicate, so players without the node can neither run the
        // command nor see it in suggestions.
        return Commands.literal(nombre).requires(perm(nodo));
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(cmd("fly", "fly").executes(c -> alternar(c, "vuelo", p -> {
            // Revoking mayfly alone would leave the player hovering, so flight itself is also
            // stopped when the ability is removed.
            p.getAbilities().mayfly = !p.getAbilities().mayfly;
            if (!p.getAbilities().mayfly) {
                p.getAbilities().flying = false;
            }
            // Sends the changed abilities to the client, so the new state takes effect there.
            p.onUpdateAbilities();
            return p.getAbilities().mayfly;
        })));
        d.register(cmd("god", "god").executes(c -> alternar(c, "modo dios", p -> {
            p.getAbilities().invulnerable = !p.getAbilities().invulnerable;
            p.onUpdateAbilities();
            return p.getAbilities().invulnerable;
        })));
        d.register(cmd("heal", "heal").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            p.setHealth(p.getMaxHealth());
            // Healing also clears every active effect and any fire, not just health.
            p.removeAllEffects();
            p.clearFire();
            p.sendSystemMessage(Msg.ok("Te curaste por completo."));
            return 1;
        }));
        d.register(cmd("feed", "feed").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Fills hunger to its maximum of 20 and sets saturation to 10.
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(10f);
            p.sendSystemMessage(Msg.ok("Ya no tienes hambre."));
            return 1;
        }));
        d.register(cmd("hat", "hat").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ItemStack mano = p.getMainHandItem();
            if (mano.isEmpty()) {
                p.sendSystemMessage(Msg.error("Ten en la mano lo que quieres ponerte en la cabeza."));
                return 0;
            }
            // The previous helmet is captured before the slot is overwritten, so it is not lost.
            ItemStack casco = p.getItemBySlot(EquipmentSlot.HEAD);
            // Only one item goes on the head. Holding 64 blocks leaves 63 in hand and one worn.
            p.setItemSlot(EquipmentSlot.HEAD, mano.copyWithCount(1));
            mano.shrink(1);
            // The old helmet goes back into the inventory. If there is no space, it is dropped at
            // the player.
            if (!casco.isEmpty() && !p.getInventory().add(casco)) {
                p.drop(casco, false);
            }
            p.sendSystemMessage(Msg.ok("¡Bonito sombrero!"));
            return 1;
        }));
        // Both aliases share the enderchest node and open a three-row chest bound to the player's
        // own ender chest, so changes persist there.
        for (String n : new String[]{"enderchest", "ec"}) {
            d.register(cmd(n, "enderchest").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                p.openMenu(new SimpleMenuProvider((id, inv, pl) ->
                        ChestMenu.threeRows(id, inv, p.getEnderChestInventory()),
                        net.minecraft.network.chat.Component.translatable("container.enderchest")));
                return 1;
            }));
        }
        // Mesas que no requieren la mesa real.
        for (String n : new String[]{"crafting", "craft", "mesa"}) {
            // The block access uses the player's position at the moment the command runs.
            // stillValid returns true so the menu is not closed for lacking a real table there.
            d.register(cmd(n, "crafting").executes(c -> abrir(c, "Mesa de crafteo",
                    (id, inv, p) -> new CraftingMenu(id, inv, ContainerLevelAccess.create(p.level(), p.blockPosition()))
                    {
                        @Override
                        public boolean stillValid(net.minecraft.world.entity.player.Player pl) {
                            return true;
                        }
                    })));
        }
        for (String n : new String[]{"anvil", "yunque"}) {
            // Follows the same pattern as the crafting table, with the anvil node and title.
            d.register(cmd(n, "anvil").executes(c -> abrir(c, "Yunque",
                    (id, inv, p) -> new AnvilMenu(id, inv, ContainerLevelAccess.create(p.level(), p.blockPosition()))
                    {
                        @Override
                        public boolean stillValid(net.minecraft.world.entity.player.Player pl) {
                            return true;
                        }
                    })));
        }
        for (String n : new String[]{"stonecutter", "cortapiedras"}) {
            // Follows the same pattern again, for the stonecutter.
            d.register(cmd(n, "stonecutter").executes(c -> abrir(c, "Cortapiedras",
                    (id, inv, p) -> new StonecutterMenu(id, inv, ContainerLevelAccess.create(p.level(), p.blockPosition()))
                    {
                        @Override
                        public boolean stillValid(net.minecraft.world.entity.player.Player pl) {
                            return true;
                        }
                    })));
        }
        for (String n : new String[]{"trashcan", "basura"}) {
            d.register(cmd(n, "trashcan").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // Creates a fresh 36-slot container on each use, matching the four-row menu. Only
                // this menu references it, so anything left inside is not kept once the menu is
                // gone.
                SimpleContainer basura = new SimpleContainer(36);
                p.openMenu(new SimpleMenuProvider((id, inv, pl) ->
                        new ChestMenu(MenuType.GENERIC_9x4, id, inv, basura, 4),
                        net.minecraft.network.chat.Component.literal("Basura · lo que dejes aquí se borra")));
                return 1;
            }));
        }
        d.register(cmd("invsee", "invsee")
                .then(Commands.argument("jugador", EntityArgument.player()).executes(c -> {
                    ServerPlayer yo = c.getSource().getPlayerOrException();
                    ServerPlayer otro = EntityArgument.getPlayer(c, "jugador");
                    // The nine-by-five menu has 45 slots, matching InventarioVivo's size, so main
                    // inventory, armour and offhand all fit in one view.
                    Container vista = new InventarioVivo(otro.getInventory());
                    yo.openMenu(new SimpleMenuProvider((id, inv, pl) ->
                            new ChestMenu(MenuType.GENERIC_9x5, id, inv, vista, 5),
                            net.minecraft.network.chat.Component.literal("Inventario de "
                                    + otro.getGameProfile().getName())));
                    return 1;
                })));
        d.register(cmd("near", "near").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Only players in the caller's level are considered, excluding the caller and
            // spectators, sorted nearest first. The message truncates distances to whole metres.
            java.util.List<ServerPlayer> cerca = p.serverLevel().players().stream()
                    .filter(o -> o != p && !o.isSpectator() && o.distanceTo(p) < 250)
                    .sorted(java.util.Comparator.comparingDouble(o -> o.distanceTo(p)))
                    .toList();
            if (cerca.isEmpty()) {
                p.sendSystemMessage(Msg.ok("No hay nadie a menos de 250 bloques."));
                return 0;
            }
            net.minecraft.network.chat.MutableComponent m = Msg.ok("Cerca: ");
            for (int i = 0; i < cerca.size(); i++) {
                if (i > 0) {
                    m.append(Msg.gris(", "));
                }
                m.append(Msg.resaltado(cerca.get(i).getGameProfile().getName()))
                        .append(Msg.gris(" (" + (int) cerca.get(i).distanceTo(p) + " m)"));
            }
            p.sendSystemMessage(m);
            // Returns the number of players listed, or 0 when nobody is within 250 blocks.
            return cerca.size();
        }));
        // The "quitar" branch passes null, which apodo treats as removing the nickname.
        d.register(cmd("nick", "nick")
                .then(Commands.literal("quitar").executes(c -> apodo(c, null)))
                .then(Commands.argument("apodo", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .executes(c -> apodo(c, com.mojang.brigadier.arguments.StringArgumentType.getString(c, "apodo")))));
        d.register(cmd("kickme", "kickme").executes(c -> {
            c.getSource().getPlayerOrException().connection
                    .disconnect(net.minecraft.network.chat.Component.literal(
                            "Te desconectaste con /kickme"));
            return 1;
        }));
    }

    // === Helpers ===

    private static int abrir(CommandContext<CommandSourceStack> c, String titulo, Menu m)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The factory receives the executing player p rather than the lambda's pl, so the menu is
        // built around whoever ran the command.
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> m.crear(id, inv, p),
                net.minecraft.network.chat.Component.literal(titulo)));
        return 1;
    }

    /** Un alternador de habilidad genérico: devuelve el nuevo estado. */
    private interface Alternar {
        boolean aplicar(ServerPlayer p);
    }

    private static int alternar(CommandContext<CommandSourceStack> c, String que, Alternar a)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The toggle returns the new state, and that state selects the message, e.g. "Activaste el
        // vuelo." or "Desactivaste el vuelo."
        boolean on = a.aplicar(p);
        p.sendSystemMessage(on ? Msg.ok("Activaste el " + que + ".")
                : Msg.ok("Desactivaste el " + que + "."));
        return 1;
    }

    private interface Menu {
        AbstractContainerMenu crear(int id, Inventory inv, ServerPlayer p);
    }

    private static int apodo(CommandContext<CommandSourceStack> c, String apodo)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Null skips validation. Otherwise the nickname needs 3 to 16 characters from ASCII
        // letters, digits, underscore, accented vowels and ñ, so "ab" or a 17-character name is
        // refused.
        if (apodo != null && !apodo.matches("[A-Za-z0-9_ÁÉÍÓÚáéíóúÑñ]{3,16}")) {
            p.sendSystemMessage(Msg.error("El apodo debe tener de 3 a 16 letras, números o _."));
            return 0;
        }
        DatosJugador d = Adjuntos.de(p);
        d.apodo = apodo;
        // The nickname is stored with the player's data. Display and tab names are then rebuilt so
        // that nombre applies it immediately.
        Adjuntos.guardar(p, d);
        p.refreshDisplayName();
        p.refreshTabListName();
        p.sendSystemMessage(apodo == null ? Msg.ok("Volviste a tu nombre.")
                : Msg.ok("Ahora te llamas ").append(Msg.resaltado(apodo)));
        return 1;
    }

    // === Eventos: nombres ===

    @net.neoforged.bus.api.SubscribeEvent
    public static void nombre(net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            String a = Adjuntos.de(p).apodo;
            // A null or empty nickname leaves the normal name in place.
            if (a != null && !a.isEmpty()) {
                e.setDisplayname(net.minecraft.network.chat.Component.literal(a));
            }
        }
    }

    /**
     * Vista viva para /invsee: en vez de copiar el inventario, este Container
     * apunta al inventario real, así que meter, sacar o mover ítems desde el
     * baúl se aplica al instante. Orden: 0..8 hot-bar, 9..35 inventario,
     * 36..39 armadura, 40 objeto secundario; 45 celdas en total, las
     * sobrantes siempre vacías.
     */
    private static final class InventarioVivo implements Container {
        /**
         * Held by reference, so every slot operation below reaches the target player's inventory
         * directly.
         */
        private final net.minecraft.world.entity.player.Inventory inv;

        InventarioVivo(net.minecraft.world.entity.player.Inventory inv) {
            this.inv = inv;
        }

        private int real(int i) {
            // Indices 0 to 40 pass through unchanged to the player's inventory. Indices 41 to 44
            // map to -1 and act as filler.
            return i < 41 ? i : -1; // 0..35 items, 36..39 armadura, 40 offhand
        }

        @Override
        public int getContainerSize() {
            return 45;
        }

        @Override
        public boolean isEmpty() {
            return inv.isEmpty();
        }

        @Override
        public ItemStack getItem(int i) {
            // Filler slots always read as empty, and removing from them returns an empty stack.
            return real(i) < 0 ? ItemStack.EMPTY : inv.getItem(i);
        }

        @Override
        public ItemStack removeItem(int i, int n) {
            return real(i) < 0 ? ItemStack.EMPTY : inv.removeItem(i, n);
        }

        @Override
        public ItemStack removeItemNoUpdate(int i) {
            return real(i) < 0 ? ItemStack.EMPTY : inv.removeItemNoUpdate(i);
        }

        @Override
        public void setItem(int i, ItemStack s) {
            // Writes to filler slots are ignored.
            if (real(i) >= 0) {
                inv.setItem(i, s);
            }
        }

        @Override
        public boolean canPlaceItem(int i, ItemStack s) {
            // Only filler slots refuse items. Every real slot accepts any stack, armour slots
            // included.
            return real(i) >= 0;
        }

        @Override
        public void setChanged() {
            inv.setChanged();
        }

        @Override
        public boolean stillValid(net.minecraft.world.entity.player.Player p) {
            // The view stays open until the target player's entity is removed.
            return !inv.player.isRemoved();
        }

        @Override
        public void clearContent() {
        }
    }
}
