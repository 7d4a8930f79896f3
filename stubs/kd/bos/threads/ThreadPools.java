package kd.bos.threads;

import kd.bos.logging.LogFactory;

/** Stand-in for the host platform's thread pools: runs the task on its own thread and waits for it, so its result can be seen. */
public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogFactory.getLog(ThreadPools.class).error("task {} failed: {}", name, e.getMessage());
            }
        }, name);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
