// Stand-in for the game API: the runner handed to test listeners (the game's runner is not rebuilt).
package net.minecraft.gametest.framework;

public class GameTestRunner {
}
