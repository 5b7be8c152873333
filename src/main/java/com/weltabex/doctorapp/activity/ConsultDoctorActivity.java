/*
 * Shows a QR code for the doctor's invite URL under the hospital name, and sizes the card to the
 * screen width. All the work is done once in initViews, called from onCreate. QrCodeUtils builds
 * the bitmap and is also given a file path in the external cache.
 */
package com.weltabex.doctorapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.QrCodeUtils;

public class ConsultDoctorActivity extends BaseActivity {

    private LinearLayout titleLeftLayout;
    private RelativeLayout qrLayout;
    private ImageView qrImageView;
    private TextView hospitalNameText;

    private String qrImagePath;

    private void initViews(){
        titleLeftLayout = findViewById(R.id.title_left_lout);
        qrLayout = findViewById(R.id.qr_lout);
        qrImageView = findViewById(R.id.qr_view);
        hospitalNameText = findViewById(R.id.hospital_name);

        qrImagePath =  getExternalCacheDir() + "/picture/qr_image.png";

        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) qrLayout.getLayoutParams();
        // Both sizes come from the screen width. For a 1080 px screen the card is 972 wide and
        // 1116 tall. The QR code below is 756 px square, which fits inside the card.
        layoutParams.width = width * 9 / 10;
        layoutParams.height = width * 31 / 30;
        qrLayout.setLayoutParams(layoutParams);

        hospitalNameText.setText(AppUtils.getHospitalName(this)+"远程会诊中心");
        Bitmap qrBitmap = QrCodeUtils.createQrCode(AppUtils.getInviterUrl(this), width * 7 / 10, width * 7 / 10, null, qrImagePath);
        // If QR generation returns null, the image view keeps whatever its layout defines.
        if (qrBitmap != null)qrImageView.setImageBitmap(qrBitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_doctor);
        initViews();
    }
}
