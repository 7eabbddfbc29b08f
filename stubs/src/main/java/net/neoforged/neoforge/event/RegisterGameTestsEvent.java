// Stand-in for the NeoForge API: posted on the mod bus for mods to register game test classes and methods.
package net.neoforged.neoforge.event;

import java.lang.reflect.Method;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    public void register(Class<?> testClass) { GameTestRegistry.register(testClass); }

    public void register(Method testMethod) { GameTestRegistry.register(testMethod); }
}
