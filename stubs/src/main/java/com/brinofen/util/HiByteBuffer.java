/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.util;

/** A raw message body. */
public class HiByteBuffer {

	private final byte[] bytes;

	public HiByteBuffer(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
