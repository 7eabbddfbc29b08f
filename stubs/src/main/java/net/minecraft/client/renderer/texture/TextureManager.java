// Stand-in for the game API: binds textures by location; the stand-in loads none.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
