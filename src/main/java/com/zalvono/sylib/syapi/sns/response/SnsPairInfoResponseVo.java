/*
 * Holds the name and category list from a pair-info reply, and treats a missing list as empty.
 */
package com.zalvono.sylib.syapi.sns.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnsPairInfoResponseVo extends SnsResponseVo {

    private String name;
    private List<String> categories;

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return categories != null ? categories.isEmpty() : true;
    }

    public List<String> getCategories() {
        // Returns a copy, so callers cannot change the stored list; a null list gives an immutable
        // empty list.
        return categories != null ? new ArrayList<String>(categories) : Collections.<String>emptyList();
    }

}
