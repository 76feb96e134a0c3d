/*
 * Runs as a background thread that connects to an entitlements server and then keeps rebuilding a
 * static snapshot of applications whose names start with "iwt". Each cached entry holds the
 * application's function names and the URIs served by the configured portal web server. run()
 * first tries to connect up to three times. Each refresh cycle fills a fresh Vector and publishes
 * it only if the cycle hit no fatal error, then sleeps. getApplicationCache() blocks callers until
 * the first snapshot is published, or throws once the initial connection has failed.
 */
package zenvatia.portalserver.iplanet.authorization;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import zenvatia.api.client.APIServerProxy;
import zenvatia.api.client.BadArgumentException;
import zenvatia.api.client.IAPIObject;
import zenvatia.api.client.IApplication;
import zenvatia.api.client.IApplicationFunction;
import zenvatia.api.client.IApplicationURL;
import zenvatia.api.client.IName;
import zenvatia.api.client.ISparseData;
import zenvatia.api.client.IWebServer;
import zenvatia.portalserver.iplanet.common.CommonUtils;
import zenvatia.portalserver.iplanet.exception.PropertyException;

public class ApplicationCache extends Thread {
	/**
	 * Snapshot read by getApplicationCache(); it is replaced as a whole rather than edited in
	 * place, so an Enumeration already handed out stays on the Vector it started from.
	 */
	private static Vector applicationCache = new Vector();
	/**
	 * Refresh interval in milliseconds, used by Thread.sleep in run(); the default 600000 is ten
	 * minutes.
	 */
	private static long sleepTime = 600000L;
	/**
	 * Set to true after the first successful publish and never reset, so from then on
	 * getApplicationCache() returns without waiting.
	 */
	private static volatile boolean done = false;
	/**
	 * Set only when all three initial connection attempts fail; it turns waiting readers' polling
	 * into an IllegalStateException.
	 */
	private static volatile boolean connectionFailed = false;
	private static boolean debug = false;
	/**
	 * Compared case-insensitively with each URI's web server name; only matching URIs are cached,
	 * and a null value matches none.
	 */
	private static String portalWebServer = null;

	/**
	 * Writes the shared static settings, so constructing another instance overwrites them for all.
	 * On a PropertyException, debug and sleepTime fall back to defaults, while portalWebServer
	 * keeps whatever was read before the failure.
	 */
	public ApplicationCache() {
		try {
			ApplicationCache.portalWebServer = CommonUtils.getStringProperty("securecontrol.integration.portal.portalserver");
			ApplicationCache.debug = CommonUtils.getBooleanProperty("securecontrol.integration.portal.debug");
			ApplicationCache.sleepTime = CommonUtils.getIntProperty("securecontrol.integration.portal.refreshtime");
		} catch (PropertyException e) {
			logMessage("Error retrieving the required properties: " + e.getMessage());
			e.printStackTrace();
			ApplicationCache.debug = false;
			ApplicationCache.sleepTime = 600000L;
		}
	}

