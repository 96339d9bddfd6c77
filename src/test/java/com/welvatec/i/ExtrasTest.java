/*
 * Integration tests for many separate features: corpses and the bandit command without gun data,
 * registered weapons and random ammo batches, drinks and health, the XP tome, sitting and lying
 * down, crafting tips, chat reactions and held-item tags, running without LSO, cinematic shots,
 * entity renderers and the mobile mark. Each test acts through commands, item use, terminal
 * actions, posted events or direct API calls, then checks entity state, captured chat lines, the
 * per-player progreso map in Adjuntos or the economy balance. Items of other mods are registered
 * on demand by otroMod so code that looks them up by id finds something.
 */
package com.welvatec.i;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.armas.Armas;
import com.welvatec.core.armas.MunicionAzar;
import com.welvatec.core.bandidos.Cuerpo;
import com.welvatec.core.compat.Lso;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.extras.Salud;
import com.welvatec.core.extras.TomoXp;
import com.welvatec.core.vida.Bebidas;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** I12–I26: bandits and corpses, weapons, ammo, drinks, health, XP tome, postures, tips, chat, LSO, cinematics. */
class ExtrasTest {
    /**
     * Reuses the item when the id is already registered, because several tests ask for the same
     * ids and registering one twice would fail.
     */
    private static Item otroMod(String ns, String path) {
        var id = ResourceLocation.fromNamespaceAndPath(ns, path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties()));
    }

    private static void enMano(ServerPlayer p, ItemStack st) {
        p.setItemInHand(InteractionHand.MAIN_HAND, st);
    }

    @Test
    void i12i13BandidosYCuerpos() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Sheriff", true);
        op.teleportTo(h.mundo, 9700.5, 64, 9700.5, 0, 0);
        // no TACZ gun pack here: no gang is placed
        assertTrue(dice(Arranque.comando(op, "/bandidos banda 3"), "0 bandidos aparecieron"));
        assertTrue(dice(Arranque.comando(op, "/bandidos estado"), "0 bandidos en 0 bandas"));
        // A gang of 9 is rejected, so no spawn message appears at all.
        assertFalse(dice(Arranque.comando(op, "/bandidos banda 9"), "aparecieron"));
        // a zombie killed by a player leaves a corpse holding its drops
        Zombie z = EntityType.ZOMBIE.create(h.mundo);
        z.moveTo(9702.5, 64, 9700.5, 0, 0);
        z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        // Drop chance 1 makes the axe certain to drop, so its absence on the ground is meaningful.
        z.setDropChance(EquipmentSlot.MAINHAND, 1f);
        h.mundo.addFreshEntity(z);
        z.hurt(op.damageSources().mobAttack(op), 100);
        // Right after a kill by a player no item entity lies nearby: the drops are held back for
        // the corpse.
        assertTrue(h.mundo.getEntitiesOfClass(ItemEntity.class, z.getBoundingBox().inflate(3), x -> true).isEmpty());
        // The corpse appears within 20 ticks and must be the only one within 5 blocks.
        h.ticks(20);
        List<Cuerpo> cs = h.mundo.getEntitiesOfClass(Cuerpo.class, op.getBoundingBox().inflate(5), x -> true);
        assertEquals(1, cs.size());
        h.usarEntidad(op, cs.get(0));
        // Using the corpse opens a container whose slot 0 holds the zombie's axe.
        assertTrue(op.containerMenu.getSlot(0).getItem().is(Items.IRON_AXE), String.valueOf(op.containerMenu));
        // one killed by something else drops normally
        Zombie z2 = EntityType.ZOMBIE.create(h.mundo);
        z2.moveTo(9710.5, 64, 9700.5, 0, 0);
        z2.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        z2.setDropChance(EquipmentSlot.MAINHAND, 1f);
        h.mundo.addFreshEntity(z2);
        // kill() has no player as the source, so the axe lands on the ground as usual.
        z2.kill();
        assertFalse(h.mundo.getEntitiesOfClass(ItemEntity.class, z2.getBoundingBox().inflate(3), x -> true).isEmpty());
        assertTrue(dice(Arranque.comando(op, "/bandidos estado"), "1 cuerpos"));
        // the corpse's menu closes once the corpse is gone
        cs.get(0).discard();
        // One tick lets the open menu notice the corpse is gone and fall back to the inventory
        // menu.
        h.ticks(1);
        assertSame(op.inventoryMenu, op.containerMenu);
    }

    @Test
    void i15i16ArmasYMunicion() {
        ServerPlayer p = Arranque.jugador("I_Armera", false);
        // Exactly 12 weapons, each registered under the clubzcore namespace.
        assertEquals(12, Armas.TODAS.size());
        for (String id : Armas.TODAS.keySet())
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("clubzcore", id)), id);
        // the gun-smith table's ammo batch (through the mixin): lost or fewer rounds, never more
        Item bala = otroMod("tacz", "ammo");
        int perdidas = 0;
        // Forty 30-round batches: procesar returns false for a lost batch, otherwise the count
        // must end between 1 and 30. Requiring losses strictly between 0 and 40 shows both
        // outcomes occur.
        for (int i = 0; i < 40; i++) {
            ItemEntity ie = new ItemEntity(p.level(), 0, 0, 0, new ItemStack(bala, 30));
            if (!MunicionAzar.procesar(p, ie)) perdidas++;
            else assertTrue(ie.getItem().getCount() >= 1 && ie.getItem().getCount() <= 30);
        }
        assertTrue(perdidas > 0 && perdidas < 40, "" + perdidas);
        ItemEntity pan = new ItemEntity(p.level(), 0, 0, 0, new ItemStack(Items.BREAD, 30));
        // A non-ammo stack is passed through: procesar returns true and leaves all 30 loaves.
        assertTrue(MunicionAzar.procesar(p, pan));
        assertEquals(30, pan.getItem().getCount());
    }

    @Test
    void i17i18BebidasYSalud() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Bebedor", false);
        p.teleportTo(h.mundo, 9750.5, 64, 9750.5, 0, 0);
        int desde = Salida.LINEAS.size();
        enMano(p, new ItemStack(Bebidas.ITEMS.get("whisky").get(), 3));
        // 33 ticks between uses let each drink finish; three whiskies bring alcohol to 9 and leave
        // an empty bottle in hand.
        for (int i = 0; i < 3; i++) {
            h.usarEnAire(p);
            h.ticks(33);
        }
        assertEquals(9, Bebidas.alcohol(p));
        assertTrue(dice(Arranque.de(p, desde), "Estás borracho (9)"), Arranque.de(p, desde).toString());
        assertNotNull(p.getEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(p.getMainHandItem().is(Items.GLASS_BOTTLE));
        // coffee lowers it; a hangover when it wears off
        enMano(p, new ItemStack(Bebidas.ITEMS.get("cafe").get()));
        h.usarEnAire(p);
        h.ticks(33);
        assertEquals(7, Bebidas.alcohol(p));
        // Dropping the stored alcohol entry makes it wear off, and within 21 ticks a hangover
        // gives weakness.
        Adjuntos.de(p).progreso.remove("bar:alcohol");
        h.ticks(21);
        assertNotNull(p.getEffect(MobEffects.WEAKNESS));
        // sugar from soda; insulin lowers it; soap cleans
        enMano(p, new ItemStack(Bebidas.ITEMS.get("refresco").get(), 3));
        for (int i = 0; i < 3; i++) {
            h.usarEnAire(p);
            h.ticks(33);
        }
        // sugar also drops by one on the server's 20 s cycle, which may fall inside these ticks
        int azucar = Salud.azucar(p);
        assertTrue(azucar == 81 || azucar == 80, "azúcar " + azucar);
        // Insulin subtracts 60 from whatever sugar reading was taken, for example 81 down to 21.
        enMano(p, new ItemStack(Registro.INSULINA.get()));
        h.usarEnAire(p);
        assertEquals(azucar - 60, Salud.azucar(p));
        // Dirt set to 70 drops to 10 with one bar of soap.
        Adjuntos.de(p).progreso.put("salud:sucio", 70);
        enMano(p, new ItemStack(Registro.JABON.get()));
        h.usarEnAire(p);
        assertEquals(10, Salud.suciedad(p));
        // treatment: refused without diabetes, without money; then done
        assertTrue(dice(Arranque.comando(p, "/salud tratamiento"), "No tienes diabetes"));
        Adjuntos.de(p).progreso.put("salud:diabetes", 1);
        assertTrue(dice(Arranque.comando(p, "/salud"), "Diabetes: SÍ"));
        // 100 is below the $2500 price; with 3000 the treatment goes through and leaves 500.
        Economia.get().saldos.put(p.getUUID(), 100L);
        assertTrue(dice(Arranque.comando(p, "/salud tratamiento"), "El tratamiento cuesta $2500"));
        Economia.get().saldos.put(p.getUUID(), 3000L);
        assertTrue(dice(Arranque.comando(p, "/salud tratamiento"), "La Doctora te trató"));
        assertFalse(Salud.diabetes(p));
        assertEquals(500L, Economia.get().saldo(p.getUUID()));
    }

    @Test
    void i19TomoXp() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Lectora", false);
        // Sneak-use stores all 500 XP in the tome and leaves the player with none.
        TomoXp.fijarXp(p, 500);
        enMano(p, new ItemStack(TomoXp.TOMO.get()));
        p.setShiftKeyDown(true);
        h.usarEnAire(p);
        p.setShiftKeyDown(false);
        assertEquals(500, TomoXp.guardada(p.getMainHandItem()));
        assertEquals(0, TomoXp.xpDe(p));
        p.setShiftKeyDown(true);
        // A second sneak-use with no XP left to store fails.
        assertEquals(net.minecraft.world.InteractionResult.FAIL, h.usarEnAire(p));
        p.setShiftKeyDown(false);
        // A plain use gives XP back, and the player plus the tome still add up to 500.
        h.usarEnAire(p);
        assertTrue(TomoXp.xpDe(p) > 0);
        assertEquals(500, TomoXp.xpDe(p) + TomoXp.guardada(p.getMainHandItem()));
    }

    @Test
    void i20Posturas() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Cansada", false);
        p.teleportTo(h.mundo, 9800.5, 90, 9800.5, 0, 0);
        // At y = 90 the player is in the air, so sitting is refused.
        assertTrue(dice(Arranque.comando(p, "/sentarse"), "Ahora no puedes"));
        // Stone at y = 63 and a small downward push put the player on the ground within 3 ticks.
        h.mundo.setBlock(new BlockPos(9800, 63, 9800), Blocks.STONE.defaultBlockState(), 3);
        p.teleportTo(9800.5, 64.2, 9800.5);
        p.setDeltaMovement(0, -0.3, 0);
        h.ticks(3);
        // /sit toggles: the first call mounts a seat and the second dismounts it; /acostarse and
        // /lay toggle the sleeping pose the same way.
        Arranque.comando(p, "/sit");
        assertNotNull(p.getVehicle());
        Arranque.comando(p, "/sit");
        h.ticks(2);
        assertNull(p.getVehicle());
        Arranque.comando(p, "/acostarse");
        assertEquals(Pose.SLEEPING, p.getPose());
        Arranque.comando(p, "/lay");
        assertEquals(Pose.STANDING, p.getPose());
        // right-click on stairs with empty hands sits down on them
        BlockPos esc = new BlockPos(9801, 64, 9800);
        h.mundo.setBlock(esc, Blocks.QUARTZ_STAIRS.defaultBlockState(), 3);
        enMano(p, ItemStack.EMPTY);
        // Something in the off hand is enough to block sitting on the stairs.
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TORCH));
        h.usarBloque(p, esc);
        assertNull(p.getVehicle(), "not with something in a hand");
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        h.usarBloque(p, esc);
        assertNotNull(p.getVehicle());
        // The seat sits about half a block above the stair's base, within 0.6.
        assertEquals(64.5, p.getVehicle().getY(), 0.6);
    }

    @Test
    void i21i23i24ConsejosReaccionesEItemEnChat() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Ingeniero", false);
        ServerPlayer q = Arranque.jugador("I_Oyente", false);
        // I21: first Create craft gives its tip once
        ItemStack dep = new ItemStack(otroMod("create", "deployer"));
        int desde = Salida.LINEAS.size();
        // The deployer is crafted twice and another item of the same namespace once, yet the
        // deployer tip must appear only once.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, dep));
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, dep));
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(otroMod("create", "cogwheel_x"))));
        assertEquals(1, Arranque.de(p, desde).stream().filter(l -> l.contains("El desplegador usa el ítem")).count());
        // I23: a reaction toggles; a bad one is ignored
        com.welvatec.core.terminal.TerminalServidor.accion(p, "chat:r:abc123:2");
        com.welvatec.core.terminal.TerminalServidor.accion(q, "chat:r:abc123:9");
        var f = com.welvatec.core.chat.ChatServidor.class.getDeclaredField("REAC");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") var reac = (Map<String, Map<Integer, Set<String>>>) f.get(null);
        assertEquals(Map.of(2, Set.of("I_Ingeniero")), reac.get("abc123"));
        // I24: [item] shows the held item to everyone
        enMano(p, new ItemStack(Items.IRON_AXE, 1));
        desde = Salida.LINEAS.size();
        h.decir(p, "miren mi [item] nueva");
        // The listener's line must keep the surrounding words with the [item] tag replaced by the
        // held axe.
        List<String> r = Arranque.de(q, desde);
        assertTrue(r.stream().anyMatch(l -> l.contains("miren mi") && l.contains("nueva") && !l.contains("[item]")), r.toString());
        enMano(q, ItemStack.EMPTY);
        q.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // With both hands empty the tag is left as plain text.
        assertEquals("hola [item]", com.welvatec.core.chat.ItemEnChat.reemplazar(Component.literal("hola [item]"), q).getString());
    }

    @Test
    void i25i26LsoYCine() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Actriz", false);
        // I25: without LSO everything still runs
        assertFalse(Lso.activo());
        assertTrue(Lso.cuerpo(p).isEmpty());
        Lso.curarCuerpo(p, 4f);
        h.ticks(10);
        // I26: an orbit shot: spectator with a camera, immune, then back where it was
        p.teleportTo(h.mundo, 9900.5, 64, 9900.5, 30, 0);
        boolean[] fin = {false};
        // The callback flips fin so the test can see the shot ran to its end.
        Cine.orbita(p, new Vec3(9910, 64, 9910), 12, 10, 3000, "JEFE", "aparece", 0xFF0000, true, () -> fin[0] = true);
        assertTrue(Cine.enToma(p));
        assertEquals(GameType.SPECTATOR, p.gameMode.getGameModeForPlayer());
        h.ticks(3);
        // A few ticks in, the player's camera must be another entity.
        assertTrue(p.getCamera() != p);
        h.ticks(60);
        assertFalse(Cine.enToma(p));
        assertTrue(fin[0]);
        // After the shot the player stands back at the starting x and in survival mode.
        assertEquals(9900.5, p.getX(), 1e-6);
        assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer());
        Cine.pantalla(p, "ALERTA", "horda", 0xFF0000, 2000, 0.5f, 3);
        Cine.aerea(p, new Vec3(9950, 64, 9950), 2000, "ZONA", "nueva", 0x00FF00);
        assertTrue(Cine.enToma(p));
        h.ticks(60);
        assertFalse(Cine.enToma(p));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void i9i11i14i22RenderYMovil() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("I_Celular", false);
        // I9, I11, I14: each entity of the area draws through the renderer the client registered
        var ctx = new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(
                new net.minecraft.client.renderer.entity.EntityRenderDispatcher(
                        net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera()));
        for (EntityType<?> t : List.of(com.welvatec.core.asistente.Asistentes.TIPO.get(),
                com.welvatec.core.chris.ChrisIAs.TIPO.get(), com.welvatec.core.bandidos.Bandidos.BANDIDO.get(),
                com.welvatec.core.bandidos.Bandidos.CUERPO.get())) {
            var prov = (net.minecraft.client.renderer.entity.EntityRendererProvider) net.minecraft.client.renderer.entity
                    .EntityRenderers.PROVIDERS.get(t);
            assertNotNull(prov, t.toString());
            var r = (net.minecraft.client.renderer.entity.EntityRenderer) prov.create(ctx);
            var en = t.create(h.mundo);
            en.moveTo(9990.5, 64, 9990.5, 0, 0);
            r.render(en, 0f, 0.5f, new com.mojang.blaze3d.vertex.PoseStack(),
                    new net.minecraft.client.renderer.MultiBufferSource.BufferSource(), 0xF000F0);
            assertNotNull(r.getTextureLocation(en), t.toString());
        }
        // I22: the mobile mark after the name, gone at logout
        com.welvatec.core.terminal.TerminalServidor.accion(p, "movil");
        assertEquals("I_Celular ✆", p.getDisplayName().getString());
        h.salir("I_Celular");
        assertFalse(com.welvatec.core.extras.MovilServidor.es(p));
    }
}
