/*
 * Shows a contact's profile, loaded through the bound background service's vCard manager in
 * onServiceConnected. setupData fills the text views, then enables the row actions: calling,
 * mailing and looking up the company address on a map. Only on the logged-in user's own profile
 * does a tap on the avatar open a camera-or-gallery chooser. The picked photo is renamed to its
 * SHA-1 hash in the photo cache folder and uploaded as a multipart request. On success a vCard
 * photo packet carrying that hash is sent, the avatar cache is updated and RESULT_OK is set.
 */
package com.meltetra.project.oem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.ralsaria.framework2.core.AMapGeocodeActivity;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.DialogUtils;
import com.ralsaria.framework2.utils.FileUtils;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.IVCardManager;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.UserProfile;
import com.meltetra.project.oem.service.VCardResponse;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.BitmapUtils;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCardPhoto;

/**
 * 个人信息
 */
public class PersonalInfoActivity extends BasePeopleActivity {

	private TextView usernameText;// 用户名
	private TextView genderText;// 性别
	private TextView realNameText;// 真实姓名
	private TextView nicknameText;// 昵称
	private TextView birthdayText;// 用户生日
	private TextView phoneText;// 电话
	private TextView mobileText;// 手机
	private TextView cornetText;// 短号
	private TextView emailText;// 电子邮箱
	private TextView departmentText;// 部门
	private TextView titleText;// 职务
	private TextView faxText;// 公司传真
	private TextView signatureText;// 个性签名
	private TextView companyNameText;// 公司名称
	private TextView cityText;// 公司所在城市
	private TextView companyAddressText;// 公司地址
	private TextView homepageText;// 公司主页
	private TextView personalNoteText;// 个人备注
	private ImageView avatarView;// 头像

	/**
	 * Request codes given to GalleryFinal for the camera and gallery pickers; both return through
	 * photoCallback.
	 */
	private final int cameraRequestCode = 1000;// 相机拍照
	private final int galleryRequestCode = 1001;// 相册选择

	/**
	 * Kept from the profile and passed with the company address to the geocode screen.
	 */
	private String localCity;// 公司所在城市
	/**
	 * Read from the intent in onServiceConnected, before setupData uses it for the avatar and the
	 * ownership check.
	 */
	private String jid;

	public PersonalInfoActivity() {
		super(R.layout.activity_personal_info);
	}

	public static void startPersonalInfoActivity(Context context, String jid) {
		Intent intent = new Intent(context, PersonalInfoActivity.class);
		intent.putExtra("jid", jid);
		context.startActivity(intent);
	}

	@Override
	public int getTitleName() {
		return R.string.personal_information;
	}

	@Override
	public void initView() {
		super.initView();

		// Pull-to-refresh is off; the profile loads once, when the service connects.
		refreshLayout.setEnabled(false);

		usernameText = (TextView) findViewById(R.id.TextViewyhm);
		genderText = (TextView) findViewById(R.id.TextViewxb);
		realNameText = (TextView) findViewById(R.id.TextViewxm);
		nicknameText = (TextView) findViewById(R.id.TextViewnc);
		birthdayText = (TextView) findViewById(R.id.TextViewsr);
		phoneText = (TextView) findViewById(R.id.TextViewdh);
		mobileText = (TextView) findViewById(R.id.TextViewsj);
		emailText = (TextView) findViewById(R.id.TextViewyx);
		faxText = (TextView) findViewById(R.id.TextViewcz);
		departmentText = (TextView) findViewById(R.id.TextViewbm);
		titleText = (TextView) findViewById(R.id.TextViewzw);
		signatureText = (TextView) findViewById(R.id.TextViewgxqm);
		companyNameText = (TextView) findViewById(R.id.TextViewcompanyname);
		cityText = (TextView) findViewById(R.id.TextViewcity);
		companyAddressText = (TextView) findViewById(R.id.TextViewcompanyaddress);
		homepageText = (TextView) findViewById(R.id.TextViewhomepage);
		personalNoteText = (TextView) findViewById(R.id.TextViewpersonalnote);
		cornetText = (TextView) findViewById(R.id.tv_cornet);
		avatarView = (ImageView) findViewById(R.id.iv_photo);
	}

