/*
 * Robolectric tests of NetworkUtils against a local PaperServer holding two pictures,
 * epaperlist/a.png with "plain" and epaperlist/b.png with "new". Every test begins with the shared
 * DataConnection closed and stops the server at the end.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.DataConnection;

import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paperserver.PaperServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private PaperServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start(folder.getRoot(), "epaperlist/a.png", "plain", "epaperlist/b.png", "new");
		app = RuntimeEnvironment.getApplication();
		// The one DataConnection instance outlives each test, so an access point opened by an
		// earlier test would still count as open.
		DataConnection.getInstance().closeConnection();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void connectProbesTheLbsThenOpensAnAccessPoint() {
		assertTrue(NetworkUtils.connect(app));
		assertFalse(DataConnection.getInstance().connectionOpened());
		NetworkUtils.disconnect();

		// Nothing is expected to answer on port 1, so connect fails; it then opens the access
		// point, with the APN "local" that Settings.Data_connection lists.
		TestServer.pointAt("127.0.0.1:1");
		assertFalse(NetworkUtils.connect(app));
		assertEquals("local", DataConnection.getInstance().getApn());
		NetworkUtils.disconnect();
	}

	@Test
	public void requestsCountTheirBytesAndMissingFilesThrowFileNotFound() throws Exception {
		PaperParam paper = new SysParam(app).getPaperParam();
		paper.setTotalDown(100);
		NetworkUtils.connect(app);
		assertEquals("plain", NetworkUtils.requestString("http://" + server.getAddress() + "/epaperlist/a.png"));
		assertEquals(2 + 5, paper.getCurrentDown()); // the probe's "OK" and the file
		assertEquals(100 + 2 + 5, paper.getTotalDown());
		try {
			NetworkUtils.requestBytes("http://" + server.getAddress() + "/none.png");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// An existing file of that name is expected to be kept: the server's "new" does not
		// replace "kept".
		TestServer.write(app.getFilesDir(), "_b.png", "kept");
		NetworkUtils.downloadPic("_b.png", "http://" + server.getAddress() + "/epaperlist/b.png", 320);
		assertEquals("kept", TestServer.read(app, "_b.png"));
		NetworkUtils.disconnect();
	}
}
