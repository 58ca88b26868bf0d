package java.sql;

import com.ibm.oti.vm.VM;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Registry of JDBC drivers. Every lookup only considers drivers whose class resolves to the same
 * Class through the caller's class loader.
 */
public class DriverManager {

	// List of Drivers that have successfully been loaded by the DriverManager
	private static Vector drivers = new Vector();

	// Log stream
	private static PrintStream logStream = null;

	// Log writer
	private static PrintWriter logWriter = null;

	// Login timeout for establishing a connection
	private static int loginTimeout = 0;

	/**
	 * SQLState attached only to the "Driver not found" exception. getDriver's exception carries
	 * none.
	 */
	private static final String ERR_CONN = "08001";

	/*
	 * The static initializer pre-loads the drivers listed in the
	 * "jdbc.drivers" system property.
	 */
	static {
		// Runs at class initialisation, so drivers named in jdbc.drivers are loaded before any
		// lookup.
		preloadDrivers();
	}

	/**
	 * A ':' is appended so the last name is terminated. "a.B:c.D" loads a.B, then c.D, and stops
	 * when the remainder "" has no ':'. An empty entry gives posDelim 0 and ends the loop, so in
	 * "a::b" the class b is never loaded.
	 */
	private static void preloadDrivers() {
		// Declare local vars
		String driverList;
		int posDelim = -1;

		// -- Obtain the "jdbc.drivers" property and search through
		// -- the list of delimited driver classes, loading each
		driverList = System.getProperty("jdbc.drivers", null);
		if (driverList != null)
			posDelim = (driverList += ":").indexOf(':');

		// During class initialisation logWriter is still null, so these messages are not printed.
		println("JDBC DriverManager:  jdbc.drivers" + driverList);
		while (posDelim > 0) {
			// Extract the next driver class name
			String driver = driverList.substring(0, posDelim);

			// Attempt to load the driver
			try {
				println("JDBC DriverManager:  loading " + driver);
				// initialize=true runs the driver's static initialiser, which is where a JDBC
				// driver registers itself.
				Class.forName(driver, true, ClassLoader.getSystemClassLoader());
			} catch (ClassNotFoundException e) {
				println("JDBC DriverManager:  fail loading " + driver);
			}

			// Search for the next driver class
			driverList = driverList.substring(posDelim + 1);
			posDelim = driverList.indexOf(':');
		}
	}

	/**
	 * Unused Constructor.
	 */
	private DriverManager() {
	}

	/**
	 * This method attempts to establish a connection to the specified database
	 * Url. The java.util.Properties argument can be used for driver-specific
	 * connection-information.
	 * <p>
	 * 
	 * The DriverManager will attempt to select an appropriate Driver from the
	 * list of Drivers currently registered with it. The first registered
	 * Driver that returns a connection is used.
	 * <P>
	 * 
	 * @param url
	 *            connection Url
	 * @param info
	 *            driver-specific connection information
	 * @return new Connection object
	 * @exception SQLException
	 *                if no driver is selected, or an error occurs while
	 *                attempting to establish a connection
	 * @see #registerDriver
	 * @see #deregisterDriver
	 */
	public synchronized static Connection getConnection(String url, Properties info) throws SQLException {
		return getConnection(url, info, VM.callerClassLoader());
	}

	/**
	 * This method attempts to establish a connection to the specified database
	 * Url. The provided String arguments can including the user name and
	 * password to be used to specify driver-specific connection-information.
	 * <p>
	 * 
	 * The DriverManager will attempt to select an appropriate Driver from the
	 * list of Drivers currently registered with it. The first registered
	 * Driver that returns a connection is used.
	 * <P>
	 * 
	 * @param url
	 *            connection Url
	 * @param user
	 *            user-name
	 * @param password
	 *            user-password
	 * @return new Connection object
	 * @exception SQLException
	 *                if no driver is selected, or an error occurs while
	 *                attempting to establish a connection
	 * @see #registerDriver
	 * @see #deregisterDriver
	 */
	public synchronized static Connection getConnection(String url, String user, String password)
			throws SQLException {
		// Declare local vars
		Properties info = new Properties();

		// Add user and password information to the connection
		// properties
		if (user != null)
			info.put("user", user);
		// Null user or password is left out rather than stored, because Properties rejects null
		// values.
		if (password != null)
			info.put("password", password);

		// Get the connection
		return getConnection(url, info, VM.callerClassLoader());
	}

