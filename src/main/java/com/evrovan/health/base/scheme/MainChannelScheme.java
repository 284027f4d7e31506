/*
 * Opens the main screen on a given channel. The channel id comes from a bundle, a decimal string
 * or the channelid query parameter. open succeeds only when the id is set and the channel lookup
 * finds it. Otherwise it returns false, and the jump page shows the main screen without a channel.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;

public class MainChannelScheme extends SchemeIntent {
    /**
     * -1 means unset. Unparsable input leaves it unchanged, while a bundle without the key sets it
     * to 0.
     */
    private int channelId = -1;

    @Override
    public String serialize() {
        return channelId + "";
    }

    @Override
    public void parseBundle(Bundle bundle) {
        channelId = bundle.getInt("jump_mainactivity_channel_id");
    }

    @Override
    public void parseString(String mString) {
        if (!TextUtils.isEmpty(mString)) {
            try {
                channelId = Integer.parseInt(mString);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void parseUri(Uri uri) {
        String id = uri.getQueryParameter("channelid");
        if (!TextUtils.isEmpty(id)) {
            try {
                channelId = Integer.parseInt(id);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean open(BaseActivity mActivity, int backType) {
        //要加载的頻道id不對直接看主頻道
        if (channelId != -1) {
            // An id not found by the lookup gives null, which is handled the same as no id.
            ChannelEntity channel = ChannelDao.getChannelById(channelId);
            if (channel != null) {
                MainActivity.gotoActivity(mActivity, backType, channel);
                return true;
            }
        }

        return false;
    }
}
