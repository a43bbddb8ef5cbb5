/*
 * Parses a ZXing scan Result into a ParsedResult and returns a handler chosen by its
 * ParsedResultType. Product, text and ISBN handlers also receive the raw Result; the others get
 * only the parsed form. Any type without its own branch falls back to TextResultHandler, so a
 * handler object is always returned.
 */
package com.ebay.redlaser.results;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

/**
 * Manages the different ways of handling a barcode scan result,
 * depending on what type of barcode its contents represents.
 */
public final class ResultHandlerFactory {

  /**
   * No instances; the class is used only through its static method.
   */
  private ResultHandlerFactory() {}

  /**
   * Types are checked one after another in a fixed chain; a new type needs its own branch placed
   * before the text fallback, or it is shown as plain text.
   */
  public static ResultHandler makeResultHandler(Activity activity, Result result) {
    ParsedResult parsedResult = parseResult(result);
    ParsedResultType type = parsedResult.getType();
    if (type.equals(ParsedResultType.ADDRESSBOOK)) {
      return new AddressBookResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.EMAIL_ADDRESS)) {
      return new EmailAddressResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.PRODUCT)) {
      return new ProductResultHandler(activity, parsedResult, result);
    } else if (type.equals(ParsedResultType.URI)) {
      return new URIResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.WIFI)) {
      return new WifiResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.TEXT)) {
      return new TextResultHandler(activity, parsedResult, result);
    } else if (type.equals(ParsedResultType.GEO)) {
      return new GeoResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.TEL)) {
      return new TelResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.SMS)) {
      return new SMSResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.CALENDAR)) {
      return new CalendarResultHandler(activity, parsedResult);
    } else if (type.equals(ParsedResultType.ISBN)) {
      return new ISBNResultHandler(activity, parsedResult, result);
    }


    // No current logic supports this barcode type yet
    return new TextResultHandler(activity, parsedResult, result);
  }

  /**
   * Delegates to ZXing's ResultParser, which decides the ParsedResultType used above.
   */
  private static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }
}
