// Stand-in of the host (Minecraft): growable native memory for vertex data.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {

    public ByteBufferBuilder(int initialCapacity) {
    }

    @Override
    public void close() {
    }
}
