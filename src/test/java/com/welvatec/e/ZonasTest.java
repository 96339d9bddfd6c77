/*
 * Drives the /zona command as an operator and as a plain player, checking replies, the saved
 * zonas.json and what the client receives. The first test creates, edits, reloads, moves,
 * teleports to and deletes a zone, and checks that a zonas.json that fails to load is left as it
 * is by later edits. The second places two zones 200 blocks apart and walks a player between them
 * to check the entry titles and the exit notice. Both tests delete the zones they create, so
 * zonas.json is left without them.
 */
package com.welvatec.e;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import com.welvatec.Arranque;
import com.welvatec.core.rangos.Rangos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** E1, E2: /zona editing as an operator, and the titles a player gets walking in and out. */
class ZonasTest {
    @Test
    void unOperadorCreaEditaYBorraZonas() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Zonero", true);
        ServerPlayer no = Arranque.jugador("E_Curioso", false);
        Lugar.suelo(5000, 5400, 3);
        op.teleportTo(5000.5, 64, 5400.5);
        // The type is checked before the radius: cueva is refused even with a valid radius of 30,
        // and ciudad with radius 3 then fails the lower bound of 5.
        assertTrue(dice(Arranque.comando(op, "/zona crear e_z1 cueva 30 Cueva"), "Tipo inválido"));
        assertTrue(dice(Arranque.comando(op, "/zona crear e_z1 ciudad 3 Cueva"), "Integer must not be less than 5, found 3"));
        // Every word after the radius forms the display name, so Pueblo Quinto is kept whole; the
        // centre is the operator's position.
        assertTrue(dice(Arranque.comando(op, "/zona crear e_z1 ciudad 40 Pueblo Quinto"), "Zona e_z1 creada aquí"));
        assertTrue(dice(Arranque.comando(op, "/zona nivel e_z1 2"), "Nivel de peligro de e_z1: 2."));
        assertTrue(dice(Arranque.comando(op, "/zona radiacion e_z1 1"), "Radiación de e_z1: 1 (cualquier máscara de gas)."));
        assertTrue(dice(Arranque.comando(op, "/zona jefe e_z1 coloso"), "Jefe de e_z1: coloso."));
        assertTrue(dice(Arranque.comando(op, "/zona frase e_z1 Nadie vuelve igual"), "Frase puesta."));
        assertTrue(dice(Arranque.comando(op, "/zona nombre e_z1 Pueblo Cinco"), "Nombre cambiado."));
        assertTrue(dice(Arranque.comando(op, "/zona radio e_z1 60"), "Radio de e_z1: 60."));
        // The operator stands at 5000.5, 5400.5 and the centre is stored as 5000 5400, so the
        // distance shown rounds to 0.
        assertTrue(dice(Arranque.comando(op, "/zona aqui"), "Estás en e_z1 · ciudad · Pueblo Cinco · centro 5000 5400 · radio 60 · nivel 2 · radiación 1 · jefe coloso · \"Nadie vuelve igual\" · a 0 del centro"));
        assertTrue(dice(Arranque.comando(op, "/zona nivel nada 2"), "No existe esa zona."));
        // No reload or save command has run yet, so each edit above must already have been written
        // to disk.
        String json = Files.readString(Rangos.carpeta().resolve("zonas.json"));
        assertTrue(json.contains("\"id\": \"e_z1\"") && json.contains("\"jefe\": \"coloso\"") && json.contains("\"radiacion\": 1"));
        // the file is read back as it was written
        assertTrue(dice(Arranque.comando(op, "/zona recargar"), "zonas y"));
        assertTrue(dice(Arranque.comando(op, "/zona lista"), "e_z1 · ciudad · Pueblo Cinco"));
        // Standing 20 blocks east before /zona mover gives the new centre 5020 5400.
        op.teleportTo(5020.5, 64, 5400.5);
        Arranque.comando(op, "/zona mover e_z1");
        // ninguno clears the boss and - clears the phrase, so neither appears in the list line;
        // the height bounds given as 70 60 are listed as y 60..70.
        Arranque.comando(op, "/zona jefe e_z1 ninguno");
        Arranque.comando(op, "/zona frase e_z1 -");
        Arranque.comando(op, "/zona altura e_z1 70 60");
        assertTrue(dice(Arranque.comando(op, "/zona lista"), "e_z1 · ciudad · Pueblo Cinco · centro 5020 5400 · radio 60 · y 60..70 · nivel 2 · radiación 1"));
        op.teleportTo(0.5, 64, 0.5);
        // The teleport lands on the centre plus half a block, 5020.5 and 5400.5.
        Arranque.comando(op, "/zona tp e_z1");
        assertEquals(5020.5, op.getX());
        assertEquals(5400.5, op.getZ());
        // Without operator rights the command does not exist for the player, so the reply is
        // Brigadier's unknown command text.
        assertTrue(dice(Arranque.comando(no, "/zona lista"), "Unknown or incomplete command"));
        // a laboratorio turned to radiation 0 keeps it after a reload; a broken file is not written over
        Arranque.comando(op, "/zona crear e_lab laboratorio 20 Lab Cero");
        Arranque.comando(op, "/zona radiacion e_lab 0");
        Arranque.comando(op, "/zona recargar");
        assertEquals(0, com.welvatec.core.zonas.Zonas.buscar("e_lab").rad());
        Arranque.comando(op, "/zona borrar e_lab");
        var f = Rangos.carpeta().resolve("zonas.json");
        String antes = Files.readString(f);
        // The reload reply names the broken file, and the later foco agregar edit must not replace
        // its broken text.
        Files.writeString(f, "{ roto");
        assertTrue(dice(Arranque.comando(op, "/zona recargar"), "zonas.json:"));
        Arranque.comando(op, "/zona foco agregar");
        assertEquals("{ roto", Files.readString(f));
        // The saved text is put back and reloaded so that e_z1 exists again before it is deleted.
        Files.writeString(f, antes);
        Arranque.comando(op, "/zona recargar");
        assertTrue(dice(Arranque.comando(op, "/zona borrar e_z1"), "Zona borrada."));
        // A second delete finds nothing, and the file then no longer mentions e_z1.
        assertTrue(dice(Arranque.comando(op, "/zona borrar e_z1"), "No existe esa zona."));
        assertFalse(Files.readString(Rangos.carpeta().resolve("zonas.json")).contains("e_z1"));
    }

    @Test
    void alEntrarSaleElTituloDeLaZonaYAlSalirUnAviso() {
        Lugar.oir();
        ServerPlayer op = Arranque.jugador("E_Paseante", true);
        Lugar.suelo(5000, 5600, 2);
        Lugar.ir(op, 5000.5, 5600.5);
        Arranque.comando(op, "/zona crear e_roja peligro 10 Barrio Rojo");
        // e_pueblo is created at the same spot; the first mover leaves it there and the second
        // carries it to x 5200.
        Arranque.comando(op, "/zona crear e_pueblo ciudad 10 Pueblo Chico");
        Arranque.comando(op, "/zona nivel e_pueblo 2");
        Arranque.comando(op, "/zona mover e_pueblo");
        Lugar.ir(op, 5200.5, 5600.5);
        Arranque.comando(op, "/zona mover e_pueblo");
        // The client message count is recorded first so that recibio only looks at what arrives
        // after this walk.
        int desde = Lugar.CLIENTE.size();
        Lugar.ir(op, 5000.5, 5600.5);
        assertTrue(Lugar.recibio(desde, "\"zona\"", "Zona roja", "Barrio Rojo", "Aquí los zombis no descansan"));
        desde = Lugar.CLIENTE.size();
        Lugar.ir(op, 5200.5, 5600.5);
        // Danger level 2 shows as Peligro medio in the entry title.
        assertTrue(Lugar.recibio(desde, "Entrando a", "Pueblo Chico", "Peligro medio"));
        int linea = Salida.LINEAS.size();
        // x 5100 is 100 blocks from both centres, far outside their radius of 10, so the player is
        // in no zone and the exit notice goes to the action bar.
        Lugar.ir(op, 5100.5, 5600.5);
        assertTrue(dice(Arranque.de(op, linea), "(barra) Saliste de la zona"));
        Arranque.comando(op, "/zona borrar e_roja");
        Arranque.comando(op, "/zona borrar e_pueblo");
    }
}
