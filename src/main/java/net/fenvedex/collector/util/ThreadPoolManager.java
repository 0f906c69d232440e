/*
 * A single shared cached pool: it starts a new thread whenever none is idle and puts no upper
 * limit on the number of threads.
 */
package net.fenvedex.collector.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every task handed to the pool loops for the life of the program, so the pool grows with them.
 */
public class ThreadPoolManager {
    public static ExecutorService executors = Executors.newCachedThreadPool();
}
