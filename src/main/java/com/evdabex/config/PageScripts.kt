/*
 * Scripts the activity puts into its pages: at document start where the WebView supports it,
 * otherwise through HtmlScriptInjector and injectBlobDownloadInterceptor/injectCleartextInterceptor.
 * Plain ES5; each one marks the window and returns when it has already run in that page.
 */
package com.evdabex.config

/**
 * On an https page, fetch and XMLHttpRequest requests for `http://` URLs are sent to the cleartext
 * proxy (`https://appassets.androidplatform.net/__cleartext_proxy__/?url=<http URL>`), which the
 * main web client fetches natively.
 */
const val CLEARTEXT_INTERCEPTOR_SCRIPT = """(function () {
  if (window.__htmlToApkCleartext) return;
  window.__htmlToApkCleartext = true;
  if (location.protocol !== 'https:') return;
  var PROXY = 'https://appassets.androidplatform.net/__cleartext_proxy__/?url=';
  function proxied(url) {
    if (typeof url === 'string' && url.slice(0, 7).toLowerCase() === 'http://') {
      return PROXY + encodeURIComponent(url);
    }
    return null;
  }
  if (window.fetch) {
    var originalFetch = window.fetch;
    window.fetch = function (input, init) {
      var isRequest = typeof Request !== 'undefined' && input instanceof Request;
      var target = proxied(isRequest ? input.url : String(input));
      if (target) input = isRequest ? new Request(target, input) : target;
      return originalFetch.call(this, input, init);
    };
  }
  if (window.XMLHttpRequest) {
    var originalOpen = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method, url) {
      var args = Array.prototype.slice.call(arguments);
      var target = proxied(String(url));
      if (target) args[1] = target;
      return originalOpen.apply(this, args);
    };
  }
})();"""

/**
 * Clicks on `blob:` and `data:` links, and on same-origin links with a `download` attribute, are
 * handed to `window.HtmlToApkDownloads || window.AndroidAPI`: blob and download links to
 * `downloadBlobUrl` (the page reads them and hands back a data URL), data links to `downloadDataUri`.
 */
const val DOWNLOAD_INTERCEPTOR_SCRIPT = """(function () {
  if (window.__htmlToApkDownloads) return;
  window.__htmlToApkDownloads = true;
  function fileNameOf(link, href) {
    var name = link.getAttribute('download');
    if (!name && /^https?:/i.test(href)) {
      name = href.split('#')[0].split('?')[0].split('/').pop();
    }
    return name || ('export_' + new Date().getTime());
  }
  document.addEventListener('click', function (event) {
    var link = event.target;
    while (link && !(link.tagName && link.tagName.toLowerCase() === 'a' && link.href)) {
      link = link.parentNode;
    }
    if (!link) return;
    var bridge = window.HtmlToApkDownloads || window.AndroidAPI;
    if (!bridge) return;
    var href = link.href;
    var scheme = href.slice(0, 5).toLowerCase();
    var sameOrigin = link.protocol === location.protocol && link.host === location.host;
    var mime = link.type || '';
    if (scheme === 'blob:' || (link.hasAttribute('download') && sameOrigin)) {
      event.preventDefault();
      bridge.downloadBlobUrl(href, fileNameOf(link, href), mime);
    } else if (scheme === 'data:') {
      event.preventDefault();
      bridge.downloadDataUri(href, fileNameOf(link, href), mime);
    }
  }, true);
})();"""

/**
 * `screen.orientation.lock(type)` / `unlock()` onto `HtmlToApkWebCompat`. lock returns a Promise that
 * is rejected with the bridge's code (`invalid_orientation`) for a type it does not know.
 */
const val WEB_API_SHIM_SCRIPT = """(function () {
  if (window.__htmlToApkWebApiShim) return;
  window.__htmlToApkWebApiShim = true;
  var compat = window.HtmlToApkWebCompat;
  if (!compat || !window.screen) return;
  var orientation = screen.orientation;
  if (!orientation) {
    orientation = {};
    try {
      Object.defineProperty(screen, 'orientation', { value: orientation, configurable: true });
    } catch (e) {
      return;
    }
  }
  orientation.lock = function (type) {
    return new Promise(function (resolve, reject) {
      var code = compat.lockOrientation(String(type));
      if (code) {
        var error = new Error(code);
        error.name = 'NotSupportedError';
        reject(error);
      } else {
        resolve();
      }
    });
  };
  orientation.unlock = function () {
    compat.unlockOrientation();
  };
})();"""

/**
 * Blocks pull-to-refresh (`HtmlToApkPullRefresh.setBlocked(true)`) while a touch that started inside
 * a scrolled inner element lasts, so scrolling that element back up does not refresh the page.
 */
const val PULL_REFRESH_GUARD_SCRIPT = """(function () {
  if (window.__htmlToApkPullRefreshGuard) return;
  window.__htmlToApkPullRefreshGuard = true;
  var guard = window.HtmlToApkPullRefresh;
  if (!guard) return;
  function insideScrolledElement(node) {
    while (node && node.nodeType === 1 && node !== document.body && node !== document.documentElement) {
      if (node.scrollTop > 0) return true;
      node = node.parentNode;
    }
    return false;
  }
  function release() {
    guard.setBlocked(false);
  }
  document.addEventListener('touchstart', function (event) {
    guard.setBlocked(insideScrolledElement(event.target));
  }, true);
  document.addEventListener('touchend', release, true);
  document.addEventListener('touchcancel', release, true);
})();"""
