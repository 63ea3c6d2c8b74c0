/*
 * Logs out through SYNO.API.Auth and clears local state: known APIs, cookies and Glide's disk and
 * memory image caches.
 */
package com.zalvono.livecam.tasks;

import com.bumptech.glide.Glide;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.net.dsmwebapi.ApiAuth;
import com.zalvono.livecam.vos.dsmwebapi.LoginVo;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        // A failed logout call is only printed; the finally block still resets known APIs and
        // clears the disk cache.
        try {
            ApiAuth<LoginVo> request = new ApiAuth<>(LoginVo.class);
            request
                .setApiName("SYNO.API.Auth")
                .setApiMethod("logout")
                .setApiVersion(1);
            request.call();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            WebAPI.getInstance().resetKnownAPIs();
            Glide.get(App.getContext()).clearDiskCache();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        WebAPI.getInstance().clearCookies();
        Glide.get(App.getContext()).clearMemory();
    }
}
