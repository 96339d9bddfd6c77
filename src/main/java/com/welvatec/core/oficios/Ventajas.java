/*
 * Grants passive rewards from trade levels on two game events. alCosechar adds drops and
 * experience when a granjero breaks a fully grown crop; alCazar pays a cazador for each hostile
 * kill, with larger sums for tagged bosses, and may drop zone loot. Both read the level from
 * Oficios.nivel and do nothing at level 0 or below.
 */
package com.welvatec.core.oficios;

import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.contenido.FinDeSemana;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;

import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Pasivos por nivel de oficio (chequeos baratos, sin escaneos). */
public final class Ventajas {

    private Ventajas() {}

    private static final Random AZAR = new Random();

    /** Granjero: cosechas extra y más orbes. */
    @SubscribeEvent
    public static void alCosechar(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()) return;
        if (!(e.getLevel() instanceof net.minecraft.server.level.ServerLevel lvl)) return;
        // Only crops at max age count, so breaking young crops gives no bonus.
        if (!(e.getState().getBlock() instanceof CropBlock cultivo) || !cultivo.isMaxAge(e.getState())) return;
        int n = Oficios.nivel(p, "granjero");
        if (n <= 0) return;
        // la herramienta entra en los drops → la cosecha extra aplica fortuna
        if (AZAR.nextFloat() < 0.15f * n)
            for (ItemStack st : Block.getDrops(e.getState(), lvl, e.getPos(), null, p, p.getMainHandItem())) {
                // Only the first non-empty stack is spawned, as a copy; the chance above is 15 %
                // per level, so 45 % at level 3 and 75 % at level 5.
                if (st.isEmpty()) continue;
                lvl.addFreshEntity(new ItemEntity(lvl, e.getPos().getX() + 0.5, e.getPos().getY() + 0.5,
                        e.getPos().getZ() + 0.5, st.copy()));
                break;
            }
        // From level 3, a 30 % chance of an orb worth 1 + n / 2 in integer division: 2 at level 3,
        // 3 at level 5.
        if (n >= 3 && AZAR.nextFloat() < 0.30f)
            lvl.addFreshEntity(new ExperienceOrb(lvl, e.getPos().getX() + 0.5, e.getPos().getY() + 0.5,
                    e.getPos().getZ() + 0.5, 1 + n / 2));
    }

    /** Cazador: paga por bajas. */
    @SubscribeEvent
    public static void alCazar(LivingDeathEvent e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || !(e.getEntity() instanceof Enemy)) return;
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel lvl)) return;
        int n = Oficios.nivel(p, "cazador");
        if (n <= 0) return;
        // A plain kill pays the level; a boss tag replaces this amount, it is not added to it.
        long pago = n;                                         // bono por mob
        Set<String> tags = e.getEntity().getTags();
        if (tags.contains("welvatec_jefe")) {
            boolean mini = tags.stream().anyMatch(t -> t.equals("welvatec_jefe_guardian") || t.equals("welvatec_jefe_sargento")
                    || t.equals("welvatec_jefe_bombero") || t.equals("welvatec_jefe_vomiton"));
            // Mini bosses pay 80 per level and other bosses 250, so a level 2 cazador gets 160 or
            // 500 before the weekend bonus, and the message shows that pre-bonus sum.
            pago = mini ? 80L * n : 250L * n;                   // bono extra de jefe (mini o mayor)
            p.sendSystemMessage(Msg.ok("Bono de cazador: +$" + pago + "."));
        }
        pago = FinDeSemana.aplicar(pago);                       // con el bono de fin de semana
        Economia.get().sumar(p.getUUID(), pago);
        // Loot chance is 4 % per level, using the zone level where the mob died, at least 1.
        if (AZAR.nextFloat() < 0.04f * n) {
            int nivel = Math.max(1, Zonas.nivel(e.getEntity().getX(), e.getEntity().getZ()));
            for (ItemStack st : Cofres.botinNivel(nivel, false, 1))
                lvl.addFreshEntity(new ItemEntity(lvl, e.getEntity().getX(), e.getEntity().getY() + 0.5, e.getEntity().getZ(), st));
        }
    }
}
