/*
 * Runs the remote-data server, an executor client and a promoter client against each other on a
 * loopback port. It then checks that a select issued with the promoter on returns the same rows as
 * the local query. waitFor polls a condition up to 200 times at 100 ms each, about 20 seconds,
 * before asserting it.
 */
package com.yy.remotedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

import com.yy.remotedata.executor.ExecutorSocketClient;
import com.yy.remotedata.promoter.PromoterSocketClient;
import com.yy.remotedata.server.RemoteDataSocketServer;
import com.yy.util.MapValue;
import com.yy.web.Responsor;
import com.yy.web.WebAppServer;

/**
 * 服务端、执行器、发起器在同一 JVM 中经回环地址中转 SQL 查询
 */
public class RemoteDataTest {

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void promoterSelectRunsOnTheExecutor() throws Exception {
		WebAppServer.start();
		Responsor responsor = Responsor.getInstance();
		MapValue params = new MapValue();
		// The nanoTime suffix makes the group unique, so the local list holds exactly the one row
		// inserted here.
		params.put("grp", "remote" + System.nanoTime());
		params.put("name", "remote row");
		params.put("amount", "7");
		responsor.dbInsertAndReturnId("main", "example.add", params);
		List<MapValue> local = responsor.dbSelect("main", "example.list", params);
		assertEquals(1, local.size());

		// Binding port 0 and closing the socket borrows a free port number for the server to use.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RemoteDataSocketServer.setEnabled(true);
		RemoteDataSocketServer.setConfig(port);
		ExecutorSocketClient.setConfig("127.0.0.1", port, 1);
		ExecutorSocketClient.setEnabled(true);
		PromoterSocketClient.setConfig("127.0.0.1", port, 1);
		PromoterSocketClient.setEnabled(true);
		try {
			RemoteDataSocketServer.startup();
			// The half-second pause gives the server time to start listening before the clients
			// connect.
			Thread.sleep(500);
			ExecutorSocketClient.startup();
			PromoterSocketClient.startup();
			waitFor(() -> RemoteDataSocketServer.getExecutorSessions().size() == 1
					&& RemoteDataSocketServer.getPromoterSessions().size() == 1);
			assertEquals(1, RemoteDataSocketServer.getExecutorSessions().get("alpha").size());
			assertEquals(1, PromoterSocketClient.getSessions().size());

			assertTrue(RemoteData.isPromoterEnabled());
			assertEquals(local, responsor.dbSelect("main", "example.list", params));
			assertTrue(RemoteDataSocketServer.isRunning());
			// Disabling the server must end the promoter's sessions, which the last wait checks.
			RemoteDataSocketServer.setEnabled(false);
			waitFor(() -> PromoterSocketClient.getSessions().isEmpty());
		} finally {
			// Each switch is turned off even when an assertion fails, so later tests do not run
			// with remote data on.
			PromoterSocketClient.setEnabled(false);
			ExecutorSocketClient.setEnabled(false);
			RemoteDataSocketServer.setEnabled(false);
		}
	}
}
