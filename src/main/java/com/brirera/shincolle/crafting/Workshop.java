package com.brirera.shincolle.crafting;

import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.construction.EquipRoll;
import com.brirera.shincolle.item.ShipEquipmentItem;
import com.brirera.shincolle.reference.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Workshop catalog: build recipes, costs, upgrade lines, refit levels and their
 * stat bonuses, all derived from Values.EquipAttrsMisc (type, rarity) per equipment id.
 */
public final class Workshop
{

	private Workshop() {}

	/** highest refit level */
	public static final int MAX_LEVEL = 5;
	/** stat bonus per refit level */
	public static final float PER_LEVEL = 0.12F;
	/** NBT key holding the refit level */
	private static final String LEVEL = "SCLevel";
	/** stat indexes that refits improve */
	private static final int[] BETTER = {0, 1, 2, 3, 4, 5, 13, 14};

	public record Recipe(int id, int[] cost, int power)
	{
		public ItemStack result() { return EquipRoll.stackOf(id); }

		public int total() { return cost[0] + cost[1] + cost[2] + cost[3]; }

		public int category() { return Workshop.category(id); }
	}

	private static final class Catalog
	{
		/** equip id -> build recipe */
		final Map<Integer, Recipe> all = new HashMap<>();
		/** first piece of each upgrade line, as listed in the catalog */
		final List<Recipe> entries = new ArrayList<>();
		/** equip id -> next id in its upgrade line */
		final Map<Integer, Integer> next = new HashMap<>();
		/** equip id -> {position in its upgrade line, line length} */
		final Map<Integer, int[]> model = new HashMap<>();
	}

	/** upgrade lines: each row lists equipment ids from first to last step */
	private static final int[][] SMALL_LINES = {
		{0, 100, 1200},
		{201, 301, 501},
		{401},
		{1301},
		{4, 104, 204},
		{20, 120, 220, 320},
		{14, 114},
		{214, 314},
		{414},
		{18, 518},
		{218, 318},
		{28},
		{228},
		{26},
		{27},
		{25},
		{24},
		{124},
		{224},
		{1312},
	};
	private static final int[][] LARGE_LINES = {
		{602, 702, 802},
		{903, 1503, 1003, 1403},
		{1103},
		{305, 405, 505, 605},
		{6, 106, 206, 307, 1507},
		{408, 508, 608, 709, 809, 1609, 2109},
		{1809},
		{910, 1010, 1111, 1211, 1711, 1911, 2011},
		{1413},
		{421, 521, 621},
		{515, 815},
		{615, 815},
		{715},
		{119, 619},
		{419},
		{16, 116, 217, 317, 417},
		{129, 429},
		{329},
		{529},
		{629},
		{729},
		{829},
		{22, 122, 223, 323},
	};

	private static volatile Catalog small;
	private static volatile Catalog large;

	public static List<Recipe> small() { return catalog(false).entries; }

	public static List<Recipe> large() { return catalog(true).entries; }

	/** @return the catalog rows, one per upgrade line */
	public static List<Recipe> entries(boolean lsc) { return catalog(lsc).entries; }

	private static Catalog catalog(boolean lsc)
	{
		// Both catalogs are built together on first use of either.
		if ((lsc ? large : small) == null) build();
		return lsc ? large : small;
	}

	private static synchronized void build()
	{
		// These null checks run inside the synchronized method, so an existing catalog is never
		// replaced.
		if (small == null) small = build(EquipRoll.typeRows(true), SMALL_LINES, false);
		if (large == null) large = build(EquipRoll.typeRows(false), LARGE_LINES, true);
	}

