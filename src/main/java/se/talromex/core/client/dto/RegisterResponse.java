/*
 * Plain bean for a registration answer, with a no-argument constructor and a getter and setter per
 * field. Unlike LoginResponse it does not extend ServerResponse, so it has no ok() or status.
 */
package se.talromex.core.client.dto;

/**
 * Answer to a registration (POST /core/user).
 */
public class RegisterResponse {

	private Long userId;
	private boolean blocked;
	private String message;

	public RegisterResponse() {
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
