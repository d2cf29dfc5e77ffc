/*
 * Title-bar helpers for HTTP fragments. Each setter finds a view by id under the given root view
 * and fills in its text. The two buttons are made visible and routed to click hooks that
 * subclasses can override and that do nothing by default.
 */
package com.bellatro.bnote.base;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;

import org.apache.http.Header;

public class BaseFragmentWithTitleBar extends BaseHttpFragment {

	public void setTitle(View v,int titleId){
		TextView tvTitle=(TextView) v.findViewById(R.id.tvTitle);
		tvTitle.setText(titleId);
	}
	
	public void setLeftButton(View v, int buttonTextId) {
		setLeftButton(v, buttonTextId, true);
	}

	/**
	 * When isBack is false the button gets the plain title-button background; otherwise the
	 * layout's own background is kept.
	 */
	public void setLeftButton(View v, int buttonTextId, boolean isBack) {
		Button leftButton = (Button) v.findViewById(R.id.left_button);
		if (!isBack) {
			leftButton.setBackgroundResource(R.drawable.normal_title_button_bg);
		}
		leftButton.setText(buttonTextId);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLeftButtonClick(v);
			}
		});
	}

	public void setRightButton(View v, int buttonTextId) {
		Button rightButton = (Button) v.findViewById(R.id.right_button);
		rightButton.setText(buttonTextId);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doRightButtonClick(v);
			}
		});
	}

	protected void doLeftButtonClick(View v) {

	}

	protected void doRightButtonClick(View v) {

	}

	/**
	 * This empty body replaces the parent's success handling, so the ret 2 logout-and-redirect in
	 * BaseHttpFragment runs only for subclasses that call super.
	 */
	@Override
	public void onHttpSuccess(int whichRequest, int statusCode,
			Header[] headers, HttpResponseBaseInfo responseContent) {

	}
}
