/*
 * Holds a group id, a name and a list of ChannelEntity items. getChapters returns the list itself,
 * so callers fill it in place.
 */
package com.evrovan.health.group;

import com.evrovan.health.read.entity.ChannelEntity;

import java.util.ArrayList;
import java.util.List;

public class ChapterGroup {

    private List<ChannelEntity> chapters = new ArrayList<ChannelEntity>();

    private String name;

    private int groupId;

    public ChapterGroup(int groupId,String name) {
        this.groupId = groupId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ChannelEntity> getChapters() {
        return chapters;
    }

}
