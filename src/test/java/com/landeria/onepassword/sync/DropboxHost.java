/*
 * Sends HTTPS for Dropbox's host names to a local TLS server on a given port by replacing
 * HttpsURLConnection's default socket factory with Network, which trusts only that server's
 * certificate for those names and leaves other hosts to the previous factory. It also registers
 * lifecycle callbacks. When the SDK's AuthActivity resumes and has started a view of one of those
 * hosts, the callbacks fetch the page, post its form, resolve the redirect to an app activity and
 * hand that activity's intent back to AuthActivity. install(app) reads the port and certificate
 * from DropboxStandIn's info file and passes them to install(app, port, certificate). Connections
 * created before installing keep the factory they were given.
 */
package com.landeria.onepassword.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import dropbox.DropboxStandIn;

/**
 * The host's part of Dropbox sign-in and sync, which a device and its network give the app: Dropbox's host
 * names reach the stand-in on this machine (its port), its certificate is trusted as a user certificate, and
 * the browser: it opens the sign-in page that the SDK's AuthActivity hands on, approves, and gives the
 * redirect back as Android does (to the activity whose filter takes the db-&lt;app key&gt; scheme, which hands
 * it to the running AuthActivity). Also the system's call that AuthActivity waits for once it is the
 * resumed activity on top.
 */
public final class DropboxHost {

    /**
     * Matching is by exact host string, so a name not in this list is not redirected.
     */
    private static final List<String> HOSTS = Arrays.asList(DropboxStandIn.HOSTS);

    private DropboxHost() {
    }

    /** For the start: the stand-in that the README's command started (its port and certificate file), if any. */
    public static void install(Application app) throws Exception {
        // With no info file nothing is installed, and connections go out unchanged.
        File info = new File(DropboxStandIn.INFO_FILE);
        if (info.isFile()) {
            String text = new String(Files.readAllBytes(info.toPath()), StandardCharsets.US_ASCII);
            // The first line holds the port and the rest holds the PEM certificate, for example
            // "8443" then the BEGIN CERTIFICATE block, so the file must contain a newline.
            int newline = text.indexOf('\n');
            install(app, Integer.parseInt(text.substring(0, newline).trim()), (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(text.substring(newline + 1).getBytes(StandardCharsets.US_ASCII))));
        }
    }

