/*
 * Entry point for the mod loader, which is expected to call configure, then preInit, then init.
 * configure merges the loader's properties with up to two optional override files into a
 * ProbeConfig. preInit uses that config to build the runtime, install its default
 * uncaught-exception handler and install CrashHooks. init only reports whether that setup worked.
 * The hooksInstalled flag carries that result from preInit to init, and any setup failure leaves
 * the mod passive instead of failing the loader.
 */
package com.priveto.wu.client.errorgenius;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.PreInitable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmMod;

public final class ErrorGeniusMod implements WurmMod, Configurable, PreInitable, Initable {
    private static final Logger LOGGER = Logger.getLogger(ErrorGeniusMod.class.getName());
    private static final String FALLBACK_VERSION = "0.1.0";

    /**
     * Built from empty properties so preInit and init still have a config if configure is never
     * called.
     */
    private volatile ProbeConfig config = ProbeConfig.fromProperties(new Properties());
    private volatile ErrorGeniusRuntime runtime;
    private volatile boolean hooksInstalled;

    @Override
    public void configure(Properties properties) {
        // Overrides go into a copy, so the loader's Properties object is not changed.
        Properties merged = new Properties();
        if (properties != null) {
            merged.putAll(properties);
        }
        applyExternalConfigOverrides(merged);
        this.config = ProbeConfig.fromProperties(merged);
        LOGGER.info("ErrorGenius configured: enabled=" + config.enabled
                + ", spawnWindowSeconds=" + config.spawnWindowSeconds
                + ", breadcrumbLimit=" + config.breadcrumbLimit
                + ", outputDir=" + config.outputDir
                + ", devCrashTriggerEnabled=" + config.devCrashTriggerEnabled
                + ", devCrashTriggerDelayMillis=" + config.devCrashTriggerDelayMillis
                + ", devCrashTriggerSpawnOnly=" + config.devCrashTriggerSpawnOnly
                + ", devSelfTestBundleEnabled=" + config.devSelfTestBundleEnabled
                + ", devSelfTestBundleDelayMillis=" + config.devSelfTestBundleDelayMillis
                + ", devSelfTestBundleSpawnOnly=" + config.devSelfTestBundleSpawnOnly
                + ", captureResourceCallsite=" + config.captureResourceCallsite
                + ", reduceNoise=" + config.reduceNoise
                + ", duplicateWindowMillis=" + config.duplicateWindowMillis);
    }

    /**
     * Both paths are relative to the working directory. Because each file is applied with putAll
     * in turn, a key in the mod-folder file beats the same key in the root file, which beats the
     * loader's value.
     */
    private void applyExternalConfigOverrides(Properties merged) {
        Path rootConfig = Paths.get("mods", "errorgenius.config");
        Path modFolderConfig = Paths.get("mods", "errorgenius", "errorgenius.config");
        loadConfigIfPresent(rootConfig, merged);
        loadConfigIfPresent(modFolderConfig, merged);
    }

    private void loadConfigIfPresent(Path path, Properties target) {
        if (path == null || target == null || !Files.exists(path)) {
            return;
        }
        try (InputStream in = Files.newInputStream(path)) {
            Properties override = new Properties();
            override.load(in);
            target.putAll(override);
            LOGGER.info("ErrorGenius loaded config overrides from " + path.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ErrorGenius failed reading config override " + path, e);
        }
    }

    @Override
    public void preInit() {
        if (!config.enabled) {
            LOGGER.info("ErrorGenius is disabled by config");
            return;
        }

        // Throwable is caught so that no setup failure reaches the loader. If the constructor
        // succeeded but the handler or the hooks failed, runtime is set and the failure is also
        // recorded as a breadcrumb.
        try {
            runtime = new ErrorGeniusRuntime(config, resolveModVersion());
            runtime.installUncaughtExceptionHandler();
            CrashHooks.install(runtime);
            hooksInstalled = true;
            LOGGER.info("ErrorGenius preInit complete (hooks installed)");
        } catch (Throwable t) {
            hooksInstalled = false;
            LOGGER.log(Level.SEVERE, "ErrorGenius failed during preInit; mod will stay passive", t);
            if (runtime != null) {
                Map<String, Object> payload = new LinkedHashMap<String, Object>();
                payload.put("phase", "preInit");
                runtime.warning("ErrorGenius initialization failed", t, payload);
            }
        }
    }

    @Override
    public void init() {
        if (!config.enabled) {
            return;
        }

        // runtime is null here when its constructor threw in preInit or when preInit did not run.
        if (runtime == null) {
            LOGGER.warning("ErrorGenius runtime is unavailable in init; hooks not active");
            return;
        }

        // This case means the runtime exists but its handler or hook installation failed, so a
        // warning breadcrumb is recorded.
        if (!hooksInstalled) {
            runtime.warning("ErrorGenius init reached without active hooks", null, null);
            return;
        }

        LOGGER.info("ErrorGenius init complete (spawn diagnostics active)");
    }

    @Override
    public String getVersion() {
        return resolveModVersion();
    }

    /**
     * Uses the Implementation-Version from the package metadata, trimmed, and falls back to
     * FALLBACK_VERSION when it is missing or blank.
     */
    private String resolveModVersion() {
        Package pkg = ErrorGeniusMod.class.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        if (version == null || version.trim().isEmpty()) {
            return FALLBACK_VERSION;
        }
        return version.trim();
    }
}
