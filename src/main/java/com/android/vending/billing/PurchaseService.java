/*
 * Bridges a client that talks over Android Messenger to the Play Store in-app billing service, for
 * in-app products of this app's own package. onStartCommand binds to the store service, whose
 * connection callback fills billingService; IncomingHandler then turns each incoming message code
 * into a call on the helper methods and replies with a Bundle under a what code. Results and
 * status live in shared fields (responseCode, isError, isCancelled, isReceived, purchaseSucceeded,
 * purchaseData, detailsList), so later status messages (21, 22, 42, 43, 80–83) read what an
 * earlier call left. packageName and the store connection are set only in onStartCommand, so the
 * service must be started as well as bound.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler's switch uses the literal numbers rather than these constants, so changing a value
 * here must be mirrored in the matching case label.
 */
public class PurchaseService extends Service {
   public static final int MSG_BUYPRODUCTITEM = 3;
   public static final int MSG_CHECKSKUDETAILS = 2;
   public static final int MSG_CHECKSKUDETAILS_COUNT = 21;
   public static final int MSG_CHECKSKUDETAILS_DATA = 22;
   public static final int MSG_CONFIRMPURCHASE = 5;
   public static final int MSG_CONSUMEPURCHASE = 6;
   public static final int MSG_DELETEALLTRANSACTION = 95;
   public static final int MSG_DEVELOPERPAYLOAD = 31;
   public static final int MSG_GETDATASIGNATURE = 43;
   public static final int MSG_GETPURCHASES = 4;
   public static final int MSG_GETRECEIPTDATA = 42;
   public static final int MSG_GETRESPONSECODE = 80;
   public static final int MSG_ISBILLINGSUPPORTED = 1;
   public static final int MSG_ISCANCEL = 81;
   public static final int MSG_ISERROR = 82;
   public static final int MSG_ISRECEIVE = 83;
   public static final int MSG_REGISTER_CLIENT = 91;
   public static final int MSG_UNREGISTER_CLIENT = 92;
   public static final int MSG_ACTIVITYRESULT = 41;
   /**
    * Static, so the bound flag, payload and package name are shared by every instance of the
    * service in the process.
    */
   private static boolean serviceBound = false;
   private static String developerPayload = "";
   private static String packageName = "";
   IInAppBillingService billingService;
   private Context context;
   private ServiceConnection serviceConnection;
   /**
    * Holds the DETAILS_LIST strings from the latest getSkuDetails; while it is null getBuyIntent
    * returns null, so SKU details must be fetched before a purchase is started.
    */
   private ArrayList detailsList;
   private boolean purchaseSucceeded = false;
   private Bundle purchaseData = null;
   private boolean isCancelled = false;
   private boolean isError = false;
   private boolean isReceived = false;
   /**
    * -1 means no store call has answered yet; otherwise it is the RESPONSE_CODE of the latest
    * call, where 0 is success.
    */
   private int responseCode = -1;
   private Messenger messenger;
   /**
    * Messengers registered by message 91; only the activity-result message 41 is broadcast to
    * them.
    */
   private ArrayList clientMessengers;

