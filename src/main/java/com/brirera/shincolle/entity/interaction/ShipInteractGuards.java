/*
 * Intercepts a player's right-click on a non-enemy ship, or on a rigging part that it resolves to
 * the part's parent ship, before normal entity interaction runs. A lead held in the main hand by
 * the owner, without sneaking, is turned into a stop order: the ship's movement path is cleared on
 * the server and the click is cancelled on both sides. A name tag is blocked on owned ships unless
 * the clicker is the owner.
 */
package com.brirera.shincolle.entity.interaction;

import com.brirera.shincolle.entity.HimeRiggingPart;
import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class ShipInteractGuards {

    private ShipInteractGuards() {
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        PlayableShipEntity ship = null;
        if (event.getTarget() instanceof PlayableShipEntity direct) {
            ship = direct;
        } else if (event.getTarget() instanceof HimeRiggingPart part) {
            // Clicks on a rigging part act on the ship it belongs to, so a multi-part ship is
            // guarded the same way whichever piece is hit.
            ship = part.getParent();
        }
        // Hostile ships and targets that are neither ships nor their parts fall through to normal
        // interaction.
        if (ship == null || ship instanceof Enemy) {
            return;
        }
        if (event.getItemStack().is(Items.LEAD)
                && event.getHand() == InteractionHand.MAIN_HAND
                && !event.getEntity().isShiftKeyDown()
                && ship.getOwnerUUID() != null
                && ship.getOwnerUUID().equals(event.getEntity().getUUID())) {
            // Only the server clears the path, but cancelling on both sides keeps the client from
            // also running the vanilla leash logic.
            if (!event.getLevel().isClientSide()) {
                ship.clearCurrentMovementPath();
            }
            event.setCanceled(true);
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the hand
            // swing is shown once.
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            return;
        }
        if (event.getItemStack().is(Items.NAME_TAG)
                && !allowsNameTag(ship, event.getEntity().getUUID())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * An unowned ship accepts a name tag from anyone; an owned one accepts it only when the UUIDs
     * match.
     */
    public static boolean allowsNameTag(PlayableShipEntity ship, UUID player) {
        return ship.getOwnerUUID() == null || ship.getOwnerUUID().equals(player);
    }
}
