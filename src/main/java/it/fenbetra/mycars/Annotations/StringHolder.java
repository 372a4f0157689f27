package it.fenbetra.mycars.Annotations;

/**
 * Container for a String object.
 * */
public final class StringHolder {
	public String value;

	/**
	 * The value field is public and non-final, so holders can replace it after construction; null
	 * is accepted.
	 */
	public StringHolder(String value) {
		super();
		this.value = value;
	}
}
