/*
 * Changes story, faction and raid state through commands, forces a full save, and reads each
 * record back through a fresh DimensionDataStorage on the world's data folder. This makes the
 * values come from the saved files rather than the live objects. It checks 7 orders done, merit
 * 120, the raid base at the player's block, and NONE for an unknown UUID. It then shows that a
 * commander level set by command survives removing the player and placing a new ServerPlayer with
 * the same profile.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.FactionData;
import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.utility.CommanderHelper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.junit.jupiter.api.Test;

/** Story, faction and raid state written by a save and read back as a new start reads it; the commander record goes with the player. */
class StoryDataTest {
    @Test
    void stateEditedByCommandsIsReadBackFromTheSavedFiles() {
        ServerPlayer op = Story.player("Archivist", 7700, true);
        Story.run(op, "shipcommander orders 7");
        Story.run(op, "shipcommander merit 120");
        Story.run(op, "shipraid setbase");
        // Writes all saved data to disk before the separate storage reads it.
        TestHost.SERVER.saveEverything(true, true, true);
        // A new storage has nothing cached, so each computeIfAbsent below decodes its type from
        // file with the given load function.
        DimensionDataStorage disk = new DimensionDataStorage(TestHost.SERVER.getWorldPath().resolve("data"), TestHost.SERVER.registryAccess());
        UUID id = op.getUUID();
        assertEquals(7, disk.computeIfAbsent(LegacyNbt.savedType(StoryData.NAME, StoryData::new, StoryData::load, StoryData::save)).get(id).done);
        FactionData factions = disk.computeIfAbsent(LegacyNbt.savedType(FactionData.NAME, FactionData::new, FactionData::load, FactionData::save));
        assertEquals(120, factions.get(id).merit);
        RaidData.Base base = disk.computeIfAbsent(LegacyNbt.savedType("shincolle_raids", RaidData::new, RaidData::load, RaidData::save)).get(id);
        assertNotNull(base);
        assertEquals(op.blockPosition(), base.pos);
        // A random UUID was never recorded, so its faction reads as NONE.
        assertEquals(FactionData.NONE, factions.faction(UUID.randomUUID()));
        Story.run(op, "shipcommander set 11");
        TestHost.SERVER.getPlayerList().remove(op);
        // The same game profile carries the same UUID, so the returning player's commander record
        // is found under it.
        ServerPlayer back = new ServerPlayer(TestHost.SERVER, TestHost.level(), op.getGameProfile());
        TestHost.SERVER.getPlayerList().placeNewPlayer(back);
        assertEquals(11, CommanderHelper.getLevel(back));
    }
}
