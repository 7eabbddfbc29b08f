// Stand-in for the game API: the game's test server type (not rebuilt: it only holds its queued batches).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
    private final List<GameTestBatch> testBatches;

    public GameTestServer(Collection<GameTestBatch> testBatches) { this.testBatches = new ArrayList<>(testBatches); }
}
