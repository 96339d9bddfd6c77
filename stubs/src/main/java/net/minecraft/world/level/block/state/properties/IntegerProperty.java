// Stand-in for the game's IntegerProperty: a block-state property over a range of whole numbers.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) { super(name, range(min, max)); }

    private static List<Integer> range(int min, int max) {
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range " + min + ".." + max);
        List<Integer> r = new ArrayList<>();
        for (int i = min; i <= max; i++) r.add(i);
        return r;
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
