/*
 * Response whose data maps string keys to ApiVo entries; getData returns the stored map itself,
 * not a copy.
 */
package com.zalvono.livecam.vos.dsmwebapi;

import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.svslib.core.vos.ApiVo;

import java.util.HashMap;

public class QueryVo extends BasicVo{
    private HashMap<String, ApiVo> data;

    public HashMap<String, ApiVo> getData() {
        return data;
    }
}
