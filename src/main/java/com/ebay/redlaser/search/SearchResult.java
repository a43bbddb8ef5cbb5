/*
 * Plain holder for one search result's fields, filled through setters and read back through
 * getters with no checks or conversion.
 */
package com.ebay.redlaser.search;

import android.graphics.Bitmap;

/**
 * Simple data structure for a search result.
 */
class SearchResult {

  private String title;

  private String imgUrl;
  
  /**
   * Kept apart from imgUrl; nothing here loads it from the URL, so it stays null until setImage is
   * called.
   */
  private Bitmap img;

  private String ean;

  private String prices;

  private int type;

  public void setTitle(String title) {
    this.title = title;
  }

  public void setImgUrl(String imgUrl) {
    this.imgUrl = imgUrl;
  }

  public void setEan(String ean) {
    this.ean = ean;
  }

  public void setPrices(String prices) {
    this.prices = prices;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setImage(Bitmap img) {
    this.img = img;
  }

  public String getTitle() {
    return title;
  }

  public String getImgUrl() {
    return imgUrl;
  }

  public String getEan() {
    return ean;
  }

  public String getPrices() {
    return prices;
  }

  public int getType() {
    return type;
  }

  public Bitmap getImage() {
    return img;
  }

}
