/*
 * Turns grudge items held in a nine-slot handler into stored power, which drains while the core is
 * switched on and drives an effect on entities around it. The server tick works on multiples of
 * its own counter: every 16 ticks it spends power, and every 32 ticks it draws at most one fuel
 * item and applies the effect. Every 256 ticks it also sends emotes to nearby ships. Next to any
 * fluid, it heals and raises the morale of nearby ships that are out of combat and in water. On
 * dry ground, unless a ship is in range, it burns every living entity in range. Changes in the
 * steaming state are pushed to clients, whose tick spawns steam particles.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModParticles;
import com.brirera.shincolle.menu.VolcanoCoreMenu;
import com.brirera.shincolle.particle.EmotionParticles;
import com.brirera.shincolle.particle.ShipEmotion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VolcanoCoreBlockEntity extends BlockEntity implements MenuProvider {
    public static final int FUEL_SLOTS = 9;
    public static final int DATA_COUNT = 4;
    public static final double RANGE = 6.0D;
    /**
     * Morale is raised only while below this cap, in steps of 80, so it can end up to 79 above it
     * (9170 becomes 9250).
     */
    public static final int MORALE_CAP = 9180;
    public static final int OUT_OF_COMBAT_TICKS = 128;

    private static final String POWER_TAG = "Power";
    private static final String ACTIVE_TAG = "Active";
    private static final String FUEL_TAG = "Fuel";

    private final ItemStackHandler fuel = new ItemStackHandler(FUEL_SLOTS) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Only stacks with a positive fuel value may be inserted, so the slots hold only
            // grudge items or grudge blocks.
            return fuelValue(stack) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    private int remainingPower;
    /**
     * Starts switched on; a save without the "Active" key also loads as on.
     */
    private boolean switchedOn = true;
    /**
     * Not saved, so after a load the 16/32/256-tick phases restart from zero.
     */
    private int tickCounter;

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Split into 16-bit halves like the shipyard's power values: low half at index 0,
                // high half at index 1.
                case 0 -> remainingPower & 0xFFFF;
                case 1 -> remainingPower >>> 16;
                case 2 -> switchedOn ? 1 : 0;
                case 3 -> working() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public VolcanoCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VOLCANO_CORE.get(), pos, state);
    }

    public ItemStackHandler fuel() {
        return fuel;
    }

    public ContainerData menuData() {
        return menuData;
    }

    public int remainingPower() {
        return remainingPower;
    }

    public boolean switchedOn() {
        return switchedOn;
    }

    public boolean working() {
        // On and holding at least one consumption step of power; equal power still counts as
        // working.
        return switchedOn && remainingPower >= VolcanoCoreConfig.consumeSpeed();
    }

    public void toggleSwitch() {
        switchedOn = !switchedOn;
        setChanged();
        // Pushes the new state to clients right away, so steam starts or stops without waiting for
        // a tick.
        syncPresentation();
    }

    public static int fuelValue(ItemStack stack) {
        if (stack.is(ModItems.GRUDGE.get())) {
            return VolcanoCoreConfig.fuelPerGrudge();
        }
        if (stack.is(ModBlocks.GRUDGE_BLOCK.get().asItem())) {
            // A grudge block is worth nine grudges.
            return VolcanoCoreConfig.fuelPerGrudge() * 9;
        }
        return 0;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, VolcanoCoreBlockEntity core) {
        core.tickCounter++;
        if (core.tickCounter % 16 != 0) {
            return;
        }
        // Captured before power is spent, so a steaming change caused by this tick is detected and
        // synced.
        boolean wasSteaming = core.steaming();
        if (core.working()) {
            core.remainingPower -= VolcanoCoreConfig.consumeSpeed();
        }
        // On counts such as 16 and 48, only power is spent; drawing fuel and the effect wait for
        // multiples of 32.
        if (core.tickCounter % 32 != 0) {
            if (wasSteaming != core.steaming()) {
                core.syncPresentation();
            }
            return;
        }
        // Refuel comes before the working check, so a core that just ran dry can restart on the
        // same tick.
        core.drawFuelFromSlots();
        if (!core.working()) {
            if (wasSteaming != core.steaming()) {
                core.syncPresentation();
            }
            return;
        }
        core.work(level, pos);
        // 256 is a multiple of 32, so this is reached on every eighth effect pass.
        if (core.tickCounter % 256 == 0) {
            core.cheerNearbyShips(level, pos);
        }
        core.setChanged();
        if (wasSteaming != core.steaming()) {
            core.syncPresentation();
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, VolcanoCoreBlockEntity core) {
        core.tickCounter++;
        // The client keeps its own counter; particles appear every 16 ticks and only while the
        // synced state says steaming.
        if ((core.tickCounter & 15) != 0 || !core.steaming()) {
            return;
        }
        // The particle setting id 0, 1 or 2 (all, decreased, minimal) gives 75, 50 or 25
        // particles.
        int count = (3 - Minecraft.getInstance().options.particles().get().getId()) * 25;
        for (int i = 0; i < count; i++) {
            // Spread over a 13-block cube spanning x-6 to x+7, y-3 to y+10 and z-6 to z+7,
            // drifting up at 0.05 per tick.
            level.addParticle(ModParticles.CORE_STEAM.get(), true,
                    pos.getX() + 0.5D + (level.random.nextFloat() * 13.0F) - 6.5D,
                    pos.getY() + 1.5D + (level.random.nextFloat() * 13.0F) - 4.5D,
                    pos.getZ() + 0.5D + (level.random.nextFloat() * 13.0F) - 6.5D, 0.0D, 0.05D, 0.0D);
        }
    }

    public boolean steaming() {
        // Stricter than working(): with a consumption speed of 10 and 10 power the core works but
        // does not steam.
        return switchedOn && remainingPower > VolcanoCoreConfig.consumeSpeed();
    }

    private void syncPresentation() {
        if (level != null && !level.isClientSide()) {
            // Only the server sends the update; clients then receive the tag built by getUpdateTag
            // through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, power, switch and fuel included, so the client can evaluate
        // steaming().
        return saveWithoutMetadata(registries);
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void drawFuelFromSlots() {
        int max = VolcanoCoreConfig.maxPower();
        for (int slot = 0; slot < fuel.getSlots(); slot++) {
            ItemStack stack = fuel.getStackInSlot(slot);
            int value = fuelValue(stack);
            // Takes the first slot whose item fits strictly below the maximum; with a maximum of
            // 1000, power 850 accepts a 100-point grudge but skips a 900-point block, and later
            // slots are still checked.
            if (value > 0 && value + remainingPower < max) {
                stack.shrink(1);
                // Shrinking mutates the stack in place; writing it back triggers onContentsChanged
                // and puts EMPTY in the slot once it is used up.
                fuel.setStackInSlot(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
                remainingPower += value;
                setChanged();
                return;
            }
        }
    }

    private void work(Level level, BlockPos pos) {
        // Any fluid in the 3x3x3 cube around the core, its own position included, switches to the
        // support mode.
        if (surroundedByLiquid(level, pos)) {
            for (PlayableShipEntity ship : level.getEntitiesOfClass(PlayableShipEntity.class, range(pos))) {
                if (outOfCombat(ship) && ship.isInWater() && !(ship instanceof Enemy)) {
                    if (ship.getHealth() < ship.getMaxHealth()) {
                        // Heals 1% of max health plus 4, so a 200-health ship gains 6.
                        ship.heal(ship.getMaxHealth() * 0.01F + 4.0F);
                    }
                    if (ship.getMorale() < MORALE_CAP) {
                        ship.setMorale(ship.getMorale() + 80);
                    }
                }
            }
            return;
        }
        // Any ship in range, enemy or not, cancels the whole fire effect for this pass.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, range(pos))) {
            if (entity instanceof PlayableShipEntity) {
                return;
            }
        }
        // Every living entity in range, players included, is set alight for 40 ticks and takes 4
        // fire damage, each with its own random emote.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, range(pos))) {
            entity.setRemainingFireTicks(40);
            entity.hurt(level.damageSources().inFire(), 4.0F);
            if (level instanceof ServerLevel server) {
                EmotionParticles.send(server, entity, hotEmote(level.random.nextInt(5)),
                        entity.getBbHeight() * 0.75F, 0, 48.0D, entity.position());
            }
        }
    }

    private void cheerNearbyShips(Level level, BlockPos pos) {
        ShipEmotion emote = restingEmote(level.random.nextInt(5));
        // Unlike range(), this box is centred 2.5 blocks above the core's base, from y-3.5 to
        // y+8.5.
        AABB box = new AABB(pos.getX() + 0.5D - RANGE, pos.getY() + 2.5D - RANGE, pos.getZ() + 0.5D - RANGE,
                pos.getX() + 0.5D + RANGE, pos.getY() + 2.5D + RANGE, pos.getZ() + 0.5D + RANGE);
        List<PlayableShipEntity> ships = level.getEntitiesOfClass(PlayableShipEntity.class, box)
                .stream().filter(s -> !(s instanceof Enemy)).toList();
        if (level instanceof ServerLevel server && !ships.isEmpty()) {
            // All ships share one rolled emote, and the first ship's position is passed as the
            // origin for every send.
            Vec3 broadcastOrigin = ships.get(0).position();
            for (PlayableShipEntity ship : ships) {
                EmotionParticles.send(server, ship, emote, ship.getBbHeight() * 0.6F, 0,
                        48.0D, broadcastOrigin);
            }
        }
    }

    public static ShipEmotion restingEmote(int roll) {
        // nextInt(5) yields 0 to 4, so rolls 3 and 4 both reach the default, giving it two chances
        // in five.
        return ShipEmotion.legacy(switch (roll) {
            case 0 -> 2;
            case 1 -> 30;
            case 2 -> 10;
            default -> 27;
        });
    }

    public static ShipEmotion hotEmote(int roll) {
        return ShipEmotion.legacy(switch (roll) {
            case 0 -> 12;
            case 1 -> 28;
            case 2 -> 0;
            default -> 2;
        });
    }

    public static boolean outOfCombat(PlayableShipEntity ship) {
        return !ship.inCombat();
    }

    private AABB range(BlockPos pos) {
        // A one-block box grown by 6 on every side, spanning 13 blocks from pos-6 to pos+7.
        return new AABB(pos).inflate(RANGE);
    }

    public static boolean surroundedByLiquid(Level level, BlockPos pos) {
        for (BlockPos around : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            // Any non-empty fluid counts, not only water.
            if (!level.getFluidState(around).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0 power.
        remainingPower = tag.getInt(POWER_TAG);
        switchedOn = !tag.contains(ACTIVE_TAG) || tag.getBoolean(ACTIVE_TAG);
        fuel.deserializeNBT(registries, tag.getCompound(FUEL_TAG));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(POWER_TAG, remainingPower);
        tag.putBoolean(ACTIVE_TAG, switchedOn);
        tag.put(FUEL_TAG, fuel.serializeNBT(registries));
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    public IItemHandler itemCapability() {
        return fuel;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.shincolle.volcano_core");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new VolcanoCoreMenu(id, inventory, this);
    }
}
