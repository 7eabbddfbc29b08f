/*
 * Encodes a soldier's procedural appearance as bit fields in one long, with weighted random rolls
 * to create one and rarity scoring derived from the rolled values. Each field is an index into
 * FIELDS giving its bit offset and width; get and set mask and shift those bits, and random builds
 * a code field by field through set. Some weight tables have a matching rarity table whose points
 * feed tier and the stat multiplier.
 */
package com.brirera.shincolle.entity.soldier;

import java.util.Random;

/**
 * Procedural appearance codes packed into a single long.
 */
public final class SoldierLook {

  public static final int ABYSSAL = 0;
  public static final int KANMUSU = 1;

  public static final int FEMALE = 0;
  public static final int MALE = 1;

  /**
   * Parallel arrays indexed by the result of tier.
   */
  public static final String[] TIERS = {"common", "uncommon", "rare", "elite"};
  public static final float[] TIER_STATS = {1.0F, 1.05F, 1.12F, 1.20F};

  /**
   * Each row is {bit offset, bit width} for the field whose index is the matching constant below;
   * rows are not in bit order, since GEAR sits at bits 44–46 ahead of ORIGINAL at 48–51.
   */
  private static final int[][] FIELDS = {
      {0, 1},    // 0  FACTION
      {1, 1},    // 1  GENDER
      {2, 3},    // 2  SKIN
      {5, 3},    // 3  EYE_SHAPE
      {8, 4},    // 4  EYE_COLOR
      {12, 4},   // 5  EYE_COLOR2 (heterochromia)
      {16, 3},   // 6  EYEBROWS
      {19, 2},   // 7  MOUTH
      {21, 3},   // 8  HAIR_STYLE
      {24, 4},   // 9  HAIR_COLOR
      {28, 2},   // 10 BUILD
      {30, 2},   // 11 CHEEKS
      {32, 2},   // 12 HEIGHT
      {34, 7},   // 13 NAME
      {41, 3},   // 14 MARK (abyssal only)
      {48, 4},   // 15 ORIGINAL
      {44, 3},   // 16 GEAR (male only)
      {52, 2},   // 17 ROLE
  };

  public static final int FACTION = 0;
  public static final int GENDER = 1;
  public static final int SKIN = 2;
  public static final int EYE_SHAPE = 3;
  public static final int EYE_COLOR = 4;
  public static final int EYE_COLOR2 = 5;
  public static final int EYEBROWS = 6;
  public static final int MOUTH = 7;
  public static final int HAIR_STYLE = 8;
  public static final int HAIR_COLOR = 9;
  public static final int BUILD = 10;
  public static final int CHEEKS = 11;
  public static final int HEIGHT = 12;
  public static final int NAME = 13;
  public static final int MARK = 14;
  public static final int ORIGINAL = 15;
  public static final int GEAR = 16;
  public static final int ROLE = 17;

  public static final int ROLE_SOLDIER = 0;
  public static final int ROLE_LEADER = 1;
  public static final int ROLE_SCIENTIST = 2;
  public static final int ROLE_ARCHITECT = 3;

  public static final int GEAR_NONE = 0;
  public static final int GEAR_MARINE = 1;
  public static final int GEAR_SWORD = 2;
  public static final int GEAR_HEAVY = 3;
  public static final int GEAR_OFFICER = 4;

  private static final int[] W_SKIN = {30, 30, 20, 15, 5};
  private static final int[] R_SKIN = {0, 0, 0, 0, 1};

  private static final int[] W_EYE_SHAPE = {25, 20, 15, 12, 10, 8, 6, 4};
  private static final int[] R_EYE_SHAPE = {0, 0, 0, 0, 0, 1, 1, 1};

