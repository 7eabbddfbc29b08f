/*
 * Defines a fixed table of combat equipment, where each constant has a role and fourteen raw
 * numbers that the constructor turns into one EquipmentStats record. The role decides which damage
 * numbers survive: cannon damage only for cannons, torpedo damage only for torpedoes, and the
 * summed light and heavy air values only for aircraft. Multiple-hit chances are not in the table;
 * they are looked up by constant name during construction. For a few constants, missReduction
 * repeats the accuracy values. Stats are computed once per constant and shared through the
 * accessors.
 */
package com.brirera.shincolle.equipment;

import java.util.Locale;

/**
 * Legacy combat equipment definitions.
 */
public enum LegacyCombatEquipment {
    /**
     * Argument order is role, cannon, torpedo, lightAir, heavyAir, def, speed, movement, range,
     * critRate, accuracy, antiAir, asw, evasion. The constructor ignores any damage column outside
     * the constant's role, movement is negative in every row, and evasion is zero in every row.
     */
    FIVE_INCH_SINGLE_CANNON(Role.CANNON,2.0,0,0,0,0,.10,-.01,1,0,0,0,0,0),
    SIX_INCH_SINGLE_CANNON(Role.CANNON,3.0,0,0,0,0,.10,-.02,1,0,0,0,0,0),
    FIVE_INCH_COASTAL_GUN(Role.CANNON,4.0,0,0,0,.04,.10,-.04,1,0,0,0,0,0),
    FIVE_INCH_TWIN_CANNON(Role.CANNON,4.0,0,0,0,0,.20,-.06,1,0,0,0,0,0),
    SIX_INCH_TWIN_RAPID_FIRE_CANNON(Role.CANNON,5.0,0,0,0,0,.40,-.08,1,0,0,0,0,0),
    EIGHT_INCH_LONG_RANGE_TWIN_CANNON(Role.CANNON,4.0,0,0,0,0,.20,-.10,3,0,0,0,0,0),
    FIVE_INCH_TWIN_DUAL_PURPOSE_CANNON(Role.CANNON,5.0,0,0,0,0,.25,-.12,1,0,0,20.0,0,0),
    TWELVE_POINT_FIVE_INCH_TWIN_SECONDARY_CANNON(Role.CANNON,7.0,0,0,0,0,.20,-.15,1.5,0,0,0,0,0),
    FOURTEEN_INCH_TWIN_CANNON(Role.CANNON,9.0,0,0,0,0,.20,-.18,2,0,0,0,0,0),
    SIXTEEN_INCH_TWIN_CANNON(Role.CANNON,12.0,0,0,0,0,.20,-.24,2,0,0,0,0,0),
    TWENTY_INCH_TWIN_CANNON(Role.CANNON,15.0,0,0,0,0,.20,-.30,2.5,0,0,0,0,0),
    EIGHT_INCH_TRIPLE_CANNON(Role.CANNON,9.0,0,0,0,0,.40,-.25,1.5,0,0,0,0,0),
    TWELVE_INCH_TRIPLE_CANNON(Role.CANNON,12.0,0,0,0,0,.40,-.28,1.5,0,0,0,0,0),
    SIXTEEN_INCH_TRIPLE_CANNON(Role.CANNON,15.0,0,0,0,0,.40,-.32,2,0,0,0,0,0),
    FIFTEEN_INCH_FORTRESS_GUN(Role.CANNON,6.0,0,0,0,.06,.20,-.32,1.5,0,0,0,0,0),
    FIFTEEN_INCH_QUADRUPLE_CANNON(Role.CANNON,18.0,0,0,0,0,.60,-.40,2,0,0,0,0,0),
    /**
     * Torpedo rows carry their damage in the third argument, and the constructor keeps it only
     * because the role is TORPEDO.
     */
    TWENTY_ONE_INCH_TORPEDO_MK_I(Role.TORPEDO,0,6,0,0,0,0,-.08,0,.03,0,0,8,0),
    TWENTY_ONE_INCH_TORPEDO_MK_II(Role.TORPEDO,0,12,0,0,0,0,-.12,.5,.05,0,0,12,0),
    TWENTY_TWO_INCH_TORPEDO_MK_II(Role.TORPEDO,0,18,0,0,0,.10,-.16,.5,.07,0,0,18,0),
    ABYSSAL_CUTTLEFISH_TORPEDO(Role.TORPEDO,0,25,0,0,0,.10,-.20,1,.09,0,0,24,0),
    ABYSSAL_HIGH_SPEED_TORPEDO(Role.TORPEDO,0,32,0,0,0,.14,-.25,1.3,.11,0,0,32,0),
    ABYSSAL_HIGH_SPEED_TORPEDO_MOD_2(Role.TORPEDO,0,40,0,0,0,.18,-.30,1.6,.15,.06,0,45,0),
    ABYSSAL_AMBUSH_TORPEDO(Role.TORPEDO,0,48,0,0,0,.20,-.35,2,.20,.06,0,60,0),
    /**
     * Aircraft damage is lightAir plus heavyAir, so this bomber gets 2 + 14 = 16.
     */
    ABYSSAL_TORPEDO_BOMBER_MK_I(Role.AIRCRAFT,0,0,2,14,0,0,-.10,2,0,0,3,12,0),
    ABYSSAL_TORPEDO_BOMBER_MK_II(Role.AIRCRAFT,0,0,5,20,0,0,-.14,2,0,0,6,18,0),
    ABYSSAL_TORPEDO_BOMBER_MK_III(Role.AIRCRAFT,0,0,7,28,0,0,-.18,2.5,0,0,9,24,0),
    ABYSSAL_AVENGER_TORPEDO_BOMBER(Role.AIRCRAFT,0,0,5,38,0,.05,-.25,2.5,0,0,15,30,0),
    ABYSSAL_AVENGER_TORPEDO_BOMBER_KAI(Role.AIRCRAFT,0,0,8,50,0,.08,-.30,3,0,0,20,45,0),
    ABYSSAL_FIGHTER_MK_I(Role.AIRCRAFT,0,0,6,0,0,0,-.10,4,0,0,20,0,0),
    ABYSSAL_FIGHTER_MK_II(Role.AIRCRAFT,0,0,8,0,0,0,-.14,4,0,0,35,0,0),
    ABYSSAL_FIGHTER_MK_III(Role.AIRCRAFT,0,0,10,0,0,.05,-.18,4.5,0,0,50,0,0),
    ABYSSAL_FLYING_FISH_FIGHTER(Role.AIRCRAFT,0,0,12,0,0,.05,-.22,4.5,0,.01,65,0,0),
    ABYSSAL_HELLCAT_FIGHTER(Role.AIRCRAFT,0,0,16,0,0,.08,-.24,5,0,.02,80,0,0),
    ABYSSAL_HELLCAT_FIGHTER_BOMBING(Role.AIRCRAFT,0,0,8,24,0,.08,-.30,5,.10,.04,50,0,0),
    ABYSSAL_HELLCAT_FIGHTER_KAI(Role.AIRCRAFT,0,0,20,0,0,.12,-.28,5,0,.04,100,0,0),
    ABYSSAL_BEARCAT_FIGHTER(Role.AIRCRAFT,0,0,24,0,0,.12,-.32,5.5,0,.04,120,0,0),
    ABYSSAL_DIVE_BOMBER_MK_I(Role.AIRCRAFT,0,0,2,8,0,0,-.14,1.5,.04,0,2,2,0),
    ABYSSAL_DIVE_BOMBER_MK_II(Role.AIRCRAFT,0,0,5,10,0,0,-.18,2,.05,0,3,4,0),
    ABYSSAL_FLYING_FISH_DIVE_BOMBER(Role.AIRCRAFT,0,0,7,12,0,0,-.22,2,.06,0,4,8,0),
    ABYSSAL_HELL_DIVER(Role.AIRCRAFT,0,0,5,14,0,0,-.25,2.5,.08,0,6,12,0),
    ABYSSAL_HELL_DIVER_KAI(Role.AIRCRAFT,0,0,7,16,0,.05,-.30,2.5,.12,0,8,16,0),
    ABYSSAL_LIBERATION_LAND_BASED_DIVE_BOMBER(Role.AIRCRAFT,0,0,8,18,0,.06,-.35,3,.14,0,10,20,0),
    ABYSSAL_LIBERATION_LAND_BASED_DIVE_BOMBER_ACE(Role.AIRCRAFT,0,0,9,20,0,.08,-.38,3.5,.16,0,12,24,0);

