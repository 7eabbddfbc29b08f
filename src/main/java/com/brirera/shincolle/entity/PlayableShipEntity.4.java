package com.brirera.shincolle.entity;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.RidingSkillCooldowns;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.interaction.ShipFeeding;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.state.ShipStateCodec;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.entity.visual.MarriageVisualFeedback;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.item.CombatRationItem;
import com.brirera.shincolle.item.CombatRationTransaction;
import com.brirera.shincolle.item.FleetCommandItem;
import com.brirera.shincolle.item.OwnerPaperItem;
import com.brirera.shincolle.item.RepairBucketTransaction;
import com.brirera.shincolle.item.ShipEquipmentItem;
import com.brirera.shincolle.item.TargetWrenchItem;
import com.brirera.shincolle.item.TrainingBookTransaction;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.ship.ShipDismantling;
import com.brirera.shincolle.sound.ShipVoices;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {
    private final RidingSkillCooldowns ridingCooldowns = new RidingSkillCooldowns();
    private final ShipEquipmentInventory equipment;
    private final ShipCargoInventory cargo;
    private final ShipLogistics logistics = new ShipLogistics(this);
    private ShipFoodState foodState = ShipFoodState.empty();
    private BlockPos waypointTarget;
    private BlockPos lastWaypoint;
    private int waypointStayTicks;
    private BlockPos commandedPosition;
    private int sensitiveBody = -1;
    private boolean commandAllowsCombat;
    private int fishingTicksRemaining;
    private BlockPos fishingWater;
    private int miningTicksRemaining;
    private static final EntityDataAccessor<Integer> PRESENTATION_FLAGS = SynchedEntityData.defineId(
            PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private final HimeRiggingPart[] himeParts = createHimeParts();
    private float riggingHealth;
    private boolean noFuel;
    private int autoRationLevel = 3;
    private int kills;

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the server-side main-hand click does any work. The client and the off-hand return
        // early, so one right-click is never handled twice.
        if (level().isClientSide() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        UUID owner = getOwnerUUID();
        // The pointer staff is absorbed before any ownership or enemy check. It does nothing here,
        // for owners, strangers and enemies alike.
        if (player.getItemInHand(hand).is(ModItems.POINTER_STAFF.get())) {
            return InteractionResult.CONSUME;
        }
        // Enemy ships pass before the claim step, so they can never be claimed by right-click.
        if (this instanceof Enemy) {
            return InteractionResult.PASS;
        }
        // An unowned ship belongs to the first player who interacts with it. The held item is
        // ignored and nothing is consumed.
        if (owner == null) {
            setOwnerUUID(player.getUUID());
            player.displayClientMessage(Component.translatable("message.shincolle.ship.claim", getDisplayName()), true);
            return InteractionResult.SUCCESS;
        }
        // A non-owner can only dismantle, and only while sneaking, holding the hammer and having
        // permission level 2. Any other non-owner click shows a message and is consumed.
        if (!owner.equals(player.getUUID())) {
            if (player.isShiftKeyDown()
                    && player.hasPermissions(2)
                    && player.getItemInHand(hand).is(ModItems.DISMANTLE_HAMMER.get())
                    && player instanceof ServerPlayer operator) {
                return ShipDismantling.execute(this, operator, player.getItemInHand(hand))
                        ? InteractionResult.SUCCESS
                        : InteractionResult.FAIL;
            }
            player.displayClientMessage(Component.translatable("message.shincolle.ship.not_owner", getDisplayName()), true);
            return InteractionResult.CONSUME;
        }
        ItemStack heldItem = player.getItemInHand(hand);
        if (heldItem.is(ModItems.MODERNIZATION_TOOLKIT.get())) {
            ShipModernization modernization = modernization();
            // This upgrades the local copy, which setModernization then writes back. An empty
            // result means every axis is already at its maximum. In that case the toolkit is kept.
            Optional<ShipModernization.Axis> upgraded = modernization.upgradeRandom(getRandom());
            if (upgraded.isEmpty()) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.modernization_max", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            setModernization(modernization);
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            player.displayClientMessage(
                    Component.translatable(
                            "message.shincolle.ship.modernized",
                            getDisplayName(),
                            Component.translatable(modernizationAxisTranslationKey(upgraded.get())),
                            modernization.level(upgraded.get()),
                            ShipModernization.maximumLevel()),
                    true);
            return InteractionResult.SUCCESS;
        }
        // A waypoint selected on the wrench starts a patrol. Without one, the wrench stops a
        // running patrol. If neither applies, the player is told to select a waypoint first.
        if (heldItem.is(ModItems.TARGET_WRENCH.get()) && player instanceof ServerPlayer serverPlayer) {
            Optional<BlockPos> selected = TargetWrenchItem.consumeSelectedOwnedWaypoint(
                    heldItem,
                    serverPlayer.serverLevel(),
                    player.getUUID());
            if (selected.isPresent()) {
                startWaypointPatrol(selected.get());
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.waypoint_started", getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
            if (hasWaypointPatrol()) {
                stopWaypointPatrol();
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.waypoint_stopped", getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
            player.displayClientMessage(Component.translatable("message.shincolle.ship.waypoint_select_first"), true);
            return InteractionResult.CONSUME;
        }
        if (heldItem.is(ModItems.FLEET_COMMAND.get()) && player instanceof ServerPlayer serverPlayer) {
            return FleetCommandItem.interactWithShip(serverPlayer, this);
        }
        // Marriage needs sneaking, no prior marriage, ship level 100 and admiral data. The ring is
        // taken only after every check has passed, so a refused attempt keeps it.
        if (heldItem.is(ModItems.MARRIAGE_RING.get()) && player.isShiftKeyDown()) {
            if (isMarried()) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.already_married", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            if (getShipLevel() < 100) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.shincolle.ship.marriage_level_required",
                                getDisplayName(),
                                100),
                        true);
                return InteractionResult.CONSUME;
            }
            AdmiralData admiralData = AdmiralCapabilities.get(player).orElse(null);
            if (admiralData == null) {
                return InteractionResult.FAIL;
            }
            setMarried(true);
            ShipVoices.play(this, 4);
            // Marriage sets morale to a fixed 16,000 instead of adding to it.
            setMorale(16_000);
            startExpression(ShipExpressionState.SHY);
            admiralData.registerMarriage();
            if (level() instanceof ServerLevel serverLevel) {
                MarriageVisualFeedback.emit(serverLevel, this);
            }
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            player.displayClientMessage(
                    Component.translatable("message.shincolle.ship.married", getDisplayName()),
                    true);
            return InteractionResult.SUCCESS;
        }
        if (heldItem.is(ModItems.DISMANTLE_HAMMER.get())
                && player.isShiftKeyDown()
                && player instanceof ServerPlayer serverPlayer) {
            if (ShipDismantling.execute(this, serverPlayer, heldItem)) {
                player.displayClientMessage(Component.translatable("message.shincolle.ship.dismantled", getName()), true);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.FAIL;
        }
        if (heldItem.is(ModItems.TRAINING_BOOK.get())) {
            TrainingBookTransaction.Result result = TrainingBookTransaction.train(this, player, heldItem);
            if (result == TrainingBookTransaction.Result.SUCCESS) {
                player.displayClientMessage(Component.translatable(
                        "message.shincolle.ship.trained",
                        getDisplayName(),
                        getShipLevel()), true);
                return InteractionResult.SUCCESS;
            }
            player.displayClientMessage(Component.translatable(
                    "message.shincolle.ship.training_cap",
                    getDisplayName(),
                    getShipLevel()), true);
            return InteractionResult.CONSUME;
        }
        // The name is read before equipping because equipping may shrink or empty the stack. If
        // equipping fails there is no return, so the click falls through to the checks below. That
        // can end in opening the menu or toggling wait.
        if (heldItem.getItem() instanceof ShipEquipmentItem) {
            Component equipmentName = heldItem.getHoverName();
            if (tryEquipOne(heldItem, player)) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.equip", equipmentName, getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
        }
        if (heldItem.is(ModItems.OWNER_PAPER.get()) && player.isShiftKeyDown()) {
            // The recipient is resolved against the current owner. Only when one is present does
            // ownership move to it.
            Optional<UUID> recipient = OwnerPaperItem.recipient(heldItem, getOwnerUUID());
            if (recipient.isPresent()) {
                setOwnerUUID(recipient.get());
                startExpression(ShipExpressionState.CRY);
                player.displayClientMessage(
                        Component.translatable("message.shincolle.owner_paper.handed_over", getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
            player.displayClientMessage(Component.translatable("message.shincolle.owner_paper.unsigned"), true);
            return InteractionResult.FAIL;
        }
        if (heldItem.is(ModItems.TOY_AIRPLANE.get())) {
            if (foodState.isFull()) {
                ShipEmoteReactions.feed(this, false);
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.food_full", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            addFoodSaturation(1);
            playFeedVoice();
            // nextInt(151) yields 0..150, so morale rises by 150..300.
            addMorale(150 + getRandom().nextInt(151));
            if (this instanceof CarrierShipEntity carrier) {
                // Carriers also restore 1..3 light and 1..3 heavy aircraft.
                carrier.aircraft().restore(getRandom().nextInt(3) + 1);
                carrier.heavyAircraft().restore(getRandom().nextInt(3) + 1);
            }
            startExpression(ShipExpressionState.HAPPY);
            ShipEmoteReactions.feed(this, true);
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        if (heldItem.getItem() instanceof CombatRationItem) {
            CombatRationTransaction.Result result = CombatRationTransaction.feed(this, player, heldItem);
            if (result == CombatRationTransaction.Result.SUCCESS) {
                startExpression(ShipExpressionState.HAPPY);
                player.displayClientMessage(
                        Component.translatable(
                                "message.shincolle.ship.fed",
                                getDisplayName(),
                                foodState.saturation(),
                                foodState.maximum(),
                                getMorale()),
                        true);
                return InteractionResult.SUCCESS;
            }
            if (result == CombatRationTransaction.Result.FULL) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.food_full", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        if (heldItem.is(ModItems.REPAIR_BUCKET.get())) {
            RepairBucketTransaction.Result result = RepairBucketTransaction.repair(this, player, heldItem);
            if (result == RepairBucketTransaction.Result.SUCCESS) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.shincolle.ship.repaired",
                                getDisplayName(),
                                Math.round(getHealth()),
                                Math.round(getMaxHealth())),
                        true);
                return InteractionResult.SUCCESS;
            }
            if (result == RepairBucketTransaction.Result.FULL_HEALTH) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.health_full", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        if (ShipFeeding.isFood(heldItem)) {
            return ShipFeeding.feed(this, player, heldItem);
        }
        boolean supply =
                heldItem.is(ModItems.GRUDGE.get())
                        || heldItem.is(ModItems.AMMO.get())
                        || heldItem.is(ModItems.AMMO_CONTAINER.get())
                        || heldItem.is(ModItems.HEAVY_AMMO.get())
                        || heldItem.is(ModItems.HEAVY_AMMO_CONTAINER.get());
        if (supply) {
            // A non-null result means the ship refuses and the click ends before any item is used.
            // The refusal check applies to grudge and all four ammo items.
            InteractionResult refused = ShipFeeding.refuseIfFull(this, player);
            if (refused != null) {
                return refused;
            }
            // Grudge adds 10..20 morale and ammo items add 5..10. For example, grudge with
            // nextInt(11) returning 4 adds 14.
            addMorale(
                    (heldItem.is(ModItems.GRUDGE.get()) ? 10 : 5)
                            + getRandom().nextInt(
                                    (heldItem.is(ModItems.GRUDGE.get()) ? 10 : 5) + 1));
            addFoodSaturation(1);
        }
        // Grudge was already counted as supply above, so this branch only adds fuel and reacts. It
        // returns before the ammo mapping below.
        if (heldItem.is(ModItems.GRUDGE.get())) {
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            setGrudge(getGrudge() + GrudgeSupply.handFeedAmount(this));
            playFeedVoice();
            startExpression(ShipExpressionState.HAPPY);
            ShipEmoteReactions.feed(this, true);
            player.displayClientMessage(
                    Component.translatable("message.shincolle.ship.refuel", getDisplayName(), getGrudge()),
                    true);
            return InteractionResult.SUCCESS;
        }
        ShipSupply.Kind fed = null;
        boolean container = false;
        // Containers feed the same ammo kind as single items. Only the container flag passed to
        // handFeedAmount differs.
        if (heldItem.is(ModItems.AMMO.get())) {
            fed = ShipSupply.Kind.LIGHT;
        } else if (heldItem.is(ModItems.AMMO_CONTAINER.get())) {
            fed = ShipSupply.Kind.LIGHT;
            container = true;
        } else if (heldItem.is(ModItems.HEAVY_AMMO.get())) {
            fed = ShipSupply.Kind.HEAVY;
        } else if (heldItem.is(ModItems.HEAVY_AMMO_CONTAINER.get())) {
            fed = ShipSupply.Kind.HEAVY;
            container = true;
        }
        if (fed != null) {
            // The stack is shrunk before the amount is computed. handFeedAmount receives only the
            // ship, kind and flag, not the stack.
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            int added = ShipSupply.handFeedAmount(this, fed, container);
            if (fed == ShipSupply.Kind.LIGHT) {
                setAmmo(getAmmo() + added);
            } else {
                setHeavyAmmo(getHeavyAmmo() + added);
            }
            playFeedVoice();
            startExpression(ShipExpressionState.HAPPY);
            ShipEmoteReactions.feed(this, true);
            player.displayClientMessage(Component.translatable(
                    fed == ShipSupply.Kind.LIGHT
                            ? "message.shincolle.ship.ammo"
                            : "message.shincolle.ship.heavy_ammo",
                    getDisplayName(),
                    fed == ShipSupply.Kind.LIGHT ? getAmmo() : getHeavyAmmo()), true);
            return InteractionResult.SUCCESS;
        }
        // The entity id written to the buffer lets the client side of the menu find this ship.
        // createMenu still refuses non-owners.
        if (player.isShiftKeyDown() && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(this, buffer -> buffer.writeVarInt(getId()));
            return InteractionResult.SUCCESS;
        }
        // The fallback for any remaining item, or an empty hand, toggles between waiting and
        // roaming.
        setOrderedToWait(!isOrderedToWait());
        player.displayClientMessage(
                Component.translatable(
                        isOrderedToWait() ? "message.shincolle.ship.wait" : "message.shincolle.ship.roam",
                        getDisplayName()),
                true);
        // This is only reached on the server, where sidedSuccess(false) gives CONSUME.
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /**
     * An unowned ship can be leashed by anyone. An owned ship can only be leashed by its owner.
     */
    public boolean mayBeLeashedBy(Player player) {
        UUID owner = getOwnerUUID();
        return owner == null || owner.equals(player.getUUID());
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // This returns null for strangers and for unowned ships, so no menu opens for them.
        return getOwnerUUID() != null && getOwnerUUID().equals(player.getUUID())
                ? new ShipEquipmentMenu(id, inventory, this)
                : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The shared state is written first. The entries below add separate keys to the same tag,
        // so their names must stay distinct from the codec's.
        ShipStateCodec.write(tag, persistentState());
        tag.putIntArray("RidingSkillCooldowns", ridingCooldowns.remaining());
        tag.putIntArray("RidingSkillMaxima", ridingCooldowns.maximum());
        tag.put("Equipment", equipment.serializeNBT(registryAccess()));
        tag.put("Cargo", cargo.serializeNBT(registryAccess()));
        tag.putBoolean("AutoPump", logistics.autoPump());
        tag.putInt("FoodSaturation", foodState.saturation());
        // The expression is stored by its legacy id, not by name.
        tag.putInt("Expression", expression().legacyId());
        tag.putBoolean("AutoCollection", isAutoCollectionEnabled());
        tag.putBoolean("RingEffect", isRingEffectEnabled());
        tag.putBoolean("NoFuel", noFuel);
        tag.putInt("AutoCR", autoRationLevel);
        tag.putBoolean("PVPFirst", isPvpPriorityEnabled());
        tag.putBoolean("AA", isAntiAirEnabled());
        tag.putBoolean("ASM", isAntiSubEnabled());
        tag.put("Modernization", modernization().save());
        tag.putInt("TaskSide", taskSettings().packed());
        // The work mode is stored by ordinal, so reordering its constants changes the meaning of
        // saved values.
        tag.putInt("WorkMode", workMode().ordinal());
        tag.putInt("Kills", kills);
        tag.putInt("ModelDisplayState", modelDisplayState());
        tag.putInt("BehaviorSettings", behaviorSettings().packed());
        tag.putInt("Crane", craneState());
        tag.putInt("PresentationFlags", entityData.get(PRESENTATION_FLAGS));
        tag.putString("OwnerLabel", ownerLabel());
        tag.putString("UnitLabels", unitLabels());
        tag.putInt("SensitiveBody", sensitiveBody());
        if (himeParts != null) {
            // The rigging health is written only for entities with hime parts. It is 0 unless the
            // ship is seated on its hime mount.
            tag.putFloat("HimeRiggingHealth", seatedOnHimeMount() ? riggingHealth : 0F);
        }
        // A patrol is saved only while it has a target. The last waypoint is optional inside it.
        // Positions are packed with BlockPos.asLong.
        if (waypointTarget != null) {
            CompoundTag patrol = new CompoundTag();
            patrol.putLong("Target", waypointTarget.asLong());
            if (lastWaypoint != null) {
                patrol.putLong("Last", lastWaypoint.asLong());
            }
            patrol.putInt("StayTicks", waypointStayTicks);
            tag.put("WaypointPatrol", patrol);
        }
        if (commandedPosition != null) {
            CompoundTag command = new CompoundTag();
            command.putLong("Position", commandedPosition.asLong());
            command.putBoolean("Combat", commandAllowsCombat);
            tag.put("PositionCommand", command);
        }
        // A fishing task is saved only if it has ticks left and a water position. A finished or
        // positionless task leaves no entry.
        if (fishingTicksRemaining > 0 && fishingWater != null) {
            CompoundTag fishing = new CompoundTag();
            fishing.putInt("Remaining", fishingTicksRemaining);
            fishing.putLong("Water", fishingWater.asLong());
            tag.put("FishingTask", fishing);
        }
        // The mining task is saved only while ticks remain, so a missing key means no task.
        if (miningTicksRemaining > 0) {
            tag.putInt("MiningTask", miningTicksRemaining);
        }
    }

}
