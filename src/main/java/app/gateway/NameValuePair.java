/*
 * Holds a name and a changeable value whose identity is the name alone.
 */
package app.gateway;

import java.io.Serializable;

public class NameValuePair implements Serializable
{
	private String name;

	private String value;

	public NameValuePair(NameValuePair another) {
		name = another.name;
		value = another.value;
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	/**
	 * Equal to another pair with the same name or to a String equal to the name, whatever the
	 * values; name must not be null here or in hashCode.
	 */
	@Override
	public boolean equals(Object other) {
		return (other instanceof String && name.equals(other))
			|| (other instanceof NameValuePair && name.equals(((NameValuePair) other).name));
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return new StringBuffer().append(name).append(" ").append(value).toString();
	}
}
