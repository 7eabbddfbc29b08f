package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.render.boss.RenderBoss;
import com.brirera.shincolle.entity.boss.EntityCrimsonHare;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Bosses are drawn from their bbmodel (the mod's placeholder: a body bone, no cubes); the summon emerge sinks the body. x 9600. */
class BossRenderTest {
    @Test
    void aBossIsDrawnFromItsModelAndSinksWhileEmerging() {
        TestHost.tick(1);
        EntityCrimsonHare boss = Frames.spawn(EntityCrimsonHare.class, 9600);
        assertInstanceOf(RenderBoss.class, Frames.renderer(boss));
        assertEquals(0, lowest(boss), 1e-3F);
        boss.eventStart[2] = boss.tickCount - 5;
        assertTrue(lowest(boss) < -3);
        boss.discard();
    }

    /** The lowest height the draw moves to: the body bone's offset, the only one that goes down. */
    private static float lowest(EntityCrimsonHare boss) {
        float[] low = {0};
        PoseStack pose = new PoseStack() {
            @Override
            public void translate(float x, float y, float z) {
                low[0] = Math.min(low[0], y);
                super.translate(x, y, z);
            }
        };
        Minecraft.getInstance().getEntityRenderDispatcher().render(boss, 0, 0, 0, 0, 1.0F, pose, new Frames(), 0xF000F0);
        return low[0];
    }
}
