/*
 * Replaces vanilla name tags on playable ships with a multi-line label. The label holds the
 * display name, the owner line, each unit label and, in debug mode, the UUID. A translucent
 * background quad is drawn first and the text lines on top, all in a pose that faces the camera
 * above the ship.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.screen.ShipEquipmentScreen;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class ShipNameTags {
   private ShipNameTags() {
   }

   @SubscribeEvent
   public static void render(RenderNameTagEvent event) {
      if (event.getEntity() instanceof PlayableShipEntity ship) {
         Minecraft mc = Minecraft.getInstance();
         // The vanilla tag is suppressed for every ship, even when the checks below skip the
         // custom label.
         event.setCanRender(TriState.FALSE);
         // The label is hidden while the equipment screen is open or the GUI is hidden, for
         // invisible ships, for the camera entity itself, and for ships sharing the player's
         // vehicle.
         if (!(mc.screen instanceof ShipEquipmentScreen)
            && mc.player != null
            && !mc.options.hideGui
            && !ship.isInvisibleTo(mc.player)
            && ship != mc.getCameraEntity()
            && !ship.isPassengerOfSameVehicle(mc.player)) {
            double distance = mc.player.distanceToSqr(ship);
            int limit = ShipVisualConfig.nameDistance();
            // Squared distance is compared with the squared limit: a limit of 16 shows labels
            // under 256, that is, within 16 blocks. The config or a held sprint key shows them at
            // any distance.
            if (ShipVisualConfig.alwaysShowNames() || mc.options.keySprint.isDown() || distance < limit * limit) {
               ArrayList<Component> lines = new ArrayList<>();
               lines.add(ship.getDisplayName());
               if (!ship.ownerLabel().isBlank()) {
                  lines.add(Component.translatable("gui.shincolle.ship.owner", new Object[]{ship.ownerLabel()}));
               }

               // Unit labels arrive as one newline-separated string; blank entries are dropped.
               for (String name : ship.unitLabels().split("\n")) {
                  if (!name.isBlank()) {
                     lines.add(Component.literal(name));
                  }
               }

               boolean debug = ShipRuntimeConfig.debugMode();
               if (debug) {
                  lines.add(Component.literal("UID " + ship.getUUID()).withStyle(ChatFormatting.GREEN));
               }

               PoseStack pose = event.getPoseStack();
               pose.pushPose();
               // The label sits 0.8 above the bounding box and turns with the camera. Negative x
               // and y scale makes text read left to right with y growing downward.
               pose.translate(0.0, ship.getBbHeight() + 0.8, 0.0);
               pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
               pose.scale(-0.025F, -0.025F, 0.025F);
               // Ships owned by the viewing player use a different text colour from all others.
               int color = mc.player.getUUID().equals(ship.getOwnerUUID()) ? -171 : -22016;
               // Half of the widest line plus one: a widest line of 41 gives 21, so text starts at
               // -21.
               int halfWidth = (lines.stream().mapToInt(mc.font::width).max().orElse(0) + 1) / 2;
               // Lines are 9 units apart and the last one sits at y 0, so three lines start at
               // -18. The quad spans from one unit above the first line down to 8.
               int y = -(lines.size() - 1) * 9;
               VertexConsumer background = event.getMultiBufferSource().getBuffer(ShipNameTags.BackgroundType.TYPE);
               Matrix4f matrix = pose.last().pose();
               background.addVertex(matrix, (float)(-halfWidth - 1), (float)(y - 1), 0.0F).setColor(0.0F, 0.0F, 0.0F, 0.25F);
               background.addVertex(matrix, (float)(-halfWidth - 1), 8.0F, 0.0F).setColor(0.0F, 0.0F, 0.0F, 0.25F);
               background.addVertex(matrix, (float)(halfWidth + 1), 8.0F, 0.0F).setColor(0.0F, 0.0F, 0.0F, 0.25F);
               background.addVertex(matrix, (float)(halfWidth + 1), (float)(y - 1), 0.0F).setColor(0.0F, 0.0F, 0.0F, 0.25F);

               for (Component line : lines) {
                  mc.font.drawInBatch(line, (float)(-halfWidth), (float)y, color, false, matrix, event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, 15728880);
                  y += 9;
               }

               pose.popPose();
            }
         }
      }
   }

   /**
    * Subclassing RenderStateShard gives access to its protected state constants used to build
    * TYPE.
    */
   private static final class BackgroundType extends RenderStateShard {
      /**
       * Translucent position-colour quads with no culling, tested against depth but writing only
       * colour, so the background never hides what lies behind it in depth.
       */
      private static final RenderType TYPE = RenderType.create(
         "shincolle_name_background",
         DefaultVertexFormat.POSITION_COLOR,
         VertexFormat.Mode.QUADS,
         256,
         false,
         false,
         RenderType.CompositeState.builder()
            .setShaderState(POSITION_COLOR_SHADER)
            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
            .setCullState(NO_CULL)
            .setDepthTestState(LEQUAL_DEPTH_TEST)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(false)
      );

      private BackgroundType() {
         super("shincolle_name_background", () -> {}, () -> {});
      }
   }
}
