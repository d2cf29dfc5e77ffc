package com.bellatro.bnote.net.response;

/**
 * A reply kept as the body's bytes, unparsed.
 */
public class HttpResponseRawInfo extends HttpResponseBaseInfo {

	private byte[] raw;

	public byte[] getRaw() {
		return raw;
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}
}
