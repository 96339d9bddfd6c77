/*
 * Tests the trade registry itself: granting, raising, removing and abandoning trades, named map
 * points and flags that open mission chapters, licences offered by an armourer or granted by
 * staff, and the gates that block vehicles, a gun table, gun shots and seed planting. Commands run
 * as players through Arranque.comando and the replies are checked as text, while Oficios.nivel,
 * Oficios.licencia, Oficios.punto and Oficios.flag read state directly. Tests that change config
 * files on disk (oficios.json, a mission chapter) restore them in a finally block and reload, so
 * later tests see the original config. Items, blocks and entity types of absent mods are
 * registered at test time under those mods' ids.
 */
package com.welvatec.h;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.welvatec.core.oficios.Oficios;
import com.welvatec.core.rangos.Rangos;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;

/** H1–H4: trades, named points, licences and the trade gates. */
class OficiosTest {

    /**
     * Joins reply lines with newlines so contains checks can span all of them.
     */
    static String todo(List<String> l) { return String.join("\n", l); }

    /** A TACZ gun as the gun pack would add it (TACZ is absent here). */
    static final class Rifle extends Item implements IGun {
        Rifle() { super(new Item.Properties()); }
        /**
         * Always reports the same gun id and 30 rounds for any stack; setting the ammo count does
         * nothing.
         */
        public ResourceLocation getGunId(ItemStack gun) { return ResourceLocation.parse("tacz:ak47"); }
        public int getCurrentAmmoCount(ItemStack gun) { return 30; }
        public void setCurrentAmmoCount(ItemStack gun, int count) {}
    }

    @Test
    void oficioResumenAbandonarYAdmin() throws Exception {
        ServerPlayer adm = jugador("H_Jefa", true);
        ServerPlayer p = jugador("H_Obrero", false);
        assertTrue(todo(comando(p, "/oficio")).contains("Sin oficio"));
        // Granted at level 2; the medic grant that follows gives no level, so it starts at 1.
        assertTrue(todo(comando(adm, "/oficio dar H_Obrero armero 2")).contains("Oficio dado"));
        comando(adm, "/oficio dar H_Obrero medico");
        // max_oficios is 2: a third is refused
        assertTrue(todo(comando(adm, "/oficio dar H_Obrero hacker")).contains("ya tiene 2 oficios"));
        assertTrue(todo(comando(adm, "/oficio dar H_Obrero panadero")).contains("No existe el oficio panadero"));
        assertTrue(todo(comando(adm, "/oficio subir H_Obrero armero 4")).contains("Nivel subido"));
        assertEquals(4, Oficios.nivel(p, "armero"));
        String ver = todo(comando(adm, "/oficio ver H_Obrero"));
        // The summary shows the raised level out of 5 and the trade count out of the limit of 2.
        assertTrue(ver.contains("Armero · nivel 4/5") && ver.contains("Oficios: 2/2"), ver);
        // the registry and the Discord export carry the player
        var exp = JsonParser.parseString(Files.readString(Rangos.carpeta().resolve("oficios_export.json"))).getAsJsonObject();
        assertEquals("H_Obrero", exp.getAsJsonObject("jugadores").getAsJsonObject(p.getUUID().toString()).get("nick").getAsString());
        // abandon asks first, then confirms
        assertTrue(todo(comando(p, "/oficio abandonar medico")).contains("Vas a PERDER Médico"));
        assertEquals(1, Oficios.nivel(p, "medico"));
        assertTrue(todo(comando(p, "/oficio abandonar medico confirmar")).contains("Dejaste el oficio de Médico"));
        // Confirming again after the trade is gone gets the "you don't have that trade" reply.
        assertTrue(todo(comando(p, "/oficio abandonar medico confirmar")).contains("No tienes ese oficio"));
        comando(adm, "/oficio quitar H_Obrero armero");
        // A removed trade reads as level 0.
        assertEquals(0, Oficios.nivel(p, "armero"));
        // not an operator
        assertFalse(todo(comando(p, "/oficio dar H_Obrero armero")).contains("Oficio dado"));
        assertTrue(todo(comando(adm, "/oficio recargar")).contains("oficios.json recargado"));
    }

