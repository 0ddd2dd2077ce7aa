// Stand-in for Fabric Loader's Mixin service (the real loader is not available here): tells Mixin where classes and their bytes
// come from (the game class loader) and keeps the transformer factory Mixin offers during bootstrap.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class LaunchMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	private static volatile IMixinTransformerFactory transformerFactory;
	private static IMixinTransformer transformer;
	private final IContainerHandle primaryContainer = new ContainerHandleVirtual(getName());

	/** The transformer, created on first use; only once the DEFAULT phase is reached, so no class is ever loaded untransformed. */
	static synchronized IMixinTransformer transformer() {
		if (transformer == null) {
			if (transformerFactory == null) {
				throw new IllegalStateException("Mixin offered no transformer factory: MixinBootstrap.init() has not run");
			}
			MixinEnvironment.Phase phase = MixinEnvironment.getCurrentEnvironment().getPhase();
			if (phase != MixinEnvironment.Phase.DEFAULT) {
				throw new IllegalStateException("Game class loaded before Mixin reached the DEFAULT phase (now " + phase + ")");
			}
			transformer = transformerFactory.createTransformer();
		}
		return transformer;
	}

	private static ClassLoader game() {
		return Launcher.gameLoader();
	}

	@Override
	public String getName() {
		return "Launcher stand-in";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory factory) {
			transformerFactory = factory;
		}
		super.offer(internal);
	}

	@Override
	protected ILogger createLogger(String name) {
		return new LoggerAdapterConsole(name);
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return primaryContainer;
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return game().getResourceAsStream(name);
	}

	// IClassProvider

	@Override
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(name, false, game());
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, game());
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, LaunchMixinService.class.getClassLoader());
	}

	// IClassBytecodeProvider: the untransformed bytes, JDK classes included

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		// runTransformers is ignored in this stub, which always returns the raw class file; Fabric
		// Loader's service returns transformed bytes when it is true.
		byte[] bytes = GameClassLoader.readClassBytes(game(), name);
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}
}
