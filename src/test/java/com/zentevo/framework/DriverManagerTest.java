/*
 * Tests the project's DriverManager against the H2 driver preloaded through jdbc.drivers. The
 * tests cover connecting and logging, and failing with SQLState 08001 when no driver accepts a
 * URL. They check that a driver's own error comes back unchanged, that a driver can be
 * deregistered and registered again, and that drivers from a class loader the caller cannot see
 * stay hidden. All tests share that one registered H2 instance. Each test that deregisters it
 * registers it again in a finally block, or later tests could not connect at all.
 */
package com.zentevo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.Test;

// runs with the project's DriverManager patched into java.sql and -Djdbc.drivers=org.h2.Driver (see pom.xml);
// the tests never load H2 through their own class loader, so that only the preload of jdbc.drivers does
public class DriverManagerTest {
	private static final String URL = "jdbc:h2:mem:test";

	/**
	 * Passes only when getConnection throws and the SQLState matches, e.g. 08001 for a URL that no
	 * registered driver accepts.
	 */
	private static void assertConnectFails(String url, String sqlState) {
		try {
			DriverManager.getConnection(url);
			fail("connected to " + url);
		} catch (SQLException e) {
			assertEquals(sqlState, e.getSQLState());
		}
	}

	@Test
	public void preloadedDriverConnectsAndLogs() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes each log line reach the buffer before it is read. Resetting the stream
		// to null in finally stops later tests from logging into it.
		DriverManager.setLogStream(new PrintStream(log, true));
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		} finally {
			DriverManager.setLogStream(null);
		}
		assertTrue(log.toString(), log.toString().contains("JDBC DriverManager:  Connection established using org.h2.Driver"));
	}

	@Test
	public void noSuitableDriverOrFailingDriver() {
		assertConnectFails("jdbc:nosuch:test", "08001");
		try {
			DriverManager.getDriver("jdbc:nosuch:test");
			fail("found a driver for jdbc:nosuch:test");
		} catch (SQLException expected) {
		}
		// H2 accepts the URL and refuses the setting: its own error comes back (90113: unsupported setting)
		assertConnectFails(URL + ";NO_SUCH_SETTING=1", "90113");
	}

	@Test
	public void deregisterThenRegisterAgain() throws Exception {
		// The instance found here must be the one registered again, since the test never loads H2
		// through its own loader.
		Driver h2 = DriverManager.getDriver(URL);
		DriverManager.deregisterDriver(h2);
		try {
			assertConnectFails(URL, "08001");
		} finally {
			DriverManager.registerDriver(h2);
		}
		DriverManager.getConnection(URL).close();
	}

	@Test
	public void driverOfAnotherClassLoaderIsNotVisible() throws Exception {
		Driver h2 = DriverManager.getDriver(URL);
		URL jar = h2.getClass().getProtectionDomain().getCodeSource().getLocation();
		// The parent is the platform loader, not the application loader, so this loader defines
		// org.h2.Driver anew instead of delegating to the class the test sees.
		try (URLClassLoader other = new URLClassLoader(new URL[] { jar }, ClassLoader.getPlatformClassLoader())) {
			// loading H2 again registers a second org.h2.Driver, from the other loader
			Driver foreign = (Driver) Class.forName("org.h2.Driver", true, other).getMethod("load").invoke(null);
			// The foreign driver is registered yet absent from getDrivers for this caller, and
			// deregistering it throws SecurityException.
			assertTrue(Collections.list(DriverManager.getDrivers()).contains(h2));
			assertFalse(Collections.list(DriverManager.getDrivers()).contains(foreign));
			try {
				DriverManager.deregisterDriver(foreign);
				fail("deregistered a driver the caller cannot see");
			} catch (SecurityException expected) {
			}
			DriverManager.deregisterDriver(h2);
			try {
				assertConnectFails(URL, "08001");
			} finally {
				DriverManager.registerDriver(h2);
			}
		}
	}
}
