/*
 * Server-side GameTests that build real ship, missile and hook entities in an empty template and
 * assert how they present themselves: face and secondary-emotion timing, emote particles, voices
 * and their volumes, skill and impact sounds, synced missile metadata, language keys, saved
 * presentation flags, fishing hooks and held-item display. Most tests drive entities by hand,
 * setting tickCount and calling aiStep directly, and pin random outcomes by reseeding the entity's
 * RandomSource. Output is captured through a PlayLevelSoundEvent listener, a replaced packet
 * listener in EmoteCapture, or an anonymous Connection on an EmbeddedChannel. Shared config values
 * are overwritten during a test and put back in finally blocks, along with listeners and entities.
 */
package com.brirera.shincolle.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.AtagoMobEntity;
import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.HibikiMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipFishingHookEntity;
import com.brirera.shincolle.entity.SubmarineRo500Entity;
import com.brirera.shincolle.entity.SubmarineRo500MobEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipFaceState;
import com.brirera.shincolle.entity.state.ShipSecondaryEmotion;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModParticles;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.LightGunEffectMessage;
import com.brirera.shincolle.network.SecondaryEmotionMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.LightGunBurst;
import com.brirera.shincolle.particle.ShipEmotion;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.sound.ShipVoicePolicy;
import com.brirera.shincolle.sound.ShipVoices;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

/**
 * Template names are taken as written instead of being prefixed with the class name, so every test
 * here resolves to minecraft:empty.
 */
