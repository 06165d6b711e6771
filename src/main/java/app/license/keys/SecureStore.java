/*
 * Keeps license key media in one file laid out as fixed 256-byte sections: a status record at 0, a
 * header holding the password check and retry count at 256, then credentials, RSA and DSA key,
 * certificate, key-info and policy sections, and finally an entry table. setPolicy formats the
 * media. setCredentialsPassword then sets the password and marks the media ready. authenticate or
 * resolveIndex log in by checking the upper-cased password against the stored check, spending or
 * refilling the retry count. On login the password-derived key is kept in cachedPayload, wrapped
 * under a random per-instance cacheKey, and readDecrypted and writeEncrypted unwrap it to protect
 * the private key records. Public sections carry a 16-byte MAC from computeMac, keyed by their
 * file offset, and go through writeVerified and readVerified.
 */
package app.license.keys;

import crypto.core.AbstractBufferedCipher;
import crypto.core.Algorithm;
import crypto.core.Algorithmic;
import crypto.core.Cfb8BlockCipher;
import app.crypto.des.DesCipher;
import crypto.dsa.DsaParameters;
import crypto.dsa.DsaPrivateKeyImpl;
import crypto.dsa.DsaPublicKey;
import crypto.dsa.DsaVerifier;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import crypto.rsa.RsaCore;
import crypto.rsa.RsaEngine;
import crypto.rsa.RsaKeyParameters;
import crypto.rsa.RsaPrivateCrtKey;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Random;

/**
 * File based key media. Credentials, the password check data, the key policy and
 * the RSA and DSA keys are kept in fixed sections of a single file; sections are
 * stored either plain, encrypted with the cached password key or followed by a MAC.
 */

public class SecureStore extends MediaAccess {

    /**
     * Byte-length limits, counted under the platform default charset. createKey checks all four;
     * setCredentialsPassword checks subject and name. encodeCertificate reserves a MAX_NAME_LENGTH
     * field for the name.
     */
    public static final int MAX_SUBJECT_LENGTH = 32;
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_ISSUER_LENGTH = 1024;
    public static final int MAX_DATA_LENGTH = 236;
    public static final String DEFAULT_NAME = "";
    protected static final int FORMAT_VERSION = 7;
    /**
     * Length of the MAC tail that readVerified strips and compares and writeVerified fills. It
     * must equal the length computeMac returns, which is the Md5Digest output length.
     */
    protected static final int MAC_SIZE = 16;


    /**
     * Attempts allowed per verifyWithRetry call. That method resets it to 1 each time, so every
     * call checks the password exactly once.
     */
    protected int retryCount = 1;
    /**
     * KEY_SIZE random bytes drawn per instance by generateCacheKey. encryptBytes and decryptBytes
     * use them to wrap and unwrap the password key, so the wrapping key is new for each instance.
     */
    protected byte[] cacheKey;
    /**
     * Password key wrapped under cacheKey. It is set on a successful login or password change and
     * zero-filled by logoutOf(1). readDecrypted and writeEncrypted unwrap it, so the private key
     * records are only reached through a login.
     */
    protected byte[] cachedPayload;

    /**
     * Minimum padded input length for deriveKey, and the length of cacheKey.
     */
    protected static final int KEY_SIZE = 16;
    /**
     * Size of every file section; the section offsets below are multiples of it. A header entry
     * takes BLOCK_SIZE / 32 = 8 bytes.
     */
    protected static final int BLOCK_SIZE = 256;
    protected static final int SIGNATURE_SIZE = 200;
    protected static final byte RECORD_END = 10;
    protected static final int CHECK_PAD = 8;
    protected static final byte FLAG_SET = 0x01;
    protected static final byte[] EMPTY_BYTES = {
    };
    /**
     * Length of the zero block that initFileHeader writes at offset 0.
     */
    protected static final int SALT_SIZE = 32;
    protected static final int IV_SIZE = 16;
    protected static final byte TAG_CONFIG = (byte)0x81;
    protected static final byte TAG_POLICY = (byte)0x82;
    protected static final byte TAG_CERT = (byte)0x83;
    protected static final byte TAG_KEY_A = (byte)0x84;
    protected static final byte TAG_KEY_B = (byte)0x85;
    protected static final byte TAG_KEY_C = (byte)0x86;
    protected static final byte TAG_KEY_D = (byte)0x87;
    protected static final byte TAG_KEY_E = (byte)0x88;
    protected static final byte TAG_KEY_F = (byte)0x89;
    protected static final byte TAG_KEY_G = (byte)0x8A;
    protected static final byte TYPE_NONE = 0;
    protected static final byte TAG_HEADER = (byte)0x80;
    protected static final byte TYPE_ONE = 0x01;
    protected static final byte TYPE_TWO = 0x02;
    /**
     * Section starts: header 256, credentials record 512, encrypted RSA private key 768, MAC'd RSA
     * public key 1024, RSA and DSA certificate slots 1280 and 1536, policy size 1792, DSA
     * certificate 2048, MAC'd key info 2304, DSA parameters 2560, and the fixed record plus entry
     * table from 2816.
     */
    protected static final int OFFSET_SECTION = 256;
    protected static final int OFFSET_VERIFY = 512;
    protected static final int OFFSET_RSA_KEY = 768;
    protected static final int OFFSET_RSA_CERT = 1024;
    protected static final int OFFSET_RSA_REC = 1280;
    protected static final int OFFSET_DSA_REC = 1536;
    protected static final int OFFSET_POLICY = 1792;
    protected static final int OFFSET_DSA_CERT = 2048;
    protected static final int OFFSET_DSA_KEY = 2304;
    protected static final int OFFSET_DSA_SIG = 2560;
    protected static final int OFFSET_SIG_REC = 2816;
    /**
     * Same offset as OFFSET_DSA_REC.
     */
    protected static final int OFFSET_ALT_REC = 1536;
    protected static final int CHECK_LENGTH = 8;
    /**
     * Position of the status flag. writeStatusRecord sets it to FLAG_CLEAR, setActivated to 1 and
     * markProvisioned to 2. isInitialized wants any nonzero value; isReady wants exactly
     * FLAG_EXTRA.
     */
    protected static final int STATUS_OFFSET = 9;
    protected static byte[] MAGIC_BYTES = {
            (byte) 0x9C, 0x41, 0x07, (byte) 0xE2, 0x5D, 0x13, (byte) 0xB8, 0x6F
    };
    protected static final byte FLAG_CLEAR = 0;
    protected static final byte FLAG_MIXED = 0x01;
    protected static final byte FLAG_EXTRA = 0x02;
    protected static final byte FLAG_ON = 0x01;
    protected static final byte[] CHECK_BYTES = {
            0x3A, (byte) 0xC5, 0x71, 0x0E, (byte) 0x92, 0x2B, (byte) 0xD4, 0x68
    };
    /**
     * Password check position, 256 + 12. In the header written by writeHeader, bytes 0 to 11 hold
     * 2 signature bytes, the format byte, two 4-byte times and RECORD_END. The 8 zeroed bytes
     * after them hold the check.
     */
    protected static final int OFFSET_CHECK = 268;
    /**
     * Default password passed to deriveKey by writeDefaultPasswordCheck when the media is
     * formatted.
     */
    protected static final byte[] TEST_BYTES = {
            49, 50, 51, 52, 53, 54, 55, 56
    };
    protected static final int LENGTH_SIZE = 2;
    /**
     * Retry counter position, 268 + 8 = 276. writeHeader zeroes these two bytes with its two
     * TYPE_NONE bytes, so the count has to be written after the header.
     */
    protected static final int OFFSET_COUNT = OFFSET_CHECK + CHECK_BYTES.length;
    protected static final int RETRY_LIMIT = 7;
    /**
     * Marker at the start of the RSA and DSA private records and the DSA certificate. The parse
     * methods return null when it is absent, as in a zeroed section.
     */
    protected static final byte[] PREFIX_BYTES = {
            0x00, 0x5A, (byte) 0xA5, 0x01
    };
    protected static final int INT_SIZE = 4;
    protected static final int CONFIG_SIZE = 128;
    protected static final int HEADER_SIZE = 4;
    protected static final int STATUS_SIZE = 8;
    /**
     * Upper bound parseRsaPublic puts on where the modulus may end in the public key block. A
     * 3-byte exponent with a 128-byte modulus ends at 2 + 3 + 2 + 128 = 135.
     */
    protected static final int SIG_FIELD_SIZE = 140;
    /**
     * Encrypted RSA record length: 4-byte prefix, 2-byte exponent length, up to 8 exponent bytes,
     * 2-byte part length and 128 bytes of p and q for a 1024-bit key, giving 4 + 2 + 8 + 2 + 128 =
     * 144.
     */
    protected static final int RSA_RECORD_SIZE = 144;
    /**
     * Length of the encrypted DSA private record (4-byte prefix plus 20-byte x). It is also the
     * length of the all-zero IV handed to every Cfb8BlockCipher here.
     */
    protected static final int KEY_BLOCK_SIZE = 24;
    /**
     * Start of the DSA private record inside the 2048 section. The 200-byte DSA certificate ends
     * at 2247, so the record begins 7 bytes past it and the two share the section without
     * overlapping.
     */
    protected static final int OFFSET_DSA_RECORD = 2255;
    protected static final int OFFSET_DSA_CERT_SIG = 2048;
    protected static final int OFFSET_DSA_PARAMS = 2560;
    protected static final int SECTION_LENGTH = 256;
    protected static final int ID_LENGTH = 8;
    protected static final int HASH_SIZE = 32;
    protected static final int FIXED_RECORD_SIZE = 96;
    protected static final int HASH_ROUNDS = 7;
    /**
     * Start of the entry table, OFFSET_SIG_REC + FIXED_RECORD_SIZE = 2816 + 96, directly after the
     * fixed record.
     */
    protected static final int OFFSET_ENTRIES = 2912;
    protected static final int SLOT_LENGTH = 32;
    /**
     * Entry table size, 10 slots of SLOT_LENGTH. The next three fields are derived from it once,
     * at construction: entriesEnd 3232, sectionSize 3232 - 2816 = 416 (cleared by initRecords) and
     * storeEnd 3232 + 8192 = 11424.
     */
    protected int entriesSize = 320;
    protected int entriesEnd = OFFSET_ENTRIES + entriesSize;
    protected int sectionSize = entriesEnd - OFFSET_SIG_REC;
    protected int storeEnd = entriesEnd + 8192;
    protected static final int KEY_RECORD_SIZE = 100;
    protected static final int SIG_HALF = 128;
    protected static final int CERT_DATA_SIZE = 136;
    protected static final int CERT_KEY_SIZE = 140;
    protected static final int CERT_BLOCK_SIZE = 172;
    protected static final int DATE_FIELDS = 6;
    protected static final int LABEL_SIZE = 24;
    protected static final int DSA_CERT_SIZE = 56;
    protected static final int KEY_VALUE_SIZE = 100;
    protected static final int TIMESTAMP_SIZE = 70;
    /**
     * Marker that closes a certificate slot at bytes 169 to 171. parseCertificate treats a slot
     * without it as empty.
     */
    protected static final byte[] SUFFIX_BYTES = {
            0x0D, (byte) 0xF0, 0x1E
    };
    /**
     * Certificate algorithm codes. encodeCertificate sets them from the owner and signature
     * algorithms; parseCertificate maps them back.
     */
    protected static final byte ALGO_BASIC = 1;
    protected static final byte ALGO_RSA_RSA = 2;
    protected static final byte ALGO_DSA_RSA = 6;
    protected static final byte ALGO_DSA = 7;
    protected static final byte ALGO_RSA = 8;
    protected static final byte ALGO_SHA = 20;
    protected static final boolean POLICY_ENFORCED = true;
    protected static final boolean POLICY_ENCRYPTED = false;
    protected static final boolean POLICY_SIGNED = true;
    protected static final int VERSION = 1;
    protected static final int FORMAT_A = 1;
    protected static final int FORMAT_B = 1;
    protected static final int ENTRY_COUNT = 4;
    protected static final int COUNT_ONE = 1;
    protected static final int POLICY_SIZE = 128;
    protected static final int ALG_BYTES = 2;
    private static final String MEDIA_NAME = "AR_SOFTWARE_MEDIA";
    private static final int ENTRY_VALUE = 1;
    /**
     * Defaults for the level-1 key built by getKey. By the SecretKey argument order used in
     * loadKey they are: minimum length 5, expiration 0, no forced change, 14 attempts and minimum
     * change period 0.
     */
    protected static final int CACHE_MODE = 5;
    protected static final int ZERO_VALUE = 0;
    protected static final boolean DEFAULT_CHANGE_REQUIRED = false;
    protected static final int DEFAULT_MAX_ATTEMPTS = 14;
    protected static final int ZERO_COUNT = 0;

