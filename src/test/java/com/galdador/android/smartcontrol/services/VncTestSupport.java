/*
 * Shared fixture for the service tests. Before each test it binds VncClientService in-process and
 * registers a listener that turns each callback into a line on events. It launches the server
 * program named by the vnc.stub property and copies that program's standard output, line by line,
 * into serverOutput. Helpers create tracked instances, start a connection, or wait for success.
 * tearDown frees every tracked instance and destroys the most recently started server.
 */
package com.galdador.android.smartcontrol.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.RemoteException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The bound service as a client app holds it, a listener that records each callback, and the VNC server stand-in. */
abstract class VncTestSupport {
	static final String PASSWORD = "secret";
	/**
	 * Screen size passed to the server program; the tests compare reported sizes and clamped
	 * pointer positions against it.
	 */
	static final int WIDTH = 64, HEIGHT = 48;

	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	final BlockingQueue<String> serverOutput = new LinkedBlockingQueue<>();
	/**
	 * Every handle made through newInstance, freed in tearDown so that no connection outlives its
	 * test.
	 */
	final List<Integer> instances = new ArrayList<>();
	IVncClientService service = IVncClientService.Stub
			.asInterface(Robolectric.setupService(VncClientService.class).onBind(new Intent()));
	Process server;

	final IVncEventListener.Stub listener = new IVncEventListener.Stub() {
		@Override
		public void OnConnectionSuccess(int inst) throws RemoteException {
			// Calls back into the service from inside the callback, so the event records whether
			// isConnected is already true when success is reported.
			events.add("success " + inst + " connected=" + service.isConnected(inst));
		}

		@Override
		public void OnConnectionFailure(int inst) { events.add("failure " + inst); }

		@Override
		public void OnConnectionTimeout(int inst) { events.add("timeout " + inst); }

		@Override
		public void OnDisconnecting(int inst) { events.add("disconnecting " + inst); }

		@Override
		public void OnDisconnected(int inst) { events.add("disconnected " + inst); }

		@Override
		public void OnSocketError(int inst) { events.add("socket error " + inst); }
	};

	@Before
	public void setListener() throws RemoteException {
		service.setEventListener(listener);
	}

	@After
	public void tearDown() throws Exception {
		for (int inst : instances)
			service.freeClientInstance(inst);
		if (server != null)
			server.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket closes on return, leaving the port free but not reserved.
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in on a free port and returns the port */
	int startServer(int bellSeconds) throws Exception {
		int port = freePort();
		// Arguments in order: port, password, width, height, and bell interval in seconds.
		server = new ProcessBuilder(System.getProperty("vnc.stub"), "" + port, PASSWORD, "" + WIDTH, "" + HEIGHT,
				"" + bellSeconds).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The reader thread runs until the process's output ends, putting each line on
		// serverOutput.
		new Thread(() -> out.lines().forEach(serverOutput::add)).start();
		// Waits until the server reports it is listening, so no connection is tried before the
		// port is bound; after ten seconds of silence, next returns null and this assertion fails.
		assertEquals("listening on 127.0.0.1:" + port, next(serverOutput));
		return port;
	}

	int newInstance() throws RemoteException {
		int inst = service.newClientInstance();
		instances.add(inst);
		return inst;
	}

	/** Sets up a new instance and starts connecting it */
	int connect(int port, String password) throws RemoteException {
		int inst = newInstance();
		service.setConnectionInfo(inst, "127.0.0.1", port, password);
		service.establishConnection(inst);
		return inst;
	}

	/** Connects to the stand-in and waits for the success callback */
	int connected(int bellSeconds) throws Exception {
		int inst = connect(startServer(bellSeconds), PASSWORD);
		assertEquals("success " + inst + " connected=true", next(events));
		return inst;
	}

	static String next(BlockingQueue<String> queue) throws InterruptedException {
		// Returns null after ten seconds with nothing queued, so a missing event fails the
		// caller's assertEquals instead of hanging the test.
		return queue.poll(10, TimeUnit.SECONDS);
	}
}
