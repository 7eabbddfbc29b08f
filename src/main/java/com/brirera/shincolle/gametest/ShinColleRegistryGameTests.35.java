package com.brirera.shincolle.gametest;

import com.brirera.shincolle.block.AdmiralDeskBlock;
import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.SubmarineU511Entity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.goal.AntiAirInterceptGoal;
import com.brirera.shincolle.entity.projectile.AntiAirShellEntity;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.DeskPageItem;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.DeskBookCatalog;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.DeskRadarOpenShipMessage;
import com.brirera.shincolle.network.TeamActionMessage;
import com.brirera.shincolle.team.ShipTeams;
import com.brirera.shincolle.team.TeamRelations;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for fleet teams, ship combat flags and the admiral desk. Template prefixing is off,
 * so "empty" resolves in the minecraft namespace as written rather than under this class's name.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    /**
     * Team relations are checked from both sides, because alliance is one-way while bans apply
     * both ways. The owner allies the friend and bans the rival, but neither of their teams lists
     * the owner back.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "ship_teams", skyAccess = true)
    public static void teamRelationsGateRidingTargetingHealingAndCranes(GameTestHelper helper) {
        // Teams live in server-wide state shared with other tests, so every team created here is
        // disbanded in the finally block.
        ShipTeams teams = ShipTeams.get(helper.getLevel().getServer());
        ServerPlayer owner = addFakePlayer(helper);
        ServerPlayer friend = addFakePlayer(helper);
        ServerPlayer rival = addFakePlayer(helper);
        long now = helper.getLevel().getServer().overworld().getGameTime();
        teams.create(owner.getUUID(), "owner", "Fleet", now, 20);
        teams.create(friend.getUUID(), "friend", "Friends", now, 20);
        teams.create(rival.getUUID(), "rival", "Rivals", now, 20);
        teams.addAlly(owner.getUUID(), friend.getUUID());
        teams.addBan(owner.getUUID(), rival.getUUID());
        try {
            Vec3 p = helper.absoluteVec(new Vec3(0.5, 3.5, 0.5));
            AirfieldHimeEntity hime = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
            hime.setPos(p);
            hime.setNoGravity(true);
            hime.setGrudge(1000);
            hime.setOwnerUUID(owner.getUUID());
            helper.getLevel().addFreshEntity(hime);
            owner.setPos(p);
            friend.setPos(p);
            rival.setPos(p);
            TenryuuMobEntity abyssal = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
            abyssal.setPos(p.add(3, 0, 0));
            helper.getLevel().addFreshEntity(abyssal);
            // The airfield princess is owned by the owner, so the owner's ally list decides. The
            // friend's own team lists nobody, which makes isAlly(friend, hime) false.
            helper.assertTrue(TeamRelations.isAlly(hime, owner) && TeamRelations.isAlly(hime, friend)
                    && !TeamRelations.isAlly(friend, hime), "Alliance must follow the host team's list");
            // A ban counts from either side: the rival never banned the owner, yet isBanned(rival,
            // hime) holds. The unowned abyssal mob also counts as banned toward the princess.
            helper.assertTrue(TeamRelations.isBanned(hime, rival) && TeamRelations.isBanned(rival, hime)
                    && TeamRelations.isBanned(abyssal, hime) && !TeamRelations.isBanned(hime, friend),
                "Ban relations differ from legacy");

            // The rigging must exist before anyone can try to board it.
            hime.summonRigging();
            hime.interactRigging(rival, InteractionHand.MAIN_HAND);
            helper.assertTrue(rival.getVehicle() != hime, "A banned team's player boarded the rigging");

            hime.interactRigging(friend, InteractionHand.MAIN_HAND);
            helper.assertTrue(friend.getVehicle() == hime, "An allied player could not board the rigging");
            // Dismount so the friend's position and vehicle do not affect the later checks.
            friend.stopRiding();

            // ATTACK_PLAYER is a global config value. The finally block restores it so a failed
            // assert cannot leak a setting into other tests.
            ModConfigSpec.IntValue setting = ShipTeamConfig.ATTACK_PLAYER;
            int previous = setting.get();
            try {
                setting.set(1);
                helper.assertTrue(ShipTargetPolicy.isAutonomousHostileTarget(hime, rival)
                        && !ShipTargetPolicy.isAutonomousHostileTarget(hime, friend),
                    "Setting 1 must target banned players only");
                // Settings checked here: 0 never targets players, 1 targets banned players only, 2
                // spares allies and the owner, 3 spares only the owner.
                setting.set(2);
                helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(hime, friend)
                        && !ShipTargetPolicy.isAutonomousHostileTarget(hime, owner),
                    "Setting 2 must spare allies and the owner");
                setting.set(3);
                helper.assertTrue(ShipTargetPolicy.isAutonomousHostileTarget(hime, friend)
                        && !ShipTargetPolicy.isAutonomousHostileTarget(hime, owner),
                    "Setting 3 must target everyone but the owner");
                setting.set(0);
                helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(hime, rival), "Setting 0 must never target players");
            } finally {
                setting.set(previous);
            }

            InazumaEntity alliedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
            InazumaEntity rivalShip = ModEntities.INAZUMA.get().create(helper.getLevel());
            alliedShip.setOwnerUUID(friend.getUUID());
            rivalShip.setOwnerUUID(rival.getUUID());
            alliedShip.setPos(p.add(1, 0, 0));
            rivalShip.setPos(p.add(-1, 0, 0));
            alliedShip.setNoGravity(true);
            rivalShip.setNoGravity(true);
            helper.getLevel().addFreshEntity(alliedShip);
            helper.getLevel().addFreshEntity(rivalShip);
            // Both ships start at half health so healing has room to show. The rival ship's health
            // must stay exactly equal.
            alliedShip.setHealth(alliedShip.getMaxHealth() * 0.5F);
            rivalShip.setHealth(rivalShip.getMaxHealth() * 0.5F);
            float rivalHealth = rivalShip.getHealth();
            float alliedHealth = alliedShip.getHealth();
            hime.healNearbyAllies();
            helper.assertTrue(alliedShip.getHealth() > alliedHealth && rivalShip.getHealth() == rivalHealth,
                "Airfield Princess must heal allied ships only");

            CraneBlockEntity crane = new CraneBlockEntity(helper.absolutePos(BlockPos.ZERO), ModBlocks.CRANE.get().defaultBlockState());
            crane.setLevel(helper.getLevel());
            crane.setOwner(owner.getUUID());
            helper.assertTrue(crane.isUsableBy(owner) && crane.isUsableBy(friend) && !crane.isUsableBy(rival),
                "Crane access must follow legacy isUsableByPlayer");
            alliedShip.discard();
            rivalShip.discard();
            hime.discard();
            abyssal.discard();
        } finally {
            // A far-future time, so the create cooldown (see the COOLDOWN check in the desk test)
            // has already elapsed. Halving leaves headroom so adding a tick count cannot overflow.
            teams.disband(owner.getUUID(), Long.MAX_VALUE >> 1, 20);
            teams.disband(friend.getUUID(), Long.MAX_VALUE >> 1, 20);
            teams.disband(rival.getUUID(), Long.MAX_VALUE >> 1, 20);
            owner.discard();
            friend.discard();
            rival.discard();
        }
        helper.succeed();
    }

    /**
     * Covers flag defaults, menu toggling, NBT persistence, target priority, and anti-air target
     * selection.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "combat_flags", skyAccess = true)
    public static void combatFlagsPersistPrioritizePvpAndGateHostileAirAndSubTargets(GameTestHelper helper) {
        ShipTeams teams = ShipTeams.get(helper.getLevel().getServer());
        ServerPlayer owner = addFakePlayer(helper);
        ServerPlayer ally = addFakePlayer(helper);
        ServerPlayer rival = addFakePlayer(helper);
        long now = helper.getLevel().getGameTime();
        teams.create(owner.getUUID(), "owner-flags", "Owner Flags", now, 20);
        teams.create(ally.getUUID(), "ally-flags", "Ally Flags", now, 20);
        teams.create(rival.getUUID(), "rival-flags", "Rival Flags", now, 20);
        teams.addAlly(owner.getUUID(), ally.getUUID());
        teams.addBan(owner.getUUID(), rival.getUUID());

        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity rivalShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        SubmarineU511Entity alliedSub = ModEntities.SUBMARINE_U511.get().create(helper.getLevel());
        SubmarineU511Entity rivalSub = ModEntities.SUBMARINE_U511.get().create(helper.getLevel());
        CarrierKagaEntity alliedCarrier = ModEntities.CARRIER_KAGA.get().create(helper.getLevel());
        CarrierKagaEntity rivalCarrier = ModEntities.CARRIER_KAGA.get().create(helper.getLevel());
        // create can return null, so every fixture is checked before use.
        if (ship == null || rivalShip == null || alliedSub == null || rivalSub == null
            || alliedCarrier == null || rivalCarrier == null) {
            throw new AssertionError("Failed to create combat-flag fixture");
        }
        // This list is mutable because aircraft are appended later. The finally block discards
        // everything in it, including the fake players.
        List<Entity> owned = new java.util.ArrayList<>(List.of(
            ship, rivalShip, alliedSub, rivalSub, alliedCarrier, rivalCarrier, owner, ally, rival));
        try {
            Vec3 p = helper.absoluteVec(new Vec3(0.5, 3.5, 0.5));
            ship.setOwnerUUID(owner.getUUID());
            rivalShip.setOwnerUUID(rival.getUUID());
            alliedSub.setOwnerUUID(ally.getUUID());
            rivalSub.setOwnerUUID(rival.getUUID());
            alliedCarrier.setOwnerUUID(ally.getUUID());
            rivalCarrier.setOwnerUUID(rival.getUUID());
            int index = 0;
            for (PlayableShipEntity entity : List.of(ship, rivalShip, alliedSub, rivalSub, alliedCarrier, rivalCarrier)) {
                // Ships are spaced 2 blocks apart along x: the own ship at +0, then +2, +4, +6,
                // +8, +10.
                entity.setPos(p.add(index++ * 2, 0, 0));
                entity.setNoGravity(true);
                helper.getLevel().addFreshEntity(entity);
            }
            // Give the ship ammo and grudge so the anti-air goal can actually fire later.
            ship.setAmmo(100);
            ship.setHeavyAmmo(100);
            ship.setGrudge(100);

            helper.assertTrue(ship.isPvpPriorityEnabled() && !ship.isAntiAirEnabled() && !ship.isAntiSubEnabled(),
                "Combat flags did not use legacy defaults (PvP first on, AA and ASW off)");
            // Turn PvP off so that buttons 5 to 7 each flip one flag, ending with all three on:
            // PvP off→on, AA off→on, ASW off→on.
            ship.setPvpPriorityEnabled(false);

            // Buttons 5, 6 and 7 toggle the three combat flags through the owner's menu.
            ShipEquipmentMenu menu = new ShipEquipmentMenu(0, owner.getInventory(), ship);
            owner.setPos(ship.position());
            helper.assertTrue(menu.clickMenuButton(owner, 5)
                    && menu.clickMenuButton(owner, 6)
                    && menu.clickMenuButton(owner, 7),
                "Owner could not toggle all three combat flags");
            // Save, then load into a fresh entity that never joins the level. Only the loaded
            // flags are read.
            CompoundTag saved = ship.saveWithoutId(new CompoundTag());
            InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (restored == null) {
                throw new AssertionError("Failed to restore combat-flag ship");
            }
            restored.load(saved);
            helper.assertTrue(restored.isPvpPriorityEnabled() && restored.isAntiAirEnabled() && restored.isAntiSubEnabled(),
                "Combat flags did not survive NBT round trip");

            // With PvP and ASW on, a rival ship gets priority 0 and a rival submarine priority 2.
            // A submarine owned by an allied team is not a hostile target at all.
            helper.assertTrue(ShipTargetPolicy.autonomousPriority(ship, rivalShip) == 0
                    && ShipTargetPolicy.autonomousPriority(ship, rivalSub) == 2
                    && !ShipTargetPolicy.isAutonomousHostileTarget(ship, alliedSub),
                "PvP/ASW priority or hostile-team filtering differs from the flag contract");
            ship.setAntiSubEnabled(false);
            helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(ship, rivalSub),
                "A disabled ASW flag still selected a hostile submarine");
            // Restore ASW so that the rest of the test runs with all three flags on.
            ship.setAntiSubEnabled(true);

            CarrierAircraftEntity alliedAircraft = new CarrierAircraftEntity(helper.getLevel(), alliedCarrier);
            alliedAircraft.setPos(p.add(4, 0, 3));
            alliedAircraft.setNoGravity(true);
            helper.getLevel().addFreshEntity(alliedAircraft);
            owned.add(alliedAircraft);
            // The goal is built for the own ship. The aircraft sit about 3 blocks to either side
            // in z from x+4.
            AntiAirInterceptGoal aaGoal = new AntiAirInterceptGoal(ship);
            ship.setPvpPriorityEnabled(false);
            // Only the allied aircraft exists yet, so the goal must find nothing to engage.
            helper.assertTrue(!aaGoal.canUse(), "AA selected an allied aircraft");

            CarrierAircraftEntity rivalAircraft = new CarrierAircraftEntity(helper.getLevel(), rivalCarrier);
            rivalAircraft.setPos(p.add(4, 0, -3));
            rivalAircraft.setNoGravity(true);
            helper.getLevel().addFreshEntity(rivalAircraft);
            owned.add(rivalAircraft);
            helper.assertTrue(aaGoal.canUse(), "AA did not select a banned team's aircraft");
            // One start plus one tick must launch exactly one anti-air shell owned by the ship.
            aaGoal.start();
            aaGoal.tick();
            helper.assertTrue(ownedProjectiles(helper, ship, AntiAirShellEntity.class) == 1,
                "AA interception did not fire its anti-air entity");
            trackOwnedAttackEntities(helper, "combat_flags", ship);
            restored.discard();
        } finally {
            // The batch name passed here is the same string as in the @GameTest batch attribute.
            MovementFixtureCleanup.finishBatch(helper.getLevel(), "combat_flags");
            owned.forEach(Entity::discard);
            teams.disband(owner.getUUID(), Long.MAX_VALUE >> 1, 20);
            teams.disband(ally.getUUID(), Long.MAX_VALUE >> 1, 20);
            teams.disband(rival.getUUID(), Long.MAX_VALUE >> 1, 20);
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "ship_teams", skyAccess = true)
    public static void admiralDeskFacesItsPlacerAndDeskTeamRequestsFollowLegacyRules(GameTestHelper helper) {
        // The desk sits at relative (1, 2, 1) facing east. The block entity must exist for the
        // desk's model.
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockState state = ModBlocks.ADMIRAL_DESK.get().defaultBlockState().setValue(AdmiralDeskBlock.FACING, Direction.EAST);
        helper.setBlock(pos, state);
        helper.assertTrue(helper.getBlockEntity(pos) instanceof AdmiralDeskBlockEntity, "The desk has no block entity to draw its model");

        ServerPlayer leader = addFakePlayer(helper);
        ServerPlayer other = addFakePlayer(helper);
        // Stand one block south of the desk so the screen stays valid, then move about 40 blocks
        // away, where it must not.
        leader.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 2.5D)));
        AdmiralDeskMenu menu = new AdmiralDeskMenu(0, leader.getInventory(), helper.absolutePos(pos));
        helper.assertTrue(menu.stillValid(leader), "The desk screen closed for a player beside the desk");
        leader.setPos(helper.absoluteVec(new Vec3(40.0D, 2.0D, 40.0D)));
        helper.assertTrue(!menu.stillValid(leader), "The desk screen stayed open far from the desk");
        // Function 1 is the radar page, function 2 the encyclopedia page.
        AdmiralDeskMenu radarMenu = new AdmiralDeskMenu(
            1, leader.getInventory(), leader.blockPosition(), true, 1);
        AdmiralDeskMenu bookMenu = new AdmiralDeskMenu(
            2, leader.getInventory(), leader.blockPosition(), true, 2);
        helper.assertTrue(radarMenu.portable()
                && radarMenu.initialFunction() == 1
                && radarMenu.stillValid(leader),
            "The portable radar did not keep its radar page open away from a desk");
        helper.assertTrue(bookMenu.portable()
                && bookMenu.initialFunction() == 2
                && bookMenu.stillValid(leader),
            "The portable logbook did not keep its encyclopedia page open away from a desk");
        helper.assertTrue(ModItems.DESK_RADAR.get() instanceof DeskPageItem
                && ModItems.DESK_BOOK.get() instanceof DeskPageItem,
            "Desk ingredients are still inert items");

        List<String> bookIds = new java.util.ArrayList<>();
        bookIds.addAll(DeskBookCatalog.ABYSSAL_SHIPS);
        bookIds.addAll(DeskBookCatalog.FLEET_SHIPS);
        // 26 abyssal plus 19 fleet ids, 45 in all. Each must resolve under the "shincolle"
        // namespace to an entity that is a ShipEntity.
        helper.assertTrue(DeskBookCatalog.ABYSSAL_SHIPS.size() == 26 && DeskBookCatalog.FLEET_SHIPS.size() == 19,
            "The legacy 26/19 ship encyclopedia page contract changed");
        for (String id : bookIds) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("shincolle", id));
            Entity entity = type == null ? null : type.create(helper.getLevel());
            // A missing type gives a null entity, and this assert fails before discard is reached.
            helper.assertTrue(entity instanceof ShipEntity,
                "Encyclopedia model entry is not a registered ship: " + id);
            entity.discard();
        }

        // Use the page items through the same item interaction that opens their screens.
        leader.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DESK_RADAR.get()));
        ModItems.DESK_RADAR.get().use(helper.getLevel(), leader, InteractionHand.MAIN_HAND);
        helper.assertTrue(leader.containerMenu instanceof AdmiralDeskMenu openedRadar
                && openedRadar.portable()
                && openedRadar.initialFunction() == 1,
            "Right-clicking the portable radar did not open the radar page");
        // An owned ship in range opens its equipment screen; one 129 blocks away must not.
        InazumaEntity radarShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        radarShip.setOwnerUUID(leader.getUUID());
        radarShip.setPos(leader.position().add(20.0D, 0.0D, 0.0D));
        radarShip.setNoGravity(true);
        helper.getLevel().addFreshEntity(radarShip);
        // A ship owned by the leader 20 blocks away opens its equipment screen, which must stay
        // valid despite the distance.
        helper.assertTrue(new DeskRadarOpenShipMessage(radarShip.getId()).apply(leader)
                && leader.containerMenu instanceof ShipEquipmentMenu remoteMenu
                && remoteMenu.stillValid(leader),
            "Selecting an owned remote radar contact did not keep its equipment screen open");
        leader.closeContainer();
        // Reopen the radar so the following check can confirm that a refused request leaves the
        // radar screen open.
        ModItems.DESK_RADAR.get().use(helper.getLevel(), leader, InteractionHand.MAIN_HAND);
        radarShip.setPos(leader.position().add(129.0D, 0.0D, 0.0D));
        helper.assertTrue(!new DeskRadarOpenShipMessage(radarShip.getId()).apply(leader)
                && leader.containerMenu instanceof AdmiralDeskMenu,
            "The radar opened a ship beyond its maximum range");
        radarShip.discard();
        leader.closeContainer();

        leader.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DESK_BOOK.get()));
        ModItems.DESK_BOOK.get().use(helper.getLevel(), leader, InteractionHand.MAIN_HAND);
        helper.assertTrue(leader.containerMenu instanceof AdmiralDeskMenu openedBook
                && openedBook.portable()
                && openedBook.initialFunction() == 2,
            "Right-clicking the portable logbook did not open the encyclopedia page");
        leader.closeContainer();

        ShipTeams teams = ShipTeams.get(helper.getLevel().getServer());
        try {
            // One-letter names are rejected with BAD_NAME.
            helper.assertTrue(TeamActionMessage.named(TeamActionMessage.Action.CREATE, "x").apply(leader)
                    == ShipTeams.Result.BAD_NAME, "A one-letter fleet name was accepted");
            helper.assertTrue(TeamActionMessage.named(TeamActionMessage.Action.CREATE, "Desk Fleet").apply(leader)
                    == ShipTeams.Result.OK && "Desk Fleet".equals(teams.team(leader.getUUID()).name()),
                "The desk could not create a fleet");
            TeamActionMessage.named(TeamActionMessage.Action.CREATE, "Other Fleet").apply(other);
            helper.assertTrue(TeamActionMessage.toward(TeamActionMessage.Action.ALLY, other.getUUID()).apply(leader)
                    == ShipTeams.Result.OK && teams.team(leader.getUUID()).isAlly(other.getUUID())
                    && !teams.team(other.getUUID()).isAlly(leader.getUUID()),
                "Desk alliance is not one-sided");
            // Disbanding in the same tick as creation must hit the create cooldown. Renaming is
            // not subject to that cooldown.
            helper.assertTrue(TeamActionMessage.named(TeamActionMessage.Action.DISBAND, "").apply(leader)
                    == ShipTeams.Result.COOLDOWN, "Disbanding ignored the create cooldown");
            helper.assertTrue(TeamActionMessage.named(TeamActionMessage.Action.RENAME, "Renamed").apply(leader)
                    == ShipTeams.Result.OK && "Renamed".equals(teams.team(leader.getUUID()).name()),
                "The desk could not rename the fleet");
        } finally {
            teams.disband(leader.getUUID(), Long.MAX_VALUE >> 1, 20);
            teams.disband(other.getUUID(), Long.MAX_VALUE >> 1, 20);
            leader.discard();
            other.discard();
        }
        helper.succeed();
    }
}
