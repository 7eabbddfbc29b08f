package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.entity.soldier.EntityResident;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Residents of a player's base: contacts waiting for a bed, their arrival, their jobs and
 * tribute, and the rank the base earns from its people and works.
 */
public final class Settlement {

    /** How a person can come to live here. */
    public static final String DEFENDED = "defended", PROTECTED = "protected", AIDE = "aide",
            APPRENTICE = "apprentice", INFORMANT = "informant", SUPPLIED = "supplied", REBEL = "rebel",
            SETTLER = "settler",
            /** A faction villager the player asked to join. */
            INVITED = "invited";

    /** A soldier of the base's faction, drawn in when no contact is waiting. */
    public static final String RECRUIT = "recruit";
    /** Entity tag prefix for residents, followed by the owner's UUID. */
    public static final String RESIDENT_TAG = "sc_resident_";
    /** The most contacts waiting for a bed at once; the oldest is dropped past this. */
    public static final int WAITING = 8;
    /** People and works needed for each rank. */
    public static final int[] RANK_PEOPLE = {0, 3, 6, 10}, RANK_WORKS = {0, 1, 3, 5};
    /** Ticks between recruits. */
    public static final long SETTLERS = 300L * 20;
    /** A day in ticks, and the least time between respawns of a missing resident. */
    private static final long DAY = 24000L, COMEBACK = DAY / 10;

    private Settlement() {}

    /** Villager trades a villager resident can follow; the index is saved as "Prof". */
    private static final ResourceKey<VillagerProfession>[] TRADES = new ResourceKey[]{
            VillagerProfession.FARMER, VillagerProfession.FISHERMAN, VillagerProfession.SHEPHERD,
            VillagerProfession.FLETCHER, VillagerProfession.LIBRARIAN, VillagerProfession.CARTOGRAPHER,
            VillagerProfession.CLERIC, VillagerProfession.ARMORER, VillagerProfession.WEAPONSMITH,
            VillagerProfession.TOOLSMITH, VillagerProfession.BUTCHER,
            VillagerProfession.LEATHERWORKER, VillagerProfession.MASON};

    /** Jobs a resident can hold. The numbers are saved, so they stay stable. */
    public static final int JOB_GARDEN = 0, JOB_WOOD = 1, JOB_STONE = 2, JOB_FISH = 3,
            JOB_COOK = 4, JOB_ARMS = 5, JOB_TRADE = 6, JOB_SCIENCE = 7, JOBS = 8;
    /** Ticks per day of tribute. */
    private static final long GIFT = DAY;

    /** Answers of {@link #can}. */
    public static final int CAN = 0, NO_GARDEN = 1, NOT_SCIENTIST = 2;
    /** The most days of tribute that can pile up before collecting. */
    public static final int KEEP_DAYS = 3;

