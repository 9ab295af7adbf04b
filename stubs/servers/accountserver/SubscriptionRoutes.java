// Stands in for the account server's Play Store subscription calls (GetSubscription, PostSubscription; see
// AccountServer). It keeps what the app posts per account; billing itself stays unpaid.
package accountserver;

import org.json.JSONObject;

/** The account's Play Store subscription as the app registered it. */
class SubscriptionRoutes {

    static void install(AccountServer server) {
        server.route("GET", "/api/v1/subscriptions/playstore", r -> {
            JSONObject sub = r.account().optJSONObject("subscription");
            return Reply.json(new JSONObject().put("subscriptionUID", sub == null ? "" : sub.optString("subscriptionUID"))
                    .put("subscriptionToken", sub == null ? "" : sub.optString("token")));
        });
        server.route("POST", "/api/v1/subscriptions/playstore", r -> {
            JSONObject req = r.json();
            if (req == null || req.optString("subscriptionUID").isEmpty() || req.optString("token").isEmpty()) {
                return Reply.error(400, 0, "no subscription");
            }
            synchronized (server.store) {
                r.account().put("subscription", new JSONObject().put("subscriptionUID", req.getString("subscriptionUID"))
                        .put("token", req.getString("token")).put("orderID", req.optString("orderID")));
            }
            return Reply.plainJson(new JSONObject().put("success", "1"));
        });
    }
}
