/* Stand-in for the Bukkit server API: the base class of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    public JavaPlugin() {}

    /**
     * Stand-in hook: the loader hands over the server, plugin.yml, the data folder, the jar or classes
     * directory the plug-in came from, and its logger; the commands of plugin.yml are made here.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
        commands.clear();
        description.getCommands().forEach((name, options) -> {
            PluginCommand command = new PluginCommand(name, this);
            if (options.get("usage") != null) command.setUsage(options.get("usage").toString());
            commands.put(name, command);
        });
    }

    /** Stand-in hook: enabling sets the flag before onEnable; disabling clears it before onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return description.getName(); }

    public final Server getServer() { return server; }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    public final File getDataFolder() { return dataFolder; }

    public final Logger getLogger() { return logger; }

    /** The command declared in plugin.yml under that name; null when not declared. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** A file bundled with the plug-in, or null when missing. */
    public InputStream getResource(String filename) {
        try {
            if (file != null && file.isDirectory()) {
                File inside = new File(file, filename);
                if (inside.isFile()) return Files.newInputStream(inside.toPath());
            } else if (file != null && file.isFile()) {
                ZipFile jar = new ZipFile(file);
                ZipEntry entry = jar.getEntry(filename);
                if (entry != null) return new FilterCloser(jar.getInputStream(entry), jar);
                jar.close();
            }
        } catch (IOException error) {
            return null;
        }
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        if (target.exists() && !replace) return;
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + error);
        }
    }

    /** Copies config.yml out of the plug-in when the data folder has none. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void onLoad() {}

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public String toString() { return description == null ? getClass().getName() : description.getFullName(); }

    private static final class FilterCloser extends java.io.FilterInputStream {
        private final ZipFile jar;

        FilterCloser(InputStream in, ZipFile jar) {
            super(in);
            this.jar = jar;
        }

        @Override
        public void close() throws IOException {
            super.close();
            jar.close();
        }
    }
}
