/*
 * Process-wide holder for the user's demographic answers, which live only in memory. It also keeps
 * state in preferences: a completion flag, a JSON snapshot of the answers and an installation id.
 * setComplete builds the snapshot from the current fields and saves it together with the flag.
 * userDataToJSON then prefers that snapshot over the fields, and isValid checks whichever object
 * it returns. All of this goes to the default SharedPreferences through synchronous commits.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    private static UserData instance;

    @Expose
    private String nationality;
    @Expose
    private int age;
    @Expose
    private String gender;
    @Expose
    private String dataPlan;

    /**
     * Kept in memory only; it starts false in each process and is never saved.
     */
    private boolean synced = false;


    private UserData() {

    }

    /**
     * Synchronized lazy creation, so threads calling it at the same time still share one instance.
     */
    public static synchronized UserData getInstance() {
        if (instance == null) {
            instance = new UserData();
        }
        return instance;
    }

    public static String getInstallationID(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Null until generateAndSaveInstallationID has run.
        return settings.getString("installationID", null);
    }

    public static void generateAndSaveInstallationID(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        long time = System.currentTimeMillis();
        // getDeviceId needs the phone-state permission and can return null, which the
        // concatenation turns into the text "null".
        final String deviceID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // Mixing in the current time means each call stores a new id that replaces the old one.
        final String installationID = Hashing.getSaltedHash(time + deviceID);
        editor.putString("installationID", installationID);
        editor.commit();
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDataPlan() {
        return dataPlan;
    }

    public void setDataPlan(String dataPlan) {
        this.dataPlan = dataPlan;
    }

    public void setComplete(Context context, String hashedDeviceId) {
        // Cleared first, so the snapshot below is built from the current answers, not the old one.
        setIncomplete(context);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isDemographicDataSet", true);
        JSONObject object = userDataToJSON(context, hashedDeviceId);
        // The device id passed in is stored inside the snapshot, so later reads return it even
        // when a different id is passed.
        editor.putString("demographicJsonData", object.toString());
        editor.commit();
    }

    public void setIncomplete(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isDemographicDataSet", false);
        editor.commit();
    }


    /**
     * Boxed copy of the stored flag; false when no flag has been saved.
     */
    public Boolean isComplete(Context context) {
        return isDemographicDataSet(context);
    }

    public JSONObject userDataToJSON(Context context, String hashedDeviceId) {
        JSONObject object;
        // A saved snapshot wins, and hashedDeviceId is then ignored. A snapshot that cannot be
        // parsed falls through to a rebuild from the fields.
        if (isComplete(context)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String jsonString = settings.getString("demographicJsonData", null);
            if (jsonString != null) {
                try {
                    object = new JSONObject(jsonString);
                    return object;
                } catch (JSONException e) {
                    Logger.log(UserData.class.getName(), LogLevel.ERROR, e.toString());
                }
            }
        }

        // The shape is {"user_information":[{device_id, nationality, age, gender, dataplan}]}.
        // JSONObject.put drops a key whose value is null, so unset strings are simply absent.
        object = new JSONObject();
        try {
            JSONArray array = new JSONArray();

            JSONObject json = new JSONObject();
            json.put("device_id", hashedDeviceId);
            json.put("nationality", getNationality());
            json.put("age", getAge());
            json.put("gender", getGender());
            json.put("dataplan", getDataPlan());


            array.put(json);
            object.put("user_information", array);

        } catch (JSONException e) {
            Logger.log(UserData.class.getName(), LogLevel.ERROR, e.toString());
        }
        return object;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDemographicDataSet(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("isDemographicDataSet", false);
    }

    public boolean isValid(Context context, String hashedDeviceId) {
        JSONObject object = userDataToJSON(context, hashedDeviceId);
        try {
            // Reads the single entry; a missing key makes getString or getInt throw, and the catch
            // turns that into false. Example: if gender was never set there is no gender key,
            // getString throws, and isValid returns false.
            JSONObject object1 = object.getJSONArray("user_information").getJSONObject(0);
            if (isValidValue(object1.getString("device_id")) && isValidValue(object1.getString("nationality"))
                    && isValidValue(object1.getString("gender")) && isValidValue(object1.getString("dataplan"))
                    && isValidValue(object1.getInt("age"))) {
                return true;
            }
        } catch (JSONException e) {
            Logger.log(UserData.class.getName(), LogLevel.ERROR, e.toString());
        }
        return false;
    }

    private boolean isValidValue(String value) {
        // An empty string counts as missing, the same as null.
        return value != null && !value.equals("");
    }

    private boolean isValidValue(int value) {
        // 0 is the unset default for age, so it counts as missing.
        return value != 0;
    }
}
