package com.welvatec.g;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.de;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.welvatec.core.base.Base;
import com.welvatec.core.campamento.Campamento;
import com.welvatec.core.campamento.Contratado;
import com.welvatec.core.cliente.PantallaEquipo;
import com.welvatec.core.construccion.Construccion;
import com.welvatec.core.construccion.Motores;
import com.welvatec.core.construccion.PiezasData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import standin.Salida;

/** G13, G16, G19, G22, G24 (teleport), G26, G27, G32: the gunsmith, decay, bags, climbing zombies, motor areas, renders. */
class RestoTest {

    /** A TACZ gun as a gun pack would add it (TACZ is absent here). */
    static final class Fusil extends Item implements IGun {
        Fusil() { super(new Item.Properties()); }
        public ResourceLocation getGunId(ItemStack gun) { return ResourceLocation.parse("g2:fusil"); }
        public int getCurrentAmmoCount(ItemStack gun) { return 0; }
        public void setCurrentAmmoCount(ItemStack gun, int count) {}
    }

    /** TACZ's ammo item: its ammo id in its custom data. */
    static final class Bala extends Item implements IAmmo {
        Bala() { super(new Item.Properties()); }
        public ResourceLocation getAmmoId(ItemStack st) { return ResourceLocation.parse(datos(st).getString("AmmoId")); }
        public boolean isAmmoOfGun(ItemStack gun, ItemStack ammo) { return true; }
    }

    static net.minecraft.nbt.CompoundTag datos(ItemStack st) {
        var d = st.get(DataComponents.CUSTOM_DATA);
        return d == null ? new net.minecraft.nbt.CompoundTag() : d.copyTag();
    }

    static Item fusil;

    /** The gun pack: one rifle firing g2:bala. */
    static synchronized void armas() {
        if (fusil != null) return;
        fusil = BuiltInRegistries.ITEM.register(ResourceLocation.parse("g2:fusil"), new Fusil());
        var bala = ResourceLocation.fromNamespaceAndPath("tacz", "ammo");
        if (!BuiltInRegistries.ITEM.containsKey(bala)) BuiltInRegistries.ITEM.register(bala, new Bala());
        TimelessAPI.GUNS.put(ResourceLocation.parse("g2:fusil"), new CommonGunIndex("rifle",
                new GunData(ResourceLocation.parse("g2:bala"), 30, Bolt.CLOSED_BOLT, List.of(FireMode.AUTO))));
    }

    static boolean dijo(ServerPlayer p, int desde, String s) { return de(p, desde).stream().anyMatch(l -> l.contains(s)); }

    /** The deposit, opened from the camp panel; the player's inventory stacks with those items are shift-clicked in. */
    static void deposito(ServerPlayer p, BlockPos puesto, Item... meter) throws Exception {
        Mano.tener(p, ItemStack.EMPTY);
        Mano.bloque(p, puesto);
        Mano.clicAccion("camp:deposito");
        for (int i = 27; i < p.containerMenu.slots.size(); i++)
            for (Item it : meter) if (p.containerMenu.getSlot(i).getItem().is(it)) p.containerMenu.quickMoveStack(p, i);
    }

