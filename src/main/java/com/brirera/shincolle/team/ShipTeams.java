/*
 * Stores ship teams as world saved data, one team per player keyed by that player's UUID, so a
 * team's id is its creator's UUID and the ally and ban methods take those leader UUIDs. Mutators
 * check preconditions in a fixed order and report the first failure as a Result. They call
 * setDirty only when state actually changed, so the storage knows to write save output. A
 * per-player cooldown deadline in game ticks gates create and disband.
 */
package com.brirera.shincolle.team;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ShipTeams extends SavedData {
	private static final String NAME = "shincolle_teams";

	/**
	 * The enclosing class mutates the sets directly; the accessors hand out read-only views that
	 * still reflect later changes.
	 */
	public static final class Team {
		private final UUID id;
		private String name;
		private String leaderName;
		private final Set<UUID> allies = new LinkedHashSet<>();
		private final Set<UUID> banned = new LinkedHashSet<>();

		Team(UUID id, String name, String leaderName) {
			this.id = id;
			this.name = name;
			this.leaderName = leaderName;
		}

		public UUID id() {
			return id;
		}

		public String name() {
			return name;
		}

		public String leaderName() {
			return leaderName;
		}

		public Set<UUID> allies() {
			return Collections.unmodifiableSet(allies);
		}

		public Set<UUID> banned() {
			return Collections.unmodifiableSet(banned);
		}

		public boolean isAlly(UUID team) {
			return allies.contains(team);
		}

		public boolean isBanned(UUID team) {
			return banned.contains(team);
		}
	}

	public enum Result {
		OK, NO_TEAM, ALREADY_IN_TEAM, NO_SUCH_TEAM, SAME_TEAM, BAD_NAME,
		COOLDOWN, ALLIED, BANNED, UNCHANGED
	}

	private final Map<UUID, Team> teams = new LinkedHashMap<>();
	/**
	 * Game tick at which each player's create/disband cooldown ends; entries stay after they
	 * expire and are saved too.
	 */
	private final Map<UUID, Long> cooldownUntil = new LinkedHashMap<>();

	public static ShipTeams get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(ShipTeams::new, ShipTeams::load, null), NAME);
	}

	public Team team(UUID id) {
		return id == null ? null : teams.get(id);
	}

	public Collection<Team> teams() {
		return Collections.unmodifiableCollection(teams.values());
	}

	public static boolean isValidName(String name) {
		// The stripped length must be at least 2: " a " strips to "a" and fails, while "ab"
		// passes.
		return name != null && name.strip().length() > 1;
	}

	public long cooldownRemaining(UUID player, long gameTime) {
		// A player with no entry gets 0 minus gameTime, clamped to 0; with a deadline of 1200 at
		// time 1000 the result is 200.
		return Math.max(0, cooldownUntil.getOrDefault(player, 0L) - gameTime);
	}

	public Result create(UUID player, String leaderName, String name,
			long gameTime, int cooldownTicks) {
		// Checks run in this order, so a player already leading a team gets ALREADY_IN_TEAM even
		// with a bad name or an active cooldown.
		if (teams.containsKey(player))
			return Result.ALREADY_IN_TEAM;
		if (!isValidName(name))
			return Result.BAD_NAME;
		if (cooldownRemaining(player, gameTime) > 0)
			return Result.COOLDOWN;
		teams.put(player, new Team(player, name.strip(), leaderName));
		// Creating starts the cooldown, so the same player cannot disband until cooldownTicks have
		// passed; disband restarts it in turn, blocking an immediate re-create.
		cooldownUntil.put(player, gameTime + cooldownTicks);
		setDirty();
		return Result.OK;
	}

	public Result disband(UUID player, long gameTime, int cooldownTicks) {
		if (!teams.containsKey(player))
			return Result.NO_TEAM;
		if (cooldownRemaining(player, gameTime) > 0)
			return Result.COOLDOWN;
		teams.remove(player);
		cooldownUntil.put(player, gameTime + cooldownTicks);
		setDirty();
		return Result.OK;
	}

	public Result rename(UUID player, String name) {
		Team team = teams.get(player);
		if (team == null)
			return Result.NO_TEAM;
		if (!isValidName(name))
			return Result.BAD_NAME;
		team.name = name.strip();
		setDirty();
		return Result.OK;
	}

	public void refreshLeaderName(UUID player, String leaderName) {
		Team team = teams.get(player);
		if (team != null && !team.leaderName.equals(leaderName)) {
			team.leaderName = leaderName;
			setDirty();
		}
	}

	/**
	 * Alliance is one-directional: only team's own list gains other, and it is refused while team
	 * bans other; other's ban list is not consulted.
	 */
	public Result addAlly(UUID team, UUID other) {
		Result check = checkPair(team, other);
		if (check != Result.OK)
			return check;
		Team t = teams.get(team);
		if (t.banned.contains(other))
			return Result.BANNED;
		if (!t.allies.add(other))
			return Result.UNCHANGED;
		setDirty();
		return Result.OK;
	}

	public Result removeAlly(UUID team, UUID other) {
		Result check = checkPair(team, other);
		if (check != Result.OK)
			return check;
		// The non-short-circuit | makes both removals run, dropping the alliance in both
		// directions; with || the second list would be left alone whenever the first removal
		// succeeded.
		boolean changed = teams.get(team).allies.remove(other)
				| teams.get(other).allies.remove(team);
		if (!changed)
			return Result.UNCHANGED;
		setDirty();
		return Result.OK;
	}

	public Result addBan(UUID team, UUID other) {
		Result check = checkPair(team, other);
		if (check != Result.OK)
			return check;
		Team t = teams.get(team);
		Team o = teams.get(other);
		// Bans go both ways but skip any side that lists the other as an ally. For example, if
		// team allies other and other has no entry for team, team's ban is skipped, other bans
		// team, and the result is OK. ALLIED comes back only when nothing changed and team allies
		// other.
		boolean changed = !t.allies.contains(other) && t.banned.add(other);
		if (!o.allies.contains(team))
			changed |= o.banned.add(team);
		if (!changed)
			return t.allies.contains(other) ? Result.ALLIED : Result.UNCHANGED;
		setDirty();
		return Result.OK;
	}

	/**
	 * Lifts only team's own ban on other, leaving other's ban on team in place, and unlike
	 * checkPair it does not reject team equal to other.
	 */
	public Result removeBan(UUID team, UUID other) {
		if (!teams.containsKey(team))
			return Result.NO_TEAM;
		if (!teams.containsKey(other))
			return Result.NO_SUCH_TEAM;
		if (!teams.get(team).banned.remove(other))
			return Result.UNCHANGED;
		setDirty();
		return Result.OK;
	}

	/**
	 * Order of checks: the acting team must exist, then the target team, then the two must differ.
	 */
	private Result checkPair(UUID team, UUID other) {
		if (!teams.containsKey(team))
			return Result.NO_TEAM;
		if (!teams.containsKey(other))
			return Result.NO_SUCH_TEAM;
		if (team.equals(other))
			return Result.SAME_TEAM;
		return Result.OK;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Team team : teams.values()) {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("Id", team.id);
			entry.putString("Name", team.name);
			entry.putString("Leader", team.leaderName);
			entry.put("Allies", uuids(team.allies));
			entry.put("Banned", uuids(team.banned));
			list.add(entry);
		}
		tag.put("Teams", list);
		ListTag cooldowns = new ListTag();
		cooldownUntil.forEach((player, until) -> {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("Player", player);
			entry.putLong("Until", until);
			cooldowns.add(entry);
		});
		tag.put("Cooldowns", cooldowns);
		return tag;
	}

	private static ShipTeams load(CompoundTag tag, HolderLookup.Provider registries) {
		ShipTeams data = new ShipTeams();
		// Entries without an Id are skipped; a repeated Id replaces the earlier team because teams
		// are keyed by id.
		for (Tag element : tag.getList("Teams", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) element;
			if (!entry.hasUUID("Id"))
				continue;
			Team team = new Team(entry.getUUID("Id"),
					entry.getString("Name"), entry.getString("Leader"));
			// Lists are read as int-array tags, matching how uuids writes each id with
			// NbtUtils.createUUID.
			readUuids(entry.getList("Allies", Tag.TAG_INT_ARRAY), team.allies);
			readUuids(entry.getList("Banned", Tag.TAG_INT_ARRAY), team.banned);
			data.teams.put(team.id, team);
		}
		for (Tag element : tag.getList("Cooldowns", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) element;
			if (entry.hasUUID("Player"))
				data.cooldownUntil.put(entry.getUUID("Player"), entry.getLong("Until"));
		}
		return data;
	}

	private static ListTag uuids(Set<UUID> ids) {
		ListTag list = new ListTag();
		ids.forEach(id -> list.add(NbtUtils.createUUID(id)));
		return list;
	}

	private static void readUuids(ListTag list, Set<UUID> into) {
		for (Tag element : list)
			into.add(NbtUtils.loadUUID(element));
	}
}
