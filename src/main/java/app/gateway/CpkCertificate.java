/*
 * Holds a gateway public-key certificate: server id and name, a public key given as modulus bytes
 * plus an exponent of up to four bytes, the certifier name, a certificate type and the certifier's
 * signature bytes. Instances come from a DataReader stream, from a MediaKit, from the built-in
 * root keys, or as anonymous placeholders. writeTo sends them back out in the field order the
 * stream constructor reads, with an extra trailing block in one case. checkPair validates a server
 * and peer pair, verifyDsaSignedBy and verifyRsaSignedBy check the signature against an issuer
 * certificate, and padEncrypt and verifySignature use the held key directly.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import crypto.core.SignatureKeyException;
import crypto.primes.KeyUtil;
import crypto.dsa.DsaSignature;
import crypto.dsa.DsaVerifier;
import crypto.rsa.RsaEngine;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import app.license.keys.ArSignature;
import app.license.keys.Credentials;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class CpkCertificate {

    public static final short TYPE_CPK_128 = 128;
    public static final short TYPE_CPK_32 = 32;
    public static final short TYPE_CPK_4 = 4;
    public static final short TYPE_CPK_256 = 256;
    public static final short TYPE_CERT_40 = 40;

    public static final byte CERT_TYPE_64 = 64;
    public static final byte CERT_TYPE_96 = 96;
    public static final byte CERT_TYPE_NEG128 = -128;

    public static final short KEY_SIZE_64 = 64;
    public static final short KEY_SIZE_96 = 96;
    public static final short KEY_SIZE_128 = 128;

    protected String serverId;
    protected String serverName;
    /**
     * Length in bytes of modulus; the stream constructor accepts 0 to 256, while checkKeySize
     * accepts only 64, 96 or 128.
     */
    protected short keySize;
    protected byte[] modulus;
    /**
     * Count of meaningful leading bytes in exponent; the buffer from initBuffers is four bytes,
     * but readFrom replaces it with the kit's own array.
     */
    protected short expLen;
    protected byte[] exponent;
    protected String certifierName;
    protected byte certType;
    /**
     * Number of certifierKey bytes that writeTo emits; readFrom forces it to 40 for the two
     * DSA-certified types.
     */
    protected short certifierKeySize;
    protected byte[] certifierKey;
    /**
     * Written, with that many leading bytes of extraBytes, only in writeTo's second layout.
     */
    protected short extraLen;
    protected byte[] extraBytes;
    /**
     * Media kind; writeTo emits it in certType's place in the second layout.
     */
    protected byte usage;
    protected long timestamp;
    /**
     * createDefaultFor copies these arrays into each certificate, so callers of getModulus receive
     * a separate array, not the static one.
     */
    protected static final byte[] ROOT_RSA_MODULUS;
    protected static final byte[] ROOT_DSA_Y;

    static {
        // root RSA modulus that certifies gateway RSA keys, 128 bytes, public exponent 3
        ROOT_RSA_MODULUS = new byte[] {
            (byte) 0xda, (byte) 0x18, (byte) 0xdf, (byte) 0xf1, (byte) 0x14, (byte) 0x56, (byte) 0x14, (byte) 0x0c,
            (byte) 0x10, (byte) 0x93, (byte) 0x08, (byte) 0x39, (byte) 0x08, (byte) 0x50, (byte) 0xad, (byte) 0xe8,
            (byte) 0xf4, (byte) 0x27, (byte) 0x72, (byte) 0x38, (byte) 0x3e, (byte) 0xc9, (byte) 0x1c, (byte) 0x58,
            (byte) 0x02, (byte) 0x20, (byte) 0x30, (byte) 0x68, (byte) 0xb2, (byte) 0x18, (byte) 0x60, (byte) 0x16,
            (byte) 0x63, (byte) 0x8a, (byte) 0x69, (byte) 0x78, (byte) 0x44, (byte) 0x03, (byte) 0xe9, (byte) 0x15,
            (byte) 0x8d, (byte) 0x37, (byte) 0x9c, (byte) 0x97, (byte) 0xbf, (byte) 0x92, (byte) 0xc7, (byte) 0xae,
            (byte) 0x0d, (byte) 0x50, (byte) 0xe0, (byte) 0xca, (byte) 0xab, (byte) 0x50, (byte) 0x45, (byte) 0x02,
            (byte) 0x3e, (byte) 0xbc, (byte) 0xf5, (byte) 0xfa, (byte) 0x7b, (byte) 0x60, (byte) 0x19, (byte) 0x2e,
            (byte) 0xd8, (byte) 0xa9, (byte) 0x32, (byte) 0x4f, (byte) 0x64, (byte) 0xa1, (byte) 0xde, (byte) 0xd5,
            (byte) 0x63, (byte) 0x44, (byte) 0xd0, (byte) 0xaf, (byte) 0x6d, (byte) 0x93, (byte) 0x66, (byte) 0x4e,
            (byte) 0x31, (byte) 0x9e, (byte) 0x9a, (byte) 0x15, (byte) 0xe2, (byte) 0x19, (byte) 0x13, (byte) 0x8a,
            (byte) 0xf0, (byte) 0x0a, (byte) 0x5b, (byte) 0xe3, (byte) 0x26, (byte) 0x4a, (byte) 0xd7, (byte) 0xde,
            (byte) 0x2a, (byte) 0xfe, (byte) 0xbe, (byte) 0x8a, (byte) 0xb5, (byte) 0xd8, (byte) 0x4e, (byte) 0x1a,
            (byte) 0x3a, (byte) 0x66, (byte) 0x77, (byte) 0xd4, (byte) 0xdf, (byte) 0x1d, (byte) 0x2b, (byte) 0xbf,
            (byte) 0x6d, (byte) 0xd1, (byte) 0x71, (byte) 0xf2, (byte) 0x56, (byte) 0x5b, (byte) 0x56, (byte) 0x9a,
            (byte) 0x59, (byte) 0xd3, (byte) 0x2c, (byte) 0xee, (byte) 0xc4, (byte) 0x19, (byte) 0x1a, (byte) 0x3b
        };
        // root DSA public key y over MediaKit's p, q, g that certifies gateway DSA keys, 128 bytes
        ROOT_DSA_Y = new byte[] {
            (byte) 0x7a, (byte) 0xc2, (byte) 0x28, (byte) 0x0a, (byte) 0x0a, (byte) 0xff, (byte) 0x14, (byte) 0x8c,
            (byte) 0x3c, (byte) 0x72, (byte) 0x51, (byte) 0x5d, (byte) 0xec, (byte) 0x59, (byte) 0xf1, (byte) 0x73,
            (byte) 0x81, (byte) 0xc3, (byte) 0x4b, (byte) 0x70, (byte) 0x84, (byte) 0x32, (byte) 0x24, (byte) 0x14,
            (byte) 0x5d, (byte) 0x8b, (byte) 0x0d, (byte) 0xca, (byte) 0xb4, (byte) 0x29, (byte) 0x4c, (byte) 0xb1,
            (byte) 0xe7, (byte) 0x67, (byte) 0x5f, (byte) 0x23, (byte) 0x85, (byte) 0x7f, (byte) 0xc3, (byte) 0xf3,
            (byte) 0x43, (byte) 0x04, (byte) 0xb8, (byte) 0x6c, (byte) 0x95, (byte) 0x8b, (byte) 0xc3, (byte) 0x09,
            (byte) 0x48, (byte) 0x91, (byte) 0xce, (byte) 0x16, (byte) 0xbd, (byte) 0x00, (byte) 0xf5, (byte) 0x84,
            (byte) 0x02, (byte) 0x7c, (byte) 0x2e, (byte) 0x32, (byte) 0x1b, (byte) 0xf8, (byte) 0x23, (byte) 0xf6,
            (byte) 0x13, (byte) 0x3d, (byte) 0x47, (byte) 0x26, (byte) 0xf4, (byte) 0xba, (byte) 0x99, (byte) 0x39,
            (byte) 0x5e, (byte) 0x58, (byte) 0x74, (byte) 0x0b, (byte) 0x52, (byte) 0xf9, (byte) 0x50, (byte) 0x4d,
            (byte) 0x50, (byte) 0x6c, (byte) 0x3a, (byte) 0xa2, (byte) 0xe3, (byte) 0x05, (byte) 0x6f, (byte) 0x1a,
            (byte) 0xfc, (byte) 0x77, (byte) 0xe3, (byte) 0xaa, (byte) 0x4c, (byte) 0x9d, (byte) 0xbc, (byte) 0xc9,
            (byte) 0x61, (byte) 0x48, (byte) 0xa0, (byte) 0x9e, (byte) 0x80, (byte) 0xf6, (byte) 0xe5, (byte) 0xdf,
            (byte) 0xef, (byte) 0x78, (byte) 0x7e, (byte) 0x9a, (byte) 0x95, (byte) 0x15, (byte) 0xcc, (byte) 0x55,
            (byte) 0x3e, (byte) 0x6e, (byte) 0xb8, (byte) 0xad, (byte) 0xbc, (byte) 0xa7, (byte) 0xfb, (byte) 0xa0,
            (byte) 0x9e, (byte) 0x68, (byte) 0x8c, (byte) 0xa2, (byte) 0xf6, (byte) 0x4c, (byte) 0xb3, (byte) 0xd2
        };
    }

    /**
     * Used only by padEncrypt for its random fill bytes.
     */
    private static final Random random;

    static {
        random = KeyUtil.getSharedRandom();
    }

    /**
     * Length of an MD5 digest, the tail that padEncrypt appends.
     */
    private static final int HASH_LEN = 16;

    /**
     * Allocates the default buffers; the factories below then set fields directly.
     */
    protected CpkCertificate() {
        initBuffers();
    }

    /**
     * Reads fields in wire order. Each length is checked before its array is filled, so a negative
     * or oversized length gives error code 13 instead of a bad allocation or an overrun of the
     * fixed exponent buffer; any IOException, including end of stream from readFully, is rewrapped
     * with the same code.
     */
    public CpkCertificate(DataReader reader) throws GatewayException {
        try {
            initBuffers();
            serverId = reader.readString();
            serverName = reader.readString();
            keySize = reader.readShort();
            // A keySize of 0 passes here and yields an empty modulus; the narrower size rules are
            // left to checkKeySize.
            if ((keySize < 0) | (keySize > 256)) {
                throw new GatewayException(new StringBuffer("CKXCryptoIP_CPK: CPK is not valid ")
                        .append("because key_size is not in correct size").toString(), 13);
            }
            // Allocated at exactly keySize, so modulus.length equals keySize afterwards; writeTo
            // writes that length.
            modulus = new byte[keySize];
            reader.readFully(modulus, 0, keySize);
            expLen = reader.readShort();
            // The bound of 4 matches the four-byte exponent buffer that readFully fills below.
            if ((expLen < 0) | (expLen > 4)) {
                throw new GatewayException(new StringBuffer("CKXCryptoIP_CPK: CPK is not valid ")
                        .append("because explen is not in correct size").toString(), 13);
            }
            // Only the first expLen bytes are filled; the rest keep the zeros set by initBuffers.
            reader.readFully(exponent, 0, expLen);
            certifierName = reader.readString();
            certType = reader.readByte();
            certifierKeySize = reader.readShort();
            if ((certifierKeySize < 0) | (certifierKeySize > 256)) {
                throw new GatewayException(new StringBuffer("CKXCryptoIP_CPK: CPK is not valid ")
                        .append("because certifier_key_size is not in correct size").toString(), 13);
            }
            // Reallocated at the exact size, replacing the 128-byte default, so sizes up to 256
            // fit.
            certifierKey = new byte[certifierKeySize];
            reader.readFully(certifierKey, 0, certifierKeySize);
        } catch (IOException ioException) {
            throw new GatewayException(new StringBuffer("CKXCryptoIP_CPK: CPK is not valid ")
                    .append(ioException.toString()).toString(), 13);
        }
    }

    /**
     * Sets fixed default buffers: exponent of 4 bytes, certifierKey and extraBytes of 128. The
     * factories write index 0 of exponent and certifierKey directly, so these arrays must exist
     * before the fields are set.
     */
    private void initBuffers() {
        exponent = new byte[4];
        certifierKey = new byte[128];
        extraBytes = new byte[128];
    }

    public void checkCertType() throws GatewayException {
        // Accepts only the six MediaKit certificate types listed; any other value throws code 5.
        if ((certType == MediaKit.CERT_TYPE_ALT) | (certType == MediaKit.CERT_TYPE_RSA_PROPRIETARY)
                | (certType == MediaKit.CERT_TYPE_DSA_PROPRIETARY) | (certType == MediaKit.CERT_TYPE_RSA_BY_DSA)
                | (certType == MediaKit.CERT_TYPE_DSA_BY_RSA) | (certType == MediaKit.CERT_TYPE_X509)) {
            return;
        }
        throw new GatewayException("Cert_Type_Check: Mismatch in keysize", 5);
    }

    public byte getCertType() {
        return certType;
    }

    public String getCertifierName() {
        return certifierName;
    }

    public short getCertifierKeySize() {
        return certifierKeySize;
    }

    /**
     * The server and peer must carry the same id and name; then the server's key size, certifier
     * key size, exponent length and type are checked. The peer gets the same checks only when its
     * keySize is nonzero, so a peer with an empty key passes once id and name match. Every failure
     * throws code 5.
     */
    public static void checkPair(CpkCertificate serverCpk, CpkCertificate peerCpk) throws GatewayException {
        serverCpk.checkSameServer(peerCpk);
        serverCpk.checkKeySize();
        // The two DSA-certified types must carry exactly 40 certifier bytes, the length readFrom
        // assigns them; other types must use 64, 96 or 128.
        if ((serverCpk.getCertType() == MediaKit.CERT_TYPE_DSA_PROPRIETARY) || (serverCpk.getCertType() == MediaKit.CERT_TYPE_RSA_BY_DSA)) {
            if (serverCpk.getCertifierKeySize() != 40) {
                throw new GatewayException("CheckKXCPKs: Certifier_Key_Size mismatch", 5);
            }
        } else {
            checkKeySizeValue(serverCpk.getCertifierKeySize());
        }
        // An exponent length of 0 is refused here even though the stream constructor accepts it.
        if ((serverCpk.expLen < 1) | (serverCpk.expLen > 4)) {
            throw new GatewayException("CheckKXCPKs: srv_CPK explen error ", 5);
        }
        serverCpk.checkCertType();
        if (peerCpk.keySize != 0) {
            peerCpk.checkKeySize();
            if ((peerCpk.getCertType() == MediaKit.CERT_TYPE_DSA_PROPRIETARY) || (peerCpk.getCertType() == MediaKit.CERT_TYPE_RSA_BY_DSA)) {
                if (peerCpk.getCertifierKeySize() != 40) {
                    throw new GatewayException("CheckKXCPKs: Certifier_Key_Size mismatch", 5);
                }
            } else {
                checkKeySizeValue(peerCpk.getCertifierKeySize());
            }
            if ((peerCpk.expLen < 1) | (peerCpk.expLen > 4)) {
                throw new GatewayException("CheckKXCPKs: srv_CPK explen error ", 5);
            }
            peerCpk.checkCertType();
        }
    }

    public short getExpLen() {
        return expLen;
    }

    /**
     * Builds a placeholder with a one-byte zero modulus, a one-byte exponent of 1 or 0, type 0 and
     * an empty certifier name. With unitExponent true, hasUnitExponent reports true. writeTo
     * recognizes the id and uses the certType layout. checkPair rejects it in either role, since
     * keySize 1 is not an allowed size.
     */
    public static CpkCertificate createAnonymous(boolean unitExponent) {
        CpkCertificate cert = new CpkCertificate();
        cert.serverId = new String("Anonymous");
        cert.serverName = new String("Anonymous");
        cert.certifierKeySize = (short) 1;
        cert.expLen = (short) 1;
        cert.keySize = (short) 1;
        cert.certType = (byte) 0;
        cert.modulus = new byte[cert.keySize];
        cert.modulus[0] = (byte) 0;
        if (unitExponent) {
            cert.exponent[0] = (byte) 1;
        } else {
            cert.exponent[0] = (byte) 0;
        }
        cert.certifierKey[0] = (byte) 0;
        cert.certifierName = new String();
        cert.usage = MediaKit.ANONYMOUS_MEDIA;
        return cert;
    }

    /**
     * Copies fields from a MediaKit. certifierKeySize starts as the kit's key byte count and is
     * then overridden: 40 for the DSA-certified types, or the actual certificate length for X.509.
     */
    public static CpkCertificate readFrom(MediaKit kit) throws GatewayException {
        CpkCertificate cert = new CpkCertificate();
        cert.serverId = kit.getUserId();
        cert.serverName = kit.getUserName();
        cert.certifierKeySize = kit.getKeyBytes();
        cert.keySize = kit.getKeyBytes();
        cert.certType = kit.getCertificateType();
        if (kit.getKeyType() == MediaKit.KEY_TYPE_RSA) {
            // The kit's exponent array replaces the four-byte buffer, so its length is not limited
            // to 4 here, and expLen covers all of it.
            cert.modulus = kit.getPublicKeyData();
            cert.exponent = kit.getPublicExponent();
            cert.expLen = (short) cert.exponent.length;
        } else {
            // For a non-RSA key, the modulus field holds the public key bytes and the exponent is
            // the single byte 1, which hasUnitExponent reports as true.
            cert.modulus = kit.getPublicKeyBytes();
            cert.expLen = (short) 1;
            cert.exponent[0] = (byte) 1;
        }
        cert.certifierKey = kit.getCertificateBytes();
        if ((cert.certType == MediaKit.CERT_TYPE_DSA_PROPRIETARY) || (cert.certType == MediaKit.CERT_TYPE_RSA_BY_DSA)) {
            cert.certifierKeySize = 40;
        }
        if (cert.certType == MediaKit.CERT_TYPE_X509) {
            cert.certifierKeySize = (short) cert.certifierKey.length;
        }
        cert.certifierName = kit.getCertifierId();
        cert.usage = kit.getMediaKind();
        return cert;
    }

    public byte getSizeCategory() {
        // Parses serverName as a decimal short: below 64 gives 1, 64 to 127 gives 2, 128 and above
        // gives 4, so "96" gives 2. A name that is not a number in short range throws
        // NumberFormatException.
        short parsed = Short.parseShort(serverName);
        if (parsed < 64) {
            return (byte) 1;
        } else if (parsed < 128) {
            return (byte) 2;
        } else {
            return (byte) 4;
        }
    }

    /**
     * Same placeholder as createAnonymous, with a different id and name and the user-password
     * media usage; writeTo also recognizes this id.
     */
    public static CpkCertificate createAnonymousPassword(boolean unitExponent) {
        CpkCertificate cert = new CpkCertificate();
        cert.serverId = new String("Anonymous User Password");
        cert.serverName = new String("Anonymous User Password");
        cert.certifierKeySize = (short) 1;
        cert.expLen = (short) 1;
        cert.keySize = (short) 1;
        cert.certType = (byte) 0;
        cert.modulus = new byte[cert.keySize];
        cert.modulus[0] = (byte) 0;
        if (unitExponent) {
            cert.exponent[0] = (byte) 1;
        } else {
            cert.exponent[0] = (byte) 0;
        }
        cert.certifierKey[0] = (byte) 0;
        cert.certifierName = new String();
        cert.usage = MediaKit.USER_PASSWORD_MEDIA;
        return cert;
    }

    /**
     * Builds the root issuer certificate for a type. For the two DSA-certified types the key is a
     * copy of ROOT_DSA_Y with exponent 1; for any other value it is the root RSA modulus with a
     * four-byte exponent 0,0,0,3, which is 3 read big-endian. Only the key fields are set, and the
     * verify methods read only its modulus.
     */
    public static CpkCertificate createDefaultFor(int type) {
        CpkCertificate cert = new CpkCertificate();
        if ((type == MediaKit.CERT_TYPE_DSA_PROPRIETARY) | (type == MediaKit.CERT_TYPE_RSA_BY_DSA)) {
            cert.keySize = (short) ROOT_DSA_Y.length;
            cert.expLen = (short) 1;
            cert.exponent[0] = (byte) 1;
            cert.modulus = new byte[cert.keySize];
            System.arraycopy(ROOT_DSA_Y, 0, cert.modulus, 0, ROOT_DSA_Y.length);
        } else {
            cert.keySize = (short) ROOT_RSA_MODULUS.length;
            cert.expLen = (short) 4;
            cert.exponent[3] = (byte) 3;
            cert.modulus = new byte[cert.keySize];
            System.arraycopy(ROOT_RSA_MODULUS, 0, cert.modulus, 0, ROOT_RSA_MODULUS.length);
        }
        return cert;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean hasUnitExponent() {
        // True only when expLen is 1 and that byte is 1, so a four-byte exponent 0,0,0,1 returns
        // false.
        if ((expLen == 1) & (exponent[0] == 1)) {
            return true;
        } else {
            return false;
        }
    }

    public short getKeySize() {
        return keySize;
    }

    protected void checkKeySize() throws GatewayException {
        if ((keySize == 64) | (keySize == 96)
                | (keySize == 128)) {
            return;
        }
        throw new GatewayException("VerifyCPK: Mismatch in keysize", 5);
    }

    /**
     * Same rule as checkKeySize, applied to a given value; checkPair uses it for certifier sizes.
     */
    protected static void checkKeySizeValue(short size) throws GatewayException {
        if ((size == 64) | (size == 96)
                | (size == 128)) {
            return;
        }
        throw new GatewayException("VerifyCPK: Mismatch in keysize", 5);
    }

    /**
     * Strings go through outputString and lengths are written as shorts. The modulus length comes
     * from the array itself, not from keySize. The exponent is written as one byte when expLen is
     * 1; otherwise the whole exponent array is written, so a four-byte buffer with expLen 2 still
     * writes 4 bytes.
     */
    public void writeTo(CountingDataOutputStream out) throws IOException {
        out.outputString(serverId);
        out.outputString(serverName);
        out.writeShort(modulus.length);
        out.write(modulus, 0, modulus.length);
        if (expLen == 1) {
            out.writeShort(1);
            out.write(exponent, 0, 1);
        } else {
            out.writeShort(exponent.length);
            out.write(exponent, 0, exponent.length);
        }
        out.outputString(certifierName);
        // The certType layout is used for the two anonymous ids and for any key size other than 1.
        // Only a certificate with keySize 1 and another id takes the second layout, which writes
        // usage instead and appends the extra block.
        if ((serverId.compareTo("Anonymous User Password") == 0)
                | (serverId.compareTo("Anonymous") == 0)
                | (keySize != 1)) {
            out.write(certType);
            out.writeShort(certifierKeySize);
            // certifierKeySize must not exceed certifierKey's length, since that many bytes are
            // copied out of the array.
            out.write(certifierKey, 0, certifierKeySize);
        } else {
            out.write(usage);
            out.writeShort(certifierKeySize);
            out.write(certifierKey, 0, certifierKeySize);
            out.writeShort(extraLen);
            out.write(extraBytes, 0, extraLen);
        }
    }

    public String getServerName() {
        return serverName;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public void setUsage(byte value) {
        usage = value;
    }

    protected void checkSameServer(CpkCertificate other) throws GatewayException {
        // Exact, case-sensitive comparison of both id and name; a mismatch in either throws code
        // 5.
        if ((serverId.compareTo(other.serverId) != 0)
                | (serverName.compareTo(other.serverName) != 0)) {
            throw new GatewayException("VerifyCPK: Mismatch in server ID / NAME", 5);
        }
    }

    // signature holds r and s, 20 bytes each
    public boolean verifySignature(byte[] message, byte[] signatureBytes) {
        // Checks a DSA signature over the SHA-1 digest of message. The public value is this
        // certificate's modulus bytes, and the domain parameters come from MediaKit.newDsaKey. An
        // array shorter than 40 bytes makes arraycopy throw, while a SignatureKeyException from
        // the verifier returns false instead of propagating.
        DsaSignature signature;
        DsaVerifier verifier;
        Digest messageDigest;
        byte[] data;
        messageDigest = new Sha1Digest();
        messageDigest.update(message, 0, message.length);
        data = messageDigest.digest();
        verifier = new DsaVerifier(MediaKit.newDsaKey(), modulus);
        byte[] rBytes = new byte[20];
        byte[] sBytes = new byte[20];
        System.arraycopy(signatureBytes, 0, rBytes, 0, sBytes.length);
        System.arraycopy(signatureBytes, rBytes.length, sBytes, 0, sBytes.length);
        signature = new DsaSignature(rBytes, sBytes);
        try {
            return verifier.verify(data, signature);
        } catch (SignatureKeyException e) {
            return false;
        }
    }

    /**
     * Rebuilds this certificate as an ArSignature: subject from serverId and serverName, issuer
     * with certifierName in both fields, the current time, and certifierKey as the signature
     * bytes. It is then validated against the issuer's modulus as a DSA key, and failure throws
     * code 5.
     */
    public void verifyDsaSignedBy(CpkCertificate issuerCpk) throws GatewayException {
        DsaVerifier ownKey = new DsaVerifier(MediaKit.newDsaKey(), modulus);
        DsaVerifier issuerKey = new DsaVerifier(MediaKit.newDsaKey(), issuerCpk.getModulus());
        Credentials subject = new Credentials(serverId, serverName);
        Credentials issuer = new Credentials(certifierName, certifierName);
        Date now = new Date();
        ArSignature certificate;
        certificate = new ArSignature("DSA", subject, issuer, keySize,
                ownKey, now, certifierKey, false);
        if (!certificate.isValidFor(issuerKey)) {
            throw new GatewayException("problem with gateway certificate", 5);
        }
    }

    /**
     * Same check with RSA keys. The own modulus must be exactly 128 bytes, and the issuer key
     * always uses exponent 3, as in the root key from createDefaultFor.
     */
    public void verifyRsaSignedBy(CpkCertificate issuerCpk) throws GatewayException {
        RsaEngine ownKey;
        RsaEngine issuerKey;
        byte[] issuerExponent = {3};
        byte[] paddedModulus = new byte[128 + 1];
        if (modulus.length != 128) {
            throw new GatewayException("problem with gateway certificate", 5);
        }
        // leading zero keeps the modulus positive
        paddedModulus[0] = (byte) 0;
        System.arraycopy(modulus, 0, paddedModulus, 1, 128);
        ownKey = new RsaEngine(exponent, paddedModulus);
        issuerKey = new RsaEngine(issuerExponent, issuerCpk.getModulus());
        Credentials subject = new Credentials(serverId, serverName);
        Credentials issuer = new Credentials(certifierName, certifierName);
        Date now = new Date();
        ArSignature certificate;
        certificate = new ArSignature("RSA", subject, issuer, keySize,
                ownKey, now, certifierKey, false);
        if (!certificate.isValidFor(issuerKey)) {
            throw new GatewayException("problem with gateway certificate", 5);
        }
    }

    // block layout: 0x00 | input | random fill | MD5 tail, then raw RSA with this key
    public byte[] padEncrypt(byte[] input, int length) throws GatewayException {
        // Builds a keySize-byte block, encrypts it with this certificate's key, and returns
        // exactly keySize bytes. length is the count of bytes taken from input, and it must leave
        // room for the leading zero, or error 18 is thrown; with keySize 128, length can be at
        // most 127.
        RsaEngine engine;
        Digest messageDigest;
        byte[] digest;
        byte[] data;
        byte[] encrypted;
        digest = new byte[HASH_LEN];
        data = new byte[keySize];
        if (length + 1 > keySize) {
            throw new GatewayException("key size is to small", 18);
        }
        int hashBytes;
        // The MD5 tail is 16 bytes when it fits after the input, and otherwise shrinks to the
        // space left. With keySize 128 and length 100, 117 < 128 gives hashBytes 16 and fill 11;
        // with length 120, hashBytes is 7 and fill is skipped; with length 127, hashBytes is 0 and
        // no digest is stored.
        if (1 + length + HASH_LEN < keySize) {
            hashBytes = HASH_LEN;
        } else {
            hashBytes = keySize - 1 - length;
        }
        int fillLength = keySize - length - 1 - HASH_LEN;
        // fillLength goes negative once the tail shrinks, so max keeps the array size valid.
        byte[] fill = new byte[Math.max(fillLength, 0)];
        data[0] = (byte) 0;
        System.arraycopy(input, 0, data, 1, length);
        if (keySize - length - 1 - HASH_LEN > 0) {
            random.nextBytes(fill);
            System.arraycopy(fill, 0, data, length + 1, fillLength);
        }
        messageDigest = new Md5Digest();
        // The digest covers every byte before the tail (the leading zero, the input and the fill)
        // and is cut to hashBytes when the tail is short.
        messageDigest.update(data, 0, keySize - hashBytes);
        System.arraycopy(messageDigest.digest(), 0, data, keySize - hashBytes, hashBytes);
        // Only the first expLen exponent bytes are passed, so the unused zero bytes of the
        // four-byte buffer are left out.
        engine = new RsaEngine(java.util.Arrays.copyOf(exponent, expLen), modulus);
        encrypted = engine.processBlock(data);
        data = new byte[keySize];
        // processBlock output can differ in length from keySize. A longer result with a leading
        // zero has that byte dropped; a shorter one is right-aligned after leading zeros, so 127
        // output bytes for keySize 128 get one zero in front.
        if (encrypted[0] == 0 && encrypted.length > keySize) {
            System.arraycopy(encrypted, 1, data, 0, keySize);
        } else {
            System.arraycopy(encrypted, 0, data, keySize - encrypted.length, encrypted.length);
        }
        return data;
    }
}
