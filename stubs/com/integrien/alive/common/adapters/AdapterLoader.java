// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapters;

import com.integrien.alive.common.adapter3.AdapterInterface3;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Loads the adapters installed under an adapter home. Each adapter is a folder there (or a single
 * jar) holding its jars; one jar's manifest names the adapter class in {@value #ADAPTER_CLASS},
 * and may give the adapter key in {@value #ADAPTER_KIND} (default: the folder or jar name), the
 * build in {@code Implementation-Version} and {@value #ADAPTER_INTERNAL}{@code : true} for an
 * adapter that belongs to the platform itself. Every adapter gets its own class loader.
 */
public class AdapterLoader {

    private static final Logger logger = Logger.getLogger(AdapterLoader.class);

    public static final String ADAPTER_CLASS = "Adapter-Class";
    public static final String ADAPTER_KIND = "Adapter-Kind";
    public static final String ADAPTER_INTERNAL = "Adapter-Internal";

    /** The programming interface an adapter class implements. */
    public enum AdapterType {
        adapter3,
        unknown;
    }

    /** A loaded adapter. */
    public static class AdapterInfo {
        public final String key;
        public final Class<?> loadedClass;
        public final AdapterType type;
        public final String adapterBuildVersion;
        public final boolean internal;
        final URLClassLoader classLoader;

        AdapterInfo(String key, Class<?> loadedClass, String adapterBuildVersion, boolean internal,
                URLClassLoader classLoader) {
            this.key = key;
            this.loadedClass = loadedClass;
            this.type = AdapterInterface3.class.isAssignableFrom(loadedClass) ? AdapterType.adapter3 : AdapterType.unknown;
            this.adapterBuildVersion = adapterBuildVersion;
            this.internal = internal;
            this.classLoader = classLoader;
        }
    }

    private final Map<String, AdapterInfo> adapters = new LinkedHashMap<String, AdapterInfo>();

    /**
     * Loads the adapters under {@code adapterHome}.
     *
     * @param adapterKeys load only these adapter keys (ignoring case); null loads all
     * @param skipFailed log and skip an adapter that fails to load, instead of failing
     * @param loadInternalAdapters also load the platform's own adapters
     */
    public void loadAdapters(String adapterHome, Collection<String> adapterKeys, boolean skipFailed,
            boolean loadInternalAdapters) {
        File home = adapterHome == null ? null : new File(adapterHome);
        File[] entries = home == null ? null : home.listFiles();
        if (entries == null) {
            logger.warn("no adapters found: adapter home is not a readable folder: " + adapterHome);
            return;
        }
        Arrays.sort(entries);
        for (File entry : entries) {
            if (!entry.isDirectory() && !entry.getName().endsWith(".jar")) {
                continue;
            }
            try {
                AdapterInfo info = load(entry, adapterKeys, loadInternalAdapters);
                if (info != null) {
                    adapters.put(info.key, info);
                    logger.info("loaded adapter " + info.key + ": " + info.loadedClass.getName());
                }
            } catch (Exception | LinkageError ex) {
                if (!skipFailed) {
                    throw new IllegalStateException("failed to load adapter from " + entry, ex);
                }
                logger.error("failed to load adapter from " + entry + ": " + ex, ex);
            }
        }
    }

    private AdapterInfo load(File entry, Collection<String> adapterKeys, boolean loadInternalAdapters)
            throws IOException, ClassNotFoundException {
        List<File> jars = new ArrayList<File>();
        collectJars(entry, jars);
        Attributes main = null;
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                Manifest mf = jf.getManifest();
                if (mf != null && mf.getMainAttributes().getValue(ADAPTER_CLASS) != null) {
                    main = mf.getMainAttributes();
                    break;
                }
            }
        }
        if (main == null) {
            logger.debug("no adapter class declared in " + entry);
            return null;
        }
        String defaultKey = entry.getName().endsWith(".jar")
                ? entry.getName().substring(0, entry.getName().length() - 4) : entry.getName();
        String key = main.getValue(ADAPTER_KIND) != null ? main.getValue(ADAPTER_KIND).trim() : defaultKey;
        boolean internal = Boolean.parseBoolean(main.getValue(ADAPTER_INTERNAL));
        if ((internal && !loadInternalAdapters) || !wanted(key, adapterKeys)) {
            return null;
        }
        URLClassLoader loader = new URLClassLoader(toUrls(jars), AdapterLoader.class.getClassLoader());
        try {
            Class<?> cls = Class.forName(main.getValue(ADAPTER_CLASS).trim(), false, loader);
            return new AdapterInfo(key, cls, main.getValue(Attributes.Name.IMPLEMENTATION_VERSION), internal, loader);
        } catch (ClassNotFoundException | RuntimeException | LinkageError ex) {
            loader.close();
            throw ex;
        }
    }

    private static boolean wanted(String key, Collection<String> adapterKeys) {
        if (adapterKeys == null) {
            return true;
        }
        for (String k : adapterKeys) {
            if (k != null && k.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private static void collectJars(File f, List<File> jars) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File c : children) {
                    collectJars(c, jars);
                }
            }
        } else if (f.getName().endsWith(".jar")) {
            jars.add(f);
        }
    }

    private static URL[] toUrls(List<File> jars) throws MalformedURLException {
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toURI().toURL();
        }
        return urls;
    }

    /** The loaded adapters by key. */
    public Map<String, AdapterInfo> getAdapters() {
        return adapters;
    }

    /**
     * Forgets the given adapters (null: all of them) and, when {@code closeClassLoaders} is
     * true, closes their class loaders.
     */
    public void unloadAdapters(Collection<String> adapterKeys, boolean closeClassLoaders) {
        for (Iterator<AdapterInfo> it = adapters.values().iterator(); it.hasNext();) {
            AdapterInfo info = it.next();
            if (adapterKeys != null && !wanted(info.key, adapterKeys)) {
                continue;
            }
            it.remove();
            if (closeClassLoaders) {
                try {
                    info.classLoader.close();
                } catch (IOException ex) {
                    logger.warn("failed to close the class loader of adapter " + info.key + ": " + ex);
                }
            }
        }
    }
}
