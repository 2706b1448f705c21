/*
 * Tests the ordering, merging, persistence and paging rules of MessageCache and
 * CustomerMemoryCache without a server. Messages are built locally, while customer pages come from
 * a MockHttpClient whose response is swapped between calls.
 */
package se.talromex.core.client.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import se.talromex.core.client.cache.memory.CustomerMemoryCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Message;
import se.talromex.restclient.MockHttpClient;
import se.talromex.restclient.RestClient;

public class CacheRulesTest {

	private static Message message(long id, String content) {
		Message m = new Message();
		m.setId(id);
		m.setContent(content);
		return m;
	}

	@Test
	public void newerMessagesGoFirstAndKnownOnesAreReplacedInPlace() {
		MessageCache cache = new MessageCache(null);
		cache.merge(Arrays.asList(message(1, "a"), message(2, "b"), message(3, "c")));
		cache.merge(message(2, "b2"));

		assertEquals(Arrays.asList(3L, 2L, 1L), Arrays.asList(cache.getAll().get(0).getId(),
				cache.getAll().get(1).getId(), cache.getAll().get(2).getId()));
		assertEquals("b2", cache.getById(2).getContent());
		assertEquals(3, cache.size());

		// a fetched list, then an update of one of its messages
		MessageCache fetched = new MessageCache(null);
		// load keeps the given order, and a later merge of id 2 replaces position 1 instead of
		// adding a fourth message.
		fetched.load(Arrays.asList(message(3, "c"), message(2, "b"), message(1, "a")));
		fetched.merge(message(2, "b2"));
		assertEquals(3, fetched.size());
		assertEquals("b2", fetched.getAll().get(1).getContent());
	}

	@Test
	public void savedCacheLoadsBackAndAgesFromTheFile() throws Exception {
		MessageCache cache = new MessageCache(null);
		// A cache that has never been loaded reports the largest possible age.
		assertEquals(Long.MAX_VALUE, cache.getAge());
		cache.merge(message(7, "kept"));
		File file = File.createTempFile("messages", ".json");
		cache.save(file.getPath());
		// The file is aged by one minute, so the loaded cache's age must fall between 60000 and
		// 70000 ms, taken from the file's time.
		file.setLastModified(System.currentTimeMillis() - 60000);

		MessageCache loaded = new MessageCache(null);
		assertTrue(loaded.load(file.getPath()));
		assertEquals("kept", loaded.getById(7).getContent());
		assertTrue(loaded.getAge() >= 60000 && loaded.getAge() < 70000);
		// Loading a missing file returns false instead of throwing.
		assertFalse(new MessageCache(null).load(file.getPath() + ".missing"));
	}

	@Test
	public void customerPagesMergeAndAnEmptyPageRestartsPaging() throws Exception {
		MockHttpClient http = new MockHttpClient("250", "text/plain");
		CustomerMemoryCache cache = new CustomerMemoryCache(new RestClient("http://127.0.0.1:1", http));
		assertNull(cache.getTotalPages());
		cache.fetchTotalCount();
		// A total of 250 gives 3 pages. The second request's offset of 100 shows a page size of
		// 100, so 250/100 rounds up to 3.
		assertEquals(Integer.valueOf(3), cache.getTotalPages());

		http.setResponse("[{\"id\":1,\"uuid\":\"c1\",\"name\":\"A\"},{\"id\":2,\"uuid\":\"c2\",\"name\":\"B\"}]");
		cache.fetchFirstPage();
		assertEquals("0", http.requestParam("offset"));
		assertEquals(1, cache.getCurrentPage());
		http.setResponse("[{\"id\":2,\"uuid\":\"c2\",\"name\":\"B2\"}]");
		cache.fetchNextPage();
		assertEquals("100", http.requestParam("offset"));
		assertEquals(2, cache.getCurrentPage());
		// Customer 2 arrives on both pages and is merged, so the size is 2 and the later name B2
		// wins.
		assertEquals(2, cache.size());
		assertEquals("B2", cache.getByUuid("c2").getName());

		http.setResponse("[]");
		cache.fetchNextPage();
		// An empty page sets the current page back to 0 but keeps the customers already loaded.
		assertEquals(0, cache.getCurrentPage());
		Customer first = cache.getById(1);
		assertEquals("A", first.getName());
	}
}
