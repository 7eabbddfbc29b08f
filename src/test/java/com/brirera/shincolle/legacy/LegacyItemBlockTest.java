/*
 * Uses legacy items and blocks the way a player would and checks their effects on the server.
 * These include the commander log's levels, the cannon's choice of target, the workshop's upgrade
 * steps, the floodlight's light blocks and the resonite experience drops. Each case sets up its
 * own player or blocks at a separate x position in the shared level.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.CapaTeitoku;
import com.brirera.shincolle.crafting.Workshop;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.tileentity.TileEntityFloodlight;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Legacy items and blocks used by a player. */
class LegacyItemBlockTest {

    @Test
    void commanderLogGrantsExp() {
        var player = Net.player("LogUser", 6200);
        // The log is found by its registry id and must be the very same item as the mod field.
        var log = BuiltInRegistries.ITEM.get(Identifier.fromNamespaceAndPath("shincolle", "commanderlog"));
        assertSame(ModItems.CommanderLog, log);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(log, 2));
        // Using one log from a stack of two must raise the commander to level 3 with 150 exp and
        // leave one log in hand.
        player.getItemInHand(InteractionHand.MAIN_HAND).use(player.level(), player, InteractionHand.MAIN_HAND);
        var capa = CapaTeitoku.getTeitokuCapability(player);
        assertEquals(3, capa.getCommanderLevel());
        assertEquals(150, capa.getCommanderExp());
        assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
    }

    @Test
    void admiralCannonSkipsOwnShipAndHitsFoe() throws InterruptedException {
        var player = Net.player("Gunner", 6300);
        // A yaw of -90 faces positive x, along the line through the ship at 6303 and the zombie at
        // 6308.
        player.setYRot(-90);
        player.setXRot(5); // a little down, at the zombie's body
        var level = TestHost.level();
        var ship = com.brirera.shincolle.init.ModEntities.INAZUMA.get().create(level);
        // The player's own ship stands between the player and the zombie, so the shot has to pass
        // over it.
        ship.setPos(6303, 64.5, 0);
        ship.setNoGravity(true);
        ship.setOwnerUUID(player.getUUID());
        level.addFreshEntity(ship);
        var zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(6308, 64.5, 0);
        zombie.setNoGravity(true);
        level.addFreshEntity(zombie);
        // joining a faction brings the story guide, who talks standing where the player stands
        StoryHelper.story(player).proDone = true;
        FactionHelper.join(player, 1);
        // Ticks for up to 2000 rounds, sleeping 5 ms each, until a guide stands inside the
        // player's bounding box.
        for (int i = 0; i < 2000 && level.getEntities(player, player.getBoundingBox(), StoryHelper::isGuide).isEmpty(); i++) {
            TestHost.tick(1);
            Thread.sleep(5);
        }
        assertFalse(level.getEntities(player, player.getBoundingBox(), StoryHelper::isGuide).isEmpty());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AdmiralCannon));
        player.getItemInHand(InteractionHand.MAIN_HAND).use(level, player, InteractionHand.MAIN_HAND);
        // The story is cancelled after the shot, so the guide does not stay for later tests.
        StoryHelper.cancel(player, false);
        // The shot must leave the owned ship at full health and take more than 6 health from the
        // zombie.
        assertEquals(ship.getMaxHealth(), ship.getHealth());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 6);
        ship.discard();
        zombie.discard();
    }

    @Test
    void workshopRefitsUpToLevelFive() {
        // The first small recipe's result is the piece to be refitted.
        ItemStack piece = Workshop.small().get(0).result();
        piece.setCount(2);
        // A stack of two has no upgrade cost, so only single pieces can be refitted.
        assertNull(Workshop.upgradeCost(piece, false));
        piece.setCount(1);
        // The piece is upgraded until no cost remains, with a cap of 50 steps in case it never
        // runs out.
        for (int i = 0; i < 50 && Workshop.upgradeCost(piece, false) != null; i++) piece = Workshop.upgraded(piece, false);
        // At the top level the item must have changed and reached the max level with a bonus above
        // 1.5.
        assertNotSame(Workshop.small().get(0).result().getItem(), piece.getItem());
        assertEquals(Workshop.MAX_LEVEL, Workshop.level(piece));
        assertTrue(Workshop.bonus(piece) > 1.5F);
    }

    @Test
    void floodlightLightsVisibleFloor() {
        var level = TestHost.level();
        // The floor is 6 blocks along x and 3 blocks below the floodlight at y 66.
        var floor = new BlockPos(6406, 63, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(6400, 66, 0), ModBlocks.BlockFloodlight.defaultBlockState());
        assertInstanceOf(TileEntityFloodlight.class, level.getBlockEntity(new BlockPos(6400, 66, 0)));
        // After 61 ticks a light block must stand on the floor, and removing the floodlight must
        // clear it straight away.
        TestHost.tick(61);
        assertTrue(level.getBlockState(floor.above()).is(Blocks.LIGHT));
        level.setBlockAndUpdate(new BlockPos(6400, 66, 0), Blocks.AIR.defaultBlockState());
        assertTrue(level.getBlockState(floor.above()).isAir());
    }

    @Test
    void resoniteOreDropsExpStorageNone() {
        var player = Net.player("Miner", 6500);
        var level = TestHost.level();
        var ore = new BlockPos(6500, 60, 0);
        var storage = new BlockPos(6510, 60, 0);
        level.setBlockAndUpdate(ore, ModBlocks.BlockResoniteOre.defaultBlockState());
        level.setBlockAndUpdate(storage, ModBlocks.BlockResonite.defaultBlockState());
        // Both blocks are broken by the player; only the ore should drop experience.
        player.gameMode.destroyBlock(ore);
        player.gameMode.destroyBlock(storage);
        var orbs = level.getEntitiesOfClass(ExperienceOrb.class, new AABB(6490, 50, -10, 6520, 70, 10));
        // Exactly one orb must be found in the box around both blocks, worth between 2 and 5.
        assertEquals(1, orbs.size());
        assertTrue(orbs.get(0).getValue() >= 2 && orbs.get(0).getValue() <= 5);
        orbs.get(0).discard();
    }
}
