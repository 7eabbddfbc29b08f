// Stand-in for the game API: the name of the texture drawn where one is missing.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {}

    public static Identifier getLocation() { return LOCATION; }
}
