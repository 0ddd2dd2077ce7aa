// Stand-in for Fabric Loader's game class loader (the real loader is not available here): loads the game stand-ins and the mod
// child-first from the parent's class path, passing every class through the Mixin transformer; libraries come from the parent.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

final class GameClassLoader extends ClassLoader {
	private static final String[] PARENT_FIRST = {
		"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.", "net.fabricmc.loader.impl.launch.",
		"com.google.gson.", "org.slf4j.", "org.junit.", "org.opentest4j.", "it.unimi.dsi.", "org.joml.", "org.jetbrains.", "org.intellij."
	};

	GameClassLoader(ClassLoader parent) {
		super("game", parent);
	}

	static boolean isParentFirst(String name) {
		for (String prefix : PARENT_FIRST) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** The class file of {@code name} (dotted or internal form) as a resource of {@code loader}, or null when there is none. */
	static byte[] readClassBytes(ClassLoader loader, String name) throws IOException {
		try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (isParentFirst(name)) {
			return super.loadClass(name, resolve);
		}
		// Not parallel capable: one lock for the whole loader, so nested loads from the transformer cannot deadlock.
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				c = findClass(name);
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] raw;
		try {
			raw = readClassBytes(getParent(), name);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		// raw may be null: Mixin generates some classes itself; null afterwards means there is no such class.
		byte[] bytes = LaunchMixinService.transformer().transformClassBytes(name, name, raw);
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		if (raw != null && !Arrays.equals(raw, bytes)) {
			Set<String> mixins = mergedMixins(bytes);
			if (!mixins.isEmpty()) {
				Launcher.log("Mixins applied to " + name + ": " + String.join(", ", mixins));
			}
		}
		return defineClass(name, bytes, 0, bytes.length);
	}

	/** The mixins whose members were merged into a transformed class: Mixin tags each merged method with @MixinMerged(mixin = ...). */
	private static Set<String> mergedMixins(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
		Set<String> out = new TreeSet<>();
		for (MethodNode m : node.methods) {
			for (List<AnnotationNode> list : Arrays.asList(m.invisibleAnnotations, m.visibleAnnotations)) {
				for (AnnotationNode a : list == null ? List.<AnnotationNode>of() : list) {
					if (a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;") && a.values != null) {
						for (int i = 0; i + 1 < a.values.size(); i += 2) {
							if ("mixin".equals(a.values.get(i))) {
								out.add(String.valueOf(a.values.get(i + 1)));
							}
						}
					}
				}
			}
		}
		return out;
	}
}
