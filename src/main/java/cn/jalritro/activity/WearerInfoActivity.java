/*
 * Edits the wearer's profile for the device in HomeActivity.currentDevice. onCreate sets up
 * listeners, a WebView with a progress bar and image options, then loadData posts "getperson" to
 * fill in the name, ID, ID type, gender, birthday and photo. Picker dialogs set the personidtype,
 * gender and birthdate fields, which onClick checks and posts with "updateperson". A camera or
 * gallery photo comes back through onActivityResult, is compressed at mPhotoPath and shown, and
 * uploadAvatar sends the ImageView's bitmap as a hex JPEG string. Each request goes through send
 * with a BaseThreadCallBack: handleEmpty shows a progress dialog, and the success and error
 * handlers close it.
 */
package cn.jalritro.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.ImageUtil;
import cn.jalritro.util.ToastUtil;
import cn.jalritro.view.ActionSheetDialog;
import cn.jalritro.view.ActionSheetDialog.OnSheetItemClickListener;
import cn.jalritro.view.ActionSheetDialog.SheetItemColor;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WearerInfoActivity extends BaseActivity {


	/**
	 * Birthday as "yyyy-MM-dd", set from the server reply or from the date picker and sent
	 * unchanged on save; it stays null until one of those sets it.
	 */
	private String birthdate;
	private Button btnOk;
	private Button btnType;
	private EditText edtIdCard;
	private EditText edtName;
	/**
	 * Gender code "M", "F" or "U", shown in tvSex as 男, 女 or 保密.
	 */
	private String gender;
	private ImageView imageView;
	/**
	 * Shared by the first load and the reload after an upload; idcard_bg is shown while loading,
	 * for an empty URI and on failure.
	 */
	DisplayImageOptions options;
	private String personid;
	/**
	 * ID type code, "1" for 身份证 and "2" for 其他; saving needs it to be non-empty.
	 */
	private String personidtype;
	private ProgressBar progressBar;
	private TextView tvBirthday;
	private TextView tvSex;
	private WebView webView;
	/**
	 * Date the birthday picker opens on. loadData moves it to the stored birthday, and each pick
	 * updates it, so reopening the picker starts at the last chosen date.
	 */
	Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wearerinfo);
		setBackButton();
		setTitleMessage("佩戴者信息");

		imageView.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvSex.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);

		webView.loadUrl("http://app.watchmaker.example/personinfo");
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Loading each link in this same view and returning true keeps navigation inside the
		// WebView instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar stays visible below 100 percent and hides once the page reports full
				// progress.
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
				progressBar.setProgress(newProgress);
			}
		});
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.idcard_bg) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.idcard_bg) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.idcard_bg) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build(); // 构建完成

		loadData();
	}



	@Override
	public void loadData() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				params.put("deviceid",
						HomeActivity.currentDevice.getDeviceid());
				return HttpUtil.post("getperson", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				// If isRelogin accepts the message, the method returns before any field is filled.
				if (isRelogin(message))
					return;
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					edtName.setText(dataObject.getString("name"));
					edtIdCard.setText(dataObject.getString("personid"));
					ImageLoader.getInstance().displayImage(
							dataObject.getString("headimgurl"), imageView,
							options);
					personidtype = dataObject.getString("personidtype");
					// An unknown code leaves the button text unchanged but is still kept in
					// personidtype.
					if (TextUtils.equals(personidtype, "1")) {
						btnType.setText("身份证");
					} else if (TextUtils.equals(personidtype, "2")) {
						btnType.setText("其他");
					}
					 gender =dataObject.getString("gender");
					if (TextUtils.equals(gender, "U")) {
						tvSex.setText("保密");
					} else if (TextUtils.equals(gender, "F")) {
						tvSex.setText("女");
					} else if (TextUtils.equals(gender, "M")) {
						tvSex.setText("男");
					}
					 birthdate = dataObject.getString("birthdate");
					// With an empty birthdate the calendar stays on today, so the picker opens on
					// the current date.
					if (!TextUtils.isEmpty(birthdate)) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						// A string that does not match the pattern throws ParseException, which
						// leaves handleSuccess through its throws clause.
						Date date= sdf.parse(birthdate);
						// Date.getYear() counts from 1900
						calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate());
						tvBirthday.setText(birthdate);
					}
				} else {
					showLongToast("获取数据失败");
				}
			}

			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
				ToastUtil.showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("加载中");
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnOk) {
			if (validate(new EditText[] { edtName, edtIdCard })) {
				// Both values are trimmed, so input made only of spaces counts as empty in the
				// checks below.
				final String name = edtName.getText().toString().trim();
				final String personid = edtIdCard.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					ToastUtil.showLongToast("姓名不能为空");
				}else if (TextUtils.isEmpty(personid)) {
					ToastUtil.showLongToast("证件号码号码不能为空");
				} else if (TextUtils.isEmpty(personidtype)) {
					ToastUtil.showLongToast("请选择证件类型");
				} else {
					// For type "1" the number must be exactly 18 characters, so a 17-character
					// number is rejected. Only other types must have a gender and birthday chosen.
					// For type "1" those fields are sent as they are, even if null.
					if (TextUtils.equals(personidtype, "1")) {
						if (personid.length() != 18) {
							ToastUtil.showLongToast("身份证件号码必须是18位");
							return;
						}
					} else {
						if (TextUtils.isEmpty(gender)) {
							ToastUtil.showLongToast("请选择性别");
							return;
						}
						if (TextUtils.isEmpty(birthdate)) {
							ToastUtil.showLongToast("请选择生日");
							return;
						}
					}
					// name and personid are captured as finals, while personidtype, gender and
					// birthdate are read from the fields when sendData runs.
					send(new BaseThreadCallBack() {
						@Override
						public String sendData() throws Exception {
							params.put("deviceid",
									HomeActivity.currentDevice.getDeviceid());
							params.put("name", name);
							params.put("personid", personid);
							params.put("personidtype", personidtype);
							params.put("gender", gender);
							params.put("birthdate", birthdate);
							return HttpUtil
									.post("updateperson", params);
						}

						@Override
						public void handleSuccess(String result)
								throws Exception {
							closeProgressDialog();
							JSONObject jsonObject = new JSONObject(result);
							String message = jsonObject.getString("message");
							if (isRelogin(message))
								return;
							if (TextUtils.equals("ok",
									jsonObject.getString("result"))) {
								showShortToast("保存成功");
								// The screen closes only when the result is "ok", so a failed save
								// keeps the user's edits.
								finish();
							} else {
								showLongToast("保存失败");
							}

						}

						@Override
						public void handleError(String errorMessage) {
							closeProgressDialog();
							ToastUtil.showLongToast(errorMessage);
						}

						@Override
						public void handleEmpty() {
							showProgressDialog("提交数据...");
						}
					});
				}
			}

		} else if (v.getId() == R.id.imageView) {
			new ActionSheetDialog(mContext)
			.builder()
			.setTitle("请选择照片")
			.setCancelable(false)
			.setCanceledOnTouchOutside(false)
			.addSheetItem("本地相册", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");

					// Request code 101 sends the gallery result to the second branch of
					// onActivityResult.
					startActivityForResult((Intent.createChooser(intent, "选择图片")),
							101);
				}
			})
			.addSheetItem("拍照", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					openCamera();
				}
			}).show();
		}
		else if (v.getId() == R.id.tvSex) {
			new ActionSheetDialog(mContext)
			.builder()
			.setTitle("请选择性别")
			.setCancelable(false)
			.setCanceledOnTouchOutside(false)
			.addSheetItem("男", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					tvSex.setText("男");
					gender = "M";
				}
			}).addSheetItem("女", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					tvSex.setText("女");
					gender = "F";
				}
			}).addSheetItem("保密", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					tvSex.setText("保密");
					gender = "U";
				}
			}).show();
		}else if (v.getId() == R.id.tvBirthday) {
			OnDateSetListener dateListener = new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month,
						int day) {
					// Calendar months are zero-based like the picker's, so month is stored as
					// given, and only the label adds 1.
					calendar.set(year, month , day);
					int m=month+1;
					// Single digits get a leading zero, so month index 2 and day 5 become
					// "-03-05", which matches the "yyyy-MM-dd" form that loadData parses.
					tvBirthday.setText(year+"-"+(m>9? m:("0"+m))+"-"+(day>9? day:("0"+day)) );
					birthdate=tvBirthday.getText().toString();
				}
			};
			DatePickerDialog dialog = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}else if (v.getId() == R.id.btnType) {
			new ActionSheetDialog(mContext)
			.builder()
			.setTitle("请选择证件类型")
			.setCancelable(false)
			.setCanceledOnTouchOutside(false)
			.addSheetItem("身份证", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					btnType.setText("身份证");
					personidtype = "1";
				}
			}).addSheetItem("其他", SheetItemColor.Blue,
					new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					btnType.setText("其他");
					personidtype = "2";
				}
			})
			.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 6789 reads the photo from mPhotoPath, compresses it to the display width,
			// shows it and uploads it.
			if (requestCode == 6789) {
				ImageUtil.compress(mPhotoPath, getWindowManager()
						.getDefaultDisplay().getWidth());
				imageView.setImageBitmap(ImageUtil.getBitmap(mPhotoPath));
				uploadAvatar();
			} else if (requestCode == 101) {
				Uri selectedImage = data.getData();
				// The MediaStore DATA column gives a file path for local images.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String picturePath = null;
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0)
						picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				if (picturePath == null) // 文档或云端的图片没有文件路径
					picturePath = ImageUtil.copy(mContext, selectedImage);
				// mPhotoPath is reassigned so uploadAvatar takes the extension from the picked
				// file.
				mPhotoPath = picturePath;
				ImageUtil.compress(mPhotoPath, getWindowManager()
						.getDefaultDisplay().getWidth());
				imageView.setImageBitmap(ImageUtil.getBitmap(picturePath));
				uploadAvatar();
			}
		}
	}

	/**
	 * 上传佩戴者头像
	 */
	public void uploadAvatar() {
		send(new BaseThreadCallBack() {

			@Override
			public String sendData() throws Exception {
				// The extension is the text after the last dot, so "/x/a.jpg" gives "jpg"; with no
				// dot, lastIndexOf returns -1 and the whole path is used.
				int dotIndex = mPhotoPath.lastIndexOf('.');
				String extension = mPhotoPath.substring(dotIndex + 1, mPhotoPath.length());
				params.put("type", extension);
				// The image data is re-encoded from the ImageView's bitmap as JPEG, so the file's
				// own bytes are not sent even when "type" names another extension.
				params.put("imagedata", sendPhoto(imageView));
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				return HttpUtil.post("uploadpersonimg", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					HomeActivity.isHome = true;
					showShortToast("上传照片成功");
					ImageLoader.getInstance().displayImage(
							dataObject.getString("personimgurl"), imageView,
							options);

				} else {
					String msg = jsonObject.getString("message");
					msg="上传照片失败";
					showLongToast(msg);
				}
			}

			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
				showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("正在上传照片...");
			}
		});
	}

	public static String sendPhoto(ImageView photo) {
		// The cast needs the ImageView to hold a BitmapDrawable, such as the one setImageBitmap
		// sets in onActivityResult.
		Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 把位图的压缩信息写入到baos中
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		// 把图片数据转成十六进制字符串
		return byte2hex(baos.toByteArray());
	}

	/**
	 * Each byte becomes two lowercase hex digits, so the output is twice as long as the input. "&
	 * 0XFF" turns a negative byte such as -1 into 255 ("ff"), and a single digit such as "a" is
	 * padded to "0a".
	 */
	public static String byte2hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < b.length; n++) {
			String tmp = Integer.toHexString(b[n] & 0XFF);
			if (tmp.length() == 1) {
				sb.append("0" + tmp);
			} else {
				sb.append(tmp);
			}
		}
		return sb.toString();
	}

}
