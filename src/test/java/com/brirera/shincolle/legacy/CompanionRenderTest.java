/*
 * Spawns a summon and two mounts, then checks the renderer type and the scales each one draws
 * with. Summons draw at 2, Midway's mount at 0.75 with the companion model, and the isolated mount
 * never at 0.75.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.legacy.LegacyEntityModel;
import com.brirera.shincolle.client.model.ModelMountMiHCompanion;
import com.brirera.shincolle.client.render.RenderCompanion;
import com.brirera.shincolle.entity.companion.EntityBeastCompanion;

import org.junit.jupiter.api.Test;

/** Summons are drawn at double size; Midway's mount with the companion model at three quarters. x 9500. */
class CompanionRenderTest {
    @Test
    void summonsDoubleAndTheMidwayMountWithItsCompanionModel() {
        TestHost.tick(1);
        var summon = Frames.spawn(EntityBeastCompanion.Rensouhou.class, 9500);
        assertInstanceOf(RenderCompanion.Summon.class, Frames.renderer(summon));
        // The summon's renderer applies a scale of 2 somewhere in its draw.
        assertTrue(Frames.scales(summon).contains(2.0F));
        var mount = Frames.spawn(EntityBeastCompanion.MidwayMount.class, 9510);
        RenderCompanion.Mount renderer = assertInstanceOf(RenderCompanion.Mount.class, Frames.renderer(mount));
        assertTrue(Frames.scales(mount).contains(0.75F));
        // The mount's model wraps a legacy model, and for Midway's mount that legacy model is the
        // companion one.
        assertInstanceOf(ModelMountMiHCompanion.class, ((LegacyEntityModel<?>) renderer.getModel()).legacy);
        var isolated = Frames.spawn(EntityBeastCompanion.IsolatedMount.class, 9520);
        // The isolated mount is a mount too, but it does not get the three-quarter scale.
        assertFalse(Frames.scales(isolated).contains(0.75F));
        summon.discard();
        mount.discard();
        isolated.discard();
    }
}
