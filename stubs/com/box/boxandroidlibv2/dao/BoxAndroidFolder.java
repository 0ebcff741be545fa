/* Stand-in for Box's Android library (not served): a folder, as BoxAndroidClient's parser builds it. */
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFolder;

import java.util.Map;

public class BoxAndroidFolder extends BoxFolder {

    public BoxAndroidFolder() {
    }

    public BoxAndroidFolder(Map<String, Object> map) {
        super(map);
    }
}
