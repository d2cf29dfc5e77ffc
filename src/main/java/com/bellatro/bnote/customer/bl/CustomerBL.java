/*
 * Saves a name card to the cloud by handing it to BizCardBL, which is built with the context given
 * to this object.
 */
package com.bellatro.bnote.customer.bl;

import android.content.Context;

import com.bellatro.bnote.namecard.bl.BizCardBL;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.pojo.NameCard;

public class CustomerBL {

	private static final String TAG = CustomerBL.class.getSimpleName();
	private Context mContext;

	public CustomerBL(final Context context) {
		this.mContext = context;
	}

	/**
	 * Creates a new BizCardBL on each call and passes every argument through unchanged; this
	 * method returns nothing itself.
	 */
	public void saveCustomer2BizcardCloud(final NameCard nameCard, final JTHttpProxy proxy,
			final IHttpResponseHandle handler, final String url) {
		final BizCardBL bizcardBl = new BizCardBL(this.mContext);
		bizcardBl.saveBizCard2Cloud(nameCard, proxy, handler, url);
	}

}
