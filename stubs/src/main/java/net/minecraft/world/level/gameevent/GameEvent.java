// Stand-in for the game's GameEvent: a named world happening that sculk could hear (ignored here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name) {
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open"));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close"));
}
