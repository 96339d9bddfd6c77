package com.welvatec.h;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.oficios.Oficios;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** H5–H11: engineer, police, chemist, hacker, medic, transporter, farmer and hunter. */
class OficiosExtraTest {

    /**
     * Joins the reply lines with newlines, so a single contains check can match text from any of
     * them.
     */
    static String todo(List<String> l) { return String.join("\n", l); }

    /**
     * Reads the player's balance from the Economia singleton by UUID; tests compare it before and
     * after an action to measure payments and charges.
     */
    static long saldo(ServerPlayer p) { return Economia.get().saldo(p.getUUID()); }

    /** An item of another mod (bandages, drugs), registered as that mod would. */
    static Item deOtroMod(String id) {
        // The item is registered only when the id is absent, so a second call with the same id
        // returns the item already in the registry instead of registering it again.
        ResourceLocation r = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.containsKey(r) ? BuiltInRegistries.ITEM.get(r)
                : BuiltInRegistries.ITEM.register(r, new Item(new Item.Properties()));
    }

    /**
     * Looks the id up in the item registry and builds a stack of n of it.
     */
    static ItemStack de(String id, int n) { return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), n); }

    /**
     * Every player made here stands at height 64; only x and z vary between calls.
     */
    static ServerPlayer en(String nombre, boolean op, double x, double z) {
        ServerPlayer p = jugador(nombre, op);
        p.teleportTo(x, 64, z);
        return p;
    }

    @Test
    void ingenieroRepara() {
        // The operator only grants trades; the engineer and the client stand two blocks apart.
        ServerPlayer adm = en("H_Taller", true, 8100, 8000);
        ServerPlayer ing = en("H_Ingeniera", false, 8100, 8000);
        ServerPlayer cli = en("H_Gastado", false, 8102, 8000);
        ItemStack espada = de("minecraft:iron_sword", 1);
        // With the iron sword's maximum damage of 250, a damage value of 200 leaves it badly worn,
        // so the repair has something to restore.
        espada.setDamageValue(200);
        cli.setItemInHand(InteractionHand.MAIN_HAND, espada);
        assertTrue(todo(comando(ing, "/reparar H_Gastado")).contains("Solo los Ingenieros reparan"));
        comando(adm, "/oficio dar H_Ingeniera ingeniero 2");
        // Once granted at level 2 but holding no iron ingot, the engineer is told the material is
        // needed instead of repairing.
        assertTrue(todo(comando(ing, "/reparar H_Gastado")).contains("Necesitas 1 lingote de hierro"));
        ing.getInventory().add(new ItemStack(Items.IRON_INGOT, 2));
        String r = todo(comando(ing, "/reparar H_Gastado"));
        // The reply must name the repair and the $20 payment; the full reply is the failure
        // message.
        assertTrue(r.contains("Reparaste el") && r.contains("+$20"), r);
        // Repair restores 40 percent of maximum damage, rounded up: for the iron sword, ceil(250 ×
        // 0.4) = 100, so 200 drops to 100.
        assertEquals(200 - (int) Math.ceil(espada.getMaxDamage() * 0.4), espada.getDamageValue());
        // With no target name the command replies about needing something worn.
        assertTrue(todo(comando(ing, "/reparar")).contains("algo gastado"));
        // An immediate second repair on the same client gets the cooldown reply.
        assertTrue(todo(comando(ing, "/reparar H_Gastado")).contains("enfriando"));
    }

    @Test
    void policiaCacheaYCobraAlBuscado() {
        // The seized goods are an item registered under another mod's namespace.
        Item droga = deOtroMod("addictives:h_hierba");
        ServerPlayer adm = en("H_Comisaria", true, 8200, 8000);
        ServerPlayer pol = en("H_Poli", false, 8200, 8000);
        ServerPlayer mal = en("H_Malo", false, 8201, 8000);
        ServerPlayer vic = en("H_Victima", false, 8202, 8000);
        assertTrue(todo(comando(pol, "/buscados")).contains("Solo la Policía"));
        comando(adm, "/oficio dar H_Poli policia 3");
        mal.getInventory().add(new ItemStack(droga, 20));
        String r = todo(comando(pol, "/cachear H_Malo"));
        // Searching a player who carries the 20 registered items seizes all 20 and pays the
        // officer $140.
        assertTrue(r.contains("Requisaste 20 cosas") && r.contains("+$140"), r);
        // The same suspect cannot be searched twice in a row, and an officer cannot search
        // himself.
        assertTrue(todo(comando(pol, "/cachear H_Malo")).contains("ya fue cacheado"));
        assertTrue(todo(comando(pol, "/cachear H_Poli")).contains("No puedes cachearte"));
        // a kill makes the killer wanted; the police see it and cash in by killing them
        vic.hurt(vic.damageSources().mobAttack(mal), 1000f);
        assertFalse(vic.isAlive());
        // After H_Malo kills the victim, the wanted list shows H_Malo.
        assertTrue(todo(comando(pol, "/buscados")).contains("H_Malo"));
        long antes = saldo(pol);
        // Marks the current end of Salida.LINEAS; the later Arranque.de(pol, desde) call is given
        // this index, so only output after this point is checked.
        int desde = standin.Salida.LINEAS.size();
        mal.hurt(mal.damageSources().mobAttack(pol), 1000f);
        assertTrue(todo(com.welvatec.Arranque.de(pol, desde)).contains("atrapó al buscado H_Malo"));
        // A lower bound is used because other income may arrive in the same step: 150 × 1.3 = 195.
        assertTrue(saldo(pol) - antes >= 195, "150 × 1.3");
        // Catching the wanted player clears the list.
        assertTrue(todo(comando(pol, "/buscados")).contains("No hay nadie buscado"));
        // Calls reaparecer on both players who were killed.
        vic.reaparecer();
        mal.reaparecer();
    }

    @Test
    void quimicoFabrica() {
        ServerPlayer adm = en("H_Decana", true, 8300, 8000);
        ServerPlayer q = en("H_Quimica", false, 8300, 8000);
        assertTrue(todo(comando(q, "/fabricar")).contains("Solo los Químicos"));
        comando(adm, "/oficio dar H_Quimica quimico 1");
        String lista = todo(comando(q, "/fabricar"));
        assertTrue(lista.contains("✔ Jabón x2") && lista.contains("🔒 Insulina"), lista);
        // Without ingredients the soap recipe reports what is missing; an unknown recipe name has
        // its own reply.
        assertTrue(todo(comando(q, "/fabricar jabon")).contains("Te falta: 3"));
        assertTrue(todo(comando(q, "/fabricar insulina")).contains("Necesitas Químico nivel 2"));
        assertTrue(todo(comando(q, "/fabricar veneno")).contains("Esa receta no existe"));
        q.getInventory().add(de("minecraft:bone_meal", 4));
        q.getInventory().add(de("minecraft:kelp", 1));
        // With 4 bone meal and 1 kelp the recipe yields 2 soap.
        assertTrue(todo(comando(q, "/fabricar jabon")).contains("Fabricaste 2 Jabón"));
        assertEquals(2, OficiosTestUtil.cuenta(q, Registro.JABON.get()));
        // Bone meal drops from 4 to 1, so one craft consumed 3 of it.
        assertEquals(1, OficiosTestUtil.cuenta(q, BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:bone_meal"))));
    }

    @Test
    void hackerHackeaYRastrea() {
        ServerPlayer adm = en("H_Jefe", true, 8400, 8000);
        ServerPlayer h = en("H_Hacker", false, 8400, 8000);
        // The agent stands 300 blocks south (greater z) of the hacker and only receives the
        // broadcast alarm.
        ServerPlayer pol = en("H_Agente", false, 8400, 8300);
        assertTrue(todo(comando(h, "/hackear")).contains("No tienes idea"));
        comando(adm, "/oficio dar H_Hacker hacker 2");
        comando(adm, "/oficio dar H_Agente policia 1");
        // Before any ATM block is nearby, the hack is refused with a hint to stand next to one.
        assertTrue(todo(comando(h, "/hackear")).contains("junto a un cajero"));
        // Puts an ATM two blocks east of the hacker; flag 3 both updates neighbours and notifies
        // clients.
        host().mundo.setBlock(new BlockPos(8402, 64, 8000), Registro.CAJERO.get().defaultBlockState(), 3);
        int desde = standin.Salida.LINEAS.size();
        assertTrue(todo(comando(h, "/hackear")).contains("Conectado al cajero. Quédate cerca 20 s"));
        // The alarm reaches a police player 300 blocks away and carries the ATM's coordinates.
        assertTrue(todo(com.welvatec.Arranque.de(pol, desde)).contains("ALARMA: están hackeando un cajero en X 8402 Z 8000"));
        assertTrue(todo(comando(h, "/hackear")).contains("Ya estás hackeando"));
        ServerPlayer h2 = en("H_Hacker2", false, 8400, 8000);
        comando(adm, "/oficio dar H_Hacker2 hacker 2");
        // A second hacker of the same level is refused while this ATM is already being hacked.
        assertTrue(todo(comando(h2, "/hackear")).contains("Alguien ya está hackeando este cajero"));
        // Moves the hacker 18 blocks from the ATM, then runs 20 ticks (one second) so the distance
        // check fires and the hack stops.
        h.teleportTo(8420, 64, 8000);
        desde = standin.Salida.LINEAS.size();
        host().ticks(20);
        assertTrue(todo(com.welvatec.Arranque.de(h, desde)).contains("Te alejaste del cajero"));
        // tracking: bearing to the target, $50
        long antes = saldo(h);
        String r = todo(comando(h, "/rastrear H_Agente"));
        // The agent is due south of the hacker at a z distance of 300, which gives the bearing and
        // distance in the reply.
        assertTrue(r.contains("Señal de H_Agente: al sur, unos 300 bloques"), r);
        // Tracking costs exactly $50; tracking oneself gets a separate reply.
        assertEquals(antes - 50, saldo(h));
        assertTrue(todo(comando(h, "/rastrear H_Hacker")).contains("Ya sabes dónde estás"));
    }

    @Test
    void medicoCura() {
        // The bandage is another mod's item, registered here under firstaid.
        Item venda = deOtroMod("firstaid:bandage");
        ServerPlayer adm = en("H_Directora", true, 8500, 8000);
        ServerPlayer med = en("H_Medica", false, 8500, 8000);
        ServerPlayer pac = en("H_Herido", false, 8501, 8000);
        assertTrue(todo(comando(med, "/curar H_Herido")).contains("Solo los Médicos"));
        comando(adm, "/oficio dar H_Medica medico 3");
        assertTrue(todo(comando(med, "/curar H_Herido")).contains("Necesitas una venda"));
        med.getInventory().add(new ItemStack(venda, 2));
        // Health 6 plus the 10 the heal gives is the 16 checked below; poison lasts 400 ticks at
        // amplifier 0.
        pac.setHealth(6);
        pac.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        String r = todo(comando(med, "/curar H_Herido"));
        // One heal adds health, removes harmful effects, grants regeneration and pays $45.
        assertTrue(r.contains("Curaste a H_Herido (+10 de vida · quitó efectos malos · regeneración) · +$45"), r);
        // No ticks run between the command and this check, so regeneration has not yet added
        // health beyond 6 + 10.
        assertEquals(16, pac.getHealth(), 0.01);
        assertFalse(pac.getActiveEffects().stream().anyMatch(e -> e.getEffect() == MobEffects.POISON));
        assertTrue(pac.getActiveEffects().stream().anyMatch(e -> e.getEffect() == MobEffects.REGENERATION));
        // A second heal right away gets the cooldown reply; healing oneself is refused.
        assertTrue(todo(comando(med, "/curar H_Herido")).contains("para volver a curar"));
        assertTrue(todo(comando(med, "/curar H_Medica")).contains("no se cura a sí mismo"));
    }

    @Test
    void transportistaEntregaAtiempo() {
        ServerPlayer adm = en("H_Brasas", true, 8600, 8400);
        // The operator creates the point entregaH with radius 5 at his own position, 400 blocks
        // south of where the driver starts, then moves away.
        comando(adm, "/oficio punto entregaH 5");
        adm.teleportTo(8600, 64, 8000);
        ServerPlayer t = en("H_Camionero", false, 8600, 8000);
        assertTrue(todo(comando(t, "/reparto")).contains("Solo los Transportistas"));
        comando(adm, "/oficio dar H_Camionero transportista 1");
        assertTrue(todo(comando(t, "/reparto cancelar")).contains("No llevas ningún paquete"));
        String r = todo(comando(t, "/reparto"));
        // The captured suffix is appended to "entrega" to rebuild the point's name, e.g. "Punto de
        // entrega H:" gives entregaH.
        Matcher m = Pattern.compile("Llévalo a Punto de entrega (\\S+):").matcher(r);
        assertTrue(m.find(), r);
        // The returned array holds x, y, z, then the radius at index 3.
        double[] pt = Oficios.punto("entrega" + m.group(1));
        // Asking again while carrying a parcel gets the "already carrying" reply instead of a new
        // job.
        assertTrue(todo(comando(t, "/reparto")).contains("Llevas un paquete"));
        // drive there in steps of 50 blocks, one second each
        int desde = standin.Salida.LINEAS.size();
        double x = t.getX(), z = t.getZ();
        // Steps stop as soon as the delivery message appears, or after 200 steps.
        for (int i = 1; i <= 200 && !todo(com.welvatec.Arranque.de(t, desde)).contains("Reparto entregado"); i++) {
            // k scales the remaining vector to at most 50 blocks, e.g. d = 120 gives k ≈ 0.417 and
            // a 50 block step, while d = 30 gives k = 1 and lands on the point; max(d, 1) avoids
            // dividing by zero at the point.
            double d = Math.hypot(pt[0] - x, pt[2] - z), k = Math.min(1, 50 / Math.max(d, 1));
            x += (pt[0] - x) * k;
            z += (pt[2] - z) * k;
            // Moves the driver to the point's own height, then runs 20 ticks per step.
            t.teleportTo(x, pt[1], z);
            host().ticks(20);
        }
        String fin = todo(com.welvatec.Arranque.de(t, desde));
        // The delivery must be reported and the message must not contain "abollado".
        assertTrue(fin.contains("Reparto entregado") && !fin.contains("abollado"), fin);
        // Right after a delivery a new job is refused while the next parcel is prepared.
        assertTrue(todo(comando(t, "/reparto")).contains("preparando el siguiente paquete"));
    }

    @Test
    void granjeroYCazador() {
        ServerPlayer adm = en("H_Hacendada", true, 8700, 8000);
        ServerPlayer g = en("H_Granjera", false, 8700, 8000);
        // An unregistered crop block whose state at AGE 7, the crop's top age, is passed to the
        // break event.
        CropBlock trigo = new CropBlock(BlockBehaviour.Properties.of());
        var maduro = trigo.defaultBlockState().setValue(CropBlock.AGE, 7);
        comando(adm, "/oficio dar H_Granjera granjero 5");
        // The box spans 20 blocks in x, 30 in height and 20 in z around the farmer, to catch
        // dropped orbs.
        AABB zona = new AABB(8690, 50, 7990, 8710, 80, 8010);
        // Posts break events directly, without removing a block, up to 40 times, stopping at the
        // first experience orb found in the box.
        for (int i = 0; i < 40 && host().mundo.getEntitiesOfClass(ExperienceOrb.class, zona).isEmpty(); i++)
            NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(host().mundo, new BlockPos(8700, 64, 8001), maduro, g));
        assertFalse(host().mundo.getEntitiesOfClass(ExperienceOrb.class, zona).isEmpty(), "orbes del granjero 5");
        // hunter: paid per hostile mob killed
        comando(adm, "/oficio dar H_Granjera cazador 3");
        long antes = saldo(g);
        Zombie z = new Zombie(EntityType.ZOMBIE, host().mundo);
        z.setPos(8700, 64, 8003);
        host().mundo.addFreshEntity(z);
        // A 1000 damage hit credited to the hunter kills the zombie, which should pay at least 3.
        z.hurt(z.damageSources().mobAttack(g), 1000f);
        assertFalse(z.isAlive());
        assertTrue(saldo(g) - antes >= 3, "cazador 3 cobra 3 por baja");
    }
}
