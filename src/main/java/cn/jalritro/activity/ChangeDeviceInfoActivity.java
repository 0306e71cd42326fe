/*
 * Edits the device held in HomeActivity.currentDevice. onCreate fills the nickname, gender,
 * birthdate, serial number and avatar from it, and onClick handles the pickers and the save
 * button. Saving posts to "updatedevice" through the inherited send callback: its handleEmpty
 * shows a progress dialog, and its success and error handlers close it. Picking an avatar starts
 * the album or the camera; onActivityResult then compresses the file at mPhotoPath, and
 * uploadAvatar posts it hex-encoded to "uploaddeviceimg". Both requests write their results back
 * into currentDevice and set HomeActivity.isHome.
 */
package cn.jalritro.activity;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.ImageUtil;
import cn.jalritro.view.ActionSheetDialog;
import cn.jalritro.view.ActionSheetDialog.OnSheetItemClickListener;
import cn.jalritro.view.ActionSheetDialog.SheetItemColor;
import cn.jalritro.view.CircleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * 修改设备信息
 */
public class ChangeDeviceInfoActivity extends BaseActivity {
	private CircleImageView ivAvatar;
	private EditText edtNickName;
	private TextView tvSex;
	private TextView tvBirthday;
	private Button btnOk;
	private TextView tvImei;
	private View lSexAndBirthday;
	DisplayImageOptions options;

