package com.brirera.shincolle.gametest;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.command.FleetOrders;
import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.entity.command.ShipTargetLists;
import com.brirera.shincolle.entity.goal.AutonomousHostileTargetGoal;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.network.PointerActionMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * NeoForge GameTest cases for ShinColle entities and commands.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 40,
            batch = "fleet_orders",
            skyAccess = true
    )
    public static void pointerAttackOrderCommandsTheModesShipsLikeLegacy(GameTestHelper helper) {
        ServerPlayer admiral = addFakePlayer(helper);
        ServerPlayer rival = addFakePlayer(helper);
        Vec3 p = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        admiral.setPos(p);
        rival.setPos(p.add(3.0, 0.0, 0.0));
        InazumaEntity first = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity second = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity reserve = ModEntities.INAZUMA.get().create(helper.getLevel());
        for (InazumaEntity ship : List.of(first, second, reserve)) {
            ship.setOwnerUUID(admiral.getUUID());
            ship.setPos(p.add(0.0, 0.0, 2.0));
            // Without gravity, ships stay where they were placed in the empty template.
            ship.setNoGravity(true);
            helper.getLevel().addFreshEntity(ship);
        }
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        zombie.setPos(p.add(-3.0, 0.0, 0.0));
        // With no AI, the zombie stays put and cannot retarget, so target checks depend only on
        // the ships.
        zombie.setNoAi(true);
        helper.getLevel().addFreshEntity(zombie);
        AdmiralFleetRoster roster = AdmiralCapabilities.get(admiral).orElseThrow(IllegalStateException::new).fleetRoster();
        roster.selectFleet(0);
        roster.assign(0, 0, first.getUUID());
        roster.assign(0, 1, second.getUUID());
        roster.assign(1, 0, reserve.getUUID());
        try {
            // Waiting and a move-only command are set first, so the attack can be shown to clear
            // both.
            first.setOrderedToWait(true);
            second.startPositionCommand(helper.absolutePos(BlockPos.ZERO), false);
            // The reserve ship is in fleet 1 while fleet 0 is selected, so exactly two ships must
            // receive the order.
            FleetOrders.Result result = PointerCommands.attack(admiral, 2, zombie);

            helper.assertTrue(result.kind() == FleetOrders.Kind.ATTACK && result.ships().size() == 2,
                    "Formation-mode attack did not reach exactly the fleet: " + result.ships().size());
            helper.assertTrue(first.getTarget() == zombie && second.getTarget() == zombie
                            && reserve.getTarget() == null,
                    "Only the selected fleet may take the target");
            helper.assertTrue(!first.isOrderedToWait(),
                    "An attack order must end waiting (legacy setSitting(false))");
            helper.assertTrue(!second.hasPositionCommand(),
                    "A move-only order must end so the ship can fight");

            // An ordered target survives the autonomous targeting goal stopping.
            new AutonomousHostileTargetGoal(first).stop();
            helper.assertTrue(first.getTarget() == zombie && first.isOrderedTarget(zombie),
                    "Autonomous targeting dropped the ordered target");

            helper.assertTrue(FleetOrders.kindFor(admiral, rival) == FleetOrders.Kind.ATTACK,
                    "Friendly fire on must attack other players");
            // With friendly fire off, an order on a player becomes a move beside that player.
            net.neoforged.neoforge.common.ModConfigSpec.BooleanValue setting = ShipTeamConfig.FRIENDLY_FIRE;
            // The global friendly-fire setting is saved and restored in finally, so later tests
            // see the original value even when an assertion throws.
            boolean previous = (boolean) setting.get();
            try {
                setting.set(false);
                // The order is given to both ships explicitly; with friendly fire off it turns
                // into a move that still allows combat.
                FleetOrders.Result move = FleetOrders.order(admiral, rival, java.util.List.of(first, second));
                helper.assertTrue(move.kind() == FleetOrders.Kind.MOVE
                                && first.hasPositionCommand() && first.commandAllowsCombat()
                                && first.commandedPosition().get().equals(rival.blockPosition()),
                        "Friendly fire off must send the fleet beside the player instead");
            } finally {
                setting.set(previous);
            }
            // The reserve belongs to the admiral, so ordering on it yields no order at all.
            helper.assertTrue(FleetOrders.kindFor(admiral, reserve) == FleetOrders.Kind.NONE,
                    "The admiral's own ship is never a target");
            com.brirera.shincolle.team.ShipTeams teams = com.brirera.shincolle.team.ShipTeams.get(
                    helper.getLevel().getServer());
            long now = helper.getLevel().getServer().overworld().getGameTime();
            teams.create(admiral.getUUID(), "admiral", "Home", now, 20);
            teams.create(rival.getUUID(), "rival", "Away", now, 20);
            teams.addAlly(admiral.getUUID(), rival.getUUID());
            // Both teams are disbanded in finally, so the alliance cannot leak into other tests
            // that read the same server's teams.
            try {
                helper.assertTrue(FleetOrders.kindFor(admiral, rival) == FleetOrders.Kind.NONE,
                        "An ally is never a target");
            } finally {
                teams.disband(admiral.getUUID(), 4611686018427387903L, 20);
                teams.disband(rival.getUUID(), 4611686018427387903L, 20);
            }
            // Orders reach only ships within 64 blocks.
            admiral.setPos(p.add(70.0, 0.0, 0.0));
            helper.assertTrue(PointerCommands.attack(admiral, 2, zombie).ships().isEmpty(),
                    "Ships beyond 64 blocks took the order");

            zombie.discard();
            // The tick count is advanced before a manual AI pass, so the ship gets a chance to
            // notice that its ordered target was discarded.
            first.tickCount++;
            first.aiStep();
            helper.assertTrue(!first.isOrderedTarget(zombie),
                    "A dead or removed target stayed ordered");
        } finally {
            // Roster slots are cleared before discarding, so later tests don't find assignments to
            // removed ships.
            roster.clear(first.getUUID());
            roster.clear(second.getUUID());
            roster.clear(reserve.getUUID());
            first.discard();
            second.discard();
            reserve.discard();
            zombie.discard();
            admiral.discard();
            rival.discard();
        }
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 40,
            batch = "pointer_fleet",
            skyAccess = true
    )
    public static void pointerCaressKeysAndTargetListFollowLegacy(GameTestHelper helper) {
        ServerPlayer admiral = addFakePlayer(helper);
        ServerPlayer stranger = addFakePlayer(helper);
        Vec3 p = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        admiral.setPos(p);
        stranger.setPos(p);
        List<InazumaEntity> ships = pointerFleet(helper, admiral, 1);
        InazumaEntity ship = ships.get(0);
        AdmiralFleetRoster roster = pointerRoster(admiral);
        ItemStack staff = new ItemStack(ModItems.POINTER_STAFF.get());
        admiral.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, staff);
        Cow cow = EntityType.COW.create(helper.getLevel());
        cow.setPos(p.add(3.0, 0.0, 0.0));
        cow.setNoAi(true);
        helper.getLevel().addFreshEntity(cow);
        try {
            // The player-list key enters caress mode.
            PointerCommands.handleKey(admiral, new PointerKeyMessage(0, 0));
            helper.assertTrue(PointerStaffItem.caress(staff)
                            && PointerStaffItem.icon(staff) == 3,
                    "The player-list key did not enter caress mode");

            // Only the owner's caress raises morale, and only while the ship has grudge.
            ship.setGrudge(100);
            ship.setMorale(3000);
            ShipCaress.caress(ship, admiral);
            helper.assertTrue(ship.getMorale() >= 3020,
                    "The owner's caress did not raise morale: " + ship.getMorale());
            int before = ship.getMorale();
            ShipCaress.caress(ship, stranger);
            helper.assertTrue(ship.getMorale() <= before, "A stranger's caress raised morale");
            // With grudge at 0, the owner's caress must leave morale exactly unchanged.
            ship.setGrudge(0);
            before = ship.getMorale();
            ShipCaress.caress(ship, admiral);
            helper.assertTrue(ship.getMorale() == before, "Caressing without fuel raised morale");

            // Any mode change leaves caress mode.
            PointerCommands.cycleMode(admiral, staff, PointerStaffItem.mode(staff));
            helper.assertTrue(!PointerStaffItem.caress(staff),
                    "A mode change did not leave caress mode");

            // Standing in front of the ship and looking level at face height hits the face (part 4).
            ship.setYBodyRot(0.0F);
            // The eye is placed at 85% of the ship's height, 1.5 blocks in front of her. Body yaw
            // 0 faces +z and player yaw 180 faces -z, so the two look straight at each other on a
            // level line.
            admiral.setPos(ship.getX(), ship.getY() + ship.getBbHeight() * 0.85 - admiral.getEyeHeight(),
                    ship.getZ() + 1.5);
            admiral.setYRot(180.0F);
            admiral.setYHeadRot(180.0F);
            admiral.setXRot(0.0F);
            helper.assertTrue(ShipCaress.bodyPart(ship, admiral) == 4,
                    "Looking at her face from the front is not the face: " + ShipCaress.bodyPart(ship, admiral));
            int sensitive = ship.sensitiveBody();
            InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
            // The ship is round-tripped through NBT to prove the sensitive body spot is persisted.
            restored.load(ship.saveWithoutId(new CompoundTag()));
            helper.assertTrue(restored.sensitiveBody() == sensitive,
                    "The sensitive spot did not survive saving");
            restored.discard();

            PointerCommands.handleKey(admiral, new PointerKeyMessage(1, 4));
            helper.assertTrue(roster.selectedFleet() == 4, "Sprint + number did not select the fleet");
            // Selection and position are reset, so the target-list checks run from fleet 0 at the
            // start point.
            roster.selectFleet(0);
            admiral.setPos(p);

            // Left-clicking an entity toggles its kind in the admiral's target list.
            helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(ship, cow),
                    "An unlisted cow was a target");
            PointerCommands.handle(admiral, PointerActionMessage.onEntity(true, false, false, cow.getId()));
            helper.assertTrue(ShipTargetLists.get(helper.getLevel().getServer())
                            .contains(admiral.getUUID(), EntityType.COW)
                            && ShipTargetPolicy.isAutonomousHostileTarget(ship, cow),
                    "Listing cows did not make a cow a target");
            Wolf wolf = EntityType.WOLF.create(helper.getLevel());
            // The wolf is tamed by the admiral, so listing wolves must still not make the owner's
            // own pet a target.
            wolf.tame(admiral);
            wolf.setPos(p.add(-3.0, 0.0, 0.0));
            helper.getLevel().addFreshEntity(wolf);
            PointerCommands.handle(admiral, PointerActionMessage.onEntity(true, false, false, wolf.getId()));
            helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(ship, wolf),
                    "The owner's own pet became a target");
            PointerCommands.handle(admiral, PointerActionMessage.onEntity(true, false, false, cow.getId()));
            helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(ship, cow),
                    "A second left click did not remove the kind");
            // Wolves were added to the admiral's server-wide target list by the click above, so
            // they are removed by id here to keep later tests unaffected.
            ShipTargetLists.get(helper.getLevel().getServer()).remove(admiral.getUUID(), "minecraft:wolf");
            wolf.discard();
        } finally {
            cow.discard();
            ships.forEach(s -> { roster.clear(s.getUUID()); s.discard(); });
            admiral.discard();
            stranger.discard();
        }
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 40,
            batch = "legacy_hime_mounts",
            skyAccess = true
    )
    public static void eightPrincessesCarryLegacySizedRiggingAndSeat(GameTestHelper helper) {
        List<PlayableShipEntity> hosts = List.of(
                ModEntities.AIRFIELD_HIME.get().create(helper.getLevel()),
                ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel()),
                ModEntities.CARRIER_HIME.get().create(helper.getLevel()),
                ModEntities.CARRIER_WD.get().create(helper.getLevel()),
                ModEntities.HARBOUR_HIME.get().create(helper.getLevel()),
                ModEntities.ISOLATED_HIME.get().create(helper.getLevel()),
                ModEntities.MIDWAY_HIME.get().create(helper.getLevel()),
                ModEntities.SUBMARINE_HIME.get().create(helper.getLevel()));
        // Per host: rigging width, rigging height, seat z offset, seat y offset.
        float[][] legacy = {
                {1.9F, 1.3F, 0.59F, -0.25F}, {1.9F, 3.1F, 1.05F, 2.6F}, {1.9F, 2.1F, 0.00F, 1.12F},
                {1.9F, 2.1F, 0.25F, 1.10F}, {1.9F, 1.6F, 0.00F, -0.29F}, {1.6F, 2.2F, -0.32F, 1.0F},
                {2.5F, 2.9F, 0.00F, 2.0F}, {1.8F, 1.6F, -0.80F, 0.6F}};
        // Hosts are placed three blocks above the structure origin, and gravity is disabled below
        // so they hold that height.
        net.minecraft.world.phys.Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        for (int i = 0; i < hosts.size(); i++) {
            PlayableShipEntity host = hosts.get(i);
            if (host == null) {
                throw new AssertionError("Failed to create princess host " + i);
            }
            // Each host is offset by 0.1 on z; every check measures relative to the host's own
            // position.
            host.setPos(p.add(0.0, 0.0, i * 0.1));
            host.setNoGravity(true);
            host.setGrudge(100);
            helper.getLevel().addFreshEntity(host);
            helper.assertTrue(!host.seatedOnHimeMount(),
                    "Princess " + i + " had rigging before the legacy summon check");
            // The rigging is summoned by the AI pass, not by placement.
            host.tickCount = 128;
            host.setYBodyRot(0);
            host.aiStep();
            helper.assertTrue(host.seatedOnHimeMount() && host.isMultipartEntity()
                            && !host.isPickable(),
                    "Princess " + i + " did not take her rigging");
            // A second AI pass runs before the parts are read, so their positions follow the host
            // after the summon. Yaw 0 keeps the seat offset on +z; the seat check adds
            // legacy[i][2] to z and legacy[i][3] to y, which holds only at that yaw.
            host.setYBodyRot(0);
            host.aiStep();
            net.neoforged.neoforge.entity.PartEntity<?> rigging = host.getParts()[0];
            net.neoforged.neoforge.entity.PartEntity<?> seat = host.getParts()[1];
            helper.assertTrue(Math.abs(rigging.getBbWidth() - legacy[i][0]) < 0.001F
                            && Math.abs(rigging.getBbHeight() - legacy[i][1]) < 0.001F,
                    "Princess rigging size differs from legacy at index " + i);
            helper.assertTrue(rigging.position().distanceTo(host.position()) < 0.001,
                    "Rigging is not where the princess stands at index " + i);
            helper.assertTrue(seat.position().distanceTo(host.position()
                                    .add(0.0, legacy[i][3], legacy[i][2])) < 0.001,
                    "Princess seat differs from legacy at index " + i + ": "
                            + seat.position().subtract(host.position()));
            // Part ids must directly follow the host id: rigging is host + 1 and seat is host + 2.
            helper.assertTrue(rigging.getId() == host.getId() + 1
                            && seat.getId() == host.getId() + 2,
                    "Part ids are not stable at index " + i);
            host.discard();
        }
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 40,
            batch = "legacy_hime_mounts",
            skyAccess = true
    )
    public static void princessWaterRouteUsesRiggingFootprint(GameTestHelper helper) {
        CarrierHimeEntity host = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
        if (host == null) {
            throw new AssertionError("Failed to create Carrier Princess");
        }
        // A one-block-wide, two-deep water corridor walled with stone on both sides.
        for (int x = -3; x <= 12; x++) {
            helper.setBlock(new BlockPos(x, 0, 2), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 2), Blocks.WATER);
            for (int y = 0; y <= 7; y++) {
                helper.setBlock(new BlockPos(x, y, 1), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
            }
        }
        // Start and end sit at y 1.2, inside the water layer of the corridor.
        net.minecraft.world.phys.Vec3 start = helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5, 1.2, 2.5));
        net.minecraft.world.phys.Vec3 end = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.2, 2.5));
        host.setPos(start);
        helper.getLevel().addFreshEntity(host);

        helper.assertTrue(host.surfaceRouteWidth() == host.getBbWidth()
                        && host.surfaceRouteHeight() == host.getBbHeight(),
                "Unrigged princess did not use her body route footprint");
        // The bare body fits in one block of width, so a route must be found. This control proves
        // the corridor itself is passable.
        helper.assertTrue(host.tryStartSurfaceRoute(end, 1.0, 2),
                "Princess body could not plan through the narrow control corridor");
        // The first route is stopped, so the rigged attempt plans from scratch.
        host.stopSurfaceRoute();

        host.summonRigging();
        helper.assertTrue(java.lang.Math.abs(host.surfaceRouteWidth() - 1.9F) < 0.001F
                        && java.lang.Math.abs(host.surfaceRouteHeight() - 2.1F) < 0.001F,
                "Rigged princess route footprint did not switch to legacy mount dimensions");
        // The Carrier Princess rigging is 1.9 wide and cannot fit the one-block corridor, so
        // planning must fail.
        helper.assertTrue(!host.tryStartSurfaceRoute(end, 1.0, 2),
                "Princess planned her legacy-width rigging through a one-block water corridor");

        host.dismissRigging();
        // After dismissal the route footprint must fall back to the body's bounding box.
        helper.assertTrue(host.surfaceRouteWidth() == host.getBbWidth()
                        && host.surfaceRouteHeight() == host.getBbHeight(),
                "Princess kept the mount route footprint after losing her rigging");
        host.discard();
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 40,
            batch = "legacy_hime_mounts",
            skyAccess = true
    )
    public static void riddenPrincessCombatDoesNotOverridePlayerMotion(GameTestHelper helper) {
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "RiggingGunner"));
        Cow target = (Cow) EntityType.COW.create(helper.getLevel());
        CarrierHimeEntity light = (CarrierHimeEntity) ModEntities.CARRIER_HIME.get().create(helper.getLevel());
        BattleshipHimeEntity heavy = (BattleshipHimeEntity) ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel());
        if (target == null || light == null || heavy == null) {
            throw new AssertionError("Missing rigging combat fixture entity");
        }
        net.minecraft.world.phys.Vec3 base = helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.5, 3.0, 2.5));
        owner.setPos(base);
        target.setPos(base.add(8.0, 0.0, 0.0));
        // The target is invulnerable so attacks during the goal tick cannot remove it.
        target.setInvulnerable(true);
        light.setPos(base);
        heavy.setPos(base.add(0.0, 0.0, 3.0));
        for (PlayableShipEntity ship : List.of(light, heavy)) {
            ship.setOwnerUUID(owner.getUUID());
            // Large grudge and ammo stocks keep supply from deciding the canUse checks below.
            ship.setGrudge(1000);
            ship.setAmmo(1000);
            ship.setHeavyAmmo(1000);
            ship.setNoGravity(true);
            // Rigging is summoned before the ship is added to the level, so each ship is already
            // rideable when the owner boards.
            ship.summonRigging();
            ship.setTarget(target);
            helper.getLevel().addFreshEntity(ship);
        }
        helper.getLevel().addFreshEntity(owner);
        helper.getLevel().addFreshEntity(target);

        // Boarding is forced, and must succeed on the rigged light ship.
        helper.assertTrue(owner.startRiding(light, true), "Owner could not board light-attack rigging");
        // This movement stands in for motion produced by the player. Each goal tick must leave x
        // and z unchanged within 1e-7; y is not checked.
        light.setDeltaMovement(0.21, 0.0, 0.13);
        com.brirera.shincolle.entity.goal.LightRangedAttackGoal lightGoal =
                new com.brirera.shincolle.entity.goal.LightRangedAttackGoal(light, 1.0);
        helper.assertTrue(lightGoal.canUse(), "Ridden princess light attack fixture was not valid");
        lightGoal.tick();
        helper.assertTrue(java.lang.Math.abs(light.getDeltaMovement().x - 0.21) < 1.0E-7
                        && java.lang.Math.abs(light.getDeltaMovement().z - 0.13) < 1.0E-7,
                "Light combat AI erased player-produced rigging motion");

        owner.stopRiding();
        // The owner is moved onto the heavy ship before boarding, after leaving the light one.
        owner.setPos(heavy.position());
        helper.assertTrue(owner.startRiding(heavy, true), "Owner could not board special-attack rigging");
        heavy.setDeltaMovement(0.19, 0.0, -0.11);
        com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal specialGoal =
                new com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal(heavy);
        helper.assertTrue(specialGoal.canUse(), "Ridden princess special attack fixture was not valid");
        specialGoal.tick();
        helper.assertTrue(java.lang.Math.abs(heavy.getDeltaMovement().x - 0.19) < 1.0E-7
                        && java.lang.Math.abs(heavy.getDeltaMovement().z + 0.11) < 1.0E-7,
                "Special combat AI erased player-produced rigging motion");
        owner.stopRiding();
        light.discard();
        heavy.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

}
