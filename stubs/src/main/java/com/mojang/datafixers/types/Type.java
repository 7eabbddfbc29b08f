// Stand-in for the DataFixerUpper API: a data fixer type (only named; no fixing happens in the stand-in).
package com.mojang.datafixers.types;

public abstract class Type<A> {}
