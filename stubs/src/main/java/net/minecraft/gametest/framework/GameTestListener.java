// Stand-in for the game API: told of a test's structure load, pass, failure and rerun.
package net.minecraft.gametest.framework;

public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);

    void testPassed(GameTestInfo info, GameTestRunner runner);

    void testFailed(GameTestInfo info, GameTestRunner runner);

    void testAddedForRerun(GameTestInfo original, GameTestInfo rerun, GameTestRunner runner);
}
