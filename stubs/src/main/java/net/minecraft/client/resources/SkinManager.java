// Stand-in for the game's SkinManager: every profile gets the default skin at once.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(PlayerSkin.DEFAULT);
    }
}