	/**
	 * Runs only at the end of setupData, so taps before the profile loads do nothing.
	 */
	private void setupClickListeners() {
		findViewById(R.id.contact1).setOnClickListener(this);
		findViewById(R.id.contact2).setOnClickListener(this);
		findViewById(R.id.contact3).setOnClickListener(this);
		findViewById(R.id.contact6).setOnClickListener(this);
		findViewById(R.id.ll_cornet).setOnClickListener(this);
		// The avatar is editable only when the shown jid is the logged-in user's.
		if (UserConfig.getJid().equals(jid)) {
			avatarView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contact1:// 手机
			// length() is the shown text's length, so empty fields start no call.
			if (mobileText.length() > 0) {
				BitmapUtils.invokeCall(PersonalInfoActivity.this, mobileText
						.getText().toString());
			}
			break;
		case R.id.contact2:// 邮件
			if (emailText.length() > 0) {
				BitmapUtils.invokeEmail(PersonalInfoActivity.this, emailText
						.getText().toString());
			}
			break;
		case R.id.contact3:// 电话
			if (phoneText.length() > 0) {
				BitmapUtils.invokeCall(PersonalInfoActivity.this, phoneText
						.getText().toString());
			}
			break;
		case R.id.ll_cornet:// 短号
			if (cornetText.length() > 0) {
				BitmapUtils.invokeCall(this, cornetText.getText().toString());
			}
			break;
		case R.id.contact6:// 公司位置分享
			String address = companyAddressText.getText().toString();
			if (TextUtils.isEmpty(address)) {
				Toast.makeText(this, R.string.address_invalid,
						Toast.LENGTH_SHORT).show();
			} else {
				// Opens the map geocode screen with request code 1, passing the city along with
				// the address.
				AMapGeocodeActivity.startAMapGeocodeActivity(this, 1, address,
						localCity);
			}
			break;
		case R.id.iv_photo:
			// The dialog's option index reaches PhotoSourceListener: 0 for the camera, 1 for the
			// gallery.
			DialogUtils.uploadPhotoDialog(this,
					new PhotoSourceListener());
			break;
		}
	}

	private void setupData(UserProfile vcard) {
		usernameText.setText(vcard.getMUserName());
		String gender = vcard.getMGender();
		if (!TextUtils.isEmpty(gender)) {
			genderText.setText(gender);
			genderText.setVisibility(View.VISIBLE);
		}
		realNameText.setText(vcard.getMfirstName());
		nicknameText.setText(vcard.getMNickName());
		String birthday = vcard.getMBirthday();
		if (!TextUtils.isEmpty(birthday)) {
			birthdayText.setText(birthday);
			birthdayText.setVisibility(View.VISIBLE);
		}

		phoneText.setText(vcard.getMVoicePerson());
		mobileText.setText(vcard.getMCellPhone());
		cornetText.setText(vcard.getMobileExt());
		emailText.setText(vcard.getMemailHome());
		faxText.setText(vcard.getMFax());
		departmentText.setText(vcard.getMorganizationUnit());
		titleText.setText(vcard.getMTitle());

		String signValue = vcard.getMSign();
		if (TextUtils.isEmpty(signValue)) {
			// An empty signature shows as "无" after the "签名:" prefix.
			signValue = "无";
		}
		signatureText.setText("签名:" + UuidUtils.transform(signValue));
		companyNameText.setText(vcard.getMorganization());
		localCity = vcard.getMLocalCity();
		// Region and city are joined with no separator; for example "RegionX" and "CityY" give
		// "RegionXCityY".
		String region = vcard.getMRegion() + localCity;
		if (!TextUtils.isEmpty(region)) {
			cityText.setText(region);
			cityText.setVisibility(View.VISIBLE);
		}
		companyAddressText.setText(vcard.getAddrHome());
		homepageText.setText(vcard.getMPersonURL());
		String personalDesc = vcard.getMDESC();

		if (!TextUtils.isEmpty(personalDesc)) {
			personalNoteText.setText((UuidUtils.transform(personalDesc)));
		}
		// The avatar comes from the cache keyed by the shown jid, not from the vCard just read.
		Bitmap bitmap = AvatarCache.getInstance().getAvatar(jid);
		avatarView.setImageBitmap(bitmap);

		this.setupClickListeners();
	}

