/* Injected by FacebookActivity after each page load (as a javascript: URL, so no percent signs
   and no line comments). Finds the video links of the news feed, reports clicks on them to the
   app and asks the app to prefetch the videos while they are on screen. */
(function () {
	var app = window.socialprefetcher;
	if (!app || window.socialprefetcherInjected) {
		return;
	}
	window.socialprefetcherInjected = true;

	var EXTERNAL = /(youtube\.com\/watch|youtu\.be\/|vimeo\.com\/\d|dailymotion\.com\/video|dai\.ly\/)/i;
	var SHORT = /^https?:\/\/(bit\.ly|goo\.gl|t\.co|ow\.ly|tinyurl\.com|fb\.me)\//i;
	var videos = [];

	function internalId(href) {
		var m = /\/videos\/(?:[^\/?]+\/)?(\d+)/.exec(href) || /[?&](?:v|video_id|id)=(\d+)/.exec(href);
		return m && /(\/videos\/|\/watch|\/video_redirect\/)/.test(href) ? m[1] : null;
	}

	function externalUrl(href) {
		var m = /^https?:\/\/l[m]?\.facebook\.com\/l\.php\?u=([^&]+)/.exec(href);
		var url = m ? decodeURIComponent(m[1]) : href;
		if (SHORT.test(url)) {
			url = app.expandShortUrl(url) || url;
		}
		return EXTERNAL.test(url) ? url : null;
	}

	function track(a) {
		if (a.getAttribute('data-socialprefetcher')) {
			return;
		}
		a.setAttribute('data-socialprefetcher', '1');
		var id = internalId(a.href);
		var url = id ? a.href : externalUrl(a.href);
		if (!url) {
			return;
		}
		var video = {link: a, id: id, url: url, prefetching: false};
		videos.push(video);
		a.addEventListener('click', function (e) {
			e.preventDefault();
			e.stopPropagation();
			if (video.id) {
				app.onInternalHosterVideoPlay(video.id, video.url);
			} else {
				app.onExternalHosterVideoPlay(video.url);
			}
		}, true);
	}

	function onScreen(a) {
		var r = a.getBoundingClientRect();
		return r.bottom > 0 && r.top < window.innerHeight && r.width > 0;
	}

	function update() {
		var links = document.getElementsByTagName('a');
		for (var i = 0; i < links.length; i++) {
			track(links[i]);
		}
		for (var j = 0; j < videos.length; j++) {
			var v = videos[j];
			var visible = onScreen(v.link);
			if (visible === v.prefetching) {
				continue;
			}
			v.prefetching = visible;
			if (v.id) {
				if (visible) { app.onStartPrefetchIntHosterVideo(v.id, v.url); } else { app.onStopPrefetchIntHosterVideo(v.id, v.url); }
			} else {
				if (visible) { app.onStartPrefetchExtHosterVideo(v.url); } else { app.onStopPrefetchExtHosterVideo(v.url); }
			}
		}
	}

	var pending = false;
	function schedule() {
		if (!pending) {
			pending = true;
			setTimeout(function () { pending = false; update(); }, 300);
		}
	}
	window.addEventListener('scroll', schedule);
	/* the feed loads more posts while scrolling */
	setInterval(update, 2000);
	update();
})();
