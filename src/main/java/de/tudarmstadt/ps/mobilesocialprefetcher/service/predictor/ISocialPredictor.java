package de.tudarmstadt.ps.mobilesocialprefetcher.service.predictor;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Post;

/**Predicts which prio level the post has
 */
public interface ISocialPredictor {

    /**
     * Maps a post to a priority level; SocialPredictor returns 1, 2 or 3.
     */
    int getPriority(Post record);
}
