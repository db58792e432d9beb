// Hides the site's app-download banner: any element whose id or class names both "download" and
// "banner". One style rule does it, so a banner added later is hidden too. Safe to run at document
// start and any number of times. Evaluates to the number of banner elements now hidden.
(function () {
  if (location.hostname !== '__TARGET_HOST__') {
    return 0;
  }
  var selector = '[id*="download" i][id*="banner" i], [class*="download" i][class*="banner" i]';
  if (!document.getElementById('hide-download-banner')) {
    var style = document.createElement('style');
    style.id = 'hide-download-banner';
    style.textContent = selector + ' { display: none !important; }';
    (document.head || document.documentElement).appendChild(style);
  }
  return document.querySelectorAll(selector).length;
})();
