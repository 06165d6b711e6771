package app.license.keys;

import crypto.core.Algorithmic;
import crypto.core.SignatureKeyException;
import crypto.dsa.DsaParameters;
import crypto.dsa.DsaPrivateKey;
import crypto.dsa.DsaPublicKey;
import crypto.dsa.DsaSignature;
import crypto.dsa.DsaVerifier;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import crypto.rsa.RsaCore;
import crypto.rsa.RsaEngine;
import crypto.rsa.RsaKeyParameters;
import crypto.rsa.RsaPrivateCrtKey;

import java.util.Date;

/**
 * This class encapsulates the AR proprietary certificate.
 */
public final class ArSignature extends Certificate {
  /**
   * Field width in bytes for the issuer subject inside the digested payload.
   */
  public static final int USER_ID_LENGTH = 32;

  /**
   * Field width in bytes for the issuer name inside the digested payload.
   */
  public static final int KEY_NAME_LENGTH = 32;
  
  protected Credentials subject;

  protected Credentials issuer;

  protected String      algorithm;

  protected int         keyBits;

  protected Date        timestamp;

  /**
   * Hashes a fixed layout: the issuer name left-aligned in a 32-byte space-padded field, the
   * issuer subject in the next 32 bytes, then the key bytes. A 128-byte key gives a 192-byte
   * buffer. Each value must fit its field when counted in encoded bytes.
   */
  protected byte[]      digestPayloadSha1(byte[] key) {
    byte[] data = new byte[key.length + USER_ID_LENGTH + KEY_NAME_LENGTH];
    byte[] temp;
    int index = 0;

    // space-padded name and subject fields
    ByteUtils.fill(data, (byte) 32, KEY_NAME_LENGTH + USER_ID_LENGTH);

    temp = this.issuer.name.getBytes();
    System.arraycopy(temp, 0, data, index, temp.length);
    // The index moves by the full field width, not by the value length, so each field starts at a
    // fixed offset.
    index += KEY_NAME_LENGTH;

    temp = this.issuer.subject.getBytes();
    System.arraycopy(temp, 0, data, index, temp.length);
    index += USER_ID_LENGTH;

    System.arraycopy(key, 0, data, index, key.length);

    // SHA-1 gives a 20-byte result.
    return new Sha1Digest().digest(data);

  }

