/*
 * Shows a fixed list of twenty placeholder rows under a title bar whose back button finishes the
 * activity. onCreate sets the layout, builds the title bar, then inflates one row per string into
 * the list container.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.taltevel.common.util.DensityUtils;

import java.util.ArrayList;

/**
 * 课程详情页面
 */
public class CourceDetailListActivity extends BaseActivity {

    /**
     * Not assigned anywhere in this class.
     */
    private View courceItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cource_detail_list);
        init();
        createCourceList();
    }


    private void createCourceList(){
        ArrayList<String> dataList = new ArrayList<>();
        // Sample text only. Each string embeds its index, 0 through 19.
        for (int i = 0; i < 20; i++) {
            dataList.add("我就测试一下怎么了，怎样[" + i + "]");
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.cource_list_container);
        for (int i = 0; i < dataList.size(); i++) {

            View convertView = LayoutInflater.from(this).inflate(R.layout.adapter_cource_item,null);
            // Row height is 48 dp, converted to pixels for the current screen density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(48.0F));
            convertView.setLayoutParams(layoutParams);
            TextView tvNum = (TextView) convertView.findViewById(R.id.num);
            TextView tvCourceTitle = (TextView) convertView.findViewById(R.id.cource_title);
            CheckBox cbCourceCheck = (CheckBox) convertView.findViewById(R.id.check_cource);
            // Rows are numbered from 0, matching the loop index.
            tvNum.setText(i + "");
            tvCourceTitle.setText(dataList.get(i));

            container.addView(convertView);

        }
    }
    private void init() {
        TitleBarBuilder builder = new TitleBarBuilder(this, (TitleBar) findViewById(R.id.titlebar));
        builder.showBackButton().setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes through exit(), which calls finish(), so BaseActivity's finish
                // handling and exit animation apply.
                exit();

            }
        }).setTitle(getString(R.string.setting));
    }

    /**
     * Starts the list with no extras, so backToActivity stays 0 in the new activity.
     */
    public static void gotoActivity(Context context) {
        Intent intent = new Intent(context, CourceDetailListActivity.class);
        context.startActivity(intent);
    }


    private void exit(){

        finish();
    }
}
