/*
 * Stand-in for the remote secure gateway, a server that cannot be had here. It answers the key
 * exchange that app.gateway.KeyExchange defines from the gateway's side (full exchange on the RSA
 * path for RSA software, PKCS#11, anonymous and user/password media, on the DH path for DSA media,
 * and resume by peer id), then relays the framed, encrypted channel of app.gateway.SecureChannel
 * to the target set for the port the client connected to. For FTP targets it opens the data
 * tunnels that the client's rewritten PASV and PORT exchanges expect. Its RSA and DSA
 * certificates are signed by the root keys whose public halves stand in CpkCertificate.
 *
 * Run: java gatewaystandin.GatewayStandIn [--bind ADDRESS] [--user NAME:PASSWORD]... PORT=HOST:PORT[/ftp]...
 */
package gatewaystandin;

import app.crypto.des.DesCipher;
import app.crypto.des.DoubleDesCipher;
import app.crypto.dh.DhAgreement;
import app.crypto.dh.DhParameters;
import app.gateway.KeyExchange;
import app.gateway.MediaKit;
import crypto.core.AbstractBufferedCipher;
import crypto.core.BufferedCipher;
import crypto.core.OfbBlockCipher;
import crypto.core.PaddedBlockCipher;
import crypto.dsa.DsaParameters;
import crypto.dsa.DsaPrivateKeyImpl;
import crypto.dsa.DsaSignature;
import crypto.dsa.DsaVerifier;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import crypto.rsa.RsaCore;
import crypto.rsa.RsaPrivateCrtKey;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStandIn {
  // private halves of CpkCertificate.ROOT_RSA_MODULUS (RSA, exponent 3) and ROOT_DSA_Y (DSA y over MediaKit's p, q, g)
  static final BigInteger ROOT_RSA_P = new BigInteger("fc414dbc78adbcd0d64b86ee905e1d81aebac9ea825d00a88cd6d23f5c0f704131dfa56890dc38b9bb742eb5d5403b149bf684452b4d61ff6e1c92a3f5e247e9", 16);
  static final BigInteger ROOT_RSA_Q = new BigInteger("dd55c0f93ba15eef9b0d56a64c93ed9f30ea8214d6510dc46d30455eb4214996d92e213ad9c3aef8fe74942c69c0d64941a8d0ec854190d0c98ff831da391e83", 16);
  static final BigInteger ROOT_DSA_X = new BigInteger("9fd3917461f3b79d2376060205cd417ae55faba8", 16);

  static final byte[] PAD_BLOCK = "abcdabcdabcdabcd".getBytes();
  static final byte[] KX0_TRAILER = "lmnopqrslmnopqrs".getBytes();
  static final byte[] KX2_TRAILER = "abcdefghabcdefgh".getBytes();
  static final byte[] RESUME_TRAILER = "qrstuvwxqrstuvwx".getBytes();
  static final byte[] RSA_KX3_TRAILER = "abcdijklabcdijkl".getBytes();
  static final byte[] DH_KX3_TRAILER = "abcdnmopabcdnmop".getBytes();
  static final byte[] ANON_KEY_SALT = "SALT_PLACEHOLD_1".getBytes();
  static final byte[] SESSION_SALT = "SALT_PLACEHOLD_2".getBytes();
  static final byte[] ANON_CHECK = "qmwnebrvtgycucix".getBytes();
  static final byte[] FULL_LABEL = "abcd1234abcd1234".getBytes();
  static final String GATEWAY_ID = "gateway", GATEWAY_NAME = "128", CERTIFIER = "root";
  // channel capabilities: MD5 MACs, DES family, 128-bit keys (two-key triple DES); key exchange bits RSA and DH
  static final int AUTH = 1, SYM = 2, KEY_CODE = 4;
  /** Key exchange bits sent in Kx1: 2 the DH path, 4 the RSA path, 6 both. */
  public int kxBits = 6;

  final SecureRandom random = new SecureRandom();
  final InetAddress bindAddress;
  final Map<String, String> users;
  final Map<Short, byte[]> sessions = new ConcurrentHashMap<Short, byte[]>();
  final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
  final RsaPrivateCrtKey rsaKey;
  final DsaPrivateKeyImpl dsaKey;
  final DhAgreement dh;
  final DhParameters dhParams;
  final byte[] certA, certB;
  short nextPeerId = 1;

  public GatewayStandIn(InetAddress bindAddress, Map<String, String> users) throws Exception {
    this.bindAddress = bindAddress;
    this.users = users;
    RsaPrivateCrtKey k;
    do {
      k = new RsaPrivateCrtKey(BigInteger.valueOf(65537), 1024);
    } while (k.getModulus().bitLength() != 1024);
    rsaKey = k;
    DsaParameters dsa = MediaKit.newDsaKey();
    DsaPrivateKeyImpl d;
    do {
      d = new DsaPrivateKeyImpl(dsa);
    } while (d.getY().bitLength() <= 1016);
    dsaKey = d;
    Field p = KeyExchange.class.getDeclaredField("dhPrime"), g = KeyExchange.class.getDeclaredField("dhBase");
    p.setAccessible(true);
    g.setAccessible(true);
    KeyExchange kx = new KeyExchange();
    dhParams = new DhParameters((byte[]) p.get(kx), (byte[]) g.get(kx));
    dh = new DhAgreement(dhParams, random);

    // certificate A: the RSA key, signed by the root RSA key over 0 | modulus tail | MD5 of id, name and modulus
    byte[] modulus = fixed(rsaKey.getModulus(), 128);
    byte[] block = new byte[128];
    System.arraycopy(modulus, 17, block, 1, 111);
    System.arraycopy(md5(namesAnd(modulus)), 0, block, 112, 16);
    RsaPrivateCrtKey root = new RsaPrivateCrtKey(BigInteger.valueOf(3), ROOT_RSA_P, ROOT_RSA_Q);
    byte[] rsaSig = fixed(root.decrypt(new BigInteger(1, block)), 128);
    certA = cert(modulus, new byte[] { 0, 1, 0, 1 }, 2, rsaSig);
    // certificate B: the DSA key, signed by the root DSA key over SHA-1 of id, name and y
    byte[] y = fixed(dsaKey.getY(), 128);
    DsaPrivateKeyImpl rootDsa = new DsaPrivateKeyImpl(dsa, ROOT_DSA_X);
    byte[] dsaSig = ((DsaSignature) rootDsa.sign(new Sha1Digest().digest(namesAnd(y)))).getEncoded();
    certB = cert(y, new byte[] { 1 }, 6, dsaSig);
  }

  public static void main(String[] args) throws Exception {
    InetAddress bind = InetAddress.getLoopbackAddress();
    Map<String, String> users = new HashMap<String, String>();
    List<String> ports = new ArrayList<String>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--bind")) bind = InetAddress.getByName(args[++i]);
      else if (args[i].equals("--user")) {
        String[] u = args[++i].split(":", 2);
        users.put(u[0], u[1]);
      } else ports.add(args[i]);
    }
    GatewayStandIn gateway = new GatewayStandIn(bind, users);
    for (String p : ports) {
      Matcher m = Pattern.compile("(\\d+)=([^:]+):(\\d+)(/ftp)?").matcher(p);
      if (!m.matches()) throw new IllegalArgumentException("PORT=HOST:PORT[/ftp] expected: " + p);
      gateway.listen(Integer.parseInt(m.group(1)), new InetSocketAddress(m.group(2), Integer.parseInt(m.group(3))), m.group(4) != null);
    }
    System.out.println("gateway stand-in listening on " + bind.getHostAddress() + " " + ports);
    Thread.currentThread().join(); // the relays run on daemon threads
  }

  /** Accepts tunnels on the port and relays each to the target. */
  public int listen(int port, final InetSocketAddress target, final boolean ftp) throws IOException {
    final ServerSocket server = new ServerSocket(port, 50, bindAddress);
    synchronized (listeners) {
      listeners.add(server);
    }
    thread(new Runnable() {
      public void run() {
        while (!server.isClosed()) {
          try {
            final Socket s = server.accept();
            thread(new Runnable() {
              public void run() {
                serve(s, target, ftp);
              }
            });
          } catch (IOException e) {
            return;
          }
        }
      }
    });
    return server.getLocalPort();
  }

  public void close() {
    synchronized (listeners) {
      for (ServerSocket s : listeners) {
        try {
          s.close();
        } catch (IOException e) {
        }
      }
    }
  }

  static void thread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  /** Runs the gateway's side of the key exchange on the tunnel, then relays to the target. */
  void serve(Socket tunnel, InetSocketAddress target, boolean ftp) {
    try {
      byte[] ck = exchange(tunnel);
      if (ck == null) {
        tunnel.close();
        return;
      }
      Socket t = new Socket(target.getAddress(), target.getPort());
      relay(tunnel, t, ck, ftp);
    } catch (Exception e) {
      closeQuietly(tunnel);
    }
  }

  /** Returns the channel key, or null when the client is refused. */
  byte[] exchange(Socket tunnel) throws Exception {
    DataInputStream in = new DataInputStream(tunnel.getInputStream());
    OutputStream out = tunnel.getOutputStream();
    byte[] kx0 = readMessage(in);
    if (kx0.length < 91 || kx0[2] != 2 || kx0[4] != 12) return null;
    boolean resume = u16(kx0, 25) == 5;
    byte[] key = null;
    short peerId = 0;
    if (resume) {
      peerId = (short) u16(kx0, 43);
      key = findSession(peerId, kx0);
      if (key == null) {
        out.write(errorMessage(tunnel, true, "Unknown session, full key exchange needed"));
        return null;
      }
    }
    byte[] n0 = randomBytes(16);
    byte[] kx1 = kx1(tunnel, resume, key, n0, peerId);
    out.write(kx1);
    out.flush();
    byte[] kx2 = readMessage(in);
    byte[] kx1Clear = kx1.clone();
    Arrays.fill(kx1Clear, 5, 15, (byte) 0);
    if (resume) {
      byte[] n2 = Arrays.copyOfRange(kx2, 38, 54);
      byte[] ck = md5(cat(n0, n2, key, "PLACEHOLDER_SLTE".getBytes()));
      byte[] mac = md5(cat(kx1Clear, Arrays.copyOf(kx2, 18), Arrays.copyOfRange(kx2, 38, 54), ck, RESUME_TRAILER));
      if (!Arrays.equals(mac, Arrays.copyOfRange(kx2, 18, 34))) return null;
      out.write(new byte[] { 0, 15, 2, 2, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
      out.flush();
      return ck;
    }
    return fullExchange(tunnel, kx0, kx1Clear, kx2, out);
  }

  byte[] findSession(short peerId, byte[] kx0) {
    byte[] fp = Arrays.copyOfRange(kx0, 27, 43);
    byte[] rest = cat(Arrays.copyOf(kx0, 27), Arrays.copyOfRange(kx0, 43, kx0.length), KX0_TRAILER);
    List<byte[]> candidates = new ArrayList<byte[]>();
    if (sessions.containsKey(peerId)) candidates.add(sessions.get(peerId));
    candidates.addAll(sessions.values());
    for (byte[] k : candidates) {
      if (Arrays.equals(fp, md5(cat(k, rest)))) return k;
    }
    return null;
  }

  byte[] kx1(Socket tunnel, boolean resume, byte[] key, byte[] n0, short peerId) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(0);
    d.write(new byte[] { 2, 2, 4 });
    addresses(d, tunnel);
    d.write(certA);
    d.write(n0);
    d.write(0);
    d.write(resume ? 0 : 1);
    int macPos = d.size();
    if (resume) d.write(new byte[20]);
    d.write(new byte[] { 4, AUTH, SYM, KEY_CODE, (byte) kxBits });
    if (resume) d.write(0);
    d.writeShort(128);
    byte[] pub = new byte[128];
    dh.writePublic(pub, 0, 128);
    d.write(pub);
    d.write(certB);
    if (resume) d.writeShort(peerId);
    byte[] kx1 = b.toByteArray();
    kx1[0] = (byte) (kx1.length >> 8);
    kx1[1] = (byte) kx1.length;
    if (resume) {
      byte[] clear = kx1.clone();
      Arrays.fill(clear, 5, 15, (byte) 0);
      byte[] mac = md5(cat(key, Arrays.copyOf(clear, macPos), Arrays.copyOfRange(clear, macPos + 20, clear.length), PAD_BLOCK));
      System.arraycopy(mac, 0, kx1, macPos, 16);
    }
    return kx1;
  }

  void addresses(DataOutputStream d, Socket tunnel) throws IOException {
    d.write(ip4(tunnel.getInetAddress()));
    d.writeShort(tunnel.getPort());
    d.write(ip4(tunnel.getLocalAddress()));
    d.writeShort(tunnel.getLocalPort());
  }

  /** The error message: rejects a Kx0 in place of Kx1 (length counts itself) or a Kx2 in place of Kx3. */
  byte[] errorMessage(Socket tunnel, boolean inclusive, String text) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(0);
    d.write(new byte[] { 2, 2, 10 });
    addresses(d, tunnel);
    d.write(text.getBytes());
    d.write(0);
    byte[] m = b.toByteArray();
    int len = inclusive ? m.length : m.length - 2;
    m[0] = (byte) (len >> 8);
    m[1] = (byte) len;
    return m;
  }

  byte[] fullExchange(Socket tunnel, byte[] kx0, byte[] kx1Clear, byte[] kx2, OutputStream out) throws Exception {
    DataInputStream r = new DataInputStream(new ByteArrayInputStream(kx2, 18, kx2.length - 18));
    String id = str0(r), name = str0(r);
    byte[] modulus = new byte[r.readUnsignedShort()];
    r.readFully(modulus);
    byte[] exponent = new byte[r.readUnsignedShort()];
    r.readFully(exponent);
    str0(r);
    int certType = r.readUnsignedByte();
    byte[] certifierKey = new byte[r.readUnsignedShort()];
    r.readFully(certifierKey);
    int zLen = r.readUnsignedShort();
    int markerPos = kx2.length - r.available();
    byte[] z = new byte[zLen];
    r.readFully(z);
    int keyLen = r.readUnsignedShort();
    byte[] keyField = new byte[keyLen];
    r.readFully(keyField);
    int afterKey = kx2.length - r.available();

    byte[] nB = randomBytes(16);
    if (id.equals("Anonymous") || id.equals("Anonymous User Password")) {
      int n = id.equals("Anonymous") ? 52 : 100;
      byte[] certeB = unpad(rsaKey.decrypt(new BigInteger(1, keyField)), 128, n);
      byte[] dig = md5(cat(kx1Clear, Arrays.copyOf(kx2, afterKey - keyLen), Arrays.copyOfRange(kx2, afterKey, kx2.length), KX2_TRAILER));
      if (certeB == null || !Arrays.equals(dig, Arrays.copyOfRange(certeB, 32, 48))) return null;
      if (n == 100) {
        String user = cstring(certeB, 52, 32), password = cstring(certeB, 84, 16);
        if (!password.equals(users.get(user))) {
          out.write(errorMessage(tunnel, false, "Wrong user name or password"));
          return null;
        }
      }
      byte[] nonceA = Arrays.copyOf(certeB, 16), randomB = Arrays.copyOfRange(certeB, 16, 32);
      byte[] key = md5(cat(nonceA, nB, SESSION_SALT));
      byte[] tail = cat(randomBytes(16), trailer(register(key)));
      byte[] len = u16bytes(2 + 40 + tail.length - 2);
      byte[] plain = cat(nB, md5(cat(nB, ANON_CHECK)), randomBytes(8));
      byte[] desKey = md5(cat(randomB, len, tail, ANON_KEY_SALT));
      BufferedCipher des = new PaddedBlockCipher(new DesCipher(desKey), new byte[8], true);
      byte[] enc = new byte[40];
      des.processBytes(plain, 0, enc, 0, 40);
      out.write(cat(len, enc, tail));
      out.flush();
      return md5(cat(FULL_LABEL, key));
    }

    byte[] digPadded = Arrays.copyOf(md5(cat(kx0, kx1Clear, Arrays.copyOf(kx2, markerPos), Arrays.copyOfRange(kx2, markerPos + zLen, kx2.length), KX2_TRAILER)), 20);
    if (exponent.length == 1 && exponent[0] == 1) {
      // DSA media: the DH path
      DsaVerifier client = new DsaVerifier(MediaKit.newDsaKey(), modulus);
      DsaSignature sig = new DsaSignature(Arrays.copyOf(z, 20), Arrays.copyOfRange(z, 20, 40));
      if (zLen != 40 || !client.verify(new Sha1Digest().digest(digPadded), sig)) return null;
      byte[] secret = new byte[128];
      dh.writeSecret(keyField, secret, 0, 128);
      byte[] key = md5(secret);
      int f = 128; // the signature field is as long as the DSA key
      byte[] tail = trailer(register(key));
      byte[] len = u16bytes(f + tail.length);
      byte[] signed = new Sha1Digest().digest(cat(kx2, kx1Clear, len, tail, DH_KX3_TRAILER));
      byte[] field = Arrays.copyOf(((DsaSignature) dsaKey.sign(signed)).getEncoded(), f);
      out.write(cat(len, field, tail));
      out.flush();
      return md5(cat(FULL_LABEL, key));
    }

    // RSA media, software or PKCS#11 (whose key is in its X.509 certificate)
    BigInteger n, e;
    if (certType == 20) {
      RSAPublicKey pub = (RSAPublicKey) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(certifierKey)).getPublicKey();
      n = pub.getModulus();
      e = pub.getPublicExponent();
    } else {
      n = new BigInteger(1, modulus);
      e = new BigInteger(1, exponent);
    }
    int f = (n.bitLength() + 7) / 8;
    byte[] signature = unpad(new BigInteger(1, z).modPow(e, n), f, 20);
    byte[] nonceBlock = unpad(rsaKey.decrypt(new BigInteger(1, keyField)), 128, 16);
    if (zLen != f || signature == null || nonceBlock == null || !Arrays.equals(signature, digPadded)) return null;
    byte[] nonceA = nonceBlock;
    byte[] key = md5(cat(nonceA, nB, SESSION_SALT));
    byte[] tail = trailer(register(key));
    byte[] len = u16bytes(f + tail.length);
    byte[] kb = randomBytes(16);
    byte[] h = md5(cat(kx2, len, tail, nonceA, kb, RSA_KX3_TRAILER));
    byte[] block = pad(cat(nB, h, new byte[4], kb), f);
    out.write(cat(len, fixed(new BigInteger(1, block).modPow(e, n), f), tail));
    out.flush();
    return md5(cat(FULL_LABEL, key));
  }

  synchronized short register(byte[] key) {
    short id = nextPeerId++;
    sessions.put(id, key);
    return id;
  }

  byte[] trailer(short peerId) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write((GATEWAY_ID + "\0" + GATEWAY_NAME + "\0").getBytes());
    d.writeShort(0);
    d.writeShort(peerId);
    return b.toByteArray();
  }

  /** 0 | data | random fill | MD5 of what precedes (cut to the room left), as the client pads. */
  byte[] pad(byte[] data, int size) {
    byte[] block = randomBytes(size);
    block[0] = 0;
    System.arraycopy(data, 0, block, 1, data.length);
    int hashBytes = 1 + data.length + 16 < size ? 16 : size - 1 - data.length;
    System.arraycopy(md5(Arrays.copyOf(block, size - hashBytes)), 0, block, size - hashBytes, hashBytes);
    return block;
  }

  /** Checks the padding of pad() on a raw RSA result and returns the data, or null. */
  static byte[] unpad(BigInteger value, int size, int dataLen) {
    if (value.bitLength() > 8 * (size - 1)) return null;
    byte[] block = fixed(value, size);
    int hashBytes = 1 + dataLen + 16 < size ? 16 : size - 1 - dataLen;
    byte[] hash = Arrays.copyOf(md5(Arrays.copyOf(block, size - hashBytes)), hashBytes);
    if (!Arrays.equals(hash, Arrays.copyOfRange(block, size - hashBytes, size))) return null;
    return Arrays.copyOfRange(block, 1, 1 + dataLen);
  }

  /** Relays the channel: frames of u16 length, ciphertext and a 4-byte MAC, each way. */
  void relay(final Socket tunnel, final Socket target, byte[] ck, final boolean ftp) throws IOException {
    final Channel fromClient = new Channel(ck, "PLACEHOLDER_SLTB", "AbCdEfgH");
    final Channel toClient = new Channel(ck, "PLACEHOLDER_SLTA", "12345678");
    thread(new Runnable() {
      public void run() {
        try {
          DataInputStream in = new DataInputStream(tunnel.getInputStream());
          OutputStream out = target.getOutputStream();
          while (true) {
            int len = in.readUnsignedShort();
            byte[] frame = new byte[len + 4];
            in.readFully(frame);
            byte[] plain = fromClient.open(frame, len);
            if (plain == null) break;
            if (ftp) plain = rewriteCommand(plain, tunnel);
            out.write(plain);
            out.flush();
          }
        } catch (Exception e) {
        }
        closeQuietly(tunnel);
        closeQuietly(target);
      }
    });
    try {
      InputStream in = target.getInputStream();
      OutputStream out = tunnel.getOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        byte[] plain = Arrays.copyOf(buf, n);
        if (ftp) plain = rewriteReply(plain);
        out.write(toClient.seal(plain));
        out.flush();
      }
    } catch (Exception e) {
    }
    closeQuietly(tunnel);
    closeQuietly(target);
  }

  class Channel {
    final AbstractBufferedCipher cipher;
    final Digest mac = new Md5Digest();
    byte[] chain;

    Channel(byte[] ck, String label, String iv) {
      byte[] key = md5(cat(ck, label.getBytes()));
      cipher = new OfbBlockCipher(new DoubleDesCipher(key), iv.getBytes(), true);
      chain = md5(cat(ck, iv.getBytes()));
    }

    byte[] open(byte[] frame, int len) {
      byte[] plain = new byte[len];
      cipher.processBytes(frame, 0, plain, 0, len);
      chain = mac.digest(cat(chain, plain));
      return Arrays.equals(Arrays.copyOf(chain, 4), Arrays.copyOfRange(frame, len, len + 4)) ? plain : null;
    }

    byte[] seal(byte[] plain) {
      byte[] enc = new byte[plain.length];
      cipher.processBytes(plain, 0, enc, 0, plain.length);
      chain = mac.digest(cat(chain, plain));
      return cat(u16bytes(plain.length), enc, Arrays.copyOf(chain, 4));
    }
  }

  static final Pattern PORT = Pattern.compile("PORT (\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\r\n");
  static final Pattern PASV = Pattern.compile("227 Entering Passive Mode \\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)");

  /** PORT: the FTP server connects to a new listener here, which connects back to the client's tunnel listener. */
  byte[] rewriteCommand(byte[] plain, Socket tunnel) throws IOException {
    Matcher m = PORT.matcher(new String(plain, "ISO-8859-1"));
    if (!m.find()) return plain;
    final InetSocketAddress client = new InetSocketAddress(tunnel.getInetAddress(), port(m));
    final ServerSocket data = new ServerSocket(0, 1, bindAddress);
    thread(new Runnable() {
      public void run() {
        try {
          Socket fromServer = data.accept();
          data.close();
          Socket back = new Socket(client.getAddress(), client.getPort());
          byte[] ck = exchange(back);
          if (ck == null) throw new IOException("refused");
          relay(back, fromServer, ck, false);
        } catch (Exception e) {
          closeQuietly(data);
        }
      }
    });
    return m.replaceFirst("PORT " + commas(data) + "\r\n").getBytes("ISO-8859-1");
  }

  /** 227: the client's data tunnel comes to a new listener here, relayed to the FTP server's data port. */
  byte[] rewriteReply(byte[] plain) throws IOException {
    Matcher m = PASV.matcher(new String(plain, "ISO-8859-1"));
    if (!m.find()) return plain;
    final InetSocketAddress server = new InetSocketAddress(m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4), port(m));
    final ServerSocket data = new ServerSocket(0, 1, bindAddress);
    thread(new Runnable() {
      public void run() {
        try {
          Socket tunnel = data.accept();
          data.close();
          byte[] ck = exchange(tunnel);
          if (ck == null) throw new IOException("refused");
          relay(tunnel, new Socket(server.getAddress(), server.getPort()), ck, false);
        } catch (Exception e) {
          closeQuietly(data);
        }
      }
    });
    return m.replaceFirst("227 Entering Passive Mode (" + commas(data) + ")").getBytes("ISO-8859-1");
  }

  static int port(Matcher m) {
    return Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
  }

  static String commas(ServerSocket s) {
    byte[] a = ip4(s.getInetAddress());
    return (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + "," + (a[3] & 255) + ","
        + (s.getLocalPort() >> 8) + "," + (s.getLocalPort() & 255);
  }

  byte[] cert(byte[] key, byte[] exponent, int certType, byte[] certifierKey) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write((GATEWAY_ID + "\0" + GATEWAY_NAME + "\0").getBytes());
    d.writeShort(key.length);
    d.write(key);
    d.writeShort(exponent.length);
    d.write(exponent);
    d.write((CERTIFIER + "\0").getBytes());
    d.write(certType);
    d.writeShort(certifierKey.length);
    d.write(certifierKey);
    return b.toByteArray();
  }

  /** The certificate's id and name, each space-padded to 32 bytes, then the key. */
  static byte[] namesAnd(byte[] key) {
    byte[] names = new byte[64];
    Arrays.fill(names, (byte) ' ');
    System.arraycopy(GATEWAY_ID.getBytes(), 0, names, 0, GATEWAY_ID.length());
    System.arraycopy(GATEWAY_NAME.getBytes(), 0, names, 32, GATEWAY_NAME.length());
    return cat(names, key);
  }

  static byte[] readMessage(DataInputStream in) throws IOException {
    int len = in.readUnsignedShort();
    if (len < 2 || len > 4000) throw new IOException("bad message length " + len);
    byte[] m = new byte[len];
    m[0] = (byte) (len >> 8);
    m[1] = (byte) len;
    in.readFully(m, 2, len - 2);
    return m;
  }

  static String str0(DataInputStream r) throws IOException {
    StringBuilder s = new StringBuilder();
    for (int c = r.readUnsignedByte(); c != 0; c = r.readUnsignedByte()) s.append((char) c);
    return s.toString();
  }

  static String cstring(byte[] b, int off, int max) {
    int end = off;
    while (end < off + max && b[end] != 0) end++;
    return new String(b, off, end - off);
  }

  static int u16(byte[] b, int off) {
    return ((b[off] & 255) << 8) | (b[off + 1] & 255);
  }

  static byte[] u16bytes(int v) {
    return new byte[] { (byte) (v >> 8), (byte) v };
  }

  static byte[] ip4(InetAddress a) {
    byte[] b = a.getAddress();
    return b.length == 4 ? b : new byte[4];
  }

  static byte[] fixed(BigInteger v, int size) {
    byte[] out = new byte[size];
    RsaCore.writeBigInteger(v, out, 0, size);
    return out;
  }

  byte[] randomBytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }

  static byte[] md5(byte[] data) {
    return new Md5Digest().digest(data);
  }

  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (byte[] p : parts) b.write(p, 0, p.length);
    return b.toByteArray();
  }

  static void closeQuietly(java.io.Closeable c) {
    try {
      c.close();
    } catch (IOException e) {
    }
  }
}
