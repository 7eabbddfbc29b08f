package com.brirera.shincolle.compat.inject;

public interface ServerPlayerExt {

    /**
     * Casts to ServerPlayer and reads through gameMode, so both must hold.
     */
    default net.minecraft.world.level.GameType shincolle$gameMode() { return ((net.minecraft.server.level.ServerPlayer) this).gameMode.getGameModeForPlayer(); }
}
