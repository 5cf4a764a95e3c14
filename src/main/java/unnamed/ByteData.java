/*
 * Wraps a byte array by reference; the no-argument form starts null and serves as an output
 * holder.
 */
package unnamed;

public class ByteData {

	private byte bytes[];

	public ByteData() {
	}

	public ByteData(byte bytes[]) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte bytes[]) {
		this.bytes = bytes;
	}
}
