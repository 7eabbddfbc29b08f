// Stand-in for the game API: an arrow-like projectile: flies with gravity and drag, hits entities and blocks, sticks in ground.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's arrow, this stub syncs no data, ignores the weapon passed to its constructors,
 * and never adds crit damage, fire, knockback or piercing on a hit.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected boolean inGround;
    protected int inGroundTime;
    private int life;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private ItemStack pickupItemStack = getDefaultPickupItem();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    protected float getWaterInertia() { return 0.6F; }

    @Override
    protected double getDefaultGravity() { return 0.05D; }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        if (xRotO == 0.0F && yRotO == 0.0F) {
            setYRot((float) (Mth.atan2(motion.x, motion.z) * 180.0F / (float) Math.PI));
            setXRot((float) (Mth.atan2(motion.y, motion.horizontalDistance()) * 180.0F / (float) Math.PI));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        if (shakeTime > 0) shakeTime--;
        // In the game an arrow whose block is gone starts falling again; here inGround is never
        // cleared once set.
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide() && ++life >= 1200) discard();
            return;
        }
        inGroundTime = 0;
        Vec3 from = position(), to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        if (!isRemoved()) {
            EntityHitResult entityHit = findHitEntity(from, to);
            if (entityHit != null) hit = entityHit;
            if (hit.getType() != HitResult.Type.MISS && !noPhysics) {
                onHit(hit);
                hasImpulse = true;
            }
        }
        if (isRemoved() || inGround) return;
        motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        updateRotation();
        float drag = isInWater() ? getWaterInertia() : 0.99F;
        setDeltaMovement(motion.scale(drag));
        applyGravity();
    }

    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.getEntityHitResult(level(), this, from, to, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0D),
                this::canHitEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        int damage = Mth.ceil(Mth.clamp(getDeltaMovement().length() * baseDamage, 0.0D, Integer.MAX_VALUE));
        Entity owner = getOwner();
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurtOrSimulate(damageSources().arrow(this, owner == null ? this : owner), damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1D));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 delta = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(delta);
        Vec3 back = delta.normalize().scale(0.05D);
        setPosRaw(getX() - back.x, getY() - back.y, getZ() - back.z);
        setPos(result.getLocation().subtract(back));
        inGround = true;
        shakeTime = 7;
        critArrow = false;
    }

    @Override
    public void playerTouch(Player player) {
        // The game also calls player.take here to show the pickup; this stub does not.
        if (!level().isClientSide() && (inGround || noPhysics) && shakeTime <= 0 && tryPickup(player)) discard();
    }

    protected boolean tryPickup(Player player) {
        return switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.getAbilities().instabuild;
            default -> false;
        };
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putByte("shake", (byte) shakeTime);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        shakeTime = tag.getByte("shake") & 255;
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage", 99)) baseDamage = tag.getDouble("damage");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) { return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal]; }
    }
}
