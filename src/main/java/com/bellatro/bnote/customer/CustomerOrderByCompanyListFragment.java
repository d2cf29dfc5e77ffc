/*
 * Orders customers for the company sort. Customers with a company come first, ordered by the
 * pinyin of their company's first two characters, with ties broken by the full company name.
 * Customers without a company follow, oldest first. Each section title is the full company name,
 * or "#" when there is none, so one company's customers share a heading.
 */
package com.bellatro.bnote.customer;

import android.text.TextUtils;

import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.PinyinUtil;
import com.bellatro.bnote.widget.Sectionizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TOP排序：删选条件按照公司排序
 * 
 * 
 */
public class CustomerOrderByCompanyListFragment extends BaseCustomerListFragment {

    @Override
    protected void sortData(List<Customer> mCustomers) {
        CustomerOrderByCompanyListFragment.CompanyComparator companyComparator = new CustomerOrderByCompanyListFragment.CompanyComparator();
        // Sorts the passed list in place. Collections.sort is stable, so customers that compare
        // equal keep their previous order.
        Collections.sort(mCustomers, companyComparator);
    }

    @Override
    protected Sectionizer<?> getSectionizer() {
        return new CustomerOrderByCompanyListFragment.CompanySectionizer();
    }

    class CompanyComparator implements Comparator<Customer> {

        @Override
        public int compare(final Customer c1, final Customer c2) {
            String c1Name = c1.company;
            String c2Name = c2.company;

            int result = 0;

            // Either name being null or empty counts as missing. For example, c1 with no company
            // against c2 "Acme" gives 1, so c1 goes after c2.
            if (TextUtils.isEmpty(c1Name) && TextUtils.isEmpty(c2Name)) {
                result = Long.compare(c1.createTime, c2.createTime);
            } else if (TextUtils.isEmpty(c1Name)) {
                result = 1;
            } else if (TextUtils.isEmpty(c2Name)) {
                result = -1;
            } else {

                // The first two characters are compared, and the full names settle a tie. For
                // example, "ABC Ltd" and "ABX Inc" both become "AB", and the full names keep each
                // company's customers together under one section.
                int maxLength = 2;
                // A one-character name is kept whole; longer names are cut to their first two
                // characters before the pinyin comparison.
                c1Name = c1Name.substring(0, c1Name.length() > 1 ? maxLength : c1Name.length());
                c2Name = c2Name.substring(0, c2Name.length() > 1 ? maxLength : c2Name.length());

                String pinyin1 = PinyinUtil.getPinyin(c1Name).toUpperCase();
                String pinyin2 = PinyinUtil.getPinyin(c2Name).toUpperCase();

                result = pinyin1.compareTo(pinyin2);
                if (result == 0) {
                    // The tie-break uses the uncut company strings, which cannot be empty here
                    // because both passed the checks above.
                    result = c1.company.compareTo(c2.company);
                }
            }
            return result;
        }
    }

    /**
     * 客户的公司信息为索引条件
     * 
     */
    class CompanySectionizer implements Sectionizer<Customer> {

        @Override
        public String getSectionTitleForItem(final Customer customer) {
            String sectionTitle = "#";
            String name = customer.company;

            // A null or empty company gets the "#" title, the same title for every customer
            // without a company.
            if ((name != null) && (name.length() > 0)) {
                sectionTitle = name;
            }

            return sectionTitle;
        }
    }
}
