package com.ebay.redlaser.product.mocha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flat holder for the add-to-cart result, passed between Android components as a Parcelable. Every
 * value is kept exactly as given, and nothing here checks or converts it.
 */
public class AddToCartResponse implements Parcelable {

    private String mBarcode;
    private String mToken;
    private String mOnline;
    private String mOrderNum;
    /**
     * The only long field, so it has to use writeLong and readLong at the same position in both
     * parcel methods.
     */
    private long mOrderDate;
    private String mProductTitle;
    private String mProductImageUrl;
    private String mPaypalRedirect;
    /**
     * Money amounts are kept as text, and nothing here parses or totals them.
     */
    private String mItemCost;
    private String mOrderTotal;
    private String mSalesTax;
    private String mShippingCost;
    private String mShippingSchedule;
    private String mPrice;
    /**
     * The only int field. It crosses the Parcel with writeInt and readInt at position 15, and 0 is
     * the default when it is never set.
     */
    private int mIac;
    private String mMerchantId;
    private String mStoreName;
    private String mStoreAddress;
    private String mStoreCity;
    private String mStoreState;
    private String mStorePostal;
    private String mStoreDistance;
    private String mStorePhone;
    private String mStoreProductUrl;
    private String mStoreLocationLatLon;
    private String mShippingAddress1;
    private String mShippingAddress2;
    private String mShippingCity;
    private String mShippingEmail;
    private String mShippingFirstName;
    private String mShippingLastName;
    private String mShippingMiddleName;
    private String mShippingPhone;
    private String mShippingState;
    private String mShippingZipcode;

    /**
     * @return the barcode
     */
    public String getBarcode() {
        return mBarcode;
    }

    /**
     * @param barcode
     *            the barcode to set
     */
    public void setBarcode(String barcode) {
        mBarcode = barcode;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return mToken;
    }

    /**
     * @param token
     *            the token to set
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * @return the online
     */
    public String getOnline() {
        return mOnline;
    }

    /**
     * @param online
     *            the online to set
     */
    public void setOnline(String online) {
        mOnline = online;
    }

    /**
     * @return the orderNum
     */
    public String getOrderNum() {
        return mOrderNum;
    }

    /**
     * @param orderNum
     *            the orderNum to set
     */
    public void setOrderNum(String orderNum) {
        mOrderNum = orderNum;
    }

    /**
     * @return the orderDate
     */
    public long getOrderDate() {
        return mOrderDate;
    }

    /**
     * @param orderDate
     *            the orderDate to set
     */
    public void setOrderDate(long orderDate) {
        mOrderDate = orderDate;
    }

    /**
     * @return the productTitle
     */
    public String getProductTitle() {
        return mProductTitle;
    }

    /**
     * @param productTitle
     *            the productTitle to set
     */
    public void setProductTitle(String productTitle) {
        mProductTitle = productTitle;
    }

    /**
     * @return the productImageUrl
     */
    public String getProductImageUrl() {
        return mProductImageUrl;
    }

    /**
     * @param productImageUrl
     *            the productImageUrl to set
     */
    public void setProductImageUrl(String productImageUrl) {
        mProductImageUrl = productImageUrl;
    }

    /**
     * @return the paypalRedirect
     */
    public String getPaypalRedirect() {
        return mPaypalRedirect;
    }

    /**
     * @param paypalRedirect
     *            the paypalRedirect to set
     */
    public void setPaypalRedirect(String paypalRedirect) {
        mPaypalRedirect = paypalRedirect;
    }

    /**
     * @return the itemCost
     */
    public String getItemCost() {
        return mItemCost;
    }

    /**
     * @param itemCost
     *            the itemCost to set
     */
    public void setItemCost(String itemCost) {
        mItemCost = itemCost;
    }

    /**
     * @return the orderTotal
     */
    public String getOrderTotal() {
        return mOrderTotal;
    }

    /**
     * @param orderTotal
     *            the orderTotal to set
     */
    public void setOrderTotal(String orderTotal) {
        mOrderTotal = orderTotal;
    }

    /**
     * @return the salesTax
     */
    public String getSalesTax() {
        return mSalesTax;
    }

    /**
     * @param salesTax
     *            the salesTax to set
     */
    public void setSalesTax(String salesTax) {
        mSalesTax = salesTax;
    }

    /**
     * @return the shippingCost
     */
    public String getShippingCost() {
        return mShippingCost;
    }

    /**
     * @param shippingCost
     *            the shippingCost to set
     */
    public void setShippingCost(String shippingCost) {
        mShippingCost = shippingCost;
    }

    /**
     * @return the shippingSchedule
     */
    public String getShippingSchedule() {
        return mShippingSchedule;
    }

    /**
     * @param shippingSchedule
     *            the shippingSchedule to set
     */
    public void setShippingSchedule(String shippingSchedule) {
        mShippingSchedule = shippingSchedule;
    }

    /**
     * @return the price
     */
    public String getPrice() {
        return mPrice;
    }

    /**
     * @param price
     *            the price to set
     */
    public void setPrice(String price) {
        mPrice = price;
    }

