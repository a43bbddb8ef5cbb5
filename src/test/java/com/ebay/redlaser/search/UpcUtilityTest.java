/*
 * Checks UpcUtility.validateCode on UPC-E codes.
 */
package com.ebay.redlaser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpcUtilityTest {

  @Test
  public void upcEExpandsToEanAndRefusesAWrongCheckDigit() {
    // With a last digit of 1, the six digits 425261 expand to manufacturer 42100 and product
    // 00526, which take check digit 4.
    assertEquals("0042100005264", UpcUtility.validateCode("04252614"));
    assertNull(UpcUtility.validateCode("04252615"));
    assertNull(UpcUtility.validateCode("2425261"));
  }
}
