/*
 * Loads the SDK configuration from ConfigStore on a background thread and installs it into
 * RalterelClient.configuration on the UI thread.
 */
package com.ralterel.sdk;

import android.content.Context;
import android.os.AsyncTask;

public final class ConfigLoadTask extends AsyncTask<Void, Void, RalterelConfiguration> {

    public final Context context;

    public ConfigLoadTask(Context context) {
        this.context = context;
    }

    @Override
    public final RalterelConfiguration doInBackground(Void... voids) {
        try {
            return ConfigStore.loadConfig(context);
        } catch (Exception e) {
            e.printStackTrace();
            // Any load failure is printed and turned into a null result.
            return null;
        }
    }

    @Override
    public final void onPostExecute(RalterelConfiguration configuration) {
        super.onPostExecute(configuration);
        // Only an empty field is filled, so a configuration set earlier is kept, and a null result
        // leaves the field null.
        if (RalterelClient.configuration == null) RalterelClient.configuration = configuration;
    }

}
