// Stand-in for the game API: one registered game test as the test server receives it.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public record TestFunction(String batchName, String testName, String structureName, int maxTicks, int maxAttempts,
        boolean skyAccess, Consumer<GameTestHelper> function) {
}
