package se.talromex.core.client.dto;

import se.talromex.core.client.entities.Document;

/**
 * Answer to a document content upload: whether it succeeded and the document as now stored.
 */
public class UploadResponse {

	private boolean success;
	private Document document;

	public UploadResponse() {
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}
