/*
 * Shows customers newest first by createTime. The base list's index bar is hidden and every item
 * gets the empty section title, so the list has no alphabetical grouping.
 */
package com.bellatro.bnote.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.widget.Sectionizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TOP排序：删选条件按照时间排序
 * 
 * 
 */
public class CustomerOrderByTimeListFragment extends BaseCustomerListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Time order has no letter sections to jump to, so the index bar is hidden once the base
        // view exists.
        hideIndexBar();
        return v;
    }

    @Override
    protected void sortData(List<Customer> mCustomers) {
        CustomerOrderByTimeListFragment.TimeComparator timeComparator = new CustomerOrderByTimeListFragment.TimeComparator();
        // Sorts the passed list in place. Equal createTime values keep their previous order,
        // because Collections.sort is stable.
        Collections.sort(mCustomers, timeComparator);
    }

    @Override
    protected Sectionizer<?> getSectionizer() {
        return new TimeSectionizer();
    }

    class TimeComparator implements Comparator<Customer> {

        @Override
        public int compare(final Customer c1, final Customer c2) {
            // Newest first. With createTime 100 for c1 and 200 for c2, the result is positive, so
            // c2 comes first.
            return Long.compare(c2.createTime, c1.createTime);
        }
    }

    /**
     * 按时间排序时不分段，段标题始终为空字符串
     */
    class TimeSectionizer implements Sectionizer<Customer> {

        @Override
        public String getSectionTitleForItem(@SuppressWarnings("unused") final Customer customer) {
            return "";
        }
    }
}
