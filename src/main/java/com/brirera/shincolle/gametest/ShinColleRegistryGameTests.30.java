package com.brirera.shincolle.gametest;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.AirfieldHimeMountEntity;
import com.brirera.shincolle.entity.AkatsukiMobEntity;
import com.brirera.shincolle.entity.HibikiMobEntity;
import com.brirera.shincolle.entity.IkazuchiMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShimakazeEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.SubmarineHimeMountEntity;
import com.brirera.shincolle.entity.SubmarineNewHimeEntity;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.PositionCommandGoal;
import com.brirera.shincolle.entity.goal.WaypointPatrolGoal;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.projectile.RensouhouMobEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Template names are used as written rather than prefixed with the class name, so each test can
 * point at the vanilla "minecraft:empty" structure.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    /**
     * Each test runs in its own batch. A test must call succeed() within 40 ticks or it fails.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "submarine_new_hime", skyAccess = true)
    public static void submarineNewHimePairedTorpedoesConcealmentAndRidingWorkInWorld(GameTestHelper helper) {
        // The raw EntityType cast lets create() be called and its result cast to the concrete ship
        // class. create() can return null, which the check below turns into a clear failure.
        SubmarineNewHimeEntity ship = (SubmarineNewHimeEntity) ((EntityType) ModEntities.SUBMARINE_NEW_HIME.get())
            .create(helper.getLevel());
        AbyssalDestroyerIEntity target = (AbyssalDestroyerIEntity) ((EntityType) ModEntities.ABYSSAL_DESTROYER_I.get())
            .create(helper.getLevel());
        InazumaEntity ally = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || target == null || ally == null) {
            throw new AssertionError("Failed to create New Submarine Princess fixture");
        }
        // Fixtures sit three blocks above the centre of the structure origin. Gravity is switched
        // off below so their positions stay fixed between assertions.
        var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        ally.setPos(p.add(1, 0, 0));
        target.setPos(p.add(8, 0, 0));
        // The owner starts twenty blocks away and is moved close only for the concealment check.
        owner.setPos(p.add(20, 0, 0));
        ship.setNoGravity(true);
        ally.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ally.setOwnerUUID(owner.getUUID());
        ship.trainLevels(34);
        // The assertion message expects concealment to cover the owner only when the ship is
        // married.
        ship.setMarried(true);
        // Grudge and ammo are filled to 100 so the attack below can pay its cost and the spent
        // amounts can be checked exactly.
        ship.setGrudge(100);
        ship.setAmmo(100);
        ship.setHeavyAmmo(100);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(ally);
        helper.getLevel().addFreshEntity(target);
        owner.setPos(p.add(1, 0, 0));
        // A result of 2 means two entities were concealed: the ship itself and its owner.
        helper.assertTrue(ship.applyConcealment() == 2,
            "New Submarine Princess did not conceal self and married owner");
        // Both effects must last exactly 115 ticks.
        helper.assertTrue(ship.getEffect(MobEffects.INVISIBILITY).getDuration() == 115
                && owner.getEffect(MobEffects.INVISIBILITY).getDuration() == 115,
            "New Submarine Princess concealment duration differs from legacy");
        // The owner is moved back out of range so the attack and ride-search steps run with the
        // owner far away.
        owner.setPos(p.add(20, 0, 0));
        int ammo = ship.getAmmo(), grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_new_hime", ship, () -> helper.assertTrue(ship.fireLightAttack(target),
            "New Submarine Princess failed to fire paired torpedoes"));
        // One paired volley costs 1 ammo and 4 grudge and spawns exactly two torpedoes owned by
        // this ship. For example, 100/100 becomes 99/96.
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4
                && ownedProjectiles(helper, ship, TorpedoEntity.class) == 2,
            "New Submarine Princess paired torpedoes differ from legacy");
        helper.assertTrue(ship.beginRideSearch() && ship.isSeekingRide(),
            "New Submarine Princess did not select a same-owner ride target");
        // A single search tick must complete the mount onto the one-block-away ally.
        ship.tickRideSearch();
        helper.assertTrue(ship.getVehicle() == ally, "New Submarine Princess did not mount the selected ally");
        ship.setMorale(100);
        // Riding morale recovery takes morale from 100 to 250, a gain of 150 in one application.
        helper.assertTrue(ship.applyRidingMorale() && ship.getMorale() == 250,
            "New Submarine Princess riding morale recovery differs from legacy");
        helper.assertTrue(SmallConstructionRecipes.SUBMARINE_NEW_HIME.outputStack()
                .is((Item) ModItems.SUBMARINE_NEW_HIME_SPAWN_EGG.get()),
            "New Submarine Princess construction does not output its spawn egg");
        ship.stopRiding();
        ship.discard();
        ally.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "sixth_destroyer_mobs", skyAccess = true)
    public static void sixthDestroyerMobVariantsScalePersistAndRaidenCombine(GameTestHelper helper) {
        AkatsukiMobEntity akatsuki = (AkatsukiMobEntity) ((EntityType) ModEntities.AKATSUKI_MOB.get())
            .create(helper.getLevel());
        HibikiMobEntity hibiki = (HibikiMobEntity) ((EntityType) ModEntities.HIBIKI_MOB.get()).create(helper.getLevel());
        IkazuchiMobEntity ikazuchi = (IkazuchiMobEntity) ((EntityType) ModEntities.IKAZUCHI_MOB.get())
            .create(helper.getLevel());
        InazumaMobEntity inazuma = (InazumaMobEntity) ((EntityType) ModEntities.INAZUMA_MOB.get())
            .create(helper.getLevel());
        if (akatsuki == null || hibiki == null || ikazuchi == null || inazuma == null) {
            throw new AssertionError("Failed to create Sixth Destroyer Division hostile fixtures");
        }
        var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        akatsuki.setPos(p);
        hibiki.setPos(p.add(3, 0, 0));
        inazuma.setPos(p.add(6, 0, 0));
        // Ikazuchi is one block from Inazuma, the partner it must mount for the combination. The
        // other two destroyers are kept farther away.
        ikazuchi.setPos(p.add(7, 0, 0));
        akatsuki.setNoGravity(true);
        hibiki.setNoGravity(true);
        inazuma.setNoGravity(true);
        ikazuchi.setNoGravity(true);
        helper.getLevel().addFreshEntity(akatsuki);
        helper.getLevel().addFreshEntity(hibiki);
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(ikazuchi);
        // Scale is set after the entities join the level, so setting it must refresh the bounding
        // box read below.
        akatsuki.setScaleLevel(3);
        hibiki.setScaleLevel(2);
        inazuma.setScaleLevel(1);
        ikazuchi.setScaleLevel(1);
        // Expected boxes: scale 3 gives 1.7 wide by 6.0 tall, and scale 2 gives 1.3 by 4.5. The
        // 0.001 tolerance absorbs float rounding.
        helper.assertTrue(Math.abs(akatsuki.getBbWidth() - 1.7F) < 0.001F
                && Math.abs(akatsuki.getBbHeight() - 6.0F) < 0.001F
                && Math.abs(hibiki.getBbWidth() - 1.3F) < 0.001F
                && Math.abs(hibiki.getBbHeight() - 4.5F) < 0.001F,
            "Sixth Destroyer Division hostile scale dimensions differ from legacy");
        CompoundTag saved = new CompoundTag();
        akatsuki.addAdditionalSaveData(saved);
        // The scale is written under this exact NBT key, so renaming the key breaks existing
        // saves.
        helper.assertTrue(saved.getInt("LegacyDestroyerMobScale") == 3,
            "Hostile destroyer scale was not persisted");
        helper.assertTrue(ikazuchi.tryRaidenCombine() && ikazuchi.getVehicle() == inazuma
                && ikazuchi.isRaidenCombined() && inazuma.isRaidenCombined(),
            "Hostile Ikazuchi and Inazuma did not form the legacy Raiden combination");
        helper.assertTrue(ModItems.AKATSUKI_MOB_SPAWN_EGG.get() != null
                && ModItems.HIBIKI_MOB_SPAWN_EGG.get() != null
                && ModItems.IKAZUCHI_MOB_SPAWN_EGG.get() != null
                && ModItems.INAZUMA_MOB_SPAWN_EGG.get() != null,
            "Hostile Sixth Destroyer Division spawn eggs are missing");
        // The rider is detached before the discards so no passenger link outlives its vehicle.
        ikazuchi.stopRiding();
        akatsuki.discard();
        hibiki.discard();
        ikazuchi.discard();
        inazuma.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "rensouhou_recovery", skyAccess = true)
    public static void rensouhouReturnsUnusedResourcesOnlyOnce(GameTestHelper helper) {
        ShimakazeEntity ship = (ShimakazeEntity) ((EntityType) ModEntities.SHIMAKAZE.get()).create(helper.getLevel());
        AbyssalDestroyerIEntity target = (AbyssalDestroyerIEntity) ((EntityType) ModEntities.ABYSSAL_DESTROYER_I.get())
            .create(helper.getLevel());
        var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(8, 0, 0));
        ship.setAmmo(100);
        ship.setHeavyAmmo(100);
        ship.setGrudge(100);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        runTrackedAttack(helper, "rensouhou_recovery", ship,
            () -> helper.assertTrue(ship.fireLightAttack(target), "Summon failed"));
        // get(0) throws if the attack produced no summon owned by this ship. The 16-block
        // inflation bounds the search.
        var summon = helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
            ship.getBoundingBox().inflate(16), s -> ship.getUUID().equals(s.hostId())).get(0);
        // Playable summon max health equals host level plus 20% of host max health. For example, a
        // level 10 host with 40 max health gives 18.
        helper.assertTrue(Math.abs(summon.getMaxHealth()
                - (ship.getShipLevel() + ship.getMaxHealth() * 0.2)) < 0.001,
            "Playable summon must inherit host level plus twenty percent health");
        // Summon speed equals host speed times 0.2 plus 0.4. For example, a host speed of 0.25
        // gives 0.45.
        helper.assertTrue(Math.abs(summon.getAttributeValue(Attributes.MOVEMENT_SPEED)
                - (ship.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.2 + 0.4)) < 0.001
                && summon.getAttributeValue(Attributes.FOLLOW_RANGE) == 64
                && summon.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) == 0.5,
            "Summon movement, follow range or knockback resistance differs from legacy");
        // The hostile summon is constructed directly and never added to the level. Its health is
        // 15% of host max health with no level bonus.
        var hostileSummon = new RensouhouMobEntity((EntityType) ModEntities.RENSOUHOU_MOB.get(), helper.getLevel(), ship, 0);
        helper.assertTrue(Math.abs(hostileSummon.getMaxHealth() - ship.getMaxHealth() * 0.15) < 0.001,
            "Hostile summon must inherit fifteen percent health without the level bonus");
        helper.assertTrue(Math.abs(summon.combatStats().defense() - ship.combatStats().defense() * 0.5) < 1e-6
                && Math.abs(summon.combatStats().evasion() - ship.combatStats().evasion() - 0.2) < 1e-6,
            "Summon must inherit half defense and an additional 0.2 evasion");
        var savedSummon = new CompoundTag();
        summon.addAdditionalSaveData(savedSummon);
        RensouhouEntity restoredSummon = (RensouhouEntity) ((EntityType) ModEntities.RENSOUHOU.get())
            .create(helper.getLevel());
        // The restored copy is only read from NBT and never added, which the check below confirms
        // for both offline fixtures.
        restoredSummon.readAdditionalSaveData(savedSummon);
        helper.assertTrue(restoredSummon.combatStats().equals(summon.combatStats()),
            "Summon combat stats changed after NBT reload");
        helper.assertTrue(helper.getLevel().getEntity(restoredSummon.getUUID()) == null
                && helper.getLevel().getEntity(hostileSummon.getUUID()) == null,
            "Offline restored summon fixture unexpectedly registered entities");
        restoredSummon.discard();
        hostileSummon.discard();
        target.discard();
        // With the target gone and the host target cleared, the summon has nothing to attack, so
        // its next aiStep must recall it.
        ship.setTarget(null);
        summon.aiStep();
        // Recovery refunds what the summon had not spent. Ammo returns to its starting 100 and the
        // stock count reads 6.
        helper.assertTrue(summon.isRemoved() && ship.getAmmo() == 100 && ship.rensouhouCount() == 6,
            "Unused summon must return four paid rounds and one stock");
        // A second aiStep on the already-removed summon must not refund anything again.
        summon.aiStep();
        helper.assertTrue(ship.getAmmo() == 100 && ship.rensouhouCount() == 6,
            "Recovery duplicated resources");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_follow_actor", skyAccess = true)
    public static void ownerFollowUsesVehicleDistanceAndStopsVehicle(GameTestHelper helper) {
        AirfieldHimeEntity host = (AirfieldHimeEntity) ((EntityType) ModEntities.AIRFIELD_HIME.get())
            .create(helper.getLevel());
        AirfieldHimeMountEntity mover = (AirfieldHimeMountEntity) ((EntityType) ModEntities.AIRFIELD_HIME_MOUNT.get())
            .create(helper.getLevel());
        var owner = addFakePlayer(helper);
        var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        owner.setPos(p);
        host.setPos(p);
        mover.setPos(p.add(12, 0, 0));
        host.setOwnerUUID(owner.getUUID());
        host.setAutoCollectionEnabled(false);
        var goal = new FollowOwnerGoal(host, mover, 1.0, 6, 2);
        // Only the vehicle's distance to the owner decides following. The vehicle is 12 blocks out
        // while the rider stands on the owner.
        helper.assertTrue(goal.canUse(), "Vehicle far from owner must follow even when rider is near owner");
        mover.setPos(p);
        // Swapping the positions checks the reverse case: a far rider must not keep a near vehicle
        // following.
        host.setPos(p.add(12, 0, 0));
        helper.assertTrue(!goal.canContinueToUse(), "Rider distance must not prolong vehicle following");
        mover.setDeltaMovement(1, 0, 1);
        host.setDeltaMovement(0.5, 0, 0.5);
        // stop() must zero the vehicle's horizontal motion and leave the rider's motion untouched.
        goal.stop();
        helper.assertTrue(mover.getDeltaMovement().horizontalDistanceSqr() == 0
                && host.getDeltaMovement().horizontalDistanceSqr() > 0.1,
            "Stopping vehicle follow must stop the vehicle rather than the rider");
        host.startPositionCommand(BlockPos.containing(p), false);
        var command = new PositionCommandGoal(host, mover, 1.0);
        // The command target is the vehicle's current position, so there is nothing to move toward
        // even though the rider is 12 blocks away.
        helper.assertTrue(!command.canUse(),
            "Vehicle already at command target must not follow distant rider position");
        mover.setPos(p.add(12, 0, 0));
        host.setPos(p);
        helper.assertTrue(command.canUse(), "Vehicle must move to command target even if rider is already there");
        mover.setDeltaMovement(1, 0, 1);
        command.stop();
        helper.assertTrue(mover.getDeltaMovement().horizontalDistanceSqr() == 0, "Command stop must stop vehicle");
        // stop() is called on a goal that never started, so it must still clear the vehicle's
        // motion.
        var patrol = new WaypointPatrolGoal(host, mover, 1.0);
        mover.setDeltaMovement(1, 0, 1);
        patrol.stop();
        helper.assertTrue(mover.getDeltaMovement().horizontalDistanceSqr() == 0, "Patrol stop must stop vehicle");
        host.discard();
        mover.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_identity", skyAccess = true)
    public static void retiredRiggingEntityRemovesItself(GameTestHelper helper) {
        AirfieldHimeMountEntity stale = (AirfieldHimeMountEntity) ((EntityType) ModEntities.AIRFIELD_HIME_MOUNT.get())
            .create(helper.getLevel());
        SubmarineHimeMountEntity staleSub = (SubmarineHimeMountEntity) ((EntityType) ModEntities.SUBMARINE_HIME_MOUNT.get())
            .create(helper.getLevel());
        stale.setPos(helper.absoluteVec(new Vec3(0.5, 3.5, 0.5)));
        staleSub.setPos(helper.absoluteVec(new Vec3(0.5, 3.5, 0.5)));
        helper.getLevel().addFreshEntity(stale);
        helper.getLevel().addFreshEntity(staleSub);
        // These mount types, created standalone with no host, must remove themselves on their
        // first tick.
        stale.tick();
        staleSub.tick();
        helper.assertTrue(stale.isRemoved() && staleSub.isRemoved(),
            "Retired rigging entity survived a tick");
        helper.succeed();
    }

    /**
     * No timeoutTicks is given, so the framework default applies.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void everyShipOpensItsEquipmentScreenWithSixSlots(GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new Vec3(1.5, 2, 1.5)));
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends PlayableShipEntity>> type : List.of(
                ModEntities.ABYSSAL_DESTROYER_I, ModEntities.ABYSSAL_DESTROYER_RO,
                ModEntities.ABYSSAL_DESTROYER_HA, ModEntities.ABYSSAL_DESTROYER_NI,
                ModEntities.HEAVY_CRUISER_RI, ModEntities.HEAVY_CRUISER_NE,
                ModEntities.BATTLESHIP_RE, ModEntities.INAZUMA)) {
            // The eight listed types are checked one at a time, each discarded before the next one
            // spawns.
            PlayableShipEntity ship = (PlayableShipEntity) ((EntityType) type.get()).create(helper.getLevel());
            ship.setPos(owner.position());
            ship.setOwnerUUID(owner.getUUID());
            helper.getLevel().addFreshEntity(ship);
            helper.assertTrue(ship.equipment().getSlots() == 6, ship.getType() + " has "
                    + ship.equipment().getSlots() + " equipment slots");
            // Slot index 5 is the sixth slot, counting from zero. This assumes the ship's slots
            // come first in the menu, ahead of the player inventory.
            var menu = new ShipEquipmentMenu(4, owner.getInventory(), ship);
            helper.assertTrue(menu.getSlot(5).getItem().isEmpty(), ship.getType()
                    + " does not expose its sixth equipment slot");
            ship.discard();
        }
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void spawnEggsGiveTheShipToThePlayerLikeLegacy(GameTestHelper helper) {
        // Solid stone gives the egg a block to be used on. The hit targets the top face of that
        // block.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        var player = addFakePlayer(helper);
        player.setPos(helper.absoluteVec(new Vec3(2.5, 2, 4.5)));
        var ground = helper.absolutePos(new BlockPos(2, 1, 2));
        BiFunction<Item, String, Entity> hatch =
            (egg, what) -> {
                var stack = new ItemStack(egg);
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                var hit = new BlockHitResult(Vec3.atCenterOf(ground),
                    Direction.UP, ground, false);
                egg.useOn(new UseOnContext(player,
                    InteractionHand.MAIN_HAND, hit));
                // The search excludes the player and keeps only ships, so other entities in the
                // 3-block area are ignored.
                return helper.getLevel().getEntities(player, new AABB(ground).inflate(3)).stream()
                    .filter(e -> e instanceof ShipEntity).findFirst()
                    .orElseThrow(() -> new AssertionError("no " + what + " spawned"));
            };
        var ship = hatch.apply((Item) ModItems.INAZUMA_SPAWN_EGG.get(), "ship");
        helper.assertTrue(ship instanceof PlayableShipEntity owned
            && player.getUUID().equals(owned.getOwnerUUID()),
            "A spawn egg did not give the ship to the player who used it");
        // The first ship must be gone before the second hatch, because findFirst would otherwise
        // be able to return it again.
        ship.discard();
        var mob = hatch.apply((Item) ModItems.INAZUMA_MOB_SPAWN_EGG.get(), "hostile ship");
        // A hostile mob egg must leave the owner UUID null.
        helper.assertTrue(mob instanceof PlayableShipEntity hostile && hostile.getOwnerUUID() == null,
            "A hostile mob egg gave its ship an owner");
        mob.discard();
        player.discard();
        helper.succeed();
    }

    /** Kills the ship and moves its death animation to two ticks before the end. */
    private static void sinkShip(GameTestHelper helper, PlayableShipEntity ship) {
        // 10000 generic-kill damage is enough to put any ship into its dying state.
        ship.hurt(helper.getLevel().damageSources().genericKill(), 10000);
        if (!ship.isDeadOrDying()) throw new AssertionError("the ship did not sink");
        // Two ticks remain before the death animation ends. For example, with 20 death ticks the
        // timer is set to 18.
        ship.deathTime = ShipLifecycleConfig.deathTicks() - 2;
    }

    /** Item entities within four blocks of the given point. */
    private static List<ItemEntity> eggsAround(GameTestHelper helper, Vec3 at) {
        // A zero-size box at the point, inflated by 4, searches an 8-block cube centred on it.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at, at).inflate(4));
    }

}
