package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.crafting.Workshop;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.ShipEquipmentItem;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.phys.AABB;

/**
 * The guided training steps: each step is asked in a conversation, handed a kit,
 * and accepted once the live state shows it done. An open step is reminded once
 * a day, with the option to skip it. Players low on power also receive a daily
 * supply.
 */
public final class Training {

   /** The starting step, always done. */
   public static final int GRUDGE = 0;
   /** A small shipyard placed nearby. */
   public static final int VENT = 1;
   /** An equipment piece made. */
   public static final int MAKE = 2;
   /** Ammo crafted. */
   public static final int AMMO = 3;
   /** Enough active soldiers. */
   public static final int TEAM = 4;
   /** An owned ship equipped. */
   public static final int EQUIP = 5;
   /** The home built. */
   public static final int HOUSE = 6;

   /** The vortex project finished at home. */
   public static final int VORTEX = 7;

   /** An upgraded equipment piece. */
   public static final int UPGRADE = 8;
   /** The airfield project finished at home. */
   public static final int AIRFIELD = 9;
   /** A plane owned. */
   public static final int PLANE = 10;

   /** A port joined. */
   public static final int PORT = 11;
   /** The number of steps. */
   public static final int STEPS = 12;

   /** Supplies are sent while the player's power level is below this. */
   public static final int SUPPLY_UNTIL = 50;

   /** One Minecraft day in game ticks. */
   private static final long DAY = 24000L;

   /** Players whose next ask opens with praise for the step just finished. */
   private static final Set<UUID> PRAISE = new HashSet<>();


   private Training() {
   }


