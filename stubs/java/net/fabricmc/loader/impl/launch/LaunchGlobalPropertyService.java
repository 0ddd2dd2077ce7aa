// Stand-in for Fabric Loader's Mixin global property service (the real loader is not available here): Mixin's blackboard, a plain map.
package net.fabricmc.loader.impl.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class LaunchGlobalPropertyService implements IGlobalPropertyService {
	private record Key(String name) implements IPropertyKey {
	}

	private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		synchronized (PROPERTIES) {
			return (T) PROPERTIES.get(key);
		}
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		synchronized (PROPERTIES) {
			PROPERTIES.put(key, value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		synchronized (PROPERTIES) {
			return PROPERTIES.containsKey(key) ? (T) PROPERTIES.get(key) : defaultValue;
		}
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = getProperty(key);
		return value != null ? value.toString() : defaultValue;
	}
}
