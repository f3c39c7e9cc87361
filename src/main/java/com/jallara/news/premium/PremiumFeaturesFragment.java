/*
 * Lists the products for the skus in premiumSkus, with price, type and purchased state, and starts
 * a purchase when a row is tapped. onCreateView builds the list and calls reload, which shows the
 * spinner and runs a ConnectionChecker thread. That thread either queries an already connected
 * BillingServiceConnection at once or binds it, so that onConnectionReady is called later.
 * onConnectionReady fetches products and purchases, marks each product, and posts a
 * ProductListUpdater to the main looper, which swaps the products field and refreshes
 * ProductAdapter. A finished purchase returns through onActivityResult, which starts
 * PremiumFeaturesService on success and reloads either way.
 */
package com.jallara.news.premium;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jallara.news.R;
import com.jallara.news.billing.gplay.BillingServiceConnection;
import com.jallara.news.billing.gplay.Product;
import com.jallara.news.billing.gplay.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PremiumFeaturesFragment extends Fragment
        implements BillingServiceConnection.Callback {

    /**
     * Same list object as PremiumFeaturesService.premiumSkus. Its order sets the request codes in
     * launchPurchase: "remove_ads" gives 0, "enhanced_search" gives 1, and an id not in the list
     * gives -1.
     */
    public static final List<String> premiumSkus = PremiumFeaturesService.premiumSkus;

    public static Fragment newInstance() {
        return new PremiumFeaturesFragment();
    }

    private View progressBar;
    private RecyclerView recyclerView;
    ProductAdapter adapter;
    private BillingServiceConnection billingConnection;
    /**
     * Rows read by ProductAdapter. The field is null until the first ProductListUpdater runs, and
     * that updater replaces it on the main thread.
     */
    List<Product> products;

    public PremiumFeaturesFragment() { }

    /**
     * Drops a final parenthesised group and the whitespace before it, so "Remove Ads (News App)"
     * becomes "Remove Ads". A title such as "A (b) c" stays as is, and empty "()" is kept because
     * the pattern needs at least one character inside.
     */
    static String stripTrailingParentheses(String str) {
        return str.replaceAll("\\s*\\([^)]+\\)$", "");
    }

    /**
     * An already purchased product only gets a toast, a subscription needs a yes/no dialog first,
     * and a one-time product goes straight to launchPurchase.
     */
    private void handleProductClick(Product product) {

        if (product.purchased) {
            Toast.makeText(getContext(), R.string.product_already_purchased,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (product.subscription) {
            Context ctx = getContext();
            // Without a context the tap does nothing.
            if (ctx != null) {
                SubscriptionConfirmListener listener =
                        new SubscriptionConfirmListener(this, product);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(R.string.prompt_confirm_monthly_subscription);
                builder.setPositiveButton(android.R.string.yes, listener);
                builder.setNegativeButton(android.R.string.no, listener);
                builder.show();
            }
        } else {
            launchPurchase(product);
        }
    }

    /**
     * Cleans each title in place and sets purchased from the matching Purchase, where state 0
     * means purchased. A product with no entry in the map keeps its current purchased value.
     */
    private void applyPurchaseState(List<Product> products, Map<String, Purchase> purchases) {
        for (Product p : products) {
            p.title = stripTrailingParentheses(p.title);
            if (purchases.containsKey(p.productId)) {
                Purchase pm = purchases.get(p.productId);
                p.purchased = pm.purchaseState == 0;
            }
        }
    }

    /**
     * setLoading touches views, so reload can only run after onCreateView has found them. The
     * billing work goes to a separate thread.
     */
    private void reload() {
        setLoading(true);
        new ConnectionChecker().start();
    }

    /**
     * The not-ready toast is shown when there is no bundle, the bundle has no "BUY_INTENT"
     * PendingIntent, or sending it throws.
     */
    void launchPurchase(Product product) {
        Bundle buyIntent = billingConnection.getBuyIntent(product);
        if (buyIntent != null) {
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {
                    int requestCode = premiumSkus.indexOf(product.productId);
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            requestCode, new Intent(), 0, 0, 0, null);

                } catch (IntentSender.SendIntentException e) {
                    Log.e("PremiumFeaturesFragment", "Failed to retrieve purchased items", e);
                    Toast.makeText(getContext(), R.string.toast_gplay_service_not_ready, Toast.LENGTH_LONG).show();
                }

                // Returns whether or not sending worked, so the toast below covers only a missing
                // bundle or PendingIntent.
                return;
            }
        }

        Toast.makeText(getContext(), R.string.toast_gplay_service_not_ready, Toast.LENGTH_LONG).show();
    }

    void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        recyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and data are not read. Any OK result refreshes the stored premium settings
        // through the service, and cancels also reload the list.
        if (resultCode == Activity.RESULT_OK) {
            PremiumFeaturesService.launch(getContext());
        }
        reload();
    }

    @Override
    public void onConnectionReady(BillingServiceConnection connection) {
        Map<String, Purchase> purchases = connection.getPurchases();
        List<Product> products = connection.getProducts(new ArrayList<>(premiumSkus), Product.class);

        applyPurchaseState(products, purchases);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ProductListUpdater(this, products));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.premium_features_fragment, container, false);

        // Order matters: the views and adapter must exist before reload calls setLoading, and
        // billingConnection must be set before the ConnectionChecker thread reads it.
        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ProductAdapter(getContext());
        recyclerView.setAdapter(adapter);

        billingConnection = new BillingServiceConnection(this);
        reload();

        return view;
    }

    @Override
    public void onDestroy() {
        if (billingConnection != null) {
            billingConnection.unbindService(getContext());
        }

        super.onDestroy();
    }

    private class ConnectionChecker extends Thread {

        @Override
        public void run() {

            // If the connection is already connected, it queries now. Otherwise it binds, and the
            // connection is then expected to call onConnectionReady.
            if (billingConnection != null) {
                if (billingConnection.isConnected()) {
                    onConnectionReady(billingConnection);
                } else {
                    billingConnection.bindService(getContext());
                }
            }
        }
    }

    class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

        private final LayoutInflater inflater;

        ProductAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            // The holder keeps the bound product, so a tap on a recycled row acts on what that row
            // shows now.
            Product product = products.get(position);
            holder.product = product;

            holder.titleView.setText(product.title);
            holder.summaryView.setText(product.description);
            holder.priceView.setText(product.price);

            holder.purchaseTypeView.setText(
                    product.subscription ?
                            R.string.label_subscription : R.string.label_one_time_purchase);

            // A null text clears a purchased label left on a recycled row.
            holder.purchaseStatusView.setText(
                    product.purchased ? getText(R.string.label_purchased) : null);
        }

        @Override
        public int getItemCount() {
            return products == null ? 0 : products.size();
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.premium_feature_view, parent, false);
            return new ProductViewHolder(view);
        }
    }

    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView summaryView;
        TextView priceView;
        TextView purchaseTypeView;
        TextView purchaseStatusView;

        Product product;

        ProductViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.title);
            summaryView = (TextView) itemView.findViewById(R.id.summary);
            priceView = (TextView) itemView.findViewById(R.id.price);
            purchaseTypeView = (TextView) itemView.findViewById(R.id.purchase_type);
            purchaseStatusView = (TextView) itemView.findViewById(R.id.purchase_status);
        }

        @Override
        public void onClick(View view) {
            handleProductClick(product);
        }
    }
}
