/*
 * Main control screen: it starts and stops CallService as a foreground service, shows one QR code
 * with its URL per location, and opens the settings screens from the options menu. A local
 * BroadcastReceiver, registered in onCreate and removed in onDestroy, handles three actions.
 * CALL_SERVICE_URL adds or updates one QR entry, LOCATIONS_UPDATED clears and rebuilds all entries
 * from the new names, and SETTINGS_UPDATED rebuilds the menu. QR entries live in qrContainer as
 * groups of three views kept in step with qrCodeImages and urlTextViews. getLocalIpAddress is
 * public and static so other classes can build URLs with the same address.
 */
package com.dornevo.callapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code checked in onRequestPermissionsResult to recognise the reply to this request.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 100;
    private LinearLayout qrContainer; // QRコードを追加するコンテナ
    /**
     * Index i holds the QR image of location i. qrContainer holds three children per index
     * (header, image, URL text), so its child count stays three times this list's size as long as
     * both are cleared together.
     */
    private List<ImageView> qrCodeImages = new ArrayList<>(); // QRコード画像を管理
    /**
     * Parallel to qrCodeImages: the same index means the same location.
     */
    private List<TextView> urlTextViews = new ArrayList<>(); // URLテキストを管理
    /**
     * Kept as a field so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver receiver; // onDestroyで登録解除

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button btnStart = findViewById(R.id.btnStart);
        Button btnStop = findViewById(R.id.btnStop);
        // Captured by the receiver and the click lambdas below.
        final TextView statusText = findViewById(R.id.statusText);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        qrContainer = findViewById(R.id.qrContainer);

        // ブロードキャストレシーバーの作成
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("CALL_SERVICE_URL".equals(intent.getAction())) {
                    String serverUrl = intent.getStringExtra("serverUrl");
                    String locationName = intent.getStringExtra("locationName");
                    // A missing index becomes -1; such intents, and those without a URL, are
                    // ignored.
                    int locationIndex = intent.getIntExtra("locationIndex", -1);
                    if (serverUrl != null && locationIndex >= 0) {
                        // QRコードとURLを追加
                        addQrCodeAndUrl(serverUrl, locationName, locationIndex);
                    }

                } else if ("LOCATIONS_UPDATED".equals(intent.getAction())) {
                    Log.d("MainActivity", "LOCATIONS_UPDATED 受信: まる！");
                    // 新しく受け取ったlocationsを表示
                    ArrayList<String> locations = intent.getStringArrayListExtra("locations");

                    // QRコード表示をクリア
                    qrContainer.removeAllViews();
                    // The views and both lists are emptied together, so addQrCodeAndUrl starts
                    // again from index 0 with the three-views-per-entry layout intact.
                    qrCodeImages.clear();
                    urlTextViews.clear();

                    // 状態を更新
                    statusText.setText("場所を更新しました");
                    progressBar.setVisibility(View.GONE);

                    // QRコードを新しい場所リストに基づいて再生成
                    if (locations != null) {
                        for (int i = 0; i < locations.size(); i++) {
                            String locationName = locations.get(i);
                            // The URL is built here rather than received: the local IP,
                            // CallService.PORT and the path /p followed by the position, so the
                            // third name gets /p2.
                            String serverUrl = "http://" + getLocalIpAddress(MainActivity.this) + ":" + CallService.PORT + "/p" + i; // 新しい場所に基づくURL
                            addQrCodeAndUrl(serverUrl, locationName, i);
                        }
                    }

                } else if ("SETTINGS_UPDATED".equals(intent.getAction())) {
                    Log.d("MainActivity", "SETTINGS_UPDATED 受信: メニューを更新");
                    // Makes onCreateOptionsMenu run again and read device_type again.
                    invalidateOptionsMenu();  // メニューを再作成

                }
            }
        };

        // ブロードキャストレシーバーを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("CALL_SERVICE_URL");
        filter.addAction("LOCATIONS_UPDATED");
        filter.addAction("SETTINGS_UPDATED");

        // Only broadcasts sent through LocalBroadcastManager in this app reach the receiver, and
        // it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // 通知権限のリクエスト
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            }
        }

        btnStart.setOnClickListener(v -> {
            // サーバーを起動
            statusText.setText("サーバー起動中...");
            progressBar.setVisibility(View.VISIBLE);

            Intent serviceIntent = new Intent(this, CallService.class);
            // startForegroundService requires API 26 or later.
            startForegroundService(serviceIntent);

            // 2秒後に成功メッセージを表示
            new android.os.Handler().postDelayed(() -> {
                // This text appears after a fixed 2000 ms, whatever state the service is in by
                // then.
                statusText.setText("サーバーが起動しました！");
                progressBar.setVisibility(View.GONE);
            }, 2000);
        });

        btnStop.setOnClickListener(v -> {
            // サーバーを停止
            statusText.setText("サーバー停止中...");
            progressBar.setVisibility(View.VISIBLE);

            Intent serviceIntent = new Intent(this, CallService.class);
            stopService(serviceIntent);

            // 2秒後にメッセージを更新してQRコードをクリア
            new android.os.Handler().postDelayed(() -> {
                statusText.setText("サーバー未起動");
                progressBar.setVisibility(View.GONE);
                // The QR views and both lists are cleared together after the same fixed 2000 ms
                // delay.
                qrContainer.removeAllViews(); // QRコードをクリア
                qrCodeImages.clear();
                urlTextViews.clear();
            }, 2000);
        });
    }

    // QRコードとURLをUIに追加
    private void addQrCodeAndUrl(String serverUrl, String locationName, int locationIndex) {
        // 新しいQRコードとURLエリアを動的に作成
        while (qrCodeImages.size() <= locationIndex) {
            // One entry is created for each missing index up to locationIndex; for example, with
            // one entry and locationIndex 2 the loop runs twice and adds six views. An index that
            // already exists adds nothing, so a repeated index updates its entry in place.
            ImageView qrCodeImage = new ImageView(this);
            qrCodeImage.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            qrCodeImage.setPadding(0, 16, 0, 16);  // QRコードのパディングを追加

            TextView urlTextView = new TextView(this);
            urlTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            urlTextView.setPadding(0, 8, 0, 8);  // URLテキストのパディングを追加

            // 各項目の先頭に見出し用のTextViewを挿入
            qrContainer.addView(new TextView(this));
            qrContainer.addView(qrCodeImage);
            qrContainer.addView(urlTextView);

            // The lists grow only here, in the same order as the three views, which keeps each
            // header at child locationIndex * 3.
            qrCodeImages.add(qrCodeImage);
            urlTextViews.add(urlTextView);
        }

        // QRコードを生成してセット
        Bitmap qrBitmap = generateQRCode(serverUrl);
        // If encoding fails, nothing is updated and the entry created above stays blank.
        if (qrBitmap != null) {
            qrCodeImages.get(locationIndex).setImageBitmap(qrBitmap);
            urlTextViews.get(locationIndex).setText(locationName + ": " + serverUrl);

            // TextViewを見出しとして設定
            TextView header = (TextView) qrContainer.getChildAt(locationIndex * 3); // 位置を計算
            // The header is child locationIndex * 3 because each entry adds header, image and text
            // in that order: index 2 gives header 6, image 7, text 8.
            header.setText("場所 " + locationName);
            header.setTextSize(18);  // 見出しのテキストサイズを設定
            header.setPadding(0, 16, 0, 8);  // 見出しのパディングを設定
        }
    }

    private Bitmap generateQRCode(String url) {
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // Encodes the URL as a 400 × 400 pixel QR bitmap; any encoding exception is printed
            // and turned into null for the caller to check.
            return barcodeEncoder.encodeBitmap(url, BarcodeFormat.QR_CODE, 400, 400);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // 初期設定のデバイスタイプを取得
        SharedPreferences prefs = getSharedPreferences("InitialSettings", MODE_PRIVATE);
        // Same file and key that InitialSettingsActivity writes; with nothing saved, the device
        // counts as main.
        String deviceType = prefs.getString("device_type", "main");

        // 場所設定項目のvisibility設定
        MenuItem locationSettingsItem = menu.findItem(R.id.menu_location_settings);
        // Location and call-type settings are shown only on the main device; a portable device
        // sees just the other items.
        locationSettingsItem.setVisible("main".equals(deviceType));

        // 呼び出し設定項目のvisibility設定
        MenuItem callTypeSettingsItem = menu.findItem(R.id.menu_call_type_settings);
        callTypeSettingsItem.setVisible("main".equals(deviceType));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // メニューを再作成するためにinvalidateOptionsMenu()を呼び出し
        invalidateOptionsMenu();
        Log.d("MainActivity", "onResume: invalidateOptionsMenu called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreateで登録したレシーバーを解除
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item opens its screen and returns true to mark the selection handled; any
        // other id goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.menu_location_settings) {
            // 場所設定画面へ
            Intent intent = new Intent(this, LocationSettingsActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_call_type_settings) {
            // 呼び出し種別・通知種別の設定画面へ
            Intent intent = new Intent(this, CallTypeSettingsActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_call_history) {
            Intent intent = new Intent(this, CallHistoryActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_device_settings) {
            Intent intent = new Intent(this, DeviceSettingsActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_initial_settings) {
            Intent intent = new Intent(this, InitialSettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 通知権限リクエストの結果を処理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            // An empty result means the request was cancelled, and it is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 通知権限が許可された場合は何もしない
            } else {
                Toast.makeText(this, "通知の許可が必要です", Toast.LENGTH_LONG).show();
            }
        }
    }

    // IPアドレス取得
    // CallService uses this too, for its URLs and as the from_ip of its calls.
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            // getIpAddress() returns the IPv4 address packed into an int, which
            // Formatter.formatIpAddress turns into dotted text.
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // Wi-Fi未接続(ホットスポット、有線など)では0が返るので、フォールバックへ
            if (ipAddress == 0) throw new IllegalStateException("Wi-Fi未接続");
            return Formatter.formatIpAddress(ipAddress);
        } catch (Exception e) {
            e.printStackTrace();

            // IPアドレスが取得できない場合のフォールバック
            try {
                // The fallback walks every network interface and returns the first IPv4 address
                // that is not loopback, so when several exist, the order of the interfaces decides
                // which one is returned.
                java.util.Enumeration<java.net.NetworkInterface> interfaces =
                        java.net.NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    java.net.NetworkInterface networkInterface = interfaces.nextElement();
                    java.util.Enumeration<java.net.InetAddress> addresses =
                            networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        java.net.InetAddress inetAddress = addresses.nextElement();
                        if (!inetAddress.isLoopbackAddress() &&
                                inetAddress instanceof java.net.Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached when Wi-Fi gave no address and no non-loopback IPv4 interface was found, or
            // when the enumeration threw.
            return "127.0.0.1";
        }
    }
}
