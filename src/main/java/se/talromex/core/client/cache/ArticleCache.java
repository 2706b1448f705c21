/*
 * Caches the selectable articles and the price lists from the server, and offers static and
 * instance calls for searching, counting, saving, deleting and pricing articles. fetch fills the
 * article list wholesale, while fetch by uuid, save and merge replace single articles matched by
 * uuid. Price lists follow the same pattern through fetchPriceLists, savePriceList and
 * deletePriceList. Searches, counts and price lookups go straight to the server and leave the
 * cache unchanged. Both lists are synchronized, and lookups lock them while scanning.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.PriceList;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class ArticleCache extends GenericCache<Article> {

	/**
	 * Serializer used by the static save; leaves out identity and
	 * bookkeeping fields.
	 */
	private static JSONSerializer jsonSerializer = new JSONSerializer().exclude(
			"*.class", "id", "creatorId", "creationTimeStamp", "deleted",
			"template");

	/**
	 * Iteration over these synchronized lists must hold the list's lock, as the finder methods do.
	 */
	private final List<Article> articles = Collections
			.synchronizedList(new ArrayList());
	private final List<PriceList> priceLists = Collections
			.synchronizedList(new ArrayList());
	private RestClient restClient = null;

	public ArticleCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}

	public List<Article> fetch() throws RestClientException {
		// Stamped before the request, so it is set even when the request throws.
		lastFetchTime = System.currentTimeMillis();
		// Only the selectable subset is fetched here; a null response keeps the earlier articles.
		List l = restClient.resource("/core/article")
				.path("selectable")
				.get(ArrayList.class, Article.class);
		
		if (l != null) {
			articles.clear();
			articles.addAll(l);
		}
		
		return articles;
	}

	public Article fetch(String uuid) throws RestClientException {
		// The fetched article is merged into the cache before it is returned.
		Article article = fetch(restClient, uuid);
		merge(article);
		return article;
	}

	public static Article fetch(RestClient restClient, String uuid)
			throws RestClientException {
		Article a = restClient.resource("/core/article").path(uuid)
				.get(Article.class);
		return a;
	}

	public static List<Article> fetch(RestClient restClient,
			boolean onlyInactive, Long maxNumber, Long offset,
			Date modifiedAfter) throws RestClientException {
		RestResource resource = restClient.resource("/core/article").json();
		// Inactive is sent as a flag with an empty value. Each null argument leaves its parameter
		// out, so passing false and all nulls asks for the plain list.
		if (onlyInactive)
			resource.queryParam("inactive", "");
		if (maxNumber != null)
			resource.queryParam("limit", maxNumber);
		if (offset != null)
			resource.queryParam("offset", offset);
		// Sent as epoch milliseconds; for example, a Date 1000 ms after the epoch becomes
		// modified=1000.
		if (modifiedAfter != null)
			resource.queryParam("modified",
					modifiedAfter.getTime());
		List<Article> articles = resource
				.get(ArrayList.class, Article.class);
		return articles;
	}
	
	public static List<Article> fetch(RestClient restClient,
			String group, boolean onlyInactive, Long maxNumber, Long offset,
			Date modifiedAfter) throws RestClientException {
		RestResource resource = restClient.resource("/core/article").json();
		if (onlyInactive)
			resource.queryParam("inactive", "");
		if (maxNumber != null)
			resource.queryParam("limit", maxNumber);
		if (offset != null)
			resource.queryParam("offset", offset);
		if (modifiedAfter != null)
			resource.queryParam("modified",
					modifiedAfter.getTime());
		// Only this overload narrows the list by group, through the groups parameter.
		if (group != null)
			resource.queryParam("groups", group);
		List<Article> articles = resource
				.get(ArrayList.class, Article.class);
		return articles;
	}	

	public List<Article> searchArticle(String string)
			throws RestClientException {
		// Results are returned as they are and not merged into the cache.
		List<Article> articles = restClient.resource("/core/article")
				.path("search")
				.queryParam("q", string)
				.get(ArrayList.class, Article.class);
		return articles;
	}

	public List<Article> fetchByArticleNo(String string)
			throws RestClientException {
		// Returned as a list, since one article number may match more than one article.
		List<Article> matchingArticles = restClient.resource("/core/article")
				.path("no").path(string)
				.get(ArrayList.class, Article.class);
		return matchingArticles;
	}
	
	public static Article fetchByGroupArticleNo(RestClient restClient, String group, String articleNo)
			throws RestClientException {
		return restClient.resource("/core/article")
				.path("group").path(group)
			    .path("no").path(articleNo)
				.get(Article.class);
	}	

	public static Long fetchCountInGroup(RestClient restClient, String group, boolean onlyInactive)
			throws RestClientException {
		RestResource resource = restClient.resource("/core/article")
				.path("group").path(group)
			    .path("count");
		if (onlyInactive)
			resource.queryParam("inactive", "");
		// The count comes back as plain text and is trimmed before parsing, so "42\n" gives 42. A
		// null body gives null, and text that is not a number makes parseLong throw
		// NumberFormatException.
		String countString = resource.get(String.class);
		if (countString != null)
			return Long.parseLong(countString.trim());
		else
			return null;
	}

	public List<Article> fetchByBarCode(String barCode)
			throws RestClientException {
		List<Article> l = restClient.resource("/core/article")
				.path("barcode").path(barCode)
				.get(ArrayList.class, Article.class);
		return l;
	}

	public Article save(Article article) throws RestClientException {
		// PUT at the article's uuid with the resource's default serializer; a non-null result
		// replaces the cached article.
		Article a = restClient.resource("/core/article")
				.path(article.getUuid()).put(Article.class, article);

		if (a != null)
			merge(a);

		return a;
	}

	public static Article save(RestClient rc, Article article)
			throws RestClientException {
		RestResource restResource = rc.resource("/core/article");
		// The shared static serializer is set on this resource, unlike the instance save, which
		// keeps the resource's default.
		restResource.setJsonSerializer(jsonSerializer);
		Article saved = restResource.path(article.getUuid()).json()
				.put(Article.class, article);
		return saved;
	}

	public RestResponse delete(Article article) throws RestClientException {
		RestResponse r = restClient.resource("/core/article")
				.path(article.getUuid()).delete();
		// Removal uses equals and happens only after the delete request returns.
		articles.remove(article);
		return r;
	}

	public static RestResponse undelete(RestClient rc, String uuid)
			throws RestClientException {
		// Restores an article by PUT to its undelete path; the cache is not changed.
		RestResponse r = rc.resource("/core/article").path(uuid)
				.path("undelete").put();
		return r;
	}

	public List<PriceList> fetchPriceLists() throws RestClientException {
		List<PriceList> fetchedPriceLists = fetchPriceLists(restClient);
		// The cached price lists are replaced in place. A null response keeps the earlier ones.
		if (fetchedPriceLists != null) {
			priceLists.clear();
			priceLists.addAll(fetchedPriceLists);
		}
		// Returns the fetched list, which may be null, rather than the cached one.
		return fetchedPriceLists;
	}

	public static List<PriceList> fetchPriceLists(RestClient restClient)
			throws RestClientException {
		List<PriceList> fetchedPriceLists = restClient.resource("/core/price")
				.path("list")
				.get(ArrayList.class, PriceList.class);
		return fetchedPriceLists;
	}

	public PriceList savePriceList(PriceList priceList)
			throws RestClientException {
		PriceList saved = restClient.resource("/core/price")
				.path("list")
				.path(priceList.getUuid())
				.put(PriceList.class, priceList);

		if (saved != null)
			merge(saved);

		return saved;
	}

	public RestResponse deletePriceList(PriceList priceList)
			throws RestClientException {
		RestResponse response = restClient.resource("/core/price")
				.path("list").path(priceList.getUuid()).delete();
		priceLists.remove(priceList);
		return response;
	}

	public List<WorkReportItem> fetchPrices(List<WorkReportItem> reportItems)
			throws RestClientException {
		// The server answers with the items priced; the list is neither cached nor merged.
		return restClient.resource("/core/price").path("items")
				.post(ArrayList.class, WorkReportItem.class, reportItems);
	}

	public List<WorkReportItem> fetchCustomerPrices(String customerUuid,
			List<WorkReportItem> reportItems) throws RestClientException {
		// Same as fetchPrices, but at the customer's price path, so the prices are those for that
		// customer.
		return restClient.resource("/core/price")
				.path("customer")
				.path(customerUuid)
				.path("items")
				.post(ArrayList.class, WorkReportItem.class, reportItems);
	}

	/**
	 * Matched by uuid; the new article goes to the end of the list rather than into the old
	 * position.
	 */
	public void merge(Article article) {
		synchronized (articles) {
			Article oldArticle = getByUuid(article.getUuid());
			if (oldArticle != null) {
				articles.remove(oldArticle);
				articles.add(article);
			} else
				articles.add(article);
		}
	}

	public void merge(PriceList priceList) {
		// Matched by uuid; as with articles, the new price list is appended at the end.
		PriceList oldPriceList = getPriceListByUuid(priceList.getUuid());
		if (oldPriceList != null) {
			priceLists.remove(oldPriceList);
			priceLists.add(priceList);
		} else
			priceLists.add(priceList);
	}

	public Article getById(Long id) {
		synchronized (articles) {
			for (Article a : articles)
				if (a.getId() != null && a.getId().equals(id))
					return a;
		}

		return null;
	}

	public Article getByUuid(String uuid) {
		synchronized (articles) {
			for (Article a : articles)
				if (a.getUuid() != null && a.getUuid().equals(uuid))
					return a;
		}

		return null;
	}

	public PriceList getPriceListById(Long id) {
		synchronized (priceLists) {
			for (PriceList priceList : priceLists)
				if (priceList.getId() != null && priceList.getId().equals(id))
					return priceList;
		}

		return null;
	}

	public PriceList getPriceListByUuid(String uuid) {
		synchronized (priceLists) {
			for (PriceList priceList : priceLists)
				if (priceList.getUuid() != null
						&& priceList.getUuid().equals(uuid))
					return priceList;
		}

		return null;
	}

	public List<Article> findByArticleNo(String articleNo) {
		// Returns a new list, empty when nothing matches, so callers can change it without
		// touching the cache.
		ArrayList<Article> l = new ArrayList();
		synchronized (articles) {
			for (Article a : articles) {
				if (a.getArticleNo() != null
						&& a.getArticleNo().equals(articleNo))
					l.add(a);
			}
		}

		return l;
	}

	public List<Article> findByBarCode(String barCode) {
		ArrayList<Article> l = new ArrayList();
		synchronized (articles) {
			for (Article a : articles) {
				// Matches when the barcode is one of the article's barcodes; articles with no
				// barcode list are skipped.
				if (a.getBarCodes() != null
						&& a.getBarCodes().contains(barCode))
					l.add(a);
			}
		}

		return l;
	}

	public List<Article> getArticles() {
		// The live cached list, not a copy; callers iterating it must lock it.
		return articles;
	}

	public List<PriceList> getPriceLists() {
		return priceLists;
	}

	public void setArticles(List<Article> articles) {
		this.articles.clear();
		this.articles.addAll(articles);
	}

	@Override
	public boolean isEmpty() {
		return articles.isEmpty();
	}

	@Override
	public int size() {
		return articles.size();
	}

	@Override
	public void clear() {
		// Only articles are cleared; the cached price lists stay.
		articles.clear();
		lastFetchTime = 0L;
	}

	public static JSONSerializer getJsonSerializer() {
		return jsonSerializer;
	}

	public static void setJsonSerializer(JSONSerializer jsonSerializer) {
		// Replaces the serializer used by every later static save.
		ArticleCache.jsonSerializer = jsonSerializer;
	}

}
