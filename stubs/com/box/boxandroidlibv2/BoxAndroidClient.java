/*
 * Stand-in for Box's Android library (not served): a BoxClient of the real boxjavalibv2 whose
 * parser builds BoxAndroidFile and BoxAndroidFolder for files and folders. Without a config it
 * asks for Box's addresses through NetworkUtils.resolveUrl, so flashify.servers reaches them.
 */
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;
import com.welnelin.flashify.core.NetworkUtils;

public class BoxAndroidClient extends BoxClient {

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, IBoxJSONParser parser,
            IBoxConfig config, BoxConnectionManagerBuilder.BoxConnectionManager connectionManager) {
        super(clientId, clientSecret, hub, parser, config == null ? resolvedConfig() : config,
                connectionManager);
    }

    /**
     * Box's api, upload, download and OAuth addresses as resolveUrl gives them. The library joins
     * scheme, authority and path itself, and some requests (the token refresh, downloads) mix one
     * address's authority with another's path or with none, so each authority carries what
     * resolveUrl puts before the real path: "https://api.box.com" becomes scheme "http" and
     * authority "127.0.0.1:PORT/api.box.com" when flashify.servers is set, and stays as it is when not.
     */
    private static IBoxConfig resolvedConfig() {
        BoxConfigBuilder builder = new BoxConfigBuilder();
        String[] api = resolve(BoxConfigBuilder.API_URL_SCHEME, BoxConfigBuilder.API_URL_AUTHORITY);
        builder.apiUrlScheme(api[0]);
        builder.apiUrlAuthority(api[1]);
        String[] upload = resolve(BoxConfigBuilder.UPLOAD_URL_SCHEME, BoxConfigBuilder.UPLOAD_URL_AUTHORITY);
        builder.setUploadUrlScheme(upload[0]);
        builder.setUploadUrlAuthority(upload[1]);
        String[] download = resolve(BoxConfigBuilder.DOWNLOAD_URL_SCHEME, BoxConfigBuilder.DOWNLOAD_URL_AUTHORITY);
        builder.setDownloadUrlScheme(download[0]);
        builder.setDownloadUrlAuthority(download[1]);
        String[] oauth = resolve(BoxConfigBuilder.OAUTH_URL_SCHEME, BoxConfigBuilder.OAUTH_URL_AUTHORITY);
        builder.setAuthUrlScheme(oauth[0]);
        builder.setOAuthUrlAuthority(oauth[1]);
        return builder.build();
    }

    private static String[] resolve(String scheme, String authority) {
        String url = NetworkUtils.resolveUrl(scheme + "://" + authority);
        int start = url.indexOf("://");
        return new String[]{url.substring(0, start), url.substring(start + 3)};
    }

    @Override
    protected IBoxResourceHub createResourceHub() {
        return new BoxResourceHub() {
            @Override
            protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
                if (type == BoxResourceType.FILE) {
                    return BoxAndroidFile.class;
                }
                if (type == BoxResourceType.FOLDER) {
                    return BoxAndroidFolder.class;
                }
                return super.getObjectClassGivenConcreteIBoxType(type);
            }
        };
    }
}
