/*
 * Holds one process-wide Properties object that is loaded lazily on first read, or explicitly
 * through either configure overload from a path string or a URL. Loading tries the string as a URL
 * first and falls back to a local file, then setProperties fills in defaults for the root
 * directory and the two event-queue thresholds. Every getter and setter goes through
 * getProperties, so any access can trigger loading. setAutoLoad edits a semicolon-separated
 * exclusion list and then writes every property back to the default file.
 */
package com.zentevo.framework;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

public final class FCHMIConfig {
	/**
	 * Stays null until the first configure; each configure call replaces it with a fresh object,
	 * so values set earlier through setProperty are lost.
	 */
	private static Properties properties = null;
	// general configuration file related constants
	public static final String CONFIG_FILE_LOCATION_PROPERTY = "factorycast.properties";
	public static final String FCHMI_ROOT = "fchmi.root";
	public static final String USEDNS		= "fchmi.useDNS";
	public static final String AUTOSUBSCRIBE		= "fchmi.autosubscribe";	
	
	public static final String RETRY_SERVICES 		= "retry.services.numbers";
	public static final String FREQUENCY_RETRY 		= "retry.services.frequency";
	public static final String SERVER_PORT			= "server.port";
	public static final String SERVER_HOST			= "server.host";
	public static final String CLIENT_PORT			= "client.port";
	public static final String CODEREPOSITORY_DIRECTORY = "codeRepository.directory";
	
	public static final String EVENT_QUEUE_THRESHOLD_LOW  = "event.queue.threshold.low";
	public static final String EVENT_QUEUE_THRESHOLD_HIGHT = "event.queue.threshold.hight";
	public static final String EVENT_PERIOD_PUBLICATION = "event.period.publication";
	
	public static final String THREAD_CHANNEL_PRIORITY = "thread.channel.priority";
	public static final String THREAD_REMOTEPROPAGATE_PRIORITY = "thread.remotepropagate.priority";
	public static final String SERVICES_NO_AUTOLOAD = "services.noautoload";

	public static final String TYPE_HARDWARE = "hardware";
	public static final String HARDWARE_ETG = "ETG";
	public static final String MODBUSLITE_MOD = "modbuslite";
	
	// default values
	public static  final String DEFAULT_FCHMI_ROOT = ".";
	public static  final String DEFAULT_MIDDLEWARE_PORT = "6010";
	public static  final String DEFAULT_EVENT_QUEUE_THRESHOLD_LOW = "200";
	public static  final String DEFAULT_EVENT_QUEUE_THRESHOLD_HIGHT = "512";
	public static  final String DEFAULT_THREAD_MAXTHREAD = "10";
	public static  final String DEFAULT_THREAD_MAX_IDLE_TIME = "100";
	public static  final String DEFAULT_THREAD_DEBUG = "false";
	public static  final String DEFAULT_CONFIG_FILE_LOCATION = "factorycast.properties";
	/**
	 * The first call with no prior configure loads from the default location; later calls return
	 * the same object.
	 */
	public static Properties getProperties() {
		if (properties == null) {
			// this is our first access to the properties, force a configuration at default!
			configure(CONFIG_FILE_LOCATION_PROPERTY);
		}
		return properties;
	}
	
	public static String getProperty(String property) {
		return getProperties().getProperty(property);
	}

	// a service is auto-loaded unless it is listed in the "services.noautoload" property
	public static boolean isAutoLoad(String service) {
		String servicesNoAutoload = getProperty(FCHMIConfig.SERVICES_NO_AUTOLOAD);
		if (servicesNoAutoload == null)
			return true;
		// Splits on ';' or newline and matches exactly, with case counting. For example, with the
		// list "a;b", service "b" gives false and "B" gives true.
		StringTokenizer st = new StringTokenizer(servicesNoAutoload, ";\n");
		while (st.hasMoreTokens()) {
			String serviceTopic = st.nextToken();
			if (serviceTopic.equals(service))
				return false;
		}
		return true;
	}

	/**
	 * Enabling rebuilds the list without the service: "a;b" with ("a", true) becomes "b".
	 * Disabling appends it: "a;b" with ("c", false) becomes "a;b;c". Both paths then save the
	 * whole configuration.
	 */
	public static void setAutoLoad(String service, boolean autoload) {
		String servicesNoAutoload;
		String newServicesTopic;
		if (service == null)
			return;

		servicesNoAutoload = getProperty(FCHMIConfig.SERVICES_NO_AUTOLOAD);
		if (servicesNoAutoload != null) {
			StringTokenizer st = new StringTokenizer(servicesNoAutoload, ";\n");
			newServicesTopic = new String();
			while (st.hasMoreTokens()) {
				String serviceTopic = st.nextToken();
				if (serviceTopic.length() == 0)
					continue;
				if (serviceTopic.equals(service)) {
					if (autoload)
						continue;
					// The service is already excluded, so nothing changes and the file is not
					// rewritten.
					return;
				}
				if (autoload) {
					if (newServicesTopic.length() > 0)
						newServicesTopic += ";";
					newServicesTopic += serviceTopic;
				}
			}
			// When enabling, a service that was never listed still leads to the list being
			// rewritten and saved.
			if (autoload)
				setProperty(SERVICES_NO_AUTOLOAD, newServicesTopic);
			else {
				// Skips the separator when the stored list is empty, so the result does not start
				// with ';'.
				if (servicesNoAutoload.length() != 0)
					servicesNoAutoload += ";";
				servicesNoAutoload += service;
				setProperty(SERVICES_NO_AUTOLOAD, servicesNoAutoload);
			}
		} else
			if (!autoload)
				setProperty(SERVICES_NO_AUTOLOAD, service);

		// and save back to local disk
		save(CONFIG_FILE_LOCATION_PROPERTY, properties);

	}
	
