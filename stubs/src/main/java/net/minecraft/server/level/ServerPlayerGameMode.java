// Stand-in for the game's ServerPlayerGameMode: which game mode (survival, creative, ...) a player is in.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType modo = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return modo;
    }

    /** False when the player already is in that mode. */
    public boolean changeGameModeForPlayer(GameType nuevo) {
        if (nuevo == modo) return false;
        modo = nuevo;
        return true;
    }

    /** The player breaks the block: the break event may stop it; else it goes, with its drop unless in creative. */
    public boolean destroyBlock(BlockPos pos) {
        Level l = player.level();
        BlockState s = l.getBlockState(pos);
        if (s.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(l, pos, s, player)).isCanceled()) return false;
        return l.destroyBlock(pos, !player.isCreative(), player);
    }
}
