package app.license.keys;

/**
 * Plain holder with public fields. Nothing checks the ranges, for example that minLength is at
 * most maxLength.
 */
public class PasswordPolicy {
	public boolean enforced;
	public int minLength;
	public int maxLength;
	public int historySize;
	public int maxAge;
	public int minAge;
	public int warnDays;
	public int expiryDays;
	public boolean allowReuse;
	public boolean requireMixed;
	
	public PasswordPolicy(boolean p,int mLe,int ml,int hs,int ma,int mi,int wd,int ed,boolean ru,boolean rm){
		enforced = p;
		minLength = mLe;
		maxLength = ml;
		historySize = hs;
		maxAge = ma;
		minAge = mi;
		warnDays = wd;
		expiryDays = ed;
		allowReuse = ru;
		requireMixed = rm;
	}
	
	/**
	 * Field-by-field copy. A null argument throws NullPointerException.
	 */
	public PasswordPolicy(PasswordPolicy enforced1){
		this.enforced = enforced1.enforced;
		this.minLength = enforced1.minLength;
		this.maxLength = enforced1.maxLength;
		this.historySize = enforced1.historySize;
		this.maxAge = enforced1.maxAge;
		this.minAge = enforced1.minAge;
		this.warnDays = enforced1.warnDays;
		this.expiryDays = enforced1.expiryDays;
		this.allowReuse = enforced1.allowReuse;
		this.requireMixed = enforced1.requireMixed;
	}
}
