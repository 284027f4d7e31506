/*
 * Stores channel records in one SQLite table reached through the shared AppDatabase session, and
 * turns rows back into ChannelEntity objects. getCreateTableSql builds the table and addNewColumns
 * brings an older table up to the same columns. saveAll replaces every row in one transaction and
 * sets the isDragEnable flag to 1 or -1 and a starting iindex for each channel. updateSelected and
 * updateIndexes then change the selection and the iindex values, which getSelectedChannels reads
 * back highest first. The read methods catch their own exceptions and return an empty, null or
 * zero result instead of throwing.
 */
package com.evrovan.health.read.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.utils.SogouLog;

import java.util.ArrayList;

public class ChannelDao {
    static final String TABLE_NAME = "weixin_channel";
    static final String CHANNEL_ID = "channelId";
    static final String CHANNEL_SUBID = "channelSubid";
    static final String CHANNEL_NAME = "channelName";
    static final String CHANNEL_TYPE = "channelType";
    static final String CHANNEL_SELECT = "channelSelect";
    /**
     * Column for the ordering position: -1 means no position, and getSelectedChannels sorts on it
     * in descending order.
     */
    static final String IIINDEX = "iindex";
    /**
     * saveAll writes 1 for editable channels and -1 for the rest, so readers filter on those two
     * values rather than on 0.
     */
    static final String IS_DRAG_ENABLE = "isDragEnable";
    static final String IS_SHOW_TIPS = "isShowTips";
    static final String GROUP_ID = "groupId";
    static final String GROUP_NAME = "groupName";
    static final String SUBSCRIBE_NUM = "subscribeNum";

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so running the statement on a database that already has the
     * table changes nothing; the id columns and iindex default to -1 and the flag columns to 0.
     */
    public static String getCreateTableSql(){
        final StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(CHANNEL_ID).append(" INTEGER default -1 , ")
                .append(CHANNEL_SUBID).append(" INTEGER default -1 , ")
                .append(CHANNEL_NAME).append(" TEXT , ")
                .append(CHANNEL_TYPE).append(" TEXT , ")
                .append(CHANNEL_SELECT).append(" INTEGER default 0 , ")
                .append(IS_DRAG_ENABLE).append(" INTEGER default 0 , ")
                .append(IS_SHOW_TIPS).append(" INTEGER default 0 , ")
                .append(GROUP_ID).append(" INTEGER default 0 , ")
                .append(GROUP_NAME).append(" TEXT , ")
                .append(SUBSCRIBE_NUM).append(" TEXT , ")
                .append(IIINDEX).append(" INTEGER default -1").append(")");
        final String sql = buffer.toString();
        return sql;
    }

