// Stand-in for the game's SkullBlockEntity: only its look-up of a player's profile by name.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.UUIDUtil;

public final class SkullBlockEntity {
    private SkullBlockEntity() {}

    /** No profile service is reachable here: the name resolves to its offline profile. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(String name) {
        return CompletableFuture.completedFuture(Optional.of(new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name)));
    }
}
