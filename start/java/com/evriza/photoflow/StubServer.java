/*
 * Starts the server once per JVM and waits until its log says it is listening. It keeps the server
 * URL and log path in system properties, which every sandbox shares, and log reads that file back
 * for tests.
 */
package com.evriza.photoflow;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in web service of stubs/server on a free local port, once per JVM, and points
 * the settings photoflow.server and photoflow.update at it. A server that photoflow.server
 * already names is used as it is; its requests then don't reach the log.
 */
public class StubServer {

	public static String start() throws Exception {
		if (System.getProperty("photoflow.server") == null) {
			int port;
			// Port 0 lets the system pick a free port; the socket is closed so the server process
			// can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			File log = File.createTempFile("photoflow-server", ".log");
			log.deleteOnExit();
			// The server runs from source with this JVM's own java, and its output goes to the log
			// file.
			final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/server/PhotoFlowServer.java", String.valueOf(port), "stubs/server/data")
					.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			while (!new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("listening")) {
				// A server that exits before printing listening ends the wait, with its log in the
				// message.
				if (!process.isAlive())
					throw new IllegalStateException("the stand-in server did not start: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
				Thread.sleep(100);
			}
			// a file, since each Robolectric sandbox has its own copy of this class
			System.setProperty("photoflow.server.log", log.getPath());
			System.setProperty("photoflow.server", "http://127.0.0.1:" + port + "/");
		}
		// The default version file sits on the same server, also when photoflow.server was set
		// from outside.
		if (System.getProperty("photoflow.update") == null)
			System.setProperty("photoflow.update", System.getProperty("photoflow.server") + "XM/PhotoFlowversion2.xml");
		return System.getProperty("photoflow.server");
	}

	/** The lines the server has printed since it started: one a request it answered. */
	public static List<String> log() throws Exception {
		String path = System.getProperty("photoflow.server.log");
		return path == null ? new ArrayList<String>() : Files.readAllLines(new File(path).toPath());
	}
}
