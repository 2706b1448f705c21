/*
 * Sends document operations to the /core/document REST resource: create, fetch, update, delete and
 * file-info updates, with a direct call that returns the server's reply and, for creates, updates
 * and deletes, a queue variant that returns nothing. Content and thumbnails are read from the
 * document's own URLs: a URL starting with "/" goes through the cache's client, while any other
 * URL gets a separate client from the replaceable DownloadClientProvider. Uploading a new file
 * takes two requests, first posting the metadata, then putting the file to the path the first
 * response names.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.talromex.core.client.dto.UploadResponse;
import se.talromex.core.client.entities.Document;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class DocumentCache extends GenericCache<Document> {
    
    private RestClient restClient;

    public DocumentCache(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public List refresh() throws RestClientException {
        return new ArrayList<Document>();
    }
    
    public Document createDocument(Document document) throws RestClientException {
        return restClient.resource("/core/document").post(Document.class, document);
    }
    
    public void queueCreateDocument(Document document) throws RestClientException {
        restClient.resource("/core/document").queuePost(document);
    }

    public Document fetchDocument(String uuid) throws RestClientException {
        return restClient.resource("/core/document").path(uuid).get(Document.class);
    }
    
    public Document updateDocument(Document document) throws RestClientException {
        return restClient.resource("/core/document").path(document.getUuid()).put(Document.class, document);
    }
    
    public void queueUpdateDocument(Document document) throws RestClientException {
        restClient.resource("/core/document").path(document.getUuid()).queuePut(document);
    }
    
    /**
     * Sends the same PUT as updateDocument.
     */
    public Document save(Document document) throws RestClientException {
        return restClient.resource("/core/document").path(document.getUuid()).put(Document.class, document);
    }
    
    public void queueSave(Document document) throws RestClientException {
        restClient.resource("/core/document").path(document.getUuid()).queuePut(document);
    }
    
    public RestResponse deleteDocument(String uuid) throws RestClientException {
        return restClient.resource("/core/document").path(uuid).delete();
    }
    
    public void queueDeleteDocument(String uuid) throws RestClientException {
        restClient.resource("/core/document").path(uuid).queueDelete();
    }
    
    public UploadResponse uploadDocument(Document document, File file) throws RestClientException {
        // The path from the metadata POST is the upload target, so the file is sent only after
        // that POST succeeds; if it throws, no file is sent.
        RestResponse response = restClient.resource("/core/document").post(document);
        return restClient.resource(response.getPath()).put(UploadResponse.class, file);        
    }
    
    public RestResponse fetchDocumentContent(Document document) throws RestClientException {
        // A missing URL is reported as a RestClientException, so callers handle it like any other
        // request error.
        if (document.getContentUrl() == null) {
            throw new RestClientException("Document has no content URL");
        }
        // Server-relative URLs use the configured client; absolute ones are fetched through a
        // client built for that URL by the provider.
        if (document.getContentUrl().startsWith("/")) {
            return restClient.resource(document.getContentUrl()).getStream();
        }
        RestClient documentClient = downloadClientProvider.getClient(document.getContentUrl());
        return documentClient.resource().getStream();
    }

    public RestResponse fetchThumbnail(Document document) throws RestClientException {
        if (document.getThumbUrl() == null) {
            throw new RestClientException("Document has no thumbnail URL");
        }
        // Same split as for content: relative thumbnail URLs use the configured client, others a
        // client from the provider.
        if (document.getThumbUrl().startsWith("/")) {
            return restClient.resource(document.getThumbUrl()).getStream();
        }
        RestClient documentClient = downloadClientProvider.getClient(document.getThumbUrl());
        return documentClient.resource().getStream();
    }
    
    public UploadResponse uploadDocumentContent(Document document, File file) throws RestClientException {
        if (document.getContentUrl() == null) {
            throw new RestClientException("Document has no content URL");
        }
        // Uploads go only to server-relative URLs; an external URL throws instead of being written
        // through the configured client.
        if (!document.getContentUrl().startsWith("/")) {
            throw new RestClientException("Document has external content URL");
        }
        return restClient.resource(document.getContentUrl()).put(UploadResponse.class, file);
    }
 
    /**
     * Updates the type, size and filename of a document's content.
     */
    public Document updateDocumentFileInfo(String uuid, String mimeType, long byteSize, String originalFileName) throws RestClientException {
        // The values go as a map body: type holds the MIME type, size the byte count and filename
        // the original file name.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", mimeType);
        params.put("size", byteSize);
        params.put("filename", originalFileName);
        return restClient.resource("/core/document").path(uuid).path("fileinfo").put(Document.class, params);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int size() {
        return 0;
    }
    
    @Override
    public void clear() {
        lastFetchTime = 0;
    }
    
    @Override
    protected JSONSerializer parameterizeSerializer(JSONSerializer s) {
        // Adds the provider field to the superclass's exclusions so it is left out when this cache
        // is serialized.
        return super.parameterizeSerializer(s).exclude("downloadClientProvider");
    }
    
    /**
     * Default factory that builds a new RestClient for each URL; setDownloadClientProvider swaps
     * in another implementation.
     */
    public static class DownloadClientProvider {
        public RestClient getClient(String contentUrl) {
            return new RestClient(contentUrl);
        }
    }
    
    private DownloadClientProvider downloadClientProvider = new DownloadClientProvider();

    public void setDownloadClientProvider(DownloadClientProvider downloadClientProvider) {
        this.downloadClientProvider = downloadClientProvider;
    }

}
