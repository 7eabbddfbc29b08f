// Stand-in for the DataFixerUpper API: the single "no value" value.
package com.mojang.datafixers.util;

public enum Unit { INSTANCE }
