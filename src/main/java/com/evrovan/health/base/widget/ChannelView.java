/*
 * Shows the user's channels as a four-column grid inside a curtain panel, where tapping picks the
 * current channel and edit mode lets channels be removed. setData pins the given channel and
 * builds the adapter on the list. Each bound item's close control, in edit mode, freezes further
 * removals, plays a removal animation, reports the deletion to the data service and drops the
 * entity from the adapter when the animation ends. The edit toggle and title flipping use views
 * found in setChannelTopBar, so that call must come before any long-press or edit toggle, and
 * setData must come before any click. On collapse the adapter's items are saved to ReadDataManager
 * and the listener learns the pinned channel and whether the list changed.
 */
package com.evrovan.health.base.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.adapter.ChannelDynamicAdapter;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.widget.drag.DynamicGridView;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.widget.CurtainView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.STextView;
import com.evrovan.health.utils.SogouLog;

import java.util.ArrayList;
import java.util.List;

public class ChannelView extends CurtainView {
	/**
	 * Column count handed to the adapter on every setData.
	 */
	public static final int CHANNEL_COLUMN_NUM = 4;
    public static final String EXTRA_MORE_CHANNEL_LIST = "moreChannelList";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_EDIT_CHANNEL_LIST = "editChannelList";
    public static final String LAST_SHOW_CHANNEL = "last_show_channel";
	
	
	private ChannelDynamicAdapter mEditAdapter;
	private Context mContext;
	/**
	 * Holds the list passed to setData; isEditListChanged compares the adapter's items against it,
	 * name by name.
	 */
	private List<ChannelEntity> mChannelList = new ArrayList<ChannelEntity>();
	private DynamicGridView mSelectedChannelGridView;
	private ScrollView mChannelListScrollView;
	private Animation mExpandAnimation, mCollapseAnimation;
	private STextView mSortDeleteBtn;
	/**
	 * The current channel: set by setData, and replaced when the pinned channel is removed so a
	 * pinned one still exists.
	 */
	private ChannelEntity mChannel;
    /**
     * Static, so every ChannelView instance shares one edit-mode flag; it gates taps, long-presses
     * and close clicks.
     */
    public static boolean isEdit;
    public int firstShowPosition;
    public int lastShowPosition;
    private Animation animationUp;
    private Animation animationDown;
	private SLinearLayout mStatusFlipperLayout;

    private boolean isFrozen;  // set while a channel removal animation runs
    public static boolean isDissmissTest = false;
    private ChannelViewStatusListener onChannelViewStatusChangeListener;

	
	/**
	 * Pin flags are fixed before the adapter is built, so the first bind already shows the current
	 * channel; a non-null channel also becomes the last added one.
	 */
	public void setData(List<ChannelEntity> channelList, ChannelEntity channel){
		this.mChannelList = channelList;
		this.mChannel = channel;
        if(channel != null){
            mLastAddChannel = channel;
        }
		
		// init selected channel according to channel list
		showSelectedChannel();
		// init view
		initData();
	}
	
    /**
     * Only this constructor inflates and wires the views; the other two delegate to it, so init
     * runs once per instance.
     */
    public ChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    
    public ChannelView(Context context) {
        this(context, null);
        mContext = context;
        
    }

