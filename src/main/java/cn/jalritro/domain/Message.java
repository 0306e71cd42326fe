/*
 * Bean for a favourited message. DBUtil stores it in a table named Message, with a TEXT column per
 * field and id as the autoincrement key.
 */
package cn.jalritro.domain;

/**
 * A message saved to the favorites (DBUtil's Message table), under the phone that saved it.
 */
public class Message {
	/**
	 * Set by DBUtil.save from the inserted row and by DBUtil's queries; it is 0 until then.
	 */
	private long id;
	private String messageid;
	private String title;
	private String details;
	private String href;
	private String lastdate;
	/**
	 * The phone the message was saved under, which lets one phone's favourites be queried apart
	 * from another's.
	 */
	private String phone;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getLastdate() {
		return lastdate;
	}

	public void setLastdate(String lastdate) {
		this.lastdate = lastdate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
