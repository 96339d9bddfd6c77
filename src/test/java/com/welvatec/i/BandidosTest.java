/*
 * Tests for bandit gangs that need gun data. Before the tests, a minimal IGun item is registered
 * under the gun item id and TimelessAPI.GUNS is filled with a table of gun indexes; afterwards the
 * table is cleared and every bandit in every level is discarded. The first test covers command
 * permissions, placement in front of the operator, the shared gang id, the gun and magazine each
 * bandit carries, targeting, retreat to cover with healing, shooting, voice lines, damage rules
 * and clearing. The second runs the periodic spawner near several players and checks gang size,
 * spawn distance, the grace period for new players and despawn once players leave. Edits to
 * TimelessAPI.GUNS made by one test stay in place until sinPack clears it.
 */
package com.welvatec.i;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.welvatec.Arranque;
import com.welvatec.core.bandidos.Bandido;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** I12: bandit gangs with TACZ guns: spawn, fight, cover, voices, alert, /bandidos. */
class BandidosTest {
    /** TACZ's gun item: the gun id and its rounds live in the stack's custom data. */
    static final class Arma extends Item implements IGun {
        Arma() { super(new Item.Properties()); }

        /**
         * Returns a copy of the stack's custom data, or a new empty tag when the stack has none,
         * so reads never hit a null tag.
         */
        static CompoundTag tag(ItemStack s) {
            CustomData d = s.get(DataComponents.CUSTOM_DATA);
            return d == null ? new CompoundTag() : d.copyTag();
        }

        public ResourceLocation getGunId(ItemStack gun) { return ResourceLocation.parse(tag(gun).getString("GunId")); }

        public int getCurrentAmmoCount(ItemStack gun) { return tag(gun).getInt("GunCurrentAmmoCount"); }

        /**
         * Because tag hands back a copy, the changed count has to be written back with
         * CustomData.set or the stack would keep its old ammo.
         */
        public void setCurrentAmmoCount(ItemStack gun, int count) {
            CompoundTag t = tag(gun);
            t.putInt("GunCurrentAmmoCount", count);
            CustomData.set(DataComponents.CUSTOM_DATA, gun, t);
        }
    }

    /**
     * The ammo id that every gun declared by pack uses.
     */
    static final ResourceLocation MMG = ResourceLocation.parse("tacz:9mm");

    /** What TACZ's gun pack declares for the guns the bandits carry. */
    static void pack(Bolt bolt) {
        // Each row starts with a gun type followed by gun names. Every name is registered as
        // tacz:<name> with that type, and the loop starts at index 1 to skip the type. Pistols get
        // a 17-round magazine and all others 30: {"shotgun","m1014","aa12"} yields tacz:m1014 and
        // tacz:aa12, typed "shotgun", 30 rounds each. Calling pack again with another bolt
        // overwrites every entry in place.
        String[][] tipos = {
                {"pistol", "glock_17", "m1911", "cz75", "p320", "m9a4"},
                {"smg", "uzi", "hk_mp5a5", "ump45", "vector45"},
                {"shotgun", "m1014", "aa12"},
                {"rifle", "sks_tactical", "ak47", "m4a1", "m16a4", "aug", "type_81", "hk416d", "scar_l", "g36k", "mk14", "fn_fal"},
                {"mg", "rpk"}};
        for (String[] t : tipos)
            for (int i = 1; i < t.length; i++)
                TimelessAPI.GUNS.put(ResourceLocation.parse("tacz:" + t[i]), new CommonGunIndex(t[0],
                        new GunData(MMG, t[0].equals("pistol") ? 17 : 30, bolt, List.of(FireMode.SEMI, FireMode.AUTO))));
    }

    @BeforeAll
    static void gunPack() {
        Arranque.host();
        ResourceLocation id = ResourceLocation.parse("tacz:modern_kinetic_gun");
        // The id may already be registered by an earlier run in the same JVM, and registering it a
        // second time would fail.
        if (!BuiltInRegistries.ITEM.containsKey(id)) BuiltInRegistries.ITEM.register(id, new Arma());
        pack(Bolt.CLOSED_BOLT);
    }

