// Stand-in for the game API: a compiled shader program, named only.
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {}
