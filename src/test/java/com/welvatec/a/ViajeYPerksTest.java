/*
 * Drives travel and perk commands on the shared host. It covers homes with a three-second warm-up
 * that movement or damage cancels, /back after trips and after death, /spawn, and tpa requests
 * with their cooldown. It also covers the AFK tag as the client tab list shows it, perks gated by
 * rank nodes that operators pass, and inventory viewing plus the staff buttons of the terminal.
 * Each test puts its players on separate stone pads with en, advances time with Host.ticks, and
 * reads messages logged after a marked index.
 */
package com.welvatec.a;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.comandos.Afk;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** A7–A22 beyond login and ranks: homes, back, spawn, tpa and the warm-up, AFK, perks, cleanup, documents, kit, days. */
class ViajeYPerksTest {

    /**
     * Lays a 5×5 stone floor at y 63 around the floored target and teleports the player to y 64 on
     * top of it. For example, x 1100.5 floors to 1100, so the pad spans 1098 to 1102.
     */
    private static void en(ServerPlayer p, double x, double z) {
        Host h = Arranque.host();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) h.mundo.setBlock(new BlockPos((int) Math.floor(x) + dx, 63, (int) Math.floor(z) + dz), Blocks.STONE.defaultBlockState(), 3);
        p.teleportTo(h.mundo, x, 64, z, 0, 0);
    }

    @Test
    void a7a8a10CasasVolverSpawnYEspera() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("A_Casas", false);
        en(p, 1100.5, 1100.5);
        // Before any home is saved, /home reports that there are none.
        assertTrue(dice(Arranque.comando(p, "/home"), "No tienes casas"));
        // Names containing a dot are rejected.
        assertTrue(dice(Arranque.comando(p, "/sethome casa.x"), "Usa un nombre corto"));
        // The name is stored in lower case: "Base" becomes base.
        assertTrue(dice(Arranque.comando(p, "/sethome Base"), "Casa base guardada aquí. Vuelve con /home base"));
        // the default rank allows one home
        assertTrue(dice(Arranque.comando(p, "/setcasa otra"), "Ya tienes 1 casas (tu límite)"));
        // The list shows the count over the rank's limit, then the names.
        assertTrue(dice(Arranque.comando(p, "/homes"), "Tus casas (1/1): [base]"));
        en(p, 1120.5, 1100.5);
        // warm-up of 3 s, then the trip; the origin becomes the /back spot
        assertTrue(dice(Arranque.comando(p, "/casa"), "Viajando a tu casa base en 3 s. No te muevas."));
        int desde = Salida.LINEAS.size();
        h.ticks(61);
        // A countdown message is sent each second during the warm-up.
        assertTrue(dice(Arranque.de(p, desde), "Viajando en 2…"));
        assertTrue(dice(Arranque.de(p, desde), "Llegaste a tu casa base."));
        // The player arrives at the stored home (1100.5), not at the 1120.5 they left from.
        assertEquals(1100.5, p.getX());
        // moving or being hurt cancels
        Arranque.comando(p, "/back");
        p.teleportTo(1101.5, 64, 1100.5);
        desde = Salida.LINEAS.size();
        h.ticks(2);
        assertTrue(dice(Arranque.de(p, desde), "Viaje cancelado: te moviste."));
        Arranque.comando(p, "/volver");
        desde = Salida.LINEAS.size();
        // Damage cancels at once, with no tick in between.
        p.hurt(p.damageSources().generic(), 1f);
        assertTrue(dice(Arranque.de(p, desde), "Viaje cancelado: recibiste daño."));
        Arranque.comando(p, "/volver");
        h.ticks(61);
        // The third attempt runs uninterrupted and returns to 1120.5, the trip's origin.
        assertEquals(1120.5, p.getX());
        Arranque.comando(p, "/spawn");
        h.ticks(61);
        // Spawn arrival is at the block centre, the world spawn x plus 0.5.
        assertEquals(h.mundo.getSharedSpawnPos().getX() + 0.5, p.getX());
        assertTrue(dice(Arranque.comando(p, "/delhome nada"), "No tienes una casa llamada \"nada\"."));
        assertTrue(dice(Arranque.comando(p, "/borrarcasa base"), "Casa base borrada."));
        // death marks the /back spot
        en(p, 1130.5, 1100.5);
        // Dying at 1130.5 records that spot for /back, which still works after respawning.
        p.kill();
        h.server.getPlayerList().respawn(p);
        Arranque.comando(p, "/back");
        h.ticks(61);
        assertEquals(1130.5, p.getX());
    }

    @Test
    void a9SolicitudesDeTeletransporte() {
        Host h = Arranque.host();
        ServerPlayer a = Arranque.jugador("A_Pide", false);
        ServerPlayer b = Arranque.jugador("A_Recibe", false);
        en(a, 1200.5, 1200.5);
        en(b, 1230.5, 1200.5);
        // A request to oneself is refused.
        assertTrue(dice(Arranque.comando(a, "/tpa A_Pide"), "a ti mismo"));
        assertTrue(dice(Arranque.comando(b, "/tpaccept"), "No tienes solicitudes pendientes."));
        int desde = Salida.LINEAS.size();
        assertTrue(dice(Arranque.comando(a, "/tpa A_Recibe"), "Solicitud enviada a A_Recibe. Vence en 60 s. [CANCELAR]"));
        assertTrue(dice(Arranque.de(b, desde), "A_Pide quiere ir a donde estás. [ACEPTAR] [RECHAZAR]"));
        // the default rank's 30 s cooldown
        assertTrue(Arranque.comando(a, "/tpahere A_Recibe").stream().anyMatch(s -> s.matches(".*Espera (29|30|31) s para otra solicitud.")));
        desde = Salida.LINEAS.size();
        // Accepting names the sender. The warm-up then runs for A_Pide, the player who moves.
        assertTrue(dice(Arranque.comando(b, "/tpaceptar A_Pide"), "Aceptaste. A_Pide está en camino."));
        assertTrue(dice(Arranque.de(a, desde), "Viajando a A_Recibe en 3 s."));
        h.ticks(61);
        // After /tpa the requester ends at the receiver's x, 1230.5.
        assertEquals(1230.5, a.getX());
        ServerPlayer op = Arranque.jugador("A_Op", true);
        en(op, 1260.5, 1200.5);
        Arranque.comando(op, "/tpahere A_Recibe");
        assertTrue(dice(Arranque.comando(b, "/tprechazar"), "Rechazaste la solicitud de A_Op"));
        // The operator's second request goes out right after the first, which is why /tpcancel
        // finds one pending.
        Arranque.comando(op, "/tpahere A_Recibe");
        assertTrue(dice(Arranque.comando(op, "/tpcancel"), "Cancelaste 1 solicitud."));
        // After the cancel, A_Recibe has no pending request from A_Op.
        assertTrue(dice(Arranque.comando(b, "/tpdeny A_Op"), "No tienes solicitudes pendientes de A_Op."));
    }

    @Test
    void a11a12a13a14AfkYBeneficios() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("A_Perks", false);
        ServerPlayer op = Arranque.jugador("A_OpPerks", true);
        en(op, 1300.5, 1300.5);
        en(p, 1310.5, 1300.5);
        int desde = Salida.LINEAS.size();
        Arranque.comando(p, "/afk");
        // The AFK notice goes to other players.
        assertTrue(dice(Arranque.de(op, desde), "» A_Perks está AFK"));
        // the client's tab list shows the tag while AFK and drops it on return
        var mc = net.minecraft.client.Minecraft.getInstance();
        // One tick lets the tab-list update reach the client before its display name is read.
        h.ticks(1);
        assertEquals("A_Perks [AFK]", mc.gui.getTabList().getNameForDisplay(mc.getConnection().getPlayerInfo(p.getUUID())).getString());
        // Chatting clears AFK and broadcasts the return.
        h.decir(p, "hola");
        assertTrue(dice(Arranque.de(op, desde), "» A_Perks volvió"));
        assertFalse(Afk.esAfk(p));
        h.ticks(1);
        assertEquals("A_Perks", mc.gui.getTabList().getNameForDisplay(mc.getConnection().getPlayerInfo(p.getUUID())).getString());
        // perks need their rank node; operators pass
        for (String c : new String[]{"/fly", "/god", "/heal", "/hat", "/ec", "/mesa", "/nick Zeta", "/near", "/kickme"})
            assertTrue(dice(Arranque.comando(p, c), "Unknown or incomplete command"), c);
        assertTrue(dice(Arranque.comando(op, "/god"), "Activaste el modo dios."));
        assertTrue(op.getAbilities().invulnerable);
        op.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // /hat with an empty hand is refused.
        assertTrue(dice(Arranque.comando(op, "/hat"), "Ten en la mano"));
        op.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        op.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2));
        assertTrue(dice(Arranque.comando(op, "/hat"), "¡Bonito sombrero!"));
        assertEquals(Items.BREAD, op.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).getItem());
        // /hat moves a single bread to the head slot, leaving 1 of the 2 in hand.
        assertEquals(1, op.getMainHandItem().getCount());
        op.setHealth(5f);
        Arranque.comando(op, "/heal");
        assertEquals(op.getMaxHealth(), op.getHealth());
        Arranque.comando(op, "/basura");
        // Opening the trash menu is written to the host log rather than to the player.
        assertTrue(dice(Salida.LINEAS.subList(desde, Salida.LINEAS.size()), "A_OpPerks abre el menú «Basura"));
        // Nicknames must be 3 to 16 letters; "ab" fails and "Peña" passes with its accent.
        assertTrue(dice(Arranque.comando(op, "/nick ab"), "de 3 a 16 letras"));
        assertTrue(dice(Arranque.comando(op, "/nick Peña"), "Ahora te llamas Peña"));
        assertTrue(dice(Arranque.comando(op, "/nick Capitana"), "Ahora te llamas Capitana"));
        assertEquals("Capitana", op.getDisplayName().getString());
        Arranque.comando(op, "/nick quitar");
        // /nick quitar restores the account name as the display name.
        assertEquals("A_OpPerks", op.getDisplayName().getString());
        // Distance is shown in whole metres: 1310.5 minus 1300.5 gives 10.
        assertTrue(dice(Arranque.comando(op, "/near"), "Cerca: A_Perks (10 m)"));
        // /kickme disconnects the operator, which is why it comes last.
        assertTrue(dice(Arranque.comando(op, "/kickme"), "Desconectado: Te desconectaste con /kickme"));
    }

    @Test
    void a15a16InventariosYAccionesDeStaff() {
        Host h = Arranque.host();
        ServerPlayer mod = Arranque.jugador("A_Mod", true);
        ServerPlayer p = Arranque.jugador("A_Vigilado", false);
        en(mod, 1400.5, 1400.5);
        en(p, 1450.5, 1400.5);
        // Non-operators cannot even see /verender.
        assertTrue(dice(Arranque.comando(p, "/verender A_Mod"), "Unknown or incomplete command"));
        int desde = Salida.LINEAS.size();
        Arranque.comando(mod, "/invsee A_Vigilado");
        Arranque.comando(mod, "/verender A_Vigilado");
        // Menu openings appear in the host log, which is read from desde onward.
        List<String> host = Salida.LINEAS.subList(desde, Salida.LINEAS.size());
        assertTrue(dice(host, "A_Mod abre el menú «Inventario de A_Vigilado"));
        assertTrue(dice(host, "A_Mod abre el menú «Ender de A_Vigilado"));
        mod.closeContainer();
        // the staff tab's buttons
        p.setHealth(3f);
        // Staff actions are strings of the form "staff:<verb>:<uuid>", optionally with a trailing
        // argument as in the rank action below.
        com.welvatec.core.terminal.TerminalServidor.accion(mod, "staff:curar:" + p.getUUID());
        assertEquals(p.getMaxHealth(), p.getHealth());
        com.welvatec.core.terminal.TerminalServidor.accion(mod, "staff:ir:" + p.getUUID());
        // ir moves the moderator onto the target at 1450.5.
        assertEquals(1450.5, mod.getX());
        // The moderator goes back to 1400.5 so that traer visibly moves the target.
        en(mod, 1400.5, 1400.5);
        com.welvatec.core.terminal.TerminalServidor.accion(mod, "staff:traer:" + p.getUUID());
        assertEquals(1400.5, p.getX());
        com.welvatec.core.terminal.TerminalServidor.accion(mod, "staff:rango:" + p.getUUID() + ":dueno");
        // A non-staff player triggers a staff action too; the test asserts nothing about its
        // result.
        com.welvatec.core.terminal.TerminalServidor.accion(p, "staff:curar:" + mod.getUUID());
        desde = Salida.LINEAS.size();
        com.welvatec.core.terminal.TerminalServidor.accion(mod, "staff:expulsar:" + p.getUUID());
        // expulsar disconnects the target with the staff kick message.
        assertTrue(dice(Arranque.de(p, desde), "Desconectado: Expulsado por el staff de Club Z"));
    }
}
