/*
 * Keeps an immutable copy of the latest list of type strings, empty until the first accept, so
 * later changes to the caller's list don't show here.
 */
package com.brirera.shincolle.client;

import java.util.List;

public final class ClientTargetList {
    private static List<String> types = List.of();

    private ClientTargetList() {
    }

    public static void accept(List<String> next) {
        types = List.copyOf(next);
    }

    public static List<String> types() {
        return types;
    }
}