    public static void init() {
        // Queue base entities as they load; they are checked on the next server tick.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            if (e instanceof EntitySoldierMob || e instanceof EntityFactionVillager || e instanceof PlayableShipEntity) {
                // Only entities carrying a base tag are queued. They are discarded later from the
                // server tick, not while the load event runs.
                if (ofBase(e) != null) LOADED.add(e);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("settlement", () -> {
            // The queue is drained fully each tick. Entities already removed in the meantime are
            // skipped.
            for (Entity e = LOADED.poll(); e != null; e = LOADED.poll())
                if (!e.isRemoved() && !keep(e)) e.discard();
        }));
    }

    /** Loaded base entities waiting to be checked by {@link #keep}. */
    private static final Queue<Entity> LOADED = new ConcurrentLinkedQueue<>();

    /** The base tag this entity carries, if it belongs to a base. */
    public static String ofBase(Entity e) {
        for (String t : e.entityTags())
            if (t.startsWith(RESIDENT_TAG) || t.startsWith("sc_guard_")
                    || t.startsWith("sc_farmer_") || t.startsWith("sc_visitor_")
                    || t.startsWith("sc_baseleader_")) return t;
        return null;
    }

    /**
     * Whether a base-tagged entity may stay in the world. It goes when its owner's base is
     * gone, not built, in another dimension, or no longer has a place for it.
     */
    static boolean keep(Entity e) {
        String t = ofBase(e);
        if (t == null || !(e.level() instanceof ServerLevel level)) return true;
        String prefix = t.startsWith(RESIDENT_TAG) ? RESIDENT_TAG
                : t.startsWith("sc_guard_") ? "sc_guard_"
                : t.startsWith("sc_visitor_") ? "sc_visitor_"
                : t.startsWith("sc_baseleader_") ? "sc_baseleader_" : "sc_farmer_";
        UUID owner;
        // A tag whose suffix is not a UUID removes the entity.
        try { owner = UUID.fromString(t.substring(prefix.length())); } catch (IllegalArgumentException x) { return false; }
        Home.Plot plot = Home.HomeData.get(level.getServer()).plot(owner);
        // An empty plot.dim accepts any dimension. A base below stage 3 or in another dimension
        // removes its entities.
        if (plot == null || plot.stage < Home.BUILT || !(plot.dim.isEmpty() || level.dimension().identifier().toString().equals(plot.dim))) return false;
        // Residents and visitors stay while the base still lists them.
        if (prefix.equals(RESIDENT_TAG)) return record(plot, e) != null;
        if (prefix.equals("sc_visitor_")) return Visits.current(plot, e);
        // Only the leader on record keeps the leader tag.
        if (prefix.equals("sc_baseleader_")) return plot.leader != null && plot.leader.equals(e.getUUID().toString());
        // A guard stays if the barracks lists it or still has a free place. Otherwise it falls
        // through to the area check.
        if (prefix.equals("sc_guard_") && (Barracks.entry(plot, e) != null || plot.guards.size() < Barracks.capacity(plot))) return true;
        AABB area = new AABB(plot.center()).inflate(BaseWorks.area(plot) + 24);
        if (!area.contains(e.position())) return false;
        // Otherwise keep only as many bodies with this tag as the base has room for.
        int want = prefix.equals("sc_guard_") ? 0 : plot.works[2] > 0 ? 1 : 0;
        // Only other live bodies carrying the same tag in the area are counted, and there must be
        // fewer of them than want. With want 1 the entity stays only while no second body with its
        // tag is present.
        return level.getEntities((Entity) null, area, x -> x != e && x.isAlive() && x.entityTags().contains(t)).size() < want;
    }

    /** Kinds that live as villagers rather than as soldiers. */
    public static boolean villager(String kind) { return PROTECTED.equals(kind) || SUPPLIED.equals(kind) || SETTLER.equals(kind) || INVITED.equals(kind); }

    /** With the given chance, adds someone the player met to the waiting contacts and tells the player. */
    public static void met(ServerPlayer p, String kind, int faction, Component where, int chance) {
        // Without a faction, or with a resident cap of zero, nobody is recorded.
        if (faction == FactionHelper.NONE || max() <= 0) return;
        // The chance is a percentage. 100 or more always records the person, and 0 or less never
        // does.
        if (p.getRandom().nextInt(100) >= chance) return;
        CompoundTag c = person(p, kind, faction, where);
        if (!add(p, c)) return;
        Component who = Component.literal(c.getStringOr("Name", "?"));
        Home.Plot plot = Home.plot(p);
        String line = !Home.built(p) ? "chat.shincolle:settle.wants.later"
                : plot != null && plot.residents.size() >= max() ? "chat.shincolle:settle.wants.full"
                : "chat.shincolle:settle.wants";
        p.sendSystemMessage(Component.translatable(line, who, max()).withStyle(ChatFormatting.AQUA));
    }

    /** How many residents a base may hold. */
    public static int max() { return Math.max(0, ConfigHandler.baseResidentsMax); }

    public static boolean room(ServerPlayer p) {
        Home.Plot plot = Home.plot(p);
        // Waiting contacts count against the cap as well as residents, so a full line blocks
        // invites even when beds are free.
        return plot != null && plot.residents.size() + StoryHelper.story(p).contacts.size() < max();
    }

    /** Residents who came as settlers or recruits. */
    private static int settlers(Home.Plot plot) {
        int n = 0;
        for (int i = 0; i < plot.residents.size(); i++) {
            String k = plot.residents.getCompoundOrEmpty(i).getStringOr("Kind", "");
            if (SETTLER.equals(k) || RECRUIT.equals(k)) n++;
        }
        return n;
    }

    /** A new contact record with a random look and name. */
    private static CompoundTag person(ServerPlayer p, String kind, int faction, Component where) {
        // One seed from the player's random drives the look, the name and the trade together.
        Random r = new Random(p.getRandom().nextLong());
        long look = SoldierLook.random(r, faction, r.nextInt(2));
        if (APPRENTICE.equals(kind)) look = SoldierLook.set(look, SoldierLook.ROLE, SoldierLook.ROLE_SCIENTIST);
        CompoundTag c = new CompoundTag();
        c.putString("Kind", kind);
        c.putLong("Look", look);
        c.putInt("Faction", faction);
        c.putString("Where", StoryHelper.json(where));
        c.putString("Name", SoldierNames.get(look));
        // Only villager kinds get a trade index.
        if (villager(kind)) c.putInt("Prof", r.nextInt(TRADES.length));
        return c;
    }

    private static boolean add(ServerPlayer p, CompoundTag c) {
        StoryData.Story s = StoryHelper.story(p);
        while (s.contacts.size() >= WAITING) s.contacts.remove(0); // oldest one walks on.
        s.contacts.add(c);
        StoryHelper.markDirty(p);
        return true;
    }

    /**
     * Invites a villager of the player's faction to the base: the villager leaves the world
     * and waits among the contacts for a bed.
     */
    public static boolean invite(ServerPlayer p, EntityFactionVillager v) {
        if (!Home.built(p) || v.getFaction() != FactionHelper.faction(p) || ofBase(v) != null) return false;
        StoryData.Story s = StoryHelper.story(p);
        // Unlike met, an invite refuses when the line is full instead of pushing out the oldest
        // contact.
        if (s.contacts.size() >= WAITING) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:settle.full").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!room(p)) { p.sendSystemMessage(Component.translatable("chat.shincolle:settle.basefull", max()).withStyle(ChatFormatting.YELLOW)); return false; }
        CompoundTag c = person(p, INVITED, v.getFaction(), Component.translatable("dialog.shincolle:settle.village"));
        // Keep the villager's own trade and name.
        for (int i = 0; i < TRADES.length; i++) if (v.getVillagerData().profession().is(TRADES[i])) c.putInt("Prof", i);
        if (v.hasCustomName()) c.putString("Name", v.getCustomName().getString());
        add(p, c);
        ServerLevel level = (ServerLevel) v.level();
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1.0, v.getZ(), 15, 0.4, 0.6, 0.4, 0.0);
        level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0f, 1.0f);
        p.sendSystemMessage(Component.translatable("chat.shincolle:settle.invited", c.getStringOr("Name", "?")).withStyle(ChatFormatting.AQUA));
        // The villager is discarded only after its record is queued; from here on it exists only
        // as a contact.
        v.discard();
        return true;
    }

    /** Whether the entity carries a resident tag. */
    public static boolean resident(Entity e) {
        for (String t : e.entityTags()) if (t.startsWith(RESIDENT_TAG)) return true;
        return false;
    }

    /**
     * Keeps the residents in step with the beds the survey found: removes strays and
     * residents over the cap, moves out the homeless, respawns missing ones and fills free
     * beds from the contacts or with recruits.
     */
    static void tick(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        ServerLevel level = p.level();
        StoryData.Story story = StoryHelper.story(p);
        Set<Long> houses = new HashSet<>();
        for (BlockPos b : s.houses) houses.add(b.asLong());
        Set<Long> taken = new HashSet<>();
        boolean changed = false;
        Set<String> ids = new HashSet<>();
        // Records without an Id add an empty string, which no entity UUID matches.
        for (int i = 0; i < plot.residents.size(); i++) ids.add(plot.residents.getCompoundOrEmpty(i).getStringOr("Id", ""));
        String tag = RESIDENT_TAG + p.getUUID();
        // Tagged bodies that are not on the list leave.
        for (Entity x : level.getEntities((Entity) null, new AABB(plot.center()).inflate(BaseWorks.area(plot) + 32),
                near -> near.entityTags().contains(tag))) if (!ids.contains(x.getUUID().toString())) leave(level, x);
        // Over the cap: the last residents leave, and all but settlers wait again.
        while (plot.residents.size() > max()) {
            CompoundTag r = plot.residents.getCompoundOrEmpty(plot.residents.size() - 1);
            Entity x = entity(level, r);
            if (x != null) leave(level, x);
            plot.residents.remove(plot.residents.size() - 1);
            if (!SETTLER.equals(r.getStringOr("Kind", ""))) add(p, waiting(r));
            changed = true;
        }
        // Walks backwards so that removing entry i does not shift the entries still to be visited.
        for (int i = plot.residents.size() - 1; i >= 0; i--) {
            CompoundTag r = plot.residents.getCompoundOrEmpty(i);
            long bed = r.getLongOr("Bed", 0L);
            Entity x = entity(level, r);
            if (!houses.contains(bed)) {
                // Decide nothing about a bed in ground that is not loaded.
                if (known(level, BlockPos.of(bed))) {
                    if (r.getIntOr("Gone", 0) < 1) { // first miss: check once more
                            r.putInt("Gone", 1); changed = true;
                    } else { // second miss: the resident moves out and waits again
                        if (x != null) leave(level, x);
                        plot.residents.remove(i);
                        // A resident moving out goes to the front of the line, and trimming drops
                        // from the back. Returning residents are kept, while the last-queued
                        // contacts are the ones lost.
                        story.contacts.add(0, waiting(r));
                        while (story.contacts.size() > WAITING) story.contacts.remove(story.contacts.size() - 1);
                        StoryHelper.markDirty(p);
                        p.sendSystemMessage(Component.translatable("chat.shincolle:settle.homeless",
                                r.getStringOr("Name", "?")).withStyle(ChatFormatting.YELLOW));
                        changed = true;
                    }
                }
                // A bed in unloaded ground leaves the record untouched and the bed untaken.
                continue;
            }
            // The bed was found again, so an earlier first miss is forgiven.
            r.remove("Gone");
            taken.add(bed);
            // A live resident clears Lost and has its work spot refreshed each pass. It is
            // teleported back to the bed once it is more than 32 blocks away (1024 is 32 squared).
            if (x != null) {
                r.remove("Lost");
                if (x instanceof EntityResident er)
                    er.setWork(workSpot(plot, job(plot, r)));
                // Strayed too far from the bed: bring them back.
                if (x.distanceToSqr(center(bed)) > 1024) x.teleportTo(BlockPos.of(bed).getX() + .5, BlockPos.of(bed).getY() + .6, BlockPos.of(bed).getZ() + .5);
            } else if (around(level, BlockPos.of(bed))) {
                // Missing while the ground is loaded: respawn after two checks.
                int lost = r.getIntOr("Lost", 0) + 1;
                r.putInt("Lost", lost);
                changed = true;
                // A missing resident comes back only after two loaded checks and at least COMEBACK
                // (2400 ticks) since it was last made. A failed make leaves Lost counting, so the
                // next check tries again.
                if (lost >= 2 && now - r.getLongOr("MadeAt", 0L) >= COMEBACK) {
                    Entity made = make(level, p, r, BlockPos.of(bed));
                    if (made != null) { r.putString("Id", made.getUUID().toString()); r.putLong("MadeAt", now); r.remove("Lost"); }
                }
            }
        }
        plot.farmland = s.farmland;
        // Fill free beds.
        for (BlockPos bed : s.houses) {
            if (taken.contains(bed.asLong())) continue;
            if (plot.residents.size() >= max()) break;
            // One hunger report per pass is enough, since the loop stops here.
            if (!BaseWorks.fed(plot)) { BaseWorks.hungry(p, plot, now); break; } // not enough food: nobody new moves in
            CompoundTag c;
            if (!story.contacts.isEmpty()) {
                // Contacts move in oldest first.
                c = (CompoundTag) story.contacts.remove(0);
            } else {
                // A recruit is made only when no contact is waiting, the timer has run out, and
                // settlers are below the configured cap. Any of these stops filling for this pass.
                if (now < plot.settlerAt || settlers(plot) >= Math.max(0, ConfigHandler.baseSettlersMax)) break;
                c = person(p, RECRUIT, plot.faction, FactionHelper.factionName(plot.faction));
                // The timer is set once a recruit is drawn, even if spawning it then fails.
                plot.settlerAt = now + SETTLERS;
            }
            Entity made = make(level, p, c, bed);
            if (made != null) {
                c.putString("Id", made.getUUID().toString());
                c.putLong("Bed", bed.asLong());
                // One day of tribute is ready right away ({@link #ready}).
                c.putLong("GiftAt", now - GIFT);
                c.putLong("MadeAt", now);
                plot.residents.add(c);
                taken.add(bed.asLong());
                StoryHelper.markDirty(p);
                changed = true;
                Notice.send(p, Component.translatable("chat.shincolle:settle.arrives", c.getStringOr("Name", "?")),
                        line(c), made, plot.faction == FactionHelper.ABYSSAL ? 0xe04050 : 0x5aa0ff);
                p.sendSystemMessage(Component.translatable("chat.shincolle:settle.arrives", c.getStringOr("Name", "?")).withStyle(ChatFormatting.GREEN));
                level.playSound(null, bed, SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1f, 1.2f);
            } else {
                // Could not spawn: put the contact back and stop for now.
                if (!SETTLER.equals(c.getStringOr("Kind", ""))) story.contacts.add(0, c);
                break;
            }
        }
        train(p, plot, s, now);
        rank(p, plot);
        if (changed) homes(p).setDirty();
    }

    /** A resident record turned back into a waiting contact. */
    private static CompoundTag waiting(CompoundTag r) {
        CompoundTag c = r.copy();
        // Only the placement and timer fields are stripped. Kind, look, name, faction, origin,
        // trade and job survive the wait.
        for (String k : new String[]{"Id", "Bed", "Gone", "Lost", "MadeAt", "GiftAt"}) c.remove(k);
        return c;
    }

    /** The centre of the bed block. */
    private static Vec3 center(long bed) {
        return Vec3.atCenterOf(BlockPos.of(bed));
    }

    /** Whether the ground around a bed is loaded, so a missing bed is really gone. */
    private static boolean known(ServerLevel level, BlockPos bed) {
        // Samples a 7 by 7 grid every 8 blocks out to 24 blocks each way. One unloaded sample is
        // enough to report false.
        for (int dx = -24; dx <= 24; dx += 8) for (int dz = -24; dz <= 24; dz += 8)
            if (!level.hasChunkAt(bed.offset(dx, 0, dz))) return false;
        return true;
    }

    /** Whether entities are loaded in every chunk within two chunks of the bed. */
    static boolean around(ServerLevel level, BlockPos bed) {
        // Checks the 5 by 5 chunks around the bed. A resident is counted as missing only when its
        // entity could have loaded.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (!level.areEntitiesLoaded(ChunkPos.pack(bed.offset(dx * 16, 0, dz * 16)))) return false;
        return true;
    }

    private static Home.HomeData homes(ServerPlayer p) {
        return Home.HomeData.get(p.level().getServer());
    }

    private static Entity entity(ServerLevel level, CompoundTag r) {
        String id = r.getStringOr("Id", "");
        if (id.isEmpty()) return null;
        Entity e = level.getEntity(UUID.fromString(id));
        // An entity that is loaded but dead counts as missing.
        return e != null && e.isAlive() ? e : null;
    }

    private static Entity make(ServerLevel level, ServerPlayer p, CompoundTag c, BlockPos bed) {
        BlockPos at = beside(level, bed);
        // A record without Kind is made as a settler, and one without Faction takes the base's
        // faction.
        String kind = c.getStringOr("Kind", SETTLER);
        int faction = c.getIntOr("Faction", plot(p));
        Entity e;
        if (villager(kind)) {
            EntityFactionVillager v = EntityFactionVillager.create(level, at, faction,
                    TRADES[Math.floorMod(c.getIntOr("Prof", 0), TRADES.length)], 2);
            v.setCustomName(Component.literal(c.getStringOr("Name", "?")));
            v.setPersistenceRequired();
            e = v;
        } else {
            EntityResident r = new EntityResident(level);
            r.setSpawnFaction(faction);
            r.setLookWorldgen(c.getLongOr("Look", 0L));
            r.addTag(Battle.garrisonTag(faction));
            r.settle(p.getUUID(), bed, kind, StoryHelper.json(line(c)));
            r.setPersistenceRequired();
            e = r;
        }
        // Every kind gets the owner's resident tag, so keep and tick can find it.
        e.addTag(RESIDENT_TAG + p.getUUID());
        e.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, level.getRandom().nextFloat() * 360f, 0f);
        // A spawn the level refuses returns null, and callers treat that as a failed arrival.
        if (!level.addFreshEntity(e)) return null;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, e.getX(), e.getY() + 1.0, e.getZ(), 12, 0.4, 0.6, 0.4, 0.0);
        return e;
    }

    /** The faction of the player's base, else the player's own. */
    private static int plot(ServerPlayer p) {
        Home.Plot plot = Home.plot(p);
        return plot != null ? plot.faction : Math.max(0, FactionHelper.faction(p));
    }

    /** A free spot with a floor beside the bed. */
    private static BlockPos beside(ServerLevel level, BlockPos bed) {
        // Takes the first horizontal side with two open blocks over a solid floor.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = bed.relative(d);
            if (level.getBlockState(n).getCollisionShape(level, n).isEmpty()
                    && level.getBlockState(n.above()).getCollisionShape(level, n.above()).isEmpty()
                    && !level.getBlockState(n.below()).getCollisionShape(level, n.below()).isEmpty()) return n;
        }
        return bed.above(); // no free spot: above the bed
    }

    private static void leave(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.8, e.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
        e.discard();
    }

    /** Sends every resident back to the waiting contacts and empties the plot. */
    static void uproot(ServerPlayer p, Home.Plot plot) {
        ServerLevel level = p.level();
        StoryData.Story story = StoryHelper.story(p);
        // Each record is pushed to the front while walking backwards, so the residents keep their
        // order at the head of the line. Trimming then drops the older contacts behind them.
        for (int i = plot.residents.size() - 1; i >= 0; i--) {
            CompoundTag r = plot.residents.getCompoundOrEmpty(i);
            Entity e = entity(level, r);
            if (e != null) leave(level, e);
            story.contacts.add(0, waiting(r));
        }
        while (story.contacts.size() > WAITING) story.contacts.remove(story.contacts.size() - 1);
        // A fresh empty list replaces the old one, clearing the plot's residents in one step.
        plot.residents = new ListTag();
        StoryHelper.markDirty(p);
    }

    /** The story line a resident tells, by kind and where they were met. */
    public static Component line(CompoundTag c) {
        String kind = c.getStringOr("Kind", SETTLER);
        return Component.translatable("dialog.shincolle:settle.story." + kind, StoryHelper.text(c.getStringOr("Where", "")));
    }

    /** A short description of who somebody is. */
    public static Component who(CompoundTag c) {
        return Component.translatable("gui.shincolle:settle.who." + c.getStringOr("Kind", SETTLER),
                StoryHelper.text(c.getStringOr("Where", "")));
    }
    /** {@link #who} as JSON. */
    public static String whoJson(CompoundTag c) { return StoryHelper.json(who(c)); }

    /** The resident record of this entity in the player's base. */
    private static CompoundTag record(ServerPlayer p, Entity e) {
        return record(Home.plot(p), e);
    }

    /** The resident record of this entity in the plot, or null. */
    private static CompoundTag record(Home.Plot plot, Entity e) {
        if (plot == null) return null;
        String id = e.getUUID().toString();
        for (int i = 0; i < plot.residents.size(); i++) {
            CompoundTag r = plot.residents.getCompoundOrEmpty(i);
            if (id.equals(r.getStringOr("Id", ""))) return r;
        }
        return null;
    }

    /** What a resident says when talked to, or null if it is not the player's resident. */
    public static Component talk(ServerPlayer p, Entity e) {
        CompoundTag r = record(p, e);
        return r == null ? null : line(r);
    }

    // ─── jobs ───────────────────────────────────

    private static final Item[] LOGS = {Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG};

    /** The job a kind does best; it pays double tribute there. */
    public static int specialty(String kind) {
        return switch (kind == null ? "" : kind) {
            case RECRUIT -> JOB_WOOD;
            case SUPPLIED -> JOB_STONE;
            case AIDE, INFORMANT -> JOB_TRADE;
            case APPRENTICE -> JOB_SCIENCE;
            case DEFENDED, REBEL -> JOB_ARMS;
            default -> JOB_GARDEN;
        };
    }

    /** Whether this kind can take that job on this plot, and why not if it can't. */
    public static int can(Home.Plot plot, String kind, int job) {
        if (job == JOB_SCIENCE && !APPRENTICE.equals(kind)) return NOT_SCIENTIST;
        if (job == JOB_GARDEN && (plot == null || plot.works[2] <= 0)) return NO_GARDEN;
        return CAN;
    }

    /** The job a resident actually does: the chosen one or the specialty, else woodcutting. */
    public static int job(Home.Plot plot, CompoundTag r) {
        String kind = r.getStringOr("Kind", SETTLER);
        int j = r.getIntOr("Job", -1);
        // A missing or out-of-range Job falls back to the specialty. A job the plot or kind does
        // not allow becomes woodcutting, so a garden job without works slot 2 turns into JOB_WOOD.
        if (j < 0 || j >= JOBS) j = specialty(kind);
        return can(plot, kind, j) == CAN ? j : JOB_WOOD;
    }

    /** The block a resident works at for this job, or null if the job has none. */
    public static BlockPos workSpot(Home.Plot plot, int job) {
        // Only gardening (works slot 2) and arms (works slot 1) have a work block. A slot that is
        // unbuilt or has no saved position gives null.
        int w = job == JOB_GARDEN ? 2 : job == JOB_ARMS ? 1 : -1;
        return plot == null || w < 0 || plot.works[w] <= 0 || plot.workAt[w] == 0L ? null : BlockPos.of(plot.workAt[w]);
    }

    /** The name of a job. */
    public static Component jobName(int job) {
        // Clamps to 0..JOBS-1, so an invalid job shows the nearest name.
        return Component.translatable("gui.shincolle:tribute.job." + Math.max(0, Math.min(JOBS - 1, job)));
    }

    /** What one job yields in one day; doubled for the kind's specialty. */
    private static List<ItemStack> tribute(int job, boolean special, int faction, RandomSource r) {
        int k = special ? 2 : 1;
        List<ItemStack> l = new ArrayList<>();
        switch (job) {
            case JOB_GARDEN -> {
                l.add(new ItemStack(Items.WHEAT, (4 + r.nextInt(3)) * k));
                l.add(new ItemStack(Items.CARROT, (2 + r.nextInt(2)) * k));
                l.add(new ItemStack(Items.POTATO, (2 + r.nextInt(2)) * k));
            }
            case JOB_WOOD -> l.add(new ItemStack(LOGS[r.nextInt(LOGS.length)], (6 + r.nextInt(4)) * k));
            case JOB_STONE -> {
                l.add(new ItemStack(Items.COBBLESTONE, (12 + r.nextInt(5)) * k));
                l.add(new ItemStack(Items.COAL, (2 + r.nextInt(2)) * k));
                if (r.nextInt(3) == 0) l.add(new ItemStack(Items.IRON_INGOT, k));
            }
            case JOB_FISH -> {
                l.add(new ItemStack(Items.COD, (2 + r.nextInt(3)) * k));
                if (r.nextBoolean()) l.add(new ItemStack(Items.SALMON, k));
            }
            case JOB_COOK -> {
                l.add(new ItemStack(Items.BREAD, (3 + r.nextInt(3)) * k));
                l.add(new ItemStack(Items.BAKED_POTATO, 2 * k));
            }
            case JOB_ARMS -> l.add(faction == FactionHelper.ABYSSAL ? new ItemStack(ModItems.GRUDGE.get(), 4 * k)
                    : LegacyItems.stack(ModItems.AMMO.get(), 8 * k, 0));
            case JOB_TRADE -> l.add(new ItemStack(Items.EMERALD, (1 + r.nextInt(2)) * k));
            case JOB_SCIENCE -> l.add(new ItemStack(ModItems.ResoniteCrystal, k));
            default -> {
            }
        }
        return l;
    }

    /** Days of tribute a resident has ready, at most {@link #KEEP_DAYS}. */
    public static int ready(CompoundTag r, long now) {
        // Only whole days count, clamped to 0..KEEP_DAYS. For example, 2.5 days since GiftAt gives
        // 2, and 7 days gives 3. A record without GiftAt reads as 0.
        return (int) Math.max(0, Math.min(KEEP_DAYS, (now - r.getLongOr("GiftAt", now)) / GIFT));
    }

    // ─── dialog ───────────────────────────────

    /** Writes the tribute part of a resident's dialog. */
    public static void dialog(ServerPlayer p, Entity e, CompoundTag t) {
        Home.Plot plot = Home.plot(p);
        CompoundTag r = record(plot, e);
        if (r == null) return;
        String kind = r.getStringOr("Kind", SETTLER);
        t.putBoolean("Tribute", true);
        t.putInt("Job", job(plot, r));
        t.putInt("Special", specialty(kind));
        int[] can = new int[JOBS];
        for (int j = 0; j < JOBS; j++) can[j] = can(plot, kind, j);
        t.putIntArray("JobCan", can);
        t.putInt("Ready", ready(r, p.level().getServer().overworld().getGameTime()));
        t.putInt("TributeFaction", r.getIntOr("Faction", plot.faction));
    }

    /** Gives a resident a new job, if the kind and plot allow it. */
    public static boolean setJob(ServerPlayer p, Entity e, int job) {
        Home.Plot plot = Home.plot(p);
        CompoundTag r = record(plot, e);
        if (r == null || job < 0 || job >= JOBS || can(plot, r.getStringOr("Kind", SETTLER), job) != CAN) return false;
        if (r.getIntOr("Job", -1) == job) return true; // already doing it: not a change
        r.putInt("Job", job);
        homes(p).setDirty();
        if (e instanceof EntityResident er) er.setWork(workSpot(plot, job));
        p.sendSystemMessage(Component.translatable("chat.shincolle:tribute.job",
                Component.literal(r.getStringOr("Name", "?")), jobName(job)).withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Hands over a resident's ready tribute, merged by item. What does not fit in the
     * inventory is dropped.
     */
    public static boolean collect(ServerPlayer p, Entity e) {
        Home.Plot plot = Home.plot(p);
        CompoundTag r = record(plot, e);
        if (r == null) return false;
        long now = p.level().getServer().overworld().getGameTime();
        int days = ready(r, now);
        if (days <= 0) return false;
        int job = job(plot, r);
        // Pay doubles only when the job actually done, after fallbacks, is the kind's specialty.
        boolean special = job == specialty(r.getStringOr("Kind", SETTLER));
        List<ItemStack> all = new ArrayList<>();
        // Each day rolls its own amounts, and stacks are merged by item and components. Three
        // special garden days give 24 to 36 wheat.
        for (int d = 0; d < days; d++) for (ItemStack st : tribute(job, special, r.getIntOr("Faction", plot.faction), p.getRandom())) {
            ItemStack same = null;
            for (ItemStack a : all) if (ItemStack.isSameItemSameComponents(a, st)) same = a;
            if (same != null) same.grow(st.getCount()); else all.add(st);
        }
        MutableComponent got = Component.empty();
        for (int i = 0; i < all.size(); i++) {
            ItemStack st = all.get(i);
            if (i > 0) got.append(", ");
            got.append(Component.literal(st.getCount() + " ")).append(st.getHoverName());
            ItemStack left = st.copy();
            // The copy is handed to the inventory, and whatever is left in it afterwards is
            // dropped at the player. The stack st keeps its full count for the message.
            p.getInventory().add(left);
            if (!left.isEmpty()) LegacyEntities.drop(p, left);
        }
        // Past the cap the extra days are forfeit; otherwise advance by the days paid.
        long from = r.getLongOr("GiftAt", now);
        // If more than KEEP_DAYS whole days have passed, the clock restarts at now and the extra
        // days are lost. Otherwise it moves forward by the paid days so the part-day is kept. For
        // example, 2.5 days elapsed pays 2 and leaves half a day counting; 5 days elapsed pays 3
        // and resets to now.
        r.putLong("GiftAt", (now - from) / GIFT > KEEP_DAYS ? now : from + days * GIFT);
        homes(p).setDirty();
        p.sendSystemMessage(Component.translatable("chat.shincolle:tribute.got",
                Component.literal(r.getStringOr("Name", "?")), got).withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.7f, 1.1f);
        return true;
    }

    // ─── training ─────────

    /** Once a day, raises the level of the owner's soldiers near the base, faster below level 30. */
    private static void train(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        if (s.has[5] <= 0) return;
        // The first time, the clock is set a day back so training happens at once.
        if (plot.trainAt == 0) plot.trainAt = now - DAY;
        // At most one training per DAY of game time, counted from the last training.
        if (now - plot.trainAt < DAY) return;
        plot.trainAt = now;
        int n = 0;
        for (EntitySoldier e : p.level().getEntitiesOfClass(EntitySoldier.class,
                new AABB(plot.center()).inflate(BaseWorks.area(plot) + 16), x -> x.isAlive() && p.getUUID().equals(LegacyEntities.ownerUUID(x)))) {
            int lv = e.getShipLevel();
            if (lv >= 80) continue;
            // Below level 30 a soldier gains 2 levels, otherwise 1, capped at 80. For example, 29
            // becomes 31 and 79 becomes 80.
            e.setShipLevel(Math.min(80, lv + (lv < 30 ? 2 : 1)), true);
            n++;
        }
        if (n > 0)
            p.sendSystemMessage(Component
                    .translatable(n == 1 ? "chat.shincolle:settle.trained.one" : "chat.shincolle:settle.trained", n)
                    .withStyle(ChatFormatting.AQUA));
    }

    // ─── rank ─────────────

    /** Everyone counted for rank: residents, guards, the worker of works slot 2 and the leader. */
    public static int people(Home.Plot plot) {
        return plot.residents.size() + plot.guards.size() + (plot.works[2] > 0 ? 1 : 0)
                + (plot.leader != null ? 1 : 0);
    }

    /** Works counted for rank: the first six slots except slot 4. */
    public static int works(Home.Plot plot) {
        int n = 0;
        for (int k = 0; k < 6; k++) if (k != 4 && plot.works[k] > 0) n++;
        return n;
    }

    /** The highest rank whose people and works the plot meets. */
    public static int rankOf(Home.Plot plot) {
        int people = people(plot), works = works(plot), r = 0;
        // Both thresholds must be met. For example, 7 people and 2 works give rank 1, because rank
        // 2 needs 3 works.
        for (int k = 1; k < RANK_PEOPLE.length; k++) if (people >= RANK_PEOPLE[k] && works >= RANK_WORKS[k]) r = k;
        return r;
    }

    private static void rank(ServerPlayer p, Home.Plot plot) {
        int r = rankOf(plot);
        // The rank only ever rises; losing people or works never lowers plot.rank.
        if (r <= plot.rank) return;
        // Every rank passed in one jump pays its own reward. A jump from 0 to 2 gives 10 plus 20
        // emeralds.
        for (int k = plot.rank + 1; k <= r; k++) {
            List<ItemStack> l = new ArrayList<>();
            int merit = k == 1 ? 15 : k == 2 ? 30 : 60;
            l.add(new ItemStack(Items.EMERALD, k == 1 ? 10 : k == 2 ? 20 : 40));
            if (k >= 2) l.add(new ItemStack(ModBlocks.BlockFloodlight.asItem(), k == 2 ? 2 : 4));
            if (k >= 3) l.add(new ItemStack(ModItems.ResoniteCrystal, 16));
            MutableComponent got = Component.empty();
            for (int i = 0; i < l.size(); i++) {
                ItemStack st = l.get(i);
                if (i > 0) got.append(", ");
                got.append(Component.literal(st.getCount() + " ")).append(st.getHoverName());
                // The reward is added as a copy, and whatever is left in it afterwards is dropped
                // at the player.
                ItemStack left = st.copy();
                p.getInventory().add(left);
                if (!left.isEmpty()) LegacyEntities.drop(p, left);
            }
            if (FactionHelper.faction(p) == plot.faction) FactionHelper.addMerit(p, merit); // merit only for the player's own faction
            Component title = Component.translatable("chat.shincolle:settle.rank", rankName(k));
            Notice.send(p, title, Component.translatable("chat.shincolle:settle.rank.line", got), null, 0xffd24a);
            p.sendSystemMessage(title.copy().withStyle(ChatFormatting.GOLD));
            p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.reward", got).withStyle(ChatFormatting.GREEN));
        }
        plot.rank = r;
        p.sendSystemMessage(Component.translatable("chat.shincolle:base.grew", BaseWorks.area(plot))
                .withStyle(ChatFormatting.AQUA));
        BaseWorks.showBorder(p, plot); // the area grows with the rank
        // Visits is told the new rank with the overworld game time.
        Visits.owe(plot, r, p.level().getServer().overworld().getGameTime());
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    public static Component rankName(int r) {
        // Clamps to ranks 0..3, so out-of-range values still name a rank.
        return Component.translatable("gui.shincolle:settle.rank." + Math.max(0, Math.min(3, r)));
    }

    /** The people and works still missing for the next rank, as text. */
    public static Component need(int[] next) {
        MutableComponent c = Component.empty();
        if (next[1] > 0) c.append(Component.translatable("gui.shincolle:settle.need.people", next[1]));
        if (next[2] > 0) {
            if (next[1] > 0) c.append(", ");
            c.append(Component.translatable("gui.shincolle:settle.need.works", next[2]));
        }
        return c;
    }

    /** The next rank and the people and works it still needs. Null at the top. */
    public static int[] next(Home.Plot plot) {
        int r = rankOf(plot);
        // Rank 3 is the top, and no next rank exists there.
        if (r >= RANK_PEOPLE.length - 1) return null;
        return new int[]{r + 1, Math.max(0, RANK_PEOPLE[r + 1] - people(plot)),
                Math.max(0, RANK_WORKS[r + 1] - works(plot))};
    }
}
