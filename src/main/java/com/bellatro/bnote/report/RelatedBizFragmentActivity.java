/*
 * Hosts a BizFragment started with source "checkin" and returns the business the user picks:
 * relatedBiz stores it under "checkin_result" with RESULT_OK, then closes the screen through the
 * same path as the back key.
 */
package com.bellatro.bnote.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseFragmentActivity;
import com.bellatro.bnote.biz.BizFragment;
import com.bellatro.bnote.pojo.Biz;

public class RelatedBizFragmentActivity extends BaseFragmentActivity implements BizFragment.IBizFragmentCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.related_biz_container);
        BizFragment bizFragment = new BizFragment();
        Bundle bundle = new Bundle();
        bundle.putString("source", "checkin");
        bizFragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.relatedBizContainer, bizFragment);
        ft.commit();
    }

    @Override
    public void relatedBiz(Biz biz) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("checkin_result", biz);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        // The result is set before this synthetic back press because it must already be in place
        // when finishWithSlide ends the activity.
        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and always closes with the slide transition, so the superclass
        // never handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithSlide();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