	/**
	 * Holds the date the birthday picker opens on. It starts as the current time, is seeded from
	 * the stored birthdate in onCreate, and moves each time a date is picked.
	 */
	Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changedeviceinfo);
		setTitleMessage("修改设备信息");
		setBackButton();
		tvSex.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
		if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(), "1")) {
			lSexAndBirthday.setVisibility(View.VISIBLE);
		} else {
			lSexAndBirthday.setVisibility(View.GONE);
		}

		lSexAndBirthday.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(HomeActivity.currentDevice.getImei())) {
			tvImei.setText("设备串号：" + HomeActivity.currentDevice.getImei());
			tvImei.setVisibility(View.VISIBLE);
		}

		// The avatar shows the default user drawable while loading, for an empty URI and on
		// failure. It is cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_default).showImageForEmptyUri(R.drawable.user_default)
				.showImageOnFail(R.drawable.user_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		Object imageUrl = HomeActivity.currentDevice.getHeadimgurl();
		// A null URL becomes the empty string, so toString cannot fail and the empty-URI
		// placeholder is shown.
		if (imageUrl == null) {
			imageUrl = "";
		}

		ImageLoader.getInstance().displayImage(imageUrl.toString(), ivAvatar, options);

		ivAvatar.setOnClickListener(this);

		edtNickName.setText(HomeActivity.currentDevice.getNickname());
		String gender = HomeActivity.currentDevice.getGender();
		// Maps the server's one-letter gender codes to the labels shown, and onClick maps them
		// back before sending. Any other non-empty value is displayed as it is.
		if (TextUtils.isEmpty(gender)) {
			gender = "";
		} else if (TextUtils.equals(gender, "F")) {
			gender = "女";
		} else if (TextUtils.equals(gender, "M")) {
			gender = "男";
		} else if (TextUtils.equals(gender, "U")) {
			gender = "保密";
		}
		tvSex.setText(gender);

		String birthdate = HomeActivity.currentDevice.getBirthdate();
		if (TextUtils.isEmpty(birthdate)) {
			tvBirthday.setText(null);
		} else {
			tvBirthday.setText(birthdate);

			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date;
				date = simpleDateFormat.parse(birthdate);
				// Date.getYear counts from 1900 and getMonth is zero-based, like Calendar, so
				// "1990-05-03" gives 90, 4, 3 and the calendar is set to 1990, 4, 3. An
				// unparseable value leaves the text shown and the calendar on today.
				calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnOk: // 修改

			// Only the nickname field is passed to validate, so gender and birthdate may be blank.
			if (!validate(new EditText[] { edtNickName })) {
				return;
			}

			// These values are read on the UI thread and made final, so the background sendData
			// and the success handler use the text as it was when the button was pressed.
			final String nickname = edtNickName.getText().toString().trim();
			final String gender = tvSex.getText().toString().trim();
			final String birthdate = tvBirthday.getText().toString().trim();

			send(new BaseThreadCallBack() {

				@Override
				public String sendData() throws Exception {
					params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
					params.put("nickname", nickname);

					// Gender and birthdate are sent only while their section is visible; otherwise
					// only deviceid and nickname go to the server.
					if (lSexAndBirthday.getVisibility() == View.VISIBLE) {

						params.put("birthdate", tvBirthday.getText().toString());

						String sex = tvSex.getText().toString().trim();
						// Reverses the mapping from onCreate, so "男" is sent as "M". A label that
						// matches none of the three is sent unchanged.
						if (TextUtils.equals(sex, "女")) {
							sex = "F";
						} else if (TextUtils.equals(sex, "男")) {
							sex = "M";
						} else if (TextUtils.equals(sex, "保密")) {
							sex = "U";
						}

						params.put("gender", sex);

					}

					return HttpUtil.post("updatedevice", params);
				}

				@Override
				public void handleSuccess(String result) throws Exception {

					closeProgressDialog();

					JSONObject jsonObject = new JSONObject(result);
					String message = jsonObject.getString("message");

					// isRelogin inspects the message first, and the rest runs only when it returns
					// false.
					if (!isRelogin(message)) {
						if (TextUtils.equals("ok", jsonObject.getString("result"))) {// 返回正确
							showShortToast("保存信息成功");
							jsonObject.getJSONObject("data");
							// Updates the shared device in place. It uses the same visibility test
							// as sendData, so only the fields that were sent are stored.
							HomeActivity.currentDevice.setNickname(nickname);

							if (lSexAndBirthday.getVisibility() == View.VISIBLE) {
								HomeActivity.currentDevice.setBirthdate(birthdate);
								HomeActivity.currentDevice.setGender(gender);
							}

							HomeActivity.isHome = true;
							finish();
						} else {
							// On failure the server's data text is shown, or a generic message
							// when that text is empty.
							String data = jsonObject.getString("data");
							if (TextUtils.isEmpty(data)) {

								showLongToast("保存信息失败！");

							} else {
								showLongToast(data);
							}
						}
					}

				}

				@Override
				public void handleError(String message) {
					closeProgressDialog();
					showLongToast(message);
				}

				@Override
				public void handleEmpty() {
					showProgressDialog("提交信息...");
				}
			});

			break;

		case R.id.tvSex:// 性别

			// Each sheet item only sets the label; the choice reaches the server when the save
			// button is pressed.
			ActionSheetDialog dialog = new ActionSheetDialog(mContext).builder().setTitle("请选择性别").setCancelable(false).setCanceledOnTouchOutside(false);

			dialog.addSheetItem("男", SheetItemColor.Blue, new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					tvSex.setText("男");
				}
			});
			dialog.addSheetItem("女", SheetItemColor.Blue, new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					tvSex.setText("女");
				}
			});
			dialog.addSheetItem("保密", SheetItemColor.Red, new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					tvSex.setText("保密");
				}
			});
			dialog.show();

			break;
		case R.id.tvBirthday: // 生日

			OnDateSetListener listener = new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// DatePicker months are zero-based, hence the +1, and the fields are not
					// zero-padded, so 7 March 2001 shows as "2001-3-7". The calendar keeps the
					// zero-based month for the next time the picker opens.
					tvBirthday.setText(new StringBuilder().append(year).append("-").append((monthOfYear + 1)).append("-").append((dayOfMonth)));
					calendar.set(year, monthOfYear, dayOfMonth);
				}
			};

			DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));

			datePickerDialog.show();

			break;

		case R.id.ivAvatar:

			ActionSheetDialog dialogpic = new ActionSheetDialog(mContext).builder().setTitle("请选择头像").setCancelable(false).setCanceledOnTouchOutside(false);

			dialogpic.addSheetItem("本地相册", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {

					// ACTION_GET_CONTENT with an image type, wrapped in a chooser, lets the user
					// pick any app that can return an image.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");

					// 101: 从相册选择图片
					startActivityForResult(Intent.createChooser(intent, "选择图片"), 101);
				}
			});
			dialogpic.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					openCamera();
				}
			});

			dialogpic.show();

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored, and the current avatar stays.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 6789) { // 拍照返回
				// The file at mPhotoPath is passed to ImageUtil.compress with the screen width,
				// then decoded into the avatar view and uploaded.
				ImageUtil.compress(mPhotoPath, getWindowManager().getDefaultDisplay().getWidth());
				ivAvatar.setImageBitmap(ImageUtil.getBitmap(mPhotoPath));
				uploadAvatar();

			} else if (requestCode == 101) { // 相册返回
				Uri selectedImage = data.getData();
				// Asks the content resolver for the DATA column to get a file path for the picked
				// image. The cursor is closed after its first row is read.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				String picturePath = null;
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0)
						picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				if (picturePath == null) // 文档或云端的图片没有文件路径
					picturePath = ImageUtil.copy(mContext, selectedImage);

				// mPhotoPath is set here so that uploadAvatar can take the file extension from it.
				mPhotoPath = picturePath;
				ImageUtil.compress(mPhotoPath, getWindowManager().getDefaultDisplay().getWidth());
				ivAvatar.setImageBitmap(ImageUtil.getBitmap(picturePath));
				uploadAvatar();

			}
		}
	}

	/**
	 * 发送照片
	 */
	public static String sendPhoto(ImageView photo) {
		// Re-encodes whatever bitmap the view now shows, not the file, as JPEG at quality 100. The
		// drawable must be a BitmapDrawable, or the cast throws.
		Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return byte2hex(stream.toByteArray());
	}

	/**
	 * 二进制转十六进制
	 */
	public static String byte2hex(byte[] b) // 二进制转字符串
	{
		StringBuffer sb = new StringBuffer();

		for (int n = 0; n < b.length; n++) {
			// "& 0xFF" turns a signed byte into 0..255, so -1 becomes 255 and gives "ff". Single
			// digits are padded, so 10 gives "0a". The result is lowercase and twice as long as
			// the input.
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				sb.append("0" + stmp);
			else
				sb.append(stmp);
		}
		return sb.toString();
	}

	public void uploadAvatar() {
		send(new BaseThreadCallBack() {
			@Override
			public void handleError(String message) {
				closeProgressDialog();
				showLongToast(message);
			}

			@Override
			public String sendData() throws Exception {
				// The type parameter is the text after the last dot, so "/sdcard/a.jpg" gives
				// "jpg". With no dot, lastIndexOf returns -1 and the whole path is used.
				int dotIndex = mPhotoPath.lastIndexOf(".");
				String extension = mPhotoPath.substring(dotIndex + 1, mPhotoPath.length());

				params.put("type", extension);
				params.put("imagedata", sendPhoto(ivAvatar));
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				return HttpUtil.post("uploaddeviceimg", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {// 返回正确
					JSONObject data = jsonObject.getJSONObject("data");

					// Stores the server's new image URL in the shared device and reloads the
					// avatar from it through the image loader.
					HomeActivity.currentDevice.setHeadimgurl(data.getString("headimgurl"));
					HomeActivity.isHome = true;

					showShortToast("上传头像成功!");
					ImageLoader.getInstance().displayImage(HomeActivity.currentDevice.getHeadimgurl().toString(), ivAvatar, options);

				} else {
					jsonObject.getString("message");
					showLongToast("上传头像失败!");
				}
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("正在上传头像...");
			}
		});
	}
}
