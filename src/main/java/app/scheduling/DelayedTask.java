/*
 * Holds a Runnable and runs it on the calling thread whenever run is called.
 */
package app.scheduling;

public final class DelayedTask {
    public final Runnable task;

    public DelayedTask(Runnable runnable, long submissionTime, ConfigValue configValue) {
        this.task = runnable;
    }

    public final void run() {
        this.task.run();
    }
}
