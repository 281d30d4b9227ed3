/*
 * Checks StringUtils' mobile and e-mail checks on valid and invalid samples, and checks that
 * decodeCardNum recovers what encodeCardNum produced.
 */
package com.shop.xh.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules: mobile numbers, e-mail addresses, and the card number's round trip. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void mobileNumbers() {
        assertTrue(StringUtils.isMobileNO("13800000000"));
        // Rejected numbers: ten digits, twelve digits, a leading 2, a trailing letter, and the
        // empty string.
        assertFalse(StringUtils.isMobileNO("1380000000"));
        assertFalse(StringUtils.isMobileNO("138000000001"));
        assertFalse(StringUtils.isMobileNO("23800000000"));
        assertFalse(StringUtils.isMobileNO("1380000000a"));
        assertFalse(StringUtils.isMobileNO(""));
    }

    @Test
    public void emailAddresses() {
        assertTrue(StringUtils.isEmail("feedback@shop.example"));
        assertTrue(StringUtils.isEmail("zhang.san+1@mail.example.cn"));
        // Rejected addresses: no "@", a domain with no dot, an empty local part, and a space.
        assertFalse(StringUtils.isEmail("feedback.shop.example"));
        assertFalse(StringUtils.isEmail("feedback@shop"));
        assertFalse(StringUtils.isEmail("@shop.example"));
        assertFalse(StringUtils.isEmail("zhang san@shop.example"));
    }

    @Test
    public void cardNumberComesBackFromItsEncoding() {
        // An 18-character number ending in "X" tests a non-digit final character.
        String card = "11010519491231002X";
        String encoded = StringUtils.encodeCardNum(card);
        // The encoding must change the text and still decode back to it exactly.
        assertNotEquals(card, encoded);
        assertEquals(card, StringUtils.decodeCardNum(encoded));
    }
}
