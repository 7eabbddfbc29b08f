package com.brirera.shincolle.lclient;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.render.boss.RenderBoss;
import com.brirera.shincolle.entity.boss.EntityCrimsonHare;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** LCLIENT-07: bosses are drawn from their bbmodel, the clips chosen by the boss's state (test model: attack lifts the body 8). x 9600. */
class Lc107BossRenderTest {
    @Test
    void attackLiftsSummonEmergeSinksAndASleepingBossStaysStill() {
        TestHost.tick(1);
        EntityCrimsonHare boss = Frames.spawn(EntityCrimsonHare.class, 9600);
        assertInstanceOf(RenderBoss.class, Frames.renderer(boss));
        float rest = top(boss);
        boss.eventStart[0] = boss.tickCount;
        assertEquals(rest + 8 * boss.modelScale(), top(boss), 1e-3F);
        boss.setupInHangar(boss.blockPosition(), UUID.randomUUID());
        assertEquals(rest, top(boss), 1e-3F);
        boss.eventStart[2] = boss.tickCount - 5;
        assertTrue(top(boss) < rest);
        boss.discard();
    }

    private static float top(EntityCrimsonHare boss) {
        return (float) Frames.draw(boss).with("entity_cutout", "boss/crimsonhare.png").stream().mapToDouble(v -> v.y).max().orElseThrow();
    }
}
