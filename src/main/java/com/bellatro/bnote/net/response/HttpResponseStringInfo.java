package com.bellatro.bnote.net.response;

/**
 * A reply whose data is kept as text (JSON the caller parses itself); null when it had none.
 */
public class HttpResponseStringInfo extends HttpResponseBaseInfo {

	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return super.toString() + ", data=" + data;
	}
}
