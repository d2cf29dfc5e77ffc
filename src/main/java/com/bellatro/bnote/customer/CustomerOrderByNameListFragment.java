/*
 * Orders customers for the name sort by the uppercase pinyin of the first two characters of
 * chineseName followed by englishName. Each section is titled with the uppercase first letter of
 * the pinyin of that combined name's first character, or "#" when both names are missing or empty.
 */
package com.bellatro.bnote.customer;

import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.PinyinUtil;
import com.bellatro.bnote.widget.Sectionizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * TOP排序：删选条件按照名称排序
 * 
 * 
 */
public class CustomerOrderByNameListFragment extends BaseCustomerListFragment {

   

    @Override
    protected void sortData(List<Customer> mCustomers) {
        CustomerOrderByNameListFragment.NameComparator nameComparator = new CustomerOrderByNameListFragment.NameComparator();
        // Sorts the passed list in place with the comparator below.
        Collections.sort(mCustomers, nameComparator);
    }

    @Override
    protected Sectionizer<?> getSectionizer() {
        return new CustomerOrderByNameListFragment.NameSectionizer();
    }

    class NameComparator implements Comparator<Customer> {

        @Override
        public int compare(final Customer c1, final Customer c2) {
            // A missing name counts as empty: a null chineseName and englishName "Amy" give "Amy".
            String c1Name = Objects.toString(c1.chineseName, "") + Objects.toString(c1.englishName, "");
            String c2Name = Objects.toString(c2.chineseName, "") + Objects.toString(c2.englishName, "");

            int maxLength = 2;
            // Names of two or more characters are cut to two, and shorter names stay whole. There
            // is no tie-break, so names sharing their first two pinyin characters compare equal,
            // and the stable Collections.sort keeps their previous order.
            c1Name = c1Name.substring(0, c1Name.length() > 1 ? maxLength : c1Name.length());
            c2Name = c2Name.substring(0, c2Name.length() > 1 ? maxLength : c2Name.length());

            String pinyin1 = PinyinUtil.getPinyin(c1Name).toUpperCase();
            String pinyin2 = PinyinUtil.getPinyin(c2Name).toUpperCase();
            return pinyin1.compareTo(pinyin2);
        }
    }

    /**
     * 客户的名称是排序的基准
     * 
     */
    class NameSectionizer implements Sectionizer<Customer> {

        @Override
        public String getSectionTitleForItem(final Customer customer) {
            String sectionTitle = "#";
            // Built the same way as in NameComparator, so the title comes from the same text that
            // decides the order.
            String name = Objects.toString(customer.chineseName, "") + Objects.toString(customer.englishName, "");
            if (name.length() > 0) {
                // Only the pinyin of the first character is used, reduced to one uppercase letter.
                sectionTitle = PinyinUtil.getPinyin(name.charAt(0)).toUpperCase().substring(0, 1);
            }
            return sectionTitle;
        }
    }
}