    /**
     * @return the iac
     */
    public int getIAC() {
        return mIac;
    }

    /**
     * @param iac
     *            the iac to set
     */
    public void setIAC(int iac) {
        mIac = iac;
    }

    /**
     * @return the merchantId
     */
    public String getMerchantId() {
        return mMerchantId;
    }

    /**
     * @param merchantId
     *            the merchantId to set
     */
    public void setMerchantId(String merchantId) {
        mMerchantId = merchantId;
    }

    /**
     * @return the storeName
     */
    public String getStoreName() {
        return mStoreName;
    }

    /**
     * @param storeName
     *            the storeName to set
     */
    public void setStoreName(String storeName) {
        mStoreName = storeName;
    }

    /**
     * @return the storeAddress
     */
    public String getStoreAddress() {
        return mStoreAddress;
    }

    /**
     * @param storeAddress
     *            the storeAddress to set
     */
    public void setStoreAddress(String storeAddress) {
        mStoreAddress = storeAddress;
    }

    /**
     * @return the storeCity
     */
    public String getStoreCity() {
        return mStoreCity;
    }

    /**
     * @param storeCity
     *            the storeCity to set
     */
    public void setStoreCity(String storeCity) {
        mStoreCity = storeCity;
    }

    /**
     * @return the storeState
     */
    public String getStoreState() {
        return mStoreState;
    }

    /**
     * @param storeState
     *            the storeState to set
     */
    public void setStoreState(String storeState) {
        mStoreState = storeState;
    }

    /**
     * @return the storePostal
     */
    public String getStorePostal() {
        return mStorePostal;
    }

    /**
     * @param storePostal
     *            the storePostal to set
     */
    public void setStorePostal(String storePostal) {
        mStorePostal = storePostal;
    }

    /**
     * @return the storeDistance
     */
    public String getStoreDistance() {
        return mStoreDistance;
    }

    /**
     * @param storeDistance
     *            the storeDistance to set
     */
    public void setStoreDistance(String storeDistance) {
        mStoreDistance = storeDistance;
    }

    /**
     * @return the storePhone
     */
    public String getStorePhone() {
        return mStorePhone;
    }

    /**
     * @param storePhone
     *            the storePhone to set
     */
    public void setStorePhone(String storePhone) {
        mStorePhone = storePhone;
    }

    /**
     * @return the storeProductUrl
     */
    public String getStoreProductUrl() {
        return mStoreProductUrl;
    }

    /**
     * @param storeProductUrl
     *            the storeProductUrl to set
     */
    public void setStoreProductUrl(String storeProductUrl) {
        mStoreProductUrl = storeProductUrl;
    }

    /**
     * @return the storeLocationLatLon
     */
    public String getStoreLocationLatLon() {
        return mStoreLocationLatLon;
    }

    /**
     * @param storeLocationLatLon
     *            the storeLocationLatLon to set
     */
    public void setStoreLocationLatLon(String storeLocationLatLon) {
        mStoreLocationLatLon = storeLocationLatLon;
    }

    /**
     * @return the shippingAddress1
     */
    public String getShippingAddress1() {
        return mShippingAddress1;
    }

    /**
     * @param shippingAddress1
     *            the shippingAddress1 to set
     */
    public void setShippingAddress1(String shippingAddress1) {
        mShippingAddress1 = shippingAddress1;
    }

    /**
     * @return the shippingAddress2
     */
    public String getShippingAddress2() {
        return mShippingAddress2;
    }

    /**
     * @param shippingAddress2
     *            the shippingAddress2 to set
     */
    public void setShippingAddress2(String shippingAddress2) {
        mShippingAddress2 = shippingAddress2;
    }

    /**
     * @return the shippingCity
     */
    public String getShippingCity() {
        return mShippingCity;
    }

    /**
     * @param shippingCity
     *            the shippingCity to set
     */
    public void setShippingCity(String shippingCity) {
        mShippingCity = shippingCity;
    }

    /**
     * @return the shippingEmail
     */
    public String getShippingEmail() {
        return mShippingEmail;
    }

    /**
     * @param shippingEmail
     *            the shippingEmail to set
     */
    public void setShippingEmail(String shippingEmail) {
        mShippingEmail = shippingEmail;
    }

    /**
     * @return the shippingFirstName
     */
    public String getShippingFirstName() {
        return mShippingFirstName;
    }

    /**
     * @param shippingFirstName
     *            the shippingFirstName to set
     */
    public void setShippingFirstName(String shippingFirstName) {
        mShippingFirstName = shippingFirstName;
    }

    /**
     * @return the shippingLastName
     */
    public String getShippingLastName() {
        return mShippingLastName;
    }

    /**
     * @param shippingLastName
     *            the shippingLastName to set
     */
    public void setShippingLastName(String shippingLastName) {
        mShippingLastName = shippingLastName;
    }

    /**
     * @return the shippingMiddleName
     */
    public String getShippingMiddleName() {
        return mShippingMiddleName;
    }

