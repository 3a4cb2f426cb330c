package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** One ACS and one 3DS Server stand-in per JVM (shared: reset what you change), and waiting on the main looper. */
public final class StandIns {
  private static AcsStandIn acs;
  private static ThreeDsServerStandIn server;

  private StandIns() {
  }

  public static synchronized AcsStandIn acs() throws Exception {
    if (acs == null) {
      AcsStandIn.trustInJvm();
      acs = new AcsStandIn().start();
    }
    return acs;
  }

  public static synchronized ThreeDsServerStandIn server() throws Exception {
    if (server == null) {
      server = new ThreeDsServerStandIn(acs()).start();
    }
    return server;
  }

  /** Idles the main looper, with short sleeps for background work, until the condition holds; fails after timeoutMillis. */
  public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met within " + timeoutMillis + " ms");
      }
      Thread.sleep(20);
    }
  }
}
