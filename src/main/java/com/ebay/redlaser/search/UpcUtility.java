/*
 * Normalises barcodes to 13-digit EAN form and checks their check digits. validateCode dispatches
 * by length: 6 to 8 digits go through upconvertUpcE, 12 digits get a leading zero, and 13 digits
 * are verified with getEanCheckdigit, which upconvertUpcE also uses to complete its output.
 * Invalid input yields null.
 */
package com.ebay.redlaser.search;

import android.util.Log;

/**
 * Utility for working with EANs and UPCs.
 */
public class UpcUtility {

  private static final String TAG = "UpcUtility";

  /**
   * Weights for the first twelve EAN digits, alternating 1 and 3 from the left.
   */
  private static final int[] CHECK_WEIGHTS = new int[] {
      1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3 };
  
  // Returns the code, converted from UPC-E or UPC-A where needed, or null if
  // the code is invalid.
  public static String validateCode(String code) {
  
    String retval = code;
    int len = code.length();
    
    // UPC-E
    if (len >= 6 && len <= 8) {
      retval = upconvertUpcE(code);
    } else {
      if (len == 12) {
        // Standard UPC-A
        code = "0" + code;
        retval = code;
        len = 13;
      }
      
      if (len != 13) {
        retval = null;
      } else {
        // Digit 13 must equal the check digit computed from the first twelve; non-digit characters
        // make parseInt throw.
        if (Integer.parseInt(code.substring(12, 13)) != UpcUtility.getEanCheckdigit(code)) {
          Log.d(TAG, "Invalid EAN! checkdigit is wrong. Given " + code.substring(12, 13) + " in input; should be " +
              UpcUtility.getEanCheckdigit(code));
          retval = null;
        }
      }
    }
    
    return retval;
  }

  /**
   * Reads only the first twelve characters. Example: 012345678901 weights to 98, 98 % 10 is 8, and
   * 10 - 8 gives check digit 2; a sum ending in 0 gives 0 rather than 10.
   */
  public static int getEanCheckdigit(String partialcode) {
    int sum = 0;
    int digit;

    for (int i = 0; i < 12; i++) {
      digit = Integer.parseInt(partialcode.substring(i, i + 1));
      sum += digit * CHECK_WEIGHTS[i];
    }

    sum %= 10;
    sum = 10 - sum;
    if (sum == 10) {
      sum = 0;
    }

    return sum;
  }

  public static String upconvertUpcE(String code) {
    Log.d(TAG, "Upconverting " + code);
    String middlesix = code;

    // Check checkdigit if applicable
    int len = code.length();
    // For eight digits, positions 0, 2, 4 and 6 are weighted 3 and positions 1, 3 and 5 weighted
    // 1; if the result matches the last digit the eight-digit code is returned unchanged,
    // otherwise it falls through to expansion. Parse errors are only logged.
    if (code.length() == 8) {
      try {
        int evensum = Integer.valueOf(code.substring(1, 2)) +
            Integer.valueOf(code.substring(3, 4)) +
            Integer.valueOf(code.substring(5, 6));
        int oddsum = Integer.valueOf(code.substring(0, 1)) +
            Integer.valueOf(code.substring(2, 3)) +
            Integer.valueOf(code.substring(4, 5)) +
            Integer.valueOf(code.substring(6, 7));
        int checksum = evensum + 3 * oddsum;
        int checkdigit = 10 - checksum % 10;
        if (checkdigit == 10) {
          checkdigit = 0;
        }
        if (checkdigit == Integer.valueOf(code.substring(7))) {
          return code;
        }
      } catch (Exception e) {
        Log.d(TAG, e.getMessage());
      }
    }

    String ean = "00";

    // Standard UPC-E with leading digit
    if (len > 6) {
      String lc = code.substring(0, 1);
      if (!"01".contains(lc)) {
        // Invalid number system digit; can't determine UPC code from this
        return null;
      }
      ean = "0" + lc;
      middlesix = code.substring(1, 7);
    }

    // Upconvert UPC-E to 12-digit UPC-A
    int ilc = Integer.parseInt(middlesix.substring(5, 6));
    switch (ilc) {
    case 0:
      ean += middlesix.substring(0, 2) + "00000" + middlesix.substring(2, 5);
      break;
    case 1:
      ean += middlesix.substring(0, 2) + "10000" + middlesix.substring(2, 5);
      break;
    case 2:
      ean += middlesix.substring(0, 2) + "20000" + middlesix.substring(2, 5);
      break;
    case 3:
      ean += middlesix.substring(0, 3) + "00000" + middlesix.substring(3, 5);
      break;
    case 4:
      ean += middlesix.substring(0, 4) + "00000" + middlesix.substring(4, 5);
      break;
    case 5:
      ean += middlesix.substring(0, 5) + "00005";
      break;
    case 6:
      ean += middlesix.substring(0, 5) + "00006";
      break;
    case 7:
      ean += middlesix.substring(0, 5) + "00007";
      break;
    case 8:
      ean += middlesix.substring(0, 5) + "00008";
      break;
    case 9:
      ean += middlesix.substring(0, 5) + "00009";
      break;
    default:
      // Can't convert this code
      return null;
    }
    Log.d(TAG, "First 12: " + ean);

    // Append the computed checkdigit
    ean += getEanCheckdigit(ean);
    Log.d(TAG, "With checkdigit: " + ean);
    // An eight-digit input that reaches here must also have its last digit equal the EAN check
    // digit, or null is returned.
    if (len == 8) {
      if (!code.substring(7, 8).equals(ean.substring(12, 13))) {
        // Checkdigit of the source doesn't match the computed one
        Log.d(TAG, "Invalid checkdigit! expecting " + code.substring(7, 8) + " from source UPC-E; calculated " + ean.substring(12, 13) + " for EAN.");
        return null;
      } else {
        Log.d(TAG, "Checkdigit validates!");
      }
    }

    code = ean;
    return code;
  }
}
