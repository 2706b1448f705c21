/*
 * Plain value object with a no-argument constructor and a full constructor that sets all six
 * fields in one call; setters then change them one at a time, without checks.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A drawn signature: the drawing data from the signing page, the size of the area it was drawn
 * in, and the signer's name and comment.
 */
public class Signature implements Serializable {
	private String fullName;
	private Date signatureTimeStamp;
	/**
	 * Kept as an opaque string; nothing here parses it or checks it against width and height.
	 */
	private String data;
	/**
	 * Width and height are primitives, so a signature made with the no-argument constructor
	 * reports 0 for both until they are set.
	 */
	private int width;
	private int height;
	private String comment;

	public Signature() {
	}

	/**
	 * Arguments follow the field order: name, time, data, width, height, comment.
	 */
	public Signature(String fullName, Date signatureTimeStamp, String data, int width, int height, String comment) {
		this.fullName = fullName;
		this.signatureTimeStamp = signatureTimeStamp;
		this.data = data;
		this.width = width;
		this.height = height;
		this.comment = comment;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public Date getSignatureTimeStamp() {
		return signatureTimeStamp;
	}

	public void setSignatureTimeStamp(Date signatureTimeStamp) {
		this.signatureTimeStamp = signatureTimeStamp;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
