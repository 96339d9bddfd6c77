// Stand-in for the game's BossEvent: a boss bar's id, name, progress, colour and look.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1f;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public enum BossBarColor {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    /**
     * Only PROGRESS and NOTCHED_10 exist in this stub, while the game's enum also has NOTCHED_6,
     * NOTCHED_12 and NOTCHED_20.
     */
    public enum BossBarOverlay {
        PROGRESS,
        NOTCHED_10
    }
}
