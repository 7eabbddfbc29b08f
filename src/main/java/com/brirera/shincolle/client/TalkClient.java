/*
 * Opens a TalkScreen from the NBT the server sends on Talk.DATA.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.gui.TalkScreen;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.story.Talk;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.nbt.CompoundTag;

/**
 * 客户端. 服务端发来的 NBT 转交 TalkScreen 对白界面.
 */
@Environment(EnvType.CLIENT)
public final class TalkClient {

    private TalkClient() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(Talk.DATA, (mc, handler, buf, sender) -> {
            // The tag is read inside the receiver, and the screen is opened in a task queued with
            // mc.execute; a null tag or a missing player skips it.
            CompoundTag tag = buf.readNbt();
            mc.execute(() -> {
                if (tag != null && mc.player != null) {
                    mc.gui.setScreen(new TalkScreen(tag));
                }
            });
        });
    }
}
