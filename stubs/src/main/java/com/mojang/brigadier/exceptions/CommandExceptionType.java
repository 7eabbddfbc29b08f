// Stand-in for the brigadier API: a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
