/*
 * Types the older commands through Story.run and checks the chat key or return value each one
 * leaves. The gallery spawns and clears tagged entities for operators. Originals are listed and
 * released only by their owner, including by part of a name. A raid needs a base and an operator
 * and reaches its first wave, and structures build only by a known name for operators. Each test
 * uses its own x coordinate so spawned entities and blocks stay apart.
 */
package com.brirera.shincolle.story;

import static com.brirera.shincolle.story.Story.lastKey;
import static com.brirera.shincolle.story.Story.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.reference.Values;
import com.brirera.shincolle.utility.RaidHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A raid started by command sends its first wave; /shipgallery, /shiporiginal, /shipraid and /shipstructure as typed. */
class LegacyCommandsTest {
    /**
     * Counts entities of the given class that carry the gallery tag within 96 blocks of the
     * player. Passing Object.class counts every tagged entity.
     */
    private static long tagged(ServerPlayer near, Class<?> kind) {
        return TestHost.level().getEntities((net.minecraft.world.entity.Entity) null, near.getBoundingBox().inflate(96),
                e -> kind.isInstance(e) && e.entityTags().contains("shincolle_gallery")).size();
    }

    @Test
    void galleryIsForOpsAndClearsWhatItSpawned() {
        ServerPlayer player = Story.player("Visitor", 7100, false);
        run(player, "shipgallery");
        assertEquals("chat.shincolle:command.notop", lastKey(player));
        ServerPlayer op = Story.player("Curator", 7100, true);
        op.setPos(7100, TestHost.level().getMinBuildHeight(), 0); // the empty world's ground, where the rows stand
        run(op, "shipgallery");
        assertTrue(tagged(op, EntitySoldier.class) >= 8);
        assertTrue(tagged(op, com.brirera.shincolle.entity.KongouEntity.class) >= 1); // a legacy ship row id spawns the NeoForge ship, not a pig
        assertEquals(0, tagged(op, net.minecraft.world.entity.animal.Pig.class));
        run(op, "shipgallery clear");
        assertEquals(0, tagged(op, Object.class));
    }

    @Test
    void originalsListAndReleaseOnlyByTheirOwner() {
        ServerPlayer owner = Story.player("Keeper", 7200, false);
        ServerPlayer other = Story.player("Stranger", 7210, false);
        OriginalsData data = OriginalsData.get(TestHost.SERVER);
        run(owner, "shiporiginal release nosuchship");
        assertEquals("chat.shincolle:original.unknown", lastKey(owner));
        // Picks the first ship class in Values.ShipAttrMap that has no originals record, so the
        // claim made next cannot clash with an existing one. orElseThrow fails the test if every
        // class is taken.
        int cls = Values.ShipAttrMap.keySet().stream().filter(c -> data.get(c) == null).findFirst().orElseThrow();
        data.put(cls, owner.getUUID(), "Keeper");
        run(owner, "shiporiginal list");
        // The list entry is matched by its ending, which is the owner's name after a colon.
        assertTrue(Story.keys(owner).stream().anyMatch(k -> k.endsWith(": Keeper")));
        run(other, "shiporiginal release " + cls);
        assertEquals("chat.shincolle:original.notyours", lastKey(other));
        run(owner, "shiporiginal release " + cls);
        // A release may either drop the record or keep it flagged as released; both outcomes pass.
        assertTrue(data.get(cls) == null || data.get(cls).released);
    }

    @Test
    void aReleasedOriginalLeavesTheOwnersShipFoundByPartOfItsName() {
        ServerPlayer owner = Story.player("Harbourer", 7220, false);
        OriginalsData data = OriginalsData.get(TestHost.SERVER);
        // Class 9 is already released, so the fragment heavy_cruiser can only match class 10,
        // which is still held.
        data.put(9, owner.getUUID(), "Harbourer").released = true; // heavy_cruiser_ri
        data.put(10, owner.getUUID(), "Harbourer"); // heavy_cruiser_ne
        run(owner, "shiporiginal release heavy_cruiser");
        assertTrue(data.get(10) == null || data.get(10).released);
        // Both records are removed so other tests find these classes free.
        data.remove(9);
        data.remove(10);
    }

    @Test
    void raidNeedsABaseAndOpsToSetOrStartIt() {
        ServerPlayer player = Story.player("Defender", 7300, false);
        run(player, "shipraid");
        assertEquals("chat.shincolle:raid.nobase", lastKey(player));
        run(player, "shipraid setbase");
        assertEquals("chat.shincolle:command.notop", lastKey(player));
        ServerPlayer op = Story.player("Warden", 7310, true);
        // Even an operator cannot start a raid before setbase has recorded a base.
        run(op, "shipraid start");
        assertEquals("chat.shincolle:raid.nobase", lastKey(op));
        run(op, "shipraid setbase");
        run(op, "shipraid");
        assertEquals("chat.shincolle:raid.status", lastKey(op));
        run(op, "shipraid start");
        RaidHelper.Raid raid = RaidHelper.getRaid(op.getUUID());
        // The loop stops as soon as wave 1 begins, and the 2400-tick cap ends it if that never
        // happens.
        for (int i = 0; i < 2400 && raid.wave < 1; i++) TestHost.tick(1); // through the warning
        assertEquals(1, raid.wave);
        // Wave entities carry RaidHelper.TAG and must appear within 128 blocks of the operator.
        assertTrue(TestHost.level().getEntities((net.minecraft.world.entity.Entity) null, op.getBoundingBox().inflate(128),
                e -> e.entityTags().contains(RaidHelper.TAG)).size() > 0);
        // Stopping ends the raid held under this operator's UUID before the test returns.
        RaidHelper.stop(op.getUUID());
    }

    @Test
    void structureBuildsKnownNamesForGamemastersOnly() {
        ServerPlayer player = Story.player("Mason", 7400, false);
        // run returns the command's result. It is 0 for a non-operator, for an unknown name and
        // for an extra argument, and 1 for a known name.
        assertEquals(0, run(player, "shipstructure camp_kanmusu"));
        ServerPlayer op = Story.player("Builder", 7400, true);
        assertEquals(0, run(op, "shipstructure castle"));
        assertEquals("Unknown structure castle", lastKey(op));
        assertEquals(0, run(op, "shipstructure camp_kanmusu 2"));
        assertEquals(1, run(op, "shipstructure camp_kanmusu"));
        assertTrue(lastKey(op).startsWith("Built camp_kanmusu"));
        boolean built = false;
        // Scans a 41 by 41 by 41 box around the operator for any non-air block, which shows the
        // structure was built.
        for (BlockPos pos : BlockPos.betweenClosed(7380, 50, -20, 7420, 90, 20)) built |= !TestHost.level().getBlockState(pos).isAir();
        assertTrue(built);
    }
}
