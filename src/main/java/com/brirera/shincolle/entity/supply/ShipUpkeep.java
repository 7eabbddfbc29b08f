package com.brirera.shincolle.entity.supply;

import com.brirera.shincolle.entity.definition.ShipClass;

/** Supply, movement and health formulas. */
public final class ShipUpkeep {
  public static final int GRUDGE_PER_BLOCK = 3;
  public static final int MIN_MOVEMENT_MORALE_LOSS = 5;
  public static final int MAX_MOVEMENT_MORALE_LOSS = 50;
  public static final int RATION_NEVER = 5;

  private ShipUpkeep() {}

  public static int idleGrudge(ShipClass shipClass) {
    // This switch expression has no default, so adding a ShipClass constant requires a case here.
    return switch (shipClass) {
      case DESTROYER -> 5;
      case LIGHT_CRUISER -> 7;
      case HEAVY_CRUISER -> 8;
      case AVIATION_BATTLESHIP -> 14;
      case CARRIER -> 12;
      case BATTLESHIP -> 15;
      case SUBMARINE -> 4;
      case TRANSPORT -> 3;
    };
  }

  /** Half a morale point per block moved, clamped to the movement loss bounds. */
  public static int movementMoraleLoss(int blocksMoved) {
    // 3 blocks gives 1, raised to 5. 11 blocks gives 5 (truncated). 40 blocks gives 20. 200 blocks
    // gives 100, capped at 50.
    return Math.max(MIN_MOVEMENT_MORALE_LOSS, Math.min(MAX_MOVEMENT_MORALE_LOSS, (int) (blocksMoved * 0.5F)));
  }

  public static int hungerAdjusted(int baseGrudgePerSecond, int potionAmplifier) {
    // Amplifier 1 triples the rate and 2 multiplies it by 5: base 5 at amplifier 1 gives 15. Zero
    // or negative leaves it unchanged.
    return potionAmplifier > 0
        ? (int) (baseGrudgePerSecond * (1.0F + potionAmplifier * 2.0F))
        : baseGrudgePerSecond;
  }

  public static float regeneration(float maxHealth) {
    // maxHealth 100 gives 4 per call.
    return maxHealth * 0.03F + 1.0F;
  }

  /** Damaged enough that a bucket is worth using. */
  public static boolean wantsBucket(float health, float maxHealth) {
    // At maxHealth 100, more than 15 must be missing, so health must be below 85.
    return maxHealth - health > maxHealth * 0.1F + 5.0F;
  }

  /** Heal amount of an automatic bucket repair. */
  public static float autoBucketHeal(float maxHealth) {
    return maxHealth * 0.08F + 15.0F;
  }

  /** Heal amount of a bucket used by hand; large ships use a separate formula. */
  public static float handBucketHeal(float maxHealth, boolean largeShip) {
    // At maxHealth 100 both heal 15. At 200 a large ship heals 20 and others 25.
    return largeShip ? maxHealth * 0.05F + 10.0F : maxHealth * 0.1F + 5.0F;
  }

  public static boolean eatsAtMorale(int morale, int timeModeMinimum) {
    // Inclusive, so morale equal to the minimum still eats.
    return morale >= timeModeMinimum;
  }
}
