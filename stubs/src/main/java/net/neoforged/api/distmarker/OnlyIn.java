// Stand-in for the NeoForge API: marks a member as present on one side only (no effect here).
package net.neoforged.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
