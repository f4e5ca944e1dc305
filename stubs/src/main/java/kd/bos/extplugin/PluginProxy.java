// Stand-in for the host platform's API (kd.bos): an extension point with the default plug-in and no registered extensions.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> cls, String extPointKey) {
        return new PluginProxy<>(defaultPlugin);
    }

    public static <T> PluginProxy<T> create(Class<T> cls, String extPointKey) {
        return new PluginProxy<>(null);
    }

    /** The extensions registered for the point: none in a bare host. */
    public List<T> getPlugins() {
        return new ArrayList<>();
    }

    /** Calls the default plug-in, then the registered ones. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<T> plugins = new ArrayList<>();
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        plugins.addAll(getPlugins());
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
