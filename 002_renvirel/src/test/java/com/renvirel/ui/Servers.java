/*
 * Starts a prosody server with its own data directory and the users alice and bob, waits until its
 * client port accepts connections, then runs the HTTP gateway and points the JVM's HTTP proxy
 * properties at it. The returned directory serves as the emulator's home, and builder hands it and
 * both ports to each prosody command through the environment.
 */
package com.renvirel.ui;

import java.io.File;
import java.net.Socket;

import stubs.HttpGateway;

/**
 * Test helper: a fresh prosody (stubs/prosody) with the users alice and bob, and the HTTP gateway
 * stand-in that the emulator's HTTP proxy setting points at.
 */
public class Servers {

	public static final int C2S = 15222;
	public static final int COMPONENT = 15347;
	static Process prosody;

	public static File start() throws Exception {
		// nanoTime gives each run its own directory, so registrations and stored data from earlier
		// runs are not reused.
		File data = new File("target/run-" + System.nanoTime()).getAbsoluteFile();
		data.mkdirs();
		String config = new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath();
		// run waits for prosodyctl to exit, so both users exist before the server starts.
		run(data, "prosodyctl", "--config", config, "register", "alice", "im.example", "alicepw");
		run(data, "prosodyctl", "--config", config, "register", "bob", "im.example", "bobpw");
		prosody = builder(data, "prosody", "-F", "--config", config).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				prosody.destroy();
				try {
					prosody.waitFor();
				} catch (InterruptedException e) {
				}
			}
		});
		// Tries the client port up to 100 times, 100 ms apart, which is about ten seconds in all.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", C2S).close();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Port 0 lets the system pick a free port, and getPort reads back the chosen one for the
		// proxy setting.
		HttpGateway gateway = new HttpGateway(0, "127.0.0.1", C2S);
		new Thread(gateway).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + gateway.getPort());
		return data;
	}

	static ProcessBuilder builder(File data, String... command) {
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(data, command[0] + ".out"));
		pb.environment().put("PROSODY_DATA", data.getAbsolutePath());
		pb.environment().put("PROSODY_C2S", "" + C2S);
		pb.environment().put("PROSODY_COMPONENT", "" + COMPONENT);
		return pb;
	}

	static void run(File data, String... command) throws Exception {
		builder(data, command).start().waitFor();
	}
}
