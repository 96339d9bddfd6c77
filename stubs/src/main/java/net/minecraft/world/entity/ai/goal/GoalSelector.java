// Stand-in for the game's GoalSelector: keeps a mob's goals by priority and runs them each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    /** A goal with its priority (lower runs first) and whether it is running. */
    private static final class Entrada {
        final int prioridad;
        final Goal goal;
        boolean corriendo;

        Entrada(int prioridad, Goal goal) {
            this.prioridad = prioridad;
            this.goal = goal;
        }
    }

    private final List<Entrada> entradas = new ArrayList<>();
    private final Map<Goal.Flag, Entrada> ocupados = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        int i = 0;
        while (i < entradas.size() && entradas.get(i).prioridad <= priority) i++;
        entradas.add(i, new Entrada(priority, goal));
    }

    /**
     * Stops running goals that can no longer go on, starts the goals that can run (a goal may take a
     * flag from a running goal of a worse priority), then ticks every running goal.
     */
    public void tick() {
        for (Entrada e : List.copyOf(entradas)) {
            if (e.corriendo && !e.goal.canContinueToUse()) parar(e);
        }
        for (Entrada e : List.copyOf(entradas)) {
            if (e.corriendo || !puedeTomar(e) || !e.goal.canUse()) continue;
            for (Goal.Flag f : e.goal.getFlags()) {
                Entrada otro = ocupados.get(f);
                if (otro != null && otro.corriendo) parar(otro);
                ocupados.put(f, e);
            }
            e.corriendo = true;
            e.goal.start();
        }
        for (Entrada e : List.copyOf(entradas)) {
            if (e.corriendo) e.goal.tick();
        }
    }

    private boolean puedeTomar(Entrada e) {
        for (Goal.Flag f : e.goal.getFlags()) {
            Entrada otro = ocupados.get(f);
            if (otro == null || !otro.corriendo) continue;
            if (otro.prioridad <= e.prioridad || !otro.goal.isInterruptable()) return false;
        }
        return true;
    }

    private void parar(Entrada e) {
        e.corriendo = false;
        e.goal.stop();
        ocupados.values().removeIf(x -> x == e);
    }
}
