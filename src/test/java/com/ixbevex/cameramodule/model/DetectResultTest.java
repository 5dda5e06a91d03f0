/*
 * Checks how DetectResult splits an &-separated scan text into ten numeric fields, laid out by
 * version and industry. A field the layout lacks reads -1, and every field reads -1 when the text
 * cannot be parsed.
 */
package com.ixbevex.cameramodule.model;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DetectResultTest {

    /** version, country, industry, customer, mainCategory, subCategory, product, isVariable, isAdmin, seq */
    private static long[] parse(String text) {
        DetectResult r = new DetectResult();
        r.setResult(text);
        return new long[] {r.getVersion(), r.getCountry(), r.getIndustry(), r.getCustomer(), r.getMainCategory(),
                r.getSubCategory(), r.getProduct(), r.getIsVariable(), r.getIsAdmin(), r.getSeq()};
    }

    @Test
    public void versionTwoLayoutsFollowTheIndustry() {
        // With industry 0 the product comes before the categories: 6 lands in product, and 7 and 8
        // in main and sub category. A text one part shorter has no admin part, so isAdmin stays
        // -1.
        assertArrayEquals(new long[] {2, 1, 0, 5, 7, 8, 6, 0, 1, 42}, parse("2&1&0&5&6&7&8&0&1&42"));
        assertArrayEquals(new long[] {2, 1, 0, 5, 7, 8, 6, 1, -1, 42}, parse("2&1&0&5&6&7&8&1&42"));
        assertArrayEquals(new long[] {2, 1, 1, 5, 7, 8, 9, 1, 0, 42}, parse("2&1&1&1&5&7&8&9&0&42"));
        assertArrayEquals(new long[] {2, 1, 4, 5, 7, -1, 9, -1, -1, 42}, parse("2&1&4&5&7&9&42"));
        assertArrayEquals(new long[] {2, 1, 6, 5, 7, -1, 9, 1, -1, 42}, parse("2&1&6&1&5&7&9&42"));
        assertArrayEquals(new long[] {2, 1, 3, 5, -1, -1, 9, -1, -1, 42}, parse("2&1&3&5&9&42"));
    }

    @Test
    public void versionFifteenAndOthersHaveTheirOwnLayout() {
        // Version 15 carries no country. In "15&2&1&5&9&42", 2 is the industry, 1 the isVariable
        // flag, then customer 5, product 9 and seq 42.
        assertArrayEquals(new long[] {15, -1, 2, 5, -1, -1, 9, 1, -1, 42}, parse("15&2&1&5&9&42"));
        assertArrayEquals(new long[] {3, 1, 2, 5, -1, -1, 9, -1, -1, 42}, parse("3&1&2&5&9&42"));
    }

    @Test
    public void badOrShortTextResetsEveryField() {
        // Too few parts, a non-numeric part, no separator and null all leave every field at -1,
        // never a partial result.
        long[] unset = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        assertArrayEquals(unset, parse("2&1&0&5"));
        assertArrayEquals(unset, parse("2&x&0&5&6&7&8&0&1&42"));
        assertArrayEquals(unset, parse("12345"));
        assertArrayEquals(unset, parse(null));
    }
}
