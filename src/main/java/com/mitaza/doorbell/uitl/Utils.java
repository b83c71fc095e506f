/*
 * Static helpers used across the app. They show alerts, detect a Bluetooth headset, build snapshot
 * paths and timestamped file names, save bitmaps as JPEG, and format dates, times and sizes. The
 * find methods search the static lists held by BaseActivity by uuid or uid. createBundle writes
 * the same "uuid" and "uid" keys that findCam and findDev read, which lets activities pass a
 * device to each other.
 */
package com.mitaza.doorbell.uitl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Utils {

	/**
	 * Shared static fields that no method in this class assigns.
	 */
	public static int screenHeight, screenWidth;

	public static void showAlert(Context context, CharSequence title,
			CharSequence message, CharSequence btnTitle) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dlgBuilder.setTitle(title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(btnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button only closes the dialog; no action is taken.
						return;
					}
				}).show();
	}

	public static boolean isBlueToothHeadsetConnected() {
		try {
			boolean retval;
			BluetoothAdapter mBluetoothHeadset = null;
			mBluetoothHeadset = BluetoothAdapter.getDefaultAdapter();
			retval = mBluetoothHeadset
					.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothAdapter.STATE_DISCONNECTED;
			return retval;
		} catch (Exception e) {
			// Any exception, such as a null default adapter on a device without Bluetooth, also
			// reports a headset as present.
			return true;
		}
	}

	public static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	public static String getString(byte[] data){
		StringBuffer sBuilder = new StringBuffer();
		// stops at the first zero byte
		for(int i=0;i<data.length && data[i]!=0;i++){
			// No charset decoding is done: each byte becomes one char, and negative bytes
			// sign-extend to chars at or above U+FF80.
			sBuilder.append((char)data[i]);
		}
		return sBuilder.toString();
	}

	public static String createPath(String dir) {
		// Builds external storage/DoorBellSnapshot/dir and creates missing parents. The result of
		// mkdirs is not checked, so the returned path may not exist.
		File f = new File(Environment.getExternalStorageDirectory(),  File.separator
				+ "DoorBellSnapshot" + File.separator + dir + File.separator);
		if (!f.exists()) {
			f.mkdirs();
		}

		return f.getAbsolutePath();
	}

	public static String getFileNameWithTime() {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份 这样获取的值是需要加1的月份值和实际月份值相差一个月
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		int mHour = c.get(Calendar.HOUR_OF_DAY);// 获取小时
		int mMinute = c.get(Calendar.MINUTE);// 获取分钟
		int mSec = c.get(Calendar.SECOND);// 获取秒
		int mMil = c.get(Calendar.MILLISECOND);// 获取毫秒

		StringBuilder sb = new StringBuilder();
		// Produces IMG_yyyyMMdd_HHmmss.jpg with each field zero-padded to two digits. The year is
		// left unpadded.
		sb.append("IMG_");
		sb.append(mYear);

		if (mMonth < 10) {
			sb.append('0');
		}
		sb.append(mMonth);
		if (mDay < 10) {
			sb.append('0');
		}
		sb.append(mDay);
		sb.append('_');
		if (mHour < 10) {
			sb.append('0');
		}
		sb.append(mHour);
		if (mMinute < 10) {
			sb.append('0');
		}
		sb.append(mMinute);
		if (mSec < 10) {
			sb.append('0');
		}
		sb.append(mSec);
		sb.append(".jpg");

		return sb.toString();
	}
	
	public static String getFileNameWithTime(String date,int imgIndex) {

		// For example, a date of "d" and an index of 2 give "d_2.jpg".
		return date+"_"+imgIndex
				+ ".jpg";
	}

	public static String getFileNameWithTime(short mYear, byte mMonth,
			byte mDay, byte mHour, byte mMinute, byte mSec) {
		// Same layout as the no-argument version, but built from the given fields instead of the
		// clock.
		StringBuilder sb = new StringBuilder();
		sb.append("IMG_");
		Utils.getDate(sb, mYear, mMonth, mDay);
		sb.append("_");
		Utils.getTime(sb, mHour, mMinute, mSec);

		sb.append(".jpg");

		return sb.toString();
	}

	public static String getDirNameWithTime(short mYear, byte mMonth,
			byte mDay, byte mHour, byte mMinute, byte mSec) {
		// Same date_time layout as the file name, without the IMG_ prefix or the .jpg extension.
		StringBuilder sb = new StringBuilder();

		Utils.getDate(sb, mYear, mMonth, mDay);
		sb.append("_");
		Utils.getTime(sb, mHour, mMinute, mSec);
		return sb.toString();
	}

	public static String getTime(StringBuilder sb, byte hour, byte minute,
			byte second) {
		// Appends to the given builder and returns the builder's whole content. If the builder is
		// null, a fresh one is used and only the time is returned. Values below 10 get a leading
		// zero: 9, 5, 7 gives "090507".
		if (sb == null) {
			sb = new StringBuilder();
		}

		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);

		return sb.toString();
	}

	public static String getDate(StringBuilder sb, short mYear, byte mMonth,
			byte mDay) {

		if (sb == null) {
			sb = new StringBuilder();
		}
		// The year is written as is, unpadded, followed by a two-digit month and a two-digit day.
		sb.append(mYear);

		if (mMonth < 10) {
			sb.append('0');
		}
		sb.append(mMonth);
		if (mDay < 10) {
			sb.append('0');
		}
		sb.append(mDay);
		return sb.toString();
	}

	public static String getTime(StringBuilder sb, byte hour, byte minute,
			byte second, String signal) {
		if (sb == null) {
			sb = new StringBuilder();
		}

		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		// The separator goes between fields only: 9, 5, 7 with ":" gives "09:05:07".
		sb.append(signal);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		sb.append(signal);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		return sb.toString();
	}

	public static String getDate(StringBuilder sb, short mYear, byte mMonth,
			byte mDay, String signal) {

		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.append(mYear);
		// With "-", the values 2, 3 after the year give a year-02-03 layout.
		sb.append(signal);

		if (mMonth < 10) {
			sb.append('0');
		}
		sb.append(mMonth);
		sb.append(signal);
		if (mDay < 10) {
			sb.append('0');
		}
		sb.append(mDay);
		return sb.toString();
	}

	public static String getDateWidthTime(StringBuilder sb, String date,
			String time) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.append(date);
		sb.append(' ');
		sb.append(time);

		return sb.toString();
	}

	/**
	 * Save the current RGB image as a jpeg image.
	 * 
	 * @return whether the image success to save or not
	 */
	public static boolean saveImage(Context context, String saveFilePath,
			Bitmap Bmp) {
		// Overwrites any existing file with quality-90 JPEG data. It returns true whenever no
		// exception was thrown, because the boolean from compress is not checked. The context
		// argument is not used.
		if (saveFilePath == null || saveFilePath.length() <= 0) {
			return false;
		}
		boolean bRet = true;
		boolean bErr = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFilePath, false);
			Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			bErr = true;
		} finally {
			if (bErr) {
				bRet = false;
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Save the current RGB image as a jpeg image.
	 * 
	 * @return whether the image success to save or not
	 */
	public static boolean saveImage(String saveFilePath, Bitmap Bmp) {
		// Same behaviour as the overload above, without a context.
		if (saveFilePath == null || saveFilePath.length() <= 0) {
			return false;
		}
		boolean bRet = true;
		boolean bErr = false;
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(saveFilePath, false);
			Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			bErr = true;
		} finally {
			if (bErr) {
				bRet = false;
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				fos = null;
			}
		}
		return bRet;
	}

	public static MyCamera findCam(Intent intent) {
		MyCamera camera = null;
		// Returns null when the intent has no extras or no camera matches. The uuid match ignores
		// case, and the uid extra is read but not used.
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return null;
		}
		String uid = bundle.getString("uid");
		String uuid = bundle.getString("uuid");
		for (int i = 0; i < BaseActivity.cameraList.size(); i++) {
			if (BaseActivity.cameraList.get(i).getUUID()
					.equalsIgnoreCase(uuid)) {
				camera = BaseActivity.cameraList.get(i);
				break;
			}
		}

		return camera;

	}
	
	public static DeviceInfo findDev(Intent intent) {
		DeviceInfo deviceInfo = null;
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return null;
		}
		String uid = bundle.getString("uid");
		// Searches BaseActivity.deviceInfoList by uuid, ignoring case, and returns the first match
		// or null.
		String uuid = bundle.getString("uuid");

		for (int i = 0; i < BaseActivity.deviceInfoList.size(); i++) {
			if (BaseActivity.deviceInfoList.get(i).getUUID()
					.equalsIgnoreCase(uuid)) {
				deviceInfo = BaseActivity.deviceInfoList.get(i);
				return deviceInfo;
			}
		}
		return deviceInfo;
	}

	public static MyCamera findCamByUID(String UID) {
		MyCamera camera = null;
		// Returns the first camera whose uid equals UID ignoring case, or null if none does.
		for (int i = 0; i < BaseActivity.cameraList.size(); i++) {
			if (BaseActivity.cameraList.get(i).getUID()
					.equalsIgnoreCase(UID)) {
				camera = BaseActivity.cameraList.get(i);
				break;
			}
		}
		return camera;
	}
	
	public static DeviceInfo findDevByUID(String UID) {
		DeviceInfo deviceInfo = null;
		// Same uid search over the device list, returning null when nothing matches.
		for (int i = 0; i < BaseActivity.deviceInfoList.size(); i++) {
			if (BaseActivity.deviceInfoList.get(i).getUID()
					.equalsIgnoreCase(UID)) {
				deviceInfo = BaseActivity.deviceInfoList.get(i);
				break;
			}
		}
		return deviceInfo;
	}
	
	public static Bundle createBundle(String uuid,String uid){
		Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		bundle.putString("uid", uid);
		return bundle;
	}

	/*
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int Dp2Px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static long getTime(String time){
		// Parses in the default time zone and returns epoch milliseconds. A string that does not
		// match yyyy-MM-dd HH:mm:ss is printed and yields 0.
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date dateTime;
		Timestamp startTimes = null;
		try {
			dateTime = format.parse(time.toString());
			startTimes= new Timestamp(dateTime.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return startTimes!=null?startTimes.getTime():0;
	}
	
	public static List<String> hasImg(String path){
		List<String>paths = null;
		boolean isExit = false;
		if(path==null){
			return null;
		}
		File file = new File(path);
		if(file.exists()&&file.list().length>0){
			String [] fileNames = file.list();
			if(!isExit){
				paths = new ArrayList<String>(3);
			}
			for(int i=0;i<fileNames.length;i++){
				paths.add("file://"+path+File.separator+fileNames[i]);
			}
		}
		return paths;
	}
	
	public static void getImgPaths(String key,Map<String, List<String>> list,String path){
		List<String> imgPaths = list.get(key);
		boolean isContain = false;
		if(imgPaths==null){
			imgPaths = new ArrayList<String>();
			imgPaths.add("file://"+path);
			list.put(key, imgPaths);
		}else{
			if(imgPaths.size()<3){
				for(int i=0;i<imgPaths.size();i++){
					String pathStr = imgPaths.get(i);
					if(pathStr.contains(path)){
						isContain = true;
					}
				}
				if(!isContain){
					imgPaths.add("file://"+path);
				}
			}
		}
	}
	
	public static String getSize(float length)
	{
		// The input is in KB. For example, 1536 gives "1.50MB", 2097152 gives "2.00G", and 512
		// gives "512.0KB". Exactly 1024 stays in KB, because the comparison is strictly greater
		// than.
		DecimalFormat decimalFormat = new DecimalFormat(".00"); //构造方法的字符格式这里如果小数不足2位,会以0补足.
		if (length > 1024 && length <= (1024 * 1024))
		{
			float tmp = length / 1024;
			return decimalFormat.format(tmp) + "MB";
		}
		else if (length > (1024 * 1024))
		{
			float tmp = length / (1024 * 1024);
			return decimalFormat.format(tmp) + "G";
		}
		else
		{
			return length + "KB";
		}
	}
}
