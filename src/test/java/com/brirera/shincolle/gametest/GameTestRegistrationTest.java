/*
 * Checks the game tests that NeoForge registration produces against the @GameTest annotations on
 * seven test classes. The expected map is built from the annotations by reflection and compared as
 * a whole with GameTestRegistry's name-to-batch map. A second test shows that naming an unknown
 * movement probe in a system property makes registration throw.
 */
package com.brirera.shincolle.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brirera.shincolle.TestHost;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import org.junit.jupiter.api.Test;

class GameTestRegistrationTest {
    @Test
    void startRegistersEveryGameTestUnderItsBatch() {
        // Called only so the host is started before the registry is read; the result is not used.
        TestHost.level();
        Map<String, String> expected = new HashMap<>();
        for (Class<?> type : List.of(ShinColleRegistryGameTests.class, AcquisitionGameTests.class, PresentationGameTests.class,
                ModelSyncGameTests.class, RuntimeSettingsGameTests.class, ConfigScreenGameTests.class, TaskSettingsGameTests.class)) {
            for (Method method : type.getDeclaredMethods()) {
                GameTest test = method.getAnnotation(GameTest.class);
                // The key is the lowercased simple class name, a dot, and the lowercased method
                // name, for example "acquisitiongametests.somename", and the value is the
                // annotation's batch.
                if (test != null) expected.put(type.getSimpleName().toLowerCase() + "." + method.getName().toLowerCase(), test.batch());
            }
        }
        Map<String, String> registered = new HashMap<>();
        for (TestFunction function : GameTestRegistry.getAllTestFunctions()) registered.put(function.testName(), function.batchName());
        // Both maps would merge tests that share a name, so the total from the registry's list is
        // checked on its own.
        assertEquals(311, GameTestRegistry.getAllTestFunctions().size());
        assertEquals(expected, registered);
    }

    @Test
    void unknownMovementProbeFailsRegistration() {
        // The property is cleared in finally so that registration elsewhere in this JVM does not
        // see the unknown probe.
        System.setProperty("shincolle.movementProbeTest", "noSuchProbe");
        try {
            assertThrows(IllegalArgumentException.class, () -> ShinColleRegistryGameTests.register(new RegisterGameTestsEvent()));
        } finally {
            System.clearProperty("shincolle.movementProbeTest");
        }
    }
}
