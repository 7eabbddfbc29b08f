/*
 * Checks the configs as the test host starts them: all fourteen files written, values read from
 * edited files, and changes through ConfigEditorModel. Saving through the editor must update both
 * the live value and the file, while bad input must throw and leave the file as it was.
 */
package com.brirera.shincolle.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigStartTest {
    /**
     * The config folder under the host's run directory, where each config's file name is looked
     * up.
     */
    private static final Path CONFIG = TestHost.RUN_DIR.resolve("config");

    @Test
    void startRegistersAndWritesAllFourteenConfigs() throws Exception {
        assertTrue(TestHost.SERVER.isRunning());
        assertEquals(14, ShinColleConfigs.all().size());
        for (var config : ShinColleConfigs.all()) assertTrue(Files.exists(CONFIG.resolve(config.getFileName())));
        assertTrue(ShipRuntimeConfig.SPEC.isLoaded());
        // The runtime server file must hold the default list of eleven ammo counts, written out in
        // this exact form.
        assertTrue(Files.readString(CONFIG.resolve("shincolle-runtime-server.toml")).contains("ammoByType = [1, 2, 2, 2, 2, 3, 3, 4, 4, 1, 1]"));
        assertEquals(20, ShipRuntimeConfig.experienceModifier());
    }

    @Test
    void editedFileIsReadAndOutOfRangeValueCorrected() {
        // These values are expected as the host read them from the team config file at start.
        assertEquals(40, ShipTeamConfig.teamCooldownTicks());
        assertEquals(10_000, ShipTeamConfig.shipVersusShipDamagePercent());
        assertTrue(ShipTeamConfig.friendlyFire());
    }

    @Test
    void editorSavesValidDraftAndRejectsInvalidOne() throws Exception {
        Path file = CONFIG.resolve("shincolle-volcano-server.toml");
        // Picks the volcano entry whose path ends in consumeSpeed; the test fails if there is
        // none.
        ConfigEditorModel.Entry entry = ConfigEditorModel.entries(VolcanoCoreConfig.SPEC).stream()
                .filter(e -> e.path().endsWith("consumeSpeed")).findFirst().orElseThrow();
        ConfigEditorModel.save(VolcanoCoreConfig.SPEC, entry, "7");
        assertEquals(7, VolcanoCoreConfig.consumeSpeed());
        String saved = Files.readString(file);
        assertTrue(saved.contains("consumeSpeed = 7"));
        // A negative number and two numbers separated by a space must both throw, and the file
        // must match the text saved with 7 exactly.
        assertThrows(IllegalArgumentException.class, () -> ConfigEditorModel.save(VolcanoCoreConfig.SPEC, entry, "-5"));
        assertThrows(IllegalArgumentException.class, () -> ConfigEditorModel.save(VolcanoCoreConfig.SPEC, entry, "7 8"));
        assertEquals(saved, Files.readString(file));
        // canEdit must refuse a SERVER config for this combination of flags.
        assertFalse(ConfigEditorModel.canEdit(net.neoforged.fml.config.ModConfig.Type.SERVER, true, true, false));
    }
}