    /**
     * Selects which damage columns the constructor keeps; support item roles are a separate enum.
     */
    public enum Role { CANNON, TORPEDO, AIRCRAFT }
    private final Role role;
    private final EquipmentStats stats;

    /**
     * Runs once per constant, and name() is already set here, which is what legacyMultipleHit keys
     * on.
     */
    LegacyCombatEquipment(Role role,double cannon,double torpedo,double lightAir,double heavyAir,double def,double speed,double movement,double range,double critRate,double accuracy,double antiAir,double asw,double evasion){
        this.role=role;
        // A nonzero cannon column on a non-cannon row would be dropped here.
        double cannonDamage=role==Role.CANNON?cannon:0;
        double aircraftRange=role==Role.AIRCRAFT?lightAir+heavyAir:0;
        double[] multi=legacyMultipleHit(name());
        // The cannon value is passed twice, as the second and eighth arguments. The first argument
        // is always zero, and the last two come from the name-based multiple-hit lookup.
        this.stats=new EquipmentStats(0,cannonDamage,range,def,accuracy,evasion,antiAir,cannonDamage,role==Role.TORPEDO?torpedo:0,aircraftRange,asw,speed,movement,critRate,multi[0],multi[1]);
    }
    public Role role(){return role;}
    public EquipmentStats stats(){return stats;}
    /**
     * Locale.ROOT keeps the lowercase id independent of the default locale, e.g.
     * FIVE_INCH_SINGLE_CANNON becomes five_inch_single_cannon.
     */
    public String id(){return name().toLowerCase(Locale.ROOT);}
    /**
     * Returns the same values as the accuracy column of the listed constants, e.g. .06 for both
     * the Mod 2 and ambush torpedoes, so changing one side alone makes the two disagree.
     */
    public double missReduction(){return switch(this){case ABYSSAL_HIGH_SPEED_TORPEDO_MOD_2,ABYSSAL_AMBUSH_TORPEDO->.06;case ABYSSAL_FLYING_FISH_FIGHTER->.01;case ABYSSAL_HELLCAT_FIGHTER->.02;case ABYSSAL_HELLCAT_FIGHTER_BOMBING,ABYSSAL_HELLCAT_FIGHTER_KAI,ABYSSAL_BEARCAT_FIGHTER->.04;default->0;};}

