package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.nodes.Account;

import threads.NamedThreadFactory;

/**
 * The worker pool of the scan service, and the account (node) that owns the objects the service
 * scans into the store. The service shuts the pool down when it is destroyed.
 */
public class ScanExecutor {

    private final ExecutorService executorService;
    private final Account account;

    /**
     * @param threads number of worker threads
     * @param name    prefix of the worker thread names
     * @param account the node that owns the scanned objects
     */
    public ScanExecutor(int threads, String name, Account account) {
        executorService = Executors.newFixedThreadPool(threads, new NamedThreadFactory(name));
        this.account = account;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Lets queued work finish but takes no new work.
     */
    public void shutdown() {
        executorService.shutdown();
    }
}
