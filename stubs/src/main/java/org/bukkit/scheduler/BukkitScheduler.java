// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.bukkit.plugin.Plugin;

/**
 * Tasks run on the main thread in tick order (same tick: the order they were scheduled), as the
 * host advances ticks; asynchronous ones run on a pool. A delay under one tick means the next tick.
 */
public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        final long seq;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long due, long period, long seq) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
            this.seq = seq;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> async = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-task");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private long seq;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        synchronized (this) {
            async.add(pool.submit(() -> {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    standin.StandInServer.error("Async task of " + plugin.getName() + " failed", e);
                }
            }));
        }
        return null;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable run, long delay, long period) {
        Task t = new Task(plugin, run, tick + Math.max(1, delay), period, seq++);
        tasks.add(t);
        return t;
    }

    /** Host side: the current tick. */
    public synchronized long currentTick() { return tick; }

    /** Host side: advances one tick and runs what is due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= tick) due.add(t);
            due.sort((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (RuntimeException | Error e) {
                standin.StandInServer.error("Task of " + t.plugin.getName() + " failed", e);
            }
            synchronized (this) {
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /** Host side: true when no asynchronous task is still running. */
    public synchronized boolean asyncIdle() {
        async.removeIf(Future::isDone);
        return async.isEmpty();
    }

    /** Host side: drops a plugin's tasks (the plugin was disabled). */
    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }
}
