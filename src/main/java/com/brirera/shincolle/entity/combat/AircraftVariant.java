/*
 * Maps each carrier aircraft variant to the wing kind it flies as and to whether it belongs to the
 * hostile side. The six constants pair up so that each kind appears once as friendly and once as
 * hostile.
 */
package com.brirera.shincolle.entity.combat;

/** 艦載機變體與其對應的機種。 */
public enum AircraftVariant {
    AIRPLANE(AircraftWing.Kind.DIVE_BOMBER, false),
    AIRPLANE_T(AircraftWing.Kind.TORPEDO_BOMBER, false),
    AIRPLANE_ZERO(AircraftWing.Kind.FIGHTER, false),
    AIRPLANE_TAKOYAKI(AircraftWing.Kind.DIVE_BOMBER, true),
    AIRPLANE_T_MOB(AircraftWing.Kind.TORPEDO_BOMBER, true),
    AIRPLANE_ZERO_MOB(AircraftWing.Kind.FIGHTER, true);

    private final AircraftWing.Kind kind;
    private final boolean hostileVariant;

    AircraftVariant(AircraftWing.Kind kind, boolean hostileVariant) {
        this.kind = kind;
        this.hostileVariant = hostileVariant;
    }

    public AircraftWing.Kind kind() { return kind; }

    /** 是否為敵方變體。 */
    public boolean hostileVariant() { return hostileVariant; }
}
