// Stand-in for the game API: a full-window overlay such as the loading overlay (the stand-in shows none).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
