// Stand-in for the game API: what a text component holds (literal text or a translation).
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
