// Stand-in for the config center client's config: one group's key/value data.
package com.taobao.wswitch.model;

import java.util.Map;

public class Config {

    private final Map<String, String> data;

    public Config(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
