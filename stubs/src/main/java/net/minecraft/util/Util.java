// Stand-in for the game API: the newer name of net.minecraft.Util (same helpers).
package net.minecraft.util;

public class Util extends net.minecraft.Util {
    private Util() {}
}
