/*
 * Opens a channel's reading screen for result. The channel id comes from a bundle, a decimal
 * string or the channelid query parameter. -1 means unset, and open then returns false.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.read.activity.ReadChannelActivity;
import com.evrovan.health.read.cache.ChannelDao;

public class ReadChannelScheme extends SchemeIntent {
    /**
     * Unparsable input leaves it unchanged. A bundle without the key sets it to 0.
     */
    private int channelId = -1;

    public ReadChannelScheme() {
    }

    @Override
    public int getType() {
        // Serves as the jump page's request code and also as the request code given to the channel
        // screen. The jump page's onActivityResult therefore matches 2 and passes the result on.
        return 2;
    }

    @Override
    public String serialize() {
        return channelId + "";
    }

    @Override
    public void parseBundle(Bundle bundle) {
        channelId = bundle.getInt("jump_readchannelactivity_channelid");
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
        if (channelId != -1) {
            // Any set id counts as opened; the channel is looked up by id and passed along.
            ReadChannelActivity.gotoActivityForResult(mActivity, ChannelDao.getChannelById(channelId),
                    getType(), backType);
            return true;
        }

        return false;
    }

}
