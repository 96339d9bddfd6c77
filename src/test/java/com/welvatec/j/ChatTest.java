package com.welvatec.j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.welvatec.Arranque;
import com.welvatec.core.cliente.chat.ChatZ;
import com.welvatec.core.cliente.chat.PantallaChatZ;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;
import standin.Salida;

/** J2–J8, J16: what reaches the client's chat, the chat screen with its tabs, replies, reactions, menus and settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
    static Host h;
    static ServerPlayer ana, bea;
    /** Commands the client sent to the server, in order. */
    static final List<String> enviados = new ArrayList<>();

    @BeforeAll
    static void antes() {
        h = Arranque.host();
        bea = Arranque.jugador("J_Bea", false);
        ana = Arranque.jugador("J_Ana", false);   // the client plays as J_Ana
        var red = Minecraft.getInstance().getConnection();
        var seguir = red.onCommand;
        red.onCommand = c -> { enviados.add(c); seguir.accept(c); };
    }

    static ChatZ.Msg ultimo() {
        Deque<ChatZ.Msg> r = J.estatico(ChatZ.class, "RECIENTES");
        return r.peekLast();
    }

    static Deque<ChatZ.Msg> canal(String c) {
        Map<String, Deque<ChatZ.Msg>> m = J.estatico(ChatZ.class, "CANALES");
        return m.get(c);
    }

    static PantallaChatZ abrirChat() {
        Minecraft.getInstance().setScreen(new ChatScreen(""));
        return assertInstanceOf(PantallaChatZ.class, Minecraft.getInstance().screen);
    }

    /** Draws a frame with the mouse there (hover), then clicks there. */
    static void clicEn(int x, int y) {
        GuiGraphics.capture(x, y);
        h.clic(x, y);
    }

    @Test
    @Order(1)
    void j2_j8_j16_mensajesLleganAlResumenConAutorBurbujaYAvisosOcultos() throws Exception {
        h.decir(bea, "hola @J_Ana");
        ChatZ.Msg m = ultimo();
        assertEquals(ChatZ.Tipo.JUGADOR, m.tipo);
        assertEquals("J_Bea", m.autor);
        assertEquals("hola @J_Ana", m.crudo);
        assertNotNull(m.id);
        assertTrue(m.mencion);
        Map<String, Deque<?>> globos = J.estatico(Class.forName("com.welvatec.core.cliente.chat.Burbujas"), "POR_JUGADOR");
        assertEquals(1, globos.get("j_bea").size());
        // a system message, and another mod's nag that the client hides
        ana.sendSystemMessage(Component.literal("Aviso del servidor J"));
        assertEquals(ChatZ.Tipo.SISTEMA, ultimo().tipo);
        int antes = Minecraft.getInstance().gui.getChat().getMessages().size();
        ana.sendSystemMessage(Component.literal("Press H to open the health UI"));
        assertEquals("Aviso del servidor J", ultimo().crudo);
        assertEquals(antes, Minecraft.getInstance().gui.getChat().getMessages().size());
        // META does not keep what capturar consumed
        Map<?, ?> meta = J.estatico(ChatZ.class, "META");
        assertTrue(meta.isEmpty());
        File png = J.png("j2-resumen.png");
        h.captura(png);
        assertTrue(png.length() > 0);
    }

    @Test
    @Order(2)
    void j3_pestanasNoLeidosYEnvioPorCanal() {
        PantallaChatZ s = abrirChat();
        h.escribir("hola a todos", true);
        assertEquals("<J_Ana> hola a todos", ultimo().texto.getString());
        // a clan line while the global tab is shown counts as unread in "clan"
        ana.sendSystemMessage(Component.literal("[CLAN JZ] J_Bea: reunión en la base"));
        assertEquals(ChatZ.Tipo.CLAN, ultimo().tipo);
        assertEquals("J_Bea", ultimo().autor);
        Map<String, Integer> sinLeer = J.estatico(ChatZ.class, "SIN_LEER");
        assertEquals(1, sinLeer.get("clan"));
        s = abrirChat();
        s.keyPressed(262, 0, 2);   // Ctrl+→: next tab
        assertEquals("clan", J.estatico(ChatZ.class, "activo"));
        assertNull(sinLeer.get("clan"));
        int desde = Salida.LINEAS.size();
        h.escribir("vamos", true);
        assertEquals("cc vamos", enviados.getLast());
        assertFalse(Arranque.de(ana, desde).isEmpty());   // the server answered /cc (no clan)
        s = abrirChat();
        s.keyPressed(263, 0, 2);   // Ctrl+←: back to global
        assertEquals("global", J.estatico(ChatZ.class, "activo"));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    @Order(3)
    void j4_responderYReaccionar() throws Exception {
        h.decir(bea, "quien viene");
        ChatZ.Msg padre = ultimo();
        PantallaChatZ s = abrirChat();
        // the newest line is the bottom row (y 448); ↩ at x 304, ☺ at x 314
        clicEn(308, 452);
        assertEquals(padre.id, J.campo(s, "respondiendo"));
        h.escribir("yo voy", true);
        ChatZ.Msg hijo = ultimo();
        assertEquals(padre.id, hijo.respondeA);
        assertEquals("yo voy", hijo.crudo);
        assertFalse(hijo.texto.getString().contains("[re:"));
        s = abrirChat();
        // the reply header sits under the reply: the parent's first line is 3 rows up
        int y = 448 - 20;
        clicEn(318, y + 4);
        assertEquals(padre.id, J.campo(s, "paletaId"));
        // palette: 6 emoji 13 px apart from x = min(paletaX, ...) + 3
        int px = Math.min(304 - 76, 6 + 320 - (6 * 13 + 4) - 2);
        clicEn(px + 3 + 2 * 13 + 4, Math.max(324 + 18, y - 15) + 6);   // 👍
        assertEquals(Set.of("J_Ana"), padre.reac.get(2));
        h.captura(J.png("j4-reacciones.png"));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    @Order(4)
    void j5_menuDelNombreMencionPrivadoTpaSilenciar() throws Exception {
        h.decir(bea, "alguien");
        PantallaChatZ s = abrirChat();
        var f = Minecraft.getInstance().font;
        int nx = 13 + f.width(ultimo().hora + " <") + 2;   // time stamp, then "<J_Bea>"
        clicEn(nx, 452);
        assertEquals("J_Bea", J.campo(s, "menuNick"));
        h.captura(J.png("j5-menu.png"));
        // options at y = 368 + 13 + 11k (menu opened above the bottom row)
        int px = nx;
        clicEn(px + 5, 381 + 11 * 2 + 5);   // Pedir TPA
        assertEquals("tpa J_Bea", enviados.getLast());
        h.decir(bea, "te escribo");
        s = abrirChat();
        clicEn(nx, 452);
        clicEn(px + 5, 381 + 11 + 5);       // Mensaje privado
        assertEquals("@J_Bea", J.estatico(ChatZ.class, "activo"));
        h.escribir("psst", true);
        assertEquals("msg J_Bea psst", enviados.getLast());
        // an incoming private message (the game's /msg line) lands in that tab
        ana.sendSystemMessage(Component.translatable("commands.message.display.incoming",
                Component.literal("J_Bea"), Component.literal("toma")));
        assertEquals(ChatZ.Tipo.PRIVADO, ultimo().tipo);
        assertEquals("@J_Bea", ultimo().canal);
        // @mention autocomplete with Tab
        s = abrirChat();
        s.keyPressed(262, 0, 2);   // Ctrl+→ wraps from the last tab to global
        assertEquals("global", J.estatico(ChatZ.class, "activo"));
        h.escribir("ey @j_b", false);
        s.keyPressed(258, 0, 0);
        assertEquals("ey @J_Bea ", J.<net.minecraft.client.gui.components.EditBox>campoDe(ChatScreen.class, s, "input").getValue());
        // mute J_Bea: her lines no longer enter the feed; unmute again
        h.decir(bea, "linea visible");
        clicEn(nx, 452);
        clicEn(px + 5, 381 + 11 * 5 + 5);
        assertTrue(ChatZ.Tipo.SISTEMA == ultimo().tipo && ultimo().crudo.isEmpty());
        h.decir(bea, "no me ves");
        assertFalse(ultimo().texto.getString().contains("no me ves"));
        Set<String> sil = J.estatico(ChatZ.class, "SILENCIADOS");
        sil.remove("J_Bea");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    @Order(6)
    void j5_sugerenciasDeComandosEnElPopup() throws Exception {
        var red = Minecraft.getInstance().getConnection();
        PantallaChatZ s = abrirChat();
        h.escribir("/tpah", false);
        var entrada = J.<net.minecraft.client.gui.components.EditBox>campoDe(ChatScreen.class, s, "input");
        h.captura(J.png("j5-sugerencias.png"));
        clicEn(30, 461 - 5 - 10 - 2 + 2 + 4);      // the one entry of the popup
        assertEquals("/tpahere", entrada.getValue());
        h.escribir(" J_B", false);
        s.keyPressed(258, 0, 0);                    // Tab takes the player name offered
        assertEquals("/tpahere J_Bea", entrada.getValue());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    @Order(5)
    void j6_j7_emojisYAjustes() throws Exception {
        PantallaChatZ s = abrirChat();
        clicEn(317, 465);   // ☺ button
        assertTrue((boolean) J.campo(s, "verEmojis"));
        h.captura(J.png("j6-emojis.png"));
        // grid: 12 columns of 12 px, 9 rows shown, above the input
        int py = 461 - 6 - (9 * 12 + 15);
        clicEn(6 + 320 - (12 * 12 + 6) - 3 + 3 + 2 * 12 + 5, py + 12 + 5);   // third emoji: 😄
        h.escribir(" y :fuego: :xd:", true);
        assertEquals("\uD83D\uDE04 y \uD83D\uDD25 \uD83D\uDE06", ultimo().crudo);
        // settings: size Grande, the time switch, saved to config/clubzcore-chat.txt
        s = abrirChat();
        clicEn(316, 332);
        assertTrue((boolean) J.campo(s, "verAjustes"));
        h.captura(J.png("j7-ajustes.png"));
        var f = Minecraft.getInstance().font;
        int px = 6 + 320 - 156 - 3, bx = px + 46 + f.width("Chico") + 4 + 2 + f.width("Normal") + 4 + 2;
        clicEn(bx + 3, 324 + 18 + 6);
        assertEquals(2, (int) J.estatico(ChatZ.class, "tamano"));
        assertEquals(400, (int) J.campo(s, "w"));
        String pref = Files.readString(Minecraft.getInstance().gameDirectory.toPath().resolve("config/clubzcore-chat.txt"));
        assertTrue(pref.contains("tamano=2"), pref);
        // back to Normal, from the panel at its new place
        int y0 = 480 - 6 - 200, px2 = 6 + 400 - 156 - 3;
        clicEn(px2 + 46 + f.width("Chico") + 4 + 2 + 3, y0 + 18 + 6);
        assertEquals(1, (int) J.estatico(ChatZ.class, "tamano"));
        Minecraft.getInstance().setScreen(null);
    }
}
