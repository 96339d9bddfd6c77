/*
 * Checks the refuge rules mostly by posting NeoForge events on the bus and reading whether the
 * mod's listeners cancel them, plus some real actions: joining entities, hurting, and ticking. The
 * first test makes a spawn-type zone of radius 20 at CENTRO. It walks through player damage, mob
 * spawns, clearing of stray animals, block edits by players and by creative staff, gunfire, and
 * explosions, first inside the zone and then 40 blocks east. The second test builds a Nether level
 * and shows the same x and z there get none of these rules. Each zone is deleted in finally
 * because zones persist on the shared host.
 */
package com.welvatec.e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.tacz.guns.api.event.common.GunShootEvent;
import com.welvatec.Arranque;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** E3, E4: the refuge (a spawn-type zone) shields players, keeps enemies out, and allows no building, fire, shots or blasts. */
class RefugioTest {
    /**
     * CENTRO sits at y 63, the floor height Lugar.suelo lays; players stand at y 64.
     */
    private static final BlockPos CENTRO = new BlockPos(5000, 63, 5800);

    /**
     * Posts the event and returns its cancelled flag; passing an event that is not cancellable
     * fails the cast with ClassCastException.
     */
    private static boolean cancela(net.neoforged.bus.api.Event e) {
        return ((net.neoforged.bus.api.ICancellableEvent) NeoForge.EVENT_BUS.post(e)).isCanceled();
    }

