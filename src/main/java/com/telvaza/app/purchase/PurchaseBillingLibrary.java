/*
 * Wraps a Play Billing client behind a flag-based API that callers poll: they start a request,
 * call IsReceive until it returns true, and then read the outcome through IsError,
 * GetResponseCode, IsCancel and the product and purchase getters. All state is held in static
 * fields, so every instance shares one client, one request slot and one set of results.
 * requestType marks the single request in flight. Most entry points refuse to start while it is
 * nonzero, and the product, purchase and consume callbacks store their results and set it back to
 * 0. Purchase queries work differently: the caller blocks on a ResponseGate until
 * onQueryPurchasesResponse finishes it.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The same instance is passed as the listener for the connection, purchase updates, product
 * queries, purchase queries and consumes, so every result arrives in one of the overrides below.
 */
public class PurchaseBillingLibrary implements BillingClientStateListener,
        ConsumeResponseListener,
        PurchasesUpdatedListener,
        PurchasesResponseListener,
        ProductDetailsResponseListener {

    private static boolean initialized = false;
    private static boolean connected = false;
    private static BillingClient billingClient = null;

    /**
     * At most one request is tracked at a time; IsReceive reports completion only once a callback
     * or EndConnection has set this back to 0.
     */
    private static int requestType = 0; //0:nothing 1:Initialize 2:Products 3:Purchases 4:Consume
    /**
     * Number of IsReceive polls allowed before a local timeout. Starting from 100, each poll
     * lowers the counter by one, so the 99th poll leaves it at 1 and the 100th poll reports the
     * timeout.
     */
    final int timeoutLimit = 100;
    private static int timeoutCounter = 0; //ローカル処理がcallbackされないときに変な事になるので、クリアさせる用

    /**
     * Set from the last successful product query. Only the first productCount entries are read,
     * and the buy and getter methods index into it.
     */
    private static List productDetailsList;
    private static int productCount = 0;
    private static int purchaseCount = 0;
    private static List purchases = null;
    private static Activity activity = null;
    /**
     * Holds a product query built while the client was not connected; onBillingSetupFinished runs
     * it once the new connection is ready.
     */
    private static Object pendingQueryBuilder = null;

    private static boolean cancelled = false;
    /**
     * error and responseCode are preset by several entry points and overwritten by the callbacks,
     * so callers must read them only after IsReceive returns true.
     */
    private static boolean error = false;
    private static boolean oldReceipt = false;
    private static int responseCode = 0;
    private static String packageName = "";
    /**
     * When this is non-empty it is attached to every billing flow launched by BuyProductItem;
     * SetDeveloperPayload fills it.
     */
    private static String obfuscatedAccountId = "";

    //応答待ないクエリの同期用
    private static ResponseGate responseGate;

    /**
     * The gate is shared across instances and created only by the first constructor call, so later
     * instances wait on that same gate.
     */
    public PurchaseBillingLibrary() {
        if (responseGate == null) {
            responseGate = new ResponseGate();
        }
    }

    private static void logMessage(String format, Object... args) {
        String.format(format, args);
    }

    /**
     * Returns false on any second call, because initialized is never cleared, not even by
     * EndConnection. Completion is signalled through onBillingSetupFinished resetting requestType,
     * which IsReceive then reports.
     */
    public boolean Initialize(Activity pActivity) {
        logMessage("[Info] PurchaseBillingLibrary Initialize");

        if (initialized) {
            logMessage("[Error] already Initialize");
            return false;
        }

        requestType = 1;
        timeoutCounter = timeoutLimit;
        connected = false;

        error = false;
        responseCode = 0;
        activity = pActivity;

        // Get package name of current process from context
        packageName = activity.getPackageName();

        // Initialize BillingClient
        billingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // This flag is set before the connection result is known, so other methods treat the
        // library as initialized even while the client is still connecting or has failed to
        // connect.
        initialized = true;
        billingClient.startConnection(this);

        return true;
    }

    public boolean ProductsRequest(String pSkuList) {
        if (!initialized) {
            logMessage("[Error] Dont Initialized");
            return false;
        }

        if (requestType != 0) {
            logMessage("[Error] ProductsRequest already requested type:%d", requestType);
            return false;
        }

        // Clearing productCount here hides any previous product list from the getters until the
        // new response arrives.
        requestType = 2;
        timeoutCounter = timeoutLimit;
        productCount = 0;

        error = false;
        responseCode = 0;

        // Product ids are comma separated. For example, "a,,b" yields three ids, one of them
        // empty, while "a,b," yields two because split drops trailing empty strings.
        List<String> productIdList = Arrays.asList(pSkuList.split(","));
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : productIdList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder().setProductList(productList);
        // With no live connection, the query is parked and a fresh client is built and connected.
        // requestType stays 2, so onBillingSetupFinished knows to run the parked query.
        if (connected && billingClient.isReady()) {
            billingClient.queryProductDetailsAsync(builder.build(), this);
        } else {
            pendingQueryBuilder = builder;
            logMessage("[Warning] re startConnection");
            billingClient = BillingClient.newBuilder(activity).setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

            billingClient.startConnection(this);
        }

        return true;
    }

    /**
     * The product must come from the last ProductsRequest result, because the billing flow needs
     * its ProductDetails. An unknown id fails without touching any state.
     */
    public boolean BuyProductItem(String pSku) {
        logMessage("BuyProductItem:%s", pSku);
        if (requestType != 0) {
            logMessage("[Error] BuyProductItem already requested type:%d", requestType);
            return false;
        }

        int bFind = -1;
        for (int i = 0; i < productCount; i++) {
            ProductDetails product = (ProductDetails) productDetailsList.get(i);
            if (product.getProductId().equals(pSku)) {
                bFind = i;
                break;
            }
        }

        if (bFind < 0) {
            logMessage("[Error] Dont productDetailsList:%s", pSku);
            return false;
        }

        requestType = 3;
        timeoutCounter = timeoutLimit;
        purchaseCount = 0;

        cancelled = false;
        // Until onPurchasesUpdated overwrites them, a reader sees error set with code 2, the same
        // values the local timeout uses.
        error = true;
        responseCode = 2;

        // Construct the BillingFlowParams
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails((ProductDetails) productDetailsList.get(bFind))
                        .build()
        );

        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        // Set ObfuscatedAccountId
        if (!obfuscatedAccountId.isEmpty()) {
            flowParams.setObfuscatedAccountId(obfuscatedAccountId);
        }

        // Launch billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams.build());
        // On failure requestType stays 3, so this request ends only through onPurchasesUpdated or
        // the local IsReceive timeout.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logMessage("[Error] launchBillingFlow responseCode:%d", billingResult.getResponseCode());
            return false;
        }

        return true;
    }

    // 【未消費トランザクションの削除】
    public boolean DeleteAllTransactions() {
        logMessage("PurchaseBillingLibrary DeleteAllTransactions");

        if (!initialized) {
            logMessage("[Error] Dont Initialized");
            return false;
        }

        if (requestType != 0) {
            logMessage("[Error] already requested type:%d", requestType);
            return false;
        }

        if (!billingClient.isReady()) {
            logMessage("queryPurchases: BillingClient is not ready");
            return false;
        }

        // This flag tells onQueryPurchasesResponse to consume the results instead of storing them.
        // It must be set before the query is sent, and cleared after the wait so that later
        // ConfirmPurchase calls store their results.
        responseGate.setDeleting(true); // これが重要
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryParams, this);

        responseGate.await();
        responseGate.setDeleting(false);

        return responseGate.isSuccess();
    }

    /**
     * The result arrives in onConsumeResponse, which checks that requestType is still 4 before
     * interpreting it.
     */
    public boolean ConsumePurchase(String purchaseToken) {
        if (!initialized) {
            logMessage("[Error] Dont Initialized");
            return false;
        }

        if (requestType != 0) {
            logMessage("[Error] ConsumePurchase already requested type:%d", requestType);
            return false;
        }

        //Processing
        requestType = 4;
        timeoutCounter = timeoutLimit;

        // Consume the purchase with the token.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(consumeParams, this);

        return true;
    }

    /**
     * Runs a purchase query and blocks on the gate. It does not check requestType, so it can run
     * during a purchase request, and onPurchasesUpdated relies on this after a cancel.
     */
    public boolean ConfirmPurchase() {
        logMessage("PurchaseBillingLibrary ConfirmPurchase");

        if (!initialized) {
            logMessage("[Error] Dont Initialized");
            return false;
        }

        // These presets stay in place if the client is not ready or the query fails.
        // handleQueryResult overwrites them only for an OK result with purchases, or with an empty
        // list.
        purchaseCount = 0;
        error = true;
        responseCode = 6;
        oldReceipt = false;

        // 接続待
        if (!billingClient.isReady()) {
            logMessage("queryPurchases: BillingClient is not ready");
            return false;
        }
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryParams, this);

        // 待機
        responseGate.await();
        return responseGate.isSuccess();
    }

    /**
     * Clears only the outcome flags; cancelled and the stored purchases are left untouched.
     */
    public void ClearReceiveFlag() {
        logMessage("[Info] ClearReceiveFlag");

        error = false;
        responseCode = 0;
        oldReceipt = false;
    }

    /**
     * Meant to be polled repeatedly. Each call counts down the local timeout while a request is
     * pending, and it returns true once requestType is back to 0.
     */
    public boolean IsReceive() {
        boolean receive = false;

        //ローカル処理がcallbackされないときに変な事になるので、クリアさせる用
        if (timeoutCounter > 1) {
            timeoutCounter--;
        } else if (timeoutCounter == 1) {
            logMessage("[Error] Local timeout requestType_ %d", requestType);
            error = true;
            responseCode = 2;

            EndConnection();
            return true;
        }

        if (requestType == 0) {
            receive = true;
        }

        return receive;
    }

    public boolean IsBillingSupported() {
        if (!initialized) {
            logMessage("[Error] Dont initialized");
            return false;
        }

        return billingClient.isReady();
    }

    public int GetProductCount() {
        return productCount;
    }

    /**
     * The bound comes from productCount, so after a failed or pending product query every index
     * returns the empty default.
     */
    public String GetProductDataProductId(int pID) {
        if (pID >= productCount) {
            logMessage("[Error] GetProductData over index %d/%d", pID, productCount);
            return "";
        }

        ProductDetails productDetails = (ProductDetails) productDetailsList.get(pID);
        String trace = productDetails.getProductId();
        logMessage("GetProductDataProductId[%d]:%s", pID, trace);

        return trace;
    }

    public String GetProductDataFormattedPrice(int pID) {
        if (pID >= productCount) {
            logMessage("[Error] GetProductData over index %d/%d", pID, productCount);
            return "";
        }

        ProductDetails productDetails = (ProductDetails) productDetailsList.get(pID);
        // Products are always queried as in-app items, so the price comes from the one-time
        // purchase offer.
        String trace = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        logMessage("GetProductDataFormattedPrice[%d]:%s", pID, trace);

        return trace;
    }

    public String GetProductDataTitle(int pID) {
        if (pID >= productCount) {
            logMessage("[Error] GetProductData over index %d/%d", pID, productCount);
            return "";
        }

        ProductDetails productDetails = (ProductDetails) productDetailsList.get(pID);
        String trace = productDetails.getTitle();
        logMessage("GetProductDataTitle[%d]:%s", pID, trace);

        return trace;
    }

    public long GetProductDataPriceAmountMicros(int pID) {
        if (pID >= productCount) {
            logMessage("[Error] GetProductData over index %d/%d", pID, productCount);
            return 0;
        }

        ProductDetails productDetails = (ProductDetails) productDetailsList.get(pID);
        // The price is in micro-units, so a price of 1.99 is returned as 1990000.
        long priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
        logMessage("GetProductDataPriceAmountMicros[%d]:%d", pID, priceMicros);

        return priceMicros;
    }

    public String GetProductDataPriceCurrencyCode(int pID) {
        if (pID >= productCount) {
            logMessage("[Error] GetProductData over index %d/%d", pID, productCount);
            return "";
        }

        ProductDetails productDetails = (ProductDetails) productDetailsList.get(pID);
        String trace = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        logMessage("GetProductDataPriceCurrencyCode[%d]:%s", pID, trace);

        return trace;
    }

    /**
     * Only the first purchase of the last stored list is exposed; the signature below comes from
     * that same entry.
     */
    public String GetPurchaseData() {
        if (purchaseCount <= 0) {
            logMessage("[Error] Dont Purchase Data");
            return "";
        }

        Purchase purchase = (Purchase) purchases.get(0);
        String trace = purchase.getOriginalJson();
        logMessage("GetPurchaseData:%s", trace);

        return trace;
    }

    public String GetDataSignature() {
        if (purchaseCount <= 0) {
            logMessage("[Error] Dont Purchase Data");
            return "";
        }

        Purchase purchase = (Purchase) purchases.get(0);
        String trace = purchase.getSignature();
        logMessage("GetDataSignature:%s", trace);

        return trace;
    }

    public int GetResponseCode() {
        logMessage("[Info] GetResponseCode:%d", responseCode);
        return responseCode;
    }

    public boolean IsError() {
        return error;
    }

    public boolean IsCancel() {
        return cancelled;
    }

    public boolean IsOldReceipt() {
        return oldReceipt;
    }

    /**
     * Frees the request slot so IsReceive returns true, and discards purchase data. The client is
     * closed only if it is ready, and a later ProductsRequest builds a new one because connected
     * is now false.
     */
    public void EndConnection() {
        logMessage("[Info] EndConnection");

        connected = false;
        requestType = 0;
        timeoutCounter = 0;
        purchaseCount = 0;

        if (initialized && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Always succeeds; the value is used from the next BuyProductItem call onward.
     */
    public boolean SetDeveloperPayload(String pDeveloperPayload) {
        logMessage("SetDeveloperPayload(ObfuscatedAccountId):%s", pDeveloperPayload);
        obfuscatedAccountId = pDeveloperPayload;
        return true;
    }

    /**
     * Returns true for any active network that reports capabilities. The Wi-Fi and cellular checks
     * only choose which message to log.
     */
    public boolean IsNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc == null) {
            return false;
        }
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            logMessage("IsNetworkStatus::WIFI ok");
        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            logMessage("IsNetworkStatus::mobile ok");
        }
        return true;
    }

    /**
     * Resets the request slot unless a product query is in progress, because that query can still
     * be sent by onBillingSetupFinished after a reconnect.
     */
    @Override
    public void onBillingServiceDisconnected() {
        logMessage("[Info] Service Disconnected");
        connected = false;
        timeoutCounter = 0;

        if (requestType != 2) {
            requestType = 0;
        }
    }

    /**
     * Connection results for both Initialize and the reconnect done by ProductsRequest arrive
     * here, and requestType tells them apart.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        logMessage("[Info] Service Connection");
        timeoutCounter = 0;

        // On failure requestType is left unchanged, so IsReceive keeps returning false until the
        // local timeout ends the request.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            error = true;
            responseCode = billingResult.getResponseCode();
            logMessage("[Error] failure onBillingSetupFinished %d", responseCode);
            return;
        }
        connected = true;

        switch (requestType) {
            case 1:
                requestType = 0;
                break;
            case 2:
                // Runs the query parked by ProductsRequest and restarts the timeout, since the
                // zeroing above would otherwise disable it while the query is in flight.
                QueryProductDetailsParams.Builder builder = (QueryProductDetailsParams.Builder) pendingQueryBuilder;
                billingClient.queryProductDetailsAsync(builder.build(), this);
                timeoutCounter = timeoutLimit;
                break;
            default:
                logMessage("[Warning] requestType_");
                requestType = 0;
        }
    }

    /**
     * Serves both DeleteAllTransactions and ConfirmPurchase. The deleting flag decides whether
     * results are consumed or stored, and finish wakes the thread blocked in await.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        logMessage("onQueryPurchasesResponse: %scode=%d", billingResult.getDebugMessage(), billingResult.getResponseCode());
        responseGate.reset();

        boolean result;

        if (responseGate.isDeleting()) {
            result = consumeQueriedPurchases(billingResult.getResponseCode(), list);
        } else {
            result = handleQueryResult(billingResult.getResponseCode(), list);
        }


        responseGate.finish(result);
    }

    /**
     * Returns true for an OK response, including an empty list, and false otherwise. Only items in
     * the purchased state are consumed; pending and other states are logged and skipped.
     */
    private boolean consumeQueriedPurchases(int code, List list) {
        if (code == BillingClient.BillingResponseCode.OK) {
            if (list.size() == 0) // 消費することが適切なレシートない
            {
                logMessage("[Info] Non transactions");
                return true;
            }

            //消費
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = (Purchase) list.get(i);
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        logMessage("[Info] PURCHASED %s", purchase.getProducts().get(0));
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // A separate listener is used so these consumes do not pass through
                        // onConsumeResponse and do not disturb requestType or the shared flags.
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                int response = billingResult.getResponseCode();
                                if (response != BillingClient.BillingResponseCode.OK) {
                                    logMessage("[Error] failure consume code %d : %s", response, purchase.getProducts().get(0));
                                } else {
                                    logMessage("[Info] success consume %s", purchase.getProducts().get(0));
                                }
                            }
                        });
                        break;
                    case Purchase.PurchaseState.PENDING:
                        logMessage("[Info] PENDING %s", purchase.getProducts().get(0));
                        break;
                    default:
                        logMessage("[Error] %d : Unknown state %d", i, purchase.getPurchaseState());
                        break;
                }

                //NOTE:Consumeはこの関数callbackではなく、別のスレッドで動いているようだ
            }

        } else {
            logMessage("[Error] queryPurchases Response:%d", code);
            return false;
        }
        return true;
    }

    /**
     * The outcome depends only on the state of the first purchase, while purchaseCount and
     * purchases cover the whole list.
     */
    private boolean handleQueryResult(int code, List list) {
        boolean result = false;
        if (code != BillingClient.BillingResponseCode.OK) {
            logMessage("[Error] queryPurchases Response:%d", code);
        } else {

            if (list.size() > 0) {

                switch (((Purchase) list.get(0)).getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        purchaseCount = list.size();
                        purchases = list;
                        error = false;
                        responseCode = 0;
                        logMessage("[info] queryPurchases purchasesCount_:%d", purchaseCount);

                        AccountIdentifiers accountIdentifiers = ((Purchase) list.get(0)).getAccountIdentifiers();
                        // A purchase without account identifiers, or without a matching account
                        // id, sets oldReceipt; this flag is cleared only by ConfirmPurchase and
                        // ClearReceiveFlag.
                        if (accountIdentifiers != null && accountIdentifiers.getObfuscatedAccountId() != "") {
                            logMessage("[info] queryPurchases ObfuscatedAccountId:%s", accountIdentifiers.getObfuscatedAccountId());
                        } else {
                            //accountIdentifiers null と ObfuscatedAccountId
                            oldReceipt = true;
                            logMessage("[info] queryPurchases isOldReceipt");
                        }

                        result = true;
                        break;
                    case Purchase.PurchaseState.PENDING:
                        purchaseCount = list.size();
                        purchases = list;

                        // A pending purchase is stored but reported as an error with code 8, while
                        // the method still returns true.
                        error = true;
                        responseCode = 8;

                        logMessage("[info] queryPurchases PENDING item 0 / %d", purchaseCount);
                        result = true;
                        break;
                    default:
                        logMessage("[Error] queryPurchases Unknown state %d", ((Purchase) list.get(0)).getPurchaseState());
                        break;
                }
            } else {
                // No purchases clears the error but returns false. onPurchasesUpdated reads
                // exactly this combination, false with code 0, as a real cancel.
                error = false;
                responseCode = 0;
                logMessage("[info] queryPurchases no purchases");
            }
        }
        return result;
    }

    @Override
    public void onConsumeResponse(final BillingResult billingResult, String outToken) {
        logMessage("PurchaseBillingLibrary ConsumeResponseListener onConsumeResponse");

        if (requestType != 4) {
            logMessage("[Error] not Purchases start! requestType_:%d", requestType);
            error = true;
        } else {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // A successful consume clears purchaseCount, so GetPurchaseData and
                    // GetDataSignature then return empty strings.
                    purchaseCount = 0;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.NETWORK_ERROR:
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Warning] failure Consume by network:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Warning] failure Consume:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.USER_CANCELED:
                default:
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Error] failure Consume:%d", responseCode);
                    break;
            }
        }

        // The request slot is always freed here, whatever the result, so IsReceive reports
        // completion.
        requestType = 0;
        timeoutCounter = 0;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchase) {
        logMessage("PurchaseBillingLibrary onPurchasesUpdated");
        if (requestType != 3) {
            error = true;
            logMessage("[Error] not Purchases start! requestType_:%d", requestType);
        } else {

            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // An OK result with purchases takes its outcome from the first item's state;
                    // an OK result with an empty list is treated as an error with code 6.
                    if (purchase.size() > 0) {
                        switch (((Purchase) purchase.get(0)).getPurchaseState()) {
                            case Purchase.PurchaseState.PURCHASED:
                                purchaseCount = purchase.size();
                                purchases = purchase;
                                error = false;
                                responseCode = 0;
                                logMessage("[info] onPurchasesUpdated purchasesCount_:%d", purchaseCount);
                                break;
                            case Purchase.PurchaseState.PENDING:
                                purchaseCount = purchase.size();
                                purchases = purchase;

                                error = true;
                                responseCode = 8;

                                logMessage("[info] onPurchasesUpdated PENDING item 0 / %d", purchaseCount);
                                break;
                            default:
                                error = true;
                                responseCode = 6;
                                logMessage("[Error] onPurchasesUpdated Unknown state %d", ((Purchase) purchase.get(0)).getPurchaseState());
                                break;
                        }
                    } else {
                        error = true;
                        responseCode = 6;
                        logMessage("[Error] queryPurchases no purchases");
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // A cancel is checked against a fresh purchase query. For example, a query
                    // that returns an empty list leaves code 0 and false, so cancelled is set. A
                    // client that is not ready leaves code 6, which is reported as an error and
                    // not as a cancel. A purchased item found by the query logs the message and
                    // keeps the stored purchases.
                    if (ConfirmPurchase()) {
                        logMessage("[Error] queryPurchases no USER_CANCELED");
                    } else {
                        if (responseCode == 0) {
                            purchaseCount = 0;
                            cancelled = true;
                            error = false;
                        }
                    }
                    break;
                // Every failure code clears purchaseCount and stores the library's code, so
                // callers tell failures apart only through GetResponseCode.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    purchaseCount = 0;
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Warning] failure Purchases by network:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.NETWORK_ERROR:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    purchaseCount = 0;
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Warning] failure Purchases by network:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    purchaseCount = 0;
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Warning] failure Purchases:ITEM_ALREADY_OWNED(%d)", responseCode);
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    purchaseCount = 0;
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Warning] failure Purchases:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.ERROR:
                default:
                    purchaseCount = 0;
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    logMessage("[Error] failure Purchases:%d", responseCode);
                    break;
            }
        }
        // This runs after the blocking ConfirmPurchase in the cancel branch, so the slot is freed
        // only once that query has finished.
        requestType = 0;
        timeoutCounter = 0;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        int response = billingResult.getResponseCode();

        if (response == BillingClient.BillingResponseCode.OK) {
            PurchaseBillingLibrary.productDetailsList = productDetailsList;
            productCount = productDetailsList.size();

            logMessage("product num:%d", productCount);
        } else {
            error = true;
            responseCode = response;
            logMessage("[Error] failure queryProductDetailsAsync %d", responseCode);
        }

        requestType = 0;
        timeoutCounter = 0;
    }

    /**
     * Hands a purchase query result from the billing callback to the thread blocked in
     * DeleteAllTransactions or ConfirmPurchase. Both flags are read and written under the gate's
     * monitor.
     */
    class ResponseGate {
        boolean success = false;
        boolean deleting = false;

        synchronized boolean isSuccess() {
            return success;
        }

        synchronized void setSuccess(boolean s) {
            this.success = s;
        }

        synchronized void setDeleting(boolean d) {
            this.deleting = d;
        }

        synchronized boolean isDeleting() {
            return deleting;
        }

        /**
         * Called by the callback before computing the new result, so a failed query is never
         * reported with the previous success value.
         */
        void reset() {
            setSuccess(false);
        }

        /**
         * Blocks until finish calls notify on this gate. An interrupt also ends the wait, and the
         * caller then reads whatever success currently holds.
         */
        void await() {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * success is stored before notify, so the woken thread reads this call's result.
         */
        void finish(boolean result) {
            setSuccess(result);
            synchronized (this) {
                notify();
            }
        }
    }
}
