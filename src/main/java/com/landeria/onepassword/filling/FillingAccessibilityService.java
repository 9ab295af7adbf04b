/*
 * Scans other apps' windows for a login form while the filling input method service is running. On
 * each accessibility event it cancels any earlier scan and starts a background task that walks the
 * active window's node tree. The task keeps exactly one password field, the nearest text field
 * before it as the username, and a URL bar chosen from a resource array. These three nodes are
 * stored in fields guarded by the service's monitor and are read or focused through the static
 * shared instance. When a scan completes, the input method is told whether a password field was
 * found.
 */
package com.landeria.onepassword.filling;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.landeria.onepassword.R;

import java.util.ArrayList;
import java.util.Stack;

public class FillingAccessibilityService extends AccessibilityService {
    private final static String EDIT_TEXT_CLASS_NAME = "android.widget.EditText";
    private final static String TEXT_VIEW_CLASS_NAME = "android.widget.TextView";

    /**
     * Set in onServiceConnected and cleared in onUnbind and onDestroy, so a null value means no
     * service is bound.
     */
    private static FillingAccessibilityService sSharedInstance;
    /**
     * Only the latest task is referenced, so cancelling it makes its loops return early at their
     * isCancelled checks.
     */
    private DetectNodesTask mCurrentTask = null;
    /**
     * These nodes are written on the task's background thread inside a synchronized block and read
     * by the synchronized accessors below. They stay owned by this service until the next scan
     * recycles them.
     */
    private AccessibilityNodeInfo mPasswordNode = null;
    private AccessibilityNodeInfo mUsernameNode = null;
    private AccessibilityNodeInfo mUrlNode = null;