   public PurchaseService() {
      this.context = this;
      this.clientMessengers = new ArrayList();
      this.serviceConnection = new ServiceConnection() {
         // Converts the store binder to the billing interface; before this runs, and again after a
         // disconnect, billingService is null and the helpers return null or false.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            PurchaseService.this.billingService = IInAppBillingService.Stub.asInterface(binder);
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            PurchaseService.this.billingService = null;
         }
      };
      this.detailsList = null;
      // The handler is created in the constructor, so it runs on the thread that built the
      // service, and every message case reads and writes the shared status fields from that
      // thread.
      this.messenger = new Messenger(new PurchaseService.IncomingHandler());
   }

   /**
    * The stored payload is sent with every later buy intent until message 31 replaces it.
    */
   static void setDeveloperPayload(String payload) {
      developerPayload = payload;
   }

   /**
    * Splits a comma-separated SKU string and asks the store for their details; " a,b " is trimmed
    * to "a,b" and queried as [a, b], while spaces after commas are kept, so "a, b" sends " b". The
    * response code and DETAILS_LIST are cached for messages 21, 22 and 80, and the whole store
    * bundle is returned, or null with no store connection.
    */
   final Bundle getSkuDetails(String skus) {
      Bundle result = null;
      Bundle details;
      if(this.billingService == null) {
         details = null;
      } else {
         ArrayList skuList = new ArrayList();
         String[] parts = skus.trim().split(",");
         int index = 0;

         while(true) {
            int count = parts.length;
            if(index >= count) {
               Bundle query = new Bundle();
               query.putStringArrayList("ITEM_ID_LIST", skuList);
               details = new Bundle();

               try {
                  // 3 is the billing API version and "inapp" the product type; every store call in
                  // this class passes the same pair.
                  details = this.billingService.getSkuDetails(3, packageName, "inapp", query);
               } catch (RemoteException e) {
                  e.printStackTrace();
               } catch (NullPointerException e) {
                  e.printStackTrace();
               }

               int code = details.getInt("RESPONSE_CODE");
               this.responseCode = code;
               ArrayList list = details.getStringArrayList("DETAILS_LIST");
               this.detailsList = list;
               break;
            }

            skuList.add(parts[index]);
            ++index;
         }
      }

      if(details != null) {
         result = details;
      }

      return result;
   }

   /**
    * Index should lie in 0..getDetailsCount()-1, since list.get throws outside that range; an
    * empty string is returned when no list is cached.
    */
   final String getDetailAt(int index) {
      String detail;
      if(this.detailsList == null) {
         detail = "";
      } else {
         ArrayList list = this.detailsList;
         detail = (String)list.get(index);
      }

      return detail;
   }

   /**
    * True only when a store connection exists and the store answers 0 for in-app billing on this
    * package.
    */
   final boolean isBillingSupported() {
      boolean supported = false;
      if(this.billingService != null) {
         int code;
         try {
            code = this.billingService.isBillingSupported(3, packageName, "inapp");
         } catch (RemoteException e) {
            e.printStackTrace();
            code = 0;
         } catch (NullPointerException e) {
            e.printStackTrace();
            code = 0;
         }

         if(code == 0) {
            supported = true;
         }
      }

      return supported;
   }

   /**
    * Zero when no details are cached, so a client can loop from 0 to count-1 over message 22.
    */
   final int getDetailsCount() {
      int count;
      if(this.detailsList == null) {
         count = 0;
      } else {
         count = this.detailsList.size();
      }

      return count;
   }

   /**
    * Queries owned in-app purchases and rebuilds purchaseData from them. The loop writes the same
    * two keys each pass, so with three owned items the bundle keeps only the third's data and
    * signature. "result" is true when at least one purchase is owned; a non-zero response sets
    * isError and leaves result false. Returns null with no store connection.
    */
   final Bundle getPurchases() {
      Bundle result = null;
      if(this.billingService != null) {
         // Reset first so a success from an earlier call never carries into this answer.
         this.purchaseSucceeded = false;
         Bundle purchases = new Bundle();
         this.purchaseData = new Bundle();

         try {
            purchases = this.billingService.getPurchases(3, packageName, "inapp", (String)null);
         } catch (RemoteException e) {
            e.printStackTrace();
         } catch (NullPointerException e) {
            e.printStackTrace();
         }

         int code = purchases.getInt("RESPONSE_CODE");
         this.responseCode = code;
         if(this.responseCode == 0) {
            ArrayList itemList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            purchases.getString("INAPP_CONTINUATION_TOKEN");
            int size = dataList.size();
            int index = 0;

            while(index < size) {
               String data = (String)dataList.get(index);
               String signature;
               // With no signature list from the store the signature is stored as null.
               if(signatureList != null) {
                  signature = (String)signatureList.get(index);
               } else {
                  signature = null;
               }

               itemList.get(index);
               this.purchaseData.putString("INAPP_PURCHASE_DATA", data);
               this.purchaseData.putString("INAPP_DATA_SIGNATURE", signature);
               ++index;
            }

            if(size > 0) {
               this.purchaseSucceeded = true;
            }
         } else {
            this.isError = true;
         }

         this.purchaseData.putBoolean("result", this.purchaseSucceeded);
         result = this.purchaseData;
      }

      return result;
   }

   /**
    * Asks the store for a buy intent for one SKU, tagged with the stored developer payload.
    * Returns null when details were never fetched; sets isError and returns null when disconnected
    * or when the store answers non-zero. On success the full store bundle, holding BUY_INTENT, is
    * returned, and the purchase outcome arrives later through message 41.
    */
   final Bundle getBuyIntent(String sku) {
      Bundle result;
      if(this.billingService == null) {
         this.isError = true;
         result = null;
      } else {
         this.purchaseSucceeded = false;
         if(this.detailsList == null) {
            result = null;
         } else {
            result = new Bundle();

            try {
               result = this.billingService.getBuyIntent(3, packageName, sku, "inapp", developerPayload);
               int code = result.getInt("RESPONSE_CODE");
               this.responseCode = code;
               if(this.responseCode == 0) {
                  result.getParcelable("BUY_INTENT");
               } else {
                  this.isError = true;
                  result = null;
               }
            } catch (RemoteException e) {
               e.printStackTrace();
               this.isError = true;
            } catch (NullPointerException e) {
               e.printStackTrace();
               this.isError = true;
            }
         }
      }

      return result;
   }

   // Consumes every owned in-app purchase.
   final boolean consumeAllPurchases() {
      // Lists owned purchases, reads purchaseToken from each purchase's JSON data and consumes
      // them one at a time; data that fails to parse yields an empty token. True is returned
      // whatever each consume returned, so the reply to message 95 carries no per-item outcome.
      Bundle purchases = new Bundle();
      this.purchaseData = new Bundle();

      try {
         purchases = this.billingService.getPurchases(3, packageName, "inapp", (String)null);
      } catch (RemoteException e) {
         e.printStackTrace();
      }

      if(purchases.getInt("RESPONSE_CODE") == 0) {
         ArrayList itemList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
         ArrayList dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
         ArrayList signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
         purchases.getString("INAPP_CONTINUATION_TOKEN");
         int size = dataList.size();
         int index = 0;

         while(index < size) {
            String data = (String)dataList.get(index);
            if(signatureList != null) {
               signatureList.get(index);
            }

            itemList.get(index);
            String token;
            try {
               token = new JSONObject(data).getString("purchaseToken");
            } catch (JSONException e) {
               e.printStackTrace();
               token = "";
            }

            this.consumePurchase(token);
            ++index;
         }
      }

      return true;
   }

   /**
    * Consumes one purchase by token; a null token or no connection returns false without a store
    * call, otherwise the result is true only when responseCode is 0 afterwards.
    */
   final boolean consumePurchase(String purchaseToken) {
      boolean consumed = false;
      if(this.billingService != null && purchaseToken != null) {
         try {
            IInAppBillingService service = this.billingService;
            String name = packageName;
            int code = service.consumePurchase(3, name, purchaseToken);
            this.responseCode = code;
         } catch (RemoteException e) {
            e.printStackTrace();
         } catch (NullPointerException e) {
            e.printStackTrace();
         }

         int code = this.responseCode;
         if(this.responseCode == 0) {
            consumed = true;
         }
      }

      return consumed;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.messenger.getBinder();
   }

   @Override
   public void onDestroy() {
      // Unbinds only after onStartCommand has bound, since unbindService throws for a connection
      // that was never registered.
      if(serviceBound) {
         ServiceConnection connection = this.serviceConnection;
         unbindService(connection);
         serviceBound = false;
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStart(intent, startId);
      // packageName comes from this app, so every store call acts on this app's own products.
      packageName = this.getPackageName();
      // The explicit package sends the bind intent only to the Play Store app; flag 1 is
      // BIND_AUTO_CREATE, which creates the store service if it is not running.
      Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      bindIntent.setPackage("com.android.vending");

      try {
         Context bindContext = this.context;
         ServiceConnection connection = this.serviceConnection;
         int bindFlags = 1;
         bindContext.bindService(bindIntent, connection, bindFlags);
      } catch (SecurityException e) {
         // binding is not permitted; ignored
      }

      serviceBound = true;
      // 2 is START_NOT_STICKY: the system does not recreate the service after killing it, so a
      // client has to start it again.
      return 2;
   }

   public class IncomingHandler extends Handler {
      private PurchaseService service;

      public IncomingHandler() {
         this.service = PurchaseService.this;
      }

      /**
       * A null target drops the reply, so a message sent without replyTo gets no answer.
       */
      private void sendReply(Messenger target, Bundle data, int what) {
         Message reply = Message.obtain(null, what);
         reply.setData(data);
         if(target != null) {
            try {
               target.send(reply);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }
      }

      @Override
      public void handleMessage(Message message) {
         Bundle bundle;
         switch(message.what) {
         // Cases that start a request first clear the flags that request can set, so messages
         // 81–83 report only on the latest request.
         case 1:
            bundle = new Bundle();
            boolean supported = this.service.isBillingSupported();
            bundle.putBoolean("result", supported);
            sendReply(message.replyTo, bundle, 1);
            break;
         case 2:
            this.service.isError = false;
            this.service.isReceived = false;
            bundle = message.getData();
            String skus = bundle.getString("arg1");
            // The reply data may be null when there is no store connection.
            bundle = this.service.getSkuDetails(skus);
            sendReply(message.replyTo, bundle, 2);
            break;
         case 3:
            this.service.isCancelled = false;
            this.service.isError = false;
            this.service.isReceived = false;
            bundle = message.getData();
            String sku = bundle.getString("arg1");
            bundle = this.service.getBuyIntent(sku);
            sendReply(message.replyTo, bundle, 3);
            break;
         // Code 5 replies with the owned-purchase bundle built by getPurchases.
         case 5:
            this.service.isError = false;
            this.service.isReceived = false;
            bundle = this.service.getPurchases();
            sendReply(message.replyTo, bundle, message.what);
            break;
         case 6:
            this.service.isError = false;
            this.service.isReceived = false;
            bundle = message.getData();
            PurchaseService owner = this.service;
            String purchaseToken = bundle.getString("arg1");
            boolean consumed = owner.consumePurchase(purchaseToken);
            // The result is added to the client's own data bundle, so the reply also echoes arg1
            // back.
            bundle.putBoolean("result", consumed);
            sendReply(message.replyTo, bundle, message.what);
            break;
         case 21:
            bundle = new Bundle();
            int count = this.service.getDetailsCount();
            bundle.putInt("result", count);
            sendReply(message.replyTo, bundle, 21);
            break;
         case 22:
            bundle = new Bundle();
            // The index comes from the message's arg1 field, not from its Bundle.
            int index = message.arg1;
            PurchaseService detailOwner = this.service;
            String detail = detailOwner.getDetailAt(index);
            bundle.putString("result", detail);
            sendReply(message.replyTo, bundle, 22);
            break;
         case 31:
            bundle = message.getData();
            String payload = bundle.getString("arg1");
            PurchaseService.setDeveloperPayload(payload);
            sendReply(message.replyTo, bundle, 31);
            break;
         // Delivers a purchase activity result: the data Bundle, expected to hold RESPONSE_CODE,
         // is first forwarded to every registered client and then kept as purchaseData.
         // purchaseSucceeded becomes true whatever the code, so messages 42 and 43 will return
         // this bundle; code 1 marks a cancel, any other non-zero code an error, and a missing
         // code reads as -1 and so counts as an error.
         case 41:
            bundle = message.getData();

            int code;
            for(code = 0; code < this.service.clientMessengers.size(); ++code) {
               Messenger client = (Messenger)this.service.clientMessengers.get(code);
               sendReply(client, bundle, 41);
            }

            boolean succeeded = true;
            this.service.purchaseSucceeded = succeeded;
            bundle = message.getData();
            this.service.purchaseData = bundle;
            bundle = this.service.purchaseData;
            int defaultCode = -1;
            code = bundle.getInt("RESPONSE_CODE", defaultCode);
            this.service.responseCode = code;
            if(this.service.responseCode != 0) {
               if(this.service.responseCode == 1) {
                  this.service.isCancelled = true;
               } else {
                  this.service.isError = true;
               }
            }

            // Lets polling clients learn through message 83 that a result has arrived.
            this.service.isReceived = true;
            break;
         // Receipt and signature requests both return the same purchaseData bundle with result
         // true when a purchase was recorded; otherwise they reply result false and set
         // isCancelled.
         case 42:
         case 43:
            if(this.service.purchaseSucceeded) {
               boolean available = true;
               this.service.isCancelled = false;
               bundle = this.service.purchaseData;
               bundle.putBoolean("result", available);
            } else {
               this.service.isCancelled = true;
               bundle = new Bundle();
               bundle.putBoolean("result", false);
            }

            sendReply(message.replyTo, bundle, message.what);
            break;
         case 80:
            bundle = new Bundle();
            int responseCode = this.service.responseCode;
            bundle.putInt("result", responseCode);
            sendReply(message.replyTo, bundle, message.what);
            break;
         case 81:
            bundle = new Bundle();
            boolean cancelled = this.service.isCancelled;
            bundle.putBoolean("result", cancelled);
            sendReply(message.replyTo, bundle, message.what);
            break;
         case 82:
            bundle = new Bundle();
            boolean error = this.service.isError;
            bundle.putBoolean("result", error);
            sendReply(message.replyTo, bundle, message.what);
            break;
         case 83:
            bundle = new Bundle();
            boolean received = this.service.isReceived;
            bundle.putBoolean("result", received);
            sendReply(message.replyTo, bundle, message.what);
            break;
         // The registration reply also carries isError, so a client learns of an earlier failure
         // when it connects.
         case 91:
            this.service.clientMessengers.add(message.replyTo);
            bundle = new Bundle();
            bundle.putBoolean("result", true);
            boolean hasError = this.service.isError;
            bundle.putBoolean("isError", hasError);
            sendReply(message.replyTo, bundle, 91);
            break;
         // Messenger equality compares the underlying binders, so removal only works with a
         // Messenger for the same handler that was registered.
         case 92:
            this.service.clientMessengers.remove(message.replyTo);
            bundle = new Bundle();
            bundle.putBoolean("result", true);
            sendReply(message.replyTo, bundle, 92);
            break;
         case 95:
            bundle = new Bundle();
            bundle.putBoolean("result", this.service.consumeAllPurchases());
            sendReply(message.replyTo, bundle, message.what);
            break;
         // Codes with no case here get no reply.
         default:
            super.handleMessage(message);
         }

      }
   }
}