    static void cerrar(ServerPlayer p) {
        p.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void g13_armeroHaceMunicionConLoDelDeposito() throws Exception {
        armas();
        ServerPlayer admin = jugador("G2_Admin", true);
        ServerPlayer eva = jugador("G2_Eva", false);
        Contratado c = CampamentoTest.contratar(admin, eva, 8500, 8500);
        BlockPos puesto = new BlockPos(8502, 64, 8500);
        OficiosTest.ponerOficio(eva, c, 6);
        // training a gunsmith costs $3000 once: refused with $100 in the bank, then paid
        comando(admin, "/eco setmoney G2_Eva 100");
        eva.setShiftKeyDown(true);
        Mano.entidad(eva, c);
        eva.setShiftKeyDown(false);
        assertInstanceOf(PantallaEquipo.class, Minecraft.getInstance().screen);
        int desde = Salida.LINEAS.size();
        Mano.clicAccion("oficio:7");
        assertTrue(dijo(eva, desde, "Capacitar a un armero cuesta $3000"), de(eva, desde).toString());
        assertEquals(6, OficiosTest.oficio(c));
        comando(admin, "/eco setmoney G2_Eva 5000");
        Mano.clicAccion("oficio:7");
        assertEquals(7, OficiosTest.oficio(c));
        assertTrue(comando(eva, "/eco bal").stream().anyMatch(l -> l.contains("Banco: $2,000")));
        cerrar(eva);

        // the owner carries a rifle; the empty deposit: the gunsmith says what it lacks
        eva.getInventory().setItem(20, new ItemStack(Items.GUNPOWDER, 3));
        eva.getInventory().setItem(21, new ItemStack(Items.COPPER_INGOT, 1));
        eva.getInventory().setItem(22, new ItemStack(Items.IRON_NUGGET, 2));
        Mano.tener(eva, new ItemStack(fusil));
        int d2 = Salida.LINEAS.size();
        OficiosTest.hasta(400, () -> dijo(eva, d2, "para hacer munición"));
        assertTrue(dijo(eva, d2, "necesita 2 "), de(eva, d2).toString());
        // rifle ammo: 2 gunpowder, 1 copper ingot and 2 iron nuggets make 10 rounds
        deposito(eva, puesto, Items.GUNPOWDER, Items.COPPER_INGOT, Items.IRON_NUGGET);
        cerrar(eva);
        Mano.tener(eva, new ItemStack(fusil));
        Item bala = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tacz", "ammo"));
        var be = host().mundo.getBlockEntity(puesto);
        Field f = be.getClass().getDeclaredField("deposito");
        f.setAccessible(true);
        var dep = (net.minecraft.world.Container) f.get(be);
        OficiosTest.hasta(1500, () -> OficiosTest.cuantos(dep, bala) > 0);
        // what the owner finds in the deposit: 10 rounds of the rifle's ammo, the materials spent
        deposito(eva, puesto);
        int balas = 0, polvora = 0, cobre = 0;
        for (int i = 0; i < 27; i++) {
            ItemStack st = eva.containerMenu.getSlot(i).getItem();
            if (st.is(bala)) {
                balas += st.getCount();
                assertEquals("g2:bala", datos(st).getString("AmmoId"));
            }
            if (st.is(Items.GUNPOWDER)) polvora += st.getCount();
            if (st.is(Items.COPPER_INGOT)) cobre += st.getCount();
        }
        cerrar(eva);
        assertEquals(10, balas);
        assertEquals(1, polvora);
        assertEquals(0, cobre);
    }

    /** The motor list the server's scripts keep (KubeJS data, absent here), put in Motores' cache for a minute. */
    static void motores(String json) throws Exception {
        Field c = Motores.class.getDeclaredField("cache"), l = Motores.class.getDeclaredField("leido");
        c.setAccessible(true);
        l.setAccessible(true);
        c.set(null, JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("motores"));
        l.set(null, System.currentTimeMillis() + 60_000);
    }

    static String motor(int x, ServerPlayer dueno, int fuel, ServerPlayer... aut) {
        StringBuilder a = new StringBuilder();
        for (ServerPlayer p : aut) a.append(a.length() == 0 ? "" : ",").append('"').append(p.getUUID()).append('"');
        return "{\"dim\":\"minecraft:overworld\",\"x\":" + x + ",\"y\":64,\"z\":8500,\"fuel\":" + fuel
                + ",\"dueno\":\"" + dueno.getUUID() + "\",\"aut\":[" + a + "]}";
    }

    /** A 9-stick straw foundation laid with the plan on the floor block; the lines the player got. */
    static List<String> cimiento(ServerPlayer p, int x) {
        p.teleportTo(x + 0.5, 64, 8497.5);
        Mano.tener(p, new ItemStack(Construccion.PLANO.get()));
        p.getInventory().setItem(5, new ItemStack(Items.STICK, 9));
        int desde = Salida.LINEAS.size();
        Mano.bloque(p, new BlockPos(x, 63, 8500));
        return de(p, desde);
    }

    /** Runs the server to its next 10-minute mark (the tick counter is moved on, not ticked through). */
    static void diezMinutos() throws Exception {
        var srv = host().server;
        Field f = srv.getClass().getDeclaredField("tickCount");
        f.setAccessible(true);
        f.setInt(srv, (srv.getTickCount() / 12000 + 1) * 12000 - 1);
        host().ticks(1);
    }

    @Test
    void g22g27_deterioroYAreasDeMotor() throws Exception {
        ServerPlayer dora = jugador("G2_Dora", false), gil = jugador("G2_Gil", false), hugo = jugador("G2_Hugo", false);
        host().usar("G2_Dora");
        CampamentoTest.suelo(dora, 8700, 8500, 30);
        var m = host().mundo;
        try {
            // G27: Dora's lit motor at x 8700 lets Gil build; Hugo is kept out, bags included
            motores("{\"motores\":[" + motor(8700, dora, 50, gil) + "]}");
            assertTrue(cimiento(hugo, 8705).stream().anyMatch(l -> l.contains("protegida por el motor de otra base")));
            assertTrue(ObraTest.piezas(8705, 8500, 2).isEmpty());
            Mano.tener(hugo, new ItemStack(Construccion.SACO_ITEM.get()));
            int desde = Salida.LINEAS.size();
            Mano.bloque(hugo, new BlockPos(8712, 63, 8503));
            assertTrue(dijo(hugo, desde, "protegida por el motor de otra base"), de(hugo, desde).toString());
            assertTrue(m.getBlockState(new BlockPos(8712, 64, 8503)).isAir());
            assertTrue(cimiento(gil, 8705).stream().anyMatch(l -> l.contains("Cimiento de paja colocada")));
            assertTrue(cimiento(dora, 8695).stream().anyMatch(l -> l.contains("Cimiento de paja colocada")));
            // a stranger's pickaxe: the motor protects the base outside raid days
            Mano.tener(hugo, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("iron_pickaxe"))));
            desde = Salida.LINEAS.size();
            Mano.golpe(hugo, new BlockPos(8695, 64, 8500));
            assertEquals(!com.welvatec.core.clanes.Raids.abierto(), dijo(hugo, desde, "Base protegida por su motor"), de(hugo, desde).toString());
            // an engine without fuel protects nothing
            motores("{\"motores\":[" + motor(8700, dora, 0, gil) + "]}");
            assertTrue(cimiento(hugo, 8712).stream().anyMatch(l -> l.contains("Cimiento de paja colocada")));

            // G22: pieces older than an hour lose life every 10 minutes, unless a lit motor is near
            motores("{\"motores\":[" + motor(8700, dora, 50) + "]}");
            assertTrue(cimiento(dora, 8740).stream().anyMatch(l -> l.contains("colocada")));
            assertTrue(cimiento(dora, 8760).stream().anyMatch(l -> l.contains("colocada")));
            PiezasData d = PiezasData.de(m);
            PiezasData.Pieza cerca = d.en(new BlockPos(8695, 64, 8500).asLong()), vieja = d.en(new BlockPos(8740, 64, 8500).asLong()),
                    nueva = d.en(new BlockPos(8760, 64, 8500).asLong());
            cerca.puesta = vieja.puesta = System.currentTimeMillis() - 7_200_000L;
            diezMinutos();
            assertEquals(60, cerca.hp);
            assertEquals(57, vieja.hp);
            assertEquals(60, nueva.hp);
            vieja.hp = 2;
            diezMinutos();
            assertTrue(ObraTest.piezas(8740, 8500, 2).isEmpty());
            assertEquals(9, ObraTest.piezas(8760, 8500, 2).size());
        } finally {
            Motores.refrescar();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void g24_sacoTeletransportaTrasReaparecer() throws Exception {
        ServerPlayer kai = jugador("G2_Kai", false);
        host().usar("G2_Kai");
        CampamentoTest.suelo(kai, 8800, 8500, 4);
        Mano.tener(kai, new ItemStack(Construccion.SACO_ITEM.get()));
        Mano.bloque(kai, new BlockPos(8800, 63, 8500));
        String fila = comando(kai, "/saco lista").stream().filter(l -> l.contains("8800 64 8500")).findFirst().orElseThrow();
        int id = Integer.parseInt(fila.replaceAll(".*Saco (\\d+) .*", "$1"));
        // a minute on: the bag's ready time is moved back
        Method de = Class.forName("com.welvatec.core.construccion.Sacos").getDeclaredMethod("de", net.minecraft.server.MinecraftServer.class);
        de.setAccessible(true);
        Object sacos = de.invoke(null, host().server);
        Field lf = sacos.getClass().getDeclaredField("sacos");
        lf.setAccessible(true);
        List<Object> l = (List<Object>) lf.get(sacos);
        for (int i = 0; i < l.size(); i++) {
            Object s = l.get(i);
            var rc = s.getClass().getRecordComponents();
            Object[] v = new Object[rc.length];
            for (int k = 0; k < rc.length; k++) { rc[k].getAccessor().setAccessible(true); v[k] = rc[k].getAccessor().invoke(s); }
            if (!v[3].equals(kai.getUUID())) continue;
            v[4] = System.currentTimeMillis() - 1;
            var ctor = s.getClass().getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            l.set(i, ctor.newInstance(v));
        }
        kai.teleportTo(8830.5, 64, 8530.5);
        int desde = Salida.LINEAS.size();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(kai, false));
        assertTrue(dijo(kai, desde, "APARECER"), de(kai, desde).toString());
        desde = Salida.LINEAS.size();
        comando(kai, "/saco usar 999");
        assertTrue(dijo(kai, desde, "Ese saco ya no existe"), de(kai, desde).toString());
        desde = Salida.LINEAS.size();
        comando(kai, "/saco usar " + id);
        assertTrue(dijo(kai, desde, "Apareciste en tu saco " + id), de(kai, desde).toString());
        assertEquals(8800.5, kai.getX(), 0.01);
        assertEquals(8500.5, kai.getZ(), 0.01);
        desde = Salida.LINEAS.size();
        comando(kai, "/saco usar " + id);
        assertTrue(dijo(kai, desde, "justo después de reaparecer"), de(kai, desde).toString());
        // a respawn's choice lasts 60 s: past that, refused
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(kai, false));
        Field ef = sacos.getClass().getDeclaredField("ELEGIR");
        ef.setAccessible(true);
        ((Map<java.util.UUID, Long>) ef.get(null)).put(kai.getUUID(), System.currentTimeMillis() - 1);
        desde = Salida.LINEAS.size();
        comando(kai, "/saco usar " + id);
        assertTrue(dijo(kai, desde, "justo después de reaparecer"), de(kai, desde).toString());
    }

    static Zombie zombi(double x, double y, double z, ServerPlayer objetivo, Vec3 mov) {
        Zombie zb = new Zombie(EntityType.ZOMBIE, host().mundo);
        zb.setPos(x, y, z);
        host().mundo.addFreshEntity(zb);
        zb.setNoAi(true);
        zb.setTarget(objetivo);
        zb.setDeltaMovement(mov);
        return zb;
    }

    @Test
    @SuppressWarnings("unchecked")
    void g26_zombisTrepanYApilanTierra() throws Exception {
        ServerPlayer ivo = jugador("G2_Ivo", false);
        host().usar("G2_Ivo");
        var m = host().mundo;
        CampamentoTest.suelo(ivo, 8880, 8500, 8);
        for (int y = 64; y <= 72; y++) m.setBlock(new BlockPos(8880, y, 8500), Blocks.STONE.defaultBlockState(), 3);
        ivo.teleportTo(8880.5, 73, 8500.5);
        // a lone zombie, 9 blocks below, standing still 2 blocks off
        Zombie z = zombi(8882.5, 64, 8500.5, ivo, new Vec3(0, -0.1, 0));
        long dia = m.getDayTime();
        List<Zombie> todos = new java.util.ArrayList<>(List.of(z));
        try {
            m.setDayTime(1000);
            host().ticks(40);
            assertEquals(64, z.getY(), 0.01);
            // at night it raises itself on coarse dirt, one block at a time, six at most
            m.setDayTime(18000);
            host().ticks(200);
            assertEquals(70, z.getY(), 0.01);
            for (int y = 64; y < 70; y++) assertTrue(m.getBlockState(new BlockPos(8882, y, 8500)).is(Blocks.COARSE_DIRT), "y " + y);
            // breaking a pillar block drops nothing: the block just goes
            BlockPos top = new BlockPos(8882, 69, 8500);
            var ev = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(m, top, m.getBlockState(top), ivo));
            assertTrue(ev.isCanceled());
            assertTrue(m.getBlockState(top).isAir());
            // after 90 s the pillar goes by itself (its stored end time is moved back)
            Field tf = Class.forName("com.welvatec.core.construccion.ZombisTrepan").getDeclaredField("TEMPORALES");
            tf.setAccessible(true);
            ((Map<Long, Long>) tf.get(null)).replaceAll((k, v) -> 0L);
            host().ticks(20);
            for (int y = 64; y < 69; y++) assertTrue(m.getBlockState(new BlockPos(8882, y, 8500)).isAir(), "y " + y);

            // three zombies pressed against a wall climb it together; a lone one against it does not
            for (int y = 64; y <= 70; y++)
                for (int k = 8490; k <= 8510; k++) m.setBlock(new BlockPos(8860, y, k), Blocks.STONE.defaultBlockState(), 3);
            ivo.teleportTo(8860.5, 71, 8500.5);
            for (double k : new double[] {8499.8, 8500.5, 8501.2}) todos.add(zombi(8861.05, 64, k, ivo, new Vec3(-0.1, 0, 0)));
            Zombie solo = zombi(8861.05, 64, 8506.5, ivo, new Vec3(-0.1, 0, 0));
            todos.add(solo);
            host().ticks(60);
            for (Zombie t : todos.subList(1, 4)) assertTrue(t.getY() > 66, "" + t.getY());
            assertTrue(todos.get(1).getX() >= 8861 && todos.get(1).getX() < 8861.1, todos.get(1).getX() + " " + todos.get(1).getY());
            assertEquals(64, solo.getY(), 0.01);
        } finally {
            m.setDayTime(dia);
            todos.forEach(Zombie::discard);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void g16g19g32_dibujosDelClienteRegistradosYSinErrores() throws Exception {
        ServerPlayer lu = jugador("G2_Lu", false);
        host().usar("G2_Lu");
        CampamentoTest.suelo(lu, 8600, 8560, 4);
        var m = host().mundo;
        var mc = Minecraft.getInstance();
        // G16: the worker's renderer, healthy and wounded
        var ctx = new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(
                new net.minecraft.client.renderer.entity.EntityRenderDispatcher(mc.gameRenderer.getMainCamera()));
        var prov = (net.minecraft.client.renderer.entity.EntityRendererProvider) net.minecraft.client.renderer.entity.EntityRenderers.PROVIDERS
                .get(Campamento.CONTRATADO.get());
        assertNotNull(prov);
        var r = (net.minecraft.client.renderer.entity.EntityRenderer) prov.create(ctx);
        Contratado c = Campamento.CONTRATADO.get().create(m);
        c.moveTo(8601.5, 64, 8560.5, 0, 0);
        var pose = new com.mojang.blaze3d.vertex.PoseStack();
        var buf = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();
        r.render(c, 0f, 0.5f, pose, buf, 0xF000F0);
        assertNotNull(r.getTextureLocation(c));
        // G32 (and G28's engine): the block entity renderers the client registered
        BlockPos campo = new BlockPos(8603, 64, 8560), mot = new BlockPos(8597, 64, 8560);
        m.setBlock(campo, Base.CAMPO.get().defaultBlockState(), 3);
        m.setBlock(mot, Base.MOTOR.get().defaultBlockState(), 3);
        for (var e : List.of(Map.entry(Base.CAMPO_BE.get(), campo), Map.entry(Base.MOTOR_BE.get(), mot))) {
            var bp = (net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider) net.minecraft.client.renderer.blockentity
                    .BlockEntityRenderers.PROVIDERS.get(e.getKey());
            assertNotNull(bp);
            var br = (net.minecraft.client.renderer.blockentity.BlockEntityRenderer) bp.create(
                    new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context());
            br.render(m.getBlockEntity(e.getValue()), 0.5f, pose, buf, 0xF000F0,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
        // G19: the plan's outline while looking at a block with it in hand
        mc.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Construccion.PLANO.get()));
        mc.hitResult = new BlockHitResult(new Vec3(8600.5, 64, 8562.5), Direction.UP, new BlockPos(8600, 63, 8562), false);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose,
                net.minecraft.client.DeltaTracker.ZERO, mc.gameRenderer.getMainCamera(),
                new net.minecraft.client.renderer.culling.Frustum()));
        mc.hitResult = null;
    }
}
