// Stand-in for the game's TicketType: the kind of a ticket that holds chunks loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public final class TicketType<T> {
    public static final TicketType<ChunkPos> FORCED = new TicketType<>();
}
