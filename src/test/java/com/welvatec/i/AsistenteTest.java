/*
 * Integration tests that drive a running server host through Arranque: they spawn players, advance
 * world ticks, run commands and terminal actions, then read back the chat lines collected in
 * Salida.LINEAS. Before acting, a test records the current size of Salida.LINEAS and later passes
 * it to Arranque.de, so only lines said after that point are searched. The tests cover the
 * companion assistant following its owner, warning on low health and being hidden or recalled.
 * They also cover paid and admin-granted cosmetics, questions typed in chat and learned speaking
 * style, and placing and removing a ChrisIA entity. Some checks reach private static state of
 * Asistentes and ChatServidor through reflection.
 */
package com.welvatec.i;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.asistente.Asistente;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.chris.ChrisIA;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.terminal.TerminalServidor;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** I6–I8, I10: the companion assistant, its customisation and talk; Chris IA. */
class AsistenteTest {
    @Test
    @SuppressWarnings("unchecked")
    void i6AsistenteAcompanaYAvisa() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Compa", false);
        p.teleportTo(h.mundo, 9500.5, 64, 9500.5, 0, 0);
        // The assistant does not exist at the moment the player joins, so the test waits until
        // Asistentes.vivo returns it before keeping a reference.
        Arranque.hastaQue(() -> Asistentes.vivo(p) != null);
        Asistente a = Asistentes.vivo(p);
        h.ticks(40);
        // After 40 ticks the assistant must be inside a 6-block radius; comparing squared distance
        // against 36 avoids a square root.
        assertTrue(a.distanceToSqr(p) < 6 * 6, "orbits its owner");
        // low health: an urgent line
        int desde = Salida.LINEAS.size();
        p.setHealth(4);
        // the greeting was just said: the urgent line waits 60 s of wall time since the last line
        var f = Asistentes.class.getDeclaredField("ULTIMA_FRASE");
        // Writing 0 as this owner's last-line time makes the 60 s wait already elapsed, so the
        // urgent line can come out within the 220 ticks below (11 s of game time).
        f.setAccessible(true);
        ((java.util.Map<java.util.UUID, Long>) f.get(null)).put(p.getUUID(), 0L);
        h.ticks(220);
        assertTrue(dice(Arranque.de(p, desde), "¡Te están destrozando! Sal de ahí y cúrate. ¡Ya!"));
        p.setHealth(20);
        // click opens the terminal on Misiones; shift+click hides it; /asistente brings it back
        h.usar("I_Compa");
        h.usarEntidad(p, a);
        // The open screen is read from the client singleton, and its class name must contain
        // "Terminal"; on failure the message prints whatever screen was open.
        var pantalla = net.minecraft.client.Minecraft.getInstance().screen;
        assertTrue(pantalla != null && pantalla.getClass().getSimpleName().contains("Terminal"), String.valueOf(pantalla));
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        p.setShiftKeyDown(true);
        h.usarEntidad(p, a);
        p.setShiftKeyDown(false);
        // Two ticks let the hide take effect before the assistant is looked up again.
        h.ticks(2);
        assertTrue(Asistentes.oculto(p));
        assertNull(Asistentes.vivo(p));
        assertTrue(dice(Arranque.comando(p, "/asistente"), "Tu asistente está contigo"));
        // The command only answers in chat; the assistant reappears on a later tick, hence the
        // second wait.
        Arranque.hastaQue(() -> Asistentes.vivo(p) != null);
    }

    @Test
    void i7Personalizacion() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Regala", true);
        ServerPlayer p = Arranque.jugador("I_Coqueta", false);
        p.teleportTo(h.mundo, 9520.5, 64, 9500.5, 0, 0);
        Arranque.hastaQue(() -> Asistentes.vivo(p) != null);
        // With 9000 in the balance, colour 8 is unaffordable, while colour 4 costs 8000 and leaves
        // the 1000 checked below.
        Economia.get().saldos.put(p.getUUID(), 9000L);
        // too little money for the gold colour; enough for red
        TerminalServidor.accion(p, "v:asistente:color:8");
        assertEquals(0, Asistentes.colorIndice(p));
        TerminalServidor.accion(p, "v:asistente:color:4");
        assertEquals(0xB0302A, Asistentes.color(p));
        assertEquals(1000L, Economia.get().saldo(p.getUUID()));
        // the VIP colour and hat can't be bought
        assertEquals("!Ese color es exclusivo (tienda VIP).", Asistentes.usarColor(p, 9));
        assertEquals("!Es exclusivo (tienda VIP).", Asistentes.usarCos(p, "sombrero", 11));
        // admin grants: a hat and a colour, then worn for free
        assertTrue(dice(Arranque.comando(op, "/asistente dar I_Coqueta sombrero halo"), "Cosmético dado a I_Coqueta"));
        // An unknown category such as "capa" is rejected with the list of valid categories.
        assertTrue(dice(Arranque.comando(op, "/asistente dar I_Coqueta capa x"), "Categorías: color, sombrero, aura, disfraz"));
        assertTrue(dice(Arranque.comando(op, "/asistente color I_Coqueta oro"), "Color dado a I_Coqueta"));
        // The player who tries this is not an operator, so no grant confirmation may appear.
        assertFalse(dice(Arranque.comando(p, "/asistente color I_Coqueta rosa"), "Color dado"));
        assertEquals("Tu asistente ahora tiene: Halo dorado.", Asistentes.usarCos(p, "sombrero", 1));
        // Once colour 8 has been granted, choosing it charges nothing, so the balance stays at
        // 1000.
        TerminalServidor.accion(p, "v:asistente:color:8");
        assertEquals(0xE0B030, Asistentes.color(p));
        assertEquals(1000L, Economia.get().saldo(p.getUUID()));
        assertEquals(1, Asistentes.cosmetico(p, "sombrero"));
        // mute: no proactive lines
        TerminalServidor.accion(p, "v:asistente:habla");
        assertFalse(Asistentes.hablador(p));
    }

    @Test
    void i8HablaYAprende() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Voz", true);
        ServerPlayer p = Arranque.jugador("I_Gritona", false);
        Arranque.hastaQue(() -> Asistentes.vivo(p) != null);
        int desde = Salida.LINEAS.size();
        // A message that starts with "asistente," is taken as a question: it is echoed privately
        // to the speaker as "Tú » …" with the prefix removed.
        h.decir(p, "asistente, ¿dónde compro agua?");
        assertTrue(dice(Arranque.de(p, desde), "Tú » ¿dónde compro agua?"));
        // None of the lines tagged for the operator may carry the question, which shows it never
        // reached public chat.
        assertTrue(Salida.LINEAS.subList(desde, Salida.LINEAS.size()).stream()
                .noneMatch(l -> l.startsWith("[I_Voz]") && l.contains("dónde compro")), "kept out of public chat");
        // too short a question
        assertTrue(dice(Arranque.comando(p, "/asis x"), "¿Qué necesitas, jefe?"));
        // shouting with a nickname: it learns the style and the nickname
        for (int i = 0; i < 3; i++) h.decir(p, "OYE BRO DAME COMIDA YA");
        assertEquals(1, Adjuntos.de(p).progreso.get("asis:apodo"));
        List<String> r = Arranque.comando(op, "/asistente decir I_Gritona Tranquilo, jefe.");
        assertTrue(dice(Arranque.de(p, desde), "Asistente » Tranquilo, jefe."), r.toString());
        // Text sent by an operator through /asistente decir is delivered as written, without the
        // learned shouting ending.
        assertFalse(dice(Arranque.de(p, desde), "!!!"));
        // The same short question now gets the default prompt restyled in capitals, with the
        // nickname and a double "!!" ending.
        assertTrue(dice(Arranque.comando(p, "/asis x"), "Asistente » Q NECESITAS, BRO? ESCRIBEME: ASISTENTE, Y TU PREGUNTA!!"));
    }

    @Test
    void i10ChrisIA() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Cientifica", true);
        op.teleportTo(h.mundo, 9600.5, 64, 9600.5, 0, 0);
        assertTrue(dice(Arranque.comando(op, "/cerebro colocar"), "Chris IA colocado"));
        // The placed entity is found in a 10-block box around the operator; get(0) fails if none
        // exists.
        ChrisIA c = h.mundo.getEntitiesOfClass(ChrisIA.class, op.getBoundingBox().inflate(10), x -> true).get(0);
        assertNotNull(c);
        int desde = Salida.LINEAS.size();
        // 41 ticks are enough for a first ambient line, which must carry the entity's chat prefix.
        h.ticks(41);
        assertTrue(dice(Arranque.de(op, desde), "ᴄʜʀɪꜱ ɪᴀ »"), Arranque.de(op, desde).toString());
        desde = Salida.LINEAS.size();
        Arranque.comando(op, "/cerebro reaccion fallo");
        assertTrue(dice(Arranque.de(op, desde), "Fallaste. Uno menos."));
        // The reply reports how many entities were removed, here 1, and the reference held by the
        // test must now be removed.
        assertTrue(dice(Arranque.comando(op, "/cerebro quitar"), "Chris IA quitado (1)"));
        assertTrue(c.isRemoved());
    }
}
