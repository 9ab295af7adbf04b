// Injected by B5WebAdminActivity into the account web page once it has loaded. The app writes
// the web session (accountKey, email, masterKey, serverConfig, requestID, sessionKey) and the
// hidden-mode flag into the two values below. The page takes them through its
// window.nativeAdminLaunch(session, processingPackages, done) function; when it has finished
// processing incoming packages it calls done(), which tells the app through an alert
// (B5WebAdminActivity.onJsAlert).
(function () {
    var session = _%SESSION_JSON_TOKEN%_;
    var processingPackages = _%PROCESSING_PACKAGES_TOKEN%_;
    var done = function () {
        window.alert("B5ProcessIncomingPackagesCompleted");
    };
    // Kept on the window as well, for a page that starts its own code later.
    window.nativeAdminSession = { session: session, processingPackages: processingPackages, done: done };
    if (typeof window.nativeAdminLaunch === "function") {
        window.nativeAdminLaunch(session, processingPackages, done);
    }
})();