    @AfterAll
    static void sinPack() {
        TimelessAPI.GUNS.clear();
        // The box spans the whole horizontal world range and heights -64 to 320, so bandits
        // anywhere in any level are discarded.
        for (ServerLevel l : Arranque.host().server.getAllLevels())
            for (Bandido b : l.getEntitiesOfClass(Bandido.class, new net.minecraft.world.phys.AABB(-3e7, -64, -3e7, 3e7, 320, 3e7), x -> true))
                b.discard();
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object o, Class<?> c, String nombre) {
        try {
            Field f = c.getDeclaredField(nombre);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lays stone at y = 63 over a square of side 2r+1 (49 by 49 for r = 24), so mobs stand at y =
     * 64.
     */
    static void suelo(ServerLevel l, int x0, int z0, int r) {
        for (int x = x0 - r; x <= x0 + r; x++)
            for (int z = z0 - r; z <= z0 + r; z++)
                l.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
    }

    static List<Bandido> cerca(ServerPlayer p, double r) {
        // Only living bandits are returned, so discarded or dead ones do not count.
        return p.serverLevel().getEntitiesOfClass(Bandido.class, p.getBoundingBox().inflate(r), b -> b.isAlive());
    }

    @Test
    void i12BandaPeleaCoberturaVocesYComandos() {
        Host h = Arranque.host();
        int x0 = 9200, z0 = 12500;
        suelo(h.mundo, x0, z0, 24);
        ServerPlayer op = Arranque.jugador("I2_Sheriff", true);
        ServerPlayer civil = Arranque.jugador("I2_Civil", false);
        h.usar("I2_Sheriff");
        op.teleportTo(h.mundo, x0 + 0.5, 64, z0 + 0.5, 0, 0);   // looking south (+z)
        op.getAbilities().invulnerable = true;   // the gang's bullets hit: the sheriff watches the fight unhurt
        // a non-op is refused; an out-of-range size is refused
        assertFalse(dice(Arranque.comando(civil, "/bandidos estado"), "bandidos en"));
        assertFalse(dice(Arranque.comando(civil, "/bandidos banda 2"), "aparecieron"));
        assertFalse(dice(Arranque.comando(op, "/bandidos banda 9"), "aparecieron"));
        // a pack with bolt-action guns only: nobody is placed
        pack(Bolt.MANUAL_ACTION);
        assertTrue(dice(Arranque.comando(op, "/bandidos banda 2"), "0 bandidos aparecieron"));
        pack(Bolt.CLOSED_BOLT);
        assertTrue(cerca(op, 40).isEmpty());
        // shotguns close in to 5 blocks, away from the cover built behind the bandit below: the pack drops them
        for (String s : new String[] {"m1014", "aa12"}) TimelessAPI.GUNS.remove(ResourceLocation.parse("tacz:" + s));

        // Game time before the spawn, compared later with each bandit's hablaLibre.
        long t0 = h.mundo.getGameTime();
        List<String> r = Arranque.comando(op, "/bandidos banda 3");
        assertTrue(dice(r, "3 bandidos aparecieron a 14 bloques delante tuyo"), r.toString());
        List<Bandido> banda = cerca(op, 30);
        assertEquals(3, banda.size());
        // All three bandits must carry the same banda UUID, meaning one gang.
        Set<UUID> ids = banda.stream().map(b -> (UUID) campo(b, Bandido.class, "banda")).collect(Collectors.toSet());
        assertEquals(1, ids.size());
        for (Bandido b : banda) {
            // 14 blocks ahead, ±3 on each axis, standing on the floor, with a declared gun and a full magazine
            assertEquals(64, b.getY(), 0.01);
            // The 3.6 bound allows 0.6 beyond the ±3 spread on each axis around the point 14
            // blocks south of the operator.
            assertTrue(Math.abs(b.getX() - op.getX()) <= 3.6 && Math.abs(b.getZ() - (op.getZ() + 14)) <= 3.6, b.position().toString());
            ItemStack arma = b.getMainHandItem();
            IGun g = IGun.getIGunOrNull(arma);
            assertNotNull(g, arma.toString());
            var idx = TimelessAPI.getCommonGunIndex(g.getGunId(arma)).orElseThrow();
            assertEquals(idx.getType(), campo(b, Bandido.class, "tipoArma"));
            // cargador must equal the declared magazine size, 17 or 30 here, and the stack's
            // current count must match it, so the magazine starts full.
            assertEquals(idx.getGunData().getAmmoAmount(), (int) campo(b, Bandido.class, "cargador"));
            assertEquals(idx.getGunData().getAmmoAmount(), g.getCurrentAmmoCount(arma));
            assertTrue(b.piel() >= 0 && b.piel() < 6);
        }
        assertTrue(dice(Arranque.comando(op, "/bandidos estado"), "3 bandidos en 1 bandas"));

        // they spot the player, the whole gang takes him as target and the alert shows
        Arranque.hastaQue(() -> banda.stream().allMatch(b -> b.getTarget() == op));
        // A null target reads the static client title, which must show the gang alert.
        assertEquals("⚠ ¡BANDIDOS!", campo(null, com.welvatec.core.cliente.CineCliente.class, "titulo"));

        // a badly hurt bandit stops shooting, runs behind the wall and heals there
        Bandido a = banda.get(0), c = banda.get(1);
        // a wall 3 blocks behind it, as seen from the player
        net.minecraft.world.phys.Vec3 v = a.position().subtract(op.position()).multiply(1, 0, 1);
        net.minecraft.world.phys.Vec3 centro = op.position().add(v.normalize().scale(v.length() + 3)), lado = new net.minecraft.world.phys.Vec3(-v.z, 0, v.x).normalize();
        for (double k = -9; k <= 9; k += 0.5)
            for (int y = 64; y <= 67; y++)
                h.mundo.setBlock(BlockPos.containing(centro.add(lado.scale(k)).add(0, y - 64, 0)), Blocks.STONE.defaultBlockState(), 3);
        // The bandit must still see the player here, so the wall is behind it and any loss of
        // sight later comes from its own movement.
        assertTrue(a.getSensing().hasLineOfSight(op));
        a.hurt(a.damageSources().mobAttack(op), 20);
        // If 20 damage leaves it above 40% of max health, health is set to 10 so it counts as
        // badly hurt.
        if (a.getHealth() > a.getMaxHealth() * 0.4f) a.setHealth(10);
        float herida = a.getHealth();
        // a retreat while still shooting may also end out of sight: wait for the one that stops aiming
        Arranque.hastaQue(() -> !a.apunta() && a.getNavigation().isDone() && !a.getSensing().hasLineOfSight(op));
        // Health rising above the recorded value shows it is healing behind the wall.
        Arranque.hastaQue(() -> a.getHealth() > herida);   // 2 HP a second while in cover

        // the others shoot through the stand-in's gun path: rounds spent or a reload under way
        h.ticks(120);
        int tiros = 0;
        for (Bandido b : banda.subList(1, 3)) {
            int cargador = campo(b, Bandido.class, "cargador"), balas = campo(b, Bandido.class, "balas");
            int recargando = campo(b, Bandido.class, "recargando");
            // Shots are estimated as magazine size minus rounds left, plus one if a reload is
            // running: cargador 30, balas 24 and no reload count 6.
            tiros += cargador - balas + (recargando > 0 ? 1 : 0);
        }
        assertTrue(tiros > 0, "no shots");
        assertTrue(banda.stream().anyMatch(Bandido::apunta));
        // A hablaLibre later than t0 shows a voice line came after the gang appeared.
        assertTrue(banda.stream().anyMatch(b -> (long) campo(b, Bandido.class, "hablaLibre") > t0), "no voice line");

        // bandits hit players at half power and never each other
        op.getAbilities().invulnerable = false;
        float vida = op.getHealth();
        op.hurt(op.damageSources().mobAttack(c), 8);
        // 8 damage from a bandit costs the player only 4.
        assertEquals(vida - 4, op.getHealth(), 0.01);
        float vc = a.getHealth();
        // Damage from another bandit is refused: hurt returns false and health stays the same.
        assertFalse(a.hurt(a.damageSources().mobAttack(c), 8));
        assertEquals(vc, a.getHealth(), 0.01);

        // limpiar removes them all
        assertTrue(dice(Arranque.comando(op, "/bandidos limpiar"), "3 bandidos quitados"));
        assertTrue(dice(Arranque.comando(op, "/bandidos estado"), "0 bandidos en 0 bandas"));
    }

    @Test
    void i12BandaPeriodicaCercaDelJugadorYDespawn() {
        Host h = Arranque.host();
        // 18000 is midnight in day time.
        h.mundo.setDayTime(18000);   // night: 1.5× the chance
        List<ServerPlayer> ps = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three players stand 400 blocks apart, each on a stone floor of radius 56 (113 by 113
            // blocks).
            int x0 = 9200 + 400 * i, z0 = 14500;
            suelo(h.mundo, x0, z0, 56);
            ServerPlayer p = Arranque.jugador("I2_Vigia" + i, false);
            p.teleportTo(h.mundo, x0 + 0.5, 64, z0 + 0.5, 0, 0);
            ps.add(p);
        }
        ServerPlayer nuevo = ps.get(2);
        // 4000 ticks is past the 3600-tick (3 minute) mark, while the third player starts at a low
        // tickCount.
        for (ServerPlayer p : ps) if (p != nuevo) p.tickCount = 4000;   // online for over 3 minutes
        ServerPlayer con = null;
        // The loop runs at most 25 × 600 = 15000 ticks but only inspects ticks where the server
        // count mod 600 is 300, and stops as soon as one player has a gang within 60 blocks.
        for (int v = 0; v < 25 * 600 && con == null; v++) {
            h.ticks(1);
            if (h.server.getTickCount() % 600 != 300) continue;
            for (ServerPlayer p : ps) if (!cerca(p, 60).isEmpty()) con = p;
            // The new player's own tickCount keeps rising, so the grace check applies only until
            // it reaches 3600.
            if (nuevo.tickCount < 3600) assertTrue(cerca(nuevo, 60).isEmpty(), "grace for a new player");
        }
        assertNotNull(con, "no gang in 25 spawn rounds");
        List<Bandido> banda = cerca(con, 60);
        assertTrue(banda.size() >= 2 && banda.size() <= 5, "" + banda.size());
        for (Bandido b : banda) {
            // Horizontal distance only: every bandit must spawn between 30 and 58 blocks from its
            // player.
            double d = Math.sqrt(Math.pow(b.getX() - con.getX(), 2) + Math.pow(b.getZ() - con.getZ(), 2));
            assertTrue(d > 30 && d < 58, "" + d);
            assertNotNull(IGun.getIGunOrNull(b.getMainHandItem()));
        }
        // with no player within 96 blocks for six checks (~1 min) the gang goes away
        net.minecraft.world.phys.Vec3 donde = con.position();
        // A 1000-block move puts the player far past the 96-block range.
        con.teleportTo(h.mundo, con.getX(), 64, con.getZ() + 1000, 0, 0);
        // 1300 ticks is 65 s, a little past the despawn window.
        h.ticks(1300);
        assertTrue(h.mundo.getEntitiesOfClass(Bandido.class, new net.minecraft.world.phys.AABB(donde, donde).inflate(80), b -> b.isAlive()).isEmpty());
    }
}
