package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.CraneResources;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.inventory.CargoFluidHandler;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.ship.ShipDismantling;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.slf4j.Logger;

/**
 * Template names are used as written, so "empty" resolves to minecraft:empty rather than a name
 * prefixed with this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    private static final Logger MOVEMENT_TRACE = LogUtils.getLogger();

    // logistics

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics", skyAccess = true)
    public static void logisticsFullDestinationsDepartWithoutWaitingForPrefetch(final GameTestHelper helper) {
        final BlockPos chestPos = new BlockPos(1, 1, 1);
        helper.setBlock(chestPos, Blocks.CHEST);
        final ChestBlockEntity chest = (ChestBlockEntity)helper.getBlockEntity(chestPos);
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final CraneResources resources = new CraneResources(() -> {});

        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.FUEL_DRUM).get()));
        final ItemStack battery = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get());
        final IEnergyStorage energy = requireCap(battery.getCapability(Capabilities.EnergyStorage.ITEM), "FE drum has no energy");
        // Reads and simulations must leave the empty drum without component data.
        energy.getEnergyStored();
        energy.receiveEnergy(1, true);
        energy.extractEnergy(1, true);
        helper.assertTrue(!StackData.has(battery), "Energy simulation/read mutated an empty drum");
        // An oversized request fills the drum to its cap, so the ship carries a charged drum.
        energy.receiveEnergy(Integer.MAX_VALUE, false);
        ship.equipment().setStackInSlot(1, battery);

        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.SHIP_TANK_SMALL.get()));
        final CargoFluidHandler hold = new CargoFluidHandler(ship.cargo());
        // The request is larger than needed so the tank ends as full as it goes, leaving no room
        // to load more.
        hold.fill(new FluidStack(Fluids.WATER, 32_000), IFluidHandler.FluidAction.EXECUTE);
        chest.setItem(0, new ItemStack(Items.WATER_BUCKET));
        final ItemStack spare = battery.copy();
        chest.setItem(1, spare);

        // Per the messages, departure index 1 means until-full and index 2 means until-empty. Both
        // conditions depend on these liquid and energy modes.
        resources.cycleLiquid();
        resources.cycleEnergy();
        helper.assertTrue(resources.canDepart(chest, ship, 0) && resources.canDepart(chest, ship, 1),
                "A full ship waits for pointless buffer prefetch");
        // The chest still holds a water bucket and a charged drum, so until-empty must keep
        // waiting.
        helper.assertTrue(!resources.canDepart(chest, ship, 2), "Until-empty ignored fluid/FE still in the source");

        // Two stacked empty buckets replace the tank and every other slot is full of stone. No
        // filled bucket could be placed, so until-full has nothing to wait for.
        ship.cargo().setStackInSlot(0, new ItemStack(Items.BUCKET, 2));
        for (int i = 1; i < ship.cargo().getSlots(); ++i) ship.cargo().setStackInSlot(i, new ItemStack(Items.STONE, 64));
        helper.assertTrue(resources.canDepart(chest, ship, 1), "Until-full waits for a bucket with no output space");

        // The charge must survive a save and parse round trip because it is stored on the item.
        final ItemStack copy = ItemStack.parse(helper.getLevel().registryAccess(),
                battery.save(helper.getLevel().registryAccess())).orElseThrow();
        helper.assertTrue(requireCap(copy.getCapability(Capabilities.EnergyStorage.ITEM), "Saved drum lost FE")
                .getEnergyStored() == energy.getEnergyStored(), "FE drum item save lost its charge");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics", skyAccess = true)
    public static void logisticsCargoPagesPreserveHiddenItemsAndMenuMapping(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final ServerPlayer owner = GameTestPlayers.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "CargoQA"));
        ship.setOwnerUUID(owner.getUUID());
        ship.setPos(owner.position());
        final LegacySupportEquipment drum = LegacySupportEquipment.TRANSPORT_DRUM;
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(drum).get()));
        ship.equipment().setStackInSlot(1, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(drum).get()));
        // With 18 slots per page, two drums give 18 + 2 × 18 = 54 slots.
        helper.assertTrue(ship.cargo().getSlots() == 54, "Two drums did not unlock three cargo pages");

        final ShipEquipmentMenu menu = new ShipEquipmentMenu(91, owner.getInventory(), ship);
        // Two page-advance presses show page index 2. Menu slot 6 then maps to cargo slot 2 × 18 +
        // 0 = 36.
        menu.clickMenuButton(owner, 9);
        menu.clickMenuButton(owner, 9);
        final ItemStack named = new ItemStack(Items.DIAMOND, 7);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Hidden cargo"));
        menu.getSlot(6).set(named);
        helper.assertTrue(ship.cargo().getStackInSlot(36).getCount() == 7, "Page three slot mapped to the wrong page");

        // Removing the drums hides slot 36 but must not drop it. Only the visible slot count falls
        // back to 18.
        ship.equipment().setStackInSlot(0, ItemStack.EMPTY);
        ship.equipment().setStackInSlot(1, ItemStack.EMPTY);
        menu.broadcastChanges();
        // The menu must fall back to page 0 once its page no longer exists.
        helper.assertTrue(ship.cargo().getSlots() == 18 && menu.cargoPage() == 0
                && ship.cargo().getStackInSlot(36).getCount() == 7,
                "Removing drums lost hidden cargo or left the menu on a hidden page");

        ship.logistics().setAutoPump(true);
        final InazumaEntity eggCopy = ModEntities.INAZUMA.get().create(helper.getLevel());
        eggCopy.applyEggData(ship.captureEggData(false));
        helper.assertTrue(eggCopy.cargo().getStackInSlot(36).getCount() == 7
                && eggCopy.logistics().autoPump(), "Sinking/egg data lost hidden cargo or the pump setting");
        eggCopy.discard();

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        final InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        restored.readAdditionalSaveData(saved);
        // Even with only 18 slots visible, slot 36 must still be stored and readable after NBT
        // reload.
        helper.assertTrue(restored.cargo().getSlots() == 18 && restored.cargo().getStackInSlot(36)
                .getHoverName().getString().equals("Hidden cargo"), "Hidden cargo did not survive ship NBT");
        restored.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(drum).get()));
        restored.equipment().setStackInSlot(1, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(drum).get()));
        helper.assertTrue(restored.cargo().getSlots() == 54 && restored.cargo().getStackInSlot(36).getCount() == 7,
                "Re-equipping drums failed to restore access");

        // This builds an 18-slot NBT layout. Loading it must keep the 54-slot backing store and
        // the item in slot 17.
        final ItemStackHandler old = new ItemStackHandler(18);
        old.setStackInSlot(17, new ItemStack(Items.EMERALD, 2));
        restored.cargo().deserializeNBT(helper.getLevel().registryAccess(),
                old.serializeNBT(helper.getLevel().registryAccess()));
        helper.assertTrue(restored.cargo().storedItems().getSlots() == 54
                && restored.cargo().getStackInSlot(17).getCount() == 2, "Old 18-slot saves did not migrate safely");

        // Dismantling must also drop cargo on hidden pages, found within 2 blocks of the ship.
        helper.assertTrue(ShipDismantling.execute(ship, owner, new ItemStack(ModItems.DISMANTLE_HAMMER.get())),
                "Could not dismantle the cargo fixture");
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, ship.getBoundingBox().inflate(2.0))
                .stream().anyMatch(e -> e.getItem().is(Items.DIAMOND) && e.getItem().getCount() == 7
                        && e.getItem().getHoverName().getString().equals("Hidden cargo")), "Dismantling lost hidden cargo");
        restored.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics", skyAccess = true)
    public static void logisticsFluidTransactionsConserveStackedBucketsAndBlockedOutputs(final GameTestHelper helper) {
        final ItemStackHandler inventory = new ItemStackHandler(2);
        final CargoFluidHandler hold = new CargoFluidHandler(inventory);
        final FluidStack water = new FluidStack(Fluids.WATER, 1_000);
        inventory.setStackInSlot(0, new ItemStack(Items.BUCKET, 2));
        inventory.setStackInSlot(1, new ItemStack(Items.STONE, 64));
        // With two stacked buckets, the filled one needs a free slot. Slot 1 is full, so nothing
        // may be filled or consumed.
        helper.assertTrue(hold.fill(water, IFluidHandler.FluidAction.EXECUTE) == 0 && inventory.getStackInSlot(0).getCount() == 2,
                "A full output inventory consumed a stacked bucket");
        inventory.setStackInSlot(1, ItemStack.EMPTY);
        // A simulation reports the full 1000 mB but must leave both slots as they were.
        helper.assertTrue(hold.fill(water, IFluidHandler.FluidAction.SIMULATE) == 1_000 && inventory.getStackInSlot(0).getCount() == 2
                && inventory.getStackInSlot(1).isEmpty(), "Simulation mutated buckets");
        // One bucket leaves the stack (2 → 1) and the water bucket goes to the freed slot 1.
        helper.assertTrue(hold.fill(water, IFluidHandler.FluidAction.EXECUTE) == 1_000 && inventory.getStackInSlot(0).getCount() == 1
                && inventory.getStackInSlot(1).is(Items.WATER_BUCKET), "Stacked bucket fill did not conserve containers");
        // A bucket holds exactly 1000 mB, so a 999 mB request drains nothing.
        helper.assertTrue(hold.drain(999, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "A bucket was partially drained and lost fluid");
        // The drained container must come back as an empty bucket in slot 1.
        helper.assertTrue(hold.drain(1_000, IFluidHandler.FluidAction.EXECUTE).getAmount() == 1_000
                && inventory.getStackInSlot(1).is(Items.BUCKET), "Bucket draining lost its empty container");

        inventory.setStackInSlot(0, new ItemStack(ModItems.SHIP_TANK_SMALL.get()));
        // Tanks allow partial transfers: 640 − 200 = 440 mB left.
        helper.assertTrue(hold.fill(new FluidStack(Fluids.WATER, 640), IFluidHandler.FluidAction.EXECUTE) == 640
                && hold.drain(200, IFluidHandler.FluidAction.EXECUTE).getAmount() == 200
                && hold.getFluidInTank(0).getAmount() == 440, "Partial Forge tank transfers did not conserve mB");
        // The tank already holds water, so lava is refused.
        helper.assertTrue(hold.fill(new FluidStack(Fluids.LAVA, 500), IFluidHandler.FluidAction.SIMULATE) == 0,
                "An incompatible fluid mixed into a tank");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics", skyAccess = true)
    public static void logisticsCraneTransfersFluidAndFePersistsAndEmitsPulse(final GameTestHelper helper) {
        final BlockPos chestPos = new BlockPos(1, 1, 1);
        final BlockPos cranePos = new BlockPos(3, 3, 3);
        helper.setBlock(chestPos, Blocks.CHEST);
        helper.setBlock(cranePos, ModBlocks.CRANE.get());
        final ChestBlockEntity chest = (ChestBlockEntity)helper.getBlockEntity(chestPos);
        final CraneBlockEntity crane = (CraneBlockEntity)helper.getBlockEntity(cranePos);
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final UUID owner = UUID.randomUUID();
        ship.setOwnerUUID(owner);
        crane.setOwner(owner);
        // Two blocks below the crane centre puts the ship inside the transfer area.
        ship.setPos(helper.absolutePos(cranePos).getCenter().add(0D, -2D, 0D));
        // AI and gravity are off so the ship stays in the area across the manual ticks.
        ship.setNoAi(true);
        ship.setNoGravity(true);
        helper.getLevel().addFreshEntity(ship);
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.FUEL_DRUM).get()));
        ship.equipment().setStackInSlot(1, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get()));
        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.SHIP_TANK_SMALL.get()));
        chest.setItem(0, new ItemStack(Items.WATER_BUCKET));
        final ItemStack battery = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get());
        requireCap(battery.getCapability(Capabilities.EnergyStorage.ITEM), "Energy drum has no FE capability")
                .receiveEnergy(10_000, false);
        chest.setItem(1, battery);

        helper.assertTrue(crane.pairContainer(helper.absolutePos(chestPos)), "Could not pair a chest");
        // Item transfer is switched off so only fluid and FE move. The reload check below expects
        // itemsEnabled to be false.
        crane.resources().toggleItems();
        crane.resources().cycleLiquid();
        crane.resources().cycleEnergy();
        crane.resources().cycleRedstone();
        crane.toggleActive();
        // Before any tick, the bucket and drum in the chest are outstanding work.
        helper.assertTrue(!crane.canDepart(ship), "The ship departed with outstanding fluid/energy work");
        for (int i = 0; i < 16; ++i) CraneBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(cranePos),
                crane.getBlockState(), crane);

        final int liquid = new CargoFluidHandler(ship.cargo()).getFluidInTank(0).getAmount();
        final int energy = requireCap(ship.equipment().getStackInSlot(1)
                .getCapability(Capabilities.EnergyStorage.ITEM), "Missing ship FE").getEnergyStored();
        // The 1000 mB bucket splits into 640 in the ship and 360 still in the crane buffer.
        helper.assertTrue(liquid == 640 && liquid + crane.resources().fluid().getFluidAmount() == 1_000
                && chest.getItem(0).is(Items.BUCKET), "Crane fluid transaction lost fluid or its bucket");
        // The 10_000 FE splits into 6_400 in the ship, 3_600 in the crane buffer and 0 in the
        // chest drum.
        helper.assertTrue(energy == 6_400 && energy + crane.resources().energy().getEnergyStored()
                        + requireCap(chest.getItem(1).getCapability(Capabilities.EnergyStorage.ITEM),
                                "Missing chest FE").getEnergyStored() == 10_000,
                "Crane FE transaction lost or created energy");

        // A fresh block entity is loaded from the saved tag, so the buffers and modes are checked
        // after persistence.
        final CraneBlockEntity restored = new CraneBlockEntity(helper.absolutePos(cranePos), crane.getBlockState());
        restored.loadAdditional(crane.saveWithoutMetadata(helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        helper.assertTrue(restored.resources().fluid().getFluidAmount() == 360
                && restored.resources().energy().getEnergyStored() == 3_600
                && restored.resources().liquidMode() == 1 && !restored.resources().itemsEnabled(),
                "Crane buffers/settings did not persist");

        // A further cycle reverses direction, sending everything back to the chest.
        crane.resources().cycleLiquid();
        crane.resources().cycleEnergy();
        for (int i = 0; i < 16; ++i) CraneBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(cranePos),
                crane.getBlockState(), crane);
        // The bucket is refilled from 640 in the ship plus 360 in the buffer, making 1000.
        helper.assertTrue(new CargoFluidHandler(ship.cargo()).getFluidInTank(0).isEmpty()
                && chest.getItem(0).is(Items.WATER_BUCKET) && crane.resources().fluid().isEmpty(),
                "Crane unload lost fluid or did not restore the chest bucket");
        helper.assertTrue(requireCap(ship.equipment().getStackInSlot(1).getCapability(Capabilities.EnergyStorage.ITEM),
                "Missing FE").getEnergyStored() == 0 && requireCap(chest.getItem(1)
                .getCapability(Capabilities.EnergyStorage.ITEM), "Missing FE").getEnergyStored() == 10_000
                && crane.resources().energy().getEnergyStored() == 0, "Crane unload lost FE");

        // In the first redstone mode, departure emits a level-15 pulse that must fade within 18
        // signal ticks.
        crane.departed(ship);
        helper.assertTrue(crane.resources().signal() == 15, "Departure did not emit a redstone pulse");
        for (int i = 0; i < 18; ++i) crane.resources().tickSignal();
        helper.assertTrue(crane.resources().signal() == 0, "Redstone pulse did not expire");
        // The next redstone mode holds the signal while a ship is being worked.
        crane.resources().cycleRedstone();
        crane.canDepart(ship);
        helper.assertTrue(crane.resources().signal() == 15, "Continuous working signal did not start");
        // Moving the ship 32 blocks away must clear both the signal and the ship's crane state on
        // the next tick.
        ship.setPos(ship.position().add(32D, 0D, 0D));
        CraneBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(cranePos), crane.getBlockState(), crane);
        helper.assertTrue(crane.resources().signal() == 0 && ship.craneState() == 0,
                "A ship leaving the transfer area retained the dock signal/state");
        ship.setPos(helper.absolutePos(cranePos).getCenter().add(0D, -2D, 0D));
        crane.canDepart(ship);
        // A removed ship must also release the continuous signal.
        ship.discard();
        CraneBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(cranePos), crane.getBlockState(), crane);
        helper.assertTrue(crane.resources().signal() == 0, "A removed docked ship left continuous redstone on");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics", skyAccess = true)
    public static void logisticsPumpRequiresContainerAndPermissionAndDrainsSource(final GameTestHelper helper) {
        final ServerPlayer owner = GameTestPlayers.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "PumpQA"));
        // The owner joins the level because pump permission follows the owner's game mode.
        owner.setGameMode(GameType.SURVIVAL);
        helper.getLevel().addFreshEntity(owner);
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setOwnerUUID(owner.getUUID());
        ship.setPos(helper.absolutePos(new BlockPos(2, 2, 2)).getCenter());
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.FUEL_DRUM).get()));
        final BlockPos source = new BlockPos(2, 1, 2);
        helper.setBlock(source, Blocks.WATER);
        // Only the fuel drum is fitted and there is no tank, so the pump must leave the source in
        // place.
        helper.assertTrue(!ship.logistics().pump() && helper.getBlockState(source).is(Blocks.WATER),
                "Pump destroyed a source without a container");

        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.SHIP_TANK_SMALL.get()));
        owner.setGameMode(GameType.ADVENTURE);
        // Adventure mode must deny the pump.
        helper.assertTrue(!ship.logistics().pump(), "Adventure owner bypassed pump permissions");
        owner.setGameMode(GameType.SURVIVAL);
        // One source block gives exactly 1000 mB.
        helper.assertTrue(ship.logistics().pump() && !helper.getBlockState(source).is(Blocks.WATER)
                && new CargoFluidHandler(ship.cargo()).getFluidInTank(0).getAmount() == 1_000,
                "Pump did not remove exactly one source and save 1000 mB");
        helper.setBlock(source, Blocks.LAVA);
        // The tank holds water, so lava must be refused and left standing.
        helper.assertTrue(!ship.logistics().pump() && helper.getBlockState(source).is(Blocks.LAVA),
                "Pump destroyed incompatible lava");
        ship.equipment().setStackInSlot(0, ItemStack.EMPTY);
        // With the tank still present, removing the drum alone must stop the pump.
        helper.assertTrue(!ship.logistics().pump(), "Pump worked without its equipment");
        ship.discard();
        owner.discard();
        helper.succeed();
    }

}
