/*
 * Stores the area list from the area request. The "all_areas" array is saved on the login
 * fragment, and the local area table is then cleared and refilled from it. Any exception, such as
 * a missing key or a database error, is only printed.
 */
package app.login;

import android.util.Log;

import com.android.volley.Response;

import app.soldaza.data.SoldaZaDatabase;

import org.json.JSONObject;

class AreaResponseListener implements Response.Listener<JSONObject> {
    final PacksResponseListener packsListener;

    AreaResponseListener(PacksResponseListener packsListener) {
        this.packsListener = packsListener;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {

        try {
            Log.i("res", jsonObject.toString());
            Log.i("area", "done");
            // getJSONArray throws when "all_areas" is missing, so in that case the fragment keeps
            // its earlier areas value and the table is never opened.
            this.packsListener.responseListener.clickListener.fragment.areas = jsonObject
                    .getJSONArray("all_areas");
            SoldaZaDatabase databaseHelper =
                    new SoldaZaDatabase(
                            packsListener.responseListener.clickListener
                                    .fragment.getContext()
                    );

            databaseHelper.openDatabase();
            // Clearing before inserting makes each response replace the stored areas rather than
            // add to them.
            databaseHelper.clearAreas();

            // getAreas just returns the field assigned above, so the insert uses exactly the array
            // from this response.
            if (LoginFragment.getAreas(this.packsListener.responseListener.clickListener.fragment) != null) {
                databaseHelper.insertAreas( LoginFragment.getAreas(this.packsListener.responseListener.clickListener.fragment));
            } else {
                Log.i("empty", "empty");
            }

            databaseHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
