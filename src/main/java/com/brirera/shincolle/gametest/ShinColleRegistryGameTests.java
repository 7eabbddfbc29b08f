package com.brirera.shincolle.gametest;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.task.ShipChunkLoader;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.ShipEmotion;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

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

}
