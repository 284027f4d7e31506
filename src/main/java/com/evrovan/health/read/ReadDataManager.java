/*
 * Holds the shared, in-memory channel order and each channel's article list, plus flags that
 * screens set and read. updateItem inserts or removes channels in the order. isListChanged
 * compares a list with the selected entries of another. saveItems writes the final order and
 * selection through ChannelDao on a LocalAsync task. The getters hand out the live lists rather
 * than copies, so edits by callers change this shared state. Nothing is synchronized, yet
 * saveItems reads items and pendingItems from the background task.
 */
package com.evrovan.health.read;

import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 单例对象，保存频道列表及各频道的数据
 *
 */
public class ReadDataManager {

	/**
	 * Created lazily by getInstance without locking.
	 */
	private static ReadDataManager instance;

	/**
	 * Current channel order. setItems can make it null. indexOf, getItem, updateItem and
	 * containsItem check for that. findItem needs it non-null with at least one entry, and
	 * saveItems needs it non-null.
	 */
	private List<ChannelEntity> items = new ArrayList<ChannelEntity>();

    private List<ChannelEntity> cachedItems = new ArrayList<ChannelEntity>();

	/**
	 * Channels that saveItems unselects through ChannelDao.updateSelected. saveItems saves every entry but
	 * does not empty this list.
	 */
	private ArrayList<ChannelEntity> pendingItems = new ArrayList<ChannelEntity>();

	/**
	 * One article list per key. putStreams replaces any earlier list under the same key, and
	 * clearAll empties the map.
	 */
	private final HashMap<String, List<ReadItem>> streamMap = new HashMap<String, List<ReadItem>>();


    private ArrayList<ChannelEntity> selectedItems = new ArrayList<ChannelEntity>();

    private boolean changed;

    private boolean refreshing = false;
    private boolean finished = false;
    /**
     * Stays -1 until setCurrentIndex is called.
     */
    private int currentIndex = -1;

