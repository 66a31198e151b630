/*
 * Wraps a private SharedPreferences file named "MyPref" behind a lazily created singleton that
 * stores and reads string values. The Context passed on the first getInstance call is kept for
 * good, and later contexts are ignored. setStatus and setOrderid write synchronously with commit,
 * while storeToDb writes with apply. Every getter returns null for a key that was never stored.
 */
package in.calsatro.enmeds.enmeds;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    private static final String status = "status";
    private static final String orderid = "orderid";
    private static final String buyerid = "buyerid";

    private static SharedPrefManager mInstance;
    /**
     * Static, so it holds the first caller's context for as long as the class stays loaded.
     */
    private static Context mCtx;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    public boolean setStatus(String status) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("status", status);
        // commit writes to disk on the calling thread. Its result is ignored, so the method
        // returns true even if the write fails.
        editor.commit();


        return true;

    }

    public String getStatus(){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return sharedPreferences.getString("status",null);
    }

    public boolean setOrderid(String orderid){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("orderid", orderid);
        editor.commit();

        return true;

    }

    public String getOrderid(){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return sharedPreferences.getString("orderid",null);
    }

    public void storeToDb(String name, String data) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, data);
        // apply updates memory immediately and writes to disk in the background, without reporting
        // failure.
        editor.apply();
    }
    public String getFromDb(String name){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return sharedPreferences.getString(name,null);
    }
}
