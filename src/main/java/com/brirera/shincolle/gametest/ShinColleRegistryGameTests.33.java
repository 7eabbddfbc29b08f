package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.CombatRationItem;
import com.brirera.shincolle.item.CombatRationTransaction;
import com.brirera.shincolle.item.OwnerPaperItem;
import com.brirera.shincolle.item.ShipSpawnEggItem;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Templates are named without a class prefix, so "minecraft:empty" is used as written.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void enemyShipsFollowTheSameDamageRulesWithHerOwnDodge(GameTestHelper helper) {
        InazumaMobEntity mob = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        Zombie attacker = EntityType.ZOMBIE.create(helper.getLevel());
        mob.setPos(helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D)));
        // No gravity keeps the mob at its test position for all the hits.
        mob.setNoGravity(true);
        attacker.setPos(mob.position().add(2.0D, 0.0D, 0.0D));
        // The attacker stays still and only serves as the source of the mob attack.
        attacker.setNoAi(true);
        helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(attacker);

        // Run one AI step before the damage checks.
        mob.aiStep();

        DamageSources damage = helper.getLevel().damageSources();
        // Lava damage is only tried if fall damage was refused; both must be refused.
        helper.assertTrue(!mob.hurt(damage.fall(), 5.0F) && !mob.hurt(damage.lava(), 5.0F),
                "An enemy ship took environmental damage");

        DamageSource entityAttack = damage.mobAttack(attacker);
        int hurt = 0;
        for (int i = 0; i < 400; i++) {
            // Full health before each hit keeps the mob alive through all 400 tries, which would
            // otherwise deal up to 1600 damage.
            mob.setHealth(mob.getMaxHealth());
            // Clearing the invulnerability frames makes each of the 400 hits count on its own,
            // since vanilla ignores repeat damage during that window.
            mob.invulnerableTime = 0;
            if (mob.hurt(entityAttack, 4.0F)) {
                hurt++;
            }
        }
        // 85% of 400 is 340 hits; the window 301 to 369 (about 75% to 92%) leaves room for random
        // spread so the test does not fail by chance.
        helper.assertTrue(hurt > 300 && hurt < 370, "An enemy ship should dodge about 15%, was hit " + hurt + "/400");

        mob.discard();
        attacker.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void hostileMobShipsCannotBeClaimed(GameTestHelper helper) {
        InazumaMobEntity hostile = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        InazumaEntity sentinel = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer player = addFakePlayer(helper);
        Vec3 hostilePosition = helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D));
        hostile.setPos(hostilePosition);
        sentinel.setPos(hostilePosition.add(2.0D, 0.0D, 0.0D));
        player.setPos(hostilePosition.add(1.0D, 0.0D, 0.0D));
        helper.getLevel().addFreshEntity(hostile);
        helper.getLevel().addFreshEntity(sentinel);

        hostile.interact(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(hostile.getOwnerUUID() == null,
                "A hostile mob ship was claimed by right-clicking it");

        // This claim must work, so the refusal above comes from the hostile type and not from
        // claiming being broken everywhere.
        sentinel.interact(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(player.getUUID().equals(sentinel.getOwnerUUID()),
                "An ownerless ship could no longer be claimed");

        hostile.discard();
        sentinel.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
    public static void theShipScreenReportsHerFuelAndBothAmmunitionPools(GameTestHelper helper) {
        ServerPlayer owner = addFakePlayer(helper);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        owner.setPos(ship.position());
        try {
            ship.setGrudge(123);
            ship.setAmmo(45);
            ship.setHeavyAmmo(67);
            ShipEquipmentMenu menu = new ShipEquipmentMenu(1, owner.getInventory(), ship);
            helper.assertTrue(menu.grudge() == 123 && menu.lightAmmo() == 45 && menu.heavyAmmo() == 67,
                    "The ship screen reads fuel=" + menu.grudge() + " light=" + menu.lightAmmo()
                            + " heavy=" + menu.heavyAmmo());
            // The value is set after the menu was built, so the menu must follow the ship's
            // current value. 90000 is above 65535, so a value held in 16 bits would not read back
            // intact.
            ship.setAmmo(90000);
            helper.assertTrue(menu.lightAmmo() == 90000,
                    "A large pool did not survive the screen: " + menu.lightAmmo());
        } finally {
            ship.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "volcano_core", timeoutTicks = 200, skyAccess = true)
    public static void theVolcanoCoreHealsShipsRestingInTheWaterAroundIt(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(2, 2, 2);
        helper.setBlock(corePos, ModBlocks.VOLCANO_CORE.get());
        helper.setBlock(corePos.above(), Blocks.WATER);
        VolcanoCoreBlockEntity core = (VolcanoCoreBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(corePos));
        helper.assertTrue(core != null, "The volcano core has no block entity");
        core.fuel().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get(), 4));
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(4.5D, 2.0D, 2.5D)));
        ship.setNoAi(true);
        helper.getLevel().addFreshEntity(ship);
        helper.setBlock(new BlockPos(4, 2, 2), Blocks.WATER);
        // Health 1 makes any healing visible.
        ship.setHealth(1.0F);
        ship.setMorale(1000);
        // The value is read back rather than assumed 1000, so the later comparison holds even if
        // the setter adjusts it.
        int morale = ship.getMorale();
        try {
            // Checked first so a failure points at the water setup rather than at the healing.
            helper.assertTrue(VolcanoCoreBlockEntity.surroundedByLiquid(helper.getLevel(), helper.absolutePos(corePos)),
                    "The core does not see the water beside it");
            // The checks run at tick 160, inside the 200 tick timeout, giving the core time to
            // burn grudge and heal.
            helper.runAtTickTime(160L, () -> {
                helper.assertTrue(ship.getHealth() > 1.0F, "A ship resting beside the core was not healed: "
                        + ship.getHealth());
                helper.assertTrue(ship.getMorale() > morale, "A ship resting beside the core was not cheered: "
                        + ship.getMorale());
                helper.assertTrue(core.remainingPower() > 0, "The core never took any grudge in");
                // Fewer than the 4 grudge put in shows that fuel was actually burned.
                helper.assertTrue(core.fuel().getStackInSlot(0).getCount() < 4, "The core healed without burning grudge");
                ship.discard();
                helper.succeed();
            });
        } catch (RuntimeException error) {
            ship.discard();
            throw error;
        }
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "volcano_core_dry", timeoutTicks = 200, skyAccess = true)
    public static void aDryVolcanoCoreBurnsWhatIsNotAShip(GameTestHelper helper) {
        var corePos = new BlockPos(2, 10, 2);
        helper.setBlock(corePos, ModBlocks.VOLCANO_CORE.get());
        var core = (VolcanoCoreBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(corePos));
        core.fuel().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get(), 4));
        var victim = EntityType.PIG.create(helper.getLevel());
        victim.setPos(helper.absoluteVec(new Vec3(4.5D, 10.0D, 2.5D)));
        victim.setNoAi(true);
        // The pig floats at y 10 beside the dry core, with no water placed around it.
        victim.setNoGravity(true);
        // Persistence keeps the pig from despawning between the two phases.
        victim.setPersistenceRequired();
        helper.getLevel().addFreshEntity(victim);
        try {
            // The first phase has no ship near the dry core, so the pig must be burning or hurt by
            // tick 80.
            helper.runAtTickTime(80L, () -> {
                helper.assertTrue(victim.isOnFire() || victim.getHealth() < victim.getMaxHealth(),
                        "A dry core left a mob beside it untouched");
                var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
                ship.setPos(helper.absoluteVec(new Vec3(3.5D, 10.0D, 2.5D)));
                ship.setNoAi(true);
                ship.setNoGravity(true);
                // Invulnerable so the core cannot kill the suppressing ship before the second
                // check.
                ship.setInvulnerable(true);
                helper.getLevel().addFreshEntity(ship);
                // The pig is reset to a baseline so the second phase measures only damage taken
                // while the ship is present.
                victim.clearFire();
                victim.setHealth(victim.getMaxHealth());
                var healthBeforeSuppression = victim.getHealth();
                // Scheduled relative to now, so phase two runs 80 ticks after the ship appears,
                // near tick 160 and within the 200 tick timeout.
                helper.runAtTickTime(helper.getTick() + 80L, () -> {
                    // The ship must still be alive and inside the 6 block box, so a failure below
                    // comes from the core and not from the ship leaving.
                    var inRange = helper.getLevel().getEntitiesOfClass(PlayableShipEntity.class,
                            new AABB(helper.absolutePos(corePos)).inflate(6.0D)).contains(ship);
                    helper.assertTrue(inRange,
                            "The suppression ship did not remain inside the volcano range: alive="
                                    + ship.isAlive() + " pos=" + ship.position());
                    helper.assertTrue(!victim.isOnFire() && victim.getHealth() >= healthBeforeSuppression,
                            "The core burned a mob although a ship stood in range: fire=" + victim.isOnFire()
                                    + " health=" + victim.getHealth()
                                    + " baseline=" + healthBeforeSuppression);
                    ship.discard();
                    victim.discard();
                    helper.succeed();
                });
            });
        } catch (RuntimeException error) {
            victim.discard();
            throw error;
        }
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "volcano_core", skyAccess = true)
    public static void theVolcanoCoreTakesOnlyGrudgeAndKeepsItsSwitch(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(2, 2, 2);
        helper.setBlock(corePos, ModBlocks.VOLCANO_CORE.get());
        VolcanoCoreBlockEntity core = (VolcanoCoreBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(corePos));
        int perGrudge = VolcanoCoreConfig.fuelPerGrudge();
        // A grudge block is worth nine grudge; stone is worth nothing.
        helper.assertTrue(VolcanoCoreBlockEntity.fuelValue(new ItemStack(ModItems.GRUDGE.get())) == perGrudge
                        && VolcanoCoreBlockEntity.fuelValue(new ItemStack(ModItems.GRUDGE_BLOCK.get())) == perGrudge * 9
                        && VolcanoCoreBlockEntity.fuelValue(new ItemStack(Blocks.STONE)) == 0,
                "The core's fuel values differ from legacy");
        helper.assertTrue(!core.fuel().isItemValid(0, new ItemStack(Blocks.STONE)),
                "The core accepted something that is not grudge");

        helper.assertTrue(core.switchedOn(), "A fresh core starts switched on");
        core.toggleSwitch();
        // Off is saved because a fresh core starts on, so a load that ignored the tag would still
        // read on and fail.
        CompoundTag tag = core.saveWithoutMetadata(helper.getLevel().registryAccess());
        VolcanoCoreBlockEntity restored = new VolcanoCoreBlockEntity(helper.absolutePos(corePos),
                ModBlocks.VOLCANO_CORE.get().defaultBlockState());
        // Loading into a new instance means the switch state must come back from the tag alone.
        restored.loadAdditional(tag, helper.getLevel().registryAccess());
        helper.assertTrue(!restored.switchedOn(), "The core forgot that it was switched off");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_items", skyAccess = true)
    public static void shipSpawnEggsShowTheirLegacyArtWithoutATint(GameTestHelper helper) {
        // Every registered egg must answer white for both layers.
        java.util.List<String> tinted = new java.util.ArrayList<>();
        for (var holder : ModItems.entries()) {
            if (holder.get() instanceof ShipSpawnEggItem egg) {
                for (int layer = 0; layer < 2; layer++) {
                    // 0xFFFFFF is white, which leaves the texture unchanged for both layers 0 and
                    // 1.
                    if (egg.getColor(layer) != 0xFFFFFF) {
                        tinted.add(holder.getId() + " layer " + layer + " = "
                                + Integer.toHexString(egg.getColor(layer)));
                    }
                }
            }
        }
        helper.assertTrue(tinted.isEmpty(), "spawn eggs are tinted over their legacy art: " + tinted);
        // The assertion above has already passed, so tinted is empty here and this line requires
        // more than 40 registered eggs; it stops the check from passing when the loop found no
        // eggs at all.
        helper.assertTrue(!tinted.isEmpty() || countSpawnEggs() > 40,
                "no ship spawn eggs were checked at all");
        helper.succeed();
    }

    private static int countSpawnEggs() {
        int eggs = 0;
        for (var holder : ModItems.entries()) {
            if (holder.get() instanceof ShipSpawnEggItem) {
                eggs++;
            }
        }
        return eggs;
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_items", skyAccess = true)
    public static void everyCombatRationFeedsFuelsAndCheersHerLikeLegacy(GameTestHelper helper) {
        ServerPlayer user = addFakePlayer(helper);
        try {
            // Pairs each ration item with the variant whose morale and fuel it must give.
            final class Case {
                final DeferredHolder<Item, Item> item;
                final CombatRationItem.Variant variant;

                Case(DeferredHolder<Item, Item> item, CombatRationItem.Variant variant) {
                    this.item = item;
                    this.variant = variant;
                }
            }
            List<Case> cases = List.of(
                    new Case(ModItems.COMBAT_RATION, CombatRationItem.Variant.RICE_BALL),
                    new Case(ModItems.COMBAT_RATION_GRUDGE, CombatRationItem.Variant.RICE_BALL_GRUDGE),
                    new Case(ModItems.COMBAT_RATION_LARGE, CombatRationItem.Variant.RICE_BALL_LARGE),
                    new Case(ModItems.COMBAT_RATION_LARGE_GRUDGE, CombatRationItem.Variant.RICE_BALL_LARGE_GRUDGE),
                    new Case(ModItems.COMBAT_RATION_ICE_CREAM, CombatRationItem.Variant.ICE_CREAM),
                    new Case(ModItems.COMBAT_RATION_ICE_CREAM_GRUDGE, CombatRationItem.Variant.ICE_CREAM_GRUDGE));
            for (Case test : cases) {
                InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
                ship.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
                ship.setOwnerUUID(user.getUUID());
                helper.getLevel().addFreshEntity(ship);
                // Morale and grudge start at zero so their values after feeding equal what the
                // ration gave.
                ship.setMorale(0);
                ship.setGrudge(0);
                // Recorded before feeding; the ration must add 4, capped at the maximum, e.g. 18
                // with a maximum of 20 gives 20.
                int hungry = ship.foodState().saturation();
                ItemStack stack = new ItemStack(test.item.get());
                // Two in the stack so eating exactly one leaves a count of 1 to check.
                stack.setCount(2);

                helper.assertTrue(CombatRationTransaction.feed(ship, user, stack) == CombatRationTransaction.Result.SUCCESS,
                        "The ship refused " + test.item.getId());
                helper.assertTrue(ship.getMorale() == test.variant.morale(),
                        test.item.getId() + " gave morale " + ship.getMorale()
                                + " instead of " + test.variant.morale());
                // Fuel may land anywhere from the variant's value up to twice it, e.g. 10 allows
                // 10 to 20.
                helper.assertTrue(ship.getGrudge() >= test.variant.fuel()
                                && ship.getGrudge() <= test.variant.fuel() * 2,
                        test.item.getId() + " gave fuel " + ship.getGrudge() + " outside the legacy range");
                helper.assertTrue(ship.foodState().saturation() == Math.min(ship.foodState().maximum(), hungry + 4),
                        test.item.getId() + " fed " + ship.foodState().saturation() + " from " + hungry);
                helper.assertTrue(stack.getCount() == 1, test.item.getId() + " was not eaten");
                ship.discard();
            }

            for (boolean iceCream : new boolean[]{false, true}) {
                InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
                ship.setPos(helper.absoluteVec(new Vec3(4.5D, 2.0D, 2.5D)));
                ship.setOwnerUUID(user.getUUID());
                helper.getLevel().addFreshEntity(ship);
                // Poison is the debuff that only ice cream should remove.
                ship.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
                CombatRationTransaction.feed(ship, user, new ItemStack(iceCream
                        ? ModItems.COMBAT_RATION_ICE_CREAM.get() : ModItems.COMBAT_RATION.get()));
                boolean cured = !ship.hasEffect(MobEffects.POISON);
                // Discarded before the assertion so a failure does not leave this ship behind.
                ship.discard();
                helper.assertTrue(cured == iceCream, iceCream
                        ? "The ice cream did not wash off her debuff"
                        : "A rice ball washed off a debuff that only ice cream should");
            }
        } finally {
            // Discards every ship entity within 16 blocks, including ones left when an assertion
            // throws partway through a loop.
            helper.getLevel().getEntitiesOfClass(PlayableShipEntity.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(16.0D)).forEach(Entity::discard);
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_items", skyAccess = true)
    public static void theOwnershipPaperHandsAShipToTheOtherSignatory(GameTestHelper helper) {
        ServerPlayer admiral = addFakePlayer(helper);
        ServerPlayer heir = addFakePlayer(helper);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
        ship.setOwnerUUID(admiral.getUUID());
        helper.getLevel().addFreshEntity(ship);
        try {
            ItemStack paper = new ItemStack(ModItems.OWNER_PAPER.get());
            // Recipient is looked up from the given player's side; an unsigned paper names nobody.
            helper.assertTrue(OwnerPaperItem.recipient(paper, admiral.getUUID()).isEmpty(),
                    "An unsigned paper already names a new admiral");
            // The first signature is the current owner, the second the one who receives the ship.
            admiral.setItemInHand(InteractionHand.MAIN_HAND, paper);
            ModItems.OWNER_PAPER.get().use(helper.getLevel(), admiral, InteractionHand.MAIN_HAND);
            // The same stack goes to the heir, so both signatures land on one paper.
            heir.setItemInHand(InteractionHand.MAIN_HAND, paper);
            ModItems.OWNER_PAPER.get().use(helper.getLevel(), heir, InteractionHand.MAIN_HAND);
            helper.assertTrue(OwnerPaperItem.recipient(paper, admiral.getUUID())
                            .filter(heir.getUUID()::equals).isPresent(),
                    "A paper signed by both does not name the other admiral");

            // Sneak-use the signed paper on the ship to hand it over.
            admiral.setShiftKeyDown(true);
            admiral.setItemInHand(InteractionHand.MAIN_HAND, paper);
            ship.interact(admiral, InteractionHand.MAIN_HAND);
            helper.assertTrue(heir.getUUID().equals(ship.getOwnerUUID()),
                    "The ship did not change hands: owner=" + ship.getOwnerUUID());
        } finally {
            // Sneaking is reset even on failure so the fake player does not keep it.
            admiral.setShiftKeyDown(false);
            ship.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_items", skyAccess = true)
    public static void theOpToolKeepsAKindOffTheFleetsTargetList(GameTestHelper helper) {
        // The first toggle spares the kind, the second gives it back.
        ServerPlayer owner = addFakePlayer(helper);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        Zombie prey = EntityType.ZOMBIE.create(helper.getLevel());
        prey.setPos(helper.absoluteVec(new Vec3(4.5D, 2.0D, 2.5D)));
        prey.setNoAi(true);
        helper.getLevel().addFreshEntity(prey);
        // Fetched once; the contains check after toggling needs this same object to show the
        // change.
        var saved = com.brirera.shincolle.entity.command.ShipUnattackableLists
                .get(helper.getLevel().getServer());
        try {
            // Checked first so the later refusal is caused by the list and not by the zombie never
            // being a target.
            helper.assertTrue(com.brirera.shincolle.entity.combat.ShipTargetPolicy
                    .isAutonomousHostileTarget(ship, prey), "A hostile mob was not a target to begin with");
            com.brirera.shincolle.entity.command.ShipUnattackableLists.toggle(owner, EntityType.ZOMBIE);
            helper.assertTrue(saved.contains(owner.getUUID(), EntityType.ZOMBIE),
                    "The OP tool did not record the kind");
            helper.assertTrue(!com.brirera.shincolle.entity.combat.ShipTargetPolicy
                    .isAutonomousHostileTarget(ship, prey), "A spared kind is still a target");
            // The second toggle also leaves the owner's list as it was found.
            com.brirera.shincolle.entity.command.ShipUnattackableLists.toggle(owner, EntityType.ZOMBIE);
            helper.assertTrue(com.brirera.shincolle.entity.combat.ShipTargetPolicy
                    .isAutonomousHostileTarget(ship, prey), "Taking the kind off the list did not restore it as a target");
        } finally {
            prey.discard();
            ship.discard();
        }
        helper.succeed();
    }

}