@PrefixGameTestTemplate(false)
public final class PresentationGameTests {
    /**
     * Pins the primary face to the NoFuel flag rather than to the tank amount: a new hull with
     * grudge 0 stays NORMAL, only a drop from 100 to 0 raises NoFuel, and the face changes only
     * when tickCount is a multiple of 64 (63 and 65 leave it alone, 64 and 128 update it). The
     * second half rebuilds a ship from NBT with the Expression keys removed and checks that the
     * loaded NoFuel flag, not the amount, decides the face at the next 64-tick update.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "idle_emotions",
            skyAccess = true)
    public static void emptyTankExpressionUsesNoFuelFlagAndLoadFallback(
            GameTestHelper helper) {
        // Never added to the level; it only reads the saved tag, so the load fallback is checked
        // apart from the live ship.
        HibikiEntity ship = ModEntities.HIBIKI.get().create(helper.getLevel());
        HibikiEntity restored = ModEntities.HIBIKI.get().create(helper.getLevel());
        ShipExpressionState normal = ShipExpressionState.NORMAL;
        ShipExpressionState hungry = ShipExpressionState.HUNGRY;
        try {
            ship.setNoAi(true);
            ship.setNoGravity(true);
            ship.setPos(helper.absolutePos(new BlockPos(1, 20, 1)).getCenter());
            helper.getLevel().addFreshEntity(ship);
            // aiStep is called directly with a hand-set tickCount, so each assertion sees exactly
            // one update at a chosen tick; 63 is the last tick before the first 64-tick boundary.
            ship.tickCount = 63;
            ship.aiStep();
            helper.assertTrue(ship.getGrudge() == 0
                            && !ship.hasNoFuel()
                            && ship.expression() == normal,
                    "Fresh unfuelled hull was treated as one that exhausted her fuel");
            // At 34% health the update at tick 64 must pick CRY, which shows that an empty tank
            // without the NoFuel flag does not mask damage.
            ship.setHealth(ship.getMaxHealth() * 0.34F);
            ship.tickCount = 64;
            ship.aiStep();
            helper.assertTrue(ship.expression()
                            == ShipExpressionState.CRY,
                    "Zero fuel amount masked damage despite NoFuel being false");
            // Tick 65 lies between boundaries. Filling to 100 and draining to 0 is the transition
            // that raises NoFuel, yet the face must still show CRY until the next multiple of 64.
            ship.tickCount = 65; ship.setGrudge(100); ship.setGrudge(0);
            helper.assertTrue(ship.hasNoFuel()
                            && ship.expression()
                            == ShipExpressionState.CRY,
                    "Fuel event changed primary before the legacy 64-tick update");
            ship.aiStep();
            helper.assertTrue(ship.expression()
                            == ShipExpressionState.CRY,
                    "Primary fuel priority ran between 64-tick boundaries");
            // 128 is the next boundary (2 × 64); with health still at 34%, HUNGRY must win over
            // CRY, so fuel exhaustion outranks damage.
            ship.tickCount = 128; ship.aiStep();
            helper.assertTrue(ship.hasNoFuel()
                            && ship.expression() == hungry,
                    "Exhausted fuel did not take priority");
            // Full health before saving keeps damage out of the face that the restored ship
            // computes.
            ship.setHealth(ship.getMaxHealth());
            CompoundTag tag = new CompoundTag();
            ship.addAdditionalSaveData(tag);
            // Dropping both expression keys forces the load fallback, and forcing NoFuel false
            // while grudge is still 0 shows that the fallback does not infer hunger from the
            // amount.
            tag.remove("Expression"); tag.remove("ExpressionTicks");
            tag.putBoolean("NoFuel", false);
            restored.readAdditionalSaveData(tag);
            helper.assertTrue(restored.getGrudge() == 0
                            && !restored.hasNoFuel()
                            && restored.expression() == normal,
                    "Expression fallback inferred NoFuel from the tank amount");
            // The same tag is read again into the same restored entity, now with NoFuel true; the
            // face must stay NORMAL after loading and switch only at the next update.
            tag.putBoolean("NoFuel", true);
            restored.readAdditionalSaveData(tag);
            helper.assertTrue(restored.hasNoFuel()
                            && restored.expression() == normal,
                    "Missing saved Emotion was replaced before the legacy 64-tick "
                            + "update");
            // Cadence on the loaded entity: tick 63 must not apply the flag, tick 64 must.
            restored.tickCount = 63; restored.aiStep();
            helper.assertTrue(restored.expression() == normal,
                    "Loaded fuel flag changed the face between 64-tick updates");
            restored.tickCount = 64; restored.aiStep();
            helper.assertTrue(restored.expression() == hungry,
                    "Loaded fuel flag was ignored at the 64-tick update");
            // Reached only when every assertion above held, so the line marks a passing run in the
            // server log.
            LogUtils.getLogger().info(
                    "PRIMARY_FUEL freshNormal=true emptyWithoutFlagCry=true "
                            + "exhaustedHungry=true loadMissingPrimaryNormalThen64=true");
            helper.succeed();
        } finally { ship.discard(); restored.discard(); }
    }

    /**
     * Checks the idle roll at tick 64 against the pure functions ShipExpressionState.idleUpdate
     * and ShipSecondaryEmotion.update. For each ship, start state and seed, a fresh RandomSource
     * with that seed feeds the primary roll first and the secondary roll second, and the entity's
     * own RNG is reseeded with the same seed before aiStep; equal results show that the entity
     * draws in that order with the same probabilities, transient start faces included. Owned
     * Hibiki, owned Atago and the hostile Atago mob cover the enemy and Atago branches.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "idle_emotions",
            skyAccess = true)
    public static void primaryIdleRollsAt64IncludingTransientFacesAndEnemyRates(
            GameTestHelper helper) {
        HibikiEntity owned = ModEntities.HIBIKI.get().create(helper.getLevel());
        AtagoEntity atago = ModEntities.ATAGO.get().create(helper.getLevel());
        AtagoMobEntity hostile = ModEntities.ATAGO_MOB.get().create(helper.getLevel());
        // Counters prove both outcomes occurred; cases must end at 240, which is 3 ships × 10
        // seeds × 8 expression states, so the total holds only while ShipExpressionState has eight
        // values.
        int changed = 0, retained = 0, cases = 0;
        try {
            for (PlayableShipEntity ship : List.of(owned, atago, hostile)) {
                // A large grudge keeps the spent-fuel path from affecting the rolls.
                ship.setNoAi(true); ship.setNoGravity(true); ship.setGrudge(10_000);
                ship.setPos(helper.absolutePos(new BlockPos(1, 20, 1)).getCenter());
                helper.getLevel().addFreshEntity(ship);
                // One aiStep off the boundary before the face is forced to ANGRY; tick 63 must
                // then leave ANGRY in place.
                ship.tickCount = 1; ship.aiStep();
                ship.startExpression(ShipExpressionState.ANGRY);
                ship.tickCount = 63; ship.aiStep();
                helper.assertTrue(ship.expression() == ShipExpressionState.ANGRY,
                        "Primary idle rolled before 64 ticks");
                // Passed to both static rolls, so the hostile mob is compared against enemy rates
                // and the owned ships against ordinary ones.
                boolean enemy = ship instanceof Enemy;
                for (ShipExpressionState expression : ShipExpressionState.values())
                    for (int seed : new int[] { 0, 1, 2, 3, 4_096, 4_097, 6_144, 8_000,
                            12_345, 100_000 }) {
                        // Each case starts from the given primary state, while the secondary read
                        // just below is whatever the previous case left, so the expected secondary
                        // is computed from the same starting value the entity sees.
                        ship.startExpression(expression);
                        RandomSource random = RandomSource.create(seed);
                        ShipExpressionState expected = ShipExpressionState.idleUpdate(
                                expression, enemy, false, 1.0F, random::nextInt);
                        // Only the owned Atago passes true for the Atago argument; the hostile
                        // Atago mob is compared with false there.
                        int secondary = ShipSecondaryEmotion.update(
                                ship.secondaryEmotion(), ship == atago, enemy, false, 1.0F,
                                random::nextInt);
                        // Reseeding the entity RNG with the same seed makes its draws match the
                        // local RandomSource, so any extra or reordered draw inside aiStep shows
                        // up as a mismatch.
                        ship.getRandom().setSeed(seed); ship.tickCount = 64;
                        ship.aiStep();
                        helper.assertTrue(ship.expression() == expected
                                        && ship.secondaryEmotion() == secondary,
                                "Entity primary/secondary RNG order or idle probabilities "
                                        + "differ: " + ship.getType() + "/" + expression
                                        + "/" + seed);
                        // A face that differs from its start state counts as changed, an equal one
                        // as retained.
                        if (expected != expression) changed++; else retained++; cases++;
                    }
                // Tick 65 is past the boundary, so a forced ANGRY must survive this aiStep.
                ship.startExpression(ShipExpressionState.ANGRY);
                ship.tickCount = 65; ship.aiStep();
                helper.assertTrue(ship.expression() == ShipExpressionState.ANGRY,
                        "Primary idle rolled after the 64 tick boundary");
            }
            // Without both counts above zero, the seed list could hide a rate that always or never
            // changes the face.
            helper.assertTrue(changed > 0 && retained > 0 && cases == 240,
                    "Idle fixture did not exercise both random outcomes");
            LogUtils.getLogger().info(
                    "PRIMARY_IDLE cases={} changed={} retained={} cadence63_64_65=true "
                            + "transientRoll=true primarySecondaryOrder=true",
                    cases, changed, retained);
            helper.succeed();
        } finally { owned.discard(); atago.discard(); hostile.discard(); }
    }

    /**
     * Joins a player through PlayerList.placeNewPlayer on an anonymous Connection, so
     * SecondaryEmotionMessage packets take the real send path and are collected instead of
     * written. Checks that the owned Atago's custom idle sends one pulse with emotion 4 while the
     * server keeps 0, that Hibiki's secondary roll does not run before tick 64 and survives heavy
     * damage, that each update resends the primary, that a client ShipFaceState keeps its start
     * time across repeats and recovers after local expiry, that the secondary is not saved, and
     * that ordinary snapshots reach 56 blocks while the pulse does not.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation",
            skyAccess = true)
    public static void secondaryEmotionsUseRealChannelCadenceAndAtagoAmbientPulse(
            GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        AtagoEntity atago = ModEntities.ATAGO.get().create(level);
        AtagoMobEntity hostile = ModEntities.ATAGO_MOB.get().create(level);
        HibikiEntity hibiki = ModEntities.HIBIKI.get().create(level);
        Vec3 point = helper.absolutePos(new BlockPos(2, 20, 2)).getCenter();
        ServerPlayer receiver = GameTestPlayers.get(
                level, new GameProfile(UUID.randomUUID(), "SecondaryQA"));
        // placeNewPlayer gives the player a new packet listener, so the old one is kept here and
        // put back in finally.
        ServerGamePacketListenerImpl originalConnection = receiver.connection;
        EmbeddedChannel endpoint = new EmbeddedChannel();
        SecondaryEmotionMessage expected = new SecondaryEmotionMessage(
                atago.getId(), atago.expression().legacyId(), 4,
                atago.hasNoFuel(), atago.isOrderedToWait());
        ArrayList<SecondaryEmotionMessage> observed = new ArrayList<>();
        // Its channel is the EmbeddedChannel, so pipeline and open checks work, and all three send
        // overloads go to observe, so no packet is written anywhere.
        Connection connection = new Connection(PacketFlow.SERVERBOUND) {
            @Override public Channel channel() { return endpoint; }
            @Override public boolean isMemoryConnection() { return true; }
            @Override public boolean isConnected() { return endpoint.isOpen(); }
            @Override public void send(Packet<?> packet) {
                observe(packet);
            }
            @Override public void send(Packet<?> packet,
                    PacketSendListener listener) { observe(packet); }
            @Override public void send(Packet<?> packet,
                    PacketSendListener listener, boolean flush) { observe(packet); }
            // Keeps only SecondaryEmotionMessage payloads inside the mod's Wrapper; sounds,
            // particles and vanilla sync packets sent to the same player are ignored.
            private void observe(Packet<?> packet) {
                if (packet instanceof ClientboundCustomPayloadPacket payload
                        && payload.payload() instanceof ShinColleNetwork.Wrapper<?> wrapped
                        && wrapped.message() instanceof SecondaryEmotionMessage message)
                    observed.add(message); }};
        // Current config lists, put back in finally because the test overwrites them.
        List<? extends String> rates = ShipPresentationConfig.CUSTOM_RATES.get();
        List<? extends String> events = ShipPresentationConfig.CUSTOM_EVENTS.get();
        try {
            // The Connection is added as a handler and channelActive is fired so it treats the
            // embedded channel as its own; the mod's payload ids are then marked as open on the
            // connection without a handshake, so its custom payloads can be sent to this player.
            endpoint.pipeline().addLast(connection); endpoint.pipeline().fireChannelActive();
            ChannelAttributes.getOrCreateAdHocChannels(connection)
                    .addAll(ShinColleNetwork.payloadIds());
            server.getPlayerList().placeNewPlayer(
                    connection, receiver,
                    CommonListenerCookie.createInitial(receiver.getGameProfile(), false));
            // One block from the ships, well inside both ranges checked near the end.
            receiver.teleportTo(level, point.x + 1.0D, point.y, point.z, 0.0F, 0.0F);
            for (PlayableShipEntity ship : List.of(atago, hostile, hibiki)) {
                ship.setNoAi(true); ship.setNoGravity(true); ship.setPos(point);
                ship.setGrudge(10_000); level.addFreshEntity(ship); }
            // Custom rate and idle event entries in the comma-separated form that
            // customVoiceSoundPacketRoundTripsWithoutRegistryEntry builds, keyed by their first
            // field; the Atago pulse asserted below comes from this custom idle.
            ShipPresentationConfig.CUSTOM_RATES.set(List.of("60,100,0,0,0,0,0,0,0,0"));
            ShipPresentationConfig.CUSTOM_EVENTS.set(
                    List.of("60,idle,shincolle:ship.idle.60"));
            observed.clear();
            // Up to 100 seeds are tried until one ambient call produces the pulse; that seed is
            // kept so the 56-block check can replay the same roll.
            int pulseSeed = -1;
            for (int seed = 0; seed < 100 && observed.isEmpty(); seed++) {
                atago.getRandom().setSeed(seed); atago.playAmbientSound();
                if (!observed.isEmpty()) pulseSeed = seed; }
            // The pulse carries emotion 4 with Atago's current primary, fuel and wait flags, yet
            // secondaryEmotion() on the server stays 0, so the pulse only affects what clients
            // show.
            helper.assertTrue(observed.equals(List.of(new SecondaryEmotionMessage(
                            atago.getId(), atago.expression().legacyId(),
                            4, atago.hasNoFuel(),
                            atago.isOrderedToWait())))
                            && atago.secondaryEmotion() == 0,
                    "Atago custom idle did not send one BORED pulse with NORMAL server "
                            + "state");
            observed.clear();
            // A 64-tick update on Atago must not send a reset snapshot.
            atago.tickCount = 64; atago.aiStep();
            helper.assertTrue(observed.isEmpty(),
                    "Atago override unexpectedly broadcast a periodic reset");
            // startExpression does send a snapshot, restoring secondary 0 on clients that showed
            // the pulse.
            atago.startExpression(ShipExpressionState.ANGRY);
            helper.assertTrue(observed.equals(List.of(new SecondaryEmotionMessage(
                            atago.getId(), atago.expression().legacyId(),
                            0, atago.hasNoFuel(),
                            atago.isOrderedToWait()))),
                    "Timed emotion sync did not restore Atago secondary state");
            observed.clear();
            // Hibiki covers the ordinary path: tick 63 sends nothing.
            hibiki.tickCount = 63; hibiki.aiStep();
            helper.assertTrue(observed.isEmpty(), "Secondary idle ran before 64 ticks");
            // Each try reseeds and runs one 64-tick update, which must send exactly one snapshot
            // mirroring the server's secondary and primary; the loop ends at the first non-zero
            // secondary, and that first value must be 4.
            for (int seed = 0; seed < 100 && hibiki.secondaryEmotion()
                    == 0; seed++) {
                observed.clear(); hibiki.tickCount = 64;
                hibiki.getRandom().setSeed(seed); hibiki.aiStep();
                helper.assertTrue(observed.size() == 1
                                && observed.get(0).emotion() == hibiki.secondaryEmotion()
                                && observed.get(0).primary()
                                == hibiki.expression().legacyId(),
                        "Ordinary secondary snapshot missing"); }
            helper.assertTrue(hibiki.secondaryEmotion() == 4,
                    "Independent ordinary secondary BORED never rolled");
            // At 34% health the next update changes the primary but must leave secondary 4 in
            // place.
            hibiki.setHealth(hibiki.getMaxHealth() * 0.34F);
            hibiki.tickCount = 64; hibiki.aiStep();
            helper.assertTrue(hibiki.secondaryEmotion() == 4,
                    "Heavy damage cleared or rerolled secondary state");
            // tickCount is still 64, so this aiStep is another update; it must send a snapshot
            // even though the primary stays 2.
            observed.clear(); hibiki.aiStep();
            helper.assertTrue(observed.size() == 1
                            && observed.get(0).primary() == 2,
                    "Unchanged server primary was omitted from the periodic snapshot");
            // Client face model fed from the snapshots: receive takes the primary id and render
            // advances it at a given tick, with a random bound function that always returns 0 and
            // a no-op emotion callback.
            ShipFaceState localFace = new ShipFaceState();
            localFace.receive(observed.get(0).primary());
            localFace.render(true, 100, bound -> 0, emotion -> {});
            // A repeated primary 2 at tick 164 must not restart the face, so startedAt stays 100.
            observed.clear(); hibiki.aiStep();
            localFace.receive(observed.get(0).primary());
            localFace.render(true, 164, bound -> 0, emotion -> {});
            helper.assertTrue(localFace.startedAt() == 100
                            && localFace.emotion() == 2,
                    "Repeated primary snapshot restarted client FaceTime");
            // By tick 181, 81 ticks after the start, the local face has expired to 0 while the
            // server primary is still 2.
            localFace.render(true, 181, bound -> 0, emotion -> {});
            helper.assertTrue(localFace.emotion() == 0
                            && hibiki.expression().legacyId() == 2,
                    "Client expiry changed the authoritative server primary");
            // A fresh snapshot after local expiry restarts the face at tick 192 with primary 2.
            observed.clear(); hibiki.aiStep();
            localFace.receive(observed.get(0).primary());
            localFace.render(true, 192, bound -> 0, emotion -> {});
            helper.assertTrue(localFace.emotion()
                            == 2
                            && localFace.startedAt() == 192,
                    "Unchanged primary snapshot did not restore a locally expired face");
            // saveWithoutId writes the full entity tag, so a missing SecondaryEmotion key shows
            // the secondary lives only in memory.
            CompoundTag tag = new CompoundTag(); hibiki.saveWithoutId(tag);
            helper.assertTrue(!tag.contains("SecondaryEmotion"),
                    "Transient secondary state was persisted");
            observed.clear();
            // The hostile Atago gets 20 seeds and must never pulse, so the owned ambient pulse is
            // not inherited.
            for (int seed = 0; seed < 20; seed++) {
                hostile.getRandom().setSeed(seed); hostile.playAmbientSound(); }
            helper.assertTrue(observed.isEmpty(),
                    "Enemy Atago inherited owned ambient pulse");
            // At 56 blocks the player is inside the 64-block range of ordinary snapshots but
            // outside the 48-block pulse range, so syncSecondaryEmotion must arrive and the
            // replayed pulseSeed must not.
            receiver.teleportTo(level, point.x + 56.0D, point.y, point.z, 0.0F, 0.0F);
            atago.syncSecondaryEmotion(0);
            helper.assertTrue(observed.equals(List.of(new SecondaryEmotionMessage(
                            atago.getId(), atago.expression().legacyId(),
                            0, atago.hasNoFuel(),
                            atago.isOrderedToWait()))),
                    "Ordinary emotion snapshot did not reach the legacy 64-block range");
            observed.clear(); atago.getRandom().setSeed(pulseSeed);
            atago.playAmbientSound();
            helper.assertTrue(observed.isEmpty(),
                    "Atago special pulse crossed its separate 48-block range");
            // 65 blocks is one past the ordinary 64-block range.
            receiver.teleportTo(level, point.x + 65.0D, point.y, point.z, 0.0F, 0.0F);
            atago.syncSecondaryEmotion(4);
            helper.assertTrue(observed.isEmpty(),
                    "Ordinary secondary snapshot crossed legacy 64-block range");
            LogUtils.getLogger().info("SECONDARY_EMOTION realChannel=true "
                    + "AtagoPulseServerNormal=true idle64=true heavyDamageHold=true "
                    + "ambientRange48=true ordinaryRange64=true");
            helper.succeed();
        } finally {
            // Config comes back first; the player is removed from the list only if it was added,
            // the old listener is restored and the embedded channel is closed with its buffers
            // released.
            ShipPresentationConfig.CUSTOM_RATES.set(rates);
            ShipPresentationConfig.CUSTOM_EVENTS.set(events);
            if (server.getPlayerList().getPlayers().contains(receiver))
                server.getPlayerList().remove(receiver);
            receiver.connection = originalConnection;
            receiver.discard(); endpoint.finishAndReleaseAll();
            atago.discard(); hostile.discard(); hibiki.discard(); }
    }

    /**
     * Exercises the 256-tick idle emote of an owned Inazuma through EmoteCapture: no emote on
     * ticks 1 to 255, one emote at 256 that sets the cooldown to 20, none while the shared
     * cooldown is 21, none with an empty tank, and the hostile Tenryuu mob must still emote
     * without any fuel set.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation_emotes",
            skyAccess = true)
    public static void idleEmotesUseServerCadenceFuelAndSharedCooldown(
            GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(
                helper.getLevel());
        try (EmoteCapture capture = new EmoteCapture(helper)) {
            for (PlayableShipEntity s : List.of(ship, hostile)) {
                // Ships share the observer's position, so their emote particles are sent to that
                // player.
                s.setNoAi(true); s.setNoGravity(true); s.setPos(capture.observer.position());
                helper.getLevel().addFreshEntity(s); }
            // Fuel and a zero cooldown make the first 256-tick update eligible.
            ship.setGrudge(10_000); ship.setEmoteCooldown(0);
            capture.emotes.clear();
            // Face and timed idle updates before tick 256 must not emit emotes.
            for (int tick = 1; tick < 256; tick++) { ship.tickCount = tick; ship.aiStep(); }
            helper.assertTrue(capture.emotes.isEmpty(),
                    "Face or idle update emitted before 256 ticks");
            // tickCount and cooldown are reset on every try so each seed meets the same 256-tick
            // update with nothing blocking it; the loop stops at the first emote.
            for (int seed = 0; seed < 100 && capture.emotes.isEmpty(); seed++) {
                ship.tickCount = 256; ship.setEmoteCooldown(0); ship.getRandom().setSeed(seed);
                ship.aiStep(); }
            // 20 is the cooldown the idle emote must leave behind.
            helper.assertTrue(capture.emotes.size() == 1 && ship.emoteCooldown() == 20,
                    "256-tick idle reaction was not connected to the real server update");
            // Cooldown 21 must block the idle emote at the same tick.
            capture.emotes.clear(); ship.setEmoteCooldown(21); ship.aiStep();
            helper.assertTrue(capture.emotes.isEmpty(), "Idle ignored shared cooldown");
            // Draining to 0 empties the tank; 100 seeds at tick 256 must then give no emote.
            ship.setEmoteCooldown(0); ship.setGrudge(0); capture.emotes.clear();
            for (int seed = 0; seed < 100; seed++) {
                ship.setEmoteCooldown(0); ship.tickCount = 256; ship.getRandom().setSeed(seed);
                ship.aiStep(); }
            helper.assertTrue(capture.emotes.isEmpty(), "Starved ship emitted idle bubbles");
            // Hostile idle reactions must not depend on fuel.
            for (int seed = 0; seed < 100 && capture.emotes.isEmpty(); seed++) {
                hostile.tickCount = 256; hostile.setEmoteCooldown(0); hostile.getRandom().setSeed(seed);
                hostile.aiStep(); }
            // The single emote must come from the hostile, by entity id.
            helper.assertTrue(capture.emotes.size() == 1
                            && capture.emotes.get(0).hostId() == hostile.getId(),
                    "Hostile idle reaction incorrectly required fuel");
            helper.succeed();
        } finally { ship.discard(); hostile.discard(); }
    }

    /**
     * Checks event-driven emotes on an owned Inazuma, each leaving a set cooldown: fuel running
     * out (20), fuel returning (40), hand feeding (one of HEART, DROOL, HMPH), ammo drawn from
     * cargo (40), damage from a mob (40, even with cooldown 10 left) and a landed melee hit at
     * high morale (60, with a HAPPY face). Owner and magic damage must not emote, the particle
     * must carry the ship's id and emote height, and the hostile Tenryuu mob must stay quiet while
     * its cooldown is 1.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation_emotes",
            skyAccess = true)
    public static void fuelFeedingAndCombatEmitAttachedLegacyReactions(
            GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(
                helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        try (EmoteCapture capture = new EmoteCapture(helper)) {
            for (PlayableShipEntity s : List.of(ship, hostile)) {
                s.setNoAi(true); s.setNoGravity(true); s.setPos(capture.observer.position());
                helper.getLevel().addFreshEntity(s); }
            target.setNoAi(true); target.setNoGravity(true);
            // Cow 2 blocks away on z, used both as mob attacker and as melee target.
            target.setPos(ship.position().add(0.0D, 0.0D, 2.0D));
            helper.getLevel().addFreshEntity(target);

            // Rising to 100 and then falling to 0 is the exhaustion transition; the cooldown is
            // cleared first so the event can emote.
            ship.setGrudge(100); ship.setEmoteCooldown(0); capture.emotes.clear();
            ship.setGrudge(0);
            helper.assertTrue(capture.emotes.size() == 1 && ship.emoteCooldown() == 20,
                    "Fuel exhaustion lost reaction");
            // Going from 0 to 1,000 after exhaustion is the recovery event.
            ship.setEmoteCooldown(0); capture.emotes.clear(); ship.setGrudge(1_000);
            helper.assertTrue(capture.emotes.size() == 1 && ship.emoteCooldown() == 40,
                    "Fuel recovery lost reaction");

            // The owner UUID makes the observer the ship's owner, so interact with grudge in hand
            // is handled as feeding.
            ship.setOwnerUUID(capture.observer.getUUID());
            ship.setEmoteCooldown(0); capture.emotes.clear();
            ItemStack ration = new ItemStack(ModItems.GRUDGE.get());
            capture.observer.setItemInHand(
                    InteractionHand.MAIN_HAND, ration);
            ship.interact(capture.observer,
                    InteractionHand.MAIN_HAND);
            helper.assertTrue(capture.emotes.size() == 1
                            && List.of(ShipEmotion.HEART, ShipEmotion.DROOL, ShipEmotion.HMPH)
                            .contains(capture.emotes.get(0).emotion()),
                    "Hand feeding did not use legacy food emotes");

            // With ammo at 0, consume must take the AMMO stack from cargo slot 0, and that
            // resupply is what emotes.
            ship.setEmoteCooldown(0); capture.emotes.clear(); ship.setAmmo(0);
            ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get()));
            helper.assertTrue(ShipSupply.consume(ship, ShipSupply.Kind.LIGHT, 1),
                    "Cargo ammunition was not consumed");
            helper.assertTrue(capture.emotes.size() == 1 && ship.emoteCooldown() == 40,
                    "Cargo resupply lost reaction");

            ship.setEmoteCooldown(0); capture.emotes.clear();
            // invulnerableTime is cleared before each hurt so the hit is not absorbed by the
            // post-hit immunity window.
            ship.invulnerableTime = 0;
            ship.hurt(ship.damageSources().playerAttack(capture.observer), 1.0F);
            helper.assertTrue(capture.emotes.isEmpty(),
                    "Owner damage acquired a normal damage bubble");
            ship.invulnerableTime = 0;
            // A magic hit of 2% of max health, small enough not to kill.
            ship.hurt(ship.damageSources().magic(), ship.getMaxHealth() * 0.02F);
            helper.assertTrue(capture.emotes.isEmpty(),
                    "Magic damage acquired a normal damage bubble");
            // Retry seeds until a normal damage hit rolls a reaction.
            for (int i = 0; i < 300 && capture.emotes.isEmpty(); i++) {
                // Health and immunity are reset on each try; cooldown 10 is left in place because
                // the owned ship's damage emote must fire through it, unlike the hostile check at
                // cooldown 1 below.
                ship.setHealth(ship.getMaxHealth()); ship.invulnerableTime = 0;
                ship.setEmoteCooldown(10); ship.getRandom().setSeed(i);
                ship.hurt(ship.damageSources().mobAttack(target), 1.0F); }
            helper.assertTrue(capture.emotes.size() == 1 && ship.emoteCooldown() == 40,
                    "Normal damage did not react at cooldown 10");

            // 6,000 morale is the state the failure message calls excited; each try resets the
            // cow's health and immunity so doHurtTarget can land.
            capture.emotes.clear(); ship.setMorale(6_000);
            for (int i = 0; i < 100 && capture.emotes.isEmpty(); i++) {
                target.setHealth(target.getMaxHealth()); target.invulnerableTime = 0;
                ship.setEmoteCooldown(0); ship.getRandom().setSeed(i);
                ship.doHurtTarget(target); }
            helper.assertTrue(capture.emotes.size() == 1 && ship.emoteCooldown() == 60
                            && ship.expression() == ShipExpressionState.HAPPY,
                    "Successful excited melee did not trigger its bubble and XD face");
            // The particle must name the ship by id and use emoteHeight(), binding it to that
            // entity rather than to a fixed spot.
            EmotionParticleOptions last = capture.emotes.get(0);
            helper.assertTrue(last.hostId() == ship.getId()
                            && last.height() == ship.emoteHeight(),
                    "Reaction lost entity attachment");

            // A positive cooldown must suppress hostile damage reactions.
            capture.emotes.clear();
            // 100 seeds, each with cooldown 1: any emote would show the hostile ignoring its
            // cooldown.
            for (int i = 0; i < 100; i++) {
                hostile.setHealth(hostile.getMaxHealth()); hostile.invulnerableTime = 0;
                hostile.setEmoteCooldown(1); hostile.getRandom().setSeed(i);
                hostile.hurt(hostile.damageSources().mobAttack(target), 1.0F);
            }
            helper.assertTrue(capture.emotes.isEmpty(),
                    "Hostile damage ignored cooldown > 0");
            helper.succeed();
        } finally { ship.discard(); hostile.discard(); target.discard(); }
    }

    /**
     * Joins a player to the level with a packet listener that records every EmotionParticleOptions
     * from level particle packets. Used with try-with-resources, so close() puts back the original
     * listener and discards the player even when an assertion fails.
     */
    private static final class EmoteCapture implements AutoCloseable {
        /**
         * original is the listener replaced in the constructor; emotes collects captured options
         * in send order and is cleared by tests between checks.
         */
        final ServerPlayer observer; final ServerGamePacketListenerImpl original;
        final ArrayList<EmotionParticleOptions> emotes = new ArrayList<>();

