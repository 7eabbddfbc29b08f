package com.brirera.shincolle.compat.inject;

/**
 * Given to every Mob by mixin/inject/MobInject. It adds no methods: the home API the legacy code
 * calls (setHomeTo, hasHome, getHomeRadius, getHomePosition) is Mob's own.
 */
public interface MobExt {
}
