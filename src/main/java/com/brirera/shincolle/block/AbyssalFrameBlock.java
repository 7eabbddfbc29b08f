/*
 * Makes a non-occluding metal block that counts as a ladder and rewrites the vertical motion of
 * any entity inside it every tick. It also clears fall distance there.
 */
package com.brirera.shincolle.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A see-through climbing frame: inside it falling is capped at 0.1, sneaking climbs at 0.08, and
 * a vehicle whose rider presses forward is lifted at 0.4.
 */
public final class AbyssalFrameBlock extends Block {
	/**
	 * The collision box is inset one pixel on each x face, giving a width of 14/16. It is full
	 * height and full depth on z.
	 */
	private static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 0.0D, 15.0D, 16.0D, 16.0D);

	public AbyssalFrameBlock() {
		super(BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.METAL).noOcclusion());
	}

	@Override
	public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
			final CollisionContext context) {
		return SHAPE;
	}

	@Override
	public boolean isLadder(final BlockState state, final LevelReader level, final BlockPos pos, final LivingEntity entity) {
		return true;
	}

	@Override
	public void entityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
		final Vec3 motion = entity.getDeltaMovement();
		// The rider test comes first, so a vehicle driven forward rises even if something else
		// would sneak. The field zza is the rider's forward input. Example: falling at -0.5
		// becomes -0.1, while rising at 0.3 is kept as it is.
		final double y = entity.getFirstPassenger() instanceof LivingEntity rider && rider.zza > 0.0F ? 0.4D
				: entity.isShiftKeyDown() ? 0.08D : Math.max(motion.y, -0.1D);
		entity.setDeltaMovement(motion.x, y, motion.z);
		// Resetting fall distance every tick inside means the entity takes no fall damage after
		// climbing down through the frame.
		entity.resetFallDistance();
	}
}
