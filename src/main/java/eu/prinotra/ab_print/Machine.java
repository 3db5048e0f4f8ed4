/*
 * Describes the host machine: a persistent UUID, the operating system name and version, and the
 * sorted hardware addresses of its network interfaces. getInstance lazily builds one shared
 * instance from the user preferences node of Main's package. save writes the UUID back so that
 * later runs reuse the same ID.
 */
package eu.prinotra.ab_print;

import java.lang.invoke.MethodHandles;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Machine {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static Machine instance;

	public String uuid;
	public String os;
	public List<String> mac;

	Machine() {
	}

	private Machine(Preferences prefs) {
		// A fresh random UUID is used only when none was stored, and it is not persisted unless
		// save is called.
		this.uuid = prefs.get("machineUUID", UUID.randomUUID().toString());
		this.os = System.getProperty("os.name") + " " + System.getProperty("os.version");
		this.mac = new ArrayList<>();
		try {
			for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] bytes = net.getHardwareAddress();
				// Interfaces without a hardware address return null and are skipped.
				if (bytes == null) {
					continue;
				}
				this.mac.add(macToString(bytes));
			}
		} catch (Exception e) {
			logger.error("getting network interfaces", e);
		}
		Collections.sort(this.mac);
	}

	public static Machine getInstance() {
		if (instance == null) {
			Preferences prefs = Preferences.userNodeForPackage(Main.class);
			instance = new Machine(prefs);
		}
		return instance;
	}

	public void save(Preferences prefs) {
		prefs.put("machineUUID", this.uuid);
		try {
			prefs.flush();
		} catch (Exception e) {
			logger.error("persising machine UUID", e);
		}
	}

	private static String macToString(byte[] mac) {
		List<String> list = new ArrayList<>();
		for (byte b : mac) {
			// Each byte becomes two lowercase hex digits, and %02x prints a negative byte as its
			// unsigned value, so -1 becomes ff.
			list.add(String.format("%02x", b));
		}
		return String.join(":", list);
	}

}