    public static ReadDataManager getInstance() {
        if (instance == null)
            instance = new ReadDataManager();
        return instance;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setItems(List<ChannelEntity> items) {
        this.items = items;
    }

    public List<ChannelEntity> getCachedItems() {
        return cachedItems;
    }

    public void setCachedItems(ArrayList<ChannelEntity> cachedItems) {
        this.cachedItems = cachedItems;
    }

    public List<ChannelEntity> getItems() {
        return items;
    }

    public List<ChannelEntity> getPendingItems() {
        return pendingItems;
    }

    public void addPendingItem(ChannelEntity item) {
        pendingItems.add(item);
    }

	/**
	 * Matching uses isSameChannel, not equals, and returns the first match. A null channel, a null
	 * list or no match gives -1.
	 */
	public int indexOf(ChannelEntity channel) {
		if(channel == null)
			return -1;
		
		if(items == null)
			return -1;
		
		for(int i=0, N=items.size(); i<N; i++){
			if(items.get(i).isSameChannel(channel)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * An out-of-range index, or a null or empty list, gives null instead of throwing.
	 */
	public ChannelEntity getItem(int index) {
		if(items == null || items.isEmpty()){
			return null;
		} else if(index >=0 && index < items.size()){
			return items.get(index);
		} else {
			return null;
		}
	}

    /**
     * A null or unmatched channel falls back to the first entry, so this never returns null from a
     * non-empty list.
     */
    public ChannelEntity findItem(ChannelEntity channel) {
        if (channel == null) {
            return items.get(0);
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSameChannel(channel))
                    return items.get(i);
            }
            return items.get(0);
        }
    }
	
	/**
	 * When adding, index is used only as the count of an editable channel. When removing, it is
	 * unused.
	 */
	public void updateItem(ChannelEntity channel, int index, boolean isAdded) {
		if(channel == null || items == null)
			return;
		
		if (isAdded) {
			boolean notAdd = true;
			// 插入到第一个可编辑频道之前，没有则追加到末尾
			for (int i = 0; i < items.size(); i++) {
				ChannelEntity item = items.get(i);
				// New channels go in front of the first editable (or null) entry, so fixed
				// channels stay ahead. For example, with [A fixed, B fixed, C editable] the new
				// channel lands at position 2, before C.
				if (item == null || item.isEditable()) {
					notAdd = false;
					channel.setSelected(true);
					if(channel.isEditable()){
						channel.setCount(index);
					}
					channel.setSortOrder(1);
					items.add(i, channel);
					break;
				}
			}
			// No editable entry exists, so the channel is appended after all fixed ones with the
			// same settings.
			if (notAdd) {
				channel.setSelected(true);
				if(channel.isEditable()){
					channel.setCount(index);
				}
				channel.setSortOrder(1);
				items.add(channel);
			}
		} else {
			// Only the first matching entry is removed. The immediate break is required, because
			// continuing a for-each after remove would throw ConcurrentModificationException.
			for(ChannelEntity item : items){
				if(item != null && channel.isSameChannel(item)){
					items.remove(item);
					break;
				}
			}
		}
		
	}

	/**
	 * Same matching rule as indexOf, but null entries in the list are skipped instead of being
	 * passed to isSameChannel.
	 */
	public boolean containsItem(ChannelEntity item) {
		if(item == null)
			return false;
		
		if(items != null && items.size() > 0){
			for(ChannelEntity channel : items){
				if(channel != null && item.isSameChannel(channel)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compares a with the selected entries of b, position by position. An empty b always gives
	 * false, even when a has entries. An empty a with a non-empty b gives true. For example,
	 * a=[X,Y] and b=[X selected, Z unselected, Y selected] filters to [X,Y] and returns false.
	 */
	public boolean isListChanged(List<ChannelEntity> a, ArrayList<ChannelEntity> b) {
		
		if(CollectionUtils.isEmpty(b))
			return false;
		
		if(CollectionUtils.isEmpty(a))
			return true;
		
		ArrayList<ChannelEntity> items2 = new ArrayList<ChannelEntity>();
		for(ChannelEntity entity : b){
			if (entity.isSelected()) {
				items2.add(entity);
			}
		}
		
		if(a.size() == items2.size()){
			
			for(int i=0, N = a.size(); i<N; i++){
				ChannelEntity entity1 = a.get(i);
				ChannelEntity entity2 = items2.get(i);
				
				if(!entity1.isSameChannel(entity2)){
					return true;
				} else {
					// A renamed channel counts as a change. entity1 must have a non-null name.
					if(!entity1.getName().equals(entity2.getName())){
						return true;
					}
					// Every entry of items2 is selected, so this is true whenever entity1 is
					// unselected.
					if(entity1.isSelected() != entity2.isSelected())
						return true;
				}
			}
			
		} else {
			return true;
		}
		
		return false;
	}

	public void saveItems() {
	
		// The task reads items when it runs, not when saveItems is called, so changes made in
		// between are included.
		LocalAsync.execute(new Runnable() {
			
			@Override
			public void run() {
				// Pending channels are unselected before the index pass, which then marks
				// everything still in items as selected.
				if(pendingItems != null && pendingItems.size() > 0){
					for(ChannelEntity entity : pendingItems){
						ChannelDao.updateSelected(entity, false);
					}
				}
				
				ArrayList<ChannelEntity> temps = new ArrayList<ChannelEntity>();
				// Fixed channels count down from Integer.MAX_VALUE, and editable ones get
				// size-(i+1), so counts fall with position. For example, [F,F,E,E,E] gets MAX,
				// MAX-1, 2, 1, 0.
				int count = Integer.MAX_VALUE;
				for(int i=0, N=getItems().size(); i<N; i++){
					ChannelEntity item = getItems().get(i);
					item.setPosition(i);
					if(item.isEditable()){
						item.setCount(getItems().size() - (i + 1));
					} else{
						item.setCount(count);
						count--;
					}
					item.setSelected(true);
					temps.add(item);
					
				}
				
				// All channels are written in one updateIndexes call after positions, counts and
				// selection are set.
				ChannelDao.updateIndexes(temps);
			}
		});
	}
	
	public void putStreams(String key, List<ReadItem> streams){
		streamMap.put(key, streams);
	}
	
	public List<ReadItem> getStreams(String key){
		return streamMap.get(key);
	}

	public ArrayList<ChannelEntity> getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(ArrayList<ChannelEntity> selectedItems) {
		this.selectedItems = selectedItems;
	}

    /**
     * Only the channel order and the article lists are emptied. cachedItems, pendingItems,
     * selectedItems, the flags and currentIndex are left as they are.
     */
    public void clearAll(){
        this.items.clear();
        this.streamMap.clear();
    }
}
