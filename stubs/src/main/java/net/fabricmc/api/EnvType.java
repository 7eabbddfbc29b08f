// Stand-in for the Fabric loader API: the two sides a class may be limited to.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
