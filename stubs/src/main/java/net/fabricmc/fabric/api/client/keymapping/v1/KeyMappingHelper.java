// Stand-in for the Fabric API: adds a mod's key mappings to the client's.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping other : MAPPINGS) if (other.getName().equals(mapping.getName())) throw new IllegalArgumentException("Key mapping " + mapping.getName() + " registered twice");
        MAPPINGS.add(mapping);
        // Appended straight to the running client's options; Fabric adds its mappings when the
        // options load.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null) {
            mc.options.keyMappings = java.util.Arrays.copyOf(mc.options.keyMappings, mc.options.keyMappings.length + 1);
            mc.options.keyMappings[mc.options.keyMappings.length - 1] = mapping;
        }
        return mapping;
    }
}
