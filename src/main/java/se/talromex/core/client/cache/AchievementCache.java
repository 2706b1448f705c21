package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.List;

import se.talromex.core.client.entities.Achievement;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;

public class AchievementCache extends GenericCache<Achievement> {
	
	private RestClient restClient;
	private long lastFetchTodoTime;
	private List<String> todoAchievementNames;

	public AchievementCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetchTodoAchievementNames();
	}
	
	/**
	 * True only for status 200; any other status, such as 204, gives false.
	 */
	public boolean verify(String achievementName) throws RestClientException {
		return restClient.resource("/core/achievement")
				.path(achievementName)
				.path("verify").get()
				.getStatus() == 200;
	}

	public void achieve(String achievementName) throws RestClientException {
		if (todoAchievementNames != null)
			todoAchievementNames.remove(achievementName);

		restClient.resource("/core/achievement")
				.path(achievementName)
				.path("achieve").queuePut();
	}

	public void dismiss(String achievementName) throws RestClientException {
		if (todoAchievementNames != null)
			todoAchievementNames.remove(achievementName);

		restClient.resource("/core/achievement")
				.path(achievementName)
				.path("dismiss").queuePut();
	}
	
	public List<String> fetchTodoAchievementNames() throws RestClientException {
		// The server's list replaces the reference, so lists handed out earlier are no longer
		// changed by achieve or dismiss.
		todoAchievementNames = restClient.resource("/core/achievement")
				.path("todo").get(ArrayList.class,
						String.class);
		lastFetchTodoTime = System.currentTimeMillis();
		return todoAchievementNames;
	}

	public List<String> getTodoAchievementNames() {
		return todoAchievementNames;
	}

	public long getTodoAchievementNamesAge() {
		// After clearTodoAchievementNames the stamp is 0, so the age equals the current epoch time
		// in milliseconds, far larger than any real age.
		return System.currentTimeMillis() - lastFetchTodoTime;
	}
	
	public void clear() {
		clearTodoAchievementNames();
	}

	public void clearTodoAchievement(String achievementName) {
		if (todoAchievementNames == null)
			return;
		todoAchievementNames.remove(achievementName);
	}
	
	public void clearTodoAchievementNames() {
		todoAchievementNames = null;
		lastFetchTodoTime = 0L;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public int size() {
		return 0;
	}
}
