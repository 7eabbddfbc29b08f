/*
 * Turns clicks and keys made while the pointer staff is in the main hand into server messages, and
 * draws markers around the player's ships. Attack and use clicks are cancelled and ray-traced up
 * to 64 blocks into an entity, block or air action. Each is sent once per press, because the armed
 * flags are cleared on a click and set again each tick once the button is up. At the start of each
 * client tick, player-list presses and sprint-held hotbar presses are consumed and sent. At the
 * end of each tick, fleet members from the ClientFleet roster are marked every 5 game ticks and
 * the player's own ships every 32.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.particle.FleetLineParticle;
import com.brirera.shincolle.client.particle.FleetMarkerParticle;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.network.PointerActionMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.network.RosterSyncMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.entity.PartEntity;

/** Pointer-staff input: attack/use clicks on blocks, mobs or air, plus hotbar keys. */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class PointerInput {
    /**
     * Reach in blocks for the click ray; it also sizes the entity search box.
     */
    private static final double REACH = 64.0D;

    /**
     * True once the button has been released since the last handled click; onClick clears it and
     * onTick sets it again.
     */
    private static boolean attackArmed = true;
    private static boolean useArmed = true;

    private PointerInput() {
    }

    private static boolean holdingStaff(LocalPlayer player) {
        return player != null && player.getMainHandItem().is(ModItems.POINTER_STAFF.get());
    }

    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!holdingStaff(player) || !(event.isAttack() || event.isUseItem())) return;

        // Staff clicks never break, place or use items.
        event.setCanceled(true);
        // Clicks from either hand are cancelled, but only main-hand clicks produce an action.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        boolean left = event.isAttack();
        // Caress mode on the use button skips the armed check, so every use trigger while the
        // button is held sends an action.
        boolean caressing = !left && PointerStaffItem.caress(player.getMainHandItem());
        if (!caressing && (left ? !attackArmed : !useArmed)) {
            // Repeated clicks while the button is still held neither swing nor resend.
            event.setSwingHand(false);
            return;
        }
        if (left) attackArmed = false;
        else useArmed = false;
        event.setSwingHand(true);

        // Sneaking selects bow and sprinting selects force; the key being down or the player's
        // current state counts for each.
        boolean bow = minecraft.options.keyShift.isDown() || player.isShiftKeyDown();
        boolean force = minecraft.options.keySprint.isDown() || player.isSprinting();
        PointerActionMessage action = click(player, left, bow, force);
        // Shows the caress pose locally at once when the target is a loaded ship within 6 blocks;
        // the server gets the action either way.
        if (caressing && !bow && minecraft.level != null
                && minecraft.level.getEntity(action.entityId()) instanceof PlayableShipEntity ship
                && ship.distanceTo(player) <= 6.0D) {
            ship.showCaressPose(ShipCaress.hitHeight(ship, player));
        }
        ShinColleNetwork.sendToServer(action);
    }

    static PointerActionMessage click(LocalPlayer player, boolean left, boolean bow,
            boolean force) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(REACH));
        // OUTLINE hits block outlines and SOURCE_ONLY stops at fluid sources; a hit shortens the
        // ray so entities behind the block are not picked.
        BlockHitResult block = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        Entity vehicle = player.getVehicle();
        // Box swept along the look direction and grown by 1 block limits which entities are
        // tested.
        AABB search = player.getBoundingBox().expandTowards(look.scale(REACH)).inflate(1.0D);
        // The filter skips spectators, unpickable entities, the ridden vehicle and its parts, so a
        // rider never targets its own mount; the last argument limits hits to the shortened ray's
        // squared length.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end, search,
                candidate -> !candidate.isSpectator() && candidate.isPickable() && candidate != vehicle
                        && (!(candidate instanceof PartEntity<?> part) || part.getParent() != vehicle),
                eye.distanceToSqr(end));
        if (entity != null) {
            Entity target = entity.getEntity();
            // Multipart hits report the parent entity's id.
            if (target instanceof PartEntity<?> part) target = part.getParent();
            return PointerActionMessage.onEntity(left, bow, force, target.getId());
        }
        // Entity hits win over the block; a block whose position holds any fluid is flagged as
        // fluid.
        if (block.getType() == HitResult.Type.BLOCK) {
            boolean fluid = !player.level().getFluidState(block.getBlockPos()).isEmpty();
            return PointerActionMessage.onBlock(left, bow, force, block.getBlockPos(),
                    block.getDirection(), fluid);
        }
        return PointerActionMessage.inAir(left, bow, force);
    }

    @SubscribeEvent
    public static void onKeysBeforeVanilla(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // While RidingSkills.host gives a value for the player, these keys are left unconsumed.
        if (RidingSkills.host(player) != null) return;
        if (!holdingStaff(player) || minecraft.screen != null) return;
        // Drains every queued player-list press, sending one message (0, 0) for each.
        while (minecraft.options.keyPlayerList.consumeClick())
            ShinColleNetwork.sendToServer(new PointerKeyMessage(0, 0));
        // Hotbar presses are consumed only while sprint is held or the player sprints; each then
        // sends (1, slot) and leaves the queue, so vanilla no longer sees it.
        if (!minecraft.options.keySprint.isDown() && !player.isSprinting()) return;
        for (int slot = 0; slot < minecraft.options.keyHotbarSlots.length; slot++)
            while (minecraft.options.keyHotbarSlots[slot].consumeClick())
                ShinColleNetwork.sendToServer(new PointerKeyMessage(1, slot));
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Rearming runs before the null and pause checks, so releasing a button always rearms it.
        if (!minecraft.options.keyAttack.isDown()) attackArmed = true;
        if (!minecraft.options.keyUse.isDown()) useArmed = true;
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.isPaused()) return;
        boolean staff = holdingStaff(player);
        long time = minecraft.level.getGameTime();
        // At game time 1000 the fleet is marked (1000 % 5 is 0) but own ships are not (1000 % 32
        // is 8).
        if (staff && time % 5L == 0L) markFleet(player);
        // Own-ship circles also show without the staff when the config asks for them always.
        if (time % 32L == 0L && (staff || ShipVisualConfig.alwaysShowTeamCircles())) markOwnShips(player);
    }

    private static void markFleet(LocalPlayer player) {
        RosterSyncMessage fleet = ClientFleet.fleet();
        if (fleet == null) return;
        int mode = PointerStaffItem.mode(player.getMainHandItem());
        // Empty slots are skipped, and so are ships not loaded within 64 blocks.
        for (int slot = 0; slot < fleet.members().size(); slot++) {
            Optional<UUID> id = fleet.members().get(slot);
            if (id.isEmpty()) continue;
            PlayableShipEntity ship = find(player, id.get());
            if (ship == null) continue;
            // A selected slot gets type 1, 2 or 3 for mode 0, 1 or any other mode; an unselected
            // slot gets 3 in mode 2 and 0 otherwise. In mode 1, selected ships get 2 and the rest
            // get 0.
            int type = fleet.selected(slot) ? (mode == 0 ? 1 : mode == 1 ? 2 : 3)
                    : (mode == 2 ? 3 : 0);
            FleetMarkerParticle.mark(ship, type);
        }
    }

    private static void markOwnShips(LocalPlayer player) {
        for (Entity entity : player.clientLevel.entitiesForRendering()) {
            if (!(entity instanceof PlayableShipEntity ship)) continue;
            // Only the player's own ships within 64 blocks get marker 7.
            if (!player.getUUID().equals(ship.getOwnerUUID()) || ship.distanceTo(player) > 64.0D) continue;
            FleetMarkerParticle.mark(ship, 7);
            int guarded = ship.syncedGuardedEntityId();
            // A negative id means no guarded entity. A loaded guarded entity takes precedence, and
            // the command position is drawn only when none is found.
            Entity guardedEntity = guarded >= 0 ? player.clientLevel.getEntity(guarded) : null;
            if (guardedEntity != null) {
                FleetMarkerParticle.mark(guardedEntity, 6);
                FleetLineParticle.toEntity(ship, guardedEntity);
                continue;
            }
            ship.syncedCommandPosition().ifPresent(pos -> {
                FleetMarkerParticle.markBlock(pos, 6);
                // The line aims 0.2 above the bottom center of the commanded block.
                FleetLineParticle.toPoint(ship, Vec3.atBottomCenterOf(pos).add(0, 0.2D, 0));
            });
        }
    }

    private static PlayableShipEntity find(LocalPlayer player, UUID id) {
        // Linear scan over rendered entities; returns null when the ship is absent or more than 64
        // blocks away.
        for (Entity entity : player.clientLevel.entitiesForRendering())
            if (entity instanceof PlayableShipEntity ship && id.equals(ship.getUUID())
                    && ship.distanceTo(player) <= 64.0D) return ship;
        return null;
    }
}
