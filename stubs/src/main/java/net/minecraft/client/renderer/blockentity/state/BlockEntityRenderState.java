// Stand-in for the game API (newer shape): what a frame draws of one block entity.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    public int lightCoords = 0xF000F0;
}
