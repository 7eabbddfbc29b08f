/*
 * Keeps a TransporterScreen in step with the NBT snapshots the server sends on
 * TransporterHelper.DATA.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.gui.TransporterScreen;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.utility.TransporterHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;

/**
 * 客户端. 服务端发来的 NBT 快照转交 TransporterScreen (已打开则更新, 否则打开).
 */
@Environment(EnvType.CLIENT)
public final class TransporterClient {

    private TransporterClient() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(TransporterHelper.DATA, (mc, handler, buf, sender) -> {
            CompoundTag tag = buf.readNbt();
            mc.execute(() -> {
                // A null tag is dropped on the client thread without touching the current screen.
                if (tag == null) return;
                Screen current = mc.gui.screen();
                // An open TransporterScreen keeps its instance and only takes the new tag. Any
                // other screen, or no screen, is replaced by a new TransporterScreen built from
                // the tag.
                if (current instanceof TransporterScreen s) {
                    s.update(tag);
                } else {
                    mc.gui.setScreen(new TransporterScreen(tag));
                }
            });
        });
    }
}
