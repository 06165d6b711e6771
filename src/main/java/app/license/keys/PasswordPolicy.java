/*
 * Ten policy settings: an enforcement flag, version, key, entry and certificate counts, mode,
 * size, and encryption and signing flags. Values are set through a field-by-field constructor or a
 * copy constructor.
 */
package app.license.keys;

/**
 * Plain holder with public fields. Nothing checks their ranges.
 */
public class PasswordPolicy {
	public boolean enforced;
	public int version;
	public int rsaKeyCount;
	public int dsaKeyCount;
	public int entryCount;
	public int mode;
	public int policySize;
	public int certificateCount;
	public boolean encrypted;
	public boolean signed;
	
	public PasswordPolicy(boolean enforced,int version,int rsaKeyCount,int dsaKeyCount,int entryCount,
			int mode,int policySize,int certificateCount,boolean encrypted,boolean signed){
		this.enforced = enforced;
		this.version = version;
		this.rsaKeyCount = rsaKeyCount;
		this.dsaKeyCount = dsaKeyCount;
		this.entryCount = entryCount;
		this.mode = mode;
		this.policySize = policySize;
		this.certificateCount = certificateCount;
		this.encrypted = encrypted;
		this.signed = signed;
	}
	
	/**
	 * Copies all ten fields from other. Since they are primitives the copy shares nothing, and a
	 * null other throws NullPointerException.
	 */
	public PasswordPolicy(PasswordPolicy other){
		this.enforced = other.enforced;
		this.version = other.version;
		this.rsaKeyCount = other.rsaKeyCount;
		this.dsaKeyCount = other.dsaKeyCount;
		this.entryCount = other.entryCount;
		this.mode = other.mode;
		this.policySize = other.policySize;
		this.certificateCount = other.certificateCount;
		this.encrypted = other.encrypted;
		this.signed = other.signed;
	}
}
