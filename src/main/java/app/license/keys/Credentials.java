/*
 * Named identity record with a subject, an issuer, a byte payload and offset arrays. Every
 * constructor and setter stores copies and every getter returns copies, so callers never share
 * arrays with it.
 */
package app.license.keys;

public class Credentials{
	protected String name; 
	protected String subject; 
	protected String issuer; 
	protected byte[] data;
	private int[] nameOffsets;
	private int[] subjectOffsets;
	private int[] issuerOffsets; 
	private int[] dataOffsets;
	
	/**
	 * The short constructors pass null for the missing fields and for all offsets, which leaves
	 * those fields null.
	 */
	public Credentials(String name, String subject){	this(name,null,subject,null,null,null,null,null); }
	public Credentials(String name, String subject, byte[] data) { this(name,null,subject,null, null,null,data,null); }
	public Credentials(String name, String subject, String issuer, byte[] data) { this(name,null,subject,null,issuer,null, data,null); }
		
	/**
	 * Only non-null arguments are copied; a null argument leaves its field null.
	 */
	public Credentials(String name, int[] nameOffsets, String subject, int[] subjectOffsets
			,String issuer,int[] issuerOffsets,byte[] data,int[] dataOffsets){
		if(name!=null)this.name = new String(name); 
		if(subject!=null)this.subject =  new String(subject);
		if(issuer!=null)this.issuer =  new String(issuer); 
		if(data!=null) this.data =  data.clone(); 
		if (nameOffsets!=null)this.nameOffsets = nameOffsets.clone();
		if(subjectOffsets!=null)this.subjectOffsets = subjectOffsets.clone();
		if(issuerOffsets!=null)this.issuerOffsets = issuerOffsets.clone(); 
		if(dataOffsets!=null)this.dataOffsets = dataOffsets.clone();
	}
	
	public String getName(){ if (name == null) return null; else return new String(name); }
	public String getSubject(){ if (subject == null) return null; else  return new String(subject); }		
	public String getIssuer(){ if (issuer == null) return null; else return new String(issuer); }
	public byte[] getData(){ if (data == null) return null; else return data.clone(); }

	public int findOffset(String text,int offset){ return 0;}
	
	/**
	 * A null argument is ignored, so these setters cannot clear a field: setName(null) keeps the
	 * old name.
	 */
	public void setName(String name){if (name!=null) this.name = new String(name);	}
	public void setSubject(String subject) { if (subject!=null) this.subject = new String(subject); }
	public void setIssuer(String issuer){ if (issuer!=null) this.issuer = new String(issuer); }
	public void setData(byte[] data){ if (data!=null) this.data = data.clone(); }
}