   public static void init() {
      ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("training", () -> {
         // Once a second, at a fixed offset within the second.
         if (server.getTickCount() % 20 != 17)
            return;

         for (ServerPlayer p : server.getPlayerList().getPlayers())
            tick(server, p);
      }));
   }


   private static void tick(MinecraftServer server, ServerPlayer p) {
      if (FactionHelper.faction(p) == FactionHelper.NONE || !p.isAlive())
         return;

      if (Prologue.busy(p))
         return;

      // A guided player gets the Cannon once they are free.
      StoryData.Story s = StoryHelper.story(p);
      if (s.guided && !s.cannon && free(p, s))
         StoryHelper.giveCannon(p);

      // GRUDGE is always done, so it is moved past at once without a reward.
      if (s.training == GRUDGE) {
         s.training = VENT;
         StoryHelper.markDirty(p);
      }

      if (s.training < STEPS) {
         // The asked step is accepted only when the world agrees.
         if (s.trainingAsked == s.training && done(p, s.training)) {
            finish(p, s.training);
            s.training++;
            StoryHelper.markDirty(p);

            // Praise is only queued when another step follows. The set lives in memory only, so a
            // pending praise is lost on restart.
            if (s.training < STEPS) {
               PRAISE.add(p.getUUID());
            }
         }

         // Silently skip steps already done before they were asked; AMMO is never
         // skipped this way.
         while (s.training < STEPS && s.trainingAsked != s.training && s.training != AMMO
               && done(p, s.training)) {
            s.training++;
            StoryHelper.markDirty(p);
         }

         // A new step is asked as soon as the player is free. An asked step is reminded once more
         // than DAY ticks have passed since trainingAt, and both ask and remind reset that time.
         if (s.training < STEPS && s.trainingAsked != s.training && free(p, s)) {
            ask(p, s, PRAISE.remove(p.getUUID()));
         } else if (s.training < STEPS && s.trainingAsked == s.training
               && server.overworld().getGameTime() - s.trainingAt > DAY && free(p, s)) {
            remind(p, s);
         }
      }

      // Supplies do not depend on training progress or on the player being free to talk.
      supply(server, p, s);
   }


   /**
    * Whether a guided player can be talked to now: no blocking mission, not in
    * another conversation or menu, and not recently hurt.
    */
   private static boolean free(ServerPlayer p, StoryData.Story s) {
      // Mission type 0 blocks talk only while the mission is active. Keeping the player's own
      // inventory menu as the open container means no other screen is showing. 200 ticks is ten
      // seconds since the last hit from a mob.
      return s.guided && (!s.mission.active() || s.mission.type != 0) && !Prologue.quiet(p)
            && !Talk.busy(p) && p.containerMenu == p.inventoryMenu
            && (p.getLastHurtByMob() == null || p.tickCount - p.getLastHurtByMobTimestamp() > 200);
   }


   /** Counts the given item in the inventory; a negative meta matches any. */
   private static int count(ServerPlayer p, Item it, int meta) {
      int n = 0;
      for (ItemStack st : p.getInventory().getNonEquipmentItems())
         if (st.is(it) && (meta < 0 || LegacyItems.getMeta(st) == meta)) {
            n += st.getCount();
         }
      return n;
   }


   /** Whether the given step is actually fulfilled, world and player alike. */
   public static boolean done(ServerPlayer p, int k) {
      return switch (k) {
         case GRUDGE -> true;
         case VENT -> {
            // This scans a 25x9x25 box around the player, which is 5625 blocks, on every check
            // while VENT is open.
            for (BlockPos q : BlockPos.betweenClosed(p.blockPosition().offset(-12, -4, -12), p.blockPosition().offset(12, 4, 12)))
               if (p.level().getBlockState(q).is(ModBlocks.SMALL_SHIPYARD.get()))
                  yield true;
            yield false;
         }
         case MAKE -> {
            // Any equipment carried, or already fitted to a ship.
            for (ItemStack st : p.getInventory().getNonEquipmentItems())
               if (st.getItem() instanceof ShipEquipmentItem)
                  yield true;
            yield equipped(p);
         }
         case AMMO -> count(p, ModItems.AMMO.get(), 0) >= StoryHelper.story(p).trainingBase + 8;
         case TEAM -> SoldierData.get(p.level().getServer()).countActive(p.getUUID()) >= team(p);
         case EQUIP -> equipped(p);
         case UPGRADE -> {
            for (ItemStack st : p.getInventory().getNonEquipmentItems())
               if (better(st))
                  yield true;
            yield false;
         }
         case HOUSE -> Home.built(p);
         case VORTEX -> {
            Home.Plot plot = Home.plot(p);
            yield plot != null && Projects.has(plot, Projects.SHIPYARD);
         }

         case AIRFIELD -> {
            Home.Plot plot = Home.plot(p);
            yield plot != null && Projects.has(plot, Projects.AIRFIELD);
         }

         case PLANE -> Airways.hasPlane(p);
         // At least one joined port is needed.
         case PORT -> Airways.joined(p) >= 1;
         default -> true;
      };
   }


   private static boolean better(ItemStack st) {
      if (!(st.getItem() instanceof ShipEquipmentItem))
         return false;
      if (Workshop.level(st) >= 1)
         return true;
      // A workshop recipe exists for this piece and its model is at least level one.
      for (boolean big : new boolean[] { false, true }) {
         Workshop.Recipe r = Workshop.of(st, big);
         // Index 0 of the model array is compared as its level.
         if (r != null && Workshop.model(((ShipEquipmentItem) st.getItem()).getEquipID(LegacyItems.getMeta(st)), big)[0] >= 1)
            return true;
      }
      return false;
   }


   private static boolean equipped(ServerPlayer p) {
      // Only ships owned by this player within 32 blocks count. An item in any of the first six
      // inventory slots counts as equipped.
      for (Entity e : p.level().getEntities(p, new AABB(p.blockPosition()).inflate(32), x -> x instanceof PlayableShipEntity && x instanceof OwnableEntity o && p.getUUID().equals(LegacyEntities.ownerUUID(o)))) {
         PlayableShipEntity s = (PlayableShipEntity) e;
         for (int i = 0; i < 6; i++)
            if (!s.equipment().getStackInSlot(i).isEmpty()) {
               return true;
            }
      }
      return false;
   }


   /** The items handed out when a step is asked; some steps also mark a destination. */
   private static List<ItemStack> kit(ServerPlayer p, int k) {
      List<ItemStack> l = new ArrayList<>();
      switch (k) {
         case VENT -> {
            l.add(new ItemStack(ModItems.GRUDGE.get(), 2));
            for (int i = 0; i < 3; i++)
               l.add(new ItemStack(Items.LAVA_BUCKET));
            l.add(new ItemStack(Items.OBSIDIAN, 4));
         }
         case MAKE -> {
            // Materials for the first small workshop recipe, plus fuel.
            List<Workshop.Recipe> cat = Workshop.small();
            // With no small recipe, the fallback is 64 of each material and 160000 power. That
            // gives fuel(160000) = ceil(192000 / 16000) = 12 coal blocks.
            int[] cost = cat.isEmpty() ? new int[] { 64, 64, 64, 64 } : cat.get(0).cost();
            int power = cat.isEmpty() ? 160000 : cat.get(0).power();
            materials(l, cost, 8);
            l.add(new ItemStack(Items.COAL_BLOCK, fuel(power)));
         }
         case AMMO -> {
            l.add(new ItemStack(Items.COPPER_INGOT, 7));
            l.add(new ItemStack(ModItems.GRUDGE.get(), 1));
            l.add(new ItemStack(Items.GUNPOWDER, 1));
         }
         case TEAM -> {
            // Emeralds for each missing soldier, rising with the team size.
            int have = SoldierData.get(p.level().getServer()).countActive(p.getUUID());
            int cost = 0;
            // Each missing soldier costs 8 + 4n, where n is its position in the team. From 0
            // soldiers toward 3, that is 8 + 12 + 16 = 36 emeralds.
            for (int n = have; n < team(p); n++)
               cost += 8 + 4 * n;
            if (cost > 0)
               l.add(new ItemStack(Items.EMERALD, cost));

            // Mark the nearest camp.
            ServerLevel ow = p.level().getServer().overworld();
            SiteIndex.Site camp = StoryHelper.site(ow, p.blockPosition(), FactionHelper.faction(p), 0, 3000, kind -> "camp".equals(kind));
            if (camp != null)
               NextStep.mark(p, new BlockPos((int) camp.x(), camp.info().floor(), (int) camp.z()), ow.dimension().identifier().toString(), Component.translatable("gui.shincolle:mark.camp"), 0);
         }
         case HOUSE -> {
            l.add(new ItemStack(Items.OAK_LOG, 12));
            l.add(new ItemStack(Items.COBBLESTONE, 72));
         }
         case VORTEX -> {
            l.add(new ItemStack(ModBlocks.POLYMETAL_BLOCK.get().asItem(), 13));
            l.add(new ItemStack(ModBlocks.COMPRESSED_GRUDGE_BLOCK.get().asItem(), 1));
         }

         case UPGRADE -> {
            // Materials to upgrade the first carried piece, or a starter piece if none.
            int[] cost = null;
            for (ItemStack st : p.getInventory().getNonEquipmentItems())
               if (cost == null && st.getItem() instanceof ShipEquipmentItem)
                  cost = Workshop.upgradeCost(st, false);
            if (cost == null) {
               List<Workshop.Recipe> cat = Workshop.small();
               if (!cat.isEmpty()) {
                  // The starter piece goes into the kit, so the player has something to upgrade.
                  ItemStack piece = cat.get(0).result();
                  l.add(piece);
                  cost = Workshop.upgradeCost(piece, false);
               }
            }
            // The extra amount is 0 here, while MAKE adds 8 to each material it needs.
            materials(l, cost == null ? new int[] { 64, 64, 64, 64 } : cost, 0);
         }

         case AIRFIELD -> {
            l.add(new ItemStack(ModBlocks.BlockFlightStation.asItem()));
            l.add(new ItemStack(Items.SMOOTH_STONE, 48));
         }

         case PLANE -> {
            l.add(new ItemStack(Items.IRON_BLOCK, 8));
            l.add(new ItemStack(Items.COPPER_INGOT, 32));
            l.add(new ItemStack(ModItems.ResoniteCrystal, 6));
         }

         case PORT -> {
            // Mark the nearest port.
            ServerLevel ow = p.level().getServer().overworld();
            SiteIndex.Site port = Airways.port(ow, p.blockPosition(), FactionHelper.faction(p), 5000);
            if (port != null)
               NextStep.mark(p, new BlockPos((int) port.x(), port.info().floor(), (int) port.z()), ow.dimension().identifier().toString(), Component.translatable("gui.shincolle:mark.port"), 0);
         }
      }
      return l;
   }


   /** The team size the TEAM step asks for. */
   private static int team(ServerPlayer p) {
      StoryData.Story s = StoryHelper.story(p);
      // Once TEAM is asked, the stored target holds even if the soldier cap changes later. Before
      // that, the cap is clamped to 1..3, and a cap of 0 still asks for one.
      return s.trainingAsked == TEAM && s.trainingBase > 0 ? s.trainingBase : Math.max(1, Math.min(3, CommanderHelper.soldierCap(p)));
   }


   /** Whether the HOUSE step is the open, asked step. */
   public static boolean wantsBase(ServerPlayer p) {
      StoryData.Story s = StoryHelper.story(p);
      return s.training == HOUSE && s.trainingAsked == HOUSE;
   }


   /** Repeats the open step right away. */
   public static void remindNow(ServerPlayer p) {
      StoryData.Story s = StoryHelper.story(p);
      if (s.training < STEPS && s.trainingAsked == s.training)
         remind(p, s);
   }


   /**
    * The cost array is indexed 0..3 in this order. The extra amount is added only to nonzero
    * entries, and a zero entry gives no stack.
    */
   private static void materials(List<ItemStack> l, int[] cost, int more) {
      // Grudge, abyss metal, ammo, abyss metal (meta 1)
      if (cost[0] > 0)
         l.add(new ItemStack(ModItems.GRUDGE.get(), cost[0] + more));
      if (cost[1] > 0)
         l.add(LegacyItems.stack(ModItems.ABYSSIUM.get(), cost[1] + more, 0));
      if (cost[2] > 0)
         l.add(LegacyItems.stack(ModItems.AMMO.get(), cost[2] + more, 0));
      if (cost[3] > 0)
         l.add(LegacyItems.stack(ModItems.POLYMETAL.get(), cost[3] + more, 0));
   }


   /** Coal blocks for the given power with a 20% margin, at least two. */
   private static int fuel(int power) {
      // Each coal block is counted as 16000 power. For example, power 10000 gives ceil(0.75) = 1,
      // which is raised to the floor of 2.
      return Math.max(2, (int) Math.ceil(power * 1.2 / 16000.0));
   }


   /**
    * The crafting grid a step shows: nine slots row by row, then the result, as
    * item ids; null for steps without one.
    */
   private static String[] grid(int k) {
      String g = "shincolle:grudge", lv = "minecraft:lava_bucket",
            o = "minecraft:obsidian", c = "minecraft:copper_ingot",
            gp = "minecraft:gunpowder";

      return switch (k) {
         case VENT -> new String[] { g, lv, g, lv, o, lv, o, o, o, "shincolle:small_shipyard" };
         case AMMO -> new String[] { c, c, c, c, g, c, c, gp, c, "shincolle:ammo" };
         default -> null;
      };
   }


   /**
    * The step as display data: the granted items, merged by identity, and the
    * shown recipe, if any.
    */
   private static CompoundTag visual(List<ItemStack> kit, int k) {
      CompoundTag t = new CompoundTag();
      net.minecraft.nbt.ListTag give = new net.minecraft.nbt.ListTag();

      List<ItemStack> seen = new ArrayList<>();
      for (ItemStack st : kit) {
         boolean dup = false;
         for (ItemStack o : seen)
            dup |= ItemStack.isSameItemSameComponents(o, st);
         if (dup)
            continue;
         int n = 0;
         for (ItemStack o : kit)
            if (ItemStack.isSameItemSameComponents(o, st))
               n += o.getCount();
         seen.add(st);

         CompoundTag it = new CompoundTag();
         it.putString("Id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
         it.putInt("Count", n);
         it.putInt("Meta", LegacyItems.getMeta(st));
         give.add(it);
      }

      t.put("Give", give);

      String[] r = grid(k);
      if (r != null) {
         net.minecraft.nbt.ListTag rl = new net.minecraft.nbt.ListTag();

         // The first nine entries fill the grid, and entry 9 is the result.
         for (int i = 0; i < 9; i++)
            rl.add(StringTag.valueOf(r[i]));

         t.put("Recipe", rl);
         t.putString("Result", r[9]);
      }

      return t;
   }


   /** The recipes a step unlocks. */
   private static String[] recipes(int k) {
      return switch (k) {
         case VENT -> new String[] { "shincolle:legacy_068_blocksmallshipyard" };
         case AMMO -> new String[] { "shincolle:legacy_035_ammo" };
         default -> new String[] {};
      };
   }


   private static void ask(ServerPlayer p, StoryData.Story s, boolean praise) {
      int k = s.training;

      // Without a reachable port the PORT step is skipped.
      if (k == PORT && Airways.port(p.level().getServer().overworld(), p.blockPosition(), FactionHelper.faction(p), 5000) == null) {
         s.training++;
         StoryHelper.markDirty(p);
         return;
      }

      // trainingAsked and trainingBase must be set before kit() runs. team() reads trainingBase
      // only when trainingAsked is TEAM, so the TEAM emerald cost depends on this order.
      s.trainingAsked = k;
      s.trainingAt = p.level().getServer().overworld().getGameTime();

      // The baseline is counted before the kit is handed out, so AMMO is done only after eight
      // more ammo of meta 0 are carried. For example, 5 at ask time means 13 are needed.
      if (k == AMMO)
         s.trainingBase = count(p, ModItems.AMMO.get(), 0);
      if (k == TEAM)
         s.trainingBase = Math.max(1, Math.min(3, CommanderHelper.soldierCap(p)));

      StoryHelper.markDirty(p);

      List<ItemStack> kit = kit(p, k);

      // Each stack is copied because the kit list is read again by visual() below, and it must
      // keep its original counts. Whatever add() could not fit is dropped at the player.
      for (ItemStack stack : kit) {
         ItemStack st = stack.copy(); // add() shrinks what it takes
         p.getInventory().add(st);
         if (!st.isEmpty())
            LegacyEntities.drop(p, st);
      }

      List<ResourceKey<Recipe<?>>> keys = new ArrayList<>();
      for (String r : recipes(k))
         keys.add(ResourceKey.create(Registries.RECIPE, Identifier.parse(r)));

      if (!keys.isEmpty())
         p.awardRecipesByKey(keys);

      Entity who = Bond.of(p);
      Component name = who != null ? who.getDisplayName() : Component.translatable("talk.shincolle:training.fleet");

      Component line = Component.translatable("gui.shincolle:training.line." + k);

      Talk.open(p, who, name, List.of(praise ? Component.translatable("talk.shincolle:training.well", line) : line),
            List.of(Talk.choice("ok", "talk.shincolle:training.ok")), null, false, visual(kit, k));

      p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.8f, 1.2f);
   }


   /**
    * Repeats the open step and offers to skip it; choosing skip moves past the
    * step if it is still the current one.
    */
   private static void remind(ServerPlayer p, StoryData.Story s) {
      int k = s.training;
      // Resetting the time here spaces the next reminder one day after this one.
      s.trainingAt = p.level().getServer().overworld().getGameTime();

      StoryHelper.markDirty(p);

      Entity who = Bond.of(p);
      Component name = who != null ? who.getDisplayName() : Component.translatable("talk.shincolle:training.fleet");

      Talk.open(p, who, name,
            List.of(Component.translatable("talk.shincolle:training.again", Component.translatable("gui.shincolle:training.line." + k))),
            List.of(Talk.choice("ok", "talk.shincolle:training.ok"), Talk.choice("skip", "talk.shincolle:training.skip")),
            (sp, id) -> {
               if (!"skip".equals(id))
                  return;

               StoryData.Story st = StoryHelper.story(sp);
               // The skip only applies while the reminded step is still current. A late click
               // after the step was finished or skipped leaves the next step alone.
               if (st.training != k)
                  return;

               st.training++;
               StoryHelper.markDirty(sp);
            }, false);
   }


   /** Rewards a finished step; the last step pays more and sends a notice. */
   private static void finish(ServerPlayer p, int k) {
      // Only finishing step 11 (PORT) counts as the last step. It pays 16 emeralds instead of 4
      // and sends the notice.
      boolean last = k + 1 >= STEPS;
      ItemStack prize = new ItemStack(Items.EMERALD, last ? 16 : 4);

      // A fresh stack is built for each call, so shrinking it in add() affects nothing else. Any
      // leftover is dropped.
      p.getInventory().add(prize);
      if (!prize.isEmpty())
         LegacyEntities.drop(p, prize);

      p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.4f);

      if (last)
         Notice.send(p, Component.translatable("gui.shincolle:training.end.title"), Component.translatable("gui.shincolle:training.end"), null, 0xFFD24A);
   }


   /** The open step's title and line, or null if none is asked. */
   public static net.minecraft.network.chat.Component next(ServerPlayer p) {
      StoryData.Story s = StoryHelper.story(p);
      // With no asked step, or once all steps are done, there is nothing to show.
      if (s.training >= STEPS || s.trainingAsked != s.training)
         return null;

      return Component.translatable("gui.shincolle:training.title." + s.training)
            .append(": ").append(Component.translatable("gui.shincolle:training.line." + s.training));
   }


   /** Half a day in, then at most one supply a day while power is below the limit. */
   private static void supply(MinecraftServer server, ServerPlayer p, StoryData.Story s) {
      long now = server.overworld().getGameTime();

      // A supplyAt of 0 means not yet scheduled. The first supply comes 12000 ticks after the
      // player is first seen.
      if (s.supplyAt == 0)
         s.supplyAt = now + DAY / 2;

      // The timer does not advance while power is at or above the limit, so a player who drops
      // below it gets supplied on the next check.
      if (now < s.supplyAt || Power.level(p) >= SUPPLY_UNTIL)
         return;

      s.supplyAt = now + DAY;
      StoryHelper.markDirty(p);

      List<ItemStack> l = List.of(new ItemStack(ModItems.GRUDGE.get(), 16),
                                  LegacyItems.stack(ModItems.ABYSSIUM.get(), 8, 0),
                                  LegacyItems.stack(ModItems.AMMO.get(), 16, 0),
                                  LegacyItems.stack(ModItems.POLYMETAL.get(), 8, 0),
                                  new ItemStack(Items.EMERALD, 3));

      for (ItemStack stack : l) {
         ItemStack st = stack.copy();
         p.getInventory().add(st);
         if (!st.isEmpty())
            LegacyEntities.drop(p, st);
      }

      p.sendSystemMessage(Component.translatable("chat.shincolle:training.supply", SUPPLY_UNTIL).withStyle(ChatFormatting.AQUA));
   }
}
