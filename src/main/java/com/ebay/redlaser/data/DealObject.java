package com.ebay.redlaser.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.redlaser.deals.PriceObject;

/**
 * DealObject is the abstract for a deal from the Red Laser Deals API.
 */
public class DealObject implements Parcelable {
	
	/** Deal type for sales */
	public static final String DEAL_TYPE_SALE = "sale";

	/** Used when recreating DealObjects and arrays of them from a parcel */
	public static final Parcelable.Creator<DealObject> CREATOR = new Parcelable.Creator<DealObject>() {
		// Delegates to the private constructor, which reads fields in the same sequence
		// writeToParcel wrote them.
		public DealObject createFromParcel(Parcel in) {
			return new DealObject(in);
		}
		public DealObject[] newArray(int size) {
			return new DealObject[size];
		}
	};
	/** Primary Key of the current deal row id when coming from the database */
	private long dbRowId = -1;
	/** Date it was added to the database */
	private int dateAdded = 0;
	/** Id of the deal */
	private String id = "";
	/** Title of the deal */
	private String title = "";
	/** Summary of the deal, sometimes the same as the title */
	private String summary = "";
	/** Link to learn more about the deal */
	private String link = "";
	/** Image URL for the deal */
	private String imgUrl = "";
	/** Description of the deal */
	private String description = "";
	/** Merchant of the deal */
	private String merchant = "";
	/** Source of the deal */
	private String source = "";
	/** Availability flag of the deal */
	private int avail = 0;
	/** Type of deal */
	private String type = "";
	/** Coupon Code for the deal */
	private String couponCode = "";
	/** Expiration date of the deal */
	private long expirationDate = Long.MAX_VALUE;
	/** Order specified by the server to order the deals */
	private String order = "";
	/** Success rate of the coupon */
	private String successRate = "";
	/** Is Deal Printable? */
	private boolean printable = false;
	/** set name for the category of deals */
	private String setName = "";
	/** short title for the deal */
	private String shortTitle = "";
	/** Merchant ID for the deal */
	private String merchantId = "";

	/** PriceObject for the deal */
	private PriceObject price;

	/**
	 * Fields keep their defaults: empty strings, dbRowId -1 when the deal is not from the
	 * database, and expirationDate Long.MAX_VALUE, which is later than any real timestamp.
	 */
	public DealObject() {

	}

	/** Used when reconstructing object from a parcel. */
	private DealObject(Parcel in) {
		/* This order must match writeToParcel */
		this.dbRowId = in.readLong();
		// Strings read back as null if null was written, even though the fields default to empty
		// strings.
		this.dateAdded = in.readInt();
		this.title = in.readString();
		this.summary = in.readString();
		this.link = in.readString();
		this.imgUrl = in.readString();
		this.description = in.readString();
		this.merchant = in.readString();
		this.source = in.readString();
		// The price is written with its class name, so reading it needs PriceObject's class
		// loader; a null price reads back as null.
		this.price = in.readParcelable(PriceObject.class.getClassLoader());
		this.avail = in.readInt();
		this.type = in.readString();
		this.couponCode = in.readString();
		this.expirationDate = in.readLong();
		this.order = in.readString();
		this.successRate = in.readString();
		this.setName = in.readString();
		this.shortTitle = in.readString();
		this.merchantId = in.readString();
		// source is read a second time because writeToParcel writes it twice; this second value
		// overwrites the first. Adding or removing a read or write on one side only shifts every
		// later field.
		this.source = in.readString();
		this.id = in.readString();
		// printable travels as an int; only 1 reads back as true.
		this.printable = in.readInt() == 1;
	}

	public long getDbRowId() {
		return dbRowId;
	}

	public void setDbRowId(long id) {
		this.dbRowId = id;
	}

	public int getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(int dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public int getAvail() {
		return avail;
	}

	public void setAvail(int avail) {
		this.avail = avail;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public long getExpDate() {
		return expirationDate;
	}

	public void setExpDate(long expDate) {
		this.expirationDate = expDate;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getSuccessRate() {
		return successRate;
	}

	public void setSuccessRate(String successRate) {
		this.successRate = successRate;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public PriceObject getPrice() {
		return price;
	}

	public void setPrice(PriceObject price) {
		this.price = price;
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		/* This order must match the private constructor. */
		dest.writeLong(dbRowId);
		dest.writeInt(dateAdded);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(link);
		dest.writeString(imgUrl);
		dest.writeString(description);
		dest.writeString(merchant);
		dest.writeString(source);
		// The nested price is written with no special flags.
		dest.writeParcelable(price, 0);
		dest.writeInt(avail);
		dest.writeString(type);
		dest.writeString(couponCode);
		dest.writeLong(expirationDate);
		dest.writeString(order);
		dest.writeString(successRate);
		dest.writeString(setName);
		dest.writeString(shortTitle);
		dest.writeString(merchantId);
		// Second write of source; it must stay in step with the second read in the constructor.
		dest.writeString(source);
		dest.writeString(id);
		// Written as 1 or 0 to match the constructor, which treats only 1 as true.
		if (isPrintable()) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
	}

	public boolean isPrintable() {
		return printable;
	}

	public void setPrintable(final boolean printable) {
		this.printable = printable;
	}

	/**
	 * Returns the same value as isPrintable.
	 */
	public boolean getPrintable() {
		return printable;
	}

	public String getSetName() {
		return setName;
	}

	public void setSetName(String setName) {
		// A null set name is ignored, so the field keeps its previous value, initially the empty
		// string.
		if (setName != null) {
			this.setName = setName;
		}
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
}
