/*
 * Holds a city with its id, province, city name and pinyin, and converts it to and from JSON under
 * the keys "id", "prov", "city" and "cityPY". CityParser accepts either that flat form or a
 * wrapper whose "location" object holds the fields. toJson always writes the flat form.
 */
package com.evrovan.health.read.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class CityEntity implements com.taltevel.common.json.JsonEntity, Serializable {
	private int id;
	private String province;
	private String city;
	private String cityPinyin;
	public static final CityParser PARSER = new CityParser();

	public CityEntity(int id, String province, String city) {
		// Pinyin starts null here, whereas the parser always sets it to at least an empty string.
		this(id, province, city, null);
	}

	public CityEntity(int id, String province, String city, String cityPinyin) {
		this.id = id;
		this.province = province;
		this.city = city;
		this.cityPinyin = cityPinyin;
	}

	@Override
	public JSONObject toJson() {
        // A failing put is only logged, and the object is returned with whatever keys were added
        // before the failure.
        JSONObject obj=new JSONObject();
		try {
			obj.put("id", id);
			obj.put("prov", province);
			obj.put("city", city);
			obj.put("cityPY", cityPinyin);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return obj;
	}

	@Override
	public String toString() {
		return "CityEntity [id=" + id + ",province=" + province + ",city=" + city + "]";
	}

	public int getId() {
		return id;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityPinyin() {
		return cityPinyin;
	}

	public static class CityParser implements Parser {
		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		public CityEntity parse(JSONObject json) {
			CityEntity item;
			if (json == null) return null;

			int id;
			String province;
			String city;
			String cityPinyin = "";
			// In the wrapped form the pinyin is not read, so it stays empty. Any outer id, prov or
			// city beside "location" is ignored.
			if (json.has("location")) {
				json = json.optJSONObject("location");
				id = json.optInt("id");
				province = json.optString("prov");
				city = json.optString("city");
			} else {
				id = json.optInt("id");
				province = json.optString("prov");
				city = json.optString("city");
				cityPinyin = json.optString("cityPY");
			}
			item = new CityEntity(id, province, city, cityPinyin);
			return item;
		}
	}

}
