/*
 * Collects UI and device helpers around one `Context`. These cover preferences in the private
 * "profile" file, clear icons and email-suffix suggestions for inputs, one shared loading dialog,
 * alert and item dialogs, call, SMS and email intents, toasts, `ListView` height fitting, JPEG
 * downscaling and copying a uri to a file. The loading-dialog methods cast the context to
 * `Activity`, so they need an `Activity`. They only touch the shared dialog field inside
 * `runOnUiThread`, so a show followed by a dismiss runs in that order on the UI thread.
 */
package com.bellatro.bnote.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.widget.SimpleProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityHelper {

	private Context mContext;
	private SharedPreferences sharedPreferences;
	/**
	 * Holds at most one loading dialog: showing replaces it, and dismissing sets it to null.
	 */
	private SimpleProgressDialog simple_loading_dialog;

	public ActivityHelper(Context mContext) {
		super();
		this.mContext = mContext;
		// Every `saveConfig` and `getConfig` overload reads and writes this one preferences file.
		sharedPreferences = mContext.getSharedPreferences("profile", Context.MODE_PRIVATE);
	}

	public void saveConfig(String key, String value) {
		SharedPreferences.Editor shareDate = sharedPreferences.edit();
		shareDate.putString(key, value);
		// `commit()` writes synchronously; its boolean result is ignored.
		shareDate.commit();
	}

	public void saveConfig(String key, boolean value) {
		SharedPreferences.Editor shareDate = sharedPreferences.edit();
		shareDate.putBoolean(key, value);
		shareDate.commit();
	}

	public String getConfig(String key) {
		// Returns null when the key was never saved.
		return sharedPreferences.getString(key, null);
	}
	
	public boolean getConfig(String key, boolean defValueFlag) {
		return sharedPreferences.getBoolean(key, defValueFlag);
	}
	
	/**
	 * Three listeners plus the initial check keep the clear icon visible exactly while the field
	 * is enabled and non-empty; while the field is disabled, the icon is left as it is.
	 */
	public final void bindInputAndClear(final EditText input, final ImageView clear) {
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (input.isEnabled()) {
					input.setText("");
					clear.setVisibility(View.INVISIBLE);
				}
			}
		});
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (input.isEnabled()) {
					if (input.getEditableText().length() > 0) {
						clear.setVisibility(View.VISIBLE);
					} else {
						clear.setVisibility(View.INVISIBLE);
					}
				}
				// Returning false leaves the key event unconsumed, so the field still receives the
				// typed key.
				return false;
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (input.isEnabled()) {
					if (s.length() > 0) {
						clear.setVisibility(View.VISIBLE);
					} else {
						clear.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		// Syncs the icon with any text already present, since the listeners only react to later
		// changes.
		if (input.isEnabled()) {
			if (input.getText().length() > 0) {
				clear.setVisibility(View.VISIBLE);
			} else {
				clear.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 初始化可以显示电子邮箱后缀的AutoCompleteTextView
	 */
	public final void bindEmailSuffixesAutoComplete(AutoCompleteTextView textView) {
		final String mEmailSuffixes[] = mContext.getResources().getStringArray(R.array.email_suffixes);
		final ArrayAdapter<String> mAccountAutoCompleteAdapter = new ArrayAdapter<String>(mContext,
				R.layout.simple_dropdown_item_1line,mEmailSuffixes);
		textView.setAdapter(mAccountAutoCompleteAdapter);
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				StringBuilder het_account = new StringBuilder(s.toString());
				// The list is rebuilt only when the text ends with '@'; otherwise the adapter
				// keeps its previous entries.
				if (het_account.length() > 0 && het_account.charAt(het_account.length() - 1) == '@') {
					mAccountAutoCompleteAdapter.clear();
					for(String suffix : mEmailSuffixes) {
						mAccountAutoCompleteAdapter.add(het_account + suffix.substring(1, suffix.length()));
					}
					mAccountAutoCompleteAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * `synchronized` covers only posting the runnable; the dismiss happens later on the UI thread.
	 */
	public final synchronized void dismissSimpleLoadDialog() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (simple_loading_dialog != null && simple_loading_dialog.isShowing()) {
					simple_loading_dialog.dismiss();
				}
				simple_loading_dialog = null;
			}
		});
	}
	
	/**
	 * 显示加载对话框 (widget/SimpleProgressDialog)
	 */
	public final synchronized void showSimpleLoadDialog() {
		showSimpleLoadDialog(R.string.text_loading);
	}

	public final synchronized void showSimpleLoadDialog(int resid) {
		showSimpleLoadDialog(mContext.getString(resid));
	}

	public final synchronized void showSimpleLoadDialog(final String message) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any previous dialog is dismissed first, so at most one loading dialog is ever on
				// screen.
				if (simple_loading_dialog != null) {
					simple_loading_dialog.dismiss();
					simple_loading_dialog = null;
				}
				simple_loading_dialog = SimpleProgressDialog.createDialog(mContext);
				if (StringUtils.isNotEmpty(message)) {
					simple_loading_dialog.setMessage(message);
				}
				// The dialog cannot be closed by the back key or a touch outside, so it stays
				// until `dismissSimpleLoadDialog()` runs.
				simple_loading_dialog.setCancelable(false);
				simple_loading_dialog.setCanceledOnTouchOutside(false);
				simple_loading_dialog.show();
			}
		});
	}
	
	/**
	 * When external storage is not mounted, the app's internal cache directory is returned and
	 * `path` is ignored.
	 */
	public final File getImageCacheDir(String path) {
		File cacheDir = mContext.getCacheDir();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!path.contains(Constants.SD_CARD_PATH)) {
				// For example, "img" and "/img" both become `SD_CARD_PATH` followed by "/img",
				// while a path that already contains `SD_CARD_PATH` is used unchanged.
				if (path.startsWith("/") || path.startsWith("\\")) {
					path = Constants.SD_CARD_PATH + path;
				} else {
					path = Constants.SD_CARD_PATH + File.separator + path;
				}
			}
			cacheDir = new File(path);
			if (!cacheDir.exists()) {
				// The result of `mkdirs` is not checked, so the returned directory may not exist.
				cacheDir.mkdirs();
			}
			// A `.nomedia` file is placed in the directory; a failure to create it is only
			// printed.
			File nomediaFile = new File(cacheDir.getPath() + "/" + ".nomedia");
			if (!nomediaFile.exists()) {
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cacheDir;
	}
	
	/**
	 * 显示一个带有标题及内容的模态对话框 (OK与取消)
	 */
	public Dialog showDialog(String title, String message, ShowDialogCallback showDialogCallback) {
		// Shows both buttons, using the resource names for cancel and confirm.
		return showDialog(title, message, true, showDialogCallback);
	}
	
	/**
	 * 显示一个带有标题及内容的模态对话框 (OK与取消)
	 */
	public Dialog showDialog(String title, String message, boolean isCancelable, ShowDialogCallback showDialogCallback) {
		ShowDialogParam showDialogParam = new ShowDialogParam();
		showDialogParam.title = title;
		showDialogParam.message = message;
		showDialogParam.callback = showDialogCallback;
		showDialogParam.hasCancle = isCancelable;
		showDialogParam.negativeButtonName = mContext.getString(R.string.cancel);
		showDialogParam.positiveButtonName = mContext.getString(R.string.confirm);
		return showDialog(showDialogParam);
	}

	/**
	 * `hasCancle` keeps its default of true, so the negative button is shown with the given name.
	 */
	public Dialog showDialog(String title, String message, String positiveButtonName, String negativeButtonName, ShowDialogCallback showDialogCallback) {
		ShowDialogParam showDialogParam = new ShowDialogParam();
		showDialogParam.title = title;
		showDialogParam.message = message;
		showDialogParam.callback = showDialogCallback;
		showDialogParam.positiveButtonName = positiveButtonName;
		showDialogParam.negativeButtonName = negativeButtonName;
		return showDialog(showDialogParam);
	}

	/**
	 * 建立一个可选择项目的对话框
	 */
	public Dialog createItemSelectDialog(String title, String[] items, final ShowItemSelectDialogCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.callback(which);
			}
		});
		return builder.create();
	}
	
	/**
	 * 显示一个可选择项目的对话框
	 */
	public Dialog showItemSelectDialog(String title, String[] items, ShowItemSelectDialogCallback showItemSelectDialogCallback) {
		Dialog dialog = createItemSelectDialog(title, items, showItemSelectDialogCallback);
		dialog.show();
		return dialog;
	}

	/**
	 * The confirm button is always added and reports true; the negative button is added only when
	 * `hasCancle` is set and reports false. Both buttons dismiss the dialog before calling back.
	 */
	public Dialog showDialog(final ShowDialogParam showDialogParam) {
		AlertDialog.Builder builder;
		// A style of -1 means the context's own theme; any other value wraps the context in that
		// theme.
		if(showDialogParam.style != -1) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, showDialogParam.style));
		} else {
			builder = new AlertDialog.Builder(mContext);
		}
		if(showDialogParam.title != null) {
			builder.setTitle(showDialogParam.title);
		}
		// A custom view takes the place of the message, so the message is ignored whenever a view
		// is set.
		if(showDialogParam.view == null && showDialogParam.message != null) {
			builder.setMessage(showDialogParam.message);
		}
		builder.setPositiveButton(showDialogParam.positiveButtonName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (showDialogParam.callback != null) {
					showDialogParam.callback.callback(true);
				}
			}
		});
		if(showDialogParam.hasCancle) {
			builder.setNegativeButton(showDialogParam.negativeButtonName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (showDialogParam.callback != null) {
						showDialogParam.callback.callback(false);
					}
				}
			});
		}
		if(showDialogParam.view != null) {
			builder.setView(showDialogParam.view);
		}
		// `cancelable` governs the back key on its own, separately from whether a cancel button
		// exists.
		builder.setCancelable(showDialogParam.cancelable);
		return builder.show();
	}
	
	public void callPhone(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		// `FLAG_ACTIVITY_NEW_TASK` lets the intent start even when the context is not an
		// `Activity`.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	public void sendSms(String phone, String smsBody) {
		Uri smsToUri = Uri.parse("smsto:" + phone);
		Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		mIntent.putExtra("sms_body", smsBody);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}
	
	public void sendEmail(String mailTo) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + mailTo));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch(Exception e) {
			showMessage(mContext.getString(R.string.text_can_not_open_email));
		}
	}
	
	public void showMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
	
	public int getListViewHeightBasedOnChildren(ListView listView){ 
	        //获取ListView对应的Adapter 
	        ListAdapter listAdapter = listView.getAdapter();  
	        if (listAdapter == null) { 
	            // pre-condition 
	            return 0; 
	        } 
	 
	        int totalHeight = 0; 
	        // `getView` is called with a null convert view, so every row is inflated anew just to
	        // be measured.
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目 
	            View listItem = listAdapter.getView(i, null, listView); 
	            // Measuring with 0, 0 passes an unspecified spec, so each row reports its natural
	            // height.
	            listItem.measure(0, 0); // 计算子项View 的宽高 
	            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度 
	        } 
	 
	        // There is one divider fewer than rows. For example, 3 rows of 50 px with a 2 px
	        // divider give 154, and no rows give 0.
	        totalHeight += (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0)); 
	        // listView.getDividerHeight()获取子项间分隔符占用的高度 
	        // totalHeight最后得到整个ListView完整显示需要的高度
	        return totalHeight;
	}

	public void setListViewHeightBasedOnChildren(ListView listView) { 
	        //设置ListView完整布局的高度 
	        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
	        // The height is fixed to the sum of the rows, so the list shows every row at once
	        // instead of scrolling.
	        params.height = getListViewHeightBasedOnChildren(listView); 
	        listView.setLayoutParams(params); 
	        listView.requestLayout(); 
	} 
	
	public void setListViewHeightBasedOnChildren(ListView listView, int pictureHeight) { 
        //设置ListView布局的高度 
        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        // Despite the method name, the given height is used as is, and the children are not
        // measured.
        params.height = pictureHeight; 
        listView.setLayoutParams(params); 
        listView.requestLayout(); 
	} 
	
	
	
	public static class ShowDialogParam {
		
		public String title;
		public String message;
		/**
		 * `hasCancle` and `cancelable` both default to true, so the bare parameter object shows a
		 * cancel button and can be closed with back.
		 */
		public boolean hasCancle = true;
		public View view;
		public String positiveButtonName;
		public String negativeButtonName;
		public ShowDialogCallback callback;
		public boolean cancelable = true;
		public int style = -1;

	}
	
	/**
	 * 获取缩放到最长边不超过1280的JPEG图片数据，并写回uri对应的文件
	 */
	public final byte[] getScaleScanCardPictureData(Uri uri) throws FileNotFoundException, IOException {
		if (uri == null) {
			return null;
		}
		Bitmap newBitmap = null;
		Bitmap oldBitmap = null;
		byte[] data = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass returns no bitmap and fills only `outWidth` and `outHeight`.
			options.inJustDecodeBounds = true;
			InputStream in = mContext.getContentResolver().openInputStream(uri);
			oldBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			int pictureWidth = options.outWidth;
			int pictureHeight = options.outHeight;
			int maxPictureWidth = pictureWidth;
			if(maxPictureWidth < pictureHeight) {
				maxPictureWidth = pictureHeight;
			}
			options.inJustDecodeBounds = false;
			// Integer truncation sets the subsampling: for example, a longest side of 4000 gives
			// 3, and anything under 2560 gives 0 or 1, which means no subsampling.
			options.inSampleSize = (int) (maxPictureWidth / 1280F);
			in = mContext.getContentResolver().openInputStream(uri);
			oldBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			// If decoding fails, nothing is written, and null is returned.
			if (oldBitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int width = oldBitmap.getWidth();
				int height = oldBitmap.getHeight();
				Matrix matrix = new Matrix();
				float scaleRate = 1F;
				// Scales the longest side down to 1280; for example, 2000×1500 gives 0.64, which
				// makes 1280×960.
				if (Math.max(width, height) > 1280) {
					if (width > height) {
						scaleRate = 1280F / width;
					} else {
						scaleRate = 1280F / height;
					}
				}
				// Portrait images are turned -90 degrees, so the output is always landscape or
				// square.
				if (height > width) {
					matrix.postRotate(-90);
				}
				matrix.postScale(scaleRate, scaleRate);
				newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, width, height, matrix, false);
				newBitmap.compress(Bitmap.CompressFormat.JPEG,  90, baos);
				data = baos.toByteArray();
				try {
                    // This overwrites the file at `uri.getPath()`, which only names a real file
                    // for file-type uris; a write failure is printed, and the bytes are still
                    // returned.
                    FileOutputStream fos = new FileOutputStream(new File(uri.getPath()), false);
                    fos.write(data);
                    fos.close();
                    baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return data;
			}
		} catch (Error error) {
			error.printStackTrace();
		} finally {
			// The JPEG bytes are already copied out by this point, so recycling both bitmaps does
			// not affect the returned data.
			if(oldBitmap != null && oldBitmap.isRecycled() == false) {
				oldBitmap.recycle();
			}
			if(newBitmap != null && newBitmap.isRecycled() == false) {
				newBitmap.recycle();
			}
		}
		return data;
	}
	
	/**
	 * 将uri指向的内容复制到file
	 */
	public void saveUriToFile(Uri uri, File file) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = mContext.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			// The content is copied in 256-byte chunks; any exception is only printed, so a partly
			// written file can remain.
			byte[] buffer = new byte[256];
			int read = -1 ;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