    /**
     * Each ALTER TABLE adds one of the four later columns and fails if that column already exists,
     * so this is only for a table that lacks all four. execSQL throws on the first failure, which
     * stops the remaining statements.
     */
    public static void addNewColumns(SQLiteDatabase db) {
        StringBuilder sb1 = new StringBuilder();
        sb1.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ").append(GROUP_ID).append(" INTEGER default -1");
        db.execSQL(sb1.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ").append(GROUP_NAME).append(" TEXT");
        db.execSQL(sb2.toString());

        StringBuilder sb3 = new StringBuilder();
        sb3.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ").append(SUBSCRIBE_NUM).append(" TEXT");
        db.execSQL(sb3.toString());

        StringBuilder sb4 = new StringBuilder();
        sb4.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ").append(IIINDEX).append(" INTEGER default -1");
        db.execSQL(sb4.toString());
    }

    /**
     * Returns rows whose isDragEnable is 1, in no set order because the query has no ORDER BY. The
     * result is never null: no rows or any exception gives an empty list.
     */
    public static ArrayList<ChannelEntity> getDragEnableChannels() {
        Cursor cursor = null;
        ArrayList<ChannelEntity> list = new ArrayList<ChannelEntity>();
        try {
            cursor = AppDatabase.getSession().query(TABLE_NAME, null,
                    IS_DRAG_ENABLE + "=1", null, null, null, null);
            // moveToFirst returns false on an empty result, so the loop is skipped and the list
            // stays empty.
            if (cursor != null && cursor.moveToFirst()) {
                final int highLightCount = cursor.getCount();
                // Runs once per row and advances the cursor at the end of each pass; every column
                // index is looked up by name for each row.
                for (int i = 0; i < highLightCount; i++) {
                    ChannelEntity channelEntity = new ChannelEntity
                            (cursor.getInt(cursor.getColumnIndex(CHANNEL_ID)),
                                    cursor.getInt(cursor.getColumnIndex(CHANNEL_SUBID)),
                                    cursor.getString(cursor.getColumnIndex(CHANNEL_NAME)),
                                    cursor.getInt(cursor.getColumnIndex(CHANNEL_SELECT)),
                                    cursor.getInt(cursor.getColumnIndex(IS_DRAG_ENABLE)),
                                    cursor.getString(cursor.getColumnIndex(CHANNEL_TYPE)),
                                    cursor.getInt(cursor.getColumnIndex(IS_SHOW_TIPS)),
                                    cursor.getInt(cursor.getColumnIndex(GROUP_ID)),
                                    cursor.getString(cursor.getColumnIndex(GROUP_NAME)),
                                    cursor.getString(cursor.getColumnIndex(SUBSCRIBE_NUM)),
                                    cursor.getInt(cursor.getColumnIndex(IIINDEX))
                            );
                    SogouLog.debug(channelEntity.toString());
                    list.add(channelEntity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed here on every path, including after a caught exception.
            if(cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns selected rows (channelSelect = 1) with the highest iindex first, so channels that
     * saveAll numbered down from Integer.MAX_VALUE come before the editable ones. The list is
     * created only after a first row is found, so no match or a failed query returns null.
     */
    public static ArrayList<ChannelEntity> getSelectedChannels() {
        Cursor cursor = null;
        ArrayList<ChannelEntity> list = null;
        try {
            cursor = AppDatabase.getSession().query(TABLE_NAME, null,
                    CHANNEL_SELECT + "=?",
                    new String[]{"1"},
                    null, null, IIINDEX + " desc");
            if (cursor != null && cursor.moveToFirst()) {
                final int highLightCount = cursor.getCount();
                list = new ArrayList<ChannelEntity>();
                for (int i = 0; i < highLightCount; i++) {
                    ChannelEntity channelEntity = new ChannelEntity
                            (cursor.getInt(cursor.getColumnIndex(CHANNEL_ID)),
                                    cursor.getInt(cursor.getColumnIndex(CHANNEL_SUBID)),
                                    cursor.getString(cursor.getColumnIndex(CHANNEL_NAME)),
                                    cursor.getInt(cursor.getColumnIndex(CHANNEL_SELECT)),
                                    cursor.getInt(cursor.getColumnIndex(IS_DRAG_ENABLE)),
                                    cursor.getString(cursor.getColumnIndex(CHANNEL_TYPE)),
                                    cursor.getInt(cursor.getColumnIndex(IS_SHOW_TIPS)),
                                    cursor.getInt(cursor.getColumnIndex(GROUP_ID)),
                                    cursor.getString(cursor.getColumnIndex(GROUP_NAME)),
                                    cursor.getString(cursor.getColumnIndex(SUBSCRIBE_NUM)),
                                    cursor.getInt(cursor.getColumnIndex(IIINDEX))
                            );
                    SogouLog.debug(channelEntity.toString());
                    list.add(channelEntity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Looks up one channel by channelId with an explicit column list and builds an entity from the
     * first matching row only. No match or any exception returns null, and the exception is
     * dropped without logging.
     */
    public static ChannelEntity getChannelById(int channelId) {
        final String[] projection = { CHANNEL_ID, CHANNEL_SUBID, CHANNEL_NAME,
                CHANNEL_SELECT, IS_DRAG_ENABLE, CHANNEL_TYPE,IS_SHOW_TIPS,
                GROUP_ID, GROUP_NAME, SUBSCRIBE_NUM, IIINDEX };
        final String[] selectionArgs = new String[] { channelId + "" };
        Cursor cursor = null;

        ChannelEntity entity = null;
        try {
            cursor = AppDatabase.getSession().query(TABLE_NAME,
                    projection,
                    CHANNEL_ID + " =?",
                    selectionArgs, null, null, null);
            // moveToNext moves from before the first row to the first row, so it reads the first
            // match even when several rows share the id.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                entity = new ChannelEntity
                        (cursor.getInt(cursor.getColumnIndex(CHANNEL_ID)),
                                cursor.getInt(cursor.getColumnIndex(CHANNEL_SUBID)),
                                cursor.getString(cursor.getColumnIndex(CHANNEL_NAME)),
                                cursor.getInt(cursor.getColumnIndex(CHANNEL_SELECT)),
                                cursor.getInt(cursor.getColumnIndex(IS_DRAG_ENABLE)),
                                cursor.getString(cursor.getColumnIndex(CHANNEL_TYPE)),
                                cursor.getInt(cursor.getColumnIndex(IS_SHOW_TIPS)),
                                cursor.getInt(cursor.getColumnIndex(GROUP_ID)),
                                cursor.getString(cursor.getColumnIndex(GROUP_NAME)),
                                cursor.getString(cursor.getColumnIndex(SUBSCRIBE_NUM)),
                                cursor.getInt(cursor.getColumnIndex(IIINDEX))
                        );
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * 返回选中频道的个数
     */
    public static int getSelectedCount() {
        // COUNT(*) always yields exactly one row, so the loop reads a single value; a failed query
        // leaves the count at 0.
        int count = 0;
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " +
                CHANNEL_SELECT + " =1";
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().rawQuery(
                    sql, null);
            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    while (cursor.moveToNext()) {
                        count = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns rows whose isDragEnable is -1, which saveAll writes for channels that are not
     * editable. As in getSelectedChannels, the list stays null when nothing matches or the query
     * fails.
     */
    public static ArrayList<ChannelEntity> getUndraggableChannels() {
        Cursor cursor = null;
        ArrayList<ChannelEntity> list = null;
        try {
            cursor = AppDatabase.getSession().query(TABLE_NAME, null,
                    IS_DRAG_ENABLE + "=?",
                    new String[]{"-1"},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int closurelessCount = cursor.getCount();
                list = new ArrayList<ChannelEntity>();
                for (int i = 0; i < closurelessCount; i++) {
                    ChannelEntity channelEntity = new ChannelEntity
                            (cursor.getInt(cursor.getColumnIndex(CHANNEL_ID)),
                                    cursor.getInt(cursor.getColumnIndex(CHANNEL_SUBID)),
                                    cursor.getString(cursor.getColumnIndex(CHANNEL_NAME)),
                                    cursor.getInt(cursor.getColumnIndex(CHANNEL_SELECT)),
                                    cursor.getInt(cursor.getColumnIndex(IS_DRAG_ENABLE)),
                                    cursor.getString(cursor.getColumnIndex(CHANNEL_TYPE)),
                                    cursor.getInt(cursor.getColumnIndex(IS_SHOW_TIPS)),
                                    cursor.getInt(cursor.getColumnIndex(GROUP_ID)),
                                    cursor.getString(cursor.getColumnIndex(GROUP_NAME)),
                                    cursor.getString(cursor.getColumnIndex(SUBSCRIBE_NUM)),
                                    cursor.getInt(cursor.getColumnIndex(IIINDEX))
                            );
                    SogouLog.debug(channelEntity.toString());
                    list.add(channelEntity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Sets the channel's selected flag. It returns -1 when the channel is deselected or when the
     * max lookup fails, and otherwise returns the new iindex. Selecting a channel places it after
     * every editable channel and sets isShowTips to 1.
     */
    public static int updateSelected(ChannelEntity channelEntity, boolean isSelected) {
        Cursor cursor = null;
        final ContentValues values = new ContentValues();
        // ContentValues stores the boolean, and SQLite keeps it as 1 or 0, which matches the = 1
        // filters used by the readers.
        values.put(CHANNEL_SELECT, isSelected);


        int index = -1;
        if (!isSelected) {
            // A deselected channel loses its position, so it drops below every positioned row in
            // the descending order.
            values.put(IIINDEX, -1);
        } else {
            // Only editable rows are looked at, so the Integer.MAX_VALUE-based indexes that
            // saveAll gives to other rows do not push this value out of range.
            String sql = "SELECT MAX(" + IIINDEX + ") FROM " +
                    TABLE_NAME + " WHERE " + IS_DRAG_ENABLE + " = 1";
            try {
                cursor = AppDatabase.getSession().rawQuery(   sql, null);
                if (cursor != null) {
                    if (cursor.getCount() == 1) {
                        int maxIndex = 0;
                        // For example, if the editable rows hold iindex 0 to 4, MAX returns 4 and
                        // the channel is given 5.
                        while (cursor.moveToNext()) {
                            maxIndex = cursor.getInt(0);
                        }
                        // the newly selected channel goes after the highest index in use
                        index = maxIndex + 1;
                        values.put(IIINDEX, index);
                        values.put(IS_SHOW_TIPS, 1);
                    }
                }
            } catch (Exception e) {

            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        // The update runs even if the max lookup failed, in which case only the selected flag is
        // written and iindex stays as it was.
        final String[] selectionArgs = new String[]{channelEntity.getChannelId() + ""};
        AppDatabase.getSession().update(TABLE_NAME, values, CHANNEL_ID + " =?",
                selectionArgs);
        return index;
    }

    /**
     * Writes each entity's getCount value as its iindex inside one transaction, so the new order
     * is stored for all channels or for none. Returns false if any update throws.
     */
    public static boolean updateIndexes(ArrayList<ChannelEntity> channelEntities) {
        AppDatabase.getSession().beginTransaction();
        try {
            for (ChannelEntity channelEntity : channelEntities) {
                final String[] selectionArgs = new String[]{channelEntity.getChannelId() + ""};
                final ContentValues values = new ContentValues();
                values.put(IIINDEX, channelEntity.getCount());
                AppDatabase.getInstance().updateRows(TABLE_NAME,
                                values, CHANNEL_ID + " =?", selectionArgs);
            }
            // The transaction is marked successful only after every row is updated, so
            // endTransaction commits only the complete set.
            AppDatabase.getSession().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // finally still runs after this return, ending the transaction without marking it
            // successful, so the updates are rolled back.
            return false;
        } finally {
            AppDatabase.getSession().endTransaction();
        }
        return true;
    }

    /**
     * Returns the channelSelect value of the matching row, or 0 when no row matches or the query
     * fails.
     */
    public static int getSelectState(String channelID) {
        final String[] projection = { CHANNEL_SELECT };
        final String[] selectionArgs = new String[] { channelID + "" };
        Cursor cursor = null;
        int state = 0;
        try {
            cursor = AppDatabase.getSession().query(TABLE_NAME,
                    projection,
                    CHANNEL_ID + " =?",
                    selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                state = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    /**
     * Writes getSortOrder into isShowTips, the same mapping saveAll uses when it inserts a row.
     */
    public static void updateShowTips(ChannelEntity channelEntity) {
        final ContentValues values = new ContentValues();
        values.put(IS_SHOW_TIPS, channelEntity.getSortOrder());
        final String[] selectionArgs = new String[]{channelEntity.getChannelId() + ""};
        AppDatabase.getSession().update(TABLE_NAME,
                values, CHANNEL_ID + " =?", selectionArgs);
    }

    /**
     * synchronized, so two full saves cannot interleave their clear and insert steps. Every
     * existing row is deleted and the given list is inserted inside one transaction. channelSubid
     * is not written, so new rows take its -1 default.
     */
    public static synchronized boolean saveAll(
            final ArrayList<ChannelEntity> weixinDiscoveryEntityList) {
        SogouLog.debug("saveAllDiscoveryList.");
        // Counter for channels that are not editable: each one takes the current value and lowers
        // it by one, so they keep their list order at the top of the iindex ordering.
        int unselectedId = Integer.MAX_VALUE;
        final ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        AppDatabase.getSession().beginTransaction();
        try {
            // The delete runs inside the open transaction, so a failure later in the save rolls it
            // back along with the inserts.
            clearAll();
            for (ChannelEntity weixinDiscoveryEntity : weixinDiscoveryEntityList) {
                ContentValues values = new ContentValues();
                values.put(CHANNEL_ID, weixinDiscoveryEntity.getChannelId());
                values.put(CHANNEL_NAME, weixinDiscoveryEntity.getName());
                values.put(CHANNEL_TYPE, weixinDiscoveryEntity.getType());
                values.put(CHANNEL_SELECT, weixinDiscoveryEntity.isSelected());
                // Stores 1 or -1 rather than 1 or 0, which is what getDragEnableChannels and
                // getUndraggableChannels filter on.
                values.put(IS_DRAG_ENABLE, weixinDiscoveryEntity.isEditable() == true ? 1 : -1);
                values.put(IS_SHOW_TIPS, weixinDiscoveryEntity.getSortOrder());
                values.put(GROUP_ID, weixinDiscoveryEntity.getGroupId());
                values.put(GROUP_NAME, weixinDiscoveryEntity.getGroupName());
                values.put(SUBSCRIBE_NUM, weixinDiscoveryEntity.getSubscribeNum());

                // For example, an editable channel with getCount 3 gets iindex 3, while the first
                // two channels that are not editable get 2147483647 and 2147483646.
                int index = weixinDiscoveryEntity.isEditable() ?
                        weixinDiscoveryEntity.getCount() : unselectedId--;
                values.put(IIINDEX, index);
                contentValues.add(values);
            }
            // All rows are inserted in one batch after the loop, so an exception while building
            // the values means nothing is inserted.
            AppDatabase.getInstance().insertRows(TABLE_NAME, contentValues);
            AppDatabase.getSession().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppDatabase.getSession().endTransaction();
        }
        return true;
    }

    /**
     * Passes no where clause, so every row of the table is deleted; saveAll calls this before
     * inserting.
     */
    public static boolean clearAll() {
        return AppDatabase.getInstance().deleteRows(TABLE_NAME, null, null);
    }
}
