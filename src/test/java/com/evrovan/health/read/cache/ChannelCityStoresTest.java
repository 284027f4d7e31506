package com.evrovan.health.read.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.CityEntity;
import com.evrovan.health.testing.FreshDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel table as the discovery page, the channel bar and the channel panel use it, and the
 * recent cities of the city screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelCityStoresTest {

    @Before
    public void setUp() {
        FreshDatabase.open();
    }

    @Test
    public void channelsKeepSelectionOrderAndNewTips() throws Exception {
        // the discovery list as the server sends it
        ChannelDao.saveAll(serverChannels());
        assertEquals(3, ChannelDao.getDragEnableChannels().size());
        assertEquals(1, ChannelDao.getUndraggableChannels().get(0).getChannelId());
        assertEquals(3, ChannelDao.getSelectedCount());
        assertEquals(0, ChannelDao.getSelectState("6"));
        assertEquals("减肥", ChannelDao.getChannelById(6).getName());

        // the bar's order, written the way ReadDataManager.saveItems writes it
        writeOrder(ChannelDao.getSelectedChannels(), 1, 5, 7);
        assertEquals(Arrays.asList(1, 5, 7), ids(ChannelDao.getSelectedChannels()));
        writeOrder(ChannelDao.getSelectedChannels(), 1, 7, 5);
        assertEquals(Arrays.asList(1, 7, 5), ids(ChannelDao.getSelectedChannels()));

        // subscribed on the discovery page: it goes first among the movable ones, with its tip dot
        assertEquals(2, ChannelDao.updateSelected(ChannelDao.getChannelById(6), true));
        List<ChannelEntity> selected = ChannelDao.getSelectedChannels();
        assertEquals(Arrays.asList(1, 6, 7, 5), ids(selected));
        assertEquals(1, selected.get(1).getSortOrder());
        // the bar clears the tip once the channel is focused
        selected.get(1).setSortOrder(2);
        ChannelDao.updateShowTips(selected.get(1));
        assertEquals(2, ChannelDao.getSelectedChannels().get(1).getSortOrder());

        // removed in the channel panel
        ChannelDao.updateSelected(ChannelDao.getChannelById(5), false);
        assertEquals(0, ChannelDao.getSelectState("5"));
        assertEquals(Arrays.asList(1, 6, 7), ids(ChannelDao.getSelectedChannels()));

        // a later discovery refresh keeps the local choices (DiscoveryFragment.onPostSuccess)
        ArrayList<ChannelEntity> remote = serverChannels();
        for (ChannelEntity r : remote) {
            for (ChannelEntity local : ChannelDao.getDragEnableChannels()) {
                if (r.getChannelId() == local.getChannelId()) {
                    r.setSortOrder(local.getSortOrder());
                    r.setSelected(local.isSelected());
                    r.setCount(local.getCount());
                }
            }
        }
        ChannelDao.saveAll(remote);
        assertEquals(Arrays.asList(1, 6, 7), ids(ChannelDao.getSelectedChannels()));
    }

    @Test
    public void recentCitiesKeepTheLastThreeNewestFirst() throws Exception {
        // The DAO stamps rows with the JVM's wall clock, which Robolectric's SystemClock does not move.
        for (CityEntity city : new CityEntity[]{city(1, "北京"), city(2, "上海"), city(3, "广州")}) {
            assertTrue(CityHistoryDao.recordChosenCity(city));
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("广州", "上海", "北京"), names(CityHistoryDao.getChosenCities()));

        CityHistoryDao.recordChosenCity(city(4, "深圳"));
        Thread.sleep(5);
        assertEquals(Arrays.asList("深圳", "广州", "上海"), names(CityHistoryDao.getChosenCities()));
        assertFalse(CityHistoryDao.hasCity(1));

        // choosing a recent city again moves it to the front
        CityHistoryDao.recordChosenCity(city(2, "上海"));
        assertEquals(Arrays.asList("上海", "深圳", "广州"), names(CityHistoryDao.getChosenCities()));
        assertEquals(3, CityHistoryDao.getCityCount());
    }

    private static ArrayList<ChannelEntity> serverChannels() throws Exception {
        ArrayList<ChannelEntity> list = new ArrayList<ChannelEntity>();
        list.add(channel(1, "推荐", 1, 0));
        list.add(channel(5, "养生", 1, 1));
        list.add(channel(6, "减肥", 0, 1));
        list.add(channel(7, "育儿", 1, 1));
        return list;
    }

    private static ChannelEntity channel(int id, String name, int selected, int editable) throws Exception {
        return ChannelEntity.PARSER.parse(new JSONObject().put("id", id).put("subid", 0).put("name", name)
                .put("selected", selected).put("editable", editable).put("type", "1").put("group_id", 1)
                .put("group_name", "健康").put("subscribe_num", "100"));
    }

    /** Fixed channels count down from MAX_VALUE, movable ones get the number of entries after them. */
    private static void writeOrder(List<ChannelEntity> stored, int... order) {
        ArrayList<ChannelEntity> items = new ArrayList<ChannelEntity>();
        for (int id : order) {
            for (ChannelEntity c : stored) {
                if (c.getChannelId() == id) {
                    items.add(c);
                }
            }
        }
        int count = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setCount(items.get(i).isEditable() ? items.size() - (i + 1) : count--);
            items.get(i).setSelected(true);
        }
        ChannelDao.updateIndexes(items);
    }

    private static List<Integer> ids(List<ChannelEntity> channels) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ChannelEntity c : channels) {
            ids.add(c.getChannelId());
        }
        return ids;
    }

    private static CityEntity city(int id, String name) {
        return new CityEntity(id, "省" + id, name);
    }

    private static List<String> names(List<CityEntity> cities) {
        List<String> names = new ArrayList<String>();
        for (CityEntity c : cities) {
            names.add(c.getCity());
        }
        return names;
    }
}
