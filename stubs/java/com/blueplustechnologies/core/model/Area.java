/*
 * Stand-in for the maker's model library, which is not served anywhere reachable: a delivery
 * area, named in up to three languages.
 */
package com.blueplustechnologies.core.model;

public class Area {
    private String name1;
    private String name2;
    private String name3;

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public String getName3() {
        return name3;
    }
}
