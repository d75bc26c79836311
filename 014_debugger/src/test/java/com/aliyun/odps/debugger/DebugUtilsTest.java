/*
 * Tests DebugUtils. Port range strings expand to each port in ascending order, while reversed or
 * three-part ranges raise DebugException. A port held by a socket reads as unavailable. A check
 * that finds a port free also reserves it until releaseLocalPort. Debug ids are twelve uppercase
 * letters or digits.
 */
package com.aliyun.odps.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

public class DebugUtilsTest {

  @Test
  public void portRangesParseAndMalformedOnesRaise() throws DebugException {
    assertArrayEquals(new int[] {5000, 5001, 5002}, DebugUtils.parsePortRange("5000-5002"));
    assertArrayEquals(new int[] {5006}, DebugUtils.parsePortRange("5006"));
    for (String bad : new String[] {"5002-5000", "1-2-3"}) {
      try {
        DebugUtils.parsePortRange(bad);
        throw new AssertionError("accepted " + bad);
      } catch (DebugException expected) {
        // rejected
      }
    }
  }

  @Test
  public void freePortIsReservedUntilReleasedAndBusyPortIsRefused() throws Exception {
    int free;
    // Port 0 lets the system pick a free loopback port. While the probe holds it, the check must
    // fail.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      free = probe.getLocalPort();
      assertFalse(DebugUtils.isLocalPortAvailable(free));
    }
    // Once the probe closes, the check succeeds and reserves the port, so the very next check
    // fails until the port is released.
    assertTrue(DebugUtils.isLocalPortAvailable(free));
    assertFalse(DebugUtils.isLocalPortAvailable(free));
    DebugUtils.releaseLocalPort(free);
    assertTrue(DebugUtils.isLocalPortAvailable(free));
    // Releasing the port again leaves no reservation behind for other tests.
    DebugUtils.releaseLocalPort(free);
  }

  @Test
  public void debugIdsAreTwelveUppercaseLettersOrDigits() {
    String id = DebugUtils.generateRandomDebugId();
    assertTrue(id, id.matches("[A-Z0-9]{12}"));
  }
}