    /** For tests: the stand-in on this port with this certificate; the browser and AuthActivity's call for app. */
    public static void install(Application app, final int port, X509Certificate certificate) throws Exception {
        // Loading with null gives an empty keystore, so the trust manager accepts only chains
        // ending at this one certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("dropbox-stand-in", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // When a Network is already installed, its previous factory is reused so the factories do
        // not nest, and the new port and certificate replace the old ones.
        SSLSocketFactory others = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new Network(tls.getSocketFactory(),
                others instanceof Network ? ((Network) others).mOthers : others, port));
        // Each call adds one more callback to app.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostResumed(Activity activity) {
                // An AuthActivity that is already closing is left alone.
                if (activity instanceof AuthActivity && !activity.isFinishing()) {
                    // This call comes first, because the browser intent is looked for only after
                    // AuthActivity has received it.
                    activity.onTopResumedActivityChanged(true);
                    Intent view = shadowOf(activity).peekNextStartedActivity();
                    // Only VIEW intents for the listed hosts are handled here, and any other start
                    // stays queued for the test to inspect.
                    if (view != null && Intent.ACTION_VIEW.equals(view.getAction()) && view.getData() != null
                            && HOSTS.contains(view.getData().getHost())) {
                        // Both of the shadow's records of the browser launch are taken off, so the
                        // test does not later see it as pending.
                        shadowOf(activity).getNextStartedActivity();
                        shadowOf(activity).getNextStartedActivityForResult();
                        browse(activity, view.getData().toString());
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The browser: the page, its Allow button, and the redirect handed to the app as Android hands it. */
    private static void browse(Activity authActivity, String url) {
        try {
            // The GET uses the default factory, so a listed host goes to the local port.
            String page = new String(read(new URL(url).openConnection().getInputStream()), StandardCharsets.UTF_8);
            // Only the first form whose attributes are written exactly as method="post" then
            // action is found.
            Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
            if (!form.find()) {
                throw new IllegalStateException("no Allow button on " + page);
            }
            // The action is resolved against the page URL, and HTML-escaped ampersands are
            // restored, so "?a=1&amp;b=2" becomes "?a=1&b=2".
            HttpsURLConnection allow = (HttpsURLConnection) new URL(new URL(url), form.group(1).replace("&amp;", "&")).openConnection();
            // Redirects are not followed, so the 3xx Location header stays readable and the app's
            // own scheme is never fetched over HTTP.
            allow.setInstanceFollowRedirects(false);
            allow.setRequestMethod("POST");
            allow.setDoOutput(true);
            // Closing the empty body sends a POST without parameters, and reading the header below
            // completes the request.
            allow.getOutputStream().close();
            String location = allow.getHeaderField("Location");
            // No Location means the server did not redirect, and the response code goes into the
            // message.
            if (location == null) {
                throw new IllegalStateException("sign-in refused: " + allow.getResponseCode());
            }
            // The intent carries the BROWSABLE category a browser sends, so only activities whose
            // filter declares it can match.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A matching activity must be declared in the manifest, since with none target is null
            // and the next line throws, which is reported as an IllegalStateException.
            ResolveInfo target = authActivity.getPackageManager().resolveActivity(redirect, 0);
            redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            @SuppressWarnings("unchecked")
            ActivityController<Activity> receiver = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(target.activityInfo.name), redirect);
            // it opens in the app's task, over the activities already there
            shadowOf(receiver.get()).setIsTaskRoot(false);
            // Only onCreate runs, and the shadow records the start it makes instead of launching
            // it.
            receiver.create();
            Intent handedOn = shadowOf(receiver.get()).getNextStartedActivity();
            shadowOf(receiver.get()).getNextStartedActivityForResult();
            // The receiving activity only forwards the intent, so it is destroyed once the
            // forwarded intent has been taken.
            receiver.destroy();
            // AuthActivity is single-task: the running one takes the intent
            if (handedOn != null && AuthActivity.class.getName().equals(handedOn.getComponent().getClassName())) {
                // The intent is delivered to the existing instance through onNewIntent, as a
                // single-task launch would do.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(authActivity, handedOn);
            }
        } catch (Exception e) {
            // The callback cannot throw checked exceptions, so any failure surfaces unchecked out
            // of the lifecycle call.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stream is closed after everything has been read, even when reading fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Connections to Dropbox's host names go to the stand-in's port on this machine, with its certificate trusted;
     * others as before.
     */
    private static final class Network extends SSLSocketFactory {
        /**
         * Trusts only the local server's certificate and is used for the listed hosts.
         */
        private final SSLSocketFactory mTls;
        /**
         * The factory that was the default before install, used for every other host.
         */
        private final SSLSocketFactory mOthers;
        /**
         * The loopback port that the listed hosts are sent to.
         */
        private final int mPort;

        Network(SSLSocketFactory tls, SSLSocketFactory others, int port) {
            mTls = tls;
            mOthers = others;
            mPort = port;
        }

        private SSLSocketFactory tls(String host) {
            return HOSTS.contains(host) ? mTls : mOthers;
        }

        @Override
        public Socket createSocket() {
            // Returns an unconnected socket whose connect swaps a listed host for loopback at
            // mPort and keeps the caller's timeout.
            return new Socket() {
                @Override
                public void connect(SocketAddress address, int timeout) throws IOException {
                    InetSocketAddress to = (InetSocketAddress) address;
                    super.connect(HOSTS.contains(to.getHostString())
                            ? new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort) : address, timeout);
                }
            };
        }

        /**
         * The TLS layer gets the original host name, so the handshake and the certificate check
         * use the Dropbox name rather than loopback.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return tls(host).createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // Connects the plain socket first, then layers TLS over it with autoClose set, so
            // closing the TLS socket also closes the plain one.
            Socket socket = createSocket();
            socket.connect(new InetSocketAddress(host, port), 0);
            return createSocket(socket, host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            // The local address and port are ignored.
            return createSocket(host, port);
        }

        /**
         * Overloads given only an address have no host name to match, so they always use the
         * previous factory.
         */
        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return mOthers.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return mOthers.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // The cipher lists come from mTls even though sockets for other hosts are made by
            // mOthers.
            return mTls.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mTls.getSupportedCipherSuites();
        }
    }
}
