/*
 * Registers every mod message with NeoForge and sends messages by their class. register runs
 * during RegisterPayloadHandlersEvent and calls toServer or toClient once per class. These go
 * through kind, which creates a shincolle-namespaced payload type and stores it in KINDS. They
 * also register a codec that delegates to the message's encode and decode, and a handler that
 * unwraps and calls its handle. The send methods look the class up in KINDS through wrap, so
 * register must have run before any send, and an unlisted class throws.
 */
package com.brirera.shincolle.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge payload routing for the mod's network messages.
 */
public final class ShinColleNetwork {

    /**
     * Given to event.registrar as the payload version; client and server must register with the
     * same string for these payloads to connect.
     */
    private static final String PROTOCOL = "22";
    /**
     * Written only by kind and read by wrap and payloadIds, keyed by exact runtime class;
     * registering a class twice would replace its entry.
     */
    private static final Map<Class<?>, Kind<?>> KINDS = new HashMap<>();

    private ShinColleNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Each name below becomes the id shincolle:name. Each class and each name is listed once,
        // and the direction (toServer or toClient) fixes which side decodes and handles it.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        toServer(registrar, TeamActionMessage.class, "team_action",
                TeamActionMessage::encode, TeamActionMessage::decode, TeamActionMessage::handle);
        toClient(registrar, TeamSyncMessage.class, "team_sync",
                TeamSyncMessage::encode, TeamSyncMessage::decode, TeamSyncMessage::handle);
        toServer(registrar, PointerActionMessage.class, "pointer_action",
                PointerActionMessage::encode, PointerActionMessage::decode, PointerActionMessage::handle);
        toClient(registrar, RosterSyncMessage.class, "roster_sync",
                RosterSyncMessage::encode, RosterSyncMessage::decode, RosterSyncMessage::handle);
        toClient(registrar, MarkerMessage.class, "marker",
                MarkerMessage::encode, MarkerMessage::decode, MarkerMessage::handle);
        toServer(registrar, PointerKeyMessage.class, "pointer_key",
                PointerKeyMessage::encode, PointerKeyMessage::decode, PointerKeyMessage::handle);
        toClient(registrar, TargetListMessage.class, "target_list",
                TargetListMessage::encode, TargetListMessage::decode, TargetListMessage::handle);
        toServer(registrar, TargetListEditMessage.class, "target_list_edit",
                TargetListEditMessage::encode, TargetListEditMessage::decode, TargetListEditMessage::handle);
        toServer(registrar, DeskRadarOpenShipMessage.class, "desk_radar_open_ship",
                DeskRadarOpenShipMessage::encode, DeskRadarOpenShipMessage::decode, DeskRadarOpenShipMessage::handle);
        toClient(registrar, RingStateMessage.class, "ring_state",
                RingStateMessage::encode, RingStateMessage::decode, RingStateMessage::handle);
        toServer(registrar, RidingSkillMessage.class, "riding_skill",
                RidingSkillMessage::encode, RidingSkillMessage::decode, RidingSkillMessage::handle);
        toClient(registrar, RidingStateMessage.class, "riding_state",
                RidingStateMessage::encode, RidingStateMessage::decode, RidingStateMessage::handle);
        toServer(registrar, ShipBehaviorSettingMessage.class, "ship_behavior_setting",
                ShipBehaviorSettingMessage::encode, ShipBehaviorSettingMessage::decode,
                ShipBehaviorSettingMessage::handle);
        toClient(registrar, CollectionSyncMessage.class, "collection_sync",
                CollectionSyncMessage::encode, CollectionSyncMessage::decode, CollectionSyncMessage::handle);
        toClient(registrar, CruiserSkillEffectMessage.class, "cruiser_skill_effect",
                CruiserSkillEffectMessage::encode, CruiserSkillEffectMessage::decode,
                CruiserSkillEffectMessage::handle);
        toClient(registrar, ShipLaserMessage.class, "ship_laser",
                ShipLaserMessage::encode, ShipLaserMessage::decode, ShipLaserMessage::handle);
        toClient(registrar, SwordSweepMessage.class, "sword_sweep",
                SwordSweepMessage::encode, SwordSweepMessage::decode, SwordSweepMessage::handle);
        toClient(registrar, LightGunEffectMessage.class, "light_gun_effect",
                LightGunEffectMessage::encode, LightGunEffectMessage::decode, LightGunEffectMessage::handle);
        toClient(registrar, SecondaryEmotionMessage.class, "secondary_emotion",
                SecondaryEmotionMessage::encode, SecondaryEmotionMessage::decode,
                SecondaryEmotionMessage::handle);
        toClient(registrar, ServerConfigSyncMessage.class, "server_config_sync",
                ServerConfigSyncMessage::encode, ServerConfigSyncMessage::decode,
                ServerConfigSyncMessage::handle);
        toServer(registrar, FleetNameMessage.class, "fleet_name",
                FleetNameMessage::encode, FleetNameMessage::decode, FleetNameMessage::handle);
        toServer(registrar, ModelSyncRequestMessage.class, "model_sync_request",
                ModelSyncRequestMessage::encode, ModelSyncRequestMessage::decode,
                ModelSyncRequestMessage::handle);
    }

    // one payload id per message class
    private static <M> Kind<M> kind(Class<M> messageClass, String name) {
        // Builds the id from the name; for example "team_sync" becomes shincolle:team_sync. It is
        // recorded so wrap can find the type later from a message's class alone.
        Kind<M> kind = new Kind<>(new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("shincolle", name)), messageClass);
        KINDS.put(messageClass, kind);
        return kind;
    }

    private static <M> StreamCodec<FriendlyByteBuf, Wrapper<M>> codec(Kind<M> kind,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder) {
        // The encoder writes only the message's own fields, never the kind. The decoder wraps the
        // result in the same kind, so a received payload reports the type it was registered under.
        return StreamCodec.of((buf, wrapper) -> encoder.accept(wrapper.message(), buf),
                buf -> new Wrapper<>(kind, decoder.apply(buf)));
    }

    private static <M> void toServer(PayloadRegistrar registrar, Class<M> messageClass, String name,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, IPayloadContext> handler) {
        Kind<M> kind = kind(messageClass, name);
        // The lambda strips the Wrapper so each message's handle sees only its own record and the
        // context.
        registrar.playToServer(kind.type(), codec(kind, encoder, decoder),
                (wrapper, context) -> handler.accept(wrapper.message(), context));
    }

    private static <M> void toClient(PayloadRegistrar registrar, Class<M> messageClass, String name,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, IPayloadContext> handler) {
        Kind<M> kind = kind(messageClass, name);
        registrar.playToClient(kind.type(), codec(kind, encoder, decoder),
                (wrapper, context) -> handler.accept(wrapper.message(), context));
    }

    private static CustomPacketPayload wrap(Object message) {
        // The lookup uses getClass, so a null message throws NullPointerException here rather than
        // the IllegalArgumentException below.
        Kind<?> kind = KINDS.get(message.getClass());
        if (kind == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        }
        // The unchecked cast holds because kind only stores a Kind under its own message class, so
        // the message matches the kind's type parameter.
        return new Wrapper<>((Kind<Object>) kind, message);
    }

    public static void sendTo(ServerPlayer player, Object message) {
        PacketDistributor.sendToPlayer(player, wrap(message));
    }

    public static void sendToServer(Object message) {
        PacketDistributor.sendToServer(wrap(message));
    }

    public static void sendToAll(Object message) {
        PacketDistributor.sendToAllPlayers(wrap(message));
    }

    public static void sendNear(ServerLevel level, double x, double y, double z,
            double radius, Object message) {
        // A null excluded player means every player within radius of the point in that level
        // receives the message.
        PacketDistributor.sendToPlayersNear(level, null, x, y, z, radius, wrap(message));
    }

    /**
     * Returns a fresh set of the registered ids, empty if register has not run; changing it does
     * not affect KINDS.
     */
    public static Set<ResourceLocation> payloadIds() {
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (Kind<?> kind : KINDS.values()) {
            ids.add(kind.type().id());
        }
        return ids;
    }

    /**
     * Wraps without sending and returns a vanilla packet for the caller to send; the message class
     * must still be registered.
     */
    public static Packet<?> toClientPacket(Object message) {
        return new ClientboundCustomPayloadPacket(wrap(message));
    }

    /**
     * The type's parameter is Wrapper<M>, which ties the codec and handler built for a kind to the
     * same message class M.
     */
    public record Kind<M>(CustomPacketPayload.Type<Wrapper<M>> type,
            Class<M> messageClass) {}

    /**
     * A single payload class carries every message. type() returns the per-message type from its
     * kind, and that id is what NeoForge uses to pick the codec when writing.
     */
    public record Wrapper<M>(Kind<M> kind, M message) implements CustomPacketPayload {
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return kind.type();
        }
    }
}
