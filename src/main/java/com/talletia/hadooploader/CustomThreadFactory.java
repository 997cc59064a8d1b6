package com.talletia.hadooploader;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker threads of one configured pool: each runs at the pool's priority and is named
 * after the pool's key.
 */
class CustomThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final int priority;
    private final String indexKey;

    CustomThreadFactory(int priority, String indexKey) {
        this.priority = priority;
        this.indexKey = indexKey;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "pool-" + indexKey + "-thread-" + threadNumber.getAndIncrement());
        thread.setPriority(priority);
        return thread;
    }

    int getPriority() {
        return priority;
    }
}
