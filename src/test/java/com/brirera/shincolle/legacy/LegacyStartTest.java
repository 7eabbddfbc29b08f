/*
 * Checks what the legacy side sets up once the shared test server has started. The first test
 * covers the server holder, a channel, and registry entries for an entity, a block entity, a
 * sound, a ticket type and a command. The second covers the mapping from legacy ship class ids to
 * entity types. The third covers the settings file being read, clamped, rebuilt from defaults and
 * written back.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.ForgeChunkManager;
import com.brirera.shincolle.compat.ServerHolder;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.init.ModTileEntities;
import com.brirera.shincolle.proxy.CommonProxy;
import com.brirera.shincolle.utility.EntityHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The start and the registries of the legacy side, and its settings file. */
class LegacyStartTest {

    @Test
    void legacySideLoadsInOrder() {
        // ServerHolder must return the test server instance itself.
        assertSame(TestHost.SERVER, ServerHolder.server());
        assertNotNull(CommonProxy.channelI);
        // The legacy class lookup and the registry entry under shincolle:entitysoldier must be the
        // very same type object.
        assertSame(ModEntity.type(EntitySoldier.class), BuiltInRegistries.ENTITY_TYPE.get(Identifier.fromNamespaceAndPath("shincolle", "entitysoldier")));
        assertTrue(ModTileEntities.FLOODLIGHT.isValid(ModBlocks.BlockFloodlight.defaultBlockState()));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(MachineSounds.BASE_ALARM.location()));
        assertSame(ForgeChunkManager.SHIP_TICKET, BuiltInRegistries.TICKET_TYPE.get(Identifier.fromNamespaceAndPath("shincolle", "ship")));
        assertNotNull(TestHost.SERVER.getCommands().getDispatcher().getRoot().getChild("shipcommander"));
    }

    @Test
    void shipByLegacyClassIdIsTheNeoForgeType() {
        // Class id 54 must create an InazumaEntity of the registered Inazuma type at x 6000.
        var ship = EntityHelper.createShipEntity(TestHost.level(), 54, null, 6000, 64, 0, false);
        assertInstanceOf(InazumaEntity.class, ship);
        assertSame(ModEntities.INAZUMA.get(), ship.getType());
        // An unknown class id yields null rather than throwing.
        assertNull(EntityHelper.createShipEntity(TestHost.level(), 9999, null, 6000, 64, 0, false));
    }

    @Test
    void settingsFileWrittenAndReadBack() throws Exception {
        // The file under the run dir already holds the default settings, shown by
        // commanderLogExp=500. The test edits it and restores it in finally, so later tests see
        // the saved text.
        Path file = TestHost.RUN_DIR.resolve("config/shincolle.cfg");
        String saved = Files.readString(file);
        assertTrue(saved.contains("commanderLogExp=500"), saved);
        try {
            // soldierMax=5000 is above its allowed range and is read back clamped to 1000.
            Files.writeString(file, saved.replace("commanderLogExp=500", "commanderLogExp=7").replace("soldierMax=10", "soldierMax=5000"));
            ConfigHandler.init(file.toFile());
            assertEquals(7, ConfigHandler.commanderLogExp);
            assertEquals(1000, ConfigHandler.soldierMax);
            // An empty file makes init fall back to the defaults and write them back to disk.
            Files.writeString(file, "");
            ConfigHandler.init(file.toFile());
            assertEquals(500, ConfigHandler.commanderLogExp);
            assertTrue(Files.readString(file).contains("commanderLogExp=500"));
        } finally {
            // Writing and reloading the saved text puts the static fields of ConfigHandler back to
            // what they were.
            Files.writeString(file, saved);
            ConfigHandler.init(file.toFile());
        }
    }
}
