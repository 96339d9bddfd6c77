// Stand-in for the game's MaceItem: the heavy weapon, with its tool and attribute defaults.
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;

public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }

    public static ItemAttributeModifiers createAttributes() {
        return new ItemAttributeModifiers(5.0, -3.4);
    }

    public static Tool createToolProperties() {
        return new Tool(1.0f, 2);
    }
}