  private static final int[] W_EYE_COLOR = {18, 16, 12, 12, 8, 8, 7, 6, 4, 3, 3, 2, 1, 1, 1, 1};
  private static final int[] R_EYE_COLOR = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 3, 3, 3};

  private static final int[] W_EYEBROWS = {20, 20, 15, 15, 10, 10, 6, 4};

  private static final int[] W_MOUTH = {40, 30, 20, 10};

  private static final int[] W_HAIR_STYLE = {18, 16, 16, 14, 12, 10, 8, 6};

  private static final int[] W_HAIR_COLOR = {18, 16, 14, 10, 8, 7, 6, 6, 4, 3, 2, 2, 1, 1, 1, 1};
  private static final int[] R_HAIR_COLOR = {0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 2, 2, 3, 3, 3, 3};

  private static final int[] W_BUILD = {35, 45, 20};
  private static final int[] W_CHEEKS = {50, 35, 15};
  private static final int[] W_HEIGHT = {15, 35, 35, 15};
  private static final int[] W_MARK = {40, 15, 12, 12, 8, 7, 4, 2};
  private static final int[] R_MARK = {0, 0, 0, 0, 1, 1, 2, 2};

  private static final int[] W_GEAR = {24, 28, 24, 16, 8};

  /**
   * One-in-60 chance that the second eye colour is rolled separately.
   */
  private static final int HETERO = 60;
  public static final int NAME_COUNT = 64;

  private SoldierLook() {
  }

  /**
   * Reads field v from code k.
   */
  public static int get(long k, int v) {
    int[] f = FIELDS[v];
    // For HAIR_STYLE at offset 21 with width 3 this reads (k >>> 21) & 7.
    return (int) (k >>> f[0] & (1L << f[1]) - 1);
  }

  /**
   * Writes field v into code k, leaving other fields untouched.
   */
  public static long set(long k, int v, int n) {
    int[] f = FIELDS[v];
    long mask = (1L << f[1]) - 1 << f[0];
    // Values wider than the field are truncated by the mask rather than spilling into neighbours;
    // writing 9 into a 3-bit field stores 1.
    return k & ~mask | (long) n << f[0] & mask;
  }

  private static int pick(Random g, int[] w) {
    int total = 0;
    for (int x : w) {
      total += x;
    }
    // r is uniform over the weight total and each weight is subtracted until r goes negative; with
    // W_MOUTH and r = 75 the steps go 35, 5, −15, returning index 2.
    int r = g.nextInt(total);
    for (int i = 0; i < w.length; i++) {
      r -= w[i];
      if (r < 0) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Rolls an appearance with a random gender.
   */
  public static long random(Random g, int faction) {
    // 55 out of 100 rolls are male.
    return random(g, faction, g.nextInt(100) < 55 ? MALE : FEMALE);
  }

  /**
   * Rolls an appearance with an explicit gender.
   */
  public static long random(Random g, int faction, int gender) {
    // Rolls happen in a fixed order, so reordering them changes the look a seeded Random produces
    // for the same seed.
    long k = 0L;
    k = set(k, FACTION, faction);
    k = set(k, GENDER, gender);
    k = set(k, SKIN, pick(g, W_SKIN));
    k = set(k, EYE_SHAPE, pick(g, W_EYE_SHAPE));
    int eye = pick(g, W_EYE_COLOR);
    k = set(k, EYE_COLOR, eye);
    // The separate roll can land on the same colour as the first eye, in which case the code is
    // not heterochromatic.
    k = set(k, EYE_COLOR2, g.nextInt(HETERO) == 0 ? pick(g, W_EYE_COLOR) : eye);
    k = set(k, EYEBROWS, pick(g, W_EYEBROWS));
    k = set(k, MOUTH, pick(g, W_MOUTH));
    k = set(k, HAIR_STYLE, pick(g, W_HAIR_STYLE));
    k = set(k, HAIR_COLOR, pick(g, W_HAIR_COLOR));
    k = set(k, BUILD, pick(g, W_BUILD));
    k = set(k, CHEEKS, pick(g, W_CHEEKS));
    k = set(k, HEIGHT, pick(g, W_HEIGHT));
    k = set(k, NAME, g.nextInt(NAME_COUNT));
    // Marks are rolled only for abyssals and gear only for males; the others get 0, and ORIGINAL
    // and ROLE stay 0, which reads as ROLE_SOLDIER.
    k = set(k, MARK, faction == ABYSSAL ? pick(g, W_MARK) : 0);
    k = set(k, GEAR, gender == MALE ? pick(g, W_GEAR) : 0);
    return k;
  }

  /**
   * Returns the code with its name field cleared.
   */
  public static long appearance(long k) {
    // Useful for comparing two looks while ignoring the name.
    return set(k, NAME, 0);
  }

  public static boolean isHetero(long k) {
    return get(k, EYE_COLOR) != get(k, EYE_COLOR2);
  }

  public static int rarityPoints(long k) {
    int p = R_SKIN[get(k, SKIN)] + R_EYE_SHAPE[get(k, EYE_SHAPE)]
        + R_EYE_COLOR[get(k, EYE_COLOR)] + R_HAIR_COLOR[get(k, HAIR_COLOR)];
    if (isHetero(k)) {
      // Heterochromia adds 3 plus the second colour's own points, so any heterochromatic code
      // scores at least 3 and is rated rare or better.
      p += 3 + R_EYE_COLOR[get(k, EYE_COLOR2)];
    }
    if (get(k, FACTION) == ABYSSAL) {
      p += R_MARK[get(k, MARK)];
    }
    return p;
  }

  /**
   * @return rarity tier, 0 common .. 3 elite
   */
  public static int tier(long k) {
    int p = rarityPoints(k);
    // 0 points is common, 1–2 uncommon, 3 rare and 4 or more elite.
    return p >= 4 ? 3 : p >= 3 ? 2 : p >= 1 ? 1 : 0;
  }

  public static float statsMultiplier(long k) {
    return TIER_STATS[tier(k)];
  }
}
