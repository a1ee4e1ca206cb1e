/*
 * Holds the server endpoint strings and static helpers: an MD5 hex digest, GPS/GCJ-02/BD-09
 * coordinate conversions delegated to PositionUtil, and dp-pixel conversion by display density.
 * Each coordinate helper falls back to a new Gps of the unchanged input when a conversion returns
 * null.
 */
package com.evderen.utils;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Globle {

	public static String appBase="http://mobile.app-server.example";
	
	/**
	 * Both endpoints are concatenated once when the class initializes, so reassigning appBase
	 * later leaves them unchanged.
	 */
	public static String MobileApi=appBase+"/service/api.do?";
	public static String smsurl=appBase+"/service/smsapi.do?mobile=";
	/**
	 * md5摘要方法
	 */
	public static String Md5(String str) {
		String value = "";
		try {
			MessageDigest md5  = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			byte[] m = md5.digest();
			StringBuffer sb = new StringBuffer("");
			for(int offset = 0; offset < m.length; offset++){
				int i = m[offset];
				// Bytes are signed, so adding 256 maps for example -1 to 255 and avoids
				// toHexString producing ffffffff.
				if (i<0)i+=256;
				// Values under 16 get a leading zero, so 10 becomes 0a and the digest is always 32
				// hex characters.
				if(i < 16)
					sb.append("0");
				sb.append(Integer.toHexString(i));
			} 
			value = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	//得到百度坐标（gps坐标转换成高德坐标，高德坐标转换成百度坐标）
	public static Gps getBaiduOffset(double lat,double lon){
		// Two steps run in turn, GPS to GCJ-02 and then GCJ-02 to BD-09. A null at either step
		// returns the original input.
		Gps gps = PositionUtil.gps84_To_Gcj02(lat, lon);
		if(gps==null){
			return new Gps(lat,lon);
		}else{
			gps=PositionUtil.gcj02_To_Bd09(gps.getWgLat(), gps.getWgLon());
			if(gps==null){
				return new Gps(lat,lon);
			}else{
				return gps;
			}
		}
	}
	
	//得到高德坐标(gps坐标转换成高德坐标)
	public static Gps getGaodeOffset(double lat,double lon){
		Gps gps = PositionUtil.gps84_To_Gcj02(lat, lon);
		if(gps==null){
			return new Gps(lat,lon);
		}else{
			return gps;
		}
	}
	
	//高德坐标转换成gps坐标
	public static Gps getGaodeOffsetpre(double lat,double lon){
		Gps gps = PositionUtil.gcj_To_Gps84(lat, lon);
		if(gps==null){
			return new Gps(lat,lon);
		}else{
			return gps;
		}
	}
	
	//百度坐标转换成gps坐标
	public static Gps getBaiduOffsetpre(double lat,double lon){
		Gps gps = PositionUtil.bd09_To_Gps84(lat, lon);
		if(gps==null){
			return new Gps(lat,lon);
		}else{
			return gps;
		}
	}
	/**
	 * dp转像素
	 * @param context
	 * @param dps
	 * @return 像素值
	 */
	public static int Dp2Px(Context context, float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest integer, e.g. 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dps * scale + 0.5f);
	}
	/**
	 * 像素转dps
	 * @param context
	 * @param px
	 * @return dp值
	 */
	public static int Px2Dp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}
}
