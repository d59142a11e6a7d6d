package com.evriza.photoflow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts the stand-in web service of stubs/server on a free local port, once per JVM, and points
 * the settings photoflow.server and photoflow.update at it. A server that photoflow.server
 * already names is used as it is; its requests then don't reach the log.
 */
public class StubServer {

	/** The lines the server has printed since it started: one a request it answered. */
	public static final java.util.List<String> log = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

	public static String start() throws Exception {
		if (System.getProperty("photoflow.server") == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/server/PhotoFlowServer.java", String.valueOf(port), "stubs/server/data")
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = out.readLine()) != null && !line.contains("listening")) {
				System.out.println(line);
			}
			if (line == null)
				throw new IllegalStateException("the stand-in server did not start");
			Thread drain = new Thread(() -> out.lines().forEach(log::add));
			drain.setDaemon(true);
			drain.start();
			System.setProperty("photoflow.server", "http://127.0.0.1:" + port + "/");
		}
		if (System.getProperty("photoflow.update") == null)
			System.setProperty("photoflow.update", System.getProperty("photoflow.server") + "XM/PhotoFlowversion2.xml");
		return System.getProperty("photoflow.server");
	}
}
