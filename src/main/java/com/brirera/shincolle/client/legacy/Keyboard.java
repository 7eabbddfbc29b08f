package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for {@code org.lwjgl.input.Keyboard}: maps GLFW key codes to the legacy (LWJGL 2) codes
 * the legacy code compares with, and back.
 */
@Environment(EnvType.CLIENT)
public final class Keyboard {

    /** Legacy code -> GLFW code; 0 where the legacy code has no key. */
    private static final int[] TO_GLFW = new int[256];

    static {
        int[] pairs = {1, 256, 12, 45, 13, 61, 14, 259, 15, 258, 26, 91, 27, 93, 28, 257, 29, 341,
                39, 59, 40, 39, 41, 96, 42, 340, 43, 92, 51, 44, 52, 46, 53, 47, 54, 344, 55, 332,
                56, 342, 57, 32, 58, 280, 69, 282, 70, 281, 74, 333, 78, 334, 83, 330, 87, 300,
                88, 301, 156, 335, 157, 345, 181, 331, 184, 346, 199, 268, 200, 265, 201, 266,
                203, 263, 205, 262, 207, 269, 208, 264, 209, 267, 210, 260, 211, 261};
        for (int i = 0; i < pairs.length; i += 2) TO_GLFW[pairs[i]] = pairs[i + 1];
        for (int i = 0; i < 9; i++) TO_GLFW[2 + i] = '1' + i;
        TO_GLFW[11] = '0';
        letters("QWERTYUIOP", 16);
        letters("ASDFGHJKL", 30);
        letters("ZXCVBNM", 44);
        for (int i = 0; i < 10; i++) TO_GLFW[59 + i] = 290 + i;
        int[] pad = {82, 79, 80, 81, 75, 76, 77, 71, 72, 73};
        for (int i = 0; i < 10; i++) TO_GLFW[pad[i]] = 320 + i;
    }

    private Keyboard() {}

    private static void letters(String row, int first) {
        for (int i = 0; i < row.length(); i++) TO_GLFW[first + i] = row.charAt(i);
    }

    /** Legacy code of a GLFW key, or 0 when it has none. */
    public static int fromKey(int glfwKey) {
        for (int i = 1; i < TO_GLFW.length; i++) if (TO_GLFW[i] == glfwKey) return i;
        return 0;
    }

    /** GLFW key of a legacy code, or -1 (unknown key) when it has none. */
    public static int toKey(int legacyKey) {
        int k = legacyKey > 0 && legacyKey < TO_GLFW.length ? TO_GLFW[legacyKey] : 0;
        return k == 0 ? -1 : k;
    }

    public static boolean isKeyDown(int legacyKey) {
        int k = toKey(legacyKey);
        return k >= 0 && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), k);
    }
}