  /**
   * Input constructor. This constructor should be used when you have the whole
   * data to be put into an object. The input data will be checked.
   * 
   * @param sigAlgorithm :
   *          algorithm of the signature algorithm. It must be a string "RSA" or
   *          "DSA".
   * @param issuerInfo :
   *          user informations of the issuer. It must be filled in properly.
   * @param subjectInfo :
   *          user informations of the subject. It must be filled in properly.
   * @param keyLengthInBits :
   *          length of the signature in bytes. It must have one of the
   *          values: 64, 96, 128 or 40.
   * @param value :
   *          the owner key, a DsaVerifier or RsaEngine instance.
   * @param created :
   *          timestamp of key signature generation process.
   * @param proof :
   *          signature itself.
   * @param x509 :
   *          if true and the owner key is an RSA key, the certificate is
   *          labelled as X.509.
   */
  public ArSignature(String sigAlgorithm, Credentials issuerInfo,
      Credentials subjectInfo, int keyLengthInBits, Algorithmic value,
      Date created, byte[] proof, boolean x509) {

    // check parameters
    if (issuerInfo == null || subjectInfo == null || value == null
        || sigAlgorithm == null || created == null || proof == null ||
    // check keyLengthInBits
        (!(keyLengthInBits == 64 || keyLengthInBits == 96 || keyLengthInBits == 128) &&
        // maybe DSA, size
        !(keyLengthInBits == 40)) ||
        // check signature alg
        (!(value instanceof RsaEngine) && !(value instanceof DsaVerifier))) {

      // Rejects nulls, key lengths other than 64, 96, 128 or 40, and owner keys that are neither
      // RsaEngine nor DsaVerifier.
      throw new IllegalArgumentException();
    }

    // check algorithm parameters
    if (sigAlgorithm.compareTo("RSA") != 0 && sigAlgorithm.compareTo("DSA") != 0) {
      // The check is case-sensitive, so only the exact strings "RSA" and "DSA" pass.
      throw new IllegalArgumentException();
    }

    this.algorithm = new String(sigAlgorithm);
    // New Credentials instances, so this object keeps its own issuer and subject records instead
    // of the caller's.
    this.issuer = new Credentials(issuerInfo.name, issuerInfo.subject,
        issuerInfo.issuer, issuerInfo.data);
    this.subject = new Credentials(subjectInfo.name, subjectInfo.subject,
        subjectInfo.issuer, subjectInfo.data);
    this.keyBits = keyLengthInBits;

    // The label combines the owner key type with the signing algorithm. The stored owner is
    // rebuilt from the key's parameters and public value.
    if (value.getAlgorithm().getName().compareTo("DSA") == 0) {
      this.owner = new DsaVerifier(
          (DsaParameters) value.getAlgorithm(),
          ((DsaVerifier) value).getY());

      if (algorithm.compareTo("RSA") == 0) {
        this.label = DSA_BY_RSA;
      } else {
        this.label = DSA_PROPRIETARY;
      }

    } else if (value.getAlgorithm().getName().compareTo("RSA") == 0) {
      this.owner = new RsaEngine(
          (RsaKeyParameters) value
              .getAlgorithm(), ((RsaEngine) value).getModulus());

      // The x509 flag only affects RSA owners, and it takes precedence over the signing algorithm.
      if (x509) {
        this.label = X509;
      } else {
        if (algorithm.compareTo("RSA") == 0) {
          this.label = RSA_PROPRIETARY;
        } else {
          this.label = RSA_BY_DSA;
        }

      }
    }

    // Rebuilt from its fields, so milliseconds are dropped and the stored time is in whole
    // seconds.
    this.timestamp = new Date(created.getYear(), created.getMonth(), created
        .getDate(), created.getHours(), created.getMinutes(), created
        .getSeconds());

    // set proof
    this.encoded = proof.clone();
  }

  /**
   * Constructor. User informations will be checked.
   * 
   * @param issuerInfo :
   *          user informations of the issuer. It must be filled in properly.
   * @param subjectInfo :
   *          user informations of the subject. It must be filled in properly.
   * @param value :
   *          the owner key, a DsaVerifier or RsaEngine instance.
   */
  public ArSignature(Credentials issuerInfo, Credentials subjectInfo,
      Algorithmic value) {

    // check parameters
    if (issuerInfo == null || value == null) {
      // Only the issuer and the key are checked for null here.
      throw new IllegalArgumentException();
    }

    // check length of the credentials
    if (issuerInfo.getSubject().getBytes().length > USER_ID_LENGTH ||
        issuerInfo.getName().getBytes().length > KEY_NAME_LENGTH) {
      // Both issuer fields must fit the 32-byte fields used by the digest payloads.
      throw new IllegalArgumentException();
    }

    // check signature alg
    if ((!(value instanceof RsaEngine) && !(value instanceof DsaVerifier))) {
      throw new IllegalArgumentException();
    }

    // Algorithm, key length, timestamp and proof stay unset, which is what lets encodeFor sign
    // this object.
    this.issuer = new Credentials(issuerInfo.name, issuerInfo.subject,
        issuerInfo.issuer, issuerInfo.data);
    this.subject = new Credentials(subjectInfo.name, subjectInfo.subject,
        subjectInfo.issuer, subjectInfo.data);

    if (value.getAlgorithm().getName().compareTo("DSA") == 0) {
      this.owner = new DsaVerifier(
          (DsaParameters) value.getAlgorithm(),
          ((DsaVerifier) value).getY());
    } else if (value.getAlgorithm().getName().compareTo("RSA") == 0) {
      this.owner = new RsaEngine(
          (RsaKeyParameters) value
              .getAlgorithm(), ((RsaEngine) value).getModulus());
    }
  }
  
