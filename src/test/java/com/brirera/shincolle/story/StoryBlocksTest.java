/*
 * Exercises four story blocks by placing each one with place() at z 40 and simulating an
 * empty-hand right-click with click(). The command post and the teleporter answer with chat keys.
 * The transporter records its first user as owner and sends that user its data. The stasis capsule
 * opens a talk whose choice, "e" plus an entity id sent back over Talk.CHOICE, holds that soldier
 * until the block is broken. Each test uses its own x, so the blocks and soldiers of different
 * tests stay apart.
 */
package com.brirera.shincolle.story;

import static com.brirera.shincolle.story.Story.lastKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.TransporterHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Right-clicks on the command post, the transporter and a stasis capsule (hold, then break to release), a teleporter pad. */
class StoryBlocksTest {
    /**
     * Places the block's default state at (x, 64, 40); flag 3 makes the change update neighbours
     * and reach clients, as a normal placement does.
     */
    private static BlockPos place(Block block, int x) {
        BlockPos pos = new BlockPos(x, 64, 40);
        TestHost.level().setBlock(pos, block.defaultBlockState(), 3);
        return pos;
    }

    /**
     * Calls the state's useWithoutItem directly, with a hit on the top face at the block's centre,
     * so no held item takes part.
     */
    private static void click(ServerPlayer player, BlockPos pos) {
        TestHost.level().getBlockState(pos).useWithoutItem(TestHost.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void commandPostAndTransporterAnswerTheirUser() {
        ServerPlayer player = Story.player("Quartermaster", 7960, false);
        // Capture starts before any click, so the transporter's payload is in the list.
        List<CustomPacketPayload> sent = Story.capture(player);
        click(player, place(ModBlocks.BlockCommandPost, 7960));
        assertEquals("chat.shincolle:post.info", lastKey(player));
        // The transporter is looked up in the block registry by its legacy id.
        BlockPos transporter = place(BuiltInRegistries.BLOCK.getValue(LegacyRL.of("shincolle", "blocktransporter")), 7962);
        click(player, transporter);
        // The first player to use the transporter becomes its owner, and that player is also sent
        // the transporter's data channel.
        assertEquals(player.getUUID(), TransporterHelper.ownerAt(TestHost.level(), transporter));
        assertNotNull(Story.last(sent, TransporterHelper.DATA));
        ServerPlayer other = Story.player("Intruder", 7962, false);
        // A second player at the same x is refused with the notyours key, which shows the
        // ownership from the first click holds.
        click(other, transporter);
        assertEquals("chat.shincolle:transporter.notyours", lastKey(other));
    }

    @Test
    void capsuleHoldsAnOwnedSoldierChosenInItsTalkAndBreakingReleasesIt() {
        ServerPlayer player = Story.player("Keeper", 7980, false);
        BlockPos pos = place(ModBlocks.BlockStasisCapsule, 7980);
        // Messages are cleared, so the key read next can only come from this click.
        player.messages.clear();
        click(player, pos);
        // No owned soldier exists yet, so the capsule answers none.
        assertEquals("chat.shincolle:stasis.none", lastKey(player));
        PlayableShipEntity soldier = (PlayableShipEntity) BuiltInRegistries.ENTITY_TYPE.getValue(LegacyRL.of("shincolle", "entitysoldier")).create(TestHost.level());
        soldier.setPos(7981, 64, 42);
        soldier.setOwnerUUID(player.getUUID());
        TestHost.level().addFreshEntity(soldier);
        // The second click happens with an owned soldier one block east and two south of the
        // capsule; the choice id is "e" followed by its entity id.
        click(player, pos);
        Story.send(player, Talk.CHOICE, "e" + soldier.getId());
        // Stasis entries are looked up by the dimension id string and the block position.
        String dim = TestHost.level().dimension().identifier().toString();
        assertNotNull(Stasis.at(TestHost.SERVER, dim, pos));
        // destroyBlock returns true when the block was broken, and the held entry disappears with
        // it.
        assertTrue(player.gameMode.destroyBlock(pos));
        assertNull(Stasis.at(TestHost.SERVER, dim, pos));
        soldier.discard();
    }

    @Test
    void capsuleBrokenWhileItsTalkIsOpenHoldsNobody() {
        ServerPlayer player = Story.player("Latecomer", 7987, false);
        BlockPos pos = place(ModBlocks.BlockStasisCapsule, 7987);
        PlayableShipEntity soldier = (PlayableShipEntity) BuiltInRegistries.ENTITY_TYPE.getValue(LegacyRL.of("shincolle", "entitysoldier")).create(TestHost.level());
        soldier.setPos(7988, 64, 42);
        soldier.setOwnerUUID(player.getUUID());
        TestHost.level().addFreshEntity(soldier);
        click(player, pos);
        // The capsule is broken before the choice arrives, so the late choice must not create an
        // entry for a block that is gone.
        assertTrue(player.gameMode.destroyBlock(pos));
        Story.send(player, Talk.CHOICE, "e" + soldier.getId());
        assertNull(Stasis.at(TestHost.SERVER, TestHost.level().dimension().identifier().toString(), pos));
        soldier.discard();
    }

    @Test
    void teleporterPadNeedsAFloorCrownedByResonitePillars() {
        ServerPlayer player = Story.player("Surveyor", 7940, false);
        BlockPos core = place(ModBlocks.BlockTeleporter, 7940);
        click(player, core);
        // Standing alone on bare ground, the pad only gives its info key.
        assertEquals("chat.shincolle:teleporter.info", lastKey(player));
        // Fills the 7 by 7 square at the core's height with stone bricks, leaving the core itself
        // in place.
        for (BlockPos f : BlockPos.betweenClosed(core.offset(-3, 0, -3), core.offset(3, 0, 3)))
            if (!f.equals(core)) TestHost.level().setBlock(f, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        // Resonite goes on the four corners of the square, one block above the floor.
        for (int[] c : new int[][] {{-3, -3}, {-3, 3}, {3, -3}, {3, 3}})
            TestHost.level().setBlock(core.offset(c[0], 1, c[1]), ModBlocks.BlockResonite.defaultBlockState(), 3);
        click(player, core);
        assertEquals("chat.shincolle:teleporter.ok", lastKey(player));
    }
}
