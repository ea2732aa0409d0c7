/*
 * Holds the actor id that Gson reads into a long from a JSON object's "id" key; SimplePost reaches
 * it through its from field.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

import com.google.gson.annotations.SerializedName;

public class From {

    @SerializedName("id")
    private long actorId;


    public long getActorId() {
        return actorId;
    }

    public void setActorId(long actorId) {
        this.actorId = actorId;
    }
}