        EmoteCapture(GameTestHelper helper) {
            ServerLevel level = helper.getLevel();
            observer = GameTestPlayers.get(level, new GameProfile(
                    UUID.randomUUID(), "EmoteQA"));
            // Placed at relative (2, 20, 2); tests move their ships to this position so particle
            // sends reach it.
            observer.setPos(helper.absolutePos(new BlockPos(2, 20, 2)).getCenter());
            original = observer.connection;
            // The Connection here has no channel; this send override never calls super, so packets
            // passed to it never reach that Connection, and only particle packets with emotion
            // options are kept.
            observer.connection = new ServerGamePacketListenerImpl(
                    level.getServer(), new Connection(PacketFlow.SERVERBOUND), observer,
                    CommonListenerCookie.createInitial(observer.getGameProfile(), false)) {
                @Override public void send(
                        Packet<?> packet) {
                    if (packet instanceof ClientboundLevelParticlesPacket p
                            && p.getParticle() instanceof EmotionParticleOptions options)
                        emotes.add(options); }};
            // addNewPlayer adds the player to the level only, not to the server player list, which
            // is what level particle sends iterate.
            level.addNewPlayer(observer);
        }

        /**
         * Reverses the constructor: the listener goes back first, then the player is discarded.
         */
        @Override public void close() {
            observer.connection = original;
            observer.discard();
        }
    }

