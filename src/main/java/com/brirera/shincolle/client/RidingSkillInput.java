/*
 * Client-side handling for a player riding a playable ship: it keeps the riding state sent by the
 * server, turns key presses into skill requests, and moves the render camera onto the ship. Each
 * client tick first undoes any camera swap. Then, while no screen is open and the game is not
 * paused, it reads the inventory, pick-block and first four hotbar keys and sends
 * RidingSkillMessage packets. Before each frame, camera() copies the player's look onto the host
 * ship, shifts its positions by a view offset and makes it the camera entity. restoreCamera() puts
 * every saved value back after the frame, at the next tick, or on logout.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.particle.FleetMarkerParticle;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.RidingAim;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.network.RidingSkillMessage;
import com.brirera.shincolle.network.RidingStateMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class RidingSkillInput {
   /**
    * Last state received from the server. It may name a ship other than the one ridden now, which
    * is why readers go through state().
    */
   private static RidingStateMessage state;
   /**
    * True selects the ship view. The flag is passed to aim tracing and to every skill message, and
    * it resets to true when the player dismounts or changes ship.
    */
   private static boolean shipView = true;
   private static Vec3 cameraShift;
   private static double[] shiftedPosition;
   /**
    * Id of the ship ridden at the previous tick, or -1 when there was none.
    */
   private static int lastHost = -1;
   /**
    * Ticks left before another hotbar skill request may be sent.
    */
   private static int repeat;
   /**
    * Saved camera entity, ship, and rotations, shift and positions below are set only between
    * camera() and restoreCamera().
    */
   private static Entity previousCamera;
   private static PlayableShipEntity cameraShip;
   private static float[] rotations;

      private RidingSkillInput() {}

   public static void accept(RidingStateMessage message) {
      state = message;
   }

   public static RidingStateMessage state() {
      PlayableShipEntity host = RidingSkills.host(Minecraft.getInstance().player);
      // Returns the stored state only when it names the ship now ridden, so a stale state from an
      // earlier ship reads as null.
      return host != null && state != null && host.getId() == state.shipId() ? state : null;
   }

   public static HitResult aim() {
      Minecraft mc = Minecraft.getInstance();
      PlayableShipEntity host = RidingSkills.host(mc.player);
      RidingStateMessage snapshot = state();
      // Range and liquid handling come from the server state; without a host or a matching state
      // there is no aim.
      return host != null && snapshot != null
         ? RidingAim.trace(mc.player, host, snapshot.range(), snapshot.throughLiquid(), shipView)
         : null;
   }

   @SubscribeEvent
   public static void beforeKeys(ClientTickEvent.Pre event) {
      // Restoring first means the tick logic sees the ship's real position and rotation, not the
      // frame's shifted copy.
      restoreCamera();
      Minecraft mc = Minecraft.getInstance();
      PlayableShipEntity host = RidingSkills.host(mc.player);
      if (host == null) {
         state = null;
         shipView = true;
         lastHost = -1;
         repeat = 0;
      } else {
         // Moving to a different ship resets the view to the ship and clears the cooldown.
         if (host.getId() != lastHost) {
            shipView = true;
            lastHost = host.getId();
            repeat = 0;
         }

         if (mc.screen == null && !mc.isPaused()) {
            // Each queued inventory press sends skill index -1 with the current view flag.
            while (mc.options.keyInventory.consumeClick()) {
               ShinColleNetwork.sendToServer(new RidingSkillMessage(-1, shipView));
            }

            // Each queued pick-block press flips the view, so two presses in one tick cancel out.
            while (mc.options.keyPickItem.consumeClick()) {
               shipView = !shipView;
            }

            int skill = -1;

            // All four slots are drained so no clicks stay queued, but only the lowest pressed or
            // held slot wins: holding slots 1 and 3 gives skill 1.
            for (int i = 0; i < 4; i++) {
               boolean pressed = false;

               while (mc.options.keyHotbarSlots[i].consumeClick()) {
                  pressed = true;
               }

               if (skill < 0 && (pressed || mc.options.keyHotbarSlots[i].isDown())) {
                  skill = i;
               }
            }

            if (repeat > 0) {
               repeat--;
            }

            RidingStateMessage snapshot = state();
            // The server mask gates skills by bit, so mask 5 allows skills 0 and 2. Holding a key
            // sends on tick T, counts 2 down to 1 at T+1, and reaches 0 and sends again at T+2.
            if (skill >= 0 && repeat == 0 && snapshot != null && (snapshot.mask() & 1 << skill) != 0) {
               ShinColleNetwork.sendToServer(new RidingSkillMessage(skill, shipView));
               repeat = 2;
            }

            // Target markers refresh every fourth game tick instead of every tick.
            if (mc.level.getGameTime() % 4L == 0L) {
               HitResult hit = aim();
               if (hit instanceof EntityHitResult entityHit) {
                  FleetMarkerParticle.mark(entityHit.getEntity(), 2);
               } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
                  FleetMarkerParticle.markBlock(blockHit.getBlockPos(), 6);
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void pick(InputEvent.InteractionKeyMappingTriggered event) {
      // While riding, pick-block only toggles the view, so the vanilla pick action and hand swing
      // are cancelled.
      if (event.isPickBlock() && RidingSkills.host(Minecraft.getInstance().player) != null) {
         event.setCanceled(true);
         event.setSwingHand(false);
      }
   }

   @SubscribeEvent
   public static void cameraEnd(RenderFrameEvent.Post event) {
      restoreCamera();
   }

   @SubscribeEvent
   public static void camera(RenderFrameEvent.Pre event) {
      // Clears any swap left over from an earlier frame before a new one is made.
      restoreCamera();
      Minecraft mc = Minecraft.getInstance();
      PlayableShipEntity host = RidingSkills.host(mc.player);
      // The swap happens only in ship view, with the player as the camera and no screen open.
      if (shipView && host != null && mc.getCameraEntity() == mc.player && mc.screen == null) {
         cameraShip = host;
         previousCamera = mc.getCameraEntity();
         // The order must match the indices that restoreCamera() reads back.
         rotations = new float[]{
            host.getYRot(),
            host.yRotO,
            host.getXRot(),
            host.xRotO,
            host.yHeadRot,
            host.yHeadRotO,
            host.yBodyRot,
            host.yBodyRotO
         };
         // The ship takes the player's look for this frame, so the camera follows the player's
         // mouse.
         host.setYRot(mc.player.getYRot());
         host.yRotO = mc.player.yRotO;
         host.setXRot(mc.player.getXRot());
         host.xRotO = mc.player.xRotO;
         host.yHeadRot = host.yBodyRot = mc.player.getYRot();
         host.yHeadRotO = host.yBodyRotO = mc.player.yRotO;
         // Both body yaws were just set from the player, so this is the player's yaw at the
         // frame's partial tick.
         float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
         float yaw = Mth.rotLerp(partial, host.yBodyRotO, host.yBodyRot);
         // Offset plus the difference between the view eye height and the ship's own eye height,
         // so the camera eye lands at the view height.
         Vec3 shift = host.himeViewOffset(yaw).add(0.0, host.himeViewEyeHeight() - host.getEyeHeight(), 0.0);
         // Current, previous and old positions are saved at indices 0 to 8 for restoreCamera().
         shiftedPosition = new double[]{host.getX(), host.getY(), host.getZ(), host.xo, host.yo, host.zo, host.xOld, host.yOld, host.zOld};
         host.setPosRaw(host.getX() + shift.x, host.getY() + shift.y, host.getZ() + shift.z);
         // The previous and old positions move by the same shift, so interpolation between ticks
         // stays offset by that amount.
         host.xo += shift.x;
         host.yo += shift.y;
         host.zo += shift.z;
         host.xOld += shift.x;
         host.yOld += shift.y;
         host.zOld += shift.z;
         cameraShift = shift;
         mc.setCameraEntity(host);
      }
   }

   /**
    * Gives the offset only for the ship currently swapped in; at any other time, or for other
    * entities, it gives null.
    */
   public static Vec3 cameraShift(Entity entity) {
      return entity == cameraShip ? cameraShift : null;
   }

   private static void restoreCamera() {
      if (cameraShip != null) {
         Minecraft mc = Minecraft.getInstance();
         // The camera is reset only if it is still the ship, so a camera set elsewhere is left
         // alone.
         if (mc.getCameraEntity() == cameraShip) {
            mc.setCameraEntity(previousCamera);
         }

         cameraShip.setYRot(rotations[0]);
         cameraShip.yRotO = rotations[1];
         cameraShip.setXRot(rotations[2]);
         cameraShip.xRotO = rotations[3];
         cameraShip.yHeadRot = rotations[4];
         cameraShip.yHeadRotO = rotations[5];
         cameraShip.yBodyRot = rotations[6];
         cameraShip.yBodyRotO = rotations[7];
         cameraShip.setPosRaw(shiftedPosition[0], shiftedPosition[1], shiftedPosition[2]);
         cameraShip.xo = shiftedPosition[3];
         cameraShip.yo = shiftedPosition[4];
         cameraShip.zo = shiftedPosition[5];
         cameraShip.xOld = shiftedPosition[6];
         cameraShip.yOld = shiftedPosition[7];
         cameraShip.zOld = shiftedPosition[8];
         // Clearing the ship makes later calls do nothing until camera() swaps again.
         cameraShip = null;
         previousCamera = null;
         rotations = null;
         cameraShift = null;
         shiftedPosition = null;
      }
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      // Undoes any swap and resets the riding state so nothing carries over into the next session.
      restoreCamera();
      state = null;
      shipView = true;
      lastHost = -1;
      repeat = 0;
   }
}
