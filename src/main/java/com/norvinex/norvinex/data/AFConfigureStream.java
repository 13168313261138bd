/*
 * Pairs a title, id and param with a map from string keys to stream_config entries, each giving
 * def, position and contraint.
 */
package com.norvinex.norvinex.data;

import java.util.Map;

public class AFConfigureStream extends AFObject {
    public Map<String, stream_config> orga;
    public String param;

    public AFConfigureStream(String title, String id, String param, Map<String, stream_config> orga) {
        this.title = title;
        this.id = id;
        this.param = param;
        this.orga = orga;
    }

    /**
     * As a non-static inner class, stream_config needs an enclosing AFConfigureStream instance.
     */
    public class stream_config {
        public int def;
        public int position;
        public String contraint;

        public stream_config(int def, int position, String contraint) {
            this.def = def;
            this.position = position;
            this.contraint = contraint;
        }
    }
}
