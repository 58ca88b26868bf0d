/*
 * Loads settings from the file named by args[0], prints three of them, and shows the autoload flag
 * of service args[1] before and after turning it off. It then opens a JDBC connection to args[2]
 * and prints the database product name.
 */
import java.sql.Connection;
import java.sql.DriverManager;

import com.zentevo.framework.FCHMIConfig;

// Example: java ... example/Example.java <configuration file> <service> <JDBC URL> (see README.md)
public class Example {
	public static void main(String[] args) throws Exception {
		FCHMIConfig.configure(args[0]);
		System.out.println(FCHMIConfig.FCHMI_ROOT + " = " + FCHMIConfig.getProperty(FCHMIConfig.FCHMI_ROOT));
		System.out.println(FCHMIConfig.SERVER_PORT + " = " + FCHMIConfig.getProperty(FCHMIConfig.SERVER_PORT));
		System.out.println(FCHMIConfig.EVENT_QUEUE_THRESHOLD_HIGHT + " = " + FCHMIConfig.getProperty(FCHMIConfig.EVENT_QUEUE_THRESHOLD_HIGHT));
		System.out.println("autoload " + args[1] + ": " + FCHMIConfig.isAutoLoad(args[1]));
		// Turning autoload off also saves factorycast.properties (see FCHMIConfigTest), so running
		// the example writes that file.
		FCHMIConfig.setAutoLoad(args[1], false);
		System.out.println("autoload " + args[1] + ": " + FCHMIConfig.isAutoLoad(args[1]));

		// With a log stream set, DriverManager reports which driver made the connection.
		DriverManager.setLogStream(System.out);
		try (Connection connection = DriverManager.getConnection(args[2])) {
			System.out.println(connection.getMetaData().getDatabaseProductName());
		}
	}
}
