/*
 * Holds a user's profile details as strings, for passing between Android components through a
 * Parcel. writeToParcel and the Parcel constructor must keep the same field order, which includes
 * mOrganization and mEmailWork at two positions each. Most fields start as empty strings;
 * mobileExt starts null and is not part of the parcel stream.
 */
package com.meltetra.project.oem;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfile implements Parcelable {

	/**
	 * Empty-string defaults mean a profile built from a null Parcel returns "" from every getter
	 * except getMobileExt.
	 */
	private String mFirstName = "";
	private String mLastName = "";
	private String mMiddleName = "";
	private String mEmailHome = "";
	private String mPersonURL = "";
	private String mUserName = "";
	private String mBirthday = "";
	private String mRole = "";
	private String mTitle = "";
	private String mTitleDesc = "";
	private String mGender = "";
	private String mNickName = "";
	private String mDesc ="";
	private String mSign = "";
	private String mOrganization = "";
	private String mOrganizationUnit = "";
	private String mEmailWork = "";
	private String mAddrWork = "";
	private String mLocalCity = "";
	private String mStreet = "";
	private String mWorkURL = "";
	private String mRegion = "";
	private String mCountry = "";
	private String mFax = "";
	private String mCellPhone = "";
	private String mVoicePerson = "";
	private String mPostCode = "";
	private String addrHome = "";
	/**
	 * Not parceled, so a copy rebuilt from a Parcel returns null here until setMobileExt is
	 * called.
	 */
	private String mobileExt;
	
	
    /**
     * A null Parcel skips all reads and leaves the defaults. Otherwise thirty strings are read in
     * writeToParcel's order. A field written as null comes back null, not as the "" default.
     */
    public UserProfile(Parcel in) { 
    	
    	if(in!=null){
    		
    		this.mUserName=in.readString();
    		this.mFirstName=in.readString();
    		this.mLastName=in.readString();
    		this.mMiddleName=in.readString();
    		this.mEmailHome=in.readString();
    		this.mEmailWork=in.readString();
    		this.mOrganization=in.readString();
    		this.mBirthday=in.readString();
    		this.mRole=in.readString();
    		this.mTitle=in.readString();
    		this.mTitleDesc=in.readString();
    		this.mGender=in.readString();
    		this.mNickName=in.readString();
    		this.mDesc=in.readString();
    		this.mSign=in.readString();
    		this.mPersonURL=in.readString();
    		// Second read of mOrganization, matching its second write; it replaces the value read
    		// earlier in the stream.
    		this.mOrganization=in.readString();
    		this.mOrganizationUnit=in.readString();
    		// Second read of mEmailWork, matching its second write; this value replaces the first.
    		this.mEmailWork=in.readString();
    		this.mAddrWork=in.readString();
    		this.mLocalCity=in.readString();
    		this.mStreet=in.readString();
    		this.mWorkURL=in.readString();
    		this.mRegion=in.readString();
    		this.mCountry=in.readString();
    		this.mFax=in.readString();
    		this.mCellPhone=in.readString();
    		this.mVoicePerson=in.readString();
    		this.mPostCode=in.readString();
    		this.addrHome=in.readString();  
    	}
     
    }
	
	/**
	 * Static accessor returning the same CREATOR field.
	 */
	public static final Parcelable.Creator<UserProfile> getCREATOR() {
		return CREATOR;
	}

	/**
	 * Rebuilds profiles through the public Parcel constructor; newArray only allocates an empty
	 * array of the given size.
	 */
	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
		public UserProfile createFromParcel(Parcel in) {
			return new UserProfile(in);
		}

		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};

	/**
	 * Returns 0 because every parceled field is a plain string.
	 */
	@Override
	public int describeContents() {
		return 0;

	}


	public String getMfirstName() {
		return mFirstName;
	}
	public void setMfirstName(String mfirstName) {
		mFirstName = mfirstName;
	}
	public String getMlastName() {
		return mLastName;
	}
	public void setMlastName(String mlastName) {
		mLastName = mlastName;
	}
	public String getMmiddleName() {
		return mMiddleName;
	}
	public void setMmiddleName(String mmiddleName) {
		mMiddleName = mmiddleName;
	}
	public String getMemailHome() {
		return mEmailHome;
	}
	public void setMemailHome(String memailHome) {
		mEmailHome = memailHome;
	}
	public String getMPersonURL() {
		return mPersonURL;
	}
	public void setMPersonURL(String mPersonURL) {
		this.mPersonURL = mPersonURL;
	}
	public String getMUserName() {
		return mUserName;
	}
	public void setMUserName(String mUserName) {
		this.mUserName = mUserName;
	}
	public String getMBirthday() {
		return mBirthday;
	}
	public void setMBirthday(String mBirthday) {
		this.mBirthday = mBirthday;
	}
	public String getMRole() {
		return mRole;
	}
	public void setMRole(String mRole) {
		this.mRole = mRole;
	}
	public String getMTitle() {
		return mTitle;
	}
	public void setMTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	

	public String getMTitleDesc() {
		return mTitleDesc;
	}
	public void setMTitleDesc(String mtitledesc) {
		mTitleDesc = mtitledesc;
	}
	public String getMGender() {
		return mGender;
	}
	public void setMGender(String mGender) {
		this.mGender = mGender;
	}
	public String getMNickName() {
		return mNickName;
	}
	public void setMNickName(String mNickName) {
		this.mNickName = mNickName;
	}
	public String getMDESC() {
		return mDesc;
	}
	public void setMDESC(String mDESC) {
		this.mDesc = mDESC;
	}
	public String getMSign() {
		return mSign;
	}
	public void setMSign(String mSign) {
		this.mSign = mSign;
	}
	public String getMorganization() {
		return mOrganization;
	}
	public void setMorganization(String morganization) {
		mOrganization = morganization;
	}
	public String getMorganizationUnit() {
		return mOrganizationUnit;
	}
	public void setMorganizationUnit(String morganizationUnit) {
		mOrganizationUnit = morganizationUnit;
	}
	public String getMemailWork() {
		return mEmailWork;
	}
	public void setMemailWork(String memailWork) {
		mEmailWork = memailWork;
	}
	public String getMAddrWork() {
		return mAddrWork;
	}
	public void setMAddrWork(String mAddrWork) {
		this.mAddrWork = mAddrWork;
	}
	public String getMLocalCity() {
		return mLocalCity;
	}
	public void setMLocalCity(String mLocalCity) {
		this.mLocalCity = mLocalCity;
	}
	public String getMStreet() {
		return mStreet;
	}
	public void setMStreet(String mStreet) {
		this.mStreet = mStreet;
	}
	public String getMWorkURL() {
		return mWorkURL;
	}
	public void setMWorkURL(String mWorkURL) {
		this.mWorkURL = mWorkURL;
	}
	public String getMRegion() {
		return mRegion;
	}
	public void setMRegion(String mRegion) {
		this.mRegion = mRegion;
	}
	public String getMCountry() {
		return mCountry;
	}
	public void setMCountry(String mCountry) {
		this.mCountry = mCountry;
	}
	public String getMFax() {
		return mFax;
	}
	public void setMFax(String mFax) {
		this.mFax = mFax;
	}
	public String getMCellPhone() {
		return mCellPhone;
	}
	public void setMCellPhone(String mcellPhone) {
		mCellPhone = mcellPhone;
	}
	public String getMVoicePerson() {
		return mVoicePerson;
	}
	public void setMVoicePerson(String mvoicePerson) {
		mVoicePerson = mvoicePerson;
	}
	public String getMPCODE() {
		return mPostCode;
	}
	public void setMPCODE(String mpcode) {
		mPostCode = mpcode;
	}
	

	public String getAddrHome() {
		return addrHome;
	}
	public void setAddrHome(String addrhome) {
		addrHome = addrhome;
	}
	
	/**
	 * Writes thirty strings in the order the Parcel constructor reads them. mOrganization and
	 * mEmailWork are each written twice, so both positions must stay in step with the reader when
	 * fields are added or moved.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(this.mUserName);
		dest.writeString(this.mFirstName);
		dest.writeString(this.mLastName);
		dest.writeString(this.mMiddleName);
		dest.writeString(this.mEmailHome);
		dest.writeString(this.mEmailWork);
		// First copy of mOrganization; its duplicate follows mPersonURL.
		dest.writeString(this.mOrganization);
		dest.writeString(this.mBirthday);
		dest.writeString(this.mRole);
		dest.writeString(this.mTitle);
		dest.writeString(this.mTitleDesc);
		dest.writeString(this.mGender);
		dest.writeString(this.mNickName);
		dest.writeString(this.mDesc);
		dest.writeString(this.mSign);
		dest.writeString(this.mPersonURL);
		dest.writeString(this.mOrganization);
		dest.writeString(this.mOrganizationUnit);
		// Second copy of mEmailWork, read back into the same field, so the reader keeps this one.
		dest.writeString(this.mEmailWork);
		dest.writeString(this.mAddrWork);
		dest.writeString(this.mLocalCity);
		dest.writeString(this.mStreet);
		dest.writeString(this.mWorkURL);
		dest.writeString(this.mRegion);
		dest.writeString(this.mCountry);
		dest.writeString(this.mFax);
		dest.writeString(this.mCellPhone);
		dest.writeString(this.mVoicePerson);
		dest.writeString(this.mPostCode);
		// Last string in the stream; mobileExt is not written after it.
		dest.writeString(this.addrHome);
		
		
	}

	public void setMobileExt(String mobileExt) {
		this.mobileExt = mobileExt;
	}
	public String getMobileExt() {
		return mobileExt;
	}
}
