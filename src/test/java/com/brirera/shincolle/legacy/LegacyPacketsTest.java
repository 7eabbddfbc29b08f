package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.legacy.BufferBuilder;
import com.brirera.shincolle.client.legacy.LegacyParticle;
import com.brirera.shincolle.client.legacy.LegacyParticles;
import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.entity.companion.EntityBeastCompanion;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.network.S2CEntitySync;
import com.brirera.shincolle.network.S2CGUIPackets;
import com.brirera.shincolle.network.S2CReactPackets;
import com.brirera.shincolle.proxy.CommonProxy;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Legacy channels E, G, I reach their client handlers; legacy particles are ticked and capped. */
class LegacyPacketsTest {
    @Test
    void entitySyncAndReactionReachTheClient() {
        Minecraft mc = Frames.mc();
        EntityBeastCompanion unit = ModEntity.type(EntityBeastCompanion.Rensouhou.class).create(TestHost.level());
        unit.setPos(9000, 64, 0);
        // With no gravity the unit keeps its position at x 9000 for the whole test.
        unit.setNoGravity(true);
        TestHost.level().addFreshEntity(unit);
        // The unit id goes with the array {0, 5}, and the value at array index 1 is read back as
        // minor state 1.
        CommonProxy.channelE.sendTo(new S2CEntitySync(unit.getId(), new int[] {0, 5}), Net.local());
        assertEquals(5, unit.getStateMinor(1));
        // countParticles returns text, so it is parsed; this count is the baseline for the single
        // particle that the reaction must add.
        int particles = Integer.parseInt(mc.particleEngine.countParticles());
        CommonProxy.channelI.sendTo(new S2CReactPackets(unit.getId(), (byte) 1), Net.local());
        assertEquals(particles + 1, Integer.parseInt(mc.particleEngine.countParticles()));
        unit.discard();
    }

    @Test
    void guiFieldsReachOnlyTheOpenLegacyContainer() {
        Minecraft mc = Frames.mc();
        int[] got = new int[2];
        // The stub container has window id 42 and records each progress-bar update by id, so
        // got[0] and got[1] must hold the two sent values in order.
        mc.player.containerMenu = new LegacyContainer(42) {
            @Override public void updateProgressBar(int id, int value) { got[id] = value; }
        };
        // 300000 does not fit in a short, so getting it back unchanged shows the whole int is
        // carried.
        CommonProxy.channelG.sendTo(new S2CGUIPackets(42, new int[] {7, 300000}), Net.local());
        // Window 41 is not the open container; if it were applied, got[0] would become 1 and the
        // array check would fail.
        CommonProxy.channelG.sendTo(new S2CGUIPackets(41, new int[] {1}), Net.local());
        // The player's own menu is restored before the assertion, so a failure does not leave the
        // stub open for later tests.
        mc.player.containerMenu = mc.player.inventoryMenu;
        assertArrayEquals(new int[] {7, 300000}, got);
    }

    @Test
    void legacyParticlesTickExpireAndStayCapped() {
        Frames.mc();
        // A good Spark expires on its third update; a broken one throws on every update, and the
        // list must drop it rather than stop ticking.
        class Spark extends LegacyParticle {
            int age;
            final boolean broken;

            Spark(boolean broken) { this.broken = broken; }

            @Override public void onUpdate() {
                if (broken) throw new IllegalStateException();
                // age goes 1, 2, 3, and isExpired turns true on the third call.
                isExpired = ++age >= 3;
            }

            @Override public void renderParticle(BufferBuilder b, Entity view, float pt, float rx, float rxz, float rz, float ryz, float rxy) {}
        }
        TestHost.tick(5);
        int before = LegacyParticles.count();
        LegacyParticles.add(new Spark(false));
        LegacyParticles.add(new Spark(true));
        TestHost.tick(1);
        // After one tick the broken spark is gone and the good one is still alive at age 1.
        assertEquals(before + 1, LegacyParticles.count());
        TestHost.tick(2);
        // Two more ticks take the good spark to age 3, and it is removed.
        assertEquals(before, LegacyParticles.count());
        // 5000 adds go past the 4096 ceiling, and one tick must bring the count down to 4096 or
        // fewer.
        for (int i = 0; i < 5000; i++) LegacyParticles.add(new Spark(false));
        TestHost.tick(1);
        assertTrue(LegacyParticles.count() <= 4096);
    }
}
