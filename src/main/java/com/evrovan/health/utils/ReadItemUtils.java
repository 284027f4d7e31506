package com.evrovan.health.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovan.health.read.adapter.ItemTypes;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the news feed.
 */
public class ReadItemUtils {

    /**
     * Adds the items of src that dst does not hold yet (same kind, title and link), at the end when
     * append is set and at the front otherwise, keeping their order. Returns whether dst changed.
     */
    public static boolean mergeInto(List<ReadItem> dst, List<ReadItem> src, boolean append) {
        List<ReadItem> fresh = new ArrayList<ReadItem>();
        for (ReadItem item : src) {
            if (item != null && indexOf(dst, item) < 0 && indexOf(fresh, item) < 0) {
                fresh.add(item);
            }
        }
        if (fresh.isEmpty()) {
            return false;
        }
        if (append) {
            dst.addAll(fresh);
        } else {
            dst.addAll(0, fresh);
        }
        return true;
    }

    private static int indexOf(List<ReadItem> items, ReadItem item) {
        for (int i = 0; i < items.size(); i++) {
            ReadItem other = items.get(i);
            if (other != null && other.getClass() == item.getClass()
                    && TextUtils.equals(other.getTitle(), item.getTitle())
                    && TextUtils.equals(other.getLink(), item.getLink())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A one-pixel divider line for a vertical LinearLayout.
     */
    public static View createDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#e5e5e5"));
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return divider;
    }

    /**
     * Whether the row is an article that can be opened (group rows and cards are not).
     */
    public static boolean isDisplayable(NewsEntity entity) {
        return entity != null && ItemTypes.isNormalType(entity.getType());
    }

    /**
     * What a type-3 item opens through its scheme: its open link.
     */
    public static String getSchemeTarget(NewsEntity entity) {
        return entity.getOpenLink();
    }

    /**
     * Puts a group row with the date before the first item of each date (items keep their order;
     * existing group rows are kept and count as that date's header).
     */
    public static List<ReadItem> addDateHeaders(ArrayList<ReadItem> items) {
        List<ReadItem> result = new ArrayList<ReadItem>(items.size() + 4);
        String lastDate = null;
        for (ReadItem item : items) {
            if (item.getType() == ItemTypes.VIEW_TYPE_GROUP) {
                lastDate = item.getTitle();
            } else {
                String date = item.getFormattedDate();
                if (!TextUtils.isEmpty(date) && !date.equals(lastDate)) {
                    result.add(NewsEntity.ofTitle(date));
                    lastDate = date;
                }
            }
            result.add(item);
        }
        return result;
    }
}
