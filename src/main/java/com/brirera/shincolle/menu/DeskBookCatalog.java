/*
 * Decides which desk book pages a player may read. Entries 4 and 5 of PAGE_LIMITS, 26 and 19,
 * equal the sizes of the two ship lists. canReadPage allows page 0 and any page outside chapters 4
 * and 5. Inside those chapters, page n needs the n-th ship of the matching list in the discovery
 * set.
 */
package com.brirera.shincolle.menu;

import java.util.List;
import java.util.Set;

public final class DeskBookCatalog {
	public static final int[] PAGE_LIMITS = {1, 28, 6, 20, 26, 19, 4};
	public static final List<String> ABYSSAL_SHIPS = List.of(
			"abyssal_destroyer_i", "abyssal_destroyer_ro", "abyssal_destroyer_ha",
			"abyssal_destroyer_ni", "heavy_cruiser_ri", "heavy_cruiser_ne", "carrier_wo",
			"battleship_ta", "battleship_re", "airfield_hime", "battleship_hime",
			"harbour_hime", "northern_hime", "carrier_wd", "transport_wa",
			"submarine_ka", "submarine_yo", "submarine_so", "carrier_hime",
			"battleship_ru", "destroyer_hime", "ca_hime", "isolated_hime",
			"midway_hime", "submarine_hime", "submarine_new_hime");
	public static final List<String> FLEET_SHIPS = List.of(
			"shimakaze", "nagato", "submarine_u511", "submarine_ro500", "yamato",
			"carrier_kaga", "carrier_akagi", "akatsuki", "hibiki", "ikazuchi",
			"inazuma", "tenryuu", "tatsuta", "atago", "takao", "kongou",
			"hiei", "haruna", "kirishima");

	public static boolean canReadPage(int chapter, int page, Set<String> discoveries) {
		if (page == 0 || (chapter != 4 && chapter != 5)) {
			return true;
		}
		List<String> ships = chapter == 4 ? ABYSSAL_SHIPS : FLEET_SHIPS;
		// Example: chapter 4, page 3 checks ABYSSAL_SHIPS.get(2), "abyssal_destroyer_ha". A
		// negative page, or one past the list end, gives false in these two chapters.
		return page > 0 && page <= ships.size() && discoveries.contains(ships.get(page - 1));
	}

	private DeskBookCatalog() {
	}
}
