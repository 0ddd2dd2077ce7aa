// Stand-in for Fabric Loader's ClientModInitializer (the real loader is not available here): the `client` entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
	void onInitializeClient();
}
