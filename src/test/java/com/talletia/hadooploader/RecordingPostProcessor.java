package com.talletia.hadooploader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.talletia.hadooploader.postprocessor.PostProcessor;

/**
 * A user's post-processor as a rule's fileokclass names it: records each path and the thread that
 * ran it.
 */
public class RecordingPostProcessor implements PostProcessor {
    static final List<String> PATHS = new CopyOnWriteArrayList<>();
    static final List<Thread> THREADS = new CopyOnWriteArrayList<>();

    @Override
    public void postProcess(String path) {
        PATHS.add(path);
        THREADS.add(Thread.currentThread());
    }
}
