/*
 * Tests FCHMIConfig loading from a file path, a URL string or a URL object, its defaults for keys
 * the source omits, and its autoload list. A later configure call replaces earlier settings. After
 * a missing source only the three defaults remain and the server host is null. The tests share
 * FCHMIConfig's static state, so each one begins with a configure call.
 */
package com.zentevo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// runs in target/ (see pom.xml), where setAutoLoad saves factorycast.properties
public class FCHMIConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as ISO-8859-1, one byte per character, to a new file in the temporary
	 * folder. It returns that file's path for configure.
	 */
	private String file(String text) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f.getPath();
	}

	@Test
	public void configureFromFile() throws Exception {
		FCHMIConfig.configure(file("server.port=6010\nevent.queue.threshold.low=50\n"));
		assertEquals("6010", FCHMIConfig.getProperty(FCHMIConfig.SERVER_PORT));
		assertEquals("50", FCHMIConfig.getProperty(FCHMIConfig.EVENT_QUEUE_THRESHOLD_LOW));
		assertEquals(FCHMIConfig.DEFAULT_EVENT_QUEUE_THRESHOLD_HIGHT, FCHMIConfig.getProperty(FCHMIConfig.EVENT_QUEUE_THRESHOLD_HIGHT));
		assertEquals(FCHMIConfig.DEFAULT_FCHMI_ROOT, FCHMIConfig.getProperty(FCHMIConfig.FCHMI_ROOT));
		// The file leaves thread.maxthread unset, so the two-argument getProperty returns the
		// given default, 10.
		assertEquals("10", FCHMIConfig.getProperty("thread.maxthread", FCHMIConfig.DEFAULT_THREAD_MAXTHREAD));
		FCHMIConfig.putIpAddressForApplet("plc.example");
		assertEquals("plc.example", FCHMIConfig.getProperty(FCHMIConfig.SERVER_HOST));
	}

	@Test
	public void configureFromUrl() throws Exception {
		// Port 0 lets the system choose a free port, which getAddress reports when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/factorycast.properties", exchange -> {
			byte[] body = "server.host=plc\n".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/factorycast.properties";
			FCHMIConfig.configure(new URL(url));
			assertEquals("plc", FCHMIConfig.getProperty(FCHMIConfig.SERVER_HOST));
			// The server has no context for /missing and answers 404. The host from the previous
			// load disappears, so configure replaces settings rather than merging them.
			FCHMIConfig.configure(url.replace("/factorycast", "/missing"));
			assertNull(FCHMIConfig.getProperty(FCHMIConfig.SERVER_HOST));
			FCHMIConfig.configure(url);
			assertEquals("plc", FCHMIConfig.getProperty(FCHMIConfig.SERVER_HOST));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void missingFileLeavesDefaults() {
		FCHMIConfig.configure(new File(folder.getRoot(), "missing.properties").getPath());
		// Three entries remain, all defaults, since the file does not exist.
		assertEquals(3, FCHMIConfig.getProperties().size());
		assertEquals(FCHMIConfig.DEFAULT_FCHMI_ROOT, FCHMIConfig.getProperty(FCHMIConfig.FCHMI_ROOT));
	}

	@Test
	public void autoLoadListIsChangedAndSaved() throws Exception {
		FCHMIConfig.configure(file("services.noautoload=alarm;trend\n"));
		assertFalse(FCHMIConfig.isAutoLoad("alarm"));
		assertTrue(FCHMIConfig.isAutoLoad("report"));
		// Setting false appends report to the no-autoload list, and setting true removes alarm.
		// Each change saves the file that is loaded back before the final check.
		FCHMIConfig.setAutoLoad("report", false);
		FCHMIConfig.setAutoLoad("alarm", true);
		assertTrue(FCHMIConfig.isAutoLoad("alarm"));
		assertFalse(FCHMIConfig.isAutoLoad("report"));
		FCHMIConfig.configure(FCHMIConfig.CONFIG_FILE_LOCATION_PROPERTY);
		// alarm was removed and report appended after trend, giving "trend;report".
		assertEquals("trend;report", FCHMIConfig.getProperty(FCHMIConfig.SERVICES_NO_AUTOLOAD));
	}
}
