/*
 * Turns the mod's loaded server config into TOML text, sends it as UTF-8 bytes to every client,
 * and hands it to ShinColleConfigScreen there. snapshot accepts only the shincolle SERVER config,
 * and broadcast routes the result through ShinColleNetwork.sendToAll. The array is cloned on
 * construction and again by the accessor, so callers never hold the array the message writes.
 */
package com.brirera.shincolle.network;

import com.electronwill.nightconfig.toml.TomlWriter;
import com.brirera.shincolle.client.screen.ShinColleConfigScreen;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries the complete ShinColle server config so clients can show the values
 * governing the world they are joining.
 */
public record ServerConfigSyncMessage(String filename, byte[] data) {

    public static final int MAX_BYTES = 1024 * 1024;

    public ServerConfigSyncMessage {
        // These caps match the limits given to writeUtf, readUtf and readByteArray, so any message
        // that constructs can also be encoded and decoded.
        if (filename.length() > 128 || data.length > MAX_BYTES) {
            throw new IllegalArgumentException("Config too large");
        }
        data = data.clone();
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    public static ServerConfigSyncMessage snapshot(ModConfig config) {
        if (config.getType() != ModConfig.Type.SERVER || !"shincolle".equals(config.getModId())) {
            throw new IllegalArgumentException("Expected ShinColle world config");
        }
        return new ServerConfigSyncMessage(config.getFileName(), new TomlWriter()
                .writeToString(config.getLoadedConfig().config()).getBytes(StandardCharsets.UTF_8));
    }

    public static void broadcast(ModConfig config) {
        ShinColleNetwork.sendToAll(snapshot(config));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(filename, 128);
        buf.writeByteArray(data);
    }

    public static ServerConfigSyncMessage decode(FriendlyByteBuf buf) {
        return new ServerConfigSyncMessage(buf.readUtf(128), buf.readByteArray(MAX_BYTES));
    }

    void handle(IPayloadContext context) {
        ShinColleConfigScreen.accept(this);
    }
}
