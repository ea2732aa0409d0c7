/*
 * Maps a post's like count to a priority: 20 or fewer likes, including zero, gives 2; 21 to 499
 * gives 3; 500 or more gives 1.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.predictor;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Post;

/**Gets Priority from likes
 *
 */
public class SocialPredictor implements ISocialPredictor {


    @Override
    public int getPriority(final Post post) {
        int likecount = post.getLikes();

        if (likecount <= 20) {
            return 2;
        }
        else       	if (likecount > 20 && likecount < 500) {
            return 3;
        }
        else if (likecount >= 500) {
            return 1;
        }

        return 0;

    }

}