    /**
     * Ambient voice rolls seen through PlayLevelSoundEvent, with every heard sound required to use
     * volume 0.35 and pitch from 0.9 to 1.1. Owned ships roll nextInt(10), where 3 speaks and 4 is
     * silent; a spent tank silences them; married ships add nextInt(5), where 0 picks ship.marry
     * and 1 falls back to ship.idle. Hostiles roll nextInt(2), speak on 0, stay silent on 1 and
     * ignore marriage. Silent ships and a selected event whose path begins with waka must stay
     * quiet.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation",
            skyAccess = true)
    public static void ambientVoicesRespectFuelMarriageAndHostileRules(
            GameTestHelper helper) {
        InazumaEntity owned = ModEntities.INAZUMA.get().create(helper.getLevel());
        SubmarineRo500Entity ro = ModEntities.SUBMARINE_RO500.get().create(
                helper.getLevel());
        TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(
                helper.getLevel());
        SubmarineRo500MobEntity hostileRo = ModEntities.SUBMARINE_RO500_MOB.get()
                        .create(helper.getLevel());
        ArrayList<String> heard = new ArrayList<>();
        List<? extends String> oldRates = ShipPresentationConfig.CUSTOM_RATES.get();
        List<? extends String> oldEvents = ShipPresentationConfig.CUSTOM_EVENTS.get();
        double oldVolume = ShipPresentationConfig.SHIP_VOLUME.get();
        // Records the path of each sound in this level, so ship voices appear as ship.idle,
        // ship.marry and so on; other levels and sounds without an event are skipped.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            if (sound.getLevel() != helper.getLevel()
                    || sound.getSound() == null) return;
            heard.add(sound.getSound().value().getLocation().getPath());
            helper.assertTrue(sound.getOriginalVolume() == 0.35F,
                    "Ambient volume ignored");
            helper.assertTrue(sound.getOriginalPitch() >= 0.9F
                            && sound.getOriginalPitch() <= 1.1F,
                    "Ambient pitch outside legacy range");
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            ShipPresentationConfig.SHIP_VOLUME.set(0.35D);
            // Custom rate and event entries at 100 that point at a vanilla cat sound; every path
            // expected below is a built-in one, so these entries must not change what these ships
            // play.
            ShipPresentationConfig.CUSTOM_RATES.set(List.of("58,100,100,100,100,"
                    + "100,100,100,100,100"));
            ShipPresentationConfig.CUSTOM_EVENTS.set(List.of(
                    "58,idle,minecraft:entity.cat.ambient",
                    "58,hurt,minecraft:entity.cat.ambient",
                    "58,death,minecraft:entity.cat.ambient"));
            // A new ship has grudge 0 without the NoFuel flag and must still speak.
            helper.assertTrue(owned.getGrudge() == 0 && !owned.hasNoFuel(),
                    "New empty bar is not the spent-fuel flag");
            // voiceSeed returns a seed whose first nextInt(10) is 3; reseeding the entity replays
            // that roll, which must play ship.idle.
            owned.getRandom().setSeed(voiceSeed(new int[] { 10 }, new int[] { 3 }));
            owned.playAmbientSound();
            helper.assertTrue(heard.equals(List.of("ship.idle")),
                    "Empty bar suppressed legacy idle voice");

            heard.clear();
            // Roll 4 is the first silent value.
            owned.getRandom().setSeed(voiceSeed(new int[] { 10 }, new int[] { 4 }));
            owned.playAmbientSound();
            helper.assertTrue(heard.isEmpty(), "Owned 4/10 boundary ignored");

            // 100 then 0 raises NoFuel, after which even roll 0 must be silent.
            owned.setGrudge(100); owned.setGrudge(0);
            helper.assertTrue(owned.hasNoFuel(), "Spent-fuel flag not raised");

            owned.getRandom().setSeed(voiceSeed(new int[] { 10 }, new int[] { 0 }));
            owned.playAmbientSound();
            helper.assertTrue(heard.isEmpty(), "Starved ship played idle voice");

            // Refuelled to 100 and married: rolls 0 and 0 pick the marriage line, rolls 0 and 1
            // fall back to idle.
            owned.setGrudge(100); owned.setMarried(true);
            owned.getRandom().setSeed(voiceSeed(new int[] { 10, 5 }, new int[] { 0, 0 }));
            owned.playAmbientSound();
            helper.assertTrue(heard.equals(List.of("ship.marry")),
                    "Married voice or fuel recovery ignored");
            heard.clear();
            owned.getRandom().setSeed(voiceSeed(new int[] { 10, 5 }, new int[] { 0, 1 }));
            owned.playAmbientSound();
            helper.assertTrue(heard.equals(List.of("ship.idle")),
                    "Married idle fallback ignored");

            heard.clear();
            // Ro500 with roll 0 must play the ordinary idle line.
            ro.getRandom().setSeed(voiceSeed(new int[] { 10 }, new int[] { 0 }));
            ro.playAmbientSound();
            helper.assertTrue(heard.equals(List.of("ship.idle")),
                    "Ro500 lost her ordinary idle voice");

            // Marriage on a hostile must be ignored; nextInt(2) gives 0 for idle and 1 for
            // silence.
            heard.clear(); hostile.setMarried(true);
            hostile.getRandom().setSeed(voiceSeed(new int[] { 2 }, new int[] { 0 }));
            hostile.playAmbientSound();
            helper.assertTrue(heard.equals(List.of("ship.idle")),
                    "Hostile used owned gate, marriage, or custom voice");
            heard.clear();
            hostile.getRandom().setSeed(voiceSeed(new int[] { 2 }, new int[] { 1 }));
            hostile.playAmbientSound();
            helper.assertTrue(heard.isEmpty(), "Hostile 1/2 silent roll ignored");
            // Voice types 2 and 3 must resolve to the built-in hurt and death events for a
            // hostile.
            helper.assertTrue(ShipVoices.select(hostile, 2).getLocation()
                            .getPath().equals("ship.hurt")
                            && ShipVoices.select(hostile, 3).getLocation()
                            .getPath().equals("ship.death"),
                    "Hostile inherited owned hurt or death overrides");

            // The hostile Ro500 follows the same 1-in-2 roll.
            hostileRo.getRandom().setSeed(voiceSeed(new int[] { 2 }, new int[] { 0 }));
            hostileRo.playAmbientSound();
            helper.assertTrue(heard.equals(List.of("ship.idle")),
                    "Hostile Ro500 base voice lost");
            heard.clear();
            hostileRo.getRandom().setSeed(voiceSeed(new int[] { 2 }, new int[] { 1 }));
            hostileRo.playAmbientSound();
            helper.assertTrue(heard.isEmpty(), "Hostile Ro500 silent roll lost");

            // Silent suppresses even a speaking roll.
            ro.setSilent(true); ro.getRandom().setSeed(voiceSeed(
                    new int[] { 10 }, new int[] { 0 }));
            ro.playAmbientSound();
            helper.assertTrue(heard.isEmpty(), "Silent Ro500 played voice");
            // playSelected with an event whose path starts with waka must play nothing for an
            // owned ship.
            ShipVoices.playSelected(owned, SoundEvent.createVariableRangeEvent(
                    ResourceLocation.parse("voicepack:waka_idle")), 0);
            helper.assertTrue(heard.isEmpty(),
                    "Selected ambient override bypassed waka exclusion");
            helper.succeed();
        } finally {
            // Listener removed and config restored before the entities go, so later tests see the
            // original values.
            NeoForge.EVENT_BUS.unregister(listener);
            ShipPresentationConfig.CUSTOM_RATES.set(oldRates);
            ShipPresentationConfig.CUSTOM_EVENTS.set(oldEvents);
            ShipPresentationConfig.SHIP_VOLUME.set(oldVolume);
            owned.discard();
            ro.discard(); hostile.discard(); hostileRo.discard();
        }
    }

    /**
     * Hostile hurt voices roll nextInt(2), where 1 is silent, and only a played voice starts the
     * cooldown. The second probe needs a seed drawing 0 from nextInt(2) and then 39 from
     * nextInt(40), and must still yield the built-in ship.hurt. Timing example: played at tick 1,
     * still blocked at tick 59, allowed again at tick 60, which is 59 ticks after the voice.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation",
            skyAccess = true)
    public static void hostileHurtVoicesUseHalfChanceAndLegacyCooldown(
            GameTestHelper helper) {
        TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(
                helper.getLevel());
        ArrayList<String> heard = new ArrayList<>();
        // Only hurt voice paths are counted; other sounds from the same hit are skipped.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            if (sound.getLevel() != helper.getLevel()
                    || sound.getSound() == null
                    || !sound.getSound().value().getLocation().getPath()
                    .startsWith("ship.hurt")) return;
            heard.add(sound.getSound().value().getLocation().getPath());
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            hostile.tickCount = 1;
            // Silent roll at tick 1; had it started a cooldown, the next probe at tick 1 would
            // stay silent too.
            hurtVoiceProbe(hostile, voiceSeed(new int[] { 2 }, new int[] { 1 }));
            helper.assertTrue(heard.isEmpty(), "Hostile hurt silent roll ignored");

            hurtVoiceProbe(hostile, voiceSeed(
                    new int[] { 2, 40 }, new int[] { 0, 39 }));
            helper.assertTrue(heard.equals(List.of("ship.hurt")),
                    "Silent roll started cooldown or custom hostile voice used");

            // 58 ticks after the played voice the cooldown must still hold.
            hostile.tickCount = 59;
            hurtVoiceProbe(hostile, voiceSeed(new int[] { 2 }, new int[] { 0 }));
            helper.assertTrue(heard.size() == 1,
                    "Hostile 59-tick cooldown ended too early");

            hostile.tickCount = 60;
            hurtVoiceProbe(hostile, voiceSeed(
                    new int[] { 2, 40 }, new int[] { 0, 0 }));
            helper.assertTrue(heard.size() == 2,
                    "Hostile cooldown did not end at 59 ticks");
            helper.succeed();
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            hostile.discard();
        }
    }

    /**
     * Applies one magic hit under a preset seed. Health, invulnerableTime and hurtTime are reset
     * so every call lands as a fresh hit; damage is at least 1, otherwise 2% of max health (max
     * health 40 gives 0.8, raised to 1.0). A rejected hit throws, so silence seen by the caller
     * comes from the voice logic, not from blocked damage.
     */
    private static void hurtVoiceProbe(PlayableShipEntity ship, long seed) {
        ship.setHealth(ship.getMaxHealth()); ship.invulnerableTime = 0;
        ship.hurtTime = 0; ship.getRandom().setSeed(seed);
        float damage = Math.max(1.0F, ship.getMaxHealth() * 0.02F);
        if (!ship.hurt(ship.damageSources().magic(), damage))
            throw new AssertionError("Voice probe damage rejected at tick "
                    + ship.tickCount + ": damage=" + damage + ", maximumHealth="
                    + ship.getMaxHealth());
    }

    /**
     * Finds the first seed from 0 to 9,999 whose RandomSource yields rolls[i] from
     * nextInt(bounds[i]) for each i in order. Tests reseed an entity RNG with it, so the entity
     * sees the same draws when it uses those bounds in that order. Example: bounds {10, 5} and
     * rolls {0, 1} return the lowest seed whose first nextInt(10) is 0 and whose second nextInt(5)
     * is 1. Draws continue after a mismatch, which does not change the result; no match throws
     * AssertionError.
     */
    private static long voiceSeed(int[] bounds, int[] rolls) {
        for (long seed = 0; seed < 10_000L; seed++) {
            RandomSource random = RandomSource.create(seed);
            boolean matches = true;
            for (int i = 0; i < bounds.length; i++)
                if (random.nextInt(bounds[i]) != rolls[i]) matches = false;
            if (matches) return seed;
        }
        throw new AssertionError("No seed for voice fixture rolls");
    }