    /**
     * This constructor assigns none of the media path, policy, primary key or cacheKey that the
     * path constructor sets.
     */
    public SecureStore() throws Exception {
    }

    public SecureStore(String path) throws Exception {
        this(path, 0);
    }

    public SecureStore(String path, int mode) throws Exception {
        // Rejects a null or empty path before touching the file system.
        if (path == null || path.compareTo("") == 0) {
            throw new IllegalArgumentException();
        }
        File file = new File(path);
        // resolvePath also rejects file names of zero or more than 255 characters, and yields the
        // absolute path that the media config keeps.
        String psfPath = resolvePath(file);
        this.mediaConfig = new KeyMedia(psfPath, MEDIA_NAME, ENTRY_VALUE);
        // Policy and primary key are set before the existence check, so later calls such as
        // writeHeader and setCredentialsPassword find them.
        this.policy = getPolicy();
        this.primaryKey = getKey(1);
        // A missing file is created with the zero block. An existing file is left as it is, in
        // whatever state it holds.
        if (file.exists() == false) {
            if (initFileHeader() == false) {
                throw new InternalError();
            }
        }
        // A fresh cacheKey per instance, so any login has to be made again through authenticate on
        // this instance.
        generateCacheKey();
    }

    /**
     * A new Media is created.
     */
    protected boolean initFileHeader() {
        // Zero block of SALT_SIZE bytes. The EMPTY_BYTES copy adds no bytes, so offsets 0 to 31
        // become zeros. This clears the magic and status bytes and makes isInitialized false,
        // while readStatusByte still returns 0.
        byte[] buf = new byte[SALT_SIZE];
        System.arraycopy(EMPTY_BYTES, 0, buf, IV_SIZE, EMPTY_BYTES.length);
        return writeBytes(0, buf);
    }

    /**
     * Returns a new java.security.SecureRandom for SECURE_RANDOM_ALGORITHM, else a new java.util.Random.
     */
    public Random getRandomFor(String alg) {
        return SECURE_RANDOM_ALGORITHM.equals(alg) ? new java.security.SecureRandom() : new Random();
    }

    /**
     * Stores the encoded certificate in the RSA or DSA certificate section,
     * chosen by the algorithm of the certificate owner.
     */
    public boolean storeCertificate(Certificate cert) throws AuthException {

        if (cert == null) {
            return false;
        }
        // The four proprietary labels go to the slot of the owner's key algorithm: RSA to 1280,
        // DSA to 1536. An owner of any other algorithm gets nothing written. The casts require
        // these certificates to be ArSignature instances.
        if ((cert.label == Certificate.RSA_PROPRIETARY
                || cert.label == Certificate.DSA_PROPRIETARY
                || cert.label == Certificate.RSA_BY_DSA
                || cert.label == Certificate.DSA_BY_RSA)) {
            byte[] data = encodeCertificate((ArSignature) cert);
            if (data == null) {
                return false;
            }
            if (((ArSignature) cert).owner.getAlgorithm().getName().compareTo("RSA") == 0) {
                return writeBytes(OFFSET_RSA_REC, data);
            }
            if (((ArSignature) cert).owner.getAlgorithm().getName().compareTo("DSA") == 0) {
                return writeBytes(OFFSET_DSA_REC, data);
            }
            return false;
        } else if (cert.label == Certificate.X509) {
            byte[] data = encodeCertificate((ArSignature) cert);
            if (data == null) {
                return false;
            }
            return writeBytes(OFFSET_RSA_REC, data);
        } else {
            return false;
        }
    }

    public boolean isReady() {
        // A negative status byte means the file could not be read. Any active login is ended
        // before reporting not ready.
        byte status = readStatusByte();
        if (status < 0) { //not available, not formatted..
            if (checkLoggedIn()) {
                this.logout();
            }
            return false;
        }
        boolean magicOk = checkMagic();
        if (magicOk == false) {
            return magicOk;
        }
        // Ready requires the flag written by markProvisioned (2). The 1 written by setActivated
        // alone leaves the media initialized but not ready.
        byte[] flag = readBytes(STATUS_OFFSET, 1);
        if (flag[0] != FLAG_EXTRA) {
            return false;
        }
        if (status != FLAG_ON) {
            return false;
        }
        return true;
    }

    public boolean authenticate(int level, String password) {
        // Only ready media accept a login. An existing login returns success without checking the
        // password.
        if (isAvailable() == false || isInitialized() == false || isReady() == false) {
            return false;
        }
        if (checkLoggedIn()) {
            return true;
        }
        SecretKey key = getSecondaryKey();
        // toUpperLetters converts src in place, so the bytes later wrapped by encryptPayload are
        // already upper-case. Letter case in the password never matters.
        byte[] src = password.getBytes();
        // The password is checked, and the retry count spent or refilled, before expiry is tested.
        // A correct password on an expired key therefore still refills the count but logs nothing
        // in.
        if (verifyWithRetry(toUpperLetters(src), key) == false) {
            return false;
        }
        if (isKeyExpired(key)) {
            return false;
        }
        // Login state is the wrapped password key plus the enabled flag. readDecrypted and
        // writeEncrypted need this key to reach the private records.
        this.cachedPayload = encryptPayload(src);
        this.enabled = true;
        return true;
    }