	/**
	 * 点击事件响应
	 */
	private class PhotoSourceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the chosen dialog option.
			switch (which) {
			// Take a picture
			case 0:
				GalleryFinal.openCamera(cameraRequestCode, photoCallback);
				break;
			// Choose from an existing photo
			case 1:
				GalleryFinal.openGallerySingle(galleryRequestCode,
						photoCallback);
				break;
			}
		}
	}

	/**
	 * 获得头像返回事件
	 */
	private GalleryFinal.OnHanlderResultCallback photoCallback = new GalleryFinal.OnHanlderResultCallback() {
		@Override
		public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
			// A null list means no photo came back.
			if (resultList == null) {
				return;
			}
			// Only the first returned photo is used.
			String path = resultList.get(0).getPhotoPath();
			if (path != null) {
				File imageFile = new File(path);
				// Naming the file after its SHA-1 gives the same image the same name, for example
				// "ab12".jpg. The hash is taken back from that name on upload success.
				String sha1Hash = FileUtils.getFileSHA1(imageFile);
				String imageName = sha1Hash + ".jpg";
				if (imageFile != null) {
					File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.photos), imageName);
					// Moves the picked image into the photos cache folder under its hash name.
					imageFile.renameTo(file);
					// Opens the progress dialog; either upload listener callback closes it.
					show();
					progressDialog.setMessage("正在上传头像");
					String url = ServerUrlBuilder.getServerHeadImageURL();
					String imageUrl = UuidUtils
							.getEncryptImageName(file.getName());
					UploadHeadListener uploadListener = new UploadHeadListener(
							file);
					SimpleMultiPartRequest uploadRequest = new SimpleMultiPartRequest(
							url, uploadListener, uploadListener);
					// The form field "wisucuppicture" carries the name from getEncryptImageName;
					// the part "file" carries the image itself.
					uploadRequest.addMultipartParam("wisucuppicture", "utf-8", imageUrl);
					uploadRequest.addFile("file", file.getPath());
					enqueueRequest(uploadRequest);
				}
			}

		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(PersonalInfoActivity.this, errorMsg,
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onServiceConnected() throws RemoteException {
		// Stays 1 unless a vCard is obtained, so a failure at any step gives one timeout toast.
		int errorCode = 1;
		IVCardManager manager = service.getVCardManager();
		if (manager != null) {
			jid = getIntent().getStringExtra("jid");
			// A direct call on the service interface; a RemoteException from it leaves this method
			// without the toast.
			VCardResponse response = (VCardResponse) manager.GetVCard(jid);
			if (response != null) {
				UserProfile vcard = response.getVCard();
				if (vcard != null) {
					errorCode = 0;
					setupData(vcard);
				}
			}
		}
		if (errorCode != 0) {
			Toast.makeText(this, R.string.network_timeout, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class UploadHeadListener implements Response.Listener<String>,
			Response.ErrorListener {
		private File file;

		public UploadHeadListener(File file) {
			this.file = file;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			dismiss();
			Toast.makeText(PersonalInfoActivity.this,
					R.string.upload_head_failed, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponse(String response) {
			dismiss();
			// Strips ".jpg" to get the SHA-1 back; for example "ab12.jpg" gives "ab12".
			String hash = file.getName().replace(".jpg", "");
			VCardPhoto vCardPhoto = new VCardPhoto();
			vCardPhoto.setType(IQ.Type.SET);
			vCardPhoto.setPhotohash(hash);
			// Sends an IQ SET with the new photo hash.
			BeemService.sendPacket(vCardPhoto);
			// Stores the new file name in the avatar cache under the user's own jid, so the
			// getAvatar on the next line returns the new image.
			AvatarCache.getInstance().putAvatar(UserConfig.getJid(),
					2, file.getName());
			Bitmap bitmap = AvatarCache.getInstance().getAvatar(
					UserConfig.getJid());
			avatarView.setImageBitmap(bitmap);
			// Lets a caller that started this screen for a result know the avatar changed.
			setResult(Activity.RESULT_OK);
		}

	}
}
