// Stand-in for the game's RegistryFriendlyByteBuf: a growable netty buffer with the var-int helpers the mod uses.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

public class RegistryFriendlyByteBuf extends UnpooledHeapByteBuf {
    public RegistryFriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    public int readVarInt() { return ByteBufCodecs.readVarInt(this); }

    public RegistryFriendlyByteBuf writeVarInt(int v) {
        ByteBufCodecs.writeVarInt(this, v);
        return this;
    }
}
