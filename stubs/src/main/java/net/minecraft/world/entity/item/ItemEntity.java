// Stand-in for the game API: a dropped item stack in the world, with pickup delay, age and owner.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private int age, pickupDelay;
    /** NeoForge: ticks until the item despawns. */
    public int lifespan = 6000;
    private UUID thrower, target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360.0F);
        setDeltaMovement(random.nextDouble() * 0.2D - 0.1D, 0.2D, random.nextDouble() * 0.2D - 0.1D);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_ITEM, ItemStack.EMPTY); }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }

    public void setItem(ItemStack stack) { entityData.set(DATA_ITEM, stack); }

    public int getAge() { return age; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public void setUnlimitedLifetime() { age = -32768; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public void setThrower(Entity entity) { thrower = entity.getUUID(); }

    /** The entity that threw the item, if it is still in the level. */
    public Entity getOwner() {
        return thrower != null && level() instanceof net.minecraft.server.level.ServerLevel server ? server.getEntity(thrower) : null;
    }

    @Override
    protected double getDefaultGravity() { return 0.04D; }

    /**
     * Unlike the game's, this tick never merges the stack with nearby items of the same kind.
     */
    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        // NeoForge asks the item first; true skips the normal update.
        if (getItem().getItem().onEntityItemUpdate(getItem(), this)) return;
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        // Ground friction is a fixed 0.6 times 0.98 here; the game uses the friction of the block
        // below and also makes a falling item bounce on landing.
        float friction = onGround() ? 0.6F * 0.98F : 0.98F;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98D, friction));
        if (age != -32768) age++;
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay != 0 || target != null && !target.equals(player.getUUID())) return;
        ItemStack stack = getItem();
        int count = stack.getCount();
        if (player.getInventory().add(stack)) {
            player.take(this, count);
            if (stack.isEmpty()) discard();
        }
    }

    /**
     * Unlike the game's, no Health value is saved here or read back.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.contains("Item", 10)) setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        if (getItem().isEmpty()) discard();
    }
}
