/*
 * Post record filled by Gson. The time getters turn a stored timestamp that has a T separator and
 * a UTC offset into yyyy-MM-dd HH:mm:ss in the device zone. The setters take epoch milliseconds
 * and store that display form directly. A string stored that way therefore fails the getter's
 * parse and comes back unchanged, after an error is logged.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

import com.google.gson.annotations.SerializedName;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimplePost {

    /**
     * Gson fills this from the JSON "id" key. The fields are package-private so that Post's copy
     * constructor can read them.
     */
    @SerializedName("id")
    String post_id;

    String message;
    String created_time;
    String updated_time;
    String type = "0";
    /**
     * Created up front so that getActor_id and setActor_id work on a new post instead of hitting
     * null.
     */
    From from = new From();

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public String getCreated_time() {
        String s;
        try {
            // Expects a 'T' separator and a UTC offset such as +0000; any other shape throws. The
            // result is given in the device's default time zone.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            long timeMillis = parser.parse(created_time).getTime();
            Date dt = new Date(timeMillis);
            SimpleDateFormat parser2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            s = parser2.format(dt);
        } catch (Exception e) {
            Logger.log(SimplePost.class.getName(), LogLevel.ERROR, e.toString());
            // On any failure, including a null created_time, the raw value is returned, so null
            // comes back as null.
            s = created_time;
        }

        return s;
    }

    public void setCreated_time(long created_time) {
        Date dt = new Date(created_time);
        // Uses the device's default time zone; the fixed locale keeps the output independent of
        // the device's locale settings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        this.created_time = sdf.format(dt);
    }

    public void setActor_id(long actor_id) {
        this.from.setActorId(actor_id);
    }

    public long getActor_id() {
        return this.from.getActorId();
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Same conversion and fallback as getCreated_time, applied to updated_time.
     */
    public String getUpdated_time() {
        String s;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            long timeMillis = parser.parse(updated_time).getTime();
            Date dt = new Date(timeMillis);
            SimpleDateFormat parser2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            s = parser2.format(dt);
        } catch (Exception e) {
            Logger.log(SimplePost.class.getName(), LogLevel.ERROR, e.toString());
            s = updated_time;
        }

        return s;
    }

    /**
     * Returns 0 when updated_time is unset or does not match the pattern, including values written
     * by setUpdated_time.
     */
    public long getUpdatedTimeInMillis() {
        long timeMillis = 0;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // The parsed offset is applied, so the result is absolute epoch milliseconds whatever
            // the device zone.
            timeMillis = parser.parse(updated_time).getTime();
        } catch (Exception e) {
            Logger.log(SimplePost.class.getName(), LogLevel.ERROR, e.toString());
        }
        return timeMillis;
    }

    public void setUpdated_time(long updated_time) {
        Date dt = new Date(updated_time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        this.updated_time = sdf.format(dt);
    }
}
