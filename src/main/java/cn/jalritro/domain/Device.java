/*
 * Holds one device record as plain mutable fields, each read and written through a getter and
 * setter that pass the value straight through with no checks or conversion. Almost every value,
 * including the flag-like fields, is kept as a string.
 */
package cn.jalritro.domain;

public class Device {
	private String deviceid;
	/**
	 * Stored as text, so this class enforces no allowed values; the same holds for ifdefault and
	 * ifonline.
	 */
	private String ifowner;
	private String mobilenumber;
	private String nickname;
	/**
	 * Typed as Object, so the setter accepts any value or null and callers must check or cast what
	 * they read.
	 */
	private Object headimgurl;
	/**
	 * Kept as text, so any numeric use must parse it and cope with null or non-numeric content.
	 */
	private String targetsteps;
	private String ifdefault;
	private String birthdate;
	private String gender;
	private String ifonline;
	private String imei;
	

	public String getDeviceid() {
		return deviceid;
	}


	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getIfowner() {
		return ifowner;
	}

	public void setIfowner(String ifowner) {
		this.ifowner = ifowner;
	}

	public String getMobilenumber() {
		return mobilenumber;
	}

	public void setMobilenumber(String mobilenumber) {
		this.mobilenumber = mobilenumber;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Object getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(Object headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getTargetsteps() {
		return targetsteps;
	}

	public void setTargetsteps(String targetsteps) {
		this.targetsteps = targetsteps;
	}

	public String getIfdefault() {
		return ifdefault;
	}

	public void setIfdefault(String ifdefault) {
		this.ifdefault = ifdefault;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}


	public String getIfonline() {
		return ifonline;
	}


	public void setIfonline(String ifonline) {
		this.ifonline = ifonline;
	}


	public String getImei() {
		return imei;
	}


	public void setImei(String imei) {
		this.imei = imei;
	}
	
	
}