	/**
	 * The default applies only when the key is absent; a key stored with an empty value returns
	 * that empty string.
	 */
	public static String getProperty(String property, String aDefault) {
		String result = getProperties().getProperty(property);
		if (result == null) {
			return aDefault;
		}
		return result;
	}
	
	public static void setProperty(String key, String value) {
		getProperties().put(key, value);
	}
	
	private static void setProperties() {
		// Each line keeps a loaded value and stores the default only if the key is missing, so
		// after configure these three keys are never null.
		properties.put(FCHMI_ROOT, properties.getProperty(FCHMI_ROOT, DEFAULT_FCHMI_ROOT));
		properties.put(EVENT_QUEUE_THRESHOLD_LOW, properties.getProperty(EVENT_QUEUE_THRESHOLD_LOW, DEFAULT_EVENT_QUEUE_THRESHOLD_LOW));
		properties.put(EVENT_QUEUE_THRESHOLD_HIGHT, properties.getProperty(EVENT_QUEUE_THRESHOLD_HIGHT, DEFAULT_EVENT_QUEUE_THRESHOLD_HIGHT));
	}
	
	// initialise configuration from a configuration file loaded from file system
	public static void configure(String aConfigFileName) {
		properties = new Properties();
		loadConfigFile(aConfigFileName, properties);	
		setProperties();
	}
	
	// initialise configuration from a configuration file loaded from network (designed for applet)
	public static void configure(URL configURL) {
		properties = new Properties();
		loadConfigFile(configURL, properties);
		setProperties();
	}
	
	private static boolean loadConfigFile(String configFile, Properties properties) {
		InputStream in = null;
		try {
			try {
				// try to load configuration from a location
				loadConfigFile(new URL(configFile), properties);
			} catch (MalformedURLException e) {
				// not a URL, load it as a local file
				in = new FileInputStream(configFile);
			}
		} catch (IOException ex) {
			// Reached when the URL fetch or the file open fails with an IOException. The error is
			// only logged, and the defaults are still applied by configure.
			System.err.println("CMW: could not load configuration file " + configFile);
		}
		if (in != null) {
			try{
				properties.load(in);
				in.close();
				return true;
			} catch (IOException ex) {
				System.err.println("CMW: could not load configuration file " + configFile);
				return false;
			}
		}
		return false;
	}

	private static boolean loadConfigFile(URL configFile, Properties properties) {
		InputStream in = null;
		HttpURLConnection httpURLConnection = null;
		try {
			// The cast assumes the URL uses the http or https protocol.
			httpURLConnection = (HttpURLConnection) configFile.openConnection();
	    	in = httpURLConnection.getInputStream();
		}
		catch (MalformedURLException e) {
			System.err.println("CMW: could not load configuration file " + configFile);
		}
		catch (IOException e) {
			System.err.println("CMW: could not load configuration file " + configFile);
		}
	
		if (in != null) {
			try {
				properties.load(in);
				return true;
			} catch (IOException ex) {
				System.err.println("CMW: could not load configuration file " + configFile);
				return false;
			} finally {
				try {
					if (in != null)
						in.close();
		    	    if (httpURLConnection != null) {
		    	    	httpURLConnection.disconnect();
		    	    	httpURLConnection = null;
		    	        System.gc();
		    	    }
				} catch (Exception e) {
				}
			}
		} else {
			return false;	
		}
	}	
	
	/**
	 * Overwrites the target file with the given properties and an empty header comment. Any
	 * failure is only logged, not thrown.
	 */
	public static void save(String aLocation, Properties aProperties) {
		try {
			FileOutputStream out = new FileOutputStream(aLocation); 
			aProperties.save(out,"");
			out.close();
		} catch (Exception e) {
			System.err.println("CMW: can't save config file "+e.getMessage());
		}
	}
	
	public static void putIpAddressForApplet(String aHost) {
		// Changes only the in-memory value. Nothing is saved until a later save call.
		setProperty(SERVER_HOST, aHost);
	}

}
