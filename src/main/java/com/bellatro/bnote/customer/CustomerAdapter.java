/*
 * Fills a customer list: each row shows the avatar, full name, company, department and job, plus
 * call and message buttons that appear only when the needed details exist. The adapter is also the
 * click listener for the avatar and both buttons, and reads the view's tag set in getView: an
 * image URI for the avatar, the Customer for the buttons. Button clicks open a pick dialog built
 * from getContactWays. Message entries carry an SMS or email label prefix, and the picked entry is
 * routed by the label it contains and stripped back to the bare number or address.
 */
package com.bellatro.bnote.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatro.bnote.ImageViewActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.net.request.BaseProxy;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.ShowItemSelectDialogCallback;
import com.bellatro.bnote.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends BaseAdapter implements View.OnClickListener{	
	private Context context;
	/**
	 * Used directly, not copied; setCustomers swaps it without notifying, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	private List<Customer> customers;
	private ActivityHelper mHelper;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;  
	private AnimateFirstDisplayListener animateFirstListener;
	/**
	 * Label prefixes put in front of message entries; onClick also uses them to decide between SMS
	 * and email.
	 */
	private String sendSmsTo;
	private String sendEmailTo;
	
	/**
	 * Builds the server image URL for avatars that have no local file.
	 */
	private BaseProxy proxy;
	
	public CustomerAdapter(Context context,List<Customer> customers){	
		this.context = context;
		this.customers = customers;
		mHelper = new ActivityHelper(context); 
		
		imageLoader = ImageLoader.getInstance();
		
		// 地址为空或加载失败时显示默认头像
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.user_photo)  
				.showImageOnFail(R.drawable.user_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build(); 
		animateFirstListener = new AnimateFirstDisplayListener();
		sendSmsTo = context.getString(R.string.send_by_sms);
		sendEmailTo = context.getString(R.string.send_by_email);
		proxy = new JTHttpProxy(context);
	}
	
	public void setCustomers(List<Customer> customers){
		this.customers = customers;
	}
	
	@Override
	public int getCount() {
		return customers.size();
	}

	@Override
	public Object getItem(int pos) {
		return customers.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so it changes when the list is reordered.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates its layout once and stores its child views in a ViewHolder on the
		// row's tag; recycled rows read the holder back instead of searching again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_customer, null);
			holder.imgCustomerAvatar = (ImageView) convertView
					.findViewById(R.id.user_icon);
			holder.tvCustomerName = (TextView) convertView
					.findViewById(R.id.tv_customer_name);
			holder.tvCustomerCompany = (TextView) convertView
					.findViewById(R.id.tv_customer_company);
			holder.tvCustomerDept = (TextView) convertView
					.findViewById(R.id.tv_customer_dept);
			holder.btnCustomerTel = (Button) convertView
					.findViewById(R.id.btnCustomerTel);
			holder.btnCustomerMessage = (Button) convertView
					.findViewById(R.id.btnCustomerMessage);

			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Customer customer = customers.get(pos);
		// Recycled rows may still carry a click listener and a pending image load from an earlier
		// avatar, so both are switched off here.
		if (TextUtils.isEmpty(customer.avatar)) {
			imageLoader.cancelDisplayTask(holder.imgCustomerAvatar);
			holder.imgCustomerAvatar.setImageResource(R.drawable.user_photo);
			holder.imgCustomerAvatar.setClickable(false);
		}else{
			// 客户头像本地地址
			File photo = PhotoPathUtil.getPhotoFullName(customer.avatar);
			String photoUriPath;
			// 判断本地图片是否存在
			if (photo.exists()) {
				photoUriPath = "file://" + photo.getAbsolutePath();
			} else {
				// 服务器请求图片路径
				photoUriPath = proxy.getImageUrl(customer.avatar);
			} 
			imageLoader.displayImage(photoUriPath, holder.imgCustomerAvatar, options, animateFirstListener);
			holder.imgCustomerAvatar.setTag(photoUriPath);
			holder.imgCustomerAvatar.setOnClickListener(this);
		}
		
		holder.tvCustomerName.setText(customer.getFullName());
		holder.tvCustomerCompany.setText(customer.company);
		holder.tvCustomerDept.setText(customer.department + " " + customer.job);
		
		// 客户手机是否有
		if(TextUtils.isEmpty(customer.mobilePhone)){
			holder.btnCustomerTel.setVisibility(View.GONE);
		}else {
			holder.btnCustomerTel.setVisibility(View.VISIBLE);
		}
		
		//客户手机或邮箱是否有
		if(TextUtils.isEmpty(customer.mobilePhone) && TextUtils.isEmpty(customer.emailAddress)){
			holder.btnCustomerMessage.setVisibility(View.GONE);
		}else {
			holder.btnCustomerMessage.setVisibility(View.VISIBLE);
		}
			
		// Tags are reset on every bind, so a recycled row's buttons always act on the customer now
		// shown in it.
		holder.btnCustomerTel.setTag(customer);
		holder.btnCustomerMessage.setTag(customer);
		// 打电话
		holder.btnCustomerTel.setOnClickListener(this);
		// 发短信
		holder.btnCustomerMessage.setOnClickListener(this);

		return convertView;
	}

	class ViewHolder {
		public ImageView imgCustomerAvatar;
		public TextView tvCustomerName;
		public TextView tvCustomerCompany;
		public TextView tvCustomerDept;
		public Button btnCustomerTel;
		public Button btnCustomerMessage;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_icon: {
				// 查看大图
				String imagePath = (String) v.getTag();
				if (imagePath != null) {
					Intent intent = new Intent(context,
							ImageViewActivity.class);
					intent.putExtra("imagePath", imagePath);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
				break;
			case R.id.btnCustomerTel: {
				// 打电话
				Customer customer = (Customer) v.getTag();
				// The call button is visible only when the mobile number is set, so this list
				// always holds at least one number, and the dialog's index maps directly into it.
				final ArrayList<String> validPhones = getContactWays(customer, false);
				mHelper.showItemSelectDialog(context.getString(R.string.call_phone),
						validPhones.toArray(new String[1]),
						new ShowItemSelectDialogCallback() {
							@Override
							public void callback(int which) {
								String phoneNum = validPhones.get(which);
								mHelper.callPhone(phoneNum);
							}
						});
			}
				break;
			case R.id.btnCustomerMessage: {
				// 发短信或邮件
				Customer customer = (Customer) v.getTag();
				final ArrayList<String> validContactWays = getContactWays(customer, true);
				String title = context.getString(R.string.please_select_send_type);
				mHelper.showItemSelectDialog(title,validContactWays.toArray(new String[1]),
						new ShowItemSelectDialogCallback() {
					@Override
					public void callback(int which) {
						// 发送
						String contact = validContactWays.get(which);
						// The SMS label is checked first; for example, picking the SMS label
						// followed by 12345 removes the label and opens an SMS to 12345 with an
						// empty body.
						if(contact.contains(sendSmsTo)){
							String phone = contact.replace(sendSmsTo, "");
							mHelper.sendSms(phone, "");
						}else if(contact.contains(sendEmailTo)){
							String email = contact.replace(sendEmailTo, "");
							mHelper.sendEmail(email);
						}
					}
				});
			}break;
	
			default: break;
		}
	}
	
	/**
	 * 获取可用的联系方式
	 * @param customer
	 * @param isSend 是否发送信息
	 * @return 可用的联系方式
	 */
	private ArrayList<String> getContactWays(Customer customer, boolean isSend) {
		// Phones are listed in the fixed order mobile, home, office, fax, then the three other
		// numbers, and the three emails follow only when isSend is true; empty or null fields are
		// skipped. For example, with mobile, office and the first email set, isSend true gives the
		// SMS label plus mobile, the SMS label plus office, then the email label plus the email,
		// while false gives just the two numbers.
		String[] emails = new String[] {
				customer.emailAddress, customer.email2nd,
				customer.email3rd };
		String[] phones = new String[] {
				customer.mobilePhone, customer.homePhone,
				customer.officePhone, customer.faxPhone,
				customer.otherPhone1st,
				customer.otherPhone2nd,
				customer.otherPhone3rd };
	
		ArrayList<String> contact = new ArrayList<String>();
		for(int i=0;i<phones.length;i++){
			if(!TextUtils.isEmpty(phones[i])){
				if(isSend){
					contact.add(sendSmsTo + phones[i]);
				}else{
					contact.add(phones[i]);
				}
			}
		}
		if(isSend){
			for(int i=0;i<emails.length;i++){
				if(!TextUtils.isEmpty(emails[i])){
					contact.add(sendEmailTo + emails[i]);
				}
			}
		}
		
		return contact;
	}
}
