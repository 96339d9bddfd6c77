/*
 * Exercises the rank system through the shared test host and the /rango command. A one-time setup
 * adds a manual rank to the rank file on disk and reloads it. The tests then check three things:
 * how rank formats become legacy section-sign text and styled components; how timed grants are
 * given, shown, exported, removed and swept once expired; and how RangosAPI resolves prefix, chat
 * colour and permission values when a player holds several ranks. All tests share one server and
 * the added rank, so each uses its own player names and removes its grants at the end.
 */
package com.welvatec.a;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvatec.Arranque;
import com.welvatec.core.rangos.Asignaciones;
import com.welvatec.core.rangos.Formato;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.rangos.RangosAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** A4–A6: ranks from rangos.json, timed grants, the API for other mods. */
class RangosTest {

    /** Adds a manual rank "a_vip" (power 50, Discord role, more homes, no /back) to rangos.json and reloads it. */
    @BeforeAll
    static void rangoVip() throws Exception {
        ServerPlayer op = Arranque.jugador("A_Jefe", true);
        Path f = Rangos.carpeta().resolve("rangos.json");
        // The existing file is parsed and extended rather than overwritten, so the default ranks
        // that later tests expect (miembro, dueno) remain in it.
        JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        o.add("a_vip", JsonParser.parseString("""
                {"nombre": "VIP", "poder": 50, "formato": "&6[VIP] &e{name}&r", "color_chat": "gold",
                 "discord_rol": "987", "permisos": {"casas.max": 4, "back": false, "fly": true,
                 "welvatec.anuncio_entrada": true}}"""));
        Files.writeString(f, o.toString());
        // The expected count comes from o.size() after the add, so it tracks whatever the file
        // held before; three existing ranks plus a_vip would give "recargado (4 rangos)".
        assertTrue(dice(Arranque.comando(op, "/rango recargar"), "recargado (" + o.size() + " rangos)"));
    }

    @Test
    void a4FormatosDeLosRangosPorDefectoYAnuncio() throws Exception {
        // the default ranks, as chat/tab (legacy § text) and as /rango ver//lista (styled text) show them
        assertEquals("§8[§7Superviviente§8] §7Ana§r", Formato.aLegacy("&8[&7Superviviente&8] &7{name}&r", "Ana"));
        String dueno = "&#8b0000&l[&#a00000&lDUEÑO&#8b0000&l] &#c00000{name}&r";
        // A hex code such as &#8b0000 becomes §x followed by each of its six digits with its own §
        // prefix, which is how RGB colours travel in legacy text.
        assertEquals("§x§8§b§0§0§0§0§l[§x§a§0§0§0§0§0§lDUEÑO§x§8§b§0§0§0§0§l] §x§c§0§0§0§0§0Ana§r", Formato.aLegacy(dueno, "Ana"));
        // The component form keeps colours as styles on separate siblings instead; here siblings 0
        // to 3 are the opening bracket, the rank name, the closing bracket with space, and the
        // player name.
        MutableComponent c = Formato.aComponente(dueno, "Ana");
        assertEquals("[DUEÑO] Ana", c.getString());
        List<Component> t = c.getSiblings();
        assertEquals(0x8b0000, t.get(0).getStyle().getColor().getValue());
        assertTrue(t.get(0).getStyle().isBold());
        assertEquals("DUEÑO", t.get(1).getString());
        assertEquals(0xa00000, t.get(1).getStyle().getColor().getValue());
        assertEquals("Ana", t.get(3).getString());
        // The earlier &l does not carry into the name segment, which follows a new colour code
        // without one.
        assertFalse(t.get(3).getStyle().isBold());
        assertEquals(0xc00000, t.get(3).getStyle().getColor().getValue());

        ServerPlayer op = Arranque.jugador("A_Jefe2", true);
        List<String> l = Arranque.comando(op, "/rango lista");
        // Each list line shows the id, a sample prefix built with the name Steve, the power, and
        // how the rank is assigned.
        assertTrue(dice(l, "miembro · [Superviviente] Steve · poder 1 · automático (siempre)"));
        assertTrue(dice(l, "dueno · [DUEÑO] Steve · poder 1000 · automático (op)"));
        // the join announcement: operators and holders of welvatec.anuncio_entrada
        int desde = Salida.LINEAS.size();
        Arranque.host().entrar("A_Llega", true);
        assertTrue(dice(Arranque.de(op, desde), "❤ [DUEÑO] A_Llega llegó al servidor"));
        desde = Salida.LINEAS.size();
        Arranque.host().entrar("A_Normal", false);
        assertFalse(dice(Arranque.de(op, desde), "A_Normal llegó"));
    }

