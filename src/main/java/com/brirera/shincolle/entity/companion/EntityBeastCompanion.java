/*
 * Base for small companion entities built on the ship entity, with four nested kinds that each
 * pass a ship class number, texture index and hitbox size to one shared constructor. On the
 * server, an owned companion re-adds itself to its owner's active set in SoldierData from aiStep
 * and leaves it in remove once destroyed. Boarding, rider control and steering all depend on
 * rideable(), which returns false here and in every nested kind, so those paths stay inactive.
 */
package com.brirera.shincolle.entity.companion;

import com.brirera.shincolle.ai.EntityAIShipRangeAttack;
import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.client.render.IShipCustomTexture;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.BasicEntityShipSmall;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.story.Bond;
import com.brirera.shincolle.utility.TeamHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class EntityBeastCompanion extends BasicEntityShipSmall implements IShipCustomTexture
{

	/**
	 * Inclusive class range; the nested kinds use 93, 94, 98 and 99.
	 */
	public static final int FIRST_CLASS = 88;
	public static final int LAST_CLASS = 99;

	private final int textureId;

	protected EntityBeastCompanion(EntityType<? extends EntityBeastCompanion> type, Level world,
								   int shipClass, int textureId, float width, float height)
	{
		super(type, world);
		this.textureId = textureId;

		setSize(width, height);

		//entity basic attr
		this.setStateMinor(19, -1);
		this.setStateMinor(20, shipClass);
		this.setStateMinor(25, 5);
		this.setStateMinor(13, 1);

		this.ModelPos = new float[] {0F, 10F, 0F, 25F};

		LegacyEntities.setStepHeight(this, 1F);

		this.StateFlag[15] = false;
		this.StateFlag[16] = false;
		this.StateFlag[24] = true;

		postInit();
	}

	public int getTextureID()
	{
		return this.textureId;
	}

	public int getEquipType()
	{
		return 1;
	}

	@Override
	public void setAIList()
	{
		super.setAIList();
		// Adds the ranged attack goal at priority 11 on top of the inherited goal list.
		goalSelector.addGoal(11, new EntityAIShipRangeAttack(this));
	}

	// Companion tracking: registers this companion as active for its owner every 32 ticks.
	@Override
	public void aiStep()
	{
		// Masking with 0x1f keeps the low five bits, so the test passes at ticks 1, 33, 65 and so
		// on; ownerless companions and those matched by Bond.is are never registered.
		if (!level().isClientSide() && level().getServer() != null
				&& (tickCount & 0x1f) == 1
				&& LegacyEntities.ownerUUID(this) != null && !Bond.is(this))
		{
			SoldierData.get(level().getServer()).addActive(LegacyEntities.ownerUUID(this), getUUID());
		}
		super.aiStep();
	}

	@Override
	public void remove(Entity.RemovalReason reason)
	{
		super.remove(reason);
		// shouldDestroy is false for chunk unloads and dimension changes, so such a companion
		// stays in its owner's active set.
		if (reason.shouldDestroy() && !level().isClientSide() && level().getServer() != null
				&& LegacyEntities.ownerUUID(this) != null)
		{
			SoldierData.get(level().getServer()).removeActive(LegacyEntities.ownerUUID(this), getUUID());
		}
	}

	// ==================== Mountable seam ====================
	// rideable() == false keeps every mount-driving path below dormant.

	@Override
	public double getPassengersRidingOffset()
	{
		// Seat height is three quarters of the hitbox, e.g. 1.6 × 0.75 = 1.2 for Rensouhou.
		return this.getBbHeight() * 0.75D;
	}

	/** Whether this companion can be ridden; override to return true to board. */
	protected boolean rideable()
	{
		return false;
	}

	@Override
	public net.minecraft.world.InteractionResult applyPlayerInteraction(Player player, Vec3 vec, ItemStack itemStack, net.minecraft.world.InteractionHand hand)
	{
		// Only an empty main hand, not sneaking, from a player with the same owner, boards an
		// unridden companion; any other click falls through to the parent handling.
		if (rideable()
				&& hand == net.minecraft.world.InteractionHand.MAIN_HAND
				&& itemStack.isEmpty()
				&& !player.isShiftKeyDown()
				&& TeamHelper.checkSameOwner(this, player)
				&& !this.isVehicle())
		{
			// State changes only on the server, while both sides return SUCCESS so the click is
			// consumed.
			if (!level().isClientSide())
			{
				this.setOrderedToWait(false);
				this.getNavigation().stop();
				player.startRiding(this);
			}
			return net.minecraft.world.InteractionResult.SUCCESS;
		}
		return super.applyPlayerInteraction(player, vec, itemStack, hand);
	}

	@Override
	public LivingEntity getControllingPassenger()
	{
		if (rideable() && this.getFirstPassenger() instanceof Player player)
		{
			return player;
		}
		return super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player player, Vec3 input)
	{
		super.tickRidden(player, input);
		// Pitch follows the rider at half strength; head, body and previous yaw take the new yaw
		// so the model turns at once, and navigation stops so pathfinding does not fight the
		// rider.
		setRot(player.getYRot(), player.getXRot() * 0.5F);
		float yRot = getYRot();
		this.yHeadRot = yRot;
		this.yBodyRot = yRot;
		this.yRotO = yRot;
		this.getNavigation().stop();
	}

	protected Vec3 getRiddenInput(Player player, Vec3 input)
	{
		float f = player.zza;
		// Backward input is cut to 0.4 and strafing halved, with no vertical part: zza -1 and xxa
		// 1 give (0.5, 0, -0.4).
		if (f < 0.0F)
		{
			f *= 0.4F;
		}
		return new Vec3(player.xxa * 0.5F, 0.0D, f);
	}

	protected float getRiddenSpeed(Player player)
	{
		return (float) (this.isInWater() ? 0.32D : 0.24D);
	}

	// ==================== Concrete beasts ====================

	public static class Rensouhou extends EntityBeastCompanion
	{
		public Rensouhou(EntityType<? extends Rensouhou> type, Level world)
		{
			// Arguments are ship class, texture index, width and height.
			super(type, world, 98, 6, 0.8F, 1.6F);
		}
		public Rensouhou(Level world) { this(ModEntity.type(Rensouhou.class), world); }
	}

	public static class RensouhouS extends EntityBeastCompanion
	{
		public RensouhouS(EntityType<? extends RensouhouS> type, Level world)
		{
			super(type, world, 99, 7, 1.0F, 2.8F);
		}
		public RensouhouS(Level world) { this(ModEntity.type(RensouhouS.class), world); }
	}

	public static class MidwayMount extends EntityBeastCompanion
	{
		public MidwayMount(EntityType<? extends MidwayMount> type, Level world)
		{
			super(type, world, 94, 14, 1.9F, 2.2F);
		}
		public MidwayMount(Level world) { this(ModEntity.type(MidwayMount.class), world); }
	}

	public static class IsolatedMount extends EntityBeastCompanion
	{
		public IsolatedMount(EntityType<? extends IsolatedMount> type, Level world)
		{
			super(type, world, 93, 13, 1.6F, 2.2F);
		}
		public IsolatedMount(Level world) { this(ModEntity.type(IsolatedMount.class), world); }
	}

}
