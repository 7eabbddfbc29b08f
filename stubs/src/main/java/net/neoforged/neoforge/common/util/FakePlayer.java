// Stand-in for the NeoForge API: a server player no one plays (machines acting as a player); it gets no messages.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) { super(level.getServer(), level, name); }

    @Override public void sendSystemMessage(Component message) {}

    @Override public void tick() {}
}
