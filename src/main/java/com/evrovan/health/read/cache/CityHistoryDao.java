/*
 * Keeps a short history of recently chosen cities in a SQLite table, capped at maxCityHistory
 * rows. recordChosenCity calls hasCity to decide between two paths. For a known city it refreshes
 * only the choice time. For a new city it first calls getCityCount and, at the cap,
 * removeOldestCity, then inserts. getChosenCities reads the rows back newest first. Choice times
 * are stored as text of millisecond counts, so ordering compares strings, which matches numeric
 * order while the digit counts are equal.
 */
package com.evrovan.health.read.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.read.entity.CityEntity;

import java.util.ArrayList;

public class CityHistoryDao {
    private static final String TABLE_NAME = "usually_choosed_city";
    /**
     * Cap on stored cities: once the row count reaches this, each new city evicts the one with the
     * oldest choice time, so with 3 rows a fourth city still leaves 3.
     */
    private static int maxCityHistory = 3;


    private static final String CITY_ID = "cityId";
    private static final String CITY_NAME = "cityName";
    private static final String CITY_PROVINCE = "cityProvince";
    private static final String CHOOSED_TIME = "choosedTime";

    /**
     * The autoincrement _id column gives removeOldestCity a unique key to delete by, since cityId
     * carries no uniqueness constraint.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(CITY_ID).append(" INTEGER ,");
        sb.append(CITY_NAME).append(" TEXT ,");
        sb.append(CITY_PROVINCE).append(" TEXT ,");
        // 毫秒数的文本
        sb.append(CHOOSED_TIME).append(" TEXT");
        sb.append(")");
        return sb.toString();
    }

    /**
     * 获取保存历史城市的数量；
     */
    public static int getCityCount() {
        Cursor c = null;
        int number = 0;
        try {
            // Only the row count matters, so a single column is fetched; any exception makes the
            // method report 0.
            String[] cols = new String[]{CITY_ID};
            c = AppDatabase.getSession().query(TABLE_NAME, cols, null, null, null, null, null);
            if (c != null) {
                number = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e1) {
            }
        }
        return number;
    }

    /**
     * 判断当前城市是否已经是常用城市。
     */
    public static boolean hasCity(int cityId) {
        Cursor c = null;
        try {
            // The id is passed as a string argument; a query exception is printed and the method
            // falls through to false.
            c = AppDatabase.getSession().query(TABLE_NAME, null, CITY_ID + "=?", new String[]{cityId + ""}, null, null, null);
            if (c.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * 获取最新选择的常用城市；
     */
    public static ArrayList<CityEntity> getChosenCities() {
        String[] cols = new String[]{CITY_ID, CITY_NAME, CITY_PROVINCE, CHOOSED_TIME};
        Cursor c = null;
        ArrayList<CityEntity> cities = null;
        try {
            // Rows come newest first; the list is null only when the query fails or returns no
            // cursor, and empty when the table has no rows.
            c = AppDatabase.getSession().query(TABLE_NAME, cols, null, null, null, null, "choosedTime DESC");
            if (c != null) {
                cities = new ArrayList<CityEntity>();
                if (c.moveToFirst()) {
                    int id;
                    String cityName;
                    String province;
                    do {
                        id = c.getInt(c.getColumnIndex(CITY_ID));
                        cityName = c.getString(c.getColumnIndex(CITY_NAME));
                        province = c.getString(c.getColumnIndex(CITY_PROVINCE));
                        // CityEntity takes the province before the city name, the reverse of the
                        // column reads above.
                        cities.add(new CityEntity(id, province, cityName));
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return cities;
    }

    /**
     * Returns false for null input; for a city already stored, only choosedTime is updated, so its
     * stored name and province stay as first recorded.
     */
    public static boolean recordChosenCity(CityEntity cityInfo) {
        boolean b = false;
        if (cityInfo != null) {
            if (hasCity(cityInfo.getId())) {
                ContentValues values = new ContentValues();
                values.put(CHOOSED_TIME, System.currentTimeMillis() + "");
                String[] whereArgs = {String.valueOf(cityInfo.getId())};
                b = AppDatabase.getInstance().updateRows(TABLE_NAME, values, CITY_ID + " =? ", whereArgs);
            } else {
                if (getCityCount() >= maxCityHistory) {
                    CityHistoryDao.removeOldestCity();
                }
                ContentValues values = new ContentValues();
                values.put(CITY_ID, cityInfo.getId());
                values.put(CITY_NAME, cityInfo.getCity());
                values.put(CITY_PROVINCE, cityInfo.getProvince());
                values.put(CHOOSED_TIME, System.currentTimeMillis() + "");
                b = AppDatabase.getInstance().insertRow(TABLE_NAME, values);
            }
        }
        return b;
    }

    private static boolean removeOldestCity() {
        boolean b = false;
        try {
            // The subquery selects the one row with the smallest choosedTime (offset 0, count 1),
            // and only that row is deleted.
            String sql = "delete from usually_choosed_city where " +
                    "_id in (select _id " +
                    "from usually_choosed_city " +
                    "order by choosedTime " +
                    "limit 0,1)";
            AppDatabase.getSession().execSql(sql);
            b = true;
        } catch (Exception e) {
            e.printStackTrace();
            b = false;
        }
        return b;
    }
}
