/*
 * Holds the settings used to print one image. Every field first gets a default, and then any key
 * present in the JSON object overrides it. ImageUtils.printImage builds one instance per image and
 * passes its fields to PrinterHelper. Position, offset, resolution and copy count stay strings
 * because they are handed to the printer calls as strings.
 */
package cn.sylazo.printermanager;

import com.alibaba.fastjson.JSONObject;

public class ImageOptions {
	public String x;
	public String y;
	public int width;
	public int algType;
	public int light;
	public boolean isRotate;
	public String offset;
	public String horizontal;
	public String vertical;
	public String qty;

	/**
	 * A null object leaves every field at its default. Otherwise only keys that are present are
	 * read, so a partial object such as {"qty":"2"} changes just the copy count.
	 */
	public ImageOptions(JSONObject imgOptionsJSON){
		this.x = "0";
		this.y = "0";
		this.width = 832;
		this.algType = 1;
		this.light = 0;
		this.isRotate = false;
		this.offset = "0";
		this.horizontal = "300";
		this.vertical = "300";
		this.qty = "1";

		if (imgOptionsJSON == null) return;

		//位置
		if (imgOptionsJSON.containsKey("x"))
			this.x = imgOptionsJSON.getString("x");

		if (imgOptionsJSON.containsKey("y"))
			this.y = imgOptionsJSON.getString("y");

		//图片尺寸
		if (imgOptionsJSON.containsKey("size")) {
			String size = imgOptionsJSON.getString("size");

			if ("small".equals(size)){
				this.width = 384;
			}
			else if ("mid".equals(size)){
				this.width = 576;
			}
			else{
				this.width = 832;
			}
		}

		//打印算法
		if (imgOptionsJSON.containsKey("algType")) {
			this.algType = imgOptionsJSON.getInteger("algType");
		}

		//亮度
		if (imgOptionsJSON.containsKey("light")) {
			this.light = imgOptionsJSON.getInteger("light");
		}

		//旋转90度
		if (imgOptionsJSON.containsKey("isRotate")) {
			this.isRotate = imgOptionsJSON.getBoolean("isRotate");
		}

		//偏移量
		if (imgOptionsJSON.containsKey("offset")) {
			this.offset = imgOptionsJSON.getString("offset");
		}

		//水平分辨率
		if (imgOptionsJSON.containsKey("horizontal")) {
			this.horizontal = imgOptionsJSON.getString("horizontal");
		}

		//垂直分辨率
		if (imgOptionsJSON.containsKey("vertical")) {
			this.vertical = imgOptionsJSON.getString("vertical");
		}

		//打印份数
		if (imgOptionsJSON.containsKey("qty")) {
			this.qty = imgOptionsJSON.getString("qty");
		}
	}
}