    /**
     * Keyed on the constant's name string, so a renamed constant silently falls to the default. It
     * reads only literals, which lets the constructor call it while the enum is still being built.
     * Twin mounts get only the first value; triple, quadruple and fortress mounts get both, e.g.
     * EIGHT_INCH_TRIPLE_CANNON gives .06 and .06.
     */
    private static double[] legacyMultipleHit(String id){
        return switch(id){
            case "FIVE_INCH_TWIN_CANNON","SIX_INCH_TWIN_RAPID_FIRE_CANNON","EIGHT_INCH_LONG_RANGE_TWIN_CANNON" -> new double[]{.05,0};
            case "FIVE_INCH_TWIN_DUAL_PURPOSE_CANNON","TWELVE_POINT_FIVE_INCH_TWIN_SECONDARY_CANNON" -> new double[]{.06,0};
            case "FOURTEEN_INCH_TWIN_CANNON" -> new double[]{.07,0};
            case "SIXTEEN_INCH_TWIN_CANNON" -> new double[]{.08,0};
            case "TWENTY_INCH_TWIN_CANNON" -> new double[]{.10,0};
            case "EIGHT_INCH_TRIPLE_CANNON" -> new double[]{.06,.06};
            case "TWELVE_INCH_TRIPLE_CANNON" -> new double[]{.07,.07};
            case "SIXTEEN_INCH_TRIPLE_CANNON" -> new double[]{.08,.08};
            case "FIFTEEN_INCH_FORTRESS_GUN" -> new double[]{.04,.04};
            case "FIFTEEN_INCH_QUADRUPLE_CANNON" -> new double[]{.10,.10};
            // Single-mount cannons, all torpedoes and all aircraft end up here with no
            // multiple-hit chance.
            default -> new double[]{0,0};
        };
    }
}
