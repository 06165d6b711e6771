/*
 * Keeps a list of ServerConnection entries keyed by the value each returns from getPort(), and
 * lets callers test, flag, configure and disconnect an entry by that id. Every lookup goes through
 * findIndex, which leaves the matched connection in the entry field for the calling method to act
 * on. configureEntry does nothing and returns false until attachKeyExchange has run; after that it
 * creates missing entries and gives each one the stored KeyExchangeEngine.
 */
package app.gateway;

import java.net.InetAddress;
import java.util.Vector;

public class ConnectionTable
{
	private Vector entries;

	/**
	 * Set as a side effect of findIndex and read right after a hit; on a miss it holds whatever
	 * was scanned last.
	 */
	private ServerConnection entry; // last entry looked up by findIndex

	private boolean started = false;

	private KeyExchangeEngine kx = null;

	public ConnectionTable() {
		// Starts with room for 15 entries and grows by 15 at a time.
		entries = new Vector(15, 15);
	}

	public boolean hasEntry(int id) {
		if (findIndex(id) != -1)
			return true;
		else
			return false;
	}

	public int count() {
		return entries.size();
	}

	private int findIndex(int id) {
		int index = 0;

		for (index = 0; index < this.count(); index++) {
			entry = (ServerConnection) entries.elementAt(index);
			if (entry.getPort() == id) {
				return index;
			}
		}
		return -1;
	}

	public boolean isEntryReady(int id) {
		if (this.findIndex(id) != -1)
			return entry.isConnected();

		return false;
	}

	public void attachKeyExchange(KeyExchangeEngine kx) {
		started = true;
		// Connections added before this call receive the handler here; later ones get it in
		// configureEntry.
		for (int i = 0; i < this.count(); ++i) {
			((ServerConnection) entries.elementAt(i)).setHandler(kx);
		}
		this.kx = kx;
	}

	public void setEntryFlag(int id, boolean flag) {
		if (this.findIndex(id) != -1) {
			entry.setConnected(flag);
		}
	}

	public void resetAll() {
		for (int i = 0; i < this.count(); i++) {
			ServerConnection connection = (ServerConnection) entries.elementAt(i);

			connection.disconnect();
		}
	}

	public boolean closeEntry(int id) {
		if (this.findIndex(id) != -1) {
			entry.disconnect();
			return true;
		}
		return false;
	}

	public boolean configureEntry(int id, InetAddress serverAddress, int serverPort, int mode, String proxyUserName,
			String proxyPassword, boolean acceptAny, String logoutMessage, int pollSeconds, int tokenIndex) {
		if (started) {
			int index = this.findIndex(id);

			if (index == -1) {
				// The new connection is appended and then looked up again, so entry points at it
				// before connect is called.
				entries.addElement(new ServerConnection(id, this));
				index = this.findIndex(id);
			}

			if (index != -1) {
				entry.connect(serverAddress, serverPort, mode, proxyUserName, proxyPassword, acceptAny, logoutMessage, pollSeconds, tokenIndex);
				entry.setHandler(kx);
			}
			return true;
		}
		return false;
	}
}
