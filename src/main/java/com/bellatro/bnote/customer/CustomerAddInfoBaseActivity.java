/*
 * Base screen for editing one group of a customer's contact fields as a vertical list of input
 * rows. onCreate reads the customer passed under the "customer" extra, sets up the action bar,
 * then calls the subclass hooks in a fixed order: setTitle, setUpAddButton, initeExtrasView,
 * bindViewsAndDatas. Each row is wrapped by a ViewHolder whose delete icon removes the row from
 * the shared container and shows the add button again. mTopViewHolder tracks the row treated as
 * first, so its separator line can be hidden. The right button delegates to doSave and the left
 * button calls finishWithSlide.
 */
package com.bellatro.bnote.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.pojo.Customer;

/**
 * 添加联系信息抽象类
 */
public abstract class CustomerAddInfoBaseActivity extends BaseActivity {

    protected LayoutInflater mInflater;

    /**
     * Customer being edited, taken from the "customer" extra. It stays null when the intent has no
     * extras, but the phone subclass dereferences it in bindViewsAndDatas, so callers must supply
     * it.
     */
    protected Customer mCustomer;
    
    /**
     * Parent of all input rows. Its child order is the on-screen order, and child 0 is the row
     * whose cut line gets hidden.
     */
    protected ViewGroup mContainerWrapper;
    
    protected Button mAddButton;
    
    /**
     * Holder of the row treated as first in the list. onCreate hides its cut line, and the delete
     * listener sets it to null when that row is removed.
     */
    ViewHolder mTopViewHolder;

    /**
     * @see BaseActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(this);
        
        // 拉取初始化参数
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            mCustomer = (Customer) extras.get("customer");
        }
        setContentView(R.layout.profile_edit_my_item_profile_infos);
        View actionbar = getWindow().getDecorView();

        this.setTitle(actionbar);
        
        // 设置左右按钮
        super.setLeftButton(actionbar, R.string.back_button, true);
        super.setRightButton(actionbar, R.string.save_button); 

        mContainerWrapper = (ViewGroup) this.findViewById(R.id.content_layout);
        // Starts the list empty, so only rows added by bindViewsAndDatas and by the add button
        // appear.
        mContainerWrapper.removeAllViews();
        
        mAddButton = (Button) this.findViewById(R.id.button_add);
        this.setUpAddButton(mAddButton);
        
        // inital
        this.initeExtrasView();
        
        // bind and showing views
        this.bindViewsAndDatas();
        
        // Runs after binding so that the first row has already been chosen; hiding its cut line
        // leaves the first row without a separator.
        if(mTopViewHolder != null) {
            mTopViewHolder.mCutline.setVisibility(View.GONE);
        }
    }
    
    /**
     * {@inheritDoc}
     * @see com.bellatro.bnote.base.BaseActivity#doLeftButtonClick(android.view.View)
     */
    @Override
    protected void doLeftButtonClick(View btnLeft) {
        this.finishWithSlide();
    }
    
    /**
     * {@inheritDoc}
     * @see com.bellatro.bnote.base.BaseActivity#doRightButtonClick(android.view.View)
     */
    @Override
    protected void doRightButtonClick(View btnRight) {
        this.doSave();
    }
    
    protected abstract void initeExtrasView();

    protected abstract void bindViewsAndDatas();

    protected abstract void doSave();

    protected abstract void setUpAddButton(Button button);
    
    protected abstract void setTitle(View actionbar);

    /**
     * One inflated input row with a label, an input with a clear icon, a delete icon and a cut
     * line. mIsAdd records whether the row is currently in mContainerWrapper, which is the flag
     * the subclass reads when saving.
     */
    class ViewHolder {
        
        ViewGroup mContainer;
        ImageView mDelete;
        TextView mLabel;
        EditText mInput;
        ImageView mClear;
        ImageView mCutline;
        
        boolean mIsAdd;
        
        ViewHolder(ViewGroup container) {
            mContainer = container;
            mDelete = (ImageView) mContainer.findViewById(R.id.delete);
            mLabel = (TextView) mContainer.findViewById(R.id.label);
            mInput = (EditText) mContainer.findViewById(R.id.input);
            mClear = (ImageView) mContainer.findViewById(R.id.clear);
            mCutline = (ImageView) mContainer.findViewById(R.id.cut_line);
            mIsAdd = false;
            CustomerAddInfoBaseActivity.this.getHelper().bindInputAndClear(mInput, mClear);
            if(mInput instanceof AutoCompleteTextView) {
                CustomerAddInfoBaseActivity.this.getHelper().bindEmailSuffixesAutoComplete((AutoCompleteTextView)mInput);
            }
            mDelete.setOnClickListener(deleteOnClickListener);
        }

        final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks the row as not added, so saving writes an empty value and the add dialog
                // offers this type again.
                mIsAdd = false;
                mContainerWrapper.removeView(mContainer);
                // If the deleted row was the top one, the reference is dropped rather than moved
                // to the row that is now first.
                if(mTopViewHolder != null 
                        && mTopViewHolder.mContainer == mContainer) {
                    mTopViewHolder = null;
                }
                // Whichever row is now at index 0 gets its cut line hidden. For example, deleting
                // the first of three rows leaves the old second row at index 0 without a
                // separator.
                if(mContainerWrapper.getChildCount() > 0) {
                    View mv = mContainerWrapper.getChildAt(0);
                    if(mv != null) {
                        mv.findViewById(R.id.cut_line).setVisibility(View.GONE);
                    }
                }
                // A delete always frees one type, so the add button is shown again.
                mAddButton.setVisibility(View.VISIBLE);
            }
        };
    }
}