    @Test
    void elRefugioProtegeYNoDejaConstruirNiDisparar() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Guardia", true);
        ServerPlayer p = Arranque.jugador("E_Vecino", false);
        Lugar.suelo(CENTRO.getX(), CENTRO.getZ(), 3);
        // A second floor 40 blocks east lies outside the radius of 20 and is used for the outside
        // checks.
        Lugar.suelo(CENTRO.getX() + 40, CENTRO.getZ(), 1);
        op.teleportTo(CENTRO.getX() + 0.5, 64, CENTRO.getZ() + 0.5);
        Arranque.comando(op, "/zona crear e_refugio spawn 20 Refugio Cinco");
        p.teleportTo(CENTRO.getX() + 2.5, 64, CENTRO.getZ() + 0.5);
        // bajo is the floor block under the second player, who stands at CENTRO + 2.
        BlockPos bajo = CENTRO.offset(2, 0, 0);
        try {
            // no harm to players; an enemy there may still be hurt
            Zombie z = EntityType.ZOMBIE.create(h.mundo);
            z.moveTo(CENTRO.getX() + 3.5, 64, CENTRO.getZ() + 0.5);
            // addFreshEntity returns false when the join is refused, so the zombie never enters
            // the world.
            assertFalse(h.mundo.addFreshEntity(z), "no enemy joins inside");
            // hurt returns false and health stays at the full 20, so the damage is blocked
            // outright.
            assertFalse(p.hurt(z.damageSources().mobAttack(z), 5f));
            assertEquals(20f, p.getHealth());
            // The zombie can still be hurt: the shield covers players only.
            assertTrue(z.hurt(p.damageSources().mobAttack(p), 5f));
            // only spawns a player makes pass
            Villager vaca = EntityType.VILLAGER.create(h.mundo);
            // A NATURAL spawn at the centre is cancelled, while a SPAWN_EGG spawn there is
            // allowed.
            assertTrue(NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(vaca, h.mundo, CENTRO.getX(), 64, CENTRO.getZ(), MobSpawnType.NATURAL)).isSpawnCancelled());
            assertFalse(NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(vaca, h.mundo, CENTRO.getX(), 64, CENTRO.getZ(), MobSpawnType.SPAWN_EGG)).isSpawnCancelled());
            // a wild animal standing there is cleared within a second; a named one stays
            Villager salvaje = EntityType.VILLAGER.create(h.mundo), mascota = EntityType.VILLAGER.create(h.mundo);
            // Both villagers stand 5.5 and 6.5 blocks from the centre, well inside the radius.
            salvaje.moveTo(CENTRO.getX() + 5.5, 64, CENTRO.getZ() + 0.5);
            mascota.moveTo(CENTRO.getX() + 6.5, 64, CENTRO.getZ() + 0.5);
            mascota.setCustomName(net.minecraft.network.chat.Component.literal("Lola"));
            h.mundo.addFreshEntity(salvaje);
            h.mundo.addFreshEntity(mascota);
            // One second of ticks: the unnamed villager is removed, and the one with a custom name
            // stays.
            h.ticks(20);
            assertTrue(salvaje.isRemoved());
            assertFalse(mascota.isRemoved());
            // building, breaking, trampling, buckets and fire: refused for players, allowed to staff in creative
            assertTrue(cancela(new BlockEvent.BreakEvent(h.mundo, bajo, Blocks.STONE.defaultBlockState(), p)));
            assertTrue(cancela(new BlockEvent.EntityPlaceEvent(h.mundo, bajo.above(), Blocks.STONE.defaultBlockState(), p)));
            assertTrue(cancela(new BlockEvent.FarmlandTrampleEvent(h.mundo, bajo, Blocks.FARMLAND.defaultBlockState(), p)));
            // The player holds a bucket, then flint and steel, then bread; only the first two get
            // a right-click on the block refused, so the refusal depends on what is held.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BucketItem(new Item.Properties())));
            assertTrue(cancela(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, bajo)));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new FlintAndSteelItem(new Item.Properties())));
            assertTrue(cancela(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, bajo)));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD));
            assertFalse(cancela(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, bajo)));
            // Being an op is not enough: the break is still refused until the op switches to
            // creative, and survival is restored afterwards.
            assertTrue(cancela(new BlockEvent.BreakEvent(h.mundo, bajo, Blocks.STONE.defaultBlockState(), op)), "an op in survival is no staff");
            op.setGameMode(GameType.CREATIVE);
            assertFalse(cancela(new BlockEvent.BreakEvent(h.mundo, bajo, Blocks.STONE.defaultBlockState(), op)));
            op.setGameMode(GameType.SURVIVAL);
            // E4: no shots and no blasts centred there; blasts from outside spare its blocks
            ItemStack arma = new ItemStack(Items.BREAD);
            int antes = standin.Salida.LINEAS.size();
            assertTrue(cancela(new GunShootEvent(p, arma, LogicalSide.SERVER)));
            assertTrue(Arranque.dice(Arranque.de(p, antes), "(barra) En el Refugio no se dispara"));
            // An explosion centred on the refuge is cancelled before it starts.
            assertTrue(cancela(new ExplosionEvent.Start(h.mundo, new Explosion(h.mundo, null, CENTRO.getX(), 64, CENTRO.getZ(), 4f))));
            // The list must be mutable because Detonate listeners remove entries from it; a
            // List.of list would throw on removal.
            List<BlockPos> bloques = new ArrayList<>(List.of(bajo, CENTRO.offset(30, 0, 0)));
            // The blast is centred 25 blocks east, outside the zone, yet bajo inside the refuge is
            // dropped from its block list, while the block 30 blocks east is kept.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(h.mundo, new Explosion(h.mundo, null, CENTRO.getX() + 25, 64, CENTRO.getZ(), 8f), bloques, new ArrayList<>()));
            assertEquals(List.of(CENTRO.offset(30, 0, 0)), bloques);
            // At 40 blocks east the player is outside the zone, so the same shot and a blast there
            // are allowed.
            p.teleportTo(CENTRO.getX() + 40.5, 64, CENTRO.getZ() + 0.5);
            assertFalse(cancela(new GunShootEvent(p, arma, LogicalSide.SERVER)));
            assertFalse(cancela(new ExplosionEvent.Start(h.mundo, new Explosion(h.mundo, null, CENTRO.getX() + 40, 64, CENTRO.getZ(), 4f))));
        } finally {
            Arranque.comando(op, "/zona borrar e_refugio");
        }
    }

    /** The refuge's circle holds overworld coordinates: the same x z in the Nether is no refuge. */
    @Test
    void enElNetherLasMismasCoordenadasNoSonRefugio() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Viajero", true);
        // This refuge is placed 200 blocks south of CENTRO, away from the first test's circle.
        op.teleportTo(CENTRO.getX() + 0.5, 64, CENTRO.getZ() + 200.5);
        Arranque.comando(op, "/zona crear e_refugio2 spawn 20 Refugio Seis");
        try {
            // A fresh level keyed as the Nether; the same x and z in the overworld would be inside
            // the refuge just created.
            ServerLevel nether = new ServerLevel(h.server, Level.NETHER);
            BlockPos pos = CENTRO.offset(0, 0, 200);
            ServerPlayer p = Arranque.jugador("E_Infernal", false);
            p.teleportTo(nether, pos.getX() + 0.5, 64, pos.getZ() + 0.5, 0, 0);
            assertFalse(cancela(new GunShootEvent(p, new ItemStack(Items.BREAD), LogicalSide.SERVER)));
            assertFalse(cancela(new ExplosionEvent.Start(nether, new Explosion(nether, null, pos.getX(), 64, pos.getZ(), 4f))));
            // A mutable list again; when it comes back unchanged, the Detonate listeners spared
            // nothing.
            List<BlockPos> bloques = new ArrayList<>(List.of(pos));
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(nether, new Explosion(nether, null, pos.getX(), 64, pos.getZ(), 4f), bloques, new ArrayList<>()));
            assertEquals(List.of(pos), bloques);
            assertFalse(cancela(new BlockEvent.FarmlandTrampleEvent(nether, pos, Blocks.FARMLAND.defaultBlockState(), p)));
        } finally {
            Arranque.comando(op, "/zona borrar e_refugio2");
        }
    }
}
