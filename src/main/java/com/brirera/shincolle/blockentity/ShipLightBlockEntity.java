/*
 * Temporary light blocks placed above a ship. placeLight puts one into the first free air or water
 * spot, and renewNearbyLights resets the age of lights already there. Each light removes itself
 * after LIFESPAN_TICKS without renewal, restoring water if it was waterlogged. Age is saved, so
 * the countdown survives reloads.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.block.ShipLightBlock;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ShipLightBlockEntity extends BlockEntity
{
    /**
     * At 20 ticks per second this is 6 seconds after the last renewal.
     */
    public static final int LIFESPAN_TICKS = 120;

    private int age;

    public ShipLightBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.SHIP_LIGHT.get(), pos, state);
    }

    public void renew()
    {
        // Resetting age restarts the full lifespan, and setChanged makes the reset persist.
        this.age = 0;
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
            ShipLightBlockEntity light)
    {
        // Ages 1 to 120 keep the light; the tick that makes it 121 removes it.
        if (++light.age <= LIFESPAN_TICKS)
            return;
        // A state without the WATERLOGGED property is treated as dry. UPDATE_CLIENTS sends the
        // change to clients without notifying neighbouring blocks.
        boolean water = state.hasProperty(ShipLightBlock.WATERLOGGED)
                && state.getValue(ShipLightBlock.WATERLOGGED);
        // Restore the water recorded when placement replaced it.
        level.setBlock(pos, water ? Blocks.WATER.defaultBlockState()
                : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Places a timed light in the first air or water spot of the 3 x 2 x 3 area above the ship.
     */
    public static void placeLight(Level level, BlockPos shipPos)
    {
        // Offsets are tried with x outermost, then y, then z: (-1,1,-1), (-1,1,0), (-1,1,1),
        // (-1,2,-1) and so on. At most one light is placed, and none when no spot is free.
        for (int x = -1; x <= 1; x++)
            for (int y = 1; y <= 2; y++)
                for (int z = -1; z <= 1; z++)
                {
                    BlockPos pos = shipPos.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    boolean water = state.is(Blocks.WATER);
                    // Any block that is neither air nor water is skipped.
                    if (!state.isAir() && !water)
                        continue;
                    // The WATERLOGGED flag records whether water was replaced, so serverTick can
                    // put it back.
                    level.setBlock(pos, ModBlocks.SHIP_LIGHT.get().defaultBlockState()
                            .setValue(ShipLightBlock.WATERLOGGED, water),
                            Block.UPDATE_CLIENTS);
                    // Age is reset right after placement so the new light gets the full lifespan.
                    if (level.getBlockEntity(pos) instanceof ShipLightBlockEntity light)
                        light.renew();
                    return;
                }
    }

    /** Renews every light in the 3 x 2 x 3 area above the ship. */
    public static void renewNearbyLights(Level level, BlockPos shipPos)
    {
        // Only positions already holding a ShipLightBlockEntity are touched; nothing is placed.
        for (int x = -1; x <= 1; x++)
            for (int y = 1; y <= 2; y++)
                for (int z = -1; z <= 1; z++)
                    if (level.getBlockEntity(shipPos.offset(x, y, z))
                            instanceof ShipLightBlockEntity light)
                        light.renew();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.putInt("Age", this.age);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // Negative saved ages are clamped to 0.
        this.age = Math.max(0, tag.getInt("Age"));
    }
}
