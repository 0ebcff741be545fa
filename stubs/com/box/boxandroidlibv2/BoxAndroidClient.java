/*
 * Stand-in for Box's Android library (not served): a BoxClient of the real boxjavalibv2 whose
 * parser builds BoxAndroidFile and BoxAndroidFolder for files and folders.
 */
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

public class BoxAndroidClient extends BoxClient {

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, IBoxJSONParser parser,
            IBoxConfig config, BoxConnectionManagerBuilder.BoxConnectionManager connectionManager) {
        super(clientId, clientSecret, hub, parser, config, connectionManager);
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
