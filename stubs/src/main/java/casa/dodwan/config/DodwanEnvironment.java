// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the node's settings,
// read from the dodwan.host, dodwan.port and dodwan.peers system properties.
package casa.dodwan.config;

import java.io.File;
import java.net.InetAddress;

public class DodwanEnvironment {

	private static DodwanEnvironment instance_ = null;

	/** 0: no limit */
	public int max_payload_size = 0;

	/** not used: messages are never fragmented here */
	public int fragmentation_threshold = 0;

	/** 0: no limit */
	public int cache_capacity = 0;

	/** the node's name */
	public String host;

	/** the UDP port the node listens on; 0: no transmission */
	public int port;

	/** comma-separated host:port of the other nodes */
	public String peers;

	/** the node's dodwan.log, null: no log */
	public File log_file = null;

	private DodwanEnvironment() {
		host = System.getProperty("dodwan.host");
		if (host == null) {
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = "localhost";
			}
		}
		port = Integer.parseInt(System.getProperty("dodwan.port", "0"));
		peers = System.getProperty("dodwan.peers", "");
	}

	public static synchronized DodwanEnvironment getInstance() {
		if (instance_ == null) {
			instance_ = new DodwanEnvironment();
		}
		return instance_;
	}
}
