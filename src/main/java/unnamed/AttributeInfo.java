/*
 * Describes one signed attribute of a signer: its OID, its value as a string, a presence flag, a
 * numeric type and a length. Callers find an attribute by OID, as with signing time, and read its
 * value.
 */
package unnamed;

public class AttributeInfo {

	private String oid;
	private boolean present;
	private long type;
	private String value;
	private int length;

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