    /**
     * @param shippingMiddleName
     *            the shippingMiddleName to set
     */
    public void setShippingMiddleName(String shippingMiddleName) {
        mShippingMiddleName = shippingMiddleName;
    }

    /**
     * @return the shippingPhone
     */
    public String getShippingPhone() {
        return mShippingPhone;
    }

    /**
     * @param shippingPhone
     *            the shippingPhone to set
     */
    public void setShippingPhone(String shippingPhone) {
        mShippingPhone = shippingPhone;
    }

    /**
     * @return the shippingState
     */
    public String getShippingState() {
        return mShippingState;
    }

    /**
     * @param shippingState
     *            the shippingState to set
     */
    public void setShippingState(String shippingState) {
        mShippingState = shippingState;
    }

    /**
     * @return the shippingZipcode
     */
    public String getShippingZipcode() {
        return mShippingZipcode;
    }

    /**
     * @param shippingZipcode
     *            the shippingZipcode to set
     */
    public void setShippingZipcode(String shippingZipcode) {
        mShippingZipcode = shippingZipcode;
    }

    /**
     * 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format. It has to match the read order in
        // AddToCartResponse(Parcel) field for field and type for type. A new field goes in at the
        // same position in both places, or every later value is read into the wrong field.
        dest.writeString(mBarcode);
        dest.writeString(mToken);
        dest.writeString(mOnline);
        dest.writeString(mOrderNum);
        // Fifth value, written as a long to match readLong in the Parcel constructor.
        dest.writeLong(mOrderDate);
        dest.writeString(mProductTitle);
        dest.writeString(mProductImageUrl);
        dest.writeString(mPaypalRedirect);
        dest.writeString(mItemCost);
        dest.writeString(mOrderTotal);
        dest.writeString(mSalesTax);
        dest.writeString(mShippingCost);
        dest.writeString(mShippingSchedule);
        dest.writeString(mPrice);
        // Fifteenth value, written as an int to match readInt in the Parcel constructor.
        dest.writeInt(mIac);
        dest.writeString(mMerchantId);
        dest.writeString(mStoreName);
        dest.writeString(mStoreAddress);
        dest.writeString(mStoreCity);
        dest.writeString(mStoreState);
        dest.writeString(mStorePostal);
        dest.writeString(mStoreDistance);
        dest.writeString(mStorePhone);
        dest.writeString(mStoreProductUrl);
        dest.writeString(mStoreLocationLatLon);
        dest.writeString(mShippingAddress1);
        dest.writeString(mShippingAddress2);
        dest.writeString(mShippingCity);
        dest.writeString(mShippingEmail);
        dest.writeString(mShippingFirstName);
        dest.writeString(mShippingLastName);
        dest.writeString(mShippingMiddleName);
        dest.writeString(mShippingPhone);
        dest.writeString(mShippingState);
        dest.writeString(mShippingZipcode);
    }

    /**
     * All strings start null and the numbers start at 0 until the setters run.
     */
    public AddToCartResponse() {

    }

    /**
     * Only reachable through CREATOR. It reads back in the exact order writeToParcel wrote, and
     * null strings come back as null.
     */
    private AddToCartResponse(Parcel in) {
        mBarcode = in.readString();
        mToken = in.readString();
        mOnline = in.readString();
        mOrderNum = in.readString();
        // Must stay a readLong, or every value after this one shifts.
        mOrderDate = in.readLong();
        mProductTitle = in.readString();
        mProductImageUrl = in.readString();
        mPaypalRedirect = in.readString();
        mItemCost = in.readString();
        mOrderTotal = in.readString();
        mSalesTax = in.readString();
        mShippingCost = in.readString();
        mShippingSchedule = in.readString();
        mPrice = in.readString();
        // Must stay a readInt, since the position and width match the writeInt in writeToParcel.
        mIac = in.readInt();
        mMerchantId = in.readString();
        mStoreName = in.readString();
        mStoreAddress = in.readString();
        mStoreCity = in.readString();
        mStoreState = in.readString();
        mStorePostal = in.readString();
        mStoreDistance = in.readString();
        mStorePhone = in.readString();
        mStoreProductUrl = in.readString();
        mStoreLocationLatLon = in.readString();
        mShippingAddress1 = in.readString();
        mShippingAddress2 = in.readString();
        mShippingCity = in.readString();
        mShippingEmail = in.readString();
        mShippingFirstName = in.readString();
        mShippingLastName = in.readString();
        mShippingMiddleName = in.readString();
        mShippingPhone = in.readString();
        mShippingState = in.readString();
        mShippingZipcode = in.readString();
    }

    /**
     * Android finds this through the public static field named CREATOR, so that name and modifier
     * are required for unparcelling.
     */
    public static final Parcelable.Creator<AddToCartResponse> CREATOR = new Parcelable.Creator<AddToCartResponse>() {

        @Override
        public AddToCartResponse createFromParcel(Parcel source) {

            return new AddToCartResponse(source);
        }

        @Override
        public AddToCartResponse[] newArray(int size) {
            // Returns an array of nulls of the requested size, for Parcel to fill.
            return new AddToCartResponse[size];
        }
    };

}
