// Stand-in for the game API (newer shape): the beacon beam, submitted for drawing (drawing does nothing).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    public static void submitBeaconBeam(PoseStack pose, SubmitNodeCollector nodes, ResourceLocation texture, float scale, float animationTime,
            int yOffset, int height, int color, float beamRadius, float glowRadius) {}
}
