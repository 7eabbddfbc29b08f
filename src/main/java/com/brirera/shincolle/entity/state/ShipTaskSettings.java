/*
 * Holds 21 flags in one int. The constructor drops any bit above 20. toggle returns a new instance
 * and leaves the current one unchanged. Bit indices out of range read as false and toggle to the
 * same instance.
 */
package com.brirera.shincolle.entity.state;

/** Immutable packed bit-field of 21 task flags. */
public record ShipTaskSettings(int packed) {
  public static final int BIT_COUNT = 21;
  /**
   * Equals 0x1FFFFF, so only bits 0..20 survive.
   */
  public static final int MASK = (1 << BIT_COUNT) - 1;
  public static final int METADATA = 18;
  public static final int MATERIAL_TAGS = 19;
  public static final int NBT = 20;

  public static final ShipTaskSettings DEFAULT = new ShipTaskSettings(0);

  public ShipTaskSettings {
    packed &= MASK;
  }

  public boolean enabled(int bit) {
    return bit >= 0 && bit < BIT_COUNT && (packed & (1 << bit)) != 0;
  }

  /** Three task families, each with six side flags. */
  public boolean side(int family, int side) {
    // Maps to bit family*6+side, which covers bits 0..17; for example, family 2 side 3 is bit 15.
    return family >= 0 && family < 3 && side >= 0 && side < 6 && enabled(family * 6 + side);
  }

  public ShipTaskSettings toggle(int bit) {
    return bit < 0 || bit >= BIT_COUNT ? this : new ShipTaskSettings(packed ^ (1 << bit));
  }
}
