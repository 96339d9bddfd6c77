// Stand-in for NeoForge's IPayloadContext: who a received payload is about, and a way to run work on the game thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server: the player who sent it; on the client: the client's own player. */
    Player player();

    /** Everything runs on one thread here, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
