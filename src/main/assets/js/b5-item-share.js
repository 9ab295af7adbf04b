// Injected by ItemShareFrag into the item sharing page (/native/share-item/<vault>/<item>) once
// it has loaded. The app writes the web session (accountKey, email, masterKey, serverConfig,
// requestID, sessionKey) into the value below. The page takes it through its
// window.nativeItemShare(session, app) function and hands the link it makes to
// app.copyLink(link) or app.shareLink(link), which go to the app's "ItemShareAndroid" interface.
(function () {
    var session = _%SESSION_JSON_TOKEN%_;
    var app = {
        copyLink: function (link) {
            ItemShareAndroid.copyLink(link);
        },
        shareLink: function (link) {
            ItemShareAndroid.shareLink(link);
        }
    };
    // Kept on the window as well, for a page that starts its own code later.
    window.nativeItemShareSession = { session: session, app: app };
    if (typeof window.nativeItemShare === "function") {
        window.nativeItemShare(session, app);
    }
})();
