/*
 * Runs Runnables on a fixed number of threads and keeps each task's Future. waitForTaskCompletion
 * then blocks on those Futures in submission order, logs any task's failure and forgets them, so
 * the pool can be reused for another batch. close stops it from taking new work.
 */
package com.zoho.dbanalyzer.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A fixed pool of workers. A task that fails is logged.
 */
public class DataExecutorPool implements AutoCloseable {

  private static final Logger LOGGER = Logger.getLogger(DataExecutorPool.class.getName());

  private final ExecutorService executor;
  /**
   * Holds the Futures submitted since the last wait, and is emptied by waitForTaskCompletion.
   */
  private final List<Future<?>> tasks = new ArrayList<>();

  public DataExecutorPool(int size) {
    executor = Executors.newFixedThreadPool(size);
  }

  public void submitTaskForWorker(Runnable task) {
    tasks.add(executor.submit(task));
  }

  /** Waits until every task submitted so far has ended. */
  public void waitForTaskCompletion() throws InterruptedException {
    for (Future<?> task : tasks) {
      try {
        // If a task fails, its cause is logged and the remaining tasks are still awaited. An
        // interrupt propagates and leaves the list uncleared.
        task.get();
      } catch (ExecutionException e) {
        LOGGER.log(Level.SEVERE, "A worker task failed", e.getCause());
      }
    }
    tasks.clear();
  }

  @Override
  public void close() {
    // Queued tasks still run to completion, but this call does not wait for them.
    executor.shutdown();
  }
}