    private void focusNode(AccessibilityNodeInfo node) {
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        }
    }

    public static FillingAccessibilityService getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * True only while the service is bound and the last scan found exactly one password field.
     */
    public static boolean isAutoFillAvailable() {
        FillingAccessibilityService sharedInstance = getSharedInstance();
        return sharedInstance != null && sharedInstance.hasPasswordNode();
    }

    public synchronized void focusPasswordNode() {
        focusNode(mPasswordNode);
    }

    public synchronized void focusUsernameNode() {
        focusNode(mUsernameNode);
    }

    public synchronized String getUrlNodeText() {
        // Null when no URL bar was matched for the scanned app.
        return mUrlNode == null ? null : mUrlNode.getText().toString();
    }

    public synchronized boolean hasPasswordNode() {
        return mPasswordNode != null;
    }

    public synchronized boolean hasUrlNode() {
        return mUrlNode != null;
    }

    public synchronized boolean hasUsernameNode() {
        return mUsernameNode != null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Below Jelly Bean no scan runs, so the stored nodes keep whatever they already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        // Events from this app's own package are ignored, so its own windows never replace the
        // detected form. Scanning also needs the input method's shared instance, because the
        // result is reported to it.
        if (!getPackageName().equals(event.getPackageName()) && FillingInputMethodService.getSharedInstance() != null) {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null) {
                if(mCurrentTask != null) {
                    mCurrentTask.cancel(true);
                }
                mCurrentTask = new DetectNodesTask(root);
                // The serial executor runs one task at a time, so a cancelled task finishes before
                // its replacement starts.
                mCurrentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    @Override
    public void onDestroy() {
        sSharedInstance = null;
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {}

    @Override
    protected void onServiceConnected() {
        sSharedInstance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sSharedInstance = null;
        // Returning false means onRebind is not called if the service is bound again.
        return false;
    }

    private class DetectNodesTask extends AsyncTask<Void, Void, Void> {
        private AccessibilityNodeInfo mRoot;

        public DetectNodesTask(AccessibilityNodeInfo root) {
            this.mRoot = root;
        }

        /**
         * Runs while holding the service monitor.
         */
        private void clearLoginNodes() {
            if (mUrlNode != null) {
                // The URL node can also be the username node, which is recycled below.
                if (mUrlNode != mUsernameNode)
                    mUrlNode.recycle();
                mUrlNode = null;
            }
            if (mPasswordNode != null) {
                mPasswordNode.recycle();
                mPasswordNode = null;
            }
            if (mUsernameNode != null) {
                mUsernameNode.recycle();
                mUsernameNode = null;
            }
        }

        /**
         * Returns list of editTexts or textViews in tree, recycling all other nodes
         *
         * @param root
         * @return initialized and filled list
         */
        private ArrayList<AccessibilityNodeInfo> collectTextNodes(AccessibilityNodeInfo root) {
            // Walks the tree depth-first in preorder, so the list follows tree order, and
            // getUsernameNode relies on that order. Nodes of other classes are recycled at once,
            // and the caller owns the returned ones. After cancellation the list holds only what
            // was found so far.
            ArrayList<AccessibilityNodeInfo> result = new ArrayList<>();
            if (root == null)
                return result;

            Stack<AccessibilityNodeInfo> nodes = new Stack<>();
            nodes.push(root);

            while (!nodes.isEmpty() && !isCancelled()) {
                boolean needRecycle = true;
                AccessibilityNodeInfo current = nodes.pop();
                if (current != null) {
                    CharSequence className = current.getClassName();
                    if (className != null && (className.equals(EDIT_TEXT_CLASS_NAME) || className.equals(TEXT_VIEW_CLASS_NAME))) {
                        result.add(current);
                        needRecycle = false;
                    }

                    // Children are pushed in reverse so that the first child is popped first.
                    for (int i = current.getChildCount() - 1; i >= 0; i--) {
                        nodes.push(current.getChild(i));
                    }

                    if (needRecycle) {
                        current.recycle();
                    }
                }
            }
            return result;
        }

        /**
         * Returns null when two or more password EditTexts exist, so an ambiguous form is not
         * filled. For example, [user, pass, confirm] gives null. On cancellation it returns
         * whatever was found so far.
         */
        private AccessibilityNodeInfo getPasswordNode(ArrayList<AccessibilityNodeInfo> nodes) {
            if (nodes == null || nodes.isEmpty())
                return null;
            AccessibilityNodeInfo pass = null;
            for (AccessibilityNodeInfo node : nodes) {
                if (isCancelled())
                    return pass;

                if (EDIT_TEXT_CLASS_NAME.equals(node.getClassName()) && node.isPassword()) {
                    if (pass != null) {
                        return null;
                    } else {
                        pass = node;
                    }
                }
            }
            return pass;
        }

        /**
         * Tries to find node with url, should be at least Android API 18
         *
         * @param nodes
         * @return url node or null if unable find
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private AccessibilityNodeInfo getUrlNode(ArrayList<AccessibilityNodeInfo> nodes) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || nodes == null || nodes.isEmpty())
                return null;

            String compoundId = null;
            String currentPackage;

            // Search in config for matching url bar. If there isn't one, exit.
            String[] compoundIds = getResources().getStringArray(R.array.filling_url_bar_ids);
            // Reads mPasswordNode, which doInBackground has set non-null before calling this.
            currentPackage = mPasswordNode.getPackageName().toString();

            // The first entry whose text contains the package name wins. The match is by
            // substring, not equality.
            for (String packageId : compoundIds) {
                if (packageId.contains(currentPackage)) {
                    compoundId = packageId;
                    break;
                }
            }

            if (compoundId == null) {
                return null;
            }

            // Each entry has the form package|viewId, with the pipe escaped for the regex split.
            // Index 1 is the view resource id compared below.
            String[] packageData = compoundId.split("\\|");
            compoundId = packageData[1];
            for (AccessibilityNodeInfo node : nodes) {
                if (isCancelled())
                    return null;
                if (compoundId.equals(node.getViewIdResourceName()))
                    return node;
            }
            return null;
        }

        private AccessibilityNodeInfo getUsernameNode(ArrayList<AccessibilityNodeInfo> nodes) {
            if (nodes == null || mPasswordNode == null)
                return null;
            // Scans backward from the password node and takes the nearest preceding EditText. For
            // example, [heading TextView, email EditText, pass] gives email. If the password node
            // is not in the list, indexOf returns -1 and the loop does not run.
            for (int i = nodes.indexOf(mPasswordNode) - 1; i >= 0 && !isCancelled(); i--) {
                AccessibilityNodeInfo node = nodes.get(i);
                if (EDIT_TEXT_CLASS_NAME.equals(node.getClassName()))
                    return node;
            }
            return null;
        }

        private void recycleNodes(ArrayList<AccessibilityNodeInfo> nodes) {
            if(nodes != null) {
                for (AccessibilityNodeInfo node : nodes) {
                    node.recycle();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<AccessibilityNodeInfo> nodes = collectTextNodes(mRoot);
            // Fields are replaced under the monitor, so the accessors never see a half-updated
            // form.
            synchronized (FillingAccessibilityService.this) {
                clearLoginNodes();
                mPasswordNode = getPasswordNode(nodes);
                if (mPasswordNode == null)
                    clearLoginNodes();
                else {
                    mUsernameNode = getUsernameNode(nodes);
                    mUrlNode = getUrlNode(nodes);
                    // Kept nodes leave the list so that recycleNodes does not recycle nodes now
                    // stored in fields. When the URL node is also the username node, the second
                    // remove finds nothing.
                    nodes.remove(mPasswordNode);
                    if (mUsernameNode != null)
                        nodes.remove(mUsernameNode);
                    if (mUrlNode != null)
                        nodes.remove(mUrlNode);
                }
            }
            recycleNodes(nodes);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and, under AsyncTask rules, is skipped for a cancelled task.
            // The result is read through the synchronized hasPasswordNode.
            FillingInputMethodService inputMethodService = FillingInputMethodService.getSharedInstance();
            if (inputMethodService != null) {
                inputMethodService.setFillingDetected(hasPasswordNode());
            }
        }
    }
}
