/*
 * Turns a packed look value into a fixed given name. The GENDER field picks the male or female
 * table, and the NAME field, reduced modulo that table's length, picks the entry. The name depends
 * only on the look value and no state is kept.
 */
package com.brirera.shincolle.entity.soldier;

/**
 * 士兵男女日文名表。性别由 {@link SoldierLook#get(long, int)} 第 1 位决定，
 * 名取自第 13 位；同一外观值始终得到同一名字。
 */
public final class SoldierNames {

    /**
     * The private constructor means the class only serves its static tables and lookup and cannot
     * be created from outside.
     */
    private SoldierNames() {
    }

    /** 女士名（日文）。 */
    private static final String[] FEMALE = {
            "Aiko", "Akane", "Akari", "Asami", "Asuka", "Ayaka", "Chiaki", "Chihiro",
            "Chiyo", "Emi", "Fumiko", "Hana", "Haruka", "Hikari", "Hina", "Hiromi",
            "Honoka", "Izumi", "Kaede", "Kana", "Kaori", "Kasumi", "Kiyomi", "Kotone",
            "Mai", "Mana", "Mayu", "Megumi", "Midori", "Mio", "Misaki", "Miyu",
            "Nanami", "Natsuki", "Noa", "Nozomi", "Rei", "Reina", "Rin", "Riko",
            "Saki", "Sakura", "Sayaka", "Sayo", "Shiori", "Sora", "Suzu", "Tamaki",
            "Tomoe", "Tsubaki", "Ume", "Wakana", "Yae", "Yoko", "Yui", "Yuka",
            "Yuki", "Yumi", "Yuna", "Yuri", "Kiri", "Nagisa", "Minato", "Shizuku"
    };

    /** 男士名（日文）。 */
    private static final String[] MALE = {
            "Akira", "Atsushi", "Daichi", "Daisuke", "Eiji", "Gen", "Goro", "Haruto",
            "Hayato", "Hideo", "Hiro", "Ichiro", "Isamu", "Jin", "Jiro", "Jun",
            "Kaito", "Katsu", "Kazuki", "Kenji", "Kenta", "Kiyoshi", "Koji", "Kouki",
            "Makoto", "Masaru", "Minoru", "Naoki", "Noboru", "Osamu", "Ren", "Riku",
            "Ryo", "Ryota", "Ryuji", "Satoshi", "Seiji", "Shin", "Shota", "Sho",
            "Susumu", "Taichi", "Takeshi", "Takumi", "Tatsuya", "Tetsuo", "Toru", "Tsubasa",
            "Yamato", "Yasuo", "Yoshiro", "Yuto", "Yuuki", "Yusuke", "Kai", "Haru",
            "Nao", "Sora", "Tomo", "Kenzo", "Masato", "Ikki", "Raiden", "Kaname"
    };

    /**
     * 按外观值固定取名。
     */
    public static String get(long look) {
        // Any GENDER value other than SoldierLook.MALE falls through to the female table.
        String[] list = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE ? MALE : FEMALE;
        // Both tables hold 64 names, so larger NAME values wrap around. A NAME field of 70 gives
        // 70 % 64 = 6, which is "Chiaki" for a female look and "Goro" for a male one. Adding or
        // reordering names changes the result for existing look values.
        return list[SoldierLook.get(look, SoldierLook.NAME) % list.length];
    }

}
