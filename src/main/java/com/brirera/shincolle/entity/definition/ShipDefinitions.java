/*
 * Defines a fixed table of ship definitions as public static final constants. Each one pairs a
 * string id and an integer class id with a ShipClass, seven doubles and four ints, plus a nested
 * LegacyShipStats of twelve doubles. Most constants call the ShipDefinition constructor directly.
 * The rest go through private factory methods that fill in the values a group repeats and take
 * only what varies. Everything is built once during class initialisation, and the class itself
 * cannot be instantiated.
 */
package com.brirera.shincolle.entity.definition;

/**
 * Static fields are initialised in textual order. The factory methods below read only their own
 * arguments, so any constant can call them no matter where it sits in the list.
 */
public final class ShipDefinitions {

    /**
     * Every definition here puts the same value in the fourth and fifth ShipDefinition doubles
     * (4.0 here), and the helpers fill both slots from one attack argument. The nested record does
     * not have to echo the outer one: INAZUMA starts its nested stats at 30.0, while its first
     * outer double is 20.0.
     */
    public static final ShipDefinition INAZUMA = new ShipDefinition(
            "inazuma", 54, ShipClass.DESTROYER,
            20.0D, 0.25D, 16.0D, 4.0D, 4.0D, 3.0D, 12.0D, 40, 4, 1, 6,
            new LegacyShipStats(30.0D, 5.0D, 0.09D, 1.0D, 0.5D, 9.0D, 0.3D, 0.32D, 0.12D, 0.5D, 1.0D, 0.46D));
    public static final ShipDefinition HIBIKI = new ShipDefinition(
            "hibiki", 52, ShipClass.DESTROYER,
            24.0D, 0.25D, 16.0D, 5.0D, 5.0D, 3.0D, 12.0D, 40, 4, 1, 6,
            new LegacyShipStats(40.0D, 7.0D, 0.11D, 1.0D, 0.5D, 10.0D, 0.38D, 0.36D, 0.14D, 0.5D, 1.0D, 0.48D));
    public static final ShipDefinition AKATSUKI = new ShipDefinition(
            "akatsuki", 51, ShipClass.DESTROYER,
            22.0D, 0.25D, 16.0D, 9.0D, 9.0D, 3.0D, 12.0D, 40, 4, 1, 6,
            new LegacyShipStats(32.0D, 9.0D, 0.09D, 1.0D, 0.5D, 11.0D, 0.32D, 0.38D, 0.12D, 0.5D, 1.0D, 0.5D));
    /**
     * IKAZUCHI's nested LegacyShipStats matches INAZUMA's value for value. The two definitions
     * differ only in id, class id and the repeated 5.0 versus 4.0.
     */
    public static final ShipDefinition IKAZUCHI = new ShipDefinition(
            "ikazuchi", 53, ShipClass.DESTROYER,
            20.0D, 0.25D, 16.0D, 5.0D, 5.0D, 3.0D, 12.0D, 40, 4, 1, 6,
            new LegacyShipStats(30.0D, 5.0D, 0.09D, 1.0D, 0.5D, 9.0D, 0.3D, 0.32D, 0.12D, 0.5D, 1.0D, 0.46D));
    /**
     * TENRYUU and TATSUTA come from lightCruiser, which takes no stat arguments, so the pair
     * differs only in id and class id (56 and 57). Giving one of them different numbers means
     * building it inline or adding parameters to the helper.
     */
    public static final ShipDefinition TENRYUU = lightCruiser("tenryuu", 56);
    public static final ShipDefinition TATSUTA = lightCruiser("tatsuta", 57);
    /**
     * This entry cannot come from abyssalDestroyer. That helper writes one health value into both
     * records, but here they are 20.0 and 30.0, and this entry's last nested value is 0.46 rather
     * than the helper's fixed 0.4. Its nested stats equal INAZUMA's, while its third double is
     * 24.0 instead of 16.0 and the two ints before the final 6 are 0 and 0.
     */
    public static final ShipDefinition ABYSSAL_DESTROYER_I = new ShipDefinition(
            "abyssal_destroyer_i", 0, ShipClass.DESTROYER,
            20.0D, 0.25D, 24.0D, 4.0D, 4.0D, 3.0D, 12.0D, 40, 0, 0, 6,
            new LegacyShipStats(30.0D, 5.0D, 0.09D, 1.0D, 0.5D, 9.0D, 0.3D, 0.32D, 0.12D, 0.5D, 1.0D, 0.46D));
    /**
     * Traced through abyssalDestroyer: 22.0 becomes the first double of both records, and 4.0
     * fills both repeated outer slots and the second nested slot. Then 0.06 and 6.0 become the
     * third and sixth nested values, and 0.32, 0.28 and 0.12 fill the seventh to ninth.
     */
    public static final ShipDefinition ABYSSAL_DESTROYER_RO = abyssalDestroyer(
            "abyssal_destroyer_ro", 1, 22.0D, 4.0D, 0.06D, 6.0D, 0.32D, 0.28D, 0.12D);
    public static final ShipDefinition ABYSSAL_DESTROYER_HA = abyssalDestroyer(
            "abyssal_destroyer_ha", 2, 24.0D, 3.0D, 0.07D, 6.0D, 0.34D, 0.25D, 0.13D);
    public static final ShipDefinition ABYSSAL_DESTROYER_NI = abyssalDestroyer(
            "abyssal_destroyer_ni", 3, 28.0D, 4.0D, 0.09D, 6.0D, 0.36D, 0.28D, 0.15D);
    /**
     * RI and NE set the two ints before the final 6 to 0 and 0, as the abyssal destroyers do,
     * while ATAGO and TAKAO, also heavy cruisers, use 4 and 2.
     */
    public static final ShipDefinition HEAVY_CRUISER_RI = new ShipDefinition(
            "heavy_cruiser_ri", 9, ShipClass.HEAVY_CRUISER,
            58.0D, 0.21D, 24.0D, 14.0D, 14.0D, 3.0D, 16.0D, 40, 0, 0, 6,
            new LegacyShipStats(58.0D, 14.0D, 0.18D, 1.0D, 0.42D, 9.0D, 0.48D, 0.4D, 0.21D, 0.56D, 0.84D, 0.5D));
    public static final ShipDefinition HEAVY_CRUISER_NE = new ShipDefinition(
            "heavy_cruiser_ne", 10, ShipClass.HEAVY_CRUISER,
            62.0D, 0.21D, 24.0D, 15.0D, 15.0D, 3.0D, 16.0D, 40, 0, 0, 6,
            new LegacyShipStats(62.0D, 15.0D, 0.19D, 1.0D, 0.42D, 9.0D, 0.50D, 0.42D, 0.22D, 0.56D, 0.84D, 0.5D));
    /**
     * AKAGI, KAGA and WO share every nested value from the sixth onward (16.0, 0.65, 0.60, 0.23,
     * 0.60, 0.72, 0.60). They differ only in the first five nested values and the outer numbers.
     */
    public static final ShipDefinition CARRIER_AKAGI = new ShipDefinition(
            "carrier_akagi", 48, ShipClass.CARRIER,
            75.0D, 0.20D, 48.0D, 22.0D, 22.0D, 4.0D, 16.0D, 50, 4, 2, 6,
            new LegacyShipStats(75.0D, 22.0D, 0.20D, 1.0D, 0.32D, 16.0D, 0.65D, 0.60D, 0.23D, 0.60D, 0.72D, 0.60D));
    public static final ShipDefinition CA_HIME = new ShipDefinition(
            "ca_hime", 49, ShipClass.HEAVY_CRUISER,
            180.0D, 0.32D, 40.0D, 35.0D, 35.0D, 4.0D, 20.0D, 50, 5, 2, 6,
            new LegacyShipStats(180.0D, 35.0D, 0.32D, 1.0D, 0.45D, 14.0D, 0.85D, 0.77D, 0.29D, 0.65D, 0.90D, 0.60D));
    /**
     * ATAGO and TAKAO are identical apart from id and class id. Their nested stats equal
     * HEAVY_CRUISER_NE's except for the third value, 0.18 against 0.19, and their outer second
     * double is 0.18 where NE has 0.21.
     */
    public static final ShipDefinition ATAGO = new ShipDefinition(
            "atago", 58, ShipClass.HEAVY_CRUISER,
            62.0D, 0.18D, 40.0D, 15.0D, 15.0D, 3.0D, 16.0D, 40, 4, 2, 6,
            new LegacyShipStats(62.0D, 15.0D, 0.18D, 1.0D, 0.42D, 9.0D, 0.50D, 0.42D, 0.22D, 0.56D, 0.84D, 0.5D));
    public static final ShipDefinition TAKAO = new ShipDefinition(
            "takao", 59, ShipClass.HEAVY_CRUISER,
            62.0D, 0.18D, 40.0D, 15.0D, 15.0D, 3.0D, 16.0D, 40, 4, 2, 6,
            new LegacyShipStats(62.0D, 15.0D, 0.18D, 1.0D, 0.42D, 9.0D, 0.50D, 0.42D, 0.22D, 0.56D, 0.84D, 0.5D));
    /**
     * KONGOU, HIEI, HARUNA and KIRISHIMA carry the same numbers throughout and differ only in id
     * and class ids 60 to 63. A change meant for the whole group has to be repeated in all four.
     */
    public static final ShipDefinition KONGOU = new ShipDefinition(
            "kongou", 60, ShipClass.BATTLESHIP,
            90.0D, 0.36D, 48.0D, 28.0D, 28.0D, 4.0D, 20.0D, 50, 5, 2, 6,
            new LegacyShipStats(90.0D, 28.0D, 0.36D, 1.0D, 0.42D, 12.0D, 0.70D, 0.60D, 0.24D, 0.60D, 0.84D, 0.55D));
    public static final ShipDefinition HIEI = new ShipDefinition(
            "hiei", 61, ShipClass.BATTLESHIP,
            90.0D, 0.36D, 48.0D, 28.0D, 28.0D, 4.0D, 20.0D, 50, 5, 2, 6,
            new LegacyShipStats(90.0D, 28.0D, 0.36D, 1.0D, 0.42D, 12.0D, 0.70D, 0.60D, 0.24D, 0.60D, 0.84D, 0.55D));
    public static final ShipDefinition HARUNA = new ShipDefinition(
            "haruna", 62, ShipClass.BATTLESHIP,
            90.0D, 0.36D, 48.0D, 28.0D, 28.0D, 4.0D, 20.0D, 50, 5, 2, 6,
            new LegacyShipStats(90.0D, 28.0D, 0.36D, 1.0D, 0.42D, 12.0D, 0.70D, 0.60D, 0.24D, 0.60D, 0.84D, 0.55D));
    public static final ShipDefinition KIRISHIMA = new ShipDefinition(
            "kirishima", 63, ShipClass.BATTLESHIP,
            90.0D, 0.36D, 48.0D, 28.0D, 28.0D, 4.0D, 20.0D, 50, 5, 2, 6,
            new LegacyShipStats(90.0D, 28.0D, 0.36D, 1.0D, 0.42D, 12.0D, 0.70D, 0.60D, 0.24D, 0.60D, 0.84D, 0.55D));
    public static final ShipDefinition CARRIER_KAGA = new ShipDefinition(
            "carrier_kaga", 47, ShipClass.CARRIER,
            70.0D, 0.21D, 48.0D, 22.0D, 22.0D, 4.0D, 16.0D, 50, 4, 2, 6,
            new LegacyShipStats(70.0D, 22.0D, 0.21D, 1.0D, 0.34D, 16.0D, 0.65D, 0.60D, 0.23D, 0.60D, 0.72D, 0.60D));
    public static final ShipDefinition CARRIER_WO = new ShipDefinition(
            "carrier_wo", 12, ShipClass.CARRIER,
            85.0D, 0.22D, 48.0D, 25.0D, 25.0D, 4.0D, 16.0D, 50, 4, 2, 6,
            new LegacyShipStats(85.0D, 25.0D, 0.21D, 1.0D, 0.36D, 16.0D, 0.65D, 0.60D, 0.23D, 0.60D, 0.72D, 0.60D));
    /**
     * Every entry whose first int is 60 follows it with 5 and 3, as RU, TA, RE, BATTLESHIP_HIME,
     * NAGATO and YAMATO all show.
     */
    public static final ShipDefinition BATTLESHIP_RU = new ShipDefinition(
            "battleship_ru", 13, ShipClass.BATTLESHIP,
            95.0D, 0.18D, 32.0D, 30.0D, 30.0D, 5.0D, 20.0D, 60, 5, 3, 6,
            new LegacyShipStats(95.0D, 30.0D, 0.30D, 1.0D, 0.32D, 12.0D, 0.85D, 0.65D, 0.27D, 0.63D, 0.66D, 0.50D));
    public static final ShipDefinition BATTLESHIP_TA = new ShipDefinition(
            "battleship_ta", 14, ShipClass.BATTLESHIP,
            84.0D, 0.18D, 32.0D, 19.0D, 19.0D, 5.0D, 20.0D, 60, 5, 3, 6,
            new LegacyShipStats(84.0D, 19.0D, 0.23D, 1.2D, 0.42D, 10.0D, 0.65D, 0.55D, 0.24D, 0.70D, 0.84D, 0.50D));
    /**
     * RE uses ShipClass.AVIATION_BATTLESHIP, the class shared by the airfield, harbour, isolated,
     * midway and northern entries below, rather than BATTLESHIP like RU and TA.
     */
    public static final ShipDefinition BATTLESHIP_RE = new ShipDefinition(
            "battleship_re", 15, ShipClass.AVIATION_BATTLESHIP,
            120.0D, 0.18D, 48.0D, 27.0D, 27.0D, 5.0D, 20.0D, 60, 5, 3, 6,
            new LegacyShipStats(120.0D, 27.0D, 0.25D, 1.1D, 0.36D, 12.0D, 0.80D, 0.65D, 0.25D, 0.63D, 0.72D, 0.50D));
    /**
     * TRANSPORT_WA is the only entry with ShipClass.TRANSPORT, and it uses 0 and 0 for the two
     * ints before the final 6.
     */
    public static final ShipDefinition TRANSPORT_WA = new ShipDefinition(
            "transport_wa", 16, ShipClass.TRANSPORT,
            90.0D, 0.18D, 24.0D, 3.0D, 3.0D, 3.0D, 12.0D, 40, 0, 0, 6,
            new LegacyShipStats(90.0D, 3.0D, 0.10D, 1.0D, 0.30D, 8.0D, 0.70D, 0.25D, 0.16D, 0.35D, 0.60D, 0.30D));
    /**
     * submarine passes all twelve nested values straight through. Here 40.0 is both the first
     * outer and first nested double, and 28.0 fills both repeated outer slots and the second
     * nested slot. The remaining ten arguments, from 0.09 to 0.30, land in nested positions three
     * to twelve in order.
     */
    public static final ShipDefinition SUBMARINE_KA = submarine(
            "submarine_ka", 17, 40.0D, 28.0D, 0.09D, 0.8D, 0.3D, 5.0D, 0.35D, 0.67D, 0.14D, 0.70D, 0.60D, 0.30D);
    public static final ShipDefinition SUBMARINE_YO = submarine(
            "submarine_yo", 18, 36.0D, 30.0D, 0.1D, 0.8D, 0.3D, 5.0D, 0.33D, 0.70D, 0.16D, 0.70D, 0.60D, 0.30D);
    public static final ShipDefinition SUBMARINE_SO = submarine(
            "submarine_so", 19, 34.0D, 38.0D, 0.12D, 0.8D, 0.28D, 5.5D, 0.30D, 0.80D, 0.18D, 0.70D, 0.60D, 0.30D);
    public static final ShipDefinition CARRIER_HIME = new ShipDefinition(
            "carrier_hime", 20, ShipClass.CARRIER,
            180.0D, 0.22D, 48.0D, 40.0D, 40.0D, 4.0D, 16.0D, 50, 4, 2, 6,
            new LegacyShipStats(180.0D, 40.0D, 0.28D, 1.0D, 0.45D, 22.0D, 0.85D, 0.75D, 0.26D, 0.62D, 0.85D, 0.70D));
    public static final ShipDefinition AIRFIELD_HIME = new ShipDefinition(
            "airfield_hime", 21, ShipClass.AVIATION_BATTLESHIP,
            240.0D, 0.18D, 48.0D, 16.0D, 16.0D, 4.0D, 18.0D, 50, 4, 2, 6,
            new LegacyShipStats(240.0D, 16.0D, 0.32D, 1.0D, 0.30D, 26.0D, 1.20D, 0.45D, 0.28D, 0.60D, 0.60D, 0.80D));
    public static final ShipDefinition BATTLESHIP_HIME = new ShipDefinition(
            "battleship_hime", 26, ShipClass.BATTLESHIP,
            220.0D, 0.20D, 40.0D, 42.0D, 42.0D, 5.0D, 24.0D, 60, 5, 3, 6,
            new LegacyShipStats(220.0D, 42.0D, 0.40D, 1.0D, 0.40D, 16.0D, 1.0D, 0.8D, 0.32D, 0.73D, 0.8D, 0.6D));
    public static final ShipDefinition DESTROYER_HIME = new ShipDefinition(
            "destroyer_hime", 27, ShipClass.DESTROYER,
            90.0D, 0.26D, 28.0D, 22.0D, 22.0D, 3.0D, 16.0D, 35, 3, 2, 6,
            new LegacyShipStats(90.0D, 22.0D, 0.20D, 1.0D, 0.52D, 12.0D, 0.55D, 0.50D, 0.22D, 0.60D, 1.0D, 0.50D));
    public static final ShipDefinition HARBOUR_HIME = new ShipDefinition(
            "harbour_hime", 28, ShipClass.AVIATION_BATTLESHIP,
            260.0D, 0.18D, 48.0D, 14.0D, 14.0D, 4.0D, 18.0D, 50, 4, 2, 6,
            new LegacyShipStats(260.0D, 14.0D, 0.36D, 0.8D, 0.20D, 24.0D, 1.35D, 0.40D, 0.30D, 0.60D, 0.40D, 0.80D));
    public static final ShipDefinition ISOLATED_HIME = new ShipDefinition(
            "isolated_hime", 29, ShipClass.AVIATION_BATTLESHIP,
            225.0D, 0.20D, 48.0D, 13.0D, 13.0D, 4.0D, 18.0D, 50, 4, 2, 6,
            new LegacyShipStats(225.0D, 13.0D, 0.34D, 0.9D, 0.22D, 24.0D, 1.30D, 0.40D, 0.29D, 0.60D, 0.44D, 0.80D));
    public static final ShipDefinition MIDWAY_HIME = new ShipDefinition(
            "midway_hime", 30, ShipClass.AVIATION_BATTLESHIP,
            350.0D, 0.18D, 48.0D, 22.0D, 22.0D, 4.0D, 20.0D, 50, 4, 2, 6,
            new LegacyShipStats(350.0D, 22.0D, 0.45D, 0.8D, 0.25D, 30.0D, 1.50D, 0.50D, 0.34D, 0.60D, 0.40D, 0.80D));
    public static final ShipDefinition NORTHERN_HIME = new ShipDefinition(
            "northern_hime", 31, ShipClass.AVIATION_BATTLESHIP,
            210.0D, 0.24D, 48.0D, 13.0D, 13.0D, 4.0D, 18.0D, 50, 4, 2, 6,
            new LegacyShipStats(210.0D, 13.0D, 0.30D, 0.8D, 0.32D, 22.0D, 1.15D, 0.35D, 0.27D, 0.60D, 0.64D, 0.80D));
    public static final ShipDefinition CARRIER_WD = new ShipDefinition(
            "carrier_wd", 33, ShipClass.CARRIER,
            190.0D, 0.22D, 48.0D, 45.0D, 45.0D, 4.0D, 18.0D, 50, 4, 2, 6,
            new LegacyShipStats(190.0D, 45.0D, 0.40D, 1.0D, 0.42D, 25.0D, 1.00D, 0.95D, 0.32D, 0.75D, 0.84D, 0.80D));
    public static final ShipDefinition SHIMAKAZE = new ShipDefinition(
            "shimakaze", 36, ShipClass.DESTROYER,
            38.0D, 0.30D, 32.0D, 11.0D, 11.0D, 3.0D, 18.0D, 50, 3, 2, 6,
            new LegacyShipStats(38.0D, 11.0D, 0.12D, 1.0D, 0.60D, 9.0D, 0.35D, 0.40D, 0.16D, 0.55D, 1.20D, 0.46D));
    public static final ShipDefinition NAGATO = new ShipDefinition(
            "nagato", 37, ShipClass.BATTLESHIP,
            135.0D, 0.24D, 40.0D, 40.0D, 40.0D, 5.0D, 24.0D, 60, 5, 3, 6,
            new LegacyShipStats(135.0D, 40.0D, 0.26D, 1.0D, 0.32D, 14.0D, 0.85D, 0.80D, 0.25D, 0.63D, 0.64D, 0.60D));
    /**
     * U511 and RO500 cannot come from submarine, since their second outer double is 0.24 rather
     * than the helper's fixed 0.22. Their other fixed outer values (24.0, 3.0, 14.0, then 50, 3,
     * 2, 6) match what the helper writes.
     */
    public static final ShipDefinition SUBMARINE_U511 = new ShipDefinition(
            "submarine_u511", 38, ShipClass.SUBMARINE,
            32.0D, 0.24D, 24.0D, 4.0D, 4.0D, 3.0D, 14.0D, 50, 3, 2, 6,
            new LegacyShipStats(32.0D, 4.0D, 0.08D, 1.1D, 0.48D, 11.0D, 0.30D, 0.30D, 0.10D, 0.50D, 1.0D, 0.55D));
    public static final ShipDefinition SUBMARINE_RO500 = new ShipDefinition(
            "submarine_ro500", 39, ShipClass.SUBMARINE,
            32.0D, 0.24D, 24.0D, 32.0D, 32.0D, 3.0D, 14.0D, 50, 3, 2, 6,
            new LegacyShipStats(32.0D, 32.0D, 0.10D, 0.8D, 0.30D, 11.0D, 0.33D, 0.75D, 0.16D, 0.70D, 0.60D, 0.40D));
    /**
     * SUBMARINE_HIME and SUBMARINE_NEW_HIME depart further from the helper's fixed values. Both
     * use 18.0 as the seventh outer double, and the first one also uses 32.0 as the third.
     */
    public static final ShipDefinition SUBMARINE_HIME = new ShipDefinition(
            "submarine_hime", 44, ShipClass.SUBMARINE,
            75.0D, 0.24D, 32.0D, 45.0D, 45.0D, 3.0D, 18.0D, 50, 3, 2, 6,
            new LegacyShipStats(75.0D, 45.0D, 0.15D, 1.0D, 0.30D, 7.5D, 0.50D, 0.90D, 0.20D, 0.70D, 0.60D, 0.40D));
    public static final ShipDefinition SUBMARINE_NEW_HIME = new ShipDefinition(
            "submarine_new_hime", 72, ShipClass.SUBMARINE,
            55.0D, 0.24D, 24.0D, 34.0D, 34.0D, 3.0D, 18.0D, 50, 3, 2, 6,
            new LegacyShipStats(55.0D, 34.0D, 0.10D, 1.0D, 0.40D, 5.5D, 0.40D, 0.75D, 0.16D, 0.70D, 0.70D, 0.40D));
    /**
     * Class ids are not in declaration order (46 comes after 72), and each id in this class is
     * used by exactly one constant.
     */
    public static final ShipDefinition YAMATO = new ShipDefinition(
            "yamato", 46, ShipClass.BATTLESHIP,
            150.0D, 0.24D, 48.0D, 55.0D, 55.0D, 5.0D, 28.0D, 60, 5, 3, 6,
            new LegacyShipStats(150.0D, 55.0D, 0.36D, 1.0D, 0.30D, 20.0D, 1.00D, 1.00D, 0.30D, 0.70D, 0.60D, 0.70D));

