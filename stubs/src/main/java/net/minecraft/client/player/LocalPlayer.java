// Stand-in for the game API: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();

    /** The client end of the connection to the server this player is on. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        connection = new net.minecraft.client.multiplayer.ClientPacketListener(level);
    }
}
