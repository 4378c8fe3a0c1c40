// Stand-in for the platform's thread pools: the task runs at once.
package kd.bos.threads;

public class ThreadPools {
    /**
     * The task runs on the calling thread before this returns, unlike the platform, which runs it
     * on a pool thread.
     */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