    /**
   * Returns the subject key value.
   * 
   * @return the subject key.
   */
  public Algorithmic getOwner() {
    // Hands out a new key built from the stored one. Returns null when no owner is set or when its
    // algorithm is neither DSA nor RSA.
    Algorithmic returnedValue = null;

    if (this.owner != null) {
      if (this.owner.getAlgorithm().getName().compareTo("DSA") == 0) {
        returnedValue = new DsaVerifier(
            (DsaParameters) this.owner.getAlgorithm(), ((DsaVerifier) this.owner)
                .getY());
      } else if (this.owner.getAlgorithm().getName()
          .compareTo("RSA") == 0) {
        returnedValue = new RsaEngine(
            (RsaKeyParameters) this.owner
                .getAlgorithm(), ((RsaEngine) this.owner).getModulus());
      } else {
        returnedValue = null;
      }
    } else {
      returnedValue = null;
    }

    return returnedValue;
  }

  /**
   * Returns the signature length.
   * 
   * @return signature length in bytes.
   */
  public int getKeyBits() {
    // After encodeFor this holds the signature length in bytes, for example 40 for DSA.
    return this.keyBits;
  }

  /**
   * Returns the issuer informations.
   * 
   * @return a Credentials instance with issuer informations.
   */
  public Credentials getIssuer() {
    return new Credentials(this.issuer.name, this.issuer.subject,
        this.issuer.issuer, this.issuer.data);
  }

  /**
   * Returns the subject informations.
   * 
   * @return a Credentials instance with subject informations.
   */
  public Credentials getSubject() {
    return this.subject == null ? null :
        new Credentials(this.subject.name, this.subject.subject,
            this.subject.issuer, this.subject.data);
  }

  /**
   * Returns the date of signature generation.
   * 
   * @return a Date instance with timestamp.
   */
  public Date getTimestamp() {
    // The returned copy keeps only second precision.
    return this.timestamp == null ? null : new Date(this.timestamp.getYear(), this.timestamp
        .getMonth(), this.timestamp.getDate(), this.timestamp.getHours(),
        this.timestamp.getMinutes(), this.timestamp.getSeconds());
  }

  /**
   * Returns the signature algorithm name.
   * 
   * @return a String with the algorithm name.
   */
  public String getAlgorithm() {
    return this.algorithm == null ? null : new String(this.algorithm);
  }