	/**
	 * Each types row is {type, base total, main material index}, matched to misc[1] of each
	 * equipment id.
	 */
	private static Catalog build(List<int[]> types, int[][] lines, boolean lsc)
	{
		Catalog c = new Catalog();
		Map<Integer, int[]> byType = new HashMap<>();
		for (int[] t : types) byType.put(t[0], t);

		for (Map.Entry<Integer, int[]> e : Values.EquipAttrsMisc.entrySet())
		{
			int id = e.getKey();
			int[] misc = e.getValue();
			int[] t = byType.get(misc[1]);
			if (t == null) continue;
			if (EquipRoll.stackOf(id).isEmpty()) continue; // no item for this id
			// Rarity misc[2] maps 1000..4000 onto 0..1. Example: misc[2]=2500 gives 0.5, so a base
			// total of 200 scales by 1.15 to 230, within the small clamp of 64..256.
			float rare = Math.max(0, Math.min(1, (misc[2] - 1000f) / 3000f));
			int total = Math.round(t[1] * (0.8f + 0.7f * rare));
			total = lsc ? Math.min(4000, Math.max(400, total)) : Math.min(256, Math.max(64, total));
			int[] cost = split(total, t[2], lsc);
			c.all.put(id, new Recipe(id, cost, power(cost, lsc)));
		}

		// keep only known ids per line; ids in no line become single-entry lines, in id order
		List<int[]> ls = new ArrayList<>();
		Set<Integer> seen = new HashSet<>();
		for (int[] l : lines)
		{
			// Unknown ids are dropped but the order of the rest is kept; a line left empty is
			// skipped.
			int[] known = java.util.Arrays.stream(l).filter(c.all::containsKey).toArray();
			if (known.length == 0) continue;
			ls.add(known);
			for (int id : known) seen.add(id);
		}
		c.all.keySet().stream().filter(id -> !seen.contains(id)).sorted()
				.forEach(id -> ls.add(new int[] {id}));

		// later holds every id that is a non-first step of some line.
		Set<Integer> later = new HashSet<>();
		for (int[] l : ls)
			for (int i = 0; i < l.length; i++)
			{
				// 815 ends two lines; putIfAbsent keeps the next id and position from the first
				// line listing an id.
				if (i + 1 < l.length) c.next.putIfAbsent(l[i], l[i + 1]);
				c.model.putIfAbsent(l[i], new int[] {i, l.length});
				if (i > 0) later.add(l[i]);
			}
		Set<Integer> shown = new HashSet<>();
		// Only a line head that is no other line's later step is listed, and each head only once.
		for (int[] l : ls)
			if (!later.contains(l[0]) && shown.add(l[0]))
				c.entries.add(c.all.get(l[0]));
		// sorted by category, then total cost, then id
		c.entries.sort(Comparator.comparingInt(Recipe::category)
				.thenComparingInt(Recipe::total).thenComparingInt(Recipe::id));
		return c;
	}

	/** catalog categories */
	public static final int CANNON = 0, TORPEDO = 1, AIRCRAFT = 2, AA = 3, RADAR = 4,
			ARMOR = 5, ENGINE = 6, SHELLS = 7, CATAPULT = 8, SUPPORT = 9, CATEGORIES = 10;

	/** @return the category of an equipment id, from its type (id % 100) */
	public static int category(int id)
	{
		int t = id % 100;
		// Example: 1503 has type 3, so it is CANNON.
		return t <= 3 ? CANNON : t <= 5 ? TORPEDO : t <= 13 ? AIRCRAFT : t <= 15 ? RADAR
				: t <= 17 ? ENGINE : t <= 19 ? ARMOR : t <= 21 ? AA : t <= 23 ? CATAPULT
				: t <= 27 ? SUPPORT : SHELLS;
	}

	/** categories that have recipes, in catalog order */
	public static List<Integer> categories(boolean lsc)
	{
		List<Integer> out = new ArrayList<>();
		for (Recipe r : entries(lsc))
			if (!out.contains(r.category())) out.add(r.category());
		return out;
	}

