package com.brirera.shincolle.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.nbt.CompoundTag;

/**
 * The commander panel while the player has no faction (Faction -1): its general page shows the
 * join buttons. A distinct type, so the client closes it once a faction is set.
 */
@Environment(EnvType.CLIENT)
public class FactionChoiceScreen extends CommanderScreen {

    public FactionChoiceScreen(CompoundTag data) {
        super(data);
    }
}
