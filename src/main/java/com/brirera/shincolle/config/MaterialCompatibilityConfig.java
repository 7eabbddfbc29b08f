/*
 * Declares one boolean, in a materials section, that switches polymetal items to be registered
 * under manganese names, with a getter that reads false until the spec is loaded.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Material naming compatibility settings. */
public final class MaterialCompatibilityConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue POLYMETAL_AS_MANGANESE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("materials");
        POLYMETAL_AS_MANGANESE = builder
                .comment(
                        "Legacy Polymetal_as_Mn: register polymetal as manganese dust/ore/nugget/storage block "
                                + "instead of polymetal ingot/ore/nugget/storage block.",
                        "Restart the server or close and reopen the local world after changing this setting.")
                .worldRestart()
                .define("polymetalAsManganese", false);
        builder.pop();
        SPEC = builder.build();
    }

    private MaterialCompatibilityConfig() {}

    public static boolean polymetalAsManganese() {
        // Before loading this returns false, matching the defined default.
        return SPEC.isLoaded() && POLYMETAL_AS_MANGANESE.get();
    }
}
