/* Stand-in for the Bukkit server: runs tasks in order as ticks advance. */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StubScheduler(StubServer server) { this.server = server; }

    final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.nextRun = server.currentTick() + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException with this
        // message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task scheduled = new Task(plugin, task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less repeats every tick here; Bukkit treats 0 as 1 but runs a task with
        // a period of -1 or less only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks)) if (task.owner == plugin) task.cancel();
    }

    /** Runs the tasks due at this tick, earliest first, then by when they were scheduled. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) if (task.nextRun <= tick) due.add(task);
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.nextRun += task.period;
            else tasks.remove(task);
            try {
                task.body.run();
            } catch (RuntimeException | Error error) {
                // Logged as SEVERE here; Bukkit logs a failing task at WARNING level to the
                // plug-in's logger.
                server.logError("Task #" + task.id + " for " + task.owner.getName() + " generated an exception", error);
            }
        }
    }
}
