/*
 * Builds the IMyAPI implementation by asking RetrofitClient for a client on the fixed base address
 * and letting Retrofit generate it.
 */
package com.example.yamen.rassed.Common;

import com.example.yamen.rassed.Remote.IMyAPI;
import com.example.yamen.rassed.Remote.RetrofitClient;

public class Common {
    public static final String BASE_URL = "https://api.example/rassed/";

    public static IMyAPI getAPI()
    {
        return RetrofitClient.getclient(BASE_URL).create(IMyAPI.class);
    }
}
