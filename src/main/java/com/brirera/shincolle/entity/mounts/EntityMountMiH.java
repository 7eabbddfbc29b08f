/*
 * Gives a large rideable mount a fixed body size, two seat offsets and ship navigation, then ties
 * it to a PlayableShipEntity host through initAttrs, which copies the host's position, sets up
 * attributes, fills health and loads goals. Each client tick may show a particle beside the body,
 * and setRotationByRider keeps the mount facing the same way as its ship rider.
 */
package com.brirera.shincolle.entity.mounts;

import com.brirera.shincolle.ai.path.ShipMoveHelper;
import com.brirera.shincolle.ai.path.ShipPathNavigate;
import com.brirera.shincolle.entity.BasicEntityMountLarge;
import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** riding entity: MiH */
public class EntityMountMiH extends BasicEntityMountLarge
{


    public EntityMountMiH(EntityType<? extends EntityMountMiH> type, Level world)
    {
        super(type, world);
        this.setSize(2.5F, 2.9F);
        this.seatPos = new float[] {0F, 2F, 0F};
        this.seatPos2 = new float[] {-0.3F, 0.5F, 0F};
    	this.shipNavigator = new ShipPathNavigate(this);
        this.shipMoveHelper = new ShipMoveHelper(this, 60F);
    }

    public EntityMountMiH(Level world)
    {
        this(com.brirera.shincolle.init.ModEntity.type(EntityMountMiH.class), world);
    }

    @Override
    public void initAttrs(PlayableShipEntity host)
    {
        this.host = host;

        //sync position
        this.setPos(host.getX(), this.getY(), this.getZ());
        // Each setPos call takes one axis from the host and keeps the other two, so after the
        // third call the mount stands exactly on the host.
        this.setPos(this.getX(), host.getY(), this.getZ());
        this.setPos(this.getX(), this.getY(), host.getZ());

        //sync previous position
        this.xo = this.getX();
        // With xo above, setting the old coordinates equal to the new ones stops movement
        // interpolation from starting at the mount's earlier spot.
        this.yo = this.getY();
        this.zo = this.getZ();
        this.setPos(this.getX(), this.getY(), this.getZ());

        //init attrs, setup attr by host attr
        this.setupAttrs();

        //entity state
        if (this.getHealth() < this.getMaxHealth()) this.setHealth(this.getMaxHealth());

        //load goal list
        this.setAIList();
    }

    @Override
    public void tick()
    {
        super.tick();

		//spawn particle
		if (this.level().isClientSide() && this.tickCount % 8 == 0)
		{
			// Every 8th client tick, a fixed local offset is rotated by the body yaw (degrees
			// times pi/180). The result's second element offsets X and its first offsets Z, so the
			// particle, 0.85 above the feet, turns with the body.
			float[] partPos1 = com.brirera.shincolle.utility.CalcHelper.rotateXZByAxis(1.2F, -0.25F, (this.yBodyRot) * 0.017453292F, 1F);
			com.brirera.shincolle.utility.ParticleHelper.spawnAttackParticleAt(this.getX() + partPos1[1], this.getY() + 0.85D, this.getZ() + partPos1[0], 0D, 0D, 0D, (byte) 49);
		}
    }

    @Override
    public void setAIList()
    {
        super.setAIList();


        // These two are added after the parent's goals; carrier attack at priority 10 is preferred
        // over ranged attack at 11.
        this.goalSelector.addGoal(10, new com.brirera.shincolle.ai.EntityAIShipCarrierAttack(this));
        this.goalSelector.addGoal(11, new com.brirera.shincolle.ai.EntityAIShipRangeAttack(this));
    }

    @Override
    public int getTextureID()
    {
        return 14;
    }

    @Override
    protected void setRotationByRider()
    {
    	//sync rotation with the ship rider
    	for (Entity rider : this.getPassengers())
    	{
    		if (rider instanceof PlayableShipEntity)
    		{
    			// Only PlayableShipEntity riders drive rotation. The rider's yaw is first snapped
    			// to its body yaw so the mount copies one consistent heading; with several such
    			// riders, the last in the list wins.
    			rider.setYRot(((PlayableShipEntity) rider).yBodyRot);
    			this.yHeadRotO = ((LivingEntity) rider).yHeadRotO;
    			this.yHeadRot = ((LivingEntity) rider).yHeadRot;
    			this.yBodyRotO = ((LivingEntity) rider).yBodyRotO;
    			this.yBodyRot = ((LivingEntity) rider).yBodyRot;
    			this.yRotO = rider.yRotO;
    			this.setYRot(rider.getYRot());
    		}
    	}
    }

}
