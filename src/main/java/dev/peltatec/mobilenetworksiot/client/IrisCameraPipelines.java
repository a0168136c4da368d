/*
 * Gives each render target its own Iris pipeline while a remote view renders with a shader pack,
 * and tears those pipelines down when a target is released. key() swaps a dimension id for a
 * per-target alias, so Iris's pipeline manager caches a separate pipeline under it. release()
 * drops a target's aliases and destroys the pipelines cached under them. All per-target state
 * lives in identity maps keyed by whichever render target is main at call time. begin() also
 * records per-target frame deltas for frameTime().
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.mixin.IrisPipelineAccess;
import dev.peltatec.mobilenetworksiot.mixin.IrisSodiumProgramsAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

@DiagnosticsInstrumented
public final class IrisCameraPipelines {
	@DiagnosticsInstrumented
	private static final class Native {
		/**
		 * Per-target state: nanoTime of the last begin() call, the derived frame delta in seconds,
		 * and a map from real dimension id to alias id.
		 */
		private static final IdentityHashMap<RenderTarget, Long> lastFrames = new IdentityHashMap<>();
		private static final IdentityHashMap<RenderTarget, Float> deltas = new IdentityHashMap<>();
		private static final IdentityHashMap<RenderTarget, Map<NamespacedId, NamespacedId>> aliases = new IdentityHashMap<>();
		/**
		 * Shared counter that makes aliases unique across all targets; destroyed() does not reset
		 * it.
		 */
		private static long sequence;

		private Native() {
		}

		// Each render target gets its own alias per dimension so Iris keeps a separate pipeline for it.
		static Object key(Object dimension) {
			// With no shader pack the dimension is returned unchanged, so no alias state is
			// created.
			if (!IrisApi.getInstance().isShaderPackInUse()) return dimension;
			RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
			Map<NamespacedId, NamespacedId> contexts = aliases.computeIfAbsent(target, ignored -> new HashMap<>());
			// Casts the dimension to a NamespacedId; for example, one target's overworld becomes
			// view_1 and a second target's overworld becomes view_2.
			return contexts.computeIfAbsent((NamespacedId) dimension, ignored -> new NamespacedId("mobilenetworksiot_camera", "view_" + (++sequence)));
		}

		static void restore() {
			Minecraft client = Minecraft.getInstance();
			// Does nothing if no alias was ever handed out or no level is loaded.
			if (aliases.isEmpty() || client.level == null) return;
			ResourceLocation dimension = client.level.dimension().location();
			Iris.getPipelineManager().preparePipeline(new NamespacedId(dimension.getNamespace(), dimension.getPath()));
		}

		static void release(RenderTarget target) {
			Map<NamespacedId, NamespacedId> contexts = aliases.get(target);
			if (contexts == null) return;
			// Re-prepares the real dimension's pipeline first, so the active pipeline checked
			// below is the real one and not one of this target's.
			restore();
			aliases.remove(target);
			lastFrames.remove(target);
			deltas.remove(target);
			PipelineManager manager = Iris.getPipelineManager();
			IrisPipelineAccess access = (IrisPipelineAccess) manager;
			Map<NamespacedId, WorldRenderingPipeline> cache = access.iot$pipelines();
			// Identity set, because pipelines are compared by reference.
			Set<WorldRenderingPipeline> retired = Collections.newSetFromMap(new IdentityHashMap<>());
			for (NamespacedId alias : contexts.values()) {
				WorldRenderingPipeline pipeline = cache.remove(alias);
				if (pipeline != null) retired.add(pipeline);
			}
			// Pipelines still active or still cached under another key must survive.
			retired.removeIf(pipeline -> pipeline == manager.getPipelineNullable() || cache.values().stream().anyMatch(other -> other == pipeline));
			// Shader programs are disposed before the pipelines are destroyed; the texture state
			// is reset before each destroy.
			disposePrograms(retired, cache.values());
			for (WorldRenderingPipeline pipeline : retired) {
				access.iot$resetTextureState();
				pipeline.destroy();
			}
			Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
		}

		/**
		 * Runs before Iris's own teardown: deletes shader programs used only by alias pipelines
		 * and leaves the pipelines themselves alone.
		 */
		static void destroying() {
			if (aliases.isEmpty()) return;
			Map<NamespacedId, WorldRenderingPipeline> cache = ((IrisPipelineAccess) Iris.getPipelineManager()).iot$pipelines();
			Set<WorldRenderingPipeline> retiring = Collections.newSetFromMap(new IdentityHashMap<>());
			HashSet<NamespacedId> owned = new HashSet<>();
			for (Map<NamespacedId, NamespacedId> contexts : aliases.values()) owned.addAll(contexts.values());
			ArrayList<WorldRenderingPipeline> retained = new ArrayList<>();
			cache.forEach((alias, pipeline) -> {
				if (owned.contains(alias)) retiring.add(pipeline);
				else retained.add(pipeline);
			});
			// A pipeline cached under both an alias and another key counts as retained.
			retiring.removeIf(pipeline -> retained.stream().anyMatch(other -> other == pipeline));
			disposePrograms(retiring, retained);
		}

		// Deletes the Sodium shader programs of retiring pipelines that no retained pipeline shares.
		private static void disposePrograms(Collection<WorldRenderingPipeline> retiring, Collection<WorldRenderingPipeline> retained) {
			Set<Object> retainedPrograms = Collections.newSetFromMap(new IdentityHashMap<>());
			for (WorldRenderingPipeline pipeline : retained) {
				SodiumPrograms programs = pipeline.getSodiumPrograms();
				if (programs != null) retainedPrograms.addAll(((IrisSodiumProgramsAccess) programs).iot$shaders().values());
			}
			Set<Object> programs = Collections.newSetFromMap(new IdentityHashMap<>());
			for (WorldRenderingPipeline pipeline : retiring) {
				SodiumPrograms sodiumPrograms = pipeline.getSodiumPrograms();
				if (sodiumPrograms == null) continue;
				EnumMap<? extends Enum<?>, ?> values = ((IrisSodiumProgramsAccess) sodiumPrograms).iot$shaders();
				for (Object program : values.values()) {
					if (!retainedPrograms.contains(program)) programs.add(program);
				}
				// Empties the retiring pipeline's program map, so it no longer references the
				// deleted programs.
				values.clear();
			}
			for (Object program : programs) ((GlProgram) program).delete();
		}
	}

	private IrisCameraPipelines() {
	}

	public static Object key(Object dimension) {
		return IoTClient.renderingRemote ? Native.key(dimension) : dimension;
	}

	public static void restore() {
		if (ModList.get().isLoaded("iris")) Native.restore();
	}

	public static void release(RenderTarget target) {
		if (ModList.get().isLoaded("iris")) Native.release(target);
	}

	public static void begin() {
		if (!IoTClient.renderingRemote) return;
		RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
		long now = System.nanoTime();
		Long last = Native.lastFrames.put(target, now);
		// The first frame on a target assumes 0.05 s. Later deltas are clamped to 0.001–1 s: a gap
		// of 16,666,667 ns gives about 0.0167, and a 2 s stall gives 1.0.
		Native.deltas.put(target, last == null ? 0.05F : Math.clamp((now - last) / 1_000_000_000.0F, 0.001F, 1.0F));
	}

	public static float frameTime() {
		// Returns 0 when not rendering remotely or before begin() has run on this target.
		return IoTClient.renderingRemote ? Native.deltas.getOrDefault(Minecraft.getInstance().getMainRenderTarget(), 0.0F) : 0.0F;
	}

	public static void destroyed() {
		// Only forgets state and destroys nothing, so destroying() should have run first if
		// programs are to be freed.
		Native.aliases.clear();
		Native.lastFrames.clear();
		Native.deltas.clear();
	}

	public static void destroying() {
		Native.destroying();
	}

	public static int contextCount() {
		// Counts render targets holding aliases, not the aliases themselves.
		return ModList.get().isLoaded("iris") ? Native.aliases.size() : 0;
	}
}
