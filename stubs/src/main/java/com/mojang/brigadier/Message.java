// Stand-in for the brigadier API: a message text (the game's Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