    private static ShipDefinition carrier(String id, int legacyClassId, double health, double attack,
                                          double accuracy) {
        return new ShipDefinition(
                id, legacyClassId, ShipClass.CARRIER,
                health, 0.22D, 48.0D, attack, attack, 4.0D, 16.0D, 50, 4, 2, 6,
                new LegacyShipStats(health, attack, 0.18D, 1.0D, 0.42D,
                        accuracy, 0.5D, 0.4D, 0.16D, 0.5D, 0.8D, 0.5D));
    }

    /**
     * Both light cruisers get 42.0 as first outer and first nested double, 13.0 in both repeated
     * outer slots and as second nested value, and 35, 5, 1, 6 as their ints.
     */
    private static ShipDefinition lightCruiser(String id, int legacyClassId) {
        return new ShipDefinition(
                id, legacyClassId, ShipClass.LIGHT_CRUISER,
                42.0D, 0.24D, 24.0D, 13.0D, 13.0D, 3.0D, 18.0D, 35, 5, 1, 6,
                new LegacyShipStats(42.0D, 13.0D, 0.16D, 1.0D, 0.42D, 8.0D, 0.4D, 0.4D, 0.2D, 0.6D, 0.9D, 0.4D));
    }

    /**
     * The fixed values match the inline ABYSSAL_DESTROYER_I entry: 0.25, 24.0, 3.0, 12.0 and ints
     * 40, 0, 0, 6 outside, and 1.0, 0.5, 0.5, 1.0 in the nested fourth, fifth, tenth and eleventh
     * slots. Only the last nested value differs, fixed here at 0.4.
     */
    private static ShipDefinition abyssalDestroyer(String id, int legacyClassId, double health, double attack,
                                                   double defense, double accuracy, double healthGrowth,
                                                   double attackGrowth, double defenseGrowth) {
        // health and attack are each written to more than one slot, so a definition whose two
        // health values differ, or whose nested attack differs from the outer one, cannot be built
        // with this helper.
        return new ShipDefinition(
                id, legacyClassId, ShipClass.DESTROYER,
                health, 0.25D, 24.0D, attack, attack, 3.0D, 12.0D, 40, 0, 0, 6,
                new LegacyShipStats(health, attack, defense, 1.0D, 0.5D, accuracy,
                        healthGrowth, attackGrowth, defenseGrowth, 0.5D, 1.0D, 0.4D));
    }

    /**
     * submarine is the only helper that takes every nested value as a parameter, while on the
     * outer record only health and attack vary. All twelve are positional doubles of one type, so
     * two swapped arguments still compile.
     */
    private static ShipDefinition submarine(String id, int legacyClassId, double health, double attack,
                                            double defense, double attackSpeed, double movement,
                                            double accuracy, double healthGrowth, double attackGrowth,
                                            double defenseGrowth, double attackSpeedGrowth,
                                            double movementGrowth, double accuracyGrowth) {
        return new ShipDefinition(
                id, legacyClassId, ShipClass.SUBMARINE,
                health, 0.22D, 24.0D, attack, attack, 3.0D, 14.0D, 50, 3, 2, 6,
                new LegacyShipStats(health, attack, defense, attackSpeed, movement, accuracy,
                        healthGrowth, attackGrowth, defenseGrowth, attackSpeedGrowth,
                        movementGrowth, accuracyGrowth));
    }

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static constants.
     */
    private ShipDefinitions() {
    }
}
