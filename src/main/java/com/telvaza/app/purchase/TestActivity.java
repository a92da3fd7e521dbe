/*
 * Answers a startActivityForResult call at once: it builds a result intent with sample string and
 * int values plus a success response code, purchase JSON and signature, returns it with RESULT_OK,
 * and finishes without showing any UI.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class TestActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d("TestActivity","onCreate");

        Intent intnt = new Intent();
        Bundle data = new Bundle();

        // ここに他のアプリからの参照パラメータを格納
        data.putString( "key.StringData", "送り返す文字列" );
        data.putInt( "key.intData", 123456789 );

        // 認証の余分のデータ格納
        data.putInt( "RESPONSE_CODE", 0 );
        // The JSON and signature are fixed strings, so every call returns the same purchase.
        data.putString( "INAPP_PURCHASE_DATA" , "{\"orderId\":\"12999763169054705758.1371079406387615\",\"packageName\":\"com.example.app\",\"productId\":\"exampleSku\",\"purchaseTime\":1345678900000,\"purchaseState\":0,\"developerPayload\":\"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ\",\"purchaseToken\":\"rojeslcdyyiapnqcynkjyyjh\"}" );
        data.putString( "INAPP_DATA_SIGNATURE", "KufRryqT0TFlxMv/4YQh3548wv3weaqM6YdK/c67yR5PPqyTrfM0Tk9DuIdilSTb6oX54c6U5xx+TciaikTq45CCvk/PTIbR/KwmsoK8r7tvi9PTEavA9I/iKtAdi/vxOKmyt1TZBVRdKid/PF9MkCVhffllcTwh6HD3ikTXaZLeXfmYBtAUAO8zXXQ2BlcLwukKcLkzuQHNYef31FDamoqVyDTCbOqq3KUDAa/+OKQT06qA5zwTlbIo2R3Kp0oYXVOSbYwKK929cKIe0o/1mzApZCaFSlYlDtRTOoTpKDTmxUQdKiKhkVYsFSLvKCR3wQUiYDF4Xb8FktDTi9QvwA==" );

        Log.d("TestActivity","onCreate::setResult before");
        
        // 結果ステータスをセット
        intnt.putExtras( data );
        // The result reaches the caller only once this activity finishes, and only if it was
        // started with startActivityForResult.
        setResult( Activity.RESULT_OK, intnt);

        Log.d("TestActivity","onCreate::finish before");
        
        // アプリを終了してメインアプリに処理を戻す
        finish();
        
        // finish() only schedules teardown, so this log line still runs.
        Log.d("TestActivity","onCreate::OK???");
    }
}
