// Stand-in for the game API: the newer name of ResourceLocation (one thing under two names).
package net.minecraft.resources;

public class Identifier extends ResourceLocation {
    protected Identifier(String namespace, String path) { super(namespace, path); }
}
