// Stand-in for ModMenu's ModMenuApi (the real ModMenu is not available here): the `modmenu` entrypoint type.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
	/** A mod without a config screen keeps this default, whose factory builds no screen. */
	default ConfigScreenFactory<?> getModConfigScreenFactory() {
		return parent -> null;
	}
}
