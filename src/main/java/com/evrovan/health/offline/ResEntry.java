/*
 * Serializable record describing one downloadable resource: its category, its relative path used
 * as its name, and the MD5 digest that ResourceManager compares against the stored one. The
 * factory methods fix the category to images, js or css, matching the JSON sections that are
 * parsed, and fields start empty rather than null.
 */
package com.evrovan.health.offline;

import java.io.Serializable;

public class ResEntry implements Serializable {

    private String type = "";
    private String name = "";
    private String md5 = "";

    public static ResEntry create(String type, String name, String md5) {
        ResEntry res = new ResEntry();
        res.setType(type);
        res.setName(name);
        res.setMd5(md5);
        return res;
    }

    public static ResEntry createImage(String imagePath, String md5) {
        return create("images", imagePath, md5);
    }

    public static ResEntry createScript(String scriptPath, String md5) {
        return create("js", scriptPath, md5);
    }

    public static ResEntry createStyle(String stylePath, String md5) {
        return create("css", stylePath, md5);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