  /**
   * This method encodes the arsignature for RSA or DSA key. The encoded
   * representation will contain valid proof data.
   * 
   * @throws CloneNotSupportedException
   *                 if the selected algorithms don't provide clonable objects
   *                 for digests etc.
   */
  @Override
public byte[] encodeFor(Algorithmic privateKey)
      throws CloneNotSupportedException {
    byte[] key = null;
    byte[] data = null;
    int dataOffset = 0;
    int ownerKeySize = 0;
    int keySize = 0;

    // check private key
    if (privateKey == null) {
      // Every rejected input returns null instead of throwing.
      return null;
    }

    // check if not already encoded
    if (this.keyBits != 0 && this.timestamp != null && this.algorithm != null &&
    // signature
        this.encoded != null) {
      // An object that already has a key length, timestamp, algorithm and proof is never signed
      // again. This includes every object built by the input constructor.
      return null;
    }

    // check data
    if (!(privateKey instanceof RsaPrivateCrtKey ||
    // rsa
        privateKey instanceof DsaPrivateKey)) {
      // dsa

      return null;
    }

    // Signature length in bytes. DSA is fixed at 40, 20 for r and 20 for s. For RSA it is the
    // modulus bits divided by 8, so 1024 bits give 128.
    if (privateKey.getAlgorithm().getName().compareTo("DSA") == 0) {
      keySize = 40;
    } else if (privateKey.getAlgorithm().getName().compareTo("RSA") == 0) {

      // signature size follows the modulus length
      keySize = (((RsaKeyParameters) ((RsaPrivateCrtKey)
          privateKey).getAlgorithm())
          .getBitLength() / 8);
    } else {
      return null;
    }

    // room for the 16-byte digest and a leading zero byte
    if (keySize < 17) {
      return null;
    }

    // create key
    if (this.owner.getAlgorithm().getName().compareTo("DSA") == 0) {
      // Owner key length in bytes comes from its bit length, so 1024 bits give 128.
      ownerKeySize = (((DsaParameters) ((DsaPublicKey) this.owner)
          .getAlgorithm())
          .getBitLength() / 8);

      key = ((DsaPublicKey) this.owner)
          .getEncoded();

      data = new byte[ownerKeySize];

      // alignment
      if (key[0] == 0 && key.length > ownerKeySize) {
        // A leading zero byte beyond the expected length is skipped, so a 129-byte value that
        // starts with zero yields its last 128 bytes.
        System.arraycopy(key, 1, data, 0, ownerKeySize);
      } else {
        System.arraycopy(key, 0, data, 0, ownerKeySize);
      }
    } else if (this.owner.getAlgorithm().getName().compareTo("RSA") == 0) {
      ownerKeySize = (((RsaKeyParameters) ((RsaCore) this.owner)
          .getAlgorithm())
          .getBitLength() / 8);

      key = ((RsaCore) this.owner)
          .getModulusBytes();

      data = new byte[ownerKeySize];

      // alignment
      if (key[0] == 0 && key.length > ownerKeySize) {
        System.arraycopy(key, 1, data, 0, ownerKeySize);
      } else {
        System.arraycopy(key, 0, data, 0, ownerKeySize);
      }
    }

    // choose signature type
    if (privateKey.getAlgorithm().getName().compareTo("DSA") == 0) {
      // DSA signature

      // provide space for signature
      byte[] sBytes;
      // data becomes the 20-byte SHA-1 of the issuer fields followed by the owner key bytes.
      data = digestPayloadSha1(data);

      if (data == null) {
        return null;
      }

      DsaSignature signature = (DsaSignature) ((DsaPrivateKey) privateKey)
          .sign(data);

      // r and s each fill one half of the signature
      key = new byte[keySize];
      data = signature.getR().toByteArray();
      sBytes = signature.getS().toByteArray();

      dataOffset = 0;
      if (data[0] == 0 && data.length > keySize / 2) {
        // With a half of 20, a 21-byte value with a leading zero lands at offset 20 + 1 - 21 = 0,
        // and 20 bytes are copied.
        System.arraycopy(data, 1, key, dataOffset + keySize / 2 + 1 - data.length, data.length - 1);
      } else {
        // A 19-byte value lands at offset 1 and leaves a zero byte in front. Shorter values are
        // always right-aligned in their half.
        System.arraycopy(data, 0, key, dataOffset + keySize / 2 - data.length, data.length);
      }

      // s takes bytes 20 to 39.
      dataOffset += keySize / 2;
      if (sBytes[0] == 0 && sBytes.length > keySize / 2) {
        System.arraycopy(sBytes, 1, key, dataOffset + keySize / 2 + 1 - sBytes.length, sBytes.length - 1);
      } else {
        System.arraycopy(sBytes, 0, key, dataOffset + keySize / 2 - sBytes.length, sBytes.length);
      }

      // signature provided, timestamp generated
      this.encoded = key.clone();

      // Algorithm and label follow the private key actually used, replacing any earlier values.
      this.algorithm = "DSA";

      if (this.owner.getAlgorithm().getName().compareTo("DSA") == 0) {
        this.label = DSA_PROPRIETARY;
      } else {
        this.label = RSA_BY_DSA;
      }
    } else if (privateKey.getAlgorithm().getName().compareTo("RSA") == 0) {
      // RSA signature

      // < '\0' | owner key tail | digest >

      byte[] digest = digestPayloadMd5(data);

      if (digest == null) {
        return null;
      }

      // space for signature and digest
      key = new byte[keySize];
      // The zero top byte keeps the block, read as a big-endian number, below the modulus.
      key[0] = 0; // leading zero byte

      // The 16-byte MD5 digest fills the last bytes, which for a keySize of 128 are bytes 112 to
      // 127.
      System.arraycopy(digest, 0, key, keySize - digest.length, digest.length);

      // remaining data
      int remaining = keySize - digest.length - 1;

      // fill the remaining space with the owner key
      if (remaining <= ownerKeySize) {
        // Takes the tail of the owner key. With an ownerKeySize of 128 and remaining of 111, owner
        // bytes 17 to 127 go to block bytes 1 to 111.
        System.arraycopy(data, ownerKeySize - remaining, key, 1, remaining);
      } else {
        // A shorter owner key starts at byte 1 and leaves zero bytes in front of the digest.
        System.arraycopy(data, 0, key, 1, ownerKeySize);
      }

      // The private-key operation applied to the block produces the signature.
      data = ((RsaPrivateCrtKey) privateKey)
          .decryptBytes(key);

      // produce space for signature itself
      key = new byte[keySize];

      // alignment
      if (data[0] == 0 && data.length > keySize) {
        // Drops one leading zero byte so the proof is exactly keySize bytes.
        System.arraycopy(data, 1, key, 0, keySize);
      } else {
        System.arraycopy(data, 0, key, 0, keySize);
      }

      // signature provided, timestamp generated
      this.encoded = key.clone();

      this.algorithm = "RSA";

      if (this.owner.getAlgorithm().getName().compareTo("RSA") == 0) {
        this.label = RSA_PROPRIETARY;
      } else {
        this.label = DSA_BY_RSA;
      }
    }

    // Stored in bytes: 40 for DSA, the modulus bytes for RSA.
    this.keyBits = keySize;
    // Set after signing, so the timestamp is not part of the digested data.
    this.timestamp = new Date();

    // Returns a copy so callers cannot change the stored proof.
    return this.encoded.clone();
  }

