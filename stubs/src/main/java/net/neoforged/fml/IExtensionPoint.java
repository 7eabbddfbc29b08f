// Stand-in for the FML loader API: marks an extension a mod registers on its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