    @Test
    void puntosYEncargo() throws Exception {
        ServerPlayer adm = jugador("H_Cartografa", true);
        adm.teleportTo(8000, 64, 8000);
        String r = todo(comando(adm, "/oficio punto h_muelle 6"));
        // The point records the operator's block position and the radius.
        assertTrue(r.contains("Punto h_muelle en 8000 64 8000 (radio 6)"), r);
        // Index 3 of the returned array is the radius.
        assertEquals(6, Oficios.punto("h_muelle")[3]);
        assertTrue(todo(comando(adm, "/oficio puntos")).contains("h_muelle"));
        assertTrue(todo(comando(adm, "/encargo")).contains("No tienes ningún encargo pendiente"));
        // a chapter whose delivery and talk missions open with a flag the staff sets
        var f = com.welvatec.core.misiones.Misiones.carpeta().resolve("h_encargos.json");
        // Both missions require the flag h_vio_mapa; the delivery objective joins the point name
        // and an item with "|".
        Files.writeString(f, """
            {"capitulo": "H encargos", "misiones": [
              {"id": "tra_h_paquete", "tipo": "entregar", "objetivo": "h_muelle|minecraft:paper", "requiere": ["flag:h_vio_mapa"]},
              {"id": "h_charla", "tipo": "hablar", "objetivo": "h_tuerto", "requiere": ["flag:h_vio_mapa"]}]}""");
        try {
            // Reloads missions so the new chapter file is read.
            comando(adm, "/terminalz recargar");
            comando(adm, "/oficio flag H_Cartografa h_vio_mapa");
            assertTrue(Oficios.flag(adm, "h_vio_mapa"));
            // Standing on h_muelle itself, the delivery hint says it is right here.
            assertTrue(todo(comando(adm, "/encargo")).contains("📦 Brasas dijo: \"es aquí mismo, busca bien.\""));
            // Moves 500 blocks north of the point, so the hint reads south, about 500 blocks.
            adm.teleportTo(8000, 64, 7500);
            r = todo(comando(adm, "/encargo"));
            assertTrue(r.contains("\"al sur, a unos 500 bloques. Y no lo abras.\""), r);
            // The name is given in capitals while the objective is lower case, and the mission
            // still counts as ready.
            comando(adm, "/oficio hablar H_Cartografa H_TUERTO");
            String est = com.welvatec.core.misiones.Misiones.estadoJson(adm).toString();
            // [^}]* keeps the match inside the JSON object for h_charla, so another mission's
            // estado cannot satisfy it.
            assertTrue(est.matches(".*\"id\":\"h_charla\"[^}]*\"estado\":\"LISTA\".*"), est);
        } finally {
            // Deleting the chapter and reloading leaves the mission set as it was before the test.
            Files.delete(f);
            comando(adm, "/terminalz recargar");
        }
    }

    @Test
    void licenciaOfrecidaAceptadaYQuitada() {
        ServerPlayer adm = jugador("H_Staff", true);
        ServerPlayer armero = jugador("H_Armero", false);
        ServerPlayer cli = jugador("H_Cliente", false);
        comando(adm, "/oficio dar H_Armero armero 3");
        // A level 3 armourer cannot offer a level 5 licence; the reply names the cap.
        assertTrue(todo(comando(armero, "/licencia dar H_Cliente armas 5 100")).contains("hasta tu nivel (3)"));
        assertTrue(todo(comando(cli, "/licencia dar H_Armero armas 1 0")).contains("Solo un Armero"));
        assertTrue(todo(comando(cli, "/licencia aceptar")).contains("No tienes ninguna oferta"));
        // The type is given in capitals and the licence is then read back as "armas".
        List<String> oferta = comando(armero, "/licencia dar H_Cliente ARMAS 2 250");
        assertTrue(todo(oferta).contains("Oferta enviada"), todo(oferta));
        List<String> r = comando(cli, "/licencia aceptar");
        assertEquals(2, Oficios.licencia(cli, "armas"));
        assertTrue(todo(comando(cli, "/licencia")).contains("Licencia de armas nivel 2"));
        boolean doc = false;
        // Sets doc if any inventory slot is non-empty; it shows an item arrived, not which one.
        for (int i = 0; i < cli.getInventory().getContainerSize(); i++) doc |= !cli.getInventory().getItem(i).isEmpty();
        assertTrue(doc, "la licencia impresa está en el inventario");
        // Staff can grant a licence directly without an offer.
        comando(adm, "/licencia regalar H_Cliente VEHICULOS 3");
        assertEquals(3, Oficios.licencia(cli, "vehiculos"));
        // quitar with the type in capitals removes it (named gap)
        assertTrue(todo(comando(adm, "/licencia quitar H_Cliente ARMAS")).contains("Licencia quitada"));
        // Removing the weapons licence leaves the vehicle licence at 3.
        assertEquals(0, Oficios.licencia(cli, "armas"));
        assertEquals(3, Oficios.licencia(cli, "vehiculos"));
    }

