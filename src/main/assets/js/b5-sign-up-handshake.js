// Run by B5SignUpActivity after each sign-up page has loaded. It hands the page this device's
// details (from the app's "Android" interface) and a way to report the finished sign-up. The page
// takes them through its window.nativeSignUp(device, app) function and, when the account exists,
// calls app.signUpComplete({domain, email, accountKey, masterPassword}); the app then signs in
// and runs the first sync.
(function () {
    var details = Android.getDeviceInitDetails();
    var device = details ? JSON.parse(details) : {};
    var app = {
        signUpComplete: function (result) {
            Android.onSignUpComplete(JSON.stringify(result));
        }
    };
    // Kept on the window as well, for a page that starts its own code later.
    window.nativeSignUpHandshake = { device: device, app: app };
    if (typeof window.nativeSignUp === "function") {
        window.nativeSignUp(device, app);
    }
})();
