/*
 * Tests the volcano core in two ways: through a player who places it, opens its menu and loads
 * grudge, and through direct server ticks that pin down when fuel is drawn. In the first test a
 * pig beside the core must be set on fire or hurt within 33 ticks, the client must show more
 * particles, and one grudge must be used before the menu button switches the core off. In the
 * second, the cycle helper sets Power through loadAdditional, puts in one grudge, runs 32 server
 * ticks and reports how many are left, so a result of 1 means nothing was drawn.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.VolcanoCoreMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The volcano core: placed, fuelled and switched from its menu; the fuel it may take. x 3100-3199. */
class VolcanoCoreTest {
    @Test
    void aFuelledDryCoreBurnsAMobAndItsMenuSwitchesItOff() {
        ServerPlayer player = player("stoker", 3100.5, 101, 0.5);
        BlockPos floor = new BlockPos(3100, 100, 0);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VOLCANO_CORE.get()));
        click(player, floor);
        BlockPos pos = floor.above();
        VolcanoCoreBlockEntity core = (VolcanoCoreBlockEntity) level().getBlockEntity(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        click(player, pos);
        VolcanoCoreMenu menu = assertInstanceOf(VolcanoCoreMenu.class, player.containerMenu);
        core.fuel().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get(), 4));
        // The pig stands two blocks east of the core, and with no AI it stays there for the whole
        // run.
        var pig = EntityType.PIG.create(level());
        pig.setPos(3102.5, 101, 0.5);
        pig.setNoAi(true);
        level().addFreshEntity(pig);
        // The particle count is read as text and parsed both before and after the ticks, so a
        // higher count afterwards shows steam drawn on the client.
        int particles = Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles());
        TestHost.tick(33);
        assertTrue(pig.isOnFire() || pig.getHealth() < pig.getMaxHealth());
        assertTrue(Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles()) > particles, "steam on the client");
        // Only one of the four grudge is drawn during the 33 ticks.
        assertEquals(3, core.fuel().getStackInSlot(0).getCount());
        assertTrue(menu.working());
        assertTrue(menu.clickMenuButton(player, 0));
        assertFalse(core.switchedOn());
        pig.discard();
    }

    @Test
    void fuelIsDrawnOnlyWhilePowerStaysBelowTheMaximum() {
        BlockPos pos = new BlockPos(3150, 100, 0);
        level().setBlock(pos, ModBlocks.VOLCANO_CORE.get().defaultBlockState(), 3);
        VolcanoCoreBlockEntity core = (VolcanoCoreBlockEntity) level().getBlockEntity(pos);
        assertFalse(core.fuel().isItemValid(0, new ItemStack(Blocks.STONE)));
        // A grudge block is worth nine grudge of fuel.
        assertEquals(9 * VolcanoCoreConfig.fuelPerGrudge(), VolcanoCoreBlockEntity.fuelValue(new ItemStack(ModItems.GRUDGE_BLOCK.get())));
        // Two burn steps run before the draw on the 32nd tick; power then lands exactly on the maximum.
        int atMax = VolcanoCoreConfig.maxPower() - VolcanoCoreConfig.fuelPerGrudge() + 2 * VolcanoCoreConfig.consumeSpeed();
        // At atMax the single grudge stays in its slot, but one point lower it is drawn, leaving
        // 0.
        assertEquals(1, cycle(core, pos, atMax));
        assertEquals(0, cycle(core, pos, atMax - 1));
    }

    /**
     * Loading a tag with only Power resets the stored power before each run; calling serverTick
     * directly runs exactly 32 ticks of this core without advancing the rest of the level.
     */
    private static int cycle(VolcanoCoreBlockEntity core, BlockPos pos, int power) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Power", power);
        core.loadAdditional(tag, level().registryAccess());
        core.fuel().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get()));
        for (int i = 0; i < 32; i++) VolcanoCoreBlockEntity.serverTick(level(), pos, level().getBlockState(pos), core);
        return core.fuel().getStackInSlot(0).getCount();
    }
}
