/*
 * Stand-in for a minified internal of the billing library that can't be had: the caller's listener
 * for a purchases query.
 */
package app.billing.work;

import java.util.List;

public interface n_2 {
    void onQueryPurchasesResponse(g_2 result, List<?> purchases);
}
