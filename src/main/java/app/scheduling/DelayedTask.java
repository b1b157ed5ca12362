package app.scheduling;

import util.CloseUtil;

public final class DelayedTask extends ScheduledTask {
    public final Runnable task;

    public DelayedTask(Runnable runnable, long submissionTime, ConfigValue configValue) {
        super(submissionTime, configValue);
        this.task = runnable;
    }

    @Override
    public final void run() {
        this.task.run();
    }

    @Override
    public final String toString() {
        Class<?> cls = this.task.getClass();
        // Reports the wrapped runnable's class and address, not the wrapper's, so the output names
        // the actual work.
        return "Task[" + cls.getSimpleName() + '@' + CloseUtil.hexAddress(this.task) + ", " + this.submissionTime + ", " + this.config + ']';
    }
}
