/*
 * Exercises clans through commands and through the Java API. Arranque.comando runs a command as a
 * player and returns the reply lines, dice checks that some line contains a text, and
 * Arranque.de(player, i) collects what that player received after index i of Salida.LINEAS. Server
 * state is then read back through Clanes, ClanesAPI, NivelesClan, the scoreboard and the exported
 * JSON files. Each test uses its own D_ names and leaves its players connected, so reusing a name
 * or tag would meet state left by another test.
 */
package com.welvatec.d;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.clanes.Clan;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.clanes.ClanesAPI;
import com.welvatec.core.clanes.NivelesClan;
import com.welvatec.core.contenido.Progreso;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** D1–D10: clans by command, admin tools, teams, friendly fire, exports, API and levels. */
class ClanesTest {

    /**
     * Returns the player's clan, or null when they have none, from the server's registry rather
     * than from command output.
     */
    static Clan clanDe(ServerPlayer p) {
        return Clanes.get().dePlayer(p.getUUID()).orElse(null);
    }

    @Test
    void d1CrearVerYListar() {
        ServerPlayer a = Arranque.jugador("D_Ana", false);
        assertTrue(dice(Arranque.comando(a, "/clan"), "No estás en un clan"));
        // Tags need 2 to 5 characters and names 3 to 24, so a one-letter tag and a two-letter name
        // are both refused.
        assertTrue(dice(Arranque.comando(a, "/clan crear Z Nombre"), "El tag debe tener de 2 a 5"));
        assertTrue(dice(Arranque.comando(a, "/clan crear zrk Lo"), "de 3 a 24 caracteres"));
        // The tag is typed in lower case and announced as [ZRK].
        assertTrue(dice(Arranque.comando(a, "/clan crear zrk Los Zorros"), "Nació el clan [ZRK] Los Zorros de D_Ana"));
        assertTrue(dice(Arranque.comando(a, "/clan crear ZRX Otro"), "Ya estás en un clan"));
        ServerPlayer b = Arranque.jugador("D_Bruno", false);
        // The same tag is refused for a second player's clan.
        assertTrue(dice(Arranque.comando(b, "/clan crear zrk Otros Zorros"), "Ya existe un clan"));
        assertTrue(dice(Arranque.comando(a, "/clan info"), "● D_Ana · Líder"));
        // 1/5 is one member out of the level-1 cap of five.
        assertTrue(dice(Arranque.comando(b, "/clan info ZRK"), "[ZRK] Los Zorros · 1/5"));
        assertTrue(dice(Arranque.comando(b, "/clan info NOPE"), "No existe el clan NOPE"));
        assertTrue(dice(Arranque.comando(b, "/clan lista"), "[ZRK] Los Zorros · 1 miembros"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void d2InvitarAceptarRechazarSalir() throws Exception {
        ServerPlayer a = Arranque.jugador("D_Lia", false), b = Arranque.jugador("D_Max", false), c = Arranque.jugador("D_Noe", false);
        Arranque.comando(a, "/clan crear LIA Clan de Lia");
        assertTrue(dice(Arranque.comando(b, "/clan invitar D_Noe"), "Solo el líder u oficiales"));
        // An unknown nick fails during argument parsing with the vanilla "No player was found".
        assertTrue(dice(Arranque.comando(a, "/clan invitar D_Nadie"), "No player was found"));
        int i = Salida.LINEAS.size();
        assertTrue(dice(Arranque.comando(a, "/clan invitar D_Max"), "Invitación enviada a D_Max (vence en 2 min)"));
        assertTrue(dice(Arranque.de(b, i), "te invita al clan [LIA] Clan de Lia. [UNIRME] [NO]"));
        assertTrue(dice(Arranque.comando(b, "/clan aceptar LIA"), "D_Max se unió al clan [LIA]"));
        Arranque.comando(a, "/clan invitar D_Noe");
        // Rejecting drops the pending invitation, so the next aceptar finds none.
        assertTrue(dice(Arranque.comando(c, "/clan rechazar"), "Rechazaste la invitación de [LIA]"));
        assertTrue(dice(Arranque.comando(c, "/clan aceptar"), "No tienes invitaciones."));
        Arranque.comando(a, "/clan invitar D_Noe");   // two minutes go by
        // ComandosClan.INVITACIONES holds, for each invited player, a map of invitations to a
        // long; subtracting 121,000 from each of D_Noe's values moves them 121 s back, one more
        // than the two minutes an invitation lasts.
        java.lang.reflect.Field f = com.welvatec.core.clanes.ComandosClan.class.getDeclaredField("INVITACIONES");
        f.setAccessible(true);
        ((java.util.Map<?, java.util.Map<Object, Long>>) f.get(null)).get(c.getUUID()).replaceAll((k, v) -> v - 121_000);
        assertTrue(dice(Arranque.comando(c, "/clan aceptar LIA"), "No tienes invitaciones de LIA."));
        // A leader may not leave while another member is still in the clan.
        assertTrue(dice(Arranque.comando(a, "/clan salir"), "Eres el líder"));
        assertTrue(dice(Arranque.comando(b, "/clan salir"), "Saliste del clan [LIA]"));
        assertEquals(1, clanDe(a).miembros.size());
        assertNull(clanDe(b));
        // the cap: 5 at level 1, one more at level 2
        assertEquals(5, NivelesClan.maxMiembros(clanDe(a), 5));
    }

    @Test
    void d3RangosTransferirColorDisolver() {
        ServerPlayer a = Arranque.jugador("D_Olga", false), b = Arranque.jugador("D_Pablo", false), c = Arranque.jugador("D_Quim", false);
        Arranque.comando(a, "/clan crear OLG Clan de Olga");
        // Each joins through an invite followed by a bare aceptar, which takes the only pending
        // invitation.
        for (ServerPlayer x : List.of(b, c)) {
            Arranque.comando(a, "/clan invitar " + x.getGameProfile().getName());
            Arranque.comando(x, "/clan aceptar");
        }
        assertTrue(dice(Arranque.comando(a, "/clan ascender D_Pablo"), "D_Pablo ahora es Oficial"));
        // An officer may not expel the leader.
        assertTrue(dice(Arranque.comando(b, "/clan expulsar D_Olga"), "No puedes expulsar a D_Olga"));
        // Only the leader changes ranks, even when an officer tries.
        assertTrue(dice(Arranque.comando(b, "/clan ascender D_Quim"), "Solo el líder puede cambiar rangos"));
        assertTrue(dice(Arranque.comando(a, "/clan degradar D_Pablo"), "D_Pablo ahora es Miembro"));
        // Colour names are validated: gold is accepted, negrito is not.
        assertTrue(dice(Arranque.comando(a, "/clan color negrito"), "Color no válido"));
        assertTrue(dice(Arranque.comando(a, "/clan color gold"), "Nuevo color: [OLG]"));
        assertTrue(dice(Arranque.comando(b, "/clan color red"), "Solo el líder puede cambiar el color"));
        int i = Salida.LINEAS.size();
        Arranque.comando(a, "/clan expulsar D_Quim");
        assertTrue(dice(Arranque.de(c, i), "Te expulsaron del clan [OLG]"));
        assertTrue(dice(Arranque.comando(a, "/clan transferir D_Pablo"), "D_Pablo es el nuevo líder del clan"));
        // Transferring makes D_Pablo the owner and keeps the old leader on as an officer.
        assertEquals(b.getUUID(), clanDe(a).dueno);
        assertTrue(clanDe(a).oficiales.contains(a.getUUID()));
        assertTrue(dice(Arranque.comando(a, "/clan disolver"), "Solo el líder puede disolver"));
        // Dissolving needs the command twice, and the first call only asks for confirmation.
        assertTrue(dice(Arranque.comando(b, "/clan disolver"), "¿Seguro?"));
        assertTrue(dice(Arranque.comando(b, "/clan disolver"), "fue disuelto"));
        assertNull(clanDe(a));
        // The tag is freed as well.
        assertTrue(Clanes.get().porTag("OLG").isEmpty());
    }

    @Test
    void d4ChatDelClanConItem() {
        ServerPlayer a = Arranque.jugador("D_Rosa", false), b = Arranque.jugador("D_Sol", false), c = Arranque.jugador("D_Teo", false);
        Arranque.comando(a, "/clan crear ROS Rosales");
        Arranque.comando(a, "/clan invitar D_Sol");
        Arranque.comando(b, "/clan aceptar");
        assertTrue(dice(Arranque.comando(c, "/cc hola"), "No estás en un clan"));
        // The selected hotbar slot holds the 3 diamonds that [item] will show.
        a.getInventory().setItem(a.getInventory().selected, new ItemStack(Items.DIAMOND, 3));
        int i = Salida.LINEAS.size();
        Arranque.comando(a, "/cc miren [item] que tengo");
        List<String> lb = Arranque.de(b, i);
        assertTrue(dice(lb, "[CLAN ROS] D_Rosa: miren"), lb.toString());
        // The [item] marker is replaced by the held item with its count, ×3.
        assertFalse(dice(lb, "[item]"), lb.toString());
        assertTrue(dice(lb, "×3 que tengo"), lb.toString());
        // D_Teo is outside the clan and must not receive the line.
        assertFalse(dice(Arranque.de(c, i), "[CLAN ROS]"));
        // /clan chat produces the same clan line as /cc.
        assertTrue(dice(Arranque.comando(b, "/clan chat todo bien"), "[CLAN ROS] D_Sol: todo bien"));
    }

    @Test
    void d5HerramientasDeAdmin() {
        ServerPlayer op = Arranque.jugador("D_Admin", true), no = Arranque.jugador("D_Uma", false);
        // For a non-op the admin branch does not parse at all.
        assertTrue(dice(Arranque.comando(no, "/clan admin borrar XX"), "Incorrect argument for command"));
        // crearpara makes a clan for a nick that has not joined in this test, and upper-cases dsc
        // to DSC.
        assertTrue(dice(Arranque.comando(op, "/clan admin crearpara dsc D_Vera Los de Discord"), "OK clan DSC creado, lider D_Vera"));
        // A two-letter nick is refused.
        assertTrue(dice(Arranque.comando(op, "/clan admin crearpara DS2 ab Nombre Malo"), "ERROR nick invalido"));
        assertTrue(dice(Arranque.comando(op, "/clan admin unirnick DSC D_Wil"), "OK unir D_Wil en DSC"));
        assertTrue(dice(Arranque.comando(op, "/clan admin unirnick DSC D_Wil"), "ERROR D_Wil ya esta en el clan DSC"));
        assertTrue(dice(Arranque.comando(op, "/clan admin lidernick DSC D_Wil"), "OK lider D_Wil en DSC"));
        // Once D_Wil leads DSC, sacarnick refuses him, as its reply covers both non-members and
        // the leader.
        assertTrue(dice(Arranque.comando(op, "/clan admin sacarnick DSC D_Wil"), "no es miembro (o es el lider)"));
        assertTrue(dice(Arranque.comando(op, "/clan admin sacarnick DSC D_Vera"), "OK sacar D_Vera en DSC"));
        assertTrue(dice(Arranque.comando(op, "/clan admin colorde DSC aqua"), "OK color aqua"));
        assertTrue(dice(Arranque.comando(op, "/clan admin colorde NOPE aqua"), "ERROR clan o color invalido"));
        // "added from Discord": the nick logs in and is told once
        ServerPlayer w = Arranque.jugador("D_Wil", false);
        // D_Wil was added while offline; on joining, the lines prefixed [D_Wil] must include the
        // notice that he was added from Discord.
        assertTrue(Salida.LINEAS.stream().anyMatch(l -> l.startsWith("[D_Wil]") && l.contains("Te sumaron al clan [DSC] Los de Discord desde Discord")));
        assertEquals("DSC", clanDe(w).tag);
        // admin unir moves a player; a leader of another clan leaves it without staying its owner
        Arranque.comando(no, "/clan crear UMA Clan de Uma");
        // D_Uma led UMA alone, so moving her to DSC leaves UMA with no one, and it is removed.
        assertTrue(dice(Arranque.comando(op, "/clan admin unir D_Uma DSC"), "D_Uma unido a DSC"));
        assertEquals("DSC", clanDe(no).tag);
        assertTrue(Clanes.get().porTag("UMA").isEmpty(), "the old clan of a lone leader is gone");
        Arranque.comando(op, "/clan admin crearpara YYY D_Yago Clan de Yago");
        Arranque.comando(op, "/clan admin unirnick YYY D_Zoe");
        // A player who leads a clan cannot be moved out of it while leading.
        assertTrue(dice(Arranque.comando(op, "/clan admin unir D_Wil YYY"), "D_Wil lidera [DSC]: que transfiera el clan primero."));
        assertTrue(dice(Arranque.comando(op, "/clan admin unir D_Uma YYY"), "D_Uma unido a YYY"));
        assertEquals("DSC", clanDe(w).tag);
        // With D_Vera removed and D_Uma moved on to YYY, D_Wil is DSC's only member.
        assertEquals(List.of(w.getUUID()), List.copyOf(clanDe(w).miembros));
        assertTrue(dice(Arranque.comando(op, "/clan admin unir D_Wil DSC"), "D_Wil ya está en [DSC]."));
        assertEquals("DSC", clanDe(w).tag);
        assertTrue(dice(Arranque.comando(op, "/clan admin borrar YYY"), "Clan YYY borrado"));
        // Deleting a second time finds nothing.
        assertTrue(dice(Arranque.comando(op, "/clan admin borrar YYY"), "No existe YYY"));
    }

    @Test
    void d6EquiposDelMarcador() {
        ServerPlayer a = Arranque.jugador("D_Abel", false), b = Arranque.jugador("D_Bet", false);
        Arranque.comando(a, "/clan crear ABL Abeles");
        var sb = a.server.getScoreboard();
        // Each clan gets a scoreboard team named cz_ plus the lower-case tag.
        assertEquals("cz_abl", sb.getPlayersTeam("D_Abel").getName());
        // the client's tab list shows the clan's tag before the name
        Arranque.host().ticks(1);
        var mc = net.minecraft.client.Minecraft.getInstance();
        assertEquals("[ABL] D_Abel", mc.gui.getTabList().getNameForDisplay(mc.getConnection().getPlayerInfo(a.getUUID())).getString());
        // a member's chat line and AFK tab entry keep the tag too
        int i = Salida.LINEAS.size();
        Arranque.host().decir(a, "estamos");
        // The chat line sent through decir reaches D_Bet with the tag inside the sender's name.
        assertTrue(dice(Arranque.de(b, i), "<[ABL] D_Abel> estamos"));
        Arranque.comando(a, "/clan invitar D_Bet");
        Arranque.comando(b, "/clan aceptar");
        assertEquals("cz_abl", sb.getPlayersTeam("D_Bet").getName());
        Arranque.comando(b, "/afk");
        Arranque.host().ticks(1);
        // AFK adds a suffix after the name, while the tag stays before it.
        assertEquals("[ABL] D_Bet [AFK]", mc.gui.getTabList().getNameForDisplay(mc.getConnection().getPlayerInfo(b.getUUID())).getString());
        Arranque.comando(b, "/clan salir");
        // Leaving removes the player from the team.
        assertNull(sb.getPlayersTeam("D_Bet"));
        Arranque.comando(a, "/clan salir");
        // The leader, now alone, may leave, and with no one left the team itself is gone.
        assertNull(sb.getPlayerTeam("cz_abl"));
    }

    @Test
    void d7SinFuegoAmigo() {
        ServerPlayer a = Arranque.jugador("D_Cata", false), b = Arranque.jugador("D_Dani", false), c = Arranque.jugador("D_Edu", false);
        Arranque.comando(a, "/clan crear CAT Gatos");
        Arranque.comando(a, "/clan invitar D_Dani");
        Arranque.comando(b, "/clan aceptar");
        float vida = b.getHealth();
        // hurt returns false and health stays the same when a clanmate is the attacker.
        assertFalse(b.hurt(b.damageSources().mobAttack(a), 4f));
        assertEquals(vida, b.getHealth());
        // The same attack does hurt a player outside the clan.
        assertTrue(c.hurt(c.damageSources().mobAttack(a), 4f));
        assertTrue(c.getHealth() < vida);
        assertTrue(ClanesAPI.mismoClan(a, b));
        assertFalse(ClanesAPI.mismoClan(a, c));
        // A player is not counted as sharing a clan with himself.
        assertFalse(ClanesAPI.mismoClan(a, a));
    }

    @Test
    void d8ExportParaElBot() throws Exception {
        ServerPlayer a = Arranque.jugador("D_Fer", false);
        Arranque.comando(a, "/clan crear FER Ferreros");
        // Creating the clan writes the export file with its tag, the owner's nick and the owner
        // rank.
        String j = Files.readString(Rangos.carpeta().resolve("clanes_export.json"));
        assertTrue(j.contains("\"tag\": \"FER\"") && j.contains("\"nick\": \"D_Fer\"") && j.contains("\"rango\": \"owner\""), j);
        Arranque.comando(a, "/clan color blue");
        // A colour change rewrites the export too.
        assertTrue(Files.readString(Rangos.carpeta().resolve("clanes_export.json")).contains("\"color\": \"blue\""));
        assertTrue(Files.exists(Rangos.carpeta().resolve("territorios_web.json")));
    }

    @Test
    void d9ApiDeClanes() {
        ServerPlayer a = Arranque.jugador("D_Gil", false), b = Arranque.jugador("D_Hugo", false);
        Arranque.comando(a, "/clan crear GIL Giles");
        var g = ClanesAPI.api().getManager();
        // The API manager looks clans up by player, by player id or by clan id, and each lookup
        // must return the same Clan.
        Clan c = g.getTeamForPlayer(a).orElseThrow();
        assertEquals("GIL", c.getShortName());
        assertEquals(a.getUUID(), c.getOwner());
        assertEquals("owner", c.getRankForPlayer(a.getUUID()));
        assertEquals(c, g.getTeamByID(c.getId()).orElseThrow());
        assertEquals(c, g.getTeamForPlayerID(a.getUUID()).orElseThrow());
        assertTrue(g.getTeamForPlayer(b).isEmpty());
        // A null player yields an empty Optional.
        assertTrue(g.getTeamForPlayer(null).isEmpty());
        assertTrue(g.getTeams().contains(c));
        // The online members are exactly the one member who created the clan.
        assertEquals(List.of(a), c.getOnlineMembers());
    }

    @Test
    void d10NivelesYRanking() throws Exception {
        ServerPlayer a = Arranque.jugador("D_Ines", false), b = Arranque.jugador("D_Juan", false);
        Arranque.comando(a, "/clan crear INE Inesitas");
        Clan c = clanDe(a);
        assertTrue(dice(Arranque.comando(b, "/nivelclan"), "No tienes clan"));
        // Level 2 needs 1,500 XP.
        assertTrue(dice(Arranque.comando(a, "/nivelclan"), "XP 0 / 1,500 para el nivel 2"));
        // Each jefe counts 60 XP.
        Progreso.sumar(a, "jefes", 2);     // 120 XP
        Progreso.sumar(b, "jefes", 50);    // no clan: nothing
        assertEquals(120, NivelesClan.xp(c.id));
        assertTrue(Files.readString(Rangos.carpeta().resolve("clanes_nivel.json")).contains("120"), "saved at once");
        int i = Salida.LINEAS.size();
        // Each extracción counts 120 XP.
        Progreso.sumar(a, "extracciones", 12);  // +1440 → 1560: level 2
        assertEquals(2, NivelesClan.nivel(c.id));
        assertTrue(dice(Arranque.de(a, i), "El clan [INE] subió a NIVEL 2"));
        assertTrue(dice(Arranque.de(a, i), "Tu clan ahora puede tener un miembro más"));
        // Level 2 raises the base cap of five members to six.
        assertEquals(6, NivelesClan.maxMiembros(c, 5));
        assertTrue(dice(Arranque.comando(a, "/clan banco"), "$10,000"));
        // /clan info reflects the new cap as 1/6.
        assertTrue(dice(Arranque.comando(a, "/clan info"), "1/6"));
        assertTrue(dice(Arranque.comando(b, "/rankingclanes"), "[INE] Inesitas · nivel 2"));
        // The loot bonus is still 0 at level 2.
        assertEquals(0f, NivelesClan.bonoBotin(a.getUUID()));
        Economia.get();
    }
}