    /**
     * For en_us, ja_jp, zh_cn and zh_tw, parses the language JSON from the classpath and requires
     * a non-blank string under the description id of every entity type registered in the shincolle
     * namespace.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation",
            skyAccess = true)
    public static void everyRegisteredEntityHasAllFourLocalizedNames(
            GameTestHelper helper) {
        for (String language : List.of("en_us", "ja_jp", "zh_cn", "zh_tw")) {
            String resource = "/assets/shincolle/lang/" + language + ".json";
            try (InputStream stream =
                            PresentationGameTests.class.getResourceAsStream(resource)) {
                // A missing file fails here, before parsing could receive a null stream.
                helper.assertTrue(stream != null, "Missing language resource " + resource);
                JsonObject names = JsonParser.parseReader(new InputStreamReader(
                        stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                    ResourceLocation id =
                            BuiltInRegistries.ENTITY_TYPE.getKey(type);
                    // Only types in the shincolle namespace are checked.
                    if (id == null || !id.getNamespace().equals("shincolle")) continue;
                    String key = type.getDescriptionId();
                    helper.assertTrue(names.has(key)
                                    && !names.get(key).getAsString().isBlank(),
                            language + " lacks registered entity name " + key);
                }
            } catch (IOException failure) {
                // Read failures are rethrown as AssertionError carrying the resource path, so the
                // test fails with the file named.
                throw new AssertionError("Unable to read " + resource, failure);
            }
        }
        helper.succeed();
    }

    /**
     * Feed voice cooldown: two grudge feeds at tick 1 play one voice, and heavy ammo fed at tick
     * 41 plays a second, so the cooldown lasts no more than 40 ticks. The listener counts only
     * paths starting with ship.feed.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "presentation",
            skyAccess = true)
    public static void handedResourcesPlayFeedVoiceWithLegacyCooldown(
            GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "FeedVoice"));
        ArrayList<String> heard = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            if (sound.getLevel() != helper.getLevel()
                    || sound.getSound() == null) return;
            var id = sound.getSound().value().getLocation();
            if (id.getPath().startsWith("ship.feed")) heard.add(id.getPath());
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            ship.setOwnerUUID(owner.getUUID()); ship.tickCount = 1;
            owner.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.GRUDGE.get(), 2));
            // A stack of 2 lets both feeds happen; only the first may play.
            ship.interact(owner, InteractionHand.MAIN_HAND);
            ship.interact(owner, InteractionHand.MAIN_HAND);
            helper.assertTrue(heard.size() == 1,
                    "Repeated fuel feeding overlapped voices");
            ship.tickCount = 41;
            owner.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.HEAVY_AMMO.get()));
            ship.interact(owner, InteractionHand.MAIN_HAND);
            helper.assertTrue(heard.size() == 2,
                    "Ammunition feeding did not play after cooldown");
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            // The owner's hand is emptied after the test.
            owner.setItemInHand(InteractionHand.MAIN_HAND,
                    ItemStack.EMPTY);
            ship.discard();
        }
        helper.succeed();
    }

    /**
     * Toggles the HEAVY_GUN behaviour setting (0 off, 1 on) on owned Tenryuu and Tatsuta. Off
     * blocks a new skill and crane state 1 blocks it too; on starts charging (phase -1). Turning
     * it off mid-charge freezes skillTicks and costs, which survive save and load with the target.
     * Turning it back on finishes charging and pays 8 grudge and 2 heavy ammo once, entering phase
     * 1; switching off then does not cancel, but crane state 2 stops it. The hostile mobs ignore
     * the owned switch and keep counting down.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "cruiser_settings",
            skyAccess = true)
    public static void cruiserHeavyTogglePausesChargeButPreservesExecution(
            GameTestHelper helper) {
        ShipBehaviorSettings.Setting setting = ShipBehaviorSettings.Setting.HEAVY_GUN;
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        ArrayList<CruiserSkillShipEntity> ships = new ArrayList<>();
        // A point 40 blocks up with no gravity keeps ships and target in open air; the zombie sits
        // 2 blocks along x.
        Vec3 point = helper.absoluteVec(new Vec3(0.5D, 40.0D, 0.5D));
        target.setPos(point.add(2.0D, 0.0D, 0.0D)); target.setNoAi(true);
        target.setNoGravity(true); helper.getLevel().addFreshEntity(target);
        try {
            for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                    ModEntities.TENRYUU.get(), ModEntities.TATSUTA.get())) {
                CruiserSkillShipEntity ship = type.create(helper.getLevel());
                ships.add(ship);
                ship.setPos(point); ship.setNoAi(true); ship.setNoGravity(true); ship.tickCount = 1;
                ship.setGrudge(1_000); ship.setHeavyAmmo(100); ship.setMorale(6_000);
                ship.setBehaviorSettings(ship.behaviorSettings().with(setting, 0));
                ship.setTarget(target);
                // Three aiSteps give the ship a chance to start on its own while the setting is
                // off.
                for (int tick = 0; tick < 3; tick++) ship.aiStep();
                helper.assertTrue(!ship.tryStartLegacySkill(target)
                                && ship.skillPhase() == 0 && ship.skillCooldown() == 0
                                && ship.getGrudge() == 1_000 && ship.getHeavyAmmo() == 100,
                        "Heavy OFF still began or charged a cruiser skill");
                ship.setBehaviorSettings(ship.behaviorSettings().with(setting, 1));
                ship.setCraneState(1);
                helper.assertTrue(!ship.tryStartLegacySkill(target),
                        "Crane loading began a cruiser skill");
                ship.setCraneState(0);
                helper.assertTrue(ship.tryStartLegacySkill(target),
                        "Heavy ON failed to start charging");
                // Snapshot taken right after charging began; the paused steps below must leave all
                // three unchanged.
                int grudge = ship.getGrudge(), ammo = ship.getHeavyAmmo(),
                        ticks = ship.skillTicks();
                ship.setBehaviorSettings(ship.behaviorSettings().with(setting, 0));
                for (int tick = 0; tick < 3; tick++) ship.aiStep();
                helper.assertTrue(ship.skillPhase() == -1 && ship.skillTicks() == ticks
                                && ship.getGrudge() == grudge && ship.getHeavyAmmo() == ammo,
                        "Heavy OFF advanced charging or paid the execution cost");
                // Reloading into a fresh entity checks that the paused charge and its target come
                // back from NBT.
                CompoundTag tag = new CompoundTag(); ship.addAdditionalSaveData(tag);
                CruiserSkillShipEntity restored = type.create(helper.getLevel());
                ships.add(restored); restored.setPos(point); restored.setNoAi(true);
                restored.setNoGravity(true); restored.readAdditionalSaveData(tag);
                restored.tickCount = 1; restored.aiStep();
                helper.assertTrue(restored.skillPhase() == -1
                                && restored.skillTicks() == ticks
                                && restored.getTarget() == target
                                && restored.getGrudge() == grudge,
                        "Reload bypassed the paused charge or lost its target");
                restored.setBehaviorSettings(restored.behaviorSettings().with(setting, 1));
                // At most ticks + 1 steps, stopping as soon as charging ends.
                for (int tick = 0; restored.skillPhase() == -1 && tick <= ticks; tick++)
                    restored.aiStep();
                helper.assertTrue(restored.skillPhase() == 1
                                && restored.getGrudge() == grudge - 8
                                && restored.getHeavyAmmo() == ammo - 2,
                        "Resuming charge did not pay execution exactly once");
                // Already executing, so turning the setting off must leave phase and ticks
                // running.
                restored.setBehaviorSettings(restored.behaviorSettings().with(setting, 0));
                restored.aiStep();
                helper.assertTrue(restored.skillPhase() > 0 && restored.skillTicks() > 0,
                        "Heavy OFF cancelled an already executing legacy skill");
                restored.setCraneState(2); restored.aiStep();
                helper.assertTrue(restored.skillPhase() == 0,
                        "Crane loading failed to stop the active skill");
            }
            for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                    ModEntities.TENRYUU_MOB.get(), ModEntities.TATSUTA_MOB.get())) {
                // Hostile mobs start with the setting off, and one aiStep lowers skillTicks by 1.
                CruiserSkillShipEntity ship = type.create(helper.getLevel());
                ships.add(ship); ship.setPos(point); ship.setNoAi(true); ship.tickCount = 1;
                ship.setBehaviorSettings(ship.behaviorSettings().with(setting, 0));
                helper.assertTrue(ship.tryStartLegacySkill(target),
                        "Owned heavy switch disabled a hostile skill");
                int ticks = ship.skillTicks(); ship.aiStep();
                helper.assertTrue(ship.skillPhase() == -1
                                && ship.skillTicks() == ticks - 1,
                        "Owned heavy switch paused hostile charging");
            }
        } finally { for (CruiserSkillShipEntity ship : ships) ship.discard();
            // Every created ship, restored copies included, is discarded along with the target.
            target.discard(); }
        helper.succeed();
    }

    /**
     * Runs the end of each cruiser skill at attack volume 0 and 0.25 and records the sounds. Phase
     * and ticks are written into the saved tag so two aiSteps produce four sounds in order:
     * SHIP_AP_PHASE1, the dragon growl for Tenryuu or the sweep otherwise, SHIP_JET and
     * SHIP_AP_ATTACK. Each must be the configured volume, the last times 1.1 (0.25 gives 0.275);
     * at 0 all four are still posted at volume 0. First pitch is 1.0, last 0.54 to 0.66. Tatsuta's
     * beam contact plays SHIP_EXPLODE at volume × 1.5, and a silent ship plays nothing.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "cruiser_settings",
            skyAccess = true)
    public static void cruiserSkillSoundsUseConfiguredAttackVolumeAndSilentGate(
            GameTestHelper helper) {
        ModConfigSpec.DoubleValue setting = ShipPresentationConfig.ATTACK_VOLUME;
        double previous = setting.get();
        ArrayList<PlayLevelSoundEvent.AtPosition> heard = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            // Whole events are kept so their volume and pitch can be checked.
            if (sound.getLevel() == helper.getLevel() && sound.getSound() != null)
                heard.add(sound);
        };
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        Vec3 point = helper.absoluteVec(new Vec3(0.5D, 40.0D, 0.5D));
        target.setPos(point.add(2.0D, 0.0D, 0.0D)); target.setNoAi(true);
        // Invulnerable so repeated attacks do not kill the target between cases.
        target.setNoGravity(true); target.setInvulnerable(true);
        helper.getLevel().addFreshEntity(target);
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            for (double volume : List.of(0.0D, 0.25D)) {
                setting.set(volume);
                for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                        ModEntities.TENRYUU.get(), ModEntities.TATSUTA.get(),
                        ModEntities.TENRYUU_MOB.get(), ModEntities.TATSUTA_MOB.get())) {
                    CruiserSkillShipEntity ship = type.create(helper.getLevel());
                    try {
                    ship.setPos(point); ship.setNoAi(true); ship.setNoGravity(true); ship.tickCount = 1;
                    ship.setGrudge(1_000); ship.setHeavyAmmo(100); ship.setMorale(6_000);
                    // With timekeeping off, an hourly voice cannot add to the four sounds counted
                    // below.
                    ship.setTimekeepingEnabled(false); heard.clear();
                    helper.assertTrue(ship.tryStartLegacySkill(target),
                            "Sound fixture failed to charge");
                    // Chooses the phase numbers written below and the expected second sound.
                    boolean tenryuu = ship instanceof TenryuuEntity;
                    CompoundTag tag = new CompoundTag(); ship.addAdditionalSaveData(tag);
                    // Phase, ticks and remaining count are forced through NBT so the next aiStep
                    // runs the step that emits sounds, without waiting through the whole skill.
                    tag.putInt("CruiserSkillPhase", tenryuu ? 1 : 2);
                    tag.putInt("CruiserSkillTicks", tenryuu ? 6 : 16);
                    tag.putInt("CruiserSkillRemaining", 5); ship.readAdditionalSaveData(tag);
                    ship.setTarget(target); ship.aiStep();
                    // The state after that step is saved, then moved to the next phase so the
                    // second aiStep emits the rest.
                    ship.addAdditionalSaveData(tag);
                    tag.putInt("CruiserSkillPhase", tenryuu ? 2 : 3);
                    tag.putInt("CruiserSkillTicks", tenryuu ? 3 : 4);
                    ship.readAdditionalSaveData(tag); ship.setTarget(target); ship.aiStep();
                    List<SoundEvent> sounds = List.of(ModSounds.SHIP_AP_PHASE1.get(),
                            tenryuu ? SoundEvents.ENDER_DRAGON_GROWL
                                    : SoundEvents.PLAYER_ATTACK_SWEEP,
                            ModSounds.SHIP_JET.get(), ModSounds.SHIP_AP_ATTACK.get());
                    helper.assertTrue(heard.size() == 4, "Cruiser skill emitted "
                                    + "unexpected/missing sounds: " + type + "/" + volume
                                    + "/" + heard.stream().map(e -> e.getSound().value().getLocation()
                                    + ":" + e.getOriginalVolume() + ":" + e.getOriginalPitch()).toList());
                    for (int index = 0; index < sounds.size(); index++) {
                        var event = heard.get(index);
                        // Index 3 is SHIP_AP_ATTACK, the one sound scaled by 1.1.
                        float multiplier = index == 3 ? 1.1F : 1.0F;
                        helper.assertTrue(event.getSound().value() == sounds.get(index)
                                        && Math.abs(event.getOriginalVolume()
                                        - (float) volume * multiplier) < 0.000001F,
                                "Cruiser sound ignored configured volume: "
                                        + type + "/" + index);
                    }
                    helper.assertTrue(heard.get(0).getOriginalPitch() == 1.0F
                                    && heard.get(3).getOriginalPitch() >= 0.54F
                                    && heard.get(3).getOriginalPitch() <= 0.66F,
                            "Volume setting altered legacy charge/final pitch");
                    if (!tenryuu) {
                        heard.clear();
                        // The beam starts at the ship's point and moves 3 blocks along x in one
                        // tick, reaching the zombie 2 blocks away, so a single tick must produce
                        // the contact sound.
                        TatsutaBeamEntity beam = new TatsutaBeamEntity(
                                helper.getLevel(), ship);
                        try {
                            beam.configure(1.0D, 100.0D, 24.0D);
                            beam.setPos(point); beam.setDeltaMovement(3.0D, 0.0D, 0.0D);
                            beam.tick();
                            helper.assertTrue(heard.size() == 1
                                            && heard.get(0).getSound().value()
                                            == ModSounds.SHIP_EXPLODE.get()
                                            && Math.abs(heard.get(0).getOriginalVolume()
                                            - (float) volume * 1.5F) < 0.000001F,
                                    "Tatsuta beam contact ignored attack volume");
                        } finally { beam.discard(); }
                    }
                    // The same final step replayed on a silent ship must post no sound.
                    ship.setSilent(true); heard.clear();
                    tag.putInt("CruiserSkillTicks", tenryuu ? 3 : 4);
                    ship.readAdditionalSaveData(tag); ship.setTarget(target); ship.aiStep();
                    helper.assertTrue(heard.isEmpty(),
                            "Silent cruiser still played skill effects");
                    } finally { ship.discard(); }
                }
            }
        } finally { setting.set(previous);
            NeoForge.EVENT_BUS.unregister(listener); target.discard(); }
        helper.succeed();
    }

    /**
     * Manual missile detonation sound across attack volumes 0, 0.25 and 0.70, silent and not. A
     * missile placed on its impact point with zero velocity must detonate and be removed on its
     * first tick, posting one SHIP_EXPLODE at volume × 1.5 (0.70 gives 1.05) with pitch from about
     * 0.583 to 0.875, at the impact point; a second tick posts nothing, and a silent missile never
     * posts.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "missile_sound",
            skyAccess = true)
    public static void manualMissileImpactUsesLegacySoundConfiguredVolumeAndSilentGate(
            GameTestHelper helper) {
        ModConfigSpec.DoubleValue setting = ShipPresentationConfig.ATTACK_VOLUME;
        double previous = setting.get();
        AirfieldHimeEntity owner = ModEntities.AIRFIELD_HIME.get().create(
                helper.getLevel());
        Vec3 point = helper.absoluteVec(new Vec3(0.5D, 40.0D, 0.5D));
        owner.setPos(point.add(10.0D, 0.0D, 0.0D)); owner.setNoAi(true);
        ArrayList<PlayLevelSoundEvent.AtPosition> heard = new ArrayList<>();
        // Only sounds within 1 block of the impact point count; the owner stands 10 blocks away,
        // so a sound played at the shooter would be missed and the count check would fail.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            if (sound.getLevel() != helper.getLevel()
                    || sound.getPosition().distanceToSqr(point) >= 1.0D
                    || sound.getSound() == null) return;
            heard.add(sound);
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            for (double volume : List.of(0.0D, 0.25D, 0.70D))
                for (boolean silent : List.of(false, true)) {
                    setting.set(volume);
                    HeavyShellEntity missile = new HeavyShellEntity(
                            helper.getLevel(), owner);
                    try {
                    missile.setNoGravity(true); missile.setSilent(silent); missile.setPos(point);
                    // Impact point equals position and velocity is zero, so detonation depends
                    // only on being at the impact point.
                    missile.setDeltaMovement(Vec3.ZERO); missile.setImpactPoint(point);
                    heard.clear(); missile.tick();
                    helper.assertTrue(missile.isRemoved(),
                            "Manual missile did not detonate at its impact point");
                    helper.assertTrue(heard.size() == (silent ? 0 : 1),
                            "Missile sound repeated or bypassed Silent");
                    if (!silent) {
                        var sound = heard.get(0);
                        helper.assertTrue(sound.getSound().value()
                                        == ModSounds.SHIP_EXPLODE.get()
                                        && Math.abs(sound.getOriginalVolume()
                                        - (float) volume * 1.5F) < 0.000001F,
                                "Manual impact ignored legacy sound or volume multiplier");
                        helper.assertTrue(sound.getOriginalPitch() >= 0.5833323F
                                        && sound.getOriginalPitch() <= 0.875001F,
                                "Manual impact pitch escaped the legacy random range");
                        helper.assertTrue(sound.getPosition().distanceToSqr(point)
                                < 0.000001D,
                                "Manual missile sound played at the shooter rather than the impact");
                    }
                    // Ticking the removed missile must not detonate it again.
                    missile.tick();
                    helper.assertTrue(heard.size() == (silent ? 0 : 1),
                            "Removed missile repeated its detonation sound");
                    } finally { missile.discard(); }
                }
        } finally { setting.set(previous);
            NeoForge.EVENT_BUS.unregister(listener); owner.discard(); }
        helper.succeed();
    }

    /**
     * Launches a real riding missile from an AirfieldHimeEntity and checks that the manual flag
     * and the launch speed 1.5 travel with it: through synced entity data encoded and decoded by
     * the vanilla packet codec onto a second shell, through save and load, and through a tag
     * lacking MissileLaunchSpeed. Clearing the impact point must end the manual state, and
     * missile_trail must be a registered particle type.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "missile_visuals",
            skyAccess = true)
    public static void manualMissileFlightMetadataSurvivesTrackingSaveAndLegacyNbt(
            GameTestHelper helper) {
        AirfieldHimeEntity ship = ModEntities.AIRFIELD_HIME.get().create(
                helper.getLevel());
        Vec3 origin = helper.absoluteVec(new Vec3(0.5D, 40.0D, 0.5D));
        ship.setPos(origin); ship.setNoAi(true);
        ship.setGrudge(10_000); ship.setHeavyAmmo(1_000);
        // This shell is never launched or added; it only takes decoded data and saved tags.
        HeavyShellEntity receiver = ModEntities.HEAVY_SHELL.get().create(
                helper.getLevel());
        HeavyShellEntity missile = null;
        try {
            helper.assertTrue(ship.fireRidingHeavyAttack(
                            origin.add(25.0D, 0.0D, 0.0D), null),
                    "Actual riding missile launch failed");
            // The launched shell is found within 3 blocks of the ship and matched by owner, so
            // other shells nearby are ignored.
            missile = helper.getLevel().getEntitiesOfClass(
                            HeavyShellEntity.class, ship.getBoundingBox().inflate(3.0D))
                    .stream().filter(m -> m.getOwner() == ship).findFirst().orElseThrow();
            helper.assertTrue(missile.isManualMissile()
                    && missile.launchSpeed() == 1.5F, "Launch metadata missing");
            // Change the velocity after launch; decoded data must keep the launch speed.
            missile.setDeltaMovement(0.1D, 0.0D, 0.0D);
            // getNonDefaultValues returns null when every tracked value is still at its default,
            // hence the check below.
            List<SynchedEntityData.DataValue<?>> values = missile.getEntityData().getNonDefaultValues();
            helper.assertTrue(values != null,
                    "Tracked manual missile has no initial metadata");
            var packet = new ClientboundSetEntityDataPacket(missile.getId(), values);
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), helper.getLevel().registryAccess());
            try {
                // Round trip through the real stream codec; readableBytes of 0 afterwards shows
                // decode consumed exactly what encode wrote.
                ClientboundSetEntityDataPacket.STREAM_CODEC.encode(buffer, packet);
                var decoded = ClientboundSetEntityDataPacket.STREAM_CODEC.decode(buffer);
                receiver.getEntityData().assignValues(decoded.packedItems());
                helper.assertTrue(receiver.isManualMissile()
                                && receiver.launchSpeed() == 1.5F
                                && buffer.readableBytes() == 0,
                        "Tracking packet lost launch-time trail data");
            } finally { buffer.release(); }

            CompoundTag saved = new CompoundTag();
            missile.addAdditionalSaveData(saved); receiver.readAdditionalSaveData(saved);
            helper.assertTrue(receiver.isManualMissile()
                    && receiver.launchSpeed() == 1.5F, "Saving lost launch colour");
            // Without the key, reading must still give 1.5 for a manual missile.
            saved.remove("MissileLaunchSpeed");
            receiver.readAdditionalSaveData(saved);
            helper.assertTrue(receiver.isManualMissile()
                            && receiver.launchSpeed() == 1.5F,
                    "Existing fixed-speed manual saves did not migrate");
            // null clears manual targeting.
            receiver.setImpactPoint(null);
            helper.assertTrue(!receiver.isManualMissile(),
                    "Clearing manual targeting left the trail active");
            helper.assertTrue(BuiltInRegistries
                            .PARTICLE_TYPE.get(ResourceLocation.fromNamespaceAndPath(
                                    "shincolle", "missile_trail"))
                            == ModParticles.MISSILE_TRAIL.get(),
                    "Trail type is not registered");
            LogUtils.getLogger().info("MISSILE_VISUAL_METADATA actualRidingLaunch=true "
                    + "speed={} trackingPacket=true saved=true oldNbtMigration=true",
                    missile.launchSpeed());
        } finally {
            if (missile != null) missile.discard();
            receiver.discard(); ship.discard();
        }
        helper.succeed();
    }

    /**
     * Joins a player on an anonymous Connection and detonates a manual missile at a point with an
     * invulnerable zombie 1.5 blocks away and a stone block 2 blocks away. Exactly one
     * LightGunEffectMessage with effect MISSILE_IMPACT, the impact point and a zero vector must be
     * sent, the stone must remain and the zombie's health must not change; ticking the removed
     * missile must send nothing more.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "missile_visuals",
            skyAccess = true)
    public static void manualMissileDetonationSendsOnePositionSnapshotWithoutDamagingTerrain(
            GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        Vec3 point = helper.absoluteVec(new Vec3(0.5D, 40.0D, 0.5D));
        AirfieldHimeEntity owner = ModEntities.AIRFIELD_HIME.get().create(level);
        owner.setNoAi(true); owner.setPos(point.add(20.0D, 0.0D, 0.0D));
        ServerPlayer receiver = GameTestPlayers.get(level, new GameProfile(
                UUID.randomUUID(), "MissileVisualQA"));
        ServerGamePacketListenerImpl originalConnection = receiver.connection;
        LightGunEffectMessage expected = new LightGunEffectMessage(
                LightGunBurst.Effect.MISSILE_IMPACT, point, Vec3.ZERO);
        ArrayList<LightGunEffectMessage> observed = new ArrayList<>();
        EmbeddedChannel endpoint = new EmbeddedChannel();
        Connection connection = new Connection(PacketFlow.SERVERBOUND) {
            @Override public Channel channel() { return endpoint; }
            @Override public boolean isMemoryConnection() { return true; }
            @Override public boolean isConnected() { return endpoint.isOpen(); }
            @Override public void send(Packet<?> packet) {
                observe(packet);
            }
            @Override public void send(Packet<?> packet,
                    PacketSendListener listener) { observe(packet); }
            @Override public void send(Packet<?> packet,
                    PacketSendListener listener, boolean flush) { observe(packet); }
            // Counts only impact messages whose origin is within 0.00001 blocks of the point
            // (squared distance below 1e-10), so other effects and bursts elsewhere are left out.
            private void observe(Packet<?> packet) {
                if (packet instanceof ClientboundCustomPayloadPacket payload
                        && payload.payload() instanceof ShinColleNetwork.Wrapper<?> wrapped
                        && wrapped.message() instanceof LightGunEffectMessage message
                        && message.effect() == expected.effect()
                        && message.origin().distanceToSqr(point) < 0.0000000001D)
                    observed.add(message); }};
        // Block 2 along x from the point; its old state is kept and written back in finally.
        BlockPos terrain = BlockPos.containing(point).offset(2, 0, 0);
        BlockState previous = level.getBlockState(terrain);
        Zombie target = EntityType.ZOMBIE.create(level);
        HeavyShellEntity missile = new HeavyShellEntity(level, owner);
        try {
            endpoint.pipeline().addLast(connection);
            endpoint.pipeline().fireChannelActive();
            ChannelAttributes.getOrCreateAdHocChannels(connection)
                    .addAll(ShinColleNetwork.payloadIds());
            server.getPlayerList().placeNewPlayer(connection, receiver,
                    CommonListenerCookie.createInitial(receiver.getGameProfile(), false));
            // 5 blocks from the point, close enough to receive the impact message.
            receiver.teleportTo(level, point.x + 5.0D, point.y, point.z, 0.0F, 0.0F);
            observed.clear(); target.setNoAi(true); target.setInvulnerable(true);
            target.setPos(point.add(1.5D, 0.0D, 0.0D)); level.addFreshEntity(target);
            float health = target.getHealth();
            level.setBlockAndUpdate(terrain, Blocks.STONE.defaultBlockState());
            missile.setNoGravity(true); missile.setPos(point);
            missile.setDeltaMovement(Vec3.ZERO); missile.setImpactPoint(point);
            missile.tick();
            helper.assertTrue(missile.isRemoved() && observed.size() == 1
                            && observed.get(0).equals(expected),
                    "Detonation did not send exactly one complete position snapshot");
            helper.assertTrue(level.getBlockState(terrain).is(Blocks.STONE)
                            && target.getHealth() == health,
                    "Adding missile visuals destroyed terrain or bypassed target invulnerability");
            missile.tick();
            helper.assertTrue(observed.size() == 1,
                    "Removed missile sent a second impact burst");
            LogUtils.getLogger().info("MISSILE_VISUAL_IMPACT realChannelPackets={} "
                            + "snapshot={} terrainPreserved=true invulnerableHealthPreserved=true",
                    observed.size(), observed.get(0).origin());
        } finally {
            // Nested try-finally so the channel, block and entities are still cleaned up if
            // removing the player throws.
            try {
                if (server.getPlayerList().getPlayers().contains(receiver))
                    server.getPlayerList().remove(receiver);
            } finally {
                receiver.connection = originalConnection; endpoint.finishAndReleaseAll();
                level.setBlockAndUpdate(terrain, previous); missile.discard();
                target.discard(); owner.discard(); receiver.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Holds only static tests and is never instantiated.
     */
    private PresentationGameTests() { }

