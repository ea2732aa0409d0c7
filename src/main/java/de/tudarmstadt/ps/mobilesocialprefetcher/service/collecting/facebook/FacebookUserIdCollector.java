/*
 * Reads the signed-in user's Facebook id with one blocking request to the me graph path and
 * reports it to the listener. fetchData passes (true, id) only when the response's graph object
 * yields an id; a closed or missing session, a null response, or any read failure gives (false,
 * null). The listener is called on every run, so fetchData must come before destroy clears it.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.AbsDataCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks.OnFacebookUserIdCollectedListener;

public class FacebookUserIdCollector extends AbsDataCollector {

	private static final String USER_ID = "id";

	private Session session;
	private OnFacebookUserIdCollectedListener listener;

	public FacebookUserIdCollector(Session session,
			OnFacebookUserIdCollectedListener listener) {
		this.session = session;
		this.listener = listener;
	}

	@Override
	public void fetchData() throws Exception {
		String userId = null;
		boolean isDataFetched = false;
		if (session != null && session.isOpened()) {
			Logger.log(FacebookNewsFeedCollector.class.getName(), LogLevel.INFO, "Fetching UserId via Facebook API");
			Request request = Request.newGraphPathRequest(session, "me", null);
			Response response = request.executeAndWait();
			if (response != null) {
				GraphObject go = response.getGraphObject();
				try {
					// A failed request leaves the graph object null; the resulting exception is
					// caught, so isDataFetched stays false and userId null.
					userId = go.getInnerJSONObject().getString(USER_ID);
					isDataFetched = true;
				} catch (Exception e) {
					Logger.log(FacebookUserIdCollector.class.getName(), LogLevel.ERROR, e.toString());
				}
			}
		}
		listener.onFacebookUserIdFetched(isDataFetched, userId);
	}

	@Override
	public void destroy() {
		session = null;
		listener = null;
	}
}
