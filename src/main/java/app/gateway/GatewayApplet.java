/*
 * Page script calls reach the gateway client through the public methods, and each one runs its
 * work inside job. job returns the work's string, or shows a MessageBox and returns an empty
 * string when anything throws. init has to succeed before a login, because it loads settings and
 * puts the log and proxy values into static state of Logger and HttpProxyConnector. Each login
 * builds a MediaKit, and start then sets media and keyExchange and configures ConnectionTable
 * entries from the settings. logout and destroy reset that one shared table.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.applet.Applet;
import java.net.InetAddress;

/**
 * The applet a page hosts. Its settings file is named by the "config" parameter; the page's
 * script calls the public methods below, one for each job, and errors reach the page through
 * MessageBox. Logging in starts the listeners of the settings, tunnelling to the gateway with a
 * KeyExchangeClient on the logged-in media; logging out wipes the key and stops them.
 */
public class GatewayApplet extends Applet
{
	/**
	 * Null until init has read the file; start reads the gateway address and listener values from
	 * it, so a login after a failed init throws and lands in job's error path.
	 */
	private IniConfigReader settings;
	/**
	 * Null before the first login and after logout, so the media methods further down then throw
	 * inside job and the page gets an empty string.
	 */
	private MediaKit media;
	private KeyExchangeClient keyExchange;
	/**
	 * One table for the applet's whole life; each start attaches the newest KeyExchangeClient
	 * before it configures entries, and resetAll is the only way entries are cleared here.
	 */
	private ConnectionTable connections = new ConnectionTable();

	private interface Job {
		String run() throws Exception;
	}

	/**
	 * A GatewayException is shown with its formatted code and text; any other exception is shown
	 * as its toString. The empty string is how the page tells a failure from a result.
	 */
	private String job(Job job) {
		try {
			return job.run();
		}
		catch (Exception e) {
			new MessageBox(this, e instanceof GatewayException ? ((GatewayException) e).formatError() : e.toString());
			return "";
		}
	}

	public void init() {
		job(() -> {
			settings = new IniConfigReader(getParameter("config"));
			Logger.setLevel(settings.getInt("log", "level"));
			HttpProxyConnector.setAuthMode(settings.getInt("proxy", "mode"));
			// The proxy host is resolved here, so an unresolvable address fails the whole init and
			// later setters are skipped.
			HttpProxyConnector.setProxyAddress(InetAddress.getByName(settings.getString("proxy", "address")));
			HttpProxyConnector.setProxyPort(settings.getInt("proxy", "port"));
			return "";
		});
	}

	public void destroy() {
		connections.resetAll();
	}

	public String createMedia(String keySize, String userId, String userName, String kind, String password, String path,
			String selfSign, String keyType, String expiration, String minimumLength, String attempts) {
		return job(() -> {
			// Numeric arguments are parsed first, so a non-numeric key size or key type fails
			// before any media is written.
			MediaKit.createCertifiedMedia(Integer.parseInt(keySize), userId, userName, MediaKit.mediaKindForCode(kind), password,
					path, selfSign, Byte.parseByte(keyType), expiration, minimumLength, attempts);
			// The description is read back from the path just written, so the page sees the media
			// as stored.
			return MediaKit.describeMedia(MediaKit.mediaKindForCode(kind), path);
		});
	}

	public String describeMedia(String kind, String path) {
		return job(() -> MediaKit.describeMedia(MediaKit.mediaKindForCode(kind), path));
	}

	/** Logs in to a software, diskette or read-only media at path; user/password media take the user name as path. */
	public String login(String kind, String path, String password) {
		return job(() -> {
			// The kind picks the constructor: user/password media pass path as the user name,
			// anonymous media take no arguments, and every other kind opens the file at path with
			// token number -1 and an empty id.
			byte mediaKind = MediaKit.mediaKindForCode(kind);
			if (mediaKind == MediaKit.USER_PASSWORD_MEDIA)
				return start(new MediaKit(path, password), 0);
			if (mediaKind == MediaKit.ANONYMOUS_MEDIA)
				return start(new MediaKit(), 0);
			return start(new MediaKit(mediaKind, password, path, -1, ""), 0);
		});
	}

	public String listTokens() {
		return job(() -> new TokenReader().getTokenList());
	}

	public String loginToken(String token, String label, String pin) {
		return job(() -> {
			TokenReader tokens = new TokenReader();
			// The same number goes into the MediaKit and, through start, into every listener
			// entry.
			int number = tokens.getTokenNumber(token);
			return start(new MediaKit(MediaKit.PKCS11_MEDIA, pin, "", number, tokens.getTokenId(token, label)), number);
		});
	}

	private String start(MediaKit loggedIn, int tokenNumber) throws Exception {
		media = loggedIn;
		keyExchange = new KeyExchangeClient(loggedIn);
		connections.attachKeyExchange(keyExchange);
		InetAddress gateway = InetAddress.getByName(settings.getString("gateway", "address"));
		// Only PKCS#11 media read pollSeconds from the settings; every other kind passes 0.
		int pollSeconds = loggedIn.getMediaKind() == MediaKit.PKCS11_MEDIA ? settings.getInt("listeners", "pollSeconds") : 0;
		// Listeners are numbered from 1 to count inclusive, so count=2 reads localPort1,
		// gatewayPort1, mode1, then the same keys ending in 2. A count of 0 configures nothing but
		// still reports "logged in". Proxy credentials and the logout message are shared by all
		// entries.
		for (int i = 1; i <= settings.getInt("listeners", "count"); i++) {
			connections.configureEntry(settings.getInt("listeners", "localPort" + i), gateway,
					settings.getInt("listeners", "gatewayPort" + i), settings.getInt("listeners", "mode" + i),
					settings.getString("proxy", "user"), settings.getString("proxy", "password"), false,
					settings.getString("listeners", "logoutMessage"), pollSeconds, tokenNumber);
		}
		return "logged in";
	}

	public String logout() {
		return job(() -> {
			// Entries are reset before the key is wiped and the media logged out. Before any login
			// both fields are null, so only the reset runs.
			connections.resetAll();
			if (keyExchange != null)
				keyExchange.wipe();
			if (media != null)
				media.logout();
			media = null;
			return "logged out";
		});
	}

	public String changePassword(String oldPassword, String newPassword) {
		return job(() -> {
			// With no media logged in this throws NullPointerException, which job shows as its
			// toString.
			media.changePassword(oldPassword, newPassword);
			return "password changed";
		});
	}

	public String signString(String text) {
		return job(() -> media.signString(text));
	}

	public String getUserId() {
		return job(() -> media.getUserId());
	}

	public String getCertificate() {
		return job(() -> media.getCertificateHex());
	}

	public String getPublicKey() {
		return job(() -> media.getPublicKeyHex());
	}

	public String putCertificate(String certName, String certificateHex, String certType) {
		return job(() -> {
			// certType must parse as a byte, -128 to 127; anything else fails with
			// NumberFormatException inside job.
			media.putCertificate(certName, certificateHex, Byte.parseByte(certType));
			return "certificate stored";
		});
	}
}
