// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: a chat group.
package com.avos.avoscloud;

public interface Group {

    String getGroupId();
}
