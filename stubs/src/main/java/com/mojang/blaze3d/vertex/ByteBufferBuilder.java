// Stand-in for the game's ByteBufferBuilder: a vertex memory block that holds nothing here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {
    }
}
