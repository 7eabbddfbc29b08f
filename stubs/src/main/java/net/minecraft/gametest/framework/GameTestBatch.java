// Stand-in for the game API: the tests of one batch with the hooks run before and after it.
package net.minecraft.gametest.framework;

import java.util.Collection;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;

public record GameTestBatch(String name, Collection<GameTestInfo> gameTestInfos, Consumer<ServerLevel> beforeBatchFunction,
        Consumer<ServerLevel> afterBatchFunction) {
}