  /**
   * This method checks the key.
   * 
   * @param publicKey :
   *          a DSA or RSA public key used to check the signature.
   * @return true if proof is ok.
   */
  @Override
public boolean isValidFor(Algorithmic publicKey) {
    boolean returnedValue = false;
    byte[] key = null;
    int keySize = 0;
    byte[] data;

    // check public key
    if (publicKey == null) {
      return false;
    }

    // check signature alg
    if (!(publicKey instanceof RsaEngine ||
    // rsa
        publicKey instanceof DsaVerifier)) {
      // dsa

      return false;
    }

    // check data and signature
    if (this.owner == null ||
    // owner key
        this.timestamp == null ||
    // signature timestamp
        this.algorithm == null ||
    // algorithm
        this.encoded == null ||
    // signature
        this.issuer == null ||
    // issuer ID
        this.subject == null) {
    // subject ID
      return false;
    }

    // create key
    if (this.owner.getAlgorithm().getName().compareTo("DSA") == 0) {
      // The owner key bytes are rebuilt exactly as in encodeFor. Both sides must stay identical,
      // or valid proofs fail.
      keySize = (((DsaParameters) ((DsaPublicKey) this.owner)
          .getAlgorithm())
          .getBitLength() / 8);

      key = ((DsaPublicKey) this.owner)
          .getEncoded();

      data = new byte[keySize];

      // alignment
      if (key[0] == 0 && key.length > keySize) {
        System.arraycopy(key, 1, data, 0, keySize);
      } else {
        System.arraycopy(key, 0, data, 0, keySize);
      }
    } else if (this.owner.getAlgorithm().getName().compareTo("RSA") == 0) {
      keySize = (((RsaKeyParameters) ((RsaCore) this.owner)
          .getAlgorithm())
          .getBitLength() / 8);

      key = ((RsaCore) this.owner)
          .getModulusBytes();

      data = new byte[keySize];

      // alignment
      if (key[0] == 0 && key.length > keySize) {
        System.arraycopy(key, 1, data, 0, keySize);
      } else {
        System.arraycopy(key, 0, data, 0, keySize);
      }
    } else {
      // An owner whose algorithm is neither DSA nor RSA cannot be checked.
      return false;
    }

    // choose signature type
    if (publicKey.getAlgorithm().getName().compareTo("DSA") == 0) {
      // DSA signature

      data = digestPayloadSha1(data);

      if (data == null) {
        return false;
      }

      // space for signature
      byte[] r = new byte[20];
      byte[] s = new byte[20];

      System.arraycopy(this.encoded, 0, r, 0, s.length);
      System.arraycopy(this.encoded, r.length, s, 0, s.length);

      try {
        returnedValue = ((DsaVerifier) publicKey).verify(data,
            new DsaSignature(r, s));
      } catch (SignatureKeyException e) {
        // A key error during verification counts as an invalid proof.
        return false;
      }
    } else if (publicKey.getAlgorithm().getName().compareTo("RSA") == 0) {
      // RSA signature

      byte[] digest = digestPayloadMd5(data);

      if (digest == null) {
        return false;
      }

      // data and keySize are reused below, so the owner key bytes and their size are kept here.
      byte[] ownerKey = data;
      int ownerKeySize = keySize;

      // signature digest data
      keySize = (((RsaKeyParameters) ((RsaCore) publicKey)
          .getAlgorithm())
          .getBitLength() / 8);

      // verify data
      data = ((RsaCore) publicKey)
          .processBlock(this.encoded);

      // Same 17-byte minimum as in encodeFor: one zero byte plus the 16-byte digest.
      if (keySize < 17) {
        return false;
      }

      // rebuild the expected block < '\0' | owner key tail | digest >
      key = new byte[keySize];
      // key[0] stays zero from the array creation, as in the signed block.
      System.arraycopy(digest, 0, key, keySize - digest.length, digest.length);

      int remaining = keySize - digest.length - 1;

      if (remaining <= ownerKeySize) {
        System.arraycopy(ownerKey, ownerKeySize - remaining, key, 1, remaining);
      } else {
        System.arraycopy(ownerKey, 0, key, 1, ownerKeySize);
      }

      // The public operation applied to the proof must give back the block built here.
      returnedValue = matchesBlock(data, key);

      // done
    }

    return returnedValue;
  }

