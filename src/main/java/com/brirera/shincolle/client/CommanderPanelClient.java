/*
 * Sends a panel request to the server on each usable hotkey press and turns each DATA reply into a
 * screen: a faction selector while the tag's Faction equals FactionHelper.NONE, otherwise the
 * commander screen. A reply that finds either of those screens already open updates it in place
 * instead. A selector reply flagged Ask that arrives while another screen is up, or as a refresh,
 * is parked in pending, and the end-of-tick handler opens it once the screen is free.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.gui.CommanderScreen;
import com.brirera.shincolle.client.gui.FactionChoiceScreen;
import com.brirera.shincolle.client.legacy.Keyboard;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.utility.FactionHelper;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;

/**
 * Client half of the panel.
 *
 * <p>The hotkey just asks; the server decides what to show, and the
 * {@link CommanderPanelPackets#DATA} reply decides which screen opens.</p>
 */
@Environment(EnvType.CLIENT)
public final class CommanderPanelClient {

    /**
     * Null until init registers it; the tick handler registered in init reads it.
     */
    public static KeyMapping KEY;

    /** Reply held until the player finishes closing whatever is open. */
    private static CompoundTag pending;

    private CommanderPanelClient() {}

    public static void init() {
        KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.shincolle.commander", InputConstants.Type.KEYBOARD,
            Keyboard.toKey(10), LegacyClient.KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Every queued press is drained each tick, so presses made while a screen is open or
            // with no player are discarded, not replayed later.
            while (KEY.consumeClick()) {
                if (client.player != null && client.gui.screen() == null) {
                    ClientPlayNetworking.send(CommanderPanelPackets.OPEN,
                        PacketByteBufs.empty());
                }
            }
            // With no player, any held reply is dropped so it cannot pop up after leaving a world.
            if (client.player == null) {
                pending = null;
            } else if (pending != null && client.gui.screen() == null) {
                client.gui.setScreen(new FactionChoiceScreen(pending));
                // Cleared right after opening so the held reply is shown only once.
                pending = null;
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(CommanderPanelPackets.DATA,
            (client, handler, buf, sender) -> {
                CompoundTag tag = buf.readNbt();
                client.execute(() -> {
                    if (tag == null) {
                        return;
                    }
                    // A missing Faction key reads as 0.
                    boolean choose = tag.getIntOr("Faction", 0) == FactionHelper.NONE;
                    // A refresh never opens a screen by itself.
                    Screen screen = client.gui.screen();
                    if (screen instanceof FactionChoiceScreen s) {
                        // An open selector that receives a reply with a faction set closes, since
                        // the choice is already made.
                        if (!choose) {
                            client.gui.setScreen(null);
                        } else {
                            s.update(tag);
                        }
                        return;
                    }
                    if (client.gui.screen() instanceof CommanderScreen s) {
                        s.update(tag);
                        return;
                    }
                    if (client.gui.screen() != null
                            || tag.getBooleanOr("Refresh", false)) {
                        // Don't cut the player off to present the
                        // selector; hold it until the screen is free.
                        if (choose && tag.getBooleanOr("Ask", false)) {
                            // Only selector replies flagged Ask are held; a newer one replaces an
                            // older one, and commander replies are dropped here.
                            pending = tag;
                        }
                        return;
                    }
                    // Reached only with no screen open and no Refresh flag.
                    client.gui.setScreen(choose
                        ? new FactionChoiceScreen(tag)
                        : new CommanderScreen(tag));
                });
            });
    }
}