    @Test
    void a5DarVerQuitarYVencerRangos() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("A_Jefe3", true);
        ServerPlayer p = Arranque.jugador("A_Vip", false);
        // A non-operator gets the generic unknown-command error, not a permission message.
        assertTrue(dice(Arranque.comando(p, "/rango lista"), "Unknown or incomplete command"));
        assertTrue(dice(Arranque.comando(op, "/rango dar A_Vip oro"), "No existe el rango \"oro\""));
        // The days argument is bounded below by 1 at parse time.
        assertTrue(dice(Arranque.comando(op, "/rango dar A_Vip vip 0"), "Integer must not be less than 1"));
        int desde = Salida.LINEAS.size();
        // The id is matched regardless of case: "A_VIP" resolves to a_vip and its display name
        // VIP.
        assertTrue(dice(Arranque.comando(op, "/rango dar A_Vip A_VIP 3"), "A_Vip ahora tiene VIP por 3 días."));
        assertTrue(dice(Arranque.de(p, desde), "¡Ahora eres [VIP] A_Vip! Por 3 días."));
        // A timed grant is shown with its expiry as dd/MM HH:mm, followed by the automatic
        // Superviviente rank.
        assertTrue(Arranque.comando(op, "/rango ver A_Vip").stream().anyMatch(s -> s.matches(".*A_Vip: VIP \\(hasta \\d\\d/\\d\\d \\d\\d:\\d\\d\\), Superviviente")));
        assertTrue(dice(Arranque.comando(p, "/mirango"), "A_Vip: VIP (hasta"));
        // Granting rewrites rangos_export.json with the player's nick, the Discord roles of their
        // ranks, and every rank role under roles_de_rango.
        JsonObject exp = JsonParser.parseString(Files.readString(Rangos.carpeta().resolve("rangos_export.json"))).getAsJsonObject();
        JsonObject yo = exp.getAsJsonObject("jugadores").getAsJsonObject(p.getUUID().toString());
        assertEquals("A_Vip", yo.get("nick").getAsString());
        assertEquals("987", yo.getAsJsonArray("discord_roles").get(0).getAsString());
        assertTrue(exp.getAsJsonArray("roles_de_rango").toString().contains("987"));
        // removing, then a grant whose time ran out: the minute check takes it away
        assertTrue(dice(Arranque.comando(op, "/rango quitar A_Vip a_vip"), "Se quitó a_vip a A_Vip."));
        // Removing a rank the player no longer holds is reported, not treated as an error.
        assertTrue(dice(Arranque.comando(op, "/rango quitar A_Vip a_vip"), "A_Vip no tenía a_vip."));
        Arranque.comando(op, "/rango dar A_Vip a_vip 1");
        // Backdating the expiry by one millisecond in the live assignment map makes the grant
        // expired immediately, without waiting a day.
        Asignaciones.de(h.server).rangos.get(p.getUUID()).put("a_vip", System.currentTimeMillis() - 1);
        // RangosAPI.principal already ignores the expired entry before any sweep has removed it.
        assertEquals("miembro", RangosAPI.principal(p));
        desde = Salida.LINEAS.size();
        // 1200 ticks is one minute at 20 ticks per second, enough for the minute check to run,
        // notify the player and drop the entry.
        h.ticks(1200);
        assertTrue(dice(Arranque.de(p, desde), "Tu rango VIP venció"));
        assertFalse(Asignaciones.de(h.server).rangos.get(p.getUUID()).containsKey("a_vip"));
    }

    @Test
    void a6ApiDeRangos() {
        ServerPlayer p = Arranque.jugador("A_Api", false);
        ServerPlayer op = Arranque.jugador("A_Jefe4", true);
        // With no grants the player holds only miembro.
        assertEquals("miembro", RangosAPI.principal(p));
        assertEquals("§8[§7Superviviente§8] §7A_Api§r", RangosAPI.prefijo(p));
        assertEquals("gray", RangosAPI.colorChat(p));
        // Getting 1 rather than the default 9 proves that miembro sets casas.max.
        assertEquals(1, RangosAPI.getPermissionValue(p, "casas.max").asIntegerOrDefault(9));
        assertTrue(RangosAPI.puede(p, "back"));
        assertFalse(RangosAPI.puede(p, "fly"));
        // An unset node yields an empty value, not false.
        assertTrue(RangosAPI.getPermissionValue(p, "nada").isEmpty());
        Arranque.comando(op, "/rango dar A_Api a_vip");
        // the higher rank's value wins, even a false one
        assertEquals(List.of("a_vip", "miembro"), RangosAPI.manager().getRanks(p).stream().map(r -> r.getId()).toList());
        assertEquals(4, RangosAPI.getPermissionValue(p, "casas.max").asIntegerOrDefault(9));
        assertFalse(RangosAPI.puede(p, "back"));
        assertTrue(RangosAPI.puede(p, "fly"));
        assertEquals("§6[VIP] §eA_Api§r", RangosAPI.prefijo(p));
        assertEquals("gold", RangosAPI.colorChat(p));
        assertEquals("dueno", RangosAPI.principal(op));
        // A null player yields an empty string instead of an exception.
        assertEquals("", RangosAPI.principal(null));
        // The back node set to false removes /back from the player's command tree entirely, while
        // fly granted exposes /fly.
        assertTrue(dice(Arranque.comando(p, "/back"), "Unknown or incomplete command"));
        assertTrue(dice(Arranque.comando(p, "/fly"), "Activaste el vuelo"));
        // The grant is removed so later tests on the shared server see A_Api with miembro only.
        Arranque.comando(op, "/rango quitar A_Api a_vip");
    }
}
