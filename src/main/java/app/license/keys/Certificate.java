/*
 * Abstract certificate kept on a media, holding a label, an owner key object and its encoded
 * bytes, with type names for the proprietary and X.509 forms. Subclasses supply the owner, the
 * encoding for a given key and the validity check.
 */
package app.license.keys;

import crypto.core.Algorithmic;

public abstract class Certificate {
	static public final String RSA_PROPRIETARY = "AR proprietary : RSA"; 
	static public final String DSA_PROPRIETARY = "AR proprietary : DSA"; 
	static public final String RSA_BY_DSA = "AR proprietary : RSA by DSA"; 
	static public final String DSA_BY_RSA = "AR proprietary : DSA by RSA"; 
	static public final String X509 = "X.509"; 
	
	protected String label;
	protected Algorithmic owner;
	protected byte[] encoded;
	
	public String getLabel(){
		if ( label == null ) return null;
		else return new String(label);
	}
	
	/**
	 * Returns a clone, so changes to the result leave the stored encoding untouched; null stays
	 * null.
	 */
	public byte[] getEncoded(){
		if( encoded == null ) return null;
		else return encoded.clone();
	}
	
	public abstract Algorithmic getOwner();
	public abstract byte[] encodeFor(Algorithmic keyImport) throws CloneNotSupportedException;
	public abstract boolean isValidFor(Algorithmic m);
}
