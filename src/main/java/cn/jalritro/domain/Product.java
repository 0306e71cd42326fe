/*
 * Serializable bean for a shop product and the order made from it, so it can travel between
 * screens as an Intent extra. The catalogue fields describe the product. name1, tel1 and address1
 * hold the receiver when ifdelivery is "1", and name2 and tel2 hold the order contact. poid, total
 * and count describe the order that ShopPreOrderActivity shows and pays.
 */
package cn.jalritro.domain;

import java.io.Serializable;

/**
 * A shop product, passed between the shop screens; the order fills the receiver and order fields.
 */
public class Product implements Serializable {
	/**
	 * A fixed value, so serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a String as the platform sends it; prices, totals and counts are not parsed
	 * here.
	 */
	private String pid; // 商品id
	private String title;
	private String promotioninfo;
	private String priceref; // 原价
	private String vol; // 销量
	private String price;
	private String headimgurl;
	private String ifdelivery; // "1": 需要收货人
	private String name1; // 收货人
	private String tel1;
	private String address1;
	private String name2; // 订单联系人
	private String tel2;
	/**
	 * ShopPreOrderActivity sends this as the WeChat prepay id and shows it as the order number.
	 */
	private String poid; // 订单号 (createorder)
	private String total;
	private String count;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPromotioninfo() {
		return promotioninfo;
	}

	public void setPromotioninfo(String promotioninfo) {
		this.promotioninfo = promotioninfo;
	}

	public String getPriceref() {
		return priceref;
	}

	public void setPriceref(String priceref) {
		this.priceref = priceref;
	}

	public String getVol() {
		return vol;
	}

	public void setVol(String vol) {
		this.vol = vol;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getIfdelivery() {
		return ifdelivery;
	}

	public void setIfdelivery(String ifdelivery) {
		this.ifdelivery = ifdelivery;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getTel1() {
		return tel1;
	}

	public void setTel1(String tel1) {
		this.tel1 = tel1;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getTel2() {
		return tel2;
	}

	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}

	public String getPoid() {
		return poid;
	}

	public void setPoid(String poid) {
		this.poid = poid;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
