/*
 * Adapter for the customer rows, each showing avatar, name, company, department with job, and a
 * checkbox. getView fills recycled rows through a view holder and sets each checkbox from the
 * selection list. onCheckedChanged keeps that list in step with the boxes, and
 * getSelectedCustomers hands it back. Avatars load through Universal Image Loader, from a local
 * photo file when one exists and otherwise from a URL built by the HTTP proxy.
 */
package com.bellatro.bnote.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BizRelatedCustomerAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener {

	private Context context;
	/**
	 * The caller's list itself; setCustomers only swaps the reference, so callers must call
	 * notifyDataSetChanged afterwards.
	 */
	private List<Customer> customers;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private AnimateFirstDisplayListener animateFirstListener;
	/**
	 * Starts empty and is replaced by the caller's list when one is given, which is then changed
	 * in place.
	 */
	private ArrayList<Customer> selectedCustomers = new ArrayList<Customer>();
	private JTHttpProxy proxy;

	public BizRelatedCustomerAdapter(Context context, List<Customer> customers,
			ArrayList<Customer> selectedCustomers, JTHttpProxy proxy) {
		this.context = context;
		this.customers = customers;
		this.proxy = proxy;

		if (selectedCustomers != null)
			this.selectedCustomers = selectedCustomers;

		this.imageLoader = ImageLoader.getInstance();
		// The same placeholder is shown while loading, for an empty URI and on failure; images are
		// cached in memory and on disk.
		this.options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_photo)
				.showImageForEmptyUri(R.drawable.user_photo)
				.showImageOnFail(R.drawable.user_photo).cacheInMemory(true)
				.cacheOnDisk(true).build();
		this.animateFirstListener = new AnimateFirstDisplayListener();
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}

	@Override
	public int getCount() {
		return this.customers.size();
	}

	@Override
	public Object getItem(int pos) {
		return customers.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once per new row and kept in the holder tag; the activity's row
		// click also reads this tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_biz_releated_customer, null);
			holder.imgCustomerAvatar = (ImageView) convertView
					.findViewById(R.id.user_icon);
			holder.tvCustomerName = (TextView) convertView
					.findViewById(R.id.tv_customer_name);
			holder.tvCustomerCompany = (TextView) convertView
					.findViewById(R.id.tv_customer_company);
			holder.tvCustomerDept = (TextView) convertView
					.findViewById(R.id.tv_customer_dept);
			holder.cbSelectCustomer = (CheckBox) convertView
					.findViewById(R.id.cbSelectCustomer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Customer customer = customers.get(pos);

		// 显示头像
		if (TextUtils.isEmpty(customer.avatar)) {
			// A recycled row may still have a pending load of an earlier customer's avatar.
			imageLoader.cancelDisplayTask(holder.imgCustomerAvatar);
			holder.imgCustomerAvatar.setImageResource(R.drawable.user_photo);
		} else {
			// 判断本地文件是否存在
			File photo = PhotoPathUtil.getPhotoFullName(customer.avatar);
			String photoUriPath;

			if (photo.exists())
				photoUriPath = "file://" + photo.getAbsolutePath();

			else
				photoUriPath = proxy.getImageUrl(customer.avatar);

			imageLoader.displayImage(photoUriPath, holder.imgCustomerAvatar,
					options, animateFirstListener);
		}

		holder.tvCustomerName.setText(customer.getFullName());
		holder.tvCustomerCompany.setText(customer.company);
		holder.tvCustomerDept.setText(customer.department + " " + customer.job);

		// The tag and listener are set before setChecked, so the change event from setChecked
		// refers to this row's customer rather than the one the recycled view last showed; since
		// the state comes from the list, that event adds or removes nothing.
		holder.cbSelectCustomer.setTag(customer);
		holder.cbSelectCustomer.setOnCheckedChangeListener(this);

		// 复用的视图也要按当前客户的选择状态设置
		holder.cbSelectCustomer.setChecked(selectedCustomers.contains(customer));

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		Customer customer = (Customer) buttonView.getTag();
		// The contains check stops duplicates when a box is checked again; both contains and
		// remove rely on Customer's equals.
		if (isChecked && !selectedCustomers.contains(customer)) {
			selectedCustomers.add(customer);
		} else if (!isChecked) {
			selectedCustomers.remove(customer);
		}
	}

	public ArrayList<Customer> getSelectedCustomers() {
		// Returns the live list rather than a copy, so later checks still change what the caller
		// holds.
		return selectedCustomers;
	}

	class ViewHolder {
		public ImageView imgCustomerAvatar;
		public TextView tvCustomerName;
		public TextView tvCustomerCompany;
		public TextView tvCustomerDept;
		public CheckBox cbSelectCustomer;
	}

}
