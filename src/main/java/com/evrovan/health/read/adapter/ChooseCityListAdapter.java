/*
 * Feeds a list of cities to a ListView and acts as a SectionIndexer keyed by the upper-cased first
 * letter of each city's pinyin. setCityData swaps in the list and redraws. getView then asks
 * getSectionForPosition and getPositionForSection whether the row is the first one with its
 * letter, and if so shows a letter header in place of the divider. Sections are plain character
 * codes, not indexes into an array.
 */
package com.evrovan.health.read.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.read.entity.CityEntity;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class ChooseCityListAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext;
    // 城市列表
    private ArrayList<CityEntity> mCityLists;

    public ChooseCityListAdapter(Context mContext) {
        super();
        this.mContext = mContext;
    }

    /**
     * Keeps the caller's list as given and redraws; with null, getCount reports zero rows.
     */
    public void setCityData(ArrayList<CityEntity> cityEntitys) {
        mCityLists = cityEntitys;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCityLists != null ? mCityLists.size() : 0;
    }

    @Override
    public CityEntity getItem(int position) {
        // A missing list or an out-of-range position gives null rather than throwing.
        return mCityLists != null && position >= 0 && position < mCityLists.size() ?
                mCityLists.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_read_choose_city_list_item, null);
            holder = new CityViewHolder();
            holder.groupTitle = (TextView) convertView.findViewById(R.id.tv_read_city_item_group_title);
            holder.columnTitle = (TextView) convertView.findViewById(R.id.tv_read_city_item_column_title);
            holder.divider = convertView.findViewById(R.id.view_read_city_item_middle_divider);
            // The holder is kept in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }

        CityEntity city = mCityLists.get(position);
        String cityName = city.getCity();
        holder.columnTitle.setText(cityName);
        int section = getSectionForPosition(position);
        // Example: for pinyin "anshan", "anyang", "beijing", row 2 has section 'B' and
        // getPositionForSection('B') returns 2, so it shows header "B" and hides the divider. Row
        // 1 maps back to 0, so it shows only the divider. If rows with the same letter are
        // contiguous, each group gets exactly one header.
        if (position == getPositionForSection(section)) {
            holder.groupTitle.setVisibility(View.VISIBLE);
            holder.groupTitle.setText("" + city.getCityPinyin().toUpperCase().charAt(0));
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.groupTitle.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class CityViewHolder {
        TextView groupTitle;
        TextView columnTitle; // 城市名
        View divider; // 分割线

    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the letter's char code, e.g. 'B' as 66; pinyin must be non-empty because
        // charAt(0) is read.
        return mCityLists.get(position).getCityPinyin().toUpperCase().charAt(0);
    }

    // 列表中的位置
    @SuppressLint("DefaultLocale")
    @Override
    public int getPositionForSection(int section) {
        // Linear scan from the top, so the first match wins; this scan runs for every row drawn.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mCityLists.get(i).getCityPinyin();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        // -1 when no city starts with that letter.
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