    /**
     * Hourly announcements with TIME_VOLUME 0.25, which the listener requires of every ship.time
     * sound. Day time 1,000 announces ship.time1 once; repeated aiSteps at the same time or at
     * 1,001 add nothing, and toggling the per-ship switch off and on at 2,000 does not replay.
     * 3,000 announces ship.time3. The hostile mob never announces, and neither the global switch
     * off at 4,000 nor a silent ship at 5,000 may announce.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", skyAccess = true)
    public static void timeAnnouncementsRespectBothGatesVolumeAndFrozenDayTime(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        long originalTime = helper.getLevel().getDayTime();
        boolean enabled = ShipPresentationConfig.TIMEKEEPING.get();
        double volume = ShipPresentationConfig.TIME_VOLUME.get();
        ArrayList<String> heard = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            if (sound.getLevel() != helper.getLevel() || sound.getSound() == null) return;
            var id = sound.getSound().value().getLocation();
            if (id.getPath().startsWith("ship.time")) {
                heard.add(id.getPath());
                helper.assertTrue(sound.getOriginalVolume() == 0.25F, "Timekeeping volume ignored");
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            ship.setNoAi(true); ship.setGrudge(1_000);
            ShipPresentationConfig.TIMEKEEPING.set(true);
            ShipPresentationConfig.TIME_VOLUME.set(0.25D);
            // Two aiSteps at 1,000 check that one hour is announced once.
            helper.getLevel().setDayTime(1_000L); ship.aiStep(); ship.aiStep();
            helper.getLevel().setDayTime(1_001L); ship.aiStep();
            helper.assertTrue(heard.equals(List.of("ship.time1")), "Frozen or non-hour time replayed the announcement");
            // Switched off while the hour changes to 2,000, then back on within the same hour.
            ship.setTimekeepingEnabled(false); helper.getLevel().setDayTime(2_000L); ship.aiStep();
            ship.setTimekeepingEnabled(true); ship.aiStep();
            helper.assertTrue(heard.size() == 1, "Per-ship gate failed or toggling replayed a frozen hour");
            helper.getLevel().setDayTime(3_000L); ship.aiStep();
            helper.assertTrue(heard.equals(List.of("ship.time1", "ship.time3")), "Next hour did not announce");
            // A hostile with its own switch on must still stay silent.
            hostile.setNoAi(true); hostile.setTimekeepingEnabled(true); hostile.aiStep();
            helper.assertTrue(heard.size() == 2, "Hostile ship announced the owned-ship hourly voice");
            // Global switch off for the 4,000 hour, then on again with the ship silenced for
            // 5,000.
            ShipPresentationConfig.TIMEKEEPING.set(false); helper.getLevel().setDayTime(4_000L); ship.aiStep();
            ShipPresentationConfig.TIMEKEEPING.set(true); ship.setSilent(true);
            helper.getLevel().setDayTime(5_000L); ship.aiStep();
            helper.assertTrue(heard.size() == 2, "Global or silent gate failed");
        } finally {
            // Day time and both config values are restored so later tests find the world and
            // settings as before.
            NeoForge.EVENT_BUS.unregister(listener); helper.getLevel().setDayTime(originalTime);
            ShipPresentationConfig.TIMEKEEPING.set(enabled); ShipPresentationConfig.TIME_VOLUME.set(volume);
            ship.discard(); hostile.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that timekeeping and held-item display both default to on, that menu buttons 11 and
     * 12 toggle them only for the owner, and that the off values survive save and load and an egg
     * capture, while a tag without PresentationFlags reads as both on. It then ties head labels to
     * owner and fleet: the owner's name and the fleet name appear after refreshNameLabels, an
     * empty fleet name clears the unit label, and changing owner clears both.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", skyAccess = true)
    public static void presentationFlagsPersistAndMenuRejectsAnotherOwner(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "VoiceOwner"));
        ServerPlayer other = GameTestPlayers.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "VoiceOther"));
        InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        try {
            helper.getLevel().addFreshEntity(owner);
            ship.setOwnerUUID(owner.getUUID());
            owner.setPos(ship.position()); other.setPos(ship.position());
            // Opened on the owner's inventory; clickMenuButton still checks which player clicks.
            ShipEquipmentMenu menu = new ShipEquipmentMenu(1, owner.getInventory(), ship);
            helper.assertTrue(ship.timekeepingEnabled() && ship.heldItemsVisible(),
                    "Legacy presentation defaults lost");
            // The other player's click must be refused before any owner click changes state.
            helper.assertTrue(!menu.clickMenuButton(other, 11), "Non-owner changed timekeeping");
            helper.assertTrue(menu.clickMenuButton(owner, 11), "Timekeeping button rejected");
            helper.assertTrue(menu.clickMenuButton(owner, 12), "Held item button rejected");
            CompoundTag tag = new CompoundTag(); ship.addAdditionalSaveData(tag); restored.readAdditionalSaveData(tag);
            helper.assertTrue(!restored.timekeepingEnabled() && !restored.heldItemsVisible(), "Presentation flags were not saved");
            // captureEggData followed by applyEggData must carry the off flags across the egg
            // round trip.
            restored.applyEggData(ship.captureEggData(true));
            helper.assertTrue(!restored.timekeepingEnabled() && !restored.heldItemsVisible(),
                    "Sinking into an egg lost presentation settings");
            // A tag without the flags key must read as both on.
            tag.remove("PresentationFlags"); restored.readAdditionalSaveData(tag);
            helper.assertTrue(restored.timekeepingEnabled() && restored.heldItemsVisible(), "Old saves must receive legacy defaults");

            AdmiralData data = AdmiralCapabilities.get(owner)
                    .orElseThrow(() -> new AssertionError("Missing admiral"));
            // Puts the ship into fleet 2 of the owner's roster and names that fleet with a
            // non-ASCII string.
            data.fleetRoster().assignUnique(2, 0, ship.getUUID());
            data.fleetRoster().setName(2, "\u7b2c\u516d\u99c6\u9010\u968a");
            ship.refreshNameLabels();
            helper.assertTrue(ship.ownerLabel().equals("VoiceOwner")
                    && ship.unitLabels().equals("\u7b2c\u516d\u99c6\u9010\u968a"), "Head labels not connected to owner/fleet");
            // An empty name must clear the unit label after a refresh.
            data.fleetRoster().setName(2, "");
            ship.refreshNameLabels();
            helper.assertTrue(ship.unitLabels().isEmpty(), "Cleared fleet name remained over ship");

            // No refresh here: setting a new owner alone must clear both labels.
            ship.setOwnerUUID(other.getUUID());
            helper.assertTrue(ship.ownerLabel().isEmpty() && ship.unitLabels().isEmpty(), "Owner handover retained old labels");
        } finally { ship.discard(); restored.discard(); owner.discard(); other.discard(); }
        helper.succeed();
    }

    /**
     * Builds a three-block water column, starts a fishing task on an Inazuma with a rod in cargo
     * slot 16 and checks the hook it creates. The hook must skip frustum culling and render below
     * squared distance 4,096 (64 blocks) but not at it. Ticking the hook by hand, the splash plays
     * on the fourth tick only, at volume 0.25 with pitch from 0.6 to 1.4, at the hook; leaving the
     * task removes the hook.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", skyAccess = true)
    public static void fishingSplashUsesActualHookTickFourAndLegacyRenderRange(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        BlockPos water = new BlockPos(3, 3, 3);
        // Water at the given block and the two below it.
        for (int i = 0; i < 3; i++) helper.setBlock(water.below(i), Blocks.WATER);
        BlockPos target = helper.absolutePos(water); ship.setPos(target.getCenter()); ship.setGrudge(1_000);
        ship.setNoAi(true);
        ship.cargo().setStackInSlot(16, new ItemStack(Items.FISHING_ROD));
        // One aiStep runs the task and casts the hook.
        ship.setWorkMode(ShipWorkMode.FISHING); ship.startPositionCommand(target, false); ship.aiStep();
        ShipFishingHookEntity hook = ship.fishingHook();
        helper.assertTrue(hook != null && hook.owner() == ship, "Actual task did not create hook");
        ArrayList<PlayLevelSoundEvent.AtPosition> heard = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = sound -> {
            if (sound.getLevel() == helper.getLevel()
                    && sound.getSound() != null && sound.getSound().value() == SoundEvents.FISHING_BOBBER_SPLASH)
                heard.add(sound);
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            helper.assertTrue(hook.noCulling && hook.shouldRenderAtSqrDistance(4095.0D)
                    && !hook.shouldRenderAtSqrDistance(4096.0D), "Legacy hook range/frustum behavior lost");
            // tickNonPassenger ticks only the hook, so the count is exact: three ticks must stay
            // silent.
            for (int i = 0; i < 3; i++) helper.getLevel().tickNonPassenger(hook);
            helper.assertTrue(heard.isEmpty(), "Splash played before tick four");
            helper.getLevel().tickNonPassenger(hook);
            helper.assertTrue(heard.size() == 1, "Tick-four splash missing or repeated");
            var sound = heard.get(0);
            helper.assertTrue(sound.getOriginalVolume() == 0.25F && sound.getOriginalPitch() >= 0.6F
                    && sound.getOriginalPitch() <= 1.4F, "Legacy splash volume/pitch lost");
            helper.assertTrue(sound.getPosition().distanceToSqr(hook.position()) < 0.000000001D,
                    "Splash played at host");
            // A fifth tick must not repeat the splash.
            helper.getLevel().tickNonPassenger(hook);
            helper.assertTrue(heard.size() == 1, "Splash repeated after tick four");
            // Leaving fishing must discard the hook at once.
            ship.setWorkMode(ShipWorkMode.NONE);
            helper.assertTrue(hook.isRemoved(), "Stopped task left hook");
        } finally { NeoForge.EVENT_BUS.unregister(listener); if (hook != null) hook.discard(); ship.discard(); }
        helper.succeed();
    }

    /**
     * Runs on real ticks: cargo slots 16 and 17 must show as displayed main and off hand items
     * within 2 ticks, while the real hands stay empty and attack damage does not change. After
     * hiding the display, both displayed items must be empty by tick 4 and the sword must still be
     * in cargo. timeoutTicks 40 bounds the wait.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", timeoutTicks = 40, skyAccess = true)
    public static void heldDisplayCopiesCargoWithoutChangingCombatEquipment(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(1.0D, 2.0D, 1.0D))); ship.setNoAi(true); ship.setGrudge(1_000);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // A custom name makes ItemStack.matches compare components as well as the item type.
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Held QA"));
        ship.cargo().setStackInSlot(16, sword);
        ship.cargo().setStackInSlot(17, new ItemStack(Items.STONE));
        // Attack damage before the ship is ticked; the display must leave it unchanged.
        double attack = ship.getAttributeValue(Attributes.ATTACK_DAMAGE);
        helper.getLevel().addFreshEntity(ship);
        // The added ship ticks on the server during the delay, so the displayed items are read
        // after real updates.
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(ItemStack.matches(ship.displayedHeldItem(false), sword), "Main cargo display was not synced");
            helper.assertTrue(ship.displayedHeldItem(true).is(Items.STONE), "Offhand cargo display missing");
            helper.assertTrue(ship.getMainHandItem().isEmpty() && ship.getOffhandItem().isEmpty()
                    && ship.getAttributeValue(Attributes.ATTACK_DAMAGE) == attack, "Visual cargo item altered weapon attributes");
            ship.setHeldItemsVisible(false);
        });
        helper.runAfterDelay(4L, () -> {
            try {
                helper.assertTrue(ship.displayedHeldItem(false).isEmpty() && ship.displayedHeldItem(true).isEmpty(),
                        "Disabled hand display retained metadata");
                helper.assertTrue(ship.cargo().getStackInSlot(16).is(Items.DIAMOND_SWORD),
                        "Display toggle consumed cargo");
                helper.succeed();
            } finally { ship.discard(); }
        });
    }

    /**
     * Sends every voice type through a player's real sound packets for Hibiki and Inazuma, with
     * custom events in an unregistered qa_pack namespace keyed per ship and category. Each packet
     * is encoded and decoded before it is recorded, so the unregistered event must survive the
     * wire. Volume must be 0.50 for types 10 and up and 0.25 below; silent ships and selected waka
     * events send nothing; a hostile Hibiki mob keeps shincolle:ship.idle.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", skyAccess = true)
    public static void customVoiceSoundPacketRoundTripsWithoutRegistryEntry(GameTestHelper helper) {
        List<PlayableShipEntity> ships = List.of(
                ModEntities.HIBIKI.get().create(helper.getLevel()), ModEntities.INAZUMA.get().create(helper.getLevel()));
        HibikiMobEntity hostile = ModEntities.HIBIKI_MOB.get().create(helper.getLevel());
        List<? extends String> rates = ShipPresentationConfig.CUSTOM_RATES.get();
        List<? extends String> overrides = ShipPresentationConfig.CUSTOM_EVENTS.get();
        double shipVolume = ShipPresentationConfig.SHIP_VOLUME.get(), timeVolume = ShipPresentationConfig.TIME_VOLUME.get();
        ServerLevel level = helper.getLevel(); MinecraftServer server = level.getServer();
        Vec3 point = helper.absolutePos(new BlockPos(2, 100, 2)).getCenter();
        ServerPlayer receiver = GameTestPlayers.get(level, new GameProfile(UUID.randomUUID(), "VoicePackQA"));
        ServerGamePacketListenerImpl originalConnection = receiver.connection;
        EmbeddedChannel endpoint = new EmbeddedChannel();
        ArrayList<ClientboundSoundPacket> observed = new ArrayList<>();
        Connection connection = new Connection(PacketFlow.SERVERBOUND) {
            @Override public Channel channel() { return endpoint; }
            @Override public boolean isMemoryConnection() { return true; }
            @Override public boolean isConnected() { return endpoint.isOpen(); }
            @Override public void send(Packet<?> packet) { observe(packet); }
            @Override public void send(Packet<?> packet,
                    PacketSendListener listener) { observe(packet); }
            @Override public void send(Packet<?> packet,
                    PacketSendListener listener, boolean flush) { observe(packet); }
            private void observe(Packet<?> packet) {
                // Each sound packet is encoded and decoded with the real codec, and the decoded
                // copy is what gets recorded and checked.
                if (packet instanceof ClientboundSoundPacket sound) {
                    RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                            Unpooled.buffer(), level.registryAccess());
                    try {
                        ClientboundSoundPacket.STREAM_CODEC.encode(buffer, sound);
                        observed.add(ClientboundSoundPacket.STREAM_CODEC.decode(buffer));
                    } finally { buffer.release(); }
                }
            } };
        try {
            endpoint.pipeline().addLast(connection); endpoint.pipeline().fireChannelActive();
            ChannelAttributes.getOrCreateAdHocChannels(connection).addAll(ShinColleNetwork.payloadIds());
            server.getPlayerList().placeNewPlayer(connection, receiver,
                    CommonListenerCookie.createInitial(receiver.getGameProfile(), false));
            receiver.teleportTo(level, point.x + 1.0D, point.y, point.z, 0.0F, 0.0F);
            ArrayList<String> configuredRates = new ArrayList<>(), configuredEvents = new ArrayList<>();
            for (PlayableShipEntity ship : ships) {
                // The config key is legacyClassId() + 2, used for both the rate entry and the
                // event entries.
                ship.setPos(point); int id = ship.definition().legacyClassId() + 2;
                configuredRates.add(id + ",100,100,100,100,100,100,100,100,100");
                // Types 0 to 33 are scanned; ShipVoicePolicy.category gives null for types without
                // a category, and those are skipped.
                for (int type = 0; type <= 33; type++) {
                    String category = ShipVoicePolicy.category(type);
                    // One event per ship and category, e.g. key 10 and category idle give
                    // qa_pack:ship/10/idle.
                    if (category != null) configuredEvents.add(
                            id + "," + category + ",qa_pack:ship/" + id + "/" + category);
                }
            }
            ShipPresentationConfig.CUSTOM_RATES.set(configuredRates);
            ShipPresentationConfig.CUSTOM_EVENTS.set(configuredEvents);
            ShipPresentationConfig.SHIP_VOLUME.set(0.25D);
            ShipPresentationConfig.TIME_VOLUME.set(0.50D);
            observed.clear();
            for (PlayableShipEntity ship : ships) {
                int id = ship.definition().legacyClassId() + 2;
                for (int type = 0; type <= 33; type++) {
                    String category = ShipVoicePolicy.category(type);
                    if (category == null) continue;
                    // The size before the call locates the single packet it must add.
                    int before = observed.size(); ShipVoices.play(ship, type);
                    helper.assertTrue(observed.size() == before + 1,
                            "Configured pack voice was not sent to a nearby player");
                    var packet = observed.get(before);
                    helper.assertTrue(packet.getSound().value().getLocation().toString()
                                    .equals("qa_pack:ship/" + id + "/" + category),
                            "Ship/category-specific event was lost in actual sound packet");
                    // Types 10 and up are the hourly ones, checked against TIME_VOLUME; lower
                    // types use SHIP_VOLUME.
                    helper.assertTrue(packet.getVolume()
                                    == (type >= 10 ? 0.50F : 0.25F),
                            "Ship and hourly volume settings were mixed");
                }
            }
            // 64 packets over 2 ships means 32 categorised types per ship, which the message
            // counts as 8 categories and 24 hours.
            helper.assertTrue(observed.size() == 64, "The 8 event categories and 24 hours were not exercised for both ships");
            // before is reused: neither the silent call nor the waka call may add a packet.
            int before = observed.size(); ships.get(0).setSilent(true); ShipVoices.play(ships.get(0), 0);
            helper.assertTrue(observed.size() == before, "Silent ship transmitted a custom voice");
            ships.get(0).setSilent(false);
            SoundEvent forbidden = SoundEvent.createVariableRangeEvent(
                    ResourceLocation.parse("qa_pack:waka_idle"));
            ShipVoices.playSelected(ships.get(0), forbidden, 0);
            helper.assertTrue(observed.size() == before, "Selected waka event reached the sound connection");
            // The hostile mob must get the built-in idle event despite the owned overrides.
            hostile.setPos(point); ShipVoices.play(hostile, 0);
            helper.assertTrue(observed.size() == before + 1
                            && observed.get(before).getSound().value().getLocation().toString()
                            .equals("shincolle:ship.idle"),
                    "Owned ship override leaked into hostile ship");
            LogUtils.getLogger().info("VOICE_PACK realSoundPackets=64 ships=2 categories=8 hours=24 "
                    + "directHolderWire=true volumes=true silent=true wakaRejected=true hostileFallback=true");
        } finally {
            // Config is restored before the player and channel are torn down.
            ShipPresentationConfig.CUSTOM_RATES.set(rates); ShipPresentationConfig.CUSTOM_EVENTS.set(overrides);
            ShipPresentationConfig.SHIP_VOLUME.set(shipVolume); ShipPresentationConfig.TIME_VOLUME.set(timeVolume);
            if (server.getPlayerList().getPlayers().contains(receiver)) server.getPlayerList().remove(receiver);
            receiver.connection = originalConnection; receiver.discard(); endpoint.finishAndReleaseAll();
            ships.forEach(Entity::discard); hostile.discard();
        }
        helper.succeed();
    }

    /**
     * Runs on real ticks. After 2 ticks the fishing task must own a live hook 0.875 above the
     * target block's base, on the water surface. Reading a save into the same ship must remove
     * that hook while keeping fishingTicksRemaining, the next aiStep must cast a new hook, and
     * leaving the task must remove it and zero the remaining ticks.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", timeoutTicks = 40, skyAccess = true)
    public static void fishingHookIsOwnedAndRemovedWhenTaskStops(GameTestHelper helper) {
        BlockPos water = new BlockPos(3, 3, 3);
        for (int i = 0; i < 3; i++) helper.setBlock(water.below(i), Blocks.WATER);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        BlockPos target = helper.absolutePos(water); ship.setPos(target.getCenter()); ship.setGrudge(1_000);
        ship.cargo().setStackInSlot(16, new ItemStack(Items.FISHING_ROD));
        ship.setWorkMode(ShipWorkMode.FISHING); ship.startPositionCommand(target, false);
        helper.getLevel().addFreshEntity(ship);
        // Two real ticks let the added ship start fishing on its own updates.
        helper.runAfterDelay(2L, () -> {
            try {
                ShipFishingHookEntity hook = ship.fishingHook();
                helper.assertTrue(hook != null && hook.owner() == ship && !hook.isRemoved(),
                        "Fishing did not create an owned hook");
                helper.assertTrue(Math.abs(hook.getY() - (target.getY() + 0.875D)) < 0.001D,
                        "Hook is not on water surface");
                CompoundTag tag = new CompoundTag(); ship.addAdditionalSaveData(tag);
                // Remaining ticks are read before the reload and compared after it.
                int remaining = ship.fishingTicksRemaining(); ship.readAdditionalSaveData(tag);
                helper.assertTrue(hook.isRemoved() && ship.fishingTicksRemaining() == remaining,
                        "Reload left a duplicate fishing hook");
                ship.aiStep();
                ShipFishingHookEntity restored = ship.fishingHook();
                helper.assertTrue(restored != null && restored != hook,
                        "Persistent task did not recreate hook");
                ship.setWorkMode(ShipWorkMode.NONE);
                helper.assertTrue(restored.isRemoved() && ship.fishingTicksRemaining() == 0,
                        "Changing task left a hook");
                helper.succeed();
            } finally {
                ship.discard();
            }
        });
    }

    /**
     * With FISH_BASE 17 and FISH_RANDOM 0, duration must return exactly 17; RandomSource.nextInt
     * throws for a bound of 0, so a zero range cannot be handed to it as is.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "presentation", skyAccess = true)
    public static void configuredTaskDurationSupportsZeroRandomRange(GameTestHelper helper) {
        // Current values, restored in finally.
        int base = ShipTaskConfig.FISH_BASE.get(), range = ShipTaskConfig.FISH_RANDOM.get();
        try {
            ShipTaskConfig.FISH_BASE.set(17); ShipTaskConfig.FISH_RANDOM.set(0);
            helper.assertTrue(ShipTaskConfig.duration(ShipWorkMode.FISHING,
                            RandomSource.create(0L)) == 17,
                    "Zero random range was ignored or failed");
        } finally {
            ShipTaskConfig.FISH_BASE.set(base); ShipTaskConfig.FISH_RANDOM.set(range);
        }
        helper.succeed();
    }
}
