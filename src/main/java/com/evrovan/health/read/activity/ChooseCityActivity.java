/*
 * Lets the user pick a city from a list header and a full list, then returns the chosen city to
 * the caller. The header shows the located current city and the recently chosen cities. The full
 * list is parsed in the background from a bundled asset, and a letter index jumps through it.
 * Picking any entry saves it through the data service, records it in the history DAO and finishes
 * with RESULT_OK. mCurCityEntity is shared by locate, switchCity, the header click and
 * exitWithResult. initView must run first because the loaders and locate write to views it
 * creates.
 */
package com.evrovan.health.read.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.read.adapter.ChooseCityListAdapter;
import com.evrovan.health.read.cache.CityHistoryDao;
import com.evrovan.health.read.entity.CityEntity;
import com.evrovan.health.read.fragment.ReadNewsFragment;
import com.evrovan.health.read.widget.LetterSortView;
import com.evrovan.health.utils.ClickUtils;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SListView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCityActivity extends SwipeBackActivity {

    /**
     * Extra key under which exitWithResult stores the chosen city in the result intent.
     */
    public static final String INTENT_KEY_CITY_ENTITY = "intent_key_city_entity";

    private SListView mListView = null;
    private LetterSortView mLetterSortView = null;
    private ChooseCityListAdapter mListAdapter = null;
    private TextView mTvCurCity = null;
    private TextView mTvLocatingState = null;
    private LinearLayout mLlUsuallyChooseCityArea = null;
    private LinearLayout mLlUsuallyChooseCityContainer = null;
    private LoadingView mLoadingView = null;

    private LoadingDialog mSwitchCityDialog = null;
    private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;

    /**
     * Set by a successful locate, possibly to null, and by a successful switchCity. Read by the
     * header click and by exitWithResult.
     */
    private CityEntity mCurCityEntity;

    /**
     * Does nothing when fragment is null. The result is delivered to that fragment's
     * onActivityResult with requestCode.
     */
    public static void gotoActivityForResult(ReadNewsFragment fragment, int requestCode) {
        if (fragment != null) {
            Intent intent = new Intent(fragment.getActivity(), ChooseCityActivity.class);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_choose_city);

        // initView comes before locate because locate writes to mTvLocatingState, which
        // genHeaderView creates during initView.
        initView();
        loadCityData();
        locate();

        AnalyticsHelper.onEvent("home_city_selectpage_pv");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void initView() {
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);
        new TitleBarBuilder(this, mTitleBar)
                .showBackButton()
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exit();
                    }
                })
                .setTitle(getString(R.string.change_city_title));


        mListView = (SListView) findViewById(R.id.lv_read_choose_city_list);
        // The header occupies list position 0, so adapter positions are one less than list
        // positions here and in the letter jump.
        mListView.addHeaderView(genHeaderView());
        mListAdapter = new ChooseCityListAdapter(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is taken by the header view
                CityEntity city = mListAdapter.getItem(position - 1);
                // switchCity ignores a null city, so such a tap does nothing.
                switchCity(city);
                AnalyticsHelper.onEvent("home_city_selectpage_all");
            }
        });

        mLetterSortView = (LetterSortView) findViewById(R.id.lsv_read_choose_city_right_letter);
        mLetterSortView.setOnTouchingLetterChangedListener(new LetterSortView.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String key) {
                if (mListView != null && mListAdapter != null) {
                    // Looks up the section by the first character of the touched letter. -1 means
                    // no city starts with it, and the list is left where it is.
                    int selectPositon = mListAdapter.getPositionForSection(key.charAt(0));
                    if (selectPositon != -1) {
                        // Adds 1 for the header: adapter position 5 becomes list position 6.
                        mListView.setSelection(selectPositon + 1);
                    }
                }
            }

            @Override
            public void onTouchUp() {
                SogouLog.debug("onTouchingEnded.");
                AnalyticsHelper.onEvent("home_city_selectpage_abc");
            }
        });

        mLoadingView = (LoadingView) findViewById(R.id.loadingview_read_list_citys);

        // The list and index stay hidden behind the loading view until showCityData runs.
        mLetterSortView.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private View genHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.adapter_read_choose_city_list_header, null);
        mTvCurCity = (TextView) headerView.findViewById(R.id.tv_read_city_list_header_current_city);
        if (mCurCityEntity != null) {
            mTvCurCity.setText(mCurCityEntity.getCity());
        }
        ClickUtils.setClickListener(mTvCurCity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a location has succeeded, mCurCityEntity is null and this tap does
                // nothing.
                switchCity(mCurCityEntity);
                AnalyticsHelper.onEvent("home_city_selectpage_location");
            }
        });
        mTvLocatingState = (TextView) headerView.findViewById(R.id.tv_read_city_list_header_locate_state);
        mTvLocatingState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locate();
            }
        });

        mLlUsuallyChooseCityArea = (LinearLayout) headerView.findViewById(R.id.ll_read_city_list_header_usually_choosed_city_area);
        mLlUsuallyChooseCityContainer = (LinearLayout) headerView.findViewById(R.id.ll_read_city_list_header_usually_choosed_city);

        // Fills the recent-cities area asynchronously; the header is returned before that data
        // arrives.
        loadUsuallyChoosedCityList();
        return headerView;
    }

    /**
     * Shows a relocating state, then asks the data service for the location. Success stores the
     * result even when it is null, but only updates the city text when it is non-null. Failure
     * shows a failed text and a toast and leaves mCurCityEntity as it was.
     */
    private void locate() {
        mTvLocatingState.setText(getString(R.string.change_city_relocating));
        Services.getDataService().fetchLocation(this, new ResultCallback<CityEntity>() {
            @Override
            public void onSuccess(CityEntity result) {
                mCurCityEntity = result;
                mTvLocatingState.setText(getString(R.string.change_city_relocate));
                if (result != null) {
                    mTvCurCity.setText(result.getCity());
                    mTvCurCity.setTextColor(getResources().getColor(R.color.text_383838));
                    SogouLog.debug(result.toString());
                }
            }

            @Override
            public void onFailure(FailedInfo error) {
                mTvCurCity.setText(getString(R.string.change_city_locate_failed));
                mTvCurCity.setTextColor(getResources().getColor(R.color.text_ababab));
                mTvLocatingState.setText(getString(R.string.change_city_relocate));
                ToastUtils.showText(ChooseCityActivity.this, getString(R.string.change_city_relocate_failed));
                SogouLog.debug(error.toString());
            }
        });
    }

    /**
     * A null city is ignored. Otherwise a dialog stays up while the data service saves the
     * selection by id. Failure keeps the activity open with a toast, so the user can pick again.
     */
    private void switchCity(final CityEntity city) {
        if (city != null) {
            showSwitchCityLoadingDialog();
            Services.getDataService().setSelectedCity(this, city.getId(), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    SogouLog.debug("switchCity -> success.");
                    // Must be set before exitWithResult, which reads this field rather than the
                    // argument.
                    mCurCityEntity = city;
                    addUsuallyChooseCity(city);
                    hidenSwitchCityLoadingDialog();
                    exitWithResult();
                }

                @Override
                public void onFailure(FailedInfo error) {
                    hidenSwitchCityLoadingDialog();
                    ToastUtils.show(ChooseCityActivity.this, R.string.change_city_switch_failed);
                    SogouLog.debug("switchCity -> failur : " + error.toString());
                }
            });
        }
    }

    private void showSwitchCityLoadingDialog() {
        // The dialog is created on first use and reused for later switches.
        if (mSwitchCityDialog == null) {
            mSwitchCityDialog = new LoadingDialog(this, new Handler(), getString(R.string.change_city_hint_switching));
        }
        mSwitchCityDialog.showLoading();
    }

    private void hidenSwitchCityLoadingDialog() {
        if (mSwitchCityDialog != null) {
            mSwitchCityDialog.dismissLoading();
        }
    }

    private void addUsuallyChooseCity(CityEntity city) {
        if (city != null) {
            // Records the city, then rebuilds the recent-cities area from the DAO.
            CityHistoryDao.recordChosenCity(city);
            loadUsuallyChoosedCityList();
        }
    }

    private void showUsuallyChoosedCityList(ArrayList<CityEntity> cities) {
        if (cities != null && cities.size() > 0) {
            mLlUsuallyChooseCityArea.setVisibility(View.VISIBLE);

            // Clears old items first so that a reload does not append duplicates.
            mLlUsuallyChooseCityContainer.removeAllViews();
            for (int i = 0; i < cities.size(); i++) {
                View cityItemView = genUsuallyChoosedCityItemView(cities.get(i));
                if (cityItemView != null) {
                    mLlUsuallyChooseCityContainer.addView(cityItemView);

                    // The first item hides its middle divider, so dividers appear only between
                    // items.
                    if (i == 0) {
                        cityItemView.findViewById(R.id.view_read_city_item_middle_divider).setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // A null or empty history hides the whole recent-cities area.
            mLlUsuallyChooseCityArea.setVisibility(View.GONE);
        }
    }

    private View genUsuallyChoosedCityItemView(final CityEntity city) {
        View view = null;
        if (city != null) {
            view = LayoutInflater.from(this).inflate(R.layout.adapter_read_choose_city_list_item, null, false);
            // The item layout is shared with the full list, so its group title is hidden here.
            view.findViewById(R.id.tv_read_city_item_group_title).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tv_read_city_item_column_title)).setText(city.getCity());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.onEvent("home_city_selectpage_recent");
                    switchCity(city);
                }
            });
        }
        return view;
    }

    /**
     * Reads the DAO off the main thread; onPostExecute then rebuilds the header on the UI thread.
     */
    private void loadUsuallyChoosedCityList() {
        new AsyncTask<Void, Void, ArrayList<CityEntity>>() {
            @Override
            protected ArrayList<CityEntity> doInBackground(Void... params) {
                return CityHistoryDao.getChosenCities();
            }

            @Override
            protected void onPostExecute(ArrayList<CityEntity> result) {
                showUsuallyChoosedCityList(result);
            }
        }.execute();
    }

    /**
     * Parses the asset's "citys" array into entities in asset order. A missing array gives an
     * empty list. Any exception stops parsing and returns the cities parsed so far.
     */
    private void loadCityData() {
        new AsyncTask<Void, Void, ArrayList<CityEntity>>() {
            @Override
            protected ArrayList<CityEntity> doInBackground(Void... params) {
                ArrayList<CityEntity> cityList = new ArrayList<CityEntity>();
                try {
                    String cityDataJson = getCityDataFromAssets();
                    JSONArray citys = new JSONObject(cityDataJson).optJSONArray("citys");
                    if (citys != null) {
                        int size = citys.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = citys.optJSONObject(i);
                            CityEntity city = CityEntity.PARSER.parse(obj);
                            cityList.add(city);
                        }
                    }
                } catch (Exception e) {
                }

                return cityList;
            }

            @Override
            protected void onPostExecute(ArrayList<CityEntity> result) {
                showCityData(result);
            }
        }.execute();
    }

    /**
     * Reads the whole "city" asset into a buffer sized by available() and decodes it as GBK.
     * Returns null if opening or reading throws.
     */
    private String getCityDataFromAssets() {
        String result = null;
        InputStream in = null;
        try {
            in = getResources().getAssets().open("city");

            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            result = EncodingUtils.getString(buffer, "gbk");
        } catch (Exception e) {

        } finally {
            // The stream is closed on both paths, and errors from close are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Reveals the list and index and hides the loading view even when cityList is empty, then
     * hands the list to the adapter.
     */
    private void showCityData(ArrayList<CityEntity> cityList) {
        mLetterSortView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);

        if (mListAdapter != null) {
            mListAdapter.setCityData(cityList);
        }
    }

    /**
     * Back finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        finish();
    }

    /**
     * The result is always RESULT_OK. The city extra, and the fragment index that goes with it,
     * are added only when mCurCityEntity is non-null.
     */
    private void exitWithResult() {
        Intent data = new Intent();
        if (mCurCityEntity != null) {
            data.putExtra(INTENT_KEY_CITY_ENTITY, mCurCityEntity);
            saveFragmentIndexToIntent(data);
        }
        this.setResult(RESULT_OK, data);
        this.finish();
    }
}