    /** A ywzj_vehicle vehicle, as that mod would add it (the mod isn't here). */
    static final class Jeep extends net.minecraft.world.entity.Entity {
        /**
         * Has no synced data and saves nothing; it only needs an entity type in the ywzj_vehicle
         * namespace.
         */
        Jeep(net.minecraft.world.entity.EntityType<?> t, net.minecraft.world.level.Level l) { super(t, l); }
        protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder b) {}
        protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag t) {}
        protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag t) {}
    }

    @Test
    void vehiculosYMesaDeArmas() {
        ServerPlayer adm = jugador("H_Concesionario", true);
        ServerPlayer p = jugador("H_Conductor", false);
        p.teleportTo(8000, 64, 8020);
        var reg = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE;
        // Registers the type at test time so the entity carries a ywzj_vehicle id.
        var tipo = reg.register(ResourceLocation.parse("ywzj_vehicle:h_jeep"),
                net.minecraft.world.entity.EntityType.Builder.<Jeep>of(Jeep::new, net.minecraft.world.entity.MobCategory.MISC).build("h_jeep"));
        Jeep jeep = new Jeep(tipo, host().mundo);
        // Mounting fails without a vehicle licence and succeeds once a level 1 licence is given.
        assertFalse(p.startRiding(jeep), "sin licencia de vehículos");
        comando(adm, "/licencia regalar H_Conductor vehiculos 1");
        assertTrue(p.startRiding(jeep));
        p.stopRiding();
        // TACZ's gun smith table: only an Armero uses it
        var mesa = net.minecraft.core.registries.BuiltInRegistries.BLOCK.register(ResourceLocation.parse("tacz:gun_smith_table"),
                new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()));
        BlockPos b = new BlockPos(8000, 64, 8022);
        host().mundo.setBlock(b, mesa.defaultBlockState(), 3);
        // An empty hand means the interaction result comes from the block alone.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Using the table returns FAIL until the player holds the armourer trade.
        assertEquals(net.minecraft.world.InteractionResult.FAIL, host().usarBloque(p, b));
        comando(adm, "/oficio dar H_Conductor armero");
        assertFalse(host().usarBloque(p, b) == net.minecraft.world.InteractionResult.FAIL);
    }

    @Test
    void armasYSemillasPidenOficioOLicencia() throws Exception {
        ServerPlayer adm = jugador("H_Armera", true);
        ServerPlayer p = jugador("H_Tirador", false);
        ItemStack rifle = new ItemStack(new Rifle());
        // Posting returns the event, so its cancel state can be read directly.
        GunShootEvent tiro = NeoForge.EVENT_BUS.post(new GunShootEvent(p, rifle, LogicalSide.SERVER));
        // The rifle needs level 3: a level 2 licence still cancels the shot, while armourer level
        // 3 lets it fire.
        assertTrue(tiro.isCanceled(), "rifle (nivel 3) sin licencia");
        comando(adm, "/licencia regalar H_Tirador armas 2");
        assertTrue(NeoForge.EVENT_BUS.post(new GunShootEvent(p, rifle, LogicalSide.SERVER)).isCanceled());
        comando(adm, "/oficio dar H_Tirador armero 3");
        assertFalse(NeoForge.EVENT_BUS.post(new GunShootEvent(p, rifle, LogicalSide.SERVER)).isCanceled());
        // seeds listed in oficios.json need a Contrabandista of that level
        var f = Rangos.carpeta().resolve("oficios.json");
        String orig = Files.readString(f);
        // Relies on oficios.json containing exactly "\"semillas\": {}"; the stick is then listed
        // as a seed needing level 2.
        Files.writeString(f, orig.replace("\"semillas\": {}", "\"semillas\": {\"minecraft:stick\": 2}"));
        try {
            comando(adm, "/oficio recargar");
            BlockPos b = new BlockPos(8000, 63, 8010);
            host().mundo.setBlock(b, Blocks.FARMLAND.defaultBlockState(), 3);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 3));
            // Using sticks on farmland fails while the player holds armourer but no smuggler
            // trade.
            assertEquals(net.minecraft.world.InteractionResult.FAIL, host().usarBloque(p, b));
            comando(adm, "/oficio quitar H_Tirador armero");
            comando(adm, "/oficio dar H_Tirador contrabandista 2");
            // A level 2 smuggler meets the configured level and the use is no longer FAIL.
            assertFalse(host().usarBloque(p, b) == net.minecraft.world.InteractionResult.FAIL);
        } finally {
            // Writes the original text back and reloads.
            Files.writeString(f, orig);
            comando(adm, "/oficio recargar");
        }
    }
}