	/**
	 * Connects once for the thread's lifetime, then loops forever over refresh cycles; the only
	 * exit is the failed connection at the start.
	 */
	public void run() {
		int tries = 0;
		boolean loop = false;
		boolean fatalException = false;

		APIServerProxy apiProxy = null;

		// The argument is false on the first attempt and true on each retry. Three failures in a
		// row leave loop true and tries at 3.
		do {
			loop = false;
			try {
				apiProxy = CommonUtils.getEntitlementsConnection(tries != 0);
			} catch (Exception e) {
				logMessage("Error connecting to entitlements server: " + e.getMessage());
				e.printStackTrace();
				loop = true;
				++tries;
			}
		} while ((loop) && (tries < 3));

		// Reached only when the third attempt also failed; the thread ends and readers stop
		// waiting for a snapshot that will never come.
		if ((loop) && (tries > 2)) {
			logMessage("Unabled to connect to Entitlements server. Tried " + tries + " times");
			connectionFailed = true;
			return;
		}

		// One pass is one refresh cycle; results go into tempCache first, so readers never see a
		// half-built list.
		while (true) {

			fatalException = false;
			Vector tempCache = new Vector();

			IAPIObject[] applications = null;
			int numApplications = 0;
			tries = 0;

			// BadArgumentException or ArrayIndexOutOfBoundsException from getByRange is treated as
			// the list changing mid-call and retried, up to three attempts, with a fresh
			// getApplications() each time; any other failure is fatal.
			do {
				loop = false;

				logMessage("Retrieving applications");

				ISparseData sparseApplications = apiProxy.getApplications();

				try {
					numApplications = sparseApplications.size();
				} catch (Exception e) {
					fatalException = true;
					logMessage("Error retrieveing the number of applications: " + e.getMessage());
					e.printStackTrace();
					numApplications = 0;
				}

				logMessage("Total number of applications: " + numApplications);

				// Zero applications is not an error: the cycle goes on to publish an empty cache.
				if (numApplications < 1) {
					logMessage("No applications. Application cache is empty.");
				} else {
					logMessage("Retrieving all the applications from [1] to [" + numApplications + "]");
					try {
						// Requests indices 0 through numApplications - 1; for example, 5
						// applications give getByRange(0, 4).
						applications = sparseApplications.getByRange(0, numApplications - 1);
					} catch (BadArgumentException bae) {
						logMessage("Applications were modified during the call. Retrying for " + (tries + 1)
								+ "th time");
						bae.printStackTrace();
						loop = true;
						++tries;
					} catch (ArrayIndexOutOfBoundsException aioobe) {
						logMessage("Applications were modified during the call. Retrying for " + (tries + 1)
								+ "th time");
						aioobe.printStackTrace();
						loop = true;
						++tries;
					} catch (Exception generalException) {
						fatalException = true;
						logMessage("Fatal error retrieving all applications: " + generalException.getMessage());
						generalException.printStackTrace();
						numApplications = 0;
						break;
					}
				}

			} while ((loop) && (tries < 3));

			// Start a new refresh cycle right away
			fatalException |= loop;
			// The previous snapshot stays published, since setApplicationCache is never reached in
			// this case.
			if (fatalException) {
				continue;
			}

			for (int i = 0; i < numApplications; i++) {

				// A collection is created for every application, but it reaches tempCache only if
				// the name has the prefix and its functions and URIs load without error.
				ApplicationCollection applicationCollection = new ApplicationCollection();

				logMessage("Getting individual application: " + (i + 1));

				IApplication application = (IApplication) applications[i];

				String applicationName = ((IName) application).getName();

				logMessage("Application name is: " + applicationName);

				// The prefix test is case-sensitive; "IWT..." is skipped.
				if (applicationName.startsWith("iwt")) {

					logMessage("Creating new application collection object and adding the application");

					applicationCollection.setName(applicationName);

					IAPIObject[] functions = null;
					int numFunctions = 0;
					tries = 0;

					// Same retry policy as for applications, fetching a fresh
					// getApplicationFunctions() on each attempt.
					do {

						loop = false;

						logMessage("Retrieving application functions associated with application name: "
								+ applicationName);

						ISparseData sparseFunctions = application.getApplicationFunctions();

						try {
							numFunctions = sparseFunctions.size();
						} catch (Exception e) {
							fatalException = true;
							logMessage("Error retrieving the number of application functions for application: "
									+ applicationName);
							logMessage(e.getMessage());
							e.printStackTrace();
							break;
						}

						logMessage("Number of application functions: " + numFunctions);

						if (numFunctions < 1) {
							logMessage("No application functions associated with application: " + applicationName);
						} else {
							try {
								functions = sparseFunctions.getByRange(0, numFunctions - 1);
							} catch (BadArgumentException bae) {
								logMessage("Applications functions were modified during the call. Retrying for "
										+ (tries + 1) + "th time");
								loop = true;
								++tries;
							} catch (ArrayIndexOutOfBoundsException aioobe) {
								logMessage("Application functions were modified during the call. Retrying for "
										+ (tries + 1) + "th time");
								loop = true;
								++tries;
							} catch (Exception generalException) {
								fatalException = true;
								logMessage("Error retrieving the application functions for application: "
										+ applicationName);
								logMessage(generalException.getMessage());
								generalException.printStackTrace();
								break;
							}
						}
					} while ((loop) && (tries < 3));

					fatalException |= loop;
					// break leaves the application loop; the check at the end of the cycle then
					// skips publishing, and the outer loop starts a new cycle at once.
					if (fatalException) {
						break;
					}

					// Names are added in the order returned; null or empty names are dropped by
					// addApplicationFunction.
					for (int j = 0; j < numFunctions; j++) {
						logMessage("Getting individual application function: " + (j + 1));
						IApplicationFunction applicationFunction = (IApplicationFunction) functions[j];

						String functionName = ((IName) applicationFunction).getName();

						logMessage("Got application function: " + functionName + ", adding to cache");

						applicationCollection.addApplicationFunction(functionName);
					}

					IAPIObject[] applicationURIs = null;
					int numURIs = 0;
					tries = 0;

					// Same retry policy again, using a fresh getApplicationURLs() on each attempt.
					do {

						loop = false;
						logMessage("Retrieving application URIs associated with application name: " + applicationName);

						ISparseData sparseURIs = application.getApplicationURLs();

						try {
							numURIs = sparseURIs.size();
						} catch (Exception e) {
							fatalException = true;
							logMessage("Error retrieving the number of application URIs for application: "
									+ applicationName);
							logMessage(e.getMessage());
							e.printStackTrace();
							break;
						}

						logMessage("Number of application URIs: " + numURIs);

						if (numURIs < 1) {
							logMessage("No URIs associated with application: " + applicationName);
						} else {
							try {
								applicationURIs = sparseURIs.getByRange(0, numURIs - 1);
							} catch (BadArgumentException bae) {
								logMessage("Applications URIs were modified during the call. Retrying for "
										+ (tries + 1) + "th time");
								loop = true;
								++tries;
							} catch (ArrayIndexOutOfBoundsException aioobe) {
								logMessage("Application URIs were modified during the call. Retrying for " + (tries + 1)
										+ "th time");
								loop = true;
								++tries;
							} catch (Exception generalException) {
								fatalException = true;
								logMessage("Error retrieving the number of application URIs for application: "
										+ applicationName);
								logMessage(generalException.getMessage());
								generalException.printStackTrace();
								break;
							}
						}

					} while ((loop) && (tries < 3));

					fatalException |= loop;
					if (fatalException) {
						break;
					}

					for (int j = 0; j < numURIs; j++) {
						logMessage("Getting individual application URI: " + (j + 1));
						IApplicationURL applicationURI = (IApplicationURL) applicationURIs[j];

						String uri = applicationURI.getURI();

						logMessage("Application URI: " + uri);

						IWebServer webServer = null;

						try {
							// A failure here breaks only the URI loop; the check after the loop
							// then aborts the whole cycle.
							webServer = applicationURI.getWebServer();
						} catch (Exception e) {
							fatalException = true;
							logMessage("Error retrieving the web server information for URI: " + uri);
							logMessage(e.getMessage());
							e.printStackTrace();
							break;
						}

						String webServerName = ((IName) webServer).getName();

						logMessage("Web server with which the URI is associated to: " + webServerName);

						// For example, a server named "Portal1" matches a configured "portal1".
						if (!webServerName.equalsIgnoreCase(portalWebServer)) {
							logMessage("URI not associated with portal server. Skipping");
						} else {
							logMessage("Adding URI and web server information to the caches");
							applicationCollection.addApplicationURIAndWebServer(uri, webServerName);
						}
					}

					if (fatalException) {
						break;
					}

					// Added only once both functions and URIs have loaded, so an application with
					// no portal URIs is still cached.
					tempCache.add(applicationCollection);

				} else {
					logMessage("Application does not look like a portal application. Skipping");
				}
			}

			// Publishing, setting done and sleeping happen only on success; after a fatal error
			// the next cycle starts without any sleep.
			if (!fatalException) {
				setApplicationCache(tempCache);
				logMessage("Done with updating the cache");
				done = true;
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException ie) {
					// An interrupt only ends the sleep early, and the next refresh cycle follows.
					logMessage("Some one woke me up while I was sleeping: " + ie.getMessage());
					ie.printStackTrace();
				}
			}
		}
	}

	/**
	 * Swaps the reference in one assignment instead of changing the current Vector.
	 */
	private static void setApplicationCache(Vector _applicationCache) {
		applicationCache = _applicationCache;
	}

	/**
	 * Polls once a second until done; an interrupt is ignored and polling continues. The
	 * Enumeration covers whichever snapshot is current at return.
	 */
	public static Enumeration getApplicationCache() {

		while (!done) {
			if (connectionFailed) {
				throw new IllegalStateException("Unable to connect to Entitlements server");
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// Keep going...
			}
		}
		return applicationCache.elements();
	}

	/**
	 * Writes a timestamped line to standard output; the debug flag is not consulted.
	 */
	private static void logMessage(String message) {
		System.out.println((new Date()) + " - <ApplicationCache>: " + message);
	}
}
