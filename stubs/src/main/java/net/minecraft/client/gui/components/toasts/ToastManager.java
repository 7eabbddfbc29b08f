// Stand-in for the game API: the pop-up notices in the corner of the screen (the stand-in shows none).
package net.minecraft.client.gui.components.toasts;

public class ToastManager {}
