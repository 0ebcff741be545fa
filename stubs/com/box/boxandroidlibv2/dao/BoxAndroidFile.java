/* Stand-in for Box's Android library (not served): a file, as BoxAndroidClient's parser builds it. */
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

import java.util.Map;

public class BoxAndroidFile extends BoxFile {

    public BoxAndroidFile() {
    }

    public BoxAndroidFile(Map<String, Object> map) {
        super(map);
    }
}
