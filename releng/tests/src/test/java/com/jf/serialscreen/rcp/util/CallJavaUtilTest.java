/*
 * Tests CallJavaUtil's version comparison and its local device search. search runs a shell in a
 * fresh network namespace with only loopback up, then starts the stub devices in the background.
 * It polls up to 100 times at 0.2 s until two UDP sockets listen on port 9009, then runs Probe in
 * a new JVM and kills the stubs. Output lines are sorted, so the order in which devices answer
 * does not matter.
 */
package com.jf.serialscreen.rcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jf.serialscreen.rcp.vo.NatCrossInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CallJavaUtilTest {
	@Test
	void comparesSegmentsAsNumbers() {
		// Segments compare in numeric order, not string order: 10 > 9 gives 1.
		assertEquals(1, CallJavaUtil.compareVersion("1.10", "1.9"));
		assertEquals(-1, CallJavaUtil.compareVersion("1.1", "1.10"));
		// A trailing zero segment counts as equal.
		assertEquals(0, CallJavaUtil.compareVersion("1.2", "1.2.0"));
	}

	@Test
	void findsDevicesInLoopbackNamespace() throws Exception {
		assertEquals(List.of("127.0.0.2 Dev A", "127.0.0.3 Dev B"), search(device("127.0.0.2 'Dev A'")
				+ device("127.0.0.3 'Dev B'") + "for i in $(seq 100); do [ $(ss -Huln sport = :9009 | wc -l) -ge 2 ] && break; sleep 0.2; done; "));
		assertEquals(List.of(), search(""));
	}

	private static String device(String args) {
		// $! is the pid of the stub just sent to the background; d collects these pids for the
		// final kill.
		return JAVA + System.getProperty("top.dir") + "/stubs/device/Device.java " + args + " & d=\"$d $!\"; ";
	}

	private static final String JAVA = System.getProperty("java.home") + "/bin/java ";

	/** Runs the search as root in a new network namespace that holds only loopback. */
	private static List<String> search(String devices) throws Exception {
		// The single quotes stop the shell from expanding the $ in the nested class name.
		String probe = JAVA + "-cp " + System.getProperty("java.class.path") + " -Ddevice.broadcast=127.255.255.255 '"
				+ Probe.class.getName() + "'; kill $d 2>/dev/null";
		Process p = new ProcessBuilder("unshare", "-n", "sh", "-c", "ip link set lo up; " + devices + probe)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		List<String> lines = new String(p.getInputStream().readAllBytes()).lines().sorted().toList();
		p.waitFor(10, TimeUnit.SECONDS);
		return lines;
	}

	static class Probe {
		public static void main(String[] args) {
			for (NatCrossInfo info : CallJavaUtil.findLocalNatCrossInfos(null)) {
				System.out.println(info.getInternalIp() + " " + info.getDeviceDescription());
			}
		}
	}
}