    public boolean authenticateWith(int level, Password pKey) {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * The simple Media requires the file name has at least one (1) character and no
     * more than 255.
     */
    protected String resolvePath(File handle) {
        // Counts characters of the last path component only; directories in the path are not
        // measured.
        int nameLength = handle.getName().length();
        if (nameLength < 1) {
            throw new IllegalArgumentException("The file name is empty ");
        } else if (nameLength > 255) {
            throw new IllegalArgumentException("The file name is longer than 255 characters");
        }
        return handle.getAbsolutePath();
    }

    /**
     * Re-encrypts the stored keys under the new password (unless the media is only
     * initialized) and writes the new password check.
     */
    protected boolean writeKeyRecord(byte[] pwd) {
        this.getSecondaryKey().getMaxAttempts();
        // True when the flag is set but is not FLAG_EXTRA, as right after setPolicy; then there
        // are no keys to carry over and only the password check is written. Otherwise
        // cachedPayload must still hold the old password key, because the records are decrypted
        // with it first.
        boolean uninitialized = (this.isInitialized() && this.isReady() == false);
        if (uninitialized == false) {
            // Both private records are read and parsed before cachedPayload changes. The parse
            // methods return null for a record without the prefix, as in a cleared section, and
            // such a key is skipped rather than rewritten.
            byte[] rsaRecord = readDecrypted(OFFSET_RSA_KEY, RSA_RECORD_SIZE);
            if (rsaRecord == null) {
                return false;
            }
            RsaPrivateCrtKey rsaKey = parseRsaRecord(rsaRecord);
            byte[] dsaRecord = readDecrypted(OFFSET_DSA_RECORD, KEY_BLOCK_SIZE);
            if (dsaRecord == null) {
                return false;
            }
            DsaPrivateKeyImpl dsaKey = parseDsaPrivateKeyImpl(dsaRecord);
            // From here writeEncrypted uses the new password key, so each key re-encrypted below
            // answers to the new password. A failed write returns with cachedPayload already
            // switched.
            this.cachedPayload = encryptPayload(pwd);
            boolean t;
            if (rsaKey != null) {
                t = writeRsaKey(rsaKey);
                if (t == false) {
                    return t;
                }
            }
            if (dsaKey != null) {
                t = writeDsaKey(dsaKey);
                if (t == false) {
                    return t;
                }
            }
        }
        // The check key comes from the upper-cased password. This matches the conversion
        // verifyWithRetry applies before verifyRecord derives its key.
        return writePasswordCheck(deriveKey(toUpperLetters(pwd)));

    }

    /**
     * Sets the status flag to 1.
     */
    protected boolean setActivated() {
        // With the status byte at 1, this makes isInitialized true while isReady stays false until
        // markProvisioned.
        byte[] bytes = new byte[1];
        bytes[0] = FLAG_SET;
        return writeBytes(STATUS_OFFSET, bytes);
    }

    /**
     * Reads the bytes as one unsigned big-endian number: {0x01, 0x02} gives 1 * 256 + 2 = 258. The
     * 2-byte fields read here give 0 to 65535; an empty array gives 0.
     */
    protected int bytesToInt(byte[] decoded) {
        int i = 0;
        for (int j = 0; j < decoded.length; j++) {
            i *= 0x100;
            i += (decoded[j] & 0xFF);
        }
        return i;
    }

    /**
     * Reverses the start of encodeCredentials: 2-byte name length, tag 0x7F 0x01, name, 2-byte
     * subject length, tag 'N' 'M', subject. A tag mismatch returns null. Issuer and data are not
     * in the record, so the result carries only name and subject.
     */
    protected Credentials parseRecord(byte[] buffer) {
        int i = 0;
        int length;
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        length = bytesToInt(size);
        i += LENGTH_SIZE;
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        if (ByteUtils.arraysEqual(size, new byte[]{0x7F, 0x01}) == false) {
            return null;
        }
        i += LENGTH_SIZE;
        byte[] name = new byte[length];
        System.arraycopy(buffer, i, name, 0, length);
        String nameStr = new String(name);
        i += length;
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        length = bytesToInt(size);
        i += LENGTH_SIZE;
        byte[] check = new byte[]{
                (byte) 'N', (byte) 'M'
        };
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        if (ByteUtils.arraysEqual(size, check) == false) {
            return null;
        }
        i += LENGTH_SIZE;
        byte[] subject = new byte[length];
        System.arraycopy(buffer, i, subject, 0, length);
        String subjStr = new String(subject);
        return new Credentials(nameStr, subjStr);
    }

    /**
     * Reverses encodeRsaRecord: prefix, the length-prefixed public exponent, then a
     * length-prefixed block split evenly into p and q. For a 1024-bit key the 128-byte block gives
     * two 64-byte halves. A record that does not start with the prefix, as a cleared section,
     * yields null.
     */
    protected RsaPrivateCrtKey parseRsaRecord(byte[] buffer) {
        int i = 0;
        byte[] prefix = new byte[PREFIX_BYTES.length];
        System.arraycopy(buffer, 0, prefix, 0, PREFIX_BYTES.length);
        if (ByteUtils.arraysEqual(prefix, PREFIX_BYTES) == false) {
            return null;
        }
        // INT_SIZE equals the 4-byte prefix length, so this skips the prefix.
        i += INT_SIZE;
        int partLength;
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        partLength = bytesToInt(size);
        i += LENGTH_SIZE;
        byte[] exponent = new byte[partLength];
        System.arraycopy(buffer, i, exponent, 0, partLength);
        i += partLength;
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        partLength = bytesToInt(size);
        i += LENGTH_SIZE;
        byte[] p = new byte[partLength / 2];
        byte[] q = new byte[partLength / 2];
        System.arraycopy(buffer, i, p, 0, partLength / 2);
        System.arraycopy(buffer, i + partLength / 2, q, 0, partLength / 2);
        return new RsaPrivateCrtKey(exponent, p, q);
    }

    /**
     * Reverses encodeRsaPublic: 2-byte exponent length, exponent, 2-byte modulus length, modulus.
     * The bound check keeps the parsed fields inside the first SIG_FIELD_SIZE bytes, well before
     * the MAC tail at 240.
     */
    protected RsaEngine parseRsaPublic(byte[] buffer) {
        int i = 0;
        int partLength;
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        partLength = bytesToInt(size);
        i += LENGTH_SIZE;
        byte[] exponent = new byte[partLength];
        System.arraycopy(buffer, i, exponent, 0, partLength);
        i += partLength;
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        partLength = bytesToInt(size);
        i += LENGTH_SIZE;
        byte[] modulus = new byte[partLength];
        System.arraycopy(buffer, i, modulus, 0, partLength);
        // Example: a 3-byte exponent puts the modulus at i = 7, and 7 + 128 = 135 passes. An
        // 8-byte exponent reaches exactly 140.
        if (i + partLength > SIG_FIELD_SIZE) {
            return null;
        }
        return new RsaEngine(exponent, modulus);
    }

    /**
     * Clear block reserved for the data sections.
     */
    protected boolean initRecords() {
        // Zeroes every data section from the credentials record at 512 up to the entry table,
        // leaving the status record and the header. Cleared slots read back as empty:
        // parseCertificate finds no suffix and the private key parsers find no prefix.
        byte[] buf = new byte[BLOCK_SIZE];
        // Stops at the first failed write. Sections before it are left cleared; the rest are left
        // untouched.
        boolean status = writeBytes(OFFSET_VERIFY, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_RSA_KEY, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_RSA_CERT, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_RSA_REC, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_DSA_REC, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_DSA_CERT, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_DSA_KEY, buf);
        if (status == false) {
            return status;
        }
        status = writeBytes(OFFSET_DSA_SIG, buf);
        if (status == false) {
            return status;
        }
        // The first two bytes of the policy section hold the size written by writeTimestamp and
        // are kept.
        status = writeBytes(OFFSET_POLICY + 2, new byte[BLOCK_SIZE - 2]);
        if (status == false) {
            return status;
        }
        // Clears the fixed record and the entry table together, 416 bytes from 2816.
        status = writeBytes(OFFSET_SIG_REC, new byte[sectionSize]);
        if (status == false) {
            return status;
        }
        return true;
    }

    /**
     * Remove cached credentials.
     */
    public boolean logoutOf(int scope) {
        // Only scope 1 is handled; other scopes change nothing and still report true. Zero-filling
        // cachedPayload in place discards the wrapped password key along with the enabled flag.
        switch (scope) {
            case 1: {
                this.enabled = false;
                ByteUtils.fill(this.cachedPayload, (byte) 0);
                break;
            }
        }
        return true;
    }

    /**
     * Maps only the ASCII letters a to z to upper case by table lookup, e.g. 'q' to 'Q'. Digits,
     * punctuation and non-ASCII bytes come back unchanged.
     */
    protected byte toUpperLetter(byte theByte) {
        byte[] lowerChars = new byte[]{
                (byte) 'a', (byte) 'b', (byte) 'c',
                (byte) 'd', (byte) 'e', (byte) 'f',
                (byte) 'g', (byte) 'h', (byte) 'i',
                (byte) 'j', (byte) 'k', (byte) 'l',
                (byte) 'm', (byte) 'n', (byte) 'o',
                (byte) 'p', (byte) 'q', (byte) 'r',
                (byte) 's', (byte) 't', (byte) 'u',
                (byte) 'v', (byte) 'w', (byte) 'x',
                (byte) 'y', (byte) 'z',
        };
        byte[] upperChars = new byte[]{
                (byte) 'A', (byte) 'B', (byte) 'C',
                (byte) 'D', (byte) 'E', (byte) 'F',
                (byte) 'G', (byte) 'H', (byte) 'I',
                (byte) 'J', (byte) 'K', (byte) 'L',
                (byte) 'M', (byte) 'N', (byte) 'O',
                (byte) 'P', (byte) 'Q', (byte) 'R',
                (byte) 'S', (byte) 'T', (byte) 'U',
                (byte) 'V', (byte) 'W', (byte) 'X',
                (byte) 'Y', (byte) 'Z',
        };
        for (int i = 0; i < lowerChars.length; i++) {
            if (lowerChars[i] == theByte) {
                return upperChars[i];
            }
        }
        return theByte;
    }

    /**
     * Encrypts the bytes with the cache key.
     */
    protected byte[] encryptBytes(byte[] src) {
        // Cfb8BlockCipher keeps the length, so an n-byte input yields n bytes; any other processed
        // count returns null. decryptBytes is the inverse, with the same all-zero IV and cacheKey.
        byte[] iv = new byte[KEY_BLOCK_SIZE];
        AbstractBufferedCipher encrypt
                = new Cfb8BlockCipher(
                (new DesCipher(this.cacheKey, 0)),
                iv, true);
        byte[] dst = new byte[src.length];
        if (encrypt.processBytes(src, 0, dst, 0, dst.length) != src.length) {
            return null;
        }
        return dst;
    }

    protected boolean writePasswordCheck(byte[] key) {
        // Encrypts the fixed CHECK_BYTES under the given, already derived key and stores the
        // 8-byte result at OFFSET_CHECK. Callers pass deriveKey output, while verifyRecord takes
        // the raw password and derives the key itself.
        byte[] bytes = CHECK_BYTES;
        AbstractBufferedCipher hashCipher
                = new Cfb8BlockCipher(
                (new DesCipher(key, 0)),
                new byte[KEY_BLOCK_SIZE], true);
        byte[] hash = new byte[bytes.length];
        if (hashCipher.processBytes(bytes, 0, hash, 0, hash.length) != bytes.length) {
            return false;
        }
        return writeBytes(OFFSET_CHECK, hash);
    }

    protected boolean verifyRecord(byte[] pwd) {
        // Decrypts the stored check with the key derived from pwd. The password counts as correct
        // when this gives back CHECK_BYTES. An unreadable check returns false.
        byte[] bytes = readBytes(OFFSET_CHECK, CHECK_BYTES.length);
        if (bytes == null) {
            return false;
        }
        AbstractBufferedCipher hashCipher
                = new Cfb8BlockCipher(
                (new DesCipher(deriveKey(pwd), 0)),
                new byte[KEY_BLOCK_SIZE], false);
        byte[] reference = new byte[bytes.length];
        hashCipher.processBytes(bytes, 0, reference, 0, reference.length);
        return ByteUtils.arraysEqual(CHECK_BYTES, reference);
    }

    /**
     * Builds the 256-byte header at 256. Bytes 0-1: signature; 2: format; 3-6 and 7-10: the same
     * 4-byte time; 11: RECORD_END; 12-19: zeroed password check; 20-21: zeroed retry count;
     * 22-101: ten 8-byte section entries. It ends by clearing the data sections, so the password
     * check and retry count must be written after it.
     */
    protected boolean writeHeader() {
        int i = 0;
        byte[] signature = new byte[]{
                (byte) 'A', (byte) 'R'
        };
        byte[] buffer = new byte[BLOCK_SIZE];
        System.arraycopy(signature, 0, buffer, 0, signature.length);
        i += signature.length;
        buffer[i++] = FORMAT_A;
        Date date = new Date();
        // The stored time is the current time moved one month ahead, in seconds since the epoch,
        // as a 4-byte big-endian int.
        date.setMonth(date.getMonth() + 1);
        byte[] time = encodeInt(INT_SIZE, (int) (date.getTime() / 1000));
        System.arraycopy(time, 0, buffer, i, time.length);
        i += time.length;
        System.arraycopy(time, 0, buffer, i, time.length);
        i += time.length;
        buffer[i++] = RECORD_END;
        System.arraycopy(new byte[CHECK_BYTES.length], 0, buffer, i, CHECK_BYTES.length);
        i += CHECK_BYTES.length;
        buffer[i++] = TYPE_NONE;
        buffer[i++] = TYPE_NONE;
        // Each entry is tag, format, 2-byte length and 4-byte offset. The first is 0x81, 0x02,
        // 0x00 0x80, 0x00 0x00 0x02 0x00, for 128 bytes at 512.
        byte[] entry = buildHeaderEntry(TAG_CONFIG, TYPE_TWO, 128, OFFSET_VERIFY);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_POLICY, TYPE_ONE, RSA_RECORD_SIZE, OFFSET_RSA_KEY);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_CERT, TYPE_TWO, SIG_FIELD_SIZE, OFFSET_RSA_CERT);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_KEY_A, TYPE_NONE, CERT_BLOCK_SIZE, OFFSET_RSA_REC);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_KEY_B, TYPE_ONE, KEY_BLOCK_SIZE, OFFSET_DSA_REC);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        int value;
        // The policy entry's format follows the policy: encrypted gives TYPE_ONE, otherwise signed
        // gives TYPE_TWO, otherwise TYPE_NONE.
        if (policy.encrypted) {
            value = TYPE_ONE;
        } else if (policy.signed) {
            value = TYPE_TWO;
        } else {
            value = TYPE_NONE;
        }
        entry = buildHeaderEntry(TAG_KEY_C, (byte) value, policy.policySize, OFFSET_POLICY);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_KEY_D, TYPE_ONE, 56, OFFSET_DSA_CERT);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_KEY_E, TYPE_TWO, 14, OFFSET_DSA_KEY);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_KEY_F, TYPE_TWO, KEY_VALUE_SIZE, OFFSET_DSA_SIG);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        entry = buildHeaderEntry(TAG_KEY_G, TYPE_TWO, TIMESTAMP_SIZE, OFFSET_SIG_REC);
        System.arraycopy(entry, 0, buffer, i, entry.length);
        i += entry.length;
        if (writeBytes(OFFSET_SECTION, buffer) == false) {
            return false;
        }
        return initRecords();
    }

    /**
     * Renders i in the given radix (at most 16) as ASCII digits. Negatives get a leading '-'; zero
     * gives "0". It counts the digits first, then fills from the last index. computeMac uses radix
     * 7: 256 = 5 * 49 + 1 * 7 + 4 gives "514", and 512 gives "1331".
     */
    public byte[] toRadixString(int i, int radix) {
        byte[] digits = new byte[]{
                (byte) '0', (byte) '1', (byte) '2', (byte) '3',
                (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
                (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
        };
        byte[] str;
        int sign = '+', temp, length;
        if (i == 0) {
            str = new byte[1];
            str[0] = digits[0];
            return str;
        }
        if (i < 0) {
            i = 0 - i;
            sign = '-';
        }
        temp = i;
        length = 0;
        while (temp > 0) {
            length++;
            temp /= radix;
        }
        if (sign == '-') {
            str = new byte[length + 1];
            str[0] = (byte) sign;
        } else {
            str = new byte[length];
            length--;
        }
        while (i > 0) {
            str[length--] = digits[i % radix];
            i /= radix;
        }
        return str;
    }

    /**
     * Checks pwd once per call against the stored check. A retry count of zero fails without
     * checking, so exhausted media stay locked until the count is rewritten, as
     * writeDefaultPasswordCheck does during setPolicy. Success refills the count to the key's
     * maximum if it had dropped. Failure writes the count minus one, e.g. 3 becomes 2.
     */
    protected boolean verifyWithRetry(byte[] pwd, SecretKey key) {
        int count = readCount();
        boolean status;
        retryCount = 1;
        while (retryCount > 0) {
            if (count == 0) {
                return false;
            }
            if (verifyRecord(pwd) == true) {
                if (count < key.getMaxAttempts()) {
                    status = writeRetryCount(key.getMaxAttempts());
                    if (status == false) {
                        return status;
                    }
                }
                return true;
            } else {
                count--;
                status = writeRetryCount(count);
                if (status == false) {
                    return status;
                }
                retryCount--;
            }
        }
        return false;
    }

    /**
     * Only policy.enforced is read from the argument; this.policy is not replaced. An enforced
     * policy reformats in a fixed order: prepareStore wipes the status block and data sections;
     * writeStatusRecord restores the magic and status byte; writeHeader rebuilds the header and
     * clears the sections again. Then come the default password check and count, the policy size,
     * the primary key info and the activated flag.
     */
    public boolean setPolicy(PasswordPolicy policy) throws AuthException {
        boolean status;
        if (isAvailable() == false) {
            return false;
        }
        if (policy.enforced) {
            status = prepareStore();
            if (status == false) {
                return status;
            }
            status = writeStatusRecord();
            if (status == false) {
                return status;
            }
            status = writeHeader();
            if (status == false) {
                return status;
            }
            // Must follow writeHeader, which zeroes the check and counter bytes at 268 to 277.
            status = writeDefaultPasswordCheck();
            if (status == false) {
                return status;
            }
            status = writeTimestamp();
            if (status == false) {
                return status;
            }
            // Must follow the section clearing in writeHeader, which wipes the key info section at
            // 2304.
            status = writeKeyInfo(this.primaryKey);
            if (status == false) {
                return status;
            }
            // Written last, so a failure anywhere above leaves the flag at FLAG_CLEAR and
            // isInitialized false.
            status = this.setActivated();
            if (status == false) {
                return status;
            }
        } else {
            // Without enforcement nothing is written; the result only reports isInitialized.
            if (this.isInitialized()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the key's settings at 2304, with a MAC in the last 16 bytes. loadKey(1) and
     * readExpiryDate read them back through readVerified.
     */
    protected boolean writeKeyInfo(SecretKey key) {
        byte[] data = encodeKeyInfo(key);
        if (data == null) {
            return false;
        }
        return writeVerified(OFFSET_DSA_KEY, data);
    }

    /**
     * Writes a fresh credentials record at 512 with zeroed key ids, sizes and times. hasKeyOfType
     * then reports no keys until writeKeyTrailer runs again.
     */
    protected boolean writeCredentialsRecord(Credentials cred) {
        byte[] data = encodeCredentials(cred);
        return writeVerified(OFFSET_VERIFY, data);
    }

    /**
     * Ends any login, then zeroes offsets 0 to 31 and the data sections. The header at 256 is left
     * for writeHeader to rebuild.
     */
    protected boolean prepareStore() {
        if (checkLoggedIn()) {
            boolean status = this.logout();
            if (status == false) {
                return status;
            }
        }
        if (initFileHeader() == false) {
            return false;
        }
        if (initRecords() == false) {
            return false;
        }
        return true;
    }

    protected Algorithmic readRsaKey() {
        // Decrypts the 144-byte record with the logged-in password key. A record that does not
        // decrypt to the prefix yields null.
        byte[] record = readDecrypted(OFFSET_RSA_KEY, RSA_RECORD_SIZE);
        if (record == null) {
            return null;
        }
        return parseRsaRecord(record);
    }

    protected Algorithmic readRsaPublic() {
        // Needs no login: the public key block is MAC'd, not encrypted.
        byte[] record = readVerified(OFFSET_RSA_CERT, BLOCK_SIZE);
        if (record == null) {
            return null;
        }
        return parseRsaPublic(record);
    }

    /**
     * Unsigned encoded format is big endian.
     */
    public byte[] encodeInt(int nBytes, int init) {
        byte[] retval = new byte[nBytes];
        // isBigEndian() is false, so the second loop runs and places the low byte last:
        // encodeInt(2, 300) gives {0x01, 0x2C}. Bytes beyond nBytes are dropped, so encodeInt(2,
        // 70000) gives {0x11, 0x70}. Negative values keep their low two's-complement bytes.
        if (isBigEndian()) {
            for (int i = 0; i < nBytes; ++i) {
                retval[i] = (byte) (init % 256);
                init >>= 8;
            }
        } else {
            for (int i = nBytes - 1; i >= 0; --i) {
                retval[i] = (byte) (init % 256);
                init >>= 8;
            }
        }
        return retval;
    }

    protected boolean isEmptyCount(SecretKey key) {
        // Zero means the attempts are used up. readCount also returns 0 when the counter can't be
        // read, so an unreadable file counts as empty too.
        int count = readCount();
        if (count == 0) {
            return true;
        }
        return false;
    }

    protected byte[] buildHeaderEntry(byte tag, byte format, int length, int offset) {
        int i = 0;
        // 8-byte header entry: tag, format, 2-byte length and 4-byte offset, both numbers
        // big-endian.
        byte[] entry = new byte[BLOCK_SIZE / 32];
        entry[i++] = tag;
        entry[i++] = format;
        System.arraycopy(encodeInt(LENGTH_SIZE, length), 0, entry, i, LENGTH_SIZE);
        System.arraycopy(encodeInt(INT_SIZE, offset), 0, entry, i + LENGTH_SIZE, INT_SIZE);
        return entry;
    }

    protected boolean writeRetryCount(int counter) {
        byte[] data;
        // 2-byte counter at 276; values above 65535 keep only their low 16 bits.
        data = encodeInt(LENGTH_SIZE, counter);

        return writeBytes(OFFSET_COUNT, data);
    }

    /**
     * Reads the remaining number of password attempts.
     */
    protected int readCount() {
        byte[] encoded = readBytes(OFFSET_COUNT, LENGTH_SIZE);
        // A failed read gives 0, which verifyWithRetry treats as locked.
        if (encoded == null) {
            return 0;
        }
        return bytesToInt(encoded);
    }

    /**
     * Keeps the credentials in memory if all fields fit their maximum lengths.
     */
    public boolean createKey(Credentials cred) throws AuthException {
        // Lengths are byte counts under the platform default charset, so a 32-character name with
        // multi-byte characters can exceed MAX_NAME_LENGTH. Nothing is written to the file;
        // getCredentials prefers this copy over the stored record.
        if (cred.getSubject().getBytes().length > MAX_SUBJECT_LENGTH
                || cred.getName().getBytes().length > MAX_NAME_LENGTH
                || (cred.getIssuer() != null && cred.getIssuer().getBytes().length > MAX_ISSUER_LENGTH)
                || (cred.getData() != null && cred.getData().length > MAX_DATA_LENGTH)) {
            return false;
        }
        if (credentials == null) {
            credentials = new Credentials(cred.getName(), cred.getSubject());
        }
        credentials.setName(cred.getName());
        credentials.setSubject(cred.getSubject());
        credentials.setIssuer(cred.getIssuer());
        credentials.setData(cred.getData());

        return true;
    }

    /**
     * The <CODE>readBytes</CODE> method returns data from the file starting at the given
     * position.
     *
     * @param offset starting position in the file
     * @param length data number of bytes to be read
     * @return data read from the file
     */
    protected byte[] readBytes(int offset, int length) {
        // Opens the file afresh on every call. Any exception, or a read returning a different
        // count, gives null, so a section past the end of the file reads as null rather than
        // zeros.
        byte[] data = new byte[length];
        File file = new File(mediaConfig.path);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(offset);
                if (raf.read(data) != length) {
                    return null;
                }
            } finally {
                raf.close();
            }
        } catch (Exception ignore) {
            return null;
        }
        return data;
    }

    /**
     * The <CODE>writeBytes</CODE> method writes data to the file starting at the given
     * position.
     *
     * @param offset starting position in the file
     * @param data   data to be written to the file
     */
    protected boolean writeBytes(int offset, byte[] data) {
        // Mode "rw" creates the file when missing and extends it when offset plus length passes
        // its end. Any exception gives false.
        File file = new File(mediaConfig.path);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(offset);
            raf.write(data);
            raf.close();

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The <CODE>readVerified</CODE> method returns data from the file starting at the
     * given position if the MAC in its last bytes matches.
     *
     * @param offset starting position in the file
     * @param length data number of bytes to be read
     * @return data read from the file
     */
    protected byte[] readVerified(int offset, int length) {
        // Recomputes the MAC for this offset over the first length - 16 bytes and compares it with
        // the stored tail. On a match the whole block, MAC included, is returned, so callers parse
        // from index 0. The MAC key depends on the offset, so a block copied to another section is
        // checked against a different key.
        byte[] data = new byte[length - MAC_SIZE];
        byte[] value = new byte[MAC_SIZE];
        byte[] hash;
        byte[] encoded = readBytes(offset, length);
        if (encoded == null) {
            return null;
        }
        System.arraycopy(encoded, 0, data, 0, data.length);
        hash = computeMac(offset, data);
        System.arraycopy(encoded, data.length, value, 0, value.length);
        if (ByteUtils.arraysEqual(value, hash) == false) {
            return null;
        }
        return encoded;
    }

    /**
     * The <CODE>writeVerified</CODE> method writes data to the file starting at the given
     * position, with a MAC placed in its last bytes.
     *
     * @param offset starting position in the file
     * @param data   data to be written to the file
     */
    protected boolean writeVerified(int offset, byte[] data) {
        // data must already be the full section length. Its last 16 bytes are overwritten in place
        // with the MAC of the bytes before them, so the caller's array is changed.
        byte[] marked = new byte[data.length - MAC_SIZE];
        System.arraycopy(data, 0, marked, 0, marked.length);
        byte[] hash = computeMac(offset, marked);
        if (hash == null) {
            return false;
        }
        System.arraycopy(hash, 0, data, marked.length, hash.length);
        return writeBytes(offset, data);
    }

    /**
     * The <CODE>readDecrypted</CODE> method returns data from the file starting at the
     * given position, decrypted with the cached password key.
     *
     * @param offset starting position in the file
     * @param length data number of bytes to be read
     * @return data read from the file
     */
    protected byte[] readDecrypted(int offset, int length) {
        // Unwraps cachedPayload with cacheKey to get the password key, then decrypts with it and
        // an all-zero IV, so every record decrypts from its own start. cachedPayload must hold a
        // wrapped key from a login.
        byte[] iv = new byte[KEY_BLOCK_SIZE];
        byte[] encoded;
        encoded = readBytes(offset, length);
        if (encoded == null) {
            return null;
        }
        byte[] key = decryptBytes(this.cachedPayload);
        AbstractBufferedCipher decrypt
                = new Cfb8BlockCipher(
                (new DesCipher(key, 0)),
                iv, false);
        byte[] bytes = new byte[encoded.length];
        if (decrypt.processBytes(encoded, 0, bytes, 0, encoded.length) != encoded.length) {
            return null;
        }
        return bytes;
    }

    /**
     * The <CODE>writeEncrypted</CODE> method writes data to the file starting at the given
     * position, encrypted with the cached password key.
     *
     * @param offset starting position in the file
     * @param data   data to be written to the file
     */
    protected boolean writeEncrypted(int offset, byte[] data) {
        // Mirror of readDecrypted: the same unwrapped password key and zero IV, with output the
        // same length as data.
        byte[] iv = new byte[KEY_BLOCK_SIZE];
        byte[] encrypted;
        byte[] key = decryptBytes(this.cachedPayload);
        AbstractBufferedCipher encrypt
                = new Cfb8BlockCipher(
                (new DesCipher(key, 0)),
                iv, true);
        encrypted = new byte[data.length];
        if (encrypt.processBytes(data, 0, encrypted, 0, encrypted.length) != encrypted.length) {
            return false;
        }
        return writeBytes(offset, encrypted);
    }

    /**
     * The media is initialized when the magic bytes match, the status flag is set
     * and the status byte is 1.
     */
    public boolean isInitialized() {
        // Unlike isReady, any nonzero flag passes here. Both the activated (1) and provisioned (2)
        // states count as initialized.
        byte status = readStatusByte();
        if (status < 0) {
            return false;
        }
        boolean magicOk = checkMagic();
        if (magicOk == false) {
            return magicOk;
        }
        byte[] flag = readBytes(STATUS_OFFSET, 1);
        if (flag == null || flag[0] == FLAG_CLEAR) {
            return false;
        }
        if (status != FLAG_ON) {
            return false;
        }
        return true;
    }

    protected byte readStatusByte() {
        // Reads offset STATUS_SIZE = 8, the byte writeStatusRecord sets to FLAG_MIXED, which
        // equals FLAG_ON. A failed read gives -1. A stored byte of 0x80 or more also reads as
        // negative, and callers treat both as unavailable.
        byte[] bytes = readBytes(STATUS_SIZE, 1);
        if (bytes == null) {
            return -1;
        }
        return bytes[0];
    }

    protected byte[] buildEntry(byte[] location, byte type,
                                byte[] alg, short p1, int p2) {
        // 32-byte table slot: location, type byte, alg, 2-byte p1 and 4-byte p2, then zero
        // padding. location and alg together may take at most 25 bytes; the 8-byte arrays from
        // defaultsInit use 23 bytes of the slot.
        byte[] entry = new byte[SLOT_LENGTH];
        int i = 0;
        System.arraycopy(location, 0, entry, i, location.length);
        i += location.length;
        entry[i++] = type;
        System.arraycopy(alg, 0, entry, i, alg.length);
        i += alg.length;
        byte[] temp = encodeInt(LENGTH_SIZE, p1);
        System.arraycopy(temp, 0, entry, i, temp.length);
        i += temp.length;
        temp = encodeInt(INT_SIZE, p2);
        System.arraycopy(temp, 0, entry, i, temp.length);
        i += INT_SIZE;
        return entry;
    }

    protected byte[] buildRecord(int format, int size, int part1, int part2, int part3, int part4) {
        // 96-byte fixed record: 2-byte format and size, then four 4-byte parts. This uses 20 bytes
        // and leaves the rest zero.
        byte[] record = new byte[FIXED_RECORD_SIZE];
        int i = 0;
        byte[] temp = encodeInt(LENGTH_SIZE, format);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += LENGTH_SIZE;
        temp = encodeInt(LENGTH_SIZE, size);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += LENGTH_SIZE;
        temp = encodeInt(INT_SIZE, part1);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += INT_SIZE;
        temp = encodeInt(INT_SIZE, part2);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += INT_SIZE;
        temp = encodeInt(INT_SIZE, part3);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += INT_SIZE;
        temp = encodeInt(INT_SIZE, part4);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += INT_SIZE;
        return record;
    }

    public int getKeyCount() {
        return 0;
    }

    protected void writeFixedRecordSection(int format, int size,
                                           int part1, int part2, int part3, int part4) {
        // Overwrites the fixed record at 2816, in the area initRecords clears together with the
        // entry table at 2912.
        byte[] entry = buildRecord(format, size, part1, part2, part3, part4);
        writeBytes(OFFSET_SIG_REC, entry);
    }

    /**
     * Writes a 32-byte entry into the entry table at the given index.
     */
    protected void writeEntry(int index, byte[] location, byte type, byte[] alg, short p1, int p2) {
        // Slot address is 2912 + index * 32. Index 0 is at 2912; index 9, the last that fits
        // before entriesEnd 3232, is at 3200.
        writeBytes(OFFSET_ENTRIES + index * SLOT_LENGTH, buildEntry(location, type, alg, p1, p2));
    }

    public boolean isAvailable() {
        boolean status;
        try {
            // A missing file is created with the zero block. It reads back a status byte of 0, so
            // it counts as available even before formatting.
            File configuration = new File(this.mediaConfig.path);
            if (configuration.exists() == false) {
                status = initFileHeader();
                if (status == false) {
                    return status;
                }
            }
        } catch (Exception notAvailable) {
            return false;
        }
        if (this.readStatusByte() < 0) {
            return false;
        }
        return true;
    }

    /**
     * Computes a MAC over the data: its MD5 hash encrypted with a key derived from
     * the file offset.
     */
    protected byte[] computeMac(int offset, byte[] data) {
        // The MAC is the Md5Digest of the data, encrypted under a key taken from the Md5Digest of
        // the offset written in base 7; offset 512 hashes the bytes of "1331". Each section
        // therefore uses its own key. The result has the digest's length, which readVerified
        // expects to be MAC_SIZE.
        Md5Digest md5 = new Md5Digest();
        byte[] hash = md5.digest(data);
        // Reset so the second digest covers only the offset string.
        md5.reset();
        byte[] offsetHash = md5.digest(toRadixString(offset, HASH_ROUNDS));
        AbstractBufferedCipher hashCipher
                = new Cfb8BlockCipher(
                (new DesCipher(offsetHash, 0)),
                new byte[KEY_BLOCK_SIZE],
                true);
        byte[] mac = new byte[hash.length];
        if (hashCipher.processBytes(hash, 0, mac, 0, hash.length) != hash.length) {
            return null;
        }
        return mac;
    }

    protected byte[] encodeDsaPrivateKeyImpl(DsaPrivateKeyImpl key) {
        // 24-byte record: prefix, then x right-aligned in 20 bytes at 4 to 23. A 21-byte x with a
        // leading zero sign byte drops that byte. A 19-byte x starts at 4 + 20 - 19 = 5, leaving
        // byte 4 zero. parseDsaPrivateKeyImpl reads the 20 bytes back.
        byte[] encoded = new byte[KEY_BLOCK_SIZE];
        int i = 0;
        byte[] x = key.getEncodedX();
        System.arraycopy(PREFIX_BYTES, 0, encoded, 0, PREFIX_BYTES.length);
        i += PREFIX_BYTES.length;
        if (x[0] == 0 && x.length > 20) {
            System.arraycopy(x, 1, encoded, i + 21 - x.length, x.length - 1);
        } else {
            System.arraycopy(x, 0, encoded, i + 20 - x.length, x.length);
        }
        return encoded;
    }

    protected byte[] encodeDsaCertificate(DsaVerifier verifier) {
        // 200-byte certificate: prefix, 2-byte part size (bit length / 8, e.g. 128 for 1024 bits),
        // q in 20 bytes at 6 to 25, and y right-aligned from 26, ending at 154 for 128 bytes.
        // Bytes 168 to 199 are left for the two MACs that writeDsaCertificate adds.
        byte[] encoded = new byte[SIGNATURE_SIZE];
        int i = 0;
        System.arraycopy(PREFIX_BYTES, 0, encoded, 0, PREFIX_BYTES.length);
        i += PREFIX_BYTES.length;
        int partSize;
        partSize = ((DsaParameters) verifier.getAlgorithm()).getBitLength() / 8;
        byte[] moduli = encodeInt(LENGTH_SIZE, partSize);
        System.arraycopy(moduli, 0, encoded, i, moduli.length);
        i += moduli.length;
        byte[] q = ((DsaParameters) verifier.getAlgorithm()).getQ().toByteArray();
        // q must have at least 20 bytes after a leading zero sign byte is dropped, since exactly
        // 20 are copied.
        if (q[0] == 0 && q.length > 20) {
            System.arraycopy(q, 1, encoded, i, 20);
        } else {
            System.arraycopy(q, 0, encoded, i, 20);
        }
        i += 20;
        byte[] y = verifier.getEncoded();
        if (y[0] == 0 && y.length > partSize) {
            System.arraycopy(y, 1, encoded, i, partSize);
        } else {
            System.arraycopy(y, 0, encoded, i + partSize - y.length, y.length);
        }
        return encoded;
    }

    protected byte[] encodeKeyInfo(SecretKey key) {
        // 256-byte key info block. Bytes 0-1: expiration in days; 2-4: expiry year (years since
        // 1900), month 1-12 and day; 5: change-required flag; 8-9: half of maxAttempts; 10-11:
        // minLength; 12-13: the constant 7. The expiry date counts from now, e.g. 30 days ahead
        // for expiration 30, and stays zero when expiration is 0.
        int i = 8;
        byte[] info = new byte[BLOCK_SIZE];
        info[5] = key.isChangeRequired() ? FLAG_ON : 0;
        int expiration = key.getExpiration();
        if (expiration != 0) {
            long time = new Date().getTime() + expiration * 86400L * 1000L;
            Date date = new Date(time);
            byte[] temp = encodeInt(LENGTH_SIZE, expiration);
            System.arraycopy(temp, 0, info, 0, temp.length);
            info[2] = (byte) date.getYear();
            info[3] = (byte) (date.getMonth() + 1);
            info[4] = (byte) date.getDate();
        }
        // Attempts are stored halved and doubled again by parseKeyInfo: 14 is stored as 7 and
        // comes back as 14, while an odd 15 comes back as 14.
        byte[] temp = encodeInt(LENGTH_SIZE, key.getMaxAttempts() / 2);
        System.arraycopy(temp, 0, info, i, temp.length);
        i += temp.length;
        temp = encodeInt(LENGTH_SIZE, key.getMinLength());
        System.arraycopy(temp, 0, info, i, temp.length);
        i += temp.length;
        temp = encodeInt(LENGTH_SIZE, 7);
        System.arraycopy(temp, 0, info, i, temp.length);
        return info;
    }

    protected byte[] encodeCertificate(Certificate cert) {
        // Builds the 172-byte slot that parseCertificate reads: name in a 32-byte field at 0, key
        // bits at 32-33, algorithm code at 34, key bytes in a 128-byte field from 35, time at
        // 163-168 and the suffix at 169-171. storeCertificate calls it only with one of the five
        // labels handled here, so name and key are set before the copies below.
        int i = 0;
        byte[] name = null, key = null;
        int algorithm = 0, partLength = 0;
        byte[] encoded = new byte[CERT_BLOCK_SIZE];
        if ((cert.label == Certificate.RSA_PROPRIETARY
                || cert.label == Certificate.DSA_PROPRIETARY
                || cert.label == Certificate.RSA_BY_DSA
                || cert.label == Certificate.DSA_BY_RSA
                || cert.label == Certificate.X509)) {
            name = ((ArSignature) cert).subject.getName().getBytes();
            if (name == null) {
                return null;
            }
            partLength = ((ArSignature) cert).getKeyBits();
            // Key bit values other than 40, 64, 96 or 128, or a missing encoding or timestamp,
            // make the certificate unstorable and return null.
            if (partLength != 64
                    && partLength != 96
                    && partLength != 128
                    && partLength != 40) {
                return null;
            }
            if (((ArSignature) cert).encoded == null || ((ArSignature) cert).timestamp == null) {
                return null;
            }
            key = ((ArSignature) cert).encoded.clone();
            // Code choice by owner algorithm, then signature algorithm: RSA/RSA gives 2, RSA/DSA
            // gives 7, DSA/DSA gives 6, anything else 8, and X509 always 20. parseCertificate uses
            // the code to fetch the owner's public key.
            if (cert.label == Certificate.X509) {
                algorithm = ALGO_SHA;
            } else if (((ArSignature) cert).owner.getAlgorithm().getName().compareTo("RSA") == 0
                    && ((ArSignature) cert).getAlgorithm().compareTo("RSA") == 0) {
                algorithm = ALGO_RSA_RSA;
            } else if (((ArSignature) cert).owner.getAlgorithm().getName().compareTo("RSA") == 0
                    && ((ArSignature) cert).getAlgorithm().compareTo("DSA") == 0) {
                algorithm = ALGO_DSA;
            } else if (((ArSignature) cert).owner.getAlgorithm().getName().compareTo("DSA") == 0
                    && ((ArSignature) cert).getAlgorithm().compareTo("DSA") == 0) {
                algorithm = ALGO_DSA_RSA;
            } else {
                algorithm = ALGO_RSA;
            }
        }
        // A name over 32 bytes is overwritten from byte 32 by the later fields; a key over 128
        // bytes is overwritten by the timestamp.
        System.arraycopy(name, 0, encoded, i, name.length);
        i += MAX_NAME_LENGTH;
        byte[] bytes = encodeInt(LENGTH_SIZE, partLength);
        System.arraycopy(bytes, 0, encoded, i, bytes.length);
        i += LENGTH_SIZE;
        bytes = encodeInt(1, algorithm);
        System.arraycopy(bytes, 0, encoded, i, bytes.length);
        i++;
        System.arraycopy(key, 0, encoded, i, key.length);
        i += SIG_HALF;
        // Time fields are single bytes: year since 1900, month 1-12, then day, hours, minutes and
        // seconds.
        encoded[i++] = (byte) ((ArSignature) cert).timestamp.getYear();
        encoded[i++] = (byte) (((ArSignature) cert).timestamp.getMonth() + 1);
        encoded[i++] = (byte) ((ArSignature) cert).timestamp.getDate();
        encoded[i++] = (byte) ((ArSignature) cert).timestamp.getHours();
        encoded[i++] = (byte) ((ArSignature) cert).timestamp.getMinutes();
        encoded[i++] = (byte) ((ArSignature) cert).timestamp.getSeconds();
        System.arraycopy(SUFFIX_BYTES, 0, encoded, i, SUFFIX_BYTES.length);
        return encoded;
    }

    protected byte[] decryptBytes(byte[] encoded) {
        // Inverse of encryptBytes, using the same cacheKey and zero IV.
        byte[] iv = new byte[KEY_BLOCK_SIZE];
        AbstractBufferedCipher decrypt
                = new Cfb8BlockCipher(
                (new DesCipher(this.cacheKey, 0)),
                iv, false);
        byte[] bytes = new byte[encoded.length];
        if (decrypt.processBytes(encoded, 0, bytes, 0, bytes.length) != encoded.length) {
            return null;
        }
        return bytes;
    }

    /**
     * Checks the key size field for the algorithm in the credentials record.
     */
    protected boolean hasKeyOfType(String code) {
        // Walks the credentials record built by encodeCredentials to the RSA or DSA key size
        // value. A nonzero size means writeKeyTrailer has recorded a key of that type. Each name
        // and subject field takes INT_SIZE (length plus tag) plus its own length.
        byte[] decoded;
        byte[] size = new byte[LENGTH_SIZE];
        int offset = 0;
        decoded = readVerified(OFFSET_VERIFY, BLOCK_SIZE);
        if (decoded == null) {
            return false;
        }
        System.arraycopy(decoded, offset, size, 0, LENGTH_SIZE);
        offset += INT_SIZE + bytesToInt(size);
        System.arraycopy(decoded, offset, size, 0, LENGTH_SIZE);
        offset += INT_SIZE + bytesToInt(size);
        if (code.compareTo("RSA") == 0) {
            // 16 = RSA id field (2 + 2 + 8) plus the length and tag of the size field.
            offset += 2 + 2 + 8 + 2 + 2;
        } else if (code.compareTo("DSA") == 0) {
            // 28 skips the RSA id (12), RSA size (6) and first time (10) fields; the next 16 reach
            // the DSA size value.
            offset += 28 + 2 + 2 + 8 + 2 + 2;
        } else {
            return false;
        }
        System.arraycopy(decoded, offset, size, 0, LENGTH_SIZE);
        if (bytesToInt(size) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the source padded to at least 16 bytes.
     */
    protected byte[] deriveKey(byte[] src) {
        // Copies src into a zero-filled buffer at least KEY_SIZE long before hashing with
        // Sha1Digest. A 3-byte password is hashed as those 3 bytes plus 13 zeros; a 20-byte one is
        // hashed as it is.
        byte[] key = new byte[Math.max(KEY_SIZE, src.length)];
        Digest digest = new Sha1Digest();
        System.arraycopy(src, 0, key, 0, src.length);
        return digest.digest(key);
    }

    /**
     * Convert the byte array to upper case.
     */
    protected byte[] toUpperLetters(byte[] src) {
        // Changes src in place and returns the same array, so callers' password arrays stay
        // upper-cased afterwards.
        for (int i = 0; i < src.length; i++) {
            src[i] = toUpperLetter(src[i]);
        }
        return src;
    }

    protected Date readExpiryDate() {
        // Decodes bytes 2 to 4 of the MAC-checked key info. The year byte is masked to 0-255, and
        // the stored month 1-12 becomes index 0-11. The date is then moved one month ahead,
        // matching the one-month shift isKeyExpired applies to the current date so both sides
        // compare alike.
        byte[] decoded = readVerified(OFFSET_DSA_KEY, BLOCK_SIZE);

        int year = decoded[2] & 0xFF;
        int month = decoded[3] - COUNT_ONE;
        int day = decoded[4];
        Date date = new Date(year, month, day);
        date.setMonth(month + COUNT_ONE);
        return date;
    }

    protected boolean isBefore(Date current, Date previous) {
        // True only when current falls on an earlier calendar day than previous, comparing year,
        // month and day in turn. The same day gives false.
        int date1 = current.getYear();
        int date2 = previous.getYear();
        if (date1 > date2) {
            return false;
        } else if (date1 < date2) {
            return true;
        }
        date1 = current.getMonth();
        date2 = previous.getMonth();
        if (date1 > date2) {
            return false;
        } else if (date1 < date2) {
            return true;
        }
        date1 = current.getDate();
        date2 = previous.getDate();
        if (date1 > date2) {
            return false;
        } else if (date1 < date2) {
            return true;
        }
        return false;
    }

    protected boolean writeDsaKey(DsaPrivateKeyImpl dsaKey) {
        // Encrypted with the logged-in password key at 2255.
        byte[] encoded = encodeDsaPrivateKeyImpl(dsaKey);
        if (encoded == null) {
            return false;
        }
        return writeEncrypted(OFFSET_DSA_RECORD, encoded);
    }

    protected boolean writeDsaCertificate(DsaVerifier verifier) {
        // Stores p at 0 and g at 128 of a 256-byte parameter block written plain at 2560, then
        // writes the 200-byte certificate at 2048. The certificate carries two MACs. Bytes 168-183
        // hold the MAC of the parameter block. Bytes 184-199 hold the MAC of certificate bytes
        // 0-183, computed after the first MAC is in place so it covers it. p and g must each fit
        // 128 bytes.
        byte[] buffer;
        byte[] encoded;
        byte[] extra;
        buffer = new byte[BLOCK_SIZE];
        int partSize = ((DsaParameters) verifier.getAlgorithm()).getBitLength() / 8;
        byte[] p = ((DsaParameters) verifier.getAlgorithm()).getP().toByteArray();
        byte[] g = ((DsaParameters) verifier.getAlgorithm()).getG().toByteArray();
        if (p[0] == 0 && p.length > partSize) {
            System.arraycopy(p, 1, buffer, 0, p.length - 1);
        } else {
            System.arraycopy(p, 0, buffer, 0, p.length);
        }
        if (g[0] == 0 && g.length > partSize) {
            System.arraycopy(g, 1, buffer, SIG_HALF, g.length - 1);
        } else {
            System.arraycopy(g, 0, buffer, SIG_HALF, g.length);
        }
        encoded = encodeDsaCertificate(verifier);
        if (encoded == null) {
            return false;
        }
        extra = computeMac(OFFSET_DSA_SIG, buffer);
        if (extra == null) {
            return false;
        }
        if (writeBytes(OFFSET_DSA_SIG, buffer) == false) {
            return false;
        }

        // SIGNATURE_SIZE - 2 * 16 = 168.
        System.arraycopy(extra, 0, encoded, SIGNATURE_SIZE - 2 * extra.length, extra.length);
        buffer = new byte[SIGNATURE_SIZE - extra.length];
        System.arraycopy(encoded, 0, buffer, 0, buffer.length);

        extra = computeMac(OFFSET_DSA_CERT_SIG, buffer);
        if (extra == null) {
            return false;
        }

        System.arraycopy(extra, 0, encoded, SIGNATURE_SIZE - extra.length, extra.length);
        return writeBytes(OFFSET_DSA_CERT_SIG, encoded);
    }

    protected Algorithmic readDsaRecord() {
        // Needs a login for the decryption, and a valid DSA certificate from which
        // parseDsaPrivateKeyImpl takes the parameters.
        byte[] decoded = readDecrypted(OFFSET_DSA_RECORD, KEY_BLOCK_SIZE);
        if (decoded == null) {
            return null;
        }
        return parseDsaPrivateKeyImpl(decoded);
    }

    protected Algorithmic readDsaCertificate() {
        // Checks both MACs written by writeDsaCertificate before parsing: the parameter block MAC
        // at 168-183 and the certificate MAC over bytes 0-183 at 184-199. Any mismatch or failed
        // read yields null.
        byte[] paramsMac;
        byte[] params;
        byte[] trimmed;
        byte[] signed;
        byte[] certMac;
        byte[] reference = new byte[MAC_SIZE];
        params = readBytes(OFFSET_DSA_SIG, BLOCK_SIZE);
        if (params == null) {
            return null;
        }
        trimmed = readBytes(OFFSET_DSA_CERT_SIG, SIGNATURE_SIZE);
        if (trimmed == null) {
            return null;
        }
        paramsMac = computeMac(OFFSET_DSA_SIG, params);
        if (paramsMac == null) {
            return null;
        }
        // 184 = SIGNATURE_SIZE - MAC_SIZE, the bytes the certificate MAC covers.
        signed = new byte[184];
        System.arraycopy(trimmed, 0, signed, 0, signed.length);
        certMac = computeMac(OFFSET_DSA_CERT_SIG, signed);
        if (certMac == null) {
            return null;
        }
        System.arraycopy(trimmed, SIGNATURE_SIZE - 2 * paramsMac.length, reference, 0, reference.length);
        if (ByteUtils.arraysEqual(paramsMac, reference) == false) {
            return null;
        }
        System.arraycopy(trimmed, SIGNATURE_SIZE - certMac.length, reference, 0, reference.length);
        if (ByteUtils.arraysEqual(certMac, reference) == false) {
            return null;
        }
        return parseDsaCertificate(trimmed, params);
    }

    public SecretKey getKey(int scope) {
        // Only scope 1 has defaults; other scopes return null.
        SecretKey key = null;
        switch (scope) {
            case 1: {
                key = new SecretKey(CACHE_MODE, ZERO_VALUE, DEFAULT_CHANGE_REQUIRED, DEFAULT_MAX_ATTEMPTS, ZERO_COUNT);
                break;
            }
        }
        return key;
    }

    public SecretKey loadKey(int level) {
        // Level 1 reads the stored key info once the media is initialized, and uses a copy of
        // primaryKey before that, as during setPolicy. Levels 2 and 3 copy the in-memory keys
        // field by field; other levels give null.
        SecretKey key = null;
        switch (level) {
            case 1: {
                if (this.isInitialized() == false) {
                    key = new SecretKey(
                            primaryKey.getMinLength(),
                            primaryKey.getExpiration(),
                            primaryKey.isChangeRequired(),
                            primaryKey.getMaxAttempts(),
                            primaryKey.getMinChangePeriod());
                    break;
                }
                key = parseKeyInfo(readVerified(OFFSET_DSA_KEY, BLOCK_SIZE));
                break;
            }
            case 2: {
                key = new SecretKey(
                        secondaryKey.getMinLength(),
                        secondaryKey.getExpiration(),
                        secondaryKey.isChangeRequired(),
                        secondaryKey.getMaxAttempts(),
                        secondaryKey.getMinChangePeriod());
                break;
            }
            case 3: {
                key = new SecretKey(
                        tertiaryKey.getMinLength(),
                        tertiaryKey.getExpiration(),
                        tertiaryKey.isChangeRequired(),
                        tertiaryKey.getMaxAttempts(),
                        tertiaryKey.getMinChangePeriod());
                break;
            }
        }
        return key;
    }

    protected boolean isBigEndian() {
        // (byte) 1 never equals 0, so this returns false and encodeInt writes the most significant
        // byte first.
        if ((byte) 1 == 0) {
            return true;
        }
        return false;
    }

    public boolean importKeyOf(int level, SecretKey key) throws AuthException {
        // Only level 1 updates primaryKey, and only in memory; the values reach the file when
        // writeKeyInfo runs in setPolicy or setCredentialsPassword. Other levels change nothing
        // yet return true.
        switch (level) {
            case 1: {
                primaryKey.setMinLength(key.getMinLength());
                primaryKey.setExpiration(key.getExpiration());
                primaryKey.setChangeRequired(key.isChangeRequired());
                primaryKey.setMaxAttempts(key.getMaxAttempts());
                primaryKey.setMinChangePeriod(key.getMinChangePeriod());
                break;
            }
        }
        return true;
    }

    public Certificate[] listCertificates() {
        // The array length comes from the policy. The DSA slot result goes to index 1 only when
        // the RSA slot parsed, otherwise to index 0. Empty slots leave null entries; a failed read
        // returns null for the whole list.
        Certificate[] retval = new Certificate[policy.certificateCount];
        byte[] decoded;
        int i = 0;
        decoded = readBytes(OFFSET_RSA_REC, CERT_BLOCK_SIZE);
        if (decoded == null) {
            return null;
        }
        retval[i] = this.parseCertificate(decoded);
        if (retval[i] != null) {
            i++;
        }
        decoded = readBytes(OFFSET_DSA_REC, CERT_BLOCK_SIZE);
        if (decoded == null) {
            return null;
        }
        retval[i] = this.parseCertificate(decoded);
        return retval;
    }

    public Certificate[] findCertificates(String algorithm) {
        // One-element result. An algorithm other than RSA or DSA returns an array holding null.
        Certificate[] retval = new Certificate[1];
        byte[] decoded;
        if (algorithm.compareTo("RSA") == 0) {
            decoded = readBytes(OFFSET_RSA_REC, CERT_BLOCK_SIZE);
            if (decoded == null) {
                return null;
            }
            retval[0] = this.parseCertificate(decoded);
        } else if (algorithm.compareTo("DSA") == 0) {
            decoded = readBytes(OFFSET_DSA_REC, CERT_BLOCK_SIZE);
            if (decoded == null) {
                return null;
            }
            retval[0] = this.parseCertificate(decoded);
        }
        return retval;
    }

    protected boolean defaultsInit() {
        // Slot 0 gets policy.mode in the high nibble of its type byte. The fixed record gets
        // format and size 0 and the parts storeEnd 11424, OFFSET_ENTRIES 2912, entriesEnd 3232 and
        // storeEnd again.
        this.writeEntry(0, new byte[8], (byte) (policy.mode << 4), new byte[8], (short) 0, 0);
        this.writeFixedRecordSection(0, 0, storeEnd, OFFSET_ENTRIES, entriesEnd, storeEnd);
        return true;
    }

    protected boolean writeTimestamp() {
        // Writes policy.policySize as 2 bytes at the start of the policy section; these are the
        // bytes initRecords skips.
        byte[] buffer = encodeInt(LENGTH_SIZE, policy.policySize);
        return writeBytes(OFFSET_POLICY, buffer);

    }

    protected boolean writeRsaKey(RsaPrivateCrtKey key) {
        // The private key record goes to 768, encrypted with the logged-in password key. The
        // public part is written separately by writeRsaPublic.
        byte[] encoded = encodeRsaRecord(key);
        if (encoded == null) {
            return false;
        }
        return writeEncrypted(OFFSET_RSA_KEY, encoded);
    }

    protected boolean writeRsaPublic(RsaEngine engine) {
        byte[] encoded = encodeRsaPublic(engine);
        if (encoded == null) {
            return false;
        }
        // MAC'd, so readRsaPublic can check it without a login.
        return writeVerified(OFFSET_RSA_CERT, encoded);
    }

    public PasswordPolicy getPolicy() {
        // Builds a new policy from the class constants on every call.
        return new PasswordPolicy(POLICY_ENFORCED, VERSION, FORMAT_A, FORMAT_B, ENTRY_COUNT, COUNT_ONE, POLICY_SIZE, ALG_BYTES, POLICY_ENCRYPTED, POLICY_SIGNED);
    }

    /**
     * Returns the credentials kept in memory or, if there are none, those read from
     * the credentials record.
     */
    public Credentials getCredentials() {
        // Gives null only when the file is neither available nor initialized. A copy of the
        // in-memory credentials comes first. Otherwise the MAC-checked record at 512 is parsed,
        // giving name and subject only, or null on a MAC or tag mismatch.
        if (isAvailable() == false && this.isInitialized() == false) {
            return null;
        }
        if (credentials == null) {
            //read from record
            byte[] decoded;
            decoded = readVerified(OFFSET_VERIFY, BLOCK_SIZE);
            if (decoded == null) {
                return null;
            }
            return parseRecord(decoded);
        }
        return new Credentials(credentials.getName(),
                credentials.getSubject(), credentials.getIssuer(), credentials.getData());
    }

    /**
     * Sets the password only when the media is initialized but not yet ready. On ready media the
     * password is left alone and only key info and credentials are rewritten. Either way the key
     * trailers in the credentials record are reset to zero, and the flag becomes FLAG_EXTRA, which
     * makes isReady true.
     */
    public boolean setCredentialsPassword(Credentials cred, String password) throws AuthException {
        byte[] src;
        boolean status;
        if (cred == null || password == null
                || cred.getSubject().getBytes().length > MAX_SUBJECT_LENGTH
                || cred.getName().getBytes().length > MAX_NAME_LENGTH) {
            return false;
        }
        src = password.getBytes();
        // Minimum length is counted in default-charset bytes of the password and taken from
        // primaryKey.
        if (src.length < primaryKey.getMinLength()) {
            return false;
        }
        if (this.isAvailable() == false) {
            return false;
        }
        if (this.isReady() == false) {
            if (this.isInitialized() == false) {
                return false;
            }
            // In this state writeKeyRecord writes only the new password check; the retry count
            // left by setPolicy stays.
            status = writeKeyRecord(src);
            if (status == false) {
                return status;
            }
        }
        status = writeKeyInfo(primaryKey);
        if (status == false) {
            return status;
        }
        status = writeCredentialsRecord(cred);
        if (status == false) {
            return status;
        }
        status = this.markProvisioned();
        if (status == false) {
            return status;
        }
        return true;
    }

    protected Certificate parseCertificate(byte[] buffer) {
        // Parses a 172-byte slot made by encodeCertificate. Offset 169 = 32 + 2 + 1 + 128 + 6
        // holds the suffix. Without it, or with a zero key size as in a cleared slot, the slot
        // counts as empty and null returns. The stored name becomes the issuer credentials,
        // including any zero padding from its 32-byte field.
        byte[] subBytes = new byte[MAX_SUBJECT_LENGTH];
        byte[] nmData = null;
        String algorithm = null;
        Algorithmic key = null, issuerKey = null;
        Certificate cert = null;
        Credentials cred, issuer;
        Date date;
        int i = 0, keySize;
        int algCode, finger = 169;
        byte[] temp = new byte[SUFFIX_BYTES.length];
        System.arraycopy(buffer, finger, temp, 0, SUFFIX_BYTES.length);
        if (ByteUtils.arraysEqual(temp, SUFFIX_BYTES) == false) {
            return null;
        }
        System.arraycopy(buffer, i, subBytes, 0, subBytes.length);
        i += subBytes.length;
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, i, size, 0, size.length);
        keySize = bytesToInt(size);
        if (keySize == 0) {
            return null;
        }
        i += size.length;
        algCode = buffer[i++];

        nmData = new byte[keySize];
        System.arraycopy(buffer, i, nmData, 0, nmData.length);
        i += SIG_HALF;
        // Time bytes are decoded with the year masked to 0-255 and the month turned into index
        // 0-11 for the Date constructor.
        int year = buffer[i++] & 0xFF;
        int month = buffer[i++] - 1;
        int day = buffer[i++];
        int hour = buffer[i++];
        int minute = buffer[i++];
        int second = buffer[i++];
        date = new Date(year, month, day, hour, minute, second);
        cred = this.getCredentials();
        issuer = new Credentials(new String(subBytes), null);

        // The code picks where the owner's public key is read: codes 1, 2 and 7 use the RSA public
        // key block, codes 6 and 8 the DSA certificate; the string is the signing algorithm. Code
        // 20, written for X509 certificates, passes the RSA public key as the issuer key, with
        // true where the others pass false. Any other code returns null.
        switch (algCode) {
            case ALGO_BASIC:
            case ALGO_RSA_RSA: {
                key = readRsaPublic();
                algorithm = "RSA";
                break;
            }
            case ALGO_DSA: {
                key = readRsaPublic();
                algorithm = "DSA";
                break;
            }
            case ALGO_DSA_RSA: {
                key = readDsaCertificate();
                algorithm = "DSA";
                break;
            }
            case ALGO_RSA: {
                key = readDsaCertificate();
                algorithm = "RSA";
                break;
            }
            case ALGO_SHA: {
                issuerKey = readRsaPublic();
                cert = new ArSignature("RSA", cred, issuer, keySize,
                        issuerKey, date, nmData, true);
                return cert;
            }
            default: {
                return null;
            }
        }

        cert = new ArSignature(algorithm, cred, issuer, keySize,
                key, date, nmData, false);
        return cert;
    }

    public boolean setCredentialsKey(Credentials cred, Password pKey) throws AuthException {
        return false;
    }

    protected void generateCacheKey() {
        this.cacheKey = new byte[KEY_SIZE];
        Random random = new Random();
        random.nextBytes(this.cacheKey);
    }

    public Algorithmic[] findKeys(String algorithm) {
        // Logged in, the private keys are returned after decryption. Logged out, only public keys
        // are returned, and only for a type whose key size is recorded in the credentials record.
        // An unknown algorithm, or a logged-out request for a type with no recorded key, gives
        // null.
        Algorithmic[] retval = new Algorithmic[1];
        if (isAvailable() == false || this.isInitialized() == false
                || this.isReady() == false) {
            return null;
        }
        if (checkLoggedIn()) {
            if (algorithm.compareTo("RSA") == 0) {
                retval[0] = readRsaKey();
            } else if (algorithm.compareTo("DSA") == 0) {
                retval[0] = readDsaRecord();
            } else {
                return null;
            }
        } else {
            if (algorithm.compareTo("RSA") == 0
                    && hasKeyOfType("RSA")) {
                retval[0] = readRsaPublic();
            } else if (algorithm.compareTo("DSA") == 0
                    && hasKeyOfType("DSA")) {
                retval[0] = readDsaCertificate();
            } else {
                return null;
            }
        }
        return retval;
    }

    protected boolean writeStatusRecord() {

        // Rewrites all of 0-255: magic at 0-7, status byte 8 = FLAG_MIXED (read as FLAG_ON), flag
        // byte 9 = FLAG_CLEAR, the value 256 at 10-13, and zeros from 14. After it checkMagic
        // passes, but isInitialized stays false until setActivated.
        int i = 0;
        byte[] initial = new byte[BLOCK_SIZE];
        System.arraycopy(MAGIC_BYTES, 0, initial, i, MAGIC_BYTES.length);
        i += MAGIC_BYTES.length;
        initial[i++] = FLAG_MIXED;
        initial[i++] = FLAG_CLEAR;
        byte[] temp = encodeInt(INT_SIZE, 256);
        System.arraycopy(temp, 0, initial, i, temp.length);
        i += temp.length;
        ByteUtils.fill(temp, (byte) 0);
        System.arraycopy(temp, 0, initial, i, temp.length);
        return writeBytes(0, initial);
    }

    /**
     * Writes the last 8 bytes of the encoded key, the key size and the current time
     * into the credentials record.
     */
    protected boolean writeKeyTrailer(Algorithmic key) {
        // Fills the RSA or DSA trailer of the MAC'd credentials record and re-MACs it. The last 8
        // bytes of the modulus or encoded public value go into the id field, the byte size into
        // the size field and the current time into the time field. Each step skips a field's
        // 4-byte length and tag; DSA starts 28 bytes further than RSA. A 1024-bit key stores 128
        // as 0x00 0x80.
        int period;
        int offset = 0;
        byte[] info = new byte[HASH_SIZE / 4];
        byte[] buffer = readVerified(OFFSET_VERIFY, BLOCK_SIZE);
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, offset, size, 0, LENGTH_SIZE);
        offset += INT_SIZE + bytesToInt(size);
        size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, offset, size, 0, LENGTH_SIZE);
        offset += INT_SIZE + bytesToInt(size);
        if (key.getAlgorithm().getName().compareTo("RSA") == 0) {
            offset += INT_SIZE;
            period = ((RsaKeyParameters) ((RsaCore) key).getAlgorithm()).getBitLength();
            period /= 8;
            byte[] encoded = ((RsaCore) key).getModulusBytes();
            System.arraycopy(encoded, encoded.length - HASH_SIZE / 4, info, 0, HASH_SIZE / 4);
        } else if (key.getAlgorithm().getName().compareTo("DSA") == 0) {
            offset += INT_SIZE + 28;
            period = ((DsaParameters) ((DsaPublicKey) key).getAlgorithm()).getBitLength();
            period /= 8;
            byte[] encoded = ((DsaPublicKey) key).getEncoded();
            System.arraycopy(encoded, encoded.length - HASH_SIZE / 4, info, 0, HASH_SIZE / 4);
        } else {
            return false;
        }
        System.arraycopy(info, 0, buffer, offset, info.length);
        offset += info.length + INT_SIZE;
        byte[] bytes = encodeInt(LENGTH_SIZE, period);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        offset += bytes.length + INT_SIZE;
        Date date = new Date();
        buffer[offset++] = (byte) date.getYear();
        buffer[offset++] = (byte) (date.getMonth() + 1);
        buffer[offset++] = (byte) date.getDate();
        buffer[offset++] = (byte) date.getHours();
        buffer[offset++] = (byte) date.getMinutes();
        buffer[offset++] = (byte) date.getSeconds();
        return writeVerified(OFFSET_VERIFY, buffer);
    }

    protected boolean isKeyExpired(SecretKey key) {
        // A required change counts as expired, and an expiration of 0 never expires. Otherwise the
        // key is expired from the stored expiry day onward; both dates are shifted one month so
        // they compare alike.
        if (key.isChangeRequired()) {
            return true;
        }
        if (key.getExpiration() == 0) {
            return false;
        }
        Date currentDate = new Date();
        currentDate.setMonth(currentDate.getMonth() + 1);
        Date expiryDate = this.readExpiryDate();
        if (isBefore(currentDate, expiryDate) == false) {
            return true;
        }
        return false;
    }

    public Algorithmic[] listKeys() {
        // Same rules as findKeys, for both types at once. The DSA result goes to index 1 only when
        // an RSA key came back first. The array length comes from the policy's key counts.
        Algorithmic[] retval = new Algorithmic[policy.rsaKeyCount + policy.dsaKeyCount];
        int i = 0;
        if (isAvailable() == false || this.isInitialized() == false
                || this.isReady() == false) {
            return null;
        }
        if (checkLoggedIn()) {
            retval[i] = readRsaKey();
            if (retval[i] != null) {
                i++;
            }
            retval[i] = readDsaRecord();
        } else {
            if (hasKeyOfType("RSA")) {
                retval[i] = readRsaPublic();
            }
            if (retval[i] != null) {
                i++;
            }
            if (hasKeyOfType("DSA")) {
                retval[i] = readDsaCertificate();
            }
        }
        return retval;
    }

    public Algorithmic createKeyWith(Algorithm algorithm, Random random, boolean cacheable) throws AuthException {
        // Requires ready media and a login. Key sizes of 64, 96 or 128 bytes (512, 768 or 1024
        // bits) are accepted; other sizes return null. An RSA public exponent outside 1 to 8 bytes
        // throws instead, since the 144-byte record holds at most 8. The private key is written
        // encrypted and the public key MAC'd. writeKeyTrailer records the key so logged-out
        // lookups find it. A failed write returns null, leaving earlier writes in place.
        Algorithmic retval;
        Algorithmic keyPub;
        int keyBytes;
        byte[] exponent;
        if (isAvailable() == false
                || this.isInitialized() == false
                || this.isReady() == false) {
            return null;
        }
        if (checkLoggedIn() == false) {
            return null;
        }
        if (algorithm == null) {
            return null;
        }
        String name = algorithm.getName();
        if (name.compareTo("RSA") == 0) {
            keyBytes = ((RsaKeyParameters) algorithm).getBitLength();
            keyBytes /= 8;
            if (keyBytes != 64
                    && keyBytes != 96
                    && keyBytes != 128) {
                return null;
            }
            exponent = ((RsaKeyParameters) algorithm).getExponent().toByteArray();
            if (exponent.length < 1 || exponent.length > HASH_SIZE / 4) {
                throw new IllegalArgumentException();
            }
            if (random == null) {
                retval = new RsaPrivateCrtKey((RsaKeyParameters) algorithm);
            } else {
                retval = new RsaPrivateCrtKey((RsaKeyParameters) algorithm, random);
            }
            keyPub = (RsaEngine) ((RsaPrivateCrtKey) retval).getBasicKey();
            if (writeRsaKey((RsaPrivateCrtKey) retval) == false) {
                return null;
            }
            if (writeRsaPublic((RsaEngine) keyPub) == false) {
                return null;
            }
        } else if (name.compareTo("DSA") == 0) {
            keyBytes = ((DsaParameters) algorithm).getBitLength();
            keyBytes /= 8;
            if (keyBytes != 64
                    && keyBytes != 96
                    && keyBytes != 128) {
                return null;
            }
            if (random == null) {
                retval = new DsaPrivateKeyImpl((DsaParameters) algorithm);
            } else {
                retval = new DsaPrivateKeyImpl((DsaParameters) algorithm, random);
            }
            keyPub = ((DsaPrivateKeyImpl) retval).getVerifier();
            if (writeDsaKey((DsaPrivateKeyImpl) retval) == false) {
                return null;
            }
            if (writeDsaCertificate((DsaVerifier) keyPub) == false) {
                return null;
            }
        } else {
            return null;
        }
        if (writeKeyTrailer(keyPub) == false) {
            return null;
        }
        return retval;
    }

    public boolean addCertificate(Certificate cert) throws AuthException {
        return false;
    }

    public boolean removeKey(Algorithmic key) throws AuthException {
        return false;
    }

    public int resolveIndex(int level, String name) {
        // Login that reports why it failed, treating name as the password. It returns 1 when the
        // media is not ready; 0 on success or an existing login; 3 when no attempts remain; 4 for
        // a wrong password; 2 for an expired or must-change key. The count is tested first, so
        // locked media report 3 rather than 4.
        if (isAvailable() == false || this.isInitialized() == false || this.isReady() == false) {
            return 1;
        }
        if (checkLoggedIn()) {
            return 0;
        }
        SecretKey key = getSecondaryKey();
        byte[] src = name.getBytes();
        if (isEmptyCount(key)) {
            return 3;
        }
        if (verifyWithRetry(toUpperLetters(src), key) == false) {
            return 4;
        }
        if (isKeyExpired(key)) {
            return 2;
        }
        this.cachedPayload = encryptPayload(src);
        this.enabled = true;
        return 0;

    }

    /**
     * Replaces the old password by the new one and re-encrypts the stored keys.
     */
    public boolean loginWithPasswordOf(int level, String oldPassword, String newPassword) throws AuthException {
        // Checks the old password, then re-encrypts the private keys and the password check under
        // the new one and clears any forced change. Unlike authenticate, it accepts a key that
        // must be changed or has expired.
        if (oldPassword == null || newPassword == null) {
            return false;
        }
        byte[] oldBytes = oldPassword.getBytes();
        byte[] newBytes = newPassword.getBytes();
        if (isAvailable() && isInitialized() && isReady()) {
            SecretKey key = getSecondaryKey();
            // Minimum length is checked in characters here, not bytes.
            if (newPassword.length() < key.getMinLength()) {
                return false;
            }
            if (verifyWithRetry(toUpperLetters(oldBytes), key) == false) {
                return false;
            }
            // writeKeyRecord first decrypts the current records with the old key, so cachedPayload
            // must hold that key before the call.
            this.cachedPayload = encryptPayload(oldBytes);
            if (writeKeyRecord(newBytes) == false) {
                return false;
            }
            // writeKeyRecord already switched the key; setting it again keeps cachedPayload on the
            // new password.
            this.cachedPayload = encryptPayload(newBytes);
            if (key.isChangeRequired()) {
                key.setChangeRequired(false);
            }
            // Rewriting key info also restarts the expiry date from the current date plus the
            // key's expiration.
            boolean status = writeKeyInfo(key);
            if (status == false) {
                return status;
            }
            return true;
        }
        return false;
    }

    public boolean loginWithKeyOf(int level, String password, Password pKey) throws AuthException {
        return false;
    }

    public boolean loginWithKeysOf(int level, Password oldKey, Password newKey) throws AuthException {
        return false;
    }

    /**
     * Sets the status flag to 2.
     */
    protected boolean markProvisioned() {
        byte[] bytes = new byte[1];
        // Flag 2 is what isReady requires.
        bytes[0] = FLAG_EXTRA;
        return writeBytes(STATUS_OFFSET, bytes);
    }

    protected boolean checkMagic() {
        // False when the first 8 bytes can't be read or differ, as after initFileHeader zeroes
        // them.
        byte[] bytes = readBytes(0, MAGIC_BYTES.length);
        if (bytes == null) {
            return false;
        }
        if (ByteUtils.arraysEqual(bytes, MAGIC_BYTES) == false) {
            return false;
        }
        return true;
    }

    /**
     * Returns the password key encrypted with the cache key.
     */
    protected byte[] encryptPayload(byte[] pwd) {
        // Upper-cases pwd in place, derives the key and wraps it with cacheKey; readDecrypted
        // unwraps the result.
        return encryptBytes(deriveKey(toUpperLetters(pwd)));
    }

    /**
     * Builds the credentials record: length and tag prefixed fields for name,
     * subject, RSA key id, RSA key size, time, DSA key id, DSA key size and time.
     */
    protected byte[] encodeCredentials(Credentials cred) {
        // Credentials record. Six fields follow name and subject, each as 2-byte length, 2-byte
        // tag, then value: RSA id (8), RSA size (2), time (6), DSA id (8), DSA size (2), time (6).
        // Ids, sizes and times start as zero; writeKeyTrailer fills them. A 2-byte name and 3-byte
        // subject put the RSA id field at 13. With 32-byte name and subject the record ends at 8 +
        // 64 + 56 = 128, clear of the MAC tail at 240.
        byte[] record = new byte[BLOCK_SIZE];
        byte[] rsaId = new byte[8];
        byte[] dsaId = new byte[8];
        byte[] time = new byte[6];
        int rsaKeySize = 0;
        int dsaKeySize = 0;
        int sizeLength = 2;
        byte[] name = cred.getName().getBytes();
        byte[] subject = cred.getSubject().getBytes();
        int i = 0;
        byte[] temp = encodeInt(LENGTH_SIZE, name.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{0x7F, 0x01}, 0, record, i, 2);
        i += 2;
        System.arraycopy(name, 0, record, i, name.length);
        i += name.length;
        temp = encodeInt(LENGTH_SIZE, subject.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{(byte) 'N', (byte) 'M'}, 0, record, i, 2);
        i += 2;
        System.arraycopy(subject, 0, record, i, subject.length);
        i += subject.length;
        temp = encodeInt(LENGTH_SIZE, rsaId.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{0x7F, 0x01}, 0, record, i, 2);
        i += 2;
        System.arraycopy(rsaId, 0, record, i, rsaId.length);
        i += rsaId.length;
        temp = encodeInt(LENGTH_SIZE, sizeLength);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{(byte) 'K', (byte) 'S'}, 0, record, i, 2);
        i += 2;
        temp = encodeInt(sizeLength, rsaKeySize);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        temp = encodeInt(LENGTH_SIZE, time.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{(byte) 'C', (byte) 'T'}, 0, record, i, 2);
        i += 2;
        System.arraycopy(time, 0, record, i, time.length);
        i += time.length;
        temp = encodeInt(LENGTH_SIZE, dsaId.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{(byte) 'D', (byte) 'I'}, 0, record, i, 2);
        i += 2;
        System.arraycopy(dsaId, 0, record, i, dsaId.length);
        i += dsaId.length;
        temp = encodeInt(LENGTH_SIZE, sizeLength);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{(byte) 'D', (byte) 'S'}, 0, record, i, 2);
        i += 2;
        temp = encodeInt(sizeLength, dsaKeySize);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        temp = encodeInt(LENGTH_SIZE, time.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(new byte[]{(byte) 'D', (byte) 'T'}, 0, record, i, 2);
        i += 2;
        System.arraycopy(time, 0, record, i, time.length);
        return record;
    }

    protected byte[] encodeRsaRecord(RsaPrivateCrtKey key) {
        // Layout read by parseRsaRecord. For 1024 bits partSize is 128, so p fills bytes 0-63 and
        // q bytes 64-127 of primes, each without a leading zero sign byte. With a 3-byte exponent
        // the record uses 4 + 2 + 3 + 2 + 128 = 139 of its 144 bytes.
        byte[] record = new byte[RSA_RECORD_SIZE];
        int i = 0;
        RsaKeyParameters params = (RsaKeyParameters) key.getAlgorithm();
        byte[] exponent = params.getExponent().toByteArray();
        int partSize = params.getBitLength() / 8;
        byte[] primes = new byte[partSize];
        byte[] p = key.getPBytes();
        byte[] q = key.getQBytes();
        // p and q must each have at least partSize / 2 bytes after that zero byte is dropped.
        if (p[0] == 0 && p.length > partSize / 2) {
            System.arraycopy(p, 1, primes, 0, partSize / 2);
        } else {
            System.arraycopy(p, 0, primes, 0, partSize / 2);
        }
        if (q[0] == 0 && q.length > partSize / 2) {
            System.arraycopy(q, 1, primes, partSize / 2, partSize / 2);
        } else {
            System.arraycopy(q, 0, primes, partSize / 2, partSize / 2);
        }
        System.arraycopy(PREFIX_BYTES, 0, record, 0, PREFIX_BYTES.length);
        i += PREFIX_BYTES.length;
        byte[] temp = encodeInt(LENGTH_SIZE, exponent.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(exponent, 0, record, i, exponent.length);
        i += exponent.length;
        temp = encodeInt(LENGTH_SIZE, partSize);
        System.arraycopy(temp, 0, record, i, temp.length);
        System.arraycopy(primes, 0, record, i + temp.length, partSize);
        return record;
    }

    protected byte[] encodeRsaPublic(RsaEngine engine) {
        // Layout read by parseRsaPublic. The 256-byte array leaves its last 16 bytes for the MAC
        // that writeVerified adds.
        byte[] record = new byte[BLOCK_SIZE];
        int i = 0;
        int partSize = ((RsaKeyParameters) engine.getAlgorithm()).getBitLength() / 8;
        byte[] exponent = engine.getExponentBytes();
        byte[] temp = encodeInt(LENGTH_SIZE, exponent.length);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        System.arraycopy(exponent, 0, record, i, exponent.length);
        i += exponent.length;
        temp = encodeInt(LENGTH_SIZE, partSize);
        System.arraycopy(temp, 0, record, i, temp.length);
        i += temp.length;
        byte[] modulus = engine.getModulusBytes();
        if (modulus[0] == 0 && modulus.length > partSize) {
            System.arraycopy(modulus, 1, record, i, partSize);
        } else {
            System.arraycopy(modulus, 0, record, i, partSize);
        }
        return record;
    }

    /**
     * Writes the password check for the default password and resets the retry count.
     */
    protected boolean writeDefaultPasswordCheck() {
        // Before setActivated, loadKey(1) copies primaryKey, so the count starts at its
        // maxAttempts: 14 with getKey's defaults.
        SecretKey key = loadKey(1);
        boolean status = writePasswordCheck(deriveKey(TEST_BYTES));
        if (status == false) {
            return status;
        }
        return writeRetryCount(key.getMaxAttempts());
    }

    protected DsaPrivateKeyImpl parseDsaPrivateKeyImpl(byte[] buffer) {
        // Reads x from bytes 4-23 and takes p, q and g from the stored DSA certificate, so that
        // certificate must be present and pass its MAC checks.
        byte[] value = new byte[20];
        byte[] prefix = new byte[PREFIX_BYTES.length];
        System.arraycopy(buffer, 0, prefix, 0, PREFIX_BYTES.length);
        if (ByteUtils.arraysEqual(prefix, PREFIX_BYTES) == false) {
            return null;
        }
        System.arraycopy(buffer, PREFIX_BYTES.length, value, 0, 20);
        DsaVerifier verifier = (DsaVerifier) readDsaCertificate();
        return new DsaPrivateKeyImpl((DsaParameters) verifier.getAlgorithm(), value);
    }

    protected DsaVerifier parseDsaCertificate(byte[] buffer, byte[] params) {
        // Rebuilds the public key from two sources. From the certificate: q at 6-25 and y of
        // partLength bytes from 26. From the parameter block: p at 0 and g at 128. For 128-byte
        // parts, parsing ends at i = 4 + 2 + 20 + 128 = 154, within BLOCK_SIZE.
        byte[] q = new byte[20];
        int i = 0;
        byte[] prefix = new byte[PREFIX_BYTES.length];
        System.arraycopy(buffer, 0, prefix, 0, PREFIX_BYTES.length);
        if (ByteUtils.arraysEqual(prefix, PREFIX_BYTES) == false) {
            return null;
        }
        i += INT_SIZE;
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        int partLength = bytesToInt(size);
        i += LENGTH_SIZE;
        System.arraycopy(buffer, i, q, 0, q.length);
        i += q.length;
        byte[] y = new byte[partLength];
        System.arraycopy(buffer, i, y, 0, partLength);
        i += partLength;
        byte[] p = new byte[partLength];
        byte[] g = new byte[partLength];
        System.arraycopy(params, 0, p, 0, partLength);
        System.arraycopy(params, SIG_HALF, g, 0, partLength);
        if (i > BLOCK_SIZE) {
            return null;
        }
        DsaParameters dsaParams = new DsaParameters(p, q, g);
        return new DsaVerifier(dsaParams, y);
    }

    protected SecretKey parseKeyInfo(byte[] buffer) {
        // Inverse of encodeKeyInfo: expiration from bytes 0-1, change-required from byte 5,
        // attempts doubled from 8-9 and minLength from 10-11. The minimum change period is not
        // stored, so it comes from primaryKey. The expiry date bytes are left to readExpiryDate.
        int i = 8;
        byte[] size = new byte[LENGTH_SIZE];
        System.arraycopy(buffer, 0, size, 0, LENGTH_SIZE);
        int expiration = bytesToInt(size);
        boolean changeRequired = buffer[5] != 0;
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        int maxAttempts = bytesToInt(size) * 2;
        i += LENGTH_SIZE;
        System.arraycopy(buffer, i, size, 0, LENGTH_SIZE);
        int minLength = bytesToInt(size);
        int minChangePeriod = primaryKey.getMinChangePeriod();
        return new SecretKey(minLength, expiration, changeRequired, maxAttempts, minChangePeriod);
    }
}
