/*
 * Lets tests wait for asynchronous work while Robolectric's paused main looper runs only when
 * idled. until and await repeatedly idle the looper and poll a condition. onBackgroundThread runs
 * a blocking call on a daemon pool and waits for it with await, so any callbacks the call posts to
 * the main thread run during the wait instead of deadlocking.
 */
package com.galnodor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Parse posts every *InBackground callback to the main looper, which Robolectric (paused looper)
 * runs only when the test thread idles it: wait by idling it, never by blocking.
 */
public final class MainLooper {
  /**
   * The threads are daemons, so a hung background task cannot keep the test JVM from exiting.
   */
  private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "test-bg");
    t.setDaemon(true);
    return t;
  });

  private MainLooper() {}

  /** Idles the main looper every 10 ms until done holds; false after timeoutMs. */
  public static boolean until(BooleanSupplier done, long timeoutMs) {
    // The condition is checked after the first idle, before the deadline check, so even a zero
    // timeout gets one idle and one check.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      // idle runs only tasks due at the current looper time; delayed tasks need the clock
      // advanced, as settle does.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > deadline) return false;
      try {
        // The short sleep gives background threads time to finish and post their results before
        // the next idle.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt turns into a test failure rather than a silent early return.
        throw new AssertionError(e);
      }
    }
  }

  /** {@link #until} that fails after 20 s. */
  public static void await(BooleanSupplier done) {
    // The 20-second limit uses wall-clock time, not the looper clock.
    if (!until(done, 20_000)) throw new AssertionError("timed out waiting on the main looper");
  }

  /** Runs blocking calls (save(), find(), REST) off the main thread while the main looper is idled. */
  public static <T> T onBackgroundThread(Callable<T> work) throws Exception {
    Future<T> f = BACKGROUND.submit(work);
    // Waiting by idling, rather than with f.get, lets the work complete when it depends on
    // callbacks running on the main looper.
    await(f::isDone);
    try {
      return f.get();
    } catch (ExecutionException e) {
      // The cause is rethrown when it is an Exception, so the test sees the original failure. An
      // Error cause leaves the ExecutionException itself to be thrown.
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }
}