    public ChannelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }
	
	/**
	 * Inflates the layout into this view itself, then loads animations and listeners, which need
	 * the grid found here.
	 */
	private void init(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_channelview,
                this, true);
        mChannelListScrollView = (ScrollView) view.findViewById(R.id.sv_read_channel);
        mSelectedChannelGridView = (DynamicGridView) view.findViewById(R.id.grid_read_channel);
        initAnimation();
        setListener();
	}
	
	/**
	 * The expand animation leaves the panel visible and the collapse animation leaves it
	 * invisible; the push up/down pair animates the two title flipper children.
	 */
	private void initAnimation() {
		mExpandAnimation = AnimationUtils.loadAnimation(mContext, R.anim.read_channel_expand);
		mExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                ChannelView.this.setVisibility(View.VISIBLE);
			}
		});
		mCollapseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.read_channel_collapse);
		mCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                ChannelView.this.setVisibility(View.INVISIBLE);
			}
		});

        animationUp = AnimationUtils.loadAnimation(mContext,R.anim.read_channel_push_up);
        animationDown = AnimationUtils.loadAnimation(mContext,R.anim.read_channel_push_down);

	}
	
	private void setListener() {

        // Outside edit mode a long-press enters it: flips the title, relabels the button and shows
        // close icons; returning false leaves the long-press unconsumed.
        mSelectedChannelGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isEdit){
                    startChannelTitleAnimation();
                    mSortDeleteBtn.setText(getResources().getString(R.string.complete));
                    showAllItemCloseIcon();
                }
                return false;
            }
        });
		
		
        // Taps act only outside edit mode; the analytics event is sent only for a position inside
        // the adapter.
        mSelectedChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
        	@Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
        		if (!isEdit){
                    if ((position >= 0) && (position < mEditAdapter.getCount())){
                        AnalyticsHelper.onEventWithValue("home_channel_select_ready_ad", "channel_name", ((ChannelEntity) mEditAdapter.getItem(position)).getName());
                    }
        			handleSelectedChannelItemClickEvent(position);
        		}
            }
        });
	}
	

	
	
	/**
	 * Clears every pinned flag, then pins mChannel and the list element equal to it; if mChannel
	 * is not in the list, no list element ends up pinned. Example: list [A, B, C] with channel B
	 * pins only B.
	 */
	private void showSelectedChannel(){
		for(int i=0; i<mChannelList.size(); i++){
			mChannelList.get(i).setPinned(false);
		}
		if(mChannel != null){
			mChannel.setPinned(true);
			int position = mChannelList.indexOf(mChannel);
			if(mChannelList.contains(mChannel)){
				mChannelList.get(position).setPinned(true);
			}
		}
	}
	
	/**
	 * A new adapter is created on each setData, so close listeners are registered again on it.
	 */
	private void initData(){
		mEditAdapter = new ChannelDynamicAdapter(mContext, mChannelList, CHANNEL_COLUMN_NUM);
		mSelectedChannelGridView.setAdapter(mEditAdapter);
        setGridViewListener();
	}

    private void setGridViewListener(){
        // Each time an item view is bound, its close area gets a click handler that captures that
        // bind's position and view.
        mEditAdapter.setAdapterItemListListener(new ChannelDynamicAdapter.AdapterItemListener() {
            @Override
            public void onItemBound(final int position, final View view) {
                    SLinearLayout closeLayout = ((SLinearLayout) view.findViewById(R.id.ll_read_channel_item_close));
                    closeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onClick(View v) {
                            // Holding the ChannelView lock, the same one frozenEditStatus takes,
                            // makes the frozen check and the start of the removal one step; a
                            // close click acts only in edit mode, for an index in range, an
                            // editable item, and while no removal animation runs.
                            synchronized (ChannelView.this){
                                if(isEdit) {
                                    if (position < mEditAdapter.getItems().size() && position >= 0
                                            && isFrozen == false
                                            && ((ChannelEntity) mEditAdapter.getItem(position)).isEditable()) {
                                        STextView textView = (STextView) view.findViewById(R.id.tv_read_channel_item_more);
                                        // Removing the pinned channel moves the pin to the first
                                        // other channel and makes that the current channel, so collapsing still
                                        // finds a pinned one. The text colour is reset because
                                        // this item view will be reused for another entity.
                                        if (((ChannelEntity) mEditAdapter.getItem(position)).isPinned()) {
                                            textView.setTextColor(getResources().getColor(R.color.text_333333));
                                            // The pin moves to index 1 when the first item is
                                            // removed, otherwise to index 0. Example: removing
                                            // pinned index 0 of three items pins index 1; removing
                                            // pinned index 2 pins index 0; with a single item next
                                            // is 0, the removed item itself.
                                            int next = (position == 0 && mEditAdapter.getItems().size() > 1) ? 1 : 0;
                                            resetCurrentShowItem(next);
                                            mChannel = (ChannelEntity) mEditAdapter.getItem(next);
                                        }
                                        removeChannel(position, view);
                                    }
                                }
                            }
                        }
                    });
            }
        });
    }

    /**
     * Clears every pin, then pins the given index, which must be within the adapter's items; the
     * cast requires the adapter to return an ArrayList.
     */
    private void resetCurrentShowItem(int position){
        if(mEditAdapter != null) {
            ArrayList items = (ArrayList)mEditAdapter.getItems();
            for (int i = 0; i < items.size(); i++)
                ((ChannelEntity) items.get(i)).setPinned(false);
            ((ChannelEntity) items.get(position)).setPinned(true);
        }
    }

    /**
     * A tap pins the tapped channel, refreshes the grid so the highlight moves, then collapses the
     * curtain.
     */
    public void handleSelectedChannelItemClickEvent(int position){
        resetCurrentShowItem(position);
        mEditAdapter.notifyDataSetChanged();
        collapse();
    }

	/**
	 * 删除频道
	 * @param position 被删除的索引
	 * @param view	正在执行删除动画的子view
	 */
	private void removeChannel(final int position, final View view) {
        SogouLog.debug("lxn","isfrozen = true");
        frozenEditStatus(true);
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.read_channel_remove);
		final ChannelEntity channel = (ChannelEntity) mEditAdapter.getItem(position);
        ReadDataManager.getInstance().addPendingItem(channel);
        String channelName = channel.getName();
        if(isEdit && (channel == null || channel.isEditable() == false)){        //如果被点击的channel是锁定，拦截掉
            return;
        }

        AnalyticsHelper.onEventWithValue("home_channel_select_delete", "channel_name", channel.getName());


        if(mLastAddChannel != null && channel.getName().equals(mLastAddChannel.getName())){            // the removed channel was the last added one: fall back to the current channel
            mLastAddChannel = mChannel;
        }
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The entity is marked hot only for the length of the removal animation.
				channel.setHot(true);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			@SuppressLint("ResourceAsColor")
			public void onAnimationEnd(Animation animation) {
				// Removes the entity, clears its hot, selected and pinned flags, then unfreezes so
				// the next close click can proceed.
				mEditAdapter.remove(channel);
                channel.setHot(false);
                channel.setSelected(false);
                channel.setPinned(false);
                SogouLog.debug("lxn","isfrozen = false");
                frozenEditStatus(false);
                mEditAdapter.notifyDataSetChanged();
			}
		});
		view.startAnimation(animation);

        // The deletion is sent to the data service while the animation plays; both success and
        // failure are ignored.
        Services.getDataService().submitHobby(mContext,2, channelName, new ResultCallback<Void>(){
            @Override
            public void onSuccess(Void o) {
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
            }
        });

	}

    /**
     * Synchronized on the same lock as the close handler, so a change to the flag cannot
     * interleave with its check.
     */
    synchronized private void frozenEditStatus(boolean isFrozen){
        this.isFrozen = isFrozen;
    }
	
	/**
	 * set all item show delete btn
	 */
	private void showAllItemCloseIcon() {
		isEdit = true;
        if(mEditAdapter != null) {
            mEditAdapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * set all item hide delete btn
	 */
	private void dissmissAllItemCloseIcon() {
		isEdit = false;
        if(mEditAdapter != null) {
            mEditAdapter.notifyDataSetChanged();
        }
	}

    /***
     * 获取当前显示的频道
     */
    private ChannelEntity getCurrentShowingChannel(){
        // Returns the first pinned item, or null when there is no adapter, no items or no pin.
        if(mEditAdapter != null && mEditAdapter.getItems() != null) {
            for (int i = 0; i < mEditAdapter.getItems().size(); i++){
                ChannelEntity entity = (ChannelEntity) ((ArrayList)(mEditAdapter.getItems())).get(i);
                if(entity.isPinned() == true)
                    return entity;
            }
        }
        return null;
    }

    //set channelView status listener to call back when status was changed
    public void setChannelViewStatusChangeListener(ChannelViewStatusListener listener){
        onChannelViewStatusChangeListener = listener;
    }

    //获取顶层的channel 的编辑按钮
    public void setChannelTopBar(SLinearLayout parent){
        // Finds the edit button and a flipper layout whose first two children are animated on
        // every mode change; both must exist in the given parent.
        mSortDeleteBtn = (STextView)parent.findViewById(R.id.tv_read_list_channel_delete_btn);
        mStatusFlipperLayout =(SLinearLayout)parent.findViewById(R.id.ll_read_list_flipper);
        
		mSortDeleteBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Handles press and release itself: on press the pressed style follows the current
				// mode, on release the mode toggles; returning true consumes every event.
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (isEdit) {
						mSortDeleteBtn.setBackgroundResource(R.drawable.home_channel_sort_button01);
						mSortDeleteBtn.setTextColor(mContext.getResources().getColor(R.color.text_45b97c));
					} else {
						mSortDeleteBtn.setTextColor(mContext.getResources().getColor(R.color.white));
						mSortDeleteBtn.setBackgroundResource(R.drawable.home_channel_sort_button02);
					}
				} else if (action == MotionEvent.ACTION_UP) {
			        // Runs before isEdit flips, so entering edit mode plays the up animation and
			        // leaving plays the down animation.
			        startChannelTitleAnimation();
					if (isEdit){
						mSortDeleteBtn.setText(getResources().getString(R.string.edit));
						dissmissAllItemCloseIcon();
						// Overwrites the label set two lines earlier, so the visible text is
						// read_channel_delete; the other branch likewise ends on complete_string.
						mSortDeleteBtn.setText(mContext.getString(R.string.read_channel_delete));
						mSortDeleteBtn.setBackgroundResource(R.drawable.home_channel_sort_button01);
						mSortDeleteBtn.setTextColor(getResources().getColor(R.color.text_45b97c));
					} else {
						mSortDeleteBtn.setText(getResources().getString(R.string.complete));
						showAllItemCloseIcon();
						mSortDeleteBtn.setText(mContext.getString(R.string.complete_string));
						mSortDeleteBtn.setTextColor(getResources().getColor(R.color.text_ffffff));
						mSortDeleteBtn.setBackgroundResource(R.drawable.home_channel_sort_button02);
                        AnalyticsHelper.onEvent("home_channel_select_sort_delete");
					}
					
				}
				return true;
			}
		});
	    
    }

		/**
		 * Leaves edit mode with the down animation if active, and always unfreezes removals.
		 */
		public void reset() {
			if (isEdit){
				mSortDeleteBtn.setText(getResources().getString(R.string.edit));
				dissmissAllItemCloseIcon();
				mSortDeleteBtn.setText(mContext.getString(R.string.read_channel_delete));
				mStatusFlipperLayout.getChildAt(0).startAnimation(animationDown);
				mStatusFlipperLayout.getChildAt(1).startAnimation(animationDown);

			}
            SogouLog.debug("lxn", "isfrozen = " + isFrozen);
            frozenEditStatus(false);
		}

    /**
     * Chooses the direction from the current isEdit, so callers run it before changing the mode;
     * it also unfreezes removals.
     */
    private void startChannelTitleAnimation() {

        if(isEdit == false){
            mStatusFlipperLayout.getChildAt(0).startAnimation(animationUp);
            mStatusFlipperLayout.getChildAt(1).startAnimation(animationUp);
        }else{
            mStatusFlipperLayout.getChildAt(0).startAnimation(animationDown);
            mStatusFlipperLayout.getChildAt(1).startAnimation(animationDown);
        }
        SogouLog.debug("lxn","isfrozen = " + isFrozen);
        frozenEditStatus(false);
    }

    /**
     * Last added channel: taken from setData's non-null channel and reset to mChannel when that
     * channel is removed.
     */
    private ChannelEntity mLastAddChannel;


    /**
     * Notifies the listener, then scrolls to the top so each expand starts at the first row.
     */
    @Override
    protected void expandCondition() {
        if(onChannelViewStatusChangeListener != null){
            onChannelViewStatusChangeListener.onExpand();
        }

        if(mChannelListScrollView != null){
            mChannelListScrollView.scrollTo(0,0);
        }
    }

    @Override
    protected void collapseCondition(){
        closeChannelView();
        if(onChannelViewStatusChangeListener != null){
            onChannelViewStatusChangeListener.onCollapse();
        }
    }
    /***
     * 帽子折叠时的处理事件
     */
    private void closeChannelView(){
        ChannelEntity showingChannel = getCurrentShowingChannel();
        if(showingChannel != null){
            ReadDataManager.getInstance().setItems(mEditAdapter.getItems());
            if(isEdit) {
                dissmissAllItemCloseIcon();
            }
            if(mSortDeleteBtn != null)
                mSortDeleteBtn.setText(mContext.getString(R.string.read_channel_delete));

            if(onChannelViewStatusChangeListener != null){
                onChannelViewStatusChangeListener.onChannelChanged(showingChannel, isEditListChanged());
            }
        }
    }



    /**
     * A size difference counts as a change; otherwise names are compared in order, so a reorder
     * counts too. Example: [A, B, C] against [A, C, B] returns true at index 1.
     */
    private boolean isEditListChanged(){
        if(mEditAdapter.getItems().size() != mChannelList.size()) return true;
        for(int i = 0; i < mChannelList.size(); i++){
            if(((ChannelEntity) mEditAdapter.getItems().get(i)).getName().equals(mChannelList.get(i).getName()) == false){
                return true;
            }
        }
        return false;
    }


    /**
     * Receives panel events; on collapse onChannelChanged comes before onCollapse.
     */
    public static interface ChannelViewStatusListener{

        public void onExpand();
        public void onChannelChanged(ChannelEntity channelEntity, boolean isChannelListChanged);
        public void onCollapse();
    }
}
