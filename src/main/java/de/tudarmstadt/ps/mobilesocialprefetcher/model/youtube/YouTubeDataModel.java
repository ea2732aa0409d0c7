package de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube;

/**
 * This is a base class for all youtube data model classes
 */

public class YouTubeDataModel
{
    /**
     * Carries no state and only gives the subclasses a common type.
     */
    public YouTubeDataModel()
    {

    }
}
