/*
 * Checks that CustomExceptionHandler, installed as the default uncaught-exception handler on top
 * of a recording handler, writes the crash's stack trace as one file under
 * Storage.getTraceLogsDir() and then hands the same Throwable on to the handler that was the
 * default before it. The process-wide default handler is saved first and restored in the finally
 * block, so no later test runs with these handlers installed.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomExceptionHandlerTest {

  /** Installed over the previous default handler, as PrefetchingServiceCpuCycle does. */
  @Test public void crashIsWrittenToTheTraceLogsDirAndHandedOn() throws Exception {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> handedOn = new ArrayList<>();
    // The recording handler is installed first so that it is the current default when
    // CustomExceptionHandler is created and installed over it.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    try {
      Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Storage.getTraceLogsDir()));
      IllegalStateException crash = new IllegalStateException("boom");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

      // Exactly one file is expected, so the directory must hold nothing else when the test
      // starts; if the directory does not exist, listFiles returns null and this fails with a
      // NullPointerException instead of an assertion message.
      File[] written = new File(Storage.getTraceLogsDir()).listFiles();
      assertEquals(1, written.length);
      String trace = new String(Files.readAllBytes(written[0].toPath()), "UTF-8");
      assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));
      // The trace holds this test method's frame because the exception was created here and not
      // thrown elsewhere.
      assertTrue(trace, trace.contains("crashIsWrittenToTheTraceLogsDirAndHandedOn"));
      assertEquals(1, handedOn.size());
      assertSame(crash, handedOn.get(0));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }
}
