// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: one emoji, its
// name and the asset path of its picture.
package com.sohu.cyan.android.sdk.entity;

public class ChatEmoji {
    private String name;
    private String path;

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
