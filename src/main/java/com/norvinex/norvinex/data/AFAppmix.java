/*
 * A stream in APPS mode built from a title, id, icon and object list, which also carries a source
 * and cid.
 */
package com.norvinex.norvinex.data;

import java.util.List;

public class AFAppmix extends AFStream {
    public String source;
    public String cid;

    public AFAppmix(String title, String id, String icn,  List<AFObject> ls, String source, String cid, String category) {
        super(title, id, null, icn, ls, MODE.APPS);
        this.source = source;
        this.cid = cid;
    }
}
