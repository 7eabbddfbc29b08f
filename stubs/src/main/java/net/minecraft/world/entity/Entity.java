// Stand-in for the game API: an entity in a level, holding its position, motion, rotation, box, tags, riders and synched data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder implements SyncedDataHolder,
        com.brirera.shincolle.compat.inject.EntityExt {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    public boolean noCulling;
    public boolean horizontalCollision, verticalCollision, hurtMarked, hasImpulse, noPhysics;
    private CompoundTag persistentData;
    public float fallDistance;
    public int invulnerableTime;
    protected boolean wasTouchingWater;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, silent, noGravity, invulnerable, glowing, invisible, shiftKeyDown, sprinting;
    private Pose pose = Pose.STANDING;
    private int airSupply = 300;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.stringUUID = uuid.toString();
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Only the subclass's own entries are defined. The game's Entity first defines its shared
        // flags, air supply, custom name, silent, no-gravity and pose entries. Here those are
        // plain fields that are never synched.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected void readAdditionalSaveData(CompoundTag tag) {}

    protected void addAdditionalSaveData(CompoundTag tag) {}

    /** Newer shape: the additional save data through a value input (read after the CompoundTag shape). */
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {}

    /** Newer shape: the additional save data through a value output (written after the CompoundTag shape). */
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {}

    /** The whole saved record as one CompoundTag, for the newer value input and output. */
    private static final com.mojang.serialization.MapCodec<CompoundTag> WHOLE_TAG = com.mojang.serialization.MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public SynchedEntityData getEntityData() { return entityData; }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public RandomSource getRandom() { return random; }

    // ---- position, motion, rotation ----

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return blockPosition; }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }

    public final Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /** The newer era's name of moveTo. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }

    public void snapTo(double x, double y, double z) { moveTo(x, y, z); }

    public void snapTo(Vec3 pos) { moveTo(pos); }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, xRot); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** Newer shape: a teleport, into another level if given one (there the entity is remade from its saved data). */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z, java.util.Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        if (relatives.contains(Relative.X)) x += getX();
        if (relatives.contains(Relative.Y)) y += getY();
        if (relatives.contains(Relative.Z)) z += getZ();
        if (relatives.contains(Relative.Y_ROT)) yRot += getYRot();
        if (relatives.contains(Relative.X_ROT)) xRot += getXRot();
        if (level == level()) {
            moveTo(x, y, z, yRot, xRot);
            return true;
        }
        Entity moved = getType().create(level);
        if (moved == null) return false;
        moved.load(saveWithoutId(new CompoundTag()));
        moved.moveTo(x, y, z, yRot, xRot);
        discard();
        return level.addFreshEntity(moved);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot()); }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot()); }

    /** Newer shape: the pitch between the last tick and this one. */
    public float getXRot(float partialTick) { return getViewXRot(partialTick); }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float rot) {}

    public void setYBodyRot(float rot) {}

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180.0D);
        float g = -yRot * (float) (Math.PI / 180.0D);
        float h = Mth.cos(g), i = Mth.sin(g), j = Mth.cos(f), k = Mth.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    /** Moves by the given amount, stopped by block collision boxes (y first, then x and z), stepping up by maxUpStep on the ground. */
    public void move(MoverType type, Vec3 movement) {
        // Only block collision and fall distance are handled here. The game's move also applies
        // the block speed factor, the stuck-in-block speed multiplier and step sounds.
        if (noPhysics || level == null) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-7D) setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xBlocked = Math.abs(movement.x - allowed.x) > 1.0E-5D, zBlocked = Math.abs(movement.z - allowed.z) > 1.0E-5D;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        setOnGround(verticalCollision && movement.y < 0.0D);
        if (onGround()) {
            // The base causeFallDamage here returns false at once, while the game's base Entity
            // passes the fall on to its passengers.
            if (fallDistance > 0.0F && !level.isClientSide()) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            fallDistance = 0.0F;
        } else if (allowed.y < 0.0D) {
            fallDistance -= (float) allowed.y;
        }
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision) setDeltaMovement(xBlocked ? 0.0D : motion.x, motion.y, zBlocked ? 0.0D : motion.z);
        if (verticalCollision) setDeltaMovement(getDeltaMovement().x, 0.0D, getDeltaMovement().z);
        checkInsideBlocks();
    }

    /** After a move, each block the box (shrunk by a hair) overlaps is told this entity is inside it. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-7D);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved()) return;
            level.getBlockState(pos).entityInside(level, pos, this);
        }
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        // Only block collision shapes are checked. The game also stops movement at the world
        // border and against entities that can be collided with.
        Vec3 result = movement.lengthSqr() == 0.0D ? movement : collideBoundingBox(movement, box, blockBoxes(box.expandTowards(movement)));
        boolean horizontal = movement.x != result.x || movement.z != result.z;
        boolean grounded = onGround() || movement.y != result.y && movement.y < 0.0D;
        float step = maxUpStep();
        if (step > 0.0F && grounded && horizontal) {
            java.util.List<AABB> boxes = blockBoxes(box.expandTowards(movement.x, step, movement.z));
            double up = collideAxis(1, box, boxes, step);
            AABB raised = box.move(0.0D, up, 0.0D);
            Vec3 across = collideBoundingBox(new Vec3(movement.x, 0.0D, movement.z), raised, boxes);
            AABB moved = raised.move(across.x, 0.0D, across.z);
            double down = collideAxis(1, moved, blockBoxes(moved.expandTowards(0.0D, -up + Math.min(0.0D, movement.y), 0.0D)), -up + Math.min(0.0D, movement.y));
            Vec3 stepped = new Vec3(across.x, up + down, across.z);
            if (stepped.horizontalDistanceSqr() > result.horizontalDistanceSqr() + 1.0E-7D) return stepped;
        }
        return result;
    }

    private java.util.List<AABB> blockBoxes(AABB area) {
        java.util.List<AABB> boxes = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(this, area)) boxes.addAll(shape.toAabbs());
        return boxes;
    }

    private static Vec3 collideBoundingBox(Vec3 movement, AABB box, java.util.List<AABB> boxes) {
        double y = collideAxis(1, box, boxes, movement.y);
        box = box.move(0.0D, y, 0.0D);
        double x, z;
        if (Math.abs(movement.x) < Math.abs(movement.z)) {
            z = collideAxis(2, box, boxes, movement.z);
            box = box.move(0.0D, 0.0D, z);
            x = collideAxis(0, box, boxes, movement.x);
        } else {
            x = collideAxis(0, box, boxes, movement.x);
            box = box.move(x, 0.0D, 0.0D);
            z = collideAxis(2, box, boxes, movement.z);
        }
        return new Vec3(x, y, z);
    }

    /** How far the box can move along the axis (0 x, 1 y, 2 z) before it meets one of the boxes. */
    private static double collideAxis(int axis, AABB box, java.util.List<AABB> boxes, double offset) {
        final double eps = 1.0E-7D;
        for (AABB b : boxes) {
            if (offset == 0.0D) return 0.0D;
            boolean overlapX = b.maxX > box.minX + eps && b.minX < box.maxX - eps;
            boolean overlapY = b.maxY > box.minY + eps && b.minY < box.maxY - eps;
            boolean overlapZ = b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps;
            if (axis == 0 && overlapY && overlapZ) {
                if (offset > 0.0D && b.minX >= box.maxX - eps) offset = Math.min(offset, b.minX - box.maxX);
                else if (offset < 0.0D && b.maxX <= box.minX + eps) offset = Math.max(offset, b.maxX - box.minX);
            } else if (axis == 1 && overlapX && overlapZ) {
                if (offset > 0.0D && b.minY >= box.maxY - eps) offset = Math.min(offset, b.minY - box.maxY);
                else if (offset < 0.0D && b.maxY <= box.minY + eps) offset = Math.max(offset, b.maxY - box.minY);
            } else if (axis == 2 && overlapX && overlapY) {
                if (offset > 0.0D && b.minZ >= box.maxZ - eps) offset = Math.min(offset, b.minZ - box.maxZ);
                else if (offset < 0.0D && b.maxZ <= box.minZ + eps) offset = Math.max(offset, b.maxZ - box.minZ);
            }
        }
        return offset;
    }

    public float maxUpStep() { return 0.0F; }

    public void resetFallDistance() { fallDistance = 0.0F; }

    /** Landing after a fall; living entities take damage from it. */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0D; }

    public final double getGravity() { return isNoGravity() ? 0.0D : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0D) setDeltaMovement(deltaMovement.add(0.0D, -g, 0.0D));
    }

    // ---- distances ----

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    // ---- size ----

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB bb) { this.bb = bb; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        this.dimensions = next;
        this.eyeHeight = next.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public final float getEyeHeight() { return eyeHeight; }

    public double getEyeY() { return getY() + eyeHeight; }

    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX()), y = Mth.lerp(partialTick, yo, getY()) + eyeHeight, z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    // ---- ticking and life ----

    public void tick() { baseTick(); }

    /**
     * Covers only fire, lava, water and the below-world check. The game's baseTick also handles
     * portals, freezing in powder snow and sprint particles.
     */
    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
        updateInWaterStateAndDoFluidPushing();
        if (remainingFireTicks > 0 && level != null && !level.isClientSide()) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (isInLava() && level != null && !level.isClientSide() && !fireImmune()) {
            igniteForTicks(300);
            hurt(damageSources().lava(), 4.0F);
        }
        if (wasTouchingWater) clearFire();
        if (getY() < (level == null ? -64 : level.getMinBuildHeight()) - 64) onBelowWorld();
        tickCount++;
    }

    protected void onBelowWorld() { discard(); }

    public void checkDespawn() {}

    protected boolean updateInWaterStateAndDoFluidPushing() {
        // One block just above the feet is tested and nothing is pushed. The game measures the
        // fluid height over the whole box and applies the current's push.
        wasTouchingWater = level != null && level.getFluidState(BlockPos.containing(getX(), getY() + 0.1D, getZ())).is(net.minecraft.tags.FluidTags.WATER);
        if (wasTouchingWater) fallDistance = 0.0F;
        return wasTouchingWater;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isUnderWater() {
        return level != null && level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER);
    }

    /**
     * Bubble columns do not count here, unlike the game.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }

    /** How deep this entity stands in the fluid (top of the fluid blocks above its feet), 0 when not in it. */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        // The column above the feet block is scanned on each call. The game instead returns the
        // height cached by its last fluid update over the whole box.
        if (level == null) return 0.0;
        BlockPos pos = blockPosition();
        if (!level.getFluidState(pos).is(fluid)) return 0.0;
        while (level.getFluidState(pos.above()).is(fluid)) pos = pos.above();
        return pos.getY() + 1.0 - getY();
    }

    public boolean isInLava() {
        // Only the block at the feet is checked, while the game counts any lava touching the
        // bounding box.
        return level != null && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA);
    }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }

    public void igniteForTicks(int ticks) { setRemainingFireTicks(Math.max(remainingFireTicks, ticks)); }

    public void clearFire() { setRemainingFireTicks(0); }

    public boolean fireImmune() { return type.fireImmune(); }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Unlike the game, no level callback hears of the removal. Passengers are dismounted only
        // for destroying reasons, where the game dismounts them on every removal.
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** The entity is in a level again (after changing dimension). */
    public void unsetRemoved() { removalReason = null; }

    /**
     * The game's kill also emits an entity-die game event; here it only removes.
     */
    public void kill() { remove(RemovalReason.KILLED); }

    /** A plain entity takes no damage (living entities and projectiles override this). */
    public boolean hurt(DamageSource source, float amount) { return false; }

    /** Newer shape: Fabric-style entities override this one, the core overrides hurt; it reaches hurt unless overridden. */
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) { return hurt(source, amount); }

    /** Newer API: hurts through hurtServer on the server (so either era's override is reached), through hurt elsewhere. */
    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level() instanceof net.minecraft.server.level.ServerLevel server ? hurtServer(server, source, amount) : hurt(source, amount);
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // The game also makes entity types tagged as fall-damage immune invulnerable to fall
        // damage; this stub has no such check.
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** The newer era's name of setInvulnerable. */
    public void setPermanentlyInvulnerable(boolean invulnerable) { setInvulnerable(invulnerable); }

    public void setInvulnerableTime(int ticks) { invulnerableTime = ticks; }

    /** True when the eyes are inside a block that stops movement. */
    public boolean isInWall() {
        // Here any block that blocks motion in a cell around the eyes counts as the whole cell.
        // The game instead needs a suffocating block whose collision shape meets the eye box.
        if (noPhysics || level == null) return false;
        float size = getBbWidth() * 0.8F;
        AABB eyes = AABB.ofSize(getEyePosition(), size, 1.0E-6D, size);
        for (int x = Mth.floor(eyes.minX); x <= Mth.floor(eyes.maxX); x++)
            for (int y = Mth.floor(eyes.minY); y <= Mth.floor(eyes.maxY); y++)
                for (int z = Mth.floor(eyes.minZ); z <= Mth.floor(eyes.maxZ); z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) return true;
        return false;
    }

    /** The newer era's entity components; a plain entity has none. */
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return null; }

    public DamageSources damageSources() { return level.damageSources(); }

    public void handleEntityEvent(byte id) {}

    public boolean isPickable() { return false; }

    public float getPickRadius() { return 0.0F; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean isSpectator() { return false; }

    /**
     * Only the removal reason is looked at. The game also skips saving passengers, and vehicles
     * carrying exactly one player.
     */
    public boolean shouldBeSaved() { return !isRemoved() || removalReason.shouldSave(); }

    // ---- flags ----

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /**
     * Follows the sneak key, while the game's isCrouching checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }

    public boolean isSprinting() { return sprinting; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isCurrentlyGlowing() { return glowing; }

    public boolean hasGlowingTag() { return glowing; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /**
     * Ignores the viewer. The game returns false for spectators and for teammates whose team can
     * see friendly invisibles.
     */
    public boolean isInvisibleTo(Player player) { return invisible; }

    // ---- names and tags ----

    public Component getName() { return customName != null ? customName : getTypeName(); }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public Set<String> getTags() { return tags; }

    /** The newer era's name of getTags. */
    public Set<String> entityTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /**
     * Scoreboard teams are not consulted, unlike the game's isAlliedTo.
     */
    public boolean isAlliedTo(Entity other) { return considersEntityAsAlly(other); }

    /** Whether it may go through a portal now. */
    public boolean canUsePortal(boolean allowPassengers) { return (allowPassengers || !isPassenger()) && isAlive(); }

    /** Allies beyond teams (newer API); none by default. */
    protected boolean considersEntityAsAlly(Entity other) { return false; }

    /** True for this entity, and (NeoForge) for a multipart entity's parts. */
    public boolean is(Entity entity) { return this == entity; }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // The game also scales the limit by the view scale setting; here the factor is a fixed 64.
        // So a box whose average edge is 0.6 renders within 38.4 blocks.
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0D;
        size *= 64.0D;
        return distanceSqr < size * size;
    }

    // ---- riding ----

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() { Entity root = this; while (root.isPassenger()) root = root.getVehicle(); return root; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /** Newer shape: with whether the mount events and triggers run (the stand-in has none). */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) { return startRiding(vehicle, force); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    protected boolean canRide(Entity vehicle) { return true; }

    protected void addPassenger(Entity passenger) { passengers.add(passenger); }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }

    public void stopRiding() { removeVehicle(); }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() { for (Entity passenger : getPassengers()) passenger.stopRiding(); }

    /**
     * Moves whatever entity it is given; the game's positionRider first checks that the entity is
     * one of its passengers.
     */
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        move.accept(passenger, at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return new Vec3(getX(), getY(), getZ()).add(getPassengerAttachmentPoint(passenger, getDimensions(getPose()), 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0D, dimensions.height() * scale, 0.0D);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    /** NeoForge: whether a rider of this entity is drawn sitting. */
    public boolean shouldRiderSit() { return true; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- interaction ----

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Newer shape, with where the entity was clicked; it reaches the older one unless overridden. */
    public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) { return interact(player, hand); }

    /** Older shape: how high above its feet riders sit. */
    public double getPassengersRidingOffset() { return getBbHeight() * 0.75D; }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    /** The stand-in's handler moves the entity at once. */
    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler() {
            @Override public net.minecraft.core.PositionAndRotation target() { return null; }

            @Override public boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation) {
                setPos(position.endPosition());
                if (hasRotation) setRot(yRot, xRot);
                return true;
            }

            @Override public void interpolate() {}

            @Override public void applyPredictedMovement(net.minecraft.world.phys.Vec3 delta) {}

            @Override public boolean hasActiveInterpolation() { return false; }

            @Override public void cancel() {}
        };
    }

    public void playerTouch(Player player) {}

    public ItemStack getPickResult() { return null; }

    /** Newer shapes, naming the level the stack drops in (the entity's own). */
    public ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }

    public ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, ItemStack stack, float yOffset) { return spawnAtLocation(stack, yOffset); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    /**
     * Plays nothing; the game plays the sound at the entity unless it is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public void sendSystemMessage(Component message) {}

    /** One level holds both sides here, so a player's riding input is applied where the entity ticks. */
    public boolean isControlledByLocalInstance() { return getControllingPassenger() instanceof Player || isEffectiveAi(); }

    /** NeoForge: free-form data saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean isEffectiveAi() { return level != null && !level.isClientSide(); }

    // ---- saving ----

    /** Both save shapes run through the newer one, so overrides of either are kept. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        saveWithoutId(net.minecraft.world.level.storage.TagValueOutput.createWrappingWithContext(net.minecraft.util.ProblemReporter.DISCARDING, level == null ? null : registryAccess(), tag));
        return tag;
    }

    /** Newer shape: the entity's fields and additional data (both shapes) into the output. */
    public void saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) {
        output.store(WHOLE_TAG, saveFields(new CompoundTag()));
        addAdditionalSaveData(output);
    }

    /** Newer shape of save(CompoundTag). */
    public boolean save(net.minecraft.world.level.storage.ValueOutput output) {
        String id = getEncodeId();
        if (isRemoved() || id == null) return false;
        CompoundTag idTag = new CompoundTag();
        idTag.putString("id", id);
        output.store(WHOLE_TAG, idTag);
        saveWithoutId(output);
        return true;
    }

    private CompoundTag saveFields(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        tag.put("Motion", newDoubleList(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        tag.put("Rotation", newFloatList(getYRot(), getXRot()));
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, level == null ? null : level.registryAccess()));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = level == null ? null : serializeAttachments(registryAccess());
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        String id = getEncodeId();
        if (isRemoved() || id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public final String getEncodeId() {
        net.minecraft.resources.ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public void load(CompoundTag tag) {
        load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, level == null ? null : registryAccess(), tag));
    }

    /** Newer shape: the entity's fields and additional data (both shapes) from the input. */
    public void load(net.minecraft.world.level.storage.ValueInput input) {
        loadFields(input.read(WHOLE_TAG).orElseGet(CompoundTag::new));
        readAdditionalSaveData(input);
    }

    private void loadFields(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        // Only y is clamped (to ±2.0E7). The game also clamps x and z to ±3.0E7, and it rejects
        // non-finite positions and rotations with an exception.
        if (pos.size() == 3) setPos(pos.getDouble(0), Mth.clamp(pos.getDouble(1), -2.0E7D, 2.0E7D), pos.getDouble(2));
        // The game zeroes any motion component above 10 in magnitude; here motion is loaded
        // exactly as saved.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("CustomName", 8)) customName = Component.Serializer.fromJson(tag.getString("CustomName"), level == null ? null : level.registryAccess());
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        if (tag.contains("Tags", 9)) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        if (tag.contains(ATTACHMENTS_NBT_KEY, 10) && level != null) deserializeAttachments(registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.valueOf(v));
        return list;
    }

    protected ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(net.minecraft.nbt.FloatTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    // ---- NeoForge extensions (multipart entities, captured death drops)

    /** While set, dropped items are collected here instead of spawned (for the drops event). */
    @org.jetbrains.annotations.Nullable protected java.util.List<ItemEntity> capturedDrops;

    public boolean isMultipartEntity() { return false; }

    @org.jetbrains.annotations.Nullable public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }

    /** A player starts seeing this entity (the server level calls it when either joins). */
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {}

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {}

    /** Turns to face the target from the anchor point (feet or eyes). */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Math.atan2(dy, horizontal) * 180.0D / Math.PI))));
        setYRot(Mth.wrapDegrees((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }
}
