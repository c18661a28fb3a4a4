package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threads.NamedThreadFactory;

/**
 * The worker pool of the scan service. The scanner runs its parallel work on it, and the service
 * shuts it down when it is destroyed.
 */
public class ScanExecutor {

    private final ExecutorService executorService;

    /**
     * @param threads number of worker threads
     * @param name    prefix of the worker thread names
     */
    public ScanExecutor(int threads, String name) {
        executorService = Executors.newFixedThreadPool(threads, new NamedThreadFactory(name));
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Lets queued work finish but takes no new work.
     */
    public void shutdown() {
        executorService.shutdown();
    }
}
