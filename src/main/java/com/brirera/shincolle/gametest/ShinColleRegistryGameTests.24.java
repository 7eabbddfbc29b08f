package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.projectile.AntiAirShellEntity;
import com.brirera.shincolle.entity.projectile.DepthChargeEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        skyAccess = true,
        timeoutTicks = 40,
        batch = "remaining_naval_axes"
    )
    public static void heavyAntiAirAndAntiSubAttacksSpawnTheirOwnEntities(GameTestHelper helper) {
        var battleship = ModEntities.BATTLESHIP_RU.get().create(helper.getLevel());
        var destroyer = ModEntities.INAZUMA.get().create(helper.getLevel());
        var submarine = ModEntities.SUBMARINE_U511.get().create(helper.getLevel());
        var surface = EntityType.COW.create(helper.getLevel());
        var aircraft = ModEntities.CARRIER_AIRCRAFT.get().create(helper.getLevel());
        // create can return null; failing with AssertionError here stops the test before any world
        // setup.
        if (battleship == null || destroyer == null || submarine == null
            || surface == null || aircraft == null) {
            throw new AssertionError("Failed to create remaining naval axes fixture");
        }

        // Raising the origin three blocks and disabling gravity keeps the fixtures hovering in
        // place for the whole test.
        var origin = helper.absolutePos(BlockPos.ZERO).getCenter()
            .add(0.0D, 3.0D, 0.0D);
        battleship.setPos(origin);
        surface.setPos(origin.add(8.0D, 0.0D, 0.0D));
        destroyer.setPos(origin.add(0.0D, 0.0D, 5.0D));
        aircraft.setPos(origin.add(5.0D, 0.0D, 5.0D));
        submarine.setPos(origin.add(5.0D, 0.0D, 0.0D));
        battleship.setNoGravity(true);
        destroyer.setNoGravity(true);
        submarine.setNoGravity(true);
        surface.setNoGravity(true);
        // A cow without AI stays at its offset, keeping the shot geometry fixed.
        surface.setNoAi(true);
        aircraft.setNoGravity(true);
        helper.getLevel().addFreshEntity(battleship);
        helper.getLevel().addFreshEntity(destroyer);
        helper.getLevel().addFreshEntity(submarine);
        helper.getLevel().addFreshEntity(surface);
        helper.getLevel().addFreshEntity(aircraft);

        LegacyAttackSpecs.get(AttackType.HEAVY_SHELL);
        var aa = LegacyAttackSpecs.get(AttackType.ANTI_AIR);
        var asw = LegacyAttackSpecs.get(AttackType.ANTI_SUB);
        battleship.setGrudge(8);
        battleship.setAmmo(4);
        battleship.setHeavyAmmo(4);
        destroyer.setGrudge(12);
        // The destroyer is stocked with exactly the sum of both attack costs, so the anti-air and
        // anti-sub shots must both be affordable from the same pool in this order.
        destroyer.setAmmo(aa.ammoCost() + asw.ammoCost());
        destroyer.setHeavyAmmo(aa.ammoCost() + asw.ammoCost());

        // Firing inside runTrackedAttack records what each attacker spawns under this batch name.
        var battleshipDelivery = runTrackedAttack(
            helper, "remaining_naval_axes", battleship,
            () -> helper.assertTrue(
                battleship.fireSpecialAttack(AttackType.HEAVY_SHELL, surface),
                "Battleship rejected heavy shell"
            )
        );
        var destroyerDelivery = runTrackedAttack(
            helper, "remaining_naval_axes", destroyer, () -> {
                helper.assertTrue(
                    destroyer.fireSpecialAttack(AttackType.ANTI_AIR, aircraft),
                    "Destroyer rejected anti-air attack"
                );
                helper.assertTrue(
                    destroyer.fireSpecialAttack(AttackType.ANTI_SUB, submarine),
                    "Destroyer rejected anti-submarine attack"
                );
            }
        );
        // A 24-block margin covers every target offset, at most 8 blocks, plus projectile travel.
        var box = battleship.getBoundingBox().inflate(24.0D);
        helper.assertTrue(
            !helper.getLevel().getEntitiesOfClass(HeavyShellEntity.class, box).isEmpty(),
            "Heavy shell entity missing"
        );
        helper.assertTrue(
            !helper.getLevel().getEntitiesOfClass(AntiAirShellEntity.class, box).isEmpty(),
            "Anti-air entity missing"
        );
        helper.assertTrue(
            !helper.getLevel().getEntitiesOfClass(DepthChargeEntity.class, box).isEmpty(),
            "Depth charge entity missing"
        );
        // Delivery entities returned by the tracked attacks are discarded before success so they
        // do not carry into later tests in the batch.
        battleshipDelivery.forEach(Entity::discard);
        destroyerDelivery.forEach(Entity::discard);
        battleship.discard();
        destroyer.discard();
        submarine.discard();
        surface.discard();
        aircraft.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        skyAccess = true,
        timeoutTicks = 40,
        batch = "combat_equipment_axes"
    )
    public static void legacyCombatEquipmentFeedsWorldShipAttackAxes(GameTestHelper helper) {
        var destroyer = ModEntities.INAZUMA.get().create(helper.getLevel());
        var battleship = ModEntities.BATTLESHIP_RU.get().create(helper.getLevel());
        var carrier = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        if (destroyer == null || battleship == null || carrier == null) {
            throw new AssertionError("Failed to create combat equipment fixtures");
        }

        // This count must track the registered equipment list; adding or removing an entry
        // requires updating 43.
        helper.assertTrue(
            ModItems.COMBAT_EQUIPMENT.size() == 43,
            "Existing equipment plus the 42 ports were not all registered"
        );

        // Bases are read before inserting equipment so each check compares the same hull with and
        // without the item.
        double torpedoBase = destroyer.effectiveAttackDamage(AttackType.TORPEDO);
        double antiSubBase =
            destroyer.effectiveAttackDamage(AttackType.ANTI_SUB);
        var torpedo = ModItems.COMBAT_EQUIPMENT.get(
            LegacyCombatEquipment.ABYSSAL_AMBUSH_TORPEDO
        ).get();
        destroyer.equipment().insertItem(0, new ItemStack(torpedo), false);
        helper.assertTrue(
            destroyer.effectiveAttackDamage(AttackType.TORPEDO)
                > torpedoBase,
            "Torpedo equipment did not reach the torpedo axis"
        );
        // A torpedo item is also expected to raise anti-sub damage, so both axes are compared
        // against their bases.
        helper.assertTrue(
            destroyer.effectiveAttackDamage(AttackType.ANTI_SUB)
                > antiSubBase,
            "Torpedo anti-submarine modifier did not reach its attack axis"
        );

        double heavyBase =
            battleship.effectiveAttackDamage(AttackType.HEAVY_SHELL);
        double lightBase = battleship.effectiveLightAttackDamage();
        var cannon = ModItems.COMBAT_EQUIPMENT.get(
            LegacyCombatEquipment.TWENTY_INCH_TWIN_CANNON
        ).get();
        battleship.equipment().insertItem(0, new ItemStack(cannon), false);
        // The cannon must leave the heavy-shell axis unchanged and raise only the light axis, so
        // both sides are checked in one assertion.
        helper.assertTrue(
            battleship.effectiveAttackDamage(AttackType.HEAVY_SHELL)
                == heavyBase
                && battleship.effectiveLightAttackDamage()
                > lightBase,
            "Cannon affected the heavy axis or missed the light axis"
        );

        double aircraftBase =
            carrier.effectiveAttackDamage(AttackType.AIRCRAFT);
        var aircraftEquipment = ModItems.COMBAT_EQUIPMENT.get(
            LegacyCombatEquipment.ABYSSAL_AVENGER_TORPEDO_BOMBER_KAI
        ).get();
        carrier.equipment().insertItem(
            0, new ItemStack(aircraftEquipment), false
        );
        helper.assertTrue(
            carrier.effectiveAttackDamage(AttackType.AIRCRAFT)
                > aircraftBase,
            "Aircraft equipment did not reach the carrier-aircraft axis"
        );
        destroyer.discard();
        battleship.discard();
        carrier.discard();
        helper.succeed();
    }

    /**
     * Compares only x and z, so height differences are ignored; squared form avoids a square root
     * and must be checked against a squared radius.
     */
    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        skyAccess = true,
        timeoutTicks = 40,
        batch = "legacy_battleships"
    )
    public static void ruTaAndReExposeTheirLegacyCombatContracts(GameTestHelper helper) {
        var ru = ModEntities.BATTLESHIP_RU.get().create(helper.getLevel());
        var ta = ModEntities.BATTLESHIP_TA.get().create(helper.getLevel());
        var re = ModEntities.BATTLESHIP_RE.get().create(helper.getLevel());
        var target = EntityType.COW.create(helper.getLevel());
        if (ru == null || ta == null || re == null || target == null) {
            throw new AssertionError("Failed to create legacy battleship fixtures");
        }
        var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        ru.setPos(origin);
        ta.setPos(origin.add(0.0D, 0.0D, 3.0D));
        re.setPos(origin.add(0.0D, 0.0D, 6.0D));
        target.setPos(origin.add(8.0D, 0.0D, 0.0D));
        target.setNoAi(true);
        target.setNoGravity(true);
        ru.setNoGravity(true);
        ta.setNoGravity(true);
        re.setNoGravity(true);
        helper.getLevel().addFreshEntity(ru);
        helper.getLevel().addFreshEntity(ta);
        helper.getLevel().addFreshEntity(re);
        helper.getLevel().addFreshEntity(target);

        LegacyAttackSpecs.get(AttackType.HEAVY_SHELL);
        ru.setGrudge(8);
        ru.setAmmo(4);
        ru.setHeavyAmmo(4);
        // Ru and Ta are registered as attackers and Re and the cow as plain fixtures, so the
        // after-batch hook can remove whatever is left.
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "legacy_battleships", ru);
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "legacy_battleships", ta);
        MovementFixtureCleanup.track(helper.getLevel(), "legacy_battleships", re);
        MovementFixtureCleanup.track(helper.getLevel(), "legacy_battleships", target);
        helper.assertTrue(
            ru.fireSpecialAttack(AttackType.HEAVY_SHELL, target),
            "Ru-class rejected its barrage trigger"
        );
        // One heavy-shell trigger must queue five barrage shots at level one; a different count
        // means the barrage schedule changed.
        helper.assertTrue(
            ru.barrageShotsRemaining() == 5,
            "Ru-class did not schedule five level-one barrage shots"
        );

        // Ammo is stocked to exactly four light-attack costs; ammo reading 0 afterwards proves one
        // twin-gun attack takes fourfold ammunition.
        int taAmmo = ta.lightAttackAmmoCost() * 4;
        ta.setGrudge(ta.lightAttackGrudgeCost());
        ta.setAmmo(taAmmo);
        ta.setHeavyAmmo(taAmmo);
        helper.assertTrue(ta.fireLightAttack(target), "Ta-class rejected a stocked twin-gun attack");
        helper.assertTrue(
            ta.twinGunMounts() == 5 && ta.getAmmo() == 0,
            "Ta-class did not consume one mount and fourfold ammunition"
        );

        helper.assertTrue(
            re.supportsAttack(AttackType.AIRCRAFT)
                && re.supportsAttack(AttackType.HEAVY_SHELL),
            "Re-class is not both an aircraft and heavy-shell hull"
        );
        ru.discard();
        ta.discard();
        re.discard();
        target.discard();
        helper.succeed();
    }

    /**
     * Runs once after the legacy_battleships batch and clears everything tracked under that name.
     */
    @AfterBatch(batch = "legacy_battleships")
    public static void cleanupLegacyBattleships(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "legacy_battleships");
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        skyAccess = true,
        timeoutTicks = 40,
        batch = "transport_submarines"
    )
    public static void waSupplyAndKaYoSoSubmarineContractsWorkInWorld(GameTestHelper helper) {
        var wa = ModEntities.TRANSPORT_WA.get().create(helper.getLevel());
        var receiver = ModEntities.INAZUMA.get().create(helper.getLevel());
        var ka = ModEntities.SUBMARINE_KA.get().create(helper.getLevel());
        var yo = ModEntities.SUBMARINE_YO.get().create(helper.getLevel());
        var so = ModEntities.SUBMARINE_SO.get().create(helper.getLevel());
        if (wa == null || receiver == null || ka == null || yo == null || so == null) {
            throw new AssertionError("Failed to create transport/submarine fixtures");
        }
        // Only Wa and the receiver share this owner; Ka, Yo and So get none, which is why
        // supplyNearbyShips is expected to count exactly one ship.
        var owner = UUID.randomUUID();
        var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        wa.setOwnerUUID(owner);
        receiver.setOwnerUUID(owner);
        wa.setPos(p);
        receiver.setPos(p.add(1.0D, 0.0D, 0.0D));
        ka.setPos(p.add(3.0D, 0.0D, 0.0D));
        yo.setPos(p.add(5.0D, 0.0D, 0.0D));
        so.setPos(p.add(7.0D, 0.0D, 0.0D));
        wa.setNoGravity(true);
        receiver.setNoGravity(true);
        ka.setNoGravity(true);
        yo.setNoGravity(true);
        so.setNoGravity(true);
        helper.getLevel().addFreshEntity(wa);
        helper.getLevel().addFreshEntity(receiver);
        helper.getLevel().addFreshEntity(ka);
        helper.getLevel().addFreshEntity(yo);
        helper.getLevel().addFreshEntity(so);
        // Fit the receiver with support equipment in its first two slots.
        receiver.equipment().setStackInSlot(0, new ItemStack(
            ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.DEPLETED_URANIUM_SHELL).get()
        ));
        receiver.equipment().setStackInSlot(1, new ItemStack(
            ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.NEW_GEARED_TURBINE).get()
        ));
        // Starting one above 5400 checks that the transfer is a fixed amount and not the whole
        // pool, since the expected remainder below is exactly 1.
        wa.setGrudge(5401);
        wa.setAmmo(540);
        wa.setHeavyAmmo(270);
        // Zeroing the receiver makes its post-transfer pools equal the delivered amounts, so the
        // assertions below can compare exact values.
        receiver.setGrudge(0);
        receiver.setAmmo(0);
        receiver.setHeavyAmmo(0);

        helper.assertTrue(
            wa.supplyNearbyShips() == 1,
            "Wa-class did not supply one same-owner ship"
        );
        // The receiver started at zero, so these totals are exactly what arrived: 8640 is 1.6
        // times the 5400 grudge Wa gives up (5401 minus the 1 left), and 648 and 324 are 1.2 times
        // the 540 ammo and 270 heavy ammo.
        helper.assertTrue(
            receiver.getGrudge() == 8640
                && receiver.getAmmo() == 648
                && receiver.getHeavyAmmo() == 324,
            "Wa-class transferred incorrect resources"
        );
        helper.assertTrue(
            wa.getAmmo() == 0 && wa.getHeavyAmmo() == 0
                && wa.getGrudge() == 1,
            "Wa-class did not deduct the fixed legacy transfer amounts"
        );
        // Wa must not support melee; supply is her only role in this check.
        helper.assertTrue(!wa.supportsAttack(AttackType.MELEE),
            "Wa-class must remain non-combat");
        // All three submarines must present as submerged targets and keep torpedo support.
        helper.assertTrue(
            ka.combatTargetProfile().submerged()
                && yo.combatTargetProfile().submerged()
                && so.combatTargetProfile().submerged(),
            "Ka/Yo/So are not submerged targets"
        );
        helper.assertTrue(
            ka.supportsAttack(AttackType.TORPEDO)
                && yo.supportsAttack(AttackType.TORPEDO)
                && so.supportsAttack(AttackType.TORPEDO),
            "Ka/Yo/So lost torpedo attack support"
        );
        wa.discard();
        receiver.discard();
        ka.discard();
        yo.discard();
        so.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        skyAccess = true,
        timeoutTicks = 160,
        batch = "transport_stock"
    )
    public static void waReplenishesHerTransferStockFromCargo(GameTestHelper helper) {
        var wa = ModEntities.TRANSPORT_WA.get().create(helper.getLevel());
        if (wa == null) {
            throw new AssertionError("Failed to create Wa-class fixture");
        }
        // The fixture is placed inside the structure; gravity is off so it stays there while
        // ticking.
        wa.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
        wa.setNoGravity(true);
        wa.setAmmo(0);
        wa.setHeavyAmmo(0);
        wa.setGrudge(0);
        wa.equipment().setStackInSlot(0, new ItemStack(
            ModItems.SUPPORT_EQUIPMENT.get(
                LegacySupportEquipment.TYPE_91_ARMOR_PIERCING_SHELL
            ).get()
        ));
        wa.equipment().setStackInSlot(1, new ItemStack(
            ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.NEW_GEARED_TURBINE).get()
        ));
        wa.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get()));
        wa.cargo().setStackInSlot(1, new ItemStack(ModItems.HEAVY_AMMO.get()));
        wa.cargo().setStackInSlot(2, new ItemStack(ModItems.GRUDGE.get()));
        helper.getLevel().addFreshEntity(wa);
        // succeedWhen re-runs this block each tick until every assertion passes or the 160-tick
        // timeout hits, leaving 32 ticks after the 128-tick gate.
        helper.succeedWhen(() -> {
            helper.assertTrue(
                wa.tickCount >= 128,
                "Wa-class stock check has not reached its legacy interval"
            );
            // These targets hold only for the equipment fitted in slots 0 and 1 above and one item
            // of each cargo kind.
            helper.assertTrue(
                wa.getAmmo() == 33 && wa.getHeavyAmmo() == 16,
                "Wa-class did not replenish both pools with her AMMO multiplier"
            );
            helper.assertTrue(
                wa.getGrudge() == 480,
                "Wa-class did not replenish fuel with her GRUDGE multiplier: "
                    + wa.getGrudge()
            );
            // Each cargo slot held one item, so empty slots show one item was taken from each
            // pool.
            helper.assertTrue(
                wa.cargo().getStackInSlot(0).isEmpty()
                    && wa.cargo().getStackInSlot(1).isEmpty()
                    && wa.cargo().getStackInSlot(2).isEmpty(),
                "Wa-class replenishment did not consume one item from each cargo pool"
            );
            wa.discard();
        });
    }

}
