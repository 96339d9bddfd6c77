// Stand-in for the game's PlayerModel: the humanoid bones plus the outer skin layer bones.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    /**
     * The slim flag is ignored here, unlike the game's model, which stores it.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
    }
}
