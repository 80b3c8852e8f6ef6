package unnamed;

import java.io.File;
import java.util.concurrent.Callable;

import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Test helper: loads the game's classes as MicroEmulator does (its MIDlet class loader rewrites
 * "".getClass().getResourceAsStream into MIDletResourceLoader), then runs a probe class inside that loader.
 */
public class Host {

    /** A fresh MIDlet class loader, as the emulator makes one for each MIDlet; resources also come from dataDir. */
    public static ClassLoader loader(File dataDir) throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(Host.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        loader.configure(config, true);
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        // With no dataDir, resources come only from the parent's class path.
        if (dataDir != null) {
            loader.addURL(dataDir.toURI().toURL());
        }
        // This static holds only the latest loader, so a later loader() call redirects resource
        // reads for the earlier one.
        MIDletResourceLoader.classLoader = loader;
        return loader;
    }

    /** Runs the probe class (a Callable in the test sources) inside a fresh loader and returns its answer. */
    public static Object probe(String probeClass, File dataDir) throws Exception {
        // Every probe gets a new loader, so the game's statics start fresh each time.
        Class probe = loader(dataDir).loadClass(probeClass);
        return ((Callable) probe.newInstance()).call();
    }
}
