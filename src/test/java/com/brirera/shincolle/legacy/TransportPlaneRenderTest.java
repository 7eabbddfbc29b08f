/*
 * Checks that RenderTransportPlane turns the propeller by the plane's spin and picks the texture
 * by faction. A PoseStack subclass records every rotation passed to mulPose, and the test looks
 * for one equal to a Z turn by the spin angle. Setting up the plane again with a random owner must
 * change the texture path.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.render.RenderTransportPlane;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** The transport plane is drawn with its faction's texture and a propeller turned by its spin. x 9400. */
class TransportPlaneRenderTest {
    @Test
    void thePropellerTurnsWithSpinAndTheTextureFollowsTheFaction() {
        TestHost.tick(1);
        EntityTransportPlane plane = Frames.spawn(EntityTransportPlane.class, 9400);
        RenderTransportPlane renderer = assertInstanceOf(RenderTransportPlane.class, Frames.renderer(plane));
        // spin and spinO are equal, so the interpolated angle is 1.25 whatever the partial tick.
        plane.spin = plane.spinO = 1.25F;
        List<Quaternionf> turns = new ArrayList<>();
        PoseStack pose = new PoseStack() {
            @Override
            public void mulPose(Quaternionf q) {
                // A copy is stored, so the recorded value is the one the quaternion had at call
                // time.
                turns.add(new Quaternionf(q));
                super.mulPose(q);
            }
        };
        Minecraft.getInstance().getEntityRenderDispatcher().render(plane, 0, 0, 0, 0, 1.0F, pose, new Frames(), 0xF000F0);
        assertTrue(turns.stream().anyMatch(q -> q.equals(new Quaternionf().rotationZ(1.25F), 1e-5F)), turns.toString());
        assertEquals("textures/entity/transport_plane_1.png", renderer.getTextureLocation(plane).getPath());
        // With a random owner and no other change, the texture switches to index 0.
        plane.setup(UUID.randomUUID(), 0, plane.position(), plane.position());
        assertEquals("textures/entity/transport_plane_0.png", renderer.getTextureLocation(plane).getPath());
        plane.discard();
    }
}
