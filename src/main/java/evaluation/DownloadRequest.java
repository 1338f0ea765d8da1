package evaluation;

/**
 * One model file to fetch: its server URL, and whether it must be downloaded (true) or is used
 * from the copy already stored under the app's files.
 */
public class DownloadRequest {
    public final String url;
    public final boolean download;

    public DownloadRequest(String url, boolean download) {
        this.url = url;
        this.download = download;
    }
}
