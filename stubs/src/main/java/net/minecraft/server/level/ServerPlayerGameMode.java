// Stand-in for the game API: a server player's game mode and block breaking (the block-break event comes first).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        return true;
    }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /** The player breaks the block: unless a listener cancels the break event, it is destroyed (dropping its items outside creative). */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !CommonHooks.onBlockBreak(level, pos, state, player)) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!level.destroyBlock(pos, !isCreative(), player)) return false;
        net.fabricmc.fabric.impl.FabricHost.afterBlockBreak(level, player, pos, state, blockEntity);
        return true;
    }
}