	/**
	 * This method attempts to establish a connection to the specified database
	 * Url with empty connection properties.
	 * <p>
	 * 
	 * The DriverManager will attempt to select an appropriate Driver from the
	 * list of Drivers currently registered with it. The first registered
	 * Driver that returns a connection is used.
	 * <P>
	 * 
	 * @see #registerDriver
	 * @see #deregisterDriver
	 * @exception SQLException
	 *                if no driver is selected, or an error occurs while
	 *                attempting to establish a connection
	 * 
	 * @param url
	 * 
	 * @return the Connection object of the underlying driver class for the
	 *         specified url
	 */
	public synchronized static Connection getConnection(String url) throws SQLException {
		return getConnection(url, new Properties(), VM.callerClassLoader());
	}

	/*
	 **
	 * Identifies the appropriate Driver for a database connection, given the
	 * database Url as a <code>String</code>.
	 * <p>
	 * 
	 * @param url
	 *            the database Url <code>String</code>
	 * @exception SQLException
	 *                if no appropriate driver is found
	 * @return identified Driver instance
	 */
	public static Driver getDriver(String url) throws SQLException {
		// Declare local vars
		ClassLoader invokerCL = VM.callerClassLoader();
		// Returns the first visible driver that accepts the url. An SQLException from acceptsURL
		// is treated as "no". A null url always ends in the exception.
		int size = drivers.size();

		// Search for the appropriate Driver
		if (url != null)
			for (int i = 0; i < size; i++) {
				// Obtain the next Driver
				Driver driver = (Driver) drivers.elementAt(i);
				if (checkCallerClass(invokerCL, driver))
					// Determine if the Driver accepts the url of
					// the given database server
					try {
						if (driver.acceptsURL(url))
							return driver;
					} catch (SQLException e) {
					}
			}

		// No suitable JDBC Driver Url
		println("JDBC DriverManager:  No suitable driver for " + url);
		throw new SQLException("JDBC DriverManager:  No suitable driver for " + url);
	}

	/**
	 * This method attempts to establish a connection to the specified database
	 * Url. The java.util.Properties argument can be used for driver-specific
	 * connection-information. Only the drivers visible to the specified class
	 * loader are tried.
	 * <p>
	 * 
	 * The DriverManager will attempt to select an appropriate Driver from the
	 * list of Drivers currently registered with it. The first registered
	 * Driver that returns a connection is used.
	 * <P>
	 * 
	 * @param url
	 *            connection Url
	 * @param info
	 *            driver-specific connection information properties
	 * @param invokerCL
	 *            the ClassLoader of the caller
	 * @return new Connection object
	 * @exception SQLException
	 *                if no driver is selected, or an error occurs while
	 *                attempting to establish a connection
	 * @see #registerDriver
	 * @see #deregisterDriver
	 */
	private synchronized static Connection getConnection(String url, Properties info, ClassLoader invokerCL)
			throws SQLException {
		int size = drivers.size();
		SQLException rex = null;

		// Attempt to establish a connection with the correct
		// JDBC Driver for the given database Url
		if (url != null)
			for (int i = 0; i < size; i++) {
				// Obtain the next Driver
				Driver driver = (Driver) drivers.elementAt(i);
				// Drivers the caller's loader cannot resolve to the same Class are skipped, not
				// reported as errors.
				if (!checkCallerClass(invokerCL, driver))
					continue;
				try {
					// Only attempt a connection if the Driver accepts the url
					// of the given database server
					if (driver.acceptsURL(url)) {
						// Attempt to connect
						Connection c = driver.connect(url, info);
						// A null connection means the driver declined, so the search goes on to
						// the next driver.
						if (c != null) {
							// Driver returned a valid connection
							println("JDBC DriverManager:  Connection established using " + driver.getClass().getName());
							return c;
						}
					}
				} catch (SQLException e) {
					// If unable to load the driver/establish
					// a connection, continue to the next Driver;
					// the first failure is rethrown if no driver succeeds
					if (rex == null)
						rex = e;
				}
			}
		// The first driver failure is rethrown in preference to "not found". ERR_CONN is used only
		// when no driver raised an error.
		if (rex != null)
			throw rex;
		// No acceptable driver found
		println("JDBC DriverManager:  Driver not found: " + url);
		throw new SQLException("Driver not found: " + url, ERR_CONN);
	}

	/**
	 * This method adds an SQL Driver to the list of registered drivers.
	 * <P>
	 * This method is used by Driver objects to register themselves with the
	 * DriverManager at load-time.
	 * <P>
	 * 
	 * @param driver
	 *            the <code>Driver</code> object to be registered
	 * @see java.sql.Driver
	 */
	public synchronized static void registerDriver(Driver driver) throws SQLException {
		// Register the SQL Driver
		drivers.addElement(driver);
	}

