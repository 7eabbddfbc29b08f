/*
 * Creates a serializable admiral attachment for each player and keeps it when the player is
 * cloned. The deferred register must be hooked to the mod event bus through register before the
 * attachment type exists. get and the clone handler run on the game bus. On each PlayerEvent.Clone
 * the new player's data is overwritten with the old player's data, so the admiral identity and
 * roster carry over.
 */
package com.brirera.shincolle.player;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class AdmiralCapabilities {
  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "shincolle");
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<AdmiralData>> ADMIRAL =
      ATTACHMENTS.register(
          "admiral",
          () -> AttachmentType.serializable(() -> new AdmiralData(UUID.randomUUID())).build());

  private AdmiralCapabilities() {}

  public static void register(IEventBus modBus) {
    ATTACHMENTS.register(modBus);
  }

  /**
   * The result is never empty, because Optional.of is used and getData supplies the default
   * attachment when none is stored.
   */
  public static Optional<AdmiralData> get(Player player) {
    return Optional.of(player.getData(ADMIRAL));
  }

  @SubscribeEvent
  public static void clonePlayer(PlayerEvent.Clone event) {
    copyForClone(event.getOriginal(), event.getEntity());
  }

  public static boolean copyForClone(Player original, Player clone) {
    AdmiralData oldData = original.getData(ADMIRAL);
    AdmiralData newData = clone.getData(ADMIRAL);
    newData.copyFrom(oldData);
    return true;
  }
}
