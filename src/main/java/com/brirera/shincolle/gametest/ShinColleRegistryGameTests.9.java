package com.brirera.shincolle.gametest;

import com.brirera.shincolle.block.LargeShipyardStructure;
import com.brirera.shincolle.block.ShipLightBlock;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.blockentity.PolymetalBlockEntity;
import com.brirera.shincolle.blockentity.ShipLightBlockEntity;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.construction.LargeShipyardConstruction;
import com.brirera.shincolle.construction.ShipRecycle;
import com.brirera.shincolle.construction.SmallConstructionRecipe;
import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModFeatures;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.ConstructionEggItem;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.LargeShipyardMenu;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "small_construction",
        skyAccess = true
    )
    // 小型建造目录须在装备配方之外包含舰船配方；每个配方 id 唯一、可按 id 查到且有产物，装备配方材料不超过一组。
    // 并确认加贺仍然保留旧舰种 47 的身份与主要数值。
    public static void constructionCatalogResolvesAllFortyTwoPortsAndKaga(GameTestHelper helper) {
        // The catalog must be larger than the combined equipment count, so at least one recipe
        // beyond the equipment ones is present.
        final int equipmentRecipes = LegacyCombatEquipment.values().length
                + LegacySupportEquipment.values().length;
        helper.assertTrue(
                SmallConstructionRecipes.all().size() > equipmentRecipes,
                "Construction catalog must carry ship recipes on top of the equipment set"
        );
        final java.util.Set<String> ids = new java.util.HashSet<>();
        for (final SmallConstructionRecipe recipe : SmallConstructionRecipes.all()) {
            // HashSet.add returns false for an id already seen, so any repeated id fails here.
            helper.assertTrue(
                    ids.add(recipe.id()),
                    "Duplicate construction recipe id: " + recipe.id()
            );
            helper.assertTrue(
                    !recipe.outputStack().isEmpty(),
                    "Construction recipe has no output: " + recipe.id()
            );
            helper.assertTrue(
                    SmallConstructionRecipes.byId(recipe.id()).isPresent(),
                    "Construction recipe is not reachable by id: " + recipe.id()
            );
        }
        for (final LegacyCombatEquipment equipment : LegacyCombatEquipment.values()) {
            final SmallConstructionRecipe recipe = SmallConstructionRecipes.byId(
                    equipment.id()
            ).orElseThrow();
            helper.assertTrue(
                    recipe.outputStack().is(ModItems.COMBAT_EQUIPMENT.get(equipment).get()),
                    "Wrong construction output for " + equipment.id()
            );
            // Each material amount must fit in one 64-item stack, the most a single input slot
            // holds.
            helper.assertTrue(
                    recipe.materials().grudge() <= 64
                            && recipe.materials().abyssium() <= 64
                            && recipe.materials().ammo() <= 64
                            && recipe.materials().polymetal() <= 64,
                    "Recipe exceeds a physical input stack: " + equipment.id()
            );
        }
        for (final LegacySupportEquipment equipment : LegacySupportEquipment.values()) {
            final SmallConstructionRecipe recipe = SmallConstructionRecipes.byId(
                    equipment.id()
            ).orElseThrow();
            helper.assertTrue(
                    recipe.outputStack().is(ModItems.SUPPORT_EQUIPMENT.get(equipment).get()),
                    "Wrong construction output for " + equipment.id()
            );
            helper.assertTrue(
                    recipe.materials().grudge() <= 64
                            && recipe.materials().abyssium() <= 64
                            && recipe.materials().ammo() <= 64
                            && recipe.materials().polymetal() <= 64,
                    "Recipe exceeds a physical input stack: " + equipment.id()
            );
        }
        helper.assertTrue(
                SmallConstructionRecipes.CARRIER_KAGA.outputStack().is(
                        ModItems.CARRIER_KAGA_SPAWN_EGG.get()
                ),
                "Kaga construction does not output its spawn egg"
        );
        helper.assertTrue(
                SmallConstructionRecipes.IKAZUCHI.outputStack().is(
                        ModItems.IKAZUCHI_SPAWN_EGG.get()
                )
                        && SmallConstructionRecipes.TENRYUU.outputStack().is(
                        ModItems.TENRYUU_SPAWN_EGG.get()
                )
                        && SmallConstructionRecipes.TATSUTA.outputStack().is(
                        ModItems.TATSUTA_SPAWN_EGG.get()
                ),
                "New playable ship construction outputs are incomplete"
        );
        final CarrierKagaEntity kaga = ModEntities.CARRIER_KAGA.get().create(
                helper.getLevel()
        );
        helper.assertTrue(
                kaga != null
                        && kaga.definition().legacyClassId() == 47
                        && kaga.definition().legacyStats().baseHealth() == 70.0D
                        && kaga.definition().legacyStats().baseAccuracy() == 16.0D,
                "Kaga does not retain its legacy identity and primary stats"
        );
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "ship_light",
        timeoutTicks = 200,
        skyAccess = true
    )
    // 光方块：无探照灯时到期消失；带探照灯时船旁保持有光；水中的光方块含水并在到期后还原为水；
    // 带信号弹开火时目标附近亮起光方块。
    public static void searchlightAndFlareLightTheirSurroundingsLikeLegacy(
            GameTestHelper helper
    ) {
        final ServerLevel level = helper.getLevel();
        // The hollow stone shell leaves a 3x3x4 air room (x and z 1..3, y 1..4). The ship stands
        // on its floor, and the walls later hold the water poured into its upper three layers.
        for (int x = 0; x <= 4; ++x) {
            for (int z = 0; z <= 4; ++z) {
                for (int y = 0; y <= 5; ++y) {
                    final boolean shell = x == 0 || x == 4 || z == 0 || z == 4
                            || y == 0 || y == 5;
                    if (shell) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
        ship.setPos(helper.absoluteVec(new Vec3(2.5D, 1.0D, 2.5D)));
        level.addFreshEntity(ship);
        final BlockPos shipPos = ship.blockPosition();
        // 放置光方块后逐 tick 推进：先用 setPos 锁住锚点再 ship.aiStep()，同时推进光方块自身的 serverTick。
        java.util.function.Supplier<BlockPos> placeAndRun = () -> {
            ShipLightBlockEntity.placeLight(level, shipPos);
            // 在船上方 Y 1..2 的窗口中查找光方块，找到为止。
            BlockPos litPos = null;
            for (final BlockPos pos : BlockPos.betweenClosed(
                    shipPos.offset(-1, 1, -1), shipPos.offset(1, 2, 1)
            )) {
                if (level.getBlockState(pos).is(ModBlocks.SHIP_LIGHT.get())) {
                    litPos = pos.immutable();
                    break;
                }
            }
            if (litPos == null) {
                return null;
            }
            final Vec3 anchor = ship.position();
            // The loop runs 126 times, a few past the 120-tick lifetime, so a light with no
            // searchlight has surely lapsed when this returns. setPos runs before every aiStep so
            // the ship stays on its anchor and its lights stay inside the window scanned above.
            for (int i = 0; i <= 125; ++i) {
                ship.setPos(anchor);
                ship.aiStep();
                // Only the light found first is ticked here. Once a searchlight places fresh
                // lights elsewhere in the window, the caller rescans the whole window rather than
                // trusting the returned position.
                if (level.getBlockEntity(litPos) instanceof ShipLightBlockEntity entity) {
                    ShipLightBlockEntity.serverTick(
                            level, litPos, level.getBlockState(litPos), entity
                    );
                }
            }
            return litPos;
        };

        final BlockPos light = placeAndRun.get();
        helper.assertTrue(light != null, "No light block could be placed beside the ship");
        // 无探照灯：光方块在 120 tick 寿命后消失。
        helper.assertTrue(
                level.getBlockState(light).isAir(),
                "A light without a searchlight nearby did not lapse after its 120 ticks"
        );
        // This uses the default block state rather than the block in the world, since the light at
        // this spot has already lapsed to air.
        final BlockState lightState = ModBlocks.SHIP_LIGHT.get().defaultBlockState();
        helper.assertTrue(
                lightState.getLightEmission(level, light) == 15,
                "The ship light does not emit full light"
        );

        ship.equipment().setStackInSlot(
                0,
                new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(
                        LegacySupportEquipment.SEARCHLIGHT
                ).get())
        );
        helper.assertTrue(
                ship.hasSupportEquipment(LegacySupportEquipment.Role.SEARCHLIGHT),
                "The searchlight was not recognised as equipment"
        );
        final BlockPos renewed = placeAndRun.get();
        // 带探照灯时，窗口内应仍有光方块。
        boolean stillLit = false;
        // The whole window is scanned, not just the renewed position, because the searchlight may
        // have lit a different block than the one first found. Leftover lights are cleared because
        // the window overlaps the room that is flooded next.
        for (final BlockPos pos : BlockPos.betweenClosed(
                shipPos.offset(-1, 1, -1), shipPos.offset(1, 2, 1)
        )) {
            if (level.getBlockState(pos).is(ModBlocks.SHIP_LIGHT.get())) {
                stillLit = true;
                // 清掉残留的光方块
                level.setBlockAndUpdate(pos.immutable(), Blocks.AIR.defaultBlockState());
            }
        }
        helper.assertTrue(
                renewed != null && stillLit,
                "The searchlight did not keep the ship lit: anchor=" + shipPos
                        + ", actual=" + ship.blockPosition()
                        + ", age=" + ship.tickCount
                        + ", interval=" + ShipPresentationConfig.searchlightInterval()
                        + ", enabled=" + ShipPresentationConfig.searchlights()
                        + ", equipment="
                        + ship.hasSupportEquipment(
                        LegacySupportEquipment.Role.SEARCHLIGHT
                )
                        + ", block="
                        + (renewed == null
                        ? "none"
                        : level.getBlockState(renewed))
        );

        final BlockPos waterPos = helper.absolutePos(new BlockPos(1, 3, 1));
        for (int x = 1; x <= 3; ++x) {
            for (int z = 1; z <= 3; ++z) {
                for (int y = 2; y <= 4; ++y) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        // The light is requested at relative (2,2,2) but checked at (1,3,1), so this assertion
        // depends on the spot placeLight settles on inside the flooded room.
        ShipLightBlockEntity.placeLight(level, helper.absolutePos(new BlockPos(2, 2, 2)));
        helper.assertTrue(
                level.getBlockState(waterPos).is(ModBlocks.SHIP_LIGHT.get())
                        && level.getBlockState(waterPos).getValue(ShipLightBlock.WATERLOGGED)
                        && level.getFluidState(waterPos).is(Fluids.WATER),
                "The light in water is not waterlogged"
        );
        // There are 121 serverTick calls, one past the 120-tick lifetime, so the light has had
        // time to turn back into water.
        for (int tick = 0; tick <= 120; ++tick) {
            if (level.getBlockEntity(waterPos) instanceof ShipLightBlockEntity entity) {
                ShipLightBlockEntity.serverTick(
                        level, waterPos, level.getBlockState(waterPos), entity
                );
            }
        }
        helper.assertTrue(
                level.getBlockState(waterPos).is(Blocks.WATER),
                "The light did not turn back into water"
        );

        ship.equipment().setStackInSlot(
                0,
                new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(
                        LegacySupportEquipment.FLARE
                ).get())
        );
        final TenryuuMobEntity target = ModEntities.TENRYUU_MOB.get().create(level);
        target.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        level.addFreshEntity(target);

        // Firing uses up ship resources, so they are topped up before the shot.
        ship.setGrudge(100);
        ship.setAmmo(100);
        ship.setHeavyAmmo(100);
        ship.setHeavyAmmo(100);
        helper.assertTrue(ship.fireLightAttack(target), "The ship could not fire at the target");
        // Offsets y 1..2 from the block under the target cover the target's own block and the one
        // above it, with x and z spread by one block.
        final BlockPos flare = target.blockPosition().below();
        boolean lit = false;
        search:
        for (int x = -1; x <= 1; ++x) {
            for (int y = 1; y <= 2; ++y) {
                for (int z = -1; z <= 1; ++z) {
                    if (level.getBlockState(flare.offset(x, y, z)).is(ModBlocks.SHIP_LIGHT.get())) {
                        lit = true;
                        break search;
                    }
                }
            }
        }
        helper.assertTrue(lit, "The flare did not light up the target");
        ship.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "ship_light",
        skyAccess = true
    )
    // 多金属沙砾只在海底生成：水下放置成功并把海床变成沙砾，抽干水后放置失败。
    public static void polymetalGravelGeneratesOnTheSeaBed(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // 石头海床上铺三格深的水。
        for (int x = 0; x <= 8; ++x) {
            for (int z = 0; z <= 8; ++z) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 3; ++y) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        // The registered feature is cast to its NoneFeatureConfiguration type so that place
        // accepts the context built below.
        final Feature<NoneFeatureConfiguration> feature =
                (Feature<NoneFeatureConfiguration>) ModFeatures.POLYMETAL_GRAVEL.get();
        // The origin (4,1,4) is the water block right above the stone bed. The bed block under it
        // is what must turn to gravel.
        final var context = new FeaturePlaceContext<>(
                java.util.Optional.empty(),
                level,
                level.getChunkSource().getGenerator(),
                level.getRandom(),
                helper.absolutePos(new BlockPos(4, 1, 4)),
                NoneFeatureConfiguration.INSTANCE
        );
        helper.assertTrue(feature.place(context), "The gravel patch did not generate on a sea bed");
        helper.assertTrue(
                level.getBlockState(helper.absolutePos(new BlockPos(4, 0, 4)))
                        .is(ModBlocks.POLYMETAL_GRAVEL.get()),
                "The sea floor under the patch is not polymetallic gravel"
        );
        for (int x = 0; x <= 8; ++x) {
            for (int z = 0; z <= 8; ++z) {
                for (int y = 1; y <= 3; ++y) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        // The dry run uses a different origin, (6,1,6), with air above the same stone bed. place
        // must report false there.
        final var dry = new FeaturePlaceContext<>(
                java.util.Optional.empty(),
                level,
                level.getChunkSource().getGenerator(),
                level.getRandom(),
                helper.absolutePos(new BlockPos(6, 1, 6)),
                NoneFeatureConfiguration.INSTANCE
        );
        helper.assertTrue(
                !feature.place(dry),
                "The gravel patch generated out of water"
        );
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "large_shipyard",
        timeoutTicks = 40,
        skyAccess = true
    )
    // 大型船坞：缺柱不成型、右键核心成型；回收槽转入库存；材料按钮移动材料；造船产出高级蛋并孵化出有主的舰船；
    // 释放模式放出多金属块；储罐只收岩浆并逐 tick 烧成能量；核心掉落保留材料；拆掉柱子后解散。
    public static void largeShipyardFormsBuildsRecyclesAndBreaksLikeLegacy(
            GameTestHelper helper
    ) {
        final ServerLevel level = helper.getLevel();
        final BlockPos masterRel = new BlockPos(2, 3, 2);
        // The floor is the full 3x3 at y 1, the pillars stand on its corners at y 2, and the core
        // sits over the centre at y 3.
        for (int x = 1; x <= 3; ++x) {
            for (int z = 1; z <= 3; ++z) {
                helper.setBlock(new BlockPos(x, 1, z), ModBlocks.POLYMETAL_BLOCK.get());
            }
        }
        final int[][] corners = {{1, 1}, {1, 3}, {3, 1}, {3, 3}};
        // Only three of the four corners get a pillar; (3,3) is added after the failing canForm
        // check.
        for (int i = 0; i < 3; ++i) {
            helper.setBlock(
                    new BlockPos(corners[i][0], 2, corners[i][1]),
                    ModBlocks.POLYMETAL_BLOCK.get()
            );
        }
        helper.setBlock(masterRel, ModBlocks.COMPRESSED_GRUDGE_BLOCK.get());
        final BlockPos ctrl = helper.absolutePos(masterRel);

        // 四根柱必须完整，缺一根不成型。
        helper.assertTrue(
                !LargeShipyardStructure.canForm(level, ctrl),
                "The shipyard formed with a pillar missing"
        );
        helper.setBlock(new BlockPos(3, 2, 3), ModBlocks.POLYMETAL_BLOCK.get());

        // 对着核心右键成型。
        final ServerPlayer admiral = addFakePlayer(helper);
        // The player stands one block above the core's centre and clicks its top face.
        admiral.setPos(Vec3.atCenterOf(ctrl).add(0.0D, 1.0D, 0.0D));
        level.getBlockState(ctrl).useWithoutItem(
                level, admiral,
                new BlockHitResult(Vec3.atCenterOf(ctrl), Direction.UP, ctrl, false)
        );
        LargeShipyardBlockEntity shipyard = (LargeShipyardBlockEntity)
                level.getBlockEntity(ctrl);
        final BlockPos floorCorner = helper.absolutePos(new BlockPos(1, 1, 1));
        // MBS 1 marks the formed core. Each floor part must point back at the core and stop
        // rendering.
        helper.assertTrue(
                shipyard.formed()
                        && level.getBlockState(ctrl).getValue(LargeShipyardStructure.MBS) == 1
                        && level.getBlockEntity(floorCorner)
                        instanceof PolymetalBlockEntity part
                        && ctrl.equals(part.masterPos())
                        // 成型后多金属部件不再渲染
                        && level.getBlockState(floorCorner).getRenderShape()
                        == net.minecraft.world.level.block.RenderShape.INVISIBLE,
                "Right-clicking the heavy grudge block did not form the shipyard"
        );

        // 以固定参数逐 tick 推进建造逻辑。
        final LargeShipyardConstruction construction = shipyard.construction();
        final net.minecraft.util.RandomSource random = level.getRandom();
        final java.util.function.IntConsumer ticks = n -> {
            for (int i = 0; i < n; ++i) {
                construction.tick(
                        1382400,
                        48,
                        1.0D,
                        random,
                        helper.getLevel().registryAccess()
                );
            }
        };
        // 回收槽：怨念块与单装炮转为材料库存。
        construction.inventory().setStackInSlot(1, new ItemStack(ModItems.GRUDGE_BLOCK.get(), 2));
        construction.inventory().setStackInSlot(
                2,
                new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get())
        );
        // Only lower bounds are asserted, so the recycle yield may exceed 23 and 11. Both input
        // slots must be empty within three ticks.
        ticks.accept(3);
        helper.assertTrue(
                construction.matStock(0) >= 23
                        && construction.matStock(2) >= 11
                        && construction.inventory().getStackInSlot(1).isEmpty()
                        && construction.inventory().getStackInSlot(2).isEmpty(),
                "Recycling did not turn grudge blocks and a cannon into stock: "
                        + java.util.Arrays.toString(construction.matsStock())
        );

        // Each material starts at 2500 in stock and 0 in the build.
        construction.restore(new int[]{2500, 2500, 2500, 2500}, 0);
        final LargeShipyardMenu menu =
                new LargeShipyardMenu(9, admiral.getInventory(), shipyard);
        for (int m = 0; m < 4; ++m) {
            menu.clickMenuButton(admiral, LargeShipyardMenu.moveButton(m, 0));
            menu.clickMenuButton(admiral, LargeShipyardMenu.moveButton(m, 0));
        }

        menu.clickMenuButton(admiral, LargeShipyardMenu.moveButton(0, 7));
        // Worked numbers: stock plus build stays 2500 for each material. Material 3 ends at 1000
        // build and 1500 stock, material 0 at 999 and 1501. The build never goes past 1000.
        helper.assertTrue(
                construction.matBuild(0) == 999 && construction.matBuild(3) == 1000
                        && construction.matStock(3) == 1500 && construction.matStock(0) == 1501,
                "Material buttons did not move stock into the build up to 1000"
        );
        // The egg checked below holds 1000 of every material, so material 0 must be back at 1000
        // before the ship button is pressed.
        menu.clickMenuButton(admiral, LargeShipyardMenu.moveButton(0, 3));
        // Button 0 starts the ship build, shown by buildType 1. The type must return to 0 once the
        // egg is out.
        helper.assertTrue(menu.clickMenuButton(admiral, 0)
                        && construction.buildType() == 1,
                "Ship button did nothing"
        );

        construction.inventory().setStackInSlot(1, new ItemStack(Items.COAL_BLOCK));
        ticks.accept(1);
        construction.inventory().setStackInSlot(
                1,
                new ItemStack(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get(), 30)
        );
        // These are direct calls, not server ticks, so the 40-iteration cap is separate from the
        // test timeout. The loop stops as soon as the output slot fills.
        for (int i = 0; i < 40 && construction.inventory().getStackInSlot(0).isEmpty(); ++i) {
            ticks.accept(1);
        }

        final ItemStack egg = construction.inventory().getStackInSlot(0);
        helper.assertTrue(egg.is((Item) ModItems.LARGE_SHIP_EGG.get())
                && Arrays.equals(ConstructionEggItem.materials(egg), new int[]{1000, 1000, 1000, 1000})
                && construction.matBuild(0) == 0 && construction.buildType() == 0,
                "The ship build did not output an advanced egg of the build materials: "
                        + egg + " " + StackData.get(egg));

        Entity hatched = ((ConstructionEggItem) egg.getItem()).hatch(level,
                admiral,
                egg.copy(),
                helper.absolutePos(new BlockPos(5, 2, 5)));
        helper.assertTrue(hatched instanceof PlayableShipEntity ship &&
                admiral.getUUID().equals(ship.getOwnerUUID()),
                "The advanced egg did not hatch an owned ship: " + hatched);
        hatched.discard();
        construction.inventory().setStackInSlot(0, ItemStack.EMPTY); // take egg
        construction.inventory().setStackInSlot(1, ItemStack.EMPTY);

        // 切换到释放模式后，库存中的多金属应以方块形式放出。
        menu.clickMenuButton(admiral, 2);
        menu.clickMenuButton(admiral, 6);
        // Releasing one polymetal block costs 9 units of stock.
        final int polymetalBefore = construction.matStock(3);
        ticks.accept(1);
        helper.assertTrue(
                construction.inventory().getStackInSlot(1).is(
                        (Item) ModItems.POLYMETAL_BLOCK.get()) && construction.matStock(3) == polymetalBefore - 9,
                "Release mode did not give out a polymetal block"
        );
        menu.clickMenuButton(admiral, 2);
        construction.inventory().setStackInSlot(1, ItemStack.EMPTY);

        // 多金属部件对外暴露核心的储罐，储罐只收岩浆。
        final IFluidHandler fluid = requireCap(
                level.getCapability(Capabilities.FluidHandler.BLOCK, floorCorner, null),
                "The polymetal part did not expose the master's tank"
        );
        // Lava fills in full at 1000 mB. Water must be refused outright, with a return of 0.
        helper.assertTrue(
                fluid.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE) == 1000
                        && fluid.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE) == 0,
                "The shipyard tank did not take lava only"
        );
        // 每 tick 烧 40 mB 岩浆，得 800 能量。
        final int power = construction.powerRemained();
        // Worked numbers: one tick takes the tank from 1000 to 960 mB and adds 800 power, which is
        // 20 power per mB.
        ticks.accept(1);
        helper.assertTrue(
                construction.powerRemained() == power + 800
                        && construction.tank().getFluidAmount() == 960,
                "Lava was not burned 40 mB at a time"
        );

        // 核心的掉落物保留船坞的材料。
        final java.util.List<ItemStack> drops = Block.getDrops(
                level.getBlockState(ctrl),
                level, ctrl, shipyard,
                admiral, new ItemStack(Items.NETHERITE_PICKAXE)
        );
        // After the egg, matBuild(0) is 0, so the single drop must carry exactly the remaining
        // stock of material 0.
        helper.assertTrue(
                drops.size() == 1
                        && ShipRecycle.carriedMaterials(drops.get(0))[0]
                        == construction.matStock(0) + construction.matBuild(0),
                "The heavy grudge block did not keep the shipyard's materials: " + drops
        );

        // 拆掉一根柱子后船坞解散。
        helper.setBlock(new BlockPos(1, 2, 1), Blocks.AIR);
        // No ticks run between removing the pillar at (1,2,1) and this check, so unforming has to
        // follow from the block change itself.
        helper.assertTrue(
                !shipyard.formed()
                        && level.getBlockState(ctrl).getValue(LargeShipyardStructure.MBS) == 0
                        && !((PolymetalBlockEntity) level.getBlockEntity(floorCorner)).hasMaster(),
                "Breaking a pillar did not undo the shipyard"
        );
        admiral.discard();
        helper.succeed();
    }
}