	/**
	 * This method removes the specified <code>Driver</code> from the list of
	 * registered drivers
	 * <p>
	 * 
	 * @param driver
	 *            Driver to be removed
	 * @exception SecurityException
	 *                if the caller cannot see the specified driver
	 * @see java.sql.Driver
	 */
	public synchronized static void deregisterDriver(Driver driver) throws SQLException {
		// Declare local vars
		ClassLoader invokerCL = VM.callerClassLoader();
		// Matching is by identity, and only the first occurrence is removed. registerDriver
		// accepts duplicates, so a driver registered twice needs two calls. An unknown driver is
		// ignored silently.
		int i, size = drivers.size();

		// Search for the desired driver
		for (i = 0; i < size; i++) {
			Driver d = (Driver) drivers.elementAt(i);
			if (d == driver)
				break;
		}
		if (i < size) {
			// If this driver does not belong to us then they do
			// not have the authority to remove it
			if (!checkCallerClass(invokerCL, driver))
				throw new SecurityException("Not authorized to deregister");

			// Deregister the driver
			drivers.removeElementAt(i);
		}
	}

	/**
	 * Returns an Enumeration of all the currently registered Drivers the caller
	 * can "see", based on the visibility of the caller and the
	 * ClassLoader(s)used to load the drivers.
	 * <p>
	 * 
	 * @return an Enumeration of currently registered Drivers
	 */
	public static Enumeration getDrivers() {
		// Declare local vars
		ClassLoader invokerCL = VM.callerClassLoader();
		// A copy is returned, so later register or deregister calls do not change an enumeration
		// already handed out.
		Vector validDrivers = new Vector();
		int size = drivers.size();

		// Select all drivers that can be seen by an invoker
		for (int i = 0; i < size; i++) {
			// Obtain the next driver
			Driver driver = (Driver) drivers.elementAt(i);

			// Add the driver to the list if it can be seen
			if (checkCallerClass(invokerCL, driver))
				validDrivers.addElement(driver);
		}
		return validDrivers.elements();
	}

	/**
	 * Sets maximum log-in timeout (seconds).
	 * <p>
	 * 
	 * @param seconds
	 *            number of seconds before a connection attempt times-out.
	 */
	public static void setLoginTimeout(int seconds) {
		// The value is only stored here. Nothing in this class applies it to connect calls.
		loginTimeout = seconds;
	}

	/*
	 **
	 * Obtains maximum log-in timeout (seconds).
	 * <p>
	 * 
	 * @return int number of seconds before a connection attempt times-out.
	 */
	public static int getLoginTimeout() {
		return loginTimeout;
	}

	/**
	 * Sets stream where JDBC messages are written.
	 * <p>
	 * 
	 * @param out
	 *            stream where JDBC messages are written.
	 */
	public static void setLogStream(PrintStream out) {
		// messages are written through a PrintWriter wrapping the stream
		logWriter = out != null ? new PrintWriter(out) : null;
		// Both fields are kept in step. setLogWriter, by contrast, clears logStream.
		logStream = out;
	}

	/*
	 **
	 * Fetches stream where JDBC messages are written.
	 * <p>
	 * 
	 * @return PrintStream stream where JDBC messages are written.
	 */
	public static PrintStream getLogStream() {
		return logStream;
	}

	public static PrintWriter getLogWriter() {
		return logWriter;
	}

	public static void setLogWriter(PrintWriter out) {
		logWriter = out;
		logStream = null;
	}

	/**
	 * Prints text to the writer where JDBC messages are written, for debugging
	 * purposes. No text is printed if this writer is null.
	 * <p>
	 * 
	 * @param message
	 *            text line to print to the writer where JDBC messages are
	 *            written
	 */
	public static void println(String message) {
		if (logWriter != null) {
			logWriter.println(message);
			// Flushed after every message so output is not held in a buffer.
			logWriter.flush();
		}
	}

	/**
	 * Determine if the driver is valid for the caller. If the driver belongs to
	 * a class loader that caller is associated with then the driver is valid.
	 * <p>
	 * 
	 * @param invokerCL
	 *            the ClassLoader of the caller
	 * @param driver
	 *            the specified Driver
	 * @return true if the caller can see the driver else false
	 */
	private static boolean checkCallerClass(ClassLoader invokerCL, Driver driver) {
		try {
			// Determine if the caller can see the Driver
			Class driverClass = driver.getClass();
			// The caller sees the driver only if its loader resolves the name to this very Class.
			// Any Throwable, including a null driver, counts as not visible.
			Class clazz = Class.forName(driverClass.getName(), true, invokerCL);
			if (clazz == driverClass)
				return true;
		} catch (Throwable e) {
		}
		return false;
	}
}