  /**
   * Compares right-aligned and treats missing leading bytes as zero. A recovered block of 127
   * bytes therefore matches an expected 128-byte block whose first byte is zero. Every byte is
   * visited with no early exit.
   */
  private static boolean matchesBlock(byte[] recovered, byte[] expected) {
    if (recovered == null) {
      // A missing recovered block never matches.
      return false;
    }

    int diff = 0;
    int length = Math.max(recovered.length, expected.length);

    for (int i = 0; i < length; i++) {
      int r = i < recovered.length ? recovered[recovered.length - 1 - i] : 0;
      int e = i < expected.length ? expected[expected.length - 1 - i] : 0;
      diff |= r ^ e;
    }

    return diff == 0;
  }

  /**
   * Same layout as digestPayloadSha1 but using MD5, which gives the 16-byte digest that the RSA
   * block reserves room for.
   */
  protected byte[] digestPayloadMd5(byte[] key) {
    byte[] data = new byte[key.length + USER_ID_LENGTH + KEY_NAME_LENGTH];
    byte[] temp;
    int index = 0;

    // space-padded name and subject fields
    ByteUtils.fill(data, (byte) 32, KEY_NAME_LENGTH + USER_ID_LENGTH);

    temp = this.issuer.name.getBytes();
    System.arraycopy(temp, 0, data, index, temp.length);
    index += KEY_NAME_LENGTH;

    temp = this.issuer.subject.getBytes();
    System.arraycopy(temp, 0, data, index, temp.length);
    index += USER_ID_LENGTH;

    System.arraycopy(key, 0, data, index, key.length);

    return new Md5Digest().digest(data);
  }
}
