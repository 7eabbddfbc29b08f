package com.brirera.shincolle.gametest;
import com.brirera.shincolle.block.AdmiralDeskBlock;
import com.brirera.shincolle.block.LargeShipyardStructure;
import com.brirera.shincolle.block.ShipLightBlock;
import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.CraneResources;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.blockentity.PolymetalBlockEntity;
import com.brirera.shincolle.blockentity.ShipLightBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.command.ShinColleCommand;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.construction.EquipRoll;
import com.brirera.shincolle.construction.LargeShipyardConstruction;
import com.brirera.shincolle.construction.ShipRecycle;
import com.brirera.shincolle.construction.SmallConstructionRecipe;
import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.construction.SmallShipyardConstruction;
import com.brirera.shincolle.entity.AbyssalDestroyerHaEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerNiEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerRoEntity;
import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.AirfieldHimeMountEntity;
import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.AkatsukiMobEntity;
import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.AtagoMobEntity;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.BattleshipReEntity;
import com.brirera.shincolle.entity.BattleshipRuEntity;
import com.brirera.shincolle.entity.BlackHoleEntity;
import com.brirera.shincolle.entity.CAHimeEntity;
import com.brirera.shincolle.entity.CarrierAkagiEntity;
import com.brirera.shincolle.entity.CarrierAkagiMobEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.CarrierKagaMobEntity;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.CarrierWDEntity;
import com.brirera.shincolle.entity.CarrierWoEntity;
import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.DestroyerHimeEntity;
import com.brirera.shincolle.entity.HarbourHimeEntity;
import com.brirera.shincolle.entity.HarunaEntity;
import com.brirera.shincolle.entity.HarunaMobEntity;
import com.brirera.shincolle.entity.HeavyCruiserNeEntity;
import com.brirera.shincolle.entity.HeavyCruiserRiEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.HibikiMobEntity;
import com.brirera.shincolle.entity.HieiEntity;
import com.brirera.shincolle.entity.HieiMobEntity;
import com.brirera.shincolle.entity.HimeRiggingPart;
import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.IkazuchiMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.IsolatedHimeEntity;
import com.brirera.shincolle.entity.KirishimaEntity;
import com.brirera.shincolle.entity.KirishimaMobEntity;
import com.brirera.shincolle.entity.KongouEntity;
import com.brirera.shincolle.entity.KongouMobEntity;
import com.brirera.shincolle.entity.MidwayHimeEntity;
import com.brirera.shincolle.entity.NagatoEntity;
import com.brirera.shincolle.entity.NorthernHimeEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShimakazeEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.SubmarineHimeEntity;
import com.brirera.shincolle.entity.SubmarineHimeMountEntity;
import com.brirera.shincolle.entity.SubmarineNewHimeEntity;
import com.brirera.shincolle.entity.SubmarineRo500Entity;
import com.brirera.shincolle.entity.SubmarineRo500MobEntity;
import com.brirera.shincolle.entity.SubmarineU511Entity;
import com.brirera.shincolle.entity.SubmarineU511MobEntity;
import com.brirera.shincolle.entity.TakaoEntity;
import com.brirera.shincolle.entity.TakaoMobEntity;
import com.brirera.shincolle.entity.TatsutaEntity;
import com.brirera.shincolle.entity.TatsutaMobEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.TransportWaEntity;
import com.brirera.shincolle.entity.YamatoEntity;
import com.brirera.shincolle.entity.YamatoMobEntity;
import com.brirera.shincolle.entity.combat.AircraftVariant;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatDamageRules;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.RidingAim;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.entity.combat.ShipDamageRules;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.command.FleetOrders;
import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.entity.command.ShipTargetLists;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.definition.ShipClass;
import com.brirera.shincolle.entity.goal.AntiAirInterceptGoal;
import com.brirera.shincolle.entity.goal.AutonomousHostileTargetGoal;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.HostileAircraftDefenseGoal;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.entity.goal.OwnedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.PositionCommandGoal;
import com.brirera.shincolle.entity.goal.ShipMeleeAttackGoal;
import com.brirera.shincolle.entity.goal.ShipRandomStrollGoal;
import com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal;
import com.brirera.shincolle.entity.goal.UnownedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.WaypointPatrolGoal;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceEdgeEvaluator;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceGraph;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceResolver;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceRoutePlanner;
import com.brirera.shincolle.entity.movement.route.MovementSurface;
import com.brirera.shincolle.entity.movement.route.SurfaceCellNode;
import com.brirera.shincolle.entity.movement.route.SurfaceEdgeEvaluation;
import com.brirera.shincolle.entity.movement.route.SurfaceGraphEdge;
import com.brirera.shincolle.entity.movement.route.SurfaceKind;
import com.brirera.shincolle.entity.movement.route.SurfaceRoute;
import com.brirera.shincolle.entity.movement.route.SurfaceRouteFinder;
import com.brirera.shincolle.entity.movement.route.SurfaceSweepCollision;
import com.brirera.shincolle.entity.movement.route.SurfaceTransition;
import com.brirera.shincolle.entity.progression.ShipLevelAttributes;
import com.brirera.shincolle.entity.projectile.AntiAirShellEntity;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.projectile.DepthChargeEntity;
import com.brirera.shincolle.entity.projectile.FloatingFortEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.projectile.RensouhouMobEntity;
import com.brirera.shincolle.entity.projectile.RensouhouSEntity;
import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.projectile.YamatoBeamEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.state.ShipPersistentState;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.entity.supply.ShipUpkeep;
import com.brirera.shincolle.entity.task.MiningLootTable;
import com.brirera.shincolle.entity.task.ShipChunkLoader;
import com.brirera.shincolle.entity.task.ShipCookingTask;
import com.brirera.shincolle.entity.task.ShipCraftingTask;
import com.brirera.shincolle.entity.task.ShipFishingTask;
import com.brirera.shincolle.entity.task.ShipMiningTask;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModFeatures;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.inventory.CargoFluidHandler;
import com.brirera.shincolle.item.CombatRationItem;
import com.brirera.shincolle.item.CombatRationTransaction;
import com.brirera.shincolle.item.ConstructionEggItem;
import com.brirera.shincolle.item.DeskPageItem;
import com.brirera.shincolle.item.OwnerPaperItem;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.item.RepairBucketTransaction;
import com.brirera.shincolle.item.ShipSpawnEggItem;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.CraneMenu;
import com.brirera.shincolle.menu.DeskBookCatalog;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.menu.LargeShipyardMenu;
import com.brirera.shincolle.menu.RecipePaperMenu;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.menu.SmallShipyardMenu;
import com.brirera.shincolle.network.DeskRadarOpenShipMessage;
import com.brirera.shincolle.network.PointerActionMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.network.RidingSkillMessage;
import com.brirera.shincolle.network.TeamActionMessage;
import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.ShipEmotion;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetEntityResolver;
import com.brirera.shincolle.player.FleetFormationLayout;
import com.brirera.shincolle.player.FleetRosterTransaction;
import com.brirera.shincolle.player.MarriageRingEvents;
import com.brirera.shincolle.ship.ShipCache;
import com.brirera.shincolle.ship.ShipDismantling;
import com.brirera.shincolle.ship.ShipEggs;
import com.brirera.shincolle.spawn.MarriageRingPossession;
import com.brirera.shincolle.spawn.RingGatePolicy;
import com.brirera.shincolle.team.ShipTeams;
import com.brirera.shincolle.team.TeamRelations;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

/**
 * Template names are used as written, without a class-name prefix, so every test loads the plain
 * "minecraft:empty" structure.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "core_emotes", skyAccess = true)
	public static void volcanoCoreSendsRealEmotesWithoutReplacingShipFaces(GameTestHelper helper) {
		var level = helper.getLevel();
		var pos = helper.absolutePos(new BlockPos(2, 20, 2));
		var state = ModBlocks.VOLCANO_CORE.get().defaultBlockState();
		var core = new VolcanoCoreBlockEntity(pos, state);
		core.setLevel(level);
		var tag = new CompoundTag();
		// Puts the power far above one consume step, so the first update tag must report steam and
		// a non-zero remaining power.
		tag.putInt("Power", VolcanoCoreConfig.consumeSpeed() * 1000);
		tag.putBoolean("Active", true);
		core.loadAdditional(tag, helper.getLevel().registryAccess());
		core.fuel().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get(), 3));
		var clientCopy = new VolcanoCoreBlockEntity(pos, state);
		// This copy never gets a level. It only reads what the server would send, the same way a
		// client does.
		clientCopy.loadAdditional(
				core.getUpdateTag(helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
		helper.assertTrue(clientCopy.steaming()
						&& clientCopy.remainingPower() == core.remainingPower()
						&& clientCopy.fuel().getStackInSlot(0).getCount() == 3,
				"Initial core update lost steam state or fuel inventory");
		core.toggleSwitch();
		// The packet path is checked separately from getUpdateTag. Both must carry the OFF switch.
		clientCopy.loadAdditional(core.getUpdatePacket().getTag(), helper.getLevel().registryAccess());
		helper.assertTrue(!clientCopy.steaming() && !clientCopy.switchedOn(),
				"Core update packet lost the OFF switch");
		core.toggleSwitch();
		// Switches back on and empties the fuel slot, so steaming in the boundary check below
		// depends only on Power.
		core.fuel().setStackInSlot(0, ItemStack.EMPTY);
		// Power of exactly one consume step keeps the core working without steam;
		// one more point starts the steam.
		var boundary = new CompoundTag();
		boundary.putBoolean("Active", true);
		boundary.putInt("Power", VolcanoCoreConfig.consumeSpeed());
		clientCopy.loadAdditional(boundary, helper.getLevel().registryAccess());
		helper.assertTrue(clientCopy.working() && !clientCopy.steaming(),
				"Steam did not keep legacy's strict fuel boundary");
		boundary.putInt("Power", boundary.getInt("Power") + 1);
		clientCopy.loadAdditional(boundary, helper.getLevel().registryAccess());
		helper.assertTrue(clientCopy.steaming(), "Steam did not start above the fuel boundary");

		var ship = ModEntities.INAZUMA.get().create(level);
		var high = ModEntities.INAZUMA.get().create(level);
		var pig = EntityType.PIG.create(level);
		var observer = addFakePlayer(helper);
		observer.setPos(pos.getCenter().add(0.0D, 0.0D, 12.0D));
		var originalConnection = observer.connection;
		var particles = new ArrayList<ClientboundLevelParticlesPacket>();
		// Swaps in a listener whose send only records particle packets, so emote broadcasts can be
		// counted and nothing reaches the unopened Connection. The original is put back in the
		// finally block.
		observer.connection = new ServerGamePacketListenerImpl(level.getServer(),
				new Connection(PacketFlow.SERVERBOUND), observer, CommonListenerCookie.createInitial(
						observer.getGameProfile(), false)) {
			@Override
			public void send(net.minecraft.network.protocol.Packet<?> packet) {
				if (packet instanceof ClientboundLevelParticlesPacket particle) particles.add(particle);
			}
		};
		try {
			for (var s : java.util.List.of(ship, high)) {
				s.setNoAi(true);
				s.setNoGravity(true);
				s.startExpression(ShipExpressionState.CRY);
			}
			ship.setPos(pos.getCenter().add(1.0D, 0.0D, 0.0D));
			// Placed 7.8 blocks above the core. It must still be reached by the core's area emote.
			high.setPos(pos.getCenter().add(1.0D, 7.8D, 0.0D));
			level.addFreshEntity(ship);
			level.addFreshEntity(high);
			// 40 blocks away is inside the 64-block audience, so exactly one packet is expected.
			observer.setPos(ship.position().add(0.0D, 0.0D, 40.0D));
			ship.showEmote(ShipEmotion.HEART);
			helper.assertTrue(particles.size() == 1,
					"Emote did not reach the legacy 64 block audience");
			var attached = (EmotionParticleOptions) particles.get(0).getParticle();
			helper.assertTrue(attached.hostId() == ship.getId()
							&& attached.height() == ship.emoteHeight()
							&& attached.entityType() == 0,
					"Ship emote lost host or legacy height metadata");
			// 65 blocks is one past the range, so no packet may be sent.
			observer.setPos(ship.position().add(0.0D, 0.0D, 65.0D));
			particles.clear();
			ship.showEmote(ShipEmotion.HEART);
			helper.assertTrue(particles.isEmpty(), "Emote exceeded its legacy broadcast range");
			// Moves the observer back to 12 blocks so the core's own emotes are received.
			observer.setPos(pos.getCenter().add(0.0D, 0.0D, 12.0D));
			// The first emote arrives at update 256.
			for (int i = 0; i < 255; i++) VolcanoCoreBlockEntity.serverTick(level, pos, state, core);
			helper.assertTrue(particles.isEmpty(), "Core emote appeared before its 256 tick boundary");
			VolcanoCoreBlockEntity.serverTick(level, pos, state, core);
			helper.assertTrue(particles.size() == 2,
					"Core did not reach both dry ships: " + particles.size());
			var first = (EmotionParticleOptions) particles.get(0).getParticle();
			var second = (EmotionParticleOptions) particles.get(1).getParticle();
			// All targets share one emote from the legacy volcano set.
			helper.assertTrue(first.emotion() == second.emotion()
					&& java.util.Set.of(ShipEmotion.SWEAT, ShipEmotion.HMPH,
							ShipEmotion.CONFUSED, ShipEmotion.CONTENT).contains(first.emotion()),
					"Core selected different or non-legacy AOE emotes");
			// A ship's own emote uses emoteHeight(), while the core's emote uses 0.6 of the
			// bounding-box height.
			helper.assertTrue(first.hostId() == ship.getId()
							&& second.hostId() == high.getId()
							&& first.height() == ship.getBbHeight() * 0.6F,
					"Core AOE did not preserve host references and its own height multiplier");
			helper.assertTrue(ship.expression() == ShipExpressionState.CRY
							&& high.expression() == ShipExpressionState.CRY,
					"Core emote replaced the ship's face with HAPPY");
			// Removes both ships so the pig is the only possible target for the next ticks.
			ship.discard();
			high.discard();
			particles.clear();
			pig.setPos(pos.getCenter().add(1.0D, 0.0D, 0.0D));
			pig.setNoAi(true);
			pig.setNoGravity(true);
			level.addFreshEntity(pig);
			// The pig sits where the first ship stood. Within 32 ticks it must be set on fire and
			// get exactly one emote.
			for (var i = 0; i < 32; i++) VolcanoCoreBlockEntity.serverTick(level, pos, state, core);
			helper.assertTrue(particles.size() == 1 && pig.isOnFire(),
					"Hot victim did not receive its emote");
			var hot = (EmotionParticleOptions) particles.get(0).getParticle();
			helper.assertTrue(hot.hostId() == pig.getId()
							&& hot.height() == pig.getBbHeight() * 0.75F,
					"Hot victim lost its host reference or height multiplier");
			helper.assertTrue(java.util.Set.of(ShipEmotion.SHOCKED, ShipEmotion.SURPRISE,
							ShipEmotion.DROP, ShipEmotion.SWEAT).contains(hot.emotion()),
					"Hot victim received a non-legacy emote");
			particles.clear();
			core.toggleSwitch();
			// 256 ticks spans a full emote interval. A switched-off core must stay silent through
			// it.
			for (var i = 0; i < 256; i++) VolcanoCoreBlockEntity.serverTick(level, pos, state, core);
			helper.assertTrue(particles.isEmpty(), "Switched-off core still emitted emotes");
		} finally {
			observer.connection = originalConnection;
			observer.discard();
			// create can return null, so each entity is discarded only if it exists.
			if (ship != null) ship.discard();
			if (high != null) high.discard();
			if (pig != null) pig.discard();
		}
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "hurt_expressions", skyAccess = true)
	public static void hurtAndStrangerServerFacesPersistWithoutClientCountdown(GameTestHelper helper) {
		var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		var stranger = GameTestPlayers.get(helper.getLevel(), new GameProfile(
				UUID.randomUUID(), "FaceStranger"));
		if (ship == null || restored == null) throw new AssertionError("No expression fixture ship");
		var stare = ShipExpressionState.STARE;
		var angry = ShipExpressionState.ANGRY;
		try {
			ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D));
			ship.setNoAi(true);
			ship.setNoGravity(true);
			ship.setOwnerUUID(owner.getUUID());
			// A large grudge keeps hunger from overriding the face until it is deliberately set to
			// 0 further down.
			ship.setGrudge(10_000);
			// Starts at 1, so 44 ticks bring tickCount to 45 and the single tick below brings it
			// to 46. Neither reaches the 64-tick roll.
			ship.tickCount = 1;
			helper.getLevel().addFreshEntity(ship);
			// Even 1% of max health from the owner must count as a hit and set the STARE face.
			helper.assertTrue(ship.hurt(ship.damageSources().playerAttack(owner),
							ship.getMaxHealth() * 0.01F) && ship.expression() == stare,
					"Owner damage did not mark the legacy O_O face");
			for (var i = 0; i < 44; i++) helper.getLevel().tickNonPassenger(ship);
			helper.assertTrue(ship.expression() == stare,
					"Server discarded O_O before the next 64-tick roll");
			helper.getLevel().tickNonPassenger(ship);
			helper.assertTrue(ship.expression() == stare,
					"Server ended O_O on the old countdown instead of retaining it "
							+ "for client FaceTime");

			// Mark the stranger's body part as sensitive, then caress until an emote fires.
			stranger.setPos(ship.position().add(0.0D, 0.0D, 3.0D));
			var body = ShipCaress.bodyPart(ship, stranger);
			var tag = new CompoundTag();
			ship.addAdditionalSaveData(tag);
			tag.putInt("SensitiveBody", body);
			ship.readAdditionalSaveData(tag);
			// A fixed seed makes the caress roll repeatable. The loop stops as soon as an emote
			// sets the cooldown, and gives up after 64 tries.
			ship.getRandom().setSeed(123L);
			ship.setEmoteCooldown(0);
			for (var i = 0; i < 64 && ship.emoteCooldown() == 0; i++) {
				ShipCaress.caress(ship, stranger);
			}
			helper.assertTrue(ship.expression() == angry, "Sensitive stranger caress did not select angry");
			tag = new CompoundTag();
			ship.addAdditionalSaveData(tag);
			helper.assertTrue(!tag.contains("ExpressionTicks"),
					"Client FaceTime was persisted as a server countdown");
			// Injects a legacy countdown value. It must be ignored on load and must not be written
			// back on resave.
			tag.putInt("ExpressionTicks", 777);
			restored.readAdditionalSaveData(tag);
			helper.assertTrue(restored.expression() == angry, "Angry server state did not survive save/load");
			var resaved = new CompoundTag();
			restored.addAdditionalSaveData(resaved);
			helper.assertTrue(!resaved.contains("ExpressionTicks"),
					"Old countdown survived migration");
			// Marks a different part from the one the stranger touches. Wrapping mod 11 keeps the
			// value in 0..10.
			tag.putInt("SensitiveBody", (body + 1) % 11);
			ship.readAdditionalSaveData(tag);
			ship.setEmoteCooldown(0);
			ship.getRandom().setSeed(123L);
			for (var i = 0; i < 64 && ship.emoteCooldown() == 0; i++) {
				ShipCaress.caress(ship, stranger);
			}
			helper.assertTrue(ship.expression() == stare, "Other stranger caress did not select O_O");
			// Hunger and damage both override a transient face.
			ship.setGrudge(0);
			// tickNonPassenger increments tickCount before ticking, so setting 63 makes the next
			// tick run at 64, the interval where the face is re-rolled.
			ship.tickCount = 63;
			helper.getLevel().tickNonPassenger(ship);
			helper.assertTrue(ship.expression() == ShipExpressionState.HUNGRY,
					"Hunger did not override the transient face");
			ship.setGrudge(10_000);
			// 30% health must make the next roll choose CRY over the ANGRY face set just below.
			ship.setHealth(ship.getMaxHealth() * 0.3F);
			ship.startExpression(angry);
			// Set to 63 again so the following tick lands on 64, the same roll tick as the hunger
			// check.
			ship.tickCount = 63;
			helper.getLevel().tickNonPassenger(ship);
			helper.assertTrue(ship.expression() == ShipExpressionState.CRY,
					"Damage did not override the transient face");
		} finally {
			ship.discard();
			restored.discard();
			owner.discard();
			stranger.discard();
		}
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics_auto",
			skyAccess = true)
	public static void logisticsAutomaticPumpXpAndTransportDefaultsFollowLegacy(GameTestHelper helper) {
		// The fake player is added to the level but not to the server's player list, so the ship's
		// owner counts as offline.
		var owner = GameTestPlayers.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "AutoPumpQA"));
		helper.getLevel().addFreshEntity(owner);
		owner.setGameMode(GameType.SURVIVAL);
		var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		var wa = ModEntities.TRANSPORT_WA.get().create(helper.getLevel());
		try {
			// 54 slots are the three built-in cargo pages. An unmarried Wa-class has no pump rate.
			helper.assertTrue(wa.cargo().getSlots() == 54
							&& wa.logistics().transferRate(false) == 0,
					"Wa-class lost her built-in three pages or gained a pump before marriage");
			wa.setMarried(true);
			// Marriage gives 640 for transferRate(false) and ten times that, 6400, for
			// transferRate(true).
			helper.assertTrue(wa.logistics().transferRate(false) == 640
							&& wa.logistics().transferRate(true) == 6400,
					"A married Wa-class lacks built-in fluid/energy transport");
			ship.setOwnerUUID(owner.getUUID());
			ship.setPos(helper.absolutePos(new BlockPos(2, 2, 2)).getCenter());
			ship.equipment().setStackInSlot(0, new ItemStack(
					ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.FUEL_DRUM).get()));
			ship.equipment().setStackInSlot(1, new ItemStack(
					ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.COMPASS_EQUIPMENT).get()));
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.SHIP_TANK_SMALL.get()));
			ship.cargo().setStackInSlot(1, new ItemStack(Items.GLASS_BOTTLE));
			var source = new BlockPos(2, 1, 2);
			helper.setBlock(source, Blocks.WATER);
			// The orb holds 8 XP. The pump must absorb it and turn the glass bottle in cargo slot
			// 1 into an experience bottle.
			var orb = new ExperienceOrb(helper.getLevel(), ship.getX(), ship.getY(), ship.getZ(), 8);
			helper.getLevel().addFreshEntity(orb);
			// Even on a 64-tick interval, nothing may happen while auto pump is off.
			ship.tickCount = 64;
			ship.logistics().tick();
			helper.assertTrue(helper.getBlockState(source).is(Blocks.WATER) && orb.isAlive(),
					"Disabled automatic pump still worked");
			ship.logistics().setAutoPump(true);
			// 31 is not a multiple of 64, so the level-one pump must skip this tick.
			ship.tickCount = 31;
			ship.logistics().tick();
			helper.assertTrue(helper.getBlockState(source).is(Blocks.WATER),
					"Level-one pump ignored its 64-tick interval");
			ship.tickCount = 64;
			ship.logistics().tick();
			helper.assertTrue(!helper.getBlockState(source).is(Blocks.WATER)
							&& orb.isRemoved()
							&& ship.cargo().getStackInSlot(1).is(Items.EXPERIENCE_BOTTLE),
					"Enabled pump did not fill its tank and convert eight XP to a bottle");
			// The fake owner is not in the online player list, so no chunks may be forced.
			helper.assertTrue(ship.logistics().forcedCount() == 0,
					"An owner outside the online player list forced chunks");
		} finally {
			ship.discard();
			wa.discard();
			owner.discard();
		}
		helper.succeed();
	}

	private static <T> T requireCap(T capability, String message) {
		if (capability == null) throw new AssertionError(message);
		return capability;
	}

	/**
	 * Reads back the forced-chunk data as it would be saved. Only chunks under the
	 * "shincolle:ships" controller that list this owner UUID are kept. Returns an empty set when
	 * no data exists.
	 */
	private static Set<Long> savedChunkTickets(ServerLevel level, UUID owner) {
		var data = level.getDataStorage().get(ForcedChunksSavedData.factory(), "chunks");
		var result = new HashSet<Long>();
		if (data == null) return result;
		// Tag type 10 means a list of compounds. Type 11 below means int arrays, which is how
		// UUIDs are stored.
		var saved = data.save(new CompoundTag(), level.registryAccess())
				.getList("ModForced", 10);
		for (var i = 0; i < saved.size(); i++) {
			var mod = saved.getCompound(i);
			if (!mod.getString("Controller").equals("shincolle:ships")) continue;
			var chunks = mod.getList("ModForced", 10);
			for (var j = 0; j < chunks.size(); j++) {
				var chunk = chunks.getCompound(j);
				var owners = chunk.getList("TickingEntities", 11);
				for (var k = 0; k < owners.size(); k++) {
					if (NbtUtils.loadUUID(owners.get(k)).equals(owner)) {
						result.add(chunk.getLong("Chunk"));
					}
				}
			}
		}
		return result;
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "logistics_chunks",
			skyAccess = true)
	public static void logisticsChunkTicketsMoveChangeModeDimensionAndRelease(GameTestHelper helper) {
		var loader = new ShipChunkLoader();
		var level = helper.getLevel();
		var owner = UUID.randomUUID();
		var center = new ChunkPos(helper.absolutePos(BlockPos.ZERO));
		try {
			// A radius argument of 2 forces a 3x3 area, so nine chunks. 1 forces the centre chunk
			// only, and 0 forces none.
			loader.update(level, owner, center, 2, true);
			helper.assertTrue(loader.forcedCount() == 9
							&& savedChunkTickets(level, owner).size() == 9,
					"Compass 3x3 did not create nine real ticking tickets");
			var moved = new ChunkPos(center.x + 1, center.z);
			// Shifting one chunk east must drop the column at center.x - 1 and add the one at
			// center.x + 2, so the total stays at nine.
			loader.update(level, owner, moved, 2, true);
			var actual = savedChunkTickets(level, owner);
			helper.assertTrue(actual.size() == 9
							&& !actual.contains(ChunkPos.asLong(center.x - 1, center.z))
							&& actual.contains(ChunkPos.asLong(center.x + 2, center.z)),
					"Moving a compass leaked old tickets or missed new ones");
			loader.update(level, owner, moved, 1, true);
			helper.assertTrue(savedChunkTickets(level, owner).equals(Set.of(moved.toLong())),
					"Single-chunk mode retained surrounding tickets");
			var otherLevel = level.getServer().getLevel(Level.NETHER);
			// Updating in another dimension must clear every ticket left in the previous level.
			loader.update(otherLevel, owner, moved, 1, true);
			helper.assertTrue(savedChunkTickets(level, owner).isEmpty()
							&& savedChunkTickets(otherLevel, owner).size() == 1,
					"Dimension transfer retained tickets in the old world");
			loader.update(otherLevel, owner, moved, 0, true);
			helper.assertTrue(savedChunkTickets(otherLevel, owner).isEmpty(),
					"Disabled loading retained tickets");
			loader.update(level, owner, center, 2, true);
			// false marks the ship as ineligible, which must release all tickets even with radius
			// 2.
			loader.update(level, owner, center, 2, false);
			helper.assertTrue(loader.forcedCount() == 0 && savedChunkTickets(level, owner).isEmpty(),
					"An ineligible/offline ship retained tickets");
			loader.update(level, owner, center, 1, true);
			var replacement = UUID.randomUUID();
			// A new owner UUID at the same chunk must replace the old owner's ticket, not add a
			// second one.
			loader.update(level, replacement, center, 1, true);
			helper.assertTrue(savedChunkTickets(level, owner).isEmpty()
							&& savedChunkTickets(level, replacement).size() == 1,
					"UUID change leaked the old owner's ticket");
			loader.release();
			helper.assertTrue(savedChunkTickets(level, replacement).isEmpty(),
					"Removal did not release its actual ticket");
		} finally {
			// Released again here so a failed assertion cannot leave tickets forced.
			loader.release();
		}
		helper.succeed();
	}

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

    private ShinColleRegistryGameTests() {
    }

    /**
     * Without the "shincolle.movementProbeTest" property, all six test classes are registered.
     * With it, the value is taken as the name of a single test method, and only that method runs.
     */
    public static void register(RegisterGameTestsEvent event) {
        final String movementProbe = System.getProperty("shincolle.movementProbeTest");
        if (movementProbe == null) {
            event.register(ShinColleRegistryGameTests.class);
            event.register(AcquisitionGameTests.class);
            event.register(PresentationGameTests.class);
            event.register(ModelSyncGameTests.class);
            event.register(RuntimeSettingsGameTests.class);
            event.register(ConfigScreenGameTests.class);
        } else {
            // Only the named probe test and this class's after-batch callbacks are registered.
            try {
                Method selected;
                try {
                    // The probe is looked up by exact name with a single GameTestHelper parameter,
                    // in this order: this class, AcquisitionGameTests, PresentationGameTests,
                    // RuntimeSettingsGameTests. The first class that declares the name wins, so a
                    // duplicate name in a later class cannot be selected. ModelSyncGameTests and
                    // ConfigScreenGameTests are never searched.
                    selected = ShinColleRegistryGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                } catch (NoSuchMethodException firstMissing) {
                    try {
                        selected = AcquisitionGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                    } catch (NoSuchMethodException secondMissing) {
                        try {
                            selected = PresentationGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                        } catch (NoSuchMethodException thirdMissing) {
                            // This last lookup is not caught here. A name missing from all four
                            // classes surfaces at the outer catch.
                            selected = RuntimeSettingsGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                        }
                    }
                }
                // A method with a matching signature but no @GameTest is rejected rather than
                // registered.
                if (!selected.isAnnotationPresent(GameTest.class)) {
                    throw new IllegalArgumentException("Not a GameTest: " + movementProbe);
                }
                event.register(selected);
                for (final Method method : ShinColleRegistryGameTests.class.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(AfterBatch.class)) {
                        event.register(method);
                    }
                }
            } catch (final NoSuchMethodException exception) {
                // The property names no method in the searched classes. Startup fails with the bad
                // name in the message instead of silently running nothing.
                throw new IllegalArgumentException("Unknown movement probe: " + movementProbe, exception);
            }
        }
    }

    /**
     * Logs per-tick movement state for a ship and its owner. Positions are relative to the test
     * structure, so traces from different runs line up.
     */
    private static void traceMovementTick(
        final String fixture,
        final GameTestHelper helper,
        final InazumaEntity ship,
        final ServerPlayer player
    ) {
        // Off unless the "shincolle.movementDiagnostics" property is "true" (case-insensitive).
        // Any other value or an absent property makes this a no-op.
        if (!Boolean.getBoolean("shincolle.movementDiagnostics")) {
            return;
        }
        // Lists every other entity within 16 blocks of the ship's box, excluding the ship itself.
        // Each is shown as type, UUID and relative position.
        final List<String> nearby = helper.getLevel()
            .getEntities(ship, ship.getBoundingBox().inflate(16.0))
            .stream()
            .map(entity -> entity.getType().toShortString() + ":" + entity.getUUID() + "@"
                + helper.relativeVec(entity.position()))
            .toList();
        MOVEMENT_TRACE.info(
            "MOVEMENT_TRACE fixture={} tick={} ship={} velocity={} owner={} ownerVelocity={} "
                + "water={} ground={} navigationDone={} path={} route={} collecting={} target={} "
                + "wait={} nearby={} goals={} routeState={} ownerAlive={} ownerHealth={}",
            fixture,
            ship.tickCount,
            helper.relativeVec(ship.position()),
            ship.getDeltaMovement(),
            helper.relativeVec(player.position()),
            player.getDeltaMovement(),
            ship.isInWater(),
            ship.onGround(),
            ship.getNavigation().isDone(),
            ship.getNavigation().getPath(),
            ship.currentSurfaceRouteTarget(),
            ship.isCollectingNearbyItem(),
            ship.getTarget() == null ? null : ship.getTarget().getUUID(),
            ship.isOrderedToWait(),
            nearby,
            ship.runningGoalDiagnostics(),
            ship.surfaceRouteDiagnostics(),
            player.isAlive(),
            player.getHealth()
        );
        // Samples 12 cells (x 0..3, y 1..3, z = 1) with block, fluid type, amount, source flag and
        // height, so water level around the start can be checked.
        final StringBuilder cells = new StringBuilder();
        for (int x = 0; x <= 3; ++x) {
            for (int y = 1; y <= 3; ++y) {
                final BlockPos pos = helper.absolutePos(new BlockPos(x, y, 1));
                final FluidState fluid = helper.getLevel().getFluidState(pos);
                cells.append(x).append(',').append(y).append('=')
                    .append(helper.getLevel().getBlockState(pos)).append('/').append(fluid.getType())
                    .append(':').append(fluid.getAmount()).append(':').append(fluid.isSource())
                    .append(':').append(fluid.getHeight(helper.getLevel(), pos))
                    .append(';');
            }
        }
        MOVEMENT_TRACE.info("MOVEMENT_CELLS fixture={} tick={} cells={}", fixture, ship.tickCount, cells);
        // Only logged out of water and on ticks divisible by 10, for example ticks 10, 20 and 30.
        // This keeps the 84-block land dump (x 2..8, y 1..4, z 0..2) from flooding the log.
        if (!ship.isInWater() && ship.tickCount % 10 == 0) {
            final Path path = ship.getNavigation().getPath();
            final List<String> pathNodes = new ArrayList<>();
            // With no current path the node list stays empty, and reachability and next node are
            // logged as null.
            if (path != null) {
                for (int index = 0; index < path.getNodeCount(); ++index) {
                    pathNodes.add(helper.relativePos(path.getNodePos(index)).toString());
                }
            }
            final StringBuilder blocks = new StringBuilder();
            for (int x = 2; x <= 8; ++x) {
                for (int y = 1; y <= 4; ++y) {
                    for (int z = 0; z <= 2; ++z) {
                        blocks.append(x).append(',').append(y).append(',').append(z).append('=')
                            .append(helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(x, y, z))))
                            .append(';');
                    }
                }
            }
            MOVEMENT_TRACE.info("MOVEMENT_LAND fixture={} tick={} pathReachable={} nextNode={} nodes={} blocks={}",
                fixture, ship.tickCount, path == null ? null : path.canReach(),
                path == null ? null : path.getNextNodeIndex(), pathNodes, blocks);
        }
    }

    /**
     * Mixes thrown AssertionErrors and helper.assertTrue. Either one fails the test at the first
     * mismatch. Some items must match an exact ID; others only need a key.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void grudgeItemIsRegistered(final GameTestHelper helper) {
        final ResourceLocation expected = ResourceLocation.fromNamespaceAndPath("shincolle", "grudge");
        final ResourceLocation actual = BuiltInRegistries.ITEM.getKey(ModItems.GRUDGE.get());
        if (!expected.equals(actual)) {
            throw new AssertionError("Expected " + expected + " but registry returned " + actual);
        }

        final ResourceLocation spawnEggId = BuiltInRegistries.ITEM.getKey(ModItems.INAZUMA_SPAWN_EGG.get());
        final ResourceLocation expectedSpawnEgg = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "inazuma_spawn_egg"
        );
        if (!expectedSpawnEgg.equals(spawnEggId)) {
            throw new AssertionError("Expected " + expectedSpawnEgg + " but registry returned " + spawnEggId);
        }
        final ResourceLocation hibikiSpawnEggId = BuiltInRegistries.ITEM.getKey(ModItems.HIBIKI_SPAWN_EGG.get());
        final ResourceLocation expectedHibikiSpawnEgg = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "hibiki_spawn_egg"
        );
        if (!expectedHibikiSpawnEgg.equals(hibikiSpawnEggId)) {
            throw new AssertionError("Expected " + expectedHibikiSpawnEgg + " but registry returned " + hibikiSpawnEggId);
        }

        final ResourceLocation akatsukiSpawnEggId = BuiltInRegistries.ITEM.getKey(ModItems.AKATSUKI_SPAWN_EGG.get());
        helper.assertTrue(
            ResourceLocation.fromNamespaceAndPath("shincolle", "akatsuki_spawn_egg").equals(akatsukiSpawnEggId),
            "Akatsuki spawn egg was not registered with the expected ID"
        );
        helper.assertTrue(
            ResourceLocation.fromNamespaceAndPath("shincolle", "carrier_kaga_spawn_egg").equals(
                BuiltInRegistries.ITEM.getKey(ModItems.CARRIER_KAGA_SPAWN_EGG.get())
            ),
            "Kaga spawn egg was not registered with the expected ID"
        );
        helper.assertTrue(
            BuiltInRegistries.ITEM.getKey(ModItems.IKAZUCHI_SPAWN_EGG.get()) != null
                && BuiltInRegistries.ITEM.getKey(ModItems.TENRYUU_SPAWN_EGG.get()) != null
                && BuiltInRegistries.ITEM.getKey(ModItems.TATSUTA_SPAWN_EGG.get()) != null,
            "Ikazuchi, Tenryuu, or Tatsuta spawn egg was not registered"
        );
        final ResourceLocation cannonId = BuiltInRegistries.ITEM.getKey(ModItems.FIVE_INCH_SINGLE_CANNON.get());
        final ResourceLocation expectedCannonId = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "five_inch_single_cannon"
        );
        if (!expectedCannonId.equals(cannonId)) {
            throw new AssertionError("Expected " + expectedCannonId + " but registry returned " + cannonId);
        }
        helper.assertTrue(
            BuiltInRegistries.ITEM.getKey(ModItems.ABYSSIUM.get()) != null,
            "Abyssium was not registered"
        );
        helper.assertTrue(
            BuiltInRegistries.ITEM.getKey(ModItems.POLYMETAL.get()) != null,
            "Polymetal was not registered"
        );
        helper.assertTrue(
            ResourceLocation.fromNamespaceAndPath("shincolle", "combat_ration").equals(
                BuiltInRegistries.ITEM.getKey(ModItems.COMBAT_RATION.get())
            ),
            "Combat ration was not registered with the expected ID"
        );
        helper.succeed();
    }

    /**
     * Each batch name puts the test in its own batch, apart from the default one.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "third_playable_ship", skyAccess = true)
    public static void akatsukiUsesThirdPlayableDefinition(final GameTestHelper helper) {
        // create can return null, so the null check comes before any definition lookup.
        final AkatsukiEntity akatsuki = ModEntities.AKATSUKI.get().create(helper.getLevel());
        if (akatsuki == null) {
            throw new AssertionError("Failed to create Akatsuki");
        }
        helper.assertTrue("akatsuki".equals(akatsuki.definition().id()), "Akatsuki did not use its own definition");
        // Legacy class IDs and stats are pinned to exact values. Any change to the definition
        // fails this test.
        helper.assertTrue(akatsuki.definition().legacyClassId() == 51, "Akatsuki legacy class ID changed");
        helper.assertTrue(
            akatsuki.definition().legacyStats().baseHealth() == 32.0
                && akatsuki.definition().legacyStats().baseAttack() == 9.0,
            "Akatsuki legacy stats were not retained"
        );
        helper.assertTrue(akatsuki.equipment().getSlots() == 6, "Akatsuki did not inherit the playable equipment contract");
        // The entity was created but never added to the level. Discarding it before succeed keeps
        // it out of later ticks.
        akatsuki.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void ikazuchiTenryuuAndTatsutaRetainDefinitionsAndSkillEntry(
        final GameTestHelper helper
    ) {
        final IkazuchiEntity ikazuchi = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        final TenryuuEntity tenryuu = ModEntities.TENRYUU.get().create(helper.getLevel());
        final TatsutaEntity tatsuta = ModEntities.TATSUTA.get().create(helper.getLevel());
        // assertTrue throws on false, so the null dereferences below are only reached when all
        // three ships exist.
        helper.assertTrue(
            ikazuchi != null && tenryuu != null && tatsuta != null,
            "Failed to create one of the three new playable ships"
        );
        helper.assertTrue(
            ikazuchi.definition().legacyClassId() == 53
                && tenryuu.definition().legacyClassId() == 56
                && tatsuta.definition().legacyClassId() == 57,
            "New ship legacy IDs changed"
        );
        helper.assertTrue(
            tenryuu.definition().shipClass() == ShipClass.LIGHT_CRUISER
                && tatsuta.definition().legacyStats().baseAttack() == 13.0,
            "Light cruiser definition or stats changed"
        );
        final Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Failed to create skill target");
        }
        // Both cruisers get the same fixed grudge and ammo before the attempt, so the skill start
        // sees identical stocks on every run.
        tenryuu.setGrudge(16);
        tenryuu.setAmmo(4);
        tenryuu.setHeavyAmmo(4);
        tatsuta.setGrudge(16);
        tatsuta.setAmmo(4);
        tatsuta.setHeavyAmmo(4);
        // Short-circuits: Tatsuta's skill is not attempted if Tenryuu's start returns false.
        helper.assertTrue(
            tenryuu.tryStartLegacySkill(target) && tatsuta.tryStartLegacySkill(target),
            "Cruiser skills did not enter their server-authoritative first phase"
        );
        // Phase -1 is the first phase. At level one, Tenryuu has 3 attacks remaining and Tatsuta
        // has 2.
        helper.assertTrue(
            tenryuu.skillPhase() == -1 && tenryuu.skillRemaining() == 3
                && tatsuta.skillPhase() == -1 && tatsuta.skillRemaining() == 2,
            "Cruiser skill phase or level-1 attack count changed"
        );
        ikazuchi.discard();
        tenryuu.discard();
        tatsuta.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "abyssal_destroyer_sequence", skyAccess = true)
    public static void roHaAndNiClassesRetainAscendingLegacyDefinitions(final GameTestHelper helper) {
        final AbyssalDestroyerRoEntity ro = ModEntities.ABYSSAL_DESTROYER_RO.get().create(helper.getLevel());
        final AbyssalDestroyerHaEntity ha = ModEntities.ABYSSAL_DESTROYER_HA.get().create(helper.getLevel());
        final AbyssalDestroyerNiEntity ni = ModEntities.ABYSSAL_DESTROYER_NI.get().create(helper.getLevel());
        helper.assertTrue(ro != null && ha != null && ni != null, "Failed to create the Ro/Ha/Ni destroyer sequence");
        helper.assertTrue(
            ro.definition().legacyClassId() == 1
                && ha.definition().legacyClassId() == 2
                && ni.definition().legacyClassId() == 3,
            "Abyssal destroyer legacy order changed"
        );
        // Exact double comparison, so the stored defense must be the literal 0.09, not a value
        // computed to something near it.
        helper.assertTrue(
            ro.definition().legacyStats().baseHealth() == 22.0
                && ha.definition().legacyStats().baseAttack() == 3.0
                && ni.definition().legacyStats().baseDefense() == 0.09,
            "Abyssal destroyer legacy stats changed"
        );
        // Each destroyer must be a PlayableShipEntity, so all three stay ownable.
        helper.assertTrue(
            ro instanceof PlayableShipEntity && ha instanceof PlayableShipEntity
                && ni instanceof PlayableShipEntity,
            "Abyssal destroyers are not ownable ships as in legacy"
        );
        ro.discard();
        ha.discard();
        ni.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "abyssal_heavy_cruisers", skyAccess = true)
    public static void riAndNeClassesRetainCombatAndPushContracts(final GameTestHelper helper) {
        final HeavyCruiserRiEntity ri = ModEntities.HEAVY_CRUISER_RI.get().create(helper.getLevel());
        final HeavyCruiserNeEntity ne = ModEntities.HEAVY_CRUISER_NE.get().create(helper.getLevel());
        final Cow target = EntityType.COW.create(helper.getLevel());
        helper.assertTrue(ri != null && ne != null && target != null, "Failed to create Ri, Ne, or the push target");
        // Ri at x = 1, Ne at x = 3, and the cow one block east of Ne at x = 4, all at y = 2, z =
        // 1. Only the Ne-class is asked to push the cow.
        ri.moveTo(helper.absolutePos(new BlockPos(1, 2, 1)), 0.0F, 0.0F);
        ne.moveTo(helper.absolutePos(new BlockPos(3, 2, 1)), 0.0F, 0.0F);
        target.moveTo(helper.absolutePos(new BlockPos(4, 2, 1)), 0.0F, 0.0F);
        helper.assertTrue(
            ri.definition().legacyClassId() == 9
                && ne.definition().legacyClassId() == 10
                && ri.definition().legacyStats().baseHealth() == 58.0
                && ne.definition().legacyStats().baseAttack() == 15.0,
            "Ri/Ne legacy identity or stats changed"
        );
        helper.assertTrue(
            ri.definition().shipClass() == ShipClass.HEAVY_CRUISER,
            "Heavy cruiser ship class is missing"
        );
        // isSeekingPushTarget is checked only after tryStartPushTarget returns true. The assertion
        // needs both.
        helper.assertTrue(
            ne.tryStartPushTarget(target) && ne.isSeekingPushTarget(),
            "Ne-class did not enter its legacy push pursuit state"
        );
        ri.discard();
        ne.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "carrier_wo_fidelity", skyAccess = true)
    public static void carrierWoRetainsStatsScalingAndConstructionPath(final GameTestHelper helper) {
        final CarrierWoEntity ship = ModEntities.CARRIER_WO.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Failed to create carrier Wo-class");
        helper.assertTrue(
            ship.definition().legacyClassId() == 12
                && ship.definition().legacyStats().baseHealth() == 85.0
                && ship.definition().legacyStats().baseAttack() == 25.0
                && ship.definition().legacyStats().baseAccuracy() == 16.0,
            "Wo-class legacy identity or primary stats changed"
        );
        // One aiStep runs before the capacity check. The expected 8 is the level-one aircraft
        // capacity as read after that step.
        ship.aiStep();
        helper.assertTrue(ship.aircraft().capacity() == 8, "Wo-class level-one aircraft capacity changed");
        // The small-construction recipe for Wo-class must output the Wo-class spawn egg. This ties
        // construction to the registered egg item.
        helper.assertTrue(
            SmallConstructionRecipes.CARRIER_WO.outputStack().is(ModItems.CARRIER_WO_SPAWN_EGG.get()),
            "Wo-class construction path is missing"
        );
        ship.discard();
        helper.succeed();
    }

    /**
     * Checks the loaded survival recipes, the grudge and polymetal block tags, the
     * polymetal worldgen features and the polymetal ore loot table.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "survival_recipes",
            skyAccess = true
    )
    public static void combatRationRecipeMatchesLegacyWheatVariant(GameTestHelper helper) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "combat_ration"
        );
        final Recipe<?> rawRecipe = helper.getLevel()
                .getRecipeManager()
                .byKey(id)
                .orElseThrow(() -> new AssertionError("Combat ration recipe was not loaded"))
                .value();

        helper.assertTrue(rawRecipe instanceof ShapedRecipe,
                "Combat ration recipe did not use the shaped serializer");

        final ShapedRecipe recipe = (ShapedRecipe) rawRecipe;
        helper.assertTrue(recipe.getWidth() == 3 && recipe.getHeight() == 3,
                "Combat ration recipe did not retain the legacy 3x3 shape");
        helper.assertTrue(recipe.getIngredients().size() == 9,
                "Combat ration recipe did not expose all nine legacy slots");

        final ItemStack result = recipe.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(result.is(ModItems.COMBAT_RATION.get()) && result.getCount() == 1,
                "Combat ration recipe returned the wrong result");

        assertShapedRecipe(helper, "small_shipyard", ModItems.SMALL_SHIPYARD.get(),
                3, 3);

        assertShapedRecipe(helper, "marriage_ring", ModItems.MARRIAGE_RING.get(),
                3, 3);

        // One ammo craft gives 16 ammo.
        assertShapedRecipe(helper, "ammo", ModItems.AMMO.get(),
                3, 3, 16);

        assertRecipeResult(helper, "fleet_command", ModItems.FLEET_COMMAND.get(), 1);

        assertRecipeResult(helper, "abyssium", ModItems.ABYSSIUM.get(), 1);

        assertRecipeResult(helper, "repair_bucket", ModItems.REPAIR_BUCKET.get(), 1);

        // Grudge compression chain and its reverse expansion.
        assertShapedRecipe(helper, "grudge_block", ModItems.GRUDGE_BLOCK.get(), 3, 3);
        // Breaking a grudge block gives back the nine grudge that one shaped craft consumes.
        assertRecipeResult(helper, "grudge_from_block", ModItems.GRUDGE.get(), 9);
        assertShapedRecipe(helper, "compressed_grudge_block",
                     ModItems.COMPRESSED_GRUDGE_BLOCK.get(), 3, 3);
        assertRecipeResult(helper, "grudge_blocks_from_compressed",
                     ModItems.GRUDGE_BLOCK.get(), 9);

        // Sublimated Grudge: 8 Experience Bottles surrounding a Grudge core, plus its
        // block compression and inverse expansion recipe chain.
        assertShapedRecipe(helper, "sublimated_grudge",
                     ModItems.SUBLIMATED_GRUDGE.get(), 3, 3);
        final ShapedRecipe sublimatedRecipe = (ShapedRecipe) helper.getLevel()
                .getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath(
                        "shincolle",
                        "sublimated_grudge"
                ))
                .orElseThrow()
                .value();
        // Ingredients are listed row by row, so index 4 of the nine is the center cell of the 3x3
        // grid.
        helper.assertTrue(sublimatedRecipe.getIngredients().get(4).test(
                        new ItemStack(ModItems.GRUDGE.get())),
                "Sublimated Grudge recipe did not keep Grudge in the center");
        // The other eight cells (0 to 3 and 5 to 8) must all accept an experience bottle.
        for (int slot = 0; slot < 9; ++slot) {
            if (slot != 4) {
                helper.assertTrue(sublimatedRecipe.getIngredients().get(slot).test(
                                new ItemStack(Items.EXPERIENCE_BOTTLE)),
                        "Sublimated Grudge recipe did not surround Grudge with eight experience bottles");
            }
        }
        assertShapedRecipe(helper, "sublimated_grudge_block",
                     ModItems.SUBLIMATED_GRUDGE_BLOCK.get(), 3, 3);
        assertRecipeResult(helper, "sublimated_grudge_from_block",
                     ModItems.SUBLIMATED_GRUDGE.get(), 9);

        // One waypoint craft gives 16 waypoints.
        assertRecipeResult(helper, "waypoint", ModItems.WAYPOINT.get(), 16);
        assertShapedRecipe(helper, "target_wrench", ModItems.TARGET_WRENCH.get(), 3, 3);
        assertRecipeResult(helper, "modernization_toolkit",
                     ModItems.MODERNIZATION_TOOLKIT.get(), 1);
        assertRecipeResult(helper, "training_book", ModItems.TRAINING_BOOK.get(), 1);
        assertShapedRecipe(helper, "crane", ModItems.CRANE.get(), 3, 3);

        assertShapedRecipe(helper, "pointer_staff",
                     ModItems.POINTER_STAFF.get(), 3, 3);

        // Repair goddess and its alternate recipe.
        assertShapedRecipe(helper, "repair_goddess", ModItems.REPAIR_GODDESS.get(), 3, 3);
        assertShapedRecipe(helper, "repair_goddess_alternate",
                     ModItems.REPAIR_GODDESS.get(), 3, 3);

        // The Grudge compression blocks carry the pickaxe tool tag.
        helper.assertTrue(ModBlocks.GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
                        && ModBlocks.COMPRESSED_GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE),
                "Grudge compression blocks did not load their mining-tool tags");

        // The sublimated block carries its beacon, mining, light and resistance contract.
        helper.assertTrue(ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL)
                        && ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.BEACON_BASE_BLOCKS)
                        && ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get().defaultBlockState()
                        .getLightEmission() == 15
                        && ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get()
                        .getExplosionResistance() == 200.0F,
                "Sublimated Grudge Block did not retain its shovel, beacon, light, and resistance contract");

        assertSelfDroppingBlock(helper, ModBlocks.GRUDGE_BLOCK.get(),
                new BlockPos(2, 2, 0));
        assertSelfDroppingBlock(helper, ModBlocks.COMPRESSED_GRUDGE_BLOCK.get(),
                new BlockPos(3, 2, 0));
        assertSelfDroppingBlock(helper, ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get(),
                new BlockPos(4, 2, 0));

        // The ore block is registered under its expected ID and sizes 4 to 7 have
        // both configured and placed features.
        final ResourceLocation oreId = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "polymetal_ore"
        );
        // The block's registry key must equal shincolle:polymetal_ore exactly.
        helper.assertTrue(oreId.equals(BuiltInRegistries.BLOCK.getKey(
                    ModBlocks.POLYMETAL_ORE.get())),
                "Polymetal ore block was not registered with the expected ID");
        for (int size = 4; size <= 7; ++size) {
            final ResourceLocation configuredId = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "polymetal_ore_" + size
            );
            final ResourceLocation placedId = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "polymetal_ore_ocean_" + size
            );
            helper.assertTrue(helper.getLevel().registryAccess()
                        .registryOrThrow(Registries.CONFIGURED_FEATURE)
                        .containsKey(configuredId),
                    "Polymetal configured feature of size " + size + " was not loaded");
            final var placedFeatures = helper.getLevel().registryAccess()
                    .registryOrThrow(Registries.PLACED_FEATURE);
            // Each size must be in the placed-feature registry under both names: the plain
            // "polymetal_ore_N" and the ocean "polymetal_ore_ocean_N".
            helper.assertTrue(placedFeatures.containsKey(configuredId)
                        && placedFeatures.containsKey(placedId),
                    "Polymetal placed features of size " + size + " were not loaded");
        }
        helper.assertTrue(ModBlocks.POLYMETAL_ORE.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
                        && ModBlocks.POLYMETAL_ORE.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL),
                "Polymetal ore did not load its mining-tool tags");
        // The ore sits at x 0 and the self-dropping blocks at x 2 to 4 on the same row, so none of
        // them overwrite each other.
        final BlockPos orePos = helper.absolutePos(new BlockPos(0, 2, 0));
        helper.getLevel().setBlockAndUpdate(orePos, ModBlocks.POLYMETAL_ORE.get().defaultBlockState());
        // Drops are rolled with no entity or block entity, using an unenchanted iron pickaxe. That
        // tool meets the stone-tool requirement, so the loot table must give one to two polymetal,
        // never zero.
        final List<ItemStack> oreDrops = Block.getDrops(helper.getLevel().getBlockState(orePos), helper.getLevel(), orePos, null, null, new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(oreDrops.size() == 1 && oreDrops.get(0).is(ModItems.POLYMETAL.get())
                        && oreDrops.get(0).getCount() >= 1
                        && oreDrops.get(0).getCount() <= 2,
                "Polymetal ore loot table did not return one or two polymetal");
        helper.succeed();
    }

        @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "waypoint_linking",
            skyAccess = true
        )
        public static void targetWrenchLinksOwnedWaypointsAndStatePersists(GameTestHelper helper) {
        final BlockPos firstPos = helper.absolutePos(new BlockPos(1, 2, 1));
        final BlockPos secondPos = helper.absolutePos(new BlockPos(9, 2, 1));
        helper.getLevel().setBlockAndUpdate(firstPos, ModBlocks.WAYPOINT.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(secondPos, ModBlocks.WAYPOINT.get().defaultBlockState());
        final WaypointBlockEntity first = (WaypointBlockEntity) helper.getLevel()
            .getBlockEntity(firstPos);
        final WaypointBlockEntity second = (WaypointBlockEntity) helper.getLevel()
            .getBlockEntity(secondPos);

        // A missing block entity means the waypoint block did not create one; the check fails the
        // test with a clear message instead of a later null dereference.
        if (first == null || second == null) {
            throw new AssertionError("Waypoint block entities were not created");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        final ServerPlayer nonOwner = addFakePlayer(helper);
        // Both waypoints belong to the same owner so that linking is allowed; the second player
        // owns neither.
        first.setOwner(owner.getUUID());
        second.setOwner(owner.getUUID());

        final ItemStack wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // Sneaking makes the first use store the first waypoint and the second use link to it. It
        // is switched off again before the next use, which must take the non-sneaking path.
        owner.setShiftKeyDown(true);
        final InteractionResult storeFirst = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(firstPos), Direction.UP, firstPos, false)
        ));
        final InteractionResult linkSecond = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(secondPos), Direction.UP, secondPos, false)
        ));
        owner.setShiftKeyDown(false);
        // A successful link must also clear the stored selection from the wrench stack, so a later
        // sneak-use starts a new link.
        helper.assertTrue(storeFirst.consumesAction() && linkSecond.consumesAction()
            && first.next().filter(secondPos::equals).isPresent()
            && second.previous().filter(firstPos::equals).isPresent()
            && StackData.get(wrench) == null,
            "Target Wrench did not store, link, and clear its per-stack waypoint selection");

        final InteractionResult configureSecond = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(secondPos), Direction.UP, secondPos, false)
        ));
        // One non-sneaking use moves a waypoint from its initial stay mode to mode 1 with 100
        // ticks.
        helper.assertTrue(configureSecond.consumesAction() && second.stayMode() == 1
            && second.stayTicks() == 100,
            "Target Wrench did not advance the legacy waypoint stay-time sequence");

        final ItemStack foreignWrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        nonOwner.setItemInHand(InteractionHand.MAIN_HAND, foreignWrench);
        final InteractionResult denied = foreignWrench.useOn(new UseOnContext(
            nonOwner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(secondPos), Direction.UP, secondPos, false)
        ));
        // A non-owner's use must return FAIL and leave stay mode at 1. The non-owner must also get
        // zero mining progress, while the owner still gets some.
        helper.assertTrue(denied == InteractionResult.FAIL
            && second.stayMode() == 1
            && ModBlocks.WAYPOINT.get().defaultBlockState().getDestroyProgress(
                nonOwner, helper.getLevel(), secondPos) == 0.0F
            && ModBlocks.WAYPOINT.get().defaultBlockState().getDestroyProgress(
                owner, helper.getLevel(), secondPos) > 0.0F,
            "Non-owner changed or could mine an owned waypoint");

        // The round trip goes through a new block entity that is never placed, so owner and link
        // can only come from the saved tag.
        final CompoundTag saved = first.saveWithFullMetadata(helper.getLevel().registryAccess());
        final WaypointBlockEntity restored = new WaypointBlockEntity(
            firstPos,
            ModBlocks.WAYPOINT.get().defaultBlockState()
        );
        restored.loadAdditional(saved, helper.getLevel().registryAccess());
        helper.assertTrue(restored.isOwnedBy(owner.getUUID())
            && restored.next().filter(secondPos::equals).isPresent(),
            "Waypoint owner and link did not survive NBT round-trip");
        // Fake players are removed before succeeding so they do not stay in the shared level.
        owner.discard();
        nonOwner.discard();
        helper.succeed();
        }

        private static List<InazumaEntity> pointerFleet(GameTestHelper helper,
                                                                                                      ServerPlayer admiral,
                                                                                                      int count) {
        // Throws if the admiral has no capability, because the roster is required. Fleet 0 is
        // selected before ships are assigned to its slots.
        final var roster = AdmiralCapabilities.get(admiral)
            .orElseThrow(IllegalStateException::new).fleetRoster();
        roster.selectFleet(0);
        final List<InazumaEntity> ships = new ArrayList<>();
        for (int slot = 0; slot < count; ++slot) {
            final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (ship == null) {
                throw new AssertionError("Failed to create pointer test ship");
            }

            ship.setOwnerUUID(admiral.getUUID());
            // Slot n is placed n blocks along x from the admiral's column, so the ships never
            // share a spot.
            ship.setPos(helper.absoluteVec(new Vec3(1.5D + slot, 2.0D, 1.5D)));
            // Without gravity, ships stay at their set height while the goals and commands are
            // checked.
            ship.setNoGravity(true);
            helper.getLevel().addFreshEntity(ship);
            // The ship's fleet slot equals its index in the returned list.
            roster.assign(0, slot, ship.getUUID());
            ships.add(ship);
        }
        return ships;
        }

        private static AdmiralFleetRoster pointerRoster(
            ServerPlayer admiral) {
        return AdmiralCapabilities.get(admiral).orElseThrow(IllegalStateException::new)
            .fleetRoster();
        }

        @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "pointer_command",
            skyAccess = true
        )
        public static void pointerStaffMovesTheModesShipsAndPersistsGuardMode(
            GameTestHelper helper
        ) {
        final ServerPlayer admiral = addFakePlayer(helper);
        admiral.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        final List<InazumaEntity> ships = pointerFleet(helper, admiral, 2);
        final var roster = pointerRoster(admiral);
        final BlockPos target = helper.absolutePos(new BlockPos(10, 2, 2));
        // Pointer mode 0 is single mode; mode 1 is used further down for group mode.
        final int single = 0;

        // Only ship 0 is selected, so single mode must leave ship 1 with no position command.
        roster.setSelected(0, 0, true);
        PointerCommands.move(admiral, single, target, false);
        helper.assertTrue(ships.get(0).commandedPosition().filter(target::equals).isPresent()
                        && ships.get(0).commandAllowsCombat()
                        && !ships.get(1).hasPositionCommand(),
                    "Single mode did not send only the selected ship to guard");

        final FollowOwnerGoal follow = new FollowOwnerGoal(
            ships.get(0), 1.0D, 4.0F, 2.0F);
        // While a position command is set, following the owner must be blocked and the
        // position-command goal must be able to start.
        helper.assertTrue(!follow.canUse()
                        && new PositionCommandGoal(ships.get(0), 1.0D).canUse(),
                    "Position command did not suppress follow and activate movement");

        // Sending the same target again cancels the order instead of repeating it.
        PointerCommands.move(admiral, single, target, false);
        helper.assertTrue(!ships.get(0).hasPositionCommand(),
                    "The same spot did not cancel the order");
        // The final true argument gives a move-only order, so combat must stay disallowed after
        // this.
        PointerCommands.move(admiral, single, target, true);

        final Zombie hostile = EntityType.ZOMBIE.create(helper.getLevel());
        // A hostile one block away, set as target, gives both attack goals a reason to start; the
        // move-only order must still stop them.
        hostile.setPos(ships.get(0).getX() + 1.0D, ships.get(0).getY(), ships.get(0).getZ());
        helper.getLevel().addFreshEntity(hostile);
        ships.get(0).setTarget(hostile);
        helper.assertTrue(!ships.get(0).commandAllowsCombat()
                        && !new ShipMeleeAttackGoal(ships.get(0), 1.0D, true).canUse()
                        && !new LightRangedAttackGoal(ships.get(0), 1.0D).canUse(),
                    "Move-only order allowed combat goals");

        // Saving and loading into a new, unspawned ship checks that both the position and the
        // move-only flag persist in entity NBT.
        final CompoundTag saved = ships.get(0).saveWithoutId(new CompoundTag());
        final InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        restored.load(saved);
        helper.assertTrue(restored.commandedPosition().filter(target::equals).isPresent()
                        && !restored.commandAllowsCombat(),
                    "Position or move-only mode did not survive Entity NBT");

        // Selecting ship 1 as well lets group mode 1 send every selected ship to the same block.
        roster.setSelected(0, 1, true);
        PointerCommands.move(admiral, 1, target.east(), false);
        helper.assertTrue(ships.stream().allMatch(
                        s -> s.commandedPosition().filter(target.east()::equals).isPresent()),
                    "Group mode did not move every selected ship");

        // Formation 1 on fleet 0 must block single-mode moves. It is reset to 0 right after so the
        // roster is left unchanged.
        roster.setFormation(0, 1);
        PointerCommands.move(admiral, single, target.west(), false);
        helper.assertTrue(!ships.get(0).commandedPosition()
                        .filter(target.west()::equals).isPresent(),
                    "A ship in formation moved on its own");
        roster.setFormation(0, 0);

        hostile.discard();
        restored.discard();
        ships.forEach(s -> {
            // Ship UUIDs are removed from the roster before the entities are discarded, so the
            // admiral's fleet is not left pointing at dead ships.
            roster.clear(s.getUUID());
            s.discard();
        });
        admiral.discard();
        helper.succeed();
    }

  /** Adds, selects, removes and persists fleet ships and cycles the pointer staff modes. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "pointer_fleet", skyAccess = true)
  public static void pointerStaffEditsTheFleetAndSwitchesModesLikeLegacy(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var roster = pointerRoster(admiral);
    roster.selectFleet(0);
    var ships = new ArrayList<InazumaEntity>();
    for (int index = 0; index < 3; index++) {
      var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
      ship.setOwnerUUID(admiral.getUUID());
      ship.setPos(helper.absoluteVec(new Vec3(2.5 + index, 2.0, 2.5)));
      ship.setNoGravity(true);
      helper.getLevel().addFreshEntity(ship);
      ships.add(ship);
    }
    // Mode values passed to PointerCommands: 0 adds or selects one ship, 1 toggles selection per
    // ship; 2 (used in later tests) acts on the whole fleet.
    final int single = 0, group = 1;
    try {
      PointerCommands.addOrSelect(admiral, ships.get(0), single);
      PointerCommands.addOrSelect(admiral, ships.get(1), single);
      // Single mode adds each clicked ship and moves the selection to the latest one, so only slot
      // 1 is selected after two adds.
      helper.assertTrue(roster.slotOf(0, ships.get(0).getUUID()).isPresent() && roster.slotOf(0, ships.get(1).getUUID()).isPresent()
              && !roster.isSelected(0, 0) && roster.isSelected(0, 1), "Adding in single mode did not move the selection");
      PointerCommands.addOrSelect(admiral, ships.get(0), single);
      helper.assertTrue(roster.isSelected(0, 0) && !roster.isSelected(0, 1), "Left click did not select a listed ship");
      // Before this step slot 0 is selected and slot 1 is not. Group mode toggles each clicked
      // ship once, so the two selections swap.
      PointerCommands.addOrSelect(admiral, ships.get(1), group);
      PointerCommands.addOrSelect(admiral, ships.get(0), group);
      helper.assertTrue(!roster.isSelected(0, 0) && roster.isSelected(0, 1), "Group mode did not toggle selections");
      // Slot 1 is made the only selection first, so the removal must hand the selection to the one
      // ship left in slot 0.
      PointerCommands.addOrSelect(admiral, ships.get(1), single);
      PointerCommands.removeShip(admiral, ships.get(1), single);
      helper.assertTrue(roster.slotOf(0, ships.get(1).getUUID()).isEmpty() && roster.isSelected(0, 0), "Removing the selected ship did not select another");

      var wand = new ItemStack(ModItems.POINTER_STAFF.get());
      admiral.setItemInHand(InteractionHand.MAIN_HAND, wand);
      // A fresh staff starts in mode single, so three cycles visit group, 2, and then return to
      // single.
      for (int expected : new int[] { group, 2, single }) {
        PointerCommands.cycleMode(admiral, wand, PointerStaffItem.mode(wand));
        helper.assertTrue(PointerStaffItem.mode(wand) == expected, "Mode cycle differs from legacy");
      }
      PointerCommands.cycleFormation(admiral);
      // Only one ship is listed at this point, so the formation must stay 0.
      helper.assertTrue(roster.formation(0) == 0, "A formation was set with fewer than five ships");
      PointerCommands.clearFleet(admiral);
      helper.assertTrue(roster.slotOf(0, ships.get(0).getUUID()).isEmpty(), "Clearing left a ship in the fleet");

      // Slot 3 is used with slots 0 to 2 empty, so the save round-trip must keep a selection that
      // is not in the first slot.
      roster.assign(0, 3, ships.get(2).getUUID());
      roster.setSelected(0, 3, true);
      var restored = new AdmiralFleetRoster();
      restored.load(roster.save());
      helper.assertTrue(restored.isSelected(0, 3), "Pointer selection did not survive saving");
    } finally {
      // Each UUID is cleared from the roster before its ship is discarded, so no roster entry
      // points at a removed entity.
      ships.forEach(ship -> {
        roster.clear(ship.getUUID());
        ship.discard();
      });
      admiral.discard();
    }
    // This runs only after the finally block, so a failed assertion ends the test before it can
    // succeed.
    helper.succeed();
  }

  /** An ordered ship must keep its post instead of acquiring any nearby mob. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 120, batch = "pointer_fleet", skyAccess = true)
  public static void anOrderedShipKeepsToItsPostInsteadOfChasing(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var ships = pointerFleet(helper, admiral, 1);
    var ship = ships.get(0);
    var roster = pointerRoster(admiral);
    var prey = EntityType.SPIDER.create(helper.getLevel());
    prey.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 6.5)));
    // With no AI the spider stays at its spawn point, well away from the post the ship is ordered
    // to.
    prey.setNoAi(true);
    helper.getLevel().addFreshEntity(prey);
    try {
      PointerCommands.addOrSelect(admiral, ship, 0);
      ship.setTarget(prey);
      var post = helper.absolutePos(new BlockPos(1, 2, 9));
      PointerCommands.move(admiral, 0, post, false);
      helper.assertTrue(ship.commandedPosition().filter(post::equals).isPresent(), "The ship took no order");
      // The target is set again after the move order, so the check covers a ship that still has
      // live prey, not one whose target the order cleared.
      ship.setTarget(prey);
      // The goals get 40 ticks to run. Any running goal whose diagnostic text contains "Melee"
      // counts as chasing.
      helper.runAtTickTime(40, () -> {
        helper.assertTrue(ship.runningGoalDiagnostics().stream().noneMatch(goal -> goal.contains("Melee")),
            "An ordered ship chased a distant mob: " + ship.runningGoalDiagnostics());
        prey.discard();
        ships.forEach(item -> {
          roster.clear(item.getUUID());
          item.discard();
        });
        admiral.discard();
        helper.succeed();
      });
    } catch (RuntimeException failure) {
      prey.discard();
      ships.forEach(item -> {
        roster.clear(item.getUUID());
        item.discard();
      });
      admiral.discard();
      throw failure;
    }
  }

  /** Issuing a move or escort order must take a waiting ship off its bench. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "pointer_fleet", skyAccess = true)
  public static void orderedShipsStopWaitingSoTheyActuallyMove(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var ships = pointerFleet(helper, admiral, 1);
    var ship = ships.get(0);
    var roster = pointerRoster(admiral);
    try {
      final int single = 0;
      PointerCommands.addOrSelect(admiral, ship, single);
      // The wait flag is set right before each order, so the move and the escort order must each
      // clear it themselves.
      ship.setOrderedToWait(true);
      var target = helper.absolutePos(new BlockPos(1, 2, 9));
      PointerCommands.move(admiral, single, target, false);
      helper.assertTrue(ship.commandedPosition().filter(target::equals).isPresent() && !ship.isOrderedToWait(),
          "A waiting ship kept waiting after a move order: waiting=" + ship.isOrderedToWait()
              + " target=" + ship.commandedPosition().orElse(null));

      var escort = EntityType.PIG.create(helper.getLevel());
      escort.setPos(admiral.position().add(2, 0, 0));
      helper.getLevel().addFreshEntity(escort);
      ship.setOrderedToWait(true);
      PointerCommands.guardEntity(admiral, single, escort);
      helper.assertTrue(escort.equals(ship.guardedEntity()) && !ship.isOrderedToWait(),
          "A waiting ship kept waiting after an escort order");
      escort.discard();
    } finally {
      ships.forEach(item -> {
        roster.clear(item.getUUID());
        item.discard();
      });
      admiral.discard();
    }
    helper.succeed();
  }

  /** Legacy follower math, formation toggle, position guard and the special sitting fleet command. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "pointer_fleet", skyAccess = true)
  public static void pointerStaffFormationGuardAndSitFollowLegacy(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var ships = pointerFleet(helper, admiral, 5);
    var roster = pointerRoster(admiral);
    try {
      final int formationMode = 2;
      // Five listed ships are enough for cycleFormation to move from formation 0 to 1.
      PointerCommands.cycleFormation(admiral);
      helper.assertTrue(roster.formation(0) == 1, "Five ships could not take a formation");
      var target = helper.absolutePos(new BlockPos(1, 2, 12));
      PointerCommands.move(admiral, formationMode, target, false);
      var admiralShip = ships.get(0);
      helper.assertTrue(admiralShip.commandedPosition().filter(target::equals).isPresent(), "The flagship did not take the target");
      // Horizontal vector from the flagship to the target's block center. For example, a flagship
      // 9 blocks short of the target on z gives (0, 9), length 9, unit vector (0, 1).
      double screenX = target.getX() + 0.5 - admiralShip.getX(), screenZ = target.getZ() + 0.5 - admiralShip.getZ();
      double length = Math.sqrt(screenX * screenX + screenZ * screenZ);
      for (int slot = 1; slot < ships.size(); slot++) {
        // Each follower's post is the target's bottom center plus the layout offset for its slot
        // and facing, floored to a block by containing().
        var expected = BlockPos.containing(Vec3.atBottomCenterOf(target)
          .add(FleetFormationLayout.offset(roster.formation(0), slot,
            screenX / length, screenZ / length)));
        var actual = ships.get(slot).commandedPosition().orElse(null);
        helper.assertTrue(expected.equals(actual), "Formation slot " + slot + " expected " + expected + " got " + actual);
      }

      // The formation is reset to 0 so the guard and sit checks below do not involve formation
      // placement.
      roster.setFormation(0, 0);
      var escort = EntityType.PIG.create(helper.getLevel());
      escort.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 6.5)));
      escort.setNoAi(true);
      helper.getLevel().addFreshEntity(escort);
      // Only slot 1 is selected, so the single-mode guard order reaches that ship alone.
      roster.clearSelection(0);
      roster.setSelected(0, 1, true);
      final int single = 0;
      PointerCommands.guardEntity(admiral, single, escort);
      var shadowing = ships.get(1);
      // A guard order also turns off the ship's own combat and syncs the guarded entity id to
      // clients.
      helper.assertTrue(shadowing.guardedEntity() == escort && !shadowing.commandAllowsCombat()
        && shadowing.syncedGuardedEntityId() == escort.getId(), "The selected ship did not guard the entity");
      // The pig moves 5 blocks, and one aiStep must move the commanded position to within 2 blocks
      // of it (distSqr at most 4).
      escort.setPos(escort.getX() + 5.0, escort.getY(), escort.getZ());
      shadowing.aiStep();
      helper.assertTrue(shadowing.commandedPosition().filter(position -> position.distSqr(escort.blockPosition()) <= 4).isPresent(),
        "The guarding ship did not keep its position on the moving entity");
      // Giving the same guard order again toggles it off and also drops the position command.
      PointerCommands.guardEntity(admiral, single, escort);
      helper.assertTrue(shadowing.guardedEntity() == null && !shadowing.hasPositionCommand(), "Guarding the same entity again did not end it");

      // In mode 2, sitting any listed ship seats the whole fleet, not just the one clicked.
      PointerCommands.toggleSit(admiral, formationMode, ships.get(2));
      helper.assertTrue(ships.stream().allMatch(PlayableShipEntity::isOrderedToWait), "Formation mode did not seat the whole fleet");
      // Once ship 4 is out of the roster, toggling it only affects that ship: it stands while the
      // listed ships stay seated.
      roster.clear(ships.get(4).getUUID());
      PointerCommands.toggleSit(admiral, formationMode, ships.get(4));
      helper.assertTrue(!ships.get(4).isOrderedToWait() && ships.get(0).isOrderedToWait(), "A ship outside the fleet did not stand alone");
      escort.discard();
    } finally {
      // The formation is reset here as well, because an assertion can fail before line 197 runs.
      roster.setFormation(0, 0);
      ships.forEach(ship -> {
        roster.clear(ship.getUUID());
        ship.discard();
      });
      admiral.discard();
    }
    helper.succeed();
  }

  /** An owned ship takes the wrench selection as a patrol command and then patrols between linked waypoints on land. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 180, batch = "waypoint_patrol", skyAccess = true)
  public static void ownedShipConsumesWaypointSelectionAndPatrolsOnLand(GameTestHelper helper) {
    prepareCappedMovementFixture(helper, -1, 13, -1, 5, 8);
    var first = helper.absolutePos(new BlockPos(2, 1, 2));
    var second = helper.absolutePos(new BlockPos(10, 1, 2));
    // A 13 by 5 stone floor under both waypoints keeps the patrol on land.
    for (int x = 0; x <= 12; x++) {
      for (int z = 0; z <= 4; z++) {
        helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
      }
    }
    helper.getLevel().setBlockAndUpdate(first, ModBlocks.WAYPOINT.get().defaultBlockState());
    helper.getLevel().setBlockAndUpdate(second, ModBlocks.WAYPOINT.get().defaultBlockState());
    var firstPoint = (WaypointBlockEntity) helper.getLevel().getBlockEntity(first);
    var secondPoint = (WaypointBlockEntity) helper.getLevel().getBlockEntity(second);
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (firstPoint == null || secondPoint == null || ship == null) {
      throw new AssertionError("Failed to create waypoint patrol fixtures");
    }
    var owner = addFakePlayer(helper);
    owner.setPos(helper.absoluteVec(new Vec3(12.5, 1.0, 4.5)));
    firstPoint.setOwner(owner.getUUID());
    secondPoint.setOwner(owner.getUUID());
    firstPoint.linkTo(secondPoint);
    ship.setOwnerUUID(owner.getUUID());
    // A follow range of 0 and clearing the target every tick keep the ship from being pulled into
    // combat, so only the patrol moves it.
    ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0);
    ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 3.5)));
    helper.getLevel().addFreshEntity(ship);
    helper.onEachTick(() -> ship.setTarget(null));

    var wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
    owner.setItemInHand(InteractionHand.MAIN_HAND, wrench);
    // The wrench is used while sneaking to store the first waypoint in its stack data. The
    // interaction that follows must consume that data (StackData becomes null).
    owner.setShiftKeyDown(true);
    wrench.useOn(new UseOnContext(owner, InteractionHand.MAIN_HAND,
      new BlockHitResult(Vec3.atCenterOf(first), Direction.UP, first, false)));
    owner.setShiftKeyDown(false);
    var command = ship.interact(owner, InteractionHand.MAIN_HAND);
    helper.assertTrue(command.consumesAction() && ship.hasWaypointPatrol()
      && ship.waypointTarget().filter(first::equals).isPresent() && StackData.get(wrench) == null,
      "Owned ship did not consume the wrench selection as a patrol command");
    // succeedWhen keeps retrying these assertions until the timeout, so the ship has up to 180
    // ticks to reach the first waypoint and switch to the second.
    helper.succeedWhen(() -> {
      helper.assertTrue(ship.waypointTarget().filter(second::equals).isPresent(),
        "Waiting for waypoint patrol to advance: target=" + ship.waypointTarget()
          + ", position=" + helper.relativeVec(ship.position())
          + ", wait=" + ship.isOrderedToWait()
          + ", navigationDone=" + ship.getNavigation().isDone());
      var saved = new CompoundTag();
      ship.addAdditionalSaveData(saved);
      var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
      if (restored == null) throw new AssertionError("Failed to restore patrol ship");
      restored.readAdditionalSaveData(saved);
      // The last waypoint has to be saved as well as the target, because it records which way the
      // patrol is heading.
      helper.assertTrue(restored.waypointTarget().filter(second::equals).isPresent()
        && restored.lastWaypoint().filter(first::equals).isPresent(),
        "Waypoint patrol target and direction did not survive NBT round-trip");
      ship.discard();
      owner.discard();
      helper.succeed();
    });
  }

  /** The toolkit raises the remaining axis, every effective attribute changes with modernization, and levels persist. */
  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "modernization", skyAccess = true)
  public static void modernizationToolkitAppliesAllSixEffectiveAttributesAndPersists(GameTestHelper helper) {
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null) {
      throw new AssertionError("Failed to create modernization ship");
    }
    var owner = addFakePlayer(helper);
    var intruder = addFakePlayer(helper);
    ship.setOwnerUUID(owner.getUUID());
    helper.getLevel().addFreshEntity(ship);
    // The ship gets as much experience as an int can hold before the toolkit is used.
    ship.addShipExperience(Integer.MAX_VALUE);

    // Every axis is at 3 except health at 2, so exactly one axis can be raised. The stack of 2
    // checks that only one toolkit is used.
    var almostFull = new ShipModernization();
    for (var axis : ShipModernization.Axis.values()) almostFull.setLevel(axis, 3);
    almostFull.setLevel(ShipModernization.Axis.HEALTH, 2);
    ship.setModernization(almostFull);
    var kit = new ItemStack(ModItems.MODERNIZATION_TOOLKIT.get(), 2);
    owner.setItemInHand(InteractionHand.MAIN_HAND, kit);
    var successInteraction = ship.interact(owner, InteractionHand.MAIN_HAND);
    helper.assertTrue(successInteraction.consumesAction() && kit.getCount() == 1
      && ship.modernizationLevel(ShipModernization.Axis.HEALTH) == 3,
      "Modernization Toolkit did not upgrade the only available axis atomically");

    double maxHealth = ship.getMaxHealth();
    double melee = ship.effectiveMeleeDamage();
    double movement = ship.getAttributeValue(Attributes.MOVEMENT_SPEED);
    double lightRange = ship.maximumLightAttackRange();
    int meleeCooldown = ship.meleeAttackCooldownTicks();
    int lightCooldown = ship.lightAttackCooldownTicks();
    double defense = ship.combatStats().defense();
    var fullyModernized = ship.modernization();
    float protectedCombatDamage = ShipDamageRules.reduceByDefense(
      4.0F, (float) ship.combatStats().defense(), 0.5F);
    var origin = new ShipModernization();
    ship.setModernization(origin);
    // Health is reset to the lower, unmodernized maximum before the baseline values are read.
    ship.setHealth(ship.getMaxHealth());
    ship.invulnerableTime = 0;
    float unprotectedCombatDamage = ShipDamageRules.reduceByDefense(
      4.0F, (float) ship.combatStats().defense(), 0.5F);
    // Cooldowns fall as modernization rises, so they are compared the other way round. Movement
    // only has to not drop here, since the combined set may sit at the speed cap; the separate
    // fixture below checks the movement axis on its own.
    helper.assertTrue(maxHealth > ship.getMaxHealth() && melee > ship.effectiveMeleeDamage()
        && movement >= ship.getAttributeValue(Attributes.MOVEMENT_SPEED)
        && lightRange > ship.maximumLightAttackRange()
        && meleeCooldown < ship.meleeAttackCooldownTicks()
        && lightCooldown < ship.lightAttackCooldownTicks()
        && defense > ship.combatStats().defense()
        && protectedCombatDamage < unprotectedCombatDamage,
      "One or more modernization axes did not change its effective gameplay value: health="
        + maxHealth + "/" + ship.getMaxHealth()
        + ", attack=" + melee + "/" + ship.effectiveMeleeDamage()
        + ", movement=" + movement + "/" + ship.getAttributeValue(Attributes.MOVEMENT_SPEED)
        + ", range=" + lightRange + "/" + ship.maximumLightAttackRange()
        + ", meleeCooldown=" + meleeCooldown + "/" + ship.meleeAttackCooldownTicks()
        + ", lightCooldown=" + lightCooldown + "/" + ship.lightAttackCooldownTicks()
        + ", defense=" + defense + "/" + ship.combatStats().defense()
        + ", damage=" + protectedCombatDamage + "/" + unprotectedCombatDamage);
    var campaignMovement = InazumaEntity.class.cast(
        ModEntities.INAZUMA.get().create(helper.getLevel()));
    if (campaignMovement == null) {
      throw new AssertionError("Failed to create movement modernization fixture");
    }
    double originalMovement = campaignMovement.getAttributeValue(Attributes.MOVEMENT_SPEED);
    var movementOnly = new ShipModernization();
    movementOnly.setLevel(ShipModernization.Axis.MOVEMENT, 3);
    campaignMovement.setModernization(movementOnly);
    helper.assertTrue(campaignMovement.getAttributeValue(Attributes.MOVEMENT_SPEED) > originalMovement,
      "Movement modernization had no effect below the legacy MOV cap");
    campaignMovement.discard();
    ship.setModernization(fullyModernized); // Reapply the six-axis set for the persistence path.

    var saved = new CompoundTag();
    ship.addAdditionalSaveData(saved);
    var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (restored == null) {
      throw new AssertionError("Failed to restore modernization ship");
    }
    restored.readAdditionalSaveData(saved);
    for (var axis : ShipModernization.Axis.values()) {
      helper.assertTrue(restored.modernizationLevel(axis) == 3,
        "Modernization axis did not survive entity NBT: " + axis);
    }
    var menu = new ShipEquipmentMenu(19, owner.getInventory(), ship);
    // The menu indexes the six axes as 0 to 5.
    for (int axis = 0; axis < 6; axis++) {
      helper.assertTrue(menu.modernizationLevel(axis) == 3,
        "Modernization axis was not exposed through menu data: " + axis);
    }

    var foreignKit = new ItemStack(ModItems.MODERNIZATION_TOOLKIT.get());
    intruder.setItemInHand(InteractionHand.MAIN_HAND, foreignKit);
    // A non-owner gets CONSUME back, but the toolkit stack is left unchanged.
    helper.assertTrue(ship.interact(intruder, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME
        && foreignKit.getCount() == 1,
      "Non-owner consumed a Modernization Toolkit");
    // Every axis is now at 3, so another toolkit must be refused without using up the item.
    var cappedKit = new ItemStack(ModItems.MODERNIZATION_TOOLKIT.get());
    owner.setItemInHand(InteractionHand.MAIN_HAND, cappedKit);
    helper.assertTrue(ship.interact(owner, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME
        && cappedKit.getCount() == 1,
      "Fully modernized ship consumed another toolkit");
    ship.discard();
    owner.discard();
    intruder.discard();
    helper.succeed();
  }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "crane_transport",
        skyAccess = true
    )
    public static void ownedCranePairsContainerAndTransfersCargoBothDirections(final GameTestHelper helper) {
        final BlockPos cranePos = helper.absolutePos(new BlockPos(4, 4, 2));
        final BlockPos chestPos = helper.absolutePos(new BlockPos(8, 1, 2));
        final BlockPos nextPos = helper.absolutePos(new BlockPos(12, 1, 2));
        helper.getLevel().setBlockAndUpdate(cranePos, ModBlocks.CRANE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(nextPos, ModBlocks.WAYPOINT.get().defaultBlockState());
        final CraneBlockEntity crane = (CraneBlockEntity) helper.getLevel().getBlockEntity(cranePos);
        final BlockEntity chest = helper.getLevel().getBlockEntity(chestPos);
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        // EntityType.create and getBlockEntity can return null, so the test fails fast before any
        // setup that depends on them.
        if (crane == null || chest == null || ship == null) {
            throw new AssertionError("Failed to create crane transport fixtures");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        final ServerPlayer nonOwner = addFakePlayer(helper);
        crane.setOwner(owner.getUUID());
        final WaypointBlockEntity nextWaypoint = (WaypointBlockEntity) helper.getLevel().getBlockEntity(nextPos);
        if (nextWaypoint == null) {
            throw new AssertionError("Failed to create Crane route endpoint");
        }
        nextWaypoint.setOwner(owner.getUUID());
        crane.setNextNode(nextPos);
        ship.setOwnerUUID(owner.getUUID());
        // With AI off, the patrol goal below runs only when the test ticks it, and the ship stays
        // where it is placed next to the crane.
        ship.setNoAi(true);
        ship.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        final ItemStack wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // The wrench pairs only while the owner sneaks. The first use targets the crane and the
        // second targets the chest, and the wrench must hold no StackData afterwards.
        owner.setShiftKeyDown(true);
        final InteractionResult first = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(cranePos), Direction.UP, cranePos, false)
        ));
        final InteractionResult second = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(chestPos), Direction.UP, chestPos, false)
        ));
        owner.setShiftKeyDown(false);
        helper.assertTrue(
            first.consumesAction() && second.consumesAction()
                && crane.containerPos().filter(chestPos::equals).isPresent()
                && StackData.get(wrench) == null,
            "Target Wrench did not pair the owned crane and item container"
        );
        final IItemHandler chestItems = requireCap(
            helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, chest.getBlockPos(), chest.getBlockState(), chest, null),
            "Crane test chest has no item handler"
        );
        helper.assertTrue(
            ItemHandlerHelper.insertItemStacked(chestItems, new ItemStack(ModItems.GRUDGE.get(), 5), false).isEmpty(),
            "Crane test chest rejected its input stack"
        );
        helper.assertTrue(
            ItemHandlerHelper.insertItemStacked(chestItems, new ItemStack(ModItems.AMMO.get(), 2), false).isEmpty(),
            "Crane test chest rejected its excluded stack"
        );
        // Filter slot 0 includes Grudge at count 5; slot 1 is negative, so Ammo must stay in the
        // chest.
        crane.setFilter(0, new ItemStack(ModItems.GRUDGE.get(), 5), false);
        crane.setFilter(1, new ItemStack(ModItems.AMMO.get()), true);
        crane.toggleActive();
        ship.startWaypointPatrol(cranePos);
        final WaypointPatrolGoal patrol = new WaypointPatrolGoal(ship, 1.0D);
        // One manual goal tick at the crane: the ship must keep the crane as its target and must
        // not depart, with craneState 2 while the load is pending.
        patrol.tick();
        helper.assertTrue(
            ship.waypointTarget().filter(cranePos::equals).isPresent()
                && !crane.canDepart(ship)
                && ship.craneState() == 2,
            "Crane route departed before its load operation completed"
        );
        // The crane is ticked directly 16 times instead of waiting on the world, so the load
        // outcome does not depend on test-server scheduling.
        for (int tick = 0; tick < 16; tick++) {
            CraneBlockEntity.serverTick(helper.getLevel(), cranePos, ModBlocks.CRANE.get().defaultBlockState(), crane);
        }
        // insertItemStacked into the empty chest put Grudge in slot 0 and Ammo in slot 1, so slot
        // 0 must empty while slot 1 keeps the excluded Ammo.
        helper.assertTrue(
            ship.cargo().getStackInSlot(0).is(ModItems.GRUDGE.get())
                && ship.cargo().getStackInSlot(0).getCount() == 5
                && chestItems.getStackInSlot(0).isEmpty()
                && chestItems.getStackInSlot(1).is(ModItems.AMMO.get()),
            "Crane load filters did not include Grudge and exclude Ammo"
        );
        // Once loading has finished, the next goal tick must move the target to the crane's next
        // node and reset craneState to 0.
        patrol.tick();
        helper.assertTrue(
            ship.waypointTarget().filter(nextPos::equals).isPresent()
                && ship.craneState() == 0,
            "Crane route did not continue to its next node after loading completed"
        );

        // The first toggle gives UNLOAD_TO_CONTAINER, checked after the NBT round trip; the toggle
        // at 197 then gives BOTH.
        crane.toggleDirection();
        // Cargo is cleared so the 3 Ammo placed in slot 0 are the only stack that can be unloaded.
        for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
            ship.cargo().setStackInSlot(slot, ItemStack.EMPTY);
        }
        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 3));
        crane.setFilter(9, new ItemStack(ModItems.AMMO.get(), 3), false);
        for (int tick = 0; tick < 16; tick++) {
            CraneBlockEntity.serverTick(helper.getLevel(), cranePos, ModBlocks.CRANE.get().defaultBlockState(), crane);
        }
        // Ammo is counted across every chest slot because the unloaded stack may merge with the 2
        // Ammo already there or land in another slot; 2 + 3 = 5.
        int chestAmmo = 0;
        for (int slot = 0; slot < chestItems.getSlots(); slot++) {
            if (chestItems.getStackInSlot(slot).is(ModItems.AMMO.get())) {
                chestAmmo += chestItems.getStackInSlot(slot).getCount();
            }
        }
        helper.assertTrue(
            chestAmmo == 5 && ship.cargo().getStackInSlot(0).isEmpty(),
            "Crane did not unload one stack from ship cargo into the paired container"
        );

        // Three cycles from a fresh crane must reach stop mode 3, which the menu and the reloaded
        // copy both expect.
        crane.cycleStopMode();
        crane.cycleStopMode();
        crane.cycleStopMode();
        crane.toggleCheckNbt();
        crane.toggleCheckTags();
        // 77 is only the container id for this menu instance.
        final CraneMenu craneMenu = new CraneMenu(77, owner.getInventory(), crane);
        craneMenu.setCarried(new ItemStack(ModItems.AMMO.get(), 4));
        // Button 1 with PICKUP on menu slot 10 must copy the carried 4 Ammo into crane filter slot
        // 10 as a negative filter and leave the carried stack at 4.
        craneMenu.clicked(10, 1, ClickType.PICKUP, owner);
        helper.assertTrue(
            craneMenu.stopMode() == 3
                && craneMenu.checkNbt()
                && craneMenu.checkTags()
                && craneMenu.negative(1)
                && crane.filters().getStackInSlot(10).getCount() == 4
                && crane.negativeFilter(10)
                && craneMenu.getCarried().getCount() == 4,
            "Crane menu did not expose configuration or copy a negative ghost filter"
        );

        // The round trip goes into a new block entity that is not placed in the level, so only
        // saved NBT can carry owner, pairing, route, filters and modes across.
        final CompoundTag saved = crane.saveWithFullMetadata(helper.getLevel().registryAccess());
        final CraneBlockEntity restored = new CraneBlockEntity(cranePos, ModBlocks.CRANE.get().defaultBlockState());
        restored.loadAdditional(saved, helper.getLevel().registryAccess());
        helper.assertTrue(
            restored.isOwnedBy(owner.getUUID())
                && restored.isActive()
                && restored.direction() == CraneBlockEntity.DirectionMode.UNLOAD_TO_CONTAINER
                && restored.containerPos().filter(chestPos::equals).isPresent()
                && restored.next().filter(nextPos::equals).isPresent()
                && restored.stopMode() == 3
                && restored.checkNbt()
                && restored.checkTags()
                && restored.filters().getStackInSlot(0).is(ModItems.GRUDGE.get())
                && restored.negativeFilter(1),
            "Crane owner, pairing, route, filters, or operating modes did not survive NBT"
        );
        restored.toggleDirection();
        // Worked bounds: a timed stop setting of 5 waits 16 ticks and a setting of 24 waits 60,000
        // ticks.
        helper.assertTrue(
            restored.direction() == CraneBlockEntity.DirectionMode.BOTH
                && CraneBlockEntity.waitTicks(5) == 16
                && CraneBlockEntity.waitTicks(24) == 60_000,
            "Crane did not expose both-direction transport or legacy timed stop bounds"
        );
        // A non-owner's use still reports a consumed action, yet the crane's active flag must not
        // change.
        final boolean activeBefore = crane.isActive();
        helper.assertTrue(
            ModBlocks.CRANE.get().defaultBlockState().useWithoutItem(
                helper.getLevel(),
                nonOwner,
                new BlockHitResult(Vec3.atCenterOf(cranePos), Direction.UP, cranePos, false)
            ).consumesAction() && crane.isActive() == activeBefore,
            "Non-owner changed crane configuration"
        );
        // Entities and fake players are discarded so they do not remain in the level after this
        // test.
        ship.discard();
        owner.discard();
        nonOwner.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "repair_goddess",
        skyAccess = true
    )
    public static void repairGoddessConsumesCargoPreventsSinkingAndGrantsImmunity(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity magicTarget = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || magicTarget == null) {
            throw new AssertionError("Failed to create repair-goddess ships");
        }
        ship.setNoAi(true);
        // Health 5 against 12 damage is lethal. The goddess must cancel the hit, which hurt()
        // reports as false, and restore full health.
        ship.setHealth(5.0F);
        ship.cargo().setStackInSlot(2, new ItemStack(ModItems.REPAIR_GODDESS.get(), 2));
        helper.getLevel().addFreshEntity(ship);

        // The zombie is created only as the attacker for the damage source and is never added to
        // the level.
        final boolean lethalApplied = ship.hurt(
            helper.getLevel().damageSources().mobAttack(EntityType.ZOMBIE.create(helper.getLevel())),
            12.0F
        );
        helper.assertTrue(
            !lethalApplied && ship.getHealth() == ship.getMaxHealth(),
            "Repair Goddess did not cancel damage that would leave the ship at one HP"
        );
        helper.assertTrue(
            ship.cargo().getStackInSlot(2).getCount() == 1,
            "Repair Goddess did not consume exactly one cargo item"
        );
        helper.assertTrue(
            ship.repairGoddessImmunityTicks() == 120,
            "Repair Goddess did not grant the legacy 120-tick immunity"
        );

        // During the 120 immunity ticks even 1000 damage must be refused without using the second
        // goddess.
        final boolean immuneDamageApplied = ship.hurt(helper.getLevel().damageSources().generic(), 1000.0F);
        helper.assertTrue(
            !immuneDamageApplied
                && ship.getHealth() == ship.getMaxHealth()
                && ship.cargo().getStackInSlot(2).getCount() == 1,
            "Goddess immunity changed health or consumed another item"
        );

        magicTarget.setNoAi(true);
        magicTarget.setHealth(10.0F);
        magicTarget.cargo().setStackInSlot(0, new ItemStack(ModItems.REPAIR_GODDESS.get()));
        helper.getLevel().addFreshEntity(magicTarget);
        // Magic damage bypasses the goddess: health 10 - 4 = 6, and the single goddess stays in
        // cargo.
        final boolean magicApplied = magicTarget.hurt(helper.getLevel().damageSources().magic(), 4.0F);
        helper.assertTrue(
            magicApplied && magicTarget.getHealth() == 6.0F
                && magicTarget.cargo().getStackInSlot(0).getCount() == 1,
            "Magic damage did not bypass Repair Goddess without consuming it"
        );
        helper.succeed();
    }

    /**
     * Checks a shincolle shaped recipe's grid size and a result count of exactly 1.
     */
    private static void assertShapedRecipe(
        final GameTestHelper helper,
        final String path,
        final Item expectedItem,
        final int width,
        final int height
    ) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        final Recipe<?> recipe = helper.getLevel().getRecipeManager()
            .byKey(id)
            .orElseThrow(() -> new AssertionError(path + " recipe was not loaded"))
            .value();
        // A recipe loaded under another serializer fails here rather than at the dimension check.
        if (!(recipe instanceof ShapedRecipe shaped)) {
            throw new AssertionError(path + " recipe did not use the shaped serializer");
        }
        helper.assertTrue(
            shaped.getWidth() == width && shaped.getHeight() == height,
            path + " recipe used the wrong dimensions"
        );
        final ItemStack result = shaped.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(
            result.is(expectedItem) && result.getCount() == 1,
            path + " recipe returned the wrong result"
        );
    }

    /**
     * Same as above, but with a caller-supplied result count.
     */
    private static void assertShapedRecipe(
        final GameTestHelper helper,
        final String path,
        final Item expectedItem,
        final int width,
        final int height,
        final int count
    ) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        final Recipe<?> recipe = helper.getLevel().getRecipeManager()
            .byKey(id)
            .orElseThrow(() -> new AssertionError(path + " recipe was not loaded"))
            .value();
        if (!(recipe instanceof ShapedRecipe shaped)) {
            throw new AssertionError(path + " recipe did not use the shaped serializer");
        }
        helper.assertTrue(
            shaped.getWidth() == width && shaped.getHeight() == height,
            path + " recipe used the wrong dimensions"
        );
        final ItemStack result = shaped.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(
            result.is(expectedItem) && result.getCount() == count,
            path + " recipe returned the wrong result or count"
        );
    }

    /**
     * Checks only the result item and count, so it accepts any recipe type.
     */
    private static void assertRecipeResult(
        final GameTestHelper helper,
        final String path,
        final Item expectedItem,
        final int count
    ) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        final Recipe<?> recipe = helper.getLevel().getRecipeManager()
            .byKey(id)
            .orElseThrow(() -> new AssertionError(path + " recipe was not loaded"))
            .value();
        final ItemStack result = recipe.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(
            result.is(expectedItem) && result.getCount() == count,
            path + " recipe returned the wrong result or count"
        );
    }

    /**
     * Drops are computed for a diamond pickaxe with no breaking entity and no block entity.
     * Exactly one item of the block itself must come back.
     */
    private static void assertSelfDroppingBlock(
        final GameTestHelper helper,
        final Block block,
        final BlockPos relativePos
    ) {
        final BlockPos pos = helper.absolutePos(relativePos);
        helper.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        final List<ItemStack> drops = Block.getDrops(
            helper.getLevel().getBlockState(pos),
            helper.getLevel(),
            pos,
            null,
            null,
            new ItemStack(Items.DIAMOND_PICKAXE)
        );
        helper.assertTrue(
            drops.size() == 1 && drops.get(0).is(block.asItem()) && drops.get(0).getCount() == 1,
            "Compression block did not drop itself: " + BuiltInRegistries.BLOCK.getKey(block)
        );
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "repair_bucket",
        skyAccess = true
    )
    public static void repairBucketHealsOnlyOwnerAndConsumesAtomically(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity foreignShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity creativeShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || foreignShip == null || creativeShip == null) {
            throw new AssertionError("Failed to create repair-bucket ships");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        // A second player with a random UUID and its own name, so it can never match the ships'
        // owner.
        final ServerPlayer nonOwner = GameTestPlayers.get(helper.getLevel(),
            new GameProfile(UUID.randomUUID(), "shincolle_repair_non_owner"));
        // All three ships share the same owner and start at 10 HP, so each later case differs only
        // in who uses the bucket and in creative mode.
        for (InazumaEntity target : List.of(ship, foreignShip, creativeShip)) {
            target.setOwnerUUID(owner.getUUID());
            target.setNoAi(true);
            target.setHealth(10.0F);
            helper.getLevel().addFreshEntity(target);
        }

        final ItemStack buckets = new ItemStack(ModItems.REPAIR_BUCKET.get(), 2);
        owner.setItemInHand(InteractionHand.MAIN_HAND, buckets);
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // 10% of max health plus a flat 5 HP, capped at max health
        final float expectedHealth = Math.min(ship.getMaxHealth(), 10.0F
            + ship.getMaxHealth() * 0.1F
            + 5.0F);
        helper.assertTrue(
            Math.abs(ship.getHealth() - expectedHealth) < 0.0001F,
            "Repair bucket did not apply the legacy small-ship heal amount"
        );
        helper.assertTrue(
            buckets.getCount() == 1,
            "Successful survival repair did not consume exactly one bucket"
        );

        // At full health the repair must be refused without consuming a bucket.
        ship.setHealth(ship.getMaxHealth());
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        helper.assertTrue(
            buckets.getCount() == 1,
            "Repairing a full-health ship consumed a bucket"
        );

        final ItemStack foreignBucket = new ItemStack(ModItems.REPAIR_BUCKET.get());
        nonOwner.setItemInHand(InteractionHand.MAIN_HAND, foreignBucket);
        nonOwner.interactOn(foreignShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(
            foreignShip.getHealth() == 10.0F && foreignBucket.getCount() == 1,
            "Non-owner repair changed health or consumed a bucket"
        );

        // In creative mode the owner's repair must still heal but leave the bucket count at 1.
        owner.getAbilities().instabuild = true;
        final ItemStack creativeBucket = new ItemStack(ModItems.REPAIR_BUCKET.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, creativeBucket);
        owner.interactOn(creativeShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(
            creativeShip.getHealth() > 10.0F && creativeBucket.getCount() == 1,
            "Creative owner repair failed or consumed a bucket"
        );

        ship.discard();
        foreignShip.discard();
        creativeShip.discard();
        owner.discard();
        nonOwner.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "multiple_ships",
        skyAccess = true
    )
    public static void inazumaAndHibikiUseIndependentShipDefinitions(final GameTestHelper helper) {
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        final HibikiEntity hibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (inazuma == null || hibiki == null) {
            throw new AssertionError("Failed to create both playable ship types");
        }
        // The two ships stand 2 blocks apart with gravity off so they keep their spawn positions
        // while the attributes are read.
        inazuma.setPos(helper.absoluteVec(new Vec3(0.5D, 2.0D, 0.5D)));
        hibiki.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 0.5D)));
        inazuma.setNoAi(true);
        hibiki.setNoAi(true);
        inazuma.setNoGravity(true);
        hibiki.setNoGravity(true);
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(hibiki);

        helper.assertTrue(
            "inazuma".equals(inazuma.definition().id()),
            "Inazuma did not retain its ship definition"
        );
        helper.assertTrue(
            "hibiki".equals(hibiki.definition().id()),
            "Hibiki inherited Inazuma's ship definition"
        );
        // Attribute values are doubles, so they are compared within 1e-9 rather than with ==.
        helper.assertTrue(
            Math.abs(inazuma.getAttributeValue(Attributes.MAX_HEALTH) - 30.30D) < 1.0E-9D,
            "Inazuma max health did not come from its definition"
        );
        helper.assertTrue(
            Math.abs(hibiki.getAttributeValue(Attributes.MAX_HEALTH) - 40.38D) < 1.0E-9D,
            "Hibiki max health did not come from its definition"
        );
        helper.assertTrue(
            Math.abs(inazuma.effectiveMeleeDamage() - 0.63032D) < 1.0E-9D
                && Math.abs(hibiki.effectiveMeleeDamage() - 0.880985D) < 1.0E-9D,
            "Playable ships did not keep distinct melee damage"
        );
        helper.assertTrue(
            Math.abs(inazuma.effectiveLightAttackDamage() - 5.04256D) < 1.0E-9D
                && Math.abs(hibiki.effectiveLightAttackDamage() - 7.04788D) < 1.0E-9D,
            "Playable ships did not keep distinct light attack damage"
        );
        // Both definitions must yield 6 equipment slots.
        helper.assertTrue(
            inazuma.equipment().getSlots() == 6 && hibiki.equipment().getSlots() == 6,
            "Equipment inventory size did not come from each ship definition"
        );
        inazuma.discard();
        hibiki.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void abyssalDestroyerIsOwnableAndPersists(final GameTestHelper helper) {
        final AbyssalDestroyerIEntity original = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        final AbyssalDestroyerIEntity restored = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        // EntityType.create may return null, and every later step needs a live entity, so a null
        // fails the test at once.
        if (original == null || restored == null) {
            throw new AssertionError("Failed to create Abyssal Destroyer I-Class");
        }

        final ResourceLocation expectedId = ResourceLocation.fromNamespaceAndPath(
                "shincolle", "abyssal_destroyer_i");
        helper.assertTrue(expectedId.equals(BuiltInRegistries.ENTITY_TYPE.getKey(original.getType())),
                "Hostile ship did not use its distinct entity type");
        helper.assertTrue(original instanceof PlayableShipEntity && !((Object) original instanceof Enemy),
                "The I-class destroyer is not an ownable ship as in legacy");
        helper.assertTrue("abyssal_destroyer_i".equals(original.definition().id()),
                "Hostile ship did not retain its definition");
        // Max health must match the level formula for the ship's current level. Doubles are
        // compared within a tolerance.
        final double levelOneHealth = ShipLevelAttributes.atLevel(original.definition(), original.getShipLevel()).maxHealth();
        helper.assertTrue(Math.abs(original.getAttributeValue(Attributes.MAX_HEALTH) - levelOneHealth) < 1.0e-9D,
                "The I-class max health did not follow its definition's level formula");

        // A health value below the maximum shows that reload restored the saved value rather than
        // a full-health default.
        original.setHealth(7.0F);
        original.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        final CompoundTag saved = new CompoundTag();
        // The same entity type reads the tag back, so the type id that saveWithoutId leaves out is
        // not needed.
        original.saveWithoutId(saved);
        restored.load(saved);
        helper.assertTrue(Math.abs(restored.getHealth() - 7.0F) < 1.0e-6F,
                "The I-class health did not survive save and reload");

        original.discard();
        restored.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void hostileShipTargetsOnlyPlayerSide(final GameTestHelper helper) {
        final TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        final TenryuuMobEntity otherHostile = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        final InazumaEntity ownedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity unownedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (hostile == null || otherHostile == null || ownedShip == null || unownedShip == null) {
            throw new AssertionError("Failed to create hostile target-policy entities");
        }

        final ServerPlayer player = addFakePlayer(helper);
        ownedShip.setOwnerUUID(player.getUUID());
        helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(player), "Hostile policy rejected a survival player");
        helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(ownedShip), "Hostile policy rejected a player-owned ship");
        helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(unownedShip),
                "Hostile policy targeted an unowned playable ship");
        helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(otherHostile),
                "Hostile policy targeted another hostile ship");

        // All four ships lie on one line, at 0, 1, 2 and 3 blocks from the hostile, and the player
        // is 8 blocks away. The two closest are ineligible, so picking the owned ship shows that
        // the policy filters before the nearest one is chosen. No gravity keeps them from falling
        // out of this layout.
        hostile.setPos(helper.absoluteVec(new Vec3(0.5D, 80.0D, 0.5D)));
        otherHostile.setPos(helper.absoluteVec(new Vec3(1.5D, 80.0D, 0.5D)));
        unownedShip.setPos(helper.absoluteVec(new Vec3(2.5D, 80.0D, 0.5D)));
        ownedShip.setPos(helper.absoluteVec(new Vec3(3.5D, 80.0D, 0.5D)));
        player.setPos(helper.absoluteVec(new Vec3(8.5D, 80.0D, 0.5D)));
        hostile.setNoGravity(true);
        otherHostile.setNoGravity(true);
        unownedShip.setNoGravity(true);
        ownedShip.setNoGravity(true);
        player.setNoGravity(true);
        // AI is off for every entity except the hostile, so none of them can move or pick targets
        // while the goal is driven.
        otherHostile.setNoAi(true);
        unownedShip.setNoAi(true);
        ownedShip.setNoAi(true);
        helper.getLevel().addFreshEntity(hostile);
        helper.getLevel().addFreshEntity(otherHostile);
        helper.getLevel().addFreshEntity(unownedShip);
        helper.getLevel().addFreshEntity(ownedShip);

        final HostileShipTargetGoal targetGoal = new HostileShipTargetGoal(hostile);
        // canUse picks the candidate and start applies it as the hostile's target, so both calls
        // are needed before getTarget is checked.
        helper.assertTrue(targetGoal.canUse(), "Hostile AI found no eligible player-side target");
        targetGoal.start();
        helper.assertTrue(hostile.getTarget() == ownedShip,
                "Hostile AI did not acquire the nearest eligible player-side ship");

        hostile.discard();
        otherHostile.discard();
        unownedShip.discard();
        ownedShip.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_water_combat", timeoutTicks = 160, skyAccess = true)
    public static void hostileShipPursuesOwnedShipAcrossWater(final GameTestHelper helper) {
        // This lays a row of two-deep water over stone. The ships at y 2.65 sit inside the upper
        // water block.
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
        }
        final InazumaMobEntity hostile = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        final InazumaEntity ownedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (hostile == null || ownedShip == null) {
            throw new AssertionError("Failed to create hostile water-combat entities");
        }

        hostile.setPos(helper.absoluteVec(new Vec3(1.75D, 2.65D, 0.5D)));
        // Persistence keeps the hostile mob from being despawned before the timeout.
        hostile.setPersistenceRequired();
        ownedShip.setPos(helper.absoluteVec(new Vec3(4.5D, 2.65D, 0.5D)));
        // A random owner UUID makes the ship player-owned for the target policy without needing a
        // player entity.
        ownedShip.setOwnerUUID(UUID.randomUUID());
        ownedShip.setNoAi(true);
        hostile.setBehaviorSettings(hostile.behaviorSettings().with(
                ShipBehaviorSettings.Setting.MELEE,
                1));
        hostile.setTarget(ownedShip);
        // Invulnerability keeps both entities alive through the whole run.
        hostile.setInvulnerable(true);
        ownedShip.setInvulnerable(true);
        helper.getLevel().addFreshEntity(hostile);
        helper.getLevel().addFreshEntity(ownedShip);
        // This is the squared distance taken after placement. With the hostile at x 1.75 and the
        // target at x 4.5, it is 2.75² = 7.5625. Any tick below that counts as pursuit.
        final double initialDistance = hostile.distanceToSqr(ownedShip);
        helper.onEachTick(() -> {
            // This only logs when the system property is set, and then once every 20 ticks.
            if (Boolean.getBoolean("shincolle.movementDiagnostics") && helper.getTick() % 20L == 0L) {
                LogUtils.getLogger().info(
                        "COMBAT_FIXTURE water tick={} hostile={} owned={} target={} distance={} health={} water={} navDone={} entityTicks={} tickingChunk={} registered={}",
                        helper.getTick(), hostile.position(), ownedShip.position(),
                        hostile.getTarget() == null ? null : hostile.getTarget().getUUID(),
                        hostile.distanceToSqr(ownedShip), ownedShip.getHealth(),
                        hostile.isInWater(), hostile.getNavigation().isDone(),
                        hostile.tickCount,
                        helper.getLevel().isPositionEntityTicking(hostile.blockPosition()),
                        helper.getLevel().getEntity(hostile.getUUID()) == hostile);
            }
        });
        // A one-element array lets the tick lambda write to it. The |= latches the flag, so a
        // brief approach or hit still counts even if the distance grows again later.
        final boolean[] pursued = new boolean[]{false};
        helper.onEachTick(() -> pursued[0] |= hostile.distanceToSqr(ownedShip) < initialDistance
                || ownedShip.getHealth() < ownedShip.getMaxHealth());
        // succeedWhen re-runs this each tick until the assertion passes or 160 ticks run out. The
        // entities are discarded only on the passing run.
        helper.succeedWhen(() -> {
            helper.assertTrue(pursued[0], "Hostile ship did not pursue or attack across water");
            hostile.discard();
            ownedShip.discard();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "water_stroll", skyAccess = true)
    public static void ownerlessShipsStartRandomSurfaceRoutes(final GameTestHelper helper) {
        for (int x = 0; x < 5; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
        }
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        final AbyssalDestroyerIEntity abyssal = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        if (inazuma == null || abyssal == null) {
            throw new AssertionError("Failed to create water-stroll ships");
        }
        inazuma.setPos(helper.absoluteVec(new Vec3(0.5D, 2.65D, 0.5D)));
        abyssal.setPos(helper.absoluteVec(new Vec3(4.5D, 2.65D, 0.5D)));

        final UnownedRandomStrollGoal playableStroll = new UnownedRandomStrollGoal(inazuma, 1.0D);
        final ShipRandomStrollGoal hostileStroll = new ShipRandomStrollGoal(abyssal, 1.0D);
        // trigger is called before canUse. Both strolls are exercised directly on entities that
        // are never added to the level.
        playableStroll.trigger();
        hostileStroll.trigger();
        helper.assertTrue(playableStroll.canUse(),
                "Ownerless playable ship could not select a water-stroll target");
        helper.assertTrue(hostileStroll.canUse(),
                "Hostile ship could not select a water-stroll target");
        playableStroll.start();
        hostileStroll.start();
        helper.assertTrue(inazuma.hasActiveSurfaceRoute(),
                "Ownerless playable ship used Ground Navigation instead of a surface route");
        helper.assertTrue(abyssal.hasActiveSurfaceRoute(),
                "Hostile ship used Ground Navigation instead of a surface route");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_cargo", skyAccess = true)
    public static void shipCargoRoundTripsThroughEntityNbt(final GameTestHelper helper) {
        final InazumaEntity original = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity oldSave = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (original == null || restored == null || oldSave == null) {
            throw new AssertionError("Failed to create cargo persistence ships");
        }

        // Slot 7 lies inside the 18 base-page slots checked below.
        original.cargo().setStackInSlot(7, new ItemStack(Items.APPLE, 3));
        original.addFoodSaturation(7);
        original.setAutoCollectionEnabled(false);
        final CompoundTag saved = new CompoundTag();
        // Only the additional save data is written and read, which covers the cargo, food and
        // collection fields this test checks.
        original.addAdditionalSaveData(saved);
        restored.readAdditionalSaveData(saved);
        // An empty tag stands in for a save that has no Cargo, FoodSaturation or AutoCollection
        // entries. The asserts below pin the defaults: empty cargo, saturation 0 of 10, and
        // collection enabled.
        oldSave.readAdditionalSaveData(new CompoundTag());

        helper.assertTrue(restored.cargo().getSlots() == 18,
                "Restored cargo did not retain the base-page slot count");
        helper.assertTrue(restored.cargo().getStackInSlot(7).is(Items.APPLE)
                        && restored.cargo().getStackInSlot(7).getCount() == 3,
                "Cargo item did not round-trip through entity NBT");
        helper.assertTrue(oldSave.cargo().getStackInSlot(7).isEmpty(),
                "Old save without Cargo tag did not use an empty default");
        helper.assertTrue(restored.foodState().saturation() == 7
                        && restored.foodState().maximum() == 10,
                "Food saturation did not round-trip through entity NBT");
        helper.assertTrue(oldSave.foodState().saturation() == 0
                        && oldSave.foodState().maximum() == 10,
                "Old save without FoodSaturation did not use legacy-safe defaults");
        helper.assertTrue(!restored.isAutoCollectionEnabled(),
                "Disabled automatic collection did not round-trip through entity NBT");
        helper.assertTrue(oldSave.isAutoCollectionEnabled(),
                "Old save without AutoCollection did not preserve the modern enabled default");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_cargo_collection", skyAccess = true)
    public static void nearbyItemCollectionPreservesRemaindersAndWaitOrder(
            final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create cargo-collection ship");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        owner.setPos(ship.position());
        helper.getLevel().addFreshEntity(ship);
        // Every slot is filled with full stacks so that slot 0 is the only room left. With 63
        // apples there, exactly one of the three dropped apples fits: 63 + 1 = 64, and 2 stay in
        // the world.
        for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
            ship.cargo().setStackInSlot(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        ship.cargo().setStackInSlot(0, new ItemStack(Items.APPLE, 63));
        final ItemEntity apples = new ItemEntity(helper.getLevel(),
                ship.getX() + 0.5D, ship.getY(), ship.getZ(), new ItemStack(Items.APPLE, 3));
        // With a zero pickup delay the drop can be collected at once instead of after the usual
        // delay.
        apples.setPickUpDelay(0);
        helper.getLevel().addFreshEntity(apples);

        final NearbyItemCollectionGoal goal = new NearbyItemCollectionGoal(ship);
        helper.assertTrue(goal.canUse(), "A nearby partially collectable stack was not selected");
        goal.start();
        helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 64,
                "Collection did not fill the remaining cargo capacity");
        helper.assertTrue(apples.isAlive() && apples.getItem().getCount() == 2,
                "Partial collection did not preserve the world-item remainder");
        helper.assertTrue(!goal.canUse(), "A full cargo incorrectly accepted another item");

        // Freeing a slot means the rejection that follows can only come from the wait order, not
        // from a full cargo.
        ship.cargo().setStackInSlot(1, ItemStack.EMPTY);
        ship.setOrderedToWait(true);
        final ItemEntity carrots = new ItemEntity(helper.getLevel(),
                ship.getX(), ship.getY(), ship.getZ() + 0.5D,
                new ItemStack(Items.CARROT, 2));
        carrots.setPickUpDelay(0);
        helper.getLevel().addFreshEntity(carrots);
        helper.assertTrue(!goal.canUse(), "A waiting ship attempted automatic item collection");
        helper.assertTrue(carrots.isAlive() && carrots.getItem().getCount() == 2
                && ship.cargo().getStackInSlot(1).isEmpty(),
                "Waiting-state collection mutated cargo or the world item");
        // These items are removed so the goal cannot choose them in the land-item step.
        apples.discard();
        carrots.discard();

        ship.setOrderedToWait(false);
        // This stone row gives the potato solid ground. At 5 blocks from the ship it lies inside
        // the 8-block reach that the message names.
        for (int x = 0; x <= 8; x++) {
            helper.setBlock(x, 1, 1, Blocks.STONE);
        }
        final ItemEntity potato = new ItemEntity(helper.getLevel(),
                ship.getX() + 5.0D, ship.getY(), ship.getZ(), new ItemStack(Items.POTATO));
        potato.setPickUpDelay(0);
        helper.getLevel().addFreshEntity(potato);
        helper.assertTrue(goal.canUse(),
                "A collectable land item within eight blocks was not selected");
        goal.start();
        // Either a live navigation path or a pending move-control target is accepted as movement
        // toward the item.
        helper.assertTrue(ship.getNavigation().getPath() != null
                        && !ship.getNavigation().isDone()
                        || ship.getMoveControl().hasWanted(),
                "Land item collection did not start path or direct-movement fallback toward the item");

        // The owner is moved 7 blocks away so that follow has a reason to run while collection is
        // still active.
        owner.setPos(ship.position().add(7.0D, 0.0D, 0.0D));
        final FollowOwnerGoal follow = new FollowOwnerGoal(ship, 1.1D, 4.0F, 2.0F);
        // Both must hold at once: collection must not suppress follow's canUse, so the goal
        // selector can preempt it.
        helper.assertTrue(ship.isCollectingNearbyItem() && follow.canUse(),
                "Lower-priority collection prevented follow from becoming eligible for preemption");
        // Stopping collection before starting follow matches the order in which a goal selector
        // preempts a running goal.
        goal.stop();
        follow.start();
        helper.assertTrue(follow.canContinueToUse() && !ship.isCollectingNearbyItem(),
                "Collection stop did not release movement for owner follow");
        ship.discard();
        potato.discard();
        owner.discard();
        helper.succeed();
    }

  /**
   * The timeout is set just past the last scheduled check at tick 2000.
   */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 2020, batch = "collection_follow_oscillation", skyAccess = true)
  public static void ownerFollowAndCollectionDoNotAlternateForever(GameTestHelper helper) {
    prepareCappedMovementFixture(helper, -2, 12, -2, 4, 8);
    // Builds a stone floor with water two blocks deep over an 11 × 5 area.
    for (int x = 0; x <= 10; x += 1) {
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(x, 0, z, Blocks.STONE);
        helper.setBlock(x, 1, z, Blocks.WATER);
        helper.setBlock(x, 2, z, Blocks.WATER);
      }
    }
    // Stone walls at z = -1 and z = 5, spanning x = -1..11 so the corners are closed.
    for (int y = 0; y <= 2; y += 1) {
      for (int x = -1; x <= 11; x += 1) {
        helper.setBlock(new BlockPos(x, y, -1), Blocks.STONE);
        helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
      }
    }
    for (int y = 0; y <= 2; y += 1) {
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(new BlockPos(-1, y, z), Blocks.STONE);
        helper.setBlock(new BlockPos(11, y, z), Blocks.STONE);
      }
    }
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    helper.assertTrue(ship != null, "Failed to create collection/follow ship");
    var owner = addFakePlayer(helper);
    var origin = helper.absoluteVec(new Vec3(3.5, 2.2, 0.5));
    owner.setPos(origin);
    owner.setNoGravity(true);
    owner.setYRot(0.0f);
    owner.setYHeadRot(0.0f);
    owner.yHeadRotO = 0.0f;
    ship.setPos(origin.add(-2.0, 0.0, 0.0));
    ship.setOwnerUUID(owner.getUUID());
    var roster = AdmiralCapabilities.get(owner).orElseThrow().fleetRoster();
    roster.assignUnique(0, 1, ship.getUUID());
    roster.selectFleet(0);
    roster.setFormation(0, 5);
    ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0);
    ship.setGrudge(10000);
    ship.setOrderedToWait(false);
    ship.setAutoCollectionEnabled(true);
    var fixtureItem = new ItemStack(Items.APPLE);
    // The custom name makes isSameItemSameComponents count only this apple, not any other apple in
    // cargo.
    fixtureItem.set(DataComponents.CUSTOM_NAME, Component.literal("Collection follow fixture"));
    var shipStart = origin.add(-2.0, 0.0, 0.0);
    double lineX = 7.0;
    double lineZ = 4.0;
    double lineLength = Math.sqrt(lineX * lineX + lineZ * lineZ);
    // The item sits half a block beyond itemPickupRange() from the ship's start, along the (7, 4)
    // diagonal, whose length is sqrt(65) ≈ 8.06. A range of 8.0 would give 8.5 blocks, an offset
    // of about (7.38, 4.22).
    double itemDistance = ship.itemPickupRange() + 0.5;
    var item = new ItemEntity(
        helper.getLevel(),
        shipStart.x + lineX / lineLength * itemDistance,
        origin.y,
        shipStart.z + lineZ / lineLength * itemDistance,
        fixtureItem.copy());
    // Adds up the fixture's count over all cargo slots. A value of 1 means it was collected
    // exactly once.
    IntSupplier collectedFixture = () -> IntStream.range(0, ship.cargo().getSlots())
        .map(
            slot -> ItemStack.isSameItemSameComponents(ship.cargo().getStackInSlot(slot), fixtureItem)
                ? ship.cargo().getStackInSlot(slot).getCount()
                : 0)
        .sum();
    // Zero pickup delay lets the ship collect at once. No gravity keeps the item at the ship's
    // height in the water.
    item.setPickUpDelay(0);
    item.setNoGravity(true);
    item.setDeltaMovement(Vec3.ZERO);
    helper.getLevel().addFreshEntity(ship);
    helper.getLevel().addFreshEntity(item);
    // Tracked entities are removed by the batch cleanup below.
    for (var entity : List.of(ship, owner, item)) {
      MovementFixtureCleanup.track(helper.getLevel(), "collection_follow_oscillation", entity);
    }
    // These are one-element arrays because the tick lambdas need effectively final captures they
    // can still change.
    final int[] switches = { 0 };
    final int[] attemptsBeforeMove = { 0 };
    final boolean[] collecting = { false };
    final boolean[] ownerMoved = { false };
    var distantItemPosition = item.position();
    // Pins the owner and item every tick so only the ship moves. The item stays at its far spot
    // until the owner moves. Any change in isCollectingNearbyItem() counts as one switch.
    helper.onEachTick(
        () -> {
          // After the move, the owner is held at origin + (1, 0, 1), the same spot set at tick
          // 600.
          var fixedOwner = ownerMoved[0] ? origin.add(1.0, 0.0, 1.0) : origin;
          owner.setPos(fixedOwner);
          owner.setDeltaMovement(Vec3.ZERO);
          if (!ownerMoved[0]) item.setPos(distantItemPosition);
          item.setDeltaMovement(Vec3.ZERO);
          if (ship.isCollectingNearbyItem() != collecting[0]) {
            collecting[0] = ship.isCollectingNearbyItem();
            switches[0] += 1;
          }
        });
    // Each attempt starts and stops collecting, so it adds two switches. Two to four switches
    // means one or two attempts, and the item is still alive because it was then given up.
    helper.runAtTickTime(600, () -> {
      helper.assertTrue(
          switches[0] >= 2 && switches[0] <= 4 && item.isAlive(),
          "Distant item was not tried a bounded number of times and then suppressed: switches="
              + switches[0]
              + " ship="
              + helper.relativeVec(ship.position())
              + " itemAlive="
              + item.isAlive()
              + " nearby="
              + helper.getLevel().getEntities(
                  ship,
                  ship.getBoundingBox().inflate(12.0)).stream()
                      .map(entity -> entity.getType() + "@" + helper.relativeVec(entity.position()))
                      .toList());
      LogUtils.getLogger().info(
          "COLLECTION_FOLLOW_BEFORE_MOVE ship={} owner={} item={} goals={}",
          helper.relativeVec(ship.position()),
          helper.relativeVec(owner.position()),
          helper.relativeVec(item.position()),
          ship.runningGoalDiagnostics());
      // Moving the owner should lift the suppression; the item must then be
      // collected exactly once.
      ownerMoved[0] = true;
      owner.setPos(origin.x + 1.0, origin.y, origin.z + 1.0);
      // Records the switch count before the move, so the next check can tell whether a new attempt
      // began.
      attemptsBeforeMove[0] = switches[0];
      // Moves the item to 1.5 blocks inside the pickup range, but never closer than 2 blocks. A
      // range of 8.0 gives 6.5; a range of 3.0 would still give 2.0.
      double nearer = Math.max(2.0, ship.itemPickupRange() - 1.5);
      item.setPos(
          shipStart.x + lineX / lineLength * nearer,
          distantItemPosition.y,
          shipStart.z + lineZ / lineLength * nearer);
    });
    helper.runAtTickTime(1200, () -> {
      // Passes if a new attempt started or the item was already picked up. It also requires that
      // the item either still exists or was collected as exactly one.
      helper.assertTrue(
          (switches[0] > attemptsBeforeMove[0] || collectedFixture.getAsInt() == 1)
              && (item.isAlive() || collectedFixture.getAsInt() == 1),
          "Owner movement did not reset the interrupted-target suppression: switches="
              + switches[0]
              + " ship="
              + helper.relativeVec(ship.position())
              + " owner="
              + helper.relativeVec(owner.position())
              + " item="
              + helper.relativeVec(item.position())
              + " itemAlive="
              + item.isAlive()
              + " collected="
              + collectedFixture.getAsInt()
              + " goals="
              + ship.runningGoalDiagnostics());
      // If the item is still alive, it is placed one block from the ship so it must be collected
      // before tick 2000.
      if (item.isAlive()) {
        item.setPos(ship.getX() + 1.0, ship.getY(), ship.getZ());
        item.setDeltaMovement(Vec3.ZERO);
      }
    });
    helper.runAtTickTime(2000, () -> {
      LogUtils.getLogger().info(
          "COLLECTION_FOLLOW_FIXTURE switches={} ship={} itemAlive={} goals={}",
          switches[0],
          ship.position(),
          item.isAlive(),
          ship.runningGoalDiagnostics());
      helper.assertTrue(
          !item.isAlive() && collectedFixture.getAsInt() == 1,
          "Fixture item was not collected exactly once after owner moved");
      // Caps all switches over the whole run, so endless alternating between following and
      // collecting fails.
      helper.assertTrue(
          switches[0] <= 8,
          "Collection/follow oscillation: switches="
              + switches[0]
              + ", ship="
              + ship.position()
              + ", itemAlive="
              + item.isAlive()
              + ", goals="
              + ship.runningGoalDiagnostics());
      helper.succeed();
    });
  }

  @AfterBatch(batch = "collection_follow_oscillation")
  public static void cleanupCollectionFollowOscillation(ServerLevel level) {
    MovementFixtureCleanup.finishBatch(level, "collection_follow_oscillation");
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "water_item_pursuit", skyAccess = true)
  public static void itemCollectionUsesAndReplansSurfaceRouteInWater(GameTestHelper helper) {
    prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
    for (int x = 0; x <= 10; x += 1) {
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(x, 0, z, Blocks.STONE);
        helper.setBlock(x, 1, z, Blocks.WATER);
        helper.setBlock(x, 2, z, Blocks.WATER);
        // Clears the air above the water so the ship can route along the surface.
        for (int y = 3; y <= 8; y += 1) helper.setBlock(x, y, z, Blocks.AIR);
      }
    }
    for (int y = 1; y <= 2; y += 1) {
      for (int x = -1; x <= 11; x += 1) {
        helper.setBlock(x, y, -1, Blocks.STONE);
        helper.setBlock(x, y, 5, Blocks.STONE);
      }
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(-1, y, z, Blocks.STONE);
        helper.setBlock(11, y, z, Blocks.STONE);
      }
    }
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null) throw new AssertionError("Failed to create water item-pursuit ship");
    var owner = addFakePlayer(helper);
    var shipPosition = helper.absoluteVec(new Vec3(1.5, 2.2, 2.5));
    ship.setPos(shipPosition);
    ship.setOwnerUUID(owner.getUUID());
    owner.setPos(shipPosition);
    var item = new ItemEntity(
        helper.getLevel(),
        shipPosition.x + 5.0,
        shipPosition.y,
        shipPosition.z,
        new ItemStack(Items.COD));
    item.setPickUpDelay(0);
    item.setDeltaMovement(Vec3.ZERO);
    MovementFixtureCleanup.track(helper.getLevel(), "water_item_pursuit", ship);
    MovementFixtureCleanup.track(helper.getLevel(), "water_item_pursuit", owner);
    MovementFixtureCleanup.track(helper.getLevel(), "water_item_pursuit", item);
    helper.getLevel().addFreshEntity(ship);
    helper.getLevel().addFreshEntity(item);
    // Runs after two ticks so both added entities are in the level before the goal checks for
    // items.
    helper.runAfterDelay(2, () -> {
      var goal = new NearbyItemCollectionGoal(ship);
      helper.assertTrue(goal.canUse(), "A collectable water item within eight blocks was not selected");
      goal.start();
      helper.assertTrue(ship.hasActiveSurfaceRoute(), "Water item pursuit did not start a Surface Route");
      // Moves the item and owner two blocks after the route starts. The route must then be
      // replanned, not kept.
      item.setPos(item.getX() + 2.0, item.getY(), item.getZ());
      item.setDeltaMovement(Vec3.ZERO);
      owner.setPos(owner.getX() + 2.0, owner.getY(), owner.getZ());
      // A replan toward the item's new block is expected within these 11 goal ticks.
      for (int tick = 0; tick < 11; tick += 1) goal.tick();
      helper.assertTrue(
          ship.surfaceRouteDestination()
              .map(destination -> BlockPos.containing(destination).equals(item.blockPosition()))
              .orElse(false),
          "Water item pursuit did not replan to the item's new cell: item="
              + helper.relativeVec(item.position())
              + ", destination="
              + ship.surfaceRouteDestination());
      // Stopping the goal must also end the surface route it started.
      goal.stop();
      helper.assertTrue(
          !ship.hasActiveSurfaceRoute(),
          "Stopping water item pursuit left its Surface Route active");
      item.discard();
      ship.discard();
      owner.discard();
      helper.succeed();
    });
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 280, batch = "ship_food_decay", skyAccess = true)
  public static void shipFoodSaturationDecaysOnLegacyCadence(GameTestHelper helper) {
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null) throw new AssertionError("Failed to create food-decay ship");

    ship.setPos(helper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    // No AI, so only the food timer changes saturation.
    ship.setNoAi(true);
    ship.addFoodSaturation(10);
    helper.getLevel().addFreshEntity(ship);

    // Saturation must still be 10 at tick 255 and drop by exactly one at tick 256.
    helper.runAfterDelay(255, () -> helper.assertTrue(
        ship.foodState().saturation() == 10, "Food saturation decayed before the legacy 256-tick boundary"));
    helper.runAfterDelay(256, () -> {
      helper.assertTrue(
          ship.foodState().saturation() == 9, "Food saturation did not decay by one at the 256-tick boundary");
      ship.discard();
      helper.succeed();
    });
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "combat_ration", skyAccess = true)
  public static void combatRationFeedsOnlyOwnerAndConsumesAtomically(GameTestHelper helper) {
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    var foreignShip = ModEntities.INAZUMA.get().create(helper.getLevel());
    var creativeShip = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null || foreignShip == null || creativeShip == null) {
      throw new AssertionError("Failed to create combat-ration ships");
    }

    var owner = addFakePlayer(helper);
    var nonOwner = GameTestPlayers.get(
        helper.getLevel(), new GameProfile(UUID.randomUUID(), "shincolle_ration_non_owner"));
    ship.setOwnerUUID(owner.getUUID());
    foreignShip.setOwnerUUID(owner.getUUID());
    creativeShip.setOwnerUUID(owner.getUUID());
    ship.setPos(helper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    foreignShip.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 0.5)));
    creativeShip.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 0.5)));
    ship.setNoAi(true);
    foreignShip.setNoAi(true);
    creativeShip.setNoAi(true);
    helper.getLevel().addFreshEntity(ship);
    helper.getLevel().addFreshEntity(foreignShip);
    helper.getLevel().addFreshEntity(creativeShip);

    var ownerRations = new ItemStack(ModItems.COMBAT_RATION.get(), 2);
    owner.setItemInHand(InteractionHand.MAIN_HAND, ownerRations);
    // One ration gives 4 saturation and is used only on a successful feed by the owner in survival
    // mode.
    var fed = owner.interactOn(ship, InteractionHand.MAIN_HAND);
    helper.assertTrue(fed.consumesAction(), "Owner feeding did not consume the interaction");
    helper.assertTrue(
        ship.foodState().saturation() == 4, "Combat ration did not feed the legacy four: " + ship.foodState().saturation());
    helper.assertTrue(ownerRations.getCount() == 1, "Successful survival feeding did not consume exactly one ration");

    // Adding the maximum on top of 4 leaves no room, so the next feed must not use a ration.
    ship.addFoodSaturation(ship.foodState().maximum());
    owner.interactOn(ship, InteractionHand.MAIN_HAND);
    helper.assertTrue(ownerRations.getCount() == 1, "Feeding an already-full ship consumed a ration");

    var foreignRation = new ItemStack(ModItems.COMBAT_RATION.get());
    nonOwner.setItemInHand(InteractionHand.MAIN_HAND, foreignRation);
    // The foreign ship belongs to the owner, so the non-owner's feed must change nothing.
    nonOwner.interactOn(foreignShip, InteractionHand.MAIN_HAND);
    helper.assertTrue(foreignShip.foodState().saturation() == 0, "Non-owner feeding changed ship food state");
    helper.assertTrue(foreignRation.getCount() == 1, "Non-owner feeding consumed a ration");

    // In creative mode the ship is still fed, but the ration stack stays at 1.
    owner.getAbilities().instabuild = true;
    var creativeRation = new ItemStack(ModItems.COMBAT_RATION.get());
    owner.setItemInHand(InteractionHand.MAIN_HAND, creativeRation);
    owner.interactOn(creativeShip, InteractionHand.MAIN_HAND);
    helper.assertTrue(creativeShip.foodState().saturation() == 4, "Creative owner feeding did not feed the ship");
    helper.assertTrue(creativeRation.getCount() == 1, "Creative owner feeding consumed a ration");

    ship.discard();
    foreignShip.discard();
    creativeShip.discard();
    owner.discard();
    nonOwner.discard();
    helper.succeed();
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_spawn_gate", skyAccess = true)
  public static void marriageRingInventoryGateUsesRegisteredItem(GameTestHelper helper) {
    var expectedId = ResourceLocation.fromNamespaceAndPath("shincolle", "marriage_ring");
    helper.assertTrue(
        expectedId.equals(BuiltInRegistries.ITEM.getKey(ModItems.MARRIAGE_RING.get())),
        "Marriage ring was not registered with the expected ID");

    var player = addFakePlayer(helper);
    helper.assertTrue(!MarriageRingPossession.hasRing(player), "Empty player inventory unexpectedly satisfied the ring gate");
    // The arguments are (gate enabled, player has ring). A disabled gate allows spawning without a
    // ring.
    helper.assertTrue(RingGatePolicy.allowsSpawn(false, false), "Disabled ring gate rejected a player without a ring");
    helper.assertTrue(
        !RingGatePolicy.allowsSpawn(true, false), "Enabled ring gate accepted a player without a ring");

    // Slot 8 is in the hotbar but is not the default selected slot 0, so hasRing must scan the
    // whole inventory.
    player.getInventory().setItem(8, new ItemStack(ModItems.MARRIAGE_RING.get()));
    helper.assertTrue(
        MarriageRingPossession.hasRing(player), "Inventory scan did not find a marriage ring outside the selected hotbar slot");
    helper.assertTrue(
        RingGatePolicy.allowsSpawn(true, true), "Enabled ring gate rejected a player carrying a ring");

    player.discard();
    helper.succeed();
  }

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
        final Feature<NoneFeatureConfiguration> feature =
                ModFeatures.POLYMETAL_GRAVEL.get();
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
        helper.assertTrue(egg.is(ModItems.LARGE_SHIP_EGG.get())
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
                        ModItems.POLYMETAL_BLOCK.get()) && construction.matStock(3) == polymetalBefore - 9,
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

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_small_construction", skyAccess = true)
    public static void legacySmallShipyardRollsEggsAndEquipmentFromLoadedMaterials(GameTestHelper helper) {
        BlockPos shipyardPos = new BlockPos(1, 1, 1);
        helper.setBlock(shipyardPos, ModBlocks.SMALL_SHIPYARD.get());
        SmallShipyardBlockEntity shipyard = (SmallShipyardBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(shipyardPos));
        SmallShipyardConstruction construction = shipyard.construction();
        ServerPlayer operator = addFakePlayer(helper);
        // The player stands at the shipyard centre because the menu refuses requests from players
        // who are too far away.
        operator.setPos(helper.absolutePos(shipyardPos).getCenter());
        SmallShipyardMenu legacyMenu = new SmallShipyardMenu(2, operator.getInventory(), shipyard, true);
        SmallShipyardMenu fixedMenu = new SmallShipyardMenu(3, operator.getInventory(), shipyard, false);
        RandomSource random = helper.getLevel().getRandom();
        int speed = 48;
        IntConsumer load = amount -> {
            construction.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), amount));
            construction.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), amount));
            construction.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), amount));
            construction.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), amount));
        };
        Runnable build = () -> {
            // The first tick, with coal as fuel, is meant to begin the build selected by the menu
            // button.
            construction.inventory().setStackInSlot(4, new ItemStack(Items.COAL));
            construction.tickLegacy(460800, speed, 1.0, random, helper.getLevel().registryAccess());
            construction.inventory().setStackInSlot(4, new ItemStack((ItemLike) ModItems.INSTANT_CONSTRUCTION_MATERIAL.get(), 8));
            // Coal alone does not finish the build within this test. Instant construction material
            // in slot 4 completes it, and the loop stops as soon as slot 5 holds an output, or
            // after 8 ticks.
            for (int tick = 0; tick < 8 && construction.inventory().getStackInSlot(5).isEmpty(); tick++) {
                construction.tickLegacy(460800, speed, 1.0, random,
                        helper.getLevel().registryAccess());
            }
            // The fuel slot is emptied so leftover instant material does not carry into the next
            // build.
            construction.inventory().setStackInSlot(4, ItemStack.EMPTY);
        };

        // Button 101 is a fixed recipe (Hibiki, as shown further down), and button 0 is a legacy
        // build type. Each menu must refuse the other mode's buttons.
        helper.assertTrue(!legacyMenu.clickMenuButton(operator, 101),
                "The legacy shipyard menu accepted a fixed recipe");
        helper.assertTrue(!fixedMenu.clickMenuButton(operator, 0),
                "The fixed-recipe menu accepted a legacy build type");
        load.accept(16);
        helper.assertTrue(legacyMenu.clickMenuButton(operator, 0) && construction.buildType() == 1,
                "The ship button did not select a ship build");
        build.run();
        ItemStack egg = construction.inventory().getStackInSlot(5);
        helper.assertTrue(egg.is(ModItems.SMALL_SHIP_EGG.get())
                        && Arrays.equals(ConstructionEggItem.materials(egg), new int[] {16, 16, 16, 16}),
                "The ship build did not output a primary egg with its materials: " + egg + " "
                        + StackData.get(egg));
        // Sixteen of each was loaded and a single build uses all of it. The build type then drops
        // back to 0.
        helper.assertTrue(construction.availableMaterials().grudge() == 0 && construction.buildType() == 0,
                "A single ship build did not use up the materials and reset the build type");

        // Output slot 5 is cleared so the next build has room, and a copy of the egg is hatched.
        construction.inventory().setStackInSlot(5, ItemStack.EMPTY);
        Entity hatched = ((ConstructionEggItem) egg.getItem())
                .hatch(helper.getLevel(), operator, egg.copy(), helper.absolutePos(new BlockPos(3, 2, 3)));
        Set<EntityType<?>> primary = Set.of(
                (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_I.get(), (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_RO.get(),
                (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_HA.get(), (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_NI.get(),
                (EntityType<?>) ModEntities.TRANSPORT_WA.get(), (EntityType<?>) ModEntities.SUBMARINE_KA.get(),
                (EntityType<?>) ModEntities.SUBMARINE_YO.get(), (EntityType<?>) ModEntities.SUBMARINE_SO.get(),
                (EntityType<?>) ModEntities.HEAVY_CRUISER_RI.get(), (EntityType<?>) ModEntities.HEAVY_CRUISER_NE.get());
        // The hatched entity must be a ship from the primary table and must be owned by the player
        // who hatched it.
        helper.assertTrue(hatched instanceof PlayableShipEntity ship
                        && primary.contains(hatched.getType())
                        && operator.getUUID().equals(ship.getOwnerUUID()),
                "The primary egg did not hatch an owned primary-table ship: " + hatched);
        // The hatched ship is removed so it does not interfere with the rest of the test.
        hatched.discard();

        load.accept(64);
        helper.assertTrue(legacyMenu.clickMenuButton(operator, 1)
                        && construction.buildType() == 2,
                "The equipment button did not select an equipment build");
        build.run();
        ItemStack equipment = construction.inventory().getStackInSlot(5);
        helper.assertTrue(EquipRoll.items().contains(equipment.getItem()),
                "The equipment build did not output an equipment item: " + equipment);

        // Slot 5 is cleared so the loop build can place its egg there.
        construction.inventory().setStackInSlot(5, ItemStack.EMPTY);
        load.accept(20);
        // The first click selects a ship build and a second click on the same button turns it into
        // a loop build.
        legacyMenu.clickMenuButton(operator, 0);
        legacyMenu.clickMenuButton(operator, 0);
        helper.assertTrue(construction.buildType() == 3,
                "Two ship clicks did not select a loop build");
        // The loop build recorded 20 of each at the second click, not the 45 now loaded. One build
        // must take only 20, leaving 25, and stay in loop mode (type 3).
        load.accept(45);
        build.run();
        helper.assertTrue(construction.inventory().getStackInSlot(5).is(ModItems.SMALL_SHIP_EGG.get())
                        && construction.availableMaterials().grudge() == 25
                        && construction.buildType() == 3,
                "A loop build did not use its recorded 20 of each and keep looping: grudge="
                        + construction.availableMaterials().grudge());

        List<Item> items = EquipRoll.items();
        // Any roll entry that fails to resolve would show up as air, so the table must hold 92
        // real items.
        helper.assertTrue(items.size() == 92 && items.stream().noneMatch(item -> item == Items.AIR),
                "The equipment roll table does not resolve to 92 items");
        for (boolean small : new boolean[] {true, false}) {
            for (int type : EquipRoll.types(small)) {
                // Every equipment type must yield an item, both at a small amount (200) and at a
                // large amount (3200).
                ItemStack rolled = EquipRoll.rollOfType(type, small ? 200 : 3_200, small, random,
                        helper.getLevel().registryAccess());
                helper.assertTrue(items.contains(rolled.getItem()),
                        "Equipment type " + type + " rolled nothing");
            }
        }
        int quad = 0;
        int eightInch = 0;
        // Across 200 type-3 rolls at the 4000 maximum large amount, the quadruple cannon must come
        // up more often than the 8-inch triple.
        for (int i = 0; i < 200; i++) {
            Item rolled = EquipRoll.rollOfType(3, 4_000, false, random,
                    helper.getLevel().registryAccess()).getItem();
            if (rolled == ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.FIFTEEN_INCH_QUADRUPLE_CANNON).get()) {
                quad++;
            }
            if (rolled == ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.EIGHT_INCH_TRIPLE_CANNON).get()) {
                eightInch++;
            }
        }
        helper.assertTrue(quad > eightInch,
                "A maximum large build did not favour the rarest triple cannon: quad=" + quad
                        + " eightInch=" + eightInch);
        operator.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "small_construction", skyAccess = true)
    public static void smallConstructionConsumesAtomicallyPersistsAndOutputsShip(GameTestHelper helper) {
        BlockPos shipyardPos = new BlockPos(1, 1, 1);
        helper.setBlock(shipyardPos, ModBlocks.SMALL_SHIPYARD.get());
        BlockEntity blockEntity = helper.getLevel().getBlockEntity(helper.absolutePos(shipyardPos));
        helper.assertTrue(blockEntity instanceof SmallShipyardBlockEntity,
                "Small shipyard did not create its block entity");
        SmallShipyardConstruction construction = ((SmallShipyardBlockEntity) blockEntity).construction();
        helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                blockEntity.getBlockPos(), null) != null,
                "Small shipyard did not expose its server item capability");
        construction.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 20));
        construction.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), 20));
        construction.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), 20));
        construction.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 15));
        construction.inventory().setStackInSlot(4, new ItemStack(Items.COAL, 1));
        // Polymetal is one short of the 16 needed, so the start must fail without taking any of
        // the other three materials.
        helper.assertTrue(!construction.start(SmallConstructionRecipes.HIBIKI),
                "Construction started without all four required materials");
        helper.assertTrue(construction.availableMaterials().polymetal() == 15
                        && construction.availableMaterials().grudge() == 20,
                "A rejected construction start consumed materials");

        construction.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 20));
        ServerPlayer operator = addFakePlayer(helper);
        SmallShipyardMenu menu = new SmallShipyardMenu(1, operator.getInventory(),
                (SmallShipyardBlockEntity) blockEntity, false);
        // Twenty blocks from the shipyard is too far, so the menu must refuse the request. The
        // player is moved back before the valid request.
        operator.setPos(helper.absolutePos(shipyardPos).getCenter().add(20.0D, 0.0D, 0.0D));
        helper.assertTrue(!menu.clickMenuButton(operator, 101),
                "A distant player started construction through the menu");
        operator.setPos(helper.absolutePos(shipyardPos).getCenter());
        helper.assertTrue(!menu.clickMenuButton(operator, 99),
                "The menu accepted an unknown construction button");
        helper.assertTrue(menu.clickMenuButton(operator, 101),
                "Valid Hibiki menu request did not start construction");
        // Each material was loaded at 20 and Hibiki takes 16 of each, so every slot must end at 4.
        // All four are taken at once at start, not spread over the build.
        helper.assertTrue(construction.availableMaterials().grudge() == 4
                        && construction.availableMaterials().abyssium() == 4
                        && construction.availableMaterials().ammo() == 4
                        && construction.availableMaterials().polymetal() == 4,
                "Construction did not consume exactly sixteen of each material atomically");

        for (int tick = 0; tick < 40; tick++) {
            construction.tick();
        }
        // With one coal in the fuel slot, 33 ticks is what 1600 power buys at 48 per tick (33 × 48
        // = 1584). The leftover 16 is not enough for a 34th tick, so the build pauses but keeps
        // its progress.
        helper.assertTrue(construction.progressTicks() == 33
                        && construction.isPausedForFuel(),
                "Construction did not pause at its saved progress when fuel ran out: progress="
                        + construction.progressTicks() + ", power=" + construction.powerRemaining());
        construction.tick();
        // A tick with no power must not advance progress.
        helper.assertTrue(construction.progressTicks() == 33,
                "Fuel-starved construction advanced without consuming power");

        construction.inventory().setStackInSlot(4, new ItemStack(Items.COAL, 35));
        // 35 coal is far more than the remaining 567 ticks need (567 × 48 = 27216), so this loop
        // cannot stall.
        while (construction.progressTicks() < 600) {
            construction.tick();
        }
        // The build is saved at 600 ticks of progress and restored into a fresh instance. The
        // restored copy must still be building the same recipe and must not be paused for fuel.
        CompoundTag saved = construction.serializeNBT(helper.getLevel().registryAccess());
        SmallShipyardConstruction restored = new SmallShipyardConstruction();
        restored.deserializeNBT(helper.getLevel().registryAccess(), saved);
        helper.assertTrue(restored.isBuilding()
                        && "hibiki".equals(restored.activeRecipeId())
                        && restored.progressTicks() == 600
                        && !restored.isPausedForFuel(),
                "Construction progress did not survive NBT restoration");
        // The 1000-tick cap keeps the test from spinning forever if the restored build never
        // completes.
        for (int tick = 0; tick < 1_000 && restored.isBuilding(); tick++) {
            restored.tick();
        }
        helper.assertTrue(!restored.isBuilding(),
                "Completed construction remained active");
        helper.assertTrue(restored.inventory().getStackInSlot(5).is(ModItems.HIBIKI_SPAWN_EGG.get()),
                "Completed Hibiki construction produced the wrong output");
        // The Hibiki egg still sits in output slot 5, so a new start is refused. Grudge staying at
        // 4 shows nothing was consumed.
        helper.assertTrue(!restored.start(SmallConstructionRecipes.INAZUMA),
                "Construction started while the output slot was occupied");
        helper.assertTrue(restored.availableMaterials().grudge() == 4,
                "Blocked restart consumed remaining materials");

        // This build is a standalone construction with no block entity, so power can be checked in
        // isolation.
        SmallShipyardConstruction lavaFueled = new SmallShipyardConstruction();
        lavaFueled.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 16));
        lavaFueled.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), 16));
        lavaFueled.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), 16));
        lavaFueled.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 16));
        lavaFueled.inventory().setStackInSlot(4, new ItemStack(Items.LAVA_BUCKET));
        helper.assertTrue(lavaFueled.start(SmallConstructionRecipes.INAZUMA),
                "Lava-fueled construction did not start");
        lavaFueled.tick();
        // A lava bucket adds 20000 power and the first tick spends 48, leaving 19952. The empty
        // bucket must come back in the fuel slot.
        helper.assertTrue(lavaFueled.powerRemaining() == 19952
                        && lavaFueled.inventory().getStackInSlot(4).is(Items.BUCKET),
                "Lava bucket did not provide 20000 power and return its empty bucket");

        SmallShipyardConstruction cannonBuild = new SmallShipyardConstruction();
        cannonBuild.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 32));
        cannonBuild.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), 32));
        cannonBuild.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), 32));
        cannonBuild.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 32));
        // Twelve coal blocks at 16000 power each give 192000, which is exactly 4000 ticks × 48.
        // The cannon build should just finish on the last tick of the loop below.
        cannonBuild.inventory().setStackInSlot(4, new ItemStack(Items.COAL_BLOCK, 12));
        helper.assertTrue(cannonBuild.start(SmallConstructionRecipes.FIVE_INCH_SINGLE_CANNON),
                "Valid cannon construction did not start");
        helper.assertTrue("five_inch_single_cannon".equals(cannonBuild.activeRecipeId())
                        && cannonBuild.activeDurationTicks() == 4_000,
                "Cannon construction did not retain its deterministic recipe contract");
        for (int tick = 0; tick < 4_000; tick++) {
            cannonBuild.tick();
        }
        helper.assertTrue(cannonBuild.inventory().getStackInSlot(5)
                        .is(ModItems.FIVE_INCH_SINGLE_CANNON.get()),
                "Completed cannon construction produced the wrong output");
        operator.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void shipSurfaceResolverMapsMinecraftTerrainPlanes(GameTestHelper helper) {
        helper.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(0, 2, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(1, 2, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 3, 0), Blocks.STONE);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 2, 0));
        BlockPos submergedCell = helper.absolutePos(new BlockPos(0, 1, 0));
        // This cell sits directly on the stone at (1,2,0), so it should resolve as land.
        BlockPos landCell = helper.absolutePos(new BlockPos(1, 3, 0));
        // There is stone at (2,1,0) below and (2,3,0) above, leaving a single block of headroom,
        // which is less than 1.8.
        BlockPos lowCeilingCell = helper.absolutePos(new BlockPos(2, 2, 0));

        MovementSurface water = MinecraftSurfaceResolver.resolve(
                helper.getLevel(), waterCell, 0.35D, 4.0D).orElseThrow();
        MovementSurface submerged = MinecraftSurfaceResolver.resolve(
                helper.getLevel(), submergedCell, 0.35D, 4.0D).orElseThrow();
        MovementSurface land = MinecraftSurfaceResolver.resolve(
                helper.getLevel(), landCell, 0.35D, 4.0D).orElseThrow();
        MovementSurface lowCeiling = MinecraftSurfaceResolver.resolve(
                helper.getLevel(), lowCeilingCell, 0.35D, 4.0D).orElseThrow();

        helper.assertTrue(water.kind() == SurfaceKind.WATER_SURFACE,
                "Top water cell was not resolved as a water surface");
        helper.assertTrue(Math.abs(water.entityBaseY() - (water.planeY() - 0.35D)) < 1.0e-9D,
                "Water entity base did not apply draft");
        // The stone top is at y=1 and the upper source block's surface is at 2 + 8/9, so the depth
        // is 17/9.
        helper.assertTrue(Math.abs(water.waterDepth() - 17.0D / 9.0D) < 1.0e-6D,
                "Expected Minecraft's source-water depth but got " + water.waterDepth());
        // The lower water cell has water above it, so it counts as submerged and is not a surface.
        helper.assertTrue(submerged.kind() == SurfaceKind.SUBMERGED_WATER,
                "Lower water cell was not rejected as submerged");
        helper.assertTrue(land.kind() == SurfaceKind.LAND,
                "Solid support was not resolved as land");
        helper.assertTrue(Math.abs(land.entityBaseY() - land.planeY()) < 1.0e-9D,
                "Land entity base did not match its support plane");
        helper.assertTrue(lowCeiling.clearance() < 1.8D,
                "Low ceiling was not reflected in clearance: " + lowCeiling.clearance());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void shipSurfaceEdgeExposesWaterToBarrierHeightDelta(GameTestHelper helper) {
        helper.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(0, 2, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(1, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 2, 0), Blocks.STONE);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 2, 0));
        BlockPos barrierTopCell = helper.absolutePos(new BlockPos(1, 3, 0));

        SurfaceEdgeEvaluation edge = MinecraftSurfaceEdgeEvaluator.evaluate(
                helper.getLevel(), waterCell, barrierTopCell,
                0.35D, 4.0D, 1.8D, 1.0D, 1.0D, true).orElseThrow();

        helper.assertTrue(edge.transition() == SurfaceTransition.WATER_TO_LAND,
                "Expected water-to-land edge but got " + edge.transition());
        // The water plane is at 2 + 8/9 and the barrier top is at 3, a rise of 1/9. The entity
        // base moves up by that plus the 0.35 draft, because on water the base sits below the
        // plane and on land it sits on it.
        helper.assertTrue(Math.abs(edge.planeDelta() - 1.0D / 9.0D) < 1.0e-6D,
                "Expected Minecraft water-to-block plane delta 1/9 but got "
                        + edge.planeDelta());
        helper.assertTrue(Math.abs(edge.entityBaseDelta() - (1.0D / 9.0D + 0.35D)) < 1.0e-6D,
                "Expected plane delta plus draft but got " + edge.entityBaseDelta());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void disconnectedShipRouteCrossesSurfaceHeightBarrier(GameTestHelper helper) {
        // Builds a five-block channel with its water surface at y = 2. The pillar at x = 2 cuts it
        // in two, so no water-only path joins the ends.
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
        }
        // The pillar is solid at y = 1 and 2, so its top occupancy cell is (2, 3, 0). The final
        // assertion looks for that cell.
        helper.setBlock(new BlockPos(2, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 0), Blocks.STONE);

        MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(
                helper.getLevel(),
                0.35d,
                4.0d,
                0.6d,
                1.8d,
                1.0d,
                1.0d);
        SurfaceCellNode start = graph.nodeAt(helper.absolutePos(new BlockPos(0, 2, 0)));
        SurfaceCellNode goal = graph.nodeAt(helper.absolutePos(new BlockPos(4, 2, 0)));
        // 64 is the search budget. The route only has to cross a few cells, so the budget is not
        // what makes the search fail.
        SurfaceRoute<SurfaceCellNode> route = SurfaceRouteFinder.find(graph, start, goal, 64)
                .orElseThrow();

        helper.assertTrue(route.transitions().contains(SurfaceTransition.WATER_TO_LAND),
                "Disconnected route did not enter the barrier top: " + route.transitions());
        helper.assertTrue(route.transitions().contains(SurfaceTransition.LAND_TO_WATER),
                "Disconnected route did not return to water: " + route.transitions());
        // A route could report both transitions while stepping around the pillar. Requiring the
        // barrier-top cell proves it passes over the pillar.
        helper.assertTrue(route.nodes().stream()
                        .anyMatch(node -> node.cell().equals(helper.absolutePos(new BlockPos(2, 3, 0)))),
                "Disconnected route omitted the barrier-top occupancy cell: " + route.nodes());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void shipSurfaceSweepUsesEntityWidthBetweenEndpoints(GameTestHelper helper) {
        // Row z = 0 is water at y = 1, and row z = 1 is solid stone beside it. Only the width
        // argument differs between the two evaluations (0.6 vs 1.4).
        for (int x = 0; x <= 1; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 0, 1), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 1), Blocks.STONE);
        }
        BlockPos from = helper.absolutePos(new BlockPos(0, 1, 0));
        BlockPos to = helper.absolutePos(new BlockPos(1, 1, 0));

        // If the hull is centred on the cell, width 0.6 reaches z = 0.8 and stays 0.2 short of the
        // stone row. Width 1.4 reaches z = 1.2, which is 0.2 inside the stone.
        SurfaceEdgeEvaluation narrow = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), from, to, 0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d)
                .orElseThrow();
        SurfaceEdgeEvaluation wide = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), from, to, 0.35d, 4.0d, 1.4d, 1.8d, 1.0d, 1.0d)
                .orElseThrow();

        helper.assertTrue(narrow.transition() == SurfaceTransition.WATER_TO_WATER,
                "Normal Inazuma width should clear the side obstacle: " + narrow.transition());
        helper.assertTrue(wide.transition() == SurfaceTransition.BLOCKED,
                "Swept volume ignored entity width beside the route: " + wide.transition());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void disconnectedShipRouteUsesDiagonalWithoutCuttingBlockedCorners(GameTestHelper helper) {
        // Two separate 2x2 water pools. The pool at x = 0..1 is fully open; the pool at x = 3..4
        // gets two stone corners below.
        for (int x = 0; x <= 1; x++) {
            for (int z = 0; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        for (int x = 3; x <= 4; x++) {
            for (int z = 0; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        // Stone at (4,1,0) and (3,1,1) blocks both cardinal cells between (3,1,0) and (4,1,1). The
        // diagonal between them must not become an edge.
        helper.setBlock(new BlockPos(4, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE);

        MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(
                helper.getLevel(), 0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d);
        SurfaceCellNode openStart = graph.nodeAt(helper.absolutePos(new BlockPos(0, 1, 0)));
        SurfaceCellNode openGoal = graph.nodeAt(helper.absolutePos(new BlockPos(1, 1, 1)));
        SurfaceRoute<SurfaceCellNode> openRoute = SurfaceRouteFinder.find(
                graph, openStart, openGoal, 16).orElseThrow();
        // Exactly two nodes means start and goal are joined by one diagonal edge, not two cardinal
        // steps.
        helper.assertTrue(openRoute.nodes().size() == 2,
                "Open diagonal did not produce one direct edge: " + openRoute.nodes());

        SurfaceCellNode blockedStart = graph.nodeAt(helper.absolutePos(new BlockPos(3, 1, 0)));
        SurfaceCellNode blockedGoal = graph.nodeAt(helper.absolutePos(new BlockPos(4, 1, 1)));
        boolean hasForbiddenDirectEdge = false;
        // This checks the graph's neighbour list rather than the found route. A longer detour in a
        // route would hide a forbidden direct edge.
        for (SurfaceGraphEdge<SurfaceCellNode> edge : graph.neighbors(blockedStart)) {
            if (edge.destination().equals(blockedGoal)) {
                hasForbiddenDirectEdge = true;
                break;
            }
        }
        helper.assertTrue(!hasForbiddenDirectEdge,
                "Diagonal route cut through two blocked cardinal corners");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240, batch = "surface_route_execution", skyAccess = true)
    public static void inazumaExecutesExplicitSurfaceRouteAcrossBarrier(GameTestHelper helper) {
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
            // Clears y = 3..8 so the barrier top and the space above the channel are air, whatever
            // the template contains there.
            for (int y = 3; y <= 8; y++) {
                helper.setBlock(new BlockPos(x, y, 0), Blocks.AIR);
            }
        }
        helper.setBlock(new BlockPos(2, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 0), Blocks.STONE);

        MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(
                helper.getLevel(), 0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d);
        SurfaceCellNode start = graph.nodeAt(helper.absolutePos(new BlockPos(0, 2, 0)));
        SurfaceCellNode goal = graph.nodeAt(helper.absolutePos(new BlockPos(4, 2, 0)));
        SurfaceRoute<SurfaceCellNode> route = SurfaceRouteFinder.find(graph, start, goal, 64)
                .orElseThrow();
        // Land-water edges must be cardinal. Manhattan distance 1 in x/z means exactly one axis
        // changed by one block.
        for (int edgeIndex = 0; edgeIndex < route.transitions().size(); edgeIndex++) {
            SurfaceTransition transition = route.transitions().get(edgeIndex);
            if (transition == SurfaceTransition.WATER_TO_LAND
                    || transition == SurfaceTransition.LAND_TO_WATER) {
                BlockPos from = route.nodes().get(edgeIndex).cell();
                BlockPos to = route.nodes().get(edgeIndex + 1).cell();
                helper.assertTrue(Math.abs(from.getX() - to.getX())
                                + Math.abs(from.getZ() - to.getZ()) == 1,
                        "Land-water transition used a diagonal edge: " + from + " -> " + to);
            }
        }

        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        // Places the entity at the centre of the start cell, at the height the planner computed
        // for that surface.
        inazuma.setPos(start.cell().getX() + 0.5d,
                start.surface().entityBaseY(),
                start.cell().getZ() + 0.5d);
        inazuma.setOrderedToWait(true);
        helper.getLevel().addFreshEntity(inazuma);
        inazuma.startSurfaceRoute(route, 1.1d);

        // A one-element array lets the per-tick lambda update the peak height.
        double[] maximumY = {inazuma.getY()};
        helper.onEachTick(() -> maximumY[0] = Math.max(maximumY[0], inazuma.getY()));
        helper.succeedWhen(() -> {
            helper.assertTrue(!inazuma.hasActiveSurfaceRoute(),
                    "Explicit surface route did not complete: " + helper.relativeVec(inazuma.position()));
            // The goal cell's block x is its west face. Passing it shows the entity moved onto the
            // far water, e.g. to a centre at x + 0.5.
            helper.assertTrue(inazuma.getX() > goal.cell().getX(),
                    "Explicit route completed before reaching the far water: "
                            + helper.relativeVec(inazuma.position()));
            double barrierTopY = helper.absolutePos(new BlockPos(2, 3, 0)).getY();
            // The barrier top is the occupancy cell y = 3. The 0.1 margin allows small overshoot;
            // anything higher means the actuator climbed above the planned plane.
            helper.assertTrue(maximumY[0] <= barrierTopY + 0.1d,
                    "Transition actuator exceeded the planned barrier plane: " + maximumY[0]);
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void surfacePlannerSnapsSubmergedPositionToTopWaterCell(GameTestHelper helper) {
        // A two-deep water column. Querying from the lower water block must resolve to (0, 2, 0),
        // the block with no water above it.
        helper.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(0, 2, 0), Blocks.WATER);

        BlockPos submerged = helper.absolutePos(new BlockPos(0, 1, 0));
        BlockPos resolved = MinecraftSurfaceRoutePlanner.findSurfaceCell(
                helper.getLevel(), submerged, submerged.getY() + 0.65d, 0.35d, 4.0d, 1.8d)
                .orElseThrow();
        helper.assertTrue(resolved.equals(submerged.above()),
                "Planner did not snap submerged position to top water cell: " + resolved);
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "shore_edge", skyAccess = true)
    public static void shoreEdgeClassifiesAndSweepsAsWaterToLand(GameTestHelper helper) {
        // Water covers x = 0..1 and stone covers x = 2..3, all at y = 1. Two air layers above give
        // headroom, and land cells sit at y = 2 on top of the stone.
        for (int x = 0; x <= 3; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z),
                        x <= 1 ? Blocks.WATER : Blocks.STONE);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR);
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
            }
        }

        // The edge goes from a water block to the air cell above the first stone block, so the two
        // endpoints differ by one in y.
        BlockPos from = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos to = helper.absolutePos(new BlockPos(2, 2, 1));
        SurfaceEdgeEvaluation endpoint = MinecraftSurfaceEdgeEvaluator.evaluate(
                helper.getLevel(), from, to, 0.35d, 4.0d, 1.8d,
                1.0d, 1.0d, true).orElseThrow();
        helper.assertTrue(endpoint.transition() == SurfaceTransition.WATER_TO_LAND,
                "Shore endpoints were not water-to-land: " + endpoint);
        // Feeds the evaluated endpoints back into the sweep. This checks that classification and
        // collision agree on the same shore edge.
        boolean sweepClear = SurfaceSweepCollision.isClear(
                helper.getLevel(), from, endpoint.from(), to, endpoint.to(),
                endpoint.transition(), 0.6d, 1.8d);
        helper.assertTrue(sweepClear,
                "Water-to-shore swept volume was blocked: from=" + endpoint.from()
                        + ", to=" + endpoint.to());

        SurfaceRoute<SurfaceCellNode> route = MinecraftSurfaceRoutePlanner.findRoute(
                helper.getLevel(),
                helper.absolutePos(new BlockPos(0, 1, 1)),
                helper.absolutePos(new BlockPos(0, 1, 1)).getY() + 0.2d,
                helper.absolutePos(new BlockPos(3, 2, 1)),
                helper.absolutePos(new BlockPos(3, 2, 1)).getY(),
                0.35d,
                4.0d,
                0.6d,
                1.8d,
                1.0d,
                1.0d,
                1,
                2).orElseThrow();
        helper.assertTrue(route.transitions().contains(SurfaceTransition.WATER_TO_LAND),
                "Shore route omitted its water-to-land edge: " + route);
        // Same route, but given as exact positions near the west and east cell edges (0.25 and
        // 3.75). Positions that are not block-aligned must still yield the shore edge.
        SurfaceRoute<SurfaceCellNode> edgePositionRoute = MinecraftSurfaceRoutePlanner.findRoute(
                helper.getLevel(),
                helper.absoluteVec(new Vec3(0.25d, 1.2d, 1.5d)),
                helper.absoluteVec(new Vec3(3.75d, 2.0d, 1.5d)),
                0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d,
                1, 2).orElseThrow();
        helper.assertTrue(edgePositionRoute.transitions().contains(SurfaceTransition.WATER_TO_LAND),
                "Rotated edge-position route omitted water-to-land: " + edgePositionRoute);
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "slab_edge", skyAccess = true)
    public static void lowerSlabEdgesClassifyAndSweepInBothDirections(GameTestHelper helper) {
        // x = 0 is water, and x = 1..3 is a row of lower slabs whose occupancy cells sit at y = 2.
        for (int z = 0; z <= 2; z++) {
            for (int x = 0; x <= 3; x++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z),
                        x == 0 ? Blocks.WATER : Blocks.STONE_SLAB);
            }
        }

        BlockPos water = helper.absolutePos(new BlockPos(0, 1, 1));
        BlockPos slab = helper.absolutePos(new BlockPos(1, 2, 1));
        double lowerSlabHeight = 8.0d / 9.0d;
        // Both directions are evaluated because entering and leaving the slab are separate edges
        // that can be classified differently.
        SurfaceEdgeEvaluation ontoSlab = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), water, slab, 0.35d, 4.0d, 0.6d, 1.8d,
                1.0d, lowerSlabHeight).orElseThrow();
        SurfaceEdgeEvaluation intoWater = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), slab, water, 0.35d, 4.0d, 0.6d, 1.8d,
                1.0d, lowerSlabHeight).orElseThrow();
        helper.assertTrue(ontoSlab.transition() == SurfaceTransition.WATER_TO_LAND,
                "Water-to-lower-slab edge was blocked: " + ontoSlab);
        helper.assertTrue(intoWater.transition() == SurfaceTransition.LAND_TO_WATER,
                "Lower-slab-to-water edge was blocked: " + intoWater);

        BlockPos farSlab = helper.absolutePos(new BlockPos(3, 2, 1));
        // The start Y is half a block below the slab's occupancy cell, i.e. on the slab's top face
        // at y + 1.5.
        Optional<SurfaceRoute<SurfaceCellNode>> routeIntoWater =
                MinecraftSurfaceRoutePlanner.findRoute(helper.getLevel(), farSlab, farSlab.getY() - 0.5d,
                        water, water.getY() + 0.2d,
                        0.35d, 4.0d, 0.6d, 1.8d, 1.0d, lowerSlabHeight, 1, 2);
        helper.assertTrue(routeIntoWater.isPresent(),
                "Lower-slab-to-water route was not generated");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void inazumaSpawnsAndPersistsState(GameTestHelper helper) {
        // Two instances: only the original is added to the level. The restored one gets its state
        // purely from the saved tag.
        InazumaEntity original = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (original == null || restored == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        original.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        original.setOrderedToWait(true);
        UUID ownerId = UUID.fromString("b73d1a42-3dd5-4b82-a8d7-7f5d27cc1e72");
        original.setOwnerUUID(ownerId);
        original.setGrudge(19);
        original.setAmmo(11);
        original.setHeavyAmmo(11);
        original.setHeavyAmmo(11);
        helper.getLevel().addFreshEntity(original);

        CompoundTag saved = new CompoundTag();
        // The tag is written after the entity joins the level, so join-time changes are included
        // in what is compared.
        original.saveWithoutId(saved);
        restored.load(saved);
        if (!restored.isOrderedToWait()) {
            throw new AssertionError("OrderedToWait did not survive save/load");
        }
        if (!ownerId.equals(restored.getOwnerUUID())) {
            throw new AssertionError("Owner UUID did not survive save/load");
        }
        if (restored.getGrudge() != 19) {
            throw new AssertionError("Grudge did not survive save/load");
        }
        // 補給ステートも保存／読込でちゃんと往復してるかの確認。
        if (restored.getAmmo() != 11) {
            throw new AssertionError("Ammo did not survive save/load");
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "assigned_melee", skyAccess = true)
    public static void inazumaDamagesAssignedTarget(GameTestHelper helper) {
        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        // A husk is used because it is a Zombie. No AI and no gravity keep it exactly 0.8 blocks
        // east of the attacker, inside melee reach.
        Zombie target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create combat test entities");
        }

        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        inazuma.setBehaviorSettings(inazuma.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.MELEE, 1));
        inazuma.setPos(origin);
        target.setPos(origin.add(0.8d, 0.0d, 0.0d));
        // Both entities float, so they cannot fall apart vertically before the attack.
        inazuma.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        float initialHealth = target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        inazuma.setTarget(target);
        // Registers the entities for the batch cleanup below, so they are removed even when this
        // test fails or times out before discarding them.
        MovementFixtureCleanup.track(helper.getLevel(), "assigned_melee", inazuma);
        MovementFixtureCleanup.track(helper.getLevel(), "assigned_melee", target);

        // A single check after 40 ticks; timeoutTicks = 100 leaves room past it. Success discards
        // both entities first, so the next test in the batch starts empty.
        helper.runAfterDelay(40L, () -> {
            if (target.getHealth() >= initialHealth) {
                helper.fail("Inazuma did not damage the assigned target");
                return;
            }
            target.discard();
            inazuma.discard();
            helper.succeed();
        });
    }

    @AfterBatch(batch = "assigned_melee")
    public static void cleanupAssignedMelee(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "assigned_melee");
    }

    /**
     * Unlike the assigned test, no target is set here. The attacker has to pick the husk itself.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "autonomous_melee", skyAccess = true)
    public static void inazumaAcquiresAndMeleeAttacksHostileMob(GameTestHelper helper) {
        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        Zombie target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create autonomous melee test entities");
        }

        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        inazuma.setBehaviorSettings(inazuma.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.MELEE, 1));
        inazuma.setPos(origin);
        target.setPos(origin.add(0.8d, 0.0d, 0.0d));
        inazuma.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        // The owner stands 8 blocks east, away from the fight.
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(8.0d, 0.0d, 0.0d));
        inazuma.setOwnerUUID(owner.getUUID());
        float initialHealth = target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);

        // succeedWhen re-runs this every tick until the assertions pass or the test times out.
        // Cleanup only happens once damage is seen, so a not-yet-hit husk stays for the next try.
        helper.succeedWhen(() -> {
            boolean damaged = target.getHealth() < initialHealth;
            // The pose is read before the discards below, so removing the entity cannot affect the
            // value that gets asserted.
            boolean poseStarted = inazuma.meleeAttackPoseTicks() > 0;
            if (damaged) {
                discardNearbyLightShells(inazuma);
                target.discard();
                inazuma.discard();
                owner.discard();
            }
            helper.assertTrue(damaged,
                    "Inazuma did not autonomously acquire and melee attack a hostile mob");
            helper.assertTrue(poseStarted,
                    "Successful melee attack did not start the synchronized pose state");
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 80,
            batch = "wait_suppression",
            skyAccess = true
    )
    public static void waitingInazumaDoesNotFollowAcquireOrAttack(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Zombie target = EntityType.HUSK.create(helper.getLevel());
        // create returns null if the entity type cannot be built, so the test fails at once
        // instead of later with a NullPointerException.
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create wait suppression test entities");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        ship.setPos(origin);
        target.setPos(origin.add(3.0D, 0.0D, 0.0D));
        ship.setNoGravity(true);
        ship.setInvulnerable(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setAbsorptionAmount(100.0F);

        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(8.0D, 0.0D, 0.0D));
        ship.setOwnerUUID(owner.getUUID());
        // Fixed resource values let the later assertion detect any ranged attack that spent grudge
        // or ammo.
        ship.setGrudge(8);
        ship.setAmmo(2);
        ship.setHeavyAmmo(2);
        ship.setHeavyAmmo(2);
        ship.setTarget(target);
        // The wait order and target are set before the ship enters the world, so it never ticks
        // with them unset.
        ship.setOrderedToWait(true);

        // The baselines are read before spawning, so they hold the state from before the first
        // tick.
        final float initialHealth = target.getHealth();
        final Vec3 initialPosition = ship.position();
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(ship.position().distanceToSqr(initialPosition) < 0.01D,
                    "Waiting Inazuma moved toward its owner or target");
            helper.assertTrue(ship.getTarget() == null,
                    "Waiting Inazuma retained or acquired a target");
            helper.assertTrue(target.getHealth() == initialHealth,
                    "Waiting Inazuma damaged a hostile mob");
            helper.assertTrue(ship.getGrudge() == 8 && ship.getAmmo() == 2,
                    "Waiting Inazuma consumed ranged attack resources");
            target.discard();
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 80,
            batch = "target_invalidation",
            skyAccess = true
    )
    public static void inazumaDropsAutonomousTargetOutsideFollowRange(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Zombie target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create target invalidation test entities");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        ship.setPos(origin);
        target.setPos(origin.add(4.0D, 0.0D, 0.0D));
        ship.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);

        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(1.0D, 0.0D, 8.0D));
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);

        // Checking at tick 40 shows a target was acquired, so the later null result comes from the
        // move and not from the ship never targeting.
        helper.runAtTickTime(40L, () -> {
            helper.assertTrue(ship.getTarget() == target,
                    "Inazuma did not acquire the hostile mob before invalidation");
            // The target has no AI, so it stays where it is placed, 24 blocks from the ship's
            // start.
            target.setPos(origin.add(24.0D, 0.0D, 0.0D));
        });
        helper.runAtTickTime(60L, () -> {
            helper.assertTrue(ship.getTarget() == null,
                    "Inazuma retained an autonomous target outside follow range");
            target.discard();
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 60,
            batch = "friendly_target_exclusion",
            skyAccess = true
    )
    public static void inazumaDoesNotTargetOwnerAlliedShipOrPassiveMob(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity alliedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Cow passiveMob = EntityType.COW.create(helper.getLevel());
        if (ship == null || alliedShip == null || passiveMob == null) {
            throw new AssertionError("Failed to create friendly target exclusion entities");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(2.0D, 0.0D, 0.0D));
        ship.setPos(origin);
        alliedShip.setPos(origin.add(1.0D, 0.0D, 0.0D));
        passiveMob.setPos(origin.add(0.0D, 0.0D, 1.0D));
        ship.setNoGravity(true);
        alliedShip.setNoGravity(true);
        passiveMob.setNoAi(true);
        passiveMob.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        alliedShip.setOwnerUUID(owner.getUUID());
        // The allied ship is told to wait so it stays beside the ship under test.
        alliedShip.setOrderedToWait(true);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(alliedShip);
        helper.getLevel().addFreshEntity(passiveMob);

        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(ship.getTarget() != owner
                            && ship.getTarget() != alliedShip
                            && ship.getTarget() != passiveMob,
                    "Inazuma targeted its owner, an allied ship, or a passive mob");
            passiveMob.discard();
            alliedShip.discard();
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "ship_owner_combat",
            skyAccess = true
    )
    public static void shipDamageRespectsOwnerBoundary(final GameTestHelper helper) {
        final InazumaEntity attacker = ModEntities.INAZUMA.get().create(helper.getLevel());
        final HibikiEntity allied = ModEntities.HIBIKI.get().create(helper.getLevel());
        final HibikiEntity foreign = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (attacker == null || allied == null || foreign == null) {
            throw new AssertionError("Failed to create owner-boundary combat ships");
        }
        final UUID firstOwner = UUID.randomUUID();
        final UUID secondOwner = UUID.randomUUID();
        attacker.setOwnerUUID(firstOwner);
        allied.setOwnerUUID(firstOwner);
        foreign.setOwnerUUID(secondOwner);

        final float alliedHealth = allied.getHealth();
        final float foreignHealth = foreign.getHealth();
        // This test calls doHurtTarget directly and never adds the ships to the world. A
        // same-owner hit must return false and leave health untouched.
        helper.assertTrue(!attacker.doHurtTarget(allied) && allied.getHealth() == alliedHealth,
                "A ship damaged another ship with the same owner");
        helper.assertTrue(attacker.doHurtTarget(foreign) && foreign.getHealth() < foreignHealth,
                "A ship could not damage a ship with a different owner");
        // A ship with a different owner can be damaged on purpose, but it must not be picked as an
        // automatic target.
        helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(attacker, foreign),
                "A different-owner ship became an autonomous target instead of remaining neutral");
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 60,
            skyAccess = true
    )
    public static void inazumaAppliesBuoyancyInWater(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 2, -2, 2, 8);
        // A stone floor and a stone ring around the centre leave a single isolated water block for
        // the ship.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, -1, z), Blocks.STONE);
                if (x != 0 || z != 0) {
                    helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                }
            }
        }
        helper.setBlock(BlockPos.ZERO, Blocks.WATER);

        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        ship.setOwnerUUID(UUID.randomUUID());
        ship.setIdleStrollEnabled(false);
        // With no strolling and no follow range, rising in the water can only come from buoyancy.
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        ship.setPos(origin);
        helper.getLevel().addFreshEntity(ship);

        // The check is retried every tick until all conditions hold or the 60-tick timeout fails
        // the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(ship.isInWater() && !ship.hasActiveSurfaceRoute()
                            && ship.getY() > origin.y + 0.01D
                            && ship.getDeltaMovement().y > 0.0D,
                    "Waiting for isolated buoyancy: position=" + ship.position()
                            + ", velocity=" + ship.getDeltaMovement()
                            + ", water=" + ship.isInWater()
                            + ", route=" + ship.currentSurfaceRouteTarget());
            ship.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "fluid_contact_contract",
            skyAccess = true
    )
    public static void shipExitsWaterAboveUnchangedSource(final GameTestHelper helper) {
        clearMovementFixture(helper, -2, 2, -2, 2, 6);
        // Only the centre cell at y=1 holds water, and stone surrounds it, so the source cannot
        // spread and its height stays fixed.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), x == 0 && z == 0
                        ? Blocks.WATER : Blocks.STONE);
            }
        }
        final BlockPos cell = helper.absolutePos(new BlockPos(0, 1, 0));
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Could not create fluid contact probe");
        ship.setNoAi(true);
        ship.setNoGravity(true);
        ship.setPos(helper.absoluteVec(new Vec3(0.5D, 1.2D, 0.5D)));
        helper.getLevel().addFreshEntity(ship);

        // Ticking directly updates fluid contact straight away, without waiting for a server tick.
        // No AI and no gravity mean only the explicit setPos calls move the hull.
        ship.tick();
        helper.assertTrue(ship.isInWater(), "Submerged hull did not detect the contained source");
        // Surface height is the cell's Y plus the fluid height. For an undisturbed source that is
        // 8/9, so with cell Y = 65 the surface is at 65.889.
        final double surfaceY = cell.getY() + helper.getLevel()
                .getFluidState(cell).getHeight(helper.getLevel(), cell);
        // The hull is placed 0.10 above the computed surface, so any fluid contact left after the
        // tick is wrong.
        ship.setPos(ship.getX(), surfaceY + 0.10D, ship.getZ());
        // The velocity is cleared so the next tick cannot carry the hull back down into the water
        // before contact is re-evaluated.
        ship.setDeltaMovement(Vec3.ZERO);
        ship.tick();
        helper.assertTrue(!ship.isInWater(), "Hull above water surface retained fluid contact");
        final FluidState fluid = helper.getLevel().getFluidState(cell);
        // This check shows that the lost contact came from the hull's new height. Without it, a
        // source that drained or turned into flowing water could also make the assertion above
        // pass.
        helper.assertTrue(fluid.isSource() && fluid.getAmount() == 8,
                "Fluid contact changed because the fixture lost its source");
        ship.discard();
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 120,
            batch = "water_follow",
            skyAccess = true
    )
    public static void inazumaFollowsOwnerThroughWater(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
        // The channel is 11 by 5 with two water layers and air above. A ship starting 8 blocks
        // from its owner has to travel through water.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(ship);
        final Vec3 shipPosition = helper.absoluteVec(new Vec3(1.5D, 1.2D, 2.5D));
        final Vec3 ownerPosition = helper.absoluteVec(new Vec3(9.5D, 1.2D, 2.5D));
        ship.setPos(shipPosition);
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        // Without gravity the fake player stays at its set height above the water.
        owner.setNoGravity(true);
        owner.setPos(ownerPosition);
        ship.setOwnerUUID(owner.getUUID());
        // This starts at 8.0, so success needs the gap to shrink below 6.5.
        final double initialHorizontalDistance = Math.abs(ship.getX() - owner.getX());

        helper.succeedWhen(() -> {
            final double finalHorizontalDistance = Math.abs(ship.getX() - owner.getX());
            helper.assertTrue(finalHorizontalDistance < initialHorizontalDistance - 1.5D,
                    "Waiting for Inazuma to follow its owner through water: initialHorizontalDistance="
                            + initialHorizontalDistance + ", finalHorizontalDistance="
                            + finalHorizontalDistance + ", position=" + ship.position());
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 180,
            batch = "formation_water_follow",
            skyAccess = true
    )
    public static void inazumaFollowsFormationSlotThroughWater(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create formation water-follow ship");
        }
        // A follow range of zero keeps the ship from acquiring targets, so the only thing moving
        // it is the formation slot.
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        final Vec3 shipPosition = helper.absoluteVec(new Vec3(1.5D, 1.2D, 3.5D));
        final Vec3 ownerPosition = helper.absoluteVec(new Vec3(9.5D, 1.2D, 3.5D));
        ship.setGrudge(10000);
        ship.setPos(shipPosition);
        helper.getLevel().addFreshEntity(ship);

        final ServerPlayer owner = addFakePlayer(helper);
        owner.setNoGravity(true);
        owner.setPos(ownerPosition);
        owner.setYRot(90.0F);
        owner.setYHeadRot(90.0F);
        // The previous head yaw is set too, so the first tick does not see a stale rotation.
        owner.yHeadRotO = 90.0F;
        ship.setOwnerUUID(owner.getUUID());

        final AdmiralData data = AdmiralCapabilities.get(owner).orElseThrow();
        data.fleetRoster().assignUnique(0, 1, ship.getUUID());
        data.fleetRoster().setFormation(0, 5);
        // The formation (5) and slot (1) here must match the roster assignment above, or the
        // expected point won't be where the ship is sent.
        final Vec3 expected = ownerPosition.add(FleetFormationLayout.offset(5, 1, -1.0D, 0.0D));
        final double initialDistance = horizontalDistanceSquared(ship.position(), expected);
        final boolean[] usedSurfaceRoute = {false};
        // The flag sticks once any tick shows an active surface route. The route may already be
        // finished by the time the success check passes.
        helper.onEachTick(() -> usedSurfaceRoute[0] |= ship.hasActiveSurfaceRoute());
        helper.succeedWhen(() -> {
            final double finalDistance = horizontalDistanceSquared(ship.position(), expected);
            // Distances are squared, so 4.0 is in squared blocks. The slot lies on the negative Z
            // side of the owner.
            helper.assertTrue(usedSurfaceRoute[0]
                            && finalDistance < initialDistance - 4.0D
                            && ship.getZ() < owner.getZ() - 0.5D,
                    "Waiting for a surface route toward the formation slot: ship="
                            + helper.relativeVec(ship.position()) + ", target="
                            + helper.relativeVec(expected)
                            + ", usedSurfaceRoute=" + usedSurfaceRoute[0]);
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 140,
            batch = "water_settle",
            skyAccess = true
    )
    public static void inazumaSettlesAtWaterSurfaceWithoutOscillation(final GameTestHelper helper) {
        // The pool is 3 by 3 and four blocks deep, and the walls below keep the water from
        // spreading. The ship starts at 1.2, near the floor, and has to rise to the surface.
        prepareCappedMovementFixture(helper, -2, 4, -2, 4, 8);
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        // Wall in the pool with stone on all four sides.
        for (int y = 0; y <= 4; y++) {
            for (int x = -1; x <= 3; x++) {
                helper.setBlock(new BlockPos(x, y, -1), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
            }
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(-1, y, z), Blocks.STONE);
                helper.setBlock(new BlockPos(3, y, z), Blocks.STONE);
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        ship.setPos(helper.absoluteVec(new Vec3(1.5D, 1.2D, 1.5D)));
        ship.setOrderedToWait(false);
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        owner.setNoGravity(true);
        owner.setPos(helper.absoluteVec(new Vec3(2.5D, 4.65D, 1.5D)));
        ship.setOwnerUUID(owner.getUUID());
        // A still source block is 8/9 of a block tall, so the surface sits at block Y + 0.889, and
        // the ship should ride 0.35 below it. With block Y = 64 that gives 64 + 0.889 - 0.35 =
        // 64.539.
        final double expectedY = helper.absolutePos(new BlockPos(1, 4, 1)).getY()
                + (8.0D / 9.0D) - 0.35D;
        // Both entries start at infinity so the first sample replaces both. An array is used
        // because the tick lambda cannot reassign a captured local.
        final double[] observedRange = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};

        helper.onEachTick(() -> {
            final long tick = helper.getTick();
            // Sampling starts at tick 80 to give the ship time to rise from near the floor. The
            // 40-tick window then measures only the settled bob.
            if (tick >= 80L && tick <= 120L) {
                observedRange[0] = Math.min(observedRange[0], ship.getY());
                observedRange[1] = Math.max(observedRange[1], ship.getY());
            }
        });
        // This runs one tick after the sampling window closes, so the range covers the whole
        // window.
        helper.runAtTickTime(121L, () -> {
            final double range = observedRange[1] - observedRange[0];
            helper.assertTrue(range < 0.15D,
                    "Inazuma oscillated at the water surface: range=" + range
                            + ", y=" + ship.getY());
            helper.assertTrue(Math.abs(ship.getY() - expectedY) < 0.05D,
                    "Inazuma did not settle near the target surface height: y=" + ship.getY());
            discardOwnerMovementFixture(ship, owner);
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 660,
            batch = "waiting_buoyancy",
            skyAccess = true
    )
    public static void waitingInazumaKeepsBuoyancyWithoutDrowning(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 4, -2, 4, 8);
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 2; z++) {
                // This pool has no walls. The ship is held only by its wait order and buoyancy.
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Failed to create Inazuma");
        final double expectedY = helper.absolutePos(new BlockPos(1, 4, 1)).getY()
                + (8.0D / 9.0D) - 0.35D;
        // The ship starts at the expected floating height, so any drift beyond 0.15 means buoyancy
        // stopped while waiting.
        final Vec3 start = helper.absoluteVec(new Vec3(1.5D, 0.0D, 1.5D));
        ship.setPos(start.x, expectedY, start.z);
        ship.setOrderedToWait(true);
        helper.getLevel().addFreshEntity(ship);
        MovementFixtureCleanup.track(helper.getLevel(), "waiting_buoyancy", ship);
        final float initialHealth = ship.getHealth();
        helper.onEachTick(() -> {
            // The checks cover 600 ticks, twice the default 300-tick air supply. A ship that could
            // drown would lose health inside this window.
            if (helper.getTick() > 600L) {
                return;
            }
            // Health must match exactly. Any drowning or other damage fails the test on the tick
            // it happens.
            helper.assertTrue(ship.isAlive() && ship.getHealth() == initialHealth,
                    "Waiting ship took damage: health=" + ship.getHealth());
            helper.assertTrue(Math.abs(ship.getY() - expectedY) < 0.15D,
                    "Waiting disabled buoyancy: y=" + ship.getY() + ", expected=" + expectedY);
            helper.assertTrue(Math.abs(ship.getX() - start.x) < 0.05D
                            && Math.abs(ship.getZ() - start.z) < 0.05D,
                    "Waiting ship moved horizontally");
        });
        // This runs one tick after the per-tick checks stop and stays inside the 660-tick timeout.
        // Releasing the wait order earlier would break the position assertions.
        helper.runAtTickTime(601L, () -> {
            ship.setOrderedToWait(false);
            helper.assertTrue(!ship.isOrderedToWait(), "Wait release was ignored");
            helper.succeed();
        });
    }

    @AfterBatch(batch = "water_item_pursuit")
    public static void cleanupWaterItemPursuit(final ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "water_item_pursuit");
    }

    @AfterBatch(batch = "waiting_buoyancy")
    public static void cleanupWaitingBuoyancy(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "waiting_buoyancy");
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 240,
        batch = "water_to_shore",
        skyAccess = true
    )
    public static void inazumaFollowsOwnerFromWaterOntoShore(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 6, -2, 4, 8);
        // Columns x 0..1 hold water at y=1 and x 2..6 hold stone, so the shore top sits at y 2,
        // level with the top of the water cells.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                if (x <= 1) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                } else {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                }
            }
        }
        // create may return null, and failing here gives a clear message instead of a later
        // NullPointerException.
        InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(inazuma);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
        // The +0.2 offset places the hull low inside the water cell, so the test starts in water.
        inazuma.setPos(waterCell.getX() + 0.5, waterCell.getY() + 0.2, waterCell.getZ() + 0.5);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new Vec3(5.5, 2.0, 1.5)));
        inazuma.setOwnerUUID(owner.getUUID());
        // Single-element arrays let the tick lambdas update values that must be effectively final.
        double[] maximumY = {inazuma.getY()};
        boolean[] usedSurfaceRoute = {false};
        helper.onEachTick(() -> {
            // succeedWhen sees only the current tick, so the peak height has to be recorded every
            // tick.
            maximumY[0] = Math.max(maximumY[0], inazuma.getY());
            usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
        });
        helper.succeedWhen(() -> {
            // Shore blocks start at relative x 2. A threshold of 1.7 passes once the hull centre
            // is within 0.3 of that edge.
            helper.assertTrue(
                helper.relativeVec(inazuma.position()).x > 1.7,
                "Inazuma did not leave the water and reach the shore: relativePosition="
                    + helper.relativeVec(inazuma.position()) + ", owner=" + helper.relativeVec(owner.position())
            );
            // Block level 2 is the top surface of the shore stone. Any peak more than 0.75 above
            // it counts as a jump.
            double shoreY = helper.absolutePos(new BlockPos(2, 2, 0)).getY();
            helper.assertTrue(
                maximumY[0] <= shoreY + 0.75,
                "Inazuma jumped excessively while leaving water: maximumY=" + maximumY[0] + ", shoreY=" + shoreY
            );
            helper.assertTrue(usedSurfaceRoute[0], "Water-to-shore owner follow never activated a surface route");
            // Discarding before succeed keeps these entities out of later tests in the same batch.
            discardOwnerMovementFixture(inazuma, owner);
            helper.succeed();
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "water_headroom_contract",
        skyAccess = true
    )
    public static void waterRouteRejectsLowCeilingAndAcceptsClearedHeadroom(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }
        Vec3 start = helper.absoluteVec(new Vec3(1.5, 1.2, 2.5));
        Vec3 end = helper.absoluteVec(new Vec3(9.5, 1.2, 2.5));
        // This first proves that the stone ceiling directly on the water limits clearance below
        // 1.5, the same value given as the fourth numeric argument to findRoute. That way the
        // empty route below cannot come from some other cause.
        Optional<MovementSurface> coveredWater = MinecraftSurfaceResolver.resolve(
            helper.getLevel(), helper.absolutePos(new BlockPos(1, 2, 2)), 0.35D, 4.0D
        );
        helper.assertTrue(
            coveredWater.isPresent() && coveredWater.get().clearance() < 1.5D,
            "Low-ceiling fixture did not restrict the water hull's headroom"
        );
        // Both findRoute calls use identical arguments, so the only difference between them is the
        // cleared ceiling.
        Optional<SurfaceRoute<SurfaceCellNode>> blocked = MinecraftSurfaceRoutePlanner.findRoute(
            helper.getLevel(), start, end,
            0.35D, 4.0D, 0.6D, 1.5D,
            1.0D, 0.8888888888888888D, 2, 2
        );
        helper.assertTrue(blocked.isEmpty(), "Water route ignored the ceiling above its buoyant hull");

        // Emptying y 3..8 is the only change to the world before the second route search.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        Optional<SurfaceRoute<SurfaceCellNode>> clear = MinecraftSurfaceRoutePlanner.findRoute(
            helper.getLevel(), start, end,
            0.35D, 4.0D, 0.6D, 1.5D,
            1.0D, 0.8888888888888888D, 2, 2
        );
        helper.assertTrue(clear.isPresent(), "Explicit headroom did not restore the water route");
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 400,
        batch = "shore_handoff",
        skyAccess = true
    )
    public static void inazumaHandsWaterRouteToLandNavigationAfterReachingShore(GameTestHelper helper) {
        runShoreHandoffProbe(helper, false);
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "shore_support_contract",
        skyAccess = true
    )
    public static void shoreHandoffKeepsTransitionAboveDistantFloor(GameTestHelper helper) {
        clearMovementFixture(helper, -2, 10, -2, 4, 8);
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
            }
        }
        InazumaEntity ship = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        helper.assertTrue(ship != null, "Could not create shore support probe");
        ship.setPos(helper.absoluteVec(new Vec3(0.5, 1.2, 1.5)));
        ServerPlayer owner = GameTestPlayers.get(
            helper.getLevel(), new GameProfile(UUID.randomUUID(), "ShoreSupport")
        );
        owner.setPos(helper.absoluteVec(new Vec3(7.5, 2.0, 1.5)));
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(owner);
        helper.getLevel().addFreshEntity(ship);
        // The goal is built and ticked by hand, and every step runs inside this one call with no
        // world tick between them. Each tick() therefore sees exactly the position set just before
        // it.
        FollowOwnerGoal follow = new FollowOwnerGoal(ship, 1.1D, 4.0F, 2.0F);
        helper.assertTrue(follow.canUse(), "Shore support probe could not acquire owner");
        helper.assertTrue(
            ship.tryStartSurfaceRoute(owner.position(), 1.1D, 2),
            "Shore support probe could not construct transition"
        );
        // Removing the x=1 water after the route exists leaves the hull over air with the stone
        // floor below, so the first tick checks a dry frame that has no shore support under it.
        for (int z = 0; z <= 2; z++) {
            helper.setBlock(new BlockPos(1, 1, z), Blocks.AIR);
        }
        ship.setPos(helper.absoluteVec(new Vec3(1.5, 1.8, 1.5)));
        // This guards the first handoff check: if the hull were still wet, an active route would
        // prove nothing about support.
        helper.assertTrue(!ship.isInWater(), "Support contract requires a dry transition frame");
        follow.tick();
        helper.assertTrue(
            ship.hasActiveSurfaceRoute(),
            "Follow handed off to land while the hull was still above the pond floor"
        );
        // Relative (3.5, 2.0) rests on the top of the stone shore, so this tick must hand off to
        // land navigation.
        ship.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 1.5)));
        follow.tick();
        helper.assertTrue(!ship.hasActiveSurfaceRoute(), "Actual shore support did not allow handoff");
        discardOwnerMovementFixture(ship, owner);
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 400,
        batch = "shore_handoff_items",
        skyAccess = true
    )
    public static void shoreHandoffWithControlledNearbyDrop(GameTestHelper helper) {
        runShoreHandoffProbe(helper, true);
    }

    private static void runShoreHandoffProbe(GameTestHelper helper, boolean withDrop) {
        // This must equal the batch of the calling test, because the matching AfterBatch handler
        // finishes cleanup only for that name.
        String cleanupBatch = withDrop ? "shore_handoff_items" : "shore_handoff";
        // Stone at y=9 caps the column, and y 2..8 are cleared to air, giving the hull fixed
        // headroom above the water and the shore.
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR);
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
                for (int y = 4; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
                helper.setBlock(new BlockPos(x, 9, z), Blocks.STONE);
            }
        }
        InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        // Registering with the batch lets the batch cleanup reach the entity on failing or
        // timed-out runs, where the discards in succeedWhen are never reached.
        MovementFixtureCleanup.track(helper.getLevel(), cleanupBatch, inazuma);
        inazuma.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        inazuma.setGrudge(10000);
        inazuma.setBehaviorSettings(
            inazuma.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
                .with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4)
        );
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
        inazuma.setPos(waterCell.getX() + 0.5, waterCell.getY() + 0.2, waterCell.getZ() + 0.5);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        MovementFixtureCleanup.track(helper.getLevel(), cleanupBatch, owner);
        BlockPos ownerCell = helper.absolutePos(new BlockPos(7, 2, 1));
        owner.setPos(ownerCell.getX() + 0.5, ownerCell.getY(), ownerCell.getZ() + 0.5);
        inazuma.setOwnerUUID(owner.getUUID());
        // The drop sits at relative (3.5, 1.2, -1.5), beside the z 0..2 lane rather than in it.
        ItemEntity probeDrop = withDrop
            ? new ItemEntity(
                helper.getLevel(),
                waterCell.getX() + 3.5,
                waterCell.getY() + 0.2,
                waterCell.getZ() - 2.5,
                new ItemStack(Items.APPLE)
            )
            : null;
        if (probeDrop != null) {
            MovementFixtureCleanup.track(helper.getLevel(), cleanupBatch, probeDrop);
            // Zero gravity and zero motion hold the drop at that spot, so runs stay repeatable. A
            // pickup delay of 0 makes it collectable at once.
            probeDrop.setNoGravity(true);
            probeDrop.setDeltaMovement(Vec3.ZERO);
            probeDrop.setPickUpDelay(0);
            helper.getLevel().addFreshEntity(probeDrop);
        }
        // A fixed seed keeps random choices repeatable between runs, and it matches the
        // randomSeed=42 written to the probe log.
        inazuma.getRandom().setSeed(42L);
        // Boolean.getBoolean reads a system property, so the terrain dump runs only when the
        // property is set to true. The dump writes 11 y values × 19 z values = 209 log lines, each
        // with 25 cells.
        if (Boolean.getBoolean("shincolle.movementDiagnostics")) {
            for (int y = -2; y <= 8; y++) {
                for (int z = -8; z <= 10; z++) {
                    StringBuilder row = new StringBuilder();
                    for (int x = -8; x <= 16; x++) {
                        BlockPos cell = helper.absolutePos(new BlockPos(x, y, z));
                        row.append(x).append('=').append(helper.getLevel().getBlockState(cell)).append(';');
                    }
                    MOVEMENT_TRACE.info(
                        "MOVEMENT_TERRAIN fixture={} y={} z={} row={}",
                        withDrop ? "shore_handoff_items" : "shore_handoff",
                        y,
                        z,
                        row
                    );
                }
            }
        }
        MOVEMENT_TRACE.info(
            "MOVEMENT_PROBE fixture={} randomSeed=42 drop={} collectionEnabled={}",
            withDrop ? "shore_handoff_items" : "shore_handoff",
            probeDrop == null ? null : probeDrop.getUUID(),
            inazuma.isAutoCollectionEnabled()
        );
        boolean[] usedSurfaceRoute = {false};
        boolean[] leftWater = {false};
        boolean[] handedOff = {false};
        int[] collectionTicks = {0};
        int[] combatTicks = {0};
        // Squared distances avoid a square root every tick. The root is taken only for failure
        // messages.
        double[] minimumDistanceSquared = {inazuma.distanceToSqr(owner)};
        helper.onEachTick(() -> {
            traceMovementTick(withDrop ? "shore_handoff_items" : "shore_handoff", helper, inazuma, owner);
            usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
            leftWater[0] |= !inazuma.isInWater();
            // Gating on leftWater keeps the early in-water ticks, before any route starts, from
            // counting as a handoff.
            handedOff[0] |= leftWater[0] && !inazuma.hasActiveSurfaceRoute();
            if (inazuma.isCollectingNearbyItem()) {
                collectionTicks[0]++;
            }
            if (inazuma.getTarget() != null) {
                combatTicks[0]++;
            }
            double distanceSquared = inazuma.distanceToSqr(owner);
            if (distanceSquared < minimumDistanceSquared[0]) {
                minimumDistanceSquared[0] = distanceSquared;
            }
        });
        // An empty default runs the real test. "failure" fails at once, and "timeout" never
        // registers succeedWhen, so the run lasts the full 400 ticks. In both cases the discards
        // at the end never run and only the batch cleanup remains.
        String cleanupProbe = System.getProperty("shincolle.movementCleanupProbe", "");
        if (cleanupProbe.equals("failure")) {
            helper.fail("Intentional fixture cleanup failure probe");
            return;
        }
        if (cleanupProbe.equals("timeout")) {
            return;
        }
        helper.succeedWhen(() -> {
            helper.assertTrue(
                usedSurfaceRoute[0],
                "Shore handoff test never activated the water surface route"
            );
            helper.assertTrue(
                !inazuma.isInWater(),
                "Inazuma was in water after land handoff attempt: everLeft="
                    + leftWater[0] + ", everHandedOff=" + handedOff[0]
                    + ", minimumDistance=" + Math.sqrt(minimumDistanceSquared[0])
                    + ", ship=" + helper.relativeVec(inazuma.position())
                    + ", owner=" + helper.relativeVec(owner.position())
                    + ", collecting=" + inazuma.isCollectingNearbyItem()
                    + ", collectionTicks=" + collectionTicks[0]
                    + ", combatTicks=" + combatTicks[0]
                    + ", navigationDone=" + inazuma.getNavigation().isDone()
                    + ", route=" + inazuma.currentSurfaceRouteTarget()
            );
            helper.assertTrue(
                !inazuma.hasActiveSurfaceRoute(),
                "Surface route remained active after both owner and Inazuma reached land: position="
                    + helper.relativeVec(inazuma.position())
                    + ", block=" + helper.relativePos(inazuma.blockPosition())
                    + ", onGround=" + inazuma.onGround()
                    + ", currentTarget=" + inazuma.currentSurfaceRouteTarget()
            );
            // A squared limit of 4.0 means within 2 blocks of the owner.
            helper.assertTrue(
                inazuma.distanceToSqr(owner) <= 4.0,
                "Land navigation did not finish owner follow after shore handoff: distance="
                    + Math.sqrt(inazuma.distanceToSqr(owner))
                    + ", ship=" + helper.relativeVec(inazuma.position())
                    + ", owner=" + helper.relativeVec(owner.position())
                    + ", collecting=" + inazuma.isCollectingNearbyItem()
                    + ", collectionTicks=" + collectionTicks[0]
                    + ", combatTicks=" + combatTicks[0]
                    + ", minimumDistance=" + Math.sqrt(minimumDistanceSquared[0])
                    + ", navigationDone=" + inazuma.getNavigation().isDone()
            );
            // succeedWhen repeats until every assertion passes, so these discards run only on the
            // passing tick.
            inazuma.discard();
            owner.discard();
            if (probeDrop != null) {
                probeDrop.discard();
            }
        });
    }

    @AfterBatch(batch = "shore_handoff")
    public static void cleanupShoreHandoffBatch(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "shore_handoff");
    }

    @AfterBatch(batch = "shore_handoff_items")
    public static void cleanupShoreHandoffItemsBatch(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "shore_handoff_items");
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "movement_gravity_contract",
        timeoutTicks = 80,
        skyAccess = true
    )
    public static void movementCeilingStopsNativeGravelFromEnteringLane(GameTestHelper helper) {
        clearMovementFixture(helper, -1, 5, -1, 1, 12);
        for (int x : new int[] {0, 4}) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
        }
        // The stone at (4, 9) holds up the gravel at (4, 10), so lane cells y 1..8 must stay air.
        helper.setBlock(new BlockPos(4, 9, 0), Blocks.STONE);
        // The control column at x=0 has no ceiling, so this gravel must fall to rest on the floor
        // at y=1. If it does not, gravity never ticked and the capped result means nothing.
        helper.setBlock(new BlockPos(0, 4, 0), Blocks.GRAVEL);
        helper.setBlock(new BlockPos(4, 10, 0), Blocks.GRAVEL);
        // Forty ticks give the control gravel time to land while staying inside the 80-tick
        // timeout.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(
                helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(0, 1, 0))).is(Blocks.GRAVEL),
                "Uncapped control did not reproduce gravel falling into the lane"
            );
            helper.assertTrue(
                helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, 10, 0))).is(Blocks.GRAVEL),
                "Movement ceiling did not support the gravel above it"
            );
            for (int y = 1; y <= 8; y++) {
                helper.assertTrue(
                    helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, y, 0))).isAir(),
                    "Gravel contaminated the capped movement lane at y=" + y
                );
            }
            helper.succeed();
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 240,
        batch = "water_to_slab",
        skyAccess = true
    )
    public static void inazumaFollowsOwnerFromOneBlockWaterOntoLowerSlab(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 8, -2, 4, 8);
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                // A stone slab placed with its default state is a bottom half, so its top at
                // relative y 1.5 lies below the top of the water cells.
                helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE_SLAB);
            }
        }
        InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(inazuma);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
        inazuma.setPos(waterCell.getX() + 0.5, waterCell.getY() + 0.2, waterCell.getZ() + 0.5);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        BlockPos ownerCell = helper.absolutePos(new BlockPos(5, 2, 1));
        // Subtracting 0.5 from block level 2 stands the owner on the slab top at relative y 1.5.
        owner.setPos(ownerCell.getX() + 0.5, ownerCell.getY() - 0.5, ownerCell.getZ() + 0.5);
        inazuma.setOwnerUUID(owner.getUUID());
        boolean[] enteredWater = {false};
        helper.onEachTick(() -> {
            enteredWater[0] |= inazuma.isInWater();
            traceMovementTick("water_to_slab", helper, inazuma, owner);
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(
                enteredWater[0]
                    && !inazuma.isInWater()
                    && helper.relativeVec(inazuma.position()).x > 2.0
                    && inazuma.distanceToSqr(owner) <= 4.0,
                "Inazuma did not traverse water and reach the lower slab: "
                    + helper.relativeVec(inazuma.position())
                    + ", enteredWater=" + enteredWater[0]
                    + ", collecting=" + inazuma.isCollectingNearbyItem()
                    + ", route=" + inazuma.surfaceRouteDiagnostics()
                    + ", goals=" + inazuma.runningGoalDiagnostics()
            );
            discardOwnerMovementFixture(inazuma, owner);
        });
    }

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 300,
			batch = "raised_slab_shore", skyAccess = true)
	public static void inazumaCrossesRaisedLowerSlabFromWaterToLand(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 10, -2, 4, 8);
		for (int x = 0; x <= 8; x++) {
			for (int z = 0; z <= 2; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				// Layout: stone floor, water at x 0..1 on y1 and stone elsewhere, with a lower
				// slab on top of the stone at x=2. The slab is the raised step between the water
				// and the land.
				helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
				helper.setBlock(new BlockPos(x, 2, z), x == 2 ? Blocks.STONE_SLAB : Blocks.AIR);
				helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		// Follow range is zeroed here, and combat and collection ticks are still counted, so a
		// failure message shows whether either one pulled the ship off course.
		inazuma.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
		inazuma.setGrudge(10_000);
		inazuma.setBehaviorSettings(inazuma.behaviorSettings()
				.with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
				.with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4));
		final BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
		// The +0.2 offset places the ship inside the water cell at x=0.
		inazuma.setPos(waterCell.getX() + 0.5D, waterCell.getY() + 0.2D, waterCell.getZ() + 0.5D);
		helper.getLevel().addFreshEntity(inazuma);

		final ServerPlayer owner = addFakePlayer(helper);
		final BlockPos ownerCell = helper.absolutePos(new BlockPos(7, 2, 1));
		owner.setPos(ownerCell.getX() + 0.5D, ownerCell.getY(), ownerCell.getZ() + 0.5D);
		inazuma.setOwnerUUID(owner.getUUID());
		// One-element arrays let the tick lambdas update state, because lambdas can capture only
		// effectively final locals.
		final boolean[] usedSurfaceRoute = {false};
		final int[] collectionTicks = {0};
		final int[] combatTicks = {0};
		// Holds a squared distance; the failure message takes the square root.
		final double[] minimumDistance = {inazuma.distanceToSqr(owner)};
		helper.onEachTick(() -> {
			traceMovementTick("raised_slab_shore", helper, inazuma, owner);
			// The |= latches true, so one tick with an active route is enough.
			usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
			if (inazuma.isCollectingNearbyItem()) {
				collectionTicks[0]++;
			}
			if (inazuma.getTarget() != null) {
				combatTicks[0]++;
			}
			minimumDistance[0] = Math.min(minimumDistance[0], inazuma.distanceToSqr(owner));
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(usedSurfaceRoute[0],
					"Raised-slab shore follow never activated a surface route");
			// A squared distance of 4 or less means within 2 blocks of the owner.
			helper.assertTrue(!inazuma.isInWater() && inazuma.distanceToSqr(owner) <= 4.0D,
					"Inazuma did not cross the raised lower slab and finish on land: position="
					+ helper.relativeVec(inazuma.position())
					+ ", owner=" + helper.relativeVec(owner.position())
					+ ", collecting=" + inazuma.isCollectingNearbyItem()
					+ ", collectionTicks=" + collectionTicks[0]
					+ ", combatTicks=" + combatTicks[0]
					+ ", minimumDistance=" + Math.sqrt(minimumDistance[0])
					+ ", navigationDone=" + inazuma.getNavigation().isDone()
					+ ", route=" + inazuma.currentSurfaceRouteTarget());
			// succeedWhen retries until its assertions pass, so the entities are discarded only on
			// success.
			inazuma.discard();
			owner.discard();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240,
			batch = "slab_to_water", skyAccess = true)
	public static void inazumaFollowsOwnerFromLowerSlabIntoOneBlockWater(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 8, -2, 4, 8);
		for (int x = 0; x <= 6; x++) {
			for (int z = 0; z <= 2; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE_SLAB);
				for (int y = 2; y <= 8; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
				}
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		inazuma.setGrudge(10_000);
		inazuma.setBehaviorSettings(inazuma.behaviorSettings()
				.with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
				.with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4));
		final BlockPos shipCell = helper.absolutePos(new BlockPos(5, 2, 1));
		// Lower slabs are half a block high, so y-0.5 (1.5 relative) puts the ship on the top face
		// of the slab at y1.
		inazuma.setPos(shipCell.getX() + 0.5D, shipCell.getY() - 0.5D, shipCell.getZ() + 0.5D);
		helper.getLevel().addFreshEntity(inazuma);

		final ServerPlayer owner = addFakePlayer(helper);
		// Without gravity the owner stays at +0.2 inside the water cell and does not sink or
		// drift.
		owner.setNoGravity(true);
		final BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
		owner.setPos(waterCell.getX() + 0.5D, waterCell.getY() + 0.2D, waterCell.getZ() + 0.5D);
		inazuma.setOwnerUUID(owner.getUUID());
		helper.succeedWhen(() -> {
			helper.assertTrue(inazuma.isInWater(),
					"Inazuma did not move from the lower slab into one-block water: "
					+ helper.relativeVec(inazuma.position()));
			discardOwnerMovementFixture(inazuma, owner);
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 300,
			batch = "raised_slab_to_water", skyAccess = true)
	public static void inazumaCrossesRaisedLowerSlabFromLandToWaterWithoutTurningAway(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 10, -2, 4, 8);
		for (int x = 0; x <= 8; x++) {
			for (int z = 0; z <= 2; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
				helper.setBlock(new BlockPos(x, 2, z), x == 2 ? Blocks.STONE_SLAB : Blocks.AIR);
				helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		configureOwnerMovementFixture(inazuma);
		final BlockPos shipCell = helper.absolutePos(new BlockPos(7, 2, 1));
		// Start slightly off-center on the land cell.
		inazuma.setPos(shipCell.getX() + 0.5D, shipCell.getY(), shipCell.getZ() + 0.7D);
		helper.getLevel().addFreshEntity(inazuma);
		// Paired with cleanupRaisedSlabToWater, which finishes this batch's tracked entities.
		MovementFixtureCleanup.track(helper.getLevel(), "raised_slab_to_water", inazuma);

		final ServerPlayer owner = addFakePlayer(helper);
		MovementFixtureCleanup.track(helper.getLevel(), "raised_slab_to_water", owner);
		owner.setNoGravity(true);
		final BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
		owner.setPos(waterCell.getX() + 0.5D, waterCell.getY() + 0.2D, waterCell.getZ() + 0.5D);
		inazuma.setOwnerUUID(owner.getUUID());
		final BlockPos grassSurface = helper.absolutePos(new BlockPos(3, 2, 1));
		final BlockPos slabSurface = helper.absolutePos(new BlockPos(2, 3, 1));
		final BlockPos adjacentWater = helper.absolutePos(new BlockPos(1, 1, 1));
		// Checks the two steps the route must take, land up onto the slab and slab down into
		// water, before any movement happens.
		final Optional<SurfaceEdgeEvaluation> grassToSlab = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
				helper.getLevel(), grassSurface, slabSurface, 0.35D, 4.0D,
				inazuma.getBbWidth(), inazuma.getBbHeight(), inazuma.maxUpStep(), 8.0D / 9.0D);
		final Optional<SurfaceEdgeEvaluation> slabToWater = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
				helper.getLevel(), slabSurface, adjacentWater, 0.35D, 4.0D,
				inazuma.getBbWidth(), inazuma.getBbHeight(), inazuma.maxUpStep(), 8.0D / 9.0D);
		helper.assertTrue(grassToSlab.isPresent(), "Raised-slab grass-to-slab edge was blocked");
		helper.assertTrue(slabToWater.isPresent(), "Raised-slab slab-to-water edge was blocked");
		// Uses the same parameters as the two edge checks above.
		final Optional<SurfaceRoute<SurfaceCellNode>> plannedRoute = MinecraftSurfaceRoutePlanner.findRoute(
				helper.getLevel(), inazuma.position(), owner.position(), 0.35D, 4.0D,
				inazuma.getBbWidth(), inazuma.getBbHeight(), inazuma.maxUpStep(), 8.0D / 9.0D, 2, 2);
		helper.assertTrue(plannedRoute.isPresent(), "Raised-slab land-to-water surface route was not generated");
		final double startX = inazuma.getX();
		// Yaw 90 faces -X, toward the owner at x=0. Turning 150 degrees away gives -60, which
		// points mostly along +X, away from the owner. The maximumX check then catches a ship that
		// walks forward before turning.
		inazuma.setYRot(90.0F - 150.0F);
		inazuma.yBodyRot = 90.0F - 150.0F;
		final boolean[] usedSurfaceRoute = {false};
		final double[] maximumX = {startX};
		final int[] observedLeg = {-1};
		final double[] minimumLegDistance = {Double.POSITIVE_INFINITY};
		final int[] overshootEvents = {0};
		final int[] overshootLeg = {-1};
		final double[] maximumOvershoot = {0.0D};
		final int[] consecutiveTargetBehindTicks = {0};
		final int[] maximumTargetBehindTicks = {0};
		final boolean[] enteredWater = {false};
		// The sentinels make the entry checks fail unless the snapshot below was taken.
		final int[] overshootEventsAtEntry = {Integer.MAX_VALUE};
		final double[] maximumOvershootAtEntry = {Double.POSITIVE_INFINITY};
		final int[] maximumTargetBehindTicksAtEntry = {Integer.MAX_VALUE};
		helper.onEachTick(() -> {
			// Only the approach before the ship first enters water is measured.
			if (enteredWater[0]) {
				return;
			}
			usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
			maximumX[0] = Math.max(maximumX[0], inazuma.getX());
			inazuma.currentSurfaceRouteTarget().ifPresent(target -> {
				final int leg = inazuma.currentSurfaceRouteLegIndex();
				final double dx = target.x() - inazuma.getX();
				final double dz = target.z() - inazuma.getZ();
				final double distance = Math.sqrt(dx * dx + dz * dz);
				// Converts to Minecraft yaw. Example: a target straight along -X gives atan2(0,-1)
				// = 180 degrees, and 180 - 90 = 90.
				final float targetYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
				// Wrapped into [-180, 180), so a magnitude over 90 means the target is behind the
				// ship.
				final float yawError = Mth.wrapDegrees(targetYaw - inazuma.getYRot());
				// A new leg has a new target, so the closest distance and the behind streak start
				// over.
				if (leg != observedLeg[0]) {
					observedLeg[0] = leg;
					minimumLegDistance[0] = distance;
					consecutiveTargetBehindTicks[0] = 0;
				} else {
					// An overshoot is the distance growing more than 0.05 past the closest point
					// reached on this leg. The margin ignores small jitter.
					if (distance > minimumLegDistance[0] + 0.05D) {
						overshootEvents[0]++;
						overshootLeg[0] = leg;
						maximumOvershoot[0] = Math.max(maximumOvershoot[0], distance - minimumLegDistance[0]);
					}
					minimumLegDistance[0] = Math.min(minimumLegDistance[0], distance);
				}
				if (Math.abs(yawError) > 90.0F) {
					consecutiveTargetBehindTicks[0]++;
					maximumTargetBehindTicks[0] = Math.max(maximumTargetBehindTicks[0],
							consecutiveTargetBehindTicks[0]);
				} else {
					consecutiveTargetBehindTicks[0] = 0;
				}
			});
			// This runs after the route sample, so the tick on which the ship enters water is
			// still measured before the values are frozen.
			if (inazuma.isInWater()) {
				enteredWater[0] = true;
				overshootEventsAtEntry[0] = overshootEvents[0];
				maximumOvershootAtEntry[0] = maximumOvershoot[0];
				maximumTargetBehindTicksAtEntry[0] = maximumTargetBehindTicks[0];
			}
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(usedSurfaceRoute[0],
					"Raised-slab land-to-water follow never activated a surface route");
			helper.assertTrue(enteredWater[0],
					"Inazuma did not cross the raised lower slab into water: position="
					+ helper.relativeVec(inazuma.position())
					+ ", activeRoute=" + inazuma.hasActiveSurfaceRoute()
					+ ", leg=" + inazuma.currentSurfaceRouteLegIndex()
					+ ", target=" + inazuma.currentSurfaceRouteTarget()
					+ ", velocity=" + inazuma.getDeltaMovement());
			// The ship starts at relative x 7.5 facing +X, so any drift past 7.65 counts as moving
			// away.
			helper.assertTrue(maximumX[0] <= startX + 0.15D,
					"Inazuma moved away from the owner before entering water: maximumX="
					+ maximumX[0] + ", startX=" + startX);
			helper.assertTrue(overshootEventsAtEntry[0] <= 6 && maximumOvershootAtEntry[0] <= 0.20D,
					"Inazuma overshot a surface-route leg before entering water: events="
					+ overshootEventsAtEntry[0] + ", leg=" + overshootLeg[0]
					+ ", maximumOvershoot=" + maximumOvershootAtEntry[0]);
			// Tolerate up to three consecutive ticks with the route target behind the ship,
			// but reject sustained backwards steering.
			helper.assertTrue(maximumTargetBehindTicksAtEntry[0] <= 3,
					"Surface-route target remained behind Inazuma while steering: events="
					+ maximumTargetBehindTicksAtEntry[0]);
		});
	}

	@AfterBatch(batch = "raised_slab_to_water")
	public static void cleanupRaisedSlabToWater(final ServerLevel level) {
		MovementFixtureCleanup.finishBatch(level, "raised_slab_to_water");
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240,
			batch = "water_detour", skyAccess = true)
	public static void inazumaDetoursAroundSurfaceHeightBarrierInWater(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 6, -2, 6, 8);
		for (int x = 0; x <= 4; x++) {
			for (int z = 0; z <= 4; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
				helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
			}
		}
		// A two-block stone wall across the middle of the pool; the ship has to go around it.
		for (int z = 1; z <= 3; z++) {
			helper.setBlock(new BlockPos(2, 1, z), Blocks.STONE);
			helper.setBlock(new BlockPos(2, 2, z), Blocks.STONE);
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		configureOwnerMovementFixture(inazuma);
		// Ship and owner are both at z=2.5, and the wall blocks z 1..3 at x=2. A straight line is
		// blocked, so the way round is through z=0 or z=4. Height 1.65 is inside the lower water
		// layer.
		inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.25D, 1.65D, 2.5D)));
		helper.getLevel().addFreshEntity(inazuma);
		final ServerPlayer owner = addFakePlayer(helper);
		owner.setNoGravity(true);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.75D, 1.65D, 2.5D)));
		inazuma.setOwnerUUID(owner.getUUID());
		final double initialDistanceSquared = inazuma.distanceToSqr(owner);
		final boolean[] usedSurfaceRoute = {false};
		helper.onEachTick(() -> usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute());
		helper.succeedWhen(() -> {
			// The initial distance is 4.5 blocks (20.25 squared). Passing needs less than 16.25
			// squared, about 4.03 blocks, together with a route seen at some point.
			helper.assertTrue(inazuma.distanceToSqr(owner) < initialDistanceSquared - 4.0D
					&& usedSurfaceRoute[0],
					"Inazuma did not use a surface route around the water barrier: position="
					+ inazuma.position());
			discardOwnerMovementFixture(inazuma, owner);
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 220,
			batch = "moving_owner_surface_route", skyAccess = true)
	public static void inazumaReplansSurfaceRouteWhenOwnerMoves(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 8, -2, 7, 8);
		for (int x = 0; x <= 6; x++) {
			for (int z = 0; z <= 5; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		configureOwnerMovementFixture(inazuma);
		inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5D, 1.65D, 1.5D)));
		helper.getLevel().addFreshEntity(inazuma);
		final ServerPlayer owner = addFakePlayer(helper);
		owner.setNoGravity(true);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.5D, 1.65D, 1.5D)));
		inazuma.setOwnerUUID(owner.getUUID());
		// NaN marks that no route destination has been seen yet; it is checked at the end.
		final double[] originalDestinationZ = {Double.NaN};
		final int[] ticksWithInitialRoute = {0};
		final boolean[] ownerMoved = {false};
		final boolean[] replanned = {false};
		helper.onEachTick(() -> {
			if (!ownerMoved[0]) {
				inazuma.surfaceRouteDestination().ifPresent(destination -> {
					// Overwritten every tick until the owner moves, so this keeps the last
					// destination seen before the move.
					originalDestinationZ[0] = destination.z;
					ticksWithInitialRoute[0]++;
					// Move the owner once the initial route has been observed for five ticks.
					if (ticksWithInitialRoute[0] >= 5) {
						// The owner moves 3 blocks along +z, from z=1.5 to 4.5. A replanned
						// destination must then lie more than 2 blocks past the original z.
						owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5D, 1.65D, 4.5D)));
						ownerMoved[0] = true;
					}
				});
				// Returns here so the replan check never runs on the tick the owner is moved.
				return;
			}
			// The value is assigned rather than OR'd, so it reflects the latest destination and
			// can fall back to false.
			inazuma.surfaceRouteDestination().ifPresent(destination -> replanned[0] =
					destination.z > originalDestinationZ[0] + 2.0D);
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(ownerMoved[0] && !Double.isNaN(originalDestinationZ[0]),
					"Owner was not moved after the initial route was observed");
			helper.assertTrue(replanned[0],
					"Surface route was not observed replanning toward the owner's current position: ship="
					+ helper.relativeVec(inazuma.position()) + ", owner="
					+ helper.relativeVec(owner.position()) + ", destination="
					+ inazuma.surfaceRouteDestination() + ", initialDestinationZ="
					+ originalDestinationZ[0]);
			inazuma.discard();
			owner.discard();
		});
	}

    /**
     * Its own batch keeps this stalled-route test apart from the movement tests. The 180-tick
     * timeout has to leave room for the leg timeout, which the check requires to be over 100
     * active ticks.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 180,
            skyAccess = true,
            batch = "surface_route_timeout"
    )
    public static void inazumaAbandonsSurfaceRouteWhenLegCannotAdvance(GameTestHelper helper) {
        // The counter steps along x from 0 to 2, laying a stone floor with one layer of water on
        // top.
        int y = 0;
        while (y <= 2) {
            helper.setBlock(new BlockPos(y, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(y, 1, 0), Blocks.WATER);
            y = y + 1;
        }
        // Stone at x=1 in the water layer and the layer above walls off the two water cells, so
        // the one leg from x=0 to x=2 cannot finish.
        helper.setBlock(new BlockPos(1, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 2, 0), Blocks.STONE);

        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5D, 1.65D, 0.5D)));
        // Her AI is off, so no goal moves her or replaces the route while it stalls.
        inazuma.setNoAi(true);
        helper.getLevel().addFreshEntity(inazuma);

        // The surface height is the top face of the water block: its absolute y plus one.
        SurfaceCellNode start = new SurfaceCellNode(
                helper.absolutePos(new BlockPos(0, 1, 0)),
                new MovementSurface(
                        SurfaceKind.WATER_SURFACE,
                        helper.absolutePos(new BlockPos(0, 1, 0)).getY() + 1.0D,
                        inazuma.getY(),
                        4.0D,
                        1.0D
                )
        );
        SurfaceCellNode destination = new SurfaceCellNode(
                helper.absolutePos(new BlockPos(2, 1, 0)),
                new MovementSurface(
                        SurfaceKind.WATER_SURFACE,
                        helper.absolutePos(new BlockPos(2, 1, 0)).getY() + 1.0D,
                        inazuma.getY(),
                        4.0D,
                        1.0D
                )
        );
        // Two nodes joined by one water-to-water transition: a single leg straight into the wall.
        inazuma.startSurfaceRoute(new SurfaceRoute<>(List.of(start, destination), List.of(SurfaceTransition.WATER_TO_WATER)), 1.1D);

        // One-element arrays give the tick lambdas mutable state, because Java lambdas capture
        // only effectively final locals.
        final boolean[] observedActiveRoute = { false };
        final int[] activeRouteTicks = { 0 };
        helper.onEachTick(() -> {
            if (inazuma.hasActiveSurfaceRoute()) {
                observedActiveRoute[0] = true;
                activeRouteTicks[0]++;
            }
        });
        // Retried every tick until all assertions hold. It passes only after the route was seen
        // active for more than 100 ticks and then dropped. If the route is still active at tick
        // 180, the test times out.
        helper.succeedWhen(() -> {
            helper.assertTrue(observedActiveRoute[0], "Stalled route was never active");
            helper.assertTrue(activeRouteTicks[0] > 100,
                    "Stalled route ended before its configured leg timeout: activeTicks="
                            + activeRouteTicks[0]);
            helper.assertTrue(!inazuma.hasActiveSurfaceRoute(),
                    "Stalled surface route remained active after its leg timeout");
        });
    }

    /**
     * Its own batch keeps the water-barrier layout out of the runs of the land tests.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240, skyAccess = true, batch = "water_barrier")
    public static void inazumaCrossesSurfaceHeightBarrierBetweenWaterAreas(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 6, -2, 4, 8);
        // A pool 5 blocks along x by 3 along z, with two blocks of water on a stone floor.
        int x = 0;
        while (x <= 4) {
            int z = 0;
            while (z <= 2) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                z++;
            }
            x++;
        }
        // A two-high stone wall across the whole pool at x=2 splits it into two water areas.
        int barrierZ = 0;
        while (barrierZ <= 2) {
            helper.setBlock(new BlockPos(2, 1, barrierZ), Blocks.STONE);
            helper.setBlock(new BlockPos(2, 2, barrierZ), Blocks.STONE);
            barrierZ++;
        }

        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(inazuma);
        // She starts at the x=0 end and the owner at the x=4 end, 4.5 blocks apart, 20.25 squared.
        inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.25D, 1.65D, 1.5D)));
        helper.getLevel().addFreshEntity(inazuma);

        ServerPlayer owner = addFakePlayer(helper);
        // Gravity is off so the owner stays at the height he is set to.
        owner.setNoGravity(true);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.75D, 1.65D, 1.5D)));
        inazuma.setOwnerUUID(owner.getUUID());
        // Highest y seen over the whole run, checked later against the top of the wall.
        final double[] maximumY = { inazuma.getY() };
        final double initialDistanceSquared = inazuma.distanceToSqr(owner);
        final boolean[] usedSurfaceRoute = { false };
        final boolean[] knockbackApplied = { false };
        final int[] ticksAfterKnockback = { 0 };

        helper.onEachTick(() -> {
            maximumY[0] = Math.max(maximumY[0], inazuma.getY());
            usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
            if (knockbackApplied[0]) {
                ticksAfterKnockback[0]++;
            }
        });
        // Two phases. Until the knockback is applied, each pass checks the crossing, pushes her,
        // then fails on purpose; after that, a pass only checks that the push was kept.
        helper.succeedWhen(() -> {
            if (knockbackApplied[0]) {
                // Holds back the velocity check if the knockback and this check fall in the same
                // tick.
                helper.assertTrue(ticksAfterKnockback[0] >= 1, "Waiting one tick after surface-route knockback");
                // knockback(0.8, 0, 1) pushes her along z with strength 0.8, so a z speed of 0.30
                // or less means surface movement cut the push down.
                helper.assertTrue(Math.abs(inazuma.getDeltaMovement().z) > 0.30D,
                        "Surface movement clamped knockback velocity: velocity=" + inazuma.getDeltaMovement());
                discardOwnerMovementFixture(inazuma, owner);
                helper.succeed();
                return;
            }

            double finalDistanceSquared = inazuma.distanceToSqr(owner);
            // The squared distance must drop by more than 4, e.g. from 20.25 to below 16.25.
            helper.assertTrue(finalDistanceSquared < initialDistanceSquared - 4.0D,
                    "Inazuma did not cross the surface-height barrier: relativePosition="
                            + helper.relativeVec(inazuma.position()) + ", owner="
                            + helper.relativeVec(owner.position()));
            // Relative y=3 is the block just above the wall, so its y is the wall's top face. She
            // may rise at most 0.75 above it.
            double barrierTopY = helper.absolutePos(new BlockPos(2, 3, 0)).getY();
            helper.assertTrue(maximumY[0] <= barrierTopY + 0.75D,
                    "Inazuma jumped excessively over the water barrier: maximumY=" + maximumY[0]);
            helper.assertTrue(usedSurfaceRoute[0], "Water-barrier owner follow never activated a surface route");
            // The push must land while the route is still active, or the velocity check would only
            // cover ordinary movement.
            helper.assertTrue(inazuma.hasActiveSurfaceRoute(),
                    "Surface route ended before knockback preservation could be checked");

            if (!knockbackApplied[0]) {
                inazuma.knockback(0.8D, 0.0D, 1.0D);
                knockbackApplied[0] = true;
            }
            // A deliberate failure, so succeedWhen tries again next tick and takes the knockback
            // branch above.
            helper.assertTrue(false, "Waiting one tick after surface-route knockback");
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, skyAccess = true, batch = "land_follow")
    public static void inazumaFollowsOwnerPlayer(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }

        int x = 0;
        while (x <= 10) {
            int z = 0;
            while (z <= 4) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                z++;
            }
            x++;
        }

        Vec3 shipPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5D, 1.0D, 2.5D));
        // Eight blocks apart on flat stone, 64 squared. The distance must fall below 63.
        Vec3 ownerPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5D, 1.0D, 2.5D));
        configureOwnerMovementFixture(inazuma);
        inazuma.setPos(shipPosition);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(ownerPosition);
        inazuma.setOwnerUUID(owner.getUUID());
        double initialDistanceSquared = inazuma.distanceToSqr(owner);
        helper.succeedWhen(() -> {
            double finalDistanceSquared = inazuma.distanceToSqr(owner);
            helper.assertTrue(finalDistanceSquared < initialDistanceSquared - 1.0D,
                    "Waiting for Inazuma to follow its owner: initialDistanceSquared="
                            + initialDistanceSquared + ", finalDistanceSquared=" + finalDistanceSquared);
            inazuma.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 260, skyAccess = true, batch = "land_follow")
    public static void shipOrderedToPostShootsWhileWalking(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 45, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create moving-fire fixtures");
        }
        for (int x = 0; x <= 40; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(50);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        // The target is four blocks from her start along z. With no AI and invulnerable, it stays
        // put and cannot die during the run.
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 6.5D)));
        helper.getLevel().addFreshEntity(target);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.5D, 1.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());

        // Her post is far away; she must keep walking there while firing at the target in range.
        ship.startPositionCommand(helper.absolutePos(new BlockPos(34, 1, 2)), true);
        ship.setTarget(target);
        final double startX = ship.getX();
        final int startAmmo = ship.getAmmo();
        helper.succeedWhen(() -> {
            // Both 8 blocks of progress toward her post and at least one shot have to be seen
            // before the 260-tick timeout.
            helper.assertTrue(ship.getX() > startX + 8.0D,
                    "The ship stopped to fight instead of walking to her post: startX="
                            + startX + ", x=" + ship.getX());
            helper.assertTrue(ship.getAmmo() < startAmmo,
                    "The ship walked to her post without firing at the target in range: ammo="
                            + ship.getAmmo());
            ship.discard();
            target.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, skyAccess = true, batch = "land_follow")
    public static void shipFiresAtPointBlankTarget(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create point-blank fixtures");
        }
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(50);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        // Two blocks from the ship along z, while the owner stands one block away from her along
        // x.
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(target);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5D, 1.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());
        ship.setTarget(target);
        final int startAmmo = ship.getAmmo();
        helper.succeedWhen(() -> {
            helper.assertTrue(ship.getAmmo() < startAmmo,
                    "The ship did not fire at a target two blocks away: ammo=" + ship.getAmmo());
            ship.discard();
            target.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "land_follow")
    public static void lightGunKeepsFiringWhileTheTorpedoIsInRange(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create dual-fire fixtures");
        }
        for (int x = 0; x <= 28; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        // Her AI is off, so her own goals spend no ammo. The counts change only through the goal
        // driven below.
        ship.setNoAi(true);
        // Large stocks rule out a lack of supply as the reason either weapon stays silent.
        ship.setGrudge(10000);
        ship.setAmmo(5000);
        ship.setHeavyAmmo(5000);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        // Eight blocks away from the ship.
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(12.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(target);

        // The goal is driven by hand; the ship's own AI is off.
        ship.setTarget(target);
        SpecialRangedAttackGoal goal = new SpecialRangedAttackGoal(ship);
        // assertTrue throws at once, failing the test here if the goal will not start at eight
        // blocks.
        helper.assertTrue(goal.canUse(),
                "The torpedo goal could not start at " + ship.distanceTo(target) + " blocks");
        goal.start();
        // Run the goal through the ship's aim time plus two ticks.
        for (int tick = 0; tick < ship.aimTicks() + 2; tick++) {
            // Every goal tick runs inside this one call, within a single server tick. The 40-tick
            // timeout is never reached.
            goal.tick();
        }
        // Both stocks must drop, so the torpedo and the light gun have both fired in the same run
        // of the goal.
        helper.assertTrue(ship.getHeavyAmmo() < 5000,
                "The torpedo was never fired: heavy=" + ship.getHeavyAmmo());
        helper.assertTrue(ship.getAmmo() < 5000,
                "The light gun stayed silent while the torpedo was in range: ammo=" + ship.getAmmo());
        ship.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, skyAccess = true, batch = "land_follow")
    public static void attackingTiresTheShipAndAKillCheersHer(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create morale fixtures");
        }
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(50);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 5.5D)));
        helper.getLevel().addFreshEntity(target);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5D, 1.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());

        ship.setTarget(target);
        final int ammoStart = ship.getAmmo();
        final int moraleStart = ship.getMorale();
        helper.succeedWhen(() -> {
            helper.assertTrue(ship.getAmmo() < ammoStart, "The ship did not fire");
            // A light shot costs four morale.
            helper.assertTrue(ship.getMorale() == moraleStart - 4,
                    "A light shot did not cost 4 morale: " + moraleStart + " -> " + ship.getMorale());
            helper.assertTrue(ship.inCombat(), "Firing did not put the ship in combat");

            // Award the kill directly instead of waiting for a projectile to land it.
            ship.awardKillScore(target, 0, ship.damageSources().mobAttack(ship));
            // One shot and one kill together: the start minus 4 plus 2, i.e. the start minus 2.
            helper.assertTrue(ship.getMorale() == moraleStart - 4 + 2,
                    "A kill did not give 2 morale back: " + ship.getMorale());

            ship.discard();
            target.discard();
            owner.discard();
            helper.succeed();
        });
    }

    /**
     * No batch is given, so this runs in the default batch. It places no blocks or entities.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void miningTableFollowsTheBiomeAndDimension(GameTestHelper helper) {
        // getHolderOrThrow throws for a biome key missing from the level's registry, which fails
        // the test at once.
        var biomes = helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        BiFunction<ResourceKey<Level>, ResourceKey<Biome>, Set<Item>> items = (dimension, biome) ->
                ShipMiningTask.entries(dimension, biomes.getHolderOrThrow(biome)).stream()
                        .map(entry -> entry.item().get())
                        .collect(Collectors.toSet());

        var overworld = Level.OVERWORLD;
        Set<Item> plains = items.apply(overworld, Biomes.PLAINS);
        Set<Item> ocean = items.apply(overworld, Biomes.DEEP_OCEAN);
        Set<Item> swamp = items.apply(overworld, Biomes.SWAMP);
        Set<Item> snowy = items.apply(overworld, Biomes.SNOWY_TAIGA);
        // The table is looked up by both keys, so the Nether biome is paired with the Nether
        // dimension.
        Set<Item> nether = items.apply(Level.NETHER, Biomes.NETHER_WASTES);

        helper.assertTrue(plains.containsAll(List.of(
                        Items.GRANITE, Items.FLINT, Items.GUNPOWDER, Items.BONE)),
                "Plains lost the stone variants, flint, gunpowder or bone");
        // Plains must not receive loot reserved for other biomes.
        helper.assertTrue(!plains.contains(Items.PRISMARINE_SHARD)
                        && !plains.contains(Items.CLAY_BALL)
                        && !plains.contains(Items.PACKED_ICE),
                "Plains has biome-only loot");
        helper.assertTrue(ocean.containsAll(List.of(
                        Items.PRISMARINE_SHARD, Items.PRISMARINE_CRYSTALS, Items.SPONGE)),
                "The ocean lacks prismarine or sponge");
        helper.assertTrue(swamp.contains(Items.CLAY_BALL) && swamp.contains(Items.MYCELIUM),
                "The swamp lacks clay or mycelium");
        helper.assertTrue(snowy.contains(Items.PACKED_ICE), "A cold taiga lacks packed ice");
        helper.assertTrue(nether.containsAll(List.of(
                        Items.NETHER_BRICK, Items.MAGMA_BLOCK, Items.FLINT, Items.GRAVEL)),
                "The Nether lacks bricks, magma, flint or gravel");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "land_follow")
    public static void anIdleOwnedShipStrollsButNotFromHerPost(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        for (int x = 0; x <= 28; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        // The ship and her owner stand together on the stone floor.
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(14.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(ship);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(14.5D, 1.0D, 3.5D)));
        ship.setOwnerUUID(owner.getUUID());
        ship.setIdleStrollEnabled(true);

        // The goal is built and checked by hand. Only canUse is asked, so she never actually
        // walks.
        OwnedRandomStrollGoal stroll = new OwnedRandomStrollGoal(ship, 0.8D);
        // Trigger the goal, then let it choose.
        stroll.trigger();
        helper.assertTrue(stroll.canUse(), "An idle owned ship did not stroll");

        // A ship ordered to wait does not stroll.
        stroll.trigger();
        // The wait order is set after the trigger and cleared before the post case, so each case
        // tests a single reason not to stroll.
        ship.setOrderedToWait(true);
        helper.assertTrue(!stroll.canUse(), "A ship ordered to wait strolled");
        ship.setOrderedToWait(false);

        // A ship with a post does not stroll away from it.
        ship.startPositionCommand(ship.blockPosition(), true);
        // Her post is her own block, so any stroll would lead away from it.
        stroll.trigger();
        helper.assertTrue(!stroll.canUse(), "A ship with a post strolled away from it");

        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void invisibleTargetsNeedAFlareOrSearchlight(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk husk = EntityType.HUSK.create(helper.getLevel());
        configureOwnerMovementFixture(ship);
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());

        husk.setNoAi(true);
        husk.setPos(helper.absoluteVec(new Vec3(8.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(husk);

        // A visible mob is a target; an invisible one is not.
        helper.assertTrue(ShipTargetPolicy.isAutonomousHostileTarget(ship, husk), "A visible hostile mob was not a target");
        husk.setInvisible(true);
        helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(ship, husk), "An invisible mob was a target without a flare or searchlight");

        // A searchlight in the module slots reveals the invisible mob again.
        ship.equipment().setStackInSlot(0, new ItemStack((ItemLike) ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.SEARCHLIGHT).get()));
        // The searchlight sits in module slot 0, and that alone must make the invisible husk a
        // target again.
        helper.assertTrue(ShipTargetPolicy.isAutonomousHostileTarget(ship, husk), "A searchlight did not reveal the invisible mob");

        ship.discard();
        husk.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void aShipFindsTargetsOnlyWithinHerGunRange(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 40, -2, 10, 8);

        // She seeks targets within the range of her guns, not her whole follow range.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk husk = EntityType.HUSK.create(helper.getLevel());
        configureOwnerMovementFixture(ship);
        // Follow range is set far above the gun range, so a husk found beyond the gun range would
        // show the search falling back to follow range.
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(40.0);
        ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        husk.setNoAi(true);
        helper.getLevel().addFreshEntity(husk);

        final double gun = ShipTargetPolicy.searchRange(ship);
        // The goal is built by hand and never registered with the ship, so the test drives canUse,
        // start and stop itself.
        final AutonomousHostileTargetGoal goal = new AutonomousHostileTargetGoal(ship);

        // One block inside the gun range along x. For example, with a range of 12 the husk stands
        // at x 13.5, 11 blocks from the ship.
        husk.setPos(helper.absoluteVec(new Vec3(2.5 + gun - 1.0, 1.0, 4.5)));
        helper.assertTrue(goal.canUse(), "A target inside the gun range was not found (range " + gun + ")");

        // The point is 4 blocks past the gun range but still well inside the 40-block follow
        // range. canUse may rightly refuse; the check only runs if it picks something, and then
        // that must not be the husk.
        husk.setPos(helper.absoluteVec(new Vec3(2.5 + gun + 4.0, 1.0, 4.5)));
        if (goal.canUse()) {
            goal.start();
            helper.assertTrue(ship.getTarget() != husk, "A target beyond the gun range was found (range " + gun + ")");
            goal.stop();
        }

        ship.discard();
        husk.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void enemyShipsHuntVisibleConnectedGuns(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        final RensouhouEntity gun = new RensouhouEntity(helper.getLevel(), ship);
        gun.setPos(helper.absoluteVec(new Vec3(5.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(gun);

        helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(gun), "An enemy ship did not take the connected gun for a target");
        gun.setInvisible(true);
        helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(gun), "An enemy ship hunted an invisible connected gun");

        gun.discard();
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void shipsTakeUpTheirOwnersQuarrelsAndEnemiesCallForHelp(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        final InazumaEntity escort = ModEntities.INAZUMA.get().create(level);
        configureOwnerMovementFixture(escort);
        escort.setPos(helper.absoluteVec(new Vec3(6.5, 1.0, 4.5)));
        level.addFreshEntity(escort);
        escort.setOwnerUUID(owner.getUUID());

        // A mob the owner attacks becomes the ship's target.
        final Husk husk = EntityType.HUSK.create(level);
        husk.setNoAi(true);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        // Max health is raised before health because setHealth clamps to the current maximum. With
        // 1000 health, the 1-point hits below can never kill the husk, so it stays a live target.
        husk.setHealth(1000.0f);
        husk.setPos(helper.absoluteVec(new Vec3(9.5, 1.0, 4.5)));
        level.addFreshEntity(husk);
        helper.assertTrue(escort.getTarget() == null, "The escort already had a target");
        // The escort's target is checked with no tick in between, so taking up the owner's attack
        // has to happen during the hurt call itself.
        husk.hurt(level.damageSources().playerAttack(owner), 1.0f);
        helper.assertTrue(escort.getTarget() == husk, "The ship did not take up the owner's attack: " + escort.getTarget());

        // A mob that attacks the owner becomes the ship's target as well.
        escort.setTarget(null);
        // The event is posted directly, so the listener sees an attack on the owner without the
        // fake player taking damage.
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(owner, new DamageContainer(level.damageSources().mobAttack(husk), 1.0f)));
        helper.assertTrue(escort.getTarget() == husk, "The ship did not answer an attack on her owner: " + escort.getTarget());

        // Ships of the same owner never turn on each other.
        escort.setTarget(null);
        final InazumaEntity friend = ModEntities.INAZUMA.get().create(level);
        friend.setPos(helper.absoluteVec(new Vec3(7.5, 1.0, 4.5)));
        level.addFreshEntity(friend);
        friend.setOwnerUUID(owner.getUUID());
        // The owner strikes a ship of his own fleet, and the escort must not take that up as a
        // quarrel.
        friend.hurt(level.damageSources().playerAttack(owner), 1.0f);
        helper.assertTrue(escort.getTarget() == null, "The ship hunted a ship of the same owner");

        // An enemy ship under attack calls others of her kind against the attacker.
        final InazumaMobEntity first = ModEntities.INAZUMA_MOB.get().create(level);
        final InazumaMobEntity second = ModEntities.INAZUMA_MOB.get().create(level);
        first.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 12.5)));
        // The second enemy stands 16 blocks from the first, so the call for help has to reach at
        // least that far.
        second.setPos(helper.absoluteVec(new Vec3(20.5, 1.0, 12.5)));
        level.addFreshEntity(first);
        level.addFreshEntity(second);
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(first, new DamageContainer(level.damageSources().playerAttack(owner), 1.0f)));
        helper.assertTrue(second.getTarget() == owner, "The enemy ship was not called to help: " + second.getTarget());

        for (final Entity entity : List.of(escort, friend, husk, first, second, owner)) {
            entity.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "land_follow", skyAccess = true)
    public static void theLightGunHurtsOnlyItsTargetAtOnce(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);

        // A round of the light gun reaches its target at once and hurts no one in the line of fire.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk target = EntityType.HUSK.create(helper.getLevel());
        final Villager bystander = EntityType.VILLAGER.create(helper.getLevel());
        // Stone underfoot.
        for (int x = 0; x <= 28; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(5000);
        ship.setGrudge(10000);
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0f);
        target.setPos(helper.absoluteVec(new Vec3(12.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(target);
        bystander.setNoAi(true);
        // The bystander stands at x 8.5, halfway between the ship at 4.5 and the target at 12.5 on
        // the same z line. Anything travelling along the line of fire would pass through it.
        bystander.setPos(helper.absoluteVec(new Vec3(8.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(bystander);
        final float bystanderHealth = bystander.getHealth();

        // Fire directly, clearing the target's invulnerability frames between rounds.
        for (int i = 0; i < 30; i++) {
            // All 30 rounds land in the same tick. Without clearing invulnerableTime, every round
            // after the first would fall inside the hurt cooldown and be ignored, and the health
            // check could not tell direct hits apart.
            target.invulnerableTime = 0;
            ship.fireLightAttack(target);
        }

        helper.assertTrue(target.getHealth() < 1000.0f, "The light gun did not hurt its target at once: " + target.getHealth());
        helper.assertTrue(bystander.getHealth() == bystanderHealth, "A bystander in the line of fire was hurt");
        // Searches 40 blocks around the ship, far enough to cover the whole firing line.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(LightShellEntity.class, ship.getBoundingBox().inflate(40.0)).isEmpty(), "The light gun still launched a shell");

        ship.discard();
        target.discard();
        bystander.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void onlyDestroyersSubmarinesAndTheTransportShipCollectItems(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(level);
        final TransportWaEntity wa = ModEntities.TRANSPORT_WA.get().create(level);
        final NagatoEntity nagato = ModEntities.NAGATO.get().create(level);
        final InazumaMobEntity enemy = ModEntities.INAZUMA_MOB.get().create(level);

        helper.assertTrue(inazuma.collectsItems() && wa.collectsItems(), "A destroyer or the transport ship cannot collect");
        helper.assertTrue(!nagato.collectsItems(), "A battleship collects items");
        helper.assertTrue(!enemy.collectsItems(), "An enemy ship collects items");
        // The pick-up reach base: destroyers 4.0, the transport ship 8.0.
        helper.assertTrue(inazuma.itemPickupBase() == 4.0f && wa.itemPickupBase() == 8.0f, "The pick-up reach base differs from legacy");
        // These ships are created but never added to the level, so there is nothing to discard.
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void miningAndFishingUseTheMainHandAndTheTableIsAFile(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());

        // Tools in the cargo do not count; only the main hand (slot 16) does.
        ship.cargo().setStackInSlot(0, new ItemStack(Items.IRON_PICKAXE));
        ship.cargo().setStackInSlot(1, new ItemStack(Items.FISHING_ROD));
        helper.assertTrue(ShipMiningTask.pickaxe(ship).isEmpty() && ShipFishingTask.fishingRod(ship).isEmpty(), "A tool outside the main hand was used");
        // Slot 16 is the main hand. Tools in slots 0 and 1 are ignored.
        ship.cargo().setStackInSlot(16, new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(ShipMiningTask.pickaxe(ship).isPresent(), "The main-hand pickaxe was not used");
        // Overwriting slot 16 replaces the pickaxe, so each tool is checked on its own in the main
        // hand.
        ship.cargo().setStackInSlot(16, new ItemStack(Items.FISHING_ROD));
        helper.assertTrue(ShipFishingTask.fishingRod(ship).isPresent(), "The main-hand rod was not used");

        // The mining table is a file: the built-in rows parse, and so does a hand-made one.
        final List<MiningLootTable.Row> defaults = MiningLootTable.parse(MiningLootTable.DEFAULT_ROWS);
        // Every built-in row must survive parsing; a single malformed default would show up as a
        // shorter list.
        helper.assertTrue(defaults.size() == MiningLootTable.DEFAULT_ROWS.size(), "A built-in mining row does not parse: " + defaults.size());
        // The comment line and the blank line are skipped. The row with too few fields and the row
        // with an unknown item are dropped. Spaces after commas are accepted. That leaves one row,
        // whose fourth field, 10, must come back as its weight.
        final List<MiningLootTable.Row> edited = MiningLootTable.parse(List.of(
                "# a comment", "",
                "*, *, minecraft:diamond, 10, 1, 2, 1, 256, 0, 0",
                "too,few",
                "*,*,minecraft:no_such_item,1,1,1,1,256,0,0"));
        helper.assertTrue(edited.size() == 1 && edited.get(0).weight() == 10, "The mining file format was not read as documented");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "land_follow", skyAccess = true)
    public static void theFirstShotWaitsForTheAimTime(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);

        // A fresh target costs 10 to 30 ticks of aiming before the first shot, and no
        // ammo is spent while she waits.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk target = EntityType.HUSK.create(helper.getLevel());
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(500);
        // Ship and target stand 4 blocks apart on the stone floor laid out above.
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 2.5)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        // Invulnerable, so no shot can kill the target and end the goal before the ammo check.
        target.setInvulnerable(true);
        target.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 6.5)));
        helper.getLevel().addFreshEntity(target);
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setTarget(target);

        final LightRangedAttackGoal goal = new LightRangedAttackGoal(ship, 1.0);
        helper.assertTrue(goal.canUse(), "The light gun goal could not start");
        goal.start();
        // Read after start(), which is where the assertions expect the aim time to be chosen for
        // the fresh target.
        final int aim = ship.aimTicks();
        helper.assertTrue(aim >= 10 && aim <= 30, "The aim time is outside 10 to 30 ticks: " + aim);

        final int ammo = ship.getAmmo();
        // With aim ticks to wait, the first aim - 1 ticks must spend no ammo and the next tick
        // must fire. For example, with aim 10, nine ticks are silent and the tenth fires.
        for (int i = 0; i < aim - 1; i++) {
            goal.tick();
        }
        helper.assertTrue(ship.getAmmo() == ammo, "The ship fired before her aim time was up");
        goal.tick();
        helper.assertTrue(ship.getAmmo() < ammo, "The ship did not fire once her aim time was up");

        ship.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void aFleetInFormationMovesAtTheSlowestShipsSpeed(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer admiral = addFakePlayer(helper);

        // The whole formation moves at its slowest member's speed.
        final ShimakazeEntity quick = ModEntities.SHIMAKAZE.get().create(level);
        final NagatoEntity slow = ModEntities.NAGATO.get().create(level);
        for (final PlayableShipEntity ship : List.of(quick, slow)) {
            ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
            ship.setOwnerUUID(admiral.getUUID());
            level.addFreshEntity(ship);
        }
        // Fails the test at once if the fake player has no admiral data.
        final AdmiralFleetRoster roster = AdmiralCapabilities.get(admiral).orElseThrow(IllegalStateException::new).fleetRoster();
        final double aloneQuick = quick.getAttributeValue(Attributes.MOVEMENT_SPEED);
        final double aloneSlow = slow.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The test only means something if the two ships start at different speeds.
        helper.assertTrue(aloneQuick > aloneSlow, "The fixture needs a quick and a slow ship: " + aloneQuick + " vs " + aloneSlow);

        roster.assign(0, 0, quick.getUUID());
        roster.assign(0, 1, slow.getUUID());
        roster.setFormation(0, 5);
        // Both ships are refreshed by hand because no tick passes in which they could pick up the
        // new formation.
        quick.refreshFormationSpeed();
        slow.refreshFormationSpeed();

        final double syncedQuick = quick.getAttributeValue(Attributes.MOVEMENT_SPEED);
        helper.assertTrue(syncedQuick < aloneQuick - 1.0e-6, "The quick ship did not slow down to the slow one: " + syncedQuick);
        // Re-writing with the same value must not drift.
        helper.assertTrue(Math.abs(syncedQuick - quick.getAttributeValue(Attributes.MOVEMENT_SPEED)) < 1.0e-9, "Unstable speed");

        // Leaving the formation restores her speed.
        roster.setFormation(0, 0);
        quick.refreshFormationSpeed();
        helper.assertTrue(Math.abs(quick.getAttributeValue(Attributes.MOVEMENT_SPEED) - aloneQuick) < 1.0e-6, "Leaving the formation did not restore her own speed");

        quick.discard();
        slow.discard();
        admiral.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true)
    public static void operatorCommandsRecallDeleteAndClearShips(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer operator = addFakePlayer(helper);
        operator.setPos(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));

        // /shincolle get restores a lost ship from the ship cache.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
        ship.setPos(helper.absoluteVec(new Vec3(6.5, 1.0, 6.5)));
        ship.setOwnerUUID(operator.getUUID());
        ship.setCustomName(Component.literal("Recalled"));
        level.addFreshEntity(ship);
        final ShipCache cache = ShipCache.get(level.getServer());
        // The ship is recorded while it is still in the world. Once it is discarded, the cache is
        // the only place it can be restored from.
        cache.record(ship);
        final UUID id = ship.getUUID();
        helper.assertTrue(cache.find(id).isPresent(), "The ship was not recorded");
        // Permission level 2 is the usual operator level that the shincolle commands are run with.
        final CommandSourceStack source = operator.createCommandSourceStack().withPermission(2);
        ship.discard();
        helper.assertTrue(level.getEntity(id) == null, "The fixture ship is still in the world");
        level.getServer().getCommands().performPrefixedCommand(source, "shincolle get " + id);
        final Entity restored = level.getEntity(id);
        // The custom name has to come back as well, which shows the ship was rebuilt from its
        // recorded data and not spawned fresh.
        helper.assertTrue(restored instanceof InazumaEntity back && back.isAlive() && back.hasCustomName(), "/shincolle get did not restore the lost ship: " + restored);
        restored.discard();

        // /shincolle cleardrop clears only the eggs dropped through ShipEggs, not plain item drops.
        final ItemEntity hoverEgg = ShipEggs.spawnEgg(level, operator.position().add(2.0, 0.0, 0.0),
                new ItemStack((ItemLike) ModItems.INAZUMA_SPAWN_EGG.get()));
        // The plain egg lies 2 blocks from the operator, just as the hover egg does, so the two
        // differ only in how they were dropped.
        final ItemEntity plainEgg = new ItemEntity(level, operator.getX(), operator.getY(), operator.getZ() + 2.0,
                new ItemStack((ItemLike) ModItems.INAZUMA_SPAWN_EGG.get()));
        level.addFreshEntity(plainEgg);
        GameTestCommands.run(level.getServer().getCommands(), source, "shincolle cleardrop 16");
        helper.assertTrue(hoverEgg.isRemoved() && !plainEgg.isRemoved(), "/shincolle cleardrop cleared the wrong eggs");
        plainEgg.discard();

        // /shincolle del forgets the ship.
        level.getServer().getCommands().performPrefixedCommand(source, "shincolle del " + id);
        helper.assertTrue(cache.find(id).isEmpty(), "/shincolle del left the record");
        operator.discard();
        helper.succeed();
    }

	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void shipsOpenDoorsAndTheirNavigationAllowsIt(
		GameTestHelper helper
	) {
		PlayableShipEntity friendly = ModEntities.INAZUMA.get().create(
			helper.getLevel()
		);
		PlayableShipEntity hostile = ModEntities.INAZUMA_MOB.get().create(
			helper.getLevel()
		);

		// Both the owned and the hostile variant must get door-opening ground navigation.
		for (PlayableShipEntity ship : List.of(friendly, hostile)) {
			helper.assertTrue(
				ship.getNavigation() instanceof GroundPathNavigation path
					&& path.canOpenDoors(),
				"A ship's navigation does not open doors"
			);
		}

		helper.succeed();
	}

	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void destroyersGiveTheirAdmiralTheirMarriageEffect(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer admiral = addFakePlayer(helper);
		// The admiral stands one block from the spot where each ship is placed.
		admiral.setPos(
			helper.absoluteVec(new Vec3(3.5, 1.0, 2.5))
		);

		record Case(
			PlayableShipEntity ship,
			Holder<MobEffect> effect
		) {
		}

		List<Case> cases = List.of(
			new Case(
				ModEntities.INAZUMA.get().create(level), MobEffects.MOVEMENT_SPEED
			),
			new Case(ModEntities.HIBIKI.get().create(level), MobEffects.JUMP),
			new Case(
				ModEntities.AKATSUKI.get().create(level),
				MobEffects.DIG_SPEED
			)
		);
		for (Case c : cases) {
			PlayableShipEntity ship = c.ship();
			ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
			ship.setOwnerUUID(admiral.getUUID());
			ship.setGrudge(5000);
			level.addFreshEntity(ship);

			// Unmarried, she must give nothing even though the effect is applied.
			ship.applyDestroyerRingEffect();
			helper.assertTrue(
				!admiral.hasEffect(c.effect()),
				ship.getName().getString()
					+ " blessed her admiral before the wedding"
			);

			ship.setMarried(true);
			// Married but with the switch off, she must still give nothing.
			ship.setRingEffectEnabled(false);
			ship.applyDestroyerRingEffect();
			helper.assertTrue(
				!admiral.hasEffect(c.effect()),
				ship.getName().getString() + " ignored the ring-effect switch"
			);
			ship.setRingEffectEnabled(true);
			ship.applyDestroyerRingEffect();
			helper.assertTrue(
				admiral.hasEffect(c.effect()),
				ship.getName().getString() + " gave no marriage effect"
			);

			// Clearing effects and discarding the ship gives each case an admiral with no effects
			// and no earlier ship left in the level.
			admiral.removeAllEffects();
			ship.discard();
		}

		admiral.discard();
		helper.succeed();
	}

	/**
	 * Only a married Akatsuki has a searchlight and sees the invisible; the
	 * ring-effect switch turns the searchlight off, and another destroyer has none.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void aMarriedAkatsukiCarriesHerOwnSearchlight(
		GameTestHelper helper
	) {
		AkatsukiEntity akatsuki = ModEntities.AKATSUKI.get().create(helper.getLevel());
		InazumaEntity inazuma = ModEntities.INAZUMA.get().create(
			helper.getLevel()
		);

		helper.assertTrue(
			!akatsuki.hasSearchlight() && !akatsuki.detectsInvisible(),
			"An unmarried Akatsuki had a searchlight"
		);
		akatsuki.setMarried(true);
		helper.assertTrue(
			akatsuki.hasSearchlight() && akatsuki.detectsInvisible(),
			"A married Akatsuki lacked her searchlight"
		);
		// Only the searchlight is checked once the switch is off.
		akatsuki.setRingEffectEnabled(false);
		helper.assertTrue(
			!akatsuki.hasSearchlight(), "The ring-effect switch left her searchlight on"
		);

		inazuma.setMarried(true);
		helper.assertTrue(
			!inazuma.hasSearchlight(), "Another destroyer had a searchlight"
		);
		helper.succeed();
	}

	/**
	 * Ordinary food raises a ship's morale, a potion costs 100 morale and gives its
	 * effect, and Abyssium mends her. A full ship refuses ammunition and food. Lead
	 * and name tag are reserved for her owner.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 40,skyAccess = true)
	public static void shipsAcceptOrdinaryFoodPotionsAndMetalAndRefuseWhenFull(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer owner = addFakePlayer(helper);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
		ship.setOwnerUUID(owner.getUUID());
		level.addFreshEntity(ship);
		owner.setPos(ship.position().add(1.0, 0.0, 0.0));

		int morale = ship.getMorale();
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2)
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		// Of two loaves only one is eaten per interaction, leaving 1, and saturation goes to
		// exactly 1.
		helper.assertTrue(
			owner.getMainHandItem().getCount() == 1
				&& ship.getMorale() > morale
				&& ship.foodState().saturation() == 1,
			"A loaf of bread was not eaten: left=" + owner.getMainHandItem().getCount()
				+ " morale=" + ship.getMorale()
		);

		// Starting from 3000 makes the 100-morale cost of a potion show as exactly 2900.
		ship.setMorale(3000);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, PotionContents.createItemStack(
				Items.POTION, Potions.SWIFTNESS
			)
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		helper.assertTrue(
			ship.getMorale() == 2900 && ship.hasEffect(MobEffects.MOVEMENT_SPEED),
			"A potion did not cost 100 morale and give its effect: " + ship.getMorale()
		);

		// Half health leaves room for Abyssium to mend her.
		ship.setHealth(ship.getMaxHealth() * 0.5f);
		float hurt = ship.getHealth();
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(ModItems.ABYSSIUM.get())
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		helper.assertTrue(
			ship.getHealth() > hurt && owner.getMainHandItem().isEmpty(),
			"Abyssium did not mend her"
		);

		// A full ship takes nothing.
		ship.addFoodSaturation(100);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(ModItems.AMMO.get(), 3)
		);
		int ammo = ship.getAmmo();
		ship.interact(owner, InteractionHand.MAIN_HAND);
		// After saturation is raised by 100 she is full, so all three rounds stay in hand and her
		// ammo is unchanged.
		helper.assertTrue(
			owner.getMainHandItem().getCount() == 3 && ship.getAmmo() == ammo,
			"A full ship took ammunition"
		);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2)
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		helper.assertTrue(
			owner.getMainHandItem().getCount() == 2, "A full ship ate bread"
		);

		// The lead is reserved for her owner.
		ServerPlayer stranger = GameTestPlayers.get(
			level, new GameProfile(UUID.randomUUID(), "Stranger")
		);
		helper.assertTrue(
			!ship.mayBeLeashedBy(stranger) && ship.mayBeLeashedBy(owner),
			"The lead is not reserved for her owner"
		);

		stranger.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.NAME_TAG)
		);
		// Posting the event to the bus directly makes its cancel flag readable, so the stranger's
		// and the owner's name tags can be compared.
		PlayerInteractEvent.EntityInteract strangerTag = new PlayerInteractEvent.EntityInteract(
			stranger, InteractionHand.MAIN_HAND, ship
		);
		NeoForge.EVENT_BUS.post(strangerTag);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.NAME_TAG)
		);
		PlayerInteractEvent.EntityInteract ownerTag = new PlayerInteractEvent.EntityInteract(
			owner, InteractionHand.MAIN_HAND, ship
		);
		NeoForge.EVENT_BUS.post(ownerTag);

		// A stranger's name tag is vetoed, while her owner's goes through.
		helper.assertTrue(
			strangerTag.isCanceled() && !ownerTag.isCanceled(),
			"A name tag is not reserved for her owner"
		);
		ship.discard();
		owner.discard();
		helper.succeed();
	}

	/**
	 * With a lead, her owner's plain right-click clears the ship's current movement
	 * but keeps her position order; sneaking still attaches the lead.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",batch = "lead_path_clear",skyAccess = true)
	public static void leadClearsCurrentPathButKeepsTheOrderAndSneakingStillLeashes(
		GameTestHelper helper
	) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		ServerPlayer stranger = GameTestPlayers.get(
			helper.getLevel(), new GameProfile(UUID.randomUUID(), "LeadStranger")
		);
		try {
			ship.setOwnerUUID(owner.getUUID());
			ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
			helper.getLevel().addFreshEntity(ship);
			BlockPos destination = helper.absolutePos(new BlockPos(8, 1, 2));
			ship.startPositionCommand(destination, false);
			// This movement is set after the position order so the test can tell the two apart:
			// clearing must zero this movement but leave the order in place.
			ship.setDeltaMovement(0.2, 0.0, 0.1);

			// A stranger's lead click is cancelled without consuming the action, and
			// neither her movement nor her leash changes.
			stranger.setItemInHand(
				InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD)
			);
			PlayerInteractEvent.EntityInteract unauthorized = new PlayerInteractEvent.EntityInteract(
				stranger, InteractionHand.MAIN_HAND, ship
			);
			NeoForge.EVENT_BUS.post(unauthorized);
			// The stranger's click must be cancelled without consuming the action, and the 0.2
			// x-movement must survive untouched.
			helper.assertTrue(
				unauthorized.isCanceled()
					&& !unauthorized.getCancellationResult().consumesAction()
					&& !ship.isLeashed()
					&& ship.getDeltaMovement().x == 0.2,
				"A stranger cleared the owner's ship path or leashed her"
			);

			// Two leads, so the count shows that clearing the path used none (still 2) and that
			// leashing used one (then 1).
			owner.setItemInHand(
				InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD, 2)
			);
			PlayerInteractEvent.EntityInteract clear = new PlayerInteractEvent.EntityInteract(
				owner, InteractionHand.MAIN_HAND, ship
			);
			NeoForge.EVENT_BUS.post(clear);
			helper.assertTrue(
				clear.isCanceled() && clear.getCancellationResult().consumesAction(),
				"Normal lead click did not intercept vanilla leashing"
			);
			helper.assertTrue(
				ship.getDeltaMovement().x == 0.0 && ship.getDeltaMovement().z == 0.0
					&& ship.commandedPosition().filter(destination::equals).isPresent(),
				"Lead did not clear movement, or erased the position order"
			);
			helper.assertTrue(
				!ship.isLeashed() && owner.getMainHandItem().getCount() == 2,
				"Clearing the path consumed the lead"
			);

			// Sneaking is what lets the owner's lead click through to normal leashing instead of
			// clearing her path.
			owner.setShiftKeyDown(true);
			PlayerInteractEvent.EntityInteract leash = new PlayerInteractEvent.EntityInteract(
				owner, InteractionHand.MAIN_HAND, ship
			);
			NeoForge.EVENT_BUS.post(leash);
			helper.assertTrue(
				!leash.isCanceled(), "Sneaking could no longer attach a lead"
			);
			// Posting the event only decides whether vanilla handling may go ahead; the lead is
			// actually attached by this direct interact call, which then uses one of the two
			// leads.
			ship.interact(owner, InteractionHand.MAIN_HAND);
			helper.assertTrue(
				ship.isLeashed() && ship.getLeashHolder() == owner
					&& owner.getMainHandItem().getCount() == 1,
				"Sneaking did not attach the lead"
			);
		} finally {
			ship.discard();
			owner.discard();
			stranger.discard();
		}
		helper.succeed();
	}

	/**
	 * A ship can pass through a closed fence gate set in a stone wall.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 300,batch = "land_follow",skyAccess = true)
	public static void aShipWalksThroughAClosedFenceGate(
		GameTestHelper helper
	) {
		prepareCappedMovementFixture(helper, -2, 14, -2, 8, 8);
		for (int x = 0; x <= 12; x++) {
			for (int z = 0; z <= 6; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				for (int y = 1; y <= 3; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
				}
			}
		}
		for (int z = 0; z <= 6; z++) {
			for (int y = 1; y <= 3; y++) {
				helper.setBlock(new BlockPos(6, y, z), Blocks.STONE);
			}
		}
		// The gate is placed from its default state, so it stays closed; only FACING is changed to
		// east.
		helper.setBlock(
			new BlockPos(6, 1, 3),
			Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(
				FenceGateBlock.FACING, Direction.EAST
			)
		);
		// Air above the gate leaves a two-high opening with the gate at its foot.
		helper.setBlock(new BlockPos(6, 2, 3), Blocks.AIR);
		// Side walls at z = -1 and z = 7 close off the corridor, so the only way east past x = 6
		// is through the gate.
		for (int x = 0; x <= 12; x++) {
			for (int y = 1; y <= 3; y++) {
				helper.setBlock(new BlockPos(x, y, -1), Blocks.STONE);
				helper.setBlock(new BlockPos(x, y, 7), Blocks.STONE);
			}
		}

		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		// Idle strolling is off so that only the repathing below moves her.
		ship.setIdleStrollEnabled(false);
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 3.5)));
		helper.getLevel().addFreshEntity(ship);

		helper.absolutePos(new BlockPos(6, 1, 3));

		// Repath whenever her navigation is done before she is past the gate.
		helper.onEachTick(
			() -> {
				// She is given x = 10.5 as the goal but counts as through at x = 7.5, one block
				// past the wall at x = 6.
				if (ship.getNavigation().isDone()
					&& ship.getX() < helper.absoluteVec(new Vec3(8.5, 1.0, 3.5)).x) {
					ship.getNavigation().moveTo(
						helper.absoluteVec(new Vec3(10.5, 1.0, 3.5)).x, ship.getY(),
						helper.absoluteVec(new Vec3(10.5, 1.0, 3.5)).z, 1.0
					);
				}
			}
		);

		helper.succeedWhen(
			() -> {
				helper.assertTrue(
					ship.getX() > helper.absoluteVec(new Vec3(7.5, 1.0, 3.5)).x,
					"The ship did not get through the closed gate: x=" + ship.getX()
				);
				ship.discard();
				helper.succeed();
			}
		);
	}

	/**
	 * An enemy ship shoots down a player's aircraft, but leaves her own aircraft alone.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 60,batch = "land_follow",skyAccess = true)
	public static void anEnemyShipShootsDownAnAircraft(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();

		CarrierHimeEntity carrier = ModEntities.CARRIER_HIME.get().create(level);
		InazumaMobEntity enemy = ModEntities.INAZUMA_MOB.get().create(level);
		carrier.setPos(helper.absoluteVec(new Vec3(2.5, 5.0, 2.5)));
		enemy.setPos(helper.absoluteVec(new Vec3(8.5, 5.0, 2.5)));
		// Without gravity both ships stay at y = 5, the same height as the aircraft.
		enemy.setNoGravity(true);
		carrier.setNoGravity(true);
		level.addFreshEntity(carrier);
		level.addFreshEntity(enemy);

		CarrierAircraftEntity plane = new CarrierAircraftEntity(level, carrier);
		plane.setPos(helper.absoluteVec(new Vec3(5.5, 5.5, 2.5)));

		// Gravity is off so the plane holds its place in the air.
		plane.setNoGravity(true);
		level.addFreshEntity(plane);

		CarrierAircraftEntity enemyPlane = new CarrierAircraftEntity(level, enemy);
		enemyPlane.setPos(enemy.position().add(1.0, 0.5, 0.0));
		enemyPlane.setNoGravity(true);
		level.addFreshEntity(enemyPlane);
		// The check has to be true for the carrier's plane and false for the enemy's own plane, or
		// the rest of the test proves nothing.
		helper.assertTrue(
			HostileAircraftDefenseGoal.isOwnedSummon(plane)
				&& !HostileAircraftDefenseGoal.isOwnedSummon(enemyPlane),
			"The enemy does not tell the player's aircraft from her own"
		);

		// Drive the defense goal by hand until the plane is gone or the ticks run out.
		HostileAircraftDefenseGoal goal = new HostileAircraftDefenseGoal(enemy);
		// Up to 400 goal ticks run in one loop, independent of the 60-tick test timeout; the loop
		// stops as soon as the plane is removed.
		for (int tick = 0; tick < 400 && !plane.isRemoved(); tick++) {
			enemy.restLightGun(0);

			// Keep the plane still in the air.
			plane.setDeltaMovement(Vec3.ZERO);
			plane.setNoGravity(true);
			// Ticking only when canUse or canContinueToUse holds means the goal does no work in
			// states where it would not run.
			if (goal.canUse() || goal.canContinueToUse()) {
				goal.tick();
			}
		}
		helper.assertTrue(
			plane.isRemoved(), "The enemy ship did not shoot the aircraft down"
		);

		helper.assertTrue(
			!enemyPlane.isRemoved(), "The enemy ship shot down her own aircraft"
		);

		// The plane has already been removed, so it needs no discard.
		carrier.discard();
		enemy.discard();
		enemyPlane.discard();
		helper.succeed();
	}

	/**
	 * A ship far from her owner still collects dropped items in reach.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,batch = "land_follow",skyAccess = true)
	public static void aShipFarFromHerOwnerStillGoesForNearbyItems(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(
			helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)).add(40.0, 0.0, 0.0)
		);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
		ship.setPos(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));
		ship.setOwnerUUID(owner.getUUID());
		level.addFreshEntity(ship);

		ItemEntity item = new ItemEntity(
			level, ship.getX() + 2.0, ship.getY(), ship.getZ(),
			new ItemStack(Items.APPLE)
		);
		// Pickup delay 0 means the apple can be picked up at once.
		item.setPickUpDelay(0);
		level.addFreshEntity(item);

		NearbyItemCollectionGoal goal = new NearbyItemCollectionGoal(ship);
		// canUse is checked straight away, with no ticks, while the owner is 40 blocks east of
		// her.
		helper.assertTrue(
			goal.canUse(),
			"A ship 40 blocks from her owner would not collect an item at her feet"
		);

		ship.discard();
		item.discard();
		owner.discard();
		helper.succeed();
	}

	/**
	 * /shincolle list shows a recorded ship that is not loaded now.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void listShowsShipsThatAreNotLoaded(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = addFakePlayer(helper);

		InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
		ship.setOwnerUUID(player.getUUID());
		level.addFreshEntity(ship);

		// Record the ship in the cache, then take her out of the world.
		ShipCache.get(level.getServer()).record(ship);

		ship.discard();

		// The ship is no longer loaded, so only the cache can list her.
		int listed = GameTestCommands.run(
			level.getServer().getCommands(),
			player.createCommandSourceStack(), "shincolle list"
		);
		helper.assertTrue(
			listed >= 1,
			"/shincolle list did not show a recorded ship that is not loaded: "
				+ listed
		);

		// Removing the record keeps this ship out of later list results on the same server.
		ShipCache.get(level.getServer()).remove(ship.getUUID());
		player.discard();
		helper.succeed();
	}

	/**
	 * A ship closes on a held target that stands beyond her gun range, and fires at it.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 300,batch = "land_follow",skyAccess = true)
	public static void shipClosesOnHeldTargetBeyondGunRange(
		GameTestHelper helper
	) {
		prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		// create may return null, so the test fails fast here rather than with a later
		// NullPointerException.
		if (ship == null || target == null) {
			throw new AssertionError("Failed to create pursuit fixtures");
		}
		for (int x = 0; x <= 28; x++) {
			for (int z = 0; z <= 8; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
			}
		}
		configureOwnerMovementFixture(ship);
		// The husk is 16 blocks from her start (x 4.5 to 20.5), inside a follow range of 24.
		ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(24.0);

		// Let her follow far enough to reach the target; she has to close in before
		// she can fire.
		ship.setBehaviorSettings(
			ship.behaviorSettings().with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 30)
		);
		ship.setAmmo(50);
		ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(ship);

		// Without AI and with invulnerability the husk stays at x = 20.5 and survives her shots.
		target.setNoAi(true);
		target.setInvulnerable(true);
		target.setPos(helper.absoluteVec(new Vec3(20.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(target);

		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(helper.absoluteVec(new Vec3(6.5, 1.0, 2.5)));
		ship.setOwnerUUID(owner.getUUID());
		ship.setTarget(target);

		double startX = ship.getX();
		int startAmmo = ship.getAmmo();
		helper.succeedWhen(
			() -> {
				// Success needs her to gain more than 3 blocks toward the target and spend at
				// least one round of ammo.
				helper.assertTrue(
					ship.getX() > startX + 3.0 && ship.getAmmo() < startAmmo,
					"The ship did not close on and fire at a target beyond gun range: x="
						+ ship.getX() + ", startX=" + startX + ", ammo=" + ship.getAmmo()
				);
				ship.discard();
				target.discard();
				owner.discard();
				helper.succeed();
			}
		);
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void everyItemTooltipKeyNamesARegisteredItem(GameTestHelper helper) {
		for (String language : new String[]{"ja_jp", "en_us", "zh_cn", "zh_tw"}) {
			// A missing language file gives a null stream, which fails the test when the reader is
			// built.
			try (InputStream stream = ShinColleRegistryGameTests.class
					.getResourceAsStream("/assets/shincolle/lang/" + language + ".json")) {
				JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
						.getAsJsonObject();
				int checked = 0;
				for (String key : json.keySet()) {
					if (!key.startsWith("tooltip.shincolle.item.")) continue;
					// Multi-line tooltips end in a line index, which is not part of the item name.
					String path = key.substring("tooltip.shincolle.item.".length()).replaceFirst("\\.\\d+$", "");
					helper.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("shincolle",
							path)), language + ": tooltip key " + key + " names no registered item");
					checked++;
				}
				// This guards against a file that parses but has lost its tooltip keys, where the
				// loop would pass with nothing checked.
				helper.assertTrue(checked > 20, language + " has too few item tooltip keys: " + checked);
			} catch (IOException exception) {
				// Read errors fail the test as an assertion, since the method declares no checked
				// exceptions.
				throw new AssertionError(exception);
			}
		}
		// This is reached only after all four languages pass.
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 900, batch = "land_follow", skyAccess = true)
	public static void lightShellHitsATargetStandingAgainstTheShip(GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		if (ship == null || target == null) throw new AssertionError("Failed to create point-blank hit fixtures");
		for (int x = 0; x <= 15; x++)
			for (int z = 0; z <= 8; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		configureOwnerMovementFixture(ship);
		ship.setAmmo(500);
		// The target stands only 0.6 blocks from the ship.
		ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5, 1.0, 4.5)));
		helper.getLevel().addFreshEntity(ship);
		// Without AI the husk neither walks off nor fights back during the test.
		target.setNoAi(true);
		// setHealth clamps to the current maximum, so the base maximum must be raised before the
		// health is set to 300.
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300.0);
		target.setHealth(300.0f);
		// An x of 5.1 against the ship's 4.5, with the same y and z, gives the 0.6-block gap.
		target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.1, 1.0, 4.5)));
		helper.getLevel().addFreshEntity(target);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 1.0, 4.5)));
		ship.setOwnerUUID(owner.getUUID());
		ship.setTarget(target);
		// succeedWhen retries this every tick until no assertion fails or the timeout ends, so the
		// discards run only on success.
		helper.succeedWhen(() -> {
			helper.assertTrue(target.getHealth() < 300.0f, "No shell hit a target 0.6 blocks away");
			ship.discard();
			target.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void enemyHitBoxFollowsTheSizeLevelSyncedToTheClient(GameTestHelper helper) {
		var level = helper.getLevel();
		record Case(EntityType<? extends PlayableShipEntity> type, float height) {}
		for (Case c : List.of(
				new Case(ModEntities.YAMATO_MOB.get(), 8.4f),
				new Case(ModEntities.SUBMARINE_RO500_MOB.get(), 5.6f),
				new Case(ModEntities.CARRIER_KAGA_MOB.get(), 7.5f))) {
			// Two fresh copies stand in for the server's ship and the client's view of it; the
			// hit box must re-derive from the synced copy.
			var server = c.type().create(level);
			var client = c.type().create(level);
			server.setScaleLevel(3);
			helper.assertTrue(Math.abs(server.getBbHeight() - c.height()) < 1.0e-3f,
					c.type() + ": the server hit box is not the largest size");
			// The client copy must start at least a block short of the target height; otherwise
			// the final check would pass without any sync.
			helper.assertTrue(client.getBbHeight() < c.height() - 1.0f,
					c.type() + ": the fixture client is already large");
			// Copy the server's entity data to the client copy the way vanilla's sync does.
			client.getEntityData().assignValues(server.getEntityData().getNonDefaultValues());
			// Heights are compared within 0.001 because they are floats.
			helper.assertTrue(Math.abs(client.getBbHeight() - c.height()) < 1.0e-3f,
					c.type() + ": the hit box stayed small after the size level synced: " + client.getBbHeight());
		}
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void aDryShipRefillsHerPoolsFromTheHold(GameTestHelper helper) {
		// A dry pool with rounds in her hold reloads itself.
		var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 2.0, 0.0));
		ship.setNoAi(true);
		// With no AI and no gravity she stays where she was placed, two blocks up, during the
		// tick.
		ship.setNoGravity(true);
		ship.setGrudge(10000);
		ship.setAmmo(0);
		ship.setHeavyAmmo(0);
		ship.cargo().insertItem(0, new ItemStack(com.brirera.shincolle.init.ModItems.AMMO.get(), 2), false);
		ship.cargo().insertItem(1, new ItemStack(com.brirera.shincolle.init.ModItems.HEAVY_AMMO.get(), 2), false);
		helper.getLevel().addFreshEntity(ship);

		// Run one server tick so that she reaches tick 128.
		ship.tickCount = 127;
		// One direct entity tick advances tickCount from 127 to 128 without waiting on the level.
		helper.getLevel().tickNonPassenger(ship);

		// Only lower bounds are checked on the pools; the exact spend is checked on the hold
		// below.
		helper.assertTrue(ship.getAmmo() >= 30 && ship.getHeavyAmmo() >= 15,
				"The dry ship did not refill from her hold: ammo=" + ship.getAmmo()
						+ " heavy=" + ship.getHeavyAmmo());
		// Each slot started with 2, so a count of 1 means exactly one of each was spent.
		helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 1
				&& ship.cargo().getStackInSlot(1).getCount() == 1,
				"The refill did not spend one round of each from the hold");
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, batch = "land_follow", skyAccess = true)
	public static void shellsDoNotHitTheOwnersShipsInTheirPath(GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
		InazumaEntity shooter = ModEntities.INAZUMA.get().create(helper.getLevel());
		HibikiEntity friend = ModEntities.HIBIKI.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		if (shooter == null || friend == null || target == null)
			throw new AssertionError("Failed to create friendly-fire fixtures");

		// The friend stands between the shooter and the target along the x axis.
		for (int x = 0; x <= 16; x++)
			for (int z = 0; z <= 8; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		var owner = addFakePlayer(helper);
		// The owner stands four blocks off the firing line at z 2.5, so no shell path crosses her.
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1.0, 6.5)));
		for (PlayableShipEntity ship : List.of(shooter, friend)) {
			ship.setNoAi(true);
			ship.setOwnerUUID(owner.getUUID());
		}
		shooter.setGrudge(10000);
		shooter.setAmmo(500);
		shooter.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.5, 1.0, 2.5)));
		friend.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.5, 1.0, 2.5)));
		target.setNoAi(true);
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300.0);
		target.setHealth(300.0f);
		target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(shooter);
		helper.getLevel().addFreshEntity(friend);
		helper.getLevel().addFreshEntity(target);

		float friendHealth = friend.getHealth();
		// This is an array so the lambda can update the count for the failure message.
		int[] fired = {0};
		helper.succeedWhen(() -> {
			// Keep firing every other tick until the target has been hit.
			if (helper.getTick() % 2 == 0 && target.getHealth() >= 300.0f
					&& shooter.fireLightAttack(target)) fired[0]++;
			// Assertions here fail only the current attempt. Once the friend loses health, every
			// later attempt fails until the timeout, unless her health returns to its starting
			// value.
			helper.assertTrue(friend.getHealth() == friendHealth,
					"The owner's ship was hit by a shell fired through her: "
							+ friend.getHealth() + "/" + friendHealth);
			helper.assertTrue(target.getHealth() < 300.0f,
					"No shell reached the target behind the friend yet, fired=" + fired[0]);
			shooter.discard();
			friend.discard();
			target.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, batch = "land_follow", skyAccess = true)
	public static void farOwnerPullsShipAwayFromTargetInRange(GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 45, -2, 6, 8);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		if (ship == null || target == null) throw new AssertionError("Failed to create follow-priority fixtures");

		for (int x = 0; x <= 40; x++) {
			for (int z = 0; z <= 4; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		}
		configureOwnerMovementFixture(ship);
		ship.setAmmo(50);
		ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(20.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(ship);
		target.setNoAi(true);
		// An invulnerable target cannot die, so she keeps it as her target for the whole test.
		target.setInvulnerable(true);
		// The target is 4 blocks towards low x and the owner 16 blocks towards high x, so
		// following means leaving the target behind.
		target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(16.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(target);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(36.5, 1.0, 2.5)));
		ship.setOwnerUUID(owner.getUUID());
		ship.setTarget(target);

		double startX = ship.getX();
		helper.succeedWhen(() -> {
			// She keeps her target but still moves towards her owner.
			helper.assertTrue(ship.getTarget() == target, "The fixture target was dropped");
			// Moving more than 3 blocks towards high x rules out drifting while she stands and
			// fights.
			helper.assertTrue(ship.getX() > startX + 3.0,
					"A ship far from her owner stayed to fight: startX=" + startX + ", x=" + ship.getX());
			ship.discard();
			target.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "land_follow", skyAccess = true)
	public static void tenryuuFollowsOwnerPlayer(GameTestHelper helper) {
		cruiserSkillShipFollowsOwnerPlayer(helper,
				ModEntities.TENRYUU.get().create(helper.getLevel()));
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "land_follow", skyAccess = true)
	public static void tatsutaFollowsOwnerPlayer(GameTestHelper helper) {
		cruiserSkillShipFollowsOwnerPlayer(helper, ModEntities.TATSUTA.get().create(helper.getLevel()));
	}

	private static void cruiserSkillShipFollowsOwnerPlayer(GameTestHelper helper,
			com.brirera.shincolle.entity.CruiserSkillShipEntity ship) {
		prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
		if (ship == null) throw new AssertionError("Failed to create a skill cruiser");
		for (int x = 0; x <= 10; x++) {
			for (int z = 0; z <= 4; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		}
		var shipPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1.0, 2.5));
		var ownerPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.0, 2.5));

		configureOwnerMovementFixture(ship);
		ship.setPos(shipPosition);
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(ownerPosition);
		ship.setOwnerUUID(owner.getUUID());
		// Ship at x 1.5 and owner at x 9.5 start 8 blocks apart, a squared distance of 64.
		double initialDistanceSquared = ship.distanceToSqr(owner);

		helper.succeedWhen(() -> {
			double finalDistanceSquared = ship.distanceToSqr(owner);
			// A drop of more than 1.0 in squared distance, say from 64 to under 63, is enough to
			// pass.
			helper.assertTrue(finalDistanceSquared < initialDistanceSquared - 1.0,
					"Waiting for " + ship.getType() + " to follow its owner: initialDistanceSquared="
							+ initialDistanceSquared + ", finalDistanceSquared=" + finalDistanceSquared
							+ ", skillPhase=" + ship.skillPhase());
			ship.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240, batch = "formation_follow",
			skyAccess = true)
	public static void inazumaFollowsSelectedFleetFormationSlot(GameTestHelper helper) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (ship == null) throw new AssertionError("Failed to create formation-follow ship");
		clearMovementFixture(helper, -2, 12, -2, 6, 4);
		for (int x = 0; x <= 10; x++) {
			for (int z = 0; z <= 4; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		}
		var shipPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1.0, 3.5));
		var ownerPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.0, 3.5));
		ship.setPos(shipPosition);
		configureOwnerMovementFixture(ship);
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(ownerPosition);
		// Yaw 90 faces negative x, towards the ship's start; the -1.0, 0.0 passed to the layout
		// below match that facing's x and z.
		owner.setYRot(90.0f);
		owner.setXRot(0.0f);
		ship.setOwnerUUID(owner.getUUID());
		// Without admiral data the test fails here instead of later.
		AdmiralData data = AdmiralCapabilities.get(owner).orElseThrow();
		data.fleetRoster().assignUnique(0, 1, ship.getUUID());
		data.fleetRoster().selectFleet(0);
		data.fleetRoster().setFormation(0, 5);
		// The slot the ship should head for in formation 5.
		var expected = ownerPosition.add(FleetFormationLayout.offset(5, 1, -1.0, 0.0));
		double initialDistance = ship.distanceToSqr(expected);
		helper.succeedWhen(() -> {
			// Both start at z 3.5, so the z check shows she heads for the slot on the owner's
			// low-z side rather than straight at the owner.
			helper.assertTrue(ship.distanceToSqr(expected) < initialDistance - 4.0 && ship.getZ() < owner.getZ() - 0.5,
					"Waiting for ship to approach selected formation slot: ship="
							+ helper.relativeVec(ship.position()) + ", target=" + helper.relativeVec(expected));
			ship.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void inazumaRejectsNonOwnerPlayerCommand(GameTestHelper helper) {
		InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		inazuma.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
		helper.getLevel().addFreshEntity(inazuma);
		ServerPlayer owner = addFakePlayer(helper);
		ServerPlayer nonOwner = addFakePlayer(helper);
		// Matching UUIDs would turn the non-owner's click into an owner's.
		if (owner.getUUID().equals(nonOwner.getUUID())) {
			throw new AssertionError("GameTest mock players unexpectedly shared a UUID");
		}

		InteractionResult claimResult = owner.interactOn(inazuma, InteractionHand.MAIN_HAND);
		if (!claimResult.consumesAction() || !owner.getUUID().equals(inazuma.getOwnerUUID())) {
			throw new AssertionError("Owner could not claim Inazuma through player interaction");
		}

		// The wait state is recorded so that any toggle by the non-owner can be detected.
		boolean waitBeforeRejectedCommand = inazuma.isOrderedToWait();
		InteractionResult rejectedResult = nonOwner.interactOn(inazuma, InteractionHand.MAIN_HAND);
		// Rejection must be exactly CONSUME, not PASS or SUCCESS.
		if (rejectedResult != InteractionResult.CONSUME) {
			throw new AssertionError("Non-owner rejection was not handled: " + rejectedResult);
		}
		if (inazuma.isOrderedToWait() != waitBeforeRejectedCommand
				|| !owner.getUUID().equals(inazuma.getOwnerUUID())) {
			throw new AssertionError("Non-owner command changed Inazuma state");
		}
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "marriage", skyAccess = true)
	public static void ownerMarriageIsAtomicAndCannotBeRepeated(GameTestHelper helper) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (ship == null) throw new AssertionError("Failed to create marriage test ship");
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		ship.setOwnerUUID(owner.getUUID());
		ItemStack ring = new ItemStack(ModItems.MARRIAGE_RING.get());
		owner.setItemInHand(InteractionHand.MAIN_HAND, ring);
		// The ring is used while sneaking.
		owner.setShiftKeyDown(true);

		// A freshly created ship is not yet levelled enough, so this must change nothing.
		InteractionResult underLevel = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		AdmiralData admiralData = AdmiralCapabilities.get(owner).orElse(null);
		helper.assertTrue(underLevel == InteractionResult.CONSUME
				&& !ship.isMarried() && ring.getCount() == 1
				&& admiralData != null && admiralData.marriageCount() == 0,
				"Under-level marriage changed ship, capability, or ring");

		// Maximum experience clears whatever level the marriage needs.
		ship.addShipExperience(Integer.MAX_VALUE);
		InteractionResult first = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		helper.assertTrue(first.consumesAction() && ship.isMarried() && ring.isEmpty()
				&& admiralData != null && admiralData.marriageCount() == 1
				&& ship.expression() == ShipExpressionState.SHY,
				"Successful marriage did not update ship, capability, and ring atomically");

		ItemStack secondRing = new ItemStack(ModItems.MARRIAGE_RING.get());
		owner.setItemInHand(InteractionHand.MAIN_HAND, secondRing);
		// A fresh ring shows that a repeat neither consumes it nor raises the count.
		InteractionResult repeated = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		owner.setShiftKeyDown(false);
		// The first assertion already required admiralData to be non-null, so it can be used here
		// without a check.
		helper.assertTrue(repeated == InteractionResult.CONSUME && secondRing.getCount() == 1
				&& admiralData.marriageCount() == 1,
				"Repeated marriage consumed a ring or incremented the marriage count");
		ship.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "marriage", skyAccess = true)
	public static void marriageRejectsNonOwnerAndDoesNotConsumeCreativeRing(GameTestHelper helper) {
		HibikiEntity ship = ModEntities.HIBIKI.get().create(helper.getLevel());
		if (ship == null) throw new AssertionError("Failed to create marriage test ship");
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		ServerPlayer nonOwner = addFakePlayer(helper);
		ship.setOwnerUUID(owner.getUUID());
		// Experience is given first so that the non-owner is rejected for ownership, not for
		// level.
		ship.addShipExperience(Integer.MAX_VALUE);

		ItemStack rejectedRing = new ItemStack(ModItems.MARRIAGE_RING.get());
		nonOwner.setItemInHand(InteractionHand.MAIN_HAND, rejectedRing);
		nonOwner.setShiftKeyDown(true);
		InteractionResult rejected = nonOwner.interactOn(ship, InteractionHand.MAIN_HAND);
		nonOwner.setShiftKeyDown(false);
		helper.assertTrue(rejected == InteractionResult.CONSUME && !ship.isMarried()
				&& rejectedRing.getCount() == 1, "Non-owner marriage changed the ship or consumed the ring");

		// In creative mode the ring must stay at count 1 even though the marriage succeeds.
		owner.getAbilities().instabuild = true;
		ItemStack creativeRing = new ItemStack(ModItems.MARRIAGE_RING.get());
		owner.setItemInHand(InteractionHand.MAIN_HAND, creativeRing);
		owner.setShiftKeyDown(true);
		InteractionResult married = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		owner.setShiftKeyDown(false);
		helper.assertTrue(married.consumesAction() && ship.isMarried() && creativeRing.getCount() == 1,
				"Creative marriage consumed the ring or failed to marry the ship");
		ship.discard();
		owner.discard();
		nonOwner.discard();
		helper.succeed();
	}

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "commands", timeoutTicks = 40, skyAccess = true)
    public static void shinColleCommandsInspectAndControlShipsInWorld(GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create command fixture ship");
        var player = addFakePlayer(helper);
        // The ship floats three blocks above the structure origin with gravity off so it stays
        // put. The player stands one block away so "nearby" commands find it.
        var position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0D, 3D, 0D);
        ship.setPos(position); ship.setNoGravity(true); ship.setOwnerUUID(player.getUUID());
        ship.trainLevels(9); player.setPos(position.add(1D, 0D, 0D));
        helper.getLevel().addFreshEntity(ship);
        var commands = helper.getLevel().getServer().getCommands();
        // Level 4 keeps permission checks from rejecting the commands, and suppressed output keeps
        // the run quiet.
        var source = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle info") > 0,
                "/shincolle info did not find the nearby ship");
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle attrs 50") > 0,
                "/shincolle attrs did not report level attributes");
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle list") > 0,
                "/shincolle list did not report the owned ship");
        GameTestCommands.run(commands, source, "shincolle emote happy");
        helper.assertTrue(ship.expression() == ShipExpressionState.HAPPY,
                "/shincolle emote did not change the expression");
        GameTestCommands.run(commands, source, "shincolle stopai");
        helper.assertTrue(ShinColleCommand.isAiStopped(),
                "/shincolle stopai did not freeze ship AI");
        // AI stopping is static state shared across the server, so the second call toggles it
        // back. Leaving it frozen would affect later tests in the same run.
        GameTestCommands.run(commands, source, "shincolle stopai");
        helper.assertTrue(!ShinColleCommand.isAiStopped(),
                "/shincolle stopai did not toggle back");
        // A result of one or more means at least one entity was removed. The ship's own state is
        // checked separately below.
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle kill inazuma 4") >= 1,
                "/shincolle kill did not remove the fixture ship");
        helper.assertTrue(!ship.isAlive(), "/shincolle kill left the ship alive");
        // Players added with addNewPlayer stay in the level until discarded.
        player.discard(); helper.succeed();
    }

    /**
     * Each call makes a distinct player through a random UUID. Adding it to the level lets
     * ownership checks and nearby lookups see it.
     */
    private static ServerPlayer addFakePlayer(GameTestHelper helper) {
        var player = GameTestPlayers.get(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "shincolle-gametest"));
        helper.getLevel().addNewPlayer(player);
        return player;
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "training_book", skyAccess = true)
    public static void trainingBookRaisesOwnedShipRespectsCapsAndConsumption(
            GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var cappedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        var marriedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || cappedShip == null || marriedShip == null)
            throw new AssertionError("Failed to create training-book test ships");
        var owner = addFakePlayer(helper);
        var otherPlayer = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID()); cappedShip.setOwnerUUID(owner.getUUID());
        marriedShip.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(cappedShip);
        helper.getLevel().addFreshEntity(marriedShip);
        // Health 1 and experience 1 let the assertion prove the book heals and leaves experience
        // untouched.
        ship.addShipExperience(1); ship.setHealth(1F);
        var book = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, book);
        var result = owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // A fresh ship starts at level 1, so a gain of five to ten gives 6 to 11. Experience must
        // stay at the 1 added above, and health must go from 1 to full.
        helper.assertTrue(result.consumesAction() && ship.getShipLevel() >= 6
                && ship.getShipLevel() <= 11 && ship.getShipExperience() == 1
                && ship.getHealth() == ship.getMaxHealth() && book.isEmpty(),
                "Training book did not add five to ten levels, preserve experience, heal, or consume exactly one book");
        var levelBeforeCreativeUse = ship.getShipLevel();
        // With instabuild set, the book should apply its levels but never be consumed.
        owner.getAbilities().instabuild = true;
        var creativeBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, creativeBook);
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        helper.assertTrue(ship.getShipLevel() >= levelBeforeCreativeUse + 5
                && ship.getShipLevel() <= levelBeforeCreativeUse + 10
                && creativeBook.getCount() == 1,
                "Creative training consumed the book or applied an invalid level gain");
        owner.getAbilities().instabuild = false;
        // At the unmarried cap of 100 the book is refused and must stay in hand.
        cappedShip.addShipExperience(Integer.MAX_VALUE);
        var cappedBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, cappedBook);
        owner.interactOn(cappedShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(cappedShip.getShipLevel() == 100 && cappedBook.getCount() == 1,
                "Unmarried level cap consumed a training book or changed the level");
        // Marriage is set after reaching 100, so one book should give 105 to 110.
        marriedShip.addShipExperience(Integer.MAX_VALUE); marriedShip.setMarried(true);
        var marriedBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, marriedBook);
        owner.interactOn(marriedShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(marriedShip.getShipLevel() >= 105 && marriedShip.getShipLevel() <= 110
                && marriedBook.isEmpty(),
                "Married ship did not train beyond the unmarried level cap");
        // The ship belongs to owner, so this player's book must change nothing.
        var foreignBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        otherPlayer.setItemInHand(InteractionHand.MAIN_HAND, foreignBook);
        var levelBeforeForeignUse = ship.getShipLevel();
        otherPlayer.interactOn(ship, InteractionHand.MAIN_HAND);
        helper.assertTrue(ship.getShipLevel() == levelBeforeForeignUse
                && foreignBook.getCount() == 1,
                "Non-owner trained a ship or consumed the training book");
        ship.discard(); cappedShip.discard(); marriedShip.discard(); owner.discard();
        otherPlayer.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "training_book_loot", skyAccess = true)
    public static void trainingBookPoolIsInjectedIntoLegacyChestTables(
            GameTestHelper helper) {
        var lootData = helper.getLevel().getServer().reloadableRegistries();
        var requiredTables = java.util.List.of(BuiltInLootTables.SIMPLE_DUNGEON,
                BuiltInLootTables.ABANDONED_MINESHAFT, BuiltInLootTables.DESERT_PYRAMID,
                BuiltInLootTables.NETHER_BRIDGE, BuiltInLootTables.STRONGHOLD_LIBRARY,
                BuiltInLootTables.STRONGHOLD_CROSSING, BuiltInLootTables.STRONGHOLD_CORRIDOR,
                BuiltInLootTables.END_CITY_TREASURE);
        for (var tableId : requiredTables) {
            helper.assertTrue(lootData.getLootTable(tableId).getPool(
                            "shincolle_acquisition") != null,
                    "Training-book pool was not injected into " + tableId);
        }
        // The igloo table is checked on its own with its own failure message.
        helper.assertTrue(lootData.getLootTable(BuiltInLootTables.IGLOO_CHEST).getPool(
                        "shincolle_acquisition") != null,
                "The legacy igloo loot category was not injected");
        var dungeonTable = lootData.getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        var lootParams = new LootParams.Builder(helper.getLevel())
                .withParameter(LootContextParams.ORIGIN, helper.absoluteVec(Vec3.ZERO))
                .create(LootContextParamSets.CHEST);
        var sawBook = false;
        var sawMissingBook = false;
        // Fixed seeds 0 to 255 keep this deterministic. Both a drop and a miss must occur, which
        // shows the pool is weighted, neither guaranteed nor empty.
        for (long seed = 0L; seed < 256L; seed++) {
            var count = dungeonTable.getRandomItems(lootParams, seed).stream()
                    .filter(stack -> stack.is(ModItems.TRAINING_BOOK.get()))
                    .mapToInt(ItemStack::getCount)
                    .sum();
            helper.assertTrue(count >= 0 && count <= 12,
                    "Training-book chest loot produced an invalid count: " + count);
            sawBook |= count > 0;
            sawMissingBook |= count == 0;
        }
        helper.assertTrue(sawBook && sawMissingBook,
                "Weighted loot seeds did not produce both training-book outcomes");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_progression", skyAccess = true)
    public static void shipProgressionGainsCombatExperienceRespectsCapsAndPersists(
            GameTestHelper helper) {
        var source = ModEntities.INAZUMA.get().create(helper.getLevel());
        var decodedEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.COW.create(helper.getLevel());
        if (source == null || decodedEntity == null || target == null)
            throw new AssertionError("Failed to create progression test entities");
        helper.getLevel().addFreshEntity(source);
        helper.assertTrue(source.doHurtTarget(target) && source.getShipExperience() == 2,
                "Successful melee attack did not grant two ship experience");

        // Two experience from the hit plus 38 reaches the level-one threshold of 40 exactly, so
        // the ship becomes level 2 with nothing left over.
        source.addShipExperience(38);
        helper.assertTrue(source.getShipLevel() == 2 && source.getShipExperience() == 0,
                "Ship did not level up at the level-one threshold");
        // Attributes are doubles, so they are compared within 1e-09 rather than with equality.
        helper.assertTrue(Math.abs(source.getAttributeValue(Attributes.MAX_HEALTH) - 30.6D) < 1e-09
                        && Math.abs(source.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - 0.63564D) < 1e-09,
                "Level up did not recalculate legacy health and attack growth");

        // Experience past the cap is discarded rather than stored, so Integer.MAX_VALUE leaves
        // level 100 with 0 experience and cannot overflow.
        source.addShipExperience(Integer.MAX_VALUE);
        helper.assertTrue(source.getShipLevel() == 100 && source.getShipExperience() == 0,
                "Unmarried ship did not stop at level one hundred");
        var admiral = addFakePlayer(helper);
        source.setOwnerUUID(admiral.getUUID());
        source.setHealth(20F);
        source.addFoodSaturation(7);
        // The menu is built before setMarried, yet isAtLevelCap changes afterwards, so it must
        // read the ship's live state rather than a snapshot. Seven is only a container id.
        var equipmentMenu = new ShipEquipmentMenu(7, admiral.getInventory(), source);
        // Max health is exposed as an int, so the check uses the rounded value.
        helper.assertTrue(equipmentMenu.shipHealth() == 20
                        && equipmentMenu.shipMaxHealth()
                        == Math.round(source.getMaxHealth())
                        && equipmentMenu.foodSaturation() == 7
                        && equipmentMenu.maximumFoodSaturation() == 10,
                "Equipment menu did not expose server health and food condition data");
        helper.assertTrue(equipmentMenu.isAtLevelCap(),
                "Equipment menu did not show unmarried level one hundred as capped");
        source.setMarried(true);
        helper.assertTrue(!equipmentMenu.isAtLevelCap(),
                "Equipment menu still showed married level one hundred as capped");
        // At level 100, married, 2020 experience is exactly one level's worth, leaving 101 with 0
        // remaining.
        source.addShipExperience(2020);
        helper.assertTrue(source.getShipLevel() == 101 && source.getShipExperience() == 0,
                "Married ship did not progress beyond level one hundred");
        helper.assertTrue(Math.abs(source.getAttributeValue(Attributes.MAX_HEALTH) - 60.3D) < 1e-09,
                "Married level progression did not apply health growth");

        // saveWithoutId writes no type id, so the tag is loaded into a second ship of the same
        // type.
        var tag = new net.minecraft.nbt.CompoundTag();
        source.saveWithoutId(tag); decodedEntity.load(tag);
        helper.assertTrue(decodedEntity.getShipLevel() == 101 && decodedEntity.getShipExperience() == 0
                        && Math.abs(decodedEntity.getAttributeValue(Attributes.MAX_HEALTH)
                        - 60.3D) < 1e-09,
                "Ship level and experience did not survive entity save/load");
        source.discard(); target.discard(); admiral.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "admiral_capability", skyAccess = true)
    public static void admiralCapabilityAttachesAndCopiesForClone(
            GameTestHelper helper) {
        var original = addFakePlayer(helper);
        var replacement = addFakePlayer(helper);
        // orElse(null) lets a missing capability fail through the assertion message instead of an
        // exception.
        var sourceData = AdmiralCapabilities.get(original).orElse(null);
        var targetData = AdmiralCapabilities.get(replacement).orElse(null);
        helper.assertTrue(sourceData != null && targetData != null,
                "Admiral capability was not attached to a Forge player");
        helper.assertTrue(sourceData.admiralId() != null
                        && !sourceData.admiralId().equals(targetData.admiralId()),
                "New players did not receive distinct persistent admiral identities");
        var admiralId = UUID.randomUUID();
        var shipId = UUID.randomUUID();
        var nbt = new CompoundTag();
        // The AdmiralId key replaces the generated identity, so the copy can be checked against a
        // known value.
        nbt.putUUID("AdmiralId", admiralId);
        sourceData.deserializeNBT(nbt);
        // The roster entry is added after deserializing, so the clone must carry both the loaded
        // identity and the later change.
        sourceData.fleetRoster().assign(3, 5, shipId);
        // The handler must write into the replacement's existing capability object, because
        // targetData was fetched before the event and is read afterwards. Passing true takes the
        // death-clone path.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(replacement, original, true));
        helper.assertTrue(admiralId.equals(targetData.admiralId()),
                "Posted death clone event did not preserve the persistent admiral identity");
        helper.assertTrue(shipId.equals(targetData.fleetRoster().member(3, 5).orElse(null)),
                "Posted death clone event did not preserve the fleet roster UUID");
        original.discard(); replacement.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "fleet_roster", skyAccess = true)
    public static void fleetRosterAssignmentRequiresOwnedLiveShip(
            GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        var otherPlayer = addFakePlayer(helper);
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create fleet roster ship");
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        var data = AdmiralCapabilities.get(owner).orElseThrow();
        var identity = FleetRosterTransaction.ShipIdentity.of(ship);
        // The failed non-owner attempt must leave slot 0,0 free, since the owner then assigns into
        // the same slot.
        helper.assertTrue(FleetRosterTransaction.assign(data.fleetRoster(), otherPlayer.getUUID(),
                        identity, 0, 0) == FleetRosterTransaction.Result.NOT_OWNER,
                "Non-owner assigned a ship to the owner's fleet roster");
        helper.assertTrue(FleetRosterTransaction.assign(
                        data.fleetRoster(), owner.getUUID(), identity, 0, 0)
                        == FleetRosterTransaction.Result.SUCCESS,
                "Owner could not assign a live owned ship");
        helper.assertTrue(ship.getUUID().equals(data.fleetRoster().member(0, 0).orElse(null)),
                "Fleet roster did not store the ship's persistent UUID");
        // The distance argument is squared, so a huge value still must not allow an owned ship to
        // despawn.
        helper.assertTrue(!ship.removeWhenFarAway(1_000_000D),
                "Owned playable ship was eligible for distance despawn");
        // Death alone must remove the ship from the owner's roster, with no separate unassign
        // call.
        ship.die(helper.getLevel().damageSources().generic());
        helper.assertTrue(!data.fleetRoster().contains(ship.getUUID()),
                "Dead ship remained in the owner's fleet roster");
        owner.discard(); otherPlayer.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "fleet_roster", skyAccess = true)
    public static void fleetRosterResolvesOnlyLoadedOwnedShips(GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var foreignShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        var notShip = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || foreignShip == null || notShip == null) {
            throw new AssertionError("Failed to create fleet resolver entities");
        }
        ship.setOwnerUUID(owner.getUUID());
        foreignShip.setOwnerUUID(UUID.randomUUID());
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(foreignShip);
        helper.getLevel().addFreshEntity(notShip);
        var roster = new AdmiralFleetRoster();
        // Slot 1 holds a UUID with no entity, giving NOT_LOADED. Slot 4 is never assigned, so
        // results must cover at least five slots and end with EMPTY.
        roster.assign(0, 0, ship.getUUID()); roster.assign(0, 1, UUID.randomUUID());
        roster.assign(0, 2, foreignShip.getUUID()); roster.assign(0, 3, notShip.getUUID());
        var results = FleetEntityResolver.resolveFleet(
                helper.getLevel(), roster, owner.getUUID(), 0);
        helper.assertTrue(results.get(0).status() == FleetEntityResolver.Status.RESOLVED
                && results.get(0).resolvedShip().orElse(null) == ship,
                "Loaded owned fleet member did not resolve");
        helper.assertTrue(results.get(1).status() == FleetEntityResolver.Status.NOT_LOADED,
                "Missing UUID was not treated as an unloaded member");
        helper.assertTrue(results.get(2).status()
                        == FleetEntityResolver.Status.OWNER_MISMATCH,
                "Foreign-owned ship resolved into the owner's fleet");
        helper.assertTrue(results.get(3).status()
                        == FleetEntityResolver.Status.NOT_PLAYABLE_SHIP,
                "Non-ship UUID resolved as a playable fleet member");
        helper.assertTrue(results.get(4).status() == FleetEntityResolver.Status.EMPTY,
                "Empty fleet slot did not remain empty");
        ship.discard(); foreignShip.discard(); notShip.discard();
        owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "fleet_command", skyAccess = true)
    public static void fleetCommandItemAndMenuMutateRosterOnServer(GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create fleet command ship");
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        var command = new ItemStack(ModItems.FLEET_COMMAND.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, command);
        var data = AdmiralCapabilities.get(owner).orElseThrow();
        // The first interaction assigns the ship to the first empty slot, 0,0. The next one on the
        // same ship removes it.
        helper.assertTrue(ship.interact(owner, InteractionHand.MAIN_HAND).consumesAction()
                        && data.fleetRoster().member(0, 0).orElse(null).equals(ship.getUUID()),
                "Fleet command item did not assign the owned ship to the first empty slot");
        helper.assertTrue(ship.interact(owner, InteractionHand.MAIN_HAND).consumesAction()
                        && !data.fleetRoster().contains(ship.getUUID()),
                "Second fleet command interaction did not remove the assigned ship");
        var menu = new FleetCommandMenu(7, owner);
        // Formation 0 is reset so button 2 steps back from it and wraps to 5.
        data.fleetRoster().selectFleet(0); data.fleetRoster().setFormation(0, 0);
        // Button 0 moves to the previous fleet. With nine fleets, index 0 wraps to index 8.
        helper.assertTrue(menu.clickMenuButton(owner, 0)
                        && data.fleetRoster().selectedFleet() == 8,
                "Previous fleet button did not wrap fleet zero to fleet nine");
        // The previous click moved the selection to 8, so fleet 0 is reselected before
        // formation(0) is checked.
        data.fleetRoster().selectFleet(0);
        helper.assertTrue(menu.clickMenuButton(owner, 2)
                        && data.fleetRoster().formation(0) == 5,
                "Previous formation button did not wrap no formation to line abreast");
        helper.assertTrue(!menu.clickMenuButton(owner, 99),
                "Fleet command menu accepted an unknown button");
        ship.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "formation_attack", skyAccess = true)
    public static void fleetFormationChangesActualMeleeAndLightAttackDamage(
            GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var neutralTarget = EntityType.COW.create(helper.getLevel());
        if (ship == null || neutralTarget == null) {
            throw new AssertionError("Failed to create formation-attack entities");
        }
        var owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoAi(true);
        helper.getLevel().addFreshEntity(ship);
        // A maximum of 100 with health at 20 leaves room for the hit without killing, so 20 minus
        // the remaining health is the exact damage.
        neutralTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        neutralTarget.setHealth(20.0F);
        helper.getLevel().addFreshEntity(neutralTarget);
        var data = AdmiralCapabilities.get(owner).orElseThrow(() ->
            new AssertionError("Formation owner lacked admiral capability"));
        // The ship is placed in fleet 0, slot 0, and formation id 1 must then yield the 2.0
        // multiplier.
        data.fleetRoster().assignUnique(0, 0, ship.getUUID());
        data.fleetRoster().setFormation(0, 1);
        double baseAttack = ShipLevelAttributes.atLevel(ship.definition(), ship.getShipLevel())
            .attackDamage();

        helper.assertTrue(Math.abs(ship.currentFormationAttackMultiplier() - 2.0) < 1.0E-9,
            "Line Ahead flagship did not use the legacy 2.0 attack multiplier");
        // The attribute is read after each hit, so the hit is where the formation modifier must
        // already be current.
        ship.doHurtTarget(neutralTarget);
        // The melee attribute is expected to be one eighth of the light-attack value. For example,
        // a base of 8 under Line Ahead gives 8 * 2.0 * 0.125 = 2.0.
        helper.assertTrue(Math.abs(ship.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - (baseAttack * 2.0) * 0.125) < 1.0E-9
                && Math.abs(ship.effectiveLightAttackDamage() - baseAttack * 2.0) < 1.0E-9,
            "Formation multiplier did not reach both melee and light attack values");
        float neutralLineDamage = 20.0F - neutralTarget.getHealth();
        helper.assertTrue(neutralLineDamage > 0.0F,
            "Line Ahead attack did not reach the actual melee damage path");

        // Formation 3 must replace the 2.0 modifier, not stack with it. If it stacked, the check
        // would see base * 1.2 * 0.125 instead of base * 0.6 * 0.125.
        data.fleetRoster().setFormation(0, 3);
        ship.doHurtTarget(neutralTarget);
        helper.assertTrue(Math.abs(ship.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - (baseAttack * 0.6) * 0.125) < 1.0E-9,
            "Diamond flagship did not replace the previous formation modifier");

        // Formation 0 must leave no transient modifier behind, so the attribute falls back to base
        // * 0.125.
        data.fleetRoster().setFormation(0, 0);
        ship.doHurtTarget(neutralTarget);
        helper.assertTrue(Math.abs(ship.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - baseAttack * 0.125) < 1.0E-9,
            "Disabling formation did not remove the transient attack modifier");
        var apexTarget = EntityType.COW.create(helper.getLevel());
        if (apexTarget == null) {
            throw new AssertionError("Failed to create neutral-formation target");
        }
        apexTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        apexTarget.setHealth(20.0F);
        helper.getLevel().addFreshEntity(apexTarget);
        ship.doHurtTarget(apexTarget);
        float neutralApexDamage = 20.0F - apexTarget.getHealth();
        // Only the first hit on neutralTarget is measured by health. The later hits there are
        // checked through the attribute alone, so this fresh cow at 20 health gives an unaffected
        // delta for the neutral-formation hit.
        helper.assertTrue(neutralApexDamage > 0.0F
                && Math.abs((neutralLineDamage / neutralApexDamage) - 2.0F) < 0.0001F,
            "Actual melee damage did not preserve the Line Ahead to neutral 2:1 ratio: line="
                + neutralLineDamage + ", neutral=" + neutralApexDamage);

        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_morale", skyAccess = true)
    public static void combatRationMoralePersistsAndMultipliesFormationDamage(
            GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.COW.create(helper.getLevel());
        if (ship == null || restored == null || target == null) {
            throw new AssertionError("Failed to create morale test entities");
        }
        var owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoAi(true);
        helper.getLevel().addFreshEntity(ship);
        // A freshly created ship must start at 3100, which counts as NORMAL.
        helper.assertTrue(ship.getMorale() == 3100
                && ship.moraleState() == ShipMorale.State.NORMAL,
            "New modern ship did not start at neutral morale");

        var ration = new ItemStack(ModItems.COMBAT_RATION.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, ration);
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // One ration adds 1400, taking 3100 to 4500 and into HAPPY. The single-item stack must be
        // empty afterwards.
        helper.assertTrue(ship.getMorale() == 4500
                && ship.moraleState() == ShipMorale.State.HAPPY
                && ship.expression() == ShipExpressionState.HAPPY
                && ration.isEmpty(),
            "Base combat ration did not add 1400 morale and consume one item");
        // The menu is built on the server side and must mirror the entity's morale value and its
        // state key.
        var equipment = new ShipEquipmentMenu(
            8, owner.getInventory(), ship);
        helper.assertTrue(equipment.morale() == 4500
                && equipment.moraleTranslationKey().equals(
                    "gui.shincolle.ship_equipment.morale.happy"),
            "Equipment menu did not expose the server morale value and state");

        var data = AdmiralCapabilities.get(owner).orElseThrow(() ->
            new AssertionError("Morale test owner lacked admiral capability"));
        data.fleetRoster().assignUnique(0, 0, ship.getUUID());
        data.fleetRoster().setFormation(0, 1);
        double baseAttack = ShipLevelAttributes.atLevel(ship.definition(), ship.getShipLevel())
            .attackDamage();
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        target.setHealth(50.0F);
        helper.getLevel().addFreshEntity(target);
        ship.doHurtTarget(target);
        float inflicted = 50.0F - target.getHealth();
        // The morale multiplier of 1.1 and the formation multiplier of 2.0 multiply to 2.2. For a
        // base of 10, the melee damage is 10 * 2.2 * 0.125 = 2.75. The float health needs the
        // 0.0001 tolerance.
        helper.assertTrue(Math.abs(ship.currentMoraleAttackMultiplier() - 1.1) < 1.0E-9
                && Math.abs(ship.currentAttackMultiplier() - 2.2) < 1.0E-9
                && Math.abs(ship.effectiveLightAttackDamage() - baseAttack * 2.2) < 1.0E-9
                && Math.abs(inflicted - baseAttack * 2.2
                    * 0.125) < 0.0001,
            "Happy morale did not multiply Line Ahead melee and light damage: damage="
                + inflicted);

        // The round trip writes into a second entity that is never added to the level, so only
        // saved data can carry the morale over.
        var saved = new CompoundTag();
        ship.saveWithoutId(saved);
        restored.load(saved);
        helper.assertTrue(restored.getMorale() == 4500
                && restored.moraleState() == ShipMorale.State.HAPPY
                && restored.expression() == ShipExpressionState.HAPPY,
            "Morale or transient expression did not survive entity save/load");
        ship.discard();
        restored.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "grudge_drop", skyAccess = true)
    public static void grudgeDropsOnlyFromHostileLivingDrops(GameTestHelper helper) {
        var player = addFakePlayer(helper);
        var hostile = EntityType.ZOMBIE.create(helper.getLevel());
        var passive = EntityType.COW.create(helper.getLevel());
        if (hostile == null || passive == null) {
            throw new AssertionError("Failed to create Grudge drop test entities");
        }
        var playerSource = helper.getLevel().damageSources().playerAttack(player);
        var hostileDrops = new ArrayList<ItemEntity>();
        var passiveDrops = new ArrayList<ItemEntity>();
        // The events are posted straight to the bus instead of killing the mobs, so only the drop
        // handlers decide what lands in the lists.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(
            hostile, playerSource, hostileDrops, true));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(
            passive, playerSource, passiveDrops, true));
        helper.assertTrue(droppedCount(hostileDrops, ModItems.GRUDGE.get()) == 1,
            "Hostile mob LivingDropsEvent did not receive exactly one Grudge");
        helper.assertTrue(droppedCount(passiveDrops, ModItems.GRUDGE.get()) == 0,
            "Passive mob LivingDropsEvent incorrectly received Grudge");

        // breakPos is absolute for the event and the search box, while setBlock and getBlockState
        // take test-relative positions.
        var breakPos = helper.absolutePos(BlockPos.ZERO).above();
        helper.setBlock(BlockPos.ZERO.above(),
            Blocks.STONE);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
            helper.getLevel(), breakPos, helper.getBlockState(BlockPos.ZERO.above()), player));
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(breakPos).inflate(2.0),
                item -> item.getItem().is(ModItems.GRUDGE.get())).isEmpty(),
            "Block break event incorrectly spawned Grudge");
        hostileDrops.forEach(Entity::discard);
        passiveDrops.forEach(Entity::discard);
        hostile.discard();
        passive.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "dismantling", skyAccess = true)
    public static void onlyOwnerCanDismantleShipForBoundedResources(
        GameTestHelper helper
    ) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create dismantling test ship");
        }
        // The ship stands at the block centre so its bounding box, and the drop search around it,
        // sit inside the test area.
        ship.setPos(helper.absolutePos(
            BlockPos.ZERO).getCenter());
        ship.equipment().setStackInSlot(
            0, new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        ship.cargo().setStackInSlot(0, new ItemStack(Items.APPLE, 3));
        var namedCargo = new ItemStack(Items.COD, 2);
        namedCargo.set(DataComponents.CUSTOM_NAME,
            Component.literal("cargo marker"));
        // The named stack goes in the last cargo slot, so the check covers the end of the
        // inventory and the preservation of components.
        ship.cargo().setStackInSlot(ship.cargo().getSlots() - 1, namedCargo);
        helper.getLevel().addFreshEntity(ship);

        var owner = addFakePlayer(helper);
        var otherPlayer = addFakePlayer(helper);
        // Both players stand at the ship, so distance cannot be the reason the non-owner is
        // refused.
        owner.setPos(ship.position());
        otherPlayer.setPos(ship.position());
        ship.setOwnerUUID(owner.getUUID());

        var intruderHammer = new ItemStack(ModItems.DISMANTLE_HAMMER.get());
        otherPlayer.setItemInHand(InteractionHand.MAIN_HAND, intruderHammer);
        otherPlayer.setShiftKeyDown(true);
        var rejected = otherPlayer.interactOn(ship, InteractionHand.MAIN_HAND);
        otherPlayer.setShiftKeyDown(false);
        // A refused dismantle still returns CONSUME but must leave the ship alive and the hammer
        // undamaged.
        helper.assertTrue(rejected == InteractionResult.CONSUME
                && ship.isAlive()
                && intruderHammer.getDamageValue() == 0,
            "Non-owner dismantling changed the ship or hammer");

        var hammer = new ItemStack(ModItems.DISMANTLE_HAMMER.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        owner.setShiftKeyDown(true);
        var accepted = owner.interactOn(ship, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        helper.assertTrue(accepted.consumesAction()
                && ship.isRemoved()
                && hammer.getDamageValue() == 1,
            "Owner dismantling did not remove the ship and consume one durability");

        // The search uses the ship's last bounding box, widened by 3, where the dismantled items
        // are expected to spawn.
        var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
            ship.getBoundingBox().inflate(3.0));
        for (var material : List.of(ModItems.GRUDGE.get(), ModItems.ABYSSIUM.get(),
                ModItems.AMMO.get(), ModItems.POLYMETAL.get())) {
            int count = droppedCount(drops, material);
            // The range is inclusive at both ends, and each of the four materials is checked
            // separately.
            helper.assertTrue(count >= 20 && count <= 25,
                "Common ship dismantling did not use legacy 20..25 resource range");
        }
        helper.assertTrue(droppedCount(drops, ModItems.FIVE_INCH_SINGLE_CANNON.get()) == 1,
            "Dismantling did not return installed equipment");
        helper.assertTrue(droppedCount(drops, Items.APPLE) == 3
                && droppedCount(drops, Items.COD) == 2
                && drops.stream().anyMatch(item ->
                    ItemStack.isSameItemSameComponents(item.getItem(), namedCargo)),
            "Dismantling did not return all cargo with its item data");
        drops.forEach(Entity::discard);
        owner.discard();
        otherPlayer.discard();
        helper.succeed();
    }

    /**
     * This sums stack counts rather than entities, so two entities of 3 count as 6. An empty list
     * gives 0.
     */
    private static int droppedCount(List<ItemEntity> drops, Item item) {
        return drops.stream()
            .filter(drop -> drop.getItem().is(item))
            .mapToInt(drop -> drop.getItem().getCount())
            .sum();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "direct_ranged", skyAccess = true)
    public static void inazumaLightAttackConsumesResourcesAndDamagesTarget(
            GameTestHelper helper) {
        var inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create ranged combat test entities");
        }
        var origin = helper.absolutePos(BlockPos.ZERO)
            .getCenter().add(0.0, 180.0, 0.0);
        inazuma.setPos(origin);
        target.setPos(origin.add(2.0, 0.0, 0.0));
        inazuma.setNoGravity(true);
        inazuma.setNoAi(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        // With 1000 health, no shell can kill the husk, so health only ever shows that damage
        // happened.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0F);
        // Grudge 4 and Ammo 1 are exactly one light attack's cost, so the first shot must bring
        // both to zero.
        inazuma.setGrudge(4);
        inazuma.setAmmo(1);
        inazuma.setHeavyAmmo(1);
        inazuma.setHeavyAmmo(1);
        equipMissOnlyFixtures(inazuma);
        float initialHealth = target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        // Persistence keeps the husk from despawning mid-test.
        target.setPersistenceRequired();
        // Both entities are registered under the batch name so finishBatch can clear them after
        // the batch.
        MovementFixtureCleanup.trackAttacker(
            helper.getLevel(), "direct_ranged", inazuma);
        MovementFixtureCleanup.track(helper.getLevel(), "direct_ranged", target);

        var fired = inazuma.fireLightAttack(target);
        if (!(fired && inazuma.getGrudge() == 0 && inazuma.getAmmo() == 0)) {
            throw new AssertionError("Light attack did not consume Grudge 4 and Ammo 1");
        }
        // Retry with refilled resources until a shot lands or the attempts run out
        for (int miss = 0; miss < 40 && target.getHealth() >= initialHealth; ++miss) {
            inazuma.setGrudge(10);
            inazuma.setAmmo(10);
            // Clearing invulnerableTime keeps an earlier hit from blocking damage from the next
            // shell.
            target.invulnerableTime = 0;
            inazuma.fireLightAttack(target);
        }
        // The pose counter is read right after the final shot, so it must still be at its full 50.
        helper.assertTrue(inazuma.rangedAttackPoseTicks() == 50,
            "Light attack did not start the legacy 50-tick synchronized pose state");
        helper.onEachTick(() -> {
            // Diagnostic logging runs only when that system property is true, and then every 5
            // ticks.
            if (Boolean.getBoolean("shincolle.movementDiagnostics")
                    && helper.getTick() % 5 == 0) {
                LogUtils.getLogger().info(
                    "COMBAT_FIXTURE direct tick={} ship={} target={} health={} shipBlock={} targetBlock={} entityTicks={} tickingChunk={} registered={} targetRegistered={} targetTicks={}",
                    helper.getTick(), inazuma.position(), target.position(), target.getHealth(),
                    helper.getLevel().getBlockState(inazuma.blockPosition()),
                    helper.getLevel().getBlockState(target.blockPosition()),
                    inazuma.tickCount,
                    helper.getLevel().isPositionEntityTicking(inazuma.blockPosition()),
                    helper.getLevel().getEntity(inazuma.getUUID()) == inazuma,
                    helper.getLevel().getEntity(target.getUUID()) == target,
                    target.tickCount);
                for (LightShellEntity shell : helper.getLevel().getEntitiesOfClass(
                        LightShellEntity.class, inazuma.getBoundingBox().inflate(12.0))) {
                    if (shell.getOwner() == inazuma) {
                        LogUtils.getLogger().info(
                            "COMBAT_SHELL tick={} position={} velocity={} block={} entityTicks={}",
                            helper.getTick(), shell.position(), shell.getDeltaMovement(),
                            helper.getLevel().getBlockState(shell.blockPosition()),
                            shell.tickCount);
                    }
                }
            }
        });
        // A one-element array lets the tick lambda latch the first tick on which health dropped.
        boolean[] observedDamage = {false};
        helper.onEachTick(() -> observedDamage[0] |= target.getHealth() < initialHealth);
        // If the pose counts down one per tick from 50, 21 ticks leave it at 29 or lower, within
        // the 30 bound.
        helper.runAfterDelay(21, () -> {
            helper.assertTrue(observedDamage[0],
                "Light attack projectile did not damage its target");
            helper.assertTrue(inazuma.rangedAttackPoseTicks() <= 30,
                "Light attack pose did not leave its legacy 20-tick display window");
            discardNearbyLightShells(inazuma);
            target.discard();
            inazuma.discard();
            helper.succeed();
        });
    }

    /**
     * This runs once after every test in the batch, clearing everything tracked under that name.
     */
    @AfterBatch(batch = "direct_ranged")
    public static void cleanupDirectRanged(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "direct_ranged");
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "autonomous_ranged",
        skyAccess = true)
    public static void inazumaAutonomouslyFiresAtRangedTarget(
            GameTestHelper helper) {
        clearMovementFixture(helper, -1, 9, -1, 1, 8);
        var inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create autonomous ranged combat test entities");
        }
        var origin = helper.absolutePos(BlockPos.ZERO)
            .getCenter().add(0.0, 2.0, 0.0);
        inazuma.setPos(origin);
        // The target stands 4 blocks away and the owner 8, both along the same axis.
        target.setPos(origin.add(4.0, 0.0, 0.0));
        inazuma.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        // Absorption keeps the target alive; the test only checks that the AI fired and spent ammo.
        target.setAbsorptionAmount(100.0F);
        inazuma.setGrudge(4);
        inazuma.setAmmo(1);
        inazuma.setHeavyAmmo(1);
        inazuma.setHeavyAmmo(1);
        var owner = addFakePlayer(helper);
        owner.setPos(origin.add(8.0, 0.0, 0.0));
        inazuma.setOwnerUUID(owner.getUUID());
        target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        // Checking the firing lane up front ties a later failure to the AI rather than to the
        // fixture.
        helper.assertTrue(inazuma.hasLineOfSight(target),
            "Autonomous ranged fixture started with a blocked firing lane");
        // The check repeats each tick until it passes or the 100-tick timeout ends the test.
        // Cleanup runs only on the passing tick.
        helper.succeedWhen(() -> {
            boolean resourcesConsumed = inazuma.getGrudge() == 0
                && inazuma.getAmmo() == 0;
            if (resourcesConsumed) {
                discardNearbyLightShells(inazuma);
                target.discard();
                inazuma.discard();
                owner.discard();
            }
            helper.assertTrue(resourcesConsumed,
                "Autonomous light attack failed: health=" + target.getHealth()
                    + ", grudge=" + inazuma.getGrudge() + ", ammo=" + inazuma.getAmmo()
                    + ", target=" + inazuma.getTarget());
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft",
            timeoutTicks = 120, batch = "autonomous_ranged_water_pursuit", skyAccess = true)
    public static void inazumaRangedGoalPursuesTargetAcrossWater(GameTestHelper helper) {
        // This builds a 12-block strip along x from 0 to 11: a stone floor, two layers of water
        // and clear air up to y 8. The target at x + 11 still hovers over the strip.
        for (int x = 0; x <= 11; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
            for (int y = 3; y <= 8; y++) helper.setBlock(new BlockPos(x, y, 0), Blocks.AIR);
        }
        var inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) throw new AssertionError(
                "Failed to create ranged water-pursuit entities");
        // The block centre is 0.5 above the origin, so adding 2.65 puts the ship at y 3.15. That
        // is just above the top of the water, which fills layers 1 and 2 and ends at y 3.
        Vec3 start = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 2.65D, 0.0D);
        inazuma.setPos(start);
        target.setPos(start.add(11.0D, 0.0D, 0.0D));
        inazuma.setInvulnerable(true);
        // The target has no AI and no gravity, so it stays at a fixed point over the water and any
        // gain in distance comes from the ship moving.
        target.setNoAi(true);
        target.setNoGravity(true);
        // The extra absorption lets the target take shell hits through the 60-tick window.
        target.setAbsorptionAmount(100.0F);
        inazuma.setGrudge(100);
        inazuma.setAmmo(100);
        inazuma.setHeavyAmmo(100);
        inazuma.setHeavyAmmo(100);
        var owner = addFakePlayer(helper);
        owner.setPos(start.add(4.0D, 0.0D, 4.0D));
        inazuma.setOwnerUUID(owner.getUUID());
        // Tracking happens before spawning, so the batch cleanup removes all three entities even
        // when the test fails or times out before its own discards run.
        for (var entity : List.of(inazuma, target, owner)) {
            MovementFixtureCleanup.track(helper.getLevel(),
                    "autonomous_ranged_water_pursuit", entity);
        }
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        inazuma.setTarget(target);
        // This is a squared distance, about 121 for the 11-block gap. The check at 60 ticks needs
        // it below 120, which means the gap must shrink from 11 to under about 10.95 blocks.
        double initialDistance = inazuma.distanceToSqr(target);
        helper.onEachTick(() -> {
            // Diagnostics log only when the JVM system property is set to true, and then only
            // every 10 ticks.
            if (Boolean.getBoolean("shincolle.movementDiagnostics") && helper.getTick() % 10L == 0L) LogUtils.getLogger().info(
                    "COMBAT_FIXTURE rangedWater tick={} ship={} target={} actualTarget={} expectedTarget={} "
                            + "distance={} water={} shipTicks={} targetTicks={} targetRegistered={} "
                            + "ownerRegistered={} block={} health={} shipRegistered={} removed={} removalReason={} "
                            + "tickingChunk={}", helper.getTick(),
                    inazuma.position(), target.position(),
                    inazuma.getTarget() == null ? null : inazuma.getTarget().getUUID(), target.getUUID(),
                    inazuma.distanceToSqr(target), inazuma.isInWater(),
                    inazuma.tickCount, target.tickCount,
                    helper.getLevel().getEntity(target.getUUID()) == target,
                    helper.getLevel().getEntity(owner.getUUID()) == owner,
                    helper.getLevel().getBlockState(inazuma.blockPosition()), inazuma.getHealth(),
                    helper.getLevel().getEntity(inazuma.getUUID()) == inazuma, inazuma.isRemoved(),
                    inazuma.getRemovalReason(),
                    helper.getLevel().isPositionEntityTicking(inazuma.blockPosition()));
        });
        // The check runs at tick 60, well inside the 120-tick timeout.
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(inazuma.distanceToSqr(target) < initialDistance - 1.0D,
                    "Ranged goal did not pursue its target across water");
            // Remove shells this ship still has in flight before tearing down the fixture.
            discardNearbyLightShells(inazuma);
            // On success the fixture discards its own entities, and the batch cleanup handles the
            // failure paths.
            target.discard();
            inazuma.discard();
            owner.discard();
            helper.succeed();
        });
    }
    @AfterBatch(batch = "autonomous_ranged_water_pursuit")
    public static void cleanupAutonomousRangedWaterPursuit(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "autonomous_ranged_water_pursuit");
    }
    /**
     * Only shells within 32 blocks of the ship and owned by it are discarded. Shells outside that
     * box are left in flight.
     */
    private static void discardNearbyLightShells(InazumaEntity inazuma) {
        inazuma.level().getEntitiesOfClass(LightShellEntity.class, inazuma.getBoundingBox().inflate(32.0D))
                .stream().filter(shell -> shell.getOwner() == inazuma).forEach(Entity::discard);
    }
    // Registers arrows, Rensouhou summons and black-hole fields owned by the shooter for
    // cleanup at the end of the batch.
    private static List<Entity> trackOwnedAttackEntities(GameTestHelper helper, String batch,
                                                         PlayableShipEntity shooter) {
        // All three searches cover 32 blocks around the shooter. Arrows are matched by owner
        // identity, Rensouhou summons by host UUID, and black-hole fields through their saved
        // owner UUID.
        List<Entity> projectiles = new ArrayList<>(helper.getLevel().getEntitiesOfClass(
                AbstractArrow.class, shooter.getBoundingBox().inflate(32.0D),
                projectile -> projectile.getOwner() == shooter));
        projectiles.addAll(helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
                shooter.getBoundingBox().inflate(32.0D),
                summon -> shooter.getUUID().equals(summon.hostId())));
        projectiles.addAll(helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class,
                shooter.getBoundingBox().inflate(32.0D), field -> ownsBlackHole(field, shooter)));
        projectiles.forEach(projectile -> MovementFixtureCleanup.track(helper.getLevel(),
                batch, projectile));
        // The caller gets an unmodifiable copy of what was tracked.
        return List.copyOf(projectiles);
    }

    // Reads the owner UUID from the field's saved data.
    private static boolean ownsBlackHole(BlackHoleEntity field, PlayableShipEntity shooter) {
        // Each call serialises the whole field into a fresh tag. A field with no "Owner" UUID is
        // never treated as owned.
        var tag = field.saveWithoutId(new CompoundTag());
        return tag.hasUUID("Owner") && shooter.getUUID().equals(tag.getUUID("Owner"));
    }

    /**
     * Each handler runs once after every test in the named batch. It clears only the entities
     * tracked under that name.
     */
    @AfterBatch(batch = "submarine_new_hime")
    public static void cleanupNewSubmarineHime(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_new_hime");
    }

    @AfterBatch(batch = "submarine_u511")
    public static void cleanupU511(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_u511");
    }

    @AfterBatch(batch = "submarine_ro500")
    public static void cleanupRo500(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_ro500");
    }

    @AfterBatch(batch = "submarine_hime")
    public static void cleanupSubmarineHime(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_hime");
    }

    @AfterBatch(batch = "atago")
    public static void cleanupAtagoFields(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "atago");
    }

    @AfterBatch(batch = "takao")
    public static void cleanupTakaoFields(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "takao");
    }

    @AfterBatch(batch = "rensouhou_recovery")
    public static void cleanupRensouhouRecovery(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "rensouhou_recovery");
    }

    @AfterBatch(batch = "hostile_cannon_tick_interval")
    public static void cleanupHostileCannonInterval(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "hostile_cannon_tick_interval");
    }

    @AfterBatch(batch = "special_attack_tick_interval")
    public static void cleanupSpecialAttackInterval(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "special_attack_tick_interval");
    }

    /**
     * Attack entities are registered for batch cleanup in the finally block, so anything spawned
     * before an exception in the attack is still removed. The attack's exception then propagates.
     * If the tracking itself throws, that exception replaces the attack's.
     */
    private static List<Entity> runTrackedAttack(GameTestHelper helper, String batch,
                                                 PlayableShipEntity shooter, Runnable attack) {
        List<Entity> tracked;
        try {
            attack.run();
        } finally {
            tracked = trackOwnedAttackEntities(helper, batch, shooter);
        }
        return tracked;
    }

    @AfterBatch(batch = "carrier_kaga")
    public static void cleanupKagaAircraft(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "carrier_kaga");
    }

    @AfterBatch(batch = "carrier_akagi")
    public static void cleanupAkagiAircraft(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "carrier_akagi");
    }

    @AfterBatch(batch = "shimakaze")
    public static void cleanupShimakazeAttacks(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "shimakaze");
    }

    @AfterBatch(batch = "northern_hime")
    public static void cleanupNorthernFort(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "northern_hime");
    }

    @AfterBatch(batch = "naval_attack_delivery")
    public static void cleanupNavalAttackDelivery(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "naval_attack_delivery");
    }

    @AfterBatch(batch = "remaining_naval_axes")
    public static void cleanupRemainingNavalAxes(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "remaining_naval_axes");
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "equipment",
            skyAccess = true)
    public static void inazumaEquipmentChangesMeleeDamageAndPersists(GameTestHelper helper) {
        var original = ModEntities.INAZUMA.get().create(helper.getLevel());
        // This ship is never added to the level. It is only filled from saved data.
        var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (original == null || restored == null) throw new AssertionError(
                "Failed to create equipment persistence test ships");
        original.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        helper.getLevel().addFreshEntity(original);
        var owner = addFakePlayer(helper);
        original.setOwnerUUID(owner.getUUID());
        double unequippedLightAttack = original.effectiveLightAttackDamage();
        double unequippedRange = original.maximumLightAttackRange();
        owner.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        var equipResult = owner.interactOn(original, InteractionHand.MAIN_HAND);
        helper.assertTrue(equipResult.consumesAction(),
                "Owner interaction did not equip the cannon");
        helper.assertTrue(original.equipment().getStackInSlot(0).getCount() == 1,
                "Equipment slot did not enforce a single stored cannon");
        // The cannon adds 2 to light attack, and melee takes one eighth of the result. For
        // example, a base of 6 gives (6 + 2) * 0.125 = 1.0.
        helper.assertTrue(Math.abs(original.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - (unequippedLightAttack + 2.0D) * 0.125D) < 1.0E-09D,
                "Cannon did not contribute to legacy one-eighth melee damage");
        helper.assertTrue(Math.abs(original.effectiveLightAttackDamage()
                        - (unequippedLightAttack + 2.0D)) < 1.0E-09D,
                "Equipment bonus was not applied to light attack damage");
        helper.assertTrue(Math.abs(original.maximumLightAttackRange()
                        - (unequippedRange + 1.0D)) < 1.0E-09D,
                "Equipment range bonus was not applied");
        // The owner stands on the ship so the menu's distance check passes.
        owner.setPos(original.position());
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Crouching interaction with an empty hand opens the ship menu.
        owner.setShiftKeyDown(true);
        var menuOpenResult = owner.interactOn(original, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        helper.assertTrue(menuOpenResult.consumesAction()
                        && owner.containerMenu instanceof ShipEquipmentMenu,
                "Owner crouch interaction did not open the ship equipment menu");
        ShipEquipmentMenu equipmentMenu = (ShipEquipmentMenu) owner.containerMenu;
        helper.assertTrue(equipmentMenu.stillValid(owner),
                "Owner could not use nearby ship equipment menu");
        helper.assertTrue(equipmentMenu.shipLevel() == 1 && equipmentMenu.shipExperience() == 0
                        && equipmentMenu.experienceForNextLevel() == 40
                        && !equipmentMenu.isAtLevelCap(),
                "Equipment menu did not expose the ship progression data");
        // Menu buttons are 0 for auto-collection, 1 for work mode, 2 for rigging, 3 for hat and 4
        // for armor. A click returns false for a non-owner and leaves the state as it was, even
        // through a menu the owner opened.
        helper.assertTrue(equipmentMenu.isAutoCollectionEnabled()
                        && equipmentMenu.clickMenuButton(owner, 0)
                        && !original.isAutoCollectionEnabled(),
                "Owner could not disable automatic collection through the ship menu");
        ServerPlayer nonOwner = addFakePlayer(helper);
        nonOwner.setPos(original.position());
        helper.assertTrue(!equipmentMenu.clickMenuButton(nonOwner, 0)
                        && !original.isAutoCollectionEnabled(),
                "Non-owner changed automatic collection through an existing menu");
        helper.assertTrue(equipmentMenu.clickMenuButton(owner, 0)
                        && original.isAutoCollectionEnabled(),
                "Owner could not re-enable automatic collection through the ship menu");
        helper.assertTrue(original.workMode() == ShipWorkMode.NONE
                        && equipmentMenu.clickMenuButton(owner, 1)
                        && original.workMode() == ShipWorkMode.FISHING,
                "Owner could not cycle the common ship work mode");
        helper.assertTrue(!equipmentMenu.clickMenuButton(nonOwner, 1)
                        && original.workMode() == ShipWorkMode.FISHING,
                "Non-owner changed the common ship work mode");
        helper.assertTrue(equipmentMenu.isRiggingVisible()
                        && equipmentMenu.clickMenuButton(owner, 2)
                        && !original.isRiggingVisible(),
                "Owner could not hide rigging through the ship menu");
        helper.assertTrue(!equipmentMenu.clickMenuButton(nonOwner, 2)
                        && !original.isRiggingVisible(),
                "Non-owner changed rigging visibility through an existing menu");
        // Inazuma has no hat styles, so the button is refused and the style stays 0.
        helper.assertTrue(!equipmentMenu.clickMenuButton(owner, 3)
                        && original.hatStyle() == 0,
                "A ship without hat styles accepted the hat button");
        var hibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (hibiki == null) throw new AssertionError("Failed to create Hibiki for hat-state test");
        hibiki.setOwnerUUID(owner.getUUID());
        hibiki.setPos(original.position());
        helper.getLevel().addFreshEntity(hibiki);
        // This menu is built directly with container id 4 rather than opened through interaction.
        ShipEquipmentMenu hibikiMenu = new ShipEquipmentMenu(4, owner.getInventory(), hibiki);
        // Four clicks step the hat through styles 1 to 4, and the fifth wraps back to 0.
        for (int style = 1; style <= 4; style++) helper.assertTrue(hibikiMenu.clickMenuButton(owner, 3)
                        && hibiki.hatStyle() == style,
                "Hibiki hat cycle did not reach style " + style);
        helper.assertTrue(hibikiMenu.clickMenuButton(owner, 3) && hibiki.hatStyle() == 0,
                "Hibiki hat cycle did not return to no hat");
        helper.assertTrue(!hibikiMenu.clickMenuButton(nonOwner, 3) && hibiki.hatStyle() == 0,
                "Non-owner changed Hibiki's hat style");
        helper.assertTrue(!equipmentMenu.clickMenuButton(owner, 4)
                        && !original.isArmorVisible(),
                "A ship without optional armor accepted the armor button");
        helper.assertTrue(!hibiki.isArmorVisible() && hibikiMenu.clickMenuButton(owner, 4)
                        && hibiki.isArmorVisible(),
                "Owner could not show Hibiki's optional armor");
        helper.assertTrue(!hibikiMenu.clickMenuButton(nonOwner, 4) && hibiki.isArmorVisible(),
                "Non-owner changed Hibiki's optional armor");
        // The Hibiki copy is also only loaded, never spawned.
        var hibikiSaved = new CompoundTag();
        hibiki.saveWithoutId(hibikiSaved);
        var restoredHibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (restoredHibiki == null) throw new AssertionError(
                "Failed to restore Hibiki armor state");
        restoredHibiki.load(hibikiSaved);
        helper.assertTrue(restoredHibiki.isArmorVisible(),
                "Hibiki armor visibility did not survive entity save/load");
        helper.assertTrue(original.createMenu(3, nonOwner.getInventory(), nonOwner) == null,
                "Ship created an equipment menu for a non-owner");
        helper.assertTrue(!equipmentMenu.stillValid(nonOwner),
                "Non-owner could use ship equipment menu");
        // Only menuDistance - 1 and menuDistance + 1 are probed, so the exact boundary is not
        // covered. For example, a distance of 8 accepts 7 and rejects 9.
        int menuDistance = ShipPresentationConfig.menuDistance();
        owner.setPos(original.position().add(menuDistance - 1.0D, 0.0D, 0.0D));
        helper.assertTrue(equipmentMenu.stillValid(owner),
                "Owner inside configured menu distance was rejected");
        owner.setPos(original.position().add(menuDistance + 1.0D, 0.0D, 0.0D));
        helper.assertTrue(!equipmentMenu.stillValid(owner),
                "Distant owner could use ship equipment menu");
        owner.setPos(original.position());
        helper.assertTrue(!equipmentMenu.quickMoveStack(owner, 0).isEmpty()
                        && original.equipment().getStackInSlot(0).isEmpty(),
                "Shift-click did not remove equipment into player inventory");
        // Menu slots from 24 onward belong to the player. The search finds where the shift-click
        // placed the cannon, and -1 fails the next assertion.
        int playerCannonSlot = -1;
        for (int slot = 24; slot < equipmentMenu.slots.size(); slot++) {
            if (equipmentMenu.slots.get(slot).getItem()
                    .is(ModItems.FIVE_INCH_SINGLE_CANNON.get())) {
                playerCannonSlot = slot;
                break;
            }
        }
        helper.assertTrue(playerCannonSlot >= 24
                        && !equipmentMenu.quickMoveStack(owner, playerCannonSlot).isEmpty()
                        && original.equipment().getStackInSlot(0)
                        .is(ModItems.FIVE_INCH_SINGLE_CANNON.get()),
                "Shift-click did not return player equipment to the ship");
        // Player inventory slot 9 appears as menu slot 24. Menu slot 6 is cargo slot 0.
        owner.getInventory().setItem(9, new ItemStack(Items.APPLE, 3));
        helper.assertTrue(!equipmentMenu.quickMoveStack(owner, 24).isEmpty()
                        && original.cargo().getStackInSlot(0).is(Items.APPLE)
                        && original.cargo().getStackInSlot(0).getCount() == 3,
                "Shift-click did not move a general item from player inventory into cargo");
        helper.assertTrue(!equipmentMenu.quickMoveStack(owner, 6).isEmpty()
                        && original.cargo().getStackInSlot(0).isEmpty(),
                "Shift-click did not move cargo back into player inventory");
        // This snapshot has the cannon back in slot 0, empty cargo and rigging still hidden from
        // the owner's earlier click.
        var saved = new CompoundTag();
        original.saveWithoutId(saved);
        restored.load(saved);
        helper.assertTrue(restored.equipment().getStackInSlot(0)
                        .is(ModItems.FIVE_INCH_SINGLE_CANNON.get()),
                "Equipment did not survive entity save/load");
        helper.assertTrue(!restored.isRiggingVisible(),
                "Rigging visibility did not survive entity save/load");
        helper.assertTrue(Math.abs(restored.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - (unequippedLightAttack + 2.0D) * 0.125D) < 1.0E-09D,
                "Restored cannon did not contribute to melee attack damage");
        helper.assertTrue(Math.abs(restored.effectiveLightAttackDamage()
                        - (unequippedLightAttack + 2.0D)) < 1.0E-09D,
                "Restored equipment bonus was not applied to light attack damage");
        helper.assertTrue(Math.abs(restored.maximumLightAttackRange()
                        - (unequippedRange + 1.0D)) < 1.0E-09D,
                "Restored equipment range bonus was not applied");
        // The cow is never spawned. It only receives the melee hit directly.
        var target = EntityType.COW.create(helper.getLevel());
        if (target == null) throw new AssertionError("Failed to create equipment combat target");
        float initialHealth = target.getHealth();
        helper.assertTrue(restored.doHurtTarget(target),
                "Equipped ship melee attack was rejected");
        // This tolerance is looser than the others because health is a float and the subtraction
        // loses precision.
        helper.assertTrue(Math.abs((initialHealth - target.getHealth())
                        - ((unequippedLightAttack + 2.0D) * 0.125D)) < 1.0E-06D,
                "Light cannon did not feed one-eighth melee damage: "
                        + (initialHealth - target.getHealth()));
        // The menu is closed before the ships it points at are discarded.
        owner.closeContainer();
        restoredHibiki.discard();
        hibiki.discard();
        original.discard();
        nonOwner.discard();
        owner.discard();
        helper.succeed();
    }

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "attribute_layers", skyAccess = true)
	public static void equipmentEnchantAndPotionsFeedLegacyAttributesInWorld(final GameTestHelper helper) {
		Object entity = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (!(entity instanceof InazumaEntity ship)) throw new AssertionError("Missing attribute layer fixture");
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D));
		ship.setNoAi(true);
		ship.setNoGravity(true);
		// High Grudge and morale are set before spawning so the supply state stays the same while
		// the snapshots are compared.
		ship.setGrudge(1_000);
		ship.setMorale(3_000);
		helper.getLevel().addFreshEntity(ship);
		// The baseline is read before any equipment or effect is applied; the later checks are
		// deltas against it.
		var baseline = ship.attributesSnapshot();

		var catapult = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.CATAPULT_ELECTROMAGNETIC).get());
		var compass = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.COMPASS_EQUIPMENT).get());
		compass.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.LURE), 1);
		ship.equipment().setStackInSlot(0, catapult);
		ship.equipment().setStackInSlot(1, compass);
		ship.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 600, 0));
		ship.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 0));
		// The snapshot is read only after this tick, which applies the new equipment and effects.
		ship.aiStep();
		var values = ship.attributesSnapshot();
		// Equipment plus Health Boost must add 250 HP together, and the snapshot must agree with
		// the live max health.
		helper.assertTrue(Math.abs(values.health() - (baseline.health() + 250.0D)) < 0.001D
			&& Math.abs(ship.getMaxHealth() - values.health()) < 0.001D,
			"Equipment and Health Boost did not produce one effective HP value");
		helper.assertTrue(Math.abs(values.hitRange() - (baseline.hitRange() + 12.0D)) < 0.001D
			&& Math.abs(values.missReduction() - 0.0625D) < 1.0E-5D,
			"Equipment, Lure or Jump Boost did not feed legacy HIT/MISS");
		helper.assertTrue(Math.abs(values.experience() - 1.5D) < 0.001D
			&& Math.abs(values.healthRecovery() - 2.0D) < 0.001D
			&& Math.abs(ship.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - values.knockbackResistance()) < 0.001D,
			"XP, recovery or knockback did not project from the shared snapshot");
		ship.addShipExperience(4);
		// 4 awarded XP times the 1.5 multiplier asserted above gives 6.
		helper.assertTrue(ship.getShipExperience() == 6, "Compass XP multiplier did not affect awarded experience");

		// Health starts 50 below max so the expected recovery is not clamped at max health.
		ship.setHealth(ship.getMaxHealth() - 50.0F);
		var beforeRecovery = ship.getHealth();
		// The tick counter is set so the next aiStep runs natural healing. The expected value is
		// computed after that tick, using the post-tick max health and recovery multiplier.
		ship.tickCount = 256;
		ship.aiStep();
		var expectedRecovery = ShipUpkeep.regeneration(ship.getMaxHealth()) * (float) ship.attributesSnapshot().healthRecovery();
		helper.assertTrue(Math.abs(ship.getHealth() - beforeRecovery - expectedRecovery) < 0.01F,
			"Equipment and potion recovery did not affect natural healing");

		Object enemyEntity = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
		if (!(enemyEntity instanceof TenryuuMobEntity enemy)) throw new AssertionError("Missing hostile potion fixture");
		enemy.setPos(ship.position().add(3.0D, 0.0D, 0.0D));
		enemy.setNoAi(true);
		helper.getLevel().addFreshEntity(enemy);
		var hostileBefore = enemy.attributesSnapshot();
		enemy.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0));
		enemy.aiStep();
		var hostileAfter = enemy.attributesSnapshot();
		// Strength adds a flat 15 to both light and heavy attack on the hostile; the check is on
		// deltas, not totals.
		helper.assertTrue(Math.abs(hostileAfter.lightAttack() - hostileBefore.lightAttack() - 15.0D) < 0.001D
			&& Math.abs(hostileAfter.heavyAttack() - hostileBefore.heavyAttack() - 15.0D) < 0.001D,
			"Hostile Strength must add fifteen to each attack axis without owned-ship scaling");
		enemy.discard();
		ship.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "equipped_ranged", skyAccess = true)
	public static void fiveInchCannonIncreasesActualLightShellDamage(final GameTestHelper helper) {
		Object source = ModEntities.INAZUMA.get().create(helper.getLevel());
		var target = EntityType.COW.create(helper.getLevel());
		if (!(source instanceof InazumaEntity inazuma) || target == null) {
			throw new AssertionError("Failed to create equipped ranged combat entities");
		}
		var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 2.0D, 0.0D);
		inazuma.setPos(origin);
		target.setPos(origin.add(2.0D, 0.0D, 0.0D));
		inazuma.setNoGravity(true);
		target.setNoAi(true);
		target.setNoGravity(true);
		// Raising max health keeps the target alive, so the health drop equals the full damage
		// dealt.
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		target.setHealth(1_000.0F);
		inazuma.equipment().insertItem(0,
			new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()), false);
		equipMissOnlyFixtures(inazuma);
		// Grudge is one above the light-attack cost, and both ammo pools are exactly at cost, so
		// one shot is affordable. The failure message prints these values.
		inazuma.setGrudge(InazumaEntity.DEFINITION.lightAttackGrudgeCost() + 1);
		inazuma.setAmmo(InazumaEntity.DEFINITION.lightAttackAmmoCost());
		inazuma.setHeavyAmmo(InazumaEntity.DEFINITION.lightAttackAmmoCost());
		var initialHealth = target.getHealth();

		helper.getLevel().addFreshEntity(inazuma);
		helper.getLevel().addFreshEntity(target);
		helper.assertTrue(inazuma.fireLightAttack(target), "Equipped light attack was rejected: fuel=" + inazuma.getGrudge()
			+ " fuelCost=" + inazuma.lightAttackGrudgeCost() + " ammo=" + inazuma.getAmmo()
			+ " ammoCost=" + inazuma.lightAttackAmmoCost() + " targetAlive=" + target.isAlive()
			+ " friendly=" + inazuma.isFriendlyTarget(target));
		// This runs every tick until it stops throwing or 80 ticks pass. Cleanup runs only once
		// damage has landed, so earlier ticks keep polling the same entities.
		helper.succeedWhen(() -> {
			var dealt = initialHealth - target.getHealth();
			if (dealt > 0.0F) {
				discardNearbyLightShells(inazuma);
				target.discard();
				inazuma.discard();
			}
			// The damage is compared against a set of outcome multipliers rather than one value,
			// because the shot may roll a critical or multi-hit.
			helper.assertTrue(matchesCorrectedLegacyOutcome(dealt, 7.04256010055542D),
				"Equipped light shell dealt " + dealt + " outside corrected legacy outcome multipliers");
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "combat_outcomes", skyAccess = true)
	public static void correctedTripleHitSurvivesProjectilePersistenceAndDealsThreefoldDamage(final GameTestHelper helper) {
		Object shipEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
		var targetEntity = EntityType.COW.create(helper.getLevel());
		if (!(shipEntity instanceof InazumaEntity owner) || targetEntity == null) {
			throw new AssertionError("Missing combat outcome fixtures");
		}
		var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
		owner.setPos(origin);
		owner.setNoGravity(true);
		targetEntity.setPos(origin.add(2.0D, 0.0D, 0.0D));
		targetEntity.setNoAi(true);
		targetEntity.setNoGravity(true);
		equipMissOnlyFixtures(owner);
		targetEntity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		targetEntity.setHealth(1_000.0F);
		helper.getLevel().addFreshEntity(owner);
		helper.getLevel().addFreshEntity(targetEntity);
		var projectile = new LightShellEntity(helper.getLevel(), owner);
		projectile.setLightAttackDamage(2.0D);
		// Lowering a rate does not raise it in the save data.
		projectile.setBallistics(100.0D, 12.0D);
		// Force a guaranteed triple hit through a save/load round trip of the projectile state.
		var outcomeRates = new CompoundTag();
		// The save is taken first so every other persisted field keeps its value and only the
		// three rate keys change on read.
		projectile.addAdditionalSaveData(outcomeRates);
		outcomeRates.putDouble("CombatCritical", 0.0D);
		outcomeRates.putDouble("CombatDoubleHit", 0.0D);
		outcomeRates.putDouble("CombatTripleHit", 1.0D);
		projectile.readAdditionalSaveData(outcomeRates);
		projectile.setPos(origin);
		// The shell is fired along +x, straight at the target 2 blocks away, with no inaccuracy.
		projectile.shoot(1.0D, 0.0D, 0.0D, 1.5F, 0.0F);
		helper.getLevel().addFreshEntity(projectile);

		helper.succeedWhen(() -> {
			var damage = 1_000.0F - targetEntity.getHealth();
			// 2.0 light damage times a forced triple hit gives 6.
			helper.assertTrue(Math.abs(damage - 6.0F) < 0.001F,
				"Corrected triple-hit projectile dealt " + damage + " instead of 6");
			// Entities are discarded only after the assertion passes; a failing tick throws first
			// and leaves them for the next poll.
			projectile.discard();
			targetEntity.discard();
			owner.discard();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "combat_outcomes", skyAccess = true)
	public static void combatDamageRulesApplyLegacyPlayerQuarteringAndCapInWorld(final GameTestHelper helper) {
		var target = addFakePlayer(helper);
		var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
		target.setPos(origin);
		// Invulnerability is cleared at the entity, game-mode and abilities levels, so the rule
		// sees an ordinary survival player.
		target.setInvulnerable(false);
		target.setGameMode(GameType.SURVIVAL);
		target.getAbilities().invulnerable = false;
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		target.setHealth(1_000.0F);

		var quartered = CombatDamageRules.limitForTarget(target, 400.0D);
		// A plain quarter of 400 would be 100, so the expected 59 also exercises the cap.
		helper.assertTrue(Math.abs(quartered - 59.0F) < 0.001F,
			"Legacy player damage rule returned " + quartered + " instead of 59");
		target.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "combat_outcomes", skyAccess = true)
	public static void equipmentEnchantmentsFeedLegacyCombatRatesAndDodge(final GameTestHelper helper) {
		Object entity = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (!(entity instanceof InazumaEntity ship)) {
			throw new AssertionError("Missing enchanted equipment fixture ship");
		}
		var torpedo = new ItemStack(
			ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.ABYSSAL_AMBUSH_TORPEDO).get());
		var cannon = new ItemStack(
			ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.FIFTEEN_INCH_QUADRUPLE_CANNON).get());
		var turbine = new ItemStack(
			ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.NEW_GEARED_TURBINE).get());
		ship.equipment().setStackInSlot(0, torpedo);
		ship.equipment().setStackInSlot(1, cannon);
		ship.equipment().setStackInSlot(2, turbine);
		// Baselines are taken with the same unenchanted items equipped, so the deltas isolate the
		// enchantments.
		var baseRates = ship.combatRates();
		var baseEvasion = ship.combatStats().evasion();
		torpedo.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.FROST_WALKER), 1);
		cannon.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.FIRE_ASPECT), 1);
		turbine.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.DEPTH_STRIDER), 2);
		// The stacks are set again after enchanting, so the slots hold the enchanted stacks when
		// rates are read, whatever the first insert kept.
		ship.equipment().setStackInSlot(0, torpedo);
		ship.equipment().setStackInSlot(1, cannon);
		ship.equipment().setStackInSlot(2, turbine);
		var enchantedRates = ship.combatRates();
		helper.assertTrue(Math.abs(enchantedRates.critical()
				- baseRates.critical() - 0.05D) < 1.0E-9D,
			"Frost Walker did not scale the torpedo's raw critical rate");
		helper.assertTrue(Math.abs(enchantedRates.doubleHit()
					- baseRates.doubleHit() - 0.025D) < 1.0E-9D
				&& Math.abs(enchantedRates.tripleHit()
					- baseRates.tripleHit() - 0.025D) < 1.0E-9D,
			"Fire Aspect did not scale the cannon's raw double/triple rates");
		helper.assertTrue(Math.abs(ship.combatStats().evasion() - baseEvasion - 0.07D) < 1.0E-9D,
			"Depth Strider did not scale the turbine's raw dodge");
		ship.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_fishing", skyAccess = true)
	public static void moveOnlyPositionCommandRunsPersistentFishingTransaction(final GameTestHelper helper) {
		var waterTop = new BlockPos(3, 3, 3);
		// This builds a three-deep water column whose top block is waterTop.
		for (var y = 0; y < 3; ++y) helper.setBlock(waterTop.below(y), Blocks.WATER);
		Object shipEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
		Object guardShipEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (!(shipEntity instanceof InazumaEntity ship) || !(guardShipEntity instanceof InazumaEntity guardShip)) {
			throw new AssertionError("Failed to create fishing task ships");
		}
		var absoluteWater = helper.absolutePos(waterTop);
		// A position 4 blocks above the surface must still resolve to the top water block.
		helper.assertTrue(ShipFishingTask.findFishingWater(helper.getLevel(), absoluteWater.above(4))
				.orElse(null).equals(absoluteWater),
			"Fishing water search did not tolerate a pointer selection above the surface");

		ship.setPos(Vec3.atCenterOf(absoluteWater));
		// 31 Grudge covers one 30-Grudge fishing run and leaves 1, too little for a second run.
		ship.setGrudge(31);
		ship.setMorale(3_100);
		// The rod goes in slot 16; completion below reads it from there.
		ship.cargo().insertItem(16, new ItemStack(Items.FISHING_ROD), false);
		ship.setWorkMode(ShipWorkMode.FISHING);
		// Passing false makes this a move-only command, which may fish. The guard ship passes true
		// and must not fish.
		ship.startPositionCommand(absoluteWater, false);
		helper.getLevel().addFreshEntity(ship);
		guardShip.setPos(ship.position().add(1.0D, 0.0D, 0.0D));
		guardShip.setGrudge(30);
		guardShip.cargo().insertItem(16, new ItemStack(Items.FISHING_ROD), false);
		guardShip.setWorkMode(ShipWorkMode.FISHING);
		guardShip.startPositionCommand(absoluteWater, true);
		helper.getLevel().addFreshEntity(guardShip);
		helper.runAfterDelay(2L, () -> {
			// The lower bound allows for the two ticks of countdown already elapsed.
			helper.assertTrue(ship.fishingTicksRemaining() >= 398,
				"Move-only command did not start autonomous fishing");
			helper.assertTrue(guardShip.fishingTicksRemaining() == 0,
				"Combat-enabled guard command incorrectly started fishing");
			// Save/load is checked against the same tick's countdown, before completion changes
			// the ship.
			var saved = new CompoundTag();
			ship.saveWithoutId(saved);
			Object restoredEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
			if (!(restoredEntity instanceof InazumaEntity restored)) {
				throw new AssertionError("Failed to create restored fishing ship");
			}
			restored.load(saved);
			helper.assertTrue(restored.fishingTicksRemaining() == ship.fishingTicksRemaining(),
				"Fishing countdown did not survive entity save/load");

			// All cargo slots are totalled so loot counts wherever it is inserted.
			var beforeCount = 0;
			for (var slot = 0; slot < ship.cargo().getSlots(); ++slot) {
				beforeCount += ship.cargo().getStackInSlot(slot).getCount();
			}
			var completed = ShipFishingTask.complete(ship, helper.getLevel(), absoluteWater,
				ship.cargo().getStackInSlot(16));
			var afterCount = 0;
			for (var slot = 0; slot < ship.cargo().getSlots(); ++slot) {
				afterCount += ship.cargo().getStackInSlot(slot).getCount();
			}
			helper.assertTrue(completed && ship.getGrudge() == 1,
				"Fishing did not consume exactly 30 Grudge");
			// Morale rises from 3 100 to 3 400, and 20 experience is awarded.
			helper.assertTrue(ship.getShipExperience() == 20 && ship.getMorale() == 3_400,
				"Fishing did not award legacy experience and morale");
			helper.assertTrue(afterCount > beforeCount, "Vanilla fishing loot was not inserted into cargo");
			// With 1 Grudge left, a second completion must be refused.
			helper.assertTrue(!ShipFishingTask.complete(ship, helper.getLevel(), absoluteWater,
				ship.cargo().getStackInSlot(16)), "Fishing completed without the required Grudge");

			ship.discard();
			guardShip.discard();
			helper.succeed();
		});
	}

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_cooking", skyAccess = true)
    public static void cookingModeUsesOwnedCranePairedFurnaceAndRewardsOutput(GameTestHelper helper) {
        // The crane and furnace sit side by side, with the command point one block north of the
        // crane.
        BlockPos cranePos = new BlockPos(3, 3, 4);
        BlockPos furnacePos = new BlockPos(4, 3, 4);
        BlockPos commandPos = new BlockPos(3, 3, 3);
        helper.setBlock(cranePos, ModBlocks.CRANE.get());
        helper.setBlock(furnacePos, Blocks.FURNACE);
        CraneBlockEntity crane = (CraneBlockEntity) helper.getBlockEntity(cranePos);
        AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) helper.getBlockEntity(furnacePos);
        ServerPlayer owner = addFakePlayer(helper);
        crane.setOwner(owner.getUUID());
        helper.assertTrue(crane.pairContainer(helper.absolutePos(furnacePos)), "Owner Crane could not pair to a furnace");
        // Slot 2 is the furnace result slot. Two cooked cod are put there in advance, so
        // collecting them does not depend on smelting finishing within the 20-tick delay.
        furnace.setItem(2, new ItemStack(Items.COOKED_COD, 2));
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create cooking task ship");
        ship.setOwnerUUID(owner.getUUID());
        // Without gravity the ship stays at the command point in the empty template.
        ship.setNoGravity(true);
        ship.setPos(Vec3.atCenterOf(helper.absolutePos(commandPos)));
        ship.setGrudge(4);
        ship.setMorale(3100);
        ship.cargo().insertItem(0, new ItemStack(Items.COAL, 2), false);
        ship.cargo().insertItem(1, new ItemStack(Items.COD, 3), false);
        ship.cargo().setStackInSlot(16, new ItemStack(Items.COD));
        ship.cargo().setStackInSlot(17, new ItemStack(Items.COAL));
        ship.setTaskSettings(new ShipTaskSettings(0x10042));
        ship.setWorkMode(ShipWorkMode.COOKING);
        ship.startPositionCommand(helper.absolutePos(commandPos), false);
        helper.getLevel().addFreshEntity(ship);

        // The 20-tick delay leaves time for the ship's own ticks, and the 80-tick timeout still
        // leaves margin.
        helper.runAfterDelay(20L, () -> {
            // Slots 0 and 1 are the furnace input and fuel slots. Both must have been filled from
            // cargo.
            helper.assertTrue(furnace.getItem(0).is(Items.COD), "Cooking task did not insert a smeltable cargo item");
            helper.assertTrue(furnace.getItem(1).is(Items.COAL), "Cooking task did not insert cargo fuel");
            int cooked = 0;
            for (int slot = 0; slot < ship.cargo().getSlots(); ++slot) {
                ItemStack stack = ship.cargo().getStackInSlot(slot);
                if (stack.is(Items.COOKED_COD)) cooked += stack.getCount();
            }
            // Both cooked cod must have gone into cargo and left the result slot empty.
            helper.assertTrue(cooked == 2 && furnace.getItem(2).isEmpty(), "Cooking task did not collect the furnace output into cargo");
            // Expected values: Grudge goes from 4 to 1, morale from 3100 to 3200, and experience
            // ends at 2.
            helper.assertTrue(ship.getGrudge() == 1 && ship.getShipExperience() == 2 && ship.getMorale() == 3200,
                    "Cooking output did not apply the legacy resource and reward transaction");
            // The float results are compared with a tolerance rather than with ==. The two points
            // lie on a line dropping 0.002 per level: 0.248 at level 1 and 0.05 at level 100.
            helper.assertTrue(Math.abs(ShipCookingTask.charcoalChance(1) - 0.248F) < 0.000001F
                    && Math.abs(ShipCookingTask.charcoalChance(100) - 0.05F) < 0.000001F,
                    "Cooking charcoal chance does not match the legacy level formula");

            CompoundTag saved = new CompoundTag();
            ship.saveWithoutId(saved);
            InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (restored == null) throw new AssertionError("Failed to create restored cooking ship");
            restored.load(saved);
            helper.assertTrue(restored.workMode() == ShipWorkMode.COOKING, "Common work mode did not survive entity save/load");
            // A random UUID owns no crane here, so no station may be found for it even though the
            // owned crane is in range.
            helper.assertTrue(ShipCookingTask.findStation(
                            helper.getLevel(), helper.absolutePos(commandPos), UUID.randomUUID()).isEmpty(),
                    "A ship could use a Crane owned by another player");
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_mining", skyAccess = true)
    public static void miningModeUsesLegacyWeightedCargoTransaction(GameTestHelper helper) {
        BlockPos commandPos = new BlockPos(4, 4, 4);
        // This fills a 5×5×5 cube with stone except for its center: 124 blocks, at least the 121
        // the assertion names. The center stays air for the ship.
        for (int dx = -2; dx <= 2; ++dx) for (int dy = -2; dy <= 2; ++dy) for (int dz = -2; dz <= 2; ++dz) {
            if (dx != 0 || dy != 0 || dz != 0) {
                helper.setBlock(commandPos.offset(dx, dy, dz), Blocks.STONE);
            }
        }
        BlockPos absoluteCommand = helper.absolutePos(commandPos);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity guardShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || guardShip == null) throw new AssertionError("Failed to create mining task ships");
        ship.setNoGravity(true);
        ship.setPos(Vec3.atCenterOf(absoluteCommand));
        ship.setGrudge(301);
        ship.setMorale(3100);
        // Slot 16 holds the pickaxe that is later passed to complete(). The guard ship's pickaxe
        // sits in slot 0 instead.
        ship.cargo().insertItem(16, new ItemStack(Items.DIAMOND_PICKAXE), false);
        ship.setWorkMode(ShipWorkMode.MINING);
        ship.startPositionCommand(absoluteCommand, false);
        helper.getLevel().addFreshEntity(ship);
        guardShip.setNoGravity(true);
        guardShip.setPos(ship.position());
        guardShip.setGrudge(300);
        guardShip.cargo().insertItem(0, new ItemStack(Items.DIAMOND_PICKAXE), false);
        // A combat-enabled guard command must not start mining.
        guardShip.setWorkMode(ShipWorkMode.MINING);
        guardShip.startPositionCommand(absoluteCommand, true);
        helper.getLevel().addFreshEntity(guardShip);

        // Only 2 ticks pass before checking, which is why the countdown check allows a couple of
        // ticks already spent.
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(ShipMiningTask.hasMiningGround(helper.getLevel(), absoluteCommand),
                    "Mining did not recognize 121 nearby pickaxe-mineable blocks");
            helper.assertTrue(ship.miningTicksRemaining() >= 98, "Move-only command did not start autonomous mining");
            helper.assertTrue(guardShip.miningTicksRemaining() == 0,
                    "Combat-enabled guard command incorrectly started mining");

            CompoundTag saved = new CompoundTag();
            ship.saveWithoutId(saved);
            InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (restored == null) throw new AssertionError("Failed to create restored mining ship");
            restored.load(saved);
            helper.assertTrue(restored.miningTicksRemaining() == ship.miningTicksRemaining(),
                    "Mining countdown did not survive entity save/load");

            int initialCargoCount = 0;
            for (int slot = 0; slot < ship.cargo().getSlots(); ++slot) {
                initialCargoCount += ship.cargo().getStackInSlot(slot).getCount();
            }
            // Success is judged by the total item count across all cargo slots, because the
            // weighted loot can land in any slot.
            boolean completed = ShipMiningTask.complete(ship, helper.getLevel(), ship.cargo().getStackInSlot(16));
            int finalCargoCount = 0;
            for (int slot = 0; slot < ship.cargo().getSlots(); ++slot) {
                finalCargoCount += ship.cargo().getStackInSlot(slot).getCount();
            }
            helper.assertTrue(completed && finalCargoCount > initialCargoCount,
                    "Weighted mining loot was not inserted into cargo");
            // Expected values: Grudge goes from 301 to 1 and morale from 3100 to 2900, and
            // experience ends at 10.
            helper.assertTrue(ship.getGrudge() == 1 && ship.getShipExperience() == 10 && ship.getMorale() == 2900,
                    "Mining did not apply the legacy resource and reward transaction");
            // With 1 Grudge left, a second completion must be refused.
            helper.assertTrue(!ShipMiningTask.complete(ship, helper.getLevel(), ship.cargo().getStackInSlot(16)),
                    "Mining completed without the required Grudge");

            // 300 is the Grudge a completion consumed above, so Grudge is not what holds the
            // countdown at zero after the mode change.
            ship.setGrudge(300);
            ship.setWorkMode(ShipWorkMode.NONE);
            helper.assertTrue(ship.miningTicksRemaining() == 0, "Changing work mode did not cancel the mining countdown");
            ship.discard();
            guardShip.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_crafting", skyAccess = true)
    public static void craftingModeUsesRecipePaperAndOwnedCraneContainer(GameTestHelper helper) {
        BlockPos cranePos = new BlockPos(3, 3, 4);
        BlockPos chestPos = new BlockPos(4, 3, 4);
        BlockPos commandPos = new BlockPos(3, 3, 3);
        helper.setBlock(cranePos, ModBlocks.CRANE.get());
        helper.setBlock(chestPos, Blocks.CHEST);
        CraneBlockEntity crane = (CraneBlockEntity) helper.getBlockEntity(cranePos);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(chestPos);
        ServerPlayer owner = addFakePlayer(helper);
        crane.setOwner(owner.getUUID());
        helper.assertTrue(crane.pairContainer(helper.absolutePos(chestPos)), "Owner Crane could not pair to the crafting chest");
        // The chest holds 8 planks, enough for two crafts, so the single craft checked below must
        // leave exactly 4.
        chest.setItem(0, new ItemStack(Items.OAK_PLANKS, 8));
        ItemStack paper = new ItemStack((ItemLike) ModItems.RECIPE_PAPER.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, paper);
        RecipePaperMenu paperMenu = new RecipePaperMenu(99, owner.getInventory(),
                InteractionHand.MAIN_HAND);
        // The carried planks are clicked into slots 0, 1, 3 and 4. That pattern is expected to
        // record minecraft:crafting_table with four plank ingredients.
        paperMenu.setCarried(new ItemStack(Items.OAK_PLANKS, 8));
        for (int slot : new int[]{0, 1, 3, 4}) {
            paperMenu.clicked(slot, 0, ClickType.PICKUP, owner);
        }
        // The recipe is read back from the held paper after removed(). It is copied before the
        // hand is cleared so the ship gets its own stack.
        paperMenu.removed(owner);
        ItemStack recipePaper = owner.getMainHandItem().copy();
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create crafting task ship");
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoGravity(true);
        ship.setPos(Vec3.atCenterOf(helper.absolutePos(commandPos)));
        ship.setGrudge(3);
        ship.setMorale(3100);
        ship.cargo().insertItem(16, recipePaper, false);
        ship.setWorkMode(ShipWorkMode.CRAFTING);
        ship.startPositionCommand(helper.absolutePos(commandPos), false);
        helper.getLevel().addFreshEntity(ship);

        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(RecipePaperMenu.recipeId(recipePaper)
                            .filter(id -> id.toString().equals("minecraft:crafting_table")).isPresent()
                            && RecipePaperMenu.ingredients(recipePaper, helper.getLevel().registryAccess()).stream()
                            .filter(ingredient -> ingredient.is(Items.OAK_PLANKS)).count() == 4L,
                    "Recipe Paper did not preserve its recipe id and ghost ingredients");
            int crafted = ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(commandPos));
            // One craft takes 4 of the 8 planks, leaving 4.
            helper.assertTrue(crafted == 1 && chest.getItem(0).getCount() == 4,
                    "Crafting did not consume exactly four template ingredients");
            int tables = 0;
            for (int i = 0; i < chest.getContainerSize(); ++i) {
                if (chest.getItem(i).is(Items.CRAFTING_TABLE)) tables += chest.getItem(i).getCount();
            }
            // Expected values: Grudge goes from 3 to 1 and morale from 3100 to 3090, and
            // experience ends at 1.
            helper.assertTrue(tables == 1 && ship.getGrudge() == 1
                            && ship.getShipExperience() == 1 && ship.getMorale() == 3090,
                    "Crafting output or legacy resource transaction was incorrect");

            // With 1 Grudge left, a second craft must be refused.
            helper.assertTrue(ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(commandPos)) == 0,
                    "Crafting completed without the required Grudge");
            // 2 Grudge covers one craft, so the zero result after the owner change can only come
            // from the ownership check.
            ship.setGrudge(2);
            ship.setOwnerUUID(UUID.randomUUID());
            helper.assertTrue(ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(commandPos)) == 0,
                    "A ship used a crafting Crane owned by another player");
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "naval_attack_delivery", skyAccess = true)
    public static void torpedoAndCarrierAircraftUseDistinctWorldEntities(GameTestHelper helper) {
        InazumaEntity destroyer = ModEntities.INAZUMA.get().create(helper.getLevel());
        CarrierAkagiEntity carrier = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        Cow torpedoTarget = EntityType.COW.create(helper.getLevel());
        Cow airTarget = EntityType.COW.create(helper.getLevel());
        if (destroyer == null || carrier == null || torpedoTarget == null || airTarget == null) {
            throw new AssertionError("Failed to create naval attack fixture");
        }
        // Everything is placed 3 blocks above the template origin with gravity off. The torpedo
        // target is 6 blocks east of the destroyer, and the air target is 10 blocks east of the
        // carrier.
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        destroyer.setPos(origin);
        torpedoTarget.setPos(origin.add(6.0D, 0.0D, 0.0D));
        carrier.setPos(origin.add(0.0D, 0.0D, 5.0D));
        airTarget.setPos(origin.add(10.0D, 0.0D, 5.0D));
        destroyer.setNoGravity(true);
        carrier.setNoGravity(true);
        torpedoTarget.setNoGravity(true);
        // Turning off AI keeps the targets from wandering away from the attack distances set
        // above.
        torpedoTarget.setNoAi(true);
        airTarget.setNoGravity(true);
        airTarget.setNoAi(true);
        LegacyAttackSpecs.get(AttackType.TORPEDO);
        LegacyAttackSpecs.get(AttackType.AIRCRAFT);
        destroyer.setGrudge(8);
        destroyer.setAmmo(1);
        destroyer.setHeavyAmmo(1);
        carrier.setGrudge(6);
        carrier.setAmmo(18);
        carrier.setHeavyAmmo(6);
        helper.getLevel().addFreshEntity(destroyer);
        helper.getLevel().addFreshEntity(carrier);
        helper.getLevel().addFreshEntity(torpedoTarget);
        helper.getLevel().addFreshEntity(airTarget);

        List<Entity> destroyerDelivery = runTrackedAttack(helper, "naval_attack_delivery", destroyer,
                () -> helper.assertTrue(destroyer.fireSpecialAttack(AttackType.TORPEDO, torpedoTarget),
                        "Destroyer rejected torpedo attack: fuel=" + destroyer.getGrudge()
                                + " fuelCost=" + destroyer.attackGrudgeCost(AttackType.TORPEDO)
                                + " ammo=" + destroyer.getHeavyAmmo()
                                + " ammoCost=" + destroyer.attackAmmoCost(AttackType.TORPEDO)
                                + " targetAlive=" + torpedoTarget.isAlive()
                                + " friendly=" + destroyer.isFriendlyTarget(torpedoTarget)
                                + " distance=" + destroyer.distanceTo(torpedoTarget)
                                + " range=" + destroyer.effectiveAttackRange(AttackType.TORPEDO)));
        List<Entity> carrierDelivery = runTrackedAttack(helper, "naval_attack_delivery", carrier,
                () -> helper.assertTrue(carrier.launchAircraft(airTarget), "Carrier rejected aircraft launch"));
        // One launch moves one aircraft from ready to airborne, giving 7 ready and 1 airborne.
        helper.assertTrue(carrier.aircraft().ready() == 7 && carrier.aircraft().airborne() == 1,
                "Aircraft pool did not reserve the sortie");

        CompoundTag saved = carrier.saveWithoutId(new CompoundTag());
        CarrierAkagiEntity restored = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        if (restored == null) throw new AssertionError("Failed to restore carrier");
        // The restored carrier is never added to the level. It exists only to read back the saved
        // aircraft pool.
        restored.load(saved);
        helper.assertTrue(restored.aircraft().ready() == 7 && restored.aircraft().airborne() == 1,
                "Aircraft pool did not survive NBT round trip");
        helper.assertTrue(ownedProjectiles(helper, destroyer, TorpedoEntity.class) > 0, "Torpedo delivery entity was not spawned");
        helper.assertTrue(ownedProjectiles(helper, carrier, CarrierAircraftEntity.class) > 0, "Carrier aircraft delivery entity was not spawned");
        // The delivery entities are discarded together with the fixture before the test succeeds.
        destroyerDelivery.forEach(Entity::discard);
        carrierDelivery.forEach(Entity::discard);
        restored.discard();
        destroyer.discard();
        carrier.discard();
        torpedoTarget.discard();
        airTarget.discard();
        helper.succeed();
    }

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

	/**
	 * All work below is synchronous and ends in succeed(), so the 40-tick timeout only matters if
	 * an assertion never gets reached.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "carrier_airfield_hime", skyAccess = true)
	public static void carrierAndAirfieldPrincessSkillsWorkInWorld(GameTestHelper helper) {
		CarrierHimeEntity carrier = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		AirfieldHimeEntity airfield = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		Cow target = EntityType.COW.create(helper.getLevel());
		// create() may return null; throwing here fails the test instead of hitting a null on the
		// next call.
		if (carrier == null || airfield == null || ally == null || target == null) {
			throw new AssertionError("Failed to create princess fixtures");
		}
		UUID owner = UUID.randomUUID();
		// Three blocks above the template origin's centre; every fixture has gravity off so the
		// spacing used by range checks stays fixed.
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		carrier.setPos(p);
		airfield.setPos(p.add(0, 0, 4));
		ally.setPos(p.add(1, 0, 4));
		target.setPos(p.add(3, 0, 0));
		airfield.setOwnerUUID(owner);
		ally.setOwnerUUID(owner);
		// Half health leaves room for the heal to show a gain.
		ally.setHealth(ally.getMaxHealth() / 2.0F);
		airfield.setGrudge(100);
		carrier.setNoGravity(true);
		airfield.setNoGravity(true);
		ally.setNoGravity(true);
		target.setNoGravity(true);
		// With AI off the cow stays at its offset instead of wandering.
		target.setNoAi(true);
		helper.getLevel().addFreshEntity(carrier);
		helper.getLevel().addFreshEntity(airfield);
		helper.getLevel().addFreshEntity(ally);
		helper.getLevel().addFreshEntity(target);

		helper.assertTrue(!carrier.supportsAttack(AttackType.LIGHT_SHELL)
				&& carrier.supportsAttack(AttackType.AIRCRAFT), "Carrier Princess attack axes differ from legacy");
		helper.assertTrue(carrier.doHurtTarget(target), "Carrier Princess rejected missile melee");
		// Only shells owned by this carrier count, so stray shells from other tests cannot satisfy
		// the check.
		List<HeavyShellEntity> ownedMissiles = helper.getLevel().getEntitiesOfClass(HeavyShellEntity.class,
						carrier.getBoundingBox().inflate(8.0D)).stream()
				.filter(shell -> shell.getOwner() == carrier).toList();
		// Registered under the same batch name that cleanupCarrierFixtureMissiles later passes to
		// finishBatch.
		ownedMissiles.forEach(shell -> MovementFixtureCleanup.track(helper.getLevel(),
				"carrier_airfield_hime", shell));
		helper.assertTrue(!ownedMissiles.isEmpty(), "Carrier Princess missile entity missing");

		float before = ally.getHealth();
		helper.assertTrue(airfield.healNearbyAllies() == 1, "Airfield Princess did not heal one ally");
		// Grudge starts at 100, so ending at 50 means one heal cost exactly 50.
		helper.assertTrue(ally.getHealth() > before && airfield.getGrudge() == 50,
				"Airfield heal amount or grudge cost was wrong");
		helper.assertTrue(airfield.supportsAttack(AttackType.HEAVY_SHELL)
				&& airfield.supportsAttack(AttackType.AIRCRAFT), "Airfield Princess lost mixed gun/air axes");

		ownedMissiles.forEach(Entity::discard);
		carrier.discard();
		airfield.discard();
		ally.discard();
		target.discard();
		helper.succeed();
	}

	@AfterBatch(batch = "carrier_airfield_hime")
	public static void cleanupCarrierFixtureMissiles(ServerLevel level) {
		MovementFixtureCleanup.finishBatch(level, "carrier_airfield_hime");
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "battleship_hime", skyAccess = true)
	public static void battleshipPrincessDamageAndFatigueContractsWorkInWorld(GameTestHelper helper) {
		BattleshipHimeEntity hime = ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel());
		Cow target = EntityType.COW.create(helper.getLevel());
		if (hime == null || target == null) {
			throw new AssertionError("Failed to create Battleship Princess fixtures");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		target.setPos(p.add(2, 0, 0));
		hime.setNoGravity(true);
		target.setNoGravity(true);
		target.setNoAi(true);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(target);

		// The messages treat this as level 100, so the fixture starts at level 1.
		hime.trainLevels(99);
		double melee = hime.effectiveAttackDamage(AttackType.MELEE);
		double heavy = hime.effectiveAttackDamage(AttackType.HEAVY_SHELL);
		// Melee is already tripled, so heavy shell and melee damage should be equal, giving a
		// ratio of 1.
		helper.assertTrue(Math.abs(heavy / melee - 1.0D) < 0.000001D,
				"Battleship Princess heavy and 300% melee damage differ");
		Cow meleeTarget = EntityType.COW.create(helper.getLevel());
		if (meleeTarget == null) {
			throw new AssertionError("Missing princess melee target");
		}
		// A cow's normal 10 health would clamp the loss; at 1000 the health drop equals the damage
		// dealt.
		meleeTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		meleeTarget.setHealth(1000.0F);
		helper.assertTrue(hime.doHurtTarget(meleeTarget)
						&& Math.abs((1000.0D - meleeTarget.getHealth()) - melee) < 0.001D,
				"Battleship Princess actual melee hit did not use legacy triple damage");
		meleeTarget.discard();
		// The target cow was spawned above and still sits two blocks away.
		hime.onCombatImpact(AttackType.HEAVY_SHELL, target);
		helper.assertTrue(target.hasEffect(MobEffects.DIG_SLOWDOWN),
				"Level-100 impact did not guarantee Mining Fatigue");
		// Safe to call getEffect twice because the previous assertion throws if the effect is
		// absent. 200 ticks is 10 seconds; amplifier 1 is level II.
		helper.assertTrue(target.getEffect(MobEffects.DIG_SLOWDOWN).getDuration() == 200
						&& target.getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier() == 1,
				"Fatigue duration/amplifier differ from legacy");

		hime.discard();
		target.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "destroyer_hime", skyAccess = true)
	public static void destroyerPrincessAttackAxesAndOwnerAuraWorkInWorld(GameTestHelper helper) {
		DestroyerHimeEntity hime = ModEntities.DESTROYER_HIME.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (hime == null) {
			throw new AssertionError("Failed to create Destroyer Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		owner.setPos(p.add(1, 0, 0));
		hime.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		hime.setMarried(true);
		hime.setGrudge(10);
		// Level 45 per the messages; 44 trained levels on top of level 1.
		hime.trainLevels(44);
		helper.getLevel().addFreshEntity(hime);

		helper.assertTrue(hime.supportsAttack(AttackType.LIGHT_SHELL)
						&& hime.supportsAttack(AttackType.TORPEDO)
						&& hime.supportsAttack(AttackType.ANTI_AIR)
						&& hime.supportsAttack(AttackType.ANTI_SUB),
				"Destroyer Princess lost a destroyer attack axis");
		helper.assertTrue(hime.applyOwnerAura(), "Destroyer Princess rejected owner aura");
		MobEffectInstance speed = owner.getEffect(MobEffects.MOVEMENT_SPEED);
		MobEffectInstance haste = owner.getEffect(MobEffects.DIG_SPEED);
		// 125 ticks is 6.25 seconds; amplifier 2 is Speed III and 1 is Haste II.
		helper.assertTrue(speed != null && speed.getDuration() == 125 && speed.getAmplifier() == 2,
				"Speed aura differs from level-45 legacy values");
		helper.assertTrue(haste != null && haste.getDuration() == 125 && haste.getAmplifier() == 1,
				"Haste aura differs from level-45 legacy values");

		hime.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "harbour_hime", skyAccess = true)
	public static void harbourPrincessAviationHeavyFireAndFleetRepairWorkInWorld(GameTestHelper helper) {
		HarbourHimeEntity hime = ModEntities.HARBOUR_HIME.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (hime == null || ally == null) {
			throw new AssertionError("Failed to create Harbour Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		owner.setPos(p.add(1, 0, 0));
		ally.setPos(p.add(2, 0, 0));
		hime.setNoGravity(true);
		ally.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		hime.setMarried(true);
		// Two heals at 50 each take 101 down to the 1 asserted below.
		hime.setGrudge(101);
		hime.trainLevels(49);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(ally);

		hime.aiStep();
		// The ship and the owner are the two heal targets, so both drop to 1 health.
		ally.setHealth(1.0F);
		owner.setHealth(1.0F);
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
				&& hime.supportsAttack(AttackType.AIRCRAFT), "Harbour Princess lost heavy or aviation attack axis");
		double melee = hime.effectiveAttackDamage(AttackType.MELEE);
		double heavy = hime.effectiveAttackDamage(AttackType.HEAVY_SHELL);
		// Heavy shell damage must be 2.25 times melee damage.
		helper.assertTrue(Math.abs(heavy / melee - 2.25D) < 0.000001D,
				"Harbour Princess heavy damage is not legacy 225%");
		Cow meleeTarget = EntityType.COW.create(helper.getLevel());
		if (meleeTarget == null) {
			throw new AssertionError("Missing harbour melee target");
		}
		meleeTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		meleeTarget.setHealth(1000.0F);
		helper.assertTrue(hime.doHurtTarget(meleeTarget)
						&& Math.abs((1000.0D - meleeTarget.getHealth()) - melee) < 0.001D,
				"Harbour Princess actual melee hit did not use the light attack axis");
		meleeTarget.discard();
		// 18 aircraft at level 50, against 28 at level 100 in the later tests.
		helper.assertTrue(hime.aircraft().capacity() == 18,
				"Level-50 aircraft capacity differs from legacy");
		helper.assertTrue(hime.healNearbyAllies() == 2 && hime.getGrudge() == 1,
				"Level-50 Harbour Princess did not heal two allies for 50 grudge each");
		hime.discard();
		ally.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "isolated_hime", skyAccess = true)
	public static void isolatedPrincessAttackEffectsWorkInWorld(GameTestHelper helper) {
		IsolatedHimeEntity hime = ModEntities.ISOLATED_HIME.get().create(helper.getLevel());
		ServerPlayer target = addFakePlayer(helper);
		if (hime == null) {
			throw new AssertionError("Failed to create Isolated Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		target.setPos(p.add(2, 0, 0));
		hime.setNoGravity(true);
		target.setNoGravity(true);
		hime.trainLevels(99);
		hime.setMarried(true);
		helper.getLevel().addFreshEntity(hime);

		hime.aiStep();
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
						&& hime.supportsAttack(AttackType.AIRCRAFT),
				"Isolated Princess lost heavy or aviation attack axis");
		helper.assertTrue(hime.aircraft().capacity() == 28,
				"Level-100 aircraft capacity differs from legacy");
		// The player target is not owned by the princess, so the impact effects apply to it.
		hime.onCombatImpact(AttackType.AIRCRAFT, target);
		MobEffectInstance blindness = target.getEffect(MobEffects.BLINDNESS);
		MobEffectInstance poison = target.getEffect(MobEffects.POISON);
		helper.assertTrue(blindness != null && blindness.getDuration() == 200
						&& blindness.getAmplifier() == 0,
				"Blindness differs from level-100 legacy values");
		helper.assertTrue(poison != null && poison.getDuration() == 180 && poison.getAmplifier() == 1,
				"Married poison differs from level-100 legacy values: level=" + hime.getShipLevel()
						+ ", married=" + hime.isMarried()
						+ ", effect=" + (poison == null ? "none"
						: poison.getDuration() + "/" + poison.getAmplifier()));
		hime.discard();
		target.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "midway_hime", skyAccess = true)
	public static void midwayPrincessRegenerationAndAbsorptionAuraWorkInWorld(GameTestHelper helper) {
		MidwayHimeEntity hime = ModEntities.MIDWAY_HIME.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (hime == null || ally == null) {
			throw new AssertionError("Failed to create Midway Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		ally.setPos(p.add(2, 0, 0));
		owner.setPos(p.add(1, 0, 0));
		hime.setNoGravity(true);
		ally.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		hime.setMarried(true);
		hime.setGrudge(1);
		hime.trainLevels(99);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(ally);

		hime.aiStep();
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
						&& hime.supportsAttack(AttackType.AIRCRAFT),
				"Midway Princess lost heavy or aviation attack axis");
		helper.assertTrue(hime.aircraft().capacity() == 28,
				"Level-100 aircraft capacity differs from legacy");
		// Dropping to 100 health leaves room for the regeneration gain. For example, a max health
		// of 400 should gain 400 × 0.09 + 1 = 37.
		hime.setHealth(100.0F);
		float before = hime.getHealth();
		helper.assertTrue(hime.applyPassiveRegeneration(), "Midway Princess rejected passive regeneration");
		helper.assertTrue(Math.abs((hime.getHealth() - before)
						- (hime.getMaxHealth() * 0.09F + 1.0F)) < 0.01F,
				"Midway Princess regeneration differs from legacy 9% + 1");
		// Three targets: the princess herself, the owned ship and the owner.
		helper.assertTrue(hime.applyAbsorptionAura() == 3,
				"Midway Princess did not buff self, ally and owner");
		MobEffectInstance allyEffect = ally.getEffect(MobEffects.ABSORPTION);
		MobEffectInstance ownerEffect = owner.getEffect(MobEffects.ABSORPTION);
		// 150 ticks at amplifier 2, which is Absorption III.
		helper.assertTrue(allyEffect != null && allyEffect.getDuration() == 150
						&& allyEffect.getAmplifier() == 2,
				"Ship absorption differs from level-100 legacy values");
		helper.assertTrue(ownerEffect != null && ownerEffect.getDuration() == 150
						&& ownerEffect.getAmplifier() == 2,
				"Owner absorption differs from level-100 legacy values");
		hime.discard();
		ally.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "northern_hime", skyAccess = true)
	public static void northernPrincessRepairRidingAndFloatingFortWorkInWorld(GameTestHelper helper) {
		NorthernHimeEntity hime = ModEntities.NORTHERN_HIME.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		Cow target = EntityType.COW.create(helper.getLevel());
		Cow splash = EntityType.COW.create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (hime == null || ally == null || target == null || splash == null) {
			throw new AssertionError("Failed to create Northern Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		ally.setPos(p.add(1, 0, 0));
		// The owner is 20 blocks out, 17 from the target, well beyond the 4.5-block splash radius.
		// The ally at +1 is only 2 blocks from the target and lies inside it.
		owner.setPos(p.add(20, 0, 0));
		target.setPos(p.add(3, 0, 0));
		// One block from the target, so the splash damage must reach it.
		splash.setPos(p.add(4, 0, 0));
		hime.setNoGravity(true);
		ally.setNoGravity(true);
		target.setNoGravity(true);
		splash.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		hime.setOrderedToWait(false);
		hime.setMarried(true);
		hime.setGrudge(100);
		hime.setAmmo(100);
		hime.setHeavyAmmo(100);
		hime.trainLevels(49);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(ally);
		helper.getLevel().addFreshEntity(target);
		helper.getLevel().addFreshEntity(splash);

		hime.aiStep();
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
				&& hime.supportsAttack(AttackType.AIRCRAFT), "Northern Princess lost heavy or aviation attack axis");
		double melee = hime.effectiveAttackDamage(AttackType.MELEE);
		double heavy = hime.effectiveAttackDamage(AttackType.HEAVY_SHELL);
		helper.assertTrue(Math.abs(heavy / melee - 2.25D) < 0.000001D,
				"Northern Princess heavy damage is not legacy 225%");
		Cow meleeTarget = EntityType.COW.create(helper.getLevel());
		if (meleeTarget == null) {
			throw new AssertionError("Missing northern melee target");
		}
		meleeTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		meleeTarget.setHealth(1000.0F);
		helper.assertTrue(hime.doHurtTarget(meleeTarget)
						&& Math.abs((1000.0D - meleeTarget.getHealth()) - melee) < 0.001D,
				"Northern Princess actual melee hit did not use the light attack axis");
		meleeTarget.discard();
		equipZeroMissForNearbyTargets(hime);

		ally.setHealth(1.0F);
		int grudgeBefore = hime.getGrudge();
		// This princess repairs for 25 grudge, half the cost of the other healers.
		helper.assertTrue(hime.healNearbyAllies() == 1 && hime.getGrudge() == grudgeBefore - 25,
				"Northern Princess fleet repair did not consume 25 grudge");

		// Starts the ride search from an unmounted state so the mount below is a new one.
		hime.stopRiding();
		helper.assertTrue(hime.beginRideSearch() && hime.isSeekingRide(),
				"Northern Princess did not select ride target");
		// A single AI step should complete the mount onto the owned ship.
		hime.aiStep();
		helper.assertTrue(hime.isPassenger() && hime.getVehicle() == ally,
				"Northern Princess did not mount nearby owned ship");
		// Dismounts again so the fort launch starts from the same unmounted state as the earlier
		// steps.
		hime.stopRiding();

		float targetHealth = target.getHealth();
		float splashHealth = splash.getHealth();
		float allyHealth = ally.getHealth();
		runTrackedAttack(helper, "northern_hime", hime, () -> {
			helper.assertTrue(hime.launchFloatingFort(target),
					"Northern Princess did not launch floating fort");
		});
		List<FloatingFortEntity> forts = helper.getLevel().getEntitiesOfClass(FloatingFortEntity.class,
				hime.getBoundingBox().inflate(8.0D), fort -> fort.getOwner() == hime);
		helper.assertTrue(forts.size() == 1, "Floating fort entity was not spawned");
		// Clears any hurt cooldown from earlier hits so the detonation damage is not ignored.
		target.invulnerableTime = 0;
		splash.invulnerableTime = 0;
		// Centring the blast on the target puts the splash cow 1 block away and the same-owner
		// ally 2 blocks away.
		forts.get(0).setPos(target.position());
		forts.get(0).detonate();
		helper.assertTrue(target.getHealth() < targetHealth && splash.getHealth() < splashHealth,
				"Floating fort did not apply 4.5-block area damage");
		// Exact equality: any damage to the same-owner ally, even a fraction, fails the check.
		helper.assertTrue(ally.getHealth() == allyHealth, "Floating fort damaged a same-owner ally");

		hime.discard();
		ally.discard();
		target.discard();
		splash.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "carrier_wd", skyAccess = true)
	public static void carrierWaterDemonAttackContractAndHasteAuraWorkInWorld(GameTestHelper helper) {
		var demon = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		var ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		if (demon == null || ally == null) throw new AssertionError("Failed to create Carrier Water Demon fixture");
		var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		demon.setPos(p);
		ally.setPos(p.add(2, 0, 0));
		owner.setPos(p.add(1, 0, 0));
		demon.setNoGravity(true);
		ally.setNoGravity(true);
		demon.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		demon.setMarried(true);
		demon.setGrudge(1);
		// Training 69 levels reaches level 70, where the expected capacity and aura values apply.
		demon.trainLevels(69);
		helper.getLevel().addFreshEntity(demon);
		helper.getLevel().addFreshEntity(ally);
		// One AI step applies the self-maintained Night Vision before it is checked.
		demon.aiStep();
		helper.assertTrue(demon.supportsAttack(AttackType.LIGHT_SHELL)
				&& demon.supportsAttack(AttackType.AIRCRAFT)
				&& !demon.supportsAttack(AttackType.HEAVY_SHELL),
				"Carrier Water Demon attack contract differs from legacy carrier-only axes");
		helper.assertTrue(demon.aircraft().capacity() == 22,
				"Level-70 aircraft capacity differs from legacy");
		helper.assertTrue(demon.hasEffect(MobEffects.NIGHT_VISION),
				"Carrier Water Demon did not maintain Night Vision");
		helper.assertTrue(demon.applyHasteAura() == 2,
				"Carrier Water Demon did not buff self and owned ally");
		var selfHaste = demon.getEffect(MobEffects.DIG_SPEED);
		var allyHaste = ally.getEffect(MobEffects.DIG_SPEED);
		helper.assertTrue(selfHaste != null && selfHaste.getDuration() == 120
				&& selfHaste.getAmplifier() == 1, "Self Haste differs from level-70 legacy values");
		helper.assertTrue(allyHaste != null && allyHaste.getDuration() == 120
				&& allyHaste.getAmplifier() == 1, "Ally Haste differs from level-70 legacy values");
		// The owner stands one block away, inside aura reach, so this really checks that players
		// are left out.
		helper.assertTrue(!owner.hasEffect(MobEffects.DIG_SPEED),
				"Legacy aura must not include owner player");
		demon.discard();
		ally.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "shimakaze", skyAccess = true)
	public static void shimakazeSummonsRensouhouFiresFiveTorpedoesAndBuffsOwner(GameTestHelper helper) {
		clearMovementFixture(helper, -2, 10, -2, 4, 10);
		var ship = ModEntities.SHIMAKAZE.get().create(helper.getLevel());
		var mob = ModEntities.SHIMAKAZE_MOB.get().create(helper.getLevel());
		var target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null)
			throw new AssertionError("Failed to create Shimakaze fixture");
		var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		ship.setPos(p);
		mob.setPos(p.add(0, 0, 2));
		target.setPos(p.add(5, 0, 0));
		owner.setPos(p.add(1, 0, 0));
		ship.setNoGravity(true);
		mob.setNoGravity(true);
		target.setNoGravity(true);
		// The target must survive six summon attacks, torpedoes and later fire.
		target.setInvulnerable(true);
		ship.setOwnerUUID(owner.getUUID());
		ship.setMarried(true);
		ship.setGrudge(100);
		ship.setAmmo(100);
		ship.setHeavyAmmo(100);
		// Training 34 levels reaches level 35, the level the owner's Speed values belong to.
		ship.trainLevels(34);
		helper.getLevel().addFreshEntity(ship);
		// One AI step applies the owner Speed buff before the hostile mob joins the level.
		ship.aiStep();
		helper.getLevel().addFreshEntity(mob);
		var speed = owner.getEffect(MobEffects.MOVEMENT_SPEED);
		helper.assertTrue(speed != null && speed.getDuration() == 115 && speed.getAmplifier() == 2,
				"Shimakaze owner Speed differs from level-35 legacy values");
		helper.getLevel().addFreshEntity(target);
		// The cleanup in finally runs even when an assertion throws. Otherwise summons and
		// torpedoes would stay in the shared batch area.
		try {
		var ammoBefore = ship.getAmmo();
		var grudgeBefore = ship.getGrudge();
		helper.assertTrue(ship.fireLightAttack(target), "Shimakaze failed to summon Rensouhou");
		// One summon costs four light attacks: 4 ammo and 16 grudge taken together.
		helper.assertTrue(ship.rensouhouCount() == 5
				&& ship.getAmmo() == ammoBefore - 4
				&& ship.getGrudge() == grudgeBefore - 16,
				"Rensouhou stock or fourfold light-attack cost differs from legacy");
		var summons = helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
				ship.getBoundingBox().inflate(16), summon -> ship.getUUID().equals(summon.hostId()));
		// The default display state must produce the 0.5 × 1.4 living variant.
		helper.assertTrue(summons.size() == 1 && summons.get(0) instanceof RensouhouSEntity
				&& Math.abs(summons.get(0).getBbWidth() - 0.5F) < 0.001F
				&& Math.abs(summons.get(0).getBbHeight() - 1.4F) < 0.001F,
				"Shimakaze default state did not spawn the legacy battleship-type living Rensouhou");
		var livingSummon = summons.get(0);
		livingSummon.setNoGravity(true);
		// Round-trips the summon through its saved tag so the inherited stats can be overwritten.
		// Zero evasion and dodge make every hit land, and a defense of 0.5 halves melee, so 10
		// damage must cost exactly 5 health.
		var summonState = new CompoundTag();
		livingSummon.saveWithoutId(summonState);
		summonState.putDouble("InheritedEvasion", 0);
		summonState.putFloat("InheritedDodge", 0);
		summonState.putDouble("InheritedDefense", 0.5);
		livingSummon.load(summonState);
		livingSummon.setHealth(livingSummon.getMaxHealth());
			var beforeMelee = livingSummon.getHealth();
			helper.assertTrue(livingSummon.hurt(helper.getLevel().damageSources().mobAttack(mob), 10)
					&& Math.abs(livingSummon.getHealth() - (beforeMelee - 5)) < 0.001F,
					"Rensouhou melee damage did not use its inherited defense");
			// Clears the invulnerability window left by the previous hit so the next hurt call is
			// not absorbed.
			livingSummon.invulnerableTime = 0;
			var beforeOwnerHit = livingSummon.getHealth();
			helper.assertTrue(livingSummon.hurt(helper.getLevel().damageSources().playerAttack(owner), 10)
					&& Math.abs(livingSummon.getHealth() - (beforeOwnerHit - 10)) < 0.001F,
					"Rensouhou owner damage was not the legacy direct-damage exception");
			livingSummon.invulnerableTime = 0;
			var beforeFall = livingSummon.getHealth();
			helper.assertTrue(!livingSummon.hurt(helper.getLevel().damageSources().fall(), 10)
					&& livingSummon.getHealth() == beforeFall,
					"Rensouhou accepted legacy-ignored fall damage");
		// Checking sight first makes a later cadence failure point at timing rather than blocked
		// geometry.
		helper.assertTrue(livingSummon.hasLineOfSight(target),
				"Rensouhou fixture started with a blocked firing lane");
		// Nineteen steps must leave all six attacks pending. The twentieth step below must spend
		// the first one.
		for (var i = 0; i < 19; i++) livingSummon.aiStep();
		helper.assertTrue(livingSummon.attacksRemaining() == 6,
				"Summon fired before its initial twenty-tick delay");
		livingSummon.aiStep();
			helper.assertTrue(livingSummon.attacksRemaining() == 5,
					"Summon did not fire after its initial delay: distance="
							+ livingSummon.distanceTo(target) + " shipRange="
							+ ship.maximumLightAttackRange() + " sight="
							+ livingSummon.hasLineOfSight(target) + " targetAlive="
							+ target.isAlive());
			// The interval is 80 divided by (attack speed × 0.75 − 0.25), truncated, plus 20. The
			// floor of 0.01 keeps the divisor positive for slow ships. For example, a speed of 2.4
			// gives 80 / 1.55 = 51, so the interval is 71.
			var expectedInterval = (int) (80 / Math.max(0.01,
					ship.legacyAttackSpeed() * 0.75 - 0.25)) + 20;
			helper.assertTrue(livingSummon.attackIntervalTicks() == expectedInterval,
					"Summon cadence differs from legacy");
			// Five more intervals are enough to spend the remaining five attacks.
			for (var i = 0; i < 5 * expectedInterval; i++) livingSummon.aiStep();
			helper.assertTrue(livingSummon.attacksRemaining() == 0,
					"Living Rensouhou did not deliver its six legacy light-shell attacks");
		// Display state 0 switches the summon to the regular Rensouhou type.
		ship.setModelDisplayState(0);
		helper.assertTrue(ship.fireLightAttack(target), "Shimakaze failed to summon regular Rensouhou");
		helper.assertTrue(helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
				ship.getBoundingBox().inflate(16), s -> ship.getUUID().equals(s.hostId())
						&& s.getType() == ModEntities.RENSOUHOU.get()).size() == 1,
				"Shimakaze alternate state did not spawn regular Rensouhou");
		// These are the expected attack speeds for scale levels 0 to 3, checked in order.
		double[] hostileSpeeds = {0.84, 1.08, 1.92, 2.4};
		for (var scale = 0; scale < hostileSpeeds.length; scale++) {
			mob.setScaleLevel(scale);
			helper.assertTrue(Math.abs(mob.legacyAttackSpeed() - hostileSpeeds[scale]) < 0.00001,
					"Hostile Shimakaze scale " + scale + " attack speed differs from legacy");
		}
		mob.setScaleLevel(3);
		mob.setAmmo(100);
		mob.setHeavyAmmo(100);
		mob.setGrudge(100);
		var hostileStock = mob.rensouhouCount();
		var hostileAlly = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
		// Placing the ally on the target's spot means only faction, not range or sight, can make
		// the summon fail.
		hostileAlly.setPos(target.position());
		helper.getLevel().addFreshEntity(hostileAlly);
		helper.assertTrue(!mob.fireLightAttack(hostileAlly)
				&& mob.rensouhouCount() == hostileStock,
				"Hostile Shimakaze summoned against its abyssal ally");
		hostileAlly.discard();
		helper.assertTrue(mob.fireLightAttack(ship), "Hostile Shimakaze failed to summon hostile Rensouhou against a playable enemy");
		var hostile = helper.getLevel().getEntitiesOfClass(RensouhouMobEntity.class, mob.getBoundingBox().inflate(16));
		helper.assertTrue(hostile.size() == 1 && hostile.get(0).isHostileVariant()
				&& hostile.get(0).scaleLevel() == 3
				&& Math.abs(hostile.get(0).getBbWidth() - 1.5F) < 0.001F
				&& Math.abs(hostile.get(0).getBbHeight() - 2.8F) < 0.001F
				&& Math.abs(mob.getBbWidth() - 1.7F) < 0.001F
				&& Math.abs(mob.getBbHeight() - 6.4F) < 0.001F,
				"Hostile Shimakaze or its Rensouhou did not retain legacy scale-three dimensions");
		// This is the same formula applied to the scale-three hostile speed of 2.4: (int)(80 /
		// (2.4 × 0.75 − 0.25)) + 20 = 51 + 20 = 71.
		var hostileExpectedInterval = 71;
		helper.assertTrue(hostile.get(0).attackIntervalTicks() == hostileExpectedInterval,
				"Hostile Rensouhou cadence did not inherit the scale-three legacy attack speed");
		helper.assertTrue(ship.fireSpecialAttack(AttackType.TORPEDO, target), "Shimakaze failed to fire five-torpedo salvo");
		helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 5 , "Shimakaze salvo did not spawn exactly five torpedoes");
		// Only the summon against the playable ship counted against the ten-summon stock. The
		// refused summon against the abyssal ally consumed nothing.
		helper.assertTrue(mob.maximumRensouhou() == 10 && mob.rensouhouCount() == 9,
				"Hostile Shimakaze did not consume one of its ten-summon stock");
		} finally {
		trackOwnedAttackEntities(helper, "shimakaze", ship);
		trackOwnedAttackEntities(helper, "shimakaze", mob);
		MovementFixtureCleanup.finishBatch(helper.getLevel(), "shimakaze");
		}
		ship.discard();
		mob.discard();
		target.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "nagato", skyAccess = true)
	public static void nagatoFourStageFistMoraleAndStrengthWorkInWorld(GameTestHelper helper) {
		var nagato = ModEntities.NAGATO.get().create(helper.getLevel());
		var destroyer = ModEntities.SHIMAKAZE.get().create(helper.getLevel());
		var northern = ModEntities.NORTHERN_HIME.get().create(helper.getLevel());
		var ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		var target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
		var splash = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		if (nagato == null || destroyer == null || northern == null || ally == null
				|| target == null || splash == null)
			throw new AssertionError("Failed to create Nagato fixture");
		// Every fixture is registered with the batch cleanup because this test has no finally
		// block. The after-batch hook removes anything left behind by a failure.
		for (var entity : List.of(nagato, destroyer, northern, ally, target, splash, owner))
			MovementFixtureCleanup.track(helper.getLevel(), "nagato", entity);
		var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		nagato.setPos(p);
		destroyer.setPos(p.add(1, 0, 1));
		northern.setPos(p.add(-1, 0, 1));
		ally.setPos(p.add(1, 0, 0));
		target.setPos(p.add(8, 0, 0));
		// The splash dummy is about 1.41 blocks from the target, inside the 3.5-block area. The
		// ally is 7 blocks away, outside it.
		splash.setPos(p.add(7, 0, 1));
		owner.setPos(p.add(0, 0, 1));
		nagato.setNoGravity(true);
		destroyer.setNoGravity(true);
		northern.setNoGravity(true);
		ally.setNoGravity(true);
		target.setNoGravity(true);
		splash.setNoGravity(true);
		nagato.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		nagato.setMarried(true);
		nagato.setGrudge(100);
		nagato.setAmmo(100);
		nagato.setHeavyAmmo(100);
		nagato.trainLevels(69);
		nagato.setMorale(3100);
		helper.getLevel().addFreshEntity(nagato);
		helper.getLevel().addFreshEntity(destroyer);
		helper.getLevel().addFreshEntity(northern);
		helper.getLevel().addFreshEntity(ally);
		// The expected morale gain is counted from the world with the same filter, not fixed at
		// the three fixtures. Any matching ship in range is included, and class id 31 is matched
		// as it stands.
		var moraleCandidates = helper.getLevel().getEntitiesOfClass(
				PlayableShipEntity.class, nagato.getBoundingBox().inflate(16, 12, 16), ship ->
						ship != nagato && (ship.definition().shipClass() == ShipClass.DESTROYER
								|| ship.definition().legacyClassId() == 31));
		var moraleBefore = nagato.getMorale();
		var moraleCount = nagato.applyDestroyerMorale();
		var moraleEvidence = "count=" + moraleCount + ", before=" + moraleBefore
				+ ", after=" + nagato.getMorale() + ", candidates=" + moraleCandidates.stream()
				.map(ship -> ship.getType().toShortString() + ":" + ship.getUUID()
						+ ":" + ship.position()
						+ ":registered=" + (helper.getLevel().getEntity(ship.getUUID()) == ship)
						+ ":fixture=" + (ship == destroyer || ship == northern || ship == ally))
				.toList();
		LogUtils.getLogger().info("NAGATO_MORALE_FIXTURE {}", moraleEvidence);
		// Each counted ship adds 150 morale. With exactly the two fixture candidates, 3100 becomes
		// 3400.
		helper.assertTrue(moraleCount == moraleCandidates.size()
						&& nagato.getMorale() == moraleBefore + moraleCandidates.size() * 150,
				"Nagato did not gain 150 morale per nearby destroyer/Northern Princess: "
						+ moraleEvidence);
		// Two means Nagato and the same-owner ally. The unowned destroyer and Northern Hime must
		// be excluded.
		helper.assertTrue(nagato.applyStrengthAura() == 2, "Nagato did not buff self and same-owner ally");
		var strength = ally.getEffect(MobEffects.DAMAGE_BOOST);
		helper.assertTrue(strength != null && strength.getDuration() == 120
				&& strength.getAmplifier() == 1, "Nagato level-70 Strength aura differs from legacy");
		helper.getLevel().addFreshEntity(target);
		helper.getLevel().addFreshEntity(splash);
		var ammo = nagato.getHeavyAmmo();
		var grudge = nagato.getGrudge();
		var splashHealth = splash.getHealth();
		var allyHealth = ally.getHealth();
		// The first three heavy attacks only charge and return false. Each one advances the phase
		// by exactly one.
		for (var phase = 1; phase <= 3; phase++) {
			helper.assertTrue(!nagato.fireSpecialAttack(AttackType.HEAVY_SHELL, target)
							&& nagato.apPhase() == phase,
					"Nagato AP fist charge phase did not advance exactly once");
		}
		helper.assertTrue(nagato.fireSpecialAttack(AttackType.HEAVY_SHELL, target)
						&& nagato.apPhase() == 0,
				"Nagato AP fist did not strike and reset on phase four");
		// Grudge items dropped by the strike are tracked so the batch cleanup removes them too.
		helper.getLevel().getEntitiesOfClass(ItemEntity.class,
				nagato.getBoundingBox().inflate(12),
				drop -> drop.getItem().is(ModItems.GRUDGE.get()))
				.forEach(drop -> MovementFixtureCleanup.track(helper.getLevel(), "nagato", drop));
		// Four phases at one heavy-attack cost each give 16 heavy ammo (4 per phase) and 32 grudge
		// (8 per phase).
		helper.assertTrue(nagato.getHeavyAmmo() == ammo - 16
				&& nagato.getGrudge() == grudge - 32,
				"Nagato AP fist did not consume one heavy-attack cost per phase");
		helper.assertTrue(splash.getHealth() < splashHealth, "Nagato AP fist did not apply its 3.5-block half-damage area");
		helper.assertTrue(ally.getHealth() == allyHealth, "Nagato AP fist damaged same-owner ally");
		nagato.discard();
		destroyer.discard();
		northern.discard();
		ally.discard();
		target.discard();
		splash.discard();
		owner.discard();
		helper.succeed();
	}

	/**
	 * Removes everything tracked under "nagato" once the batch ends, including fixtures left by a
	 * failed test.
	 */
	@AfterBatch(batch = "nagato")
	public static void cleanupNagato(ServerLevel level) {
		MovementFixtureCleanup.finishBatch(level, "nagato");
	}

    /**
     * Every check below runs synchronously in this method and ends in helper.succeed(), so the
     * 40-tick timeout only matters if an assertion path stalls.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "submarine_u511", skyAccess = true)
    public static void u511ConcealmentAndFastTorpedoLightAttackWorkInWorld(GameTestHelper helper) {
        SubmarineU511Entity ship = ModEntities.SUBMARINE_U511.get().create(helper.getLevel());
        SubmarineU511MobEntity mob = ModEntities.SUBMARINE_U511_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        // EntityType.create can return null, so a missing fixture fails here with a clear message
        // rather than as a later NullPointerException.
        if (ship == null || mob == null || target == null) throw new AssertionError("Failed to create U-511 fixture");
        // Fixtures float three blocks above the structure origin with gravity off, so nothing
        // falls or drifts between placement and the checks.
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        // The owner stands one block from the ship, close enough to count as nearby for
        // concealment; the target sits eight blocks out along x.
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0)); target.setPos(p.add(8.0, 0.0, 0.0)); owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ship.setMarried(true); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        // trainLevels(34) lifts the ship to level 35, the level that the expected durations below
        // are keyed to.
        ship.trainLevels(34);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob); helper.getLevel().addFreshEntity(target);

        helper.assertTrue(ship.combatTargetProfile().submerged(), "U-511 was not exposed to anti-submarine targeting");
        // A count of 2 means the ship and its married owner. The hostile mob two blocks away has
        // no owner and must not be counted.
        helper.assertTrue(ship.applyConcealment() == 2, "U-511 did not conceal self and nearby married owner");
        MobEffectInstance selfEffect = ship.getEffect(MobEffects.INVISIBILITY);
        MobEffectInstance ownerEffect = owner.getEffect(MobEffects.INVISIBILITY);
        helper.assertTrue(selfEffect != null && ownerEffect != null
                && selfEffect.getDuration() == 75 && ownerEffect.getDuration() == 75,
                "U-511 level-35 concealment duration differs from legacy");

        // Ammo and grudge are captured just before firing so the check after it compares exact
        // deltas: one ammo and four grudge per light attack.
        int ammo = ship.getAmmo();
        int grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_u511", ship,
                () -> helper.assertTrue(ship.fireLightAttack(target), "U-511 failed to launch its light-attack torpedo"));
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4,
                "U-511 light torpedo consumed the wrong resources");
        helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 1,
                "U-511 light attack did not use a TorpedoEntity");
        helper.assertTrue(mob.applyConcealment() == 0, "Hostile U-511 inherited marriage concealment");

        ship.discard(); mob.discard(); target.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "submarine_ro500", skyAccess = true)
    public static void ro500ConcealmentAndFastTorpedoLightAttackWorkInWorld(GameTestHelper helper) {
        SubmarineRo500Entity ship = ModEntities.SUBMARINE_RO500.get().create(helper.getLevel());
        SubmarineRo500MobEntity mob = ModEntities.SUBMARINE_RO500_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null) throw new AssertionError("Failed to create Ro-500 fixture");
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0)); target.setPos(p.add(8.0, 0.0, 0.0)); owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ship.setMarried(true); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        ship.trainLevels(34);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob); helper.getLevel().addFreshEntity(target);

        helper.assertTrue(ship.combatTargetProfile().submerged(), "Ro-500 was not exposed to anti-submarine targeting");
        helper.assertTrue(ship.applyConcealment() == 2, "Ro-500 did not conceal self and nearby married owner");
        MobEffectInstance selfEffect = ship.getEffect(MobEffects.INVISIBILITY);
        MobEffectInstance ownerEffect = owner.getEffect(MobEffects.INVISIBILITY);
        helper.assertTrue(selfEffect != null && ownerEffect != null
                && selfEffect.getDuration() == 75 && ownerEffect.getDuration() == 75,
                "Ro-500 level-35 concealment duration differs from legacy");

        int ammo = ship.getAmmo();
        int grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_ro500", ship,
                () -> helper.assertTrue(ship.fireLightAttack(target), "Ro-500 failed to launch its light-attack torpedo"));
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4,
                "Ro-500 light torpedo consumed the wrong resources");
        helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 1,
                "Ro-500 light attack did not use a TorpedoEntity");
        helper.assertTrue(mob.applyConcealment() == 0, "Hostile Ro-500 inherited marriage concealment");

        // At scale level three the hostile Ro-500 box is 1.5 wide and 5.6 tall; floats are
        // compared with a 0.001 tolerance.
        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                        && Math.abs(mob.getBbWidth() - 1.5F) < 0.001F
                        && Math.abs(mob.getBbHeight() - 5.6F) < 0.001F,
                "Hostile Ro-500 scale level three dimensions differ from legacy");
        CompoundTag saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        // Resetting to 0 between save and load proves the restored 3 came from the tag and not
        // from leftover state.
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Ro-500 scale level was not persisted");

        ship.discard(); mob.discard(); target.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40,
            batch = "submarine_hime", skyAccess = true)
    public static void submarineHimeDoubleTorpedoConcealmentAndMountWorkInWorld(
            GameTestHelper helper) {
        SubmarineHimeEntity ship = ModEntities.SUBMARINE_HIME.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || target == null) throw new AssertionError("Failed to create Submarine Princess fixture");
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); target.setPos(p.add(8.0, 0.0, 0.0)); owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ship.setMarried(true); ship.setGrudge(100);
        ship.setAmmo(100); ship.setHeavyAmmo(100); ship.trainLevels(34);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target);

        helper.assertTrue(ship.applyConcealment() == 2, "Submarine Princess did not conceal self and married owner");
        // At level 35 the duration is 115 ticks, which is the 80-tick base plus 35.
        helper.assertTrue(ship.getEffect(MobEffects.INVISIBILITY).getDuration() == 115
                        && owner.getEffect(MobEffects.INVISIBILITY).getDuration() == 115,
                "Submarine Princess level-35 concealment does not use the legacy 80-tick base");

        int ammo = ship.getAmmo();
        int grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_hime", ship,
                () -> helper.assertTrue(ship.fireLightAttack(target),
                        "Submarine Princess failed to fire its paired torpedoes"));
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4,
                "Submarine Princess paired torpedoes did not consume one light-attack cost");
        // The paired shot spawns two torpedoes but, as checked above, charges only one
        // light-attack cost.
        helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 2,
                "Submarine Princess light attack did not create two owned torpedoes");

        // Grudge is kept at least 1 before the rigging is summoned, so this step does not depend
        // on how much the torpedo shot consumed.
        ship.setGrudge(Math.max(1, ship.getGrudge()));
        ship.summonRigging();
        helper.assertTrue(ship.seatedOnHimeMount()
                        && ship.riggingHealth() == ship.riggingMaxHealth(),
                "Submarine Princess did not take her SuH rigging");
        CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        // The rigging durability must round-trip under the "HimeRiggingHealth" key with the same
        // value it had at summon time, which was full health.
        helper.assertTrue(saved.getFloat("HimeRiggingHealth") == ship.riggingHealth(),
                "Submarine Princess rigging durability was not persisted");

        ship.discard(); target.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40,
            batch = "yamato", skyAccess = true)
    public static void yamatoChargedBeamAuraAndMobScaleWorkInWorld(
            GameTestHelper helper) {
        YamatoEntity ship = ModEntities.YAMATO.get().create(helper.getLevel());
        YamatoMobEntity mob = ModEntities.YAMATO_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null || ally == null) {
            throw new AssertionError("Failed to create Yamato fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0));
        target.setPos(p.add(8.0, 0.0, 0.0)); ally.setPos(p.add(2.0, 0.0, 0.0));
        owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID());
        // trainLevels(69) puts Yamato at level 70, the level the aura durations and amplifiers
        // below are checked against.
        ship.setMarried(true); ship.trainLevels(69); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally);

        // The count is Yamato plus the Inazuma ally that shares her owner. The player owner and
        // the hostile mob are not counted.
        helper.assertTrue(ship.applyDefensiveAura() == 2,
                "Yamato did not buff all same-owner ships including herself");
        MobEffectInstance resistance = ally.getEffect(MobEffects.DAMAGE_RESISTANCE);
        MobEffectInstance fireResistance = ally.getEffect(MobEffects.FIRE_RESISTANCE);
        helper.assertTrue(resistance != null && fireResistance != null
                        && resistance.getDuration() == 120 && resistance.getAmplifier() == 1
                        && fireResistance.getDuration() == 120 && fireResistance.getAmplifier() == 1,
                "Yamato level-70 defensive aura differs from legacy");
        helper.assertTrue(mob.applyDefensiveAura() == 0,
                "Hostile Yamato inherited the marriage defensive aura");

        int ammo = ship.getAmmo();
        int heavyAmmo = ship.getHeavyAmmo();
        int grudge = ship.getGrudge();
        // The heavy cannon is two-step. The first input only charges (returns false, phase 1), and
        // the second fires the beam and returns to phase 0.
        helper.assertTrue(!ship.fireSpecialAttack(AttackType.HEAVY_SHELL, target) && ship.cannonPhase() == 1,
                "Yamato cannon did not enter its charge phase");
        helper.assertTrue(ship.fireSpecialAttack(AttackType.HEAVY_SHELL, target) && ship.cannonPhase() == 0,
                "Yamato cannon did not fire and reset on its second input");
        // Each of the two inputs pays one heavy cost of 4 heavy ammo and 8 grudge, giving 8 and 16
        // in total. Light ammo is untouched.
        helper.assertTrue(ship.getHeavyAmmo() == heavyAmmo - 8 && ship.getAmmo() == ammo
                        && ship.getGrudge() == grudge - 16,
                "Yamato cannon did not consume one heavy-attack cost per input");
        helper.assertTrue(ownedProjectiles(helper, ship, YamatoBeamEntity.class) == 1,
                "Yamato cannon did not create one owned beam projectile");

        // At scale level three the hostile Yamato box is 2.3 wide and 8.4 tall.
        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                        && Math.abs(mob.getBbWidth() - 2.3F) < 0.001F
                        && Math.abs(mob.getBbHeight() - 8.4F) < 0.001F,
                "Hostile Yamato scale level three dimensions differ from legacy");
        CompoundTag saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Yamato scale level was not persisted");

        ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40,
            batch = "carrier_kaga", skyAccess = true)
    public static void kagaAirGroupVariantsJumpAuraAndMobScaleWorkInWorld(
            GameTestHelper helper) {
        CarrierKagaEntity ship = ModEntities.CARRIER_KAGA.get().create(helper.getLevel());
        CarrierKagaMobEntity mob = ModEntities.CARRIER_KAGA_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null || ally == null) {
            throw new AssertionError("Failed to create Kaga fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0));
        target.setPos(p.add(8.0, 0.0, 0.0)); ally.setPos(p.add(2.0, 0.0, 0.0));
        owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID());
        // trainLevels(84) puts Kaga at level 85, the level both air-group capacities are checked
        // at.
        ship.setMarried(true); ship.trainLevels(84); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally);
        // One aiStep runs before the capacities are read; the expected values of 59 and 29 assume
        // it has run.
        ship.aiStep();
        // The light group grows at 0.4 per level and the heavy group at 0.2 per level, so the
        // light capacity climbs twice as fast.
        helper.assertTrue(ship.aircraft().capacity() == 59,
                "Kaga level-85 air group does not include base, generic and 0.4-per-level growth");
        helper.assertTrue(ship.heavyAircraft().capacity() == 29,
                "Kaga level-85 heavy air group does not include generic and 0.2-per-level growth");
        helper.assertTrue(ship.applyJumpAura() == 2,
                "Kaga did not buff all same-owner ships including herself");
        MobEffectInstance jump = ally.getEffect(MobEffects.JUMP);
        helper.assertTrue(jump != null && jump.getDuration() == 135 && jump.getAmplifier() == 1,
                "Kaga level-85 Jump Boost aura differs from legacy");
        helper.assertTrue(mob.applyJumpAura() == 0, "Hostile Kaga inherited the marriage aura");

        runTrackedAttack(helper, "carrier_kaga", ship,
                () -> helper.assertTrue(ship.launchAircraft(target, false) && ship.launchAircraft(target, true),
                "Kaga failed to launch both light and heavy aircraft"));
        // Planes are collected within 16 blocks and matched by identity on their owner, so only
        // this ship's aircraft count. They are kept for removal at the end.
        List<CarrierAircraftEntity> aircraft = helper.getLevel().getEntitiesOfClass(
                CarrierAircraftEntity.class, ship.getBoundingBox().inflate(16.0), plane -> plane.getOwner() == ship);
        helper.assertTrue(aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_ZERO)
                        && aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_T),
                "Kaga did not use Zero for light and T for heavy aircraft");

        // Another 15 levels takes Kaga from 85 to 100, where an aircraft impact starts applying
        // Hunger: 200 ticks at amplifier 0.
        ship.trainLevels(15);
        ship.onCombatImpact(AttackType.AIRCRAFT, target);
        MobEffectInstance hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 200 && hunger.getAmplifier() == 0,
                "Kaga level-100 aircraft impact did not apply the legacy Hunger effect");
        // The ship's Hunger is cleared first so the next check reads only the effect applied by
        // the hostile mob.
        target.removeEffect(MobEffects.HUNGER);

        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                        && Math.abs(mob.getBbWidth() - 2.4F) < 0.001F
                        && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F,
                "Hostile Kaga scale level three dimensions differ from legacy");
        // The scale-three mob applies stronger Hunger than the level-100 ship: 250 ticks at
        // amplifier 1.
        mob.onCombatImpact(AttackType.AIRCRAFT, target);
        hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 250
                        && hunger.getAmplifier() == 1,
                "Hostile Kaga scale-three aircraft impact differs from legacy Hunger values");
        CompoundTag saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Kaga scale level was not persisted");

        // The launched aircraft are separate entities, so they are discarded along with the
        // fixtures.
        aircraft.forEach(Entity::discard); ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard();
        helper.succeed();
    }

    /**
     * Each ship has its own batch, and each test must finish within 40 ticks. The ship's state is
     * driven by direct calls rather than by waiting on ticks.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "carrier_akagi", skyAccess = true)
    public static void akagiAirGroupVariantsEffectsAndMobScaleWorkInWorld(GameTestHelper helper) {
        // EntityType.create may return null. The check below turns a null into a clear fixture
        // error instead of a later NullPointerException.
        CarrierAkagiEntity ship = (CarrierAkagiEntity) ((EntityType) ModEntities.CARRIER_AKAGI.get()).create(helper.getLevel());
        CarrierAkagiMobEntity mob = (CarrierAkagiMobEntity) ((EntityType) ModEntities.CARRIER_AKAGI_MOB.get()).create(helper.getLevel());
        AbyssalDestroyerIEntity target = (AbyssalDestroyerIEntity) ((EntityType) ModEntities.ABYSSAL_DESTROYER_I.get()).create(helper.getLevel());
        InazumaEntity ally = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null || ally == null) {
            throw new AssertionError("Failed to create Akagi fixture");
        }

        // Entities spawn three blocks above the centre of the origin block. With gravity off
        // below, they stay at these exact offsets for the distance-based checks.
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        mob.setPos(p.add(0, 0, 2));
        target.setPos(p.add(8, 0, 0));
        ally.setPos(p.add(2, 0, 0));
        owner.setPos(p.add(1, 0, 0));
        ship.setNoGravity(true);
        mob.setNoGravity(true);
        target.setNoGravity(true);
        ally.setNoGravity(true);
        // Only the ship and the ally share the player's UUID. The mob and the target stay unowned,
        // which the aura counts below depend on.
        ship.setOwnerUUID(owner.getUUID());
        ally.setOwnerUUID(owner.getUUID());
        ship.setMarried(true);
        ship.setGrudge(100);
        ship.setAmmo(100);
        ship.setHeavyAmmo(100);
        ship.trainLevels(99);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(ally);
        ship.aiStep();

        helper.assertTrue(ship.aircraft().capacity() == 56,
            "Akagi level-100 air group does not include base, generic and 0.28-per-level growth");
        helper.assertTrue(ship.heavyAircraft().capacity() == 32,
            "Akagi level-100 heavy air group does not include generic and 0.18-per-level growth");
        // A count of 2 is Akagi plus the same-owner ally. The unowned target and mob must not be
        // counted.
        helper.assertTrue(ship.applyJumpAura() == 2,
            "Akagi did not buff all same-owner ships including herself");
        MobEffectInstance jump = ally.getEffect(MobEffects.JUMP);
        helper.assertTrue(jump != null && jump.getDuration() == 150 && jump.getAmplifier() == 1,
            "Akagi level-100 Jump Boost aura differs from legacy");
        // The hostile Akagi has no owner and no marriage, so her aura must reach nobody.
        helper.assertTrue(mob.applyJumpAura() == 0,
            "Hostile Akagi inherited the marriage aura");
        runTrackedAttack(helper, "carrier_akagi", ship, () ->
            helper.assertTrue(ship.launchAircraft(target, false) && ship.launchAircraft(target, true),
                "Akagi failed to launch both light and heavy aircraft"));
        // The owner filter keeps only this ship's planes. The 16-block inflation covers the target
        // placed 8 blocks away.
        List<CarrierAircraftEntity> aircraft = helper.getLevel().getEntitiesOfClass(
            CarrierAircraftEntity.class, ship.getBoundingBox().inflate(16),
            plane -> plane.getOwner() == ship);
        helper.assertTrue(aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_ZERO)
            && aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_T),
            "Akagi did not use Zero for light and T for heavy aircraft");
        ship.onCombatImpact(AttackType.AIRCRAFT, target);
        MobEffectInstance hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 200 && hunger.getAmplifier() == 0,
            "Akagi level-100 aircraft impact differs from legacy Hunger values");
        // The ship's Hunger is cleared so that the next read shows only the mob's impact, not an
        // effect left over from the ship.
        target.removeEffect(MobEffects.HUNGER);

        // At scale 3 the box should be 0.8 * 3 = 2.4 wide and 2.5 * 3 = 7.5 high. Floats are
        // compared within 0.001.
        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                && Math.abs(mob.getBbWidth() - 0.8F * 3F) < 0.001F
                && Math.abs(mob.getBbHeight() - 2.5F * 3F) < 0.001F,
            "Hostile Akagi scale level three dimensions differ from legacy");
        mob.onCombatImpact(AttackType.AIRCRAFT, target);
        hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 250 && hunger.getAmplifier() == 1,
            "Hostile Akagi scale-three aircraft impact differs from legacy Hunger values");
        // The scale is reset to 0 between save and load, so reading 3 afterwards proves the value
        // came from the tag.
        var saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Akagi scale level was not persisted");

        helper.assertTrue(SmallConstructionRecipes.CARRIER_AKAGI.outputStack()
            .is(ModItems.CARRIER_AKAGI_SPAWN_EGG.get()),
            "Akagi construction does not output its spawn egg");

        // Everything spawned is discarded so no entities remain in the shared level for later
        // tests.
        aircraft.forEach(Entity::discard);
        ship.discard();
        mob.discard();
        target.discard();
        ally.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "ca_hime", skyAccess = true)
    public static void caHimeNightCombatMobilityAndPushWorkInWorld(GameTestHelper helper) {
        CAHimeEntity ship = (CAHimeEntity) ((EntityType) ModEntities.CA_HIME.get()).create(helper.getLevel());
        InazumaEntity target = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create Heavy Cruiser Princess fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(0, 0, 2));
        owner.setPos(p.add(1, 0, 0));
        ship.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ship.setMarried(true);
        ship.setGrudge(100);
        ship.trainLevels(99);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);

        // Day time belongs to the whole level, so the old value is kept and written back at the
        // end.
        long oldTime = helper.getLevel().getDayTime();
        // 18000 is midnight. Sky darkness is otherwise refreshed only on a tick, so it is
        // recomputed at once for the night checks.
        helper.getLevel().setDayTime(18000L);
        helper.getLevel().updateSkyBrightness();
        helper.assertTrue(ship.applyNightMobility() == 2,
            "Heavy Cruiser Princess night marriage mobility did not apply");
        MobEffectInstance speed = ship.getEffect(MobEffects.MOVEMENT_SPEED);
        MobEffectInstance jump = ship.getEffect(MobEffects.JUMP);
        helper.assertTrue(speed != null && speed.getDuration() == 150 && speed.getAmplifier() == 2
                && jump != null && jump.getDuration() == 150 && jump.getAmplifier() == 2,
            "Heavy Cruiser Princess level-100 night mobility differs from legacy");
        CombatRates nightRates = ship.combatRates();
        helper.assertTrue(Math.abs(nightRates.critical() - 0.25D) < 1.0E-9D
                && Math.abs(nightRates.doubleHit() - 0.20D) < 1.0E-9D
                && Math.abs(nightRates.tripleHit() - 0.20D) < 1.0E-9D,
            "Heavy Cruiser Princess corrected night CRI/DHIT/THIT bonuses are not each ten percent");
        helper.assertTrue(ship.tryStartPushTarget(target),
            "Heavy Cruiser Princess rejected a valid push target");
        // Yaw 0 faces +Z, where the target sits 2 blocks away. This fixes the push direction
        // before the single step.
        ship.setYRot(0F);
        ship.aiStep();
        // After one step the push must be finished, with the target moving upward at 0.5 or more.
        helper.assertTrue(!ship.isSeekingPushTarget() && target.getDeltaMovement().y >= 0.5D,
            "Heavy Cruiser Princess did not launch the nearby push target upward");
        helper.assertTrue(SmallConstructionRecipes.CA_HIME.outputStack()
            .is(ModItems.CA_HIME_SPAWN_EGG.get()),
            "Heavy Cruiser Princess construction does not output its spawn egg");
        helper.getLevel().setDayTime(oldTime);
        ship.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    // The three ships share the world's time of day, so their ring-switch checks run one after another in one test.
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "ring_time", skyAccess = true)
    public static void ringEffectsOfTimeOfDayNeedOnlyTheSwitchAndScaleWithLevel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BattleshipRuEntity ru = (BattleshipRuEntity) ((EntityType) ModEntities.BATTLESHIP_RU.get()).create(level);
        HeavyCruiserNeEntity ne = (HeavyCruiserNeEntity) ((EntityType) ModEntities.HEAVY_CRUISER_NE.get()).create(level);
        CAHimeEntity hime = (CAHimeEntity) ((EntityType) ModEntities.CA_HIME.get()).create(level);
        if (ru == null || ne == null || hime == null) {
            throw new AssertionError("Failed to create the ring effect fixtures");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        // All three ships share one spot and 139 trained levels. The level-based amplifiers below
        // read getShipLevel() rather than assuming a value.
        for (var ship : new PlayableShipEntity[] {ru, ne, hime}) {
            ship.setPos(p);
            ship.setNoGravity(true);
            ship.trainLevels(139);
            level.addFreshEntity(ship);
        }
        // Any change to the time must be undone before succeed, because other batches run in the
        // same level.
        long oldTime = level.getDayTime();

        // 6000 is noon. The sky darkness is refreshed so the daylight check sees day immediately.
        level.setDayTime(6000L);
        level.updateSkyBrightness();

        // With the switch off, nothing must be returned and no Luck must be applied, even in full
        // daylight.
        ru.setRingEffectEnabled(false);
        helper.assertTrue(ru.applyDaylightLuck() == 0 && !ru.hasEffect(MobEffects.LUCK),
                "Ru got her luck with the ring-effect switch off");
        // Ru is neither owned nor married here, so the switch alone must be enough.
        ru.setRingEffectEnabled(true);
        helper.assertTrue(ru.applyDaylightLuck() == 1,
                "Ru did not get her daytime luck while unmarried");
        MobEffectInstance luck = ru.getEffect(MobEffects.LUCK);
        // Amplifier is level / 140 with integer division, e.g. level 140 gives 1 and level 139
        // gives 0.
        helper.assertTrue(luck != null && luck.getDuration() == 150
                        && luck.getAmplifier() == ru.getShipLevel() / 140,
                "Ru's luck differs from legacy: 150 ticks, level / 140");
        level.setDayTime(18000L);
        level.updateSkyBrightness();
        helper.assertTrue(ru.applyDaylightLuck() == 0,
                "Ru got her daytime luck at night");

        // The sky is still at midnight from the Ru night check, and this Princess is unmarried.
        hime.setRingEffectEnabled(true);
        helper.assertTrue(hime.applyNightMobility() == 2,
                "An unmarried Heavy Cruiser Princess did not get her night mobility");

        ne.setRingEffectEnabled(false);
        // tickCount is pinned to the same value before both steps, so the two runs differ only in
        // the ring switch.
        ne.tickCount = 128;
        ne.aiStep();
        helper.assertTrue(!ne.hasEffect(MobEffects.MOVEMENT_SPEED),
                "Ne got her night speed with the ring-effect switch off");
        ne.setRingEffectEnabled(true);
        ne.tickCount = 128;
        ne.aiStep();
        MobEffectInstance speed = ne.getEffect(MobEffects.MOVEMENT_SPEED);
        MobEffectInstance jump = ne.getEffect(MobEffects.JUMP);
        // At level 140 this would be speed 140 / 70 = 2 and jump 140 / 60 = 2, using integer
        // division.
        helper.assertTrue(speed != null && speed.getAmplifier() == ne.getShipLevel() / 70
                        && jump != null && jump.getAmplifier() == ne.getShipLevel() / 60,
                "Ne's night effects differ from legacy: speed level / 70, jump level / 60");

        level.setDayTime(oldTime);
        ru.discard();
        ne.discard();
        hime.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "atago", skyAccess = true)
    public static void atagoSlowBlackHoleAndMobScaleWorkInWorld(GameTestHelper helper) {
        AtagoEntity ship = (AtagoEntity) ((EntityType) ModEntities.ATAGO.get()).create(helper.getLevel());
        AtagoMobEntity mob = (AtagoMobEntity) ((EntityType) ModEntities.ATAGO_MOB.get()).create(helper.getLevel());
        InazumaEntity target = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null) {
            throw new AssertionError("Failed to create Atago fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(2, 0, 0));
        mob.setPos(p.add(5, 0, 0));
        ship.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ship.trainLevels(99);
        ship.setMarried(true);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(mob);

        // A heavy-shell impact is enough for the slow. The gravity-well check below expects no
        // field from this call.
        runTrackedAttack(helper, "atago", ship, () -> ship.onCombatImpact(AttackType.HEAVY_SHELL, target));
        MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        helper.assertTrue(slow != null && slow.getDuration() == 200 && slow.getAmplifier() == 1,
            "Atago level-100 impact slow differs from legacy");
        // A generic impact must not spawn a gravity well; only a missile detonation does.
        List<BlackHoleEntity> fields = helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class,
            target.getBoundingBox().inflate(1), field -> ownsBlackHole(field, ship));
        helper.assertTrue(fields.isEmpty(),
            "An impact callback created a gravity well before a missile detonated");
        mob.setScaleLevel(3);
        // Hostile Atago at scale 3 is 1.7 wide and 7.0 high, within 0.001.
        helper.assertTrue(Math.abs(mob.getBbWidth() - 1.7F) < 0.001F
                && Math.abs(mob.getBbHeight() - 7.0F) < 0.001F,
            "Hostile Atago scale-three dimensions differ from legacy");

        helper.assertTrue(SmallConstructionRecipes.ATAGO.outputStack()
            .is(ModItems.ATAGO_SPAWN_EGG.get()),
            "Atago construction does not output its spawn egg");
        fields.forEach(Entity::discard);
        ship.discard();
        mob.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "takao", skyAccess = true)
    public static void takaoIdentitySlowBlackHoleAndOwnerExclusionWorkInWorld(GameTestHelper helper) {
        TakaoEntity ship = (TakaoEntity) ((EntityType) ModEntities.TAKAO.get()).create(helper.getLevel());
        TakaoMobEntity mob = (TakaoMobEntity) ((EntityType) ModEntities.TAKAO_MOB.get()).create(helper.getLevel());
        InazumaEntity target = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null) {
            throw new AssertionError("Failed to create Takao fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(2, 0, 0));
        mob.setPos(p.add(5, 0, 0));
        ship.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ship.trainLevels(99);
        ship.setMarried(true);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(mob);

        runTrackedAttack(helper, "takao", ship, () -> ship.onCombatImpact(AttackType.HEAVY_SHELL, target));
        MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        List<BlackHoleEntity> takaoHoles = helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class,
            target.getBoundingBox().inflate(1), field -> ownsBlackHole(field, ship));
        helper.assertTrue(ship.definition().legacyClassId() == 59
                && slow != null && slow.getDuration() == 200 && slow.getAmplifier() == 1,
            "Takao identity or level-100 slow differs from legacy");
        helper.assertTrue(takaoHoles.isEmpty(), "Takao created a gravity well without a missile detonation");

        // The owner hits her own ship for 1 damage. The ship must not put Slowness on that player
        // in return.
        ship.hurt(ship.damageSources().playerAttack(owner), 1F);
        helper.assertTrue(!owner.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
            "Takao slowed her own owner despite legacy host exclusion");
        mob.setScaleLevel(2);
        // At scale 2 the height is 3.5 * 1.5 = 5.25 and the width is 1.3.
        helper.assertTrue(Math.abs(mob.getBbWidth() - 1.3F) < 0.001F
                && Math.abs(mob.getBbHeight() - 3.5F * 1.5F) < 0.001F,
            "Hostile Takao scale-two dimensions differ from legacy");
        helper.assertTrue(SmallConstructionRecipes.TAKAO.outputStack()
            .is(ModItems.TAKAO_SPAWN_EGG.get()),
            "Takao construction does not output its spawn egg");
        takaoHoles.forEach(Entity::discard);
        ship.discard();
        mob.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

	/**
	 * Verifies Atago/Takao missiles fix their trigger at launch and each create one field.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60, skyAccess = true, batch = "black_hole_missiles")
	public static void atagoAndTakaoMissilesCreateFieldAtDetonation(GameTestHelper helper) {
		// The entity type's create can return null, so every fixture is checked before use.
		AtagoEntity atago = ModEntities.ATAGO.get().create(helper.getLevel());
		TakaoEntity takao = ModEntities.TAKAO.get().create(helper.getLevel());
		AtagoMobEntity enemy = ModEntities.ATAGO_MOB.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (atago == null || takao == null || enemy == null) throw new AssertionError("Missing cruiser fixture");
		Vec3 start = helper.absolutePos(new BlockPos(2, 3, 2)).getCenter();
		atago.setPos(start);
		takao.setPos(start.add(12.0, 0.0, 0.0));
		// With AI and gravity off, the cruisers stay at their spawn points, which keeps the impact
		// points below fixed.
		atago.setNoAi(true); takao.setNoAi(true);
		atago.setNoGravity(true); takao.setNoGravity(true);
		atago.setOwnerUUID(owner.getUUID()); takao.setOwnerUUID(owner.getUUID());
		atago.trainLevels(99); takao.trainLevels(99);
		helper.getLevel().addFreshEntity(atago);
		helper.getLevel().addFreshEntity(takao);
		// Built before marriage, this missile must stay ordinary. It is checked again after
		// marriage to show its type is set when it is built.
		HeavyShellEntity ordinary = new HeavyShellEntity(helper.getLevel(), atago);
		helper.assertTrue(!ordinary.isBlackHoleMissile(), "Unmarried Atago used type 5");
		atago.setMarried(true); takao.setMarried(true);
		atago.setRingEffectEnabled(false);
		// Marriage alone is not enough: with the ring effect off, a new missile is ordinary.
		helper.assertTrue(!new HeavyShellEntity(helper.getLevel(), atago).isBlackHoleMissile(), "Disabled ring effect still used type 5");
		atago.setRingEffectEnabled(true);
		// Hostile Atago at scale level 2 gets type 5 without any owner or marriage, with black
		// hole level 150.
		enemy.setScaleLevel(2);
		helper.assertTrue(new HeavyShellEntity(helper.getLevel(), enemy).isBlackHoleMissile() && enemy.missileBlackHoleLevel() == 150,
			"Large hostile Atago lost her legacy type 5 missile");
		// Each impact point is at eye height, 8 blocks along +Z from its shooter, on the straight
		// +Z path that shoot() below gives the missile.
		Vec3 atagoImpact = new Vec3(atago.getX(), atago.getEyeY(), atago.getZ() + 8.0);
		Vec3 takaoImpact = new Vec3(takao.getX(), takao.getEyeY(), takao.getZ() + 8.0);
		HeavyShellEntity atagoMissile = new HeavyShellEntity(helper.getLevel(), atago);
		HeavyShellEntity takaoMissile = new HeavyShellEntity(helper.getLevel(), takao);
		for (HeavyShellEntity missile : List.of(atagoMissile, takaoMissile)) {
			missile.configure(10.0, 1.0, 16.0);
			missile.setNoGravity(true);
			missile.setPos(missile.getOwner().getX(), missile.getOwner().getEyeY(), missile.getOwner().getZ());
			// The owner is compared by identity to give each missile its own shooter's impact
			// point.
			missile.setImpactPoint(missile.getOwner() == atago ? atagoImpact : takaoImpact);
			missile.shoot(0.0, 0.0, 8.0, 1.5F, 0.0F);
			helper.getLevel().addFreshEntity(missile);
		}
		// Turning the ring effect back on must not change the ordinary missile built earlier.
		helper.assertTrue(atagoMissile.isBlackHoleMissile() && takaoMissile.isBlackHoleMissile() && !ordinary.isBlackHoleMissile(),
			"Missile type was not fixed at launch");
		// Turning the ring off makes a freshly built missile ordinary, so only the saved data can
		// restore type 5 here.
		atago.setRingEffectEnabled(false);
		HeavyShellEntity restored = new HeavyShellEntity(helper.getLevel(), atago);
		restored.readAdditionalSaveData(atagoMissile.saveWithoutId(new CompoundTag()));
		helper.assertTrue(restored.isBlackHoleMissile(), "Reloading an in-flight missile lost its type 5 effect");
		// These checks run every tick until they all pass or the 60-tick timeout ends the test.
		// Cleanup only happens on the passing tick.
		helper.succeedWhen(() -> {
			// An inflation of 24 blocks around Atago also covers Takao's field, which is 12 blocks
			// along X and 8 along Z away.
			List<BlackHoleEntity> fields = helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class, atago.getBoundingBox().inflate(24.0));
			List<BlackHoleEntity> a = fields.stream().filter(field -> ownsBlackHole(field, atago)).toList();
			List<BlackHoleEntity> t = fields.stream().filter(field -> ownsBlackHole(field, takao)).toList();
			// Exactly one field per owner, so a missile that spawns two fields, or none, fails.
			helper.assertTrue(a.size() == 1 && t.size() == 1, "Type 5 missiles did not each create one gravity well");
			// A squared distance under 1.0 means each field lies within one block of its impact
			// point.
			helper.assertTrue(a.get(0).position().distanceToSqr(atagoImpact) < 1.0 && t.get(0).position().distanceToSqr(takaoImpact) < 1.0,
				"Gravity wells did not appear at the missiles' impact points");
			// Lifetime and range are checked on Atago's field and pull force on Takao's. All three
			// expected values are the level-100 ones.
			helper.assertTrue(a.get(0).lifetime() == 32 && Math.abs(a.get(0).range() - 7.5) < 1.0E-6
				&& Math.abs(t.get(0).pullForce() - 0.195) < 1.0E-6, "Type 5 field parameters differ from legacy level 100");
			fields.forEach(Entity::discard); atagoMissile.discard(); takaoMissile.discard();
			atago.discard(); takao.discard(); enemy.discard(); owner.discard(); helper.succeed();
		});
	}

	/**
	 * Kongou is checked in a running world: a Weakness hit, a married Health Boost aura for
	 * same-owner ships, a scale-three hostile variant and the construction output.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "kongou")
	public static void kongouWeaknessHealthAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		KongouEntity ship = ModEntities.KONGOU.get().create(helper.getLevel());
		KongouMobEntity mob = ModEntities.KONGOU_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Kongou fixture");
		// Three blocks above the structure origin, with gravity off, the fixtures stay in place
		// for the whole test.
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		// Target and ally stand 2 and 1 blocks from the ship. Only the ally shares its owner, so
		// the aura count of 2 means the ship and the ally, not the ownerless target.
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		// Grudge, marriage and trained levels together give the level-100 married values the
		// assertions expect.
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance weak = target.getEffect(MobEffects.WEAKNESS);
		helper.assertTrue(weak != null && weak.getDuration() == 200 && weak.getAmplifier() == 1, "Kongou level-100 Weakness differs from legacy");
		helper.assertTrue(ship.applyHealthAura() == 2, "Kongou health aura did not select both same-owner ships");
		MobEffectInstance boost = ally.getEffect(MobEffects.HEALTH_BOOST);
		helper.assertTrue(boost != null && boost.getDuration() == 240 && boost.getAmplifier() == 0, "Kongou level-100 married health aura differs from legacy");
		// The Weakness left by Kongou is removed first, so the duration and amplifier read next
		// come only from the hostile hit.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.WEAKNESS); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		weak = target.getEffect(MobEffects.WEAKNESS);
		// At scale level 3 the hostile hit gives 230 ticks at amplifier 2, and the bounding box
		// becomes 2.4 wide by 7.5 tall.
		helper.assertTrue(weak != null && weak.getDuration() == 230 && weak.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F, "Hostile Kongou scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.KONGOU.outputStack().is(ModItems.KONGOU_SPAWN_EGG.get()), "Kongou construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

	/**
	 * This follows the Kongou test, with Poison on hit and a Saturation aura.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "hiei")
	public static void hieiPoisonSaturationAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		HieiEntity ship = ModEntities.HIEI.get().create(helper.getLevel());
		HieiMobEntity mob = ModEntities.HIEI_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Hiei fixture");
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance poison = target.getEffect(MobEffects.POISON);
		helper.assertTrue(poison != null && poison.getDuration() == 180 && poison.getAmplifier() == 1, "Hiei level-100 Poison differs from legacy");
		// Saturation is read before the aura, so the +1 it should add can be checked exactly.
		int oldFood = ally.foodState().saturation();
		helper.assertTrue(ship.applyHealthAura() == 2 && ally.foodState().saturation() == oldFood + 1, "Hiei married Saturation aura did not feed same-owner ships");
		// The earlier Poison is cleared so that only the hostile hit's effect is measured.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.POISON); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		poison = target.getEffect(MobEffects.POISON);
		helper.assertTrue(poison != null && poison.getDuration() == 230 && poison.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F, "Hostile Hiei scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.HIEI.outputStack().is(ModItems.HIEI_SPAWN_EGG.get()), "Hiei construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

	/**
	 * This follows the Kongou test, with Unluck on hit and a Luck aura.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "haruna")
	public static void harunaUnluckLuckAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		HarunaEntity ship = ModEntities.HARUNA.get().create(helper.getLevel());
		HarunaMobEntity mob = ModEntities.HARUNA_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Haruna fixture");
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance unluck = target.getEffect(MobEffects.UNLUCK);
		helper.assertTrue(unluck != null && unluck.getDuration() == 200 && unluck.getAmplifier() == 1,
			"Haruna level-100 Unluck differs from legacy");
		helper.assertTrue(ship.applyHealthAura() == 2, "Haruna Luck aura did not select both same-owner ships");
		MobEffectInstance luck = ally.getEffect(MobEffects.LUCK);
		helper.assertTrue(luck != null && luck.getDuration() == 200 && luck.getAmplifier() == 0,
			"Haruna level-100 married Luck aura differs from legacy");
		// The earlier Unluck is cleared, so the 250-tick, amplifier-2 reading comes from the
		// hostile hit alone.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.UNLUCK); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		unluck = target.getEffect(MobEffects.UNLUCK);
		helper.assertTrue(unluck != null && unluck.getDuration() == 250 && unluck.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F,
			"Hostile Haruna scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.HARUNA.outputStack().is(ModItems.HARUNA_SPAWN_EGG.get()), "Haruna construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

	/**
	 * This follows the Kongou test, with Blindness on hit and a Night Vision aura.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "kirishima")
	public static void kirishimaBlindnessNightVisionAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		KirishimaEntity ship = ModEntities.KIRISHIMA.get().create(helper.getLevel());
		KirishimaMobEntity mob = ModEntities.KIRISHIMA_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Kirishima fixture");
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance blindness = target.getEffect(MobEffects.BLINDNESS);
		helper.assertTrue(blindness != null && blindness.getDuration() == 150 && blindness.getAmplifier() == 0,
			"Kirishima level-100 Blindness differs from legacy");
		helper.assertTrue(ship.applyHealthAura() == 2, "Kirishima Night Vision aura did not select both same-owner ships");
		MobEffectInstance vision = ally.getEffect(MobEffects.NIGHT_VISION);
		helper.assertTrue(vision != null && vision.getDuration() == 200 && vision.getAmplifier() == 0,
			"Kirishima level-100 married Night Vision aura differs from legacy");
		// The earlier Blindness is cleared, so the 130-tick, amplifier-2 reading comes from the
		// hostile hit alone.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.BLINDNESS); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		blindness = target.getEffect(MobEffects.BLINDNESS);
		helper.assertTrue(blindness != null && blindness.getDuration() == 130 && blindness.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F,
			"Hostile Kirishima scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.KIRISHIMA.outputStack().is(ModItems.KIRISHIMA_SPAWN_EGG.get()),
			"Kirishima construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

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
                .is(ModItems.SUBMARINE_NEW_HIME_SPAWN_EGG.get()),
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
        var ship = hatch.apply(ModItems.INAZUMA_SPAWN_EGG.get(), "ship");
        helper.assertTrue(ship instanceof PlayableShipEntity owned
            && player.getUUID().equals(owned.getOwnerUUID()),
            "A spawn egg did not give the ship to the player who used it");
        // The first ship must be gone before the second hatch, because findFirst would otherwise
        // be able to return it again.
        ship.discard();
        var mob = hatch.apply(ModItems.INAZUMA_MOB_SPAWN_EGG.get(), "hostile ship");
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

    /** A sunk ship leaves her data in an egg that brings her back. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_egg", timeoutTicks = 200, skyAccess = true)
    public static void aSunkShipLeavesADataEggThatBringsHerBackLikeLegacy(GameTestHelper helper) {
        // The stone is the block the egg is used on below.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        var player = addFakePlayer(helper);
        player.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 4.5D)));

        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(4.5D, 2.0D, 4.5D));
        ship.setPos(spot);
        helper.getLevel().addFreshEntity(ship);
        ship.applyPersistentState(new ShipPersistentState(
                java.util.Optional.of(player.getUUID()), false, 700, 300, 100, true, 40, 250, 3100));
        // Slot 3 of the cargo and slot 0 of the equipment are checked again on the ship that comes
        // back.
        ship.cargo().setStackInSlot(3, new ItemStack(ModItems.GRUDGE.get(), 5));
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        ship.setCustomName(net.minecraft.network.chat.Component.literal("Nadeshiko"));

        sinkShip(helper, ship);
        // She sinks gradually before the egg appears.
        helper.runAfterDelay(1, () -> helper.assertTrue(!ship.isRemoved(),
                "The sunk ship vanished before her death time ran out"));
        // By tick 8 her death time has run out, while the check at tick 1 proves she did not
        // vanish at once.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(ship.isRemoved(), "The sunk ship never left the water");
            var eggs = eggsAround(helper, spot);
            helper.assertTrue(eggs.size() == 1, "A sunk ship should leave exactly one egg, found " + eggs.size());
            var egg = eggs.get(0);
            // The egg must hover and take no harm so that it stays where she sank.
            helper.assertTrue(egg.isInvulnerable() && egg.isNoGravity(), "The egg is not left hovering unharmed");

            var stack = egg.getItem();
            helper.assertTrue(stack.is(ModItems.INAZUMA_SPAWN_EGG.get()), "The egg is not her own class egg");
            var data = ShipEggs.data(stack);
            helper.assertTrue(data != null, "The egg carries no ship data");
            // Sinking takes exactly one level, so the level set in the persistent state comes back
            // one lower as 39.
            helper.assertTrue(data.getInt("ShipLevel") == 39, "Death did not take one level: " + data.getInt("ShipLevel"));
            // One experience level is asked per three ship levels, so level 39 asks 39 / 3 = 13.
            helper.assertTrue(ShipEggs.requiredLevels(data) == 13, "The egg does not ask one experience level per three ship levels");

            // The egg does not hatch without the levels it asks for.
            player.experienceLevel = 12;
            var ground = helper.absolutePos(new BlockPos(2, 1, 2));
            var hit = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(ground),
                    net.minecraft.core.Direction.UP, ground, false);
            // Only the copy is spent on use, so the stack of the egg on the ground stays as it
            // was.
            var held = stack.copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // 12 levels is one short of the 13 asked, so use must fail and leave the held stack at
            // a count of 1.
            var refused = held.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            helper.assertTrue(refused == InteractionResult.FAIL && held.getCount() == 1,
                    "An egg hatched without the experience levels it asks for");

            // With enough levels it hatches and the levels are paid.
            player.experienceLevel = 20;
            var accepted = held.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            helper.assertTrue(accepted.consumesAction() && held.isEmpty(), "The paid egg did not hatch");
            // Paying 13 of the 20 levels leaves 20 - 13 = 7.
            helper.assertTrue(player.experienceLevel == 7, "Hatching did not cost 13 levels: " + player.experienceLevel);

            PlayableShipEntity back = helper.getLevel().getEntitiesOfClass(PlayableShipEntity.class,
                    new net.minecraft.world.phys.AABB(ground).inflate(3.0D)).stream()
                    .filter(e -> e != ship).findFirst().orElse(null);
            helper.assertTrue(back != null, "No ship came back from the egg");
            helper.assertTrue(player.getUUID().equals(back.getOwnerUUID()), "She lost her owner");
            helper.assertTrue(back.getShipLevel() == 39 && back.isMarried(), "Level or marriage was lost");
            helper.assertTrue(back.cargo().getStackInSlot(3).is(ModItems.GRUDGE.get())
                    && back.cargo().getStackInSlot(3).getCount() == 5, "Her cargo was lost");
            helper.assertTrue(back.equipment().getStackInSlot(0).is(ModItems.FIVE_INCH_SINGLE_CANNON.get()), "Her equipment was lost");
            helper.assertTrue(back.hasCustomName() && "Nadeshiko".equals(back.getCustomName().getString()), "Her name was lost");
            // She comes back at full health, with no fuel, ammunition or experience.
            helper.assertTrue(back.getHealth() == back.getMaxHealth(), "She did not come back at full health");
            // Full health is kept, but fuel, ammunition and experience start again from zero.
            helper.assertTrue(back.getGrudge() == 0 && back.getAmmo() == 0 && back.getShipExperience() == 0,
                    "Fuel, ammunition or experience survived the sinking, which legacy did not keep");

            // Everything the test made is discarded so that it does not leak into later tests of
            // the batch.
            back.discard();
            eggs.forEach(Entity::discard);
            player.discard();
            helper.succeed();
        });
    }

    /** A sunk enemy ship may leave the ordinary egg of her class, and nothing else. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_egg", timeoutTicks = 200, skyAccess = true)
    public static void aSunkEnemyShipMayLeaveTheOrdinaryEggOfHerClassLikeLegacy(GameTestHelper helper) {
        var mob = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D));
        mob.setPos(spot);
        helper.getLevel().addFreshEntity(mob);

        // Roll the drop many times with a fixed seed.
        var random = net.minecraft.util.RandomSource.create(1L);
        var anyDrop = false;
        for (int i = 0; i < 200; i++) {
            // An empty stack means no drop on that roll.
            var drop = ShipEggs.hostileDrop(mob, random);
            if (!drop.isEmpty()) {
                anyDrop = true;
                helper.assertTrue(drop.is(ModItems.INAZUMA_SPAWN_EGG.get()),
                        "An enemy ship dropped something other than the ordinary egg of her class");
                helper.assertTrue(!ShipEggs.hasData(drop), "An enemy drop carried ship data");
            }
        }
        helper.assertTrue(anyDrop, "An enemy ship never dropped her egg in 200 rolls");

        // The enemy sinks too, and any egg she leaves is cleared after the eight ticks.
        sinkShip(helper, mob);
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(mob.isRemoved(), "The sunk enemy ship never left the water");
            eggsAround(helper, spot).forEach(Entity::discard);
            helper.succeed();
        });
    }

    /** Only enemy ships age out, and only after their age cap. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "boss_fleet", skyAccess = true)
    public static void enemyShipsDespawnAtTheirLegacyAgeAndOwnedShipsNeverDo(GameTestHelper helper) {
        var mob = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var owned = ModEntities.INAZUMA.get().create(helper.getLevel());

        // An ordinary enemy ship: Despawn_Minion (600), strictly after.
        mob.setScaleLevel(1);
        mob.tickCount = 600;
        // The argument is a squared distance of 1.0E6, that is 1000 blocks, so distance never
        // holds her back and only her age decides. The limit is strict: 600 keeps her and 601 lets
        // her go.
        helper.assertTrue(!mob.removeWhenFarAway(1.0E6D), "An enemy ship despawned before Despawn_Minion");
        mob.tickCount = 601;
        helper.assertTrue(mob.removeWhenFarAway(1.0E6D), "An enemy ship never became old enough to despawn");

        // A boss: Despawn_Boss (12000).
        mob.setScaleLevel(2);
        helper.assertTrue(!mob.removeWhenFarAway(1.0E6D), "A boss despawned at the minion age");
        mob.tickCount = 12000;
        helper.assertTrue(!mob.removeWhenFarAway(1.0E6D), "A boss despawned before Despawn_Boss");
        mob.tickCount = 12001;
        helper.assertTrue(mob.removeWhenFarAway(1.0E6D), "A boss never became old enough to despawn");

        // A player-side ship is never despawned, whatever her age.
        owned.tickCount = 1_000_000;
        helper.assertTrue(!owned.removeWhenFarAway(1.0E6D), "An owned or ownerless ship despawned");
        helper.succeed();
    }

    /**
     * A boss shows her health in a bar of her class colour — Inazuma pink with 10 notches —
     * that lives only as long as she does.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "boss_fleet", timeoutTicks = 100, skyAccess = true)
    public static void bossShipsShowAHealthBarInTheirLegacyColour(GameTestHelper helper) {
        var boss = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var small = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var kaga = ModEntities.CARRIER_KAGA_MOB.get().create(helper.getLevel());
        var owned = ModEntities.INAZUMA.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D));
        // All four share one spot, so the bar checks do not depend on where each one is.
        for (var ship : new PlayableShipEntity[]{boss, small, kaga, owned}) {
            ship.setPos(spot);
            helper.getLevel().addFreshEntity(ship);
        }
        boss.setScaleLevel(3);
        small.setScaleLevel(1);
        kaga.setScaleLevel(2);

        // Only the boss is stepped here, and the scale set above decides whether a bar exists.
        boss.aiStep();
        helper.assertTrue(small.bossEvent() == null && owned.bossEvent() == null,
                "An ordinary or owned ship has a boss bar");
        var bar = boss.bossEvent();
        helper.assertTrue(bar != null, "A scale 3 enemy ship has no boss bar");
        helper.assertTrue(bar.getColor() == BossEvent.BossBarColor.PINK
                        && bar.getOverlay() == BossEvent.BossBarOverlay.NOTCHED_10,
                "The boss bar is not the legacy pink NOTCHED_10 of the destroyer Inazuma");
        // Kaga's bar is blue.
        helper.assertTrue(kaga.bossEvent().getColor() == BossEvent.BossBarColor.BLUE, "Kaga's boss bar is not legacy blue");

        // The bar follows her health.
        helper.runAfterDelay(2, () -> {
            // Half health should bring the bar to 0.5.
            boss.setHealth(boss.getMaxHealth() * 0.5F);
            boss.aiStep();
        });
        // A small tolerance allows for her health changing between the ticks.
        helper.runAfterDelay(5, () -> {
            // The bar is read three ticks after the health change, and the 0.02 tolerance absorbs
            // any change to her health in between.
            helper.assertTrue(Math.abs(bar.getProgress() - 0.5F) < 0.02F,
                    "The boss bar does not follow her health: " + bar.getProgress()
                            + " health=" + boss.getHealth() + "/" + boss.getMaxHealth()
                            + " scale=" + boss.scaleLevel() + " tick=" + boss.tickCount);
            // And she leaves no bar behind her.
            boss.discard();
            // Discarding her must remove every watcher from the bar.
            helper.assertTrue(bar.getPlayers().isEmpty(), "The boss bar keeps watchers after she is gone");
            for (var other : new PlayableShipEntity[]{small, kaga, owned}) {
                other.discard();
            }
            helper.succeed();
        });
    }

    /**
     * A boss fleet is two bosses of scale 2 or 3 and four escorts of scale 0 or 1.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "boss_fleet", skyAccess = true)
    public static void aBossFleetSailsInWithBossesAndEscortsLikeLegacy(GameTestHelper helper) {
        var water = helper.absolutePos(new BlockPos(4, 1, 4));
        // The fleet is spawned around this water block, and the bosses are later counted around
        // it.
        helper.getLevel().setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());

        List<com.brirera.shincolle.entity.ShipEntity> fleet = com.brirera.shincolle.spawn.BossFleetSpawner.spawnFleet(
                helper.getLevel(), water, helper.getLevel().random);
        long bosses = fleet.stream().filter(com.brirera.shincolle.entity.ShipEntity::isBoss).count();
        // Escorts are whatever is not a boss, so the 2 and 4 check also fixes the fleet at six
        // ships.
        long escorts = fleet.size() - bosses;
        helper.assertTrue(bosses == 2 && escorts == 4, "A boss fleet should be 2 bosses and 4 escorts, got " + bosses + " and " + escorts);
        // Every fleet ship, escorts too, must be hostile.
        helper.assertTrue(fleet.stream().allMatch(ship -> ship instanceof net.minecraft.world.entity.monster.Enemy),
                "A boss fleet ship is not hostile");
        helper.assertTrue(fleet.stream().filter(com.brirera.shincolle.entity.ShipEntity::isBoss)
                        .allMatch(ship -> ship.scaleLevel() == 2 || ship.scaleLevel() == 3),
                "A boss is not of scale 2 or 3");
        helper.assertTrue(fleet.stream().filter(ship -> !ship.isBoss()).allMatch(ship -> ship.scaleLevel() <= 1),
                "An escort is not of scale 0 or 1");

        // The bosses near a fleet are counted.
        helper.assertTrue(com.brirera.shincolle.spawn.BossFleetSpawner.bossesNear(helper.getLevel(), water) == 2,
                "The bosses of the fleet are not counted around it");
        fleet.forEach(Entity::discard);
        helper.succeed();
    }

    /** Every enemy ship class has the stats of her size class. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_stats", skyAccess = true)
    public static void everyEnemyShipHasHerLegacySizeClassStats(GameTestHelper helper) {
        var classes = List.of(
                ModEntities.INAZUMA_MOB.get(), ModEntities.HIBIKI_MOB.get(), ModEntities.AKATSUKI_MOB.get(),
                ModEntities.IKAZUCHI_MOB.get(), ModEntities.SHIMAKAZE_MOB.get(), ModEntities.TENRYUU_MOB.get(),
                ModEntities.TATSUTA_MOB.get(), ModEntities.ATAGO_MOB.get(), ModEntities.TAKAO_MOB.get(),
                ModEntities.NAGATO_MOB.get(), ModEntities.YAMATO_MOB.get(), ModEntities.KONGOU_MOB.get(),
                ModEntities.HIEI_MOB.get(), ModEntities.HARUNA_MOB.get(), ModEntities.KIRISHIMA_MOB.get(),
                ModEntities.SUBMARINE_U511_MOB.get(), ModEntities.SUBMARINE_RO500_MOB.get(),
                ModEntities.CARRIER_KAGA_MOB.get(), ModEntities.CARRIER_AKAGI_MOB.get());
        // Each listed class needs a stats entry and each entry needs a listed class, so adding one
        // without the other fails here.
        helper.assertTrue(classes.size() == HostileShipStats.classIds().size(),
                "An enemy class has no stats or a stats entry has no enemy ship");
        for (var type : classes) {
            // Scales 0 to 3 cover escorts (0 and 1) and bosses (2 and 3).
            for (int scale = 0; scale <= 3; scale++) {
                var mob = (PlayableShipEntity) type.create(helper.getLevel());
                mob.setScaleLevel(scale);
                helper.getLevel().addFreshEntity(mob);
                // With no gravity she stays put while her stats are read.
                mob.setNoGravity(true);
                // One step applies her class and scale stats before anything is read.
                mob.aiStep();
                var stats = mob.hostileStats();
                var who = mob.definition().id() + " size " + scale;
                helper.assertTrue(stats != null && stats.equals(HostileShipStats.of(mob.definition().legacyClassId(), scale)),
                        who + " has no stats of her size class");
                // Max health is capped at 1024; damage is scaled so she takes it as if she had her full stat health.
                helper.assertTrue(Math.abs(mob.getMaxHealth() - Math.min(1024.0F, stats.health())) < 0.01F,
                        who + " health " + mob.getMaxHealth() + " should be " + stats.health() + " up to the 1024 cap");
                // Max health over the damage scale must give back the stat health. A stat health
                // of 2048 is capped to 1024 and scaled by 0.5, and 1024 / 0.5 = 2048.
                helper.assertTrue(Math.abs(mob.getMaxHealth() / mob.hostileDamageScale() - stats.health()) < 0.5F,
                        who + " does not take damage as if she had " + stats.health() + " health");
                helper.assertTrue(Math.abs(mob.getHealth() - mob.getMaxHealth()) < 0.01F, who + " does not start at full health");
                // Light, heavy and melee attack damage come from the stats.
                helper.assertTrue(Math.abs(mob.effectiveLightAttackDamage() - stats.attackLight()) < 0.001
                                && Math.abs(mob.effectiveAttackDamage(AttackType.HEAVY_SHELL) - stats.attackHeavy()) < 0.001
                                && Math.abs(mob.effectiveAttackDamage(AttackType.MELEE) - stats.melee()) < 0.001,
                        who + " attack damage is not the legacy value");
                // Defense comes from the stats.
                helper.assertTrue(Math.abs(mob.combatStats().defense() - stats.defense()) < 0.001,
                        who + " defense is not the legacy value");
                // Range and light attack delay come from the stats.
                helper.assertTrue(Math.abs(mob.maximumLightAttackRange() - stats.range()) < 0.001
                                && mob.lightAttackCooldownTicks() == stats.lightCooldownTicks(),
                        who + " range or attack delay is not the legacy value");
                // Knockback resistance comes from the stats.
                helper.assertTrue(Math.abs(mob.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)
                                - stats.knockbackResistance()) < 0.001,
                        who + " knockback resistance differs");
                // And she can actually fire: fuel, light ammo and heavy ammo in the pool.
                helper.assertTrue(mob.getGrudge() > 0 && mob.getAmmo() > 0 && mob.getHeavyAmmo() > 0,
                        who + " has no supplies to fight with");
                mob.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Enemy ships pick an admiral's ship as their target and fire at it.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_stats", timeoutTicks = 400, skyAccess = true)
    public static void enemyShipsHuntTheShipsOfAnAdmiralAndShoot(GameTestHelper helper) {
        var battleship = ModEntities.NAGATO_MOB.get().create(helper.getLevel());
        var destroyer = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var victim = ModEntities.INAZUMA.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(3.5D, 3.0D, 3.5D));
        battleship.setPos(spot);
        // The destroyer sits 12 blocks away and the victim 6, so the victim is the nearer target
        // for the battleship.
        destroyer.setPos(spot.add(0.0D, 0.0D, 12.0D));
        victim.setPos(spot.add(6.0D, 0.0D, 0.0D));
        // A random owner makes the victim an admiral's ship without needing a player.
        victim.setOwnerUUID(java.util.UUID.randomUUID());
        for (var ship : new PlayableShipEntity[]{battleship, destroyer, victim}) {
            ship.setNoGravity(true);
            helper.getLevel().addFreshEntity(ship);
        }
        // The check is retried every tick until it passes or the 400 tick timeout ends.
        helper.succeedWhen(() -> {
            helper.assertTrue(battleship.getTarget() == victim,
                    "An enemy battleship did not pick the admiral's ship as her target");
            // She has fired once any of her supplies has been spent.
            helper.assertTrue(battleship.getGrudge() < 1_000_000 || battleship.getAmmo() < 1_000_000
                            || battleship.getHeavyAmmo() < 1_000_000,
                    "The enemy battleship has not fired a shot yet");
            // Shots still in flight are removed so they cannot hit entities in later tests of the
            // batch.
            for (var shooter : new PlayableShipEntity[]{battleship, destroyer}) {
                helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class,
                        shooter.getBoundingBox().inflate(96.0D),
                        shot -> shot.getOwner() == shooter).forEach(Entity::discard);
            }
            battleship.discard();
            destroyer.discard();
            victim.discard();
        });
    }

    /**
     * The owner makes her player-side, and with no gravity she keeps her height, so only the
     * distances the test adds count as movement.
     */
    private static InazumaEntity upkeepShip(GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D)));
        ship.setNoGravity(true);
        ship.setOwnerUUID(UUID.randomUUID());
        helper.getLevel().addFreshEntity(ship);
        return ship;
    }

    /**
     * The upkeep cycle: idle fuel, fuel for moving, morale drifting and a Hunger potion
     * spending extra fuel.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void shipsSpendFuelAndMoraleOnTheLegacyUpkeepCycle(GameTestHelper helper) {
        // Idle: a destroyer spends 5 grudge a cycle and her morale rises by 35.
        var ship = upkeepShip(helper);
        ship.setGrudge(100);
        ship.setMorale(3000);
        // The ticks 128, 384 and 512 are all multiples of 128, the points at which these checks
        // expect an upkeep cycle to run.
        ship.tickCount = 128;
        ship.aiStep();
        // An idle cycle costs 100 - 95 = 5 grudge, and morale goes 3000 + 35 = 3035.
        helper.assertTrue(ship.getGrudge() == 95, "The idle fuel of a destroyer is 5 per cycle, got " + (100 - ship.getGrudge()));
        helper.assertTrue(ship.getMorale() == 3035, "Morale after an idle cycle: " + ship.getMorale());

        // Moving spends 3 grudge a block, on the same cycle.
        ship.setPos(ship.position().add(10.0D, 0.0D, 0.0D));
        // The ship was moved 10 blocks since the last cycle, so 95 - 10 * 3 - 5 idle = 60.
        ship.tickCount = 384;
        ship.aiStep();
        helper.assertTrue(ship.getGrudge() == 60, "Ten blocks should cost 30 plus the idle 5, got " + ship.getGrudge());

        // A Hunger potion triples the idle fuel.
        ship.setGrudge(100);
        // The 200 tick effect is still running at the next cycle, so the idle cost triples to 15
        // and 100 - 15 = 85.
        ship.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 0));
        ship.tickCount = 512;
        ship.aiStep();
        helper.assertTrue(ship.getGrudge() == 85, "A Hunger potion should triple the idle fuel, got " + ship.getGrudge());
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void anEmptyTankIdlesAShipAndAGrudgeInHerHoldRefuelsHer(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        Cow cow = EntityType.COW.create(helper.getLevel());
        cow.setPos(ship.position().add(3.0, 0.0, 0.0));
        helper.getLevel().addFreshEntity(cow);
        ship.setTarget(cow);
        // Three fuel is all she has left, so one upkeep step at tick 128 must empty the tank.
        ship.setGrudge(3);
        ship.setMorale(3_000);
        // Precondition: with fuel still left she must be neither out of fuel nor locked.
        helper.assertTrue(!ship.hasNoFuel() && !ship.isAiLockedByFuel(), "She was locked while she still had fuel");

        // tickCount is set directly so a single aiStep lands on the tick where the upkeep check
        // runs. The later values are larger multiples so that each step counts as a new check.
        ship.tickCount = 128;
        ship.aiStep();

        helper.assertTrue(ship.getGrudge() == 0 && ship.hasNoFuel(), "Spending her last fuel did not raise NoFuel");
        helper.assertTrue(ship.getMorale() == 0, "Running dry did not drop her morale to nothing");
        helper.assertTrue(ship.isAiLockedByFuel() && ship.getTarget() == null,
                "An empty tank did not idle her and drop her target");

        // One grudge item must bring back 150 fuel and use only one of the two in the stack.
        ship.cargo().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 2));
        ship.tickCount = 256;
        ship.aiStep();

        helper.assertTrue(ship.getGrudge() == 150 && !ship.hasNoFuel()
                        && !ship.isAiLockedByFuel(),
                "A grudge in her hold did not refuel her, fuel=" + ship.getGrudge());
        helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 1, "The refuel did not take exactly one grudge");
        ship.discard();
        cow.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void aShipMendsAndEatsOnHerOwnLikeLegacy(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        float max = ship.getMaxHealth();
        ship.setGrudge(1_000);
        ship.setHealth(max - 2.0f);
        ship.tickCount = 256;
        ship.aiStep();
        // Regeneration is 3% of max plus 1, capped at max. Example with max 40: 38 + 1.2 + 1 =
        // 40.2, which is held to 40.
        helper.assertTrue(Math.abs(ship.getHealth() - Math.min(max, max - 2.0f + max * 0.03f + 1.0f)) < 0.01f,
                "Natural regeneration is not 3% + 1 every 256 ticks: " + ship.getHealth());
        ship.cargo().setStackInSlot(1, new ItemStack((ItemLike) ModItems.REPAIR_BUCKET.get(), 2));
        // Losing a tenth of her health is too small a wound, so no bucket may be spent.
        ship.setHealth(max * 0.9f);
        ship.tickCount = 32;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(1).getCount() == 2, "A bucket was used for a small wound");
        ship.setHealth(1.0f);
        float before = ship.getHealth();
        ship.tickCount = 64;
        ship.aiStep();
        // Example with max 40: 1 + 3.2 + 15 = 19.2 health, with one of the two buckets taken.
        helper.assertTrue(ship.cargo().getStackInSlot(1).getCount() == 1
                        && Math.abs(ship.getHealth() - Math.min(max, before + max * 0.08f + 15.0f)) < 0.01f,
                "A heavily hurt ship did not use a bucket for 8% + 15");

        ship.cargo().setStackInSlot(2, new ItemStack((ItemLike) ModItems.COMBAT_RATION.get(), 3));
        // Level 5 means auto eating is off, so no ration may be eaten.
        ship.setAutoRationLevel(5);
        ship.tickCount = 128;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 3, "She ate although auto eating was off");
        ship.setAutoRationLevel(3);
        // At normal morale the tired threshold of level 3 must not trigger eating. At 1,000 morale
        // it must.
        ship.setMorale(3_100);
        ship.tickCount = 384;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 3,
                "She ate at normal morale with a tired threshold");
        ship.setMorale(1_000);
        ship.tickCount = 512;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 2 && ship.foodState().saturation() > 0,
                "A tired ship did not eat a ration from her hold");
        ship.setAutoRationLevel(1);
        ship.tickCount = 640;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 1,
                "The lowest threshold did not make her eat");
        ship.setAutoRationLevel(0);
        // Setting level 0 must be clamped to 1.
        helper.assertTrue(ship.autoRationLevel() == 1, "The legacy slider has no level 0");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "carrier_deck", skyAccess = true)
    public static void carrierDeckCapacityFollowsLevelAndAircraftEquipment(GameTestHelper helper) {
        CarrierHimeEntity carrier = (CarrierHimeEntity) ((EntityType) ModEntities.CARRIER_HIME.get())
                .create(helper.getLevel());
        helper.assertTrue(carrier != null, "Failed to create carrier deck fixture");
        carrier.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0));
        carrier.setNoGravity(true);
        helper.getLevel().addFreshEntity(carrier);
        // Deck limits are read only after an aiStep, which follows every level or equipment
        // change.
        carrier.aiStep();

        helper.assertTrue(carrier.aircraft().capacity() == 8 && carrier.heavyAircraft().capacity() == 4,
                "A level-one carrier does not start with the legacy light/heavy limits");

        carrier.trainLevels(24);
        carrier.aiStep();

        // Example: 24 levels above one add 5 light and 2 heavy slots, giving 8 + 5 = 13 and 4 + 2
        // = 6.
        helper.assertTrue(carrier.aircraft().capacity() == 13 && carrier.heavyAircraft().capacity() == 6,
                "Level 25 did not add five light and two heavy slots");

        // Already-ready aircraft must not be created merely because the deck became larger.
        int lightReady = carrier.aircraft().ready();
        int heavyReady = carrier.heavyAircraft().ready();
        // Each aircraft item adds 4 light and 2 heavy slots and the cannon adds none. So 13 + 8 =
        // 21 and 6 + 4 = 10.
        carrier.equipment().setStackInSlot(
                0, new ItemStack((ItemLike) ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.ABYSSAL_FIGHTER_MK_I).get()));
        carrier.equipment().setStackInSlot(
                1, new ItemStack((ItemLike) ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.ABYSSAL_DIVE_BOMBER_MK_I).get()));
        carrier.equipment().setStackInSlot(2, new ItemStack((ItemLike) ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        carrier.aiStep();

        helper.assertTrue(carrier.aircraft().capacity() == 21 && carrier.heavyAircraft().capacity() == 10,
                "Two EquipAirplane items did not add eight light and four heavy slots");
        helper.assertTrue(carrier.aircraft().ready() == lightReady
                        && carrier.heavyAircraft().ready() == heavyReady,
                "Increasing the deck limit created aircraft without replenishment");

        // The limits must come back from saved data alone. The restored copy is never added to the
        // level or stepped.
        CompoundTag saved = new CompoundTag();
        carrier.addAdditionalSaveData(saved);
        CarrierHimeEntity restored = (CarrierHimeEntity) ((EntityType) ModEntities.CARRIER_HIME.get())
                .create(helper.getLevel());
        helper.assertTrue(restored != null, "Failed to restore carrier deck fixture");
        restored.readAdditionalSaveData(saved);
        helper.assertTrue(restored.aircraft().capacity() == 21 && restored.heavyAircraft().capacity() == 10,
                "Aircraft equipment limits did not survive a save and load");

        carrier.equipment().setStackInSlot(1, ItemStack.EMPTY);
        carrier.aiStep();
        // Taking one aircraft item away gives 21 − 4 = 17 light and 10 − 2 = 8 heavy.
        helper.assertTrue(carrier.aircraft().capacity() == 17 && carrier.heavyAircraft().capacity() == 8,
                "Removing one aircraft item did not lower both limits");

        CarrierWoEntity wo = (CarrierWoEntity) ((EntityType) ModEntities.CARRIER_WO.get()).create(helper.getLevel());
        BattleshipReEntity re = (BattleshipReEntity) ((EntityType) ModEntities.BATTLESHIP_RE.get())
                .create(helper.getLevel());
        helper.assertTrue(wo != null && re != null, "Failed to create carrier-specific deck fixtures");
        wo.trainLevels(20);
        re.trainLevels(20);
        wo.aiStep();
        re.aiStep();
        // After 20 levels, Wo and Re grow to different limits than Hime does from the same
        // training.
        helper.assertTrue(wo.aircraft().capacity() == 17 && wo.heavyAircraft().capacity() == 9
                        && re.aircraft().capacity() == 14 && re.heavyAircraft().capacity() == 7,
                "Wo/Re deck limits lost their legacy class-specific growth");
        carrier.discard();
        restored.discard();
        wo.discard();
        re.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "carrier_deck", skyAccess = true)
    public static void toyAirplaneRestoresBothCarrierDecks(GameTestHelper helper) {
        CarrierKagaEntity carrier = (CarrierKagaEntity) ((EntityType) ModEntities.CARRIER_KAGA.get())
                .create(helper.getLevel());
        helper.assertTrue(carrier != null, "Failed to create model plane fixture");
        ServerPlayer owner = addFakePlayer(helper);
        carrier.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0));
        carrier.setNoGravity(true);
        carrier.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(carrier);
        // Three launch-and-lose rounds leave each pool at least three below full, so a refill of
        // up to three is never capped.
        for (int i = 0; i < 3; i++) {
            carrier.aircraft().launch();
            carrier.aircraft().loseAircraft();
            carrier.heavyAircraft().launch();
            carrier.heavyAircraft().loseAircraft();
        }
        int lightBefore = carrier.aircraft().ready();
        int heavyBefore = carrier.heavyAircraft().ready();

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.TOY_AIRPLANE.get()));
        InteractionResult fed = owner.interactOn(carrier, InteractionHand.MAIN_HAND);

        helper.assertTrue(fed.consumesAction(), "The carrier rejected a model plane");
        // The refill is random, so only the range of one to three per pool is checked, and each
        // pool separately.
        helper.assertTrue(carrier.aircraft().ready() >= lightBefore + 1
                        && carrier.aircraft().ready() <= lightBefore + 3
                        && carrier.heavyAircraft().ready() >= heavyBefore + 1
                        && carrier.heavyAircraft().ready() <= heavyBefore + 3,
                "A model plane did not independently refill both legacy aircraft pools by one to three");
        carrier.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void carrierTypesFindAPlaneWithEveryBucketAndBigShipsHealLess(GameTestHelper helper) {
        InazumaEntity small = upkeepShip(helper);
        CarrierKagaEntity carrier = (CarrierKagaEntity) ((EntityType) ModEntities.CARRIER_KAGA.get())
                .create(helper.getLevel());
        carrier.setPos(small.position().add(2.0, 0.0, 0.0));
        carrier.setNoGravity(true);
        helper.getLevel().addFreshEntity(carrier);
        ServerPlayer player = addFakePlayer(helper);
        small.setOwnerUUID(player.getUUID());
        carrier.setOwnerUUID(player.getUUID());
        small.setHealth(1.0f);
        carrier.setHealth(1.0f);
        // One plane is lost first, so the ready pool has room for the bucket to add one.
        carrier.aircraft().launch();
        carrier.aircraft().loseAircraft();
        int ready = carrier.aircraft().ready();
        ItemStack bucket = new ItemStack((ItemLike) ModItems.REPAIR_BUCKET.get(), 2);

        // Both repairs draw from the same two-item stack.
        RepairBucketTransaction.repair(small, player, bucket);
        RepairBucketTransaction.repair(carrier, player, bucket);

        // Example with max 40: 1 + 4 + 5 = 10 for a small ship. The carrier uses 5% + 10 instead.
        helper.assertTrue(Math.abs(small.getHealth() - Math.min(small.getMaxHealth(),
                        1.0f + small.getMaxHealth() * 0.10f + 5.0f)) < 0.01f,
                "A small ship did not heal 10% + 5 from a hand bucket");
        helper.assertTrue(Math.abs(carrier.getHealth() - Math.min(carrier.getMaxHealth(),
                        1.0f + carrier.getMaxHealth() * 0.05f + 10.0f)) < 0.01f,
                "A carrier did not heal 5% + 10 from a hand bucket");
        helper.assertTrue(carrier.aircraft().ready() == ready + 1, "A bucket did not put a plane ready on the carrier");
        helper.assertTrue(!small.canDrownInFluidType(NeoForgeMod.WATER_TYPE.value())
                        && !carrier.canDrownInFluidType(NeoForgeMod.WATER_TYPE.value()),
                "A ship can drown");
        small.discard();
        carrier.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void aShipShrugsOffTheEnvironmentAndOnlyMagicAboveOnePercentHurtsHer(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        DamageSources ds = helper.getLevel().damageSources();
        float max = ship.getMaxHealth();
        // Every one of these environmental sources must be refused outright and leave her at full
        // health.
        for (DamageSource source : List.of(ds.fall(), ds.inWall(),
                ds.cactus(), ds.starve(), ds.lava(), ds.inFire(), ds.onFire(), ds.drown(), ds.generic())) {
            // Resetting the invulnerability window before each call stops the previous hit from
            // hiding the result of this one.
            ship.invulnerableTime = 0;
            helper.assertTrue(!ship.hurt(source, 5.0f) && ship.getHealth() == max,
                    "A ship took damage from " + source.getMsgId());
        }

        ship.invulnerableTime = 0;
        // Magic at 0.5% of max health is below the 1% floor and must be refused.
        helper.assertTrue(!ship.hurt(ds.magic(), max * 0.005f) && ship.getHealth() == max,
                "Magic below 1% of her health hurt her");
        ship.invulnerableTime = 0;
        // Magic that passes the floor takes its full amount, with no defense cut.
        helper.assertTrue(ship.hurt(ds.magic(), 5.0f) && Math.abs(ship.getHealth() - (max - 5.0f)) < 0.01f,
                "Magic did not ignore her defense");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void anAttackIsCutByDefenseGoesThroughAtLeastOneAndWakesHer(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        zombie.setPos(ship.position().add(2.0, 0.0, 0.0));
        zombie.setNoAi(true);
        helper.getLevel().addFreshEntity(zombie);
        DamageSource attack
                = helper.getLevel().damageSources().mobAttack(zombie);
        float max = ship.getMaxHealth();
        float defense = (float) ship.combatStats().defense();
        // Defense has one random variation spread on either side
        float min = 8.0f * (1.0f - defense - 0.25f);
        float high = 8.0f * (1.0f - defense + 0.25f);
        boolean sawLow = false;
        boolean sawHigh = false;

        for (int i = 0; i < 60; i++) {
            ship.setHealth(max);
            ship.invulnerableTime = 0;
            // Morale and the wait order are reset on every pass so each blow is checked against
            // exactly 3,000 − 5 and a fresh wake-up.
            ship.setMorale(3_000);
            ship.setOrderedToWait(true);
            helper.assertTrue(ship.hurt(attack, 8.0f), "A zombie's blow did not land");
            float dealt = max - ship.getHealth();
            helper.assertTrue(dealt >= min - 0.01f && dealt <= high + 0.01f,
                    "Damage " + dealt + " is outside the legacy band " + min + ".." + high);
            helper.assertTrue(!ship.isOrderedToWait(), "A blow did not wake her");
            helper.assertTrue(ship.getMorale() == 2_995,
                    "A blow did not cost 5 morale: " + ship.getMorale());
            // A margin of 0.4 either side of the unrolled value 8 × (1 − defense) counts as seeing
            // the roll go low or high. Sixty tries must show both.
            if (dealt < 8.0f * (1.0f - defense) - 0.4f) {
                sawLow = true;
            }
            if (dealt > 8.0f * (1.0f - defense) + 0.4f) {
                sawHigh = true;
            }
        }
        helper.assertTrue(sawLow && sawHigh, "The defense roll does not vary either way");

        // Defense cannot make her fully immune whenever the blow lands
        ship.setHealth(max);
        ship.invulnerableTime = 0;
        // A 0.2 blow that lands must still take exactly 1 health, however high her defense is.
        helper.assertTrue(ship.hurt(attack, 0.2f) && Math.abs(max - ship.getHealth() - 1.0f) < 0.01f,
                "A landed blow did less than 1 damage");
        ship.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void theAdmiralsOwnBlowsGoStraightThroughDefense(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        owner.setPos(ship.position().add(1.0, 0.0, 0.0));
        float max = ship.getMaxHealth();
        for (int i = 0; i < 20; i++) {
            ship.setHealth(max);
            ship.invulnerableTime = 0;
            // The owner's blow must land at exactly 8 on all 20 tries: no defense cut, no dodge,
            // no refusal.
            helper.assertTrue(ship.hurt(helper.getLevel().damageSources().playerAttack(owner), 8.0f)
                            && Math.abs(max - ship.getHealth() - 8.0f) < 0.01f,
                    "Her admiral's blow was cut, dodged or refused: " + (max - ship.getHealth()));
        }
        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void aSubmarineDodgesMoreTheFartherTheAttackerIs(GameTestHelper helper) {
        SubmarineU511Entity sub = (SubmarineU511Entity) ((EntityType) ModEntities.SUBMARINE_U511.get())
                .create(helper.getLevel());
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        sub.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 3.5)));
        sub.setNoGravity(true);
        sub.setOwnerUUID(UUID.randomUUID());
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        helper.getLevel().addFreshEntity(sub);
        helper.getLevel().addFreshEntity(zombie);
        DamageSource attack
                = helper.getLevel().damageSources().mobAttack(zombie);
        int[] hitsAt = new int[3];
        // One distance falls in each band: inside 6 blocks, between 6 and 16, and beyond 16.
        double[] distances = {3.0, 10.0, 20.0};
        for (int band = 0; band < 3; band++) {
            zombie.setPos(sub.position().add(distances[band], 0.0, 0.0));
            for (int i = 0; i < 300; i++) {
                sub.setHealth(sub.getMaxHealth());
                sub.invulnerableTime = 0;
                if (sub.hurt(attack, 2.0f)) {
                    hitsAt[band]++;
                }
            }
        }

        helper.assertTrue(hitsAt[0] == 300, "A submarine dodged an attacker inside 6 blocks: " + hitsAt[0]);
        // A 30% dodge expects about 210 hits out of 300. The window of 175 to 245 allows for the
        // randomness.
        helper.assertTrue(hitsAt[1] > 175 && hitsAt[1] < 245,
                "Beyond 6 blocks she should dodge about 30%, hit " + hitsAt[1] + "/300");
        // An 80% dodge expects about 60 hits out of 300, checked within 20 to 100.
        helper.assertTrue(hitsAt[2] > 20 && hitsAt[2] < 100,
                "Beyond 16 blocks she should dodge about 80%, hit " + hitsAt[2] + "/300");
        sub.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void aShipThatFallsIntoTheVoidIsPutBackAndAnEnemyIsRemoved(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        InazumaMobEntity enemy = (InazumaMobEntity) ((EntityType) ModEntities.INAZUMA_MOB.get())
                .create(helper.getLevel());
        enemy.setPos(ship.position().add(2.0, 0.0, 0.0));
        helper.getLevel().addFreshEntity(enemy);
        ship.setOrderedToWait(true);
        // Twenty blocks under the minimum build height puts her well inside the void.
        ship.setPos(ship.getX(), helper.getLevel().getMinBuildHeight() - 20.0, ship.getZ());

        // The void must report no damage for an owned ship. Instead she is moved back above the
        // minimum build height and her wait order is cleared.
        helper.assertTrue(!ship.hurt(helper.getLevel().damageSources().fellOutOfWorld(), 4.0f),
                "The void reported damage to a ship");
        helper.assertTrue(ship.isAlive() && ship.getY() > helper.getLevel().getMinBuildHeight()
                        && !ship.isOrderedToWait(),
                "A ship that fell into the void was not put back, y=" + ship.getY());

        // The same damage must remove an enemy ship rather than rescue it.
        enemy.hurt(helper.getLevel().damageSources().fellOutOfWorld(), 4.0f);
        helper.assertTrue(enemy.isRemoved(), "An enemy ship survived the void");
        ship.discard();
        helper.succeed();
    }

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

	/**
	 * The four legacy fluid drums hold their legacy capacities and fill up to them.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_items", skyAccess = true)
	public static void theFluidDrumsCarryTheirLegacyCapacities(GameTestHelper helper) {
		record Case(DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> item, int capacity) {}
		List<Case> cases = List.of(
			new Case(ModItems.SHIP_TANK_SMALL, 32_000),
			new Case(ModItems.SHIP_TANK_MEDIUM, 128_000),
			new Case(ModItems.SHIP_TANK_LARGE, 512_000),
			new Case(ModItems.SHIP_TANK_HUGE, 2_048_000));

		// Each drum holds four times the one before: 32,000 × 4 = 128,000, and so on up to
		// 2,048,000.
		for (Case one : cases) {
			ItemStack stack = new ItemStack(one.item().get());
			IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM);
			helper.assertTrue(tank != null,
				one.item().getId() + " holds no fluid at all");
			// assertTrue throws on failure, so the tank is known to be present here.
			helper.assertTrue(tank.getTankCapacity(0) == one.capacity(),
				one.item().getId() + " holds " + tank.getTankCapacity(0) + " instead of the legacy "
					+ one.capacity());

			// Asking for more than the drum holds fills it, no further.
			int filled = tank.fill(new FluidStack(Fluids.WATER, one.capacity() + 1000),
				IFluidHandler.FluidAction.EXECUTE);
			helper.assertTrue(filled == one.capacity(),
				one.item().getId() + " took " + filled + " rather than filling up");
		}
		helper.succeed();
	}

	/**
	 * Ammunition and grudge are resupplied from the ship's own hold, scaled by her equipment's
	 * AMMO and GRUDGE attributes.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
	public static void aShipResuppliesHerAmmoFromHerOwnHoldLikeLegacy(GameTestHelper helper) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		ship.setNoGravity(true);
		helper.getLevel().addFreshEntity(ship);

		Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
		target.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 2.5)));
		// No AI and invulnerable so the target stays put and alive through every shot.
		target.setNoAi(true);
		target.setInvulnerable(true);
		helper.getLevel().addFreshEntity(target);

		try {
			// Taken from the ship's definition so the test follows whatever the light shot costs.
			int cost = ship.definition().lightAttackAmmoCost();
			// Plenty of grudge so fuel never blocks a shot here.
			ship.setGrudge(1000);

			// One light round from the hold tops the light pool up by 30.
			ship.setAmmo(cost);
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 2));
			helper.assertTrue(ship.fireLightAttack(target), "A supplied ship refused to fire");
			helper.assertTrue(ship.getAmmo() == 30,
				"The hold did not top the light pool up by the legacy 30: " + ship.getAmmo());
			helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 1,
				"Resupplying spent more than the one legacy round");

			// A container is worth nine rounds.
			ship.setAmmo(cost);
			ship.cargo().setStackInSlot(0, ItemStack.EMPTY);
			ship.cargo().setStackInSlot(1, new ItemStack(ModItems.AMMO_CONTAINER.get(), 1));
			helper.assertTrue(ship.fireLightAttack(target), "A ship with a container refused to fire");
			// 9 rounds × 30 = 270.
			helper.assertTrue(ship.getAmmo() == 270,
				"A container is worth nine legacy rounds, the pool holds " + ship.getAmmo());
			helper.assertTrue(ship.cargo().getStackInSlot(1).isEmpty(),
				"The spent container stayed in the hold");

			// The Type 91 shell's AMMO attribute multiplies what the hold delivers.
			ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT
				.get(LegacySupportEquipment.TYPE_91_ARMOR_PIERCING_SHELL).get()));
			helper.assertTrue(Math.abs(ship.ammoSupplyMultiplier() - 1.1) < 1.0e-6,
				"The Type 91 shell did not contribute its legacy AMMO attribute");

			ship.setAmmo(cost);
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 1));
			helper.assertTrue(ship.fireLightAttack(target), "An AMMO-boosted ship refused a loose round");
			// 30 light points × 1.1 = 33.
			helper.assertTrue(ship.getAmmo() == 33,
				"The legacy AMMO multiplier did not turn a loose light round into 33: " + ship.getAmmo());

			ship.setAmmo(cost);
			// The 297 expectation relies on the loose round in slot 0 having been spent by the
			// previous shot, so only the container can resupply.
			ship.cargo().setStackInSlot(1, new ItemStack(ModItems.AMMO_CONTAINER.get(), 1));
			helper.assertTrue(ship.fireLightAttack(target), "An AMMO-boosted ship refused a container");
			// 270 × 1.1 = 297, nine boosted rounds.
			helper.assertTrue(ship.getAmmo() == 297,
				"The legacy AMMO multiplier did not turn a light container into 297: " + ship.getAmmo());

			// Hand feeding is random, so it is sampled repeatedly against its bounds.
			for (int sample = 0; sample < 20; sample++) {
				int handFed = ShipSupply.handFeedAmount(ship, ShipSupply.Kind.LIGHT, false);
				// The lower bound is the plain 30 times the 1.1 multiplier.
				helper.assertTrue(handFed >= 33 && handFed <= 42,
					"Hand feeding did not apply the receiving ship's AMMO multiplier: " + handFed);
			}

			ship.equipment().setStackInSlot(1, new ItemStack(ModItems.SUPPORT_EQUIPMENT
				.get(LegacySupportEquipment.NEW_GEARED_TURBINE).get()));
			helper.assertTrue(Math.abs(ship.grudgeSupplyMultiplier() - 1.6) < 1.0e-6,
				"The geared turbine did not contribute its legacy GRUDGE attribute");
			for (int sample = 0; sample < 20; sample++) {
				int handFed = GrudgeSupply.handFeedAmount(ship);
				// The lower bound is 300 × 1.6 = 480.
				helper.assertTrue(handFed >= 480 && handFed <= 1278,
					"Hand feeding fuel did not apply the receiving ship's GRUDGE multiplier: "
						+ handFed);
			}

			// Running out of fuel draws one grudge item, or a grudge block worth nine, from the hold.
			ship.setGrudge(5);
			ship.cargo().setStackInSlot(2, new ItemStack(ModItems.GRUDGE.get()));
			// 5 - 5 + 480: the exhausted tank takes one grudge item at 300 × 1.6.
			helper.assertTrue(ship.consumeGrudge(5) && ship.getGrudge() == 480,
				"Fuel exhaustion did not consume one stored grudge with the GRUDGE multiplier");
			ship.setGrudge(5);
			ship.cargo().setStackInSlot(2, new ItemStack(ModItems.GRUDGE_BLOCK.get()));
			// Nine items' worth: 9 × 480 = 4320.
			helper.assertTrue(ship.consumeGrudge(5) && ship.getGrudge() == 4320,
				"Fuel exhaustion did not consume one stored grudge block as nine items");

			// With both pools empty and no ammunition left in the hold she cannot fire.
			ship.setAmmo(0);
			ship.setHeavyAmmo(0);
			// Both pools are emptied and every hold slot used above has been spent, so nothing can
			// resupply.
			helper.assertTrue(!ship.fireLightAttack(target) && !ship.canFireLightAttack(),
				"A ship with no ammunition anywhere still fired");
		} finally {
			// Removed even when an assertion throws, so no entity is left in the shared batch.
			target.discard();
			ship.discard();
		}
		helper.succeed();
	}

	/**
	 * Light rounds and heavy shells or torpedoes draw on separate ammunition pools.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
	public static void lightAndHeavyAmmunitionAreKeptInSeparatePoolsLikeLegacy(GameTestHelper helper) {
		TenryuuEntity ship = ModEntities.TENRYUU.get().create(helper.getLevel());
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		ship.setNoGravity(true);
		helper.getLevel().addFreshEntity(ship);

		Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
		target.setPos(helper.absoluteVec(new Vec3(5.5, 2.0, 2.5)));
		target.setNoAi(true);
		helper.getLevel().addFreshEntity(target);

		try {
			helper.assertTrue(PlayableShipEntity.ammoKind(AttackType.HEAVY_SHELL) == ShipSupply.Kind.HEAVY
				&& PlayableShipEntity.ammoKind(AttackType.TORPEDO) == ShipSupply.Kind.HEAVY
				&& PlayableShipEntity.ammoKind(AttackType.LIGHT_SHELL) == ShipSupply.Kind.LIGHT,
				"The legacy light and heavy ammunition split is wrong");

			ship.setGrudge(1000);
			ship.setAmmo(0);
			ship.setHeavyAmmo(0);
			// Only heavy ammunition to be found.
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.HEAVY_AMMO.get(), 1));

			// Captured so the assertion below proves heavy consumption left the light pool alone.
			int light = ship.getAmmo();
			helper.assertTrue(ShipSupply.consume(ship, ShipSupply.Kind.HEAVY, 1),
				"Heavy rounds in the hold did not reach the heavy pool");
			// A heavy round adds 15; firing one costs 1, leaving 14.
			helper.assertTrue(ship.getHeavyAmmo() == 14,
				"A heavy round is worth the legacy 15: " + ship.getHeavyAmmo());
			helper.assertTrue(ship.getAmmo() == light, "Firing heavy ammunition touched the light pool");

			// Hand feeding a light round fills the light pool.
			net.minecraft.server.level.ServerPlayer admiral = addFakePlayer(helper);
			admiral.setPos(ship.position());
			admiral.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.AMMO.get(), 1));
			ship.setOwnerUUID(admiral.getUUID());
			ship.interact(admiral, net.minecraft.world.InteractionHand.MAIN_HAND);
			// At least 30 rather than exactly, since hand feeding gives a random amount.
			helper.assertTrue(ship.getAmmo() >= 30,
				"Handing her a round gave only " + ship.getAmmo());
		} finally {
			target.discard();
			ship.discard();
		}
		helper.succeed();
	}

	/**
	 * A player who mounts her rigging steers it, and she stops chasing her target.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60, batch = "mount_attributes", skyAccess = true)
	public static void aRiddenPrincessLetsHerRiderSteerInsteadOfChasing(GameTestHelper helper) {
		net.minecraft.server.level.ServerPlayer rider = addFakePlayer(helper);
		CarrierHimeEntity hime = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		hime.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		hime.setOwnerUUID(rider.getUUID());
		helper.getLevel().addFreshEntity(hime);
		// The rigging must exist before mounting; a princess without rigging takes no riders.
		hime.summonRigging();

		Zombie prey = EntityType.ZOMBIE.create(helper.getLevel());
		prey.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 6.5)));
		helper.getLevel().addFreshEntity(prey);
		hime.setTarget(prey);

		try {
			// The failure message dumps vehicle, level and mount state to show why mounting was
			// refused.
			helper.assertTrue(rider.startRiding(hime, true),
				"The owner could not mount her rigging: vehicle=" + rider.getVehicle()
					+ " himeRemoved=" + hime.isRemoved() + " passengers=" + hime.getPassengers()
					+ " sameLevel=" + (hime.level() == rider.level())
					+ " riderLevelClient=" + rider.level().isClientSide()
					+ " mounted=" + hime.seatedOnHimeMount()
					+ " dim=" + rider.level().dimension());
			helper.assertTrue(rider.equals(hime.getControllingPassenger()) && hime.riddenByPlayer(),
				"The owner aboard is not the one steering");

			// Goals and navigation need ticks to react to the rider, so the checks wait 20 ticks
			// and cleanup and success happen inside the callback.
			helper.runAtTickTime(20L, () -> {
				helper.assertTrue(hime.runningGoalDiagnostics().stream()
						.noneMatch(goal -> goal.contains("ShipMeleeAttackGoal")),
					"A ridden princess still chases: " + hime.runningGoalDiagnostics());
				helper.assertTrue(hime.getNavigation().isDone(),
					"A ridden princess is still walking a path of her own");
				rider.stopRiding();
				prey.discard();
				hime.discard();
				helper.succeed();
			});
		} catch (RuntimeException error) {
			prey.discard();
			hime.discard();
			throw error;
		}
	}

	/**
	 * A freshly spawned princess may summon her rigging with an empty tank; spending her last
	 * fuel takes it away, the out-of-fuel state is saved, and refuelling brings it back.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
	public static void freshPrincessShowsHerRiggingUntilHerFuelRunsOut(GameTestHelper helper) {
		CarrierHimeEntity hime = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		hime.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		helper.getLevel().addFreshEntity(hime);

		// A fresh princess has zero grudge yet is not flagged out of fuel, so she may still
		// summon.
		helper.assertTrue(hime.getGrudge() == 0 && !hime.hasNoFuel() && hime.canSummonRigging(),
			"A freshly spawned princess cannot summon her rigging");
		hime.summonRigging();
		helper.assertTrue(hime.seatedOnHimeMount(), "The freshly spawned princess has no rigging");

		// Spending her last point takes it away, and while it is gone she cannot summon it.
		hime.setGrudge(10);
		hime.setGrudge(0);
		helper.assertTrue(hime.hasNoFuel() && !hime.canSummonRigging(),
			"Spending the last fuel did not take the rigging away");

		CarrierHimeEntity restored = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		// A full save and load round trip, so the flag has to be written to the tag.
		restored.load(hime.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
		helper.assertTrue(restored.hasNoFuel(),
			"The out-of-fuel flag did not survive saving");
		restored.discard();

		// Any positive fuel clears the flag.
		hime.setGrudge(5);
		helper.assertTrue(!hime.hasNoFuel() && hime.canSummonRigging(),
			"Refuelling did not bring the rigging back");

		hime.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_attributes", skyAccess = true)
	public static void princessRiggingInheritsSeparateDurabilityAndPersistsIt(GameTestHelper helper) {
		AirfieldHimeEntity host = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
		host.trainLevels(49);
		host.setGrudge(100);
		host.summonRigging();

		// The rigging gets half the host's maximum health: a 200-health host gives a 100-health
		// rigging, starting full.
		helper.assertTrue(Math.abs(host.riggingMaxHealth() - host.getMaxHealth() * 0.5F) < 0.001F
				&& host.riggingHealth() == host.riggingMaxHealth(),
			"Rigging must start with half host maximum health");
		helper.assertTrue(
			Math.abs(host.riggingCombatStats().defense() - host.combatStats().defense() * 0.5) < 1.0e-6
				&& host.riggingCombatStats().evasion() == host.combatStats().evasion(),
			"Rigging defense or evasion inheritance differs");
		// The rigging is expected to be the first part.
		HimeRiggingPart rigging = (HimeRiggingPart) host.getParts()[0];
		helper.assertTrue(rigging.combatStats().equals(host.riggingCombatStats()),
			"Rigging part does not defend with rigging stats");

		net.minecraft.server.level.ServerPlayer attacker = addFakePlayer(helper);
		float hostHealth = host.getHealth();
		helper.assertTrue(rigging.hurt(helper.getLevel().damageSources().playerAttack(attacker), 5.0F),
			"Rigging part refused an attack");
		// The 5 damage must come off the rigging pool while the host's own health stays untouched.
		helper.assertTrue(host.getHealth() == hostHealth
				&& host.riggingHealth() == host.riggingMaxHealth() - 5.0F,
			"Rigging damage did not go to the rigging alone");

		CompoundTag tag = new CompoundTag();
		// Only the additional save data is round-tripped; the restored copy is never added to the
		// level.
		host.addAdditionalSaveData(tag);
		AirfieldHimeEntity restored = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
		restored.readAdditionalSaveData(tag);
		helper.assertTrue(restored.seatedOnHimeMount()
				&& restored.riggingHealth() == host.riggingHealth(),
			"Rigging durability changed after reload");

		host.discard();
		restored.discard();
		attacker.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_attributes", skyAccess = true)
	public static void destroyedRiggingReturnsOnTheLegacySummonCadence(GameTestHelper helper) {
		CarrierWDEntity host = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		host.setPos(helper.absoluteVec(new Vec3(0.5, 3.5, 0.5)));
		host.setNoGravity(true);
		helper.getLevel().addFreshEntity(host);
		host.setGrudge(100);
		host.summonRigging();

		net.minecraft.server.level.ServerPlayer attacker = addFakePlayer(helper);
		HimeRiggingPart rigging = (HimeRiggingPart) host.getParts()[0];
		// One point past maximum makes sure the hit destroys the rigging.
		rigging.hurt(helper.getLevel().damageSources().playerAttack(attacker),
			host.riggingMaxHealth() + 1.0F);
		helper.assertTrue(!host.seatedOnHimeMount() && !rigging.isPickable(),
			"Destroyed rigging stayed");

		// The return check runs only when tickCount is a multiple of 128: 255 misses, 256 hits,
		// and 384 is the next check tick.
		host.tickCount = 255;
		host.aiStep();
		helper.assertTrue(!host.seatedOnHimeMount(), "Rigging returned before the 128-tick check");
		host.tickCount = 256;
		host.aiStep();
		helper.assertTrue(host.seatedOnHimeMount() && host.riggingHealth() == host.riggingMaxHealth(),
			"Rigging did not return at full durability on the 128-tick check");

		// Hiding the rigging removes it at tick 257, which is not a check tick.
		host.toggleRiggingVisibility();
		host.tickCount = 257;
		host.aiStep();
		helper.assertTrue(!host.seatedOnHimeMount(), "Rigging stayed after the rigging display was turned off");
		// Turned back on so the next check depends on fuel alone.
		host.toggleRiggingVisibility();

		host.setGrudge(0);
		// 384 is a check tick; zero grudge must keep the rigging away.
		host.tickCount = 384;
		host.aiStep();
		helper.assertTrue(!host.seatedOnHimeMount(), "Rigging was summoned without fuel (grudge)");

		host.discard();
		attacker.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_attributes", skyAccess = true)
	public static void ownerRidesAndSteersThePrincessRigging(GameTestHelper helper) {
		CarrierWDEntity host = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		Vec3 p = helper.absoluteVec(new Vec3(0.5, 3.5, 0.5));
		host.setPos(p);
		host.setNoGravity(true);
		host.setGrudge(100);
		helper.getLevel().addFreshEntity(host);
		net.minecraft.server.level.ServerPlayer owner = addFakePlayer(helper);
		net.minecraft.server.level.ServerPlayer stranger = addFakePlayer(helper);
		owner.setPos(p.add(1, 0, 0));
		stranger.setPos(p.add(-1, 0, 0));
		host.setOwnerUUID(owner.getUUID());

		// She has no rigging yet, so the owner must not board.
		host.interactRigging(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(!owner.isPassenger(), "Owner boarded a princess without rigging");

		host.summonRigging();
		// The stranger boards first so the owner is shown to take control even as the second
		// rider.
		host.interactRigging(stranger, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(stranger.getVehicle() == host && host.getControllingPassenger() == null,
			"Another player must board as a passenger without steering");
		host.interactRigging(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(owner.getVehicle() == host && host.getControllingPassenger() == owner,
			"Owner did not board and steer the rigging beside another rider");

		// With body yaw 0 the legacy seat offset is (0, -0.74, 0.14) in world axes.
		host.setYBodyRot(0.0F);
		host.positionRider(owner);
		Vec3 expected = p.add(0.0, -0.74, 0.14);
		helper.assertTrue(owner.position().distanceTo(expected) < 1.0e-3,
			"Rider seat differs from legacy: " + owner.position().subtract(p));

		// Facing yaw 0 makes forward input point along +z.
		owner.setYRot(0.0F); owner.setYHeadRot(0.0F); owner.setXRot(0.0F);
		owner.zza = 1.0F; owner.xxa = 0.0F;
		// Starting grounded from rest makes the first input give exactly 0.25 × speed.
		host.setOnGround(true);
		host.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
		// Each forward input adds a quarter of her move speed, up to her full move speed.
		float speed = (float) host.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
		host.applyRiderInput(owner, false);
		helper.assertTrue(Math.abs(host.getDeltaMovement().z - speed * 0.25) < 1.0e-6
			&& Math.abs(host.getDeltaMovement().x) < 1.0e-6,
			"Forward key did not add a quarter of move speed along the view: " + host.getDeltaMovement());
		// Seven inputs would reach 1.75 × speed without the cap.
		for (int i = 0; i < 6; i++) host.applyRiderInput(owner, false);
		helper.assertTrue(Math.abs(host.getDeltaMovement().z - speed) < 1.0e-6,
			"Forward speed exceeded legacy cap");

		// Losing the rigging must unseat every rider, owner or not.
		host.dismissRigging();
		helper.assertTrue(!owner.isPassenger() && !stranger.isPassenger(),
			"Riders stayed after the rigging was lost");

		// Nobody may board the rigging of an unowned princess.
		CarrierWDEntity wild = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		wild.setPos(p);
		wild.setNoGravity(true);
		wild.setGrudge(100);
		helper.getLevel().addFreshEntity(wild);
		wild.summonRigging();
		wild.interactRigging(stranger, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(stranger.getVehicle() != wild,
			"A player boarded an unowned princess rigging");

		wild.discard();
		host.discard();
		owner.discard();
		stranger.discard();
		helper.succeed();
	}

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
        Cow target = EntityType.COW.create(helper.getLevel());
        CarrierHimeEntity light = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
        BattleshipHimeEntity heavy = ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel());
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

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60,
            batch = "ring_riding_skills", skyAccess = true)
    public static void marriageRingAbilitiesFollowActivationAndPossession(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "RingAbilityQA"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
        for (int y = 1; y <= 4; ++y) {
            helper.setBlock(new BlockPos(2, y, 2), Blocks.WATER);
        }
        // A base tick refreshes the water state after the column is placed, so isInWater reflects
        // the new blocks.
        player.baseTick();
        helper.assertTrue(player.isInWater(), "Ring fixture did not enter water");

        AdmiralData data = AdmiralCapabilities.get(player).orElseThrow();
        // Twelve marriages are both the fire-immunity threshold asserted below and the marriage
        // count in the mining multiplier.
        for (int i = 0; i < 12; ++i) {
            data.registerMarriage();
        }
        ItemStack ring = new ItemStack(ModItems.MARRIAGE_RING.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, ring);
        player.tickCount = 128;
        // Air is drained first so the assert shows the inactive ring's passive effect refilling it
        // to 300.
        player.setAirSupply(50);
        MarriageRingEvents.update(player);
        helper.assertTrue(player.getAirSupply() == 300
                        && !player.getAbilities().flying,
                "Inactive ring did not provide passive breathing, or enabled active flight");

        ring.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(ring.getItem().isFoil(ring)
                        && player.getAbilities().mayfly
                        && player.getAbilities().flying,
                "Right-click did not activate ring flight and foil");

        PlayerEvent.BreakSpeed mining = new PlayerEvent.BreakSpeed(
                player, Blocks.STONE.defaultBlockState(), 2.0F, null);
        MarriageRingEvents.mining(mining);
        // The expected 34 is the 2.0 base speed times 5 × (1 + 0.2 × 12) = 17.
        helper.assertTrue(Math.abs(mining.getNewSpeed() - 34.0F) < 0.001D,
                "Underwater mining did not use legacy 5*(1+0.2*marriages)");
        LivingIncomingDamageEvent fire = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().inFire(), 4.0F));
        MarriageRingEvents.damage(fire);
        helper.assertTrue(fire.isCanceled(),
                "Active ring did not cancel fire at 12 marriages");

        // The active flight state must reach the saved tag under RingFlight.
        CompoundTag saved = data.serializeNBT();
        helper.assertTrue(saved.getBoolean("RingFlight"),
                "Ring flight lease was not persisted");
        // With the ring gone, an update must take away both flight permission and active flight.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        MarriageRingEvents.update(player);
        helper.assertTrue(!player.getAbilities().mayfly
                        && !player.getAbilities().flying,
                "Removing ring left flight enabled");

        // Flight permission that existed before the ring turned on must survive the ring turning
        // off; only active flying is cleared.
        player.getAbilities().mayfly = true;
        MarriageRingEvents.updateFlight(player, data, true);
        MarriageRingEvents.updateFlight(player, data, false);
        helper.assertTrue(player.getAbilities().mayfly
                        && !player.getAbilities().flying,
                "Ring revoked an existing flight permission");
        // Permission is reset so the creative check below starts from a clean survival state.
        player.getAbilities().mayfly = false;

        // The ring is no longer held, so this update must leave creative flight as the game mode
        // set it.
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        MarriageRingEvents.update(player);
        helper.assertTrue(player.getAbilities().mayfly
                        && player.getAbilities().flying,
                "Ring possession changed creative flight");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60,
            batch = "ring_riding_skills", skyAccess = true)
    public static void ridingSkillsValidateOwnerAndLaunchAllEightHulls(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ManualSkillQA"));
        ServerPlayer outsider = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ManualSkillOther"));
        List<PlayableShipEntity> hosts = List.of(
                ModEntities.CARRIER_HIME.get().create(helper.getLevel()),
                ModEntities.CARRIER_WD.get().create(helper.getLevel()),
                ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel()),
                ModEntities.AIRFIELD_HIME.get().create(helper.getLevel()),
                ModEntities.HARBOUR_HIME.get().create(helper.getLevel()),
                ModEntities.MIDWAY_HIME.get().create(helper.getLevel()),
                ModEntities.ISOLATED_HIME.get().create(helper.getLevel()),
                ModEntities.SUBMARINE_HIME.get().create(helper.getLevel()));
        // Bit i enables riding skill i, in the same order as the hosts: 12 allows skills 2 and 3,
        // 13 allows 0, 2 and 3, 3 allows 0 and 1, and 15 allows all four.
        int[] masks = {12, 13, 3, 15, 15, 15, 15, 3};

        Cow target = EntityType.COW.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing skill target");
        }
        Vec3 base = helper.absoluteVec(new Vec3(2.5D, 4.0D, 2.5D));
        target.setPos(base.add(0.0D, 3.0D, 5.0D));
        // The cow is frozen, floating and invulnerable, so it stays alive and in place as the
        // target for all eight hulls.
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setInvulnerable(true);
        helper.getLevel().addFreshEntity(target);
        player.setYHeadRot(6.0F);

        for (int h = 0; h < hosts.size(); ++h) {
            PlayableShipEntity ship = hosts.get(h);
            if (ship instanceof CarrierShipEntity carrier) {
                // Loading an empty tag stands for a carrier with no saved deck counts; both the
                // light and heavy decks must still start with ready aircraft.
                carrier.readAdditionalSaveData(new CompoundTag());
                helper.assertTrue(carrier.aircraft().ready() > 0
                                && carrier.heavyAircraft().ready() > 0,
                        "Carrier without saved deck counts started empty");
            }
            ship.setPos(base);
            ship.setOwnerUUID(player.getUUID());
            ship.setNoAi(true);
            ship.setNoGravity(true);
            // Large fuel and ammo reserves keep every cast from failing on resources.
            ship.setGrudge(1000);
            ship.setAmmo(1000);
            ship.setHeavyAmmo(1000);
            helper.getLevel().addFreshEntity(ship);
            ship.summonRigging();
            player.setPos(base.add(0.0D, 2.0D, 0.0D));
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            // Riding is forced so the mount's own boarding checks cannot reject the fixture
            // player.
            helper.assertTrue(player.startRiding(ship, true),
                    "Could not ride hull " + h);
            // Both the current and previous head yaw are zeroed so the view vector is not
            // interpolated from a leftover angle; yaw 0 faces +Z.
            player.setYHeadRot(0.0F);
            player.yHeadRotO = 0.0F;
            helper.assertTrue(player.getViewVector(1.0F)
                            .distanceToSqr(new Vec3(0.0D, 0.0D, 1.0D)) < 1.0E-8D,
                    "Riding aim fixture did not face its target");
            // The cow's eye is put level with the player's eye, five blocks straight ahead on +Z.
            target.setPos(player.getX(), player.getEyeY() - target.getEyeHeight(),
                    player.getZ() + 5.0D);

            helper.assertTrue(RidingSkills.mask(ship) == masks[h],
                    "Skill mask differs for hull " + h);
            // Only the first hull gets the line-of-sight check: stone is placed two blocks along
            // the view, between the eye and the cow five blocks away. A blocked cast must leave
            // the cooldown ready and the ammo untouched. The block is restored so the later casts
            // can see the cow.
            if (h == 0) {
                BlockPos obstruction = BlockPos.containing(player.getEyePosition()
                        .add(player.getViewVector(1.0F).scale(2.0D)));
                BlockState beforeBlock = helper.getLevel().getBlockState(obstruction);
                helper.getLevel().setBlockAndUpdate(obstruction, Blocks.STONE.defaultBlockState());
                RidingSkills.handle(player, new RidingSkillMessage(2, false));
                helper.assertTrue(ship.ridingCooldowns().ready(2) && ship.getAmmo() == 1000,
                        "Skill targeted a cow through a solid block");
                helper.getLevel().setBlockAndUpdate(obstruction, beforeBlock);
            }
            for (int skill = 0; skill < 4; ++skill) {
                if ((masks[h] & (1 << skill)) == 0) {
                    continue;
                }
                // All cooldowns are zeroed before each skill; otherwise the cooldown that skills 2
                // and 3 share would block the second of them.
                ship.ridingCooldowns().restore(new int[4], new int[4]);
                int before = ownedProjectiles(helper, ship, AbstractArrow.class);
                int lightBefore = ship.getAmmo();
                int heavyBefore = ship.getHeavyAmmo();
                // The expected plane damage is read before the cast; skill 3 uses the heavy air
                // attack and skill 2 the light one.
                double airDamage = skill == 3
                        ? ship.attributesSnapshot().airHeavyAttack()
                        : ship.attributesSnapshot().airLightAttack();
                RidingSkills.handle(player, new RidingSkillMessage(skill, false));
                int added = ownedProjectiles(helper, ship, AbstractArrow.class) - before;
                // Skill 0 launches no arrow-type projectile on most hulls but two on hull 7; every
                // other enabled skill launches exactly one.
                helper.assertTrue(added == (h == 7 && skill == 0 ? 2 : skill == 0 ? 0 : 1),
                        "Skill did not launch expected delivery hull=" + h
                                + " skill=" + skill
                                + " added=" + added
                                + " range=" + ship.attributesSnapshot().hitRange()
                                + " aim=" + RidingAim.trace(player, ship,
                        ship.attributesSnapshot().hitRange(), false, false).getType()
                                + " eye=" + player.getEyePosition()
                                + " look=" + player.getViewVector(1.0F)
                                + " cow=" + target.getBoundingBox()
                                + " alive=" + target.isAlive()
                                + " removed=" + target.isRemoved()
                                + " queried=" + helper.getLevel().getEntitiesOfClass(
                                Cow.class, target.getBoundingBox().inflate(0.1D)).contains(target));
                helper.assertTrue(!ship.ridingCooldowns().ready(skill),
                        "Cast did not start cooldown");
                if (skill >= 2) {
                    // Skills 2 and 3 share a cooldown (5 - 2 = 3, 5 - 3 = 2), so casting either
                    // one must block the other.
                    helper.assertTrue(!ship.ridingCooldowns().ready(5 - skill),
                            "Aviation cooldown was not shared");
                }
                if (skill == 3) {
                    // A heavy sortie leaves light ammo unchanged and takes twice the riding ammo
                    // cost from heavy ammo.
                    helper.assertTrue(ship.getAmmo() == lightBefore
                                    && ship.getHeavyAmmo() == heavyBefore - ship.ridingAmmoCost() * 2,
                            "Heavy aviation consumed the wrong ammunition pool");
                }
                if (skill >= 2) {
                    boolean heavySortie = skill == 3;
                    // Only planes owned by this ship and matching the sortie's weight count, so a
                    // light plane cannot satisfy a heavy cast.
                    List<CarrierAircraftEntity> planes = helper.getLevel().getEntitiesOfClass(
                            CarrierAircraftEntity.class, ship.getBoundingBox().inflate(4.0D),
                            p -> p.getOwner() == ship && p.heavy() == heavySortie);
                    helper.assertTrue(!planes.isEmpty(),
                            "Sortie lost light/heavy identity");
                    CompoundTag planeTag = new CompoundTag();
                    planes.get(planes.size() - 1).addAdditionalSaveData(planeTag);
                    helper.assertTrue(Math.abs(planeTag.getFloat("CombatDamage") - airDamage) < 0.001D,
                            "Sortie did not use its own light/heavy attack axis");
                }
                // Sending the same packet again at once must be swallowed by the cooldown and
                // launch nothing new.
                RidingSkills.handle(player, new RidingSkillMessage(skill, false));
                helper.assertTrue(ownedProjectiles(helper, ship, AbstractArrow.class) == before + added,
                        "Repeated packet bypassed cooldown");
            }
            CompoundTag tag = new CompoundTag();
            ship.addAdditionalSaveData(tag);
            // Cooldowns persist as one int per skill, four in all.
            helper.assertTrue(tag.getIntArray("RidingSkillCooldowns").orElse(new int[0]).length == 4,
                    "Cooldown persistence missing");

            player.stopRiding();
            // Anyone can board the shared seat, but only the owner gets a skill host, and a
            // non-owner's packet must not spend ammo.
            outsider.setPos(base);
            helper.assertTrue(outsider.startRiding(ship, true),
                    "Non-owner could not board legacy shared seat");
            helper.assertTrue(RidingSkills.host(outsider) == null,
                    "Non-owner acquired skills");
            int ammoBefore = ship.getAmmo();
            RidingSkills.handle(outsider, new RidingSkillMessage(0, false));
            helper.assertTrue(ship.getAmmo() == ammoBefore,
                    "Non-owner packet spent ship ammunition");
            outsider.stopRiding();
            // This hull's projectiles are cleared before the next hull spawns at the same base
            // position.
            for (AbstractArrow projectile : helper.getLevel().getEntitiesOfClass(
                    AbstractArrow.class, ship.getBoundingBox().inflate(16.0D),
                    p -> p.getOwner() == ship)) {
                projectile.discard();
            }
            ship.discard();
        }
        target.discard();
        player.discard();
        outsider.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80,
            batch = "ring_riding_ground", skyAccess = true)
    public static void manualGroundMissileDamagesEnemiesAndPreservesAllies(GameTestHelper helper) {
        BattleshipHimeEntity ship = ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || target == null || ally == null) {
            throw new AssertionError("Missing ground skill fixture");
        }
        Vec3 base = helper.absoluteVec(new Vec3(2.5D, 4.0D, 2.5D));
        UUID owner = UUID.randomUUID();
        ship.setOwnerUUID(owner);
        ally.setOwnerUUID(owner);
        ship.setPos(base);
        target.setPos(base.add(0.0D, 0.0D, 6.0D));
        // The ally shares the ship's owner and stands one block beside the target, inside the
        // blast, where it must take no damage.
        ally.setPos(base.add(1.0D, 0.0D, 6.0D));
        for (PathfinderMob mob : List.of(ship, target, ally)) {
            mob.setNoAi(true);
            mob.setNoGravity(true);
            helper.getLevel().addFreshEntity(mob);
        }
        ship.setGrudge(1000);
        ship.setHeavyAmmo(1000);
        equipZeroMissForNearbyTargets(ship);
        ship.summonRigging();
        ship.tick();

        float enemyHealth = target.getHealth();
        float allyHealth = ally.getHealth();
        helper.assertTrue(ship.fireRidingHeavyAttack(target.position(), null),
                "Ground heavy shot failed");
        // get(0) throws if no heavy shell owned by the ship appeared near it.
        HeavyShellEntity missile = helper.getLevel().getEntitiesOfClass(
                HeavyShellEntity.class, ship.getBoundingBox().inflate(4.0D),
                p -> p.getOwner() == ship).get(0);
        CompoundTag nbt = new CompoundTag();
        missile.addAdditionalSaveData(nbt);
        // A fresh shell that loads the saved tag must still be a manual missile, so the impact
        // point survives a save.
        HeavyShellEntity restored = new HeavyShellEntity(helper.getLevel(), ship);
        restored.readAdditionalSaveData(nbt);
        helper.assertTrue(restored.isManualMissile(),
                "Save lost manual missile impact point");
        restored.discard();
        // Twenty ticks give the shell time to land, well within the 80-tick timeout.
        helper.runAfterDelay(20L, () -> {
            helper.assertTrue(target.getHealth() < enemyHealth,
                    "Ground missile caused no area damage");
            helper.assertTrue(ally.getHealth() == allyHealth,
                    "Ground missile damaged an allied ship");
            ship.discard();
            target.discard();
            ally.discard();
            missile.discard();
            helper.succeed();
        });
    }

    /**
     * Counts projectiles of the given type owned by the shooter within 16 blocks of its box; any
     * that fly farther are not counted.
     */
    private static <T extends AbstractArrow> int ownedProjectiles(
            GameTestHelper helper, Entity shooter, Class<T> type) {
        return helper.getLevel().getEntitiesOfClass(type, shooter.getBoundingBox().inflate(16.0D),
                projectile -> projectile.getOwner() == shooter).size();
    }

    private static void configureOwnerMovementFixture(
            PlayableShipEntity ship) {
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        ship.setIdleStrollEnabled(false);
        ship.setAutoCollectionEnabled(false);
        ship.setGrudge(10_000);
        ship.setBehaviorSettings(ship.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
                .with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4));
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void playableRaidenEnforcesOwnershipAndBreaksOnDamage(GameTestHelper helper) {
        IkazuchiEntity thunder = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        InazumaEntity lightning = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (thunder == null || lightning == null) {
            throw new AssertionError("Missing Raiden entities");
        }
        Vec3 position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        thunder.setPos(position);
        lightning.setPos(position.add(1.0D, 0.0D, 0.0D));
        thunder.setNoGravity(true);
        lightning.setNoGravity(true);
        thunder.setGrudge(100);
        lightning.setGrudge(100);
        thunder.setHealth(thunder.getMaxHealth());
        helper.getLevel().addFreshEntity(thunder);
        helper.getLevel().addFreshEntity(lightning);

        UUID owner = UUID.randomUUID();
        thunder.setOwnerUUID(owner);
        lightning.setOwnerUUID(UUID.randomUUID());
        // Combining requires a shared owner.
        helper.assertTrue(!thunder.tryRaidenCombine(), "Raiden accepted a different owner");

        lightning.setOwnerUUID(owner);
        // At half health Ikazuchi must be refused; full health is restored for the next attempt.
        thunder.setHealth(thunder.getMaxHealth() * 0.5F);
        helper.assertTrue(!thunder.tryRaidenCombine(), "Raiden accepted half-health Ikazuchi");
        thunder.setHealth(thunder.getMaxHealth());
        helper.assertTrue(thunder.tryRaidenCombine()
                        && thunder.isRaidenCombined()
                        && lightning.isRaidenCombined(),
                "Playable Raiden did not combine");
        // With the mount at yaw 90, the standing seat puts the rider 0.2 ahead on X and 0.23
        // above, facing the mount's yaw.
        lightning.setYRot(90.0F);
        lightning.yBodyRot = 90.0F;
        lightning.setYHeadRot(90.0F);
        lightning.positionRider(thunder);
        helper.assertTrue(Math.abs(thunder.getX() - lightning.getX() - 0.2D) < 0.001D
                        && Math.abs(thunder.getY() - lightning.getY() - 0.23D) < 0.001D
                        && Math.abs(thunder.getZ() - lightning.getZ()) < 0.001D
                        && thunder.getYRot() == 90.0F
                        && thunder.yBodyRot == 90.0F,
                "Standing Raiden seat or orientation differed from legacy");
        // Previous-tick angles are set to unlike values so that one aiStep must copy all four
        // rotations from the mount.
        lightning.yRotO = 35.0F;
        lightning.yBodyRotO = 25.0F;
        thunder.yRotO = -120.0F;
        thunder.yBodyRotO = -110.0F;
        thunder.aiStep();
        helper.assertTrue(thunder.getYRot() == lightning.getYRot()
                        && thunder.yRotO == lightning.yRotO
                        && thunder.yBodyRot == lightning.yBodyRot
                        && thunder.yBodyRotO == lightning.yBodyRotO,
                "Raiden kept stale previous-tick angles during mounted rotation");
        lightning.setOrderedToWait(true);
        lightning.positionRider(thunder);
        // The sitting seat is 0.19 below the mount's Y.
        helper.assertTrue(Math.abs(thunder.getY() - lightning.getY() + 0.19D) < 0.001D,
                "Sitting Raiden seat differed from legacy");
        lightning.setOrderedToWait(false);

        // Any accepted hit on the mount must break the pair.
        helper.assertTrue(lightning.hurt(lightning.damageSources()
                        .mobAttack(EntityType.ZOMBIE.create(helper.getLevel())), 1.0F),
                "Damage was rejected");
        helper.assertTrue(!thunder.isRaidenCombined()
                        && !lightning.isRaidenCombined(),
                "Damage did not separate Raiden");
        // Sixty ticks pass with the AI off before the rejoin check, so only ticking, not AI goals,
        // changes the state.
        thunder.setNoAi(true);
        thunder.tickCount = 1;
        for (int i = 0; i < 60; ++i) {
            thunder.tick();
        }
        helper.assertTrue(thunder.tryRaidenCombine(),
                "Raiden could not rejoin after damage");

        // A mount with no fuel left must separate on the rider's next step.
        lightning.setGrudge(0);
        thunder.aiStep();
        helper.assertTrue(!thunder.isRaidenCombined(),
                "Fuel-empty mount did not separate Raiden");
        lightning.setGrudge(100);
        for (int i = 0; i < 60; ++i) {
            thunder.tick();
        }
        helper.assertTrue(thunder.tryRaidenCombine(),
                "Raiden could not rejoin after refueling");
        // A change of owner on either side must separate them on the next step.
        lightning.setOwnerUUID(UUID.randomUUID());
        thunder.aiStep();
        helper.assertTrue(!thunder.isRaidenCombined(),
                "Owner change did not separate Raiden");
        thunder.discard();
        lightning.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "sixth_destroyer_combination", skyAccess = true)
    public static void playableSixthDivisionFormsOrderedStackAndBreaksTogether(final GameTestHelper helper) {
        final AkatsukiEntity akatsuki = ModEntities.AKATSUKI.get().create(helper.getLevel());
        final HibikiEntity hibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        final IkazuchiEntity ikazuchi = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        if (akatsuki == null || hibiki == null || inazuma == null || ikazuchi == null) {
            throw new AssertionError("Missing Sixth Destroyer Division entities");
        }
        // Ships sit three blocks above the template origin and have gravity turned off below, so
        // they hold their height for the whole test.
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        final UUID owner = UUID.randomUUID();
        int offset = 0;
        // Each ship is placed one block further along X (offsets 0, 1, 2, 3) and shares one owner
        // UUID.
        for (final PlayableShipEntity ship : List.of(akatsuki, hibiki, inazuma, ikazuchi)) {
            ship.setPos(origin.add(offset++, 0.0D, 0.0D));
            ship.setNoGravity(true);
            ship.setOwnerUUID(owner);
            ship.setGrudge(100);
            helper.getLevel().addFreshEntity(ship);
        }

        // A waiting Hibiki must block the whole stack: combining fails and no rider bit is set.
        hibiki.setOrderedToWait(true);
        helper.assertTrue(!akatsuki.trySixthDivisionCombine()
                && akatsuki.sixthDivisionRiderMask() == 0,
                "Sixth Division stack formed without the required Hibiki base rider");
        hibiki.setOrderedToWait(false);
        // The mask holds one bit per rider (1, 2 and 4), so a full three-rider stack reads 7.
        helper.assertTrue(akatsuki.trySixthDivisionCombine()
                && akatsuki.isFullSixthDivisionCombined()
                && akatsuki.sixthDivisionRiderMask() == 7,
                "Sixth Destroyer Division did not form the legacy 1+2+4 stack");
        // Rotation, body yaw and head yaw are all set to 90, so the rider offsets below come out
        // the same whichever angle positionRider reads.
        akatsuki.setYRot(90.0F);
        akatsuki.yBodyRot = 90.0F;
        akatsuki.setYHeadRot(90.0F);
        akatsuki.positionRider(hibiki);
        akatsuki.positionRider(inazuma);
        akatsuki.positionRider(ikazuchi);
        // Offsets are checked to 0.001: Hibiki at +0.2/+0.23, Inazuma at +0.48/+0.78, Ikazuchi at
        // +0.68/+1.28 in X/Y from Akatsuki.
        helper.assertTrue(Math.abs((hibiki.getX() - akatsuki.getX()) - 0.2D) < 0.001D
                        && Math.abs((hibiki.getY() - akatsuki.getY()) - 0.23D) < 0.001D
                        && Math.abs((inazuma.getX() - akatsuki.getX()) - 0.48D) < 0.001D
                        && Math.abs((inazuma.getY() - akatsuki.getY()) - 0.78D) < 0.001D
                        && Math.abs((ikazuchi.getX() - akatsuki.getX()) - 0.68D) < 0.001D
                        && Math.abs((ikazuchi.getY() - akatsuki.getY()) - 1.28D) < 0.001D,
                "Sixth Division standing seats differ from legacy");

        // Ikazuchi must be repositioned after the expression change. A bored Inazuma drops
        // Ikazuchi's seat by 0.1, from 1.28 to 1.18.
        inazuma.startExpression(ShipExpressionState.BORED);
        akatsuki.positionRider(ikazuchi);
        helper.assertTrue(Math.abs((ikazuchi.getY() - akatsuki.getY()) - 1.18D) < 0.001D,
                "Bored Inazuma did not lower Ikazuchi's legacy combination seat");

        // A tick count of 1 is not a multiple of 64, so this aiStep must not reroll or clear the
        // expression.
        inazuma.tickCount = 1;
        inazuma.aiStep();
        helper.assertTrue(inazuma.expression() == ShipExpressionState.BORED,
                "Bored expression was cleared between legacy 64-tick rolls");
        final CompoundTag expressionState = new CompoundTag();
        inazuma.addAdditionalSaveData(expressionState);
        helper.assertTrue(expressionState.getInt("Expression") == 4,
                "Bored expression was not saved with legacy id 4");

        // Morale is capped at 7650, so a base of 7600 expects 7650, not 7700.
        final int moraleBeforeCombinationEvent = hibiki.getMorale();
        // Tick 32 is the tick on which the combination morale event fires for Akatsuki's stack.
        akatsuki.tickCount = 32;
        akatsuki.aiStep();
        helper.assertTrue(hibiki.getMorale() == Math.min(7650, moraleBeforeCombinationEvent + 100),
                "Sixth Division combination did not grant legacy morale");

        // Crane state 1 must dismount every rider, and going back to 0 must let the stack form
        // again.
        inazuma.setCraneState(1);
        helper.assertTrue(akatsuki.sixthDivisionRiderMask() == 0
                        && akatsuki.getPassengers().isEmpty(),
                "Legacy crane wait state did not separate the Sixth Division stack");
        inazuma.setCraneState(0);
        helper.assertTrue(akatsuki.trySixthDivisionCombine()
                        && akatsuki.isFullSixthDivisionCombined(),
                "Sixth Division could not reform after crane release");

        // The attacking zombie is created but never added to the level. Only its use as the damage
        // source matters.
        helper.assertTrue(inazuma.hurt(inazuma.damageSources().mobAttack(
                                EntityType.ZOMBIE.create(helper.getLevel())), 1.0F),
                "Combined rider rejected damage");
        // Hurting any single rider must break up the whole stack, not just drop that rider.
        helper.assertTrue(akatsuki.sixthDivisionRiderMask() == 0
                        && akatsuki.getPassengers().isEmpty(),
                "Damage to one Sixth Division rider did not separate the whole stack");

        // Fixtures are discarded so they do not linger into other tests of the same batch.
        for (final PlayableShipEntity ship : List.of(akatsuki, hibiki, inazuma, ikazuchi)) {
            ship.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void cruiserSkillsRestoreTargetsWithoutChargingAgain(final GameTestHelper helper) {
        final Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing skill target");
        }
        target.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D));
        target.setNoAi(true);
        target.setNoGravity(true);
        helper.getLevel().addFreshEntity(target);

        // Both cruiser types run the same checks against one shared, AI-less, floating target.
        for (final EntityType<? extends CruiserSkillShipEntity> type : List.of(
                ModEntities.TENRYUU.get(), ModEntities.TATSUTA.get())) {
            final CruiserSkillShipEntity ship = type.create(helper.getLevel());
            if (ship == null) {
                throw new AssertionError("Missing cruiser");
            }
            ship.setPos(target.position().add(2.0D, 0.0D, 0.0D));
            ship.setNoAi(true);
            // Grudge 16 is checked again after the refused start, so a waiting ship must neither
            // start nor spend grudge.
            ship.setGrudge(16);
            ship.setAmmo(4);
            ship.setHeavyAmmo(4);
            ship.setHeavyAmmo(4);
            ship.setOrderedToWait(true);
            helper.assertTrue(!ship.tryStartLegacySkill(target) && ship.getGrudge() == 16,
                    "Waiting cruiser started or charged a skill");
            ship.setOrderedToWait(false);
            helper.assertTrue(ship.tryStartLegacySkill(target), "Cruiser skill failed to start");

            completeCruiserCharging(ship);
            final float health = target.getHealth();
            // While the skill runs, light, torpedo and melee attacks must all return false.
            // Health, grudge and heavy ammo must stay where charging left them (0).
            helper.assertTrue(!ship.fireLightAttack(target)
                            && !ship.fireSpecialAttack(AttackType.TORPEDO, target)
                            && !ship.doHurtTarget(target)
                            && target.getHealth() == health
                            && ship.getGrudge() == 0
                            && ship.getHeavyAmmo() == 0,
                    "Ordinary attacks bypassed the active skill or consumed resources");

            final CompoundTag saved = new CompoundTag();
            ship.addAdditionalSaveData(saved);
            // A fresh entity reads the save, so the target must be rebound from saved data. Grudge
            // and heavy ammo staying at 0 shows the restore did not charge a second time.
            final CruiserSkillShipEntity restored = type.create(helper.getLevel());
            if (restored == null) {
                throw new AssertionError("Missing restored cruiser");
            }
            // Position is set before reading so the restored ship starts where the original stood.
            restored.setPos(ship.position());
            restored.readAdditionalSaveData(saved);
            restored.aiStep();
            helper.assertTrue(restored.getTarget() == target
                            && restored.skillPhase() != 0
                            && restored.getGrudge() == 0
                            && restored.getHeavyAmmo() == 0,
                    "Skill restoration lost its target or charged resources again");
            // A wait order on a restored skill must end it (phase 0) and still start the cooldown.
            restored.setOrderedToWait(true);
            restored.aiStep();
            helper.assertTrue(restored.skillPhase() == 0
                            && restored.skillCooldown() > 0,
                    "Wait order did not interrupt the restored skill");

            ship.discard();
            restored.discard();
        }
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void tatsutaCollisionHitsPersistAcrossReload(final GameTestHelper helper) {
        final TatsutaEntity ship = ModEntities.TATSUTA.get().create(helper.getLevel());
        final Zombie enemy = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || enemy == null) {
            throw new AssertionError("Missing collision fixtures");
        }
        final Vec3 position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        ship.setPos(position);
        enemy.setPos(position.add(1.0D, 0.0D, 0.0D));
        equipZeroMissForNearbyTargets(ship);
        enemy.setNoAi(true);
        // The enemy gets 1000 health so repeated whirlwind hits cannot kill it mid-test.
        enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        enemy.setHealth(1000.0F);
        helper.getLevel().addFreshEntity(enemy);

        final CompoundTag state = new CompoundTag();
        // The ship's own save is taken and then overwritten, placing it mid-skill (phase 2, tick
        // 23, 3 remaining) against the enemy's UUID without going through the start.
        ship.addAdditionalSaveData(state);
        state.putInt("CruiserSkillPhase", 2);
        state.putInt("CruiserSkillTicks", 23);
        state.putInt("CruiserSkillRemaining", 3);
        state.putUUID("CruiserSkillTarget", enemy.getUUID());
        ship.readAdditionalSaveData(state);

        final float beforeTick = enemy.getHealth();
        // The enemy overlaps the ship one block away and must take damage on this tick even though
        // it falls between pulses.
        ship.aiStep();
        helper.assertTrue(enemy.getHealth() < beforeTick,
                "Whirlwind missed an overlapping enemy between pulses");

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        // UUIDs are stored as int arrays, NBT tag type 11. Asking for a different type returns an
        // empty list.
        helper.assertTrue(saved.getList("CruiserSkillHits", 11).size() == 1,
                "Collision hit identity was not saved");

        // The vanilla hurt cooldown is reset so that only the saved hit list can stop a repeat
        // hit.
        enemy.invulnerableTime = 0;
        final float afterTick = enemy.getHealth();
        // The live target is cleared so the reloaded state has to supply it.
        ship.setTarget(null);
        ship.readAdditionalSaveData(saved);
        ship.aiStep();
        helper.assertTrue(enemy.getHealth() == afterTick,
                "Reload repeated a hit within the same pulse");

        // An empty hit list with ticks back at 23 stands for a fresh pulse. The snapshot proves a
        // reload replaces the hit set instead of merging into it.
        saved.put("CruiserSkillHits", new ListTag());
        saved.putInt("CruiserSkillTicks", 23);
        ship.readAdditionalSaveData(saved);
        final CompoundTag clearedSnapshot = new CompoundTag();
        ship.addAdditionalSaveData(clearedSnapshot);
        helper.assertTrue(clearedSnapshot.getList("CruiserSkillHits", 11).isEmpty(),
                "Reload accumulated stale collision hit identities");

        enemy.invulnerableTime = 0;
        // The enemy is put back beside the ship in case earlier hits moved it.
        enemy.setPos(position.add(1.0D, 0.0D, 0.0D));
        ship.aiStep();
        helper.assertTrue(enemy.getHealth() < afterTick,
                "Restored fresh pulse retained an old target exclusion");

        ship.discard();
        enemy.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void tenryuuRestoresDashAndCountsFinalStrike(final GameTestHelper helper) {
        final TenryuuEntity ship = ModEntities.TENRYUU.get().create(helper.getLevel());
        final Zombie enemy = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || enemy == null) {
            throw new AssertionError("Missing dash fixtures");
        }
        final Vec3 position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        enemy.setPos(position);
        enemy.setNoAi(true);
        // The enemy is invulnerable so it survives every slash and the dash keeps its target to
        // the end.
        enemy.setInvulnerable(true);
        helper.getLevel().addFreshEntity(enemy);
        ship.setPos(position.add(2.0D, 0.0D, 0.0D));
        ship.setNoAi(true);
        ship.setGrudge(100);
        ship.setAmmo(4);
        ship.setHeavyAmmo(4);
        ship.setHeavyAmmo(4);
        helper.assertTrue(ship.tryStartLegacySkill(enemy), "Dash skill did not start");
        completeCruiserCharging(ship);
        ship.aiStep();
        final Vec3 dashMotion = ship.getDeltaMovement();

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        final TenryuuEntity restored = ModEntities.TENRYUU.get().create(helper.getLevel());
        if (restored == null) {
            throw new AssertionError("Missing restored dash fixture");
        }
        restored.setPos(ship.position());
        restored.readAdditionalSaveData(saved);
        // Velocity is zeroed after reading, so the match below can only come from restored skill
        // state. The lengthSqr above 1 check keeps two zero vectors from passing.
        restored.setDeltaMovement(Vec3.ZERO);
        restored.aiStep();
        helper.assertTrue(dashMotion.lengthSqr() > 1.0D
                        && restored.getDeltaMovement().distanceTo(dashMotion) < 0.001D,
                "Mid-dash reload lost the saved movement direction: motion="
                        + dashMotion + " restored=" + restored.getDeltaMovement()
                        + " phase=" + restored.skillPhase()
                        + " range=" + restored.maximumLightAttackRange());

        // Twelve ticks after the restore tick cover two slashes and must leave phase 2 at tick 9.
        for (int tick = 0; tick < 12; ++tick) {
            restored.aiStep();
        }
        helper.assertTrue(restored.skillPhase() == 2
                        && restored.skillTicks() == 9,
                "Level-one skill did not enter its final strike after two slashes");
        // The first tick of the final strike is a preparation delay, so movement must be exactly
        // zero.
        restored.aiStep();
        helper.assertTrue(restored.getDeltaMovement().lengthSqr() == 0.0D,
                "Final strike moved during its preparation delay");
        // Eight more ticks finish the final strike. The skill must then end with a cooldown, which
        // shows the strike counted toward the level-one total.
        for (int tick = 0; tick < 8; ++tick) {
            restored.aiStep();
        }
        helper.assertTrue(restored.skillPhase() == 0
                        && restored.skillCooldown() > 0,
                "Final strike was not included in the level-one attack count");

        ship.discard();
        restored.discard();
        enemy.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tenryuu_teleport", skyAccess = true)
    public static void tenryuuRejectsBlockedTeleportDestinations(final GameTestHelper helper) {
        // Both calls use the same bounds, so every stone placed below (x and z within ±6, y 4 to
        // 14) falls inside the cleared area.
        clearMovementFixture(helper, -7, 7, -7, 7, 16);
        final TenryuuEntity ship = ModEntities.TENRYUU.get().create(helper.getLevel());
        final Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Missing teleport fixtures");
        }
        final Vec3 targetPosition = helper.absolutePos(new BlockPos(0, 4, 0)).getCenter();
        target.setPos(targetPosition);
        ship.setPos(targetPosition.add(2.0D, 0.0D, 0.0D));
        // Both teleport modes must find a spot in open space before blocking proves they can fail.
        helper.assertTrue(ship.findSkillTeleportPosition(target, false).isPresent()
                        && ship.findSkillTeleportPosition(target, true).isPresent(),
                "Open space did not permit skill teleportation");

        // A two-high stone layer covers the target's own block and its surroundings, and the
        // column above blocks spots overhead. Both modes must then return empty.
        for (int x = -6; x <= 6; ++x) {
            for (int z = -6; z <= 6; ++z) {
                helper.setBlock(new BlockPos(x, 4, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
        for (int y = 6; y <= 14; ++y) {
            helper.setBlock(new BlockPos(0, y, 0), Blocks.STONE);
        }
        helper.assertTrue(ship.findSkillTeleportPosition(target, false).isEmpty()
                        && ship.findSkillTeleportPosition(target, true).isEmpty(),
                "Skill teleportation accepted a solid destination");

        clearMovementFixture(helper, -7, 7, -7, 7, 16);
        ship.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tatsuta_charge", skyAccess = true)
    public static void tatsutaChargeKeepsDirectionWhenTargetMoves(final GameTestHelper helper) {
        final TatsutaEntity ship = ModEntities.TATSUTA.get().create(helper.getLevel());
        final Zombie enemy = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || enemy == null) {
            throw new AssertionError("Missing charge fixtures");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        ship.setPos(origin);
        ship.setNoAi(true);
        enemy.setPos(origin.add(10.0D, 0.0D, 0.0D));
        enemy.setNoAi(true);
        helper.getLevel().addFreshEntity(enemy);
        ship.setGrudge(100);
        ship.setMorale(6000);
        ship.setAmmo(4);
        ship.setHeavyAmmo(4);
        helper.assertTrue(ship.tryStartLegacySkill(enemy), "Charge failed to start");

        completeCruiserCharging(ship);
        ship.aiStep();
        ship.aiStep();
        ship.aiStep();
        // After charging plus three ticks, motion is 1.4 blocks per tick along +X toward an enemy
        // 10 blocks away.
        final Vec3 firstMotion = ship.getDeltaMovement();
        helper.assertTrue(firstMotion.distanceTo(new Vec3(1.4D, 0.0D, 0.0D)) < 0.001D,
                "Charge did not use distance-scaled legacy speed: movement="
                        + firstMotion + " phase=" + ship.skillPhase()
                        + " range=" + ship.maximumLightAttackRange());

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        // The enemy is moved onto the Z axis after saving. A reload that re-aimed at it would bend
        // motion off +X.
        enemy.setPos(origin.add(0.0D, 0.0D, 10.0D));
        ship.setTarget(null);
        ship.readAdditionalSaveData(saved);
        ship.setDeltaMovement(Vec3.ZERO);
        ship.aiStep();
        helper.assertTrue(ship.getDeltaMovement().distanceTo(firstMotion) < 0.001D,
                "Reloaded charge homed toward the moved target");

        ship.discard();
        enemy.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tatsuta_beam", skyAccess = true)
    public static void tatsutaBeamPiercesMultipleTargetsAndExpires(final GameTestHelper helper) {
        final TatsutaEntity owner = ModEntities.TATSUTA.get().create(helper.getLevel());
        final Zombie first = EntityType.ZOMBIE.create(helper.getLevel());
        final Zombie second = EntityType.ZOMBIE.create(helper.getLevel());
        if (owner == null || first == null || second == null) {
            throw new AssertionError("Missing beam fixtures");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        owner.setPos(origin);
        first.setPos(origin.add(3.0D, 0.0D, 0.0D));
        second.setPos(origin.add(6.0D, 0.0D, 0.0D));
        equipZeroMissForNearbyTargets(owner);
        first.setNoAi(true);
        second.setNoAi(true);
        helper.getLevel().addFreshEntity(first);
        helper.getLevel().addFreshEntity(second);

        final TatsutaBeamEntity beam = new TatsutaBeamEntity(helper.getLevel(), owner);
        beam.configure(2.0D, 1.0D, 24.0D);
        beam.setPos(origin);
        // At 3 blocks per tick the beam reaches the first zombie (+3) on tick one and the second
        // (+6) on tick two.
        beam.setDeltaMovement(3.0D, 0.0D, 0.0D);
        // The beam must refuse damage and stay unremoved, unpushable and non-collidable.
        helper.assertTrue(!beam.hurt(helper.getLevel().damageSources().generic(), 100.0F)
                        && !beam.isRemoved()
                        && !beam.isPushable()
                        && !beam.canBeCollidedWith(),
                "Gae Bolg could be damaged, pushed or collided with");
        beam.tick();
        final float firstAfterHit = first.getHealth();
        final DamageSource beamDamage = first.getLastDamageSource();
        // A zombie starts at 20 health, so one hit leaves 18 or 17. The source must carry both the
        // explosion and armor-bypass tags and name the beam as direct cause and Tatsuta as owner.
        helper.assertTrue(beamDamage != null
                        && beamDamage.is(DamageTypeTags.IS_EXPLOSION)
                        && beamDamage.is(DamageTypeTags.BYPASSES_ARMOR)
                        && beamDamage.getDirectEntity() == beam
                        && beamDamage.getEntity() == owner
                        && (firstAfterHit == 18.0F || firstAfterHit == 17.0F),
                "Beam did not retain indirect magic/explosion damage and owner attribution: health="
                        + firstAfterHit
                        + " source=" + (beamDamage == null ? "null" : beamDamage.type().msgId()
                        + " direct=" + beamDamage.getDirectEntity()
                        + " entity=" + beamDamage.getEntity()));

        // The first zombie's hurt cooldown is reset, so only the beam's own hit list can keep it
        // from being hit twice.
        first.invulnerableTime = 0;
        beam.tick();
        helper.assertTrue(firstAfterHit < 20.0F
                        && first.getHealth() == firstAfterHit
                        && second.getHealth() < 20.0F
                        && !beam.isRemoved(),
                "Beam failed to pierce both targets exactly once");

        final CompoundTag saved = new CompoundTag();
        beam.addAdditionalSaveData(saved);
        // Age counts ticks (2 so far), and each pierced target is one int-array UUID.
        helper.assertTrue(saved.getInt("TatsutaBeamAge") == 2
                        && saved.getList("TatsutaBeamHits", 11).size() == 2,
                "Beam age and pierced-target identities were not saved");
        // Eight ticks at 3 blocks per tick put the beam 24 blocks out, still alive. The ninth tick
        // must remove it.
        for (int tick = 0; tick < 6; ++tick) {
            beam.tick();
        }
        helper.assertTrue(!beam.isRemoved()
                        && Math.abs(beam.getX() - origin.x - 24.0D) < 0.001D,
                "Beam speed or eight-tick flight differed from legacy");
        beam.tick();
        helper.assertTrue(beam.isRemoved(), "Beam exceeded its lifetime");

        owner.discard();
        first.discard();
        second.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "cruiser_retarget", skyAccess = true)
    public static void cruiserRetargetsWithoutRestartingSkill(GameTestHelper helper) {
        // Checks that losing the target mid-skill moves the skill to another enemy in the level.
        // It must not restart the charge or pay again.
        TatsutaEntity ship = ModEntities.TATSUTA.get().create(helper.getLevel());
        Zombie oldTarget = EntityType.ZOMBIE.create(helper.getLevel());
        Zombie replacement = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || oldTarget == null || replacement == null) {
            throw new AssertionError("Missing retarget fixtures");
        }
        // All fixtures sit 40 blocks above the template origin, and every offset below is measured
        // from this point.
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        ship.setPos(p);
        ship.setNoAi(true);
        ship.setGrudge(100);
        ship.setAmmo(4);
        ship.setHeavyAmmo(4);
        // The old target is never added to the level, so only the replacement, 7 blocks out, can
        // be found once the old one is gone.
        oldTarget.setPos(p.add(2.0D, 0.0D, 0.0D));
        replacement.setPos(p.add(7.0D, 0.0D, 0.0D));
        replacement.setNoAi(true);
        helper.getLevel().addFreshEntity(replacement);
        // The skill starts with 4 heavy ammo. Each stage costs 2, so 0 left afterwards means both
        // stages were paid exactly once.
        helper.assertTrue(ship.tryStartLegacySkill(oldTarget), "Retarget skill did not start");
        completeCruiserCharging(ship);
        oldTarget.discard();
        ship.aiStep();
        // A single tick after the loss must land on the replacement in execution phase 1 at 9
        // ticks, with no refund and no extra charge.
        helper.assertTrue(ship.getTarget() == replacement
                        && ship.skillPhase() == 1
                        && ship.skillTicks() == 9
                        && ship.getGrudge() > 0
                        && ship.getHeavyAmmo() == 0,
                "Target loss restarted or interrupted the skill instead of retargeting: phase=" + ship.skillPhase()
                        + " range=" + ship.maximumLightAttackRange() + " target=" + ship.getTarget());
        // With no other enemy left, the skill must end (phase 0) and enter cooldown rather than
        // stall.
        replacement.discard();
        ship.aiStep();
        helper.assertTrue(ship.skillPhase() == 0 && ship.skillCooldown() > 0,
                "Skill did not finish when no replacement remained");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ikazuchi_owner_skill", skyAccess = true)
    public static void ikazuchiMarriageStrengthRespectsFuelAndRange(GameTestHelper helper) {
        // Owner Strength is gated on marriage, on fuel (grudge) and on the owner being strictly
        // within 16 blocks.
        IkazuchiEntity ship = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Missing Ikazuchi");
        }
        ServerPlayer owner = addFakePlayer(helper);
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        ship.setPos(p);
        owner.setPos(p.add(1.0D, 0.0D, 0.0D));
        ship.setOwnerUUID(owner.getUUID());
        ship.setGrudge(100);
        // Fuel and range are already satisfied here, so only the missing marriage can refuse the
        // buff.
        helper.assertTrue(!ship.applyOwnerStrength(), "Unmarried ship supplied Strength");
        ship.setMarried(true);
        ship.trainLevels(99);
        helper.assertTrue(ship.applyOwnerStrength(), "Married ship failed to support its owner");
        MobEffectInstance effect = owner.getEffect(MobEffects.DAMAGE_BOOST);
        // Amplifier 2 is Strength III; 180 ticks is 9 seconds.
        helper.assertTrue(effect != null && effect.getAmplifier() == 2 && effect.getDuration() == 180,
                "Strength level or duration differed from legacy");
        // The effect is removed first, so the hasEffect check below shows that no new effect was
        // applied.
        owner.removeEffect(MobEffects.DAMAGE_BOOST);
        ship.setGrudge(0);
        helper.assertTrue(!ship.applyOwnerStrength() && !owner.hasEffect(MobEffects.DAMAGE_BOOST),
                "Fuel-empty ship supplied Strength");
        ship.setGrudge(100);
        // Exactly 16 blocks must fail and 15 must pass, which pins the radius as exclusive.
        owner.setPos(p.add(16.0D, 0.0D, 0.0D));
        helper.assertTrue(!ship.applyOwnerStrength(), "Strength included the exclusive sixteen-block boundary");
        owner.setPos(p.add(15.0D, 0.0D, 0.0D));
        helper.assertTrue(ship.applyOwnerStrength(), "Strength rejected an owner inside its radius");
        owner.removeEffect(MobEffects.DAMAGE_BOOST);
        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_raiden_seat", skyAccess = true)
    public static void hostileRaidenSeatScalesWithMountHeight(GameTestHelper helper) {
        // The rider's height above the mount grows with scale, while x and z stay locked to the
        // mount.
        IkazuchiMobEntity rider = ModEntities.IKAZUCHI_MOB.get().create(helper.getLevel());
        InazumaMobEntity mount = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        if (rider == null || mount == null) {
            throw new AssertionError("Missing hostile seat fixtures");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        rider.setPos(p);
        mount.setPos(p);
        helper.assertTrue(rider.startRiding(mount, true), "Hostile rider did not mount");
        for (int scale = 0; scale < 4; scale++) {
            rider.setScaleLevel(scale);
            mount.setScaleLevel(scale);
            mount.positionRider(rider);
            // Expected seat heights: scale 0 = 0.705, 1 = 1.41, 2 = 2.115, 3 = 2.82.
            double legacyOffset = (1.5D + scale * 1.5D) * 0.47D;
            helper.assertTrue(Math.abs(rider.getX() - mount.getX()) < 0.001D
                            && Math.abs(rider.getZ() - mount.getZ()) < 0.001D
                            && Math.abs(rider.getY() - mount.getY() - legacyOffset) < 0.001D,
                    "Hostile Raiden seat incorrectly applied generic rider offset at scale " + scale);
        }
        rider.stopRiding();
        rider.discard();
        mount.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "cruiser_charging", skyAccess = true)
    public static void cruiserChargingPersistsAndPaysEachStageOnce(GameTestHelper helper) {
        // The target is added to the level so its UUID can be resolved after the ship is reloaded
        // from NBT.
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing charging target");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        target.setPos(p.add(2.0D, 0.0D, 0.0D));
        target.setNoAi(true);
        helper.getLevel().addFreshEntity(target);
        for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                ModEntities.TENRYUU.get(),
                ModEntities.TATSUTA.get())) {
            CruiserSkillShipEntity ship = type.create(helper.getLevel());
            if (ship == null) {
                throw new AssertionError("Missing charging cruiser");
            }
            ship.setPos(p);
            ship.setNoAi(true);
            ship.tickCount = 1;
            // One heavy attack costs 8 grudge, 2 heavy ammo and 2 morale. Starting at 17/4/6000,
            // start leaves 9/2/5998 and execution leaves 1/0/5996.
            ship.setGrudge(17);
            ship.setAmmo(4);
            ship.setHeavyAmmo(4);
            ship.setMorale(6000);
            // Phase -1 is charging, and the charge length equals the skill cooldown.
            helper.assertTrue(ship.tryStartLegacySkill(target)
                            && ship.skillPhase() == -1
                            && ship.skillTicks() == ship.skillCooldown()
                            && ship.getGrudge() == 9
                            && ship.getHeavyAmmo() == 2
                            && ship.getMorale() == 5998,
                    "Charging did not pay exactly one heavy attack");
            // One tick runs before saving, so the restored copy must continue the countdown from
            // the saved value.
            ship.aiStep();
            CompoundTag saved = new CompoundTag();
            ship.addAdditionalSaveData(saved);
            CruiserSkillShipEntity restored = type.create(helper.getLevel());
            if (restored == null) {
                throw new AssertionError("Missing restored charging cruiser");
            }
            restored.setPos(p);
            restored.readAdditionalSaveData(saved);
            restored.tickCount = 1;
            int remaining = restored.skillTicks();
            restored.aiStep();
            helper.assertTrue(restored.getTarget() == target
                            && restored.skillPhase() == -1
                            && restored.skillTicks() == remaining - 1
                            && restored.getGrudge() == 9
                            && restored.getHeavyAmmo() == 2,
                    "Reload restarted charging or paid again");
            // Waiting cancels the charge to phase 0 before the execution stage is paid, so the
            // resources stay at their post-start values.
            restored.setOrderedToWait(true);
            restored.aiStep();
            helper.assertTrue(restored.skillPhase() == 0
                            && restored.getGrudge() == 9
                            && restored.getHeavyAmmo() == 2
                            && restored.getMorale() == 5998,
                    "Cancelled charging charged the execution stage");
            // The original ship is unaffected by the copy's cancel, and its execution pays the
            // second attack.
            completeCruiserCharging(ship);
            helper.assertTrue(ship.skillPhase() == 1
                            && ship.getGrudge() == 1
                            && ship.getHeavyAmmo() == 0
                            && ship.getMorale() == 5996,
                    "Execution did not pay the second heavy attack");
            // The charging state is reloaded with no ammo. Execution must then fail as a whole:
            // nothing is deducted and phase 1 is not entered.
            restored.setOrderedToWait(false);
            restored.readAdditionalSaveData(saved);
            restored.setAmmo(0);
            restored.setHeavyAmmo(0);
            completeCruiserCharging(restored);
            helper.assertTrue(restored.skillPhase() == 0
                            && restored.getGrudge() == 9
                            && restored.getHeavyAmmo() == 0
                            && restored.getMorale() == 5998,
                    "Insufficient execution ammo partially charged or started the skill");
            ship.discard();
            restored.discard();
        }
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_cruiser_skill", skyAccess = true)
    public static void hostileCruiserSkillsUseScaleAndNoResources(GameTestHelper helper) {
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing hostile skill target");
        }
        // A 1000 HP target survives the attacks, so it stays a valid target throughout.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        target.setHealth(1000.0F);
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        target.setPos(p.add(2.0D, 0.0D, 0.0D));
        target.setNoAi(true);
        helper.getLevel().addFreshEntity(target);
        for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                ModEntities.TENRYUU_MOB.get(),
                ModEntities.TATSUTA_MOB.get())) {
            for (int scale = 0; scale < 4; scale++) {
                CruiserSkillShipEntity ship = type.create(helper.getLevel());
                if (ship == null) {
                    throw new AssertionError("Missing hostile cruiser");
                }
                ship.setPos(p);
                ship.setNoAi(true);
                ship.tickCount = 1;
                ship.setScaleLevel(scale);
                ship.setGrudge(0);
                ship.setAmmo(0);
                ship.setHeavyAmmo(0);
                ship.setMorale(6000);
                HostileShipStats stats = HostileShipStats.of(ship.definition().legacyClassId(), scale);
                float firepower = stats.attackLight();
                LegacyShipStats legacyMov = ship.definition().legacyStats();
                double movement = ship.definition().movementSpeed() * stats.movement()
                        / (legacyMov.baseMovement() + 0.002D * legacyMov.movementGrowth());
                // Max health is capped at 1024, the vanilla max-health limit. Heavy damage is
                // three times light firepower, and step height is 1 + scale.
                helper.assertTrue(Math.abs(ship.getMaxHealth() - Math.min(1024.0F, stats.health())) < 0.001D
                                && Math.abs(ship.effectiveLightAttackDamage() - firepower) < 0.001D
                                && Math.abs(ship.effectiveAttackDamage(AttackType.HEAVY_SHELL) - firepower * 3.0F) < 0.001D
                                && Math.abs(ship.combatStats().defense() - stats.defense()) < 0.001D
                                && Math.abs(ship.getAttributeValue(Attributes.MOVEMENT_SPEED) - movement) < 0.001D
                                && ship.maxUpStep() == 1.0F + scale,
                        "Hostile cruiser retained playable combat or movement attributes");
                // Half health is set here so the reload check below can tell restored health apart
                // from a reset to max.
                ship.setHealth(ship.getMaxHealth() * 0.5F);
                // Amplifier 6 is level 7, but only five levels count: 5 × 15 = 75 is taken off.
                // Heavy damage loses the same 75 after its ×3, and both are floored at 1.
                ship.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 6));
                helper.assertTrue(Math.abs(ship.effectiveLightAttackDamage() - Math.max(1.0F, firepower - 75.0F)) < 0.001D
                                && Math.abs(ship.effectiveAttackDamage(AttackType.HEAVY_SHELL)
                                - Math.max(1.0F, firepower * 3.0F - 75.0F)) < 0.001D,
                        "Hostile weakness ignored the five-level cap or modified heavy damage before scaling");
                // Equally capped Strength must cancel the Weakness exactly before the floor of 1
                // is applied.
                ship.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 6));
                helper.assertTrue(Math.abs(ship.effectiveLightAttackDamage() - firepower) < 0.001D
                                && Math.abs(ship.effectiveAttackDamage(AttackType.HEAVY_SHELL) - firepower * 3.0F) < 0.001D,
                        "Hostile strength and weakness failed to cancel before the damage floor");
                ship.removeAllEffects();
                double baseDefense = stats.defense();
                // Poison alone must drive defense to exactly 0, never below.
                ship.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 6));
                helper.assertTrue(ship.combatStats().defense() == 0.0F,
                        "Hostile poison did not clamp defense at zero");
                // Absorption alone adds 1.0 (checked below), and together they net -0.25, so
                // capped Poison takes 1.25. The two are summed before the zero clamp.
                ship.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 6));
                helper.assertTrue(Math.abs(ship.combatStats().defense()
                                - Math.max(0.0D, baseDefense - 0.25D)) < 0.001D,
                        "Hostile defense effects ignored the five-level cap or clamped before addition");
                ship.removeEffect(MobEffects.POISON);
                helper.assertTrue(Math.abs(ship.combatStats().defense() - (baseDefense + 1.0D)) < 0.001D,
                        "Hostile absorption failed to add defense independently of absorption hearts");
                ship.removeAllEffects();
                float expectedSpeed = stats.attackSpeed();
                helper.assertTrue(Math.abs(ship.legacyAttackSpeed() - expectedSpeed) < 0.00001D
                                && ship.heavySkillInterval() == (int) (120.0F / expectedSpeed) + 50,
                        "Hostile heavy interval used playable level speed");
                ship.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 6));
                helper.assertTrue(Math.abs(ship.legacyAttackSpeed() - (expectedSpeed + 3.0F)) < 0.00001D,
                        "Hostile haste did not use the legacy five-level cap");
                ship.removeAllEffects();
                // Mining Fatigue V must bottom out at the 0.2 minimum attack speed.
                ship.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 4));
                helper.assertTrue(Math.abs(ship.legacyAttackSpeed() - 0.2F) < 0.00001D,
                        "Hostile fatigue ignored the legacy minimum speed");
                ship.removeAllEffects();
                // Experience is recorded here to show that hostile execution grants none.
                int experience = ship.getShipExperience();
                helper.assertTrue(ship.tryStartLegacySkill(target) && ship.skillPhase() == -1,
                        "Hostile cruiser required playable resources");
                // Hostile Tenryuu attacks 2, 4, 6 or 8 times by scale, and hostile Tatsuta 1 to 4
                // times.
                int expected = ship instanceof TenryuuMobEntity ? 2 + scale * 2 : 1 + scale;
                helper.assertTrue(ship.skillRemaining() == expected,
                        "Hostile attack count did not use scale");
                CompoundTag saved = new CompoundTag();
                ship.addAdditionalSaveData(saved);
                CruiserSkillShipEntity restored = type.create(helper.getLevel());
                if (restored == null) {
                    throw new AssertionError("Missing restored hostile cruiser");
                }
                restored.setPos(p);
                restored.readAdditionalSaveData(saved);
                restored.tickCount = 1;
                helper.assertTrue(restored.scaleLevel() == scale
                                && Math.abs(restored.getHealth() - ship.getHealth()) < 0.001D
                                && Math.abs(restored.getBbHeight()
                                - new float[]{1.65F, 3.2F, 4.8F, 6.4F}[scale]) < 0.001D
                                && Math.abs(restored.getBbWidth()
                                - new float[]{0.75F, 0.9F, 1.3F, 1.7F}[scale]) < 0.001D,
                        "Hostile cruiser scale or dimensions did not survive reload");
                // Even with every resource at 0, the hostile execution starts and keeps its full
                // attack count.
                completeCruiserCharging(restored);
                helper.assertTrue(restored.skillPhase() == 1
                                && restored.skillRemaining() == expected
                                && restored.getAmmo() == 0
                                && restored.getGrudge() == 0
                                && restored.getMorale() == 6000
                                && restored.getShipExperience() == experience,
                        "Hostile execution used playable costs or attack count");
                if (restored instanceof TatsutaMobEntity) {
                    // The current state is saved first, so only phase and ticks are overridden and
                    // the rest is kept.
                    restored.addAdditionalSaveData(saved);
                    saved.putInt("CruiserSkillPhase", 2);
                    saved.putInt("CruiserSkillTicks", 23);
                    restored.readAdditionalSaveData(saved);
                    restored.aiStep();
                    // The whirlwind rise speed is 0.3, 0.4, 0.5 or 0.6 for scales 0–3.
                    helper.assertTrue(Math.abs(restored.getDeltaMovement().y - (0.3D + scale * 0.1D)) < 0.001D,
                            "Hostile whirlwind rise speed did not use scale");
                }
                ship.discard();
                restored.discard();
            }
        }
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tatsuta_knockback", skyAccess = true)
    public static void tatsutaContactSeparatesPlayableAndHostileKnockback(GameTestHelper helper) {
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        for (EntityType<? extends TatsutaEntity> type : List.of(
                ModEntities.TATSUTA.get(),
                ModEntities.TATSUTA_MOB.get())) {
            TatsutaEntity ship = type.create(helper.getLevel());
            Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
            if (ship == null || target == null) {
                throw new AssertionError("Missing knockback fixture");
            }
            ship.setPos(p);
            ship.setNoAi(true);
            ship.tickCount = 1;
            // Yaw 0 with the target at +x fixes the geometry. Without gravity, off the ground and
            // at rest, the target's motion afterwards is only the knockback.
            ship.setYRot(0.0F);
            target.setPos(p.add(1.0D, 0.0D, 0.0D));
            target.setNoAi(true);
            target.setNoGravity(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            target.setHealth(1000.0F);
            target.setOnGround(false);
            target.setDeltaMovement(Vec3.ZERO);
            helper.getLevel().addFreshEntity(target);
            CompoundTag state = new CompoundTag();
            ship.addAdditionalSaveData(state);
            state.putInt("CruiserSkillPhase", 2);
            state.putInt("CruiserSkillTicks", 23);
            state.putInt("CruiserSkillRemaining", 3);
            state.putUUID("CruiserSkillTarget", target.getUUID());
            ship.readAdditionalSaveData(state);
            // The ship's random source is seeded, so the contact tick behaves the same on every
            // run.
            ship.getRandom().setSeed(0L);
            ship.aiStep();
            boolean hostile = ship.isHostileCruiser();
            helper.assertTrue(target.getHealth() < target.getMaxHealth()
                            && Math.abs(target.getDeltaMovement().y - (hostile ? 0.4D : 0.5D)) < 0.001D
                            && Math.abs(target.getDeltaMovement().z - (hostile ? 0.05D : 0.0D)) < 0.001D,
                    "Tatsuta contact applied the wrong playable/hostile knockback");
            ship.discard();
            target.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tenryuu_contact", skyAccess = true)
    public static void tenryuuContactUsesVariantDamageAndRadius(GameTestHelper helper) {
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        for (EntityType<? extends TenryuuEntity> type : List.of(
                ModEntities.TENRYUU.get(),
                ModEntities.TENRYUU_MOB.get())) {
            for (int phase = 1; phase <= 2; phase++) {
                TenryuuEntity ship = type.create(helper.getLevel());
                Cow near = EntityType.COW.create(helper.getLevel());
                Cow far = EntityType.COW.create(helper.getLevel());
                if (ship == null || near == null || far == null) {
                    throw new AssertionError("Missing slash fixture");
                }
                ship.setPos(p);
                ship.setNoAi(true);
                ship.tickCount = 1;
                near.setPos(p.add(1.0D, 0.0D, 0.0D));
                // The far cow at 2.5 blocks must be hit only by the playable variant, which
                // separates the two contact radii.
                far.setPos(p.add(2.5D, 0.0D, 0.0D));
                near.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                near.setHealth(1000.0F);
                far.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                far.setHealth(1000.0F);
                near.setNoAi(true);
                far.setNoAi(true);
                helper.getLevel().addFreshEntity(near);
                helper.getLevel().addFreshEntity(far);
                CompoundTag saved = new CompoundTag();
                ship.addAdditionalSaveData(saved);
                saved.putInt("CruiserSkillPhase", phase);
                saved.putInt("CruiserSkillTicks", 5);
                saved.putInt("CruiserSkillRemaining", 1);
                saved.putUUID("CruiserSkillTarget", near.getUUID());
                ship.readAdditionalSaveData(saved);
                boolean hostile = ship.isHostileCruiser();
                float multiplier = phase == 2 ? hostile ? 1.0F : 1.2F : hostile ? 0.4F : 0.3F;
                float expected = (float) ship.effectiveAttackDamage(AttackType.HEAVY_SHELL) * multiplier;
                // Health is reset just before the tick, so the measured loss comes from this one
                // contact alone.
                near.setHealth(near.getMaxHealth());
                float before = near.getHealth();
                ship.getRandom().setSeed(0L);
                ship.aiStep();
                float actual = before - near.getHealth();
                helper.assertTrue(matchesCorrectedLegacyOutcome(actual, expected)
                                && (hostile ? far.getHealth() == far.getMaxHealth()
                                : far.getHealth() < far.getMaxHealth()),
                        "Tenryuu contact damage or radius did not match its variant");
                ship.discard();
                near.discard();
                far.discard();
            }
        }
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "hostile_cruiser_cannon",
        skyAccess = true
    )
    public static void hostileCruiserCannonIsImmediateFreeAndUsesLegacyInterval(GameTestHelper helper) {
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 40, 0);
        for (EntityType<?> type : List.of(ModEntities.TENRYUU_MOB.get(), ModEntities.TATSUTA_MOB.get())) {
            for (int scale = 0; scale < 4; scale++) {
                // The ship is never added to the level, so its AI does not tick. Only the target
                // joins the world.
                CruiserSkillShipEntity ship = (CruiserSkillShipEntity) type.create(helper.getLevel());
                Cow target = EntityType.COW.create(helper.getLevel());
                if (ship == null || target == null) throw new AssertionError("Missing hostile cannon fixture");
                ship.setPos(p);
                ship.setNoAi(true);
                ship.tickCount = 1;
                ship.setScaleLevel(scale);
                // Every resource is zero so the test proves the hostile cannon fires with nothing
                // to spend. Lines 81-84 then check that nothing was spent.
                ship.setAmmo(0);
                ship.setHeavyAmmo(0);
                ship.setGrudge(0);
                ship.setMorale(6_000);
                // A high health pool keeps the cow alive through every shot, so damage can be read
                // as 1000 minus its health.
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                target.setHealth(1000);
                target.setPos(p.add(5, 0, 0));
                target.setNoAi(true);
                helper.getLevel().addFreshEntity(target);
                int experience = ship.getShipExperience();
                double damage = ship.effectiveLightAttackDamage();
                // The seed is reset before each shot so the random roll repeats. The check still
                // allows every multiplier in matchesCorrectedLegacyOutcome.
                ship.getRandom().setSeed(0L);
                helper.assertTrue(ship.canFireLightAttack() && ship.fireLightAttack(target),
                    "Hostile cannon did not immediately hit with zero resources");
                helper.assertTrue(matchesCorrectedLegacyOutcome(1000 - target.getHealth(), damage),
                    "Hostile cannon did not immediately hit with zero resources");
                DamageSource source = target.getLastDamageSource();
                helper.assertTrue(source != null
                        && source.is(DamageTypeTags.IS_PROJECTILE)
                        && source.getEntity() == ship
                        && source.getDirectEntity() == ship
                        && ship.getAmmo() == 0
                        && ship.getGrudge() == 0
                        && ship.getMorale() == 6_000
                        && ship.getShipExperience() == experience,
                    "Hostile cannon lost projectile attribution or used playable costs");
                // Expected cooldown is 80 / attack speed, truncated to int, plus 20. Speed 1.0
                // gives 100 ticks, and speed 1.5 gives 53 + 20 = 73.
                helper.assertTrue(ship.lightAttackCooldownTicks() == (int) (80F / (float) ship.legacyAttackSpeed()) + 20
                        && helper.getLevel().getEntitiesOfClass(LightShellEntity.class,
                        ship.getBoundingBox().inflate(32), shell -> shell.getOwner() == ship).isEmpty(),
                    "Hostile cannon used playable interval or spawned a traveling shell");
                target.setInvulnerable(true);
                // Clearing the hurt cooldown lets the next shot reach the invulnerability check
                // instead of being dropped by the previous hit's immunity window.
                target.invulnerableTime = 0;
                ship.getRandom().setSeed(0L);
                float rejectedHealth = target.getHealth();
                int shots = ship.hostileCannonShots();
                // A shot whose damage is rejected must still count as a firing attempt, so the
                // counter rises by one while health stays the same.
                helper.assertTrue(ship.fireLightAttack(target)
                        && target.getHealth() == rejectedHealth
                        && ship.hostileCannonShots() == shots + 1,
                    "Rejected damage should still count an immediate firing attempt");
                target.setInvulnerable(false);
                helper.assertTrue(ship.tryStartLegacySkill(target), "Hostile skill did not charge");
                // The previous shot set a new hurt cooldown, so it is cleared again before the
                // shot made during charging.
                target.invulnerableTime = 0;
                helper.assertTrue(ship.fireLightAttack(target),
                    "Charging phase incorrectly blocked light cannon");
                completeCruiserCharging(ship);
                float before = target.getHealth();
                // Phase -1 is charging, which still allows the cannon. Phase 1 is executing, which
                // must block the cannon and leave health unchanged.
                helper.assertTrue(ship.skillPhase() == 1 && !ship.fireLightAttack(target)
                        && target.getHealth() == before,
                    "Executing skill did not block ordinary cannon");
                // Both fixtures are discarded on every pass so the eight scale and type
                // combinations do not pile up in the level.
                ship.discard();
                target.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Accepts the dealt damage only if it equals the raw damage times 1, 1.5, 2 or 3, within
     * 0.001. For example, raw 4.0 accepts 4, 6, 8 or 12.
     */
    private static boolean matchesCorrectedLegacyOutcome(double actual, double raw) {
        for (double multiplier : new double[]{1D, 1.5D, 2D, 3D}) {
            if (Math.abs(actual - raw * multiplier) < 0.001D) return true;
        }
        return false;
    }

    private static void equipZeroMissForNearbyTargets(PlayableShipEntity ship) {
        LegacySupportEquipment[] definitions = {
            LegacySupportEquipment.ABYSSAL_FCS_CIC,
            LegacySupportEquipment.ABYSSAL_FLYING_FISH_RECON_PLANE,
            LegacySupportEquipment.SEARCHLIGHT
        };
        for (int slot = 0; slot < definitions.length; slot++) {
            ship.equipment().setStackInSlot(slot,
                new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(definitions[slot]).get()));
        }
    }

    private static void equipMissOnlyFixtures(PlayableShipEntity ship) {
        HolderLookup.RegistryLookup<Enchantment> enchantments = ServerLifecycleHooks.getCurrentServer()
            .registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (int slot = 1; slot <= 2; slot++) {
            ItemStack stack = new ItemStack(
                ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.SEARCHLIGHT).get());
            stack.enchant(enchantments.getOrThrow(Enchantments.LURE), 3);
            ship.equipment().setStackInSlot(slot, stack);
        }
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 180,
        batch = "hostile_cannon_tick_interval",
        skyAccess = true
    )
    public static void hostileCannonGoalFiresAtItsActualServerTickInterval(GameTestHelper helper) {
        TatsutaMobEntity ship = ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        if (ship == null || target == null) throw new AssertionError("Missing tick interval fixture");
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        // The fixture is placed 32 blocks below the build limit, in open air with sky access, so
        // line of sight stays clear.
        Vec3 p = new Vec3(origin.x, helper.getLevel().getMaxBuildHeight() - 32, origin.z);
        ship.setScaleLevel(3);
        ship.setPos(p);
        ship.setNoGravity(true);
        ship.setAmmo(0);
        ship.setHeavyAmmo(0);
        ship.setGrudge(0);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        target.setHealth(1000);
        target.setPos(p.add(5, 0, 0));
        target.setNoAi(true);
        target.setNoGravity(true);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(ship);
        ship.setTarget(target);
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "hostile_cannon_tick_interval", ship);
        MovementFixtureCleanup.track(helper.getLevel(), "hostile_cannon_tick_interval", target);
        // The interval is read once before any ticking, so it assumes the cooldown does not change
        // during the test.
        int interval = ship.lightAttackCooldownTicks();
        // This goal instance is only queried for diagnostics and is never added to the ship's goal
        // selector.
        LightRangedAttackGoal diagnosticGoal = new LightRangedAttackGoal(ship, 1D);
        helper.assertTrue(diagnosticGoal.canUse(), "Cannon goal could not initially acquire the test target");
        helper.assertTrue(ship.getSensing().hasLineOfSight(target), "Cannon fixture initially blocked line of sight");
        // Single-element arrays let the tick lambda update counters that must stay effectively
        // final.
        int[] tick = {0};
        int[] firstShot = {-1};
        int[] lastShots = {ship.hostileCannonShots()};
        // This check runs at tick 170, before the 180-tick timeout. A missing shot then reports
        // these diagnostics instead of a bare timeout.
        helper.runAtTickTime(170L, () -> helper.assertTrue(firstShot[0] >= 0,
            "No cannon fired: canUse=" + diagnosticGoal.canUse()
                + ", sight=" + ship.getSensing().hasLineOfSight(target)
                + ", target=" + (ship.getTarget() == target)
                + ", ship=" + ship.position()
                + ", victim=" + target.position()
                + ", phase=" + ship.skillPhase()
                + ", victimAlive=" + target.isAlive()));
        helper.onEachTick(() -> {
            tick[0]++;
            // Hold the ship in place while its AI keeps running.
            ship.setPos(p);
            ship.setDeltaMovement(Vec3.ZERO);
            if (ship.hostileCannonShots() > lastShots[0]) {
                // If more than one shot fires in the same tick, the per-tick measurement below
                // would be wrong.
                helper.assertTrue(ship.hostileCannonShots() == lastShots[0] + 1,
                    "More than one cannon shot fired in a tick");
                if (firstShot[0] < 0) firstShot[0] = tick[0];
                else {
                    // Only the gap between the first and second observed shots is measured, and
                    // the test succeeds on the second shot.
                    helper.assertTrue(tick[0] - firstShot[0] == interval,
                        "Cannon actual tick interval=" + (tick[0] - firstShot[0])
                            + ", expected=" + interval);
                    ship.discard();
                    target.discard();
                    helper.succeed();
                }
                lastShots[0] = ship.hostileCannonShots();
            }
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 260,
        batch = "special_attack_tick_interval",
        skyAccess = true
    )
    public static void specialAttackGoalFiresAtItsActualServerTickInterval(GameTestHelper helper) {
        AkatsukiEntity ship = ModEntities.AKATSUKI.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        if (ship == null || target == null) throw new AssertionError("Missing special interval fixture");
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        Vec3 p = new Vec3(origin.x, helper.getLevel().getMaxBuildHeight() - 32, origin.z);
        ship.setPos(p);
        ship.setNoGravity(true);
        ship.setGrudge(1_000);
        ship.setAmmo(20);
        ship.setHeavyAmmo(20);
        target.setPos(p.add(8, 0, 0));
        target.setNoAi(true);
        target.setNoGravity(true);
        // The invulnerable target survives every torpedo, so shots keep coming until the interval
        // is measured.
        target.setInvulnerable(true);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(ship);
        ship.setTarget(target);
        LegacyAttackSpecs.get(AttackType.TORPEDO);
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "special_attack_tick_interval", ship);
        MovementFixtureCleanup.track(helper.getLevel(), "special_attack_tick_interval", target);
        int[] tick = {0};
        int[] firstShot = {-1};
        int[] lastAmmo = {ship.getHeavyAmmo()};
        helper.onEachTick(() -> {
            tick[0]++;
            // A shot is detected by a drop in heavy ammo, so each firing must consume heavy ammo
            // for this test to see it.
            if (ship.getHeavyAmmo() < lastAmmo[0]) {
                if (firstShot[0] < 0) firstShot[0] = tick[0];
                else {
                    // The expected cooldown is read again when the second shot lands rather than
                    // captured at the start.
                    helper.assertTrue(tick[0] - firstShot[0] == ship.attackCooldownTicks(AttackType.TORPEDO),
                        "Special actual tick interval=" + (tick[0] - firstShot[0])
                            + ", expected=" + ship.attackCooldownTicks(AttackType.TORPEDO));
                    ship.discard();
                    target.discard();
                    helper.succeed();
                }
                lastAmmo[0] = ship.getHeavyAmmo();
            }
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "hostile_cruiser_targeting",
        skyAccess = true
    )
    public static void hostileCruiserAcquiresPlayableShipsAndNeverUsesOrdinaryMelee(GameTestHelper helper) {
        // The hostile is not added to the level. Only the ally and the playable ship are added, so
        // the goal's search can find them.
        TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        TatsutaMobEntity ally = ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        InazumaEntity playable = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (hostile == null || ally == null || playable == null)
            throw new AssertionError("Missing targeting fixture");
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        Vec3 p = new Vec3(origin.x, helper.getLevel().getMaxBuildHeight() - 32, origin.z);
        hostile.setPos(p);
        // The hostile ally stands closer than the playable ship, so line 290 proves the goal skips
        // the nearer friendly hull.
        ally.setPos(p.add(1, 0, 0));
        playable.setPos(p.add(4, 0, 0));
        // The hostile ally is also given owner data, and line 284 must still not treat it as a
        // hostile-ship target.
        ally.setOwnerUUID(UUID.randomUUID());
        playable.setOwnerUUID(UUID.randomUUID());
        ally.setNoAi(true);
        playable.setNoAi(true);
        helper.getLevel().addFreshEntity(ally);
        helper.getLevel().addFreshEntity(playable);
        helper.assertTrue(hostile.isFriendlyTarget(ally) && !hostile.isFriendlyTarget(playable)
                && !ShipTargetPolicy.isHostileShipTarget(ally)
                && ShipTargetPolicy.isAutonomousHostileTarget(playable, hostile),
            "Hostile/playable ship allegiance did not distinguish enemy cruisers");
        HostileShipTargetGoal goal = new HostileShipTargetGoal(hostile);
        helper.assertTrue(goal.canUse(), "Unowned hostile cruiser did not find a playable ship");
        goal.start();
        helper.assertTrue(hostile.getTarget() == playable, "Hostile cruiser acquired its closer hostile ally");
        int experience = hostile.getShipExperience();
        float health = playable.getHealth();
        // An ordinary melee attempt must fail without damage or experience gain. The torpedo
        // channel must also be unsupported and refuse to fire.
        helper.assertTrue(!hostile.doHurtTarget(playable)
                && playable.getHealth() == health
                && hostile.getShipExperience() == experience
                && hostile.minimumLightAttackRange() == 0D
                && !hostile.supportsAttack(AttackType.MELEE)
                && !hostile.supportsAttack(AttackType.TORPEDO)
                && !hostile.fireSpecialAttack(AttackType.TORPEDO, playable),
            "Hostile cruiser used the nonexistent legacy ordinary melee channel");
        hostile.discard();
        ally.discard();
        playable.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "legacy_hostile_allegiance",
        skyAccess = true
    )
    public static void allLegacyMobShipVariantsExposeHostileAllegiance(GameTestHelper helper) {
        InazumaEntity playable = ModEntities.INAZUMA.get().create(helper.getLevel());
        TatsutaMobEntity hostileAlly = ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        if (playable == null || hostileAlly == null) throw new AssertionError("Missing allegiance fixture");
        playable.setOwnerUUID(UUID.randomUUID());
        for (EntityType<?> type : List.of(
            ModEntities.INAZUMA_MOB.get(), ModEntities.HIBIKI_MOB.get(), ModEntities.AKATSUKI_MOB.get(),
            ModEntities.IKAZUCHI_MOB.get(), ModEntities.TENRYUU_MOB.get(), ModEntities.TATSUTA_MOB.get(),
            ModEntities.CARRIER_AKAGI_MOB.get(), ModEntities.CARRIER_KAGA_MOB.get(),
            ModEntities.ATAGO_MOB.get(), ModEntities.TAKAO_MOB.get(), ModEntities.KONGOU_MOB.get(),
            ModEntities.HIEI_MOB.get(), ModEntities.HARUNA_MOB.get(), ModEntities.KIRISHIMA_MOB.get(),
            ModEntities.SUBMARINE_U511_MOB.get(), ModEntities.SUBMARINE_RO500_MOB.get(),
            ModEntities.YAMATO_MOB.get(), ModEntities.SHIMAKAZE_MOB.get(), ModEntities.NAGATO_MOB.get()
        )) {
            PlayableShipEntity candidate = (PlayableShipEntity) type.create(helper.getLevel());
            if (candidate == null) throw new AssertionError("Missing hostile variant " + type);
            // Submerged variants must not be acquired until anti-submarine is enabled, so
            // acquisition is sampled before the toggle.
            boolean submerged = candidate instanceof CombatTarget naval
                && naval.combatTargetProfile().submerged();
            boolean acquiredWithoutAntiSub = ShipTargetPolicy.isAutonomousHostileTarget(playable, candidate);
            if (submerged) playable.setAntiSubEnabled(true);
            helper.assertTrue(candidate instanceof Enemy
                    && (!submerged || !acquiredWithoutAntiSub)
                    && ShipTargetPolicy.isAutonomousHostileTarget(playable, candidate)
                    && !candidate.isFriendlyTarget(playable)
                    && candidate.isFriendlyTarget(hostileAlly)
                    && hostileAlly.isFriendlyTarget(candidate),
                "Hostile variant did not expose consistent allegiance: " + type);
            // Anti-submarine is reset so the next variant's "without anti-sub" sample is taken
            // with it off.
            playable.setAntiSubEnabled(false);
            // Owner data is added only after the allegiance checks, so line 350 can show that
            // owner data alone does not make a variant an acquisition enemy.
            candidate.setOwnerUUID(UUID.randomUUID());
            int levelBefore = candidate.getShipLevel();
            int experienceBefore = candidate.getShipExperience();
            float healthBefore = candidate.getHealth();
            // Even the largest int of experience must leave level, experience and health exactly
            // as they were.
            candidate.addShipExperience(Integer.MAX_VALUE);
            helper.assertTrue(candidate.getShipLevel() == levelBefore
                    && candidate.getShipExperience() == experienceBefore
                    && candidate.getHealth() == healthBefore,
                "Hostile hull gained playable progression or healed through experience: " + type);
            helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(candidate),
                "Hostile variant became an acquisition enemy merely by having owner data: " + type);
            candidate.discard();
        }
        playable.discard();
        hostileAlly.discard();
        helper.succeed();
    }

    private static void completeCruiserCharging(CruiserSkillShipEntity ship) {
        // Step the AI until the skill leaves its charging phase, at most skillTicks() times.
        int ticks = ship.skillTicks();
        // The loop is capped at skillTicks() so a skill that never leaves phase -1 cannot hang the
        // test.
        for (int i = 0; i < ticks && ship.skillPhase() == -1; i++) ship.aiStep();
    }

    private static void discardOwnerMovementFixture(PlayableShipEntity ship, ServerPlayer owner) {
        ship.discard();
        owner.discard();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "movement_cleanup_contract", skyAccess = true)
    public static void movementCleanupRemovesOnlyItsOwnEntities(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Cleanup probe ship unavailable");
        ServerPlayer owner = addFakePlayer(helper);
        // The offset 0.5 places the entity in the middle of its block, and 3.5 places it three
        // blocks above the test origin.
        Vec3 origin = helper.absoluteVec(new Vec3(0.5, 3.5, 0.5));
        ship.setPos(origin);
        ship.setOwnerUUID(owner.getUUID());
        owner.setPos(origin);
        helper.assertTrue(helper.getLevel().addFreshEntity(ship), "Cleanup probe ship registration failed");
        ItemEntity unrelated = new ItemEntity(helper.getLevel(), origin.x, origin.y, origin.z,
                new ItemStack(Items.APPLE));
        helper.assertTrue(helper.getLevel().addFreshEntity(unrelated), "Cleanup control item registration failed");

        // Both shells sit at the same spot and differ only in who fired them: the ship or the
        // owner player. Only ownership can tell them apart.
        LightShellEntity ownedShell = new LightShellEntity(helper.getLevel(), ship);
        LightShellEntity foreignShell = new LightShellEntity(helper.getLevel(), owner);
        ownedShell.setPos(origin);
        foreignShell.setPos(origin);
        helper.assertTrue(helper.getLevel().addFreshEntity(ownedShell), "Owned shell registration failed");
        helper.assertTrue(helper.getLevel().addFreshEntity(foreignShell), "Foreign shell registration failed");
        discardNearbyLightShells(ship);
        helper.assertTrue(ownedShell.isRemoved(), "Owned shell cleanup missed its projectile");
        helper.assertTrue(!foreignShell.isRemoved()
                && helper.getLevel().getEntity(foreignShell.getUUID()) == foreignShell,
                "Owned shell cleanup purged another fixture's projectile");

        // The shell is created here but only added to the level inside the tracked attack, so it
        // counts as partial output of that attack.
        LightShellEntity partialShell = new LightShellEntity(helper.getLevel(), ship);
        partialShell.setPos(origin);
        RensouhouEntity ownedSummon = new RensouhouEntity(helper.getLevel(), ship);
        RensouhouEntity foreignSummon = new RensouhouEntity(helper.getLevel(), owner);
        ownedSummon.setPos(origin);
        foreignSummon.setPos(origin);
        helper.assertTrue(helper.getLevel().addFreshEntity(foreignSummon), "Foreign summon registration failed");
        // The ship is tracked under the same batch name the @GameTest uses. The foreign summon was
        // added before this, so cleanup must leave it alone.
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "movement_cleanup_contract", ship);
        boolean partialFailureObserved = false;
        try {
            // The body registers a shell and a summon and then throws. This mimics an attack that
            // fails halfway, after some of its entities already exist in the level.
            runTrackedAttack(helper, "movement_cleanup_contract", ship, () -> {
                helper.assertTrue(helper.getLevel().addFreshEntity(partialShell),
                        "Partial shell registration failed");
                helper.assertTrue(helper.getLevel().addFreshEntity(ownedSummon),
                        "Owned summon registration failed");
                throw new IllegalStateException("intentional_partial_attack_failure");
            });
        } catch (IllegalStateException expected) {
            // Any other IllegalStateException is rethrown, so an unrelated failure inside the
            // attack cannot pass as the intended one.
            if (!"intentional_partial_attack_failure".equals(expected.getMessage())) {
                throw expected;
            }
            partialFailureObserved = true;
        }
        // This fails if runTrackedAttack caught the exception instead of letting it reach the
        // caller.
        helper.assertTrue(partialFailureObserved, "Partial-generation failure was swallowed");
        // Closing the batch has to remove what the failed attack spawned, even though
        // runTrackedAttack never returned normally.
        MovementFixtureCleanup.finishBatch(helper.getLevel(), "movement_cleanup_contract");
        // Both checks are needed. isRemoved marks the entity itself, while the UUID lookup shows
        // whether the level still hands it out.
        helper.assertTrue(partialShell.isRemoved()
                && helper.getLevel().getEntity(partialShell.getUUID()) == null,
                "Partial-generation failure left its projectile behind");
        helper.assertTrue(!foreignShell.isRemoved(),
                "Partial-generation cleanup purged a foreign projectile");
        helper.assertTrue(ownedSummon.isRemoved()
                && helper.getLevel().getEntity(ownedSummon.getUUID()) == null,
                "Partial-generation cleanup left its summon behind");
        helper.assertTrue(!foreignSummon.isRemoved()
                && helper.getLevel().getEntity(foreignSummon.getUUID()) == foreignSummon,
                "Partial-generation cleanup purged a foreign summon");
        // Cleanup left the foreign entities on purpose, so the test discards them itself.
        foreignSummon.discard();
        foreignShell.discard();

        // This must remove only the ship and its fake player. The apple item checked below has to
        // survive.
        discardOwnerMovementFixture(ship, owner);
        helper.assertTrue(ship.isRemoved() && owner.isRemoved(),
                "Movement cleanup left its entities alive");
        helper.assertTrue(helper.getLevel().getEntity(ship.getUUID()) == null
                && helper.getLevel().getEntity(owner.getUUID()) == null,
                "Movement cleanup left UUID references available");
        helper.assertTrue(!unrelated.isRemoved(),
                "Movement cleanup purged another entity");
        unrelated.discard();
        helper.succeed();
    }

    /**
     * This clears the box first, then lays a stone ceiling at maximumY + 1 over the same inclusive
     * x and z range. For example, x 0..2 and z 0..2 give a 3 by 3 cap of 9 blocks.
     */
    private static void prepareCappedMovementFixture(GameTestHelper helper, int minimumX, int maximumX,
            int minimumZ, int maximumZ, int maximumY) {
        clearMovementFixture(helper, minimumX, maximumX, minimumZ, maximumZ, maximumY);
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                helper.setBlock(new BlockPos(x, maximumY + 1, z), Blocks.STONE);
            }
        }
    }

    /**
     * All bounds are inclusive and relative to the test origin, from y 0 up to maximumY. For
     * example, x 0..2, z 0..2 and maximumY 3 set 36 blocks to air. A minimum above its maximum
     * clears nothing.
     */
    private static void clearMovementFixture(GameTestHelper helper, int minimumX, int maximumX,
            int minimumZ, int maximumZ, int maximumY) {
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                for (int y = 0; y <= maximumY; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_screen", skyAccess = true)
    public static void shipScreenButtonsAndStatsReachTheShip(GameTestHelper helper) {
        AkatsukiEntity ship = ModEntities.AKATSUKI.get().create(helper.getLevel());
        // create can return null. Throwing here fails the test before any later call dereferences
        // the ship.
        if (ship == null) {
            throw new AssertionError("Missing ship fixture");
        }
        ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        helper.getLevel().addFreshEntity(ship);
        ServerPlayer owner = addFakePlayer(helper);
        // The owner stands one block to the side of the ship.
        owner.setPos(ship.position().add(1.0, 0.0, 0.0));
        ship.setOwnerUUID(owner.getUUID());

        com.brirera.shincolle.menu.ShipEquipmentMenu menu =
                new com.brirera.shincolle.menu.ShipEquipmentMenu(93, owner.getInventory(), ship);

        // the ration buttons start at 30; level 0 does not exist.
        helper.assertTrue(ship.autoRationLevel() == 3 && ship.isPvpPriorityEnabled(),
                "A new ship does not start with legacy's ration level 3 and PvP first on");
        helper.assertTrue(!menu.clickMenuButton(owner, 30),
                "Ration level 0 does not exist in legacy");
        helper.assertTrue(menu.clickMenuButton(owner, 32) && ship.autoRationLevel() == 2
                && menu.rationLevel() == 2,
                "The ration slider did not reach the ship: " + ship.autoRationLevel());

        // button 35 is the slider's never position; nothing lies past it.
        helper.assertTrue(menu.clickMenuButton(owner, 35)
                && ship.autoRationLevel() == 5,
                "The ration slider's never position did not reach the ship");
        // With button 30 plus level, 36 would be level 6, one past never, and must return false.
        helper.assertTrue(!menu.clickMenuButton(owner, 36),
                "A ration level past never must be refused");

        // the work-mode strip: button 40 plus the mode's ordinal sets the task.
        helper.assertTrue(menu.clickMenuButton(owner, 40 + com.brirera.shincolle.entity.task.ShipWorkMode.MINING.ordinal())
                && ship.workMode() == com.brirera.shincolle.entity.task.ShipWorkMode.MINING,
                "The task strip did not set the work mode");

        // the cargo tabs open their pages, button 20 upward.
        helper.assertTrue(menu.clickMenuButton(owner, 20) && menu.cargoPage() == 0,
                "The first cargo tab did not open page 0");

        // the attribute page shows the numbers of her attribute snapshot.
        com.brirera.shincolle.entity.combat.ShipAttributeSnapshot attributes = ship.attributesSnapshot();
        // The comparison allows a gap below 0.006 instead of exact equality between the menu value
        // and the snapshot value.
        helper.assertTrue(Math.abs(menu.attribute(1) - attributes.lightAttack()) < 0.006
                && Math.abs(menu.attribute(5) - attributes.defense()) < 0.006
                && Math.abs(menu.attribute(8) - attributes.hitRange()) < 0.006,
                "The attribute page differs from her snapshot: "
                + menu.attribute(1) + " / " + attributes.lightAttack());

        // the system page: kills come from her own count and are saved; a new
        // ship has no formation.
        helper.assertTrue(menu.kills() == 0 && menu.formation() == -1,
                "A new ship has no kills and no formation");
        // The zombie is never added to the level; it only serves as the victim argument.
        net.minecraft.world.entity.monster.Zombie zombie =
                net.minecraft.world.entity.EntityType.ZOMBIE.create(helper.getLevel());
        // Two awards with score 0 must still give two kills, so the kill count follows calls, not
        // score.
        ship.awardKillScore(zombie, 0, helper.getLevel().damageSources().generic());
        ship.awardKillScore(zombie, 0, helper.getLevel().damageSources().generic());
        // The menu reads kills from the ship live, so it matches right after the awards.
        helper.assertTrue(ship.kills() == 2 && menu.kills() == 2,
                "Her kills were not counted: " + ship.kills());
        // Kills must survive a saveWithoutId and load round trip onto a fresh entity.
        AkatsukiEntity restored = ModEntities.AKATSUKI.get().create(helper.getLevel());
        restored.load(ship.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        helper.assertTrue(restored.kills() == 2, "Her kills were not saved: " + restored.kills());
        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_screen", skyAccess = true)
    public static void aNewShipStartsWithLegacyDefaults(GameTestHelper helper) {
        // a new ship's behaviour settings and toggles are read back together
        // and compared with legacy's starting values.
        AkatsukiEntity ship = ModEntities.AKATSUKI.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Missing ship fixture");
        }
        ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        helper.getLevel().addFreshEntity(ship);

        com.brirera.shincolle.entity.state.ShipBehaviorSettings settings = ship.behaviorSettings();
        // Settings are read by their position in the enum, indexes 0 to 10. Reordering or
        // inserting a Setting constant shifts every key after it.
        com.brirera.shincolle.entity.state.ShipBehaviorSettings.Setting[] values =
                com.brirera.shincolle.entity.state.ShipBehaviorSettings.Setting.class.getEnumConstants();
        // The insertion order keeps both maps readable in the failure message. Map equality
        // ignores order, so only keys and values matter.
        java.util.Map<String, Integer> expected = new java.util.LinkedHashMap<>();
        expected.put("UseMelee", 0);
        expected.put("UseAmmoLight", 1);
        expected.put("UseAmmoHeavy", 1);
        expected.put("UseAirLight", 1);
        expected.put("UseAirHeavy", 1);
        expected.put("FollowMin", 3);
        expected.put("FollowMax", 12);
        expected.put("FleeHP", 35);
        expected.put("WpStay", 0);
        expected.put("PassiveAI", 0);
        expected.put("OnSightChase", 1);
        java.util.Map<String, Integer> actual = new java.util.LinkedHashMap<>();
        actual.put("UseMelee", settings.value(values[0]));
        actual.put("UseAmmoLight", settings.value(values[1]));
        actual.put("UseAmmoHeavy", settings.value(values[2]));
        actual.put("UseAirLight", settings.value(values[3]));
        actual.put("UseAirHeavy", settings.value(values[4]));
        actual.put("FollowMin", settings.value(values[5]));
        actual.put("FollowMax", settings.value(values[6]));
        actual.put("FleeHP", settings.value(values[7]));
        actual.put("WpStay", settings.value(values[8]));
        actual.put("PassiveAI", settings.value(values[9]));
        actual.put("OnSightChase", settings.value(values[10]));
        expected.put("UseCombatRation", 3);
        actual.put("UseCombatRation", ship.autoRationLevel());
        expected.put("PVPFirst", 1);
        actual.put("PVPFirst", ship.isPvpPriorityEnabled() ? 1 : 0);
        expected.put("AntiAir", 0);
        actual.put("AntiAir", ship.isAntiAirEnabled() ? 1 : 0);
        expected.put("AntiSS", 0);
        actual.put("AntiSS", ship.isAntiSubEnabled() ? 1 : 0);
        expected.put("TimeKeeper", 1);
        actual.put("TimeKeeper", ship.timekeepingEnabled() ? 1 : 0);
        expected.put("PickItem", 1);
        actual.put("PickItem", ship.isAutoCollectionEnabled() ? 1 : 0);
        expected.put("ShowHeldItem", 1);
        actual.put("ShowHeldItem", ship.heldItemsVisible() ? 1 : 0);
        expected.put("AutoPump", 0);
        actual.put("AutoPump", ship.logistics().autoPump() ? 1 : 0);
        expected.put("Task", 0);
        // Task is compared by ordinal, so the default work mode has to stay the first ShipWorkMode
        // constant.
        actual.put("Task", ship.workMode().ordinal());
        helper.assertTrue(expected.equals(actual),
                "Defaults differ from legacy: expected " + expected + " but was " + actual);

        // a save without a ration or priority tag has to load with the new
        // ship's starting values.
        AkatsukiEntity restored = ModEntities.AKATSUKI.get().create(helper.getLevel());
        // An empty tag carries no ration or PvP key. load must fill in ration 3 and PvP first
        // rather than zero or false.
        net.minecraft.nbt.CompoundTag bare = new net.minecraft.nbt.CompoundTag();
        restored.load(bare);
        helper.assertTrue(restored.autoRationLevel() == 3 && restored.isPvpPriorityEnabled(),
                "A save without ration or PvP keys did not fall back to legacy defaults");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_screen", skyAccess = true)
    public static void shipScreenShowsDeckAircraftAndTheModernizationLimit(GameTestHelper helper) {
        // only a carrier reports deck aircraft, and the modernization colour
        // scale uses the server's modernization limit.
        CarrierKagaEntity carrier = ModEntities.CARRIER_KAGA.get().create(helper.getLevel());
        AkatsukiEntity destroyer = ModEntities.AKATSUKI.get().create(helper.getLevel());
        if (carrier == null || destroyer == null) {
            throw new AssertionError("Missing ship fixtures");
        }
        Vec3 spot = helper.absolutePos(BlockPos.ZERO).getCenter();
        carrier.setPos(spot);
        destroyer.setPos(spot.add(3.0, 0.0, 0.0));
        helper.getLevel().addFreshEntity(carrier);
        helper.getLevel().addFreshEntity(destroyer);

        ServerPlayer owner = addFakePlayer(helper);
        com.brirera.shincolle.menu.ShipEquipmentMenu carrierMenu =
                new com.brirera.shincolle.menu.ShipEquipmentMenu(94, owner.getInventory(), carrier);
        com.brirera.shincolle.menu.ShipEquipmentMenu destroyerMenu =
                new com.brirera.shincolle.menu.ShipEquipmentMenu(95, owner.getInventory(), destroyer);

        helper.assertTrue(carrierMenu.hasAircraft() && !destroyerMenu.hasAircraft(),
                "Only a carrier has a deck");
        // The "> 0" check stops two empty decks from passing the equality checks. A new carrier
        // must start with ready light aircraft.
        helper.assertTrue(carrierMenu.lightAircraft() == carrier.aircraft().ready()
                && carrierMenu.heavyAircraft() == carrier.heavyAircraft().ready()
                && carrierMenu.lightAircraft() > 0,
                "The deck counts differ from the wings: "
                + carrierMenu.lightAircraft() + "/" + carrierMenu.heavyAircraft());
        helper.assertTrue(destroyerMenu.lightAircraft() == 0 && destroyerMenu.heavyAircraft() == 0,
                "A ship without a deck reports aircraft");
        // The colour scale has to equal the shared modernization maximum, not a number held by the
        // menu.
        helper.assertTrue(carrierMenu.modernizationLimit() == com.brirera.shincolle.entity.state.ShipModernization.maximumLevel(),
                "The colour scale is not the server's modernization limit");
        carrier.discard();
        destroyer.discard();
        owner.discard();
        helper.succeed();
    }
}
