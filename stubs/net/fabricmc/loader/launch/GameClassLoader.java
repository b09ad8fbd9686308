// Stand-in for Fabric Loader's launcher: a class loader that applies the mixins, and the entrypoints.
package net.fabricmc.loader.launch;

import com.google.gson.*;

import java.io.*;
import java.net.URL;
import java.util.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

public class GameClassLoader extends ClassLoader {
	// Mixin, ASM, gson and this loader come from the parent, as JDK classes do.
	private static final List<String> PARENT_PACKAGES = List.of("org.spongepowered.", "org.objectweb.asm.", "com.google.", "net.fabricmc.loader.launch.");
	private IMixinTransformer transformer;

	public GameClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			if (findLoadedClass(name) != null || PARENT_PACKAGES.stream().anyMatch(name::startsWith)) {
				return super.loadClass(name, resolve);
			}

			// JDK classes come from the parent too.
			URL url = getParent().getResource(name.replace('.', '/') + ".class");
			if (url != null && url.getProtocol().equals("jrt")) {
				return super.loadClass(name, resolve);
			}

			try (InputStream input = url == null ? null : url.openStream()) {
				// Null bytes ask Mixin for a class that it makes, such as a mixin's inner class.
				byte[] bytes = transformer().transformClassBytes(name, name, input == null ? null : input.readAllBytes());
				return defineClass(name, bytes, 0, bytes.length);
			} catch (Exception exception) {
				throw new ClassNotFoundException(name, exception);
			}
		}
	}

	// Boots Mixin before the first class that it may transform.
	private IMixinTransformer transformer() throws Exception {
		if (this.transformer == null) {
			MixinBootstrap.init();
			// The side is fixed to the client here, whereas Fabric Loader sets it from the
			// environment it launches.
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			for (JsonObject mod : mods()) {
				// Only string entries are read here; Fabric Loader also accepts objects naming a
				// config and an environment.
				for (JsonElement config : mod.getAsJsonArray("mixins")) {
					Mixins.addConfiguration(config.getAsString());
				}
			}

			var gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			this.transformer = ((Service) MixinService.getService()).createTransformer();
		}

		return this.transformer;
	}

	// Creates and runs every mod's entrypoints of one kind, "main" or "client".
	public static List<Object> runEntrypoints(String kind) throws Exception {
		List<Object> entrypoints = new ArrayList<>();
		for (JsonObject mod : mods()) {
			// Here every mod must list this kind as class-name strings; Fabric Loader lets a mod
			// omit it and also takes objects with a value and an adapter.
			for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
				Object entrypoint = Class.forName(name.getAsString(), true, getSystemClassLoader()).getConstructor().newInstance();
				entrypoint.getClass().getMethod(kind.equals("main") ? "onInitialize" : "onInitializeClient").invoke(entrypoint);
				entrypoints.add(entrypoint);
			}
		}

		return entrypoints;
	}

	private static List<JsonObject> mods() throws Exception {
		List<JsonObject> mods = new ArrayList<>();
		for (URL url : Collections.list(getSystemResources("fabric.mod.json"))) {
			try (InputStreamReader reader = new InputStreamReader(url.openStream())) {
				mods.add(new JsonParser().parse(reader).getAsJsonObject());
			}
		}

		return mods;
	}

	// Mixin's service: the class path's bytes, and Mixin's global properties.
	public static class Service extends MixinServiceAbstract implements IClassBytecodeProvider, IGlobalPropertyService {
		private final Map<IPropertyKey, Object> properties = new HashMap<>();

		private record Key(String name) implements IPropertyKey {
		}

		IMixinTransformer createTransformer() {
			return getInternal(IMixinTransformerFactory.class).createTransformer();
		}

		@Override
		public String getName() {
			return "GameClassLoader";
		}

		@Override
		public boolean isValid() {
			return true;
		}

		// Mixin asks it for platform agents and config plugins only, of which there are none.
		@Override
		public IClassProvider getClassProvider() {
			return null;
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
			return new ContainerHandleVirtual(getName());
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			return getSystemResourceAsStream(name);
		}

		@Override
		public ClassNode getClassNode(String name) throws IOException {
			return getClassNode(name, true, 0);
		}

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers) throws IOException {
			return getClassNode(name, runTransformers, 0);
		}

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws IOException {
			ClassNode node = new ClassNode();
			new ClassReader(name).accept(node, readerFlags);
			return node;
		}

		@Override
		public IPropertyKey resolveKey(String name) {
			return new Key(name);
		}

		@Override
		public <T> T getProperty(IPropertyKey key) {
			return getProperty(key, null);
		}

		@Override
		public void setProperty(IPropertyKey key, Object value) {
			this.properties.put(key, value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(IPropertyKey key, T defaultValue) {
			return (T) this.properties.getOrDefault(key, defaultValue);
		}

		@Override
		public String getPropertyString(IPropertyKey key, String defaultValue) {
			return Objects.toString(this.properties.get(key), defaultValue);
		}
	}
}