	/** indexes into entries() of the recipes in one category */
	public static List<Integer> inCategory(boolean lsc, int category)
	{
		List<Integer> out = new ArrayList<>();
		List<Recipe> l = entries(lsc);
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).category() == category) out.add(i);
		return out;
	}

	/** splits the total over four materials: 40% to the main one, 20% to each other, rounded to step and clamped */
	private static int[] split(int total, int main, boolean lsc)
	{
		int least = lsc ? 100 : 16;
		int step = lsc ? 10 : 4;
		int[] c = new int[4];
		for (int i = 0; i < 4; i++)
		{
			float part = (i == main) ? 0.4f : 0.2f;
			// Each part is rounded to a multiple of step, then clamped. Example: small total 230
			// with main 0 gives {92, 48, 48, 48}; 92 clamps to 64, so the cost is {64, 48, 48,
			// 48}.
			int v = Math.round(total * part / step) * step;
			c[i] = Math.min(most(lsc), Math.max(least, v));
		}
		return c;
	}

	private static int most(boolean lsc) { return lsc ? 1000 : 64; }

	private static int power(int[] cost, boolean lsc)
	{
		int total = cost[0] + cost[1] + cost[2] + cost[3];
		// The first 64 (or 400) material units carry a fixed base; each unit beyond adds more.
		// Example: small total 208 gives 57600 + 144 * 2100 = 360000.
		return lsc ? 400 * 1152 + Math.max(0, total - 400) * 256 : 64 * 900 + Math.max(0, total - 64) * 2100;
	}

	/** @return the catalog recipe for an equipment stack (null if not ours) */
	public static Recipe of(ItemStack stack, boolean lsc)
	{
		// Empty stacks and non-equipment items return null.
		if (stack.isEmpty() || !(stack.getItem() instanceof ShipEquipmentItem eq)) return null;
		return catalog(lsc).all.get(eq.getEquipID(LegacyItems.getMeta(stack)));
	}

	/** @return catalog recipe for an equipment id */
	public static Recipe piece(int id, boolean lsc) { return catalog(lsc).all.get(id); }

	/** @return next id in the upgrade line, or -1 at the end of the line */
	public static int next(int id, boolean lsc) { return catalog(lsc).next.getOrDefault(id, -1); }

	/** @return {position in its upgrade line, line length} */
	public static int[] model(int id, boolean lsc) { return catalog(lsc).model.getOrDefault(id, new int[] {0, 1}); }

	/** @return refit level of a piece (0..MAX) */
	public static int level(ItemStack stack)
	{
		return stack.isEmpty() || !LegacyItems.hasTag(stack) ? 0 : LegacyItems.getTag(stack).getIntOr(LEVEL, 0);
	}

	public static void setLevel(ItemStack stack, int level)
	{
		// The tag is copied before editing, so the stack's current tag object is not changed in
		// place.
		CompoundTag t = LegacyItems.hasTag(stack) ? LegacyItems.getTag(stack).copy() : new CompoundTag();
		t.putInt(LEVEL, Math.max(0, Math.min(MAX_LEVEL, level)));
		LegacyItems.setTag(stack, t);
	}

	/** cost of a refit to level next: base cost scaled by 0.5 + 0.5 * next */
	public static int[] rankCost(Recipe r, int next, boolean lsc)
	{
		float f = 0.5f + 0.5f * next;
		int step = lsc ? 10 : 4;
		int[] c = new int[4];
		for (int i = 0; i < 4; i++)
			c[i] = Math.min(most(lsc), Math.max(step, Math.round(r.cost()[i] * f / step) * step));
		return c;
	}

	/**
	 * the next upgrade's cost, or null if none: the next piece's build cost while the
	 * line continues, else the next refit level up to MAX_LEVEL; single stacks only
	 */
	public static int[] upgradeCost(ItemStack stack, boolean lsc)
	{
		Recipe r = of(stack, lsc);
		// Stacks of more than one piece get no upgrade cost.
		if (r == null || stack.getCount() != 1) return null;
		int nx = next(r.id(), lsc);
		// The clone keeps callers from altering the catalog's cost array.
		if (nx >= 0) return catalog(lsc).all.get(nx).cost().clone();
		int lv = level(stack);
		return lv >= MAX_LEVEL ? null : rankCost(r, lv + 1, lsc);
	}

	/** the improved piece (next upgrade-line piece when there is one, next level otherwise) */
	public static ItemStack upgraded(ItemStack stack, boolean lsc)
	{
		Recipe r = of(stack, lsc);
		ItemStack out = stack.copy();
		if (r == null) return out;
		int nx = next(r.id(), lsc);
		// The next piece is its own item; it takes the tag, so the refit level carries over.
		if (nx >= 0) LegacyItems.setTag(out = EquipRoll.stackOf(nx), LegacyItems.getTag(stack));
		else setLevel(out, level(out) + 1);
		return out;
	}

	/** stat multiplier for a stack: 1 + PER_LEVEL per refit level */
	public static float bonus(ItemStack stack) { return 1f + PER_LEVEL * level(stack); }

	/** @return stats with the refit bonus applied to the positive BETTER entries (mutates stats) */
	public static float[] improved(ItemStack stack, float[] stats)
	{
		float b = bonus(stack);
		// At level 0, or with null stats, the input is returned untouched.
		if (b == 1f || stats == null) return stats;
		for (int i : BETTER)
			if (i < stats.length && stats[i] > 0) stats[i] *= b;
		return stats;
	}
}
