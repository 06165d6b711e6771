package app.gateway;

import java.net.InetAddress;
import java.util.Vector;

public class ConnectionTable
{
	private Vector entries;

	private ConnectionEntry entry; // last entry looked up by findIndex

	private boolean started = false;

	private KeyExchange2 kx = null;

	public ConnectionTable() {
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
			entry = (ConnectionEntry) entries.elementAt(index);
			if (entry.getId() == id) {
				return index;
			}
		}
		return -1;
	}

	public boolean isEntryReady(int id) {
		if (this.findIndex(id) != -1)
			return entry.isReady();

		return false;
	}

	public void attachKeyExchange(KeyExchange2 kx) {
		started = true;
		for (int i = 0; i < this.count(); ++i) {
			((ConnectionEntry) entries.elementAt(i)).setKeyExchange(kx);
		}
		this.kx = kx;
	}

	public void setEntryFlag(int id, boolean flag) {
		if (this.findIndex(id) != -1) {
			entry.setFlag(flag);
		}
	}

	public void resetAll() {
		for (int i = 0; i < this.count(); i++) {
			ConnectionEntry horrendous = (ConnectionEntry) entries.elementAt(i);

			horrendous.close();
		}
	}

	public boolean closeEntry(int id) {
		if (this.findIndex(id) != -1) {
			entry.close();
			return true;
		}
		return false;
	}

	public boolean configureEntry(int id, InetAddress serverAddress, int serverPort, int localPort, String bankAccount,
			String bankKey, boolean resetRetries, String bankReference, int sessionID, int timeout) {
		if (started) {
			int index = this.findIndex(id);

			if (index == -1) {
				entries.addElement(new ConnectionEntry(id, this));
				index = this.findIndex(id);
			}

			if (index != -1) {
				entry.configure(serverAddress, serverPort, localPort, bankAccount, bankKey, resetRetries, bankReference, sessionID, timeout);
				entry.setKeyExchange(kx);
			}
			return true;
		}
		return false;
	}
}
