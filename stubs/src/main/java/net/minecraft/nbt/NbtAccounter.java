// Stand-in for the game API: a size limit for reading NBT (the stand-in does not count).
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(); }
}
